/*
 * Lets a logged-in user change their password. The three fields are checked locally first. Then
 * the old and new passwords, each passed through MD5Util.MD5LC, are posted as request 65 with the
 * user token and a stored install id, while a waiting overlay covers the form. The handler turns
 * the reply into a state and shows the server's message; on success it stores the new value,
 * clears cookies and saved credentials, logs out and closes. The forgot-password link opens
 * ForgetPasswordActivity, whose result code 1 also closes this screen.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.CookieSyncManager;

import org.selrivo.MD5Util;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class ChangeLoginPassActivity extends UIBaseActivity {
	private EditText oldPasswordEditText;
	private EditText newPasswordEditText;
	private EditText confirmPasswordEditText;
	private Button confirmButton;
	private TextView forgetPasswordTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changelogin_pass);

		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_xiugai_denglu_miam);
		oldPasswordEditText = (EditText) findViewById(R.id.activity_old_password_et);
		newPasswordEditText = (EditText) findViewById(R.id.activity_new_password_et);
		confirmPasswordEditText = (EditText) findViewById(R.id.activity_new_password_confirm_et);
		confirmButton = (Button) findViewById(R.id.activity__confirm_bt);
		confirmButton.setOnClickListener(this);
		
		forgetPasswordTextView = (TextView) findViewById(R.id.activity_forget_password_tv);
		forgetPasswordTextView.setOnClickListener(this);

		// bringToFront puts the overlay above the form so it covers the form during the request;
		// it starts hidden.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Hides the keyboard if a view has focus, then closes without setting a result.
		case R.id.btnBack: {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			finish();
			break;
		}
		case R.id.activity__confirm_bt: {
			// Checks run in this order and stop at the first failure with a toast: old empty, new
			// empty, confirm empty, new and confirm different, new shorter than 6 characters. For
			// example, "abc12" typed twice fails only the last check.
			if (oldPasswordEditText.getText().toString().length() == 0) {
				shortToast(mContext, getString(R.string.label_input_oldpassword));
				break;
			}
			if (newPasswordEditText.getText().toString().length() == 0) {
				shortToast(mContext, getString(R.string.label_input_newpassword));
				break;
			}
			if (confirmPasswordEditText.getText().toString().length() == 0) {
				shortToast(mContext, getString(R.string.label_input_confirmpassword));
				break;
			}

			if (!newPasswordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
				shortToast(mContext, getString(R.string.label_errorinput_passowrd));
				break;
			}

			if (newPasswordEditText.getText().toString().length() < 6) {
				shortToast(mContext, getString(R.string.msg_min_password));
				break;
			}

			InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm1.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);// 强制隐藏键盘

			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			
			params.put("userToken", myglobal.user.getUserToken());
			// The plain text stays in the fields, and the success path passes the new one through
			// MD5Util.MD5LC again before storing it.
			params.put("userPass", MD5Util.MD5LC(oldPasswordEditText.getText().toString()));
			params.put("pass", MD5Util.MD5LC(newPasswordEditText.getText().toString()));
			// installId is read from secure preferences under the wsy_getui_cid key.
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			
			// The reply reaches handler with type 65, and the overlay shown below is hidden there.
			con.post(mContext, 65, params, handler);

			if (waitingBox != null) {
				waitingBox.setVisibility(View.VISIBLE);
			}
			
			break;
		}
		case R.id.activity_forget_password_tv: {
			Intent it = new Intent(this, ForgetPasswordActivity.class);
			// Request code 1 is matched in onActivityResult; this is the last case, so it needs no
			// break.
			startActivityForResult(it, 1);
		}	
		}
	}

	/**
	 * Normalises state first. A state of 1 (network error) is kept; any other value becomes 0 if
	 * the content parses to a JSON object, or 2 if parsing returns null or throws.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String strContent = msg.getData().getString("content");

			String result = null;
			JSONObject jsContentObj = null;

			// state 1: network error, 2: bad content, 0: parsed response
			if (state != 1) {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(strContent);
					if (jsContentObj != null) {
						state = 0;
					}
				} catch (Exception e) {
					state = 2;
				}
			}

			switch (type) {
			case 65:

				if (waitingBox != null) {
					waitingBox.setVisibility(View.GONE);
				}

				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					// A reply such as {"result":"1","msg":"..."} takes the success branch; any
					// other result, or none, shows msg on its own.
					result = jsContentObj.getString("result");

					if (result != null && result.equals("1")) {
						
						String message = jsContentObj.getString("msg");
						// The appended text asks the user to log in again, which matches the
						// logout that follows.
						Toast.makeText(mContext, message + "，请重新登录", Toast.LENGTH_SHORT).show();

						//记住密码
						myglobal.user.setUserPassword(MD5Util.MD5LC(newPasswordEditText.getText().toString()));
						// The new value, set on the user just above, is written to the database
						// row for the user index and to the saved login info. Only after that are
						// cookies and the saved password cleared and logout run, with finish last.
						DBUtil.updateUserPass(mContext, myglobal.user.getUserIdx(), myglobal.user.getUserPassword());
						//保存用户账号与密码
						MyUtil.saveUserPasswordInfo(mContext);
						CookieSyncManager.createInstance(mContext); 
						CookieManager cookieManager = CookieManager.getInstance();      
						// Removes every cookie held by the WebView cookie manager.
						cookieManager.removeAllCookie();
			            MyUtil.clearUserPassword(mContext);
			            MyUtil.processLogout(mContext);	
			            
			            finish();
			            
					} else {
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 returning result code 1 closes this screen; any other result leaves it
		// open.
		switch (requestCode) {
			case 1:
				switch (resultCode) {
					case 1:
						finish();
						break;
				}
			break;
		}
	}
}
