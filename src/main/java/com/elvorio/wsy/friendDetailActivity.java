/*
 * Shows a user's profile, chosen by the friendIdx extra, and lets the viewer block them, edit a
 * remark, report them or open a chat. For the signed-in user's own id the fields come from
 * myglobal.user and no request is made. For anyone else request type 20 fetches the profile into
 * the shared `handler`, which also processes the block toggle (61) and the chat check (62).
 * isBlock is flipped before the toggle request and flipped back when that request fails;
 * `changeBlockState` then redraws the switch and the message button.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.NewsItem;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class friendDetailActivity extends MyBaseActivity 
{
	RoundedImageView iv_photo;
	Button btnOK;
	/**
	 * Id of the profile being shown; 0 when the intent carries no "friendIdx".
	 */
	long friendIdx = 0;
	boolean isGotoChat = false;
	NewsItem sel_item;
	
	ImageView ivBlockThis;
	TextView tvName, tvPhone, tvNickName, tvAddress, tvSign;
	String title, content;
	/**
	 * 1 when the shown user is blocked, otherwise 0; toggled with 1-isBlock so it stays within 0
	 * and 1.
	 */
	int isBlock = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_detail);
		
		// sel_item is later handed to the chat screen, so it must be present in the intent for the
		// type 20 and 62 replies to work.
		friendIdx = getIntent().getLongExtra("friendIdx", 0);
		sel_item = (NewsItem)getIntent().getParcelableExtra("sel_item");
		
		initView();
		initData();
	}
	
	void initView() {
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.tvTitle)).setText("详细资料");
		findViewById(R.id.btnBack).setOnClickListener(this);
		btnOK = (Button)findViewById(R.id.btnOK);
		findViewById(R.id.llDetail).setOnClickListener(this);
		findViewById(R.id.llReport).setOnClickListener(this);
		btnOK.setOnClickListener(this);
		
		iv_photo = (RoundedImageView)findViewById(R.id.iv_photo);
		iv_photo.setOnClickListener(this);
		ivBlockThis = (ImageView)findViewById(R.id.ivBlockThis);
		ivBlockThis.setOnClickListener(this);
	    tvName = (TextView)findViewById(R.id.tvName);
	    tvPhone = (TextView)findViewById(R.id.tvPhone);
	    tvNickName = (TextView)findViewById(R.id.tvNickName);
	    tvAddress = (TextView)findViewById(R.id.tvAddress);
	    tvSign = (TextView)findViewById(R.id.tvSign);
	    
	    btnOK.setVisibility(View.GONE);
	    // Viewing one's own profile hides the remark entry.
	    if(friendIdx==myglobal.user.getUserIdx()) {
	    	findViewById(R.id.llDetail).setVisibility(View.GONE);
	    }
	}
	void initData() {
		// Requests the portrait scaled to the potraitSize dimension in both width and height.
		showImageByLoader(MyHttpConnection.getPortraitURL(friendIdx,0, true,(int)(getResources().getDimension(R.dimen.potraitSize)), (int)(getResources().getDimension(R.dimen.potraitSize))), iv_photo, optionsPortrait, 0);
		
		if(friendIdx==myglobal.user.getUserIdx()) {
			tvName.setVisibility(View.GONE);
			// A security value of 0 shows the number in full; any other value passes it through
			// MyUtil.getEncriptPhone first.
			tvPhone.setText("手机号："+(myglobal.user.getSecurity()==0 ? myglobal.user.getUserPhone() : MyUtil.getEncriptPhone(myglobal.user.getUserPhone())));
			tvNickName.setText("昵称："+myglobal.user.getUserName());
			tvAddress.setText(myglobal.user.getUserAddress());
			tvSign.setText(myglobal.user.getUserSign());
		}
		else {
			tvName.setText("");
			tvName.setVisibility(View.GONE);
			tvPhone.setText("手机号：");
			tvNickName.setText("昵称：");
			tvAddress.setText("");
			tvSign.setText("");
			
			// The labels were reset to their empty prefixes above so nothing stale shows while the
			// type 20 reply is pending.
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("friendIdx", ""+friendIdx);
			con.post(mContext, 20, params, handler);
			
			showWaitingView();
		}
	}
	
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if(mContext==null) return;
			
			JSONObject jsContentObj = null;
			// State 1 means a network failure. Any other state is parsed and becomes 0 only when
			// the body is a JSON object, otherwise 2.
			if(state==1) {
			} else {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if(jsContentObj!=null) state = 0;
				} catch (Exception e) { }
			}
			
			switch(type)
			{
				case 61:
					setThread_flag(false);
					hideWaitingView();
					
					if(state==1){
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
						// Undoes the optimistic flip made on click, so isBlock again matches the
						// last confirmed state.
						isBlock = 1-isBlock;
					}else if(state==2){
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						isBlock = 1-isBlock;
					}else if(state==0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						
						// When MyUtil.processErrorResult handles the result, the handler stops
						// here.
						if(MyUtil.processErrorResult(mContext, result, message)) return;
						
						if(result!=null && result.equals("1")) {
							changeBlockState();
						}
						else {
							isBlock = 1-isBlock;
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
					break;
					
				case 20: 
					setThread_flag(false);
					hideWaitingView();
					
					if(state==1){
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}else if(state==2){
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}else if(state==0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						
						if(MyUtil.processErrorResult(mContext, result, message)) return;
						
						if(result!=null && result.equals("1")) {
							JSONObject info = jsContentObj.getJSONObject("info");
							if(info!=null) {
								String userName = MyUtil.getStringFromObj(info.get("userName"));
								content = MyUtil.getStringFromObj(info.get("content"));
								title = MyUtil.getStringFromObj(info.get("title"));
								String userAddress = MyUtil.getStringFromObj(info.get("userAddress"));
								String userPhone = MyUtil.getStringFromObj(info.get("userPhone"));
								String userSign = MyUtil.getStringFromObj(info.get("userSign"));
								int security = MyUtil.getIntFromObj(info.get("security"));
								int isFriend = MyUtil.getIntFromObj(info.get("isFriend"));
								isBlock = MyUtil.getIntFromObj(info.get("isBlock"));
								// Updates the carried item's name so the chat screen opened later
								// shows the fetched user name.
								sel_item.name = userName;
								
								if(MyUtil.isValid(title)) {
									tvName.setVisibility(View.VISIBLE);
									tvName.setText(title);
								}
								else tvName.setVisibility(View.GONE);
								// The message button appears only for friends; for a non-friend it
								// stays hidden even though changeBlockState still sets its text.
								if(isFriend==1) btnOK.setVisibility(View.VISIBLE);
								else btnOK.setVisibility(View.GONE);
								tvPhone.setText("手机号："+(security==0 ? userPhone : MyUtil.getEncriptPhone(userPhone)));
								tvNickName.setText("昵称："+userName);
								tvAddress.setText(userAddress);
								tvSign.setText(userSign);
								
								// Draws the switch and button from the fetched isBlock value.
								changeBlockState();
							}
						}
						else Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
					break;
					
				case 62: 
					setThread_flag(false);
					hideWaitingView();
					
					if(state==1){
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}else if(state==2){
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}else if(state==0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						
						if(MyUtil.processErrorResult(mContext, result, message)) return;
						
						if(result!=null && result.equals("1")) {
							// An open chat window is sent message 502 before the new chat is
							// started.
							if(myglobal.chatWindow!=null && myglobal.chat_item!=null) {
								MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
							}
							Intent it = new Intent(mContext, chattingActivity.class);
							it.putExtra("sel_item", sel_item);
							startActivity(it);
							
							Intent it1 = new Intent();
							it1.putExtra("isGotoChat", true);
							// isGotoChat=true tells the caller that a chat was opened.
							setResult(RESULT_OK, it1);
							finish();
						}
						else Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	
	@Override
	public void onClick(View view) 
	{
		switch(view.getId()) {
			case R.id.iv_photo:
				Intent it = new Intent(mContext, ImageViewActivity.class);
				it.putExtra("call_type",2);
				// Passes 0 for both sizes, unlike the scaled URL used for the thumbnail.
				it.putExtra("image_url",  MyHttpConnection.getLargePortraitURL(friendIdx,0,true,0,0));
				mContext.startActivity(it);
				break;
				
			case R.id.llDetail:
				it = new Intent(mContext, remarkInfoActivity.class);
				it.putExtra("targetIdx", friendIdx);
				it.putExtra("isGroup", 0);
				it.putExtra("title", title);
				it.putExtra("content", content);
				// Request code 421 routes the edited remark back through onActivityResult.
				startActivityForResult(it,421);
				break;
				
			case R.id.llReport:
				it = new Intent(mContext, reportActivity.class);
				it.putExtra("IT_KEY_IDX", friendIdx);
				startActivity(it);
				break;
				
			case R.id.ivBlockThis:
				// Flipped before sending, so the request carries the desired new state; for
				// example 0 becomes 1 to ask for a block.
				isBlock = 1-isBlock;
				
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("userToken",myglobal.user.getUserToken());
				params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("friendIdx",""+friendIdx);
				params.put("state",""+isBlock);
				con.post(mContext, 61, params, handler);
				showWaitingView();
				break;
				
			case R.id.btnOK:
				// While the user is blocked the button does nothing.
				if(isBlock==1) return;
					
				con = new MyHttpConnection();
				params = new RequestParams();
				params.put("userToken",myglobal.user.getUserToken());
				params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("friendIdx",""+friendIdx);
				con.post(mContext, 62, params, handler);
				showWaitingView();
				break;
				
			case R.id.btnBack:	// exit
				finish();
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed child screens leave the current title, content and result untouched.
		if(resultCode!=RESULT_OK) return;
		
		switch(requestCode) 
		{
			case 421:
				title = data.getStringExtra("title");
				content = data.getStringExtra("content");
				if(MyUtil.isValid(title)) {
					tvName.setVisibility(View.VISIBLE);
					tvName.setText(title);
				}
				else tvName.setVisibility(View.GONE);
				
				Intent it = new Intent();
				it.putExtra("isGotoChat", false);
				it.putExtra("title", title);
				it.putExtra("content", content);
				// Records the edited remark as this screen's result with isGotoChat=false; the
				// screen stays open.
				setResult(RESULT_OK, it);
				break;
		}
	}
	
	/**
	 * With isBlock 1 the switch shows on and the button shows the blocked text on a gray
	 * background; otherwise the switch shows off and the button shows the send-message text on a
	 * blue background.
	 */
	void changeBlockState() {
		if(isBlock==1) {
			ivBlockThis.setImageResource(R.drawable.icon_switch_on);
			
			btnOK.setText("该用户已屏蔽");
			btnOK.setBackgroundResource(R.drawable.btn_light_gray_back_5);
		}
		else {
			ivBlockThis.setImageResource(R.drawable.icon_switch_off);
			
			btnOK.setText("发消息");
			btnOK.setBackgroundResource(R.drawable.btn_blue_back_5);
		}
	}
}
