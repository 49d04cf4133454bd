/*
 * Receives pushes from the Getui SDK and turns each payload into local app effects: database
 * writes, broadcasts, badge counts and status-bar notifications. onReceiveMessageData checks that
 * a logged-in user with a token exists, opens the shared database if needed and hands the JSON
 * text to processMsg, which dispatches on its numeric "type" field. Chat and platform pushes carry
 * only ids, so processMsg starts a TaskGetInfo that posts them to the server in the background and
 * handles the reply on the main thread. Most paths end in createNotification, which only shows
 * anything while the app is in the background. The service and its tasks share mContext, myglobal
 * and pingtaiMsgItem, which each incoming push overwrites.
 */
package org.selrivo.getui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.items.PlatformMsgItem;
import com.elvorio.wsy.items.PlatformNewsItem;
import com.elvorio.wsy.notifyActionActivity;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.DebugLog;
import org.selrivo.ForegroundCallbacks;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBAdapter;
import org.selrivo.db.DBUtil;
import org.selrivo.util.SoundUtil;

/**
 * Its callbacks are invoked by the push SDK; only onReceiveMessageData, onReceiveClientId and
 * onReceiveCommandResult do work here.
 */
public class GetuiPushIntentService extends GTIntentService {

	/**
	 * Set again on every received message and read later by TaskGetInfo callbacks, so it holds the
	 * context of the latest push.
	 */
	Context mContext;

	//推送消息类型
	public static final int MSG_CHAT_FRIEND = 100;
	/**
	 * Push type codes compared with the "type" field of the payload JSON in processMsg;
	 * MSG_CHAT_FRIEND above is 100, and several codes (107, 111, 114 to 119) have no constant.
	 */
	public static final int MSG_CHAT_GROUP = 101;
	public static final int MSG_CHAT_PLATFORM = 102;
	public static final int MSG_FORCE_LOGOUT = 103;
	public static final int MSG_GROUP_OUT = 104;
	public static final int MSG_GROUP_IN = 105;
	public static final int MSG_FORCE_DISSOLVE = 106;
	public static final int MSG_SUCAIKU = 108;
	public static final int MSG_HAOYOU_SHENQING = 109;
	public static final int MSG_HAOYOU_TONGYI = 110;
	public static final int MSG_RECEIVE_PINGLUN = 112;
	public static final int MSG_RECEIVE_ZAN = 113;
	/**
	 * The only negative code; it is matched like the others after MyUtil.getIntFromString parses
	 * the type string.
	 */
	public static final int MSG_DONGJIE_LOGOUT = -102;
	public static final int MSG_CHANGEPASSWORD_LOGOUT = 120;
	public static final int MSG_CHANGEPHONE_LOGOUT = 121;


	/**
	 * Base ids for posted notifications; displayNotificationMessage adds a random offset to the
	 * chosen base, so these are never used as exact ids.
	 */
	public static final int BackgroundNotificationID = 19851;
	public static final int ForegroundNotificationID = 19852;
	public static final int BlankNotificationID = 19853;
	/**
	 * Declared for an extra key; no code in this class reads or writes it.
	 */
	public static final String TOWHERE = "towhere";

	/**
	 * The application object cast in onReceiveMessageData; it carries the user, the database
	 * adapter and UI state such as the open chat window.
	 */
	MyGlobal myglobal = null;

	/**
	 * Fetched on each received message, so displayNotificationMessage depends on
	 * onReceiveMessageData having run first.
	 */
	private NotificationManager notificationManager;

	private static final String TAG = "GetPushIntentService";

	/**
	 * The SDK reports the push service's process id here; nothing is done with it.
	 */
	@Override
	public void onReceiveServicePid(Context context, int pid) {

	}

	/**
	 * Runs for each transparent message; every later step (processMsg, TaskGetInfo,
	 * createNotification) reads the mContext and myglobal fields assigned at its start.
	 */
	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {

		mContext = context;
		myglobal = (MyGlobal)mContext.getApplicationContext();

		notificationManager = (NotificationManager) mContext.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		msg.getAppid();
		String taskid = msg.getTaskId();
		String messageid = msg.getMessageId();
		// taskid and messageid identify this push in the receipt sent next, which reports action
		// id 90001 to the SDK before and regardless of what the payload holds.
		byte[] payload = msg.getPayload();
		msg.getPkgName();
		msg.getClientId();

		// 第三方回执调用接口
		PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);

		// A null payload ends the call after the receipt has been sent; nothing else is processed.
		if (payload != null) {
			// Decoded with the platform default charset.
			String data = new String(payload);

			//用户信息不存在时重新加载
			if(myglobal.user == null || myglobal.user.getUserPhone() == null || myglobal.user.getUserPhone().length() < 1)
			{
				// Reloads the stored user when the in-memory one is missing or has an empty phone,
				// which can happen when the process was started just for this push.
				MyUtil.loadUserInfo(mContext);
				myglobal.isCrashedDating = true;
			}

			// Without a user token the server calls in TaskGetInfo cannot be made, so the push is
			// dropped here.
			if(myglobal.user.getUserToken() == null || myglobal.user.getUserToken().length() < 1)
			{
				return;
			}

			// Opens the shared adapter lazily because DBUtil calls further down need an open
			// database even if no activity has opened it yet.
			if(myglobal.dbAdp == null)
			{
				myglobal.dbAdp = new DBAdapter(mContext);
				myglobal.dbAdp.open();
			}

			processMsg(data);


		}


	}

	/**
	 * Shared between a type-17 task and the type-36 task it starts: the 17 reply stores the
	 * platform message here and the 36 reply attaches its news list to whatever this field holds
	 * when that reply arrives.
	 */
	PlatformMsgItem pingtaiMsgItem;
	SoundUtil soundUtil;

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		// Stored under "wsy_getui_cid"; TaskGetInfo sends this value as the "installId" parameter
		// on every request.
		MyUtil.saveSecurePrefer(context, "wsy_getui_cid", clientid);
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {

	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
		int action = cmdMessage.getAction();

		if (action == 10009) {//设置标签结果
			setTagResult((SetTagCmdMessage) cmdMessage);
		} else if ((action == 10006)) {//第三方回执结果
			feedbackResult((FeedbackCmdMessage) cmdMessage);
		}

	}

	/**
	 * Parses the code with Integer.valueOf, which throws NumberFormatException on a non-numeric
	 * code; the switch itself has no cases.
	 */
	private void setTagResult(SetTagCmdMessage setTagCmdMsg) {
		setTagCmdMsg.getSn();
		String code = setTagCmdMsg.getCode();

		switch (Integer.valueOf(code)) {
		}

	}

	private void feedbackResult(FeedbackCmdMessage feedbackCmdMsg) {
		feedbackCmdMsg.getAppid();
		feedbackCmdMsg.getTaskId();
		feedbackCmdMsg.getActionId();
		feedbackCmdMsg.getResult();
		feedbackCmdMsg.getTimeStamp();
		feedbackCmdMsg.getClientId();
	}

	/**
	 * Dispatches one push by its "type" value; any exception from parsing or handling is printed
	 * and swallowed, so a malformed payload produces no effect at all.
	 */
	private void processMsg(String data)
	{
		// Empty data ends here before JSON parsing is attempted.
		if(MyUtil.isEmpty(data)) return;

		try {
			DebugLog.i(data);
			JSONObject jsContentObj = JSON.parseObject(data);

			if(jsContentObj != null)
			{

				// MyUtil.getIntFromString turns the "type" string into an int; a type with no
				// matching branch falls through and nothing happens.
				int nType = MyUtil.getIntFromString(jsContentObj.getString("type"));

				// Only msgIdx and chatType are used for friend chat; the name and message text
				// from the push are read but the full message is fetched from the server instead.
				if(nType == MSG_CHAT_FRIEND)//朋友聊天信息
				{

					String Name = (String)jsContentObj.getString("name");		//發信者名稱
					String FriendIdx = (String)jsContentObj.getString("friendIdx");		//發信者
					String Contents = (String)jsContentObj.getString("message");		//消息內容
					String MsgIdx = (String)jsContentObj.getString("msgIdx");		//消息idx
					String ChatType = (String)jsContentObj.getString("chatType");		//聊天類型
					// Type 11 selects the friend-chat request in TaskGetInfo; the group argument
					// is empty because a friend chat has none.
					TaskGetInfo task = new TaskGetInfo(11, "");
					task.setParam(MsgIdx, "", ChatType);
					task.execute();
					return;
				}

				else if(nType == MSG_CHAT_GROUP)//群聊天消息
				{

					String Name = (String)jsContentObj.getString("name");		//發信者名稱
					String GroupIdx = (String)jsContentObj.getString("groupIdx");		// 目标群ID
					String Contents = (String)jsContentObj.getString("message");		//消息內容
					String MsgIdx = (String)jsContentObj.getString("msgIdx");		//消息idx
					String ChatType = (String)jsContentObj.getString("chatType");		//聊天類型
					// Type 16 selects the group-chat request, which also sends the group id.
					TaskGetInfo task = new TaskGetInfo(16, "");
					task.setParam(MsgIdx, GroupIdx, ChatType);
					task.execute();
					return;
				}
				else if(nType == MSG_CHAT_PLATFORM)//资讯平台消息
				{

					String strName = (String)jsContentObj.getString("name");		//平台名称
					String strPlatformId = (String)jsContentObj.getString("platformId");		//平台id
					String Contents = (String)jsContentObj.getString("message");		//消息內容
					String MsgIdx = (String)jsContentObj.getString("msgIdx");		//消息idx
					String strKind = (String)jsContentObj.getString("kind");		//平台类型
					// Only platform id "42" is fetched; other ids are ignored, and this branch
					// unlike its siblings does not return but reaches the end of the method.
					if("42".equals(strPlatformId) == true)
					{
						TaskGetInfo task = new TaskGetInfo(17, "");
						task.setParam(MsgIdx, "", "");
						task.execute();
					}
				}

				else if(nType == MSG_FORCE_LOGOUT)//強制用户下線
				{

					// When the app is in the background no broadcast is sent; the static flag in
					// ForegroundCallbacks is set and this method does nothing more.
					if(MyUtil.isAppIsInBackground(mContext)) {
						ForegroundCallbacks.ifLogOut = true;
						return;
					}

					//如果桌面没有启动，返回即可
					if(myglobal.mainActivity == null) return;


					String strUserIdx = (String)jsContentObj.getString("userIdx");		//用戶idx

					String strMessage = (String)jsContentObj.getString("message");		//信息

					// Sent as a global broadcast; the userIdx and message read above are not
					// attached to it.
					Intent it = new Intent("com.elvorio.wsy.action.ForceLogout");
					mContext.sendBroadcast(it);
					return;
				}

				else if(nType == MSG_DONGJIE_LOGOUT)//账号冻结下线
				{

					// Same background rule as forced logout, but it sets ifLogFrozen instead of
					// ifLogOut.
					if(MyUtil.isAppIsInBackground(mContext)) {
						ForegroundCallbacks.ifLogFrozen = true;
						return;
					}

					//如果桌面没有启动，返回即可
					if(myglobal.mainActivity == null) return;


					Intent it = new Intent("com.elvorio.wsy.action.DongJieLogout");
					mContext.sendBroadcast(it);
					return;
				}

				else if(nType == MSG_CHANGEPASSWORD_LOGOUT)//修改密码后下线
				{

					// Password change reuses ifLogOut, so in the background it is recorded the
					// same way as a forced logout.
					if(MyUtil.isAppIsInBackground(mContext)) {
						ForegroundCallbacks.ifLogOut = true;
						return;
					}

					//如果桌面没有启动，返回即可
					if(myglobal.mainActivity == null) return;


					Intent it = new Intent("com.elvorio.wsy.action.ChangePasswordLogout");
					mContext.sendBroadcast(it);
					return;
				}

				else if(nType == MSG_CHANGEPHONE_LOGOUT)//修改手机号后下线
				{

					// Phone change also reuses ifLogOut; only the foreground broadcast action
					// differs.
					if(MyUtil.isAppIsInBackground(mContext)) {
						ForegroundCallbacks.ifLogOut = true;
						return;
					}

					//如果桌面没有启动，返回即可
					if(myglobal.mainActivity == null) return;


					Intent it = new Intent("com.elvorio.wsy.action.ChangePhoneLogout");
					mContext.sendBroadcast(it);
					return;
				}

				else if(nType == MSG_GROUP_OUT)//群被踢出去的消息
				{

					String strPlatformId = (String)jsContentObj.getString("platformId");		//平台id

					long lSenderIdx = MyUtil.getLongFromString(jsContentObj.getString("userIdx"));		//用户id

					long lGroupIdx = MyUtil.getLongFromString(jsContentObj.getString("groupIdx"));		//群id
					String strMessage = (String)jsContentObj.getString("message");		//信息
					int nChatType = MyUtil.getIntFromString(jsContentObj.getString("chatType"));		//聊天类型
					// Removal is applied only for platform id "42" and only when the removed user
					// is the current user; otherwise the push is ignored.
					if("42".equals(strPlatformId) == false)
					{
						return;
					}
					if(myglobal.user.getUserIdx() != lSenderIdx)
					{
						return;
					}

					// Deletes the group's local history and notifies the UI before the toast text
					// from the server is shown.
					clearGroup(lGroupIdx, nChatType);
					Toast.makeText(mContext, strMessage, Toast.LENGTH_SHORT).show();
					return;
				}

				else if(nType == MSG_GROUP_IN)//加入群的消息
				{

					String strPlatformId = (String)jsContentObj.getString("platformId");		//平台id

					long lGroupIdx = MyUtil.getLongFromString(jsContentObj.getString("groupIdx"));		//群id
					String strGroupName = (String)jsContentObj.getString("groupName");		//群名称
					int nChatType = MyUtil.getIntFromString(jsContentObj.getString("chatType"));		//聊天类型
					if("42".equals(strPlatformId) == false)
					{
						return;
					}

					// Builds a recent-conversation entry for the joined group; isGroup 1 and
					// targetIdx set to the group id mark it as a group row.
					NewsItem item = new NewsItem();

					item.isGroup = 1;
					item.userIdx = myglobal.user.getUserIdx();
					item.targetIdx = lGroupIdx;
					item.fileType = 0;
					item.name = strGroupName;
					item.content = "加入聊天";
					item.extra = "";
					// The date is stored as the decimal string of MyUtil.getNowTimestamp.
					item.msgDate = ((Long)MyUtil.getNowTimestamp()).toString();
					item.chatType = nChatType;
					item.pushType = MSG_GROUP_IN;

					// Added with 0 as the third argument, where the chat reply paths normally pass
					// -1.
					DBUtil.addNews(mContext, item, 0);

					Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
					mContext.sendBroadcast(it);

					//創建通知
					boolean isVibrate = MyUtil.getBooleanPreferences(mContext, "vibrateMode");

					// Vibration and sound are mutually exclusive: with vibrateMode true the phone
					// vibrates silently, with false it plays the sound.
					createNotification("新消息到了！", strGroupName + ": " + "加入聊天", item, isVibrate, !isVibrate);

					return;
				}

				else if(nType == MSG_FORCE_DISSOLVE)//群被解散的消息
				{

					String strPlatformId = (String)jsContentObj.getString("platformId");		//平台id

					long lGroupIdx = MyUtil.getLongFromString(jsContentObj.getString("groupIdx"));		//群id
					String strMessage = (String)jsContentObj.getString("message");		//信息
					int nChatType = MyUtil.getIntFromString(jsContentObj.getString("chatType"));		//聊天类型
					if("42".equals(strPlatformId) == false)
					{
						return;
					}

					// A dissolved group is cleared for every user who gets the push, without the
					// sender check used for removal.
					clearGroup(lGroupIdx, nChatType);
					Toast.makeText(mContext, strMessage, Toast.LENGTH_SHORT).show();
					return;
				}

				else if(nType == MSG_SUCAIKU)//素材库消息
				{

					String strPlatformId = (String)jsContentObj.getString("platformId");		//平台id

					String strMessage = (String)jsContentObj.getString("message");		//信息

					if("42".equals(strPlatformId) == false)
					{
						return;
					}

					//设置新数据
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.sucai_refresh"));
					// Increments the stored discovery badge by one; both a local and a global
					// refresh broadcast are sent so either kind of receiver can react.
					UtilsMe.setFaxianBadge(mContext, UtilsMe.getFaxianBadge(mContext) + 1);
					Intent it = new Intent("com.elvorio.wsy.action.sucai_refresh");
					mContext.sendBroadcast(it);


					// Only pushType is set, which is all the notification path needs to know which
					// screen this came from.
					NewsItem item = new NewsItem();

					item.pushType = MSG_SUCAIKU;

					// Material pushes are the only kind here that honour notDisturbMode; the badge
					// and broadcasts above still happen when it is on.
					boolean isNot = MyUtil.getBooleanPreferences(mContext, "notDisturbMode");

					if(isNot == false)
					{
						//創建通知
						boolean isVibrate = MyUtil.getBooleanPreferences(mContext, "vibrateMode");

						createNotification("新消息到了！", "【热点素材】" + strMessage, item, isVibrate, !isVibrate);

					}

					return;
				}

				else if(nType == MSG_HAOYOU_SHENQING)//好友申请消息
				{

					String strPlatformId = (String)jsContentObj.getString("platformId");		//平台id

					// getLongValue returns 0 for a missing key, so a push without friendIdx fails
					// the check below unless the user idx is 0.
					long lUserIdx = jsContentObj.getLongValue("userIdx");
					String strUserName = jsContentObj.getString("userName");
					long lFriendIdx = jsContentObj.getLongValue("friendIdx");

					if("42".equals(strPlatformId) == false)
					{
						return;
					}

					//自己的idx相等，才处理
					if(myglobal.user.getUserIdx() != lFriendIdx)
					{
						return;
					}

					NewsItem item = new NewsItem();

					item.targetIdx = lUserIdx;
					item.pushType = MSG_HAOYOU_SHENQING;

					//设置新数据
					UtilsMe.setXinpengyouBadge(mContext, UtilsMe.getXinpengyouBadge(mContext) + 1);
					// The new-friend badge is bumped before the broadcasts so receivers that read
					// it see the new count.
					Intent it = new Intent("com.elvorio.wsy.broadcast.xinpengyou_shenqing");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);

					Intent it1 = new Intent("com.elvorio.wsy.action.xinpengyou_shenqing");
					mContext.sendBroadcast(it1);

					//創建通知
					boolean isVibrate = MyUtil.getBooleanPreferences(mContext, "vibrateMode");

					createNotification("新消息到了！", "好友申请：" + strUserName + "请求添加我为好友", item, isVibrate, !isVibrate);
					return;
				}

				else if(nType == MSG_HAOYOU_TONGYI)//好友同意消息
				{

					String strPlatformId = (String)jsContentObj.getString("platformId");		//平台id

					long lUserIdx = jsContentObj.getLongValue("userIdx");
					String strUserName = jsContentObj.getString("userName");
					long lFriendIdx = jsContentObj.getLongValue("friendIdx");

					if("42".equals(strPlatformId) == false)
					{
						return;
					}

					//自己的idx相等，才处理
					if(myglobal.user.getUserIdx() != lFriendIdx)
					{
						return;
					}

					NewsItem item = new NewsItem();

					// targetIdx is the requester, so the notification can lead to that user.
					item.targetIdx = lUserIdx;
					item.name = strUserName;
					item.pushType = MSG_HAOYOU_TONGYI;

					//刷新好友列表
					Intent it = new Intent("com.elvorio.wsy.broadcast.haoyou_liebiao_refresh");
					// Refreshes the friend list in-process only; no global broadcast is sent for
					// it.
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);

					//創建通知
					boolean isVibrate = MyUtil.getBooleanPreferences(mContext, "vibrateMode");

					createNotification("新消息到了！", strUserName + ":" + "好友请求同意", item, isVibrate, !isVibrate);

					//要保存一个新的消息
					NewsItem item1 = new NewsItem();

					// Saves a synthetic friend-chat message so the accepted friend shows up in the
					// recent list; userIdx is friendIdx, which the check above made equal to the
					// current user.
					item1.isGroup = 0;
					item1.userIdx = lFriendIdx;
					item1.targetIdx = lUserIdx;
					item1.fileType = 0;
					item1.name = strUserName;
					item1.content = "对方同意了好友邀请";
					item1.extra = "";
					// Unlike the join-group path this uses System.currentTimeMillis as the date.
					item1.msgDate = ((Long)System.currentTimeMillis()).toString();
					item1.friendComment = "";
					item1.chatType = 1;
					// Stored as a friend chat entry, not as type 110, so it behaves like an
					// ordinary conversation row.
					item1.pushType = MSG_CHAT_FRIEND;

					// -1 is the same third argument the chat replies use when the conversation is
					// not on screen.
					DBUtil.addNews(mContext, item1, -1);

					Intent it1 = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
					mContext.sendBroadcast(it1);


					return;
				}
				else if(nType == MSG_RECEIVE_PINGLUN)//接收到评论消息
				{
					// Comment and like pushes only broadcast; no badge, database or notification
					// work is done here.
					Intent it = new Intent("com.elvorio.wsy.broadcast.receive_pinglun");
					mContext.sendBroadcast(it);
					return;
				}
				else if(nType == MSG_RECEIVE_ZAN)//接收到点赞消息
				{
					Intent it = new Intent("com.elvorio.wsy.broadcast.receive_zan");
					mContext.sendBroadcast(it);
					return;
				}


		}

		} catch (Exception e) {
			// Printed and ignored; a failure part way through a branch leaves earlier steps
			// (database writes, broadcasts) in place.
			e.printStackTrace();
		}
	}

	/**
	 * Removes a group's local state after removal or dissolution; 1 is passed as the group flag to
	 * both database calls.
	 */
	void clearGroup(long lTargetIdx, int nChatType)
	{

		//删除数据库中此群的消息记录，并更新最近联系人
		DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 1, lTargetIdx, null, nChatType);
		// The trailing true is passed to DBUtil.updateNewsItem for this group's recent-list row
		// after its messages were cleared.
		DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 1, lTargetIdx, nChatType, true);

		//重绘消息数量
		Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
		mContext.sendBroadcast(it);

		//让群列表刷新一下
		Intent it1 = new Intent("com.elvorio.wsy.action.GroupListRefresh");
		mContext.sendBroadcast(it1);

		//让聊天设置关闭
		Intent it2 = new Intent("com.elvorio.wsy.action.ChatSettingClose");
		// Closes any chat settings screen, since it may be showing the group that no longer
		// exists.
		mContext.sendBroadcast(it2);

		// Only when the open chat window is this exact group is it told to reload, through handler
		// message 502.
		if(myglobal.chatWindow != null && myglobal.chat_item != null && myglobal.chat_item.isGroup == 1 && myglobal.chat_item.targetIdx == lTargetIdx)
		{
			//当前聊天窗口正是此群，通知聊天窗口重新刷新数据
			MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
		}

	}

	/**
	 * Does nothing while the app is in the foreground, so foreground users see only the UI
	 * broadcasts, never a status-bar notification.
	 */
	public void createNotification(String content, String wholetext, NewsItem item, boolean vibrator, boolean sound) {

		if(MyUtil.isAppIsInBackground(mContext))
		{
			Intent intent = new Intent();
			// Tapping the notification opens notifyActionActivity with the NewsItem as the
			// parcelable extra "item".
			intent.setClass(mContext, notifyActionActivity.class);

			//把信息传递给他
			Bundle bundle=new Bundle();
			bundle.putParcelable("item", item);
			intent.putExtras(bundle);

			// The id base depends on whether the main activity object still exists: foreground ids
			// when it does, background ids when it does not.
			if(myglobal.mainActivity != null)
			{
				// Clears all earlier notifications before posting, so at most one posted by this
				// class stays visible.
				CancelNotification(mContext, BackgroundNotificationID);
				displayNotificationMessage(content, wholetext, vibrator, sound, intent, "美美共享", ForegroundNotificationID);

			}
			else
			{
				CancelNotification(mContext, ForegroundNotificationID);
				displayNotificationMessage(content, wholetext, vibrator, sound, intent, "美美共享", BackgroundNotificationID);

			}

		}

	}

	/**
	 * Builds and posts one notification; type picks the PendingIntent flag and the id base, and
	 * anything other than the two real ids gets an empty intent.
	 */
	private void displayNotificationMessage(String Title,String wholetext,boolean vibrator,boolean sound,Intent contentIntent,String notificationTag,int type)
	{

			if(type != BlankNotificationID)
			{
				// CLEAR_TOP with SINGLE_TOP reuses an existing notifyActionActivity instead of
				// stacking a new copy.
				contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);

			}

			//通知栏显示所用到的PendingIntent
			PendingIntent pending = null;
			if(type == ForegroundNotificationID)
			{
				// Request code 0 is shared by every notification, so FLAG_UPDATE_CURRENT replaces
				// the extras of the existing PendingIntent and older notifications open with the
				// newest item.
				pending = PendingIntent.getActivity(mContext, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT );
			}
			else if(type == BackgroundNotificationID)
			{
				// FLAG_CANCEL_CURRENT invalidates the previous PendingIntent with the same request
				// code and creates a new one.
				pending = PendingIntent.getActivity(mContext, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			}
			else
			{
				// Fallback for BlankNotificationID: an empty intent with no flags.
				pending = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
			}

			NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(mContext);
			// Auto-cancel removes the notification when tapped; the ticker and title both use the
			// Title argument.
			Notification noti = notifyBuilder.setContentIntent(pending)
					.setSmallIcon(R.drawable.notify_icon).setTicker(Title)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true)
					.setContentTitle(Title).setContentText(wholetext).build();

			//自定义通知布局
			noti.contentView = new RemoteViews(getPackageName(), R.layout.notification_text);
			// The custom layout overrides the standard content view; it shows the text and the
			// current time formatted by Utils.getHMStringFromLong.
			noti.contentView.setTextViewText(R.id.notification_text_content_tv, wholetext);
			noti.contentView.setTextViewText(R.id.notification_text_time_tv, Utils.getHMStringFromLong(System.currentTimeMillis()));

			noti.flags |= Notification.FLAG_AUTO_CANCEL;
			noti.defaults |= Notification.DEFAULT_LIGHTS;

			if(vibrator){
				// Pattern in milliseconds, alternating wait and vibrate: wait 100, vibrate 100,
				// pause 200, vibrate 500.
				long[] vibrator_setting = {100, 100, 200, 500};
				noti.vibrate = vibrator_setting;
			}
			if(sound)
			{
				// The default-sound flag is set and the sound field is also set to a file from the
				// app's assets.
				noti.defaults |= Notification.DEFAULT_SOUND;
				//使用自定义声音
				noti.sound = Uri.parse("file:///android_asset/alrim.mp3");
			}


			Random r = new Random();
			// A value from 0 to 9999 is added to the base, e.g. 300 with ForegroundNotificationID
			// gives id 20152, so each call usually gets a new id; the foreground and background
			// ranges overlap.
			int n = r.nextInt(10000);

			if(type == ForegroundNotificationID)
			{
				// The id is paired with the tag, so a notification can only be replaced by one
				// with the same tag and the same random id.
				notificationManager.notify(notificationTag,n+ForegroundNotificationID,noti);
			}
			else if(type == BackgroundNotificationID)
			{
				notificationManager.notify(notificationTag,n+BackgroundNotificationID,noti);
			}
			else
			{
				notificationManager.notify(notificationTag,n+BlankNotificationID,noti);
			}

	}

	/**
	 * Calls cancelAll on the notification manager, which removes every notification this app has
	 * posted; notifyId is not used.
	 */
	private void CancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getApplicationContext().getSystemService(ns);
		nMgr.cancelAll();
	}

	/**
	 * One server request per instance: onPreExecute builds the form parameters on the UI thread,
	 * doInBackground posts them and onPostExecute stores and announces the result; types 11, 16,
	 * 17 and 36 are handled.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		/**
		 * Set true only when the HTTP call throws; onPostExecute then turns it into error code 1.
		 */
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";

		int m_nType = 0;
		/**
		 * Passed from type 17 into the type 36 task it starts; otherwise it is empty.
		 */
		String m_strRelIdx = "";
		String m_strMsgIdx = "", m_strGroupIdx = "", m_strChatType = "";
		/**
		 * Callers must call setParam before execute so onPreExecute can read the message and group
		 * values.
		 */
		public TaskGetInfo(int _type, String _relIdx) {
			m_nType = _type;

			m_strRelIdx = _relIdx;
		}

		//设置参数：消息idx、群idx、聊天类型
		public void setParam(String _idx, String _idx2, String _type)
		{
			// _idx is the message idx for types 11, 16 and 17 and the news idx for type 36, so one
			// field carries both.
			m_strMsgIdx = _idx;
			m_strGroupIdx = _idx2;
			m_strChatType = _type;
		}
		@Override
		protected void onPreExecute() {
			m_paramList = new ArrayList<NameValuePair>();
			// Every request carries the user token and the client id saved by onReceiveClientId,
			// which may be absent if that callback never ran.
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));

			if(m_nType == 11)
			{
				m_paramList.add(new BasicNameValuePair("msgIdx", m_strMsgIdx));
				m_paramList.add(new BasicNameValuePair("chatType", m_strChatType));
			}
			else if(m_nType == 16)
			{
				m_paramList.add(new BasicNameValuePair("msgIdx", m_strMsgIdx));
				m_paramList.add(new BasicNameValuePair("groupIdx", m_strGroupIdx));
				m_paramList.add(new BasicNameValuePair("chatType", m_strChatType));
			}
			else if(m_nType == 17)
			{
				m_paramList.add(new BasicNameValuePair("msgIdx", m_strMsgIdx));
				// Type 17 always sends platform id "42", the same value processMsg filters on.
				m_paramList.add(new BasicNameValuePair("platformId", "42"));
			}
			else if(m_nType == 36)
			{
				// Type 36 sends only the news idx, taken from the platform message content by the
				// type 17 reply.
				m_paramList.add(new BasicNameValuePair("newsIdx", m_strMsgIdx));
			}

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String strUrl = "";
				// Each type has its own endpoint; a type outside these four leaves the URL empty.
				if (m_nType == 11) {
					strUrl = "https://api.example/YAChatManage/clientAPI/getFriendChatInfo";
				} else if(m_nType == 16) {
					strUrl = "https://api.example/YAChatManage/clientAPI/getGroupChatInfo";
				} else if(m_nType == 17) {
					strUrl = "https://api.example/YAChatManage/clientAPI/getPlatformMsgInfo";
				}else if(m_nType == 36) {
					strUrl = "https://api.example/YAChatManage/clientAPI/getNewsInfo";
				}

				// Utils.postHttpSSL returns the raw reply text; any exception it throws is caught
				// below and marks the task failed.
				m_strRep = Utils.postHttpSSL(mContext, strUrl, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void vresult) {
			super.onPostExecute(vresult);

			int nType = m_nType;
			boolean isFalse = m_bIsFailed;
			String strRep = m_strRep;
			String strRelIdx = m_strRelIdx;

			// Guards the shared context before any use, since the callbacks below need it for
			// every database call and broadcast.
			if(mContext == null) return;

			JSONObject jsContentObj = null;

			int nErrorCode = 0;

			// Error code 0 means parsed JSON, 1 a failed request and 2 an unparsable or null
			// reply; every case below acts only on 0.
			if (!isFalse) {
				try {
					jsContentObj = JSON.parseObject(strRep);
					if (jsContentObj != null)
						nErrorCode = 0;
					else
						nErrorCode = 2;
				} catch (Exception e) {
					nErrorCode = 2;
				}
			} else {
				nErrorCode = 1;
			}

			switch (nType) {
				case 11:
					if (nErrorCode == 0) {
						String result = jsContentObj.getString("result");

						// Any result other than the string "1" drops the reply silently.
						if (result == null || !result.equals("1")) {
							break;
						}

						JSONObject jsMyItemObj = jsContentObj.getJSONObject("msgInfo");
						if(jsMyItemObj == null) break;

						MessageItem msgItem = new MessageItem();

						// setPropertys fills the message fields from msgInfo relative to the
						// current user idx.
						msgItem.setPropertys(jsMyItemObj, myglobal.user.getUserIdx());


						// Keeps only messages sent by someone else to the current user, e.g. with
						// user 5 a message from 9 to 5 passes, one from 5 to 9 does not.
						if(!(msgItem.senderIdx != myglobal.user.getUserIdx() && msgItem.receiverIdx == myglobal.user.getUserIdx()))
						{
							break;
						}

						// The blocked list holds ids as strings, hence the concatenation with "".
						if(myglobal.arrBlockFriend.contains(msgItem.senderIdx + ""))
						{
							//如果这是屏蔽好友的消息，不要处理
							break;
						}

						String senderName = MyUtil.getStrFromObj(jsMyItemObj.get("senderName"));

						//到此我可以确定这是一个新的消息
						boolean isSuccess = true;

						//我要加入下数据库
						if(isSuccess)
						{
							// Stored unconditionally; isSuccess is fixed to true, so the check
							// after it never stops the flow.
							DBUtil.addMessage(mContext, msgItem);

						}

						if(isSuccess == false)
						{
							break;
						}

						//同样要去更新下消息列表
						MessageItem msgItem1 = new MessageItem();
						// A second item built with setPropertysNull is used only to refresh stored
						// names in both the message and recent tables.
						msgItem1.setPropertysNull(jsMyItemObj, myglobal.user.getUserIdx());


						DBUtil.updateMessageName(mContext, msgItem1);
						DBUtil.updateNewsName(mContext, msgItem1);

						//通知有新的聊天消息
						Intent it  = new Intent("com.elvorio.wsy.action.NewChatMessage");
						it.putExtra("msgItem", msgItem);
						// The full item travels as an extra so an open chat window can append it
						// without reading the database.
						mContext.sendBroadcast(it);

						NewsItem newsItem = new NewsItem();

						newsItem.isGroup = msgItem.isGroup;
						newsItem.userIdx = msgItem.userIdx;
						// Picks the other party; after the filter above the sender is never the
						// user, so this is the sender idx, e.g. 9 in the example above.
						newsItem.targetIdx = myglobal.user.getUserIdx() == msgItem.senderIdx ? msgItem.receiverIdx : msgItem.senderIdx;
						newsItem.fileType = msgItem.fileType;
						newsItem.name = senderName;
						newsItem.content = msgItem.content;
						newsItem.extra = msgItem.extra;
						newsItem.msgDate = msgItem.msgDate;
						newsItem.friendComment = msgItem.friendComment;
						String wholetext = newsItem.content;
						// Non-text messages show a label instead of their content: 1 image, 2
						// voice, 3 video, 4 location; other file types keep the content.
						if(newsItem.fileType == 1)
						{
							wholetext = "【图片】";
						}
						else if(newsItem.fileType == 2)
						{
							wholetext = "【语音】";
						}
						else if(newsItem.fileType == 3)
						{
							wholetext = "【视频】";
						}
						else if(newsItem.fileType == 4)
						{
							wholetext = "【位置】";
						}

						newsItem.chatType = msgItem.chatType;
						newsItem.pushType = MSG_CHAT_FRIEND;


						boolean isVibrate = MyUtil.getBooleanPreferences(mContext, "vibrateMode");

						// With no chat window open the recent entry is added with -1 and a
						// notification is created.
						if(!(myglobal.chatWindow != null && myglobal.chat_item != null))//不是聊天窗口打开
						{
							DBUtil.addNews(mContext, newsItem, -1);
							//創建通知
							createNotification("新消息到了！", senderName + ": " + wholetext, newsItem, isVibrate, !isVibrate);

						}
						else
						{
							// The same -1 path applies when a chat window is open on another
							// conversation; only when it shows this very friend is the entry added
							// with 0.
							if(!(myglobal.chat_item.isGroup == newsItem.isGroup && myglobal.chat_item.targetIdx == newsItem.targetIdx))//聊天窗口不是对着此消息者打开的
							{
								DBUtil.addNews(mContext, newsItem, -1);
								//創建通知
								createNotification("新消息到了！", senderName + ": " + wholetext, newsItem, isVibrate, !isVibrate);

							}
							else
							{
								// A notification is still requested here, but createNotification
								// shows it only while the app is in the background.
								DBUtil.addNews(mContext, newsItem, 0);
								//創建通知
								createNotification("新消息到了！", senderName + ": " + wholetext, newsItem, isVibrate, !isVibrate);

							}
						}

						//重绘消息数量
						Intent it1 = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
						// Sent after the database writes so receivers redraw counts from updated
						// rows.
						mContext.sendBroadcast(it1);
					}
					break;

				case 16:
					if (nErrorCode == 0) {
						String result = jsContentObj.getString("result");

						if (result == null || !result.equals("1")) {
							break;
						}

						JSONObject jsMyItemObj = jsContentObj.getJSONObject("msgInfo");
						if(jsMyItemObj == null) break;

						MessageItem msgItem = new MessageItem();

						// Group replies are read with setPropertys2, and only the user's own
						// messages are skipped; there is no block list for groups.
						msgItem.setPropertys2(jsMyItemObj, myglobal.user.getUserIdx());


						if(msgItem.senderIdx == myglobal.user.getUserIdx())
						{
							break;
						}

						String groupName = MyUtil.getStrFromObj(jsMyItemObj.get("groupName"));

						//到此我可以确定这是一个新的消息
						boolean isSuccess = true;

						//我要加入下数据库
						if(isSuccess)
						{
							DBUtil.addMessage(mContext, msgItem);
						}

						if(isSuccess == false)
						{
							break;
						}

						//同样要去更新下消息列表
						MessageItem msgItem2 = new MessageItem();
						msgItem2.setPropertys2Null(jsMyItemObj, myglobal.user.getUserIdx());


						DBUtil.updateMessageName(mContext, msgItem2);
						DBUtil.updateNewsName(mContext, msgItem2);

						//通知有新的聊天消息
						Intent it  = new Intent("com.elvorio.wsy.action.NewChatMessage");
						it.putExtra("msgItem", msgItem);
						mContext.sendBroadcast(it);

						NewsItem newsItem = new NewsItem();

						newsItem.isGroup = msgItem.isGroup;
						newsItem.userIdx = msgItem.userIdx;
						// For group messages the receiver idx is the group, so the recent entry is
						// keyed by the group.
						newsItem.targetIdx = msgItem.receiverIdx;
						newsItem.fileType = msgItem.fileType;
						newsItem.name = groupName;
						newsItem.content = msgItem.content;
						newsItem.extra = msgItem.extra;
						newsItem.msgDate = msgItem.msgDate;
						newsItem.friendComment = msgItem.friendComment;
						String wholetext = newsItem.content;
						if(newsItem.fileType == 1)
						{
							wholetext = "【图片】";
						}
						else if(newsItem.fileType == 2)
						{
							wholetext = "【语音】";
						}
						else if(newsItem.fileType == 3)
						{
							wholetext = "【视频】";
						}
						else if(newsItem.fileType == 4)
						{
							wholetext = "【位置】";
						}

						newsItem.chatType = msgItem.chatType;
						newsItem.pushType = MSG_CHAT_GROUP;

						boolean isVibrate = MyUtil.getBooleanPreferences(mContext, "vibrateMode");

						if(!(myglobal.chatWindow != null && myglobal.chat_item != null))
						{
							DBUtil.addNews(mContext, newsItem, -1);
							// Groups listed in arrNoNotifyGroup are still stored and counted but
							// never produce a notification.
							if(myglobal.arrNoNotifyGroup.contains(newsItem.targetIdx + "") == false)
							{
								//創建通知
								createNotification("新消息到了！", groupName + ": " + wholetext, newsItem, isVibrate, !isVibrate);
							}
						}
						else
						{
							// Same three-way choice as friend chat: 0 only when the open chat
							// window shows this group.
							if(!(myglobal.chat_item.isGroup == newsItem.isGroup && myglobal.chat_item.targetIdx == newsItem.targetIdx))
							{
								DBUtil.addNews(mContext, newsItem, -1);
								if(myglobal.arrNoNotifyGroup.contains(newsItem.targetIdx + "") == false)
								{
									//創建通知
									createNotification("新消息到了！", groupName + ": " + wholetext, newsItem, isVibrate, !isVibrate);
								}
							}
							else
							{
								DBUtil.addNews(mContext, newsItem, 0);
								if(myglobal.arrNoNotifyGroup.contains(newsItem.targetIdx + "") == false)
								{
									//創建通知
									createNotification("新消息到了！", groupName + ": " + wholetext, newsItem, isVibrate, !isVibrate);
								}
							}
						}
						//重绘消息数量
						Intent it1 = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
						mContext.sendBroadcast(it1);
					}
					break;

				case 17:
					if (nErrorCode == 0) {
						String result = jsContentObj.getString("result");

						if (result == null || !result.equals("1")) {
							break;
						}

						JSONObject jsMyItemObj = jsContentObj.getJSONObject("msgInfo");
						if(jsMyItemObj == null) break;



						// Assigned to the shared field so the type 36 reply can find it later.
						pingtaiMsgItem = new PlatformMsgItem();

						pingtaiMsgItem.setPropertys(jsMyItemObj, myglobal.user.getUserIdx());

						//到此我可以确定这是一个新的消息
						boolean isSuccess = true;
						// The raw msgInfo JSON is saved per user before anything else, whether or
						// not the platform tab is open.
						UtilsMe.setPinTaiMsgContent(mContext, myglobal.user.getUserIdx(), jsMyItemObj.toString());
						//平台页面打开时加入数据库
						if(myglobal.pingtaiTab == true)
						{
							// The message is written to the database only when the platform tab is
							// open.
							DBUtil.addPlatformMessage(mContext, pingtaiMsgItem);
						}

						if(isSuccess == false)
						{
							break;
						}

						//如果是图文，还要获取图文详情
						if(pingtaiMsgItem.fileType == 10)//图文下载
						{
							//获取上一条平台消息的ID
							PlatformMsgItem lastItem = DBUtil.getLastPlatformMessage(mContext, myglobal.user.getUserIdx());
							if(lastItem != null)
							{
								// The item takes the idx of the latest stored platform message;
								// type 36 uses it as the parent idx of each article.
								pingtaiMsgItem.Idx = lastItem.Idx;
							}
							TaskGetInfo task = new TaskGetInfo(36, strRelIdx);
							// The content field of a file type 10 message holds the news idx sent
							// in the follow-up request.
							task.setParam(pingtaiMsgItem.content, "", "");
							task.execute();
							break;
						}

						// Stays empty for file types not listed, so such notifications have blank
						// text.
						String content = "";
						//提示信息
						if(pingtaiMsgItem.fileType == 0)
						{
							content = pingtaiMsgItem.content;
						}
						else if(pingtaiMsgItem.fileType == 1)
						{
							content = "【图片】";
						}
						else if(pingtaiMsgItem.fileType == 2)
						{
							content = "【语音】";
						}
						else if(pingtaiMsgItem.fileType == 3)
						{
							content = "【视频】";
						}
						else if(pingtaiMsgItem.fileType == 4)
						{
							content = "【位置】";
						}
						else if(pingtaiMsgItem.fileType == 5)
						{
							content = "【评价】";
						}


						// While the tab is closed, the unread count in MyGlobal is incremented,
						// persisted per user and announced for redraw.
						if(!(myglobal.pingtaiTab))//平台页面未打开
						{
							//保存新平台消息的数量，然后发送广播
							myglobal.pingtaiNewCount++;
							UtilsMe.setPinTaiMsgCount(mContext, myglobal.user.getUserIdx(), myglobal.pingtaiNewCount);
							Intent it1 = new Intent("com.elvorio.wsy.action.RedrawPingtaiMessageCount");
							mContext.sendBroadcast(it1);
						}

						// The PTSetSound preference is read but its value is discarded;
						// vibrateMode alone decides sound or vibration.
						MyUtil.getBooleanPreferences(mContext, "PTSetSound");
						boolean isVibrate = MyUtil.getBooleanPreferences(mContext, "vibrateMode");

						NewsItem newsItem = new NewsItem();
						newsItem.pushType = MSG_CHAT_PLATFORM;

						createNotification("新消息到了！", content, newsItem, isVibrate, !isVibrate);

						Intent it  = new Intent("com.elvorio.wsy.action.NewPingtaiMessage");
						// Receivers get the platform item itself as the "msgItem" extra.
						it.putExtra("msgItem", pingtaiMsgItem);
						mContext.sendBroadcast(it);

					}
					break;


				case 36:
					if (nErrorCode == 0) {
						String result = jsContentObj.getString("result");
						String msg = jsContentObj.getString("msg");

						// Proceeds only when MyUtil.processErrorResult returns false, and then
						// only for result "1".
						if (MyUtil.processErrorResult(mContext, result, msg) == false) {

							if (result != null && result.equals("1")) {
								ArrayList<PlatformNewsItem> arrNews = new ArrayList<PlatformNewsItem>();

								// A missing "newsInfo" array gives an empty list rather than an
								// error.
								JSONArray jsMyItemArray = (JSONArray) jsContentObj.get("newsInfo");
								if (jsMyItemArray != null) {
									JSONObject jsMyItemObj = null;
									PlatformNewsItem item = null;
									for (int i = 0; i < jsMyItemArray.size(); i++) {
										jsMyItemObj = (JSONObject) jsMyItemArray.get(i);
										item = new PlatformNewsItem();
										item.setPropertys(jsMyItemObj, myglobal.user.getUserIdx());
										if(pingtaiMsgItem != null)
										{
											// Every article points to the stored platform message
											// idx chosen in the type 17 reply.
											item.parentIdx = pingtaiMsgItem.Idx;
										}

										arrNews.add(item);
									}
								}

								// Without a platform message in the shared field the articles are
								// built but nothing is counted, notified or broadcast.
								if(pingtaiMsgItem != null)
								{
									pingtaiMsgItem.arrNews = arrNews;

									// Counted here rather than in case 17, because that case
									// breaks before counting for file type 10.
									if(!(myglobal.pingtaiTab))//平台页面未打开
									{
										//保存新平台消息的数量，然后发送广播
										myglobal.pingtaiNewCount++;
										UtilsMe.setPinTaiMsgCount(mContext, myglobal.user.getUserIdx(), myglobal.pingtaiNewCount);

										Intent it1 = new Intent("com.elvorio.wsy.action.RedrawPingtaiMessageCount");
										mContext.sendBroadcast(it1);
									}

									MyUtil.getBooleanPreferences(mContext, "PTSetSound");
									boolean isVibrate = MyUtil.getBooleanPreferences(mContext, "vibrateMode");

									NewsItem newsItem = new NewsItem();
									newsItem.pushType = MSG_CHAT_PLATFORM;

									// The notification text is the first article title, or just
									// the label when the list is empty.
									createNotification("新消息到了！", "【图文】" + (pingtaiMsgItem.arrNews.isEmpty() ? "" : pingtaiMsgItem.arrNews.get(0).title), newsItem, isVibrate, !isVibrate);

									Intent it  = new Intent("com.elvorio.wsy.action.NewPingtaiMessage");
									it.putExtra("msgItem", pingtaiMsgItem);
									// The article list is sent both inside the item and as its own
									// "arrNews" extra.
									it.putExtra("arrNews", pingtaiMsgItem.arrNews);
									mContext.sendBroadcast(it);
								}
							}

						}
					}
					break;
			}


		}
	}
}
