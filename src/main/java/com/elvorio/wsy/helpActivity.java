/*
 * Shows a paged list of help entries loaded from a server and opens a web page for the entry the
 * user taps. onCreate sets up the views and listeners, then RefreshData asks for page 0. Pulling
 * down reloads from page 0, and scrolling near the bottom calls GetMoreData for the next page.
 * Both send request type 49, and the response comes back through handler, which parses the JSON,
 * fills arrItems and refreshes the adapter. The base-class thread flag is set before each request
 * and cleared in handler, so only one request runs at a time; page_no, refresh_flag and isMore
 * carry paging state between the request and its response.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.HelpItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class helpActivity extends MyBaseActivity 
{
	/**
	 * Pull-to-refresh wrapper; actualListView is the ListView inside it, which receives the
	 * adapter and item clicks.
	 */
	PullToRefreshListView lvList;
	ListView actualListView;
	
	/**
	 * Backing data for MyListAdapter; a refresh response clears it before appending, while a
	 * next-page response only appends.
	 */
	public ArrayList<HelpItem> arrItems = new ArrayList<HelpItem>();

	MyListAdapter adapter = null;
	
	/**
	 * Zero-based page sent as pageNum; RefreshData resets it to 0 and GetMoreData advances it
	 * before each request.
	 */
	int page_no = 0;
	/**
	 * Set by handler from the size of the last page, and checked by onScroll before loading more.
	 */
	boolean isMore = true;
	/**
	 * Tells handler whether the pending response replaces the list (true) or extends it (false).
	 */
	boolean refresh_flag = false;
	
	int sel_position = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        
        initView();
        
        initListViewListener();
        
    	RefreshData();
	}
	
	void initView()
	{
		// The waiting overlay is brought in front of the list so it covers it when shown, but it
		// starts hidden.
		this.waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		this.waitingBox.bringToFront();
		this.waitingBox.setVisibility(View.GONE);

		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_bangzhu));
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		this.findViewById(R.id.llBottom).setOnClickListener(this);
		
		lvList = (PullToRefreshListView) this.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
	}
	
	void initListViewListener() 
	{
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				switch (scrollState) 
				{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					break;

				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;

				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
				if (totalItemCount > 0) 
				{
					// The load starts a few rows before the true end: with first 20, visible 8 and
					// total 30, 20 + 8 + 3 = 31 > 30 triggers it.
					int nPosFirstItem = firstVisibleItem + visibleItemCount + 3;
					if (nPosFirstItem > totalItemCount) // 到达底部
					{
						// onScroll fires repeatedly, so the flag check keeps one load per page
						// while a request is outstanding.
						if (isMore == true && getThread_flag() == false) 
						{
							GetMoreData();
						}
					}
				}
			}
		});

		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) 
			{
				// While a request is running, the pull gesture is ended at once instead of
				// starting a second request.
				if (getThread_flag()) 
				{
					MyUtil.postRefreshComplete(lvList);
				} 
				else 
				{
					RefreshData();
				}
			}
		});

		actualListView.setOnItemClickListener(new ListView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
				// Position 0 is the pull-to-refresh header, so tapped position 1 maps to arrItems
				// index 0; the bounds check skips header and footer rows.
				pos -= 1; // pull_refresh_list 从 1开始
				if ((pos >= 0) && (pos < arrItems.size())) 
				{
					HelpItem item = arrItems.get(pos);
					
					Intent it = new Intent(mContext, webviewActivity.class);
					
					String url = "http://app.example:80/YAChatManage/clientAPI/helpInfoView?logIdx=" + item.logIdx;
					it.putExtra("page_url", url);
					it.putExtra("title", getString(R.string.label_weisanyun));
					startActivity(it);
				}
			}
		});
		
		// The adapter is created here, before onCreate calls RefreshData, because handler calls
		// notifyDataSetChanged on it.
		adapter = new MyListAdapter(mContext);
		actualListView.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btnBack:
			finish();
			
			break;
			
		case R.id.llBottom:
	        Intent it = new Intent(mContext, sendFeedbackActivity.class);
	        startActivity(it);
			break;
		}
	}

	void RefreshData()
	{
		// The flag is set before posting so the scroll and pull listeners see that a request is in
		// flight.
		if (this.getThread_flag()==false) 
		{
			setThread_flag(true);
			page_no = 0;
			refresh_flag = true;
			
			MyHttpConnection con = new MyHttpConnection();
			
			RequestParams params = new RequestParams();
			
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("platformId", "42");
			params.put("pageNum", page_no + "");
			
			// Request type 49 comes back as the message's "type", which selects the branch in
			// handler.
			con.post(mContext, 49, params, handler);
			
			// The waiting overlay is shown for a full refresh only; paging loads in the
			// background.
			this.showWaitingView();
		}
	}
	
	void GetMoreData()
	{
		// Unlike RefreshData, this does not check the thread flag itself; onScroll checks it
		// first.
		setThread_flag(true);
		page_no++;
		refresh_flag = false;
		
		MyHttpConnection con = new MyHttpConnection();
		
		RequestParams params = new RequestParams();
		
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("platformId", "42");
		params.put("pageNum", page_no + "");
		
		con.post(mContext, 49, params, handler);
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
			return arrItems.size();
		}

		@Override
		public HelpItem getItem(int position) 
		{
			return arrItems.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder viewHolder;
			View v = convertView;

			// Recycled rows reuse the ViewHolder stored as the view's tag instead of looking up
			// the TextView again.
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_help, null);

				viewHolder = new ViewHolder();
				viewHolder.tvItemTitle = (TextView) v.findViewById(R.id.tvItemTitle);

				v.setTag(viewHolder);
			} 
			else 
			{
				viewHolder = (ViewHolder) v.getTag();
			}

			HelpItem item = arrItems.get(position);
			if (item != null) 
			{
				viewHolder.tvItemTitle.setText(item.title);
			}

			return v;
		}
	}

	public class ViewHolder 
	{
		TextView tvItemTitle = null;
	}
	
	public Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");

			if (mContext == null)
				return;

			JSONObject jsContentObj = null;

			// state: 0 = ok, 1 = connection error, 2 = bad content
			if (state != 1) 
			{
				// Any state other than 1 starts as bad content and becomes 0 only when the
				// response parses to a non-null object; a parse exception leaves it at 2.
				state = 2;

				try 
				{
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) 
					{
						state = 0;
					}
				} 
				catch (Exception e) 
				{
				}
			}

			switch (type) 
			{
			case 49:
				// These steps run for every outcome, so a failed request still releases the flag
				// and stops both progress indicators.
				setThread_flag(false);
				
				hideWaitingView();
				
				lvList.onRefreshComplete();
				
				if (state == 1) 
				{
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} 
				else if (state == 2) 
				{
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} 
				else if (state == 0) 
				{
					String result = jsContentObj.getString("result");
					String message = jsContentObj.getString("msg");
					// When MyUtil.processErrorResult returns true, the rest of this branch is
					// skipped and the list is left unchanged.
					boolean bError = MyUtil.processErrorResult(mContext, result, message);

					if (bError == false) 
					{
						if (result!=null && result.equals("1")) 
						{
							if (refresh_flag)
								arrItems.clear();
							ArrayList<HelpItem> arrItems2 = new ArrayList<HelpItem>();

							JSONArray jsMyItemArray = (JSONArray) jsContentObj.get("helpInfo");
							if (jsMyItemArray != null) 
							{
								for (int i = 0; i < jsMyItemArray.size(); i++) 
								{
									JSONObject jsMyItemObj = (JSONObject) jsMyItemArray.get(i);
									HelpItem item = new HelpItem();
									item.setPropertys(jsMyItemObj);
									arrItems2.add(item);
								}
							}
							
							// Fewer than 10 entries marks the last page: a page of 7 sets isMore
							// false and stops scroll loading. A full page of 10 keeps it true,
							// even if the next page turns out empty.
							if (arrItems2.size() >= 10) 
							{
								isMore = true;
							} 
							else 
							{
								isMore = false;
							}
							// On a refresh the list was cleared above, so this replaces the
							// contents; otherwise it appends the new page.
							arrItems.addAll(arrItems2);
							adapter.notifyDataSetChanged();
						} 
						else 
						{
							Toast.makeText(mContext,message,Toast.LENGTH_SHORT).show();
						}
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
		}
	};
}
