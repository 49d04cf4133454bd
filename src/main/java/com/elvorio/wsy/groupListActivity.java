/*
 * Shows the user's group chats in a pull-to-refresh list, filtered live by a keyword box, and lets
 * the user open a group's chat or remove a group with a long press. A list request (type 27) fills
 * arrItems. performFilter then copies the matching entries into arrFilteredItems, the only list
 * the adapter reads. A delete request (type 32) removes the chosen group from arrItems and filters
 * again. Both requests are guarded by the inherited thread flag, so a second one is not sent while
 * the first is pending. Both replies arrive at the same handler, which branches on the message
 * type. A GroupListRefresh broadcast reloads the list.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.GroupItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.qun.CreateGroupActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.widget.CustEditTextWithDelete;

public class groupListActivity extends MyBaseActivity {

	/**
	 * Every group loaded from the server. RefreshData clears it before reloading, and a successful
	 * delete removes one entry.
	 */
	public ArrayList<GroupItem> arrItems = new ArrayList<GroupItem>();
	/**
	 * Always rebuilt from arrItems by performFilter, so changes to arrItems appear only after a
	 * refilter. The click handlers index into this list.
	 */
	public ArrayList<GroupItem> arrFilteredItems = new ArrayList<GroupItem>();
	MyListAdapter adapter = null;

	CustEditTextWithDelete etKeyword;
	PullToRefreshListView lvList;
	ListView actualListView;
	MyBroadcastReceiver refreshReceiver;
	String keyword = "";
	/**
	 * Index into arrFilteredItems saved on long press and read again when the delete reply
	 * arrives; both uses check it against the list size.
	 */
	int sel_position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_list);

		// initView must run first because the listeners use lvList, actualListView and etKeyword.
		// The adapter is created in initListViewListener before RefreshData, whose reply calls
		// adapter.notifyDataSetChanged through performFilter.
		initView();
		initReciever();
		initListViewListener();
		initEditTextListener();
		RefreshData();
	}

	void initView() {
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("群聊");

		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		etKeyword = (CustEditTextWithDelete) findViewById(R.id.etKeyword);

		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		// The inner ListView counts the pull header as a row, which is why both click handlers
		// subtract one.
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		((RelativeLayout) findViewById(R.id.loOption))
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivIconRight))
				.setImageResource(R.drawable.icon_plus);
		((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);
	}

	void initReciever() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.wsy.action.GroupListRefresh");
		refreshReceiver = new MyBroadcastReceiver();
		// Unregistered in onDestroy.
		registerReceiver(refreshReceiver, myIntentFilter);
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (null != intent) {
				// The reload is skipped when mContext is null.
				if (null != intent.getAction() && mContext != null) {
					if (intent.getAction().equals(
							"com.elvorio.wsy.action.GroupListRefresh")) {
						RefreshData();
					}
				}
			}
		}
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a request is pending no new one can start, so only the pull indicator is
				// closed.
				if (getThread_flag())
					MyUtil.postRefreshComplete(lvList);
				else
					RefreshData();
			}
		});

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// list positions are offset by the pull-to-refresh header
				int pos = position - 1;
				if (pos >= 0 && pos < arrFilteredItems.size()) {
					GroupItem item = arrFilteredItems.get(pos);
					// Describes the group conversation for chattingActivity: isGroup is 1 and
					// targetIdx holds the group index instead of a user.
					NewsItem sel_item = new NewsItem();
					sel_item.isGroup = 1;
					sel_item.userIdx = myglobal.user.getUserIdx();
					sel_item.targetIdx = item.groupIdx;
					sel_item.fileType = 0;
					sel_item.name = item.groupName;
					sel_item.content = "";
					sel_item.extra = "";
					sel_item.msgDate = "";
					Intent it = new Intent(mContext, chattingActivity.class);
					it.putExtra("sel_item", sel_item);
					startActivity(it);
				}
			}
		});

		actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int pos, long id) {
				// Same header offset as the click handler: row 1 maps to arrFilteredItems index 0.
				pos--;
				if (pos >= 0 && pos < arrFilteredItems.size()) {
					sel_position = pos;

					MyUtil.showQuestionView(mContext, "提示",
							"你要确定从通讯录删除该群吗？", "确定", "取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Checked again because the list can change between the long
									// press and the confirmation.
									if (sel_position < arrFilteredItems.size()) {
										GroupItem item = arrFilteredItems
												.get(sel_position);

										// If another request is pending, the confirmed delete is
										// dropped, not queued.
										if (getThread_flag() == false) {
											setThread_flag(true);
											MyHttpConnection con = new MyHttpConnection();
											RequestParams params = new RequestParams();
											params.put("userToken", myglobal.user.getUserToken());
											params.put("installId",MyUtil.readSecurePrefer(mContext,"wsy_getui_cid"));
											params.put("groupIdx", ""+ item.groupIdx);
											con.post(mContext,32,params, handler);
										}
									}
								}
							}, null);
					// Returning true consumes the long press, so no normal item click follows it.
					return true;
				}
				return false;
			}
		});

		adapter = new MyListAdapter(mContext);
		actualListView.setAdapter(adapter);
	}

	void initEditTextListener() {
		etKeyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters on every keystroke with the raw text, while the handler filters again
				// with the trimmed text.
				performFilter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Keeps the groups whose name contains the keyword as a case-sensitive substring, and all
	 * groups when the keyword is empty. For example, "ab" keeps "Tab group" but not "AB group".
	 */
	void performFilter(CharSequence s) {
		keyword = s.toString();
		arrFilteredItems.clear();
		for (int i = 0; i < arrItems.size(); i++) {
			if (keyword.length() == 0
					|| arrItems.get(i).groupName.contains(keyword)) {
				arrFilteredItems.add(arrItems.get(i));
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption: {
			Intent it = new Intent(mContext, CreateGroupActivity.class);
			startActivity(it);
			break;
		}
		}
	}

	/**
	 * arrItems is cleared even when a request is already pending and none is sent. The screen
	 * still shows the old filtered list until the next performFilter.
	 */
	void RefreshData() {
		arrItems.clear();

		if (getThread_flag() == false) {
			setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId",		MyUtil.readSecurePrefer(mContext,"wsy_getui_cid"));
			// Type 27 selects the list branch in handler.
			con.post(mContext, 27, params,handler);

			showWaitingView();
		}
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// type is the request code passed to post, and content is the raw response body.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state"); // 1: network failure
			String response = msg.getData().getString("content");

			if (mContext != null) {
				JSONObject jsContentObj = null;
				// 0: parsed content, 1: network failure, 2: bad content
				if (state != 1) {
					// Anything other than a network failure starts as bad content (2). It becomes
					// 0 only when the body parses to a non-null object; a parse exception leaves
					// it at 2.
					state = 2;
					try {
						jsContentObj = JSON.parseObject(response);
						if (jsContentObj != null) {
							state = 0;
						} else
							state = 2;
					} catch (Exception e) {
					}
				}

				switch (type) {
				case 27: {
					// The flag is cleared and the waiting view hidden before any result check, so
					// a failed reply does not block the next request.
					setThread_flag(false);
					hideWaitingView();
					lvList.onRefreshComplete();

					if (state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network,
								Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content,
								Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						// When processErrorResult returns true, the rest of this branch, including
						// the refilter, is skipped.
						if (!MyUtil.processErrorResult(mContext, result,
								message)) {
							if (result != null && result.equals("1")) {
								// Each element of contactList becomes a GroupItem through
								// setPropertys. If the array is missing, arrItems stays empty
								// after the clear in RefreshData.
								JSONArray jsMyItemArray = (JSONArray) jsContentObj.get("contactList");
								if (null != jsMyItemArray) {
									for (int i = 0; i < jsMyItemArray.size(); i++) {
										JSONObject jsMyItemObj = (JSONObject) jsMyItemArray.get(i);
										GroupItem item = new GroupItem();
										item.setPropertys(jsMyItemObj);
										arrItems.add(item);
									}
								}
							} else {
								Toast.makeText(mContext, message,Toast.LENGTH_SHORT).show();
							}

							// arrItems was cleared and refilled, so this replaces the visible list
							// and respects the current keyword.
							performFilter(etKeyword.getText().toString().trim());
						}
					}

					break;
				}
				case 32:
					// Same early cleanup as the list branch; no onRefreshComplete is needed
					// because a delete is not started by a pull.
					setThread_flag(false);
					hideWaitingView();

					if (state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network,
								Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content,
								Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						if (!MyUtil.processErrorResult(mContext, result, message)) {
							if (result != null && result.equals("1")) {
								
								// The item is removed from arrItems by object. It is the same
								// instance held in arrFilteredItems, so the refilter below also
								// drops it from the view.
								if(sel_position<arrFilteredItems.size())
								{
									GroupItem item = arrFilteredItems.get(sel_position);
									arrItems.remove(item);
								}
								Toast.makeText(mContext, "删除成功！", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext, message,Toast.LENGTH_SHORT).show();
							}

							performFilter(etKeyword.getText().toString().trim());
						}
					}

					break;
				}
			}
		}
	};

	/**
	 * Cached in each row's tag so getView looks up the child views only once per inflated row.
	 */
	public class ViewHolder {
		public ViewHolder() {
			ivItemIcon = null;
			tvItemName = null;
		}

		RoundedImageView ivItemIcon; // 群头像
		TextView tvItemName; // 名称
	}

	public class MyListAdapter extends BaseAdapter {
		Context mContext = null;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return arrFilteredItems.size();
		}

		@Override
		public GroupItem getItem(int position) {
			return arrFilteredItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position in arrFilteredItems.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A recycled convertView skips inflation and reuses the holder stored in its tag.
				v = vi.inflate(R.layout.list_item_group_list, null);

				viewHolder = new ViewHolder();
				viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
				viewHolder.tvItemName = (TextView) v.findViewById(R.id.tvItemName);

				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			GroupItem item = arrFilteredItems.get(position);
			
			if(null != item) {

				// The icon URL is built from the group index, using the memberIconSize dimension
				// for both width and height.
				String imageUrl = MyHttpConnection.getPortraitURL (item.groupIdx, 1, true, (int)getResources().getDimension(R.dimen.memberIconSize), (int)getResources().getDimension(R.dimen.memberIconSize));
				showImageByLoader(imageUrl,viewHolder.ivItemIcon, optionsPortrait, 0);
	
				viewHolder.tvItemName.setText(item.groupName);
			}

			return v;

		}
	}

	@Override
	protected void onDestroy() {
		// The null check covers a receiver that was never created.
		if (refreshReceiver != null)
			unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
}
