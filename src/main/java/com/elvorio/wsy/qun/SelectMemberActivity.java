/*
 * Shows a server-fetched friend list as a pinyin-sorted, letter-indexed list that can be narrowed
 * by keyword. The IT_KEY_TYPE extra picks one of two modes: picking a single contact, which
 * returns its userIdx and userName, or ticking several people to add to a group, which returns
 * their comma-joined userIdx values. onCreate reads the extras and starts TaskGetInfo, whose
 * onPostExecute fills arrMemberItems and the optional patItem and then calls initFriendArray. That
 * sorts the list and runs performFilter, which rebuilds arrFilteredMemberItems, the list the
 * adapter and click handler read. Tick state lives in each item's isCheck: 0 unticked, 1 ticked, 2
 * already a member and locked.
 */
package com.elvorio.wsy.qun;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.items.FriendItem;
import com.elvorio.wsy.items.GroupMemberItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;

public class SelectMemberActivity extends MyBaseActivity2
{
	/**
	 * Values of the IT_KEY_TYPE extra; they select the mode used by initView, the item click
	 * handler, getView and onPostExecute.
	 */
	public static int TYPE_ADD_GROUP_MEMBER = 0;
	public static int TYPE_SELECT_ONE = 1;

	EditText etKeyword;
	IndexableListView lvList;
	
	/**
	 * Only filled in the add-member mode, where it holds the group's current members so their rows
	 * can be locked with isCheck 2; left null in the select-one mode.
	 */
	ArrayList<GroupMemberItem> arrayAlreadyMember;
	IndexListAdapter adapter = null;
	
	/**
	 * Trimmed keyword last applied by performFilter.
	 */
	String key = "";
	/**
	 * Full sorted list from the server. arrFilteredMemberItems is rebuilt from it on every keyword
	 * change and holds the same item objects, so a tick set through one list is seen through the
	 * other.
	 */
	ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
	ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();
	String selIdxs = "";

	/**
	 * Extra person read from patInfo, kept out of arrMemberItems and out of the sort;
	 * performFilter puts it first when it matches, and getView recognises it by isParent.
	 */
	FriendItem patItem = null;

	/**
	 * Chooses the endpoint and the JSON key of the list: 0 reads friendList and also patInfo, 1
	 * reads list.
	 */
	int m_nGroupType = 0;
	int m_nCallType = TYPE_SELECT_ONE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_member);
		
		// A missing extra gives -1, which matches neither branch in doInBackground, so no request
		// is sent and m_strRep stays empty.
		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		m_nCallType = getIntent().getIntExtra("IT_KEY_TYPE", TYPE_SELECT_ONE);// 0: TYPE_ADD_GROUP_MEMBER, 1: TYPE_SELECT_ONE
		if (m_nCallType == TYPE_ADD_GROUP_MEMBER)
		{
			// Replaced by an empty list when absent so the title count and the membership check
			// can read it without a null test.
			arrayAlreadyMember = getIntent().getParcelableArrayListExtra("IT_KEY_ARRAY");
			if (arrayAlreadyMember == null) arrayAlreadyMember = new ArrayList<GroupMemberItem>();
		}
		
		initView();
		initListener();
		
		new TaskGetInfo().execute();
	}

	@Override
	protected void onPause()
	{
		// hide keyboard
		Utils.hideKeyboard(mContext, etKeyword);
		super.onPause();
	}

	void initView()
	{
		// In add mode the title shows the current member count and loOption becomes the confirm
		// button handled in onClick; in select-one mode loOption is hidden and a row tap returns
		// at once.
		if (m_nCallType == TYPE_ADD_GROUP_MEMBER)
		{
			((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_qunchengyuan) + "(" + arrayAlreadyMember.size() + ")");
			((TextView)findViewById(R.id.tvLeft)).setText(getString(R.string.label_quxiao));
			((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_tianjia));
			((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		}
		else if (m_nCallType == TYPE_SELECT_ONE)
		{
			((TextView)findViewById(R.id.tvTitle)).setText("通讯录");
			((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);
		}
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		
		etKeyword = (EditText)findViewById(R.id.etKeyword);
		
		lvList = (IndexableListView)findViewById(R.id.lvList);
		
		// Hidden here and shown again by TaskGetInfo.onPreExecute until the response is handled.
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	void initListener()
	{
		lvList.setFastScrollEnabled(true);
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
				// Bounds are checked against the filtered list, since that is the list the adapter
				// shows.
				if (pos >= 0 && pos < arrFilteredMemberItems.size())
				{
					FriendItem item = arrFilteredMemberItems.get(pos);
					if (item != null)
					{
						if (m_nCallType == TYPE_ADD_GROUP_MEMBER)
						{
							// Existing members (isCheck 2) cannot be toggled; otherwise 1 -
							// isCheck flips 0 to 1 and 1 to 0.
							if (item.isCheck == 2) return;
							item.isCheck = 1 - item.isCheck;
							// The icon is changed through ivCheck, the image view getView last
							// stored on this item, instead of refreshing the whole list.
							if (item.isCheck == 1) item.ivCheck.setImageResource(R.drawable.icon_check2_on);
							else item.ivCheck.setImageResource(R.drawable.icon_check2_off);
						}
						else if (m_nCallType == TYPE_SELECT_ONE)
						{
							Intent it = new Intent();
							// userIdx is sent back as a string.
							it.putExtra("userIdx", "" + item.userIdx);
							it.putExtra("userName", item.userName);
							setResult(RESULT_OK, it);
							finish();	
						}
					}
				}
			}
		});
		
		etKeyword.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Filters on every keystroke, on the UI thread.
				performFilter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	void initFriendArray()
	{
    	// The adapter exists only after data arrives; until then performFilter finds it null and
    	// skips the refresh.
    	adapter = new IndexListAdapter(this);
		lvList.setAdapter(adapter);
		
    	// Sorted in place before filtering so arrFilteredMemberItems inherits the order; patItem
    	// is not in this list and is not sorted.
    	sortArrayByPinyin(arrMemberItems);
    	
    	hideWaitingView();
    	
    	performFilter("");
	}
	
	/**
	 * Builds the sort key from a display name: characters above 128 are looked up with pinyin4j as
	 * lowercase toneless syllables, taking only the first reading, other characters are copied,
	 * and the whole string is uppercased. For example, 李 followed by A gives li plus A, then LIA.
	 * Characters with no reading are dropped, and an empty result becomes # so callers can always
	 * read charAt(0).
	 */
	String cn2Spell(String chinese)
    {
        StringBuffer pybf = new StringBuffer();
        char[] arr = chinese.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i] > 128)
            {
                try
                {
                    String[] sss = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
                    // A null array means the character has no pinyin reading, so it adds nothing.
                    if (sss != null)
                    {
                        pybf.append(sss[0]);
                    }
                }
                catch (BadHanyuPinyinOutputFormatCombination e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                pybf.append(arr[i]);
            }
        }
        String spell = pybf.toString().toUpperCase();
        return spell.length() > 0 ? spell : "#";
    }
	
	/**
	 * Clears and refills arrFilteredMemberItems: patItem first when present, then arrMemberItems
	 * in sorted order. An empty keyword keeps everything; otherwise an item stays when its title
	 * or userName contains the keyword as a case-sensitive substring.
	 */
	void performFilter(CharSequence s)
	{
		arrFilteredMemberItems.clear();

		key = s.toString().trim();
		if (patItem != null)
		{
			if (key.length() == 0 || patItem.title.contains(key) || patItem.userName.contains(key))
				arrFilteredMemberItems.add(patItem);
		}
		for (int i = 0; i < arrMemberItems.size(); i++)
		{
			if (key.length() == 0 || 
				arrMemberItems.get(i).title.contains(key) || arrMemberItems.get(i).userName.contains(key)) 
				arrFilteredMemberItems.add(arrMemberItems.get(i));
		}
		if (adapter != null) adapter.notifyDataSetChanged();
	}
	
    void sortArrayByPinyin(ArrayList<FriendItem> arrItems)
    {
    	// Compares the pinyin keys built by cn2Spell, not the displayed names, using a Collator
    	// for the default locale.
    	Comparator<FriendItem> myComparator = new Comparator<FriendItem>() 
		{  
			private final Collator collator = Collator.getInstance();  
	        @Override
			public int compare(FriendItem object1, FriendItem object2) 
	        {
	            return collator.compare(object1.userEnName, object2.userEnName);
	        }
	    };
		Collections.sort(arrItems, myComparator);
    }

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnBack:
			{
				finish();
				break;
			}

			case R.id.loOption:
			{
				// Builds the result from the full list rather than the filtered one, so ticks on
				// rows hidden by the keyword still count. patItem comes first when ticked and its
				// userIdx is not 0; for example patItem 12 ticked plus sorted items 35 and 40
				// ticked give 12,35,40.
				selIdxs = "";
				if (patItem != null)
					if (patItem.userIdx != 0 && patItem.isCheck == 1)
						selIdxs = "" + patItem.userIdx;
				for (int i = 0; i < arrMemberItems.size(); i++)
				{
					if (arrMemberItems.get(i).isCheck == 1)
					{
						if (selIdxs.equals("")) selIdxs = "" + arrMemberItems.get(i).userIdx;
						else selIdxs = selIdxs + "," + arrMemberItems.get(i).userIdx;
					}
				}
				
				
				// With nothing ticked the screen stays open with a toast instead of returning an
				// empty result.
				if (MyUtil.isEmpty(selIdxs))
				{
					Toast.makeText(mContext, "请选择推广员！", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent it = new Intent();
				it.putExtra("IT_KEY_1", selIdxs);
				setResult(RESULT_OK, it);
				finish();
				
				break;
			}
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder
	{
		RoundedImageView ivItemIcon = null;
		LinearLayout loAlpha = null;
		TextView tvAlpha = null;
		ImageView ivSelected = null;
		TextView tvName = null;
		ImageView ivLevel = null;
		TextView tvParent = null;
	}
	
	public class IndexListAdapter extends BaseAdapter implements SectionIndexer
	{
		/**
		 * Labels for the fast-scroll index; index 0 is # and stands for keys starting with a digit
		 * in getPositionForSection.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private Context mContext;

		public IndexListAdapter(Context context)
		{
			mContext = context;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Positions past the filtered list return convertView unchanged.
			if (position < arrFilteredMemberItems.size())
			{
				View v = convertView;
				ViewHolder viewHolder = null;
				if (v == null)
				{
					LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_contacts, null);
					viewHolder = new ViewHolder();
					viewHolder.ivItemIcon = (RoundedImageView)v.findViewById(R.id.ivItemIcon);
					viewHolder.loAlpha = (LinearLayout)v.findViewById(R.id.loAlpha);
					viewHolder.tvAlpha = (TextView)v.findViewById(R.id.tvAlpha);
					viewHolder.ivSelected = (ImageView)v.findViewById(R.id.ivSelected);
					viewHolder.tvName = (TextView)v.findViewById(R.id.tvName);
					viewHolder.ivLevel = (ImageView)v.findViewById(R.id.ivLevel);
					viewHolder.tvParent = (TextView)v.findViewById(R.id.tvParent);
					v.setTag(viewHolder);
				}
				else viewHolder = (ViewHolder)v.getTag();

				FriendItem item = arrFilteredMemberItems.get(position);
				if (item != null)
				{
					if (m_nCallType == TYPE_ADD_GROUP_MEMBER)
					{
						viewHolder.ivSelected.setVisibility(View.VISIBLE);
						if (item.isCheck == 1) viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_on);
						else if (item.isCheck == 2) viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_disable);
						else viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_off);
						// Stores the bound image view on the item so the click handler can change
						// the tick icon directly.
						item.ivCheck = viewHolder.ivSelected;
					}
					else if (m_nCallType == TYPE_SELECT_ONE)
					{
						viewHolder.ivSelected.setVisibility(View.GONE);
					}
					viewHolder.tvName.setText(MyUtil.isValid(item.title)? item.title : item.userName);
					if (MyUtil.isValid(item.patName)) 
					{
						viewHolder.tvParent.setVisibility(View.GONE);
						viewHolder.tvParent.setText("（推荐人：" + item.patName + "）");
					}
					else 
					{
						viewHolder.tvParent.setVisibility(View.GONE);
					}
					
					// patItem rows never get a letter header; other rows show one when they are
					// first, follow patItem, or start with a different letter from the row above,
					// as judged by StringMatcher.match on the first characters of userEnName.
					if (item.isParent)
					{
						viewHolder.loAlpha.setVisibility(View.GONE);
						
						String picUrl = MyHttpConnection.getPortraitURL(item.userIdx, 0, false, (int)getResources().getDimension(R.dimen.memberIconSize), (int)getResources().getDimension(R.dimen.memberIconSize));
						showImageByLoader(picUrl, viewHolder.ivItemIcon, optionsPortrait, 0);
						
						viewHolder.ivLevel.setVisibility(View.GONE);
						viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
					}
					else
					{
						String picUrl = MyHttpConnection.getPortraitURL(item.userIdx, 0, false, (int)getResources().getDimension(R.dimen.memberIconSize), (int)getResources().getDimension(R.dimen.memberIconSize));
						showImageByLoader(picUrl, viewHolder.ivItemIcon, optionsPortrait, 0);
						
						viewHolder.ivLevel.setVisibility(View.GONE);
						
						if (position == 0)
						{
							viewHolder.loAlpha.setVisibility(View.VISIBLE);
							viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
						}
						else
						{
							FriendItem prevItem = arrFilteredMemberItems.get(position - 1);
							if (prevItem.isParent)
							{
								viewHolder.loAlpha.setVisibility(View.VISIBLE);
								viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
							}
							else
							{
								String preName = prevItem.userEnName;
								String curName = item.userEnName;
								if (StringMatcher.match(String.valueOf(preName.charAt(0)), String.valueOf(curName.charAt(0))))
								{
									viewHolder.loAlpha.setVisibility(View.GONE);
								}
								else
								{
									viewHolder.loAlpha.setVisibility(View.VISIBLE);
									viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
								}
							}
						}
						
						if (patItem != null && patItem.userIdx == item.userIdx) viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
						else viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
					}
				}
				
				return v;
			}
			return convertView;
		}

		public int getCount()
		{
			return arrFilteredMemberItems.size();
		}

		public Object getItem(int position)
		{
			return arrFilteredMemberItems.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * Empties the shared filtered list and drops the context reference.
		 */
		public void free()
		{
			arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
			this.mContext = null;
		}

		/**
		 * Scans from the requested section down to section 0 and returns the first row whose
		 * pinyin key starts with that section's letter, so a letter with no names jumps to the
		 * nearest earlier letter that has some. Example: asking for C (index 3) with no C names
		 * but some B names returns the first B row. Section 0 matches keys starting with a digit 0
		 * to 9; if nothing matches, 0 is returned.
		 */
		@Override
		public int getPositionForSection(int section)
		{
			int count = getCount();
			for (int i = section; i >= 0; i--)
			{
				for (int j = 0; j < count; j++)
				{
					String name = arrFilteredMemberItems.get(j).userEnName;
					if (i == 0)
					{
						for (int k = 0; k <= 9; k++)
						{
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))
							{
								return j;
							}
						}
					}
					else
					{
						if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i))))
						{
							return j;
						}
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position)
		{
			return 0;
		}

		@Override
		public Object[] getSections()
		{
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
			{
				sections[i] = String.valueOf(mSections.charAt(i));
			}
			return sections;
		}
	}
	
	/**
	 * Fetches the friend list off the UI thread; onPreExecute and onPostExecute run on the UI
	 * thread and are the parts that touch views and the activity's lists.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void>
    {
    	boolean m_bIsFailed = false;
		List<NameValuePair> m_paramList;
    	String m_strRep = "";
    	
        @Override
        protected void onPreExecute()
        {
        	showWaitingView();
            
            m_paramList = new ArrayList<NameValuePair>();
            // Request parameters are built on the UI thread before doInBackground runs; installId
            // comes from the secure preferences.
            m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
            m_paramList.add(new BasicNameValuePair("platformId", "42"));
            
            m_bIsFailed = false;
        }
        
        @Override
		protected Void doInBackground(Void... params)
		{
        	try
        	{
            	// Only group types 0 and 1 send a request; any exception only sets m_bIsFailed,
            	// which onPostExecute checks.
            	if (m_nGroupType == 1)
            	{
            		m_strRep = Utils.postHttpSSL(mContext, "https://app.example/YAChatManage/clientAPI/getMsgFriendList", m_paramList);
            	}
            	else if (m_nGroupType == 0)
            	{
            		m_strRep = Utils.postHttpSSL(mContext, "https://app.example/YAChatManage/clientAPI/getFriendList", m_paramList);
            	}
			}
        	catch (Exception e)
			{
				e.printStackTrace();
				m_bIsFailed = true;
			}
        	
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            
            hideWaitingView();
            
            // A network failure closes the screen without building the list.
            if (m_bIsFailed) 
            {
            	shortToast(mContext, getResources().getString(R.string.result_error_network));
            	finish();
            	return;
            }
            
            try
            {
            	// Cleared before parsing so a malformed or non-success response leaves an empty
            	// list rather than stale items.
            	arrMemberItems.clear();
            	
                JSONObject jsonParam = (JSONObject)JSON.parseObject(m_strRep);
                // A result of 1 is success, -1 is a parameter error, and any other code is passed
                // to Utils.logout.
                if (jsonParam.getString("result").equals("1"))
                {
                	JSONArray jsonArr = null;
                	if (m_nGroupType == 0) jsonArr = (JSONArray)jsonParam.get("friendList");
                	else if (m_nGroupType == 1) jsonArr = (JSONArray)jsonParam.get("list");
                	if (jsonArr != null)
                	{
                		for (int i = 0; i < jsonArr.size(); i++)
                		{
                			JSONObject jsMyItemObj = (JSONObject)jsonArr.get(i);
                			FriendItem item = new FriendItem();
                			item.setPropertys(jsMyItemObj);
                			// userEnName is the sort and section key; it is built from the title
                			// when set, otherwise from userName. getView and getPositionForSection
                			// read its first character; cn2Spell gives "#" for a name without letters.
                			item.userEnName = cn2Spell(MyUtil.isValid(item.title)? item.title : item.userName);
                			arrMemberItems.add(item);
                		}
                	}
                	
                	if (m_nGroupType == 0)
                	{
                		// patInfo is read only for group type 0; otherwise patItem stays null.
                		// isParent is set so getView draws it without a letter header.
                		JSONObject patInfo = (JSONObject)jsonParam.getJSONObject("patInfo");
                		if (patInfo != null)
                		{
                			patItem = new FriendItem();
                			patItem.setPropertys(patInfo);
                			patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title)? patItem.title : patItem.userName);
                			patItem.isParent = true;
                		}
                	}
                	
                	if (m_nCallType == TYPE_ADD_GROUP_MEMBER)
                	{
                		// In add mode every fetched item whose userIdx matches a current member
                		// gets isCheck 2, so its row shows the disabled icon and ignores taps. The
                		// nested scan costs items times members comparisons.
                		for (int i = 0; i < arrMemberItems.size(); i++)
                    	{
                    		boolean isFound = false;
                        	for (int j = 0; j < arrayAlreadyMember.size(); j++)
                        	{
                        		if (arrMemberItems.get(i).userIdx == arrayAlreadyMember.get(j).userIdx)
                        		{
                        			isFound = true;
                        			break;
                        		}
                        	}
                        	if (isFound) arrMemberItems.get(i).isCheck = 2;
                    	}
                        
                    	if (patItem != null)
                    	{
                    		// Membership is checked only when patItem's userIdx is not 0, the same
                    		// rule onClick uses when building the result.
                    		if (patItem.userIdx != 0)
                    		{
                        		boolean isFound = false;
	                        	for (int j = 0; j < arrayAlreadyMember.size(); j++)
	                        	{
	                        		if (patItem.userIdx == arrayAlreadyMember.get(j).userIdx)
	                        		{
	                        			isFound = true;
	                        			break;
	                        		}
	                        	}
	                        	if (isFound) patItem.isCheck = 2;
                    		}
                    	}
                	}
                }
                else if (jsonParam.getString("result").equals("-1"))
                {
                    shortToast(mContext, getResources().getString(R.string.result_error_param));
                }
                else 
                {
                    Utils.logout(mContext, jsonParam.getString("result"));
                }
            }
            catch (Exception e)
            {
                // Any parse or cast error, including a missing result field, lands here with a
                // server-error toast.
                shortToast(mContext, getResources().getString(R.string.result_error_server));
                e.printStackTrace();
            }
            
            // This runs on every path that reaches past the network check, including parse errors
            // and non-success results, so the list is always built, possibly empty. The adapter is
            // created here; performFilter skips the list refresh until then.
            initFriendArray();
        }
    }
	
}
