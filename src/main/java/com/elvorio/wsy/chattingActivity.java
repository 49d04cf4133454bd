/*
 * Adds sending to chattingLogActivity's conversation view. An instance initializer replaces the
 * inherited handler: replies of types 502, 601, 8, 9, 12, 13 and 14 are handled here, and every
 * other type goes to the log's handler. queueMessage appends an outgoing message to both
 * arrListItem and arrSend, and sendNext, sent and sendFailed work through arrSend head first, so
 * only one message is being uploaded or posted at a time. The myglobal fields set in onCreate are
 * cleared in onDestroy only while they still point at this window. Broadcasts insert pushed
 * messages before the unsent rows, fetch from the server again, reload the list or rename a group.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.crop.ImageUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.widget.ChatbarB;

/**
 * The chat window of one conversation ("sel_item"). It is chattingLogActivity, whose rows, voice
 * playback, photo viewer and location links it shows unchanged, with an input bar under the list.
 *
 * Messages written here go out one at a time, in order: a file first through uploadMsgFile (code
 * 14; a video through MainActivity's upload, types 600/601/14), then sendFriendChat (9) or
 * sendGroupChat (8). Each sent message is stored with DBUtil. New messages arrive by push (the
 * NewChatMessage broadcast) and, when the window opens, from getFriendChatList (12) or
 * getGroupChatList (13). While open it is myglobal.chatWindow; 502 on its handler closes it.
 */
public class chattingActivity extends chattingLogActivity {

	/**
	 * Request codes of the photo picker, the video capture and the location screen, matched in
	 * onActivityResult.
	 */
	static final int REQ_PHOTO = 31;
	static final int REQ_VIDEO = 32;
	static final int REQ_LOCATION = 33;

	ChatbarB chatbar;
	View etContent, llMorePanel;
	TextView btnRecord, tvUploadState;
	MyBroadcastReceiver chatReceiver;

	/** Messages written here and not yet sent: the first one is on its way. They stay the last rows of the list. */
	ArrayList<MessageItem> arrSend = new ArrayList<MessageItem>();
	/** An upload of arrSend's first message is running, so a type 14 reply belongs to it. */
	boolean uploading = false;

	/**
	 * Set only while a recording runs; stopRecording does nothing while it is null.
	 */
	MediaRecorder recorder;
	String recordPath;
	long recordStart;

	/** chattingLogActivity's handler keeps the row menu (501) and the log's own replies. */
	final Handler logHandler = handler;
	{
		// Field initializers and this block run in the order written, so logHandler has already
		// copied the inherited handler before it is replaced here.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int type = msg.getData().getInt("type");
				int state = msg.getData().getInt("state");
				String response = msg.getData().getString("content");

				// Types this window does not handle, such as the row menu's 501, go to the log's
				// handler unchanged.
				if (type != 502 && type != 601 && type != 8 && type != 9 && type != 12 && type != 13 && type != 14) {
					logHandler.handleMessage(msg);
					return;
				}
				if (mContext == null) return;
				if (type == 502) {
					finish();
					return;
				}
				// state carries the upload percentage here; state 40 shows the label followed by
				// 40%.
				if (type == 601) {
					tvUploadState.setVisibility(View.VISIBLE);
					tvUploadState.setText("正在上传 " + state + "%");
					return;
				}

				JSONObject jsContentObj = null;
				// state 1 is kept as a network failure; any other state becomes 0 when the body
				// parses as JSON and 2 when it does not, and showError picks its text by that
				// value.
				if (state != 1) {
					state = 2;
					try {
						jsContentObj = JSON.parseObject(response);
						if (jsContentObj != null) state = 0;
					} catch (Exception e) {
					}
				}
				String result = null, message = null;
				if (state == 0) {
					result = jsContentObj.getString("result");
					message = jsContentObj.getString("msg");
					// When MyUtil.processErrorResult takes the result, nothing more is done for
					// this reply.
					if (MyUtil.processErrorResult(mContext, result, message)) return;
				}
				// Only result "1" counts as success; a network or parse failure leaves result
				// null, so ok is false.
				boolean ok = "1".equals(result);

				if (type == 12 || type == 13) {
					if (ok) addServerMessages(jsContentObj.getJSONArray("msgList"));
					else showError(state, message, R.string.error_msg_content);
				}
				else if (type == 14) {
					// uploading marks that the head of arrSend waits for this reply; a 14 reply
					// without it, or with an empty queue, is ignored.
					if (!uploading || arrSend.isEmpty()) return;
					uploading = false;
					tvUploadState.setVisibility(View.GONE);
					if (ok) {
						// The server's file path becomes the message content, and the same item is
						// posted as 8 or 9; it stays the head of arrSend until that reply comes.
						arrSend.get(0).content = MyUtil.getStrFromObj(jsContentObj.get("filePath"));
						postMessage(arrSend.get(0));
					}
					else sendFailed(state, message, R.string.error_msg_upload);
				}
				else if (!arrSend.isEmpty()) {
					if (ok) sent(jsContentObj);
					else sendFailed(state, message, R.string.error_msg_content);
				}
			}
		};
	}

	/** chattingLogActivity.onCreate inflates the history layout; the window uses its own, with the same ids. */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_chatting);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		chatbar = (ChatbarB) findViewById(R.id.secChatBar);
		chatbar.setType(ChatbarB.TYPE_CHAT);
		chatbar.setHint("");
		chatbar.setOnChatBarSendListener(new ChatbarB.OnChatBarListener() {
			public void onSendText(String str) {
				// Typed text goes out as file type 0 with no extra and no local file.
				queueMessage(0, str, "", "");
			}

			public void onChangeChatBarBottom(int height) {
				// When the chat bar's bottom moves, the more panel is hidden and the list scrolls
				// to the last row.
				llMorePanel.setVisibility(View.GONE);
				scrollToBottom();
			}

			public void onChatBarOpen(boolean isOpen) {
			}

			public void onChatBarClose() {
			}

			public void onSizeChanged(boolean changed, int l, int t, int r, int b) {
				if (changed) scrollToBottom();
			}
		});
		etContent = findViewById(R.id.etContent);
		llMorePanel = findViewById(R.id.llMorePanel);
		tvUploadState = (TextView) findViewById(R.id.tvUploadState);
		btnRecord = (TextView) findViewById(R.id.btnRecord);
		// Press starts a recording, release sends it and a cancelled touch discards it; returning
		// true keeps the rest of the gesture coming to this listener.
		btnRecord.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) startRecording();
				else if (event.getAction() == MotionEvent.ACTION_UP) stopRecording(true);
				else if (event.getAction() == MotionEvent.ACTION_CANCEL) stopRecording(false);
				return true;
			}
		});
		findViewById(R.id.ivVoiceMode).setOnClickListener(this);
		findViewById(R.id.ivMore).setOnClickListener(this);
		findViewById(R.id.tvPhoto).setOnClickListener(this);
		findViewById(R.id.tvVideo).setOnClickListener(this);
		findViewById(R.id.tvLocation).setOnClickListener(this);

		// Registered here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elvorio.wsy.action.NewChatMessage");
		filter.addAction("com.elvorio.wsy.action.ReadMoreChatMessage");
		filter.addAction("com.elvorio.wsy.action.RedrawChatMessage");
		filter.addAction("com.elvorio.wsy.action.ChangeGroupInfo");
		chatReceiver = new MyBroadcastReceiver();
		registerReceiver(chatReceiver, filter);

		// The push service keeps the unread count of the open chat at 0.
		myglobal.chatWindow = this;
		myglobal.chat_item = sel_item;
		myglobal.chatHandler = handler;
		MyGlobal.IS_CHATTING_ACTIVITY_OPEN = true;

		markRead();
		getServerChatLog();
	}

	@Override
	protected void onDestroy() {
		// Cleared only while they still point at this window, so a newer chat window opened
		// meanwhile keeps its own.
		if (myglobal.chatWindow == this) {
			myglobal.chatWindow = null;
			myglobal.chat_item = null;
			myglobal.chatHandler = null;
			MyGlobal.IS_CHATTING_ACTIVITY_OPEN = false;
		}
		// A video upload still running for this window is stopped.
		if (uploading && !arrSend.isEmpty() && arrSend.get(0).fileType == 3 && myglobal.mainActivity != null)
			MyUtil.gotoHandler(602, 0, "", myglobal.mainActivity.handler);
		// A recording still running when the window closes is discarded, not sent.
		stopRecording(false);
		unregisterReceiver(chatReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.loOption:
			it = new Intent(mContext, chattingSettingActivity.class);
			it.putExtra("sel_item", sel_item);
			startActivity(it);
			break;
		case R.id.ivVoiceMode:
			llMorePanel.setVisibility(View.GONE);
			// Switches between typing and the hold-to-talk button; the keyboard is hidden when
			// switching to voice.
			if (btnRecord.getVisibility() == View.VISIBLE) {
				btnRecord.setVisibility(View.GONE);
				etContent.setVisibility(View.VISIBLE);
			} else {
				MyUtil.hideKeyboard(mContext, etContent);
				etContent.setVisibility(View.GONE);
				btnRecord.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.ivMore:
			if (llMorePanel.getVisibility() == View.VISIBLE) {
				llMorePanel.setVisibility(View.GONE);
			} else {
				MyUtil.hideKeyboard(mContext, etContent);
				// The chat bar's bottom panel and the more panel are not shown together.
				findViewById(R.id.secBottomPanel).setVisibility(View.GONE);
				llMorePanel.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.tvPhoto:
			it = new Intent(Intent.ACTION_PICK);
			it.setType("image/*");
			startActivityForResult(it, REQ_PHOTO);
			break;
		case R.id.tvVideo:
			it = new Intent(mContext, videoCaptureActivity.class);
			// onActivityResult queues the path that the capture screen returns in its "path"
			// extra.
			it.putExtra("save_path", newMediaPath("video_", ".mp4"));
			startActivityForResult(it, REQ_VIDEO);
			break;
		case R.id.tvLocation:
			it = new Intent(mContext, LocationActivity.class);
			it.putExtra("call_type", 3);
			startActivityForResult(it, REQ_LOCATION);
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or capture queues nothing and leaves the more panel open.
		if (resultCode != RESULT_OK || data == null) return;
		llMorePanel.setVisibility(View.GONE);

		switch (requestCode) {
		case REQ_PHOTO: {
			// The picked image is copied into this chat's folder, and the bubble takes its h/w ratio.
			String path = newMediaPath("chat_", ".jpg");
			try {
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(path);
				ImageUtil.copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
			} catch (Exception e) {
				Toast.makeText(mContext, R.string.error_msg_upload, Toast.LENGTH_SHORT).show();
				return;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Only the bounds are decoded, so no bitmap is allocated; 1080 wide and 1920 high
			// gives the ratio 1.7777777777777777.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			// An image that cannot be measured falls back to the ratio "1".
			String ratio = (opts.outWidth > 0 && opts.outHeight > 0) ? "" + ((double) opts.outHeight / opts.outWidth) : "1";
			queueMessage(1, "", ratio, path);
			break;
		}
		case REQ_VIDEO: {
			// The recording keeps the capture frame's shape.
			double ratio = getResources().getDimension(R.dimen.capture_video_height) / getResources().getDimension(R.dimen.capture_video_width);
			queueMessage(3, "", "" + ratio, data.getStringExtra("path"));
			break;
		}
		case REQ_LOCATION:
			// For a location the content is the address and the extra is "latitude,longitude",
			// e.g. "31.2,121.5".
			queueMessage(4, data.getStringExtra("address"), data.getStringExtra("latitude") + "," + data.getStringExtra("longitude"), "");
			break;
		}
	}

	/** A file for this conversation in its month folder, named by the time. */
	String newMediaPath(String prefix, String ext) {
		// One folder per user, conversation and month.
		String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx);
		new File(dir).mkdirs();
		return dir + prefix + System.currentTimeMillis() + ext;
	}

	void startRecording() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// Without the permission this press only asks for it and records nothing; a later
			// press records once it is granted.
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.RECORD_AUDIO }, 34);
			return;
		}
		recordPath = newMediaPath("voice_", ".amr");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recordPath);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			recorder.release();
			recorder = null;
			Toast.makeText(mContext, "录音失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		recordStart = System.currentTimeMillis();
		btnRecord.setText("松开 发送");
	}

	/** Ends a recording; with send, a clip of a second or more becomes a voice message. */
	void stopRecording(boolean send) {
		if (recorder == null) return;
		btnRecord.setText("按住 说话");
		// Whole seconds rounded down: a press of 1.9 s counts as 1 and is sent, one of 0.8 s
		// counts as 0 and is refused.
		int seconds = (int) ((System.currentTimeMillis() - recordStart) / 1000);
		try {
			// stop throws when no valid audio was captured; the clip is then discarded instead of
			// sent.
			recorder.stop();
		} catch (RuntimeException e) {
			send = false;
		}
		recorder.release();
		recorder = null;

		if (send && seconds < 1) Toast.makeText(mContext, "说话时间太短！", Toast.LENGTH_SHORT).show();
		// Any clip that is not sent is deleted from the conversation folder.
		if (send && seconds >= 1) queueMessage(2, "", "" + seconds, recordPath);
		else new File(recordPath).delete();
	}

	/**
	 * Shows a new message of mine at the end of the list and sends it after those before it.
	 * content is empty for a file (1 photo, 2 voice, 3 video) until its upload gives the path.
	 */
	void queueMessage(int fileType, String content, String extra, String localPath) {
		MessageItem item = new MessageItem();
		item.userIdx = myglobal.user.getUserIdx();
		item.senderIdx = myglobal.user.getUserIdx();
		item.senderName = myglobal.user.getUserName();
		item.receiverIdx = sel_item.targetIdx;
		item.isGroup = sel_item.isGroup;
		item.chatType = sel_item.chatType;
		item.fileType = fileType;
		item.content = content;
		item.extra = extra;
		item.localPath = localPath;
		// Local time until sent replaces it with the server's msgDate.
		item.msgDate = "" + MyUtil.getNowTimestamp();
		// Own voice messages count as already played, and beingUpload 1 marks the row pending
		// until sent sets it to 0.
		item.played = 1;
		item.beingUpload = 1;

		// arrListItem shows the row, arrSend keeps the sending order; sent and sendFailed take it
		// out of arrSend again.
		arrListItem.add(item);
		arrSend.add(item);
		adapter.notifyDataSetChanged();
		scrollToBottom();
		// Only the first queued message starts the chain; later ones wait until sent or sendFailed
		// calls sendNext.
		if (arrSend.size() == 1) sendNext();
	}

	void sendNext() {
		if (arrSend.isEmpty()) return;
		MessageItem item = arrSend.get(0);
		// Text, location and files whose content already holds a server path are posted at once;
		// types 1 to 3 without content need an upload first.
		if (item.fileType < 1 || item.fileType > 3 || MyUtil.isValid(item.content)) {
			postMessage(item);
			return;
		}

		uploading = true;
		if (item.fileType == 3) {
			// Video is uploaded through MainActivity; without it, a 14 reply with state 1 is
			// posted here, so the message fails as a network error through sendFailed.
			if (myglobal.mainActivity == null) {
				MyUtil.gotoHandler(14, 1, "", handler);
				return;
			}
			Message msg = Message.obtain();
			Bundle data = new Bundle();
			data.putInt("type", 600);
			data.putString("upload_video_path", item.localPath);
			data.putString("upload_video_filename", new File(item.localPath).getName());
			data.putString("upload_video_isGroup", "" + sel_item.isGroup);
			msg.setData(data);
			myglobal.mainActivity.handler.sendMessage(msg);
			return;
		}

		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		try {
			params.put("file", new File(item.localPath));
		} catch (FileNotFoundException e) {
			// A missing local file fails the same way, as a network error.
			MyUtil.gotoHandler(14, 1, "", handler);
			return;
		}
		params.put("fileName", new File(item.localPath).getName());
		params.put("fileType", "" + item.fileType);
		params.put("isGroup", "" + sel_item.isGroup);
		params.put("actionIndex", "" + myglobal.user.getUserIdx());
		// Its reply arrives in the handler as type 14 while uploading is still set.
		new MyHttpConnection().post(mContext, 14, params, handler);
	}

	void postMessage(MessageItem item) {
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("content", item.content);
		params.put("type", "" + item.fileType);
		params.put("extra", item.extra);
		params.put("chatType", "" + sel_item.chatType);
		// isGroup 0 is a friend chat, posted as 9 with receiverIdx; any other value is a group
		// chat, posted as 8 with groupIdx.
		if (sel_item.isGroup == 0) {
			params.put("receiverIdx", "" + sel_item.targetIdx);
			con.post(mContext, 9, params, handler);
		} else {
			params.put("groupIdx", "" + sel_item.targetIdx);
			con.post(mContext, 8, params, handler);
		}
	}

	/** The first waiting message was sent: it is stored and becomes the conversation's last message. */
	void sent(JSONObject reply) {
		// The reply belongs to the head because only the head is ever in flight.
		MessageItem item = arrSend.remove(0);
		item.msgIdx = MyUtil.getLongFromString(reply.getString("msgIdx"));
		String msgDate = MyUtil.getStrFromObj(reply.get("msgDate"));
		// The local time stays when the server sends no date.
		if (MyUtil.isValid(msgDate)) item.msgDate = msgDate;
		item.beingUpload = 0;
		// Stored first, then made the conversation's summary, then the next waiting message goes
		// out.
		DBUtil.addMessage(mContext, item);
		saveNews(item);
		adapter.notifyDataSetChanged();
		sendNext();
	}

	/** The first waiting message could not be sent: its row goes, and a text returns to the input. */
	void sendFailed(int state, String message, int contentError) {
		MessageItem item = arrSend.remove(0);
		// The row goes too; only a text returns to the input, while a failed photo, voice, video
		// or location is dropped and its local file stays.
		arrListItem.remove(item);
		adapter.notifyDataSetChanged();
		if (item.fileType == 0) {
			chatbar.addString(item.content);
			MyUtil.gotoHandler(500, 0, "", chatbar.handler);
		}
		showError(state, message, contentError);
		// The queue moves on after a failure as well, so one bad message does not hold back the
		// rest.
		sendNext();
	}

	void showError(int state, String message, int contentError) {
		// state 1 is the network error, 2 the content error given by the caller, 0 the server's
		// own message.
		if (state == 1) Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
		else if (state == 2) Toast.makeText(mContext, contentError, Toast.LENGTH_SHORT).show();
		else Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	/** Asks the server for this conversation's messages newer than those in the list. */
	void getServerChatLog() {
		long lastIdx = 0;
		// lastIdx is the largest msgIdx in the list; an empty list asks from 0.
		for (int i = 0; i < arrListItem.size(); i++) lastIdx = Math.max(lastIdx, arrListItem.get(i).msgIdx);

		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("chatType", "" + sel_item.chatType);
		params.put("lastIdx", "" + lastIdx);
		if (sel_item.isGroup == 0) {
			params.put("friendIdx", "" + sel_item.targetIdx);
			con.post(mContext, 12, params, handler);
		} else {
			params.put("groupIdx", "" + sel_item.targetIdx);
			con.post(mContext, 13, params, handler);
		}
	}

	/** Stores and shows the server's messages that the list lacks, in msgIdx order before the waiting ones. */
	void addServerMessages(JSONArray msgList) {
		if (msgList == null) return;
		long myIdx = myglobal.user.getUserIdx();
		// stored is where the unsent rows begin, so fetched messages are inserted before them and
		// the unsent ones stay last.
		int stored = arrListItem.size() - arrSend.size();
		int added = 0;
		for (int i = 0; i < msgList.size(); i++) {
			MessageItem item = new MessageItem();
			if (sel_item.isGroup == 0) item.setPropertys(msgList.getJSONObject(i), myIdx);
			else item.setPropertys2(msgList.getJSONObject(i), myIdx);
			// Messages already in the list, or repeated earlier in this reply, are skipped by
			// msgIdx.
			if (hasMessage(item.msgIdx)) continue;
			// Own messages need no unread playback mark.
			if (item.senderIdx == myIdx) item.played = 1;
			DBUtil.addMessage(mContext, item);
			arrListItem.add(stored++, item);
			added++;
		}
		if (added == 0) return;

		// Only the stored part is sorted, so the unsent rows keep their order at the end; stored
		// msgIdx 5 and 9 plus fetched 7 gives 5, 7, 9.
		Collections.sort(arrListItem.subList(0, stored), new Comparator<MessageItem>() {
			public int compare(MessageItem a, MessageItem b) {
				return a.msgIdx < b.msgIdx ? -1 : (a.msgIdx == b.msgIdx ? 0 : 1);
			}
		});
		// After sorting, stored - 1 is the newest stored message; added > 0 makes stored at least
		// 1.
		saveNews(arrListItem.get(stored - 1));
		adapter.notifyDataSetChanged();
		scrollToBottom();
	}

	boolean hasMessage(long msgIdx) {
		// A linear scan, run once for every fetched or pushed message.
		for (int i = 0; i < arrListItem.size(); i++)
			if (arrListItem.get(i).msgIdx == msgIdx) return true;
		return false;
	}

	boolean isThisChat(int isGroup, long targetIdx, int chatType) {
		// A conversation matches only when isGroup, targetIdx and chatType all agree.
		return sel_item.isGroup == isGroup && sel_item.targetIdx == targetIdx && sel_item.chatType == chatType;
	}

	/** Makes last this conversation's summary in the message list. */
	void saveNews(MessageItem last) {
		NewsItem news = new NewsItem();
		news.isGroup = sel_item.isGroup;
		news.userIdx = myglobal.user.getUserIdx();
		news.targetIdx = sel_item.targetIdx;
		news.chatType = sel_item.chatType;
		news.name = sel_item.name;
		news.friendComment = sel_item.friendComment;
		news.fileType = last.fileType;
		news.content = last.content;
		news.extra = last.extra;
		news.msgDate = last.msgDate;
		news.pushType = sel_item.isGroup == 0 ? 100 : 101;
		DBUtil.addNews(mContext, news, 0);
		sendBroadcast(new Intent("com.elvorio.wsy.action.RedrawMessageCount"));
	}

	/** Opening the conversation reads it: its unread count goes to 0 and the badges are recounted. */
	void markRead() {
		ArrayList<NewsItem> list = DBUtil.readNewsList(mContext, myglobal.user.getUserIdx());
		for (int i = 0; i < list.size(); i++) {
			NewsItem news = list.get(i);
			// Only summaries of this conversation with unread messages are rewritten, each
			// followed by a badge redraw broadcast.
			if (news.unreadCount > 0 && isThisChat(news.isGroup, news.targetIdx, news.chatType)) {
				DBUtil.addNews(mContext, news, 0);
				sendBroadcast(new Intent("com.elvorio.wsy.action.RedrawMessageCount"));
			}
		}
	}

	void scrollToBottom() {
		// Posted so the selection runs after the list has laid out the rows that
		// notifyDataSetChanged added.
		actualListView.post(new Runnable() {
			public void run() {
				actualListView.setSelection(adapter.getCount() - 1);
			}
		});
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null || mContext == null) return;
			String action = intent.getAction();

			if (action.equals("com.elvorio.wsy.action.NewChatMessage")) {
				// The push service has stored it already.
				MessageItem item = intent.getParcelableExtra("msgItem");
				// In a friend chat the other side is the sender; in a group chat it is the
				// receiver, the group.
				if (item == null || hasMessage(item.msgIdx)
						|| !isThisChat(item.isGroup, item.isGroup == 0 ? item.senderIdx : item.receiverIdx, item.chatType))
					return;
				// Inserted before the unsent rows so they stay last.
				arrListItem.add(arrListItem.size() - arrSend.size(), item);
				adapter.notifyDataSetChanged();
				scrollToBottom();
			} else if (action.equals("com.elvorio.wsy.action.ChangeGroupInfo")) {
				if (sel_item.isGroup == intent.getIntExtra("isGroup", -1) && sel_item.targetIdx == intent.getLongExtra("groupIdx", 0)) {
					sel_item.name = intent.getStringExtra("groupName");
					tvTitle.setText(sel_item.name);
				}
			} else {
				NewsItem news = intent.getParcelableExtra("newsItem");
				// Both remaining actions carry a newsItem naming the conversation; a broadcast for
				// another conversation is ignored.
				if (news == null || !isThisChat(news.isGroup, news.targetIdx, news.chatType)) return;
				if (action.equals("com.elvorio.wsy.action.ReadMoreChatMessage")) {
					getServerChatLog();
				} else {
					// RedrawChatMessage: the stored messages changed (deleted or cleared).
					arrListItem.clear();
					// After getDBChatLastLog the unsent messages are appended again, so they
					// remain the last rows and still match arrSend.
					getDBChatLastLog();
					arrListItem.addAll(arrSend);
					adapter.notifyDataSetChanged();
					scrollToBottom();
				}
			}
		}
	}
}
