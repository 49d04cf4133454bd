/*
 * A search screen that loads the user's friends in the background, lets the user filter them by
 * typing, and opens a detail screen for a tapped result. onCreate finds the views, attaches the
 * list and text listeners, starts the friend download and installs the adapter. Downloaded entries
 * are appended to arrSearchItems and sorted by Name. performFilter then copies the entries that
 * match the keyword into arrFilteredMemberItems. The adapter and the item click listener both read
 * rows from that filtered list by position, so it must stay in step with what the ListView shows.
 */
package com.elvorio.wsy.haoyou;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.elvorio.wsy.qun.QunZhiliaoActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class HaoyouSearchNewActivity extends MyBaseActivity2 {

	/**
	 * Values stored in SearchItem.itemType; the click listener uses them to pick the detail
	 * screen. -1 is the default for a new SearchItem and matches no branch, so tapping such an
	 * item does nothing.
	 */
	public static final int SEARCH_TYPE_UNKNOW = -1;
	public static final int SEARCH_TYPE_HAOYOU = 0;
	public static final int SEARCH_TYPE_QUN = 1;
	public static final int SEARCH_TYPE_TUANDUI_YONGHU = 2;
	public static final int SEARCH_TYPE_TUANDUI_QUN = 3;

	private ListView lvList;
	private ListAdapter adapter = null;
	private EditText etKeyword;
	private TextView tvNotExist;

	// 检索关键字
	private String key = "";
	// 成员一覧リスト
	private ArrayList<SearchItem> arrSearchItems = new ArrayList<SearchItem>();
	/**
	 * Entries matching the current keyword; row positions in the ListView index into this list,
	 * not into arrSearchItems.
	 */
	private ArrayList<SearchItem> arrFilteredMemberItems = new ArrayList<SearchItem>();
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread and
	 * may touch views.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_haoyou_search);

		// initView must run before initListener, because the listeners are attached to lvList and
		// etKeyword, which initView assigns.
		initView();
		initListener();
		initData();
		setAdapter();

		// Focus and the soft keyboard are requested 500 ms after creation instead of at once, on
		// the UI thread through mHandler.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				etKeyword.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(etKeyword,
						InputMethodManager.SHOW_IMPLICIT);
			}
		}, 500);

	}

	@Override
	protected void onPause() {
		// Hides the keyboard before the activity leaves the foreground.
		Utils.hideKeyboard(mContext, etKeyword);
		super.onPause();
	}

	void initView() {
		((TextView) findViewById(R.id.tvCancel)).setOnClickListener(this);

		etKeyword = (EditText) findViewById(R.id.etKeyword);
		tvNotExist = (TextView) findViewById(R.id.tvNotExist);
		lvList = (ListView) findViewById(R.id.lvList);
		
		// The waiting overlay is raised above the list so it covers it when shown, and it starts
		// hidden.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}
	void initListener(){
		lvList.setFastScrollEnabled(true);

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Ignores taps on positions that are no longer in the filtered list, for example
				// after it was refiltered.
				if (arrFilteredMemberItems.size() > pos) {
					SearchItem item = arrFilteredMemberItems.get(pos);

					if(item.itemType == SEARCH_TYPE_HAOYOU){
						Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
						it.putExtra("IT_KEY_IDX", item.Idx);
						startActivity(it);
					}else if(item.itemType == SEARCH_TYPE_QUN){
						Intent it = new Intent(mContext, QunZhiliaoActivity.class);
						// Both group types open QunZhiliaoActivity; only IT_KEY_FROME_TYPE
						// differs, 1 here and 0 for SEARCH_TYPE_TUANDUI_QUN.
						it.putExtra("IT_KEY_FROME_TYPE", 1);
						it.putExtra("IT_KEY_IDX", item.Idx);
						it.putExtra("IT_KEY_PAGE_TYPE", false);
						startActivity(it);
					}else if(item.itemType == SEARCH_TYPE_TUANDUI_YONGHU){
						Intent it = new Intent(mContext, TuanduiYonghuZhiliaoActivity.class);
						it.putExtra("IT_KEY_IDX", item.Idx);
						startActivity(it);
					}else if(item.itemType == SEARCH_TYPE_TUANDUI_QUN){
						Intent it = new Intent(mContext, QunZhiliaoActivity.class);
						it.putExtra("IT_KEY_FROME_TYPE", 0);
						it.putExtra("IT_KEY_IDX", item.Idx);
						it.putExtra("IT_KEY_PAGE_TYPE", false);
						startActivity(it);
					}
				}
			}

		});
		etKeyword.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every edit refilters the whole loaded list against the new text.
				performFilter(s);
			}
		});
	}
	void initData(){
		// Clears old entries so a reload does not duplicate them; the fetch runs without the
		// waiting overlay (false).
		arrSearchItems.clear();
		new TaskGetHaoYouInfo(false).execute();
	}

	/**
	 * Fetch pattern shared by the four tasks: onPreExecute builds the POST parameters on the UI
	 * thread, doInBackground sends the request, and onPostExecute parses the reply, adds items,
	 * sorts, refilters and refreshes the list on the UI thread.
	 */
	private class TaskGetHaoYouInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		/**
		 * Whether the waiting overlay is shown during the request and hidden afterwards.
		 */
		boolean m_bShow = true;
		String m_strRep = "";

		public TaskGetHaoYouInfo(boolean bShow) {
			super();
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow) {
				showWaitingView();
			}
			m_paramList = new ArrayList<NameValuePair>();
			// Each request carries the user token and the install id read from secure preferences.
			m_paramList.add(new BasicNameValuePair("userToken",
					myglobal.user.getUserToken()));

			m_paramList.add(new BasicNameValuePair("installId",
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception while posting marks the task failed and leaves m_strRep as an
				// empty string.
				m_strRep = Utils.postHttpSSL(mContext,
						"https://api.chat-service.example/YAChatManage/clientAPI/getMsgFriendList",
						m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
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
			// On network failure only a toast is shown; the list is neither sorted nor refiltered.
			if (m_bIsFailed) {
				shortToast(mContext,
						getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);

					// Result "1" means success and "-1" a parameter error, and any other code is
					// passed to Utils.logout. A reply that does not parse, or lacks "result" or
					// "list", throws and ends in the server-error toast below.
					if (jsonParam.getString("result").equals("1")) {

						JSONArray jsonArr = (JSONArray) jsonParam.get("list");
						for (int i = 0; i < jsonArr.size(); i++) {
							JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);

							SearchItem item = new SearchItem();
							item.itemType = SEARCH_TYPE_HAOYOU;
							// Idx later selects the detail screen and the portrait URL, and
							// NameComment is both searched and preferred for display.
							item.Idx = MyUtil.getLongFromObj(jsMyItemObj.get("userIdx"));
							item.Name = MyUtil.getStringFromObj(jsMyItemObj.get("userName"));
							item.NameComment = MyUtil.getStrFromObj(jsMyItemObj
									.get("friendComment"));
							
							arrSearchItems.add(item);
						}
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

				// Sorting and refiltering also run after a parse error, so any items added before
				// the exception still appear.
				sortArrayByPinyin(arrSearchItems);

				// Reapplies whatever the user typed while the request was running, so new data
				// shows up filtered.
				performFilter(etKeyword.getText().toString().trim());
				setAdapter();
			}
		}
	}
	/**
	 * Same flow as the friend task, but it posts chatType=1 and builds SEARCH_TYPE_QUN items keyed
	 * by groupIdx.
	 */
	private class TaskGetQunInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";

		public TaskGetQunInfo(boolean bShow) {
			super();
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow) {
				showWaitingView();
			}
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken",
					myglobal.user.getUserToken()));

			m_paramList.add(new BasicNameValuePair("installId",
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("chatType","1"));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext,
						"https://api.chat-service.example/YAChatManage/clientAPI/getGroupList",
						m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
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
			if (m_bIsFailed) {
				shortToast(mContext,
						getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);

					if (jsonParam.getString("result").equals("1")) {

						JSONArray jsonArr = (JSONArray) jsonParam.get("list");
						for (int i = 0; i < jsonArr.size(); i++) {
							JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);

							SearchItem item = new SearchItem();
							item.itemType = SEARCH_TYPE_QUN;
							item.Idx = MyUtil.getLongFromObj(jsMyItemObj.get("groupIdx"));
							item.Name = MyUtil.getStringFromObj(jsMyItemObj.get("groupName"));
							item.NameComment = MyUtil.getStrFromObj(jsMyItemObj
									.get("friendComment"));
							
							arrSearchItems.add(item);
						}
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

				sortArrayByPinyin(arrSearchItems);

				performFilter(etKeyword.getText().toString().trim());
				setAdapter();
			}
		}
	}
	/**
	 * Posts platformId=42 and reads the "friendList" array into SEARCH_TYPE_TUANDUI_YONGHU items;
	 * NameComment stays "", so only Name is searched.
	 */
	private class TaskGetTuanDuiInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";

		public TaskGetTuanDuiInfo(boolean bShow) {
			super();
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow) {
				showWaitingView();
			}
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken",
					myglobal.user.getUserToken()));

			m_paramList.add(new BasicNameValuePair("installId",
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("platformId","42"));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext,
						"https://api.chat-service.example/YAChatManage/clientAPI/getFriendList",
						m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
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
			if (m_bIsFailed) {
				shortToast(mContext,
						getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);

					if (jsonParam.getString("result").equals("1")) {

						// Not null-checked, so a reply without "friendList" throws and shows the
						// server-error toast.
						JSONArray jsonArr = (JSONArray) jsonParam.get("friendList");
						for (int i = 0; i < jsonArr.size(); i++) {
							JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);

							SearchItem item = new SearchItem();
							item.itemType = SEARCH_TYPE_TUANDUI_YONGHU;
							item.Idx = MyUtil.getLongFromObj(jsMyItemObj.get("userIdx"));
							item.Name = MyUtil.getStringFromObj(jsMyItemObj.get("userName"));
							
							arrSearchItems.add(item);
						}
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

				sortArrayByPinyin(arrSearchItems);

				performFilter(etKeyword.getText().toString().trim());
				setAdapter();
			}
		}
	}
	/**
	 * Reads "contactList" into SEARCH_TYPE_TUANDUI_QUN items keyed by groupIdx.
	 */
	private class TaskGetTuanDuiQunInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";

		public TaskGetTuanDuiQunInfo(boolean bShow) {
			super();
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow) {
				showWaitingView();
			}
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken",
					myglobal.user.getUserToken()));

			m_paramList.add(new BasicNameValuePair("installId",
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext,
						"https://api.chat-service.example/YAChatManage/clientAPI/getGroupContactList",
						m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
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
			if (m_bIsFailed) {
				shortToast(mContext,
						getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);

					if (jsonParam.getString("result").equals("1")) {

						JSONArray jsonArr = (JSONArray) jsonParam.get("contactList");
						// A missing contactList adds no items instead of raising the server-error
						// toast.
						if(jsonArr != null){
							for (int i = 0; i < jsonArr.size(); i++) {
								JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);

								SearchItem item = new SearchItem();
								item.itemType = SEARCH_TYPE_TUANDUI_QUN;
								item.Idx = MyUtil.getLongFromObj(jsMyItemObj.get("groupIdx"));
								item.Name = MyUtil.getStringFromObj(jsMyItemObj.get("groupName"));

								arrSearchItems.add(item);
							}
						}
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

				sortArrayByPinyin(arrSearchItems);

				performFilter(etKeyword.getText().toString().trim());
				setAdapter();
			}
		}
	}	
	// ========================================================================
	private void setAdapter() {
		// The adapter is created once and bound to the list; later calls only notify it, because
		// it reads arrFilteredMemberItems directly.
		if (adapter == null) {
			// 成员一覧リスト生成
			adapter = new ListAdapter(this);
			lvList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the filtered list from scratch. An empty or blank keyword leaves it empty, so
	 * nothing is listed until the user types. Otherwise an entry is kept when its Name or
	 * NameComment contains the keyword. For example, with key "ab", Name "cabd" matches, and so
	 * does Name "x" with NameComment "abc".
	 */
	void performFilter(CharSequence s) {
		arrFilteredMemberItems.clear();
		key = s.toString().trim();
		if (MyUtil.isEmpty(key)) {

		} else {

			for (int i = 0; i < arrSearchItems.size(); i++) {
				if (key.length() == 0) {
					arrFilteredMemberItems.add(arrSearchItems.get(i));
				} else if (arrSearchItems.get(i).Name.contains(key)) {
					arrFilteredMemberItems.add(arrSearchItems.get(i));
				} else if (arrSearchItems.get(i).NameComment.contains(key)) {
					arrFilteredMemberItems.add(arrSearchItems.get(i));
				}	
			}
		}

		// Results hide the "not found" text and show the list; no results show that text only when
		// a keyword was typed, so a blank box shows neither.
		if (arrFilteredMemberItems.size() != 0) {
			tvNotExist.setVisibility(View.GONE);
			lvList.setVisibility(View.VISIBLE);
		} else {
			if (!MyUtil.isEmpty(key)) {
				tvNotExist.setVisibility(View.VISIBLE);
			} else {
				tvNotExist.setVisibility(View.GONE);
			}
			lvList.setVisibility(View.GONE);
		}
		// Refreshes the adapter so the list redraws with the new filtered contents.
		setAdapter();
	}

	/**
	 * Sorts in place by Name with the default-locale Collator. Rows display NameComment when it is
	 * valid, so the visible order can differ from the displayed text.
	 */
	void sortArrayByPinyin(ArrayList<SearchItem> arrItems) {

		// 按名称排序（Collator）
		Comparator<SearchItem> myComparator = new Comparator<SearchItem>() {
			// A new Collator is taken on each sort, so it follows the current default locale.
			private final Collator collator = Collator.getInstance();

			public int compare(SearchItem object1, SearchItem object2) {
				return collator.compare(object1.Name, object2.Name);
			}
		};
		Collections.sort(arrItems, myComparator);
	}

	// ========================================================================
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

	// ========================================================================
	public class ListAdapter extends BaseAdapter {
		private Context mContext;

		public ListAdapter(Context context) {
			super();
			mContext = context;
		}

		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			View v = convertView;
			ViewHolder holder;

			// For a position outside the filtered list the recycled view is returned as is, which
			// may be null.
			if (position < arrFilteredMemberItems.size()) {
				// A fresh row is inflated and its holder stored as the tag; a recycled row gets
				// its holder back from the tag.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_contacts, null);

					holder = new ViewHolder();

					holder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
					holder.loAlpha = (LinearLayout) v.findViewById(R.id.loAlpha);
					holder.tvAlpha = (TextView) v.findViewById(R.id.tvAlpha);
					holder.ivSelected = (ImageView) v.findViewById(R.id.ivSelected);
					holder.tvName = (TextView) v.findViewById(R.id.tvName);
					holder.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
					holder.tvParent = (TextView) v.findViewById(R.id.tvParent);
					holder.tvNew = (TextView) v.findViewById(R.id.tvNew);

					v.setTag(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}

				SearchItem item = arrFilteredMemberItems.get(position);

				if (item != null) {
					// Every optional widget is hidden on every bind, so a recycled row never keeps
					// state from another row.
					holder.ivSelected.setVisibility(View.GONE);

					// The friend comment is preferred over the name when MyUtil.isValid accepts
					// it.
					holder.tvName.setText(MyUtil.isValid(item.NameComment) ? item.NameComment : item.Name);

					holder.tvParent.setVisibility(View.GONE);
					holder.tvNew.setVisibility(View.GONE);

					// The portrait URL is built from Idx with the member icon dimension as width
					// and height, and loaded into the round icon.
					showImageByLoader(MyHttpConnection.getPortraitURL(item.Idx, 0, true, (int)(getResources()
							.getDimension(R.dimen.memberIconSize)), (int)(getResources()
							.getDimension(R.dimen.memberIconSize))), holder.ivItemIcon, optionsPortrait, 0);

					holder.ivLevel.setVisibility(View.GONE);
					holder.loAlpha.setVisibility(View.GONE);
				}
			}

			return v;
		}

		public int getCount() {
			return arrFilteredMemberItems.size();
		}

		public Object getItem(int position) {
			return arrFilteredMemberItems.get(position);
		}

		public long getItemId(int position) {
			// The row id is the position in the filtered list, not the entry's Idx.
			return position;
		}
	}

	// ========================================================================
	private class SearchItem {
		/**
		 * A new item starts untyped, with Idx 0 and empty strings, so contains() on Name and
		 * NameComment does not see null unless a parser helper returns null.
		 */
		int itemType = SEARCH_TYPE_UNKNOW;
		long Idx = 0;
		String Name = "";
		String NameComment = "";
	}
	// ========================================================================
	
	@Override
	public void onClick(View v) {
		// Bound to tvCancel in initView; cancel simply closes the screen.
		switch (v.getId()) {
		case R.id.tvCancel:
			finish();
			break;

		default:
			break;
		}
	}

}
