/*
 * Shows the user's team members fetched from a server as a list sorted by pinyin spelling, with a
 * letter index bar and keyword search. onCreate builds the views, registers a reload receiver,
 * prepares the fixed group-chat entry and starts TaskGetInfo. When the task finishes it fills
 * arrMemberItems and patItem, and initFriendArray sorts them and calls performFilter.
 * performFilter rebuilds arrFilteredMemberItems, which is the only list the adapter reads. A
 * "ReloadContacts" broadcast repeats the load without the waiting view, and tapping a row opens
 * either the group list or a member's profile.
 */
package com.elvorio.wsy.qun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.wsy.items.FriendItem;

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
import org.selrivo.DebugLog;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;
import org.selrivo.widget.CustEditTextWithDelete;

public class TuanduiMainActivity extends MyBaseActivity2 {

	/**
	 * Search box; every text change re-runs performFilter.
	 */
	EditText etKeyword;

	/**
	 * The capsule is the collapsed search placeholder and the frame is the expanded search bar;
	 * setSearchFrameVisible keeps exactly one of them visible.
	 */
	RelativeLayout reSearchFrame, reSearchCapsule;
	IndexableListView lvList;

	IndexListAdapter adapter = null;
	
	String key = "";
	
	/**
	 * arrMemberItems holds the sorted server list. arrFilteredMemberItems is what the rows show,
	 * so adapter and click positions index into it.
	 */
	ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
	ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();

	/**
	 * patItem comes from the optional "patInfo" object and is null when that is absent. groupItem
	 * is the fixed group-chat row; its userIdx of 0 is how the click handler and adapter recognise
	 * it.
	 */
	FriendItem patItem = null;
	FriendItem groupItem = new FriendItem();

	boolean load_start = true;
	
	MyBroadcastReceiver redrawReceiver;
	
    /**
     * Used only to delay focusing the search box after the capsule is touched.
     */
    private Handler mHandler = new Handler();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuandui_main);

		initView();
		
		initReciever();
		
		// userIdx 0 marks the group entry; groupItem is never added to arrMemberItems, so it is
		// not sorted and performFilter places it at the top.
		groupItem.userIdx = 0;
		groupItem.userName = getString(R.string.label_qunliao);
		groupItem.userEnName = "QUNLIAO";
		
		// The first load shows the waiting view; broadcast reloads pass false.
		new TaskGetInfo(true).execute();
	}
	
	@Override
	protected void onPause() {

		// Hides the soft keyboard owned by the search box before the activity leaves the
		// foreground.
		Utils.hideKeyboard(mContext, etKeyword);
		
		super.onPause();		
	}

	void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_wode_tuandui));
		((RelativeLayout)findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TuanduiMainActivity.this.finish();
			}
		});
		
		// The layout must supply a CustEditTextWithDelete here, or this cast throws.
		etKeyword = (CustEditTextWithDelete) findViewById(R.id.etKeyword);
		etKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// With text, the search action filters. With empty text, it copies arrMemberItems
				// straight into the filtered list. Returning false leaves the default action
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (etKeyword.getText().toString().trim().length() > 0)
						performFilter(etKeyword.getText().toString().trim());
					else {
						arrFilteredMemberItems.clear();
						arrFilteredMemberItems.addAll(arrMemberItems);
						setAdapter();
					}		
				}
				return false;
			}
		});
		
		etKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean bFocus) {
				// Losing focus only collapses the bar when the box is empty (see
				// setSearchFrameVisible).
				if (bFocus)
					setSearchFrameVisible(true);
				else 
					setSearchFrameVisible(false);
			}
		});

		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Passes the raw text; performFilter trims it itself.
				performFilter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
								
			}
		});

		reSearchFrame = (RelativeLayout) findViewById(R.id.reSearchFrame);
		reSearchCapsule = (RelativeLayout) findViewById(R.id.reSearchCapsule);

		// The touch first swaps the capsule for the frame, then asks for focus and the keyboard
		// 500 ms later. Returning false leaves the touch unconsumed.
		reSearchCapsule.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setSearchFrameVisible(true);
				mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                    	etKeyword.requestFocus();

                		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                		imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
                    }

                }, 500);
				return false;
			}
		});

		lvList = (IndexableListView) findViewById(R.id.lvList);
		lvList.setFastScrollEnabled(true);
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				
				// Ignores positions outside the current filtered list.
				if (pos < 0 || pos >= arrFilteredMemberItems.size())
					return;						
				FriendItem item = arrFilteredMemberItems.get(pos);			
				// The group entry opens the group list instead of a profile.
				if (item.userIdx == 0) {
					Intent it = new Intent(mContext, TuanduiQunListActivity.class);
					startActivity(it);
				} else {	
					
					// On the first open of a member flagged new, this clears the flag, records the
					// open in the local DB and redraws to hide the badge. Later loads read that
					// record in onPostExecute and clear the flag again.
					if (item.isNew == 1) {
						item.isNew = 0;
						DBUtil.addOpenUserLog(mContext, myglobal.user.getUserIdx(), item.userIdx);
						adapter.notifyDataSetChanged();						
					}
						
					Intent it = new Intent(mContext, TuanduiYonghuZhiliaoActivity.class);
					it.putExtra("IT_KEY_IDX", item.userIdx);
					startActivity(it);
				}
			}
		});

		// Overlay is drawn above the list and stays hidden until showWaitingView runs.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}
	
	/**
	 * Registered here and unregistered in onDestroy.
	 */
	void initReciever() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.wsy.action.ReloadContacts");

		redrawReceiver = new MyBroadcastReceiver();
		registerReceiver(redrawReceiver, myIntentFilter);
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null  || intent.getAction() == null || mContext == null)
				return;

			if (intent.getAction().equals("com.elvorio.wsy.action.ReloadContacts")) { 
				// Reloads silently (no waiting view) and reapplies the current search text
				// afterwards.
				new TaskGetInfo(false).execute();
			}
    	}
    }
	

	/**
	 * Showing always swaps to the frame. Hiding is skipped while the box holds non-blank text, so
	 * an active query stays visible.
	 */
	private void setSearchFrameVisible(boolean bFlag) {

		if (bFlag) {
			reSearchCapsule.setVisibility(View.GONE);
			reSearchFrame.setVisibility(View.VISIBLE);
		}
		else {			
			if (etKeyword.getText().toString().trim().length() > 0)
				return;

			reSearchCapsule.setVisibility(View.VISIBLE);
			reSearchFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * The first call creates the adapter and attaches it; later calls only notify. No data is
	 * passed because the adapter reads arrFilteredMemberItems directly.
	 */
	private void setAdapter() {
		if (adapter == null) {
			adapter = new IndexListAdapter(this);
			lvList.setAdapter(adapter);
		}
		else {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs after every completed load. It sorts first and then reapplies the search text, so a
	 * reload keeps the user's current filter.
	 */
	void initFriendArray() {

		setAdapter();
		
		sortArrayByPinyin(arrMemberItems);	

		performFilter(etKeyword.getText().toString().trim());
	}

	/**
	 * Converts each char above 128 to its first lowercase, toneless pinyin reading and keeps other
	 * chars as they are. Chars with no reading are dropped, and the result is uppercased. For
	 * example, "Li王" gives "Li" + "wang", which becomes "LIWANG". An empty result becomes "#".
	 */
	String cn2Spell (String chinese) {
		
		StringBuffer pybf = new StringBuffer();
		char[] arr = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] > 128) {
				try {
					String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
					if (pinyins != null) {
						// For chars with several readings only the first is used.
						pybf.append(pinyins[0]);
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else pybf.append(arr[i]); 
		}

		// Uppercasing lets first letters line up with the A–Z sections of the index.
		String spell = pybf.toString().toUpperCase();
		return spell.length() > 0 ? spell : "#";
	}

	/**
	 * Rebuilds the filtered list in a fixed order: patItem, then groupItem, then members in sorted
	 * order. An empty key keeps everything. Otherwise matching is a case-sensitive substring test
	 * on title or userName (userName only for the group row), so key "张" keeps a member titled
	 * "张三".
	 */
	void performFilter(CharSequence s) {

		arrFilteredMemberItems.clear();
		key = s.toString().trim();	
		
		// A patItem with userIdx 0 is left out, since 0 would make it look like the group row.
		if (patItem != null && patItem.userIdx != 0) {
			if (key.length() == 0 || patItem.title.contains(key) || patItem.userName.contains(key))
				arrFilteredMemberItems.add(patItem);
		}
		
		if (groupItem != null) {
			if (key.length() == 0 || groupItem.userName.contains(key))
				arrFilteredMemberItems.add(groupItem);
		}

		for (int i = 0; i < arrMemberItems.size(); i++) {
			 if (key.length() == 0 || arrMemberItems.get(i).title.contains(key) || arrMemberItems.get(i).userName.contains(key))
				arrFilteredMemberItems.add(arrMemberItems.get(i));
		}
		
		// When nothing matches, the list is hidden and the tvNotExist view is shown instead.
		if (arrFilteredMemberItems.size() == 0) {
			((IndexableListView) (findViewById(R.id.lvList))).setVisibility(View.GONE);
			(findViewById(R.id.tvNotExist)).setVisibility(View.VISIBLE);
		} else {
			((IndexableListView) (findViewById(R.id.lvList))).setVisibility(View.VISIBLE);
			(findViewById(R.id.tvNotExist)).setVisibility(View.GONE);
			// The adapter is still null when text changes before the first load completes.
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sorts in place by userEnName using a default-locale Collator; because userEnName holds
	 * uppercase pinyin, this orders Chinese names by pinyin.
	 */
	void sortArrayByPinyin(ArrayList<FriendItem> arrItems) {
		Comparator<FriendItem> myComparator = new Comparator<FriendItem>() {
			private final Collator collator = Collator.getInstance();

			@Override
			public int compare(FriendItem object1, FriendItem object2) {
				return collator.compare(object1.userEnName, object2.userEnName);
			}
		};
		Collections.sort(arrItems, myComparator);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		
		// The receiver was registered in onCreate; it must be released here.
		if(redrawReceiver != null) {
			unregisterReceiver(redrawReceiver);
		}
		super.onDestroy();
	}


	/**
	 * Posts the user token, install id and platform id, fetches the friend list off the UI thread
	 * and parses it in onPostExecute. m_bShow controls whether the waiting view is used.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {

		List<NameValuePair>	m_paramList;
		boolean			m_bIsFailed	= false;	
		
		boolean			m_bShow		= true;						
		
		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}
		
		@Override
		protected void onPreExecute() {

			if (m_bShow)
				showWaitingView();

			m_paramList = new ArrayList<NameValuePair>();
			
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			// Install id read from secure preferences under the "wsy_getui_cid" key.
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("platformId", "42"));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception marks the task failed; m_strRep then stays "".
				m_strRep = Utils.postHttpSSL(mContext, "https://app.example/YAChatManage/clientAPI/getFriendList", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
		 */
		String		m_strRep	= "";
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (m_bShow)
				hideWaitingView();

			// On network failure only a toast appears; the lists are left as they were and
			// initFriendArray is not called.
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				
				// Clearing before parsing means a parse error or a non-"1" result still ends with
				// initFriendArray showing an empty member list.
				arrMemberItems.clear();								
				patItem = null;
				
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					// "1" is success and "-1" is a parameter error. Any other code is passed to
					// Utils.logout.
					if (jsonParam.getString("result").equals("1")) {
						JSONArray jsonArr = (JSONArray) jsonParam.get("friendList");

						for (int i = 0; i < jsonArr.size(); i++) {
							JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
							DebugLog.i("111"+ jsMyItemObj.toJSONString());
							FriendItem item = new FriendItem();
							item.setPropertys(jsMyItemObj);

							// The sort key comes from title when MyUtil.isValid accepts it,
							// otherwise from userName.
							item.userEnName = cn2Spell(MyUtil.isValid(item.title)?item.title:item.userName);
							arrMemberItems.add(item);
							
							// The server's new flag is dropped when the local DB already records
							// that this user opened the member.
							if (item.isNew == 1) {
								boolean check = DBUtil.checkOpenUser(mContext, myglobal.user.getUserIdx(), item.userIdx);
								
								if (check) {
									item.isNew = 0;
								}
							}
						}
						
						// The referrer entry is optional. isParent makes the adapter hide its
						// letter header and treat it like the group row when deciding the next
						// row's header.
						JSONObject patInfo = jsonParam.getJSONObject("patInfo");
						if (patInfo != null) {
							patItem = new FriendItem();
							patItem.setPropertys(patInfo);
							patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title)?patItem.title:patItem.userName);
							patItem.isParent = true;
						}
						
						
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					// Non-JSON text, missing fields or wrong types all end here with a
					// server-error toast.
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}  
		
				initFriendArray();						
			}
		}
	}

	/**
	 * Caches each row's child views in the row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		LinearLayout loAlpha = null;
		TextView tvAlpha = null;
		ImageView ivSelected = null;
		TextView tvName = null;
		ImageView ivLevel = null;
		TextView tvParent = null;	
		TextView tvNew = null;
	}

	/**
	 * Renders arrFilteredMemberItems and maps the index bar's "#A–Z" labels to row positions for
	 * fast scroll.
	 */
	public class IndexListAdapter extends BaseAdapter implements SectionIndexer {
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private Context mContext;

		public IndexListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolder viewHolder;
			
			// For a position past the list end, convertView is returned as it was, possibly null.
			if (position < arrFilteredMemberItems.size()) {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_contacts, null);
					
					viewHolder = new ViewHolder();
					viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
					viewHolder.loAlpha = (LinearLayout) v.findViewById(R.id.loAlpha);
					viewHolder.tvAlpha = (TextView) v.findViewById(R.id.tvAlpha);
					viewHolder.ivSelected = (ImageView) v.findViewById(R.id.ivSelected);
					viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
					viewHolder.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
					viewHolder.tvParent = (TextView) v.findViewById(R.id.tvParent);
					viewHolder.tvNew = (TextView) v.findViewById(R.id.tvNew);
					
					v.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) v.getTag();
				}
				
				FriendItem item = arrFilteredMemberItems.get(position);
				if (item != null) {

					viewHolder.ivSelected.setVisibility(View.GONE);
					// The display name prefers title and falls back to userName.
					viewHolder.tvName.setText(MyUtil.isValid(item.title)?item.title:item.userName);
					
					if(MyUtil.isValid(item.patName)){
						viewHolder.tvParent.setVisibility(View.GONE);
						viewHolder.tvParent.setText("（推荐人："+item.patName+"）");
					}else{
						viewHolder.tvParent.setVisibility(View.GONE);
					}
					
					if (item.isNew == 1) {
						viewHolder.tvNew.setVisibility(View.VISIBLE);
					} else {
						viewHolder.tvNew.setVisibility(View.GONE);
					}
						
					// There are three row kinds: the group row (userIdx 0), the referrer
					// (isParent) and regular members; only regular rows get letter headers.
					if (item.userIdx == 0) {
						viewHolder.loAlpha.setVisibility(View.GONE);
						viewHolder.ivItemIcon.setImageResource(R.drawable.icon_group_contact);
						viewHolder.ivLevel.setVisibility(View.GONE);
					} else if (item.isParent) {
						  viewHolder.loAlpha.setVisibility(View.GONE);
					      showImageByLoader(
					        MyHttpConnection.getPortraitURL(item.userIdx, 0, true,
					            (int) getResources().getDimension(R.dimen.memberIconSize),
					            (int) getResources().getDimension(R.dimen.memberIconSize)),
					            viewHolder.ivItemIcon, optionsPortrait, 0);
					      viewHolder.ivLevel.setVisibility(View.GONE);
					      viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
					} else {

						showImageByLoader(
							MyHttpConnection.getPortraitURL(item.userIdx, 0, true,
								(int) getResources().getDimension(R.dimen.memberIconSize),
								(int) getResources().getDimension(R.dimen.memberIconSize)),
								viewHolder.ivItemIcon, optionsPortrait, 0);

						viewHolder.ivLevel.setVisibility(View.GONE);

						// A header shows on the first regular row and wherever the initial
						// changes. For example, "LI" followed by "LIU" hides the second row's
						// header, while "LIU" followed by "MA" shows "M".
						if (position == 0) {
							viewHolder.loAlpha.setVisibility(View.VISIBLE);
							viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
						} else {
							FriendItem prevItem = arrFilteredMemberItems.get(position - 1);
							if (prevItem.userIdx == 0 || prevItem.isParent) {
								viewHolder.loAlpha.setVisibility(View.VISIBLE);
								viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
							} else {
								String preName = prevItem.userEnName;
								String curName = item.userEnName;
								if (!StringMatcher.match(String.valueOf(preName.charAt(0)), String.valueOf(curName.charAt(0)))) {
									viewHolder.loAlpha.setVisibility(View.VISIBLE);																			
									viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
								} else viewHolder.loAlpha.setVisibility(View.GONE);
							}
						}
						   
						// A member whose userIdx equals the referrer's gets the grade_0 icon;
						// everyone else gets grade_1.
						if(patItem != null && patItem.userIdx == item.userIdx) {
					        viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
					       } else {
					        viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
					       }
					}
							
				}
			}
			return v;
		}

		@Override
		public int getCount() {
			return arrFilteredMemberItems.size();
		}

		@Override
		public Object getItem(int position) {
			return arrFilteredMemberItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Empties the shared filtered list and drops the context reference.
		 */
		public void free() {
			arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
			mContext = null;
		}

		/**
		 * Starts at the requested section and returns the first row whose initial matches it. If
		 * no row matches, it steps down to earlier sections, and it ends at 0. For example,
		 * section 3 ("C") with no C names but some B names returns the first B row. The group
		 * row's "QUNLIAO" and the referrer also take part in this scan.
		 */
		@Override
		public int getPositionForSection(int section) {

			int count = this.getCount();
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < count; j++) {					
					String name = arrFilteredMemberItems.get(j).userEnName;
					// section 0 ("#") matches names starting with a digit
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {	
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i)))) {
							return j;
						}
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		/**
		 * Returns 27 labels, "#" then A–Z; label i is the section i that getPositionForSection
		 * receives.
		 */
		@Override
		public Object[] getSections() {
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}
	}

}
