/*
 * Reads the device's phone contacts, sends their cleaned names and numbers to a server, and lists
 * the members the server matches, each with a status label or an add button. onCreate loads
 * contacts into arrContact and then starts TaskGetInfo. The task builds its request on the UI
 * thread in onPreExecute, posts it in the background, and in onPostExecute rebuilds arrItems from
 * the JSON reply. It then refreshes MyListAdapter, which reads arrItems directly. m_bIsGetting is
 * set in onPreExecute and cleared in onPostExecute, so onResume skips a second request while one
 * is running.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.haoyou.HaoyouTianjiaActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class TongxunluListActivity extends MyBaseActivity {
	private PullToRefreshListView lvList;
	private ListView actualListView;

	/**
	 * Server matches shown by the adapter; replaced as a whole after each request completes.
	 */
	private ArrayList<ListInfo> arrItems = new ArrayList<ListInfo>();
	/**
	 * Raw contacts read by getContactList; read again only when the activity is created, not on
	 * refresh or resume.
	 */
	private ArrayList<ContactInfo> arrContact = new ArrayList<ContactInfo>();

	private MyListAdapter adapter = null;

	/**
	 * Set and cleared only on the UI thread, by TaskGetInfo's onPreExecute and onPostExecute.
	 */
	private boolean m_bIsGetting = false;
	/**
	 * Characters stripped from contact names and numbers before upload; each is escaped with a
	 * backslash so that regex metacharacters such as "(", "[" and "+" match literally.
	 */
	private String[] strSymbol = new String[] { "(", ")", "[", "]", "（", "）", "【",
			"】", "+", "-" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tongxunlu_list);
		initView();

		initListViewListener();

		// Contacts must be loaded before any TaskGetInfo, because onPreExecute serialises
		// arrContact into the request.
		getContactList();
		if (arrContact.size() > 0) {
			// execute() runs onPreExecute synchronously, so m_bIsGetting is already true when
			// onResume follows, and onResume does not start a duplicate request.
			new TaskGetInfo(true).execute();
		} else {
			Toast.makeText(mContext, getString(R.string.msg_tongxunlu_meiyou),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		if (m_bIsGetting == false) {
			// With no contacts, onCreate starts nothing, so this still sends one request, with an
			// empty "[]" phone list.
			new TaskGetInfo(false).execute();
		}
		// 这里发送了异步请求，必须添加标记位，否则请求重复
		super.onResume();
	}

	void initView() {
		((TextView) findViewById(R.id.tvTitle))
				.setText(getString(R.string.label_shouji_tongxunlu));
		((RelativeLayout) findViewById(R.id.btnBack))
				.setOnClickListener(TongxunluListActivity.this);
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);

		((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);

		// 等待框初始化______________________start_____
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		// 等待框初始化______________________end_____
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The refresh indicator is completed right away; the waiting box shown by
				// TaskGetInfo(true) signals progress instead.
				MyUtil.postRefreshComplete(lvList);

				new TaskGetInfo(true).execute();
			}
		});
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// List positions are one ahead of arrItems, so pos 1 maps to arrItems[0]. Position
				// 0 and any index past the data are ignored.
				int i = pos - 1;
				if (i >= 0 && i < arrItems.size()) {
					ListInfo item = arrItems.get(i);

					Intent it = new Intent(mContext,
							YonghuZhiliaoActivity.class);
					it.putExtra("IT_KEY_IDX", item.userIdx);
					startActivity(it);
				}
			}
		});
		setAdapter();
	}

	private void setAdapter() {
		// The first call creates the adapter; later calls only notify it, because it reads
		// arrItems live.
		if (adapter == null) {
			adapter = new MyListAdapter(mContext);
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("deprecation")
	private void getContactList() {
		arrContact.clear();

		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] {

		Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		// The activity manages this cursor, so it is not closed here. The sort is by display name
		// in localized ascending order.
		Cursor contactCursor = managedQuery(uri, projection, selection,
				selectionArgs, sortOrder);
		if (contactCursor != null && contactCursor.moveToFirst()) {
			do {
				ContactInfo pi = new ContactInfo();
				// Column indexes follow the projection: 0 is the number, 1 the display name and 2
				// the thumbnail URI.
				pi.setUserName(contactCursor.getString(1));
				pi.setUserPhone(contactCursor.getString(0));
				pi.setPhoto(contactCursor.getString(2));

				arrContact.add(pi);
			} while (contactCursor.moveToNext());
		}
	}

	private String getContactJsonStr() {
		JSONArray jArr = new JSONArray();

		try {
			for (int i = 0; i < arrContact.size(); i++) {
				ContactInfo info = arrContact.get(i);
				// Only numbers accepted by MyUtil.checkMobileNO are sent; the rest are skipped
				// silently.
				if (MyUtil.checkMobileNO(info.phone)) {
					// Names are trimmed before the symbols are removed. For example, "Li (work)"
					// becomes "Li work".
					String strName = info.name.trim();
					for (int j = 0; j < strSymbol.length; j++) {
						if (strName.contains(strSymbol[j])) {
							strName = strName.replaceAll("\\" + strSymbol[j],
									"");
						}
					}

					String strPhone = info.phone.trim();
					for (int j = 0; j < strSymbol.length; j++) {
						if (strPhone.contains(strSymbol[j])) {
							strPhone = strPhone.replaceAll("\\" + strSymbol[j],
									"");
						}
					}

					JSONObject jObj = new JSONObject();
					jObj.put("phoneName", strName);
					jObj.put("phoneNum", strPhone);

					jArr.add(jObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jArr.toJSONString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		boolean m_bIsFailed = false;
		String m_strRep = "";
		/**
		 * True shows and hides the waiting box around the request. Resume-triggered requests pass
		 * false and update silently.
		 */
		boolean m_bShow = true;

		List<NameValuePair> m_paramList;

		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow) {
				showWaitingView();
			}
			m_bIsGetting = true;

			// A new list is built on each run, so each request carries the current token and
			// contact snapshot.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user
					.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil
					.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("phoneNums",
					getContactJsonStr()));
			m_paramList.add(new BasicNameValuePair("platformId",
					"42"));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils
						.postHttpSSL(
								mContext,
								"http://app.service.example:80/YAChatManage/clientAPI/getMemberFromPhoneNums",
								m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				// Only this flag records failure; m_strRep then stays empty and is not parsed.
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (m_bShow) {
				hideWaitingView();
			}
			m_bIsGetting = false;
			MyUtil.postRefreshComplete(lvList);

			// 數據處理
			arrItems.clear();
			if (m_bIsFailed) {
				shortToast(mContext,
						getResources()
								.getString(R.string.result_error_network));
				setAdapter();
			} else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					// "1" means success and fills the list, and "-1" shows a parameter error. Any
					// other code is handed to Utils.logout. A missing "result" throws and is
					// reported as a server error.
					if (jsonParam.getString("result").equals("1")) {
						JSONArray jsonArr = (JSONArray) jsonParam.get("list");
						for (int i = 0; i < jsonArr.size(); i++) {
							JSONObject jsMyItemObj = (JSONObject) jsonArr
									.get(i);

							ListInfo item = new ListInfo(jsMyItemObj);
							// Entries whose fields could not be read are dropped instead of shown
							// with partial data.
							if (item.isOk) {
								arrItems.add(item);
							}
						}
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext,
							getResources().getString(
									R.string.result_error_server));
					e.printStackTrace();
				}

				setAdapter();
			}
		}
	}

	class ContactInfo {
		public String name = "";
		public String phone = "";
		public String photo = "";

		public boolean isOk = true;

		public void setUserName(String strVal) {
			if (strVal != null)
				this.name = strVal;
		}

		public void setUserPhone(String strVal) {
			if (strVal != null)
				this.phone = strVal.replace(" ", "").trim(); // *去空格*//
		}

		public void setPhoto(String strVal) {
			if (strVal != null)
				this.photo = strVal;
		}
	}

	public class ListInfo {
		public long userIdx;
		public String userName = "";
		public String phoneName = "";
		public String phoneNum = "";
		public int status = 0;

		public boolean isOk = true;

		/**
		 * If reading any field throws, isOk becomes false, and onPostExecute skips the entry.
		 */
		public ListInfo(JSONObject jObj) {
			try {

				this.userIdx = jObj.getLong("userIdx");
				this.userName = jObj.getString("userName");
				this.phoneName = jObj.getString("phoneName");
				this.phoneNum = jObj.getString("phoneNum");
				this.status = jObj.getIntValue("status");
			} catch (Exception e) {
				this.isOk = false;
			}
		}
	}

	/**
	 * Caches the row's child views on the row through setTag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		RoundedImageView ivImg;
		TextView tvName;
		TextView tvParent;
		TextView tvTongyi;
		TextView tvYiTongyi;

		LinearLayout liFrame;
		View vLine;
	}

	// Adapter
	public class MyListAdapter extends BaseAdapter {

		Context mContext;

		public MyListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public ListInfo getItem(int position) {
			return arrItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id; rows have no stable ids across refreshes.
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			ViewHolder viewHolder;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so the list sets the row's layout params when it
				// attaches the row.
				v = inflater.inflate(R.layout.list_item_member, null);

				viewHolder = new ViewHolder();
				viewHolder.liFrame = (LinearLayout) v.findViewById(R.id.liFrame);
				viewHolder.vLine = v.findViewById(R.id.vLine);
				viewHolder.ivImg = (RoundedImageView) v.findViewById(R.id.ivImg);
				viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
				viewHolder.tvParent = (TextView) v.findViewById(R.id.tvParent);
				viewHolder.tvTongyi = (TextView) v.findViewById(R.id.tvTongyi);
				viewHolder.tvYiTongyi = (TextView) v.findViewById(R.id.tvYiTongyi);

				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			final ListInfo item = arrItems.get(position);
			if (item != null) {
				showImageByLoader(UtilsMe.getUserImg(item.userIdx, false),
						viewHolder.ivImg, optionsPortrait, 0);
				viewHolder.tvName.setText(item.userName);
				viewHolder.tvParent.setText(item.phoneNum);

				// Status selects the row's right-hand side. 1 shows label_yitianjia, 3 shows the
				// add button, and 0 shows label_shenqingzhong; any other value hides both views.
				if (item.status == 1) {
					viewHolder.tvTongyi.setVisibility(View.GONE);
					viewHolder.tvYiTongyi.setVisibility(View.VISIBLE);
					viewHolder.tvYiTongyi
							.setText(getString(R.string.label_yitianjia));
				} else if (item.status == 3) {
					viewHolder.tvTongyi.setVisibility(View.VISIBLE);
					viewHolder.tvTongyi.setText(getString(R.string.label_tianjia));
					// The tag is reset on every bind, so a recycled button always carries the item
					// it currently shows.
					viewHolder.tvTongyi.setTag(item);
					viewHolder.tvTongyi.setTag(R.string.key_1, "" + position);
					viewHolder.tvTongyi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// A ClassCastException or a missing tag is caught and logged, so a
								// tap never crashes the list.
								ListInfo info = (ListInfo) v.getTag();
								Intent it = new Intent(mContext, HaoyouTianjiaActivity.class);
								it.putExtra("IT_KEY_IDX", info.userIdx);
								startActivity(it);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					viewHolder.tvYiTongyi.setVisibility(View.GONE);
				} else if (item.status == 0) {
					viewHolder.tvTongyi.setVisibility(View.GONE);
					viewHolder.tvYiTongyi.setVisibility(View.VISIBLE);
					viewHolder.tvYiTongyi
							.setText(getString(R.string.label_shenqingzhong));
				} else {
					viewHolder.tvTongyi.setVisibility(View.GONE);
					viewHolder.tvYiTongyi.setVisibility(View.GONE);
				}

				// 划线区域
				if (position == getCount() - 1) {
					viewHolder.vLine.setVisibility(View.GONE);
				} else {
					viewHolder.vLine.setVisibility(View.VISIBLE);
				}
			}

			return v;
		}
	}

}
