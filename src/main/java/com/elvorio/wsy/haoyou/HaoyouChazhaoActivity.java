/*
 * Lets the user look up another member by mobile number, or open a QR scanner from the header.
 * Tapping OK checks the trimmed number and starts TaskGetInfo, which posts it with the user token,
 * install id and platform id off the UI thread. On a result of "1" it opens YonghuZhiliaoActivity
 * with the returned userIdx. Scanning needs camera permission; if it has to be requested, the
 * scanner opens only from onRequestPermissionsResult once the user grants it.
 */
package com.elvorio.wsy.haoyou;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UIBaseActivity;
import com.elvorio.wsy.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.qrcode.activity.CaptureActivity;

public class HaoyouChazhaoActivity extends UIBaseActivity {
	
	EditText etPhone;
	Button btnOK;
	
	/**
	 * Request code that links the camera permission request to its callback; results with any
	 * other code are ignored.
	 */
	private final int REQ_PERMISSION = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_haoyou_chazhao);
		initView();
	}

	private void initView() {
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.label_chazhao_haoyou));
		
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.tvRight).setVisibility(View.GONE);
		findViewById(R.id.ivIconRight).setVisibility(View.VISIBLE);

		((ImageView)findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_qrscan);
		findViewById(R.id.loOption).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When permission is not yet granted, requestPermission asks and returns false, so
				// nothing opens here and the scan waits for the permission callback.
				if(requestPermission()) 
					goToScan();
			}
		});

		
		etPhone = (EditText)findViewById(R.id.etPhone);
		
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		
		// The waiting overlay is brought to the front so that, while showWaitingView shows it, it
		// covers the form.
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}
	
	// Returns true if the camera permission is already granted, otherwise asks for it
	private boolean requestPermission(){
		boolean bRet = false;
		// Any exception leaves bRet false, so the scanner is not opened.
		try {
			if(ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.CAMERA},REQ_PERMISSION);
			} else {
				bRet = true;
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return bRet;
	}

	@Override  
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if(requestCode == REQ_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				// This re-checks through requestPermission instead of calling goToScan directly;
				// with the grant now in place it returns true without asking again.
				if(requestPermission())
					goToScan();
		}
	}
	
	private void goToScan(){
		Intent it = new Intent(mContext , CaptureActivity.class);
		startActivity(it);
	
	}
	
	@Override
	protected void onPause() {
		// Hides the soft keyboard before the screen is covered, for example when the scanner or
		// profile screen opens.
		Utils.hideKeyboard(mContext, etPhone);
		super.onPause();
	}
	
	private boolean checkValue() {
		boolean bFlg = false;
		
		// The input is trimmed, so "   " counts as empty and gets the first toast. Only a number
		// that also passes checkMobileNO makes this return true.
		if(MyUtil.isEmpty(etPhone.getText().toString().trim())){
			shortToast(mContext, getString(R.string.msg_qingshuru_shoujihaoma));
		}else if(!MyUtil.checkMobileNO(etPhone.getText().toString().trim())) {
			shortToast(mContext, getString(R.string.msg_shoujihaoma_buzhengque));
		}else {
			bFlg = true;
		}
		return bFlg;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK: {
			if(checkValue()){
				// A new task is built on every tap because an AsyncTask can run only once; true
				// shows the waiting overlay for the duration.
				new TaskGetInfo(true).execute();
			}
		}
			break;
		case R.id.btnBack:
			finish();
			break;
		default:
			break;
		}
	}
	
	// Looks up a member by phone number and opens their profile
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		List <NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";
		public TaskGetInfo(boolean bShow){
			m_bShow = bShow;
		}
		
		@Override
		protected void onPreExecute () {
			if(m_bShow) showWaitingView();
			// The parameters are built here on the UI thread because they read etPhone, and the
			// list is rebuilt on each run.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("phoneNum", etPhone.getText().toString().trim()));
			m_paramList.add(new BasicNameValuePair("platformId", "42"));
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Any exception marks the run as failed, so onPostExecute shows the network error
				// instead of parsing m_strRep.
				m_strRep = Utils.postHttpSSL(mContext, "http://app.example:80/YAChatManage/clientAPI/getMemberByPhone", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
		
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(m_bShow) hideWaitingView();
			if (m_bIsFailed){
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}else{
				try {
					// A reply that fails to parse, or lacks "result" or "info", throws here and
					// lands in the catch with the server-error toast. "-1", "-2" and "-3" each map
					// to a toast. Any other code goes to Utils.logout.
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					if(jsonParam.getString("result").equals("1")){
						long lUIdx = jsonParam.getJSONObject("info").getLongValue("userIdx");
						Intent it = new Intent(mContext , YonghuZhiliaoActivity.class);
						// The profile screen receives the member index under the extra key
						// "IT_KEY_IDX".
						it.putExtra("IT_KEY_IDX", lUIdx);
						startActivity(it);
					}else if(jsonParam.getString("result").equals("-2")){
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai1));
					}else if(jsonParam.getString("result").equals("-3")){
						shortToast(mContext, getResources().getString(R.string.result_gaiyonghu_jujiele_tianjiahaoyou));
					}else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}else{
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				}catch (Exception e) {
		    		shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}

}
