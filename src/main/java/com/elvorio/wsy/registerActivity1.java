/*
 * Collects a phone number, asks the server to send a registration SMS code, and hands the number
 * and returned smsId to registerActivity2. A tap on the next button validates the number and posts
 * the request through MyHttpConnection with the handler as callback; the handler's type 2 branch
 * decides whether to open the second step. The activity closes when the second step returns result
 * 1 or when a LoginSuccess local broadcast arrives, so after a successful registration it leaves
 * the back stack either way. The thread flag and the waiting view bracket each request.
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

import org.selrivo.DebugLog;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class registerActivity1 extends UIBaseActivity implements TextWatcher
{
	private ImageView clearPhone;
	EditText etPhone;
	private Button getCodeButton;
	private ImageView ifAcceptImageView;
	private TextView userAgrement;
	/**
	 * Starts true, so the code button is usable until the agreement icon is tapped; only onClick
	 * toggles it.
	 */
	private boolean ifAccept = true;
	/**
	 * Emptied before each request and set from the server reply's smsId just before it is passed
	 * to the next step.
	 */
	String smsId = "";
	MyBroadcastReceiver myReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register1);
		clearPhone = (ImageView)findViewById(R.id.phone_ivItemDelete);
		clearPhone.setOnClickListener(this);
		
		ifAcceptImageView = (ImageView)findViewById(R.id.ifaccept_iv);
		ifAcceptImageView.setOnClickListener(this);
		
		userAgrement = (TextView)findViewById(R.id.to_user_aggrement);
		userAgrement.setOnClickListener(this);
		
		getCodeButton = (Button)findViewById(R.id.btnNext);
		getCodeButton.setOnClickListener(this);
		
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		// waitingBox is inherited from UIBaseActivity; bringing it to front makes the progress
		// overlay draw above the form, and it stays hidden until a request starts.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		hideWaitingView();
		
		etPhone = (EditText)findViewById(R.id.etPhone);
		etPhone.addTextChangedListener(this);
		
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_zhucexinyonghu));
		
		// Listens for the LoginSuccess action that registerActivity2 sends after a successful
		// registration; the receiver is unregistered in onDestroy.
		IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.elvorio.wsy.action.LoginSuccess");
        myReceiver = new MyBroadcastReceiver();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}
	
	@Override
	public void onClick(View v)
	{
		Intent it;
		switch(v.getId())
		{
			case R.id.btnNext:
				// Checks run in order on the trimmed text, empty first and then MyUtil.isMobile,
				// and only a number passing both is sent.
				if (MyUtil.isEmpty(etPhone.getText().toString().trim()))
					Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
				else if (!MyUtil.isMobile(etPhone.getText().toString().trim()))
					Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
				else
				{
					// The flag stays true until the handler gets the reply, so repeated taps while
					// a request is pending send nothing.
					if(!getThread_flag())
					{
						setThread_flag(true);
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						smsId = "";
						MyHttpConnection con = new MyHttpConnection();
						RequestParams params = new RequestParams();
						params.put("phone",etPhone.getText().toString().trim());
						params.put("type", "1");//注册类型为：1 
						params.put("platformId", "42");
						params.put("sendType", "200");
						// The 2 passed here is the type the handler's switch handles; the result
						// arrives later through handler, not as a return value.
						con.post(this,2, params, handler);
						showWaitingView();
					}
				}
				break;
			case R.id.phone_ivItemDelete:
				etPhone.setText("");
				clearPhone.setVisibility(View.GONE);
				break;
			case R.id.ifaccept_iv:
				// Declining the agreement makes the code button unclickable as well as gray;
				// accepting restores both.
				if (ifAccept)
				{
					ifAccept = false;
					ifAcceptImageView.setImageResource(R.drawable.unaccept);
					getCodeButton.setClickable(false);
					getCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_grayc7_back_5));
				}
				else
				{
					ifAccept = true;
					ifAcceptImageView.setImageResource(R.drawable.accept);
					getCodeButton.setClickable(true);
					getCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_back_5));
				}
				
				break;
			case R.id.to_user_aggrement:
				it = new Intent(mContext,webviewActivity.class);
				String linkPath = "http://app.example:80/YAChatManage/clientAPI/viewHtml5?&platformId=42";
				DebugLog.i(linkPath);
				it.putExtra("page_url", linkPath);
				it.putExtra("xieyi", false);
				it.putExtra("hide", true);
				startActivity(it);
				break;
			case R.id.btnBack:
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		if (myReceiver != null && myReceiver != null)
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the LoginSuccess action closes the screen; null intents or other actions are
			// ignored.
			if (intent != null && intent.getAction() != null && intent.getAction().equals("com.elvorio.wsy.action.LoginSuccess"))
				finish();
		}
		
    }
	
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// state 1 is treated as a network failure; any other value has its content parsed,
			// becoming 0 for a JSON object and 2 for null or content that fails to parse, so
			// non-JSON text such as abc ends in the content error toast.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			
			if (mContext == null)
				return;
			
			JSONObject jsContentObj = null;
			if (state != 1)
				try
				{
					jsContentObj = (JSON.parseObject(response));
					if(jsContentObj != null)
						state = 0;
					else
						state = 2;
				} catch (Exception e)
				{
					state = 2;
				}
			switch (type)
			{
				case 2:
					// The flag reset and overlay hide come before every branch, so any reply of
					// this type, failed or not, lets the next button send again.
					setThread_flag(false);
					hideWaitingView();
					if (state == 1)
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					else if (state == 2)
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					else if (state == 0)
					{
						String result = jsContentObj.getString("result");
						// Any result other than "1", including a missing one, shows the server's
						// msg text instead of advancing.
						if (result == null || !result.equals("1"))
						{
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
						else
						{
							smsId = jsContentObj.getString("smsId");
							Toast.makeText(mContext, getString(R.string.msg_yangzhengma_yifasong), Toast.LENGTH_SHORT).show();
							Intent it = new Intent(mContext,registerActivity2.class);
							it.putExtra("phone", etPhone.getText().toString().trim());
							it.putExtra("smsId", smsId);
							// Request code 1 is the one matched in onActivityResult.
							startActivityForResult(it, 1);
						}
					}
					break;
			}
		}
	};
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after)
	{
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Only the clear icon and the button background follow the text; clickability stays as the
		// agreement toggle left it.
		if (etPhone.length() == 0)
		{
			clearPhone.setVisibility(View.GONE);
			getCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_c7c7c7_back_5));
		}
		else
		{
			clearPhone.setVisibility(View.VISIBLE);
			getCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_back_5));
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1 from registerActivity2 is passed on to this activity's own caller with the same
		// code before closing; any other result leaves the screen open.
		switch (requestCode)
		{
			case 1:
				switch (resultCode)
				{
					case 1:
						setResult(1);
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
}
