/*
 * Lists the user's delivery addresses in a pull-to-refresh list and keeps that list in step with
 * the add/edit screen. RefreshData empties arrItems and posts request type 42 with the user token
 * and installId. handler then refills arrItems from addressList and redraws the adapter. Tapping
 * the plus option or a row opens addDeliveryAddressActivity with request code 421.
 * onActivityResult applies the returned change to arrItems in place, using sel_position, instead
 * of reloading. arrItems is shared by the adapter, the response handler and the result handling,
 * and each change to it is followed by notifyDataSetChanged.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.AddressItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class deliveryAddressActivity extends MyBaseActivity {
	
	PullToRefreshListView lvList;
	ListView actualListView;
	public ArrayList<AddressItem> arrItems = new ArrayList<AddressItem>();
	MyListAdapter adapter = null;
	
	/**
	 * Index into arrItems of the last tapped row. Edit, default and delete results apply at this
	 * index. Adding through the plus option does not change it.
	 */
	int sel_position = 0;		//当前选中项
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery_address);
		
		initView();
		// Must run before RefreshData, which calls notifyDataSetChanged on the adapter created
		// here.
		initListViewListener();
		
		RefreshData();
	}

	void initView(){
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
    	waitingBox.bringToFront();
    	waitingBox.setVisibility(View.GONE);
    	
    	String sTitle = "收货地址";
    	((TextView)findViewById(R.id.tvTitle)).setText(sTitle);
    	((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
    	
    	((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
    	((ImageView)findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_plus);
    	((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
    	
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView(); 
		lvList.setScrollingWhileRefreshingEnabled(true); 
	}
	
	void initListViewListener(){
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a request is in flight, a pull only ends the refresh indicator and sends
				// nothing.
				if (getThread_flag())
					MyUtil.postRefreshComplete(lvList);
				else
	                RefreshData();
			}
		});
		
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// 列表带有下拉头部，位置需减一
				int i = pos - 1;
				// The list position counts the pull header, so position 1 maps to index 0;
				// position 0 gives -1 and is ignored.
				if (i >=0 && i < arrItems.size()){
					AddressItem item = arrItems.get(i);
					sel_position = i;
					
					//编辑界面
					Intent it = new Intent(mContext, addDeliveryAddressActivity.class);
					it.putExtra("sel_item", item);
					// Adding and editing share request code 421; the type extra in the result
					// tells them apart.
					startActivityForResult(it, 421);
				}
			}
		});
		
		adapter = new MyListAdapter(mContext);
		actualListView.setAdapter(adapter);
	}

	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.loOption:
			//新增地址
			Intent it = new Intent(mContext, addDeliveryAddressActivity.class);
			// Starts without a sel_item extra; the result comes back under 421 like an edit.
			startActivityForResult(it, 421);
			break;
		case R.id.btnBack:
			finish();
			break;
		}
	}

	public class MyListAdapter extends BaseAdapter 
	{
		Context mContext;

		public MyListAdapter(Context context)
		{
			mContext = context;
		}

		@Override
		public int getCount()
		{
			// Reads the activity's arrItems directly, so the count always matches the current
			// list.
			return arrItems.size();
		}

		@Override
		public AddressItem getItem(int position)
		{
			return arrItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Reuses convertView when given; the ViewHolder kept in its tag saves the findViewById
			// lookups for each row.
			View v = convertView;
	        ViewHolder viewHolder;
	        if (v == null) 
	        {
	        	LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_delivery_address, null);
	                
	            viewHolder = new ViewHolder();
	            viewHolder.tvItemName = (TextView)v.findViewById(R.id.tvItemName);
	    		viewHolder.tvItemPhone = (TextView)v.findViewById(R.id.tvItemPhone);
	    		viewHolder.tvItemDefault = (TextView)v.findViewById(R.id.tvItemDefault);
	    		viewHolder.tvItemAddress = (TextView)v.findViewById(R.id.tvItemAddress);
	    		viewHolder.tvItemDetailAddress = (TextView)v.findViewById(R.id.tvItemDetailAddress);
	    		
	    		
	    		v.setTag(viewHolder);
	        } 
			else
				 viewHolder = (ViewHolder) v.getTag();
	                
            // 设置内容
			AddressItem item = arrItems.get(position);
			if (item != null){
				viewHolder.tvItemName.setText(item.userName);
				viewHolder.tvItemPhone.setText(MyUtil.getEncriptPhone(item.userPhone));
				// GONE must be set explicitly because a recycled view may still show the badge
				// from a default row.
				if (item.defaultFlag == 1)
					viewHolder.tvItemDefault.setVisibility(View.VISIBLE);
				else
					viewHolder.tvItemDefault.setVisibility(View.GONE);
				viewHolder.tvItemAddress.setText(item.userAddress);
				// Detail address followed by userEmail in full-width parentheses.
				viewHolder.tvItemDetailAddress.setText(item.detailAddress+"（"+item.userEmail+"）");
			}
			
			return v;
		}
	}

	public class ViewHolder{
		TextView tvItemName = null;	//名称
		TextView tvItemPhone = null;
		TextView tvItemDefault = null;	
		TextView tvItemAddress = null;	//地址
		TextView tvItemDetailAddress = null;

	}
	
	
	/////////////////////////////////////////// 流程 ///////////////////////////////////////////////////
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
            int type = msg.getData().getInt("type");
        	int state = msg.getData().getInt("state");
        	String response = msg.getData().getString("content");
        	if (mContext != null) {
                JSONObject jsContentObj = null;
                // Same state mapping as elsewhere: 1 is a network error, otherwise a parsed object
                // gives 0 and null or an exception gives 2.
                if (state != 1) {
                    try {
                        jsContentObj = JSON.parseObject(response);
                        if (jsContentObj != null)
                            state = 0;
                        else
                            state = 2;
                    } catch (Exception e) {
                        state = 2;
                    }
                }

                switch (type) {
                    case 42:
                        setThread_flag(false);
                        hideWaitingView();
                        // Ends the pull indicator whether the request succeeded or not.
                        lvList.onRefreshComplete();     //结束刷新

                        if (state == 1) //网络有错误
                            Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                        else if (state == 2)    //内容解析出错
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                        else if (state == 0)    //成功
                        {
                            String result = jsContentObj.getString("result");
                            String message = jsContentObj.getString("msg");
                            // When processErrorResult returns true, nothing below runs, including
                            // the adapter refresh.
                            if (MyUtil.processErrorResult(mContext, result, message) == false) {
                                if (result != null && result.equals("1")) {
                                    // Rows are appended; RefreshData emptied arrItems before
                                    // sending, so a reload does not duplicate them.
                                    JSONArray jsMyItemArray = (JSONArray) jsContentObj.get("addressList");
                                    if (jsMyItemArray != null) {
                                        for (int i = 0; i < jsMyItemArray.size(); i++) {
                                            JSONObject jsMyItemObj = (JSONObject) jsMyItemArray.get(i);
                                            AddressItem item = new AddressItem();
                                            item.setPropertys(jsMyItemObj);
                                            arrItems.add(item);
                                        }
                                    }
                                } else
                                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                }
            }
        }
    };
    
    void RefreshData(){
    	// The list is emptied and redrawn first, so only the server's reply fills it again.
    	arrItems.clear();
    	adapter.notifyDataSetChanged();
    	// The flag blocks overlapping requests; handler clears it in case 42.
    	if (getThread_flag() == false){
    		setThread_flag(true);
			
			MyHttpConnection con = new MyHttpConnection();
            RequestParams params = new RequestParams();		        
	        params.put("userToken", myglobal.user.getUserToken());
			// installId is read from secure preferences under the key shown.
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			con.post(mContext, 42, params, handler);		//获取列表

			showWaitingView();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && mContext != null) 
        {
        	switch(requestCode)
        	{
        	case 421:
        		// The type extra picks the change: 0 appends, 1 replaces at sel_position, 2 clears
        		// all default flags and then replaces, 3 removes. A missing extra counts as 0.
        		int type = data.getIntExtra("type", 0);
				if (type == 0){	//新增
					AddressItem new_item = data.getParcelableExtra("item");
					if (new_item != null){
						arrItems.add(new_item);
						adapter.notifyDataSetChanged();
					}
				}
				else if (type == 1){	//编辑
					AddressItem new_item = data.getParcelableExtra("item");
					// The bounds check skips the update if a reload left fewer rows than
					// sel_position. For example, with 2 rows and sel_position 3 nothing changes.
					if (sel_position < arrItems.size() && new_item != null){
						arrItems.set(sel_position, new_item);
						adapter.notifyDataSetChanged();
					}
				}
				else if (type == 2){	//设置为默认地址
					// Clearing every flag first means only the returned item can carry the default
					// badge afterwards.
					for (int i=0;i<arrItems.size();i++){
						arrItems.get(i).defaultFlag = 0;
					}
					AddressItem new_item = data.getParcelableExtra("item");
					if (sel_position < arrItems.size() && new_item != null){
						arrItems.set(sel_position, new_item);
						adapter.notifyDataSetChanged();
					}
				}
				else if (type == 3){	//删除
					// A deletion only removes the local row; the list is not reloaded from the
					// server.
					if (sel_position < arrItems.size()){
						arrItems.remove(sel_position);
						adapter.notifyDataSetChanged();
					}
				}
				break;
        	}
        }
    }
}
