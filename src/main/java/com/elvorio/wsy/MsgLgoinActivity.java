/*
 * Implements login by phone number and SMS code. The get-code button posts request type 2 and, on
 * success, keeps the returned smsId and starts a 120-second countdown through timer_handler. The
 * login button posts request type 67 with the phone, the code and that smsId. Both replies arrive
 * on handler, which turns the raw response into a state and then acts on the request type. A
 * successful login stores the user, after which TaskGetTabInfo fetches tab menu data and ends by
 * opening MainActivity. The ifNew flag is set from the register dialog and cleared in onResume;
 * while set, a type-2 success opens registerActivity2 instead of starting the countdown.
 */
package com.elvorio.wsy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

// 短信登录
public class MsgLgoinActivity extends UIBaseActivity implements TextWatcher {
	private EditText codeEditText;
	private EditText phoneEditText;
	private ImageView clearUserName;

	private Button phoneButton;
	private Button loginButton;

	/**
	 * Id from the last successful type-2 reply; it is sent back with the code on login and passed
	 * on to the register screen.
	 */
	private String smsId;
	// 1s间隔，用于倒计时的间隔
	public final long TIMER_INTERVAL = 1000;
	// 倒计时消息的 what 值
	private final int REFRESH_TIME = 1 * 1000;
	/**
	 * Seconds left before the get-code button is enabled again; reset to 120 on each successful
	 * send and lowered by one on each tick of timer_handler.
	 */
	int remainTime = 120;
	InputMethodManager imm;
	/**
	 * True only between choosing the register option in the dialog and the next onResume; it
	 * decides how handler treats a type-2 reply.
	 */
	private boolean ifNew = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_lgoin);
		init();
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Coming back to this screen resets the mode, so the next type-2 reply starts the
		// countdown again.
		ifNew = false;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending countdown messages so no tick runs after the activity is destroyed.
		if (timer_handler != null)
			timer_handler.removeCallbacksAndMessages(null);
	}
	private void init(){
		// With registration enabled, the option area becomes a text link to registerActivity1.
		// Otherwise it is INVISIBLE and still keeps its layout space.
		if (MyGlobal.HAVE_REGISTER){
			findViewById(R.id.loOption).setOnClickListener(this);
			findViewById(R.id.loOption).setVisibility(View.VISIBLE);
			findViewById(R.id.ivIconRight).setVisibility(View.GONE);
			findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_zhuce));
		}
		else{
			findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		}
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_denglu));
		clearUserName = (ImageView) findViewById(R.id.phone_ivItemDelete);
		clearUserName.setOnClickListener(this);
		phoneEditText = (EditText) findViewById(R.id.etPhone);
		phoneEditText.addTextChangedListener(this);
		codeEditText = (EditText) findViewById(R.id.etPass);
		
		phoneButton = (Button)findViewById(R.id.btnGet);
		phoneButton.setTextColor(getResources().getColor(R.color.white));
		phoneButton.setOnClickListener(this);
		loginButton = (Button)findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(this);
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		// Overlay raised above the other views and hidden until a request starts.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
	}
	/**
	 * 用于倒计时的handler
	 */
	private Handler timer_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_TIME: {
				// Each tick lowers remainTime by one and queues the next tick one second later
				// only while time remains. Starting from 120, the 120th tick reaches 0;
				// showRemainTime then restores the label and enables the button, and no further
				// message is queued.
				if (mContext != null) {
					remainTime--;
					showRemainTime();
					if (remainTime > 0){
						Message message = Message.obtain();
						message.what = REFRESH_TIME;
						timer_handler.sendMessageDelayed(message,TIMER_INTERVAL);
					}
				}
			}
				break;
			}
		}
	};
	private void showRemainTime() {
		// Shows the seconds left on the button. At zero or below it restores the default label and
		// re-enables the button, which ends the countdown.
		if (remainTime > 0) {
			phoneButton.setText(remainTime+getString(R.string.label_miao));
		} else {
			phoneButton.setText(getString(R.string.label_duanxin_yanzheng));
			phoneButton.setEnabled(true);
		}
	}
	private void showNormalDialog(){
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(mContext);
        normalDialog.setMessage(getString(R.string.label_fast_regeister_text));
        normalDialog.setPositiveButton(getString(R.string.label_quxiao),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   
                }
            });
        normalDialog.setNegativeButton(getString(R.string.label_fast_regeister),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Marks the next type-2 reply as a registration request, so handler opens
                    // registerActivity2 instead of counting down. This request sends only phone
                    // and platformId, unlike the get-code button.
                    ifNew = true;
                    MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("phone", phoneEditText.getText().toString().trim());
					params.put("platformId", "42");
					con.post(mContext, 2, params, handler);
					if (waitingBox != null) {
						waitingBox.setVisibility(View.VISIBLE);
						showWaitingView();
					}
                }
            });
        normalDialog.create().show();    
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear icon is visible only while the phone field holds text.
		if (phoneEditText.length() == 0) {
			clearUserName.setVisibility(View.GONE);
		} else {
			clearUserName.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The connection puts the request id (type), a state and the raw body into the message
			// data.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if (mContext == null)
				return;
			JSONObject jsContentObj = null;
			// State 1 means a network failure and is kept as it is. Any other state is worked out
			// again from the body: a parsed object gives 0, and a null result or a parse exception
			// gives 2.
			if (state == 1)
				;
			else {

				try {
					jsContentObj = (JSONObject) JSON.parseObject(response);
					if (null != jsContentObj) {
						state = 0;
					} else
						state = 2;
				} catch (Exception e) {
					state = 2;
				}
			}
			switch (type) {
			case 2:{
				// Hidden before any outcome is checked, so the overlay never stays up after a
				// reply.
				if (waitingBox != null) {
					waitingBox.setVisibility(View.GONE);
					hideWaitingView();
				}
				if (state == 1){
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if (state == 2){
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0){
					String result = jsContentObj.getString("result");
					if (result != null && result.equals("1")) {
						// Plain send: keep smsId, disable the button, show 120 and queue the first
						// tick one second away.
						if (!ifNew){
							String msg1 = jsContentObj.getString("msg");
							Toast.makeText(mContext, msg1,Toast.LENGTH_SHORT).show();
							smsId = jsContentObj.getString("smsId");
							phoneButton.setEnabled(false);
							remainTime = 2*60;
							showRemainTime();
							Message message = Message.obtain();
							message.what = REFRESH_TIME;
							timer_handler.sendMessageDelayed(message,TIMER_INTERVAL);
						}
						else{
							// Registration flow: the trimmed phone and the new smsId are handed to
							// registerActivity2.
							smsId = jsContentObj.getString("smsId");
							Toast.makeText(mContext, 
									getString(R.string.msg_yangzhengma_yifasong),
									Toast.LENGTH_SHORT).show();
							Intent it = new Intent(mContext,registerActivity2.class);
							it.putExtra("phone", phoneEditText.getText().toString().trim());
							it.putExtra("smsId", smsId);
							startActivity(it);
						}
					}
					else{
						// Result -4 shows a fixed resource string; every other failure code shows
						// the server's msg text.
						if ("-4".equals(result)){
							if (MyGlobal.HAVE_REGISTER){
								Toast.makeText(mContext, getString(R.string.label_unregister_phone),
										Toast.LENGTH_SHORT).show();
							}
							else{
								Toast.makeText(mContext, getString(R.string.label_unregister_phone),
										Toast.LENGTH_SHORT).show();
							}
						}
						else{
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message,Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
				break;
			case 67:
			{
				if (waitingBox != null) {
					waitingBox.setVisibility(View.GONE);
					hideWaitingView();
				}
				if (state == 1){	
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if (state == 2){
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0){
					String result = jsContentObj.getString("result");
					// Order matters here. The old saved state is cleared first. The user is filled
					// from userInfo before getUserIdx is read. The password is set before
					// saveUserInfo and the database update store the user.
					if (result != null && result.equals("1")) {
						MyUtil.clearUserPassword(mContext);
						MyUtil.processLogoutWithoutLogin(mContext);
						myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
						
						myglobal.pingtaiNewCount = UtilsMe.getPinTaiMsgCount(mContext, myglobal.user.getUserIdx());
						myglobal.user.setUserPassword((String) MyUtil.getStringFromObj((jsContentObj
								.getJSONObject("userInfo"))
								.get("userPass")));
						MyUtil.saveUserInfo(mContext);
						DBUtil.updateUser(mContext, myglobal.user, true);
						UtilsMe.setIsLogin(mContext, true);
						Utils.hideKeyboard(mContext,phoneEditText);
						Utils.hideKeyboard(mContext,codeEditText);
						// notDisturbMode is stored as the inverse of isRemindMaterialMessage.
						MyUtil.putBooleanPreferences(mContext, "notDisturbMode", !jsContentObj.getJSONObject("userInfo").getBoolean("isRemindMaterialMessage"));
						// No navigation happens here; it happens when this task finishes, in its
						// onPostExecute.
						new TaskGetTabInfo().execute();
					}
					else{
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message,Toast.LENGTH_SHORT).show();
					}
				}
			}
				break;
			default:
				break;
			}
			
	
		}
	};
	/**
	 * Result 1 is the same code that onActivityResult uses as its signal to close this screen.
	 */
	void goMainActivity() {
		Intent it = new Intent(mContext, MainActivity.class);
		startActivity(it);
		setResult(1);
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGet:
		{
			// The empty check and the format check both return before any request is sent, so no
			// waiting view appears for bad input.
			if (MyUtil.isEmpty(phoneEditText.getText().toString().trim())){
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
				return;
			}
			if (!MyUtil.isMobile(phoneEditText.getText().toString().trim())){
				Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
				return;
			}
			if (waitingBox != null) {
				waitingBox.setVisibility(View.VISIBLE);
				showWaitingView();
			}
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("phone", phoneEditText.getText().toString().trim());
			// type and sendType are fixed for the code request, and its reply comes back on
			// handler as type 2.
			params.put("type", "2");
			params.put("platformId", "42");
			params.put("sendType", "100");
			con.post(mContext, 2, params, handler);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
		}
			break;
		case R.id.btnLogin:
		{
			if (MyUtil.isEmpty(phoneEditText.getText().toString().trim())){
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
				return;
			}
			if (!MyUtil.isMobile(phoneEditText.getText().toString().trim())){
				Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
				return;
			}
			if (MyUtil.isEmpty(codeEditText.getText().toString().trim())){
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
				return;
			}
			if (waitingBox != null) {
				waitingBox.setVisibility(View.VISIBLE);
				showWaitingView();
			}
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("phone", phoneEditText.getText().toString().trim());
			params.put("smsCode", codeEditText.getText().toString().trim());
			// smsId holds whatever the last successful type-2 reply stored.
			params.put("smsId", smsId);
			params.put("installId", MyUtil.readSecurePrefer(mContext,"wsy_getui_cid"));
			params.put("platformId", "42");
			con.post(mContext, 67, params, handler);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
			break;
		case R.id.phone_ivItemDelete:
			phoneEditText.setText("");
			break;
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.loOption:
		{
			// Request code 2 matches the case handled in onActivityResult.
			Intent intent = new Intent(this, registerActivity1.class);
			startActivityForResult(intent, 2);
		}
			break;
		default:
			break;
		}
	}
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        switch (requestCode) {  
        case 2:  
            switch (resultCode) {  
            // A result of 1 from the register flow closes this login screen as well.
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
	 * Fetches tab menu data after login, then calls goMainActivity whether the fetch worked or
	 * not.
	 */
	private class TaskGetTabInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("platformId", "42"));
			// Reset for each run; doInBackground sets it when the post throws.
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils
						.postHttpSSL(
								mContext,
								"http://app.example:80/YAChatManage/clientAPI/getTabMenuInfo",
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
			// Cleared first, so a failed fetch, a result other than 1, or an exception while
			// parsing leaves empty tab info rather than an older value.
			UtilsMe.setTabInfoJObj(mContext, "");
			try {
				JSONObject jsonParam = JSON.parseObject(m_strRep);
				if (jsonParam.getString("result").equals("1")) {
					JSONObject jObj = (JSONObject) jsonParam.get("menuInfo");
					UtilsMe.setTabInfoJObj(mContext,
							jObj.toString());
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			// Placed outside the try, so navigation happens on every outcome.
			goMainActivity();
		}
	}
}
