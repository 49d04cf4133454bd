/*
 * Shows a form that either creates a new delivery address or, when an AddressItem arrives as the
 * "sel_item" extra, edits, sets as default or deletes that address on the server. onCreate reads
 * the extra first, then initView wires the views and initData copies the existing item into them,
 * so the item decides the title and whether the bottom buttons show. The region text is kept in
 * the address field, filled from the item or from LocationActivity through onActivityResult, apart
 * from the editable fields. Each button posts a request with a numeric type code, handler switches
 * on the same code, and on success an Intent whose "type" extra is 0 add, 1 edit, 2 default or 3
 * delete goes back to the caller before finishing.
 */
package com.elvorio.wsy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.AddressItem;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.baidumap.LocationActivity;

/*
 * 제목 : 주소 추가/편집
*/
public class addDeliveryAddressActivity extends MyBaseActivity {

	/**
	 * Request code for the location picker; onActivityResult matches on it to know that the result
	 * carries a picked address.
	 */
	public static final int REQUEST_GET_LOCATION = 6;
	TextView tvAddress;
	EditText etName, etPhone, etDetailAddress, etPostCode;
	/**
	 * Region text taken from the edited item or from the location picker; tvAddress only displays
	 * it, this field is what is sent as address1, and it must be non-empty before saving.
	 */
	String address = "";
	
	/**
	 * Address being edited, or null when adding a new one; null also hides the default and delete
	 * bar and makes both of those buttons do nothing.
	 */
	AddressItem sel_item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_delivery_address);
        
        // Read before initView because the title and the bottom bar both depend on whether an item
        // was passed.
        sel_item = getIntent().getParcelableExtra("sel_item");
        initView();
        initData();
    }
	
	void initView() {
		// waitingBox comes from the base class; it is raised above the other views and hidden
		// until a request starts.
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);		
		
		if(sel_item == null) {
			((TextView)findViewById(R.id.tvTitle)).setText("\u6dfb\u52a0\u6536\u8d27\u5730\u5740");
		}else {
			((TextView)findViewById(R.id.tvTitle)).setText("\u4fee\u6539\u6536\u8d27\u5730\u5740");
		}
		
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		
		((LinearLayout)findViewById(R.id.llAddress)).setOnClickListener(this);
		((Button)findViewById(R.id.btnDefault)).setOnClickListener(this);
		((Button)findViewById(R.id.btnDelete)).setOnClickListener(this);
		
		tvAddress = (TextView)findViewById(R.id.tvAddress);
		etName = (EditText)findViewById(R.id.etName);
		etPhone = (EditText)findViewById(R.id.etPhone);
		etDetailAddress = (EditText)findViewById(R.id.etDetailAddress);
		etPostCode = (EditText)findViewById(R.id.etPostCode);
		
		// llBottom holds the default and delete buttons, which act only on an existing address.
		if(sel_item != null) {
			findViewById(R.id.llBottom).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.llBottom).setVisibility(View.GONE);
		}
	}
	
	void initData() {
		if(sel_item != null) {
			tvAddress.setText(sel_item.userAddress);
			etName.setText(sel_item.userName);
			etPhone.setText(sel_item.userPhone);
			etDetailAddress.setText(sel_item.detailAddress);
			// The post code field is loaded from userEmail, the same field the save request sends
			// under the "email" key and the edit reply writes back.
			etPostCode.setText(sel_item.userEmail);
			// Seeding address lets an edit be saved without picking the region again; otherwise
			// the empty-address check would block it.
			address = sel_item.userAddress;
		}
	}
	
	@Override
	public void onClick(final View v) {
		switch (v.getId()) 
		{
			case R.id.btnBack: // 뒤로 가기
	            finish();
				break;
				
			case R.id.loOption: //변경 완료
				// Ignores the tap while the base class reports a request in flight, so a double
				// tap cannot post twice.
				if(getThread_flag() == true) {
					return;
				}
				// Validation stops at the first failing field and shows its toast; the order is
				// name, phone presence, phone format through MyUtil.isMobile, region, then post
				// code. The detail address is never checked and may be sent empty.
				if(MyUtil.isEmpty(etName.getText().toString().trim())) {
					Toast.makeText(mContext, "\u8bf7\u8f93\u5165\u6536\u8d27\u4eba\u59d3\u540d\u3002", Toast.LENGTH_SHORT).show();
					return;
				}
				if(MyUtil.isEmpty(etPhone.getText().toString().trim())) {
					Toast.makeText(mContext, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801\u3002", Toast.LENGTH_SHORT).show();
					return;
				}
				if(MyUtil.isMobile(etPhone.getText().toString().trim()) == false) {
					Toast.makeText(mContext, "\u624b\u673a\u53f7\u7801\u4e0d\u6b63\u786e\u3002", Toast.LENGTH_SHORT).show();
					return;
				}
				if(MyUtil.isEmpty(address)) {
					Toast.makeText(mContext, "\u8bf7\u9009\u62e9\u6240\u5728\u5730\u533a\u3002", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(MyUtil.isEmpty(etPostCode.getText().toString().trim())) {
					Toast.makeText(mContext, "\u8bf7\u8f93\u5165\u90ae\u653f\u7f16\u7801\u3002", Toast.LENGTH_SHORT).show();
					return;
				}
				{
					// installId is read from secure preferences under "wsy_getui_cid"; edit mode
					// adds addressIdx and posts type 44, add mode posts type 43, and the handler
					// reads the same number back to pick its branch.
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("userToken", myglobal.user.getUserToken());
					params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
					params.put("name", etName.getText().toString().trim());
					params.put("phone", etPhone.getText().toString().trim());
					params.put("address1", address);
					params.put("address2", etDetailAddress.getText().toString().trim());
					params.put("email", etPostCode.getText().toString().trim());
					if(sel_item != null) {
						params.put("addressIdx", sel_item.addressIdx+"");
						con.post(mContext, 44, params, handler);
					}else {
						con.post(mContext, 43, params, handler);
					}			
					
					// The progress overlay appears once the post has been started; each handler
					// case hides it again and clears the thread flag.
					showWaitingView();
				}
				break;
			
			case R.id.llAddress:
				if(getThread_flag() == true) {
					return;
				}else {
					//키패드 숨기는 부분
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// getCurrentFocus() can return null when no view has focus, so it is
					// checked first.
					View focus = getCurrentFocus();
					if(focus != null) {
						imm.hideSoftInputFromWindow(focus.getWindowToken(),0);
					}
					
					// call_type 3 is handed to LocationActivity as is; the picked address comes
					// back through onActivityResult under REQUEST_GET_LOCATION.
					Intent it = new Intent(mContext, LocationActivity.class);
					it.putExtra("call_type", 3);
					startActivityForResult(it, REQUEST_GET_LOCATION);
				}
				break;
			
			case R.id.btnDefault: // 기본 주소로 설정
				if(sel_item != null) {
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("userToken", myglobal.user.getUserToken());
					params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
					params.put("addressIdx", sel_item.addressIdx+"");
					// Only addressIdx identifies the address; the reply is handled under type 45.
					con.post(mContext, 45, params, handler);
					
					showWaitingView();
				}
				break;
			
			case R.id.btnDelete: // 삭제 버튼
				if(sel_item != null) {
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("userToken", myglobal.user.getUserToken());
					params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
					params.put("addressIdx", sel_item.addressIdx+"");
					params.put("defaultFlag", "1");
					// The delete request sends addressIdx and defaultFlag "1" under type 46.
					con.post(mContext, 46, params, handler);
					
					showWaitingView();
				}
				break;
					
			default:
				break;
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case REQUEST_GET_LOCATION:
				// A cancelled pick leaves address and tvAddress unchanged.
				if(resultCode == Activity.RESULT_OK && mContext != null) {
					String latitude = data.getStringExtra("latitude");
					String longitude = data.getStringExtra("longitude");
					address = data.getStringExtra("address");
					tvAddress.setText(address);
				}
				break;
		}
	}
	/**
	 * Receives the reply for every request; the message bundle carries "type" (the code passed to
	 * post), "state" and "content" (the raw body).
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;
			
			if(mContext == null)
				return;
			
			// Any state other than 1 is worked out again: it becomes 2 and drops to 0 only when
			// the body parses to a non-null JSON object, so 0 is the one state in which
			// jsContentObj can be read. For example, a body that makes parseObject throw leaves
			// state 2 and the content error toast.
			if(state != 1) {	
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) {
						state = 0;
	                }
				}catch(Exception e) {
				}
			}
			
			switch(type) 
			{
				case 43: // 수하장 주소 추가
				{
					// The flag is cleared and the overlay hidden before the state checks, so every
					// outcome, errors included, unlocks the form.
					setThread_flag(false);					
					hideWaitingView();
					
					if (state == 1) { 
						// no network
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}else if (state == 2) { 
						// wrong content
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");

						// A false return means processErrorResult did not handle the reply itself;
						// only then is result compared with "1", and any other value shows the
						// server's msg.
						if(MyUtil.processErrorResult(mContext, result, message) == false) {
							if(result != null && result.equals("1") == true) {
								Toast.makeText(mContext, "\u6dfb\u52a0\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
								
								// The new address is built from addressInfo; if that object is
								// missing, an empty AddressItem is still returned with type 0.
								JSONObject info = jsContentObj.getJSONObject("addressInfo");
						 		AddressItem item = new AddressItem();
						 		if(info != null) {
									item.setPropertys(info);
								}
						 		
								Intent it = new Intent();
								it.putExtra("type", 0);
								it.putExtra("item", item);
								setResult(Activity.RESULT_OK, it);
								finish();
							}
							else {
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
				}
				
				case 44: // 수하장 주소 수정
				{
					setThread_flag(false);					
					hideWaitingView();
					
					if (state == 1) { 
						// no network
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}else if (state == 2) { 
						// wrong content
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");

						if(MyUtil.processErrorResult(mContext, result, message) == false) {
							if(result != null && result.equals("1") == true) {
								Toast.makeText(mContext, "\u4fee\u6539\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
								
								// The reply carries no updated record, so the local item is
								// refilled from the form, trimmed the same way as when sent,
								// before it is returned with type 1.
								sel_item.userName = etName.getText().toString().trim();
								sel_item.userPhone = etPhone.getText().toString().trim();
								sel_item.userAddress = address;
								sel_item.detailAddress = etDetailAddress.getText().toString().trim();
								sel_item.userEmail = etPostCode.getText().toString().trim();
								
								Intent it = new Intent();
								it.putExtra("type", 1);
								it.putExtra("item", sel_item);
								setResult(Activity.RESULT_OK, it);
								finish();
							}
							else {
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
				}
				
				case 45: // 수하장 주소 기본 설정
				{
					setThread_flag(false);					
					hideWaitingView();
					
					if (state == 1) { 
						// no network
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}else if (state == 2) { 
						// wrong content
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");

						if(MyUtil.processErrorResult(mContext, result, message) == false) {
							if(result != null && result.equals("1") == true) {
								Toast.makeText(mContext, "\u8bbe\u7f6e\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
								
								// Only the local copy is marked default here; it goes back to the
								// caller with type 2.
								sel_item.defaultFlag = 1;
								Intent it = new Intent();
								it.putExtra("type", 2);
								it.putExtra("item", sel_item);
								setResult(Activity.RESULT_OK, it);
								finish();
							}
							else {
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
				}
				
				case 46: // 수하장 주소 삭제
				{
					setThread_flag(false);					
					hideWaitingView();
					
					if (state == 1) { 
						// no network
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}else if (state == 2) { 
						// wrong content
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");

						if(MyUtil.processErrorResult(mContext, result, message) == false) {
							if(result != null && result.equals("1") == true) {
								Toast.makeText(mContext, "\u5220\u9664\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
								
								// No item is attached, so the result carries only type 3.
								Intent it = new Intent();
								it.putExtra("type", 3);
								setResult(Activity.RESULT_OK, it);
								finish();
							}
							else {
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
				}
			}		
		}
	};
}
