/*
 * Shows the users on one of three kinds of block list, picked by an int extra, and lets the user
 * take them off it by swiping a row. onCreate reads the list type, wires the search box and swipe
 * menu, then starts TaskGetInfo. That task posts the user token and install id to the endpoint for
 * the type and fills both arrAllList, the full result, and arrList, the subset the adapter shows.
 * Typing in the search box rebuilds arrList from arrAllList. Tapping a row's swipe button runs
 * TaskSetValue for that user, and on success drops the entry from both lists.
 */
package com.elvorio.wsy.wode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.swipemenulistview.SwipeMenu;
import cn.swu.swipemenulistview.SwipeMenuCreator;
import cn.swu.swipemenulistview.SwipeMenuItem;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.widget.CustEditTextWithDelete;

public class WodeBlackFriendActivity extends MyBaseActivity2 {
	/**
	 * Values read from the "IT_KEY_FROME_TYPE" extra; each one selects a list endpoint in
	 * TaskGetInfo, plus an update endpoint and flag name in TaskSetValue.
	 */
	public final static int FROM_TYPE_HAOYOU = 0;
	public final static int FROM_TYPE_TUANDUI = 1;
	public final static int FROM_TYPE_PENGYOUQUAN = 2;

	private PullToRefreshSwipeMenuListView lvList;
	private ListAdapter listAdapter;
	private RelativeLayout reSearchFrame;
	private RelativeLayout reSearchCapsule;
	private CustEditTextWithDelete etKeyword;
	/**
	 * arrList backs the adapter and holds the same friendInfo objects as arrAllList, so a removal
	 * has to be applied to both lists.
	 */
	private ArrayList<friendInfo> arrList = new ArrayList<friendInfo>();
	private ArrayList<friendInfo> arrAllList = new ArrayList<friendInfo>();
	private Handler mHandler = new Handler();
	private int m_nFromeType = 0;
	/**
	 * Position in arrList of the row whose removal is pending; TaskSetValue.onPostExecute reads it
	 * again as an index into arrList once the response arrives.
	 */
	private int m_nSelPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_black_friend);
		// If the extra is absent, the activity falls back to FROM_TYPE_HAOYOU.
		m_nFromeType = getIntent().getIntExtra(
				"IT_KEY_FROME_TYPE", FROM_TYPE_HAOYOU);
		initView();
		initListViewListener();
		new TaskGetInfo(true).execute();
	}

	@Override
	protected void onPause() {
		Utils.hideKeyboard(mContext, etKeyword);
		super.onPause();
	}

	private void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_yipinbi_haoyou);

		etKeyword = (CustEditTextWithDelete) findViewById(R.id.etKeyword);
		etKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etKeyword
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// A search action with non-empty trimmed text filters the list; an empty
						// box copies the whole of arrAllList back. Returning false leaves the
						// event unconsumed.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							if (etKeyword.getText().toString().trim().length() > 0) {
								performFilter(etKeyword.getText().toString()
										.trim());
							} else {
								arrList.clear();
								arrList.addAll(arrAllList);
								listAdapter.notifyDataSetChanged();
							}
						}
						return false;
					}
				});
		etKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean bFocus) {
				// Gaining focus expands the search frame; losing it collapses the frame only when
				// the box is empty (see setSearchFrameVisible).
				if (bFocus) {
					setSearchFrameVisible(true);
				} else {
					setSearchFrameVisible(false);
				}
			}
		});
		etKeyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters on every text change; an empty key matches every name because
				// indexOf("") is 0, so clearing the box restores the full list.
				performFilter(etKeyword.getText().toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		reSearchFrame = (RelativeLayout) findViewById(R.id.reSearchFrame);
		reSearchCapsule = (RelativeLayout) findViewById(R.id.reSearchCapsule);
		// A touch on the collapsed capsule expands the frame right away. After 500 ms it focuses
		// the edit box and requests the soft keyboard. Returning false does not consume the touch.
		reSearchCapsule.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				setSearchFrameVisible(true);
				mHandler.postDelayed(new Runnable() {
					public void run() {
						etKeyword.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(etKeyword,
								InputMethodManager.SHOW_IMPLICIT);
					}
				}, 500);
				return false;
			}
		});
		lvList = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvList);

		// The progress overlay is raised above the list and starts hidden; the tasks toggle it
		// through showWaitingView and hideWaitingView.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	void initListViewListener() {
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create different menus depending on the view type
				switch (menu.getViewType()) {
				// The adapter does not override getItemViewType, and BaseAdapter returns 0 by
				// default, so every row gets the delete menu.
				case 0:
					createMenu(menu);
					break;
				default:
					break;

				}
			}

		};
		// set creator
		lvList.setMenuCreator(creator);

		// step 2. listener item click event
		lvList.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu,
					final int index) {
				switch (index) {
				// Index 0 is the single item added by createMenu. The bounds check skips positions
				// that fall outside arrList as it is now.
				case 0:
					if (position < arrList.size()) {
						m_nSelPos = position;
						new TaskSetValue(arrList.get(position).userIdx)
								.execute();
					}
					break;

				default:
					break;
				}
			}
		});

		// disable pull to refresh and load more
		lvList.setPullRefreshEnable(false);
		lvList.setPullLoadEnable(false);
		setAdapter();
	}

	/**
	 * Builds one red button, 95 dp wide, with the label_yichu title, which triggers removal in the
	 * click listener.
	 */
	private void createMenu(SwipeMenu menu) {
		SwipeMenuItem deleteItem = new SwipeMenuItem(
				getApplicationContext());
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
				0x3F, 0x25)));
		deleteItem.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		deleteItem.setTitle(getString(R.string.label_yichu));
		deleteItem.setTitleSize(15);
		deleteItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(deleteItem);
	}

	/**
	 * true always expands the frame. false collapses it only when the trimmed text is empty, so an
	 * active query stays visible.
	 */
	private void setSearchFrameVisible(boolean bFlag) {
		if (bFlag) {
			reSearchCapsule.setVisibility(View.GONE);
			reSearchFrame
					.setVisibility(View.VISIBLE);
		} else if (etKeyword.getText().toString().trim().length() <= 0) {
			reSearchCapsule.setVisibility(View.VISIBLE);
			reSearchFrame
					.setVisibility(View.GONE);
		}

	}

	/**
	 * Case-sensitive substring match on userName, keeping arrAllList order. For example, names
	 * [Anna, Bob, Hanna] with key "nna" give [Anna, Hanna], while key "ANN" gives an empty list.
	 */
	private void performFilter(String strKey) {
		arrList.clear();
		for (int i = 0; i < arrAllList.size(); i++) {
			if (arrAllList.get(i).userName.indexOf(strKey) >= 0) {
				arrList.add(arrAllList.get(i));
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * The first call creates and attaches the adapter; later calls only notify it, since it reads
	 * arrList directly.
	 */
	private void setAdapter() {
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			lvList.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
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

	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return arrList.size();
		}

		/**
		 * Always null; getView reads arrList by position instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// Inflates a row and caches its views in a ViewHolder tag only when no recycled view
			// is supplied.
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.list_item_black_friend, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				holder.ivPhoto = (ImageView) convertView
						.findViewById(R.id.ivPhoto);
				holder.btnOut = (Button) convertView.findViewById(R.id.btnOut);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			friendInfo info = arrList.get(position);
			holder.tvName.setText(info.userName);
			showImageByLoader(UtilsMe.getUserImg(info.userIdx, false),
					holder.ivPhoto, optionsPortrait, 0);
			// The row's own button is always hidden; removal goes through the swipe menu.
			holder.btnOut.setVisibility(View.GONE);
			return convertView;
		}
	}

	class ViewHolder {
		TextView tvName;
		ImageView ivPhoto;
		Button btnOut;
	}

	public class friendInfo {
		public long userIdx = 0;
		public String userName = "";

		/**
		 * Reads one element of the server's "list" array; a parse exception here is caught in
		 * TaskGetInfo.onPostExecute and shown as a server error.
		 */
		friendInfo(JSONObject obj) {
			userIdx = obj.getLong("userIdx");
			userName = obj.getString("userName");
		}
	}

	/**
	 * Loads the block list for m_nFromeType and replaces both lists with the result.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		boolean m_bIsFailed = false;
		String m_strRep = "";
		/**
		 * When false, the request runs without the progress overlay.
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
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user
					.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil
					.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A type outside the three constants sends no request, and m_strRep stays at its
				// initial value.
				if (m_nFromeType == FROM_TYPE_HAOYOU) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app.example:80/YAChatManage/clientAPI/getMsgFriendBlackList",
									m_paramList);
				} else if (m_nFromeType == FROM_TYPE_TUANDUI) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app.example:80/YAChatManage/clientAPI/getFriendBlockList",
									m_paramList);
				} else if (m_nFromeType == FROM_TYPE_PENGYOUQUAN) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app.example:80/YAChatManage/clientAPI/getMyActionBlackList",
									m_paramList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception during the request is reported as a network error in
				// onPostExecute, which then leaves the lists untouched.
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
				shortToast(
						mContext,
						getResources().getString(
								R.string.result_error_network));
				return;
			} else {
				// Both lists are emptied before parsing, so a parse error or a non-"1" result
				// leaves an empty list on screen once setAdapter runs.
				arrList.clear();
				arrAllList.clear();
				try {
					JSONObject jsonParam = (JSONObject) JSONObject
							.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						JSONArray jsList = jsonParam.getJSONArray("list");
						arrList.clear();
						arrAllList.clear();
						// Each parsed entry is one object shared by both lists; the shared
						// reference is what lets TaskSetValue match on userIdx.
						for (int i = 0; i < jsList.size(); i++) {
							friendInfo tmp = new friendInfo(
									(JSONObject) jsList.get(i));
							arrList.add(tmp);
							arrAllList.add(tmp);
						}
					} else if (jsonParam.getString("result").equals("-1")) { // 파라메터 비정상
						// Result "-1" only shows a parameter-error toast.
						shortToast(
								mContext,
								getResources()
										.getString(R.string.result_error_param));
					} else {
						// Any result code other than "1" or "-1" is passed to Utils.logout.
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(
							mContext,
							getResources().getString(
									R.string.result_error_server));
					e.printStackTrace();
				}
				// Reached on every non-network outcome, including errors, so the list view always
				// refreshes after a response.
				setAdapter();
			}
		}
	}

	/**
	 * Sends the "remove from list" request for one user (m_lIdx) to the endpoint matching
	 * m_nFromeType.
	 */
	private class TaskSetValue extends AsyncTask<Void, Void, Void> {
		boolean m_bIsFailed = false;
		String m_strRep = "";
		List<NameValuePair> m_paramList;
		long m_lIdx = 0;

		public TaskSetValue(long IDX) {
			m_lIdx = IDX;
		}

		@Override
		protected void onPreExecute() {
			showWaitingView();
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user
					.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil
					.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lIdx));
			// Each list type has its own flag parameter name, and every one is sent as "0".
			if (m_nFromeType == FROM_TYPE_HAOYOU) {
				m_paramList.add(new BasicNameValuePair("isBlack", "0"));
			} else if (m_nFromeType == FROM_TYPE_TUANDUI) {
				m_paramList.add(new BasicNameValuePair("state", "0"));
			} else if (m_nFromeType == FROM_TYPE_PENGYOUQUAN) {
				m_paramList.add(new BasicNameValuePair("isShowMe", "0"));
			}

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (m_nFromeType == FROM_TYPE_HAOYOU) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app.example:80/YAChatManage/clientAPI/setMsgFriendBlack",
									m_paramList);
				} else if (m_nFromeType == FROM_TYPE_TUANDUI) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app.example:80/YAChatManage/clientAPI/setBlockFriend",
									m_paramList);
				} else if (m_nFromeType == FROM_TYPE_PENGYOUQUAN) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app.example:80/YAChatManage/clientAPI/setShowMeAction",
									m_paramList);
				}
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
			if (m_bIsFailed) {
				shortToast(
						mContext,
						getResources().getString(
								R.string.result_error_network));

			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject
							.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						// The entry is looked up in arrAllList by userIdx because positions differ
						// while filtered. With [Anna, Bob, Hanna] filtered to [Anna, Hanna],
						// removing position 1 finds Hanna at index 2 of arrAllList, removes that
						// first match, then removes index 1 from arrList.
						friendInfo info = arrList.get(m_nSelPos);
						for (int i = 0; i < arrAllList.size(); i++) {
							if (arrAllList.get(i).userIdx == info.userIdx) {
								arrAllList.remove(i);
								break;
							}
						}
						// This is remove(int), so it deletes by position rather than by value.
						arrList.remove(m_nSelPos);
						setAdapter();
					} else if (jsonParam.getString("result").equals("-1")) { // 파라메터
																				// 비정상
						shortToast(
								mContext,
								getResources()
										.getString(R.string.result_error_param));
					} else {
						// Any result code other than "1" or "-1" is passed to Utils.logout, as in
						// TaskGetInfo.
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					// A response that fails to parse or lacks "result" shows a server-error toast,
					// and both lists stay as they were.
					shortToast(
							mContext,
							getResources().getString(
									R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
}
