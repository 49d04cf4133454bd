/*
 * Lets the signed-in user change their password. Old and new passwords are typed into two fields,
 * and the option button masks or shows both fields together. The old value is checked on the
 * device against the password held in myglobal.user, and the new one is posted as request type 5.
 * The reply comes back through handler. On success it stores the new password in memory, through
 * DBUtil and through MyUtil.saveUserPasswordInfo, then finishes with RESULT_OK.
 */
package com.elvorio.wsy;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class setPassActivity extends MyBaseActivity  {
	ImageView ivIconRight;
	/**
	 * Starts false, so initData masks both fields when the screen is created; onClick flips it
	 * each time the option button is pressed.
	 */
	boolean showPass = false;
	EditText etOldPassword;
	EditText etNewPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_set_pass);
		// initView must run first, because initData uses the field and icon references that
		// initView looks up.
		initView();
		initData();
	}
	
	void initData(){
		if(showPass){
			etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			ivIconRight.setImageResource(R.drawable.icon_pass_show);
		}else{
			etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			ivIconRight.setImageResource(R.drawable.icon_pass_hide);
		}
	}
	
	void initView(){
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		ivIconRight = (ImageView)findViewById(R.id.ivIconRight);
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		
		findViewById(R.id.btnOK).setOnClickListener(this);
		etOldPassword = (EditText)findViewById(R.id.etOldPassword);
		etNewPassword = (EditText)findViewById(R.id.etNewPassword);
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		((TextView)findViewById(R.id.tvTitle)).setText("修改密码");
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			// Flips showPass and reapplies the same input types and icon as initData, so both
			// fields are always masked or shown together.
			showPass = !showPass;
			if(showPass){
				etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				ivIconRight.setImageResource(R.drawable.icon_pass_show);
			}else{
				etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ivIconRight.setImageResource(R.drawable.icon_pass_hide);
				
			}
			break;
			
		case R.id.btnOK:
			// Checks run in this order, and each failure shows a toast and breaks out before
			// anything is sent: empty old password, old password not equal to the stored one, then
			// empty new password. Every value is trimmed before it is checked.
			if(MyUtil.isEmpty(etOldPassword.getText().toString().trim())){
				Toast.makeText(mContext, "请输入原密码。", Toast.LENGTH_SHORT).show();
				break;
			}
			if(!myglobal.user.getUserPassword().equals(etOldPassword.getText().toString().trim())){
				Toast.makeText(mContext, "您输入的原密码不对。", Toast.LENGTH_SHORT).show();
				break;
			}
			if(MyUtil.isEmpty(etNewPassword.getText().toString().trim())){
				Toast.makeText(mContext, "请输入新密码。", Toast.LENGTH_SHORT).show();
				break;
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(  
	                INPUT_METHOD_SERVICE);  
	        imm.hideSoftInputFromWindow(getCurrentFocus()  
	                .getWindowToken(), 0); 
	        // The 5 passed to post is the type that handler switches on to recognise this reply.
	        MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("pass", etNewPassword.getText().toString().trim());
			con.post(this, 5, params, handler);
			// The waiting view stays up until handler receives the type 5 reply and hides it.
			showWaitingView();
			
			break;
			
		}
	}
	
    
    public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// A state of 1 is kept as a network failure. Any other value becomes 2, and changes to
			// 0 only if content parses to a non-null JSON object. For example, state 0 with
			// unparseable content ends up as 2.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if(mContext == null){
				return;
			}
			JSONObject jsContentObj = null;
			if (state != 1) {
				state = 2;
				try{
				jsContentObj = JSON.parseObject(response);
				if(jsContentObj != null){
					state = 0;
				}
				}catch(Exception e){
					
				}
			}
			switch (type) {
			case 5:
				setThread_flag(false);
				hideWaitingView();
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network,
							Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content,
							Toast.LENGTH_SHORT).show();

				} else if (state == 0) {						
					// A result of "1" means success; any other or missing result shows the
					// server's msg text instead.
					String result = jsContentObj.getString("result");
					if(result != null && result.equals("1")){
						Toast.makeText(mContext, "修改成功。", Toast.LENGTH_SHORT).show();
						// The in-memory password is set first because the database update and
						// MyUtil.saveUserPasswordInfo both read it back from myglobal.user.
						myglobal.user.setUserPassword(etNewPassword.getText().toString().trim());

						DBUtil.updateUserPass(mContext, myglobal.user.getUserIdx(), myglobal.user.getUserPassword());
						MyUtil.saveUserPasswordInfo(mContext);
						setResult(RESULT_OK);
						finish();
						
					}else{
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
					
				}
				break;
			}
		}
	};
}
