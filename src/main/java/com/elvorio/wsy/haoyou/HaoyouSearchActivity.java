/*
 * Shows a searchable list of friends passed in by the caller, filtering on each keystroke and
 * opening a profile screen for the tapped entry. The full list arrives in the launch intent and is
 * sorted by its spelled-out name. Typing rebuilds a second, filtered list, which is the only list
 * the adapter reads. A local refresh broadcast reloads the full list from the server through
 * TaskGetInfo, then re-sorts it and re-applies the current keyword.
 */
package com.elvorio.wsy.haoyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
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
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class HaoyouSearchActivity extends MyBaseActivity2 {

	private EditText etKeyword;
	private ListView lvList;
	private ListAdapter adapter = null;
	/**
	 * Trimmed keyword from the last filter pass.
	 */
	private String key = "";
	
	/**
	 * Full friend list. It is replaced by the intent extra in onCreate and refilled in place by
	 * TaskGetInfo.
	 */
	private ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
	/**
	 * Entries matching the keyword. ListAdapter and the click handler both index into this list,
	 * so positions on screen map to it.
	 */
	private ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();
	
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_haoyou_search);
		
		initView();
		initListener();
		
		// Items from the intent are sorted without computing userEnName here, so the sort relies
		// on that field already being set by the sender.
		arrMemberItems = getIntent().getParcelableArrayListExtra("IT_KEY_ARRAY");
		sortArrayByPinyin(arrMemberItems);
		// The filtered list is still empty at this point, so nothing is listed until the user
		// types.
		setAdapter();

		// Registered here and unregistered in onDestroy, so refreshes reach this screen only while
		// it exists.
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction("com.elvorio.wsy.broadcast.haoyou_liebiao_refresh");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, itFilter);
		
		// show soft keyboard automatically
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Runs 500 ms after onCreate, presumably once the window can take focus, so the
				// keyboard opens on the search field.
				etKeyword.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);    
		    	imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 500);
	}
	
	void initView() {
		((TextView)findViewById(R.id.tvCancel)).setOnClickListener(this);
		etKeyword = (EditText) findViewById(R.id.etKeyword);		
		lvList = (ListView) findViewById(R.id.lvList);	
		
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
    	// Keeps the progress overlay above the list whenever TaskGetInfo shows it.
    	waitingBox.bringToFront();
    	waitingBox.setVisibility(View.GONE);
	}
	
	void initListener() {
		
		// ListView item click listener
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {	
				// Guards against a position beyond the filtered list, which can shrink between the
				// list drawing and the tap.
				if(arrFilteredMemberItems.size() > pos) {
					Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
					it.putExtra("IT_KEY_IDX", arrFilteredMemberItems.get(pos).userIdx);
					startActivity(it);
				}
			}
		});
		
		etKeyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Filters on every change, so each keystroke rebuilds the list from the full set.
				performFilter(s);
			}
		});
	}
	
	
	/**
	 * Creates the adapter once and afterwards only notifies it, because the adapter reads
	 * arrFilteredMemberItems directly.
	 */
	private void setAdapter() {
		if(adapter == null) {
			adapter = new ListAdapter(HaoyouSearchActivity.this); 
			lvList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Builds an uppercase sort key: characters above code 128 become their first toneless pinyin
	 * reading, and all other characters are kept. For example, "A王" gives "A" + "wang", which is
	 * "AWANG".
	 */
	String cn2Spell(String chinese){
	StringBuffer pybf = new StringBuffer();
	char[] arr = chinese.toCharArray();
	HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
	defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
	defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	for(int i=0;i<arr.length;i++){
	if(arr[i]>128){
	try {
	String[] sss = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
	// Characters with no pinyin reading return null and are dropped from the key.
	if(sss!=null)
	pybf.append(sss[0]);
	} catch (BadHanyuPinyinOutputFormatCombination e) {
	e.printStackTrace();
	}
	}else{
	pybf.append(arr[i]);
	}
	}
	return pybf.toString().toUpperCase();
	}
	
	/**
	 * Clears the filtered list and refills it with every item whose title or userName contains the
	 * keyword. Matching is case-sensitive, and a blank keyword leaves the list empty.
	 */
	void performFilter(CharSequence s) {
		arrFilteredMemberItems.clear();
		key = s.toString().trim();

		if (MyUtil.isEmpty(key)) {
		} else {
			for (int i=0; i<arrMemberItems.size(); i++) {
				if(key.length() == 0 || arrMemberItems.get(i).title.contains(key) || arrMemberItems.get(i).userName.contains(key))
					arrFilteredMemberItems.add(arrMemberItems.get(i));
			}			
		}
		
		setAdapter();
	}
	
	
	/**
	 * Orders items by userEnName using the default locale's Collator, so the order follows the
	 * pinyin spelling from cn2Spell.
	 */
	void sortArrayByPinyin(ArrayList<FriendItem> arrItems) {
		Comparator myComparator = new Comparator<FriendItem>() {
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
		switch (v.getId()) {
		case R.id.tvCancel:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		// Hides the keyboard before the screen leaves the foreground, so it does not stay open
		// over the next screen.
		Utils.hideKeyboard(mContext, etKeyword);
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		
		super.onDestroy();
	}

	
	/* Loads the friend list from the server */	
	private  class TaskGetInfo extends AsyncTask<Void,Void,Void>
	{		
		/**
		 * Request parameters built on the UI thread in onPreExecute.
		 */
		List<NameValuePair> m_paramList;
		/**
		 * Set only when the HTTP call throws. A server-side error code still counts as success
		 * here.
		 */
		boolean m_bIsFailed = false;
		/**
		 * When false, as for broadcast refreshes, the waiting overlay is not shown.
		 */
		boolean m_bShow = true;
		/**
		 * Raw response body, parsed in onPostExecute.
		 */
		String m_strRep = "";
		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}
		
		@Override
		protected void onPreExecute() { 
			
			if(m_bShow)
				showWaitingView();
			
			m_paramList =  new ArrayList<NameValuePair>();

			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
						
			m_bIsFailed = false;
		}
		
		
		@Override
		protected Void doInBackground(Void... param) {			
	
			try {		
				// Runs off the UI thread. The response is held until onPostExecute so that the
				// lists are only touched on the UI thread.
				m_strRep = Utils.postHttpSSL(mContext, "https://app.example/YAChatManage/clientAPI/getMsgFriendList", m_paramList);
				
			} catch (Exception e) {
				e.printStackTrace();
				
				m_bIsFailed = true;
			}
			
			return null;
		}
		
		
		@Override 
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(m_bShow)
				hideWaitingView();
			findViewById(R.id.scrView).setVisibility(View.VISIBLE);
			
			// The full list is emptied before the outcome is checked. On a network failure it
			// stays empty and only a toast is shown.
			arrMemberItems.clear();
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					
					// The result "1" means success, "-1" means bad parameters, and any other value
					// is passed to Utils.logout.
					if (jsonParam.getString("result").equals("1")) { //success
						JSONArray jsonArr = (JSONArray) jsonParam.get("list");
						for(int i = 0; i < jsonArr.size(); i++) {
							JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
														
							FriendItem item = new FriendItem();
							item.setPropertys(jsMyItemObj);
							// Computes the sort key from the title if it is valid, otherwise from
							// userName, which matches the name shown in each row.
							item.userEnName = cn2Spell(MyUtil.isValid(item.title) ? item.title : item.userName);
							arrMemberItems.add(item);
							
							// Clears the new flag when the local database records this user as
							// already opened. The item is already in the list, so the change still
							// shows.
							if(item.isNew == 1) {
								boolean check = DBUtil.checkOpenUser(mContext, myglobal.user.getUserIdx(), item.userIdx);
								if(check)//new user is opened
									item.isNew = 0;
							}
						}
					}
					else if (jsonParam.getString("result").equals("-1")) { //parameter가 불완전합니다.
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else { //logout
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				
				// Re-sorts, then re-applies the keyword still in the field, so a refresh keeps the
				// user's current search.
				sortArrayByPinyin(arrMemberItems);
				performFilter(etKeyword.getText().toString().trim());
				setAdapter();
			}
		}
		
	} 
	
	
	/**
	 * Caches one row's child views in the row's tag, so that recycled rows skip findViewById.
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
	

	public class ListAdapter extends BaseAdapter {
		private Context mContext;
	 
		 
		public ListAdapter(Context context) {
		    mContext = context;
		  }
	 
		@Override
		public int getCount() {
		    // Count and items come from the filtered list, so the list shows only matches.
		    return arrFilteredMemberItems.size();
		  }
	 
		@Override
		public Object getItem(int position) {
			return arrFilteredMemberItems.get(position);
		  }
	 
		@Override
		public long getItemId(int position) {
		    // Uses the position as the id. Ids therefore change whenever the filter changes.
		    return position;
		  }
		 
	 
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        
	    	// A position outside the filtered list returns the recycled view unchanged, which may
	    	// be null.
	    	if(position < arrFilteredMemberItems.size()) {
	    		View v = convertView;
	    		ViewHolder viewHolder;

		        // A new row is inflated only when there is no view to recycle. Otherwise the
		        // holder stored in its tag is reused.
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
		         
		        
		        // Every recycled row has each optional view set explicitly, so nothing carries
		        // over from a previous item.
		        FriendItem item = arrFilteredMemberItems.get(position);
		        if (item != null) {
		          viewHolder.ivSelected.setVisibility(View.GONE);
		          viewHolder.tvName.setText(MyUtil.isValid(item.title) ? item.title : item.userName);
		          viewHolder.tvParent.setVisibility(View.GONE);
		          
		          if(item.isNew == 1)
		        	  viewHolder.tvNew.setVisibility(View.VISIBLE);
		          else
		        	  viewHolder.tvNew.setVisibility(View.GONE);

		          // Requests a portrait sized to memberIconSize in both dimensions, so the image
		          // fits the round icon.
		          showImageByLoader(
		      			MyHttpConnection.getPortraitURL(item.userIdx, 0, true, 
		      					(int)(getResources().getDimension(R.dimen.memberIconSize)), 
		      					(int)(getResources().getDimension(R.dimen.memberIconSize))), viewHolder.ivItemIcon, optionsPortrait, 0);
		          
		          viewHolder.ivLevel.setVisibility(View.GONE);
		          // The alphabet header is hidden, because search results are not grouped by
		          // letter.
		          viewHolder.loAlpha.setVisibility(View.GONE);
		          
		        }
		        return v;
		    }
		    else // return blank item
				return convertView;
	    }
	}


	
	/**
	 * Refreshes the list when the refresh action arrives. It reloads without the waiting overlay,
	 * so the search is not interrupted.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent != null) {
			      String action = intent.getAction();
			      if ("com.elvorio.wsy.broadcast.haoyou_liebiao_refresh".equals(action)) {
			        // request again
			    	  new TaskGetInfo(false).execute();
			      }
			      
			}
           
        }
    };

}
