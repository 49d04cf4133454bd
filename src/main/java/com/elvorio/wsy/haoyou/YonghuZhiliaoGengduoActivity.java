/*
 * Shows settings for one other user, whose index and JSON details arrive in the launching intent,
 * and lets the viewer flip switches, clear the chat with that user, report them or delete them.
 * Each of the server-backed actions runs an AsyncTask that posts the user token, install id and
 * friend index, then reads the "result" field of the JSON reply: "1" applies the change locally,
 * "-1" shows a parameter error, and any other code is passed to Utils.logout. The parsed object
 * jObjInfo is shared state: the switch setters write their flags into it, and returnResult sends
 * it back to the caller. m_bChanged records whether a server-side switch changed, and it decides
 * whether leaving the page returns a result. A local broadcast can close the page when it names
 * the same user.
 */
package com.elvorio.wsy.haoyou;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ActionSheetActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.ActionItem;
import com.elvorio.wsy.reportActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class YonghuZhiliaoGengduoActivity extends MyBaseActivity2 {
	/**
	 * Clears the chat with m_lIdx on the server first, and only after a "1" reply clears the local
	 * message store and news item and asks for message counts to be redrawn.
	 */
	private class TaskQingkongliaotian extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * Set only by doInBackground when the post throws; onPostExecute reads it on the UI thread
		 * to show the network toast instead of parsing an empty reply.
		 */
		boolean m_bIsFailed = false;
		List<NameValuePair> m_paramList;																	
		String m_strRep = "";							
		@Override
		protected void onPreExecute() 
		{						
			showWaitingView();
			// Built on the UI thread before the background post, so it captures m_lIdx and the
			// token as they are at click time.
			m_paramList = new ArrayList<NameValuePair>();		
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));	
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lIdx));
			m_paramList.add(new BasicNameValuePair("chatType", "1"));						
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{		
			try {		
				// Blocking network call, kept off the main thread by doInBackground; any exception
				// here, including a failed connection, is turned into m_bIsFailed rather than
				// thrown.
				m_strRep = Utils.postHttpSSL(mContext, "https://app.server.example/YAChatManage/clientAPI/setFriendChatNoAll", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			hideWaitingView();
			if (m_bIsFailed)
			{						
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}			
			else
			{
				try 
				{					
					// A reply that is not a JSON object, or one without "result" (fastjson
					// getString gives null, so equals throws), falls into the catch below and
					// shows the server-error toast.
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					String strResultFlag = jsonParam.getString("result");
					
					if (strResultFlag.equals("1"))						
					{											
						shortToast(mContext, getResources().getString(R.string.msg_qingkong_chenggong));
						// Same three steps as clearChatLog; this path uses the app-wide
						// sendBroadcast, not LocalBroadcastManager.
						DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, null, 1);
						DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, 1, true);
						Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
						mContext.sendBroadcast(it);
					}
					else if (strResultFlag.equals("-1")) 
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} 
					else 
					{
						// Any code other than "1" or "-1" goes to Utils.logout together with the
						// code itself.
						Utils.logout(mContext, strResultFlag);					
					}			
				} 
				catch (Exception e) 
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Deletes the user on the server; on a "1" reply it clears the local chat, closes an open chat
	 * window for this user, tells the list page to refresh, and finishes with
	 * RETURN_SHANCHU_HAOYOU.
	 */
	private class TaskShanchuPengyou extends AsyncTask<Void, Void, Void> 
	{
		boolean m_bIsFailed = false;
		List<NameValuePair> m_paramList;																	
		String m_strRep = "";							
		@Override
		protected void onPreExecute() 
		{						
			showWaitingView();
			m_paramList = new ArrayList<NameValuePair>();		
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));	
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lIdx));				
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{		
			try {		
				m_strRep = Utils.postHttpSSL(mContext, "https://app.server.example/YAChatManage/clientAPI/removeMyMsgFriend", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			hideWaitingView();
			if (m_bIsFailed)
			{						
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}			
			else
			{
				try 
				{					
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					String strResultFlag = jsonParam.getString("result");
					
					if (strResultFlag.equals("1"))						
					{											
						shortToast(mContext, getResources().getString(R.string.msg_shanchu_chenggong));
						clearChatLog();
						closeChatWindow();
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.haoyou_liebiao_refresh"));
						// returnResult calls finish, so nothing in this activity should run after
						// this line.
						returnResult(RETURN_SHANCHU_HAOYOU);
					}
					else if (strResultFlag.equals("-1")) 
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} 
					else 
					{
						Utils.logout(mContext, strResultFlag);					
					}			
				} 
				catch (Exception e) 
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends the opposite of the current switch state and flips m_bPingbi only after the server
	 * confirms, so a failed call leaves the switch unchanged.
	 */
	private class TaskPingbi extends AsyncTask<Void, Void, Void> 
	{
		boolean m_bIsFailed = false;
		List<NameValuePair> m_paramList;																	
		String m_strRep = "";							
		@Override
		protected void onPreExecute() 
		{						
			showWaitingView();
			m_paramList = new ArrayList<NameValuePair>();		
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));	
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lIdx));	
			// Example: switch currently on (m_bPingbi true) sends isBlack "0"; on reply "1" the
			// flag becomes false and the icon turns off.
			m_paramList.add(new BasicNameValuePair("isBlack", m_bPingbi ? "0" : "1"));		
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{		
			try {		
				m_strRep = Utils.postHttpSSL(mContext, "https://app.server.example/YAChatManage/clientAPI/setMsgFriendBlack", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			hideWaitingView();
			if (m_bIsFailed)
			{						
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}			
			else
			{
				try 
				{					
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					String strResultFlag = jsonParam.getString("result");
					
					if (strResultFlag.equals("1"))						
					{											
						// setPingbi redraws the icon and writes isBlack back into jObjInfo;
						// m_bChanged makes back navigation return RETURN_RESULT with the updated
						// JSON.
						m_bPingbi = !m_bPingbi;	
						setPingbi();
						m_bChanged = true;
					}
					else if (strResultFlag.equals("-1")) 
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} 
					else 
					{
						Utils.logout(mContext, strResultFlag);					
					}			
				} 
				catch (Exception e) 
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same request and reply pattern as TaskPingbi, applied to the isShowMe flag and its switch.
	 */
	private class TaskBurangkanPengyouquan extends AsyncTask<Void, Void, Void> 
	{
		boolean m_bIsFailed = false;
		List<NameValuePair> m_paramList;																	
		String m_strRep = "";							
		@Override
		protected void onPreExecute() 
		{						
			showWaitingView();
			m_paramList = new ArrayList<NameValuePair>();		
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));	
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lIdx));	
			// Example: m_bBurangKanPengyouquan false sends isShowMe "1"; after a "1" reply the
			// flag is true and jObjInfo holds isShowMe 1.
			m_paramList.add(new BasicNameValuePair("isShowMe", m_bBurangKanPengyouquan ? "0" : "1"));		
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{		
			try {		
				m_strRep = Utils.postHttpSSL(mContext, "https://app.server.example/YAChatManage/clientAPI/setShowMeAction", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			hideWaitingView();
			if (m_bIsFailed)
			{						
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}			
			else
			{
				try 
				{					
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					String strResultFlag = jsonParam.getString("result");
					
					if (strResultFlag.equals("1"))						
					{											
						// Flipped only after server confirmation, then mirrored into the icon and
						// jObjInfo by setBurangkanPengyouquan.
						m_bBurangKanPengyouquan = !m_bBurangKanPengyouquan;	
						setBurangkanPengyouquan();
						m_bChanged = true;
					}
					else if (strResultFlag.equals("-1")) 
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} 
					else 
					{
						Utils.logout(mContext, strResultFlag);					
					}			
				} 
				catch (Exception e) 
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Values placed under IT_KEY_RETURN_RESULT_TYPE so the caller can tell a plain change from a
	 * deletion.
	 */
	public static final int RETURN_RESULT = 1;
	public static final int RETURN_SHANCHU_HAOYOU = 10;
	
	private final int REQ_BEIZHU = 1;
	
	/**
	 * Index of the viewed user from IT_KEY_IDX; 0 when the extra is absent.
	 */
	private long m_lIdx = 0;	
	private boolean m_bFriend = false;
	private String m_strJsonInfo = "";
	/**
	 * Parsed in setDetailInfo; stays null if IT_KEY_1 cannot be parsed, and the switch setters and
	 * returnResult both dereference it.
	 */
	private JSONObject jObjInfo = null;
	
	private boolean m_bBurangKanPengyouquan = false;
	/**
	 * Kept only on this device through UtilsMe; no server task changes it and toggling it never
	 * sets m_bChanged.
	 */
	private boolean m_bMiantiMoshi = true;
	private boolean m_bPingbi = false;	
	
	private String m_strBeizhu = "";
	
	/**
	 * Set only after a confirmed server-side switch change; decides between returnResult and a
	 * plain finish on leaving.
	 */
	private boolean m_bChanged = false;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_yonghu_ziliao_gengduo);
        
        m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);   
        m_strJsonInfo = getIntent().getStringExtra("IT_KEY_1"); 
        
        initView();
        // Must follow initView because setDetailInfo updates views that initView has already
        // wired.
        setDetailInfo();
        
        // The receiver is registered one second after creation; onDestroy removes pending
        // callbacks so this registration cannot run after the page is gone.
        handler.postDelayed(new Runnable() {
            public void run() {
                IntentFilter itFilter = new IntentFilter();
                itFilter.addAction("com.elvorio.wsy.broadcast.yonghu_haoyou_page_close");
                LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, itFilter);
            }
        }, 1000);
    }
    
    private Handler handler = new Handler();

    private void initView()
    {
    	TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
    	tvTitle.setText(getString(R.string.label_haoyouziliao));
    	
    	RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.btnBack);
    	btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same rule as onBackPressed: return the updated JSON only when a server-side
				// switch changed.
				if (m_bChanged)
					returnResult(RETURN_RESULT);
				else
					finish();				
			}
		});
    	
    	findViewById(R.id.ivKanPenyouquan).setOnClickListener(new View.OnClickListener() 
    	{			
			@Override
			public void onClick(View v) {
				// A new task per click, since an AsyncTask instance can execute only once.
				new TaskBurangkanPengyouquan().execute();			
			}
		});
    	
    	findViewById(R.id.ivMiantiMoshi).setOnClickListener(new View.OnClickListener() 
    	{			
			@Override
			public void onClick(View v) {
				// Local-only toggle; setMiantiMoshi stores the new state through UtilsMe.
				m_bMiantiMoshi = !m_bMiantiMoshi;	
				setMiantiMoshi();
			}
		});
    	
    	findViewById(R.id.ivPingbi).setOnClickListener(new View.OnClickListener() 
    	{			
			@Override
			public void onClick(View v) 
			{
				new TaskPingbi().execute();			
			}
		});
    	
    	findViewById(R.id.liQingkongliaotian).setOnClickListener(new View.OnClickListener() 
    	{			
			@Override
			public void onClick(View v) 
			{
				// Opens an action sheet with a single item whose id is 1000; the choice comes back
				// through onActivityResult with request code 421.
				Intent it = new Intent(mContext, ActionSheetActivity.class);
				ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
				actionList.add(new ActionItem(1000, getString(R.string.label_qingkong_liaotian), 2));					
				it.putParcelableArrayListExtra("actionList", actionList);
				it.putExtra("actionList", actionList); 
				startActivityForResult(it, 421);	
			}
		});
    	    	
    	findViewById(R.id.liTousu).setOnClickListener(new View.OnClickListener() 
    	{			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, reportActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				startActivity(it);
			}
		});
    	    	
    	findViewById(R.id.btnShanchuHaoyou).setOnClickListener(new View.OnClickListener() 
    	{			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) 
			{
				// Only the positive button starts the delete task; the negative button does
				// nothing, and setCancelable(false) keeps the dialog from being dismissed by the
				// back key.
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mContext,
						AlertDialog.THEME_HOLO_LIGHT);		
				alert_confirm.setTitle(getString(R.string.label_tishi));
				alert_confirm.setMessage(getString(R.string.msg_niyaoquedingshanchu_haoyouma)).setCancelable(false).setPositiveButton(getString(R.string.label_queding),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new TaskShanchuPengyou().execute();						
							}
						}).setNegativeButton(getString(R.string.label_quxiao),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				AlertDialog alert = alert_confirm.create();
				alert.show();					
			}
		});
    	
    	// Brought above the other views and hidden at start; the tasks show and hide the waiting
    	// view around each request.
    	waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE); 
    }
    
    @Override
    public void onClick(View v)  {
    }
    
    @Override
    public void onBackPressed()
    {  
    	// Both branches already call finish before super.onBackPressed runs.
    	if (m_bChanged)
			returnResult(RETURN_RESULT);
		else
			finish();
    	super.onBackPressed();      	    		
    }
    
    /**
     * Serializes jObjInfo with the current switch values so the caller receives the type code and
     * the updated JSON under IT_KEY_1.
     */
    private void returnResult(int nType)
    {    	
    	Intent it = new Intent();    	
    	it.putExtra("IT_KEY_RETURN_RESULT_TYPE", nType);
    	it.putExtra("IT_KEY_1", jObjInfo.toJSONString());
    	setResult(RESULT_OK, it); // 设置该页面的返回结果以及携带数据bundle    	
    	finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK)    		
	    {	 
	    	if (requestCode == 421)
			{   
				// Defaults to 0 when the sheet returns no selection, which matches no action.
				int nSelected = data.getIntExtra("selected", 0);
				if (nSelected == 1000)
				{
					// Runs the clear only when the sheet returned item 1000, the single item added
					// in initView.
					new TaskQingkongliaotian().execute();
				}
				
			}
	    	
	    	super.onActivityResult(requestCode, resultCode, data);  
	    }
    }
    
    private void setDetailInfo()
    {
    	try 
    	{
			// Parsed first because setPingbi and setBurangkanPengyouquan write into jObjInfo; an
			// exception anywhere below leaves the remaining fields and switches unset.
			jObjInfo = (JSONObject) JSONObject.parse(m_strJsonInfo);
			// isMsgFriend counts as true only when it equals 1; fastjson getIntValue gives 0 for a
			// missing key.
			m_bFriend = jObjInfo.getIntValue("isMsgFriend") == 1;
			
			m_bPingbi = jObjInfo.getIntValue("isBlack") == 1;   
			setPingbi();
			
			((TextView)findViewById(R.id.tvShengri)).setText("" + Utils.getDateYYYYMMDDFromLong(jObjInfo.getLongValue("userBirthday")));
			((TextView)findViewById(R.id.tvlaimu)).setText(jObjInfo.getString("comefrom"));
			((TextView)findViewById(R.id.tvXingzuo)).setText(jObjInfo.getString("constellationName"));
			((TextView)findViewById(R.id.tvHangye)).setText(jObjInfo.getString("industryName"));
			((TextView)findViewById(R.id.tvFriendPronounce)).setText(jObjInfo.getString("sendSay"));
			((TextView)findViewById(R.id.tvMarryState)).setText(UtilsMe.getMarryState(mContext, jObjInfo.getIntValue("marryState")));
			
			m_bBurangKanPengyouquan = jObjInfo.getIntValue("isShowMe") == 1;
			setBurangkanPengyouquan();
			
			// The stored value is the inverse of the switch: if isSetMiantiFalseByUserIdx returns
			// true, the switch starts off.
			m_bMiantiMoshi = !UtilsMe.isSetMiantiFalseByUserIdx(mContext, m_lIdx);
			setMiantiMoshi();
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    }
    
    /**
     * Keeps the icon and the isShowMe key in jObjInfo in step with m_bBurangKanPengyouquan,
     * writing 1 or 0.
     */
    private void setBurangkanPengyouquan()
    {
    	if (m_bBurangKanPengyouquan)
    	{
    		((ImageView)findViewById(R.id.ivKanPenyouquan)).setImageResource(R.drawable.icon_switch_on);    		
    		jObjInfo.put("isShowMe", 1);
    	}
    	else
    	{
    		((ImageView)findViewById(R.id.ivKanPenyouquan)).setImageResource(R.drawable.icon_switch_off);
    		jObjInfo.put("isShowMe", 0);
    	}
    }
    
    /**
     * Keeps the icon and the isBlack key in jObjInfo in step with m_bPingbi, writing 1 or 0.
     */
    private void setPingbi()
    {
    	if (m_bPingbi)
    	{
    		((ImageView)findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_on);      
    		jObjInfo.put("isBlack", 1);
    	}
    	else
    	{
    		((ImageView)findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_off);
    		jObjInfo.put("isBlack", 0);
    	}
    }
    
    private void setMiantiMoshi()
    {
    	if (m_bMiantiMoshi)
    	{
    		((ImageView)findViewById(R.id.ivMiantiMoshi)).setImageResource(R.drawable.icon_switch_on);    		
    		// Inverse storage again: switch on writes false for this user, switch off writes true,
    		// matching the read in setDetailInfo.
    		UtilsMe.setMiantimoshiYonghu(mContext, m_lIdx, false);
    	}
    	else
    	{
    		((ImageView)findViewById(R.id.ivMiantiMoshi)).setImageResource(R.drawable.icon_switch_off);    		
    		UtilsMe.setMiantimoshiYonghu(mContext, m_lIdx, true);
    	}
    }
    
    /**
     * Removes this user's local messages and news entry for the current account, then broadcasts
     * app-wide so message counts are redrawn.
     */
    void clearChatLog()
    {
    	DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, null, 1);
    	DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, 1, true);
    	
    	Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
    	mContext.sendBroadcast(it);
    }
    
    void closeChatWindow()
    {
    	// Acts only when a chat window is open, it is not a group chat, and its target is this
    	// user; then it posts message 502 to that window's handler.
    	if (myglobal.chatWindow != null && myglobal.chat_item != null)
    	{
    		if (myglobal.chat_item.isGroup == 0 && myglobal.chat_item.targetIdx == m_lIdx)
    		{
    			MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
    		}
    	}
    }
    
    // Closes this page when a close broadcast arrives for the same user
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches only the page-close action and finishes only when the IT_KEY_IDX extra
            // equals m_lIdx; a missing extra reads as 0.
            if (intent != null) {
                String action = intent.getAction();
                if ("com.elvorio.wsy.broadcast.yonghu_haoyou_page_close".equals(action)) {            	
	        		long lUserCloseIdx = intent.getLongExtra("IT_KEY_IDX", 0);
	        		if (m_lIdx == lUserCloseIdx)
	        			finish();
                }        
            }
        }       
    };
    
    @Override
    protected void onDestroy() {
        // Cancels the delayed registration if it has not run yet before unregistering the
        // receiver.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
