/*
 * Lets the user bind a new phone number in two server round trips. Tapping btnGet checks the typed
 * number and posts request type 2. A successful reply stores the expected code and starts a
 * 120-second countdown on timer_handler. Tapping loOption checks the typed code against that
 * stored code and the countdown, then posts request type 48 with the number saved when the code
 * was requested. Both replies arrive on handler, which tells them apart by the "type" in the
 * message data. On success the in-memory user, the saved phone info and the local database are
 * updated, and RESULT_OK is returned.
 */
package com.elvorio.wsy;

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

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

// 绑定新手机号
public class modifyPhoneActivity extends UIBaseActivity {

	/**
	 * Used only as the message "what" code for countdown ticks, not as a duration; the delay
	 * between ticks is TIMER_INTERVAL.
	 */
	private static final int REFRESH_TIME = 1000;

	/** 计时器间隔单位 */
	public static final long TIMER_INTERVAL = 1000L;
	Button btnGet;
	EditText etPhone, etCode;

	/**
	 * Seconds left on the countdown, reset to 120 on each successful code reply; submitting is
	 * refused once it reaches 0.
	 */
	int remainTime = 120;
	/**
	 * The number as it was when the code was requested, so submit sends that number even if the
	 * field is edited afterwards.
	 */
	String phone = "";
	/**
	 * Expected code from the type 2 reply; it stays empty until a reply succeeds, so submit first
	 * asks the user to get a code.
	 */
	String code = "";
	/**
	 * Set on submit to freeze the countdown, and cleared again when a new code arrives.
	 */
	boolean isStop = false;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_phone);
		((Button) findViewById(R.id.btnGet)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);

		// Brought to the front so that, when shown, it draws over the form; it starts hidden.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		etPhone = (EditText) findViewById(R.id.etPhone);
		etCode = (EditText) findViewById(R.id.etCode);
        // Kept as a field so the countdown can rewrite this button's text.
        btnGet = (Button) findViewById(R.id.btnGet);
        btnGet.setOnClickListener(this);
        
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_genghuanbangdingde_shoujihaoma);

        ((TextView)findViewById(R.id.tvPhone1)).setText(getString(R.string.text_dangqiande_shoujihao_shi) + MyUtil.getEncriptPhone(myglobal.user.getUserPhone()));
        
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGet:
		{
			// 获取验证码
			if(MyUtil.isEmpty(etPhone.getText().toString().trim()))
			{
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
				break;
			}
			if(!MyUtil.isMobile(etPhone.getText().toString().trim())){
				Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
				break;
			}
			
			// The thread flag stays set until the type 2 reply clears it, so repeated taps while a
			// request is pending send nothing.
			if (!getThread_flag()) {
				setThread_flag(true);
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(MyBaseActivity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						0);
				// Clearing the old code means a stale code cannot be accepted; if the new request
				// fails, code stays empty.
				code = "";
				phone = etPhone.getText().toString().trim();
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("phone", etPhone.getText().toString().trim());
				params.put("checkFlag", "0");
				params.put("platformId", "42");
				// The reply comes back on handler with type 2.
				con.post(this, 2, params, handler);
				showWaitingView();
			}
		}
			break;
		case R.id.btnBack:
			// 返回
			finish();			
			break;
		case R.id.loOption:
		{
			// 提交
			if(MyUtil.isEmpty(code)){
				Toast.makeText(mContext, getString(R.string.msg_xianhuoqu_yanzhengma), Toast.LENGTH_SHORT).show();
				break;
			}
			if(MyUtil.isEmpty(etCode.getText().toString().trim()))
			{
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
				break;
			}
			if(!code.equals(etCode.getText().toString().trim())){
				Toast.makeText(mContext, getString(R.string.msg_yanzhengma_cuowu), Toast.LENGTH_SHORT).show();
				break;
			}
			if(remainTime <= 0){
				Toast.makeText(mContext, getString(R.string.msg_yangzheng_chaoshi), Toast.LENGTH_SHORT).show();
				break;
			}			
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(MyBaseActivity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					0);
			
			// Stops further ticks so the countdown does not keep changing during submission.
			isStop = true;
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("phone", phone);
			// The reply comes back on handler with type 48.
			con.post(this, 48, params, handler);
			showWaitingView();
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (timer_handler != null) {
			// Drops pending delayed ticks so none run after the activity is gone.
			timer_handler.removeCallbacksAndMessages(null);
		}
	}

	// 时间提示
	private void showRemainTime() {
		// For example, at 120 the button shows 120 followed by the seconds label; at 0 it shows
		// the verification label again.
		if(remainTime > 0)
			btnGet.setText(remainTime + getString(R.string.label_miao));
		else
			btnGet.setText(R.string.label_duanxin_yanzheng);
	}

	/** 定时器Handle */
	private Handler timer_handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_TIME:
				// Each tick lowers remainTime by one, redraws, and posts the next tick 1000 ms
				// later while time remains. Starting from 120, the tick that reaches 0 shows the
				// reset label and posts nothing more.
				if(isStop || mContext == null)
					return;
				remainTime--;
				showRemainTime();
                if(remainTime > 0 ){
	                /** 重复更新 **/
	                Message message = Message.obtain();
	                message.what = REFRESH_TIME;
					timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
                }
				break;
			}
		};
	};
	
	// handle回调函数
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			int type = (int) msg.getData().getInt("type");
			int state = (int) msg.getData().getInt("state");
			String response = (String) msg.getData().getString("content");
			if(mContext == null)
				return;
			JSONObject jsContentObj = null;
			// state: 0-成功 1-网络错误 2-内容错误
			if(state != 1){
				state = 2;
				try{
					jsContentObj = JSON.parseObject(response);
					if(null != jsContentObj){
						state = 0;
					}
					else{
						state = 2;
					}
				}
				catch (Exception e) {
					
				}				
			}


			switch (type) {
				case 2:
					// The flag is cleared on every outcome so the button works again.
					setThread_flag(false);
					hideWaitingView();
					// 发送验证码
					if(state ==  1)
					{
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}
					else if(state == 2)
					{
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}
					else if (state ==  0) {
						String result = jsContentObj.getString("result");
						// Only a result of "1" counts as success; anything else shows the server's
						// msg text.
						if (null != result && result.equals("1")) {
							code = jsContentObj.getString("code");
							etCode.requestFocus();
							// 启动定时器
			                isStop = false;
							remainTime = 120;
							showRemainTime();
							// Removing queued ticks first keeps a repeated request from running
							// two tick chains, which would count down twice per second.
							timer_handler.removeMessages(REFRESH_TIME);
							Message message = Message.obtain();
							message.what = REFRESH_TIME;
							timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
						}
						else
						{
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();							
						}
					}					
					break;
				case 48:
					setThread_flag(false);
					hideWaitingView();
					// 更换手机号
					if(state ==  1)
					{
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}
					else if(state == 2)
					{
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}
					else if (state ==  0) {
						String result = jsContentObj.getString("result");
						if (null != result && result.equals("1")) {
							// The new number goes into memory first, so the save and database
							// calls below read the updated value.
							myglobal.user.setUserPhone(phone);
							MyUtil.saveUserPhoneInfo(mContext);
							DBUtil.updateUserPhone(mContext, myglobal.user.getUserIdx(), myglobal.user.getUserPhone());
							Toast.makeText(mContext,
									getString(R.string.msg_genggai_chenggong),
									Toast.LENGTH_SHORT).show();
							// Tells the calling screen that the number changed.
							setResult(RESULT_OK);
							finish();
						}
						else
						{
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();							
						}
					}					
					break;
			}
		}
	};
}
