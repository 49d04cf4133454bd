/*
 * An activity that sends one request to a server endpoint and reports the outcome. The request
 * carries the current user's token, an install id read from secure preferences, an index passed in
 * through the intent, and text the user can edit. onCreate wires the views and pre-fills that
 * text. A tap on btnOK or tvRight hides the keyboard and starts TaskJiaHaoyou. The task builds its
 * parameters on the UI thread, posts them in the background, then maps the JSON "result" code to a
 * toast, closing with RESULT_OK only on "1".
 */
package com.elvorio.wsy.haoyou;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UIBaseActivity;
import com.elvorio.wsy.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.widget.CustEditTextWithDelete;

public class HaoyouTianjiaActivity extends UIBaseActivity {

	/**
	 * Read from the intent extra "IT_KEY_IDX" (0 when the extra is absent) and sent unchanged as
	 * "friendIdx".
	 */
	long m_lIdx = 0;
	
	CustEditTextWithDelete etYanzheng;
	Button btnOK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
        setContentView(R.layout.activity_haoyou_tianjiao);        
        
        m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
        
        ((Button)findViewById(R.id.btnOK)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
        ((TextView)findViewById(R.id.tvRight)).setOnClickListener(this);
        
        etYanzheng = (CustEditTextWithDelete)findViewById(R.id.etYanzheng);
        // Pre-fills the field with the label string followed by the user name, so the field starts
        // non-empty and the user may send without typing.
        etYanzheng.setText(getString(R.string.label_qingqiu_jia_haoyou) + myglobal.user.getUserName());
        
        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);
        
        
        ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_yanzhengxinxi));
        findViewById(R.id.loOption).setVisibility(View.VISIBLE);
    	findViewById(R.id.ivIconRight).setVisibility(View.INVISIBLE);
    	findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		
    	// The overlay is brought to the front so that, once shown by the task, it draws over every
    	// sibling view; it stays hidden until a request starts.
    	waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
    	waitingBox.bringToFront();
    	waitingBox.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause() {					
		// Closes the soft keyboard before the activity leaves the screen, so it does not stay open
		// over the next one.
		Utils.hideKeyboard(mContext, etYanzheng);
		super.onPause();
	}
	
	/**
	 * Returns true when the trimmed text is empty, so true means there is nothing to send.
	 */
	private boolean checkValue(){
		if (Utils.isEmpty(etYanzheng.getText().toString().trim())) 
			return true;
		
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnOK:
		// Both controls take the same send path.
		case R.id.tvRight:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  	
	            
	            // A fresh task is created on every tap because an AsyncTask instance can be
	            // executed only once.
	            new TaskJiaHaoyou().execute();
			break;
		default:
			break;
		}
	}
	
	private class TaskJiaHaoyou extends AsyncTask<Void, Void, Void>{
		List<NameValuePair> m_paramList;		
		boolean m_bIsFailed = false;
		
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			showWaitingView();
			
			// The parameters are gathered here on the UI thread because doInBackground must not
			// read views; the text is trimmed as it is sent.
			m_paramList = new ArrayList<NameValuePair>();
			
			m_paramList.add(new BasicNameValuePair("platformId", "42"));
        	m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));    
        	m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lIdx));
        	m_paramList.add(new BasicNameValuePair("checkInfo", etYanzheng.getText().toString().trim()));
        	        	
			// Clears the flag so that each run starts from success.
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception sets the failure flag, and onPostExecute then shows the network
				// error instead of parsing the response.
				m_strRep = Utils.postHttpSSL(mContext, "http://app.friendchat.example:80/YAChatManage/clientAPI/requestAddMsgFriend", m_paramList);								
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
			} else {
				try {
					// A body that is not JSON, or one with no "result" key, throws here and is
					// reported as a server error by the catch below.
					JSONObject jsonParam = (JSONObject)JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						shortToast(mContext, getResources().getString(R.string.msg_fasong_chenggong));
						setResult(RESULT_OK);
						finish();
					}else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}else if(jsonParam.getString("result").equals("-2")){
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
					}else if(jsonParam.getString("result").equals("-3")){
						shortToast(mContext, getResources().getString(R.string.result_pingtaihao_buyiyang));
					}else if(jsonParam.getString("result").equals("-4")){
						shortToast(mContext, getResources().getString(R.string.result_yijing_pengyou));
					}else if(jsonParam.getString("result").equals("-5")){
						shortToast(mContext, getResources().getString(R.string.result_yijing_fasong_qingqiu));
					}else {
						// Any other code, such as "0" or "-6", is handed to Utils.logout together
						// with the code string.
						Utils.logout (mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}	

}
