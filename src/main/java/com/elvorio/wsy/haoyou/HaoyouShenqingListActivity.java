/*
 * Shows the incoming friend requests and lets the user accept them, move on to the contacts list,
 * the friend search screen or a requester's profile. TaskGetInfo posts the session token and
 * install id, rebuilds arrItems from the returned list, and then calls setAdapter so MyListAdapter
 * redraws. Tapping a row's accept label stores the row in m_nSelPos and starts TaskTongyi. When
 * TaskTongyi succeeds it sets that row's friendStatus to 1 locally instead of fetching again.
 * m_bIsGetting is shared between onResume and TaskGetInfo so that two list fetches do not overlap.
 */
package com.elvorio.wsy.haoyou;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity;
import com.elvorio.wsy.R;
import com.elvorio.wsy.TongxunluListActivity;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.MemberListInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class HaoyouShenqingListActivity extends MyBaseActivity {
	
	/**
	 * The pull-to-refresh wrapper; actualListView is the plain ListView inside it, which takes the
	 * adapter and the item clicks.
	 */
	private PullToRefreshListView lvList;
	private ListView actualListView;
	
	/**
	 * Request code for the READ_CONTACTS request, matched again in onRequestPermissionsResult.
	 */
	private final int REQ_PERMISSION = 10; 
	
	/**
	 * Shared list state: TaskGetInfo clears and refills it, MyListAdapter reads it directly, and
	 * TaskTongyi changes one entry's friendStatus.
	 */
	public ArrayList<MemberListInfo> arrItems = new ArrayList<MemberListInfo>();	
	private MyListAdapter adapter = null;	
	/**
	 * Row index of the most recent accept tap, which TaskTongyi reads when its response arrives.
	 */
	private int m_nSelPos = 0;
	/**
	 * True from TaskGetInfo.onPreExecute until its onPostExecute.
	 */
	private boolean m_bIsGetting = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_haoyou_shenqing_list);
        initView();
        
        // Clears the new-friend badge count and then broadcasts, so other screens listening for
        // this action can refresh their badge.
        UtilsMe.setXinpengyouBadge(mContext, 0);
        Intent it = new Intent("com.elvorio.wsy.action.xinpengyou_shenqing");
        mContext.sendBroadcast(it);
        
        // execute() runs onPreExecute right away on the main thread, so m_bIsGetting is already
        // true when onResume follows onCreate. The first resume therefore does not start a second
        // fetch.
        new TaskGetInfo(true).execute();   
	}

	@Override
	protected void onResume() {
		// Later resumes reload quietly without the waiting overlay, and only when no fetch is
		// running.
		if (!m_bIsGetting) 
			new TaskGetInfo(false).execute();
		
		super.onResume();
	}

	void initView(){
    	// waitingBox is brought to the front so the overlay draws above the list, and it stays
    	// hidden until a task shows it.
    	waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
    	waitingBox.bringToFront();
    	waitingBox.setVisibility(View.GONE);
    	
    	((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_haoyou_shenqing));
    	
    	((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
    	
    	lvList = (PullToRefreshListView)findViewById(R.id.lvList);
    	actualListView = lvList.getRefreshableView();

		lvList.setScrollingWhileRefreshingEnabled(true);
    	
    	((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
    	findViewById(R.id.ivIconRight).setVisibility(View.GONE);
    	((TextView)findViewById(R.id.tvRight)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_tianjia));
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		
    	findViewById(R.id.liTongxunlu).setOnClickListener(this);
    	
    	// The pull gesture is turned off. The listener below still clears the refresh indicator
    	// and reloads with the overlay when a refresh is triggered.
    	lvList.setPullToRefreshEnabled(false);
    	lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				MyUtil.postRefreshComplete(lvList);				
				new TaskGetInfo(true).execute();
			}
		});    	
    	
    	actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				// the list has a header row, so positions are shifted by one
				int i = pos - 1;
				
				MemberListInfo item = null;
				// Skips the header (pos 0 gives -1) and any position past the data. For example,
				// pos 3 opens the profile for arrItems[2].
				if (i >= 0 && i < arrItems.size()) {
					item = arrItems.get(i);
					
					Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
					it.putExtra("IT_KEY_IDX", item.userIdx);
					startActivity(it);
				}
			}
		});
    	
    	setAdapter();
    }
	
	/**
	 * The first call creates and binds the adapter (initView calls it while the list is still
	 * empty). Later calls only tell it that arrItems changed.
	 */
	private void setAdapter(){
		if (adapter == null) {
			adapter = new MyListAdapter(mContext);
			actualListView.setAdapter(adapter);
		}else
			adapter.notifyDataSetChanged();
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Returns true only when READ_CONTACTS is already granted. Otherwise it opens the system
     * dialog and returns false, and the answer arrives in onRequestPermissionsResult. An exception
     * also gives false.
     */
    private boolean requestPermission(){
        boolean bOk = false;    
        try {
			if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {    
			    ActivityCompat.requestPermissions(HaoyouShenqingListActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, REQ_PERMISSION);
			} else{
				bOk = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return bOk;
    } 
    
    @Override    
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {    
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After a grant, requestPermission now returns true, so the contacts list opens without a
        // second tap.
        if (requestCode==REQ_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
        	if(requestPermission()){
				Intent it = new Intent(mContext, TongxunluListActivity.class);
				startActivity(it);
        	}
		}
    } 
	
	@Override
	public void onClick(View v) {
		// The activity registered itself as click listener for the back button, the right-hand
		// option area and the contacts row in initView.
		switch (v.getId()) {
		case R.id.liTongxunlu:
			if (requestPermission()) {
				Intent it = new Intent(mContext, TongxunluListActivity.class);
				startActivity(it);
			}
			break;
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			Intent it = new Intent(mContext, HaoyouChazhaoActivity.class);
			startActivity(it);
			break;
		default:
			break;
		}
	}
	
	public class MyListAdapter extends BaseAdapter{
		Context mContext;
		public MyListAdapter(Context context){
			super();
			mContext = context;
		}
		@Override
		public int getCount() {
			// The count is read live from arrItems, so every change to that list must be followed
			// by notifyDataSetChanged.
			return arrItems.size();
		}

		@Override
		public MemberListInfo getItem(int position) {
			return arrItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View v = convertView;

			// Builds the row and its ViewHolder once and then reuses them through the view tag
			// when Android recycles the row.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    		
				v = inflater.inflate(R.layout.list_item_member, null);
				
				holder = new ViewHolder();
				
				holder.liFrame = (LinearLayout)v.findViewById(R.id.liFrame);
				holder.vLine = v.findViewById(R.id.vLine);
				
				holder.ivImg = (RoundedImageView)v.findViewById(R.id.ivImg);				
				holder.tvName = (TextView)v.findViewById(R.id.tvName);
				holder.tvParent = (TextView)v.findViewById(R.id.tvParent);
				holder.tvTongyi = (TextView)v.findViewById(R.id.tvTongyi);
				holder.tvYiTongyi = (TextView)v.findViewById(R.id.tvYiTongyi);
				
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}			
			
			MemberListInfo item = arrItems.get(position);
			if (item != null) {
				showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), holder.ivImg, optionsPortrait, 0);
				
				holder.tvName.setText(item.userName);
				// An empty request message falls back to the default request label.
				if (item.checkInfo.equals(""))
					holder.tvParent.setText(getString(R.string.label_qingqiu_jiawei_haoyou));
				else
					holder.tvParent.setText(item.checkInfo);
				
				// A friendStatus of 1 shows the already-accepted label. Any other value shows the
				// accept label with a click handler.
				if (item.friendStatus == 1) {
					holder.tvTongyi.setVisibility(View.GONE);
					holder.tvYiTongyi.setVisibility(View.VISIBLE);
				} else {
					holder.tvTongyi.setVisibility(View.VISIBLE);
					// The item and its position are stored on the label itself because recycled
					// views change rows. Row 4 stores "4", and the click parses it back so that
					// m_nSelPos = 4.
					holder.tvTongyi.setTag(item);
					holder.tvTongyi.setTag(R.string.key_1, "" + position);
					holder.tvTongyi.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								MemberListInfo info = (MemberListInfo)v.getTag();
								m_nSelPos = Integer.parseInt((String)v.getTag(R.string.key_1));
								
								new TaskTongyi(info.userIdx).execute();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					holder.tvYiTongyi.setVisibility(View.GONE);
				}
				
				// Hides the divider under the last row only.
				if (position == (getCount() - 1))
					holder.vLine.setVisibility(View.GONE);
				else
					holder.vLine.setVisibility(View.VISIBLE);
			}
						
			return v;
		}
		
	}
	
	/**
	 * Caches one row's child views so getView does not look them up again on reuse.
	 */
	public class ViewHolder
	{
		LinearLayout liFrame;
		View vLine;
		
		RoundedImageView ivImg;
		TextView tvName;
		TextView tvParent;
		TextView tvTongyi; 
		TextView tvYiTongyi; 
	}
	
	
	/**
	 * Accepts one friend request and then marks the row at m_nSelPos as accepted.
	 */
	private class TaskTongyi extends AsyncTask<Void, Void, Void>{
		List<NameValuePair> m_paramList;		
		boolean m_bIsFailed = false;
		
		long m_lFIdx = 0;
		
		String m_strRep = "";
		
		public TaskTongyi(long lFIdx) {
			m_lFIdx = lFIdx;
		}
		
		@Override
		protected void onPreExecute() {
			showWaitingView();
			
			m_paramList = new ArrayList<NameValuePair>();
			
			// The server receives the session token, the install id from secure preferences and
			// the requester's idx.
			m_paramList.add(new BasicNameValuePair("platformId", "42"));
        	m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));    
        	m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lFIdx));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception here, such as a network failure, sets m_bIsFailed so the toast is
				// shown back on the main thread.
				m_strRep = Utils.postHttpSSL(mContext, "http://app.friendchat.example:80/YAChatManage/clientAPI/permitAddMsgFriend", m_paramList);								
			} catch (Exception e) {			
				e.printStackTrace();
				m_bIsFailed = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			hideWaitingView();
			// A result of "1" means accepted, "-1" means bad parameters, and any other code goes
			// to Utils.logout. A parse failure shows the server error toast.
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject)JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						// The check is needed because a reload may have cleared or shortened
						// arrItems between the tap and this response.
						if (m_nSelPos >= 0 && m_nSelPos <= arrItems.size() - 1) {
							arrItems.get(m_nSelPos).friendStatus = 1;
							adapter.notifyDataSetChanged();
						}
					}else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}else {
						Utils.logout (mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fetches the whole request list. bShow chooses whether the waiting overlay is shown, and the
	 * list is rebuilt from scratch each time.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void>{
		List<NameValuePair> m_paramList;		
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		
		String m_strRep = "";
		
		public TaskGetInfo(boolean bShow){
			m_bShow = bShow;
		}
		
		@Override
		protected void onPreExecute() {
			if (m_bShow)
				showWaitingView();
			// Set here, before the request starts, so onResume can see that a fetch is already
			// running.
			m_bIsGetting = true;
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, "http://app.friendchat.example:80/YAChatManage/clientAPI/requestMsgFriendList", m_paramList);								
			} catch (Exception e) {			
				e.printStackTrace();
				m_bIsFailed = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (m_bShow)
				hideWaitingView();
			m_bIsGetting = false;
			
			// Ends any visible refresh indicator, whatever the outcome of the request.
			MyUtil.postRefreshComplete(lvList);
			
			// Clearing happens before any checks, so a network failure, a "-1" result or a parse
			// error leaves the list empty.
			arrItems.clear();
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				setAdapter();
			} else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						JSONArray jsonArr = (JSONArray)jsonParam.get("list");
						
						for ( int i = 0; i < jsonArr.size(); i++ ) {
							JSONObject jsMyItemObj = (JSONObject)jsonArr.get(i);
							
							MemberListInfo item = new MemberListInfo(jsMyItemObj);
							
							// Entries whose isOk is false are dropped. For example, 5 entries with
							// one invalid give 4 rows.
							if (item.isOk)
								arrItems.add(item);
						}
					}else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}else {
						Utils.logout (mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				// Redraws the list after every non-network outcome, including the error and logout
				// paths.
				setAdapter();
			}
		}
	}	

}
