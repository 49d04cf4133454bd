/*
 * Shows and edits the settings of one chat, friend or group, passed in as a parcelable NewsItem.
 * onCreate builds the views, registers a close receiver, fills the pin and block switches from the
 * local database and the global lists, then posts a request for the friend's or group's details.
 * Each server request posts back to the shared handler, which switches on the request type and
 * uses fields such as isSet and makerIdx that earlier clicks or responses set. Screens started for
 * a result either trigger a refresh or send a chat-clearing request, and clearing, exiting or
 * dismissing a group broadcasts redraw actions to other screens.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.ActionItem;
import com.elvorio.wsy.items.NewsItem;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

/**
 * Extends MyBaseActivity, which provides mContext, myglobal, waitingBox, the waiting-view helpers,
 * setThread_flag and the image loader used here.
 */
public class chattingSettingActivity extends MyBaseActivity { 
	RoundedImageView iv_photo;
	ImageView ivChatTop, ivBlockThis;
	TextView tvName, tvMemberCount;
	Button btnOut;
	
	/**
	 * Never null once onCreate has read it; initView and every later step read isGroup, targetIdx
	 * and chatType from it without checks.
	 */
	NewsItem sel_item = null;
	/**
	 * title, content and userName are filled from server info or from the friend-detail result;
	 * groupName starts empty so the group remark screen gets "" before group info arrives.
	 */
	String userName, title, content, groupName = "";	
	/**
	 * top is the pin value from the local database, with any value above zero meaning pinned;
	 * makerIdx stays 0 until a group-info response sets it.
	 */
	long top = 0, makerIdx;
	/**
	 * Records which way the last friend-block click went, so the type-10 response can show the
	 * matching toast.
	 */
	boolean isSet = false;
	
	int groupCount = 0;
	
	MyBroadcastReceiver finishReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting_setting);
		
		// Read before initView, which needs isGroup to pick the group or friend layout; a missing
		// extra would fail there.
		sel_item = (NewsItem)getIntent().getParcelableExtra("sel_item");
		
		// Views must exist before initData writes to them, and the receiver is registered before
		// any request goes out.
		initView();
		initReciever();
		initData();		
		getTargetInfo();
	}
	
	void initView() {
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		//Title Bar
		((TextView)findViewById(R.id.tvTitle)).setText("聊天设置");
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
				
		btnOut = (Button)findViewById(R.id.btnOut);
		// Stays hidden for friends and for groups until a successful group-info response sets its
		// label and shows it.
		btnOut.setVisibility(View.GONE);
		
		if (sel_item.isGroup == 1) {
			((LinearLayout)findViewById(R.id.llChatGroup)).setVisibility(View.VISIBLE);
			((LinearLayout)findViewById(R.id.llChatGroup)).setOnClickListener(this);			
			((TextView)findViewById(R.id.tvBlockThis)).setText("消息免打扰");
			
			btnOut.setOnClickListener(this);
		} else {
			((LinearLayout)findViewById(R.id.llChatGroup)).setVisibility(View.GONE);			
			((TextView)findViewById(R.id.tvBlockThis)).setText("屏蔽此人");
		}
		
		((LinearLayout)findViewById(R.id.llChatLog)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.llChatFile)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.llClearChatLog)).setOnClickListener(this);
		
		ivChatTop = (ImageView)findViewById(R.id.ivChatTop);
		ivChatTop.setOnClickListener(this);
		ivBlockThis = (ImageView)findViewById(R.id.ivBlockThis);
		ivBlockThis.setOnClickListener(this);
		
		tvName = (TextView)findViewById(R.id.tvName);
		tvMemberCount = (TextView)findViewById(R.id.tvMemberCount);
		
		iv_photo = (RoundedImageView)findViewById(R.id.iv_photo);
		iv_photo.setOnClickListener(this);
	}
	
	/**
	 * Only the ChatSettingClose action is acted on by MyBroadcastReceiver; the receiver is removed
	 * in onDestroy.
	 */
	void initReciever() {
		IntentFilter myIntentFilter = new IntentFilter();
		
		myIntentFilter.addAction("com.elvorio.wsy.action.ChatSettingClose");
		myIntentFilter.addAction("com.elvorio.wsy.action.ChangeGroupInfo");
				
		finishReceiver = new MyBroadcastReceiver();
		registerReceiver(finishReceiver, myIntentFilter);
	}
	
	void initData() {		
		tvName.setText(sel_item.name);
		tvMemberCount.setText("");
		
		showImageByLoader(MyHttpConnection.getPortraitURL(sel_item.targetIdx, sel_item.isGroup ,true, (int)getResources().getDimension(R.dimen.potraitSize), (int)getResources().getDimension(R.dimen.potraitSize)), iv_photo, optionsPortrait, 0);
		
		// Looks up the pin value for this user, conversation type, target and chat type, keeping
		// it in top for the toggle in onClick.
		top = DBUtil.getTopStatus(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, sel_item.chatType);
		if (top > 0) {
			ivChatTop.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivChatTop.setImageResource(R.drawable.icon_switch_off);
		}
		
		if (sel_item.isGroup == 0) {
			// The block and no-notify lists hold IDs as strings, so targetIdx is turned into a
			// string before the lookup; for example target 42 is matched as "42".
			if (myglobal.arrBlockFriend.contains(""+sel_item.targetIdx)) {
				ivBlockThis.setImageResource(R.drawable.icon_switch_on);
			} else {
				ivBlockThis.setImageResource(R.drawable.icon_switch_off);
			}
		} else {
			if (myglobal.arrNoNotifyGroup.contains(""+sel_item.targetIdx)) {
				ivBlockThis.setImageResource(R.drawable.icon_switch_on);
			} else {
				ivBlockThis.setImageResource(R.drawable.icon_switch_off);
			}
		}	
	}
	
	/**
	 * Friends are fetched with request type 20 and groups with type 18; the waiting view shown
	 * here is hidden again in the matching handler case.
	 */
	void getTargetInfo() {
		if(sel_item.isGroup == 0) {
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
								
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("friendIdx", ""+sel_item.targetIdx);

			con.post(mContext, 20, params, handler);
			showWaitingView();
		} else {
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
								
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("groupIdx", ""+sel_item.targetIdx);

			con.post(mContext, 18, params, handler);
			showWaitingView();
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent it = null;
		
		// Request codes 21, 22, 23 and 421 started here are matched in onActivityResult.
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.iv_photo :
				if (sel_item.isGroup == 0) {
					it = new Intent(mContext, friendDetailActivity.class);
					it.putExtra("friendIdx", sel_item.targetIdx);
					it.putExtra("sel_item", sel_item);
					// Request 22's result can hold a changed title and content or an isGotoChat
					// flag that closes this screen.
					startActivityForResult(it, 22);
				} else {
					it = new Intent(mContext, remarkInfoActivity.class);
					it.putExtra("targetIdx", sel_item.targetIdx);
					it.putExtra("isGroup", sel_item.isGroup);
					it.putExtra("title", title);
					it.putExtra("content", content);
					it.putExtra("makerIdx", makerIdx);
					// title, content, makerIdx and groupName are only filled after the type-18
					// response, so a tap before it arrives passes empty or zero values.
					it.putExtra("groupName", groupName);
					startActivityForResult(it, 21);
				}
				break;
			case R.id.llChatGroup:
				it = new Intent(mContext, groupMemberActivity.class);
				it.putExtra("makerIdx", makerIdx);
				it.putExtra("groupIdx", sel_item.targetIdx);
				it.putExtra("IT_KEY_FROME_TYPE", sel_item.chatType);
				startActivityForResult(it, 23);
				break;
			case R.id.llChatLog:
				it = new Intent(mContext, chattingLogActivity.class);
				it.putExtra("sel_item", sel_item);
				startActivity(it);
				break;
			case R.id.llChatFile:
				it = new Intent(mContext, recentFileActivity.class);
				it.putExtra("sel_item", sel_item);
				startActivity(it);
				break;
			// Toggles the pin: when pinned, the database entry is cleared and top becomes 0;
			// otherwise the value returned by setTopStatus is kept in top, so the next tap takes
			// the clear branch when it is above zero. The broadcast lets other screens redraw
			// their counts.
			case R.id.ivChatTop:
				if (top > 0) {
					DBUtil.clearTopStatus(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, sel_item.chatType);
					top = 0;	
					ivChatTop.setImageResource(R.drawable.icon_switch_off);
				} else {					
					top = DBUtil.setTopStatus(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, sel_item.chatType);					
					ivChatTop.setImageResource(R.drawable.icon_switch_on);
				}
				
				it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
				mContext.sendBroadcast(it);
				
				break;		
			case R.id.ivBlockThis:
				// Friends are blocked both locally and on the server; groups only toggle a local
				// no-notify list, with no request.
				if (sel_item.isGroup == 0) {
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
										
					params.put("userToken", myglobal.user.getUserToken());
					params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
					params.put("friendIdx", ""+sel_item.targetIdx);
					
					// The list, the switch image and isSet change before the server replies, so a
					// failed type-10 request only shows a toast and does not undo the local
					// change.
					if (myglobal.arrBlockFriend.contains(""+sel_item.targetIdx)) {
						myglobal.arrBlockFriend.remove(""+sel_item.targetIdx);
						ivBlockThis.setImageResource(R.drawable.icon_switch_off);
						isSet = false;
						params.put("state", "0");
					} else {
						myglobal.arrBlockFriend.add(""+sel_item.targetIdx);
						ivBlockThis.setImageResource(R.drawable.icon_switch_on);		
						isSet = true;
						params.put("state", "1");
					}
					
					con.post(mContext, 10, params, handler);
					showWaitingView();
					
					// Joins the list with commas, e.g. ["5","9"] gives "5,9"; an empty list stores
					// "".
					String ids = "";
					for(int i=0; i<myglobal.arrBlockFriend.size(); i++) {
						if (i==0) {
							ids = myglobal.arrBlockFriend.get(i);							
						} else {
							ids = ids + "," + myglobal.arrBlockFriend.get(i);
						}
					}
					
					// The friend block list is saved under one fixed key, while the group list
					// below uses a key per user.
					MyUtil.putStringPreferences(mContext, "noFriendIdx", ids);
				} else {
					if (myglobal.arrNoNotifyGroup.contains(""+sel_item.targetIdx)) {
						myglobal.arrNoNotifyGroup.remove(""+sel_item.targetIdx);
						ivBlockThis.setImageResource(R.drawable.icon_switch_off);						
					} else {			
						myglobal.arrNoNotifyGroup.add(""+sel_item.targetIdx);
						ivBlockThis.setImageResource(R.drawable.icon_switch_on);		
					}
					
					String ids = "";
					for(int i=0; i<myglobal.arrNoNotifyGroup.size(); i++) {
						if (i==0) {
							ids = myglobal.arrNoNotifyGroup.get(i);							
						} else {
							ids = ids + "," + myglobal.arrNoNotifyGroup.get(i);
						}
					}
					
					// For user 7 the key is "noGroupIdx_7".
					MyUtil.putStringPreferences(mContext, "noGroupIdx_" + myglobal.user.getUserIdx(), ids);
				}
				break;	
			case R.id.llClearChatLog:
				// Opens an action sheet with one item tagged 1000; the choice returns through
				// request 421 and only then is a clear request sent.
				it = new Intent(this, ActionSheetActivity.class);
				
				ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
				actionList.add(new ActionItem(1000, getString(R.string.label_qingkong_liaotian), 2));
				it.putParcelableArrayListExtra("actionList", actionList);
				it.putExtra("actionList", actionList);		
				startActivityForResult(it, 421);
				break;
			case R.id.btnOut:				
				// The group's maker dismisses the group with request type 60, and any other member
				// leaves with type 59; both go through a confirmation dialog first.
				if (makerIdx == myglobal.user.getUserIdx()) {
					MyUtil.showQuestionView(mContext, "提示", "你要确定解散该群吗？", "确定", "取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Set before the request; each handler case resets it to false when
							// the response arrives.
							setThread_flag(true);
							MyHttpConnection con = new MyHttpConnection();
							RequestParams params = new RequestParams();
											
							params.put("userToken", myglobal.user.getUserToken());
							params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
							params.put("groupIdx", ""+sel_item.targetIdx);
							
							con.post(mContext, 60, params, handler);
							showWaitingView();						
						}
					}, null);	
				} else {
					MyUtil.showQuestionView(mContext, "提示", "你要确定退出该群吗？", "确定", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setThread_flag(true);
							MyHttpConnection con = new MyHttpConnection();
							RequestParams params = new RequestParams();
											
							params.put("userToken", myglobal.user.getUserToken());
							params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
							params.put("groupIdx", ""+sel_item.targetIdx);
							
							con.post(mContext, 59, params, handler);
							showWaitingView();					
						}
					}, null);
					
				}
				
				break;
			default:
				break;
		}
	}	
	
	/**
	 * Runs only after a successful exit or dismiss; it clears the local messages and conversation
	 * entry as a group chat, then broadcasts so the message counts and the group list are redrawn.
	 */
	void clearChatLog() {
		//clear database data
		DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 1, sel_item.targetIdx, null, sel_item.chatType);
		DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 1, sel_item.targetIdx, sel_item.chatType, true);
		
		Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
		mContext.sendBroadcast(it);
		
		it = new Intent("com.elvorio.wsy.action.GroupListRefresh");
		mContext.sendBroadcast(it);
	}
	
	/**
	 * Each response arrives with its request type, a transport state and the body text; the state
	 * is recomputed before the switch, so each case only handles 0, 1 or 2.
	 */
	public Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			
			if (mContext == null) return;
			
			// state: 0 = success, 1 = network failure, 2 = invalid content
			JSONObject jsContentObj = null;
			// Any state other than 1 is first set to 2 and only becomes 0 if the body parses to a
			// JSON object; a body of "abc" throws and stays 2, and a null or empty body gives null
			// and stays 2.
			if (state != 1) {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) state = 0;
					else state = 2;
				}catch (Exception e) {
				}
			}
					
			switch (type) {	
				case 10: //request_friend_block
					setThread_flag(false);
					hideWaitingView();
					
					if(state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if(state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();						
					} else if(state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						
						// When processErrorResult returns true, the case stops without a toast of
						// its own.
						if(MyUtil.processErrorResult(mContext, result, message)) {
							break;
						}
						
						if(result!=null && result.equals("1")) {
							// isSet reflects the click that sent this request, so quick repeated
							// taps could pair a toast with a later click's state.
							if (isSet) {
								Toast.makeText(mContext, "屏蔽成功！", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext, "屏蔽取消成功！", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							break;
						}
					}
					break;
				case 18: //request_group_info
					setThread_flag(false);
					hideWaitingView();
		
					if(state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if(state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();										
					} else if(state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						
						if(MyUtil.processErrorResult(mContext, result, message)) {
							break;
						}
						
						if(result!=null && result.equals("1")) {
							// On success the group's count, maker, name, remark title and content
							// are stored, and the break below skips the member-count reset.
							JSONObject info = jsContentObj.getJSONObject("info");
							if(info!=null) {
								groupCount = MyUtil.getIntFromObj(info.get("groupCount"));
								makerIdx = MyUtil.getLongFromObj(info.get("makerIdx"));
								groupName = MyUtil.getStringFromObj(info.get("groupName"));
								content = MyUtil.getStringFromObj(info.get("content"));
								title = MyUtil.getStringFromObj(info.get("title"));								
							
								// For a count of 12 the label reads "12人".
								tvMemberCount.setText(groupCount + "人");
								// A valid remark title takes precedence over the group's own name;
								// the friend case below falls back to userName the same way.
								tvName.setText(MyUtil.isValid(title)? title: groupName);
								
								// Matches the dismiss or exit choice made in onClick, which
								// compares makerIdx the same way.
								if (makerIdx == myglobal.user.getUserIdx()) 
									btnOut.setText("解散群");
								else
									btnOut.setText("退出群");
								
								btnOut.setVisibility(View.VISIBLE);
							}
							break;
						} else { 
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
					// Reached on every failure path of type 18, leaving the member count blank.
					tvMemberCount.setText("");						
					break;
				// Friend and group clears share one handler because the local cleanup below uses
				// sel_item.isGroup to pick the conversation.
				case 19://clear friend chat log
				case 24://clear group chat log
					setThread_flag(false);
					hideWaitingView();
		
					if(state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
						break;
					} else if(state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();										
						break;
					} else if(state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						
						if(MyUtil.processErrorResult(mContext, result, message)) {
							break;
						}
						
						if(result!=null && result.equals("1")) {							
						} else { 
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							break;
						}
					} 
					
					// Reached only when the server reports result "1".
					DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, null, sel_item.chatType);
					DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, sel_item.chatType, true);
					
					Toast.makeText(mContext, R.string.msg_qingkong_chenggong, Toast.LENGTH_SHORT).show();
					
					Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
					mContext.sendBroadcast(it);
					it = new Intent("com.elvorio.wsy.action.RedrawChatMessage");
					// Passes the conversation so the receiving chat screen can tell which
					// conversation was cleared.
					it.putExtra("newsItem", sel_item);
					mContext.sendBroadcast(it);
					break;
				case 20: //request_friend_info
					setThread_flag(false);
					hideWaitingView();
		
					if(state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if(state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();										
					} else if(state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						
						if(MyUtil.processErrorResult(mContext, result, message)) {
							break;
						}
						
						if(result!=null && result.equals("1")) {
							JSONObject info = jsContentObj.getJSONObject("info");
							if(info!=null) {
								userName = MyUtil.getStringFromObj(info.get("userName"));								
								content = MyUtil.getStringFromObj(info.get("content"));
								title = MyUtil.getStringFromObj(info.get("title"));								
							
								tvName.setText(MyUtil.isValid(title)? title: userName);
							}
						} else { 
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							break;
						}
					}		
					break;
				case 59://request_exit_group
					setThread_flag(false);
					hideWaitingView();
		
					if(state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if(state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();										
					} else if(state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						
						if(MyUtil.processErrorResult(mContext, result, message)) {
							break;
						}
						
						// Leaving and dismissing finish the same way: local history is cleared,
						// then closeGroup tells an open chat window and closes this screen.
						if(result!=null && result.equals("1")) {
							Toast.makeText(mContext, "退出群成功！", Toast.LENGTH_SHORT).show();
							clearChatLog();
							closeGroup();
						} else { 
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							break;
						}
					} 										
					break;	
				case 60://request_dismiss_group
					setThread_flag(false);
					hideWaitingView();
		
					if(state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if(state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();										
					} else if(state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						
						if(MyUtil.processErrorResult(mContext, result, message)) {
							break;
						}
						
						if(result!=null && result.equals("1")) {
							Toast.makeText(mContext, "解散群成功！", Toast.LENGTH_SHORT).show();
							clearChatLog();
							closeGroup();
						} else { 
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							break;
						}
					} 										
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * The open chat window is only messaged when it shows this same group; 502 is sent to its
	 * handler, and this screen finishes in every case.
	 */
	void closeGroup() {
		if (myglobal.chatWindow != null && myglobal.chat_item != null && myglobal.chat_item.isGroup == 1 && myglobal.chat_item.targetIdx == sel_item.targetIdx)
			MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);	
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Requests 21 and 23 reload the friend or group details whatever the result code, and do
		// not reach the result switch below.
		if (requestCode == 21 || requestCode == 23) {
			getTargetInfo();
			return;
		}
		
		// data is only read when the result is RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 22:
					// When the detail screen returns isGotoChat, this screen finishes; otherwise
					// the returned title and content replace the current ones and the name shows
					// the title if valid, else userName.
					boolean isGotoChat = data.getBooleanExtra("isGotoChat", false);
					if (isGotoChat) {
						finish();
					} else {
						title = data.getStringExtra("title");
						content = data.getStringExtra("content");
						tvName.setText(MyUtil.isValid(title)? title: userName);
					}
					break;
				case 421://ClearChatLog
					int tag = data.getIntExtra("selected", 0);
					
					// 1000 is the tag of the single action-sheet item added in onClick; the
					// request type is 19 for a friend and 24 for a group, both handled by the
					// shared clear case.
					if (tag == 1000) {						
						MyHttpConnection con = new MyHttpConnection();
						RequestParams params = new RequestParams();
											
						params.put("userToken", myglobal.user.getUserToken());
						params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
						
						if(sel_item.isGroup == 0) {
							params.put("friendIdx", ""+sel_item.targetIdx);
							con.post(mContext, 19, params, handler);
						} else {
							params.put("groupIdx", ""+sel_item.targetIdx);
							con.post(mContext, 24, params, handler);
						}					
						
						showWaitingView();						
					}
					break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {		
		// Unregisters the receiver registered in initReciever, so it is not left attached after
		// the activity is gone.
		if (finishReceiver != null)
			unregisterReceiver(finishReceiver);
		
		super.onDestroy();
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores null intents, missing actions, and calls after mContext is gone; only
			// ChatSettingClose closes the screen.
			if(intent!=null && intent.getAction()!=null && mContext!=null) {
				if(intent.getAction().equals("com.elvorio.wsy.action.ChatSettingClose")) {
					finish();
				}
			}
		}
	}
}
