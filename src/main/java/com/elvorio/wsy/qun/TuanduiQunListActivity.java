/*
 * Shows the user's group list in a pull-to-refresh list, filters it by a typed keyword, opens a
 * group's detail screen on tap and deletes a group after a confirming long press. TaskGetInfo
 * posts the user token and install id, parses the returned contactList into arrItems, then calls
 * performFilter to rebuild arrFilteredItems. The adapter and every click handler read
 * arrFilteredItems. Reloads start at creation, on each resume, on pull-down and on the
 * GroupListRefresh broadcast. TaskShanchu deletes one group on the server and then drops it from
 * arrItems locally.
 */
package com.elvorio.wsy.qun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.GroupItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.widget.CustEditTextWithDelete;

public class TuanduiQunListActivity extends MyBaseActivity {

	private MyBroadcastReceiver refreshReceiver;
	private MyListAdapter adapter = null;
	/**
	 * Full list as last loaded from the server; only performFilter and the two tasks change it.
	 */
	public ArrayList<GroupItem> arrItems = new ArrayList<GroupItem>();
	
	private CustEditTextWithDelete etKeyword;
	private PullToRefreshListView lvList;
	/**
	 * Subset of arrItems that matches the keyword; the adapter and both click handlers index into
	 * this list, not arrItems.
	 */
	public ArrayList<GroupItem> arrFilteredItems = new ArrayList<GroupItem>();
	private String keyword = "";
	
	private ListView actualListView;
	/**
	 * Index into arrFilteredItems of the row chosen by long press, kept so the dialog callback and
	 * TaskShanchu's result can find the same row later.
	 */
	private int sel_position = 0;
	private boolean m_bIsGetting = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuandui_qun_list);

		initView();
		initReciever();
		initListViewListener();
		initEditTextListener();
		// The first load shows the waiting view; the reload in onResume below runs without it.
		new TaskGetInfo(true).execute();
	}

	@Override
	protected void onResume() {
		if (!m_bIsGetting)
			new TaskGetInfo(false).execute();
		super.onResume();
	}
	@Override
	protected void onPause() {
		// Hides the soft keyboard so it does not stay open over the next screen.
		Utils.hideKeyboard(mContext, etKeyword);		
		super.onPause();
	}

	void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_tuandui_qun));		
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		
		etKeyword = (CustEditTextWithDelete) findViewById(R.id.etKeyword);
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		
		// Lets the user keep scrolling while a pull-down reload runs.
		lvList.setScrollingWhileRefreshingEnabled(true);
		
		((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_plus);
		((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);		
		
		// waitingBox is the progress overlay that showWaitingView and hideWaitingView toggle; it
		// is brought to the front so it covers the list and starts hidden.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
	}

	void initReciever() {
//		register group list refresh broadcastreceiver
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.wsy.action.GroupListRefresh");
		refreshReceiver = new MyBroadcastReceiver();
		// Registered here and unregistered in onDestroy, so broadcasts reach this screen for its
		// whole lifetime, even while it is paused.
		registerReceiver(refreshReceiver, myIntentFilter);
	}
	
	void initListViewListener()
	{
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	MyUtil.postRefreshComplete(lvList);
				// A pull-down reload shows the waiting view, just like the first load.
				new TaskGetInfo(true).execute();
            }
		});
		
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 @Override  
			 public void onItemClick(AdapterView<?> parent, View view,int pos,  
				   long id) {
				// The list position is one more than the data index, so it is shifted down by one;
				// pos 3 maps to arrFilteredItems index 2, and pos 0 is ignored.
				int i = pos;
				i --;
				if (i >= 0 && i < arrFilteredItems.size()) {
					GroupItem item = arrFilteredItems.get(i);
					Intent it = new Intent(mContext, QunZhiliaoActivity.class);
					it.putExtra("IT_KEY_FROME_TYPE", 0);
					it.putExtra("IT_KEY_IDX", item.groupIdx);
					it.putExtra("IT_KEY_PAGE_TYPE", false);
					startActivity(it);
				}
			 }
		});
		actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int pos, long id) {
				int i = pos;
				i --;
				if (i >= 0 && i < arrFilteredItems.size()) {
					// The dialog answers later, so the index is saved in a field rather than
					// captured.
					sel_position = i;
					MyUtil.showQuestionView(mContext, getString(R.string.label_tishi), getString(R.string.msg_niyaoquedingshanchu_gaiqunma), getString(R.string.label_queding), getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked again because a reload may shrink arrFilteredItems while the
							// dialog is open.
							if (sel_position < arrFilteredItems.size()) {
								GroupItem item = arrFilteredItems.get(sel_position);
								new TaskShanchu(item.groupIdx).execute();
							}
						}
					}, null);
					// Returning true consumes the long press, so no short click follows it; rows
					// outside the data return false.
					return true;
				}
				return false;
			}
		});
		adapter = new MyListAdapter(mContext);
		actualListView.setAdapter(adapter);
	}
	
	void initEditTextListener()
	{
		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters on each keystroke with the raw text; reloads pass the trimmed text
				// instead.
				performFilter(s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});		
	}
	
	void performFilter(CharSequence s)
	{
		// Stored so the keyword is kept between filters; the reload paths pass the current box
		// text again.
		keyword = s.toString();
		
		arrFilteredItems.clear();
		for (int i=0;i<arrItems.size();i++) {
			// Matching is a case-sensitive substring test, and an empty keyword keeps every item;
			// with names Alpha and Beta, the keyword ta keeps only Beta.
			if (keyword.length() == 0 || arrItems.get(i).groupName.contains(keyword)){
				arrFilteredItems.add(arrItems.get(i));
			}
		}
		
		// With no matches the list is hidden and the not-found label shown; the adapter is only
		// notified in the other branch, after the list is visible again.
		if (arrFilteredItems.size() == 0) {
			findViewById(R.id.lvList).setVisibility(View.GONE);
			findViewById(R.id.tvNotExist).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.lvList).setVisibility(View.VISIBLE);
			findViewById(R.id.tvNotExist).setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		// Opens the create-group screen; the list here is not changed, so a new group appears only
		// after a later reload.
		case R.id.loOption:
			{
				Intent it = new Intent(mContext, CreateGroupActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", 0);
				startActivity(it);
			}
			break;
		}
	}	  

	@Override
	protected void onDestroy() {
		// Guarded because the receiver is null if initReciever was never reached.
		if (refreshReceiver != null)
			unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	/**
	 * Loads the group list; m_bShow decides whether the waiting view covers the screen while the
	 * request runs.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";

		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow)
				showWaitingView();
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken",
					myglobal.user.getUserToken()));
			// Reads the install id from the app's secure preferences on the UI thread, before the
			// background request starts.
			m_paramList.add(new BasicNameValuePair("installId",MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_bIsFailed = false;
		}

		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils
						.postHttpSSL(
								mContext,
								"http://server.example:80/YAChatManage/clientAPI/getGroupContactList",
								m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (m_bShow) hideWaitingView();
			// Ends the pull-to-refresh animation on every outcome, even for loads that did not
			// start from a pull.
			lvList.onRefreshComplete();
			// On a network failure arrItems is left as it was, so the old list stays on screen.
			if (m_bIsFailed) {
				shortToast(
						mContext,
						getResources().getString(R.string.result_error_network));
			} else {
				// Cleared before parsing, so a reply that fails to parse leaves an empty list and
				// the not-found label.
				arrItems.clear();
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					// result 1 means success, -1 a parameter error; any other code is passed to
					// Utils.logout.
					if (jsonParam.getString("result").equals("1")) {
						JSONArray jsonArr = (JSONArray) jsonParam.get("contactList");
						// A success reply without contactList gives an empty list, not an error.
						if (jsonArr != null) {
							for (int i = 0; i < jsonArr.size(); i++) {
								JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
								GroupItem item = new GroupItem();
								item.setPropertys(jsMyItemObj);
								arrItems.add(item);
							} // end for
						} // end if
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(
								mContext,
								getResources().getString(
										R.string.result_error_param));			
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(
							mContext,
							getResources().getString(
									R.string.result_error_server));
					e.printStackTrace();
				}				
				// Rebuilds the filtered list and refreshes the adapter whatever the result code
				// was.
				performFilter(etKeyword.getText().toString().trim());
			}
		}
	}

	/**
	 * Deletes one group on the server by its groupIdx and removes it from the local list on
	 * success.
	 */
	private class TaskShanchu extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";
		long lQunIdx = 0;

		public TaskShanchu(long lIdx) {
			lQunIdx = lIdx;
		}

		@Override
		protected void onPreExecute() {
			showWaitingView();
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken",
					myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId",MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			// The id is sent as its decimal text, for example 42 becomes "42".
			m_paramList.add(new BasicNameValuePair("groupIdx", lQunIdx + ""));
			m_bIsFailed = false;
		}

		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils
						.postHttpSSL(
								mContext,
								"http://server.example:80/YAChatManage/clientAPI/deleteGroupContact",
								m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideWaitingView();
			if (m_bIsFailed) {
				shortToast(
						mContext,
						getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						shortToast(mContext, getString(R.string.msg_shanchu_chenggong));
						// Removes whatever row is now at sel_position in arrFilteredItems; the
						// same object is then taken out of arrItems.
						if (sel_position < arrFilteredItems.size()) {
							GroupItem item = arrFilteredItems.get(sel_position);
							arrItems.remove(item);
						}
						// Refilters with the current keyword, so the deleted row leaves the list
						// without a new request.
						performFilter(etKeyword.getText().toString().trim());
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(
								mContext,
								getResources().getString(
										R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(
							mContext,
							getResources().getString(
									R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
	public class ViewHolder {
	    RoundedImageView ivItemIcon = null;
	    TextView tvItemName = null;	    
	}

	/**
	 * Backed directly by arrFilteredItems, so it shows the filtered rows and must be notified
	 * after that list changes.
	 */
	public class MyListAdapter extends BaseAdapter {
		Context mContext = null;
		
		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return arrFilteredItems.size();
		}
		
		public GroupItem getItem(int position) {
			return arrFilteredItems.get(position);
		}

		public long getItemId(int position) {
			// The row position serves as its id; the item handlers look rows up by position, not
			// by this id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder;
			
			// A new row view is inflated only when none is recycled, and its child views are
			// cached in a ViewHolder tag so recycled rows skip findViewById.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_group_list, null);

				viewHolder = new ViewHolder();
				viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
				viewHolder.tvItemName = (TextView) v.findViewById(R.id.tvItemName);
				v.setTag(viewHolder);
			}
			else {
				viewHolder  = (ViewHolder) v.getTag();
			}
			
//			set text/image
			GroupItem item = arrFilteredItems.get(position);
			if (item != null) {

				// Loads the group's image by groupIdx into the round icon with the shared portrait
				// options.
				showImageByLoader(
						UtilsMe.getGroupImg(item.groupIdx, 0, false),
						viewHolder.ivItemIcon, optionsPortrait,0);

				viewHolder.tvItemName.setText(item.groupName);
			}
			
			return v;
		}
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores intents without an action and skips the work if the activity context is not
			// set.
			if (intent == null || intent.getAction() == null)
				return;
			if (mContext == null)
				return;
			if (intent.getAction().equals("com.elvorio.wsy.action.GroupListRefresh")) {
				// Reloads silently, without the waiting view, when another screen signals that the
				// group list changed.
				new TaskGetInfo(false).execute();
			}
		}
	}

}
