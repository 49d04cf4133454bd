/*
 * Lists the accounts stored in the local database, marks the one that matches the global current
 * user, and switches between them. Tapping another account when online posts a login request of
 * type 1. The handler then copies the returned user info into the global user, saves it to
 * preferences and the database, and logs the previous token out with a type 52 request. Offline,
 * the tap switches to the stored account directly, or logs out if that account has no stored
 * password. sel_userItem and oldToken carry the tapped account and the earlier token from the tap
 * to the handler, and the thread flag blocks a second switch while a login is pending.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.UserItem;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class accountActivity extends MyBaseActivity  {
	/**
	 * Reloaded from the database on every initData call, so the rows follow additions and
	 * deletions made in screens opened from here.
	 */
	ArrayList<UserItem> arrUsers;
	
	LinearLayout llAccount;
	/**
	 * Account from the last accepted tap; the login handler and gotoDBLogin both read it, so it is
	 * set before the request is posted.
	 */
	UserItem sel_userItem = null;
	/**
	 * Token of the user who was active before the switch, captured at tap time because the handler
	 * overwrites the global user before logging this token out.
	 */
	String oldToken = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilding in onResume rather than onCreate picks up accounts added or deleted in the
		// screens started from this one.
		initData();
	}
	
	void initView(){
		findViewById(R.id.loOption).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_edit));
		
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.tvTitle)).setText("帐号管理");
		findViewById(R.id.btnBack).setOnClickListener(this);
		llAccount = (LinearLayout)findViewById(R.id.llAccount);
		findViewById(R.id.llAddAccount).setOnClickListener(this);
		findViewById(R.id.llLogout).setOnClickListener(this);
	}
	
	void initData(){
		arrUsers = DBUtil.readUserList(mContext);
		// With a null or empty list nothing is cleared, so rows drawn by an earlier pass stay on
		// screen.
		if(arrUsers != null && arrUsers.size() > 0){
			//1)list users on the screen.
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Old rows are removed first; without this each resume would append a second copy of
			// every account.
			llAccount.removeAllViews();
			for(int i = 0;i < arrUsers.size();i++){
				UserItem item = arrUsers.get(i);
				LinearLayout subview = (LinearLayout) vi.inflate(R.layout.account_item, null);
				RoundedImageView ivItemIcon = (RoundedImageView)subview.findViewById(R.id.ivItemIcon);
				TextView tvItemName = (TextView)subview.findViewById(R.id.tvItemName);
				TextView tvItemPhone = (TextView)subview.findViewById(R.id.tvItemphone);
				ImageView ivItemCheck = (ImageView)subview.findViewById(R.id.ivItemCheck);
				String url = MyHttpConnection.getPortraitURL(
						item.getUserIdx(), 0, false,
						(int)getResources().getDimension(R.dimen.memberIconSize), 
						(int)getResources().getDimension(R.dimen.memberIconSize));
				showImageByLoader(url, ivItemIcon, optionsPortrait, 0);
				tvItemName.setText(item.getUserName());
				tvItemPhone.setText(item.getUserPhone());

				// Only the row whose user index equals the global user's index shows the check
				// mark; the comparison is by index, not by object.
				if(item.getUserIdx() == myglobal.user.getUserIdx()){
					ivItemCheck.setVisibility(View.VISIBLE);
				}else{
					ivItemCheck.setVisibility(View.GONE);
				}
				
				// The tag carries the row's account to the click listener, which reads it back
				// from the clicked view.
				subview.setTag(item);
				subview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserItem item = (UserItem)v.getTag();
						// Taps are ignored on rows without a tag, on the account already in use,
						// and while an earlier login is still waiting for its reply.
						if(item != null && (item.getUserIdx() != myglobal.user.getUserIdx()) && !getThread_flag()){
							sel_userItem = item;
							
							if(MyUtil.canConnect(mContext,false)){
								// Raised before posting, so further taps are ignored until the
								// handler lowers it on the type 1 reply.
								setThread_flag(true);
								oldToken = myglobal.user.getUserToken();
								MyHttpConnection con = new MyHttpConnection();
								RequestParams params = new RequestParams();
				        		params.put("phone", sel_userItem.getUserPhone());
				        		params.put("pass", sel_userItem.getUserPassword());
				        		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				        		params.put("platformId", "42");
								// Request type 1 is the one the handler treats as a login reply.
								con.post(mContext, 1, params, handler);
								
								showWaitingView();
							}else{
								//without internet connection.
								if(MyUtil.isEmpty(sel_userItem.getUserPassword())){
									//don't have the password.
									myglobal.user.setUserPhone(sel_userItem.getUserPhone());
									myglobal.user.setUserPassword(sel_userItem.getUserPassword());
									MyUtil.saveUserPhoneInfo(mContext);
									//clear the userpass preference.
			        				MyUtil.clearUserPassword(mContext);
			        				
			        				MyUtil.processLogout(mContext);
								}else{
									//have a saved password: switch to the stored user offline.
									gotoDBLogin();
								}
							}
						}
					}
				});
				
				llAccount.addView(subview);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llAddAccount:
			// Opens the password login screen with call_type 1 to add another account; the new
			// entry shows up when onResume rebuilds the list.
			Intent it = new Intent(mContext, PasswordLoginActivity.class);
			it.putExtra("call_type", 1);
			startActivity(it);
			
			break;
		case R.id.llLogout:
			//check network connection.
			if(MyUtil.canConnect(mContext,false)){
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				// The type 51 reply is handled by clearing the stored password and logging out
				// whatever its state, so logout also finishes after a network error.
				con.post(mContext, 51, params, handler);
			}else{
				//clear the userpass preference.
				MyUtil.clearUserPassword(mContext);
				// Offline, the same local logout runs without telling the server.
				MyUtil.processLogout(mContext);
			}
			break;
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			Intent intent=new Intent(this, accountEditActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	
	//handler for the Http request.
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// State 1 means the request itself failed; for any other state the body is parsed
			// below.
			int type =msg.getData().getInt("type");
			int state =msg.getData().getInt("state");//state:1-网络错误，2-返回的内容错误，0-返回内容ok.
			String response = msg.getData().getString("content");
			
			if(mContext != null){
				JSONObject jsContentObj = null;

				// Any reply that is not a network failure starts as a content error and becomes 0
				// only if the body parses to a non-null JSON object, so state 0 guarantees
				// jsContentObj is usable below.
				if(state != 1){
					state = 2;//default - error.
					try {
						jsContentObj = JSON.parseObject(response);
						if(jsContentObj != null) state = 0;
					} catch (Exception e) { 
						
					}
				}
				
				String msg1 = "";
				
				switch (type) {
				case 1://login.
					// Lowered for every outcome, so a failed login does not lock out later taps.
					setThread_flag(false);
					hideWaitingView();
					String isGoodthis = "";
					
					if (state==1){
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
						
						// On a network error it falls back to switching locally to the stored
						// account.
						gotoDBLogin();
					}else if(state==2){
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}else if(state==0){
						isGoodthis = jsContentObj.getString("result");
						// Only a result of "1" counts as success; any other value shows the
						// server's msg text.
						if (isGoodthis!=null && isGoodthis.equals("1")) {
							if(sel_userItem != null){
								// The reply's userInfo overwrites the global user's fields, and
								// phone and password are then taken from the tapped entry.
								myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
								myglobal.user.setUserPhone(sel_userItem.getUserPhone());
								myglobal.user.setUserPassword(sel_userItem.getUserPassword());
								
								myglobal.pingtaiNewCount = UtilsMe.getPinTaiMsgCount(accountActivity.this, myglobal.user.getUserIdx());
								
								//update user preference and database.
								MyUtil.saveUserInfo(mContext);
								// Saved before reloadAppData so that initData reads the updated
								// entry and moves the check mark to it.
								DBUtil.updateUser(mContext, myglobal.user, true);
								reloadAppData();
								
								//notify the web pages of the user change.
								Intent updateWeb = new Intent("com.elvorio.wsy.broadcast.web_changeuser");
								mContext.sendBroadcast(updateWeb);
								
								Toast.makeText(mContext, "登录成功。", Toast.LENGTH_SHORT).show();
								
								//logout the oldToken via Asynchronous http request.
								if(MyUtil.isValid(oldToken)){
									MyHttpConnection con = new MyHttpConnection();
									RequestParams params = new RequestParams();
									params.put("userToken", oldToken);
									params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
									con.post(mContext, 52, params, handler);
								}
							}
						}else {
							msg1 = jsContentObj.getString("msg");
							Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				// The local logout runs whatever the server answers.
				case 51:
					MyUtil.clearUserPassword(mContext);
					MyUtil.processLogout(mContext);
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Offline switch: the global user becomes the stored item itself, with no server call, and the
	 * dependent screens are then refreshed.
	 */
	void gotoDBLogin(){
		if(sel_userItem != null){
			//set the current user to sel_userItem.
			myglobal.user = sel_userItem;
			
			//update user preference.
			MyUtil.saveUserInfo(mContext);
			
			reloadAppData();
		}
	}
	
	/**
	 * Redraws the list, then broadcasts so that message counts and contacts reload for the new
	 * user, and sends message 502 to an open chat window's handler.
	 */
	void reloadAppData(){
		initData();
		
		////更新消息列表。
		Intent redrawIntent = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
		mContext.sendBroadcast(redrawIntent);
		
		////更新关联列表。
		Intent contactsIntent = new Intent("com.elvorio.wsy.action.ReloadContacts");
		mContext.sendBroadcast(contactsIntent);

		////更新聊天页面
		if(myglobal.chatWindow != null){
			MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
		}
	}
	
}
