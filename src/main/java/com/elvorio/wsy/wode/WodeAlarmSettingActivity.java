/*
 * A settings screen whose switches cover phone-number hiding, a show-action flag, message sound,
 * vibration and do-not-disturb, plus rows that open friend-setting and block-list screens. Sound
 * and vibration are flipped and saved to local preferences at once. Phone hiding and show-action
 * go through TaskSetValue, which posts the flipped value to the server and, only on result "1",
 * writes it into the global user object and the database, then redraws through initData.
 * Do-not-disturb is posted through MyHttpConnection, and the handler saves it and sends a refresh
 * broadcast only when the reply's result is 1.
 */
package com.elvorio.wsy.wode;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class WodeAlarmSettingActivity extends MyBaseActivity2{
	
	/**
	 * Switch icons, assigned in initView and redrawn from the user object or preferences in
	 * initData.
	 */
	ImageView ivHideMobile, ivCanSee, ivMsgSound, ivMsgShake, ivMsgNotDisturb;
	
	/**
	 * In-memory copies of the three locally stored switches; initData overwrites these defaults
	 * with the saved preference values.
	 */
	boolean voiceMode = true;
	boolean vibrateMode = true;
	boolean notDisturbMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_alarm_setting);
		initView();
		initData();
	}
	
	/**
	 * Registers this activity as the click listener for every switch and row, and hides the
	 * progress overlay until a request shows it.
	 */
	void initView(){
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_yinsihetongzhi);
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		findViewById(R.id.ivHideMobile).setOnClickListener(this);
		findViewById(R.id.ivCanSee).setOnClickListener(this);
		findViewById(R.id.ivMsgSound).setOnClickListener(this);
		findViewById(R.id.ivMsgShake).setOnClickListener(this);
		
		findViewById(R.id.llAddFriendSetting).setOnClickListener(this);
		findViewById(R.id.llFriend).setOnClickListener(this);
		findViewById(R.id.llGroup).setOnClickListener(this);
		findViewById(R.id.llFriendGroup).setOnClickListener(this);
		findViewById(R.id.ivMsgNotDisturb).setOnClickListener(this);
		
		ivHideMobile = (ImageView) findViewById(R.id.ivHideMobile);
		ivCanSee = (ImageView) findViewById(R.id.ivCanSee);
		ivMsgSound = (ImageView) findViewById(R.id.ivMsgSound);
		ivMsgShake = (ImageView) findViewById(R.id.ivMsgShake);
		ivMsgNotDisturb = (ImageView) findViewById(R.id.ivMsgNotDisturb);
		
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		// Brought to front so the overlay draws above the settings rows when it is later shown.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}
	
	/**
	 * Redraws all five switch icons from current state; a user value of exactly 1 means on and
	 * anything else off, so it is safe to call again after a server update.
	 */
	void initData(){
		

		if (myglobal.user.getSecurity() == 1) {
			ivHideMobile.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivHideMobile.setImageResource(R.drawable.icon_switch_off);
		}

		if (myglobal.user.getShowAction() == 1) {
			ivCanSee.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivCanSee.setImageResource(R.drawable.icon_switch_off);
		}
		
		voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
		if(voiceMode){
			ivMsgSound.setImageResource(R.drawable.icon_switch_on);
		}else{
			ivMsgSound.setImageResource(R.drawable.icon_switch_off);
		}
		
		vibrateMode = MyUtil.getBooleanPreferences(mContext, "vibrateMode");
		if(vibrateMode){
			ivMsgShake.setImageResource(R.drawable.icon_switch_on);
		}else{
			ivMsgShake.setImageResource(R.drawable.icon_switch_off);
		}
		
		notDisturbMode = MyUtil.getBooleanPreferences(mContext, "notDisturbMode");
		if(notDisturbMode){
			ivMsgNotDisturb.setImageResource(R.drawable.icon_switch_on);
		}else{
			ivMsgNotDisturb.setImageResource(R.drawable.icon_switch_off);
		}
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch(v.getId()){
		case R.id.btnBack:
				finish();
			break;
		case R.id.ivHideMobile:
			new TaskSetValue(TaskSetValue.TYPE_YINCANG_SHOUJIHAO, "").execute();
			break;
		case R.id.ivCanSee:
			new TaskSetValue(TaskSetValue.TYPE_KAN_PENGYOUQUAN, "").execute();
			break;
		case R.id.ivMsgSound:
			// Purely local: the flipped value is stored at once and no server call is made.
			voiceMode = !voiceMode;
			MyUtil.putBooleanPreferences(mContext, "voiceMode", voiceMode);
			if(voiceMode){
				ivMsgSound.setImageResource(R.drawable.icon_switch_on);
			}else{
				ivMsgSound.setImageResource(R.drawable.icon_switch_off);
			}
			break;
		case R.id.ivMsgShake:
			vibrateMode = !vibrateMode;
			MyUtil.putBooleanPreferences(mContext, "vibrateMode", vibrateMode);
			if(vibrateMode){
				ivMsgShake.setImageResource(R.drawable.icon_switch_on);
			}else{
				ivMsgShake.setImageResource(R.drawable.icon_switch_off);
			}
			break;
		case R.id.llAddFriendSetting:
			it = new Intent(this, WodeAddFriendSettingActivity.class);
			startActivity(it);
			break;
		case R.id.llFriend:
			it = new Intent(this, WodeBlackFriendActivity.class);
			// The same block-list screen is reused, with 0, 1 or 2 telling it which row was
			// tapped.
			it.putExtra("IT_KEY_FROME_TYPE", 0);
			startActivity(it);
			break;
		case R.id.llGroup:
			it = new Intent(this, WodeBlackFriendActivity.class);
			it.putExtra("IT_KEY_FROME_TYPE", 1);
			startActivity(it);
			break;
		case R.id.llFriendGroup:
			it = new Intent(this, WodeBlackFriendActivity.class);
			it.putExtra("IT_KEY_FROME_TYPE", 2);
			startActivity(it);
			break;
			
		case R.id.ivMsgNotDisturb:
			// The field is flipped before sending so the handler reads the requested value; the
			// preference and icon change only when the server answers with result 1.
			notDisturbMode = !notDisturbMode;
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("userIdx", myglobal.user.getUserIdx());
			params.put("platformIdx", "42");
			// the server expects "remind" (1) as the inverse of do-not-disturb
			params.put("isRemindMaterialMessage", String.valueOf(notDisturbMode ? 0 : 1));
			// The reply arrives asynchronously in handler below, on the thread that owns it.
			con.post(this, 64, params, handler);
			break;
		}
	}
	
	/**
	 * Runs in three steps: onPreExecute shows the overlay and builds parameters on the UI thread,
	 * doInBackground does the HTTPS post, and onPostExecute applies the result back on the UI
	 * thread.
	 */
	private class TaskSetValue extends AsyncTask<Void, Void, Void> {
		public final static int TYPE_YINCANG_SHOUJIHAO = 0;
		public final static int TYPE_KAN_PENGYOUQUAN = 1;

		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		int m_nType;
		String m_strContent = "";

		String m_strRep = "";

		public TaskSetValue(int nType, String strContent) {
			m_nType = nType;
			m_strContent = strContent;
		}

		@Override
		protected void onPreExecute() {
			showWaitingView();

			m_paramList = new ArrayList<NameValuePair>();

			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));

			if (m_nType == TYPE_YINCANG_SHOUJIHAO) {
				// The new value is the inverse of the current 0/1 flag: security 1 sends 0, and 0
				// sends 1.
				int to_security = 1 - myglobal.user.getSecurity();
				m_paramList.add(new BasicNameValuePair("security", to_security + ""));
			} else if (m_nType == TYPE_KAN_PENGYOUQUAN) {
				int to_showAction = 1 - myglobal.user.getShowAction();
				// The show-action change is sent as a generic user-info update: type "7" with the
				// flipped flag as content.
				m_paramList.add(new BasicNameValuePair("type", "7"));
				m_paramList.add(new BasicNameValuePair("content", to_showAction + ""));
			}
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (m_nType == TYPE_YINCANG_SHOUJIHAO) {
					m_strRep = Utils.postHttpSSL(mContext, "https://server.example/YAChatManage/clientAPI/setPhoneHidden", m_paramList);
				} else if (m_nType == TYPE_KAN_PENGYOUQUAN) {
					m_strRep = Utils.postHttpSSL(mContext, "https://server.example/YAChatManage/clientAPI/updateUserInfo", m_paramList);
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
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				return;
			}

			try {
				JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);

				// The user object is still unchanged here, so recomputing 1 minus the current
				// value gives the same value that was sent.
				if (jsonParam.getString("result").equals("1")) {
					if (m_nType == TYPE_YINCANG_SHOUJIHAO) {
						int to_security = 1 - myglobal.user.getSecurity();
						myglobal.user.setSecurity(to_security);
						// The database is updated too, so the stored user matches the in-memory
						// one.
						DBUtil.updateUserSecurity(myglobal, myglobal.user.getUserIdx(), to_security);
						initData();
					} else if (m_nType == TYPE_KAN_PENGYOUQUAN) {
						int to_showAction = 1 - myglobal.user.getShowAction();
						myglobal.user.setShowAction(to_showAction);
						DBUtil.updateUserShowAction(myglobal, myglobal.user.getUserIdx(), to_showAction);
						initData();
					}
				} else if (jsonParam.getString("result").equals("-1")) {
					shortToast(mContext, getResources().getString(R.string.result_error_param));
				} else {
					// Every other result code is handed to Utils.logout together with the code.
					Utils.logout(mContext, jsonParam.getString("result"));
				}

			} catch (Exception e) {
				shortToast(mContext, getResources().getString(R.string.result_error_server));
				e.printStackTrace();
			}
		}
	}
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// State 1 means the request itself failed; any other state means a response body
			// arrived.
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if (mContext != null) {
				JSONObject jsContentObj = null;
				if (state != 1) { // 网络请求成功
					try {
						jsContentObj = JSON.parseObject(response);
						if (jsContentObj != null) {
							// The state is normalised: parsed JSON becomes 0, and a null or
							// unparseable body becomes 2.
							state = 0;
						} else {
							state = 2;
						}
					} catch (Exception e) {
						state = 2;
					}
				}
				// Runs for every outcome, so the busy flag and overlay are always cleared before
				// any message is shown.
				setThread_flag(false);
				if (waitingBox != null)
					waitingBox.setVisibility(View.GONE);
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					int result = jsContentObj.getInteger("result");
					if (result == 1) {
						// The switch is saved and redrawn only after the server confirms, so a
						// rejected change never reaches preferences.
						MyUtil.putBooleanPreferences(mContext, "notDisturbMode", notDisturbMode);
						if(notDisturbMode){
							ivMsgNotDisturb.setImageResource(R.drawable.icon_switch_on);
						}else{
							ivMsgNotDisturb.setImageResource(R.drawable.icon_switch_off);
						}
						// Tells other screens that listen for this action to refresh after the
						// reminder setting changed.
						Intent it = new Intent("com.elvorio.wsy.action.sucai_refresh");
						mContext.sendBroadcast(it);
						
					} else {
						// Any non-1 result shows the server's own "msg" text.
						Toast.makeText(mContext, jsContentObj.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	};
	

}
