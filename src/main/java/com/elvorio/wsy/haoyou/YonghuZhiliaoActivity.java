/*
 * Shows one user's profile, picked by the index in the launching intent. The details are fetched
 * from the server in the background, and the page is laid out as a friend view or a stranger view
 * depending on the reply. onCreate wires the click handlers, starts TaskGetInfo and broadcasts a
 * close message so any older page for the same user finishes. setDetailInfo fills the fields
 * (name, sign, images, flags, jObjInfo) that the click handlers later read. Editing the remark
 * goes through an input screen; TaskSetBeizhu then posts it, updates stored names and asks the
 * message list to redraw.
 */
package com.elvorio.wsy.haoyou;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ImageViewActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.chattingActivity;
import com.elvorio.wsy.input.InputTextActivity;
import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.pengyouqun.PengyouquanGerenActivity;
import com.elvorio.wsy.wode.MyAlbumActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class YonghuZhiliaoActivity extends MyBaseActivity2 {
	
	/**
	 * Request codes that let onActivityResult tell the "more" screen's result from the remark
	 * input's result.
	 */
	private final int REQ_GENGDUO = 1;
	private final int REQ_BEIZHU = 2;
	
	/**
	 * Index of the user being shown, read from the intent; 0 means it was missing and the page
	 * closes at once.
	 */
	private long m_lIdx = 0;
	private String m_strUserName = "";
	private String m_strUserFriendComment = "";
	private String m_strUserSign = "";
	private String m_strUserImages = "";
	/**
	 * Info object from the last successful fetch, passed as JSON text to the "more" screen and
	 * replaced by that screen's result.
	 */
	private JSONObject jObjInfo = null;
	/**
	 * True when the server reports isMsgFriend as 1; it chooses the layout and which flag the
	 * moments button passes on.
	 */
	private boolean m_bFriend = false;
	private boolean m_bShowAction;
	private String m_strBeizhu = "";
	/**
	 * Set from the server's meShowTa value; for friends it hides the moments button and is passed
	 * to the moments page.
	 */
	boolean m_bBurangKanPengyouquan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yonghu_zhiliao_new);
		// With no index there is nothing to load, so the page finishes without building views or
		// starting a request.
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		if (m_lIdx == 0) {
			finish();
		} else {
			initView();
			new TaskGetInfo().execute();
			
			// Asks every other open profile page for this same user to finish, so only the newest
			// one stays.
			Intent it = new Intent("com.elvorio.wsy.broadcast.yonghu_haoyou_page_close");
			it.putExtra("IT_KEY_IDX", m_lIdx);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
			// The receiver is registered only after this page's own close broadcast has gone out,
			// so the page is not closed by its own message.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					IntentFilter itFilter = new IntentFilter(); 
			        itFilter.addAction("com.elvorio.wsy.broadcast.yonghu_haoyou_page_close"); 
					LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, itFilter);				
				}
			}, 1000);
		}
	}

	/**
	 * Holds only the delayed receiver registration; its pending callbacks are cleared in
	 * onDestroy.
	 */
	private Handler handler = new Handler();

	private void initView() {		
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_haoyouziliao));
		
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.ivPhoto).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				portraitImageView();
			}
		});
		
		findViewById(R.id.btnPengYouQuan).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The flag sent as IT_KEY_3 comes from meShowTa for a friend and from isShowAction
				// for anyone else.
				boolean isBukan = false;
				if(m_bFriend)
				{
					isBukan = m_bBurangKanPengyouquan;
				} 
				else
				{
					isBukan = m_bShowAction;
				}
				Intent it = new Intent(mContext, PengyouquanGerenActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				it.putExtra("IT_KEY_1", m_strUserName);
				it.putExtra("IT_KEY_2", m_strUserSign);
				it.putExtra("IT_KEY_3", isBukan);
				it.putExtra("IT_KEY_4", m_strUserFriendComment);
				it.putExtra("isFriend", m_bFriend);
				startActivity(it);
			}
		});
		
		findViewById(R.id.btnJiaHaoyou).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, HaoyouTianjiaActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				startActivity(it);
			}
		});
		
		findViewById(R.id.btnFaXiaoXi).setOnClickListener(new OnClickListener(){
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				startToChat();
			}
		});
		
		findViewById(R.id.liBeizhu).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, InputTextActivity.class);
				// Opens the text input with the remark label as both title and hint and the
				// current remark as the starting text; the reply returns under REQ_BEIZHU.
				it.putExtra("IT_KEY_PAGE_TYPE", 0);
				it.putExtra("IT_KEY_1", getString(R.string.label_beizhu));
				it.putExtra("IT_KEY_2", getString(R.string.label_beizhu));
				it.putExtra("IT_KEY_3", m_strBeizhu);
				YonghuZhiliaoActivity.this.startActivityForResult(it, REQ_BEIZHU);
			}
		});
		
		findViewById(R.id.liFriendImg).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, MyAlbumActivity.class);
				it.putExtra("isFromYonghuZhiliao", true);
				it.putExtra("userImages", m_strUserImages);
				it.putExtra("IT_KEY_IDX", m_lIdx);
					
				startActivity(it);
			}
		});
		
		findViewById(R.id.liMore).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, YonghuZhiliaoGengduoActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				// The "more" screen receives the whole info object and may send back an edited
				// copy or a delete result.
				it.putExtra("IT_KEY_1", jObjInfo.toJSONString());
				YonghuZhiliaoActivity.this.startActivityForResult(it, REQ_GENGDUO);
			}
		});
		
		// The progress overlay is raised above the other views and starts hidden until a task
		// shows it.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);		
	}
	
	/**
	 * Switches to the stranger layout: hides the remark, account name, sign, album and more rows
	 * and shows the age, greeting, marital state and origin rows.
	 */
	private void setFeihaoyou() {
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_xiangxiziliao));

		findViewById(R.id.liBeizhu).setVisibility(View.GONE);
		findViewById(R.id.liUserName).setVisibility(View.GONE);
		findViewById(R.id.liFriendSign).setVisibility(View.GONE);		
		findViewById(R.id.liFriendImg).setVisibility(View.GONE);
		findViewById(R.id.liMore).setVisibility(View.GONE);
		findViewById(R.id.liAge).setVisibility(View.VISIBLE);
		findViewById(R.id.liFriendPronounce).setVisibility(View.VISIBLE);
		findViewById(R.id.liMarryState).setVisibility(View.VISIBLE);
		findViewById(R.id.liFrom).setVisibility(View.VISIBLE);

	}
	
	/**
	 * 获取用户信息成功，设置信息
	 */
	private void setDetailInfo(JSONObject jObj) {
		try {
			jObjInfo = jObj;
			// The portrait is loaded from the index alone, so it appears even if reading a later
			// field fails.
			showImageByLoader(UtilsMe.getUserImg(m_lIdx, false), (RoundedImageView)findViewById(R.id.ivPhoto), optionsPortrait, 0);

			m_strUserName = jObj.getString("userName");
			m_strUserFriendComment = jObj.getString("friendComment");
			// Each flag is true only when its value is exactly 1; a missing key reads as 0, which
			// makes it false.
			m_bFriend = jObj.getIntValue("isMsgFriend") == 1;
			m_bShowAction = jObj.getIntValue("isShowAction") == 1;
			m_bBurangKanPengyouquan = jObj.getIntValue("meShowTa") == 1;
			
			if(!m_bFriend){
				setFeihaoyou();				
				((TextView)findViewById(R.id.tvName)).setText(m_strUserName);
				((TextView)findViewById(R.id.tvAge)).setText("" + Utils.getAgeFromMili(jObj.getLongValue("userBirthday")));
				((TextView)findViewById(R.id.tvFriendPronounce)).setText(jObj.getString("sendSay"));
				((TextView)findViewById(R.id.tvMarryState)).setText(UtilsMe.getMarryState(mContext, jObj.getIntValue("marryState")));
				((TextView)findViewById(R.id.tvFrom)).setText(jObj.getString("comefrom"));
				
				findViewById(R.id.btnPengYouQuan).setVisibility(View.VISIBLE);
				findViewById(R.id.btnJiaHaoyou).setVisibility(View.VISIBLE);
				
			} else {

				// The title shows the remark when one is set, otherwise the user name; the remark
				// row is filled only in the first case.
				if(MyUtil.isValid(m_strUserFriendComment)) {
					((TextView)findViewById(R.id.tvName)).setText(m_strUserFriendComment);
					setBeizhu(m_strUserFriendComment);
				} else {
					((TextView)findViewById(R.id.tvName)).setText(m_strUserName);
				}
				((TextView)findViewById(R.id.tvUserName)).setText(m_strUserName);
				
				m_strUserSign = jObj.getString("userSign");
				((TextView)findViewById(R.id.tvFriendComment)).setText(m_strUserSign);
				
				int nSecurity = jObj.getIntValue("security");
				String strPhone = jObj.getString("userPhone");
				findViewById(R.id.llMobile).setVisibility(View.VISIBLE);
				TextView view = (TextView)findViewById(R.id.tvMobile);
				// When security is 1 the phone number is masked with getEncriptPhone before it is
				// shown.
				if (nSecurity == 1)
					strPhone = MyUtil.getEncriptPhone(strPhone);
				view.setText(strPhone);
				
				// When meShowTa is set, only the message button appears; otherwise the moments
				// button is shown as well.
				if(m_bBurangKanPengyouquan) {
					findViewById(R.id.btnFaXiaoXi).setVisibility(View.VISIBLE);
				}else {
					findViewById(R.id.btnPengYouQuan).setVisibility(View.VISIBLE);
					findViewById(R.id.btnFaXiaoXi).setVisibility(View.VISIBLE);
				}
				
				m_strUserImages = jObj.getString("userImages");
				// userImages is a comma-separated list and at most three thumbnails are added: for
				// "a,b,c,d" the loop inflates a, b and c, then breaks at i = 3.
				if (!m_strUserImages.equals("")) {
					String[] _userImages = m_strUserImages.split(",");
					LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
					LinearLayout liFriendImgList = (LinearLayout)findViewById(R.id.liFriendImgList);
					for (int i = 0; i < _userImages.length; i++) {
						if (i > 2)
							break;
						View view1 = vi.inflate(R.layout.activity_yonghu_zhiliao_imglist_item, null);
						showImageByLoader(UtilsMe.getUserBannerURL(m_lIdx, _userImages[i]), 
								(ImageView)view1.findViewById(R.id.ivImage), optionsPortrait, 0);
						liFriendImgList.addView(view1);
					}
				}
				
				String userSex = jObj.getString("userSex");
				// "0" selects the girl icon and "1" the boy icon; any other value hides the icon.
				if (userSex.equals("0"))
					((ImageView)findViewById(R.id.ivSex)).setImageResource(R.drawable.data_girl);
				else if (userSex.equals("1"))
					((ImageView)findViewById(R.id.ivSex)).setImageResource(R.drawable.data_boy);
				else
					findViewById(R.id.ivSex).setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			// Any exception while filling the page is only printed, so fields after the failing
			// step keep their layout defaults.
			e.printStackTrace();
		}
	}
	
	private void setBeizhu(String strBeizhu) {
		// Keeps the stored remark and the remark row in step; TaskSetBeizhu reads the field when
		// it starts.
		m_strBeizhu = strBeizhu;
		((TextView)findViewById(R.id.tvBeizhu)).setText(strBeizhu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, and super is called only in that case.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_BEIZHU) {
				if (data == null)
					return;
				// The new remark must be stored before the task starts, because TaskSetBeizhu's
				// onPreExecute puts m_strBeizhu into the request.
				m_strBeizhu = data.getStringExtra("IT_KEY_1");
				new TaskSetBeizhu().execute();
				// The screen shows the new remark before the server replies; an empty remark makes
				// the title fall back to the user name.
				setBeizhu(m_strBeizhu);
				((TextView)findViewById(R.id.tvName)).setText(MyUtil.isValid(m_strBeizhu) ? m_strBeizhu : m_strUserName);
			} else if (requestCode == REQ_GENGDUO && data != null) {
				// A delete-friend result closes this page; any other result replaces jObjInfo with
				// the JSON text the "more" screen sent back.
				if (data.getIntExtra("IT_KEY_RETURN_RESULT_TYPE", 0) == YonghuZhiliaoGengduoActivity.RETURN_SHANCHU_HAOYOU)
					finish();
				else
					jObjInfo = JSON.parseObject(data.getStringExtra("IT_KEY_1"));
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * 发消息
	 */
	private void startToChat() {
		// Closes any chat already showing this same user, then opens a fresh one.
		closeChatWindow();
		// Describes a one-to-one chat (isGroup 0, chatType 1) with empty content and date, named
		// by user name and remark.
		NewsItem newsItem = new NewsItem();
		newsItem.isGroup = 0;
		newsItem.userIdx = myglobal.user.getUserIdx();
		newsItem.targetIdx = m_lIdx;
		newsItem.fileType = 0;
		newsItem.name = m_strUserName;
		newsItem.friendComment = m_strUserFriendComment;
		newsItem.content = "";
		newsItem.extra = "";
		newsItem.msgDate = "";
		newsItem.chatType = 1;
		
		Intent it = new Intent(mContext, chattingActivity.class);
		it.putExtra("sel_item", newsItem);
		startActivity(it);
	}
	
	/**
	 * 关闭同一个人的聊天窗口，如果正在显示
	 */
	void closeChatWindow() {
		// Does nothing unless a chat window and its item are both set; message 502 goes to that
		// window's handler only when it is a non-group chat with this user.
		if(myglobal.chatWindow == null || myglobal.chat_item == null)
			return;
		
		if (myglobal.chat_item.isGroup == 0 && myglobal.chat_item.targetIdx == m_lIdx)
			MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
			 
	}
	
	@Override
	public void onClick(View arg0) {
	}

	/**
	 * 打开用户头像
	 */
	private void portraitImageView() {
		Intent it = new Intent(mContext, ImageViewActivity.class);
		// call_type 2 with the portrait URL built the same way as in setDetailInfo.
		it.putExtra("call_type", 2);
		it.putExtra("image_url", UtilsMe.getUserImg(m_lIdx, false));
		startActivity(it);
	}
	
	/**
	 * Posts token, install id and target index for the user's details; a network failure shows a
	 * toast and closes the page, and result "1" fills the page.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> { 
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";
		
		@Override
		protected void onPreExecute() {
			showWaitingView();
			
			m_paramList = new ArrayList<NameValuePair>();
			// The request parameters are built on the UI thread in onPreExecute, before
			// doInBackground runs on a worker thread.
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("targetIdx", "" + m_lIdx));
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, 
                    "http://app.example:80/YAChatManage/clientAPI/getUserInfo", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception counts as a network failure; the reply string then stays empty.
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
				YonghuZhiliaoActivity.this.finish();
			} else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					// Only result "1" returns early; "-1" shows a parameter error, any other code
					// goes to Utils.logout, and all of these paths end by finishing the page.
					if (jsonParam.getString("result").equals("1")) {
                        setDetailInfo(jsonParam.getJSONObject("info"));
                        return;
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					// A reply that cannot be parsed, or that has no result key, lands here with a
					// server-error toast before the page closes.
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				// 操作失败，关闭当前页面
                YonghuZhiliaoActivity.this.finish();
			}
		}
	}
	
	
	/**
	 * Posts the friend index and the new remark; unlike TaskGetInfo, the page stays open after a
	 * failure.
	 */
	private class TaskSetBeizhu extends AsyncTask<Void, Void, Void> { 
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";
		
		@Override
		protected void onPreExecute() {
			showWaitingView();
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lIdx));
			m_paramList.add(new BasicNameValuePair("comment", m_strBeizhu));
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, 
                        "http://app.example:80/YAChatManage/clientAPI/setMsgFriendComment", m_paramList);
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
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						// On success the remark is also written into jObjInfo, so the "more"
						// screen is later opened with the current value.
						jObjInfo.put("friendComment", m_strBeizhu);
                        // 界面刷新
                        setBeizhu(m_strBeizhu);

                        // Carries sender name, new remark and both indexes for the database
                        // updates of stored message and news names.
                        MessageItem item = new MessageItem();
                        item.senderName = m_strUserName;
                        item.friendComment = m_strBeizhu;
                        item.userIdx = myglobal.user.getUserIdx();
                        item.senderIdx = m_lIdx;
                        // 更新数据库里对应的好友昵称
                        DBUtil.updateMessageName(mContext, item);
                        DBUtil.updateNewsName(mContext, item);

                        // 发送信息列表更新命令
                        Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
                        // Sent through the context rather than LocalBroadcastManager, so only
                        // receivers registered with the system see it.
                        mContext.sendBroadcast(it);
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
			
		}
	}
	
	/**
	 * Closes this page when a close broadcast carries the same user index; together with the
	 * broadcast in onCreate this lets a newer page for that user replace an older one.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction(); 
				if("com.elvorio.wsy.broadcast.yonghu_haoyou_page_close".equals(action)) {
					// 收到该消息则关闭页面
					long lUserCloseIdx = intent.getLongExtra("IT_KEY_IDX", 0);
					if(m_lIdx == lUserCloseIdx) {
						finish();
					}
				} 
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Removes the pending registration too, so a page destroyed within the first second never
		// registers the receiver afterwards.
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
