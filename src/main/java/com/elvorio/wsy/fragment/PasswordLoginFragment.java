/*
 * Runs a phone-and-password login screen with a list of remembered accounts. Credentials go to the
 * server through `MyHttpConnection`, and the reply comes back to `handler` as message type 1. When
 * the device cannot connect, or the server reports a network error, login falls back to a check
 * against the local database in `gotoDBLogin`. Either path that succeeds stores the user in the
 * activity's shared `myglobal.user` and starts `TaskGetTabInfo`, which caches tab menu data and
 * then opens `MainActivity`. `ifInput` and `firstPassword` together decide whether the typed text
 * or the stored password is sent.
 */
package com.elvorio.wsy.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MainActivity;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UIBaseActivity;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.findPassActivity;
import com.elvorio.wsy.items.UserItem;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MD5Util;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class PasswordLoginFragment extends Fragment implements View.OnClickListener, TextWatcher {
	private View thisFragmentView;
	private UIBaseActivity thisActivity;
	
	EditText etUser;
	EditText etPass;
	RoundedImageView iv_photo;
	MyBroadcastReceiver myReceiver;
	ImageView ivCheck;
	ImageView ivAccountLog;
	/**
	 * Starts true to match the checked icon set in `initView`; when false, the saved password is
	 * cleared after a successful login.
	 */
	boolean save_flag = true;
	private ImageView clearImageView;
	private Button loginButton;
	/**
	 * The password value stored on the global user, sent unchanged when the user has not edited
	 * the password field.
	 */
	private String firstPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		thisFragmentView = inflater.inflate(R.layout.fragment_password_login, container, false);
		return thisFragmentView;
	}

	@Override
	public void onDestroy() {
		if (myReceiver != null) {
			if (myReceiver != null)
				LocalBroadcastManager.getInstance(thisActivity).unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}

	/**
	 * `initView` must run first, because it sets `thisActivity`, which `initReceiver` needs, and
	 * `lvList`, which `initData` needs.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initReceiver();
		initData();
	}
	
	private void initView() {
		thisActivity = (UIBaseActivity) getActivity();

		clearImageView = (ImageView) thisFragmentView.findViewById(R.id.passwrod_ivItemDelete);
		clearImageView.setOnClickListener(this);
		tvForgetPass = (TextView) thisFragmentView.findViewById(R.id.tvForgetPass);
		tvForgetPass.setOnClickListener(this);
		((TextView) thisFragmentView.findViewById(R.id.tvSaveAccount)).setOnClickListener(this);
		loginButton = (Button) thisFragmentView.findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(this);
		ivCheck = (ImageView) thisFragmentView.findViewById(R.id.ivCheck);
		ivCheck.setOnClickListener(this);
		iv_photo = (RoundedImageView) thisFragmentView.findViewById(R.id.iv_photo);
		
		etUser = (EditText) thisFragmentView.findViewById(R.id.etPhone);
		etPass = (EditText) thisFragmentView.findViewById(R.id.etPass);
		ivCheck.setImageResource(R.drawable.icon_check3_on);
		etUser.setText(((UIBaseActivity) thisActivity).myglobal.user.getUserPhone());
		// When a saved password exists, the field is filled with a fixed dummy text rather than
		// the real value, which only serves to show the clear icon and pass the non-empty check.
		if (!MyUtil.isEmpty(((UIBaseActivity) thisActivity).myglobal.user.getUserPassword())) {
			etPass.setText("';1,./");
		}
		if (etPass.getText().toString().length() > 0) {
			clearImageView.setVisibility(View.VISIBLE);
		} else {
			clearImageView.setVisibility(View.GONE);
		}
		firstPassword = ((UIBaseActivity) thisActivity).myglobal.user.getUserPassword();
		// The listener is attached only after the field is prefilled, so that prefill does not set
		// `ifInput` and the stored password is still used.
		etPass.addTextChangedListener(this);
		
		// Hidden at start and brought to front so that, once shown during a request, it covers the
		// rest of the form.
		waitingBox = (RelativeLayout) thisFragmentView.findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		ivAccountLog = (ImageView) thisFragmentView.findViewById(R.id.ivAccountLog);
		ivAccountLog.setOnClickListener(this);
		lvList = (ListView) thisFragmentView.findViewById(R.id.lvList);
		thisFragmentView.findViewById(R.id.llMainArea).setOnClickListener(this);
	}

	void initReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.wsy.action.LoginSuccess");
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(thisActivity).registerReceiver(myReceiver, myIntentFilter);
	}

	void initData() {
		// A null result from the database is replaced by an empty list, so later `size()` calls
		// and the adapter never see null.
		arrUsers = DBUtil.readUserList(thisActivity);
		if (arrUsers == null) {
			arrUsers = new ArrayList<UserItem>();
		}
		
		adapter = new MyListAdapter(thisActivity);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a remembered account logs in straight away with that account's stored
				// password instead of waiting for the login button.
				if (position < arrUsers.size()) {
					UserItem item = arrUsers.get(position);
					etUser.setText(item.getUserPhone());
					if (MyUtil.canConnect(thisActivity, false)) {
						MyHttpConnection con = new MyHttpConnection();
						RequestParams params = new RequestParams();
						params.put("phone", item.getUserPhone());
						params.put("pass", item.getUserPassword());
						params.put("installId", MyUtil.readSecurePrefer(thisActivity, "wsy_getui_cid"));
						params.put("platformId", "42");
						con.post(thisActivity, 1, params, handler);
						// Disabled until `handler` handles the type 1 reply, which re-enables it
						// on every outcome.
						loginButton.setEnabled(false);
						if (waitingBox != null) {
							waitingBox.setVisibility(View.VISIBLE);
						}
					} else {
						// Setting the text fires `onTextChanged` and sets `ifInput` to true, so
						// `ifInput` is reset to false afterwards to make `gotoDBLogin` use
						// `firstPassword`.
						etPass.setText("';1,./");
						firstPassword = item.getUserPassword();
						ifInput = false;
						gotoDBLogin();
					}
					
					showAccountLog = false;
					ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
					lvList.setVisibility(View.GONE);
				}
			}
		});
		
		// Each row is given 55dp, capped at the screen height minus 107dp minus 20px. For example,
		// 3 accounts at density 2 give 330px, below a cap of 1280−214−20=1046 on a 1280px-high
		// screen.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lvList.getLayoutParams();
		if (lp != null) {
			lp.width = ((UIBaseActivity) thisActivity).myglobal.SCR_WIDTH;
			int contentHeight = MyUtil.convertDipToPixels(thisActivity, 55) * arrUsers.size();
			int maxHeight = ((UIBaseActivity) thisActivity).myglobal.SCR_HEIGHT - MyUtil.convertDipToPixels(thisActivity, 107) - 20;
			if (contentHeight > maxHeight) {
				contentHeight = maxHeight;
			}
			lp.height = contentHeight;
			lvList.setLayoutParams(lp);
		}
	}

	public RelativeLayout waitingBox = null;

	/**
	 * Receives `MyHttpConnection` replies on the main thread. The type, state and content are read
	 * from the message bundle, and `state` is then overwritten by the parse result unless it was
	 * already 1.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			// The reply can arrive after the fragment has been detached; returning early avoids
			// touching views or the activity then.
			if (thisActivity == null || !isAdded()) {
				return;
			}
			JSONObject jsContentObj = null;
			// state: 0 成功, 1 网络错误, 2 内容解析错误
			if (state == 1) {
			} else {
				try {
					jsContentObj = JSON.parseObject(response);
					// Any text that parses to a JSON object counts as success here; a null parse
					// or any exception counts as a content error.
					if (jsContentObj != null) {
						state = 0;
					} else {
						state = 2;
					}
				} catch (Exception e) {
					state = 2;
				}
			}
			switch (type) {
			case 1: // 登录
				loginButton.setEnabled(true);
				thisActivity.setThread_flag(false);

				if (waitingBox != null) {
					waitingBox.setVisibility(View.GONE);
				}
				
				if (state == 1) {
					Toast.makeText(thisActivity, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					// A network failure falls back to the local database check. A content error
					// only shows a toast and leaves the user on the form.
					gotoDBLogin();
				} else if (state == 2) {
					Toast.makeText(thisActivity, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					String result = jsContentObj.getString("result");
					// Only a "result" of exactly "1" counts as success; anything else, including a
					// missing field, shows the server's "msg" and stops.
					if (result == null || !result.equals("1")) {
						String message = jsContentObj.getString("msg");
						Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
						return;
					}

					((UIBaseActivity) thisActivity).myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
					((UIBaseActivity) thisActivity).myglobal.pingtaiNewCount = UtilsMe.getPinTaiMsgCount(thisActivity, ((UIBaseActivity) thisActivity).myglobal.user.getUserIdx());
					((UIBaseActivity) thisActivity).myglobal.user.setUserPassword(MyUtil.getStringFromObj(jsContentObj.getJSONObject("userInfo").get("userPass")));
					MyUtil.saveUserInfo(thisActivity);
					// Runs after `saveUserInfo`, so the rest of the user info stays saved while
					// the password is dropped.
					if (!save_flag)
						MyUtil.clearUserPassword(thisActivity);
					// `save_flag` is passed so the remembered-accounts table follows the same
					// choice.
					DBUtil.updateUser(thisActivity, ((UIBaseActivity) thisActivity).myglobal.user, save_flag);
					UtilsMe.setIsLogin(thisActivity, true);
					
					Utils.hideKeyboard(thisActivity, etUser);
					Utils.hideKeyboard(thisActivity, etPass);
					// Stored as the inverse of "isRemindMaterialMessage": reminders on means
					// not-disturb off.
					MyUtil.putBooleanPreferences(thisActivity, "notDisturbMode", jsContentObj.getJSONObject("userInfo").getBoolean("isRemindMaterialMessage") ? false : true); // 免打扰模式

					new TaskGetTabInfo().execute();
				}
				break;
			}
		}
	};

	ArrayList<UserItem> arrUsers;
	MyListAdapter adapter = null;
	ListView lvList = null;
	boolean showAccountLog = false;
	TextView tvForgetPass;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivAccountLog:
			// With no remembered accounts, the dropdown toggle does nothing.
			if (arrUsers.size() == 0) {
				break;
			}
			showAccountLog = !showAccountLog;
			if (showAccountLog) {
				ivAccountLog.setImageResource(R.drawable.icon_arrow_up);
				lvList.setVisibility(View.VISIBLE);
			} else {
				ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
				lvList.setVisibility(View.GONE);
			}
			break;
		case R.id.llMainArea:
			showAccountLog = false;
			ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
			lvList.setVisibility(View.GONE);
			break;
		case R.id.btnLogin:
			// The checks run in order (phone empty, phone format, password empty), and only the
			// first failure is reported.
			if (MyUtil.isEmpty(etUser.getText().toString())) {
				Toast.makeText(thisActivity, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
				break;
			}
			if (!MyUtil.isMobile(etUser.getText().toString())) {
				Toast.makeText(thisActivity, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
				break;
			}
			if (MyUtil.isEmpty(etPass.getText().toString())) {
				Toast.makeText(thisActivity, getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT).show();
				break;
			}
			
			InputMethodManager imm = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(thisActivity.getCurrentFocus().getWindowToken(), 0);
			loginButton.setEnabled(false);
			if (MyUtil.canConnect(thisActivity, false)) {
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("phone", etUser.getText().toString());
				// The typed text is sent as `MD5LC` of the text, while `firstPassword` is sent as
				// stored.
				if(ifInput){
					params.put("pass", MD5Util.MD5LC(etPass.getText().toString())); // 用户输入过密码时使用输入的密码，否则使用保存的密码
				}else {
					params.put("pass", firstPassword);
				}
				params.put("installId", MyUtil.readSecurePrefer(thisActivity, "wsy_getui_cid"));
				params.put("platformId", "42");
				con.post(thisActivity, 1, params, handler);
				if (waitingBox != null) {
					waitingBox.setVisibility(View.VISIBLE);
				}
			} else {
				// Offline, the button stays disabled unless `gotoDBLogin` finds no match.
				gotoDBLogin();
			}
			break;
		case R.id.ivCheck:
		case R.id.tvSaveAccount:
			// Both the checkbox icon and its label toggle the same flag.
			save_flag = !save_flag;
			if (save_flag) {
				ivCheck.setImageResource(R.drawable.icon_check3_on);
			} else {
				ivCheck.setImageResource(R.drawable.icon_check3_off);
			}
			break;
		case R.id.tvForgetPass:
			Intent it = new Intent(thisActivity, findPassActivity.class);
			it.putExtra("pwd", 1);
			startActivity(it);
			break;
		case R.id.passwrod_ivItemDelete:
			// Clearing the field also fires `onTextChanged`, which sets `ifInput` to true, so the
			// next login uses whatever is typed next.
			etPass.setText("");
			clearImageView.setVisibility(View.GONE);
			break;
		case R.id.btnBack:
			thisActivity.finish();
			break;
		default:
			break;
		}
	}

	void gotoDBLogin() {
		// Compares against the local database. It uses the raw typed text when the field was
		// edited, otherwise the stored password. On a miss, it only re-enables the login button,
		// with no message.
		UserItem userItem = DBUtil.getUserInfo(thisActivity, etUser.getText().toString(), ifInput ? etPass.getText().toString() : firstPassword);
		if (userItem != null) {
			((UIBaseActivity) thisActivity).myglobal.user = userItem;
			MyUtil.saveUserInfo(thisActivity);
			if (!save_flag)
				MyUtil.clearUserPassword(thisActivity);
			// `MyBroadcastReceiver` in this fragment listens for this action and finishes the host
			// activity.
			Intent theIntent = new Intent("com.elvorio.wsy.action.LoginSuccess");
			LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(theIntent);
			UtilsMe.setIsLogin(thisActivity, true);
			new TaskGetTabInfo().execute();
		} else {
			loginButton.setEnabled(true);
		}
	}

	void goMainActivity() {
		Intent it = new Intent(thisActivity, MainActivity.class);
		startActivity(it);
		// The host activity is given result 1 before it finishes, so its caller can tell that
		// login succeeded.
		thisActivity.setResult(1);
		thisActivity.finish();
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				// Any "LoginSuccess" broadcast, whether from `gotoDBLogin` or elsewhere, finishes
				// the host activity.
				if (intent.getAction().equals("com.elvorio.wsy.action.LoginSuccess")) {
					thisActivity.finish();
				}
			}
		}
	}

	public class MyListAdapter extends BaseAdapter {
		public MyListAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return arrUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return arrUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// For positions outside `arrUsers`, the recycled view is returned unchanged.
			if (position < arrUsers.size()) {
				View v = convertView;
				ViewHolder viewHolder;
				// Inflated rows keep their child views in a `ViewHolder` tag, so recycled rows
				// skip the `findViewById` lookups.
				if(v == null) {
					LayoutInflater vi = (LayoutInflater) thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.account_login_item, null);
					
					viewHolder = new ViewHolder();
					viewHolder.ivItemIcon = (RoundedImageView)v.findViewById(R.id.ivItemIcon);
					viewHolder.tvItemName = (TextView)v.findViewById(R.id.tvItemName);
					viewHolder.ivItemDelete = (ImageView) v.findViewById(R.id.ivItemDelete);
					v.setTag(viewHolder);
				}
				else
					viewHolder = (ViewHolder)v.getTag();
				
				UserItem item = arrUsers.get(position);
				if (item != null) {
					viewHolder.tvItemName.setText(item.getUserPhone());
					
					String url = MyHttpConnection.getPortraitURL(item.getUserIdx(), 0, true, (int) getResources().getDimension(R.dimen.memberIconSize), (int) getResources().getDimension(R.dimen.memberIconSize));
					thisActivity.showImageByLoader(url, viewHolder.ivItemIcon, thisActivity.optionsPortrait, 0);
					// The row's item is stored on the delete icon, so the click handler deletes
					// the account bound to this row even after the view has been recycled.
					viewHolder.ivItemDelete.setTag(item);
					viewHolder.ivItemDelete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final UserItem item = (UserItem) v.getTag();
							MyUtil.showQuestionView(thisActivity, getString(R.string.label_shanchu_zhanghao),
									getString(R.string.msg_ni_queding_shangchu_zhanghao) + item.getUserPhone() + "？",
									getString(R.string.label_shanchu), getString(R.string.label_quxiao),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											DBUtil.deleteUser(thisActivity, item);
											// The account is removed from the database and from
											// the in-memory list, then the adapter is refreshed so
											// the row disappears.
											arrUsers.remove(item);
											adapter.notifyDataSetChanged();
											// When the last account is removed, the list is hidden
											// and the arrow icon is replaced.
											if (arrUsers.size() == 0) {
												showAccountLog = false;
												ivAccountLog.setImageResource(R.drawable.icon_login_opt);
												lvList.setVisibility(View.GONE);
											}
										}
									}, null);
						}
					});
				}
				
				return v;
			}
			return convertView;
		}
	}

	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		TextView tvItemName = null;
		ImageView ivItemDelete = null;
	}
	
	private class TaskGetTabInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			// Parameters are built on the main thread before `doInBackground` sends them.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("platformId", "42"));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				m_strRep = Utils.postHttpSSL(thisActivity, "http://api.example:80/YAChatManage/clientAPI/getTabMenuInfo", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The cached tab info is cleared first, so a failed request or a reply whose "result"
			// is not "1" leaves an empty string rather than old data.
			UtilsMe.setTabInfoJObj(thisActivity, "");
			
			try {
				// An empty or unparsable reply makes `jsonParam` null or throws. Either way the
				// exception is caught here and only the empty cache remains.
				JSONObject jsonParam = JSON.parseObject(m_strRep);
				if(jsonParam.getString("result").equals("1")) {
					JSONObject jObj = (JSONObject)jsonParam.get("menuInfo");
					UtilsMe.setTabInfoJObj(thisActivity, jObj.toString());
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			// `MainActivity` is opened only while the fragment is still attached, whatever the
			// fetch outcome.
			if (isAdded()) goMainActivity();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * Becomes true on any change to the password field after the listener is attached; it selects
	 * the typed text over `firstPassword` at login.
	 */
	boolean ifInput = false;
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		ifInput = true;
		// `count` is the number of characters inserted by this change, so a pure deletion hides
		// the clear icon and any insertion shows it.
		if(count == 0) {
			clearImageView.setVisibility(View.GONE);
		}else {
			clearImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
