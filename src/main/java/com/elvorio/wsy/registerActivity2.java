/*
 * Completes registration: it takes the phone number and smsId from the first step, runs a
 * 120-second countdown before a code can be resent, validates the form and posts the registration.
 * One handler serves both requests, told apart by type 2 for resending a code and type 3 for
 * registering. On success it replaces the locally stored user with the returned userInfo, marks
 * the user logged in and broadcasts LoginSuccess. It then fetches tab menu info in an AsyncTask
 * whose completion opens MainActivity and returns result 1 to the first step.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MD5Util;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.widget.EditTextByteFilter;

public class registerActivity2 extends UIBaseActivity
{
	String phone;
	String smsId;
	
	EditText etNickname;
	EditText etPass;
	EditText etPassAgain;
	EditText etCode;
	EditText etLinkMan;
	
	TextView tvPhone;
	Button btnGet;
	/**
	 * REFRESH_TIME is the message what code, not a duration; the tick length is TIMER_INTERVAL.
	 */
	private final static int REFRESH_TIME = 1000;
	/**
	 * Seconds left before a new code may be requested, lowered by one per tick.
	 */
	int remainTime = 120;
	public static final long TIMER_INTERVAL = 1000;
	
	private Handler timer_handler = new Handler()
	{
		// Each tick decrements once and reschedules itself while time remains, so starting from
		// 120 the label reads 119 after one second, and the chain stops on the tick that reaches
		// 0, when showRemainTime enables the button. No tick runs its body once mContext is null.
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case REFRESH_TIME:
					if(mContext != null)
					{
						remainTime--;
						showRemainTime();
						if (remainTime > 0)
						{
							Message message = Message.obtain();
							message.what = REFRESH_TIME;
							timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
						}
					}
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register2);
		
		phone = getIntent().getStringExtra("phone");
		smsId = getIntent().getStringExtra("smsId");
		
		((Button) findViewById(R.id.btnRegister)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		btnGet = ((Button) findViewById(R.id.btnGet));
		btnGet.setTextColor(getResources().getColor(R.color.white));
		btnGet.setOnClickListener(this);
		
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		etPass = (EditText) findViewById(R.id.etPassword);
		etPassAgain = (EditText) findViewById(R.id.etPasswordAgain);
		etCode = (EditText) findViewById(R.id.etCode);
		etNickname = (EditText) findViewById(R.id.etNickname);
		// Nickname input is restricted by EditTextByteFilter using its MAX_NAME limit.
		etNickname.setFilters(new InputFilter[]{new EditTextByteFilter(EditTextByteFilter.MAX_NAME)});
		etLinkMan = (EditText) findViewById(R.id.etParent);
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_zhuce));
		tvPhone.setText("+86 " + phone);
		
		// The first step has just sent a code, so the resend button starts disabled and the
		// countdown starts at 120.
		btnGet.setEnabled(false);
		remainTime = 120;
		showRemainTime();
		Message message = Message.obtain();
		message.what = REFRESH_TIME;
		timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
		btnGet.setEnabled(false);
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	void goMainActivity()
	{
		Intent it = new Intent(this,MainActivity.class);
		startActivity(it);
		// Result 1 makes registerActivity1 finish as well through its onActivityResult.
		setResult(1);
		finish();
	}
	
	InputMethodManager imm;
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btnRegister:
				// Checks stop at the first failure in this order: code, password, repeat, length
				// of at least 6, match, nickname; for example a 5-character password equal to its
				// repeat still fails at the length check.
				if (MyUtil.isEmpty(etCode.getText().toString()))
					Toast.makeText(mContext, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
				else if (MyUtil.isEmpty(etPass.getText().toString()))
					Toast.makeText(mContext, getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT).show();
				else if (MyUtil.isEmpty(etPassAgain.getText().toString()))
					Toast.makeText(mContext, getString(R.string.msg_zaici_shuru_mima), Toast.LENGTH_SHORT).show();
				else if (etPass.getText().toString().length() < 6)
					Toast.makeText(mContext, getString(R.string.msg_min_password), Toast.LENGTH_SHORT).show();
				else if (!etPass.getText().toString().equals(etPassAgain.getText().toString()))
					Toast.makeText(mContext, getString(R.string.msg_ninshurudemima_buyidao), Toast.LENGTH_SHORT).show();
				else if (MyUtil.isEmpty(etNickname.getText().toString()))
					Toast.makeText(mContext, getString(R.string.msg_qingshuru_nicheng), Toast.LENGTH_SHORT).show();
				else
				{
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					// A contact value passing MyUtil.isValid is sent at once; otherwise
					// MyUtil.showQuestionView asks first and the same request is posted only from
					// the listener it is given.
					if (MyUtil.isValid(etLinkMan.getText().toString()))
					{
						MyHttpConnection con = new MyHttpConnection();
						RequestParams params = new RequestParams();
						params.put("phone", phone);
						params.put("nickname", etNickname.getText().toString());
						// Only the MD5Util.MD5LC hash of the password is sent, and the same hash
						// is stored locally on success.
						params.put("pass", MD5Util.MD5LC(etPass.getText().toString()));
						params.put("smsCode", etCode.getText().toString());
						params.put("smsId", smsId);
						params.put("suggest", etLinkMan.getText().toString());
						params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
						params.put("platformId", "42");
						con.post(this,3, params, handler);
						if (waitingBox != null)
							waitingBox.setVisibility(View.VISIBLE);
					}
					else
					{
						MyUtil.showQuestionView(mContext,
										getString(R.string.label_tishi),
										getString(R.string.msg_butianwei_dingji),
										getString(R.string.label_queding),
										getString(R.string.label_quxiao),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												MyHttpConnection con = new MyHttpConnection();
												RequestParams params = new RequestParams();
												params.put("phone", phone);
												params.put("nickname", etNickname.getText().toString());
												params.put("pass", MD5Util.MD5LC(etPass.getText().toString()));
												params.put("smsCode", etCode.getText().toString());
												params.put("smsId", smsId);
												params.put("suggest", etLinkMan.getText().toString());
												params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
												params.put("platformId", "42");
												con.post(registerActivity2.this,3, params, handler);
												if (waitingBox != null)
													waitingBox.setVisibility(View.VISIBLE);
											}
										},null); 
					}
				}
				break;
			case R.id.btnBack:
				if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				finish();
				break;
			case R.id.btnGet:
				// Asks for a new code for the same phone; the reply arrives as type 2 and, on
				// success, replaces smsId and restarts the countdown.
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("phone", phone);
				params.put("platformId", "42");
				con.post(this,2, params, handler);
				if (waitingBox != null)
					waitingBox.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops queued ticks so the countdown stops touching views after the activity is
		// destroyed.
		if (timer_handler != null)
			timer_handler.removeCallbacksAndMessages(null);
	}
	
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			
			if (mContext == null)
				return;
			
			JSONObject jsContentObj = null;
			// Same mapping as the first step: 1 is a network failure, otherwise a parsed JSON
			// object gives 0 and null or a parse error gives 2.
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
					if (waitingBox != null)
						waitingBox.setVisibility(View.GONE);
					if (state == 1)
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					else if (state == 2)
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					else if (state == 0)
					{
						String result = jsContentObj.getString("result");
						if (result == null || !result.equals("1"))
						{
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The new smsId replaces the one emptied when the previous countdown
							// ran out.
							smsId = jsContentObj.getString("smsId");
							Toast.makeText(mContext, getString(R.string.msg_yangzhengma_yifasong), Toast.LENGTH_SHORT).show();
							remainTime = 120;
							showRemainTime();
							Message message = Message.obtain();
							message.what = REFRESH_TIME;
							timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
							btnGet.setEnabled(false);
						}
					}
					break;
				case 3:
					if (waitingBox != null)
						waitingBox.setVisibility(View.GONE);
					if (state == 1)
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					else if (state == 2)
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					else if (state == 0)
					{
						String result = jsContentObj.getString("result");
						if (result == null || !result.equals("1"))
						{
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
						else
						{
							// Old stored credentials and login state are cleared before the new
							// userInfo and hashed password are written, saved and put in the
							// database; only then is the login flag set and LoginSuccess
							// broadcast, which closes registerActivity1.
							MyUtil.clearUserPassword(mContext);
							MyUtil.processLogoutWithoutLogin(mContext);
							myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
							myglobal.user.setUserPassword(MD5Util.MD5LC(etPass.getText().toString()));
							MyUtil.saveUserInfo(mContext);
							DBUtil.updateUser(mContext, myglobal.user, true);
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							UtilsMe.setIsLogin(mContext, true);
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.action.LoginSuccess"));
							Utils.hideKeyboard(mContext, etNickname);
							Utils.hideKeyboard(mContext, etPass);
							Utils.hideKeyboard(mContext, etPassAgain);
							Utils.hideKeyboard(mContext, etLinkMan);
							// The screen stays open until the tab task completes, since
							// goMainActivity is called from its onPostExecute.
							new TaskGetTabInfo().execute();
						}
					}
					break;
			}
		}
	};
	
	private void showRemainTime()
	{
		// At 0 the label switches to the retry text, the button is enabled and smsId is emptied,
		// so a registration sent after expiry carries an empty smsId.
		if (remainTime > 0)
		{
			btnGet.setText(getString(R.string.label_duanxin_yanzheng) + "(" + remainTime + "s)");
		}
		else
		{
			btnGet.setText(getString(R.string.label_zhongxinyanzheng));
			btnGet.setEnabled(true);
			smsId = "";
		}
	}
	
	private class TaskGetTabInfo extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Built in onPreExecute on the main thread and read in doInBackground.
		 */
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute()
		{
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("platformId", "42"));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Runs off the main thread; on an exception m_strRep keeps its initial value and
				// m_bIsFailed is set.
				m_strRep = Utils.postHttpSSL(mContext, "http://app.example:80/YAChatManage/clientAPI/getTabMenuInfo", m_paramList);
			} catch (Exception e)
			{
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// 下载完成,处理结果
			UtilsMe.setTabInfoJObj(registerActivity2.this, "");
			try
			{
				// A null parse result, a missing result or a missing menuInfo raises an exception
				// that is caught, keeping the reset value; only result "1" stores the menuInfo
				// JSON text.
				JSONObject jsonParam = JSON.parseObject(m_strRep);
				String strRes = jsonParam.getString("result");
				if (strRes.equals("1")) 
				{
					JSONObject jObj = (JSONObject) jsonParam.get("menuInfo");
					UtilsMe.setTabInfoJObj(registerActivity2.this, jObj.toString());
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			// Called whether or not the fetch worked, so a successful registration always ends in
			// MainActivity.
			goMainActivity();
		}
	}
}
