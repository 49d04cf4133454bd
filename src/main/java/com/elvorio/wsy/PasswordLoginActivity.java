/*
 * Runs a phone-and-password login screen that can also log in with an account saved on the device.
 * Logins go out through MyHttpConnection, and the reply arrives in handler. On a network failure,
 * or when there is no connection, the code checks the credentials against the local database with
 * gotoDBLogin instead. Either path that succeeds saves the user, marks the session as logged in
 * and starts TaskGetTabInfo, which stores the tab menu and then opens MainActivity. A local
 * LoginSuccess broadcast closes this screen, and so does a result of 1 from the SMS-login or
 * registration screens. The fields ifInput and firstPassword are shared by the text watcher, the
 * click handlers and both login paths, and they decide which password is sent.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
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
import com.elvorio.wsy.items.UserItem;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MD5Util;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class PasswordLoginActivity extends UIBaseActivity implements TextWatcher {

	private TextView msgLogin;
	private Button loginButton;
	/**
	 * The one TextWatcher (this class) is attached to both fields, so typing in either one goes
	 * through onTextChanged.
	 */
	EditText etUser,etPass;
	TextView tvForgetPass;
	private ImageView ifHidePasswordImageView,clearImageView,clearUserNameImageView;
    /**
     * Holds the stored password of the current or chosen saved user. It is sent as it is, without
     * hashing, while ifInput is false.
     */
    private String firstPassword;
	private boolean ifShow = false;
	boolean save_flag = true;
	boolean isFinish = false;

	ImageView ivAccountLog;
	RoundedImageView iv_photo;
	ArrayList<UserItem> arrUsers;
	MyListAdapter adapter = null;
	ListView lvList = null;
	boolean showAccountLog = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_login);
		init();
		initReceiver();
		initData();
	}

	@Override
	protected void onDestroy() {
		if (myReceiver!=null) {
			// 注销广播
			if (myReceiver != null) {
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
			}		
		}
		super.onDestroy();
	}

	/**
	 * Registered in initReceiver and unregistered in onDestroy, so the activity closes whenever
	 * any screen in the app broadcasts LoginSuccess.
	 */
	MyBroadcastReceiver myReceiver;

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			if (intent.getAction() == null) return;
			// gotoDBLogin sends this same action itself, so a local login also closes this
			// activity through this receiver.
			if (intent.getAction().equals("com.elvorio.wsy.action.LoginSuccess")) {
				finish();
			}
		}
	};

	@Override
	public void onBackPressed()	{
		// With call_type 1 and no MainActivity recorded in myglobal, opens MainActivity before
		// closing so the app still has a screen to show.
		if (getIntent().getIntExtra("call_type", 0)==1&&myglobal.mainActivity==null){
			Intent it = new Intent(this, MainActivity.class);
			startActivity(it);
		}
		finish();
	}

	private void init(){
		msgLogin = (TextView)findViewById(R.id.tv_msg_login);
		msgLogin.setOnClickListener(this);
		ifHidePasswordImageView = (ImageView)findViewById(R.id.passwrod_ifhide);
		ifHidePasswordImageView.setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		if (MyGlobal.HAVE_REGISTER) {
			findViewById(R.id.loOption).setOnClickListener(this);
			findViewById(R.id.loOption).setVisibility(View.VISIBLE);
			findViewById(R.id.ivIconRight).setVisibility(View.GONE);
			findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_zhuce));
		} else
			findViewById(R.id.loOption).setVisibility(View.INVISIBLE);

		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_denglu));

		clearImageView = (ImageView) findViewById(R.id.passwrod_ivItemDelete);
		clearImageView.setOnClickListener(this);
		clearUserNameImageView = (ImageView)findViewById(R.id.phone_ivItemDelete);
		clearUserNameImageView.setOnClickListener(this);
		tvForgetPass = (TextView)findViewById(R.id.tvForgetPass);
		tvForgetPass.setOnClickListener(this);
		loginButton = (Button)findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(this);
		iv_photo = (RoundedImageView)findViewById(R.id.iv_photo);
		etUser = (EditText) findViewById(R.id.etPhone);
		etUser.addTextChangedListener(this);
		etPass = (EditText) findViewById(R.id.etPass);

		// etUser already has its listener here, so setting the saved phone runs onTextChanged,
		// which shows or hides the phone clear icon. ifInput is still true at this point, so the
		// password is not cleared.
		etUser.setText(myglobal.user.getUserPhone());
		if (!MyUtil.isEmpty(myglobal.user.getUserPassword())) {
			// Fills the field with fixed text when a password is stored, and sets ifInput false so
			// a login sends firstPassword instead of this text.
			etPass.setText("';1,./");
			ifInput = false;
		}
		if(etPass.getText().toString().length()>0){
			clearImageView.setVisibility(View.VISIBLE);
		}else{
			clearImageView.setVisibility(View.GONE);
		}
		firstPassword = myglobal.user.getUserPassword();
		// The listener is added only after the fixed text is set. Adding it earlier would make
		// onTextChanged clear the field again right away.
		etPass.addTextChangedListener(this);

		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		ivAccountLog = (ImageView)findViewById(R.id.ivAccountLog);
		ivAccountLog.setOnClickListener(this);
		lvList = (ListView)findViewById(R.id.lvList);
		findViewById(R.id.llMainArea).setOnClickListener(this);
	}

	void initReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();    
		myIntentFilter.addAction("com.elvorio.wsy.action.LoginSuccess");
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver,  myIntentFilter);
	}

	void initData() {
		// The saved accounts feed the drop-down list. A null result becomes an empty list, so size
		// checks elsewhere never see null.
		arrUsers = DBUtil.readUserList(mContext);
		if (arrUsers == null)
			arrUsers = new ArrayList<UserItem>();

		adapter = new MyListAdapter(mContext);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// An online tap logs in straight away with the row's stored password, without
				// hashing it again. An offline tap fills the fields and falls back to the local
				// check.
				if (position < arrUsers.size()) {
					final UserItem item = arrUsers.get(position);
					etUser.setText(item.getUserPhone());

					if (MyUtil.canConnect(mContext, false)) {
						MyHttpConnection con = new MyHttpConnection();
						RequestParams params = new RequestParams();
						params.put("phone", item.getUserPhone());
						params.put("pass", item.getUserPassword());
						params.put("installId", MyUtil.readSecurePrefer(mContext,"wsy_getui_cid"));
						params.put("platformId", "42");
						con.post(mContext, 1, params, handler);
						loginButton.setEnabled(false);
						if (waitingBox != null) {
							waitingBox.setVisibility(View.VISIBLE);
							showWaitingView();
						}
					} else {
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

		// Gives each row 55dp of height, capped at the screen height minus 107dp+20px. For
		// example, at 2 pixels per dp on a 1280-pixel screen the cap is 1280-234=1046, so 3 users
		// get 330 and 12 users (1320) are cut to 1046.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lvList.getLayoutParams();
		if (lp != null) {
			lp.width = myglobal.SCR_WIDTH;
			int listHeight = MyUtil.convertDipToPixels(mContext, 55)*arrUsers.size();
			int subtract = MyUtil.convertDipToPixels(mContext, 107)+20;
			int maxHeight = myglobal.SCR_HEIGHT - subtract;
			if (listHeight > maxHeight ) 
				listHeight = maxHeight;
			lp.height = listHeight;
			lvList.setLayoutParams(lp);
			
		}
		
	}

	void gotoDBLogin() {
		// Uses the typed text while ifInput is true and the stored firstPassword otherwise. A null
		// result, meaning no local match, does nothing, with no message.
		UserItem userItem = DBUtil.getUserInfo(mContext, etUser.getText().toString(), ifInput ? etPass.getText().toString() : firstPassword);
		if (userItem != null) {
			myglobal.user = userItem;
			MyUtil.saveUserInfo(mContext);
			
			if (!save_flag) {
				MyUtil.clearUserPassword(mContext);
			}
			Intent theIntent = new Intent("com.elvorio.wsy.action.LoginSuccess");
    		LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
			
			UtilsMe.setIsLogin(mContext, true);
			// The task calls goMainActivity when it finishes, whatever its outcome.
			new TaskGetTabInfo().execute();
		}
	}

	void goMainActivity() {
		Intent it = new Intent(mContext, MainActivity.class);
		startActivity(it);
		// The result 1 lets a caller that started this screen for a result know that login
		// finished.
		setResult(1);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivAccountLog:
			// Does nothing while no accounts are saved, so an empty list is never shown.
			if (arrUsers.size() == 0) return;
			showAccountLog = !showAccountLog;
			if (showAccountLog) {
				ivAccountLog.setImageResource(R.drawable.icon_arrow_up);
				lvList.setVisibility(View.VISIBLE);
			} else {
				ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
				lvList.setVisibility(View.GONE);
			}
			break;
		// A tap anywhere on the main area closes the account drop-down.
		case R.id.llMainArea:
			showAccountLog = false;
			ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
			lvList.setVisibility(View.GONE); 
			break;
		case R.id.btnLogin:
			// Checks run in order: phone not empty, phone format, password not empty. The first
			// one that fails shows a toast and sends nothing.
			String phoneNumber = etUser.getText().toString();
			if(MyUtil.isEmpty(phoneNumber)) {
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
				break;
			}
			if (!MyUtil.isMobile(etUser.getText().toString()))
			{
				Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
				break;
			}

			if(MyUtil.isEmpty(etPass.getText().toString())) {
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT).show();
				break;
			}

				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);
				// The button stays disabled until handler gets the reply, which stops a second
				// login request being sent at the same time.
				loginButton.setEnabled(false);
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("phone", etUser.getText().toString());
				if (ifInput) {
					// Typed passwords are hashed with MD5Util.MD5LC before sending. The stored
					// firstPassword is sent as it is.
					params.put("pass", MD5Util.MD5LC(etPass.getText().toString()));
				}else {
					params.put("pass", firstPassword);
				}
				params.put("installId", MyUtil.readSecurePrefer(mContext,"wsy_getui_cid"));
				params.put("platformId", "42");
				con.post(mContext, 1, params, handler);
				if (waitingBox != null) {
					waitingBox.setVisibility(View.VISIBLE);
					showWaitingView();
				}
			break;
			case R.id.tvForgetPass:
				Intent it = new Intent(mContext, findPassActivity.class);
				it.putExtra("pwd", 1);
				startActivity(it);
				break;
		case R.id.phone_ivItemDelete:
			etUser.setText("");
            clearUserNameImageView.setVisibility(View.GONE);
			break;
		case R.id.passwrod_ivItemDelete:
			etPass.setText("");
			clearImageView.setVisibility(View.GONE);
			break;
		case R.id.passwrod_ifhide:
			// While the field holds the fixed text for a stored password, it is cleared before the
			// visibility is toggled. Clearing it also sets ifInput true through onTextChanged.
			boolean flag = !ifInput & etPass.getText().toString().length() > 0;
			if(flag){
				etPass.setText("");
			}
			if(ifShow){
				ifShow =false;
				//设置不可见
				etPass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ifHidePasswordImageView.setImageDrawable(getResources().getDrawable(R.drawable.eye_hide_password));

			}else{
				ifShow =true;
				// Showing the password uses the visible-password variation. Hiding it uses the
				// text class with the password variation.
				etPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				ifHidePasswordImageView.setImageDrawable(getResources().getDrawable(R.drawable.eye_show_password));
			}
			break;
		case R.id.tv_msg_login:
			// 跳转到短信验证登录页面
			Intent intent = new Intent(this, MsgLgoinActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.btnBack:
			if (getIntent().getIntExtra("call_type", 0)==1&&myglobal.mainActivity==null){
				Intent it1 = new Intent(this, MainActivity.class);
				startActivity(it1);
			}
			finish();
			break;
		case R.id.loOption:
			Intent intent1 = new Intent(this, registerActivity1.class);
			startActivityForResult(intent1, 2);
			break;
		}
	}



	/**
	 * A result of 1 from SMS login (request 1) or registration (request 2) means that flow
	 * finished, so this screen closes too. Any other result keeps it open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case 1:
				finish();
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (resultCode) {
			case 1:
				finish();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads arrUsers directly, so any change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	public class MyListAdapter extends BaseAdapter {
		@SuppressWarnings({ "unused", "deprecation" })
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

			// Positions beyond the list return convertView unchanged.
			if (position < arrUsers.size()) {
				View v = convertView;
				ViewHolder viewHolder;
				// A new row is inflated only when no recycled view is given. Recycled rows reuse
				// their ViewHolder from the view tag.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.account_login_item, null);
					viewHolder = new ViewHolder();

					viewHolder.ivItemIcon = (RoundedImageView)v.findViewById(R.id.ivItemIcon);
					viewHolder.tvItemName = (TextView) v.findViewById(R.id.tvItemName);
					viewHolder.ivItemDelete = (ImageView) v.findViewById(R.id.ivItemDelete);

					v.setTag(viewHolder);
				}
				else {
					viewHolder = (ViewHolder) v.getTag();
				}

				UserItem item = arrUsers.get(position);
				if (item != null) {
					viewHolder.tvItemName.setText(item.getUserPhone());
					String url = MyHttpConnection.getPortraitURL(item.getUserIdx(), 0, true, 
							(int)getResources().getDimension(R.dimen.memberIconSize), 
							(int)getResources().getDimension(R.dimen.memberIconSize));
					showImageByLoader(url, viewHolder.ivItemIcon, optionsPortrait, 0);
					
					// The item is stored on the delete icon, and the listener reads it back from
					// the tag. A recycled row therefore deletes the user it now shows.
					viewHolder.ivItemDelete.setTag(item);
					viewHolder.ivItemDelete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final UserItem item2 = (UserItem)v.getTag();
							MyUtil.showQuestionView(mContext, getString(R.string.label_shanchu_zhanghao), 
									getString(R.string.msg_ni_queding_shangchu_zhanghao) + item2.getUserPhone() + "？", 
									getString(R.string.label_shanchu), getString(R.string.label_quxiao),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,	int which) {
											// Removes the user from the database and from the
											// in-memory list. When none are left, the drop-down is
											// collapsed and the icon changes to icon_login_opt.
											DBUtil.deleteUser(mContext, item2);
											arrUsers.remove(item2);
											adapter.notifyDataSetChanged();
											if (arrUsers.size() == 0) {
												showAccountLog = false;
												ivAccountLog.setImageResource(R.drawable.icon_login_opt);
												lvList.setVisibility(View.GONE);
											}
										}
									},null);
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

	/**
	 * False only while the password field holds the fixed text that stands for firstPassword. Any
	 * edit to either field sets it true again.
	 */
	private boolean ifInput = true;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any change to either field drops the stored password. Editing the phone field therefore
		// also empties the fixed text shown in the password field.
		if (!ifInput){
			ifInput = true;
			etPass.setText("");
		}
		ifInput = true;
		if(etPass.length()==0){
			clearImageView.setVisibility(View.GONE);
		}else {
			clearImageView.setVisibility(View.VISIBLE);
		}
		if (etUser.length() == 0){
			clearUserNameImageView.setVisibility(View.GONE);
		} else {
			clearUserNameImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	// 请求标签菜单信息
	private class TaskGetTabInfo extends AsyncTask<Void, Void, Void> {
		boolean m_bIsFailed = false;
		String m_strRep = "";
		List<NameValuePair> m_paramList;

		@Override
		protected void onPreExecute() {
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("platformId", "42"));
			// Resets the failure flag so that each run starts clean.
			m_bIsFailed = false;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// On an exception, m_strRep stays empty and m_bIsFailed is set. onPostExecute does
				// not read that flag.
				m_strRep = Utils.postHttpSSL(mContext,"http://app.server.example:80/YAChatManage/clientAPI/getTabMenuInfo",m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clears the saved tab info first, so a failed request or a bad reply leaves it empty
			// rather than stale.
			UtilsMe.setTabInfoJObj(mContext,"");
			try {
				JSONObject jsonParam = JSON.parseObject(m_strRep);
				// Only result "1" stores menuInfo. Any parse error or missing key is caught and
				// only logged.
				if (jsonParam.getString("result").equals("1")) {
					JSONObject jObj = (JSONObject)jsonParam.get("menuInfo");
					UtilsMe.setTabInfoJObj(mContext,jObj.toString());

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			goMainActivity();
		}

	}

	public Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// The reply carries type, state and content in its data bundle. Type 1 is the request
			// type that both login posts pass to con.post.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;
			if (mContext==null) return;
			{
				// State 1 is kept as a network failure. Any other state is replaced by 0 when the
				// content parses to a JSON object, and by 2 when it does not or parsing throws.
				switch(state) {
					case 1:
						break;
					default:
						try{
							jsContentObj = JSON.parseObject(response);
							state = (jsContentObj != null) ? 0 : 2;
						} catch (Exception e) {
							state = 2;
						}
				}

				switch(type){
					case 1:
						loginButton.setEnabled(true);
						setThread_flag(false);
						if (waitingBox != null) {
							waitingBox.setVisibility(View.GONE);
						}

						if (state == 1) {
							Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
							// A network failure falls back to the local database check with the
							// same fields.
							gotoDBLogin();
						}
						else if (state == 2) {
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						}
						else if (state == 0) {
							String result = jsContentObj.getString("result");
							if (result != null && result.equals("1"))
							{
								// Clears the old password and session before loading userInfo. The
								// password from the reply is then stored and saved.
								MyUtil.clearUserPassword(mContext);
								MyUtil.processLogoutWithoutLogin(mContext);
								myglobal.user.setPropertys(
										jsContentObj.getJSONObject("userInfo"));

								myglobal.pingtaiNewCount = UtilsMe.getPinTaiMsgCount(mContext,myglobal.user.getUserIdx());
								Object obj = jsContentObj.getJSONObject("userInfo").get("userPass");
								String userPass = MyUtil.getStringFromObj(obj);
								myglobal.user.setUserPassword(userPass);

								MyUtil.saveUserInfo(mContext);
								if (!save_flag) {
									MyUtil.clearUserPassword(mContext);
								}
								// save_flag decides whether the database record keeps the
								// password. When it is false, the saved user info has its password
								// cleared as well.
								DBUtil.updateUser(mContext, myglobal.user, save_flag);

								UtilsMe.setIsLogin(mContext, true);
								// 隐藏虚拟键盘
								Utils.hideKeyboard(mContext, etUser);
								Utils.hideKeyboard(mContext, etPass);

								// notDisturbMode is stored as the opposite of
								// isRemindMaterialMessage from userInfo.
								MyUtil.putBooleanPreferences(mContext, "notDisturbMode",
										!jsContentObj.getJSONObject("userInfo").getBoolean("isRemindMaterialMessage"));

								new TaskGetTabInfo().execute();
							}
							else {
								// On any result other than "1", the server's msg text is shown as
								// it is.
								String message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
						break;
				}
			}
		}
	};

}
