/*
 * Registers a phone number by checking it, asking the server for an SMS code, and starting a
 * countdown before moving on. On the get button, a valid number is posted through MyHttpConnection
 * as request type 2. The reply arrives at handler as a Message whose data bundle carries type,
 * state and content. On success the returned code is stored and timer_handler ticks once a second,
 * showing the seconds left on the get button. Next compares the typed code with the stored one and
 * the time left, then opens registerActivity2 with the phone. A local LoginSuccess broadcast
 * closes the screen; onDestroy unregisters the receiver and drops pending ticks.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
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

public class checkPhoneActivity extends UIBaseActivity {
	Button btnGet;
	EditText etPhone;
	EditText etCode;
	int call_type;
	
	/**
	 * Seconds left on the code; reset to 120 on each successful send, and Next refuses the code
	 * once it reaches 0.
	 */
	int remainTime = 120;
	/**
	 * Captured when the code is requested, so the number passed on is the one the code went to,
	 * even if the field is edited afterwards.
	 */
	String phone = "";
	/**
	 * Code returned by the server; emptied at each new request, so Next refuses until a send
	 * succeeds.
	 */
	String code = "";
	
	/**
	 * When true, the next timer tick returns without reposting, which ends the countdown chain.
	 */
	boolean isStop = false;
	
	
	MyBroadcastReceiver myReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_phone);

		((Button)findViewById(R.id.btnGet)).setOnClickListener(this);
		((Button)findViewById(R.id.btnNext)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		((TextView)findViewById(R.id.tvProtocal)).setOnClickListener(this);
		
		//进度框
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
    	waitingBox.bringToFront();
    	waitingBox.setVisibility(View.GONE);
		
		etPhone = (EditText)findViewById(R.id.etPhone);
		etCode = (EditText)findViewById(R.id.etCode);
		btnGet = (Button)findViewById(R.id.btnGet);
		String sTitle = "注册";
    	((TextView)findViewById(R.id.tvTitle)).setText(sTitle);
		
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.wsy.action.LoginSuccess");
		myReceiver = new MyBroadcastReceiver();
		// Registered through mContext here and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}
	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null && intent.getAction().equals("com.elvorio.wsy.action.LoginSuccess")){
				//登录成功后关闭
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.btnBack:	//返回
				finish();
				break;
			case R.id.btnGet:	//获取短信
				if (MyUtil.isEmpty(etPhone.getText().toString().trim())){
					Toast.makeText(mContext, "请输入手机号码。", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (MyUtil.isMobile(etPhone.getText().toString().trim()) == false){
					Toast.makeText(mContext, "手机号码不正确。", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The flag blocks a second request while one is pending; case 2 of handler clears
				// it.
				if (getThread_flag() == false){
					setThread_flag(true);

					//收起键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					
					// Clearing the old code means a previous code cannot pass Next while the new
					// request is pending or after it fails.
					code = "";
					phone = etPhone.getText().toString().trim();
					
					MyHttpConnection con = new MyHttpConnection();
	                RequestParams params = new RequestParams();		      
					params.put("phone", etPhone.getText().toString().trim());
					params.put("checkFlag", "0");
					params.put("platformId", "42");
					// Type 2 routes the reply to case 2 of handler.
					con.post(this, 2, params, handler);		//获取短信

					showWaitingView();
				}
				break;
			case R.id.btnNext:
	    		// The checks run in order: code obtained, code entered, code matches, time left.
	    		// For example, after 120 ticks remainTime is 0, so a matching code still gets the
	    		// timeout message.
	    		if (MyUtil.isEmpty(code)){
	    			Toast.makeText(mContext, "首先获取验证码。", Toast.LENGTH_SHORT).show();
	    			return;
				}
				else if (MyUtil.isEmpty(etCode.getText().toString().trim())){
					Toast.makeText(mContext, "请输入验证码。", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (code.equals(etCode.getText().toString().trim()) == false){
					Toast.makeText(mContext, "验证码错误。", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (remainTime <= 0){
					Toast.makeText(mContext, "验证码超时。", Toast.LENGTH_SHORT).show();
					return;
				}
				
				//收起键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    		
	    		// Stops the countdown while the next screen is open.
	    		isStop = true;
	    		Intent it2 = new Intent(mContext, registerActivity2.class);
	    		it2.putExtra("phone", phone);
	    		startActivity(it2);
				break;
			case R.id.tvProtocal:
				Intent it = new Intent(mContext, webviewActivity.class);
				it.putExtra("page_url", "http://app.example:80/YAChatManage/clientAPI/showAgreeDetail");
				startActivity(it);
				break;
		}
	}
	
	
	/**
	 * REFRESH_TIME is only the message id; the delay between ticks is TIMER_INTERVAL in
	 * milliseconds.
	 */
	private static final int REFRESH_TIME = 1000;
    public static final long TIMER_INTERVAL = 1000;
	/**
	 * Each REFRESH_TIME message subtracts one second, updates the button and schedules the next
	 * tick while time remains. Starting from 120, the 120th tick sets 0, restores the button label
	 * and schedules nothing.
	 */
	private Handler timer_handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case REFRESH_TIME:
                    if (mContext == null || isStop)
                        return;
                    
                    remainTime--;
                    showRemainTime();
                    
                    if (remainTime > 0){
                    	Message m = Message.obtain();
                    	m.what = REFRESH_TIME;
                    	timer_handler.sendMessageDelayed(m, TIMER_INTERVAL);
                    }
                    break;

                default:
                    break;
            }
        }

    };
    
    /**
     * Shows the seconds left while counting, otherwise the original label.
     */
    private void showRemainTime(){
    	if (remainTime > 0)
    		btnGet.setText(remainTime + "秒");
    	else 
    		btnGet.setText("短信验证");
    }
    
	@Override
    protected void onDestroy() {
		if (myReceiver != null && myReceiver != null){
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
		}
    	super.onDestroy();
    	
    	// Removes queued ticks so none run after the activity is gone.
    	if(timer_handler != null)
            timer_handler.removeCallbacksAndMessages(null);
    }
	
	
	/////////////////////////////////////////// 流程 ///////////////////////////////////////////////////
	public Handler handler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
        	// state 1 means a network error. Any other value makes the handler parse the content:
        	// a non-null object sets 0, while null or an exception sets 2.
        	int type = msg.getData().getInt("type");
        	int state = msg.getData().getInt("state");
        	String response = msg.getData().getString("content");
        	if (mContext != null)
        	{
        		JSONObject jsContentObj = null;
        		if (state != 1)
        		{
    				try
    				{
    					jsContentObj = JSON.parseObject(response);
    					if (jsContentObj != null)
        					state = 0;
    					else
    						state = 2;
    				}
    				catch(Exception e)
    				{
    					state = 2;
    				}
        		}
        		switch(type)
                {
            		case 2:	//获取短信验证码
            			// The flag is cleared and the waiting view hidden whatever the outcome, so
            			// the button works again.
            			setThread_flag(false);
            			hideWaitingView();
            			if (state == 1)	//网络有错误
            				Toast.makeText(mContext, R.string.error_msg_network,Toast.LENGTH_SHORT).show();
            			else if (state == 2)	//内容解析出错
            				Toast.makeText(mContext, R.string.error_msg_content,Toast.LENGTH_SHORT).show();
            			else if (state == 0)	//成功
            			{
            				String result = jsContentObj.getString("result");
                			// Only result "1" stores the code and starts the countdown; any other
                			// result shows the server's msg.
                			if (result != null && result.equals("1")){
                				code = jsContentObj.getString("code");
                				
                				etCode.requestFocus();
                				
                				//开始倒计时
                				isStop = false;
                				remainTime = 120;
                				showRemainTime();
                				
                				Message m = Message.obtain();
                            	m.what = REFRESH_TIME;
                            	timer_handler.sendMessageDelayed(m, TIMER_INTERVAL);
                			}
                			else
                			{
                				String message = jsContentObj.getString("msg");
                				Toast.makeText(mContext, message,Toast.LENGTH_SHORT).show();
                			}
            			}
	            		break;
                }
        	}
        }
    };
}
