/*
 * Lets the user pick one entry from a server-provided list, chosen by SEL_TYPE (SEL_INDUSTRY or
 * SEL_STAR), and returns that choice. Each onResume posts request 301 with the user token and a
 * type of "0" or "1". handler parses the JSON reply, refills arrList in place and binds
 * ListAdapter, which marks the row whose constantIdx equals CUR_IDX. Tapping a row stores its
 * index and name, and result() returns them under SELED_IDX and SELED_NAME with RESULT_OK.
 */
package com.elvorio.wsy.wode;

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
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.loopj.android.http.RequestParams;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class WodeSelIndustryActivity extends MyBaseActivity2 {
	
	public final static int SEL_INDUSTRY = 501;
	public final static int SEL_STAR = 502;
	
	public final static String SEL_TYPE = "sel_type";
	public final static String CUR_IDX = "cur_idx";
	public final static String SELED_IDX = "selected_idx";
	public final static String SELED_NAME = "selected_name";
	/**
	 * Stays 0 when the launching intent has no SEL_TYPE extra.
	 */
	int selType = 0;
	String curIdx = "";
	
	String seledIdx = "";
	String seledName = "";
	
	private ListView lvList;
	private ListAdapter industryAdapter;
	
	private ArrayList<industryInfo> arrList = new ArrayList<industryInfo>();
	
	public class industryInfo {
		public String constantIdx = "";
		public String constantName = "";
		
		industryInfo(JSONObject obj) {
			this.constantIdx = obj.getString("constantIdx");
			this.constantName = obj.getString("constantName");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_sel_industry);
		
		selType = getIntent().getIntExtra(SEL_TYPE, 0);
		curIdx = getIntent().getStringExtra(CUR_IDX);
		
		// finish() does not return, so initView still runs. A value other than the two constants
		// is not caught here and posts no type parameter.
		if (selType == 0) {
			finish();
		}
		
		initView();
	}
	
	private void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		if (selType == SEL_INDUSTRY) {
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_hangye);
		} else if (selType == SEL_STAR) {
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_xingzuo);
		}

		lvList = (ListView)findViewById(R.id.lvList);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos indexes arrList directly because the adapter holds the same list instance.
				seledIdx = arrList.get(pos).constantIdx;
				seledName = arrList.get(pos).constantName;
				
				result();
			}
		});
		
		
	}
	
	private void getData() {
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		if (selType == SEL_INDUSTRY) {
			params.put("type", "0");
		} else if (selType == SEL_STAR) {
			params.put("type", "1");
		}
		
		// The code 301 also identifies this reply in handler, which hides the waiting view shown
		// next.
		con.post(mContext, 301, params, handler);
		showWaitingView();
	}
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");

			if (mContext != null) {
				JSONObject jsContentObj = null;
				// 1: network failure, 2: bad content, 0: success
				if (state != 1)
					try {
						jsContentObj = JSON.parseObject(response);
						// Any state other than 1 is re-derived from parsing, so the connection's
						// own value only matters when it is 1.
						if (jsContentObj != null) state = 0;
						else state = 2;
					} catch (Exception e) {
						state = 2;
					}

				switch (type) {
				case 301:
					setThread_flag(false);
					hideWaitingView();
					if(state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						
						// When processErrorResult returns true, the reply is treated as handled.
						// Otherwise, only result "1" proceeds, and any other result shows the
						// server message.
						if(MyUtil.processErrorResult(mContext, result, message)) return;
						if (!(result != null && result.equals("1"))) {
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							return;
						}
					
						JSONArray jsList = jsContentObj.getJSONArray("list");
						// Replaces the list contents instead of appending, so each onResume
						// refresh starts from an empty list.
						arrList.clear();
						for (int i = 0; i < jsList.size(); i++) {
							industryInfo tmp = new industryInfo((JSONObject) jsList.get(i));
							arrList.add(tmp);
						}
						
						setAdapter();
						
					}
					break;
					
				default:
					break;
				}
			}
		}
	};
	/**
	 * The first reply creates the adapter; later replies only notify it. This works because
	 * arrList is cleared and refilled in place, never reassigned.
	 */
	private void setAdapter() {
		if (industryAdapter == null) {
			industryAdapter = new ListAdapter(arrList);
			lvList.setAdapter(industryAdapter);
		} else {
			industryAdapter.notifyDataSetChanged();
		}
		
	}

	class ViewHolder {
		TextView tvItemName;
		ImageView ivItemCheck;
		
	}
	
	private class ListAdapter extends BaseAdapter {
		/**
		 * Shadows the activity's arrList; the constructor swaps this default for the activity's
		 * list.
		 */
		ArrayList<industryInfo> arrList = new ArrayList<industryInfo>();
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ListAdapter(ArrayList<industryInfo> arr) {
			arrList = arr;
		}

		@Override
		public int getCount() {
			return arrList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no view to recycle; recycled rows get their
			// holder back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_industry, null);
				holder = new ViewHolder();
				

				holder.tvItemName = (TextView) convertView
						.findViewById(R.id.tvItemName);
				holder.ivItemCheck = (ImageView) convertView
						.findViewById(R.id.ivItemCheck);
				
				
				convertView.setTag(holder);
				// Auto-sizing is applied once, when the row view is first created.
				AutoUtils.autoSize(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			industryInfo info = arrList.get(position);
			
			holder.tvItemName.setText(info.constantName);
			
			// If CUR_IDX was not supplied, curIdx is null, equals returns false and no row is
			// checked.
			if (info.constantIdx.equals(curIdx)) {
				holder.ivItemCheck.setVisibility(View.VISIBLE);
			} else {
				holder.ivItemCheck.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Fetching in onResume reloads the list each time the screen returns to the foreground.
		getData();
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;

		default:
			break;
		}
	}
	
	private void result() {
		Intent it = new Intent();
		it.putExtra(SELED_IDX, seledIdx);
		it.putExtra(SELED_NAME, seledName);
		// The caller receives the tapped row's constantIdx and constantName, read from arrList in
		// the item click handler.
		setResult(RESULT_OK, it);
		finish();
	}

}
