/*
 * Shows the user's contacts as an alphabetically indexed list. loadData posts request type 26, and
 * its reply comes back through handler, which rebuilds arrMemberItems and the optional patItem,
 * giving each entry an uppercase, toneless pinyin key from cn2Spell. initFriendArray then sorts by
 * that key and calls performFilter, which fills arrFilteredMemberItems: patItem first, then the
 * fixed group-chat row, then the matching friends. The adapter and the item-click listener both
 * index into that filtered list, so it is the shared state behind every visible row. Typing
 * re-filters it, while the refresh option and the ReloadContacts broadcast reload it.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.elvorio.wsy.items.FriendItem;
import com.elvorio.wsy.items.NewsItem;
import com.loopj.android.http.RequestParams;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;

public class tongxunluActivity extends MyBaseActivity2 {
	
	IndexableListView lvList;
	IndexListAdapter adapter = null;
	
	EditText etKeyword;
	/**
	 * Trimmed keyword last applied by performFilter; empty means no filtering.
	 */
	String key = "";
	/**
	 * Full friend list from the last successful load, sorted by pinyin key; cleared before each
	 * refill so a reload does not duplicate rows.
	 */
	ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
	/**
	 * Rows actually displayed; list positions map one-to-one into this list, and it is rebuilt
	 * from scratch on every filter pass.
	 */
	ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();
	/**
	 * Reset to null on each successful load and set only when the reply carries patInfo.
	 */
	FriendItem patItem=null;
	/**
	 * Fixed group-chat row; userIdx 0 marks it for both the click listener and the adapter.
	 */
	FriendItem groupItem = new FriendItem();
	
	MyBroadcastReceiver redrawReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tongxunlu);
		
		initView();
		initListener();
		initReciever();
		// Passing true makes initFriendArray create a fresh adapter when the first reply arrives.
		loadData(true);
	}
	
	void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText("通讯录");
		((RelativeLayout)findViewById(R.id.btnBack)).setVisibility(View.INVISIBLE);
		
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		etKeyword = (EditText) findViewById(R.id.etKeyword);
		lvList = (IndexableListView) findViewById(R.id.lvList);
		
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tvRight)).setText("刷新");
		
		// The option area carries the refresh label; its clicks go to onClick, which reloads while
		// keeping the existing adapter.
		findViewById(R.id.loOption).setOnClickListener(this);
	}
	
	/**
	 * Registers for the ReloadContacts action; onDestroy unregisters the same receiver.
	 */
	void initReciever(){
    	IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.elvorio.wsy.action.ReloadContacts");
        //创建广播实现对象
        redrawReceiver = new MyBroadcastReceiver();
        registerReceiver(redrawReceiver,myIntentFilter);        
    }
	
	void initListener(){		
		// Fast scrolling uses the adapter's SectionIndexer methods to jump to a letter.
		lvList.setFastScrollEnabled(true);
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Guards against positions outside the filtered list, which can change under the
				// list between layout and click.
				if(pos>=0&&pos<arrFilteredMemberItems.size()){
					FriendItem item = arrFilteredMemberItems.get(pos);
					if(item.userIdx==0){
						Intent it = new Intent(mContext,groupListActivity.class);
						startActivity(it);
					}else{
							// Builds a one-to-one message item (isGroup 0) from the current user
							// to the clicked friend; only targetIdx and name come from the row.
							NewsItem newsItem = new NewsItem();
							newsItem.isGroup = 0;
							newsItem.userIdx = myglobal.user.getUserIdx();
							newsItem.targetIdx = item.userIdx;
							
							newsItem.fileType = 0;
							newsItem.name = item.userName;
							newsItem.content = "";
							newsItem.extra = "";
							newsItem.msgDate = "";
							
							// Records the opening in the local database so later loads, via
							// checkOpenUser, keep the new badge cleared; notifyDataSetChanged
							// hides the badge now.
							if(item.isNew==1){
								item.isNew = 0;
								DBUtil.addOpenUserLog(mContext,myglobal.user.getUserIdx(),item.userIdx);
								adapter.notifyDataSetChanged();
							}
							Intent it = new Intent(mContext,friendDetailActivity.class);
							it.putExtra("friendIdx", newsItem.targetIdx);
							it.putExtra("sel_item", newsItem);
							
							startActivity(it);
						}
				}
			}
		});
		
		etKeyword.addTextChangedListener(new TextWatcher() {
			// Filters on every keystroke; performFilter trims the text itself.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                performFilter(s);
            }

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {				
			}
		});
	}
	
	/**
	 * b is stored in load_start and later decides whether initFriendArray replaces the adapter.
	 * The group row's fields are reset on every load.
	 */
	private void loadData(boolean b) {
		load_start = b;
		setThread_flag(true);
		
		groupItem.userIdx = 0;
		groupItem.userName = "群聊";
		groupItem.userEnName = "QUNLIAO";

		MyHttpConnection con = new MyHttpConnection();
		
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId",MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		
		// The reply is delivered to handler with type 26.
		con.post(mContext, 26, params, handler);
		showWaitingView();
	}
	boolean load_start = true;
	public Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// State 1 is reported as a network error; any other state is re-derived from the
			// content: 0 if it parses to a JSON object, 2 otherwise.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");

			// Replies arriving after the context is gone are dropped.
			if (mContext == null)
				return;

			JSONObject jsContentObj = null;
			if (state != 1) {
				try {
					jsContentObj = JSON.parseObject(response);
					state = (jsContentObj != null) ? 0 : 2;
				} catch (Exception e) {
					state = 2;
				}
			}

			switch (type) {

			case 26: {
				// The thread flag is cleared whatever the outcome.
				setThread_flag(false);

				if (state == 1) {
					hideWaitingView();
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					hideWaitingView();
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					String result = jsContentObj.getString("result");
					String message = jsContentObj.getString("msg");
					if (MyUtil.processErrorResult(mContext, result, message))
						break;

					// Only result "1" counts as success; other results show the server message.
					if (result != null && result.equals("1")) {
						arrMemberItems.clear();
						
						patItem=null;
						JSONArray jsMyItemArray = (JSONArray) jsContentObj.get("friendList");
						if (jsMyItemArray != null) {

							for (int i = 0; i < jsMyItemArray.size(); i++) {
								JSONObject jsMyItemObj = (JSONObject) jsMyItemArray.get(i);
								FriendItem item = new FriendItem();
								item.setPropertys(jsMyItemObj);
								// The sort key comes from title when MyUtil.isValid accepts it,
								// otherwise from userName, matching the name the adapter displays.
								item.userEnName = cn2Spell(MyUtil.isValid(item.title)?item.title:item.userName);
								arrMemberItems.add(item);
								
								// The server's new flag is cleared when the local log shows this
								// friend was already opened.
								if(item.isNew==1){
									boolean b = DBUtil.checkOpenUser(mContext,myglobal.user.getUserIdx(),item.userIdx);
									if(b){
										item.isNew = 0;
									}
								}
							}
						}
						
						// patInfo is optional; isParent marks the row so the adapter shows it
						// without a letter header.
						JSONObject patInfo = jsContentObj.getJSONObject("patInfo"); 
			        	if(patInfo!=null){
			        		patItem = new FriendItem();
			        		patItem.setPropertys(patInfo);
			        		patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title)?patItem.title:patItem.userName);
			        		patItem.isParent = true;
			        	}

						// Sorts, hides the waiting view and re-applies the current keyword.
						initFriendArray();
					} else {
						hideWaitingView();
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * Characters above 128 are looked up in pinyin4j (lowercase, no tones), taking the first
	 * reading of a polyphonic character. Characters with no reading are dropped, and ASCII
	 * characters are copied as they are. The result is uppercased, so "Tom" gives "TOM". An empty
	 * result becomes "#", which keeps charAt(0) valid for the adapter.
	 */
	String cn2Spell(String chinese) {
        StringBuffer pybf = new StringBuffer();
        char[] arr = chinese.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < arr.length; i++) {
        	if(arr[i]>128){
        		try {
        			String[] sss = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
					if(sss!=null){
						pybf.append(sss[0]);
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					// A format error only skips that character.
					e.printStackTrace();
				}
        	}else{
        		pybf.append(arr[i]);
        	}
        }
        String spell = pybf.toString().toUpperCase();
        return spell.length()>0 ? spell : "#";
	}
	
	void initFriendArray(){
		// A refresh with load_start false reuses the adapter already attached, since both read the
		// same filtered list.
		if(load_start||adapter==null){
			adapter = new IndexListAdapter(this);
			lvList.setAdapter(adapter);
		}
		
		sortArrayByPinyin(arrMemberItems);
		hideWaitingView();
		
		// Re-applying the keyword keeps the user's current filter across a reload.
		performFilter(etKeyword.getText().toString().trim());		
	}
	
	/**
	 * Matching is a case-sensitive substring test on title or userName, so "an" matches "Dan" but
	 * not "DAN". patItem is included only when present with a nonzero userIdx. The group row
	 * matches on its userName only.
	 */
	void performFilter(CharSequence s) {
		arrFilteredMemberItems.clear();
		key = s.toString().trim();
    	if(patItem!=null&&patItem.userIdx!=0&&(key.length()==0||patItem.title.contains(key)||patItem.userName.contains(key))){
    		arrFilteredMemberItems.add(patItem);
    	}
    	if(groupItem!=null&&(key.length()==0||groupItem.userName.contains(key))){
        	arrFilteredMemberItems.add(groupItem);
    	}
		
    	for (int i=0; i<arrMemberItems.size(); i++){
    		if(key.length()==0||arrMemberItems.get(i).title.contains(key)||arrMemberItems.get(i).userName.contains(key)){
    			arrFilteredMemberItems.add(arrMemberItems.get(i));
    		}
    	}
    	if(adapter!=null){
    		adapter.notifyDataSetChanged();
    	}
    }
	
	/**
	 * Sorts in place with the default-locale Collator over the pinyin keys, ascending. Chinese and
	 * Latin names therefore interleave alphabetically.
	 */
	void sortArrayByPinyin(ArrayList<FriendItem> arrItems){
		Comparator<FriendItem> myComparator = new Comparator<FriendItem>() {
            private final Collator collator =Collator.getInstance();   //获得系统默认的比较器  
            public int compare(FriendItem object1, FriendItem object2) {          
                return collator.compare(object1.userEnName, object2.userEnName);   //参数object1需要排在参数object2的后面，返回正数，换一换的话也可以变成降序排列  
            }  
        }; 
        Collections.sort(arrItems, myComparator); 
	}
	
	public class IndexListAdapter extends BaseAdapter implements SectionIndexer {
		/**
		 * Index 0, "#", stands for keys starting with a digit in getPositionForSection; indices 1
		 * to 26 are letters.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private Context mContext;
		
		public IndexListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Positions past the filtered list return convertView unchanged.
			if(position<arrFilteredMemberItems.size()){
				// 利用convertView复用机制
				View v = convertView;
				ViewHolder viewHolder;
			    // New views get their children cached in a ViewHolder tag, and recycled views
			    // reuse it.
			    if (v == null) {
			        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        v = inflater.inflate(R.layout.list_item_contacts, null);
			        viewHolder = new ViewHolder();
			        viewHolder.ivItemIcon = (RoundedImageView)v.findViewById(R.id.ivItemIcon);
			        viewHolder.loAlpha = (LinearLayout)v.findViewById(R.id.loAlpha);
			        viewHolder.tvAlpha = (TextView)v.findViewById(R.id.tvAlpha);
			        viewHolder.ivSelected = (ImageView)v.findViewById(R.id.ivSelected);
			        viewHolder.tvName = (TextView)v.findViewById(R.id.tvName);
			        viewHolder.ivLevel = (ImageView)v.findViewById(R.id.ivLevel);
			        viewHolder.tvParent = (TextView)v.findViewById(R.id.tvParent);
			        viewHolder.tvNew = (TextView)v.findViewById(R.id.tvNew);
			        v.setTag(viewHolder);
			    } else {
			        viewHolder = (ViewHolder) v.getTag();
			    }
			    
			    FriendItem item = arrFilteredMemberItems.get(position);
			    if(item!=null){
			    	viewHolder.ivSelected.setVisibility(View.GONE);
			    	viewHolder.tvName.setText(MyUtil.isValid(item.title)?item.title:item.userName);
			    	// tvParent stays hidden in both branches; its text is only set when patName is
			    	// valid.
			    	if(MyUtil.isValid(item.patName)){
			    		viewHolder.tvParent.setVisibility(View.GONE);
			    		viewHolder.tvParent.setText("（推荐人："+item.patName+"）");
			    	}else{
			    		viewHolder.tvParent.setVisibility(View.GONE);
			    	}
			    	
			    	if(item.isNew==1){
			    		viewHolder.tvNew.setVisibility(View.VISIBLE);
			    	}else{
			    		viewHolder.tvNew.setVisibility(View.GONE);
			    	}
			    	
			    	// The group row shows a fixed icon with no letter header and no level icon.
			    	if(item.userIdx==0){
			    		viewHolder.loAlpha.setVisibility(View.GONE);
			    		viewHolder.ivItemIcon.setImageResource(R.drawable.icon_group_contact);
			    		viewHolder.ivLevel.setVisibility(View.GONE);
			    	}else{
			    		// The patInfo row loads its portrait but never shows a letter header.
			    		if(item.isParent){
			    			viewHolder.loAlpha.setVisibility(View.GONE);
			    			
			    			showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0,true, (int)getResources().getDimension(R.dimen.memberIconSize),(int)getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon, optionsPortrait, 0);
				    		viewHolder.ivLevel.setVisibility(View.GONE);
				    		viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
			    		}else{
			    			showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0,true, (int)getResources().getDimension(R.dimen.memberIconSize),(int)getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon, optionsPortrait, 0);
				    		
				    		viewHolder.ivLevel.setVisibility(View.GONE);
			    			
			    			// The header shows at the top, after the group or patInfo row, or when
			    			// the first letter differs from the previous row. For example, "LI"
			    			// followed by "LIU" hides it, and "LIU" followed by "MA" shows "M".
			    			if (position == 0) {
			    				viewHolder.loAlpha.setVisibility(View.VISIBLE);
				    			// charAt(0) needs a non-empty userEnName; cn2Spell yields "#" for
				    			// an empty name or one made only of characters pinyin4j cannot
				    			// map.
				    			viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
			    			} else {
			    				FriendItem prevItem = arrFilteredMemberItems.get(position - 1);
			    				if(prevItem.userIdx==0||prevItem.isParent){
			    					viewHolder.loAlpha.setVisibility(View.VISIBLE);
					    			viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
			    				}else{
			    					String preName = prevItem.userEnName;
					    			String curName = item.userEnName;
						    		if (!StringMatcher.match(String.valueOf(preName.charAt(0)), String.valueOf(curName.charAt(0)))) {
						    			viewHolder.loAlpha.setVisibility(View.VISIBLE);
						    			viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
						    		} else {
						    			viewHolder.loAlpha.setVisibility(View.GONE);
						    		}
			    				}			    				
			    			}
			    			// A friend row whose userIdx equals patItem's gets the grade-0 image,
			    			// others grade 1, though ivLevel stays hidden.
			    			if(patItem!=null&&patItem.userIdx==item.userIdx){
			    				viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
			    			}else{
				    			viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
			    			}
			    		}
			    	}
			    }
			    return v;
			}else{
				return convertView;
			}
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every position reports section 0.
			return 0;
		}

		@Override
		public int getPositionForSection(int section) {
			// Starts at the touched section and steps back until some row's first character
			// matches. Section 0 matches a leading digit 0 to 9. If "C" matches no row, "B" is
			// tried next, and 0 is returned if nothing matches. The group row's key "QUNLIAO" and
			// the patInfo row take part in the scan.
			int i = section;
			int count = getCount();

			while (i >= 0) {
				for (int j = 0; j < count; j++) {
					String name = arrFilteredMemberItems.get(j).userEnName;
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i))))
							return j;
					}
				}
				i--;
			}
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Builds 27 one-character labels, "#" then A to Z.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		/**
		 * Empties the shared filtered list and drops the adapter's context reference.
		 */
		public void free() {			
			arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
			mContext = null;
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
			// The row position doubles as the item id.
			return position;
		}
	}
	public class ViewHolder{
		RoundedImageView ivItemIcon = null;
		LinearLayout loAlpha = null;
		TextView tvAlpha = null;
		ImageView ivSelected = null;
		TextView tvName = null;
		ImageView ivLevel = null;
		TextView tvParent = null;
		TextView tvNew = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loOption:
			// Manual refresh passes false so the current adapter and list position are kept.
			loadData(false);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses return false without reaching super.onKeyDown, so the superclass handling
		// for that key does not run.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {			
			if(keyCode == KeyEvent.KEYCODE_BACK){
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initReciever.
        if(redrawReceiver!=null){
            unregisterReceiver(redrawReceiver);
        }
        super.onDestroy();
    }

	//接受广播的类
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores malformed intents and any broadcast arriving after the context is gone.
            if(intent==null||intent.getAction() == null || mContext==null)
                return;

            if(intent.getAction().equals("com.elvorio.wsy.action.ReloadContacts")){
                // A broadcast reload keeps the current adapter, like the refresh option.
                loadData(false);
            }
        }
    }
}
