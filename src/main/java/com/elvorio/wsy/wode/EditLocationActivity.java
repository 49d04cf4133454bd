/*
 * Lets the user change their stored location, either by picking a province, city and district in a
 * region dialog or by accepting the place found by the Baidu location client, and saves the choice
 * to the server. init binds the views, starts the location client and seeds firstAddress and
 * inputAddress from the "nowLocation" extra. The listener fills the Baidu row and stops the client
 * after its first result. Both save paths post request code 40 with handler as the callback, and
 * handler parses the JSON reply, updates the global user and returns the new location to the
 * caller through setResult before finishing.
 */
package com.elvorio.wsy.wode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.dlg.DlgRegion;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class EditLocationActivity extends MyBaseActivity2{
	/**
	 * Created in init and stopped in onDestroy, so onDestroy relies on init having run.
	 */
	private LocationClient mLocationClient = null;
	private MyLocationListenner myListener = new MyLocationListenner();  // 定位当前坐标
	
	private LinearLayout filledLocateLinearLayout, baiduFilledLocateLinearLayout;;
	private ImageView loadingImageView;
	private TextView changeTextView, baiduChangeTextView, filledLocateTextView, baiduFilledLocateTextView;
	
	private Animation cycleAnimation;

	/**
	 * firstAddress is the text shown on entry (the "not filled" label or the passed location);
	 * inputAddress tracks the dialog choice, and comparing the two decides whether a save request
	 * is sent.
	 */
	private String firstAddress, inputAddress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_location);
		this.init();
	}
	@Override
	public void onDestroy() {
		// Stops location requests so the listener, which writes to this activity's views, does not
		// fire after it is gone.
		mLocationClient.stop();
		super.onDestroy();
	}
	/**
	 * 초기화
	 */
	private void init()
	{
		cycleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_cycle);
		LinearInterpolator lir = new LinearInterpolator();
		cycleAnimation.setInterpolator(lir);
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_edit_location);
		
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(myListener);
		// Options are applied before start() so the first request already uses them.
		this.setLocationOption();
		mLocationClient.start();
		
		firstAddress = this.getString(R.string.label_not_filling);
		inputAddress = firstAddress;
		filledLocateTextView = (TextView) findViewById(R.id.filled_edit_locate_tv);
		// A missing or empty extra keeps the "not filled" label as both the displayed and the
		// starting value.
		String location = getIntent().getStringExtra("nowLocation");
		if (!MyUtil.isEmpty(location)) {
			filledLocateTextView.setText(location);
			firstAddress =  location;
			inputAddress = firstAddress;
		}
		changeTextView = (TextView) findViewById(R.id.change_edit_locate_tv);
		changeTextView.setOnClickListener(this);
		
		filledLocateLinearLayout = (LinearLayout) findViewById(R.id.filled_edit_locate_ll);
		filledLocateLinearLayout.setOnClickListener(this);
		
		loadingImageView = (ImageView)findViewById(R.id.loading_edit_locate_iv);
		loadingImageView.startAnimation(cycleAnimation);
		
		baiduFilledLocateTextView = (TextView) findViewById(R.id.baidulocate_edit_locate_tv);
		baiduChangeTextView = (TextView) findViewById(R.id.baiduchange_edit_locate_tv);
		baiduChangeTextView.setOnClickListener(this);
		
		baiduFilledLocateLinearLayout = (LinearLayout) findViewById(R.id.baidulocate_edit_locate_ll);
		baiduFilledLocateLinearLayout.setOnClickListener(this);
		
		// The Baidu row stays unclickable until the listener yields a district, so the "locating"
		// or failure text cannot be submitted.
		baiduFilledLocateLinearLayout.setClickable(false);
		
		// The waiting overlay is raised above the content but stays hidden until a save request
		// starts; handler hides it again.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();

		waitingBox.setVisibility( View.GONE );
	}
	@Override
	public void onClick(View v)
	{
		switch( v.getId())
		{
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.change_edit_locate_tv:
			final DlgRegion dlg = new DlgRegion(this, R.style.DialogSlideAnim);
			Window window = dlg.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.gravity = Gravity.BOTTOM;
			// Clearing FLAG_DIM_BEHIND keeps the screen behind the bottom-anchored dialog
			// undimmed.
			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(wlp);
			dlg.show();
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					// Only a confirmed dialog changes inputAddress, e.g. names A, B and C become
					// "A B C"; cancelling leaves the previous value.
					if (dlg.isOK) {
						inputAddress = String.format("%s %s %s", dlg.mProvinceName, dlg.mCityName, dlg.mDistrictName);
						filledLocateTextView.setText(inputAddress);
					} 
				}
			});
			break;
		case R.id.filled_edit_locate_ll:
			// Three outcomes: nothing chosen shows a toast, an unchanged choice just finishes
			// without a request, and anything else is posted.
			if (inputAddress.equals(this.getString(R.string.label_not_filling))) {
				Toast.makeText(mContext, R.string.result_input_address, Toast.LENGTH_SHORT).show();
			}else if (inputAddress.equals(firstAddress)) {
				this.finish();
			}else {
				//정보수정
				MyHttpConnection con1 = new MyHttpConnection();
				RequestParams params1 = new RequestParams();
				params1.put("userToken", myglobal.user.getUserToken());
				params1.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params1.put("comefrom", inputAddress + "");
				// The request code 40 comes back as the message "type", which handler routes to
				// its case 40.
				con1.post(mContext, 40 , params1, handler);
				
				this.showWaitingView();
			}
			break;
		case R.id.baiduchange_edit_locate_tv:
			//baidu 정보수정(새로 얻기)
			baiduFilledLocateLinearLayout.setClickable(false);
			loadingImageView.setVisibility(View.VISIBLE);
			loadingImageView.startAnimation(cycleAnimation);
			baiduFilledLocateTextView.setText(this.getString(R.string.label_locating));
			mLocationClient.start();
			break;
		case R.id.baidulocate_edit_locate_ll:
			String baiduLocate = baiduFilledLocateTextView.getText().toString().trim();
			// Because the row is clickable only after a successful fix, this text is the "province
			// city district" string; if it equals the location on entry no request is made.
			if (baiduLocate.equals(firstAddress)) {
				this.finish();
			}else {
				//정보수정
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("comefrom", baiduLocate + "");
				con.post(mContext, 40 , params, handler);
				
				this.showWaitingView();
			}
			break;
		}
	}
	/**
	 * 设置定位参数
	 */
	private void setLocationOption() 
	{
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		option.setOpenGps(true); // 打开gps
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
		option.setCoorType("gcj02"); // 返回的定位结果坐标类型为gcj02
		int span = 1000;
		// A 1000 ms span would repeat requests, but the listener stops the client on its first
		// result, so each start() yields one fix.
		option.setScanSpan(span); // 设置发起定位请求的间隔时间为1000ms
		mLocationClient.setLocOption(option);
	}
	
	public class MyLocationListenner implements BDLocationListener {

		/**
		 * Every result first hides and stops the spinner and stops the client, whether or not an
		 * address was resolved.
		 */
		public void onReceiveLocation(BDLocation location) {
			loadingImageView.setVisibility(View.GONE);
			loadingImageView.clearAnimation();
			mLocationClient.stop();
			//获取百度地图当前位置
 			if (location.getDistrict() == null) 
			{
				baiduFilledLocateTextView.setText(EditLocationActivity.this.getString(R.string.label_faile_locate));
			} else 
			{
				String baiduLocation;
				// Uses the same space-joined format as the region dialog so either source compares
				// cleanly with firstAddress.
				baiduLocation = String.format("%s %s %s", location.getProvince(),
						location.getCity(), location.getDistrict());
				baiduFilledLocateTextView.setText(baiduLocation);
				baiduFilledLocateLinearLayout.setClickable(true);
			}
		}
	}
	/**
	 * 消息处理
	 * state: 0 成功, 1 网络错误, 2 内容错误
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			
			JSONObject jsContentObj = null;
			
			if (mContext == null) {
				return;
			}else {
				// State 1 is kept as a network error; any other state is replaced by the parse
				// outcome, 0 when the response parses to a non-null object and 2 otherwise,
				// including when parsing throws.
				if(state != 1)
				{
					state = 2;
					try
					{
						jsContentObj = JSON.parseObject(response);
						if (null != jsContentObj)
						{
							state = 0;
						}
						else
						{
							state = 2;
						}
					}catch (Exception e) {
					}
				}
			}
			// Only request code 40 is handled; other types are ignored.
			switch (type)
			{
			case 40:
				// Hidden before the state checks so every outcome clears the waiting overlay.
				hideWaitingView();
				if (state == 1)
				{
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if (state == 2)
				{
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}
				else if (state == 0)
				{
					// Reached only with state 0, so jsContentObj is non-null here. Only result "1"
					// counts as success; the reply then carries an "info" object with "comefrom".
					String result = jsContentObj.getString("result");
					String msgg = jsContentObj.getString("msg");
					// A true return from processErrorResult ends handling of this reply.
					if (MyUtil.processErrorResult(mContext, result, msgg)) break;
					if (result == null || !result.equals("1")) {
						Toast.makeText(mContext, msgg, Toast.LENGTH_SHORT).show();
						break;
					}
					JSONObject object = jsContentObj.getJSONObject("info");
					// Updates the shared global user so other screens read the new location.
					myglobal.user.setComefrom(object.getString("comefrom"));//文本框显示为comefrom。所以传递一个字段过去
					
					Intent intent = new Intent();
					// The caller receives the server's stored value under "resultLocate", not the
					// locally built text.
					intent.putExtra("resultLocate", object.getString("comefrom"));
	                EditLocationActivity.this.setResult(RESULT_OK, intent);//返回数据
	                EditLocationActivity.this.finish();//销毁当前界面  触发后为onActivityResult()方法
				}
				break;
			default:
				break;
			}
		}
	};
}
