/*
 * Shows a phone-and-password login screen that checks the input and then either posts the
 * credentials to the server through MyHttpConnection or, when canConnect is false or the post
 * reports a network error, matches them against stored users through DBUtil. Server replies come
 * back on handler as messages whose bundle holds "type", "state" and "content". A successful
 * server or stored-user login saves the user and starts TaskGetTabInfo, which stores the tab-menu
 * JSON and then opens MainActivity. A dropdown ListView built from arrUsers lets the user pick or
 * delete a saved account. A local "LoginSuccess" broadcast finishes this activity; its receiver is
 * registered in onCreate and unregistered in onDestroy.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class loginActivity extends UIBaseActivity{
	
	ImageView ivCheck;
	EditText etUser,etPass;
	TextView tvForgetPass;
	
	/**
	 * Whether the password is kept after login; starts true to match the checked icon set in
	 * initView, and flips on every tap of ivCheck or tvSaveAccount.
	 */
	boolean save_flag = true;
	RoundedImageView iv_photo;
	
	
	ImageView ivAccountLog;
	/**
	 * Saved accounts from DBUtil; initData makes it non-null, and the adapter, the dropdown height
	 * and the delete dialog all read this same list.
	 */
	ArrayList<UserItem> arrUsers;
	
	boolean isFinish = false;
	
	MyBroadcastReceiver myReceiver;
	/**
	 * Listens for the local "LoginSuccess" action and closes this screen when it arrives,
	 * including the broadcast this activity sends itself in gotoDBLogin.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("com.elvorio.wsy.action.LoginSuccess")) {
					loginActivity.this.finish();
				}
			}
		}
	}
	MyListAdapter adapter = null;
	ListView lvList = null;
	/**
	 * Whether the account dropdown is open; each branch that changes it also sets the arrow icon
	 * and the list visibility so the three stay in step.
	 */
	boolean showAccountLog = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// initView must run before initData, because initData uses lvList, ivAccountLog, etUser
		// and etPass, which are assigned there.
		initView();
		initReceiver();
		initData();
	}
	
	void initView() {
		TextView tvTitle = ((TextView) findViewById(R.id.tvTitle));
		tvTitle.setText(getString(R.string.label_denglu));
		tvForgetPass = (TextView)findViewById(R.id.tvForgetPass);
		tvForgetPass.setOnClickListener(this);
		((TextView)findViewById(R.id.tvSaveAccount)).setOnClickListener(this);
		((Button)findViewById(R.id.btnLogin)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		ivCheck = (ImageView)findViewById(R.id.ivCheck);
		ivCheck.setOnClickListener(this);
		iv_photo = (RoundedImageView)findViewById(R.id.iv_photo);
		etUser = (EditText)findViewById(R.id.etPhone);
		etPass = (EditText)findViewById(R.id.etPass);
		
		ivCheck.setImageResource(R.drawable.icon_check3_on);
		// Prefills the fields from the global user, so the last saved phone and password show up;
		// the password is blank here if it was cleared when saving was off.
		etUser.setText(myglobal.user.getUserPhone());
		etPass.setText(myglobal.user.getUserPassword());
		
		
		// The progress overlay stays hidden until a server login is sent.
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
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}
	
	void initData() {
		arrUsers = DBUtil.readUserList(mContext);
		// DBUtil can return null; an empty list keeps getCount and the size checks below working.
		if (arrUsers == null) {
			arrUsers = new ArrayList<UserItem>();
		}
		adapter = new MyListAdapter(this);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against a tap on a row past the end of the list; the chosen account fills
				// both fields and closes the dropdown.
				if (position < arrUsers.size()) {
					UserItem item = arrUsers.get(position);
					etUser.setText(item.getUserPhone());
					etPass.setText(item.getUserPassword());
					showAccountLog = false;
					ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
					lvList.setVisibility(View.GONE);
				}
			}
		});
		
		// The dropdown is sized once: 55dp per saved account, capped at the screen height minus
		// 107dp minus 20px. For example, at 2 px per dp with 3 accounts, h = 110*3 = 330px; on a
		// 1920px screen, maxH = 1920-214-20 = 1686, so 330 is kept.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lvList.getLayoutParams();
		if (lp != null) {
			lp.width = myglobal.SCR_WIDTH;
			int h = MyUtil.convertDipToPixels(mContext, 55)*arrUsers.size();
			int maxH = myglobal.SCR_HEIGHT - MyUtil.convertDipToPixels(mContext, 107) - 20;
			if (h > maxH) {
				h = maxH;
			}
			lp.height = h;
			lvList.setLayoutParams(lp);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnLogin:
			// Checks run in order (empty phone, malformed phone, empty password); each failure
			// shows a toast and breaks out without sending anything.
			if(MyUtil.isEmpty(etUser.getText().toString().trim()))
			{
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
				break;
			}
			else if(MyUtil.isMobile(etUser.getText().toString().trim())==false)
			{
				Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
				break;
			}
			if(MyUtil.isEmpty(etPass.getText().toString().trim()))
			{
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT).show();
				break;
			}
			if (MyUtil.canConnect(mContext, false)) {
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("phone", etUser.getText().toString().trim());
				params.put("pass", etPass.getText().toString().trim());
				params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("platformId", "42");
				// Request key 1 is the case the handler matches for the login reply; the waiting
				// overlay stays up until that reply hides it.
				con.post(this, 1, params, handler);
				showWaitingView();
			} else {
				// With no connection, the typed credentials are checked against the stored users
				// instead.
				gotoDBLogin();
			}
			break;
		case R.id.ivCheck:
		case R.id.tvSaveAccount:	
			save_flag = !save_flag;
			
			if(save_flag)
			{
				ivCheck.setImageResource(R.drawable.icon_check3_on);
			}
			else
			{
				ivCheck.setImageResource(R.drawable.icon_check3_off);
			}
			break;
		case R.id.tvForgetPass:
			Intent it = new Intent(mContext, findPassActivity.class);
			it.putExtra("pwd", 1);
			startActivity(it);
			break;
		case R.id.btnBack:
			finish();
			break;
		case R.id.ivAccountLog:
			// With no saved accounts, the dropdown never opens.
			if (arrUsers.size() == 0) {
				return;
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
		// A tap anywhere on the main area closes the dropdown.
		case R.id.llMainArea:
			showAccountLog = false;
			ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
			lvList.setVisibility(View.GONE);
			break;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		if(myReceiver!=null){
			if(myReceiver!=null) LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}
	
	/**
	 * Fetches the tab menu after a login and always ends by opening MainActivity.
	 */
	private class TaskGetTabInfo extends AsyncTask<Void, Void, Void> {
		
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("platformId", "42"));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, "http://app.service.example:80/YAChatManage/clientAPI/getTabMenuInfo", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clears the stored tab info first, so a failed request, a bad reply or a result other
			// than "1" leaves it empty rather than stale; parse errors are swallowed.
			UtilsMe.setTabInfoJObj(loginActivity.this, "");
			try {
				JSONObject jsonParam = JSON.parseObject(m_strRep);
				String r = jsonParam.getString("result");
				if (r.equals("1")) {
					JSONObject jObj = (JSONObject)jsonParam.get("menuInfo");
					UtilsMe.setTabInfoJObj(loginActivity.this, jObj.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			goMainActivity();
		}
	}
	
	/**
	 * Looks up a stored user by the trimmed phone and password; if none matches, nothing happens
	 * and no message is shown.
	 */
	void gotoDBLogin() {
		UserItem userItem = DBUtil.getUserInfo(mContext, etUser.getText().toString().trim(), etPass.getText().toString().trim());
		if (userItem != null) {
			myglobal.user = userItem;
			// Saves the user first and then clears the password when saving is off, the same order
			// the server path uses.
			MyUtil.saveUserInfo(mContext);
			if (!save_flag) {
				MyUtil.clearUserPassword(mContext);
			}
			Intent theIntent = new Intent("com.elvorio.wsy.action.LoginSuccess");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
			UtilsMe.setIsLogin(mContext, true);
			new TaskGetTabInfo().execute();
		}
	}
	
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			int caseKey = msg.getData().getInt("type");
			int errorFlag = msg.getData().getInt("state");
			String responseString = msg.getData().getString("content");
			// Drops the reply if the activity's context is gone.
			if (loginActivity.this.mContext == null) {
				return;
			}
			JSONObject jsonParam = null;
			// Normalises errorFlag to one of three states: 1 stays a network error; anything else
			// becomes 2 unless the content parses to a non-null JSON object, which gives 0. For
			// example, state 0 with content "abc" makes parseObject throw, so errorFlag ends as 2.
			if (errorFlag != 1) {			// 1: 网络出错
				errorFlag = 2;
				try {
					jsonParam = JSON.parseObject(responseString);
					if (jsonParam != null) {
						errorFlag = 0;
					}
				} catch (Exception e) {
					errorFlag = 2;
				}
			}
			
			switch (caseKey) {
			case 1: // 登录
				// Clears the busy flag and hides the overlay before branching, so every outcome
				// leaves the screen usable again.
				loginActivity.this.setThread_flag(false);
				loginActivity.this.hideWaitingView();
				if (errorFlag == 1) {			//网络出错
					Toast.makeText(loginActivity.this.mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					// After a network error, the login falls back to the stored users.
					gotoDBLogin();
				} else if (errorFlag == 2) {	//内容出错
					Toast.makeText(loginActivity.this.mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else if (errorFlag == 0) {	//返回
					String result = jsonParam.getString("result");
					if (result != null && result.equals("1")) {
						myglobal.user.setPropertys(jsonParam.getJSONObject("userInfo"));
						myglobal.pingtaiNewCount = UtilsMe.getPinTaiMsgCount(loginActivity.this, myglobal.user.getUserIdx());
						// Sets the typed password after setPropertys so that the saved user and
						// the DB row carry it.
						myglobal.user.setUserPassword(etPass.getText().toString().trim());
						MyUtil.saveUserInfo(mContext);
						if (!save_flag) {
							MyUtil.clearUserPassword(mContext);
						}
						// Stores the account in the local list; save_flag is passed so the DB
						// follows the same save-password choice.
						DBUtil.updateUser(mContext, myglobal.user, save_flag);
						UtilsMe.setIsLogin(mContext, true);
						Utils.hideKeyboard(mContext, etUser);
						Utils.hideKeyboard(mContext, etPass);
						// notDisturbMode is the inverse of isRemindMaterialMessage: true gives
						// false, and false gives true.
						MyUtil.putBooleanPreferences(mContext, "notDisturbMode", 
								jsonParam.getJSONObject("userInfo").getBoolean("isRemindMaterialMessage") == true ? false : true);
						new TaskGetTabInfo().execute();
					} else {
						// Any result other than "1" shows the server's "msg" text and stays on
						// this screen.
						String strMsg = jsonParam.getString("msg");
						Toast.makeText(loginActivity.this.mContext, strMsg, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Caches one row's views in the row's tag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		TextView tvItemName = null;
		ImageView ivItemDelete = null;
    }

	/**
	 * Rows read arrUsers directly, so callers must call notifyDataSetChanged after they change
	 * that list.
	 */
	public class MyListAdapter extends BaseAdapter {

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return arrUsers.size();
		}

		public Object getItem(int index) {
			return arrUsers.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder = null;
			// A position past the end returns convertView unchanged.
			if (position < arrUsers.size()) {
				v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.account_login_item, null);

					viewHolder = new ViewHolder();
					viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
					viewHolder.tvItemName = (TextView) v.findViewById(R.id.tvItemName);
					viewHolder.ivItemDelete = (ImageView) v.findViewById(R.id.ivItemDelete);
					v.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) v.getTag();
				}

				UserItem item = arrUsers.get(position);
				if (item != null) {
					viewHolder.tvItemName.setText(item.getUserPhone());
					String urlName = MyHttpConnection.getPortraitURL(item.getUserIdx(), 0, true, 
							(int)loginActivity.this.getResources().getDimension(R.dimen.memberIconSize), 
							(int)loginActivity.this.getResources().getDimension(R.dimen.memberIconSize));
					loginActivity.this.showImageByLoader(urlName, viewHolder.ivItemIcon, optionsPortrait, 0);
					// The item rides in the button's tag, so the click handler deletes the row it
					// reads from the tag rather than a captured position.
					viewHolder.ivItemDelete.setTag(item);
					viewHolder.ivItemDelete.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							final UserItem item = (UserItem)v.getTag();
							MyUtil.showQuestionView(mContext, getString(R.string.label_shanchu_zhanghao),
									getString(R.string.msg_ni_queding_shangchu_zhanghao) + item.getUserPhone() + "？",
									getString(R.string.label_shanchu), getString(R.string.label_quxiao),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Removes the account from the DB and from arrUsers
											// and refreshes the rows; when the last account goes,
											// the dropdown closes and the icon changes to
											// icon_login_opt.
											DBUtil.deleteUser(mContext, item);
											arrUsers.remove(item);
											adapter.notifyDataSetChanged();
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
			}

			return v;
		}
	}
	
	/**
	 * Finishes this activity after starting MainActivity, so Back does not return to the login
	 * screen.
	 */
	void goMainActivity() {
		Intent it = new Intent(this, MainActivity.class);
		startActivity(it);
		finish();
	}
}
