/*
 * Drives a screen where the user either recovers a forgotten password (mode 1) or changes it (mode
 * 2), using a phone number, an SMS code and a new password. Clicking the get-code button posts
 * request type 2. When the reply in `handler` succeeds, the code keeps the returned smsId and
 * starts a one-second countdown on `timer_handler`, which keeps the button disabled until it
 * reaches zero. Clicking OK validates all fields and posts request type 4 with the MD5 of the new
 * password and that smsId. On success in mode 2 it stores the new hash locally and logs out; in
 * both modes it then finishes with RESULT_OK.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import org.selrivo.MD5Util;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class findPassActivity extends UIBaseActivity
{
	EditText etPhone;
	EditText etCode;
	EditText etPassword;
	EditText etPassConfirm;
	Button btnGet;
	
	public final static long TIMER_INTERVAL = 1000;
	private final static int REFRESH_TIME = 1000;
	/**
	 * Seconds left before the get-code button is enabled again; it is reset to 120 on each
	 * successful code request and counted down by `timer_handler`.
	 */
	int remainTime = 120;
	/**
	 * Server-issued id of the last code sent, echoed back in the type 4 request; it is cleared
	 * when a new code is requested and empty until a type 2 reply succeeds.
	 */
	String smsId = "";
	/**
	 * 1 for forgot-password, 2 for change-password; it sets the title and button text and decides
	 * whether a successful reset also updates local credentials and logs out.
	 */
	int mode = 1;
	
	/**
	 * Each REFRESH_TIME tick decrements remainTime, redraws the button and schedules the next tick
	 * only while time remains. From 120, the first tick shows 119 and the 120th shows 0, which
	 * re-enables the button.
	 */
	final private Handler timer_handler = new Handler(){
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            	case REFRESH_TIME:
            		// Stops the countdown once the activity context is gone.
            		if(mContext==null) return;
	            	remainTime--;
	            	showRemainTime();
	            	if(remainTime>0) {
		                Message message = Message.obtain();
		                message.what = REFRESH_TIME;
		                timer_handler.sendMessageDelayed(message,TIMER_INTERVAL);
	            	}
	            	break;
            }
        };
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass);
		
		((Button)findViewById(R.id.btnGet)).setOnClickListener(this);
		((Button)findViewById(R.id.btnOK)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		etPhone = ((EditText)findViewById(R.id.etPhone));
		etCode = ((EditText)findViewById(R.id.etCode));
		etPassword = ((EditText)findViewById(R.id.etPassword));
		etPassConfirm = ((EditText)findViewById(R.id.etPassConfirm));
		btnGet = ((Button)findViewById(R.id.btnGet));
		btnGet.setTextColor(getResources().getColor(R.color.white));
		
		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		// Reads the mode from the launching intent's "pwd" extra; values other than 1 or 2 leave
		// the default layout texts.
		mode = bundle.getInt("pwd");
		if(mode==1) {
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_wangji_mima);
		}
		else if(mode==2) {
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_xiugai_miam);
			((Button)findViewById(R.id.btnOK)).setText(R.string.label_queren_xiugai);
		}
	}

	@Override
	public void onClick(View view) 
	{
		switch(view.getId()) 
		{
			case R.id.btnGet:	
				// Validation order matters: only the first failing check shows a toast, and no
				// request is sent until every check passes.
				if(MyUtil.isEmpty(etPhone.getText().toString())) {
					Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
				} else if(!MyUtil.isMobile(etPhone.getText().toString())) {
					Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
				}else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					// Clears any earlier id so a stale code id is not sent if this request fails.
					smsId = "";
					
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("phone",etPhone.getText().toString());
					params.put("type","2");
					params.put("platformId", "42");
					params.put("sendType","300");
					// The reply arrives asynchronously in `handler` with type 2; the waiting
					// overlay stays up until that reply hides it.
					con.post(this, 2, params, handler);
					
					showWaitingView();
				}
				break;
				
			case R.id.btnOK:	
				if(MyUtil.isEmpty(etPhone.getText().toString())) {
					Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
				} else if(!MyUtil.isMobile(etPhone.getText().toString())) {
					Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
				}
				else if(MyUtil.isEmpty(etCode.getText().toString())) {
					Toast.makeText(mContext, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
				}
				else if(MyUtil.isEmpty(etPassword.getText().toString())) {
					Toast.makeText(mContext, getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT).show();
				}
				else if(!etPassword.getText().toString().equals(etPassConfirm.getText().toString())) {
					Toast.makeText(mContext, getString(R.string.msg_ninshurudemima_buyidao), Toast.LENGTH_SHORT).show();
				}
				else if(etPassword.getText().toString().length()<6) {
					Toast.makeText(mContext, getString(R.string.msg_min_password), Toast.LENGTH_SHORT).show();
				}
				else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("phone",etPhone.getText().toString());
					// Only the lowercase MD5 of the password is sent; the same hash is stored
					// locally after a successful reset in mode 2.
					params.put("pass", MD5Util.MD5LC(etPassword.getText().toString()));
					params.put("smsCode", etCode.getText().toString());
					params.put("smsId", smsId);
					params.put("platformId", "42");
					con.post(this, 4, params, handler);
					
					showWaitingView();
				}
				break;
				
			case R.id.btnBack:
				finish();
				break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Drops any pending countdown message so no tick runs against the destroyed activity.
		if(timer_handler!=null) {
			timer_handler.removeCallbacksAndMessages(null);
		}
    }
	
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			// Replies that arrive after the context is gone are ignored.
			if(mContext==null) return;
			
			JSONObject jsContentObj = null;
			// State 1 is reported as a network failure and skips parsing. Any other state becomes
			// 0 only if the body parses to a JSON object, and 2 otherwise, which shows the
			// content-error toast.
			if(state==1) {
			} else {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if(jsContentObj!=null) state = 0;
				} catch (Exception e) { }
			}
			
			switch(type)
			{
				case 2:
					hideWaitingView();
					
					if(state==1){
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}else if(state==2){
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}else if(state==0) {
						String result = jsContentObj.getString("result");
						if(result!=null && result.equals("1")) {
							smsId = jsContentObj.getString("smsId");
							String msg1 = jsContentObj.getString("msg");
							Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
							etCode.requestFocus();
							btnGet.setEnabled(false);
							
							// Restarting at 120 covers a repeated request after an earlier
							// countdown; the first tick fires one interval later.
							remainTime = 120;
							showRemainTime();
			                Message message = Message.obtain();
			                message.what = REFRESH_TIME;
			                timer_handler.sendMessageDelayed(message,TIMER_INTERVAL);
			            }
						else {
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
					break;
					
				case 4: 
					hideWaitingView();
					
					if(state==1){
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}else if(state==2){
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}else if(state==0) {
						String result = jsContentObj.getString("result");
						if(result!=null && result.equals("1")) {
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message+"，请重新登录", Toast.LENGTH_SHORT).show();
							
							// In change mode the new hash replaces the stored password in memory
							// and in the database before the saved password is cleared and the
							// user is logged out, which forces a fresh login.
							if(mode==2) {
								myglobal.user.setUserPassword(MD5Util.MD5LC(etPassword.getText().toString()));
								DBUtil.updateUserPass(mContext, myglobal.user.getUserIdx(), myglobal.user.getUserPassword());
								MyUtil.saveUserPasswordInfo(mContext);
								MyUtil.clearUserPassword(mContext);
								MyUtil.processLogout(mContext);
							}
							
							setResult(RESULT_OK);
							finish();
						}
						else {
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
					break;
			}
		}
	};
	
	private void showRemainTime() {
		// At zero the button returns to its label and is enabled again; above zero it shows the
		// seconds left followed by the unit string.
		if(remainTime>0){
			btnGet.setText(remainTime+getString(R.string.label_miao));
		}else{
			btnGet.setText(getString(R.string.label_duanxin_yanzheng));
			btnGet.setEnabled(true);
		}
	}
}
