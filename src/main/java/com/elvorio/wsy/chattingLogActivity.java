/*
 * Shows one conversation's stored chat history as a scrollable list, and lets the user delete or
 * forward selected messages. Messages are read from the local database by DBUtil, newest batch
 * first; pulling down the list loads the next older batch and puts it in front of the rows already
 * shown. Edit mode adds a checkbox to each row. Delete sends the ids of the checked rows to the
 * server, and forward sends the checked messages one at a time to a chosen user. All server
 * replies and row long-clicks come back through the single `handler`, which switches on the
 * message's "type" value. Voice clips play through the adapter's MediaPlayer, and a proximity
 * sensor switches between earpiece-style and speakerphone routing.
 */
package com.elvorio.wsy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.qun.SelectMemberActivity;
import com.elvorio.wsy.wode.WodeInfoActivity;
import com.handmark.pulltorefresh.library.ChatListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshChatListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.db.DBUtil;
import org.selrivo.util.SmileUtils;

/**
 * Listens to its own buttons through onClick and to the proximity sensor through onSensorChanged.
 * The rows of the list are drawn by the inner MyListAdapter.
 */
public class chattingLogActivity extends MyBaseActivity  implements OnClickListener, SensorEventListener {

	/**
	 * Values of MessageItem.fileType. getView checks the literals 0 to 4 with these meanings:
	 * text, picture, voice, video and position.
	 */
	public static final int MSG_TYPE_TEXT = 0;
	public static final int MSG_TYPE_PICTURE = 1;
	public static final int MSG_TYPE_VOICE = 2;
	public static final int MSG_TYPE_VIDEO = 3;
	public static final int MSG_TYPE_POSITION = 4;
	public static final int MSG_TYPE_THUMB = 11;
	
	/**
	 * actualListView is the ListView inside the pull-to-refresh wrapper lvList. The adapter and
	 * scrolling work on the inner view, and refresh labels and listeners work on the wrapper.
	 */
	ListView actualListView;
	PullToRefreshChatListView lvList;
	MyListAdapter adapter=null;
	LinearLayout llAction;
	
	/**
	 * Rows in display order, oldest at the top. The adapter, the selection loops and the delete
	 * handling all index into this list directly.
	 */
	ArrayList<MessageItem> arrListItem=new ArrayList<MessageItem>();
	/**
	 * True when the last database read returned a full batch, so a pull-down may still find older
	 * rows. A pull-down with this false only ends the refresh animation.
	 */
	boolean isMore=false;
	TextView tvTitle;
	
	/**
	 * Conversation passed in by the caller. Its isGroup, targetIdx and chatType values choose
	 * which rows are read, which delete request is sent and how rows are drawn.
	 */
	NewsItem sel_item;
	/**
	 * Message whose row was last long-clicked. The handler's type-501 branch reads it to build the
	 * copy/save dialog.
	 */
	MessageItem action_item;
	/**
	 * When true, getView shows a checkbox on every message row. Checking a row sets its isCheck
	 * flag to 1, and both delete and forward act only on rows with that flag.
	 */
	boolean editMode=false;
	/**
	 * Comma-joined msgIdx values of the checked rows, built when delete or forward is tapped.
	 * After a successful delete the same string is passed to DBUtil.clearMessageList.
	 */
	String sel_idxs="";
	
	/**
	 * Recipient chosen in SelectMemberActivity for forwarding. It is sent as receiverIdx and used
	 * as the name of the conversation entry that gets created.
	 */
	String toUserIdx="";
	String toUserName="";
	/**
	 * Snapshot of the checked messages taken when the forward is confirmed. cur_transfer is the
	 * index of the one now being sent, so only one forward request is in flight at a time.
	 */
	ArrayList<MessageItem> arrTransfer=new ArrayList<MessageItem>();
	int cur_transfer=0;
	
	AudioManager audioManager;
	SensorManager mSensorManager;
	Sensor mSensor;
	
	/**
	 * Stream volumes for voice call and for music, stored each time OpenSpeaker runs.
	 */
	int currVolume=0;
	int currVolume2=0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, which is why this comes
        // before the layout is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_chatting_log);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// initView reads sel_item.name, so this extra must be present before initView runs.
		sel_item = (NewsItem) getIntent().getParcelableExtra("sel_item");
		
		// Order matters. initListener attaches the adapter to the actualListView that initView
		// looks up, and initReciever must create the managers before onResume uses mSensorManager.
		initView();
		initListener();
		initReciever();
		
		// Loads the newest batch synchronously, before the first layout, so the adapter already
		// has rows when the list is first drawn.
		getDBChatLastLog();
		
		// Scrolling only when rows exist avoids calling setSelection(-1) on an empty list.
		if (arrListItem.size()>0) {
			scrollMyListViewToBottom();
		}
		
	}
	
	@Override
	protected void onResume() {
		// With the "voiceMode" preference on, audio is routed once through OpenSpeaker and the
		// proximity sensor is left unregistered. Otherwise the sensor decides the routing while
		// the screen is shown.
		boolean voiceMode=MyUtil.getBooleanPreferences(mContext, "voiceMode");
		if (voiceMode) OpenSpeaker(); else mSensorManager.registerListener(this, mSensor,3);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Mirrors onResume, so each registration or route change made there is undone on pause.
		boolean voiceMode=MyUtil.getBooleanPreferences(mContext, "voiceMode");
		if (voiceMode) CloseSpeaker(); else mSensorManager.unregisterListener(this);
		
		// Stops and releases any voice clip that is playing, so audio does not continue after the
		// screen leaves the foreground.
		if (adapter!=null) adapter.doFinish();
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] of the proximity sensor is a distance. A reading equal to the sensor's maximum
		// range is taken as "nothing near" and calls CloseSpeaker. Any shorter reading, such as
		// the phone held to the ear, calls OpenSpeaker.
		float range = event.values[0];
		if (range == mSensor.getMaximumRange()) CloseSpeaker();
		else OpenSpeaker();
	}

	/**
	 * Puts audio into communication mode and turns the speakerphone off. The reflective
	 * AudioSystem call in between adjusts routing through a platform method that the public SDK
	 * does not expose.
	 */
	public void OpenSpeaker() {
		
		if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) audioManager
				.setMode(AudioManager.MODE_IN_COMMUNICATION);

		// Records the current stream volumes before the route changes.
		currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		currVolume2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Route audio through the hidden AudioSystem API
		try {
			Class<?> audioSystemClass = Class
					.forName("android.media.AudioSystem");
			Method setForceUse = audioSystemClass.getMethod(
					"setForceUse",
					new Class[] { int.class, int.class });
			// If the hidden class or method is missing, each failure is only printed and the
			// method goes on to the speakerphone step.
			setForceUse.setAccessible(true);
			setForceUse.invoke(null, new Object[] { 1, 1 });

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// Turns the speakerphone off only when it is on, which avoids a redundant route change.
		if (audioManager.isSpeakerphoneOn())
			audioManager.setSpeakerphoneOn(false);
	}

	/**
	 * Returns audio to normal mode with the speakerphone on. The guarded block below repeats the
	 * same settings inside a try, and any exception there is printed and ignored.
	 */
	public void CloseSpeaker() {

		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);

		try {
			if (audioManager != null) {
				audioManager.setMode(AudioManager.MODE_NORMAL);

				if (!audioManager.isSpeakerphoneOn())
					audioManager.setSpeakerphoneOn(true);
			}

		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	/**
	 * Looks up the header, the action bar and the list, and wires their clicks to onClick. The
	 * action bar (llAction) and the waiting overlay start hidden.
	 */
	void initView(){
		
		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		showRightButton();
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(sel_item.name);
		
		llAction=(LinearLayout)findViewById(R.id.llAction);
		llAction.setOnClickListener(this);
		llAction.setVisibility(View.GONE);
		
		findViewById(R.id.btnRedirect).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		findViewById(R.id.llSearch).setOnClickListener(this);
		
		// waitingBox is the progress overlay, probably shown and hidden by showWaitingView and
		// hideWaitingView. It is brought to the front so it draws over the list.
		waitingBox=(RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		lvList = (PullToRefreshChatListView) findViewById(R.id.lvList);
		// The same labels are set for both pull directions, so every pull state reads as "load
		// more history".
		lvList.getLoadingLayoutProxy(true, true).setPullLabel("下拉加载更多历史记录");
		lvList.getLoadingLayoutProxy(true, true).setRefreshingLabel("加载中");
		lvList.getLoadingLayoutProxy(true, true).setReleaseLabel("释放开始加载");	
		actualListView=lvList.getRefreshableView();
		
		// Lets the list keep scrolling while an older batch is being merged in.
		lvList.setScrollingWhileRefreshingEnabled(true);
		
	}
	
	/**
	 * Creates the single adapter and hooks pull-to-refresh to loading older history.
	 */
	void initListener(){
		
		adapter=new MyListAdapter(this);
		actualListView.setAdapter(adapter);
		
		
		lvList.setOnRefreshListener(new OnRefreshListener<ChatListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ChatListView> refreshView) {
				// The thread flag serves as a busy guard: it is set during load-more and during
				// forwarding. A pull while busy, or while no more history is expected, only ends
				// the refresh animation.
				if (isMore && !getThread_flag()) {
					getDBChatMoreLog();
				}
				else{
					MyUtil.postRefreshComplete(lvList);
				}
			}

		});
		
	}
	
	/**
	 * Gets the audio and sensor services. mSensor may be null on devices without a proximity
	 * sensor.
	 */
	void initReciever() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}
	
	/**
	 * Reads the batch older than the current top row and puts it in front of the list. It runs on
	 * the UI thread from the refresh callback and clears the busy flag when done.
	 */
	void getDBChatMoreLog(){
		setThread_flag(true);
		
		// The msgIdx of the top row is the cursor for the query. Zero, used when the list is
		// empty, asks for the newest batch, the same as the initial load.
		long lastIdx=0;
		if (arrListItem.size()>0) lastIdx=arrListItem.get(0).msgIdx;
		
		ArrayList<MessageItem> array=DBUtil.readMessageList(mContext,myglobal.user.getUserIdx(),sel_item.isGroup,sel_item.targetIdx,lastIdx,"",sel_item.chatType);
		if (array.size()>0) {
			// Each row is inserted at index 0 in turn, so the batch order is reversed. For
			// example, a batch [m9, m8, m7] placed before existing rows [m10, m11] gives [m7, m8,
			// m9, m10, m11].
			for (int i=0;i<array.size();i++) arrListItem.add(0, array.get(i));
			
			// The "more" test depends on the cursor. A cursor read expects 20 rows, so a batch of
			// 20 keeps isMore true and 19 clears it. A read from zero uses the same threshold of 6
			// as the initial load.
			if (lastIdx>0){
				if (array.size()<20) isMore=false;
				else isMore=true;
			}
			else{
				if (array.size()<6) isMore=false;
				else isMore=true;
			}
			
			adapter.notifyDataSetChanged();	
		}
		else {
			isMore=false;
		}
		
		// Ends the refresh animation on every path, including an empty result, so the loading
		// header never stays stuck.
		MyUtil.postRefreshComplete(lvList);
		setThread_flag(false);
	}
	
	/**
	 * Initial load from cursor 0, using the same reversed insertion as load-more. Fewer than 6
	 * rows means the whole history is already shown, so the first pull-down does nothing.
	 */
	void getDBChatLastLog(){
		ArrayList<MessageItem> array=DBUtil.readMessageList(mContext,myglobal.user.getUserIdx(),sel_item.isGroup,sel_item.targetIdx,0,"",sel_item.chatType);
		if (array.size()>0) {
			for (int i=0;i<array.size();i++) arrListItem.add(0, array.get(i));
			

			if (array.size()<6) isMore=false;
			else isMore=true;
			
		}
		else {
			isMore=false;
		}
	}
	
	/**
	 * Shows the top-right option button and routes its click to onClick, where it toggles edit
	 * mode.
	 */
	private void showRightButton() {
		((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_top_three);
		((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		@SuppressWarnings("unused")
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
	    
	    item.getItemId();
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Clears the rows under a lock on the list itself, so other code synchronized on
		// arrListItem does not see a half-cleared list.
		synchronized(arrListItem)
		{
			arrListItem.clear();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Single click dispatcher for the header, the action bar and the option button. List rows use
	 * their own listeners, set in getView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btnDelete:
			MyHttpConnection con;
			RequestParams params;
			
			// Joins the msgIdx of each checked row in list order. For example, checked rows 101
			// and 105 give "101,105", and no checked rows leaves the string empty, which triggers
			// the prompt toast.
			sel_idxs="";
			for (int i=0;i<arrListItem.size();i++){
				if (arrListItem.get(i).isCheck==1){
					if (MyUtil.isValid(sel_idxs))
						sel_idxs+=","+arrListItem.get(i).msgIdx;
					else sel_idxs=""+arrListItem.get(i).msgIdx;
					
				}
			}
			
			// The string is sent as msgIdx. The request type is 22 for a one-to-one chat and 23
			// for a group, and the reply comes back to handler under the same type.
			if (MyUtil.isValid(sel_idxs)){
				
				con=new MyHttpConnection();
				params=new RequestParams(); 
				
				params.put("userToken",myglobal.user.getUserToken());
				params.put("installId",MyUtil.readSecurePrefer(mContext,"wsy_getui_cid"));
				params.put("chatType",""+sel_item.chatType);
				if (sel_item.isGroup==0){
					params.put("msgIdx",sel_idxs);
					con.post(mContext,22,params,handler);				
				}
				else{
					params.put("msgIdx",sel_idxs);
					con.post(mContext,23,params,handler);
				}
				// The overlay stays up until the handler receives the reply for type 22 or 23.
				showWaitingView();
			}
			else{
				Toast.makeText(mContext, "请选择记录！", Toast.LENGTH_SHORT).show();
			}
			break;
		// Opens the search screen for the same conversation.
		case R.id.llSearch:{
			Intent it = new Intent(mContext, chattingSearchActivity.class);
			it.putExtra("sel_item", sel_item);
			startActivity(it);
			break;
		}
		case R.id.btnRedirect:
			// Collects the checked ids only to confirm that something is selected. The messages
			// themselves are collected again after the recipient is confirmed in onActivityResult.
			sel_idxs="";
			for (int i=0;i<arrListItem.size();i++){
				if (arrListItem.get(i).isCheck==1){
					if (MyUtil.isValid(sel_idxs))
						sel_idxs+=","+arrListItem.get(i).msgIdx;
					else sel_idxs=""+arrListItem.get(i).msgIdx;
					
				}
			}
			
			if (MyUtil.isValid(sel_idxs)){
				
				Intent it = new Intent(mContext,SelectMemberActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", sel_item.chatType);
				it.putExtra("IT_KEY_TYPE",SelectMemberActivity.TYPE_SELECT_ONE);
				
				// Request code 421 is matched in onActivityResult to pick up the recipient chosen
				// in SelectMemberActivity.
				startActivityForResult(it,421);
			}
			else{
				Toast.makeText(mContext, "请选择记录！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btnBack:
			finish();
			break;	
		// Toggles edit mode, then notifyDataSetChanged redraws every row so the checkboxes appear
		// or disappear. Entering edit mode also hides the option button.
		case R.id.loOption:{
			if (editMode)
			{
				editMode=false;
				llAction.setVisibility(View.GONE);
			}
			else{
				editMode=true;
				llAction.setVisibility(View.VISIBLE);
				findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
				
			}
			adapter.notifyDataSetChanged();
			break;
		}
		}
	}
    
	  /**
	   * Posting defers setSelection until the list has laid out the adapter's rows, so the last
	   * row is the one selected.
	   */
	  private void scrollMyListViewToBottom() {
	        actualListView.post(new Runnable() {
	            @Override
	            public void run() {
	                // Select the last row so it will scroll into view...
	            	actualListView.setSelection(adapter.getCount() - 1);
	            }
	        });
	    }
	  
	  @Override  
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  
		  if (resultCode == RESULT_OK) //如果状态码是-1
		  {
			  // A result without data carries no recipient, so nothing happens.
			  if (data==null) return;
			  
			  switch (requestCode){
			  // userIdx and userName are the recipient returned by SelectMemberActivity.
			  case 421://转发
					toUserIdx=data.getStringExtra("userIdx");
					toUserName=data.getStringExtra("userName");
					
					// A recipient in the global blocked list ends the flow with a toast, before
					// any confirmation is shown.
					if(myglobal.arrBlockFriend.contains(toUserIdx)){
						Toast.makeText(mContext,"您已经屏蔽此人！", Toast.LENGTH_LONG).show();
						return;
					}
					
					// Asks for confirmation. Only the positive button starts forwarding, and the
					// negative button has no listener.
					MyUtil.showQuestionView(mContext,"提示", "发送到"+toUserName, "发送", "取消",
							new DialogInterface.OnClickListener() {  
						
			            @Override   
			            public void onClick(DialogInterface dialog, int which) {  
							// Snapshots the checked rows at confirmation time and resets the
							// cursor, so each forward run starts from the first checked message in
							// list order.
							arrTransfer.clear();
							for (int i=0;i<arrListItem.size();i++){
								if (arrListItem.get(i).isCheck==1){
									arrTransfer.add(arrListItem.get(i));
								}
							}
							cur_transfer=0;
			            	
			                // If nothing is checked, no request is sent and the busy flag and
			                // overlay stay as they were.
			                if (arrTransfer.size()>0){
			                    setThread_flag(true);
			                    showWaitingView();
			                    
			                    transferMessage();
			                }
			            };  
			        },null);  
			 
					break;
			  }
		  }
	  }
	
		/**
		 * Sends the message at cur_transfer to toUserIdx as request type 9. The type-9 handler
		 * either advances cur_transfer and calls this method again or ends the run, so the
		 * messages go out strictly one after another.
		 */
		void transferMessage(){
			// The bounds check makes a call past the end do nothing.
			if (cur_transfer<arrTransfer.size()) {
				MessageItem item=arrTransfer.get(cur_transfer);
				
				MyHttpConnection con=new MyHttpConnection();
				RequestParams params=new RequestParams(); 
				
				params.put("userToken",myglobal.user.getUserToken());
				params.put("installId",MyUtil.readSecurePrefer(mContext,"wsy_getui_cid"));
				params.put("content",item.content);
				params.put("type",""+item.fileType);
				params.put("extra",item.extra);
				params.put("receiverIdx",toUserIdx);
				params.put("chatType",""+sel_item.chatType);
				
				
				// The content, file type and extra are resent as they are, so the server receives
				// a copy of the stored message rather than a re-upload of its file.
				con.post(mContext,9,params,handler);
			}
		}
		
		
		
		/**
		 * Builds and saves the conversation-list entry for the one-to-one chat with the forward
		 * recipient. The forwarded message becomes its last message, and the caller opens the chat
		 * with the returned item.
		 */
		NewsItem updateNewsItem(MessageItem lastItem){

			NewsItem item=new NewsItem();
			
			item.isGroup=0;
			item.userIdx=lastItem.userIdx;
			item.targetIdx=lastItem.receiverIdx;
			
			item.fileType=lastItem.fileType;
			item.name=toUserName;
			item.content=lastItem.content;
			item.extra=lastItem.extra;
			item.msgDate=lastItem.msgDate;
			item.chatType=sel_item.chatType;

			// Stores the entry through DBUtil.addNews.
			DBUtil.addNews(mContext,item,-1);
			
			// Broadcasts so that listeners redraw their unread or message counts.
			Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
			mContext.sendBroadcast(it);  
			
			return item;
		}
	
    /**
     * Caches the views of one recycled row. Each row layout holds the same view three times over:
     * incoming messages ("other"), outgoing messages ("my") and a centered hint line.
     */
    public class ViewHolder{
    	TextView tvItemTitle;
    	LinearLayout otherLayout,otherVoiceLayout,otherPicLayout,otherPositionLayout,otherVideoLayout;
    	RelativeLayout myLayout;
    	LinearLayout myVoiceLayout,myPicLayout,myPositionLayout,myVideoLayout;
    	ImageView ivOtherCheck,ivOtherPhoto,ivOtherVoice,ivOtherSendPhoto,ivOtherSendVideo,ivOtherVideoPlay,ivOtherReadCheck;
    	ImageView ivMyCheck,ivMyPhoto,ivMyVoice,ivMySendPhoto,ivMySendVideo,ivMyVideoPlay;
    	
    	TextView tvOtherContent,tvMyContent,tvOtherPosition,tvMyPosition,tvOtherName;
    	TextView tvOtherVoiceLength,tvMyVoiceLength;
    	
    	public ViewHolder(){
    		tvItemTitle=null;
    		
    		otherLayout=null;
    		myLayout=null;
    		
    		ivOtherCheck=null;
    		ivMyCheck=null;
    		
    		ivOtherPhoto=null;
    		tvOtherContent=null;
    		
    		ivMyPhoto=null;
    		tvMyContent=null;
    		
    		otherVoiceLayout=null;
    		ivOtherVoice=null;
    		tvOtherVoiceLength=null;
    		
    		myVoiceLayout=null;
    		ivMyVoice=null;
    		tvMyVoiceLength=null;
    		
    		otherPicLayout=null;
    		ivOtherSendPhoto=null;

    		myPicLayout=null;
    		ivMySendPhoto=null;
    		
    		otherVideoLayout=null;
    		ivOtherSendVideo=null;
    		ivOtherVideoPlay=null;

    		myVideoLayout=null;
    		ivMySendVideo=null;
    		ivMyVideoPlay=null;

    		otherPositionLayout=null;
    		tvOtherPosition=null;

    		myPositionLayout=null;
    		tvMyPosition=null;
    		
    		tvItemHint=null;
    		tvOtherName=null;
    		ivOtherReadCheck=null;
    	}
    	
    	TextView tvItemHint;
    }

	/**
	 * Binds arrListItem to rows and owns voice playback. At most one MediaPlayer is held at a
	 * time, in mPlayer.
	 */
	public class MyListAdapter extends BaseAdapter {

		private Context mContext;
		/**
		 * Player for the clip now playing. It is replaced on each startPlaying and set back to
		 * null by stopPlaying or when playback completes.
		 */
		private MediaPlayer mPlayer = null;
		/**
		 * Item whose voice clip was started last. Starting another clip first resets this item's
		 * icon and playing flag.
		 */
		MessageItem clickItem;
		
		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return arrListItem.size();
		}

		public Object getItem(int position) {
			return arrListItem.get(position);
		}

		/**
		 * Uses the position as the id, so ids change when rows are inserted at the top.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a row in three shapes: a hint line when senderIdx is 0 or less, a right-hand
		 * bubble for the current user, and a left-hand bubble for anyone else. Because views are
		 * recycled, each branch sets the visibility of every sibling layout explicitly, so no part
		 * of an earlier row's content shows through.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position past the end of the list returns the recycled view unchanged.
			if (position<arrListItem.size()){
				LayoutInflater vi;
				ViewHolder viewHolder;
				View v = convertView;
				// Inflates and caches all views only for a new row. A recycled row gets its holder
				// back from the tag.
				if (v == null) {
					vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_chatting_log, null);
					viewHolder = new ViewHolder();
					viewHolder.tvItemTitle = (TextView) v.findViewById(R.id.tvItemTitle);
					
					viewHolder.otherLayout = (LinearLayout) v.findViewById(R.id.otherLayout);
					viewHolder.myLayout = (RelativeLayout) v.findViewById(R.id.myLayout);
					
					viewHolder.ivOtherCheck = (ImageView) v.findViewById(R.id.ivOtherCheck);
					viewHolder.ivMyCheck = (ImageView) v.findViewById(R.id.ivMyCheck);

					viewHolder.ivOtherPhoto = (ImageView) v.findViewById(R.id.ivOtherPhoto);
					viewHolder.tvOtherContent = (TextView) v.findViewById(R.id.tvOtherContent);

					viewHolder.ivMyPhoto = (ImageView) v.findViewById(R.id.ivMyPhoto);
					viewHolder.tvMyContent = (TextView) v.findViewById(R.id.tvMyContent);

					viewHolder.otherVoiceLayout = (LinearLayout) v.findViewById(R.id.otherVoiceLayout);
					viewHolder.ivOtherVoice = (ImageView) v.findViewById(R.id.ivOtherVoice);
					viewHolder.tvOtherVoiceLength = (TextView) v.findViewById(R.id.tvOtherVoiceLength);

					viewHolder.myVoiceLayout = (LinearLayout) v.findViewById(R.id.myVoiceLayout);
					viewHolder.ivMyVoice = (ImageView) v.findViewById(R.id.ivMyVoice);
					viewHolder.tvMyVoiceLength = (TextView) v.findViewById(R.id.tvMyVoiceLength);

					viewHolder.otherPicLayout = (LinearLayout) v.findViewById(R.id.otherPicLayout);
					viewHolder.ivOtherSendPhoto = (ImageView) v.findViewById(R.id.ivOtherSendPhoto);

					viewHolder.myPicLayout = (LinearLayout) v.findViewById(R.id.myPicLayout);
					viewHolder.ivMySendPhoto = (ImageView) v.findViewById(R.id.ivMySendPhoto);

					viewHolder.otherVideoLayout = (LinearLayout) v.findViewById(R.id.otherVideoLayout);
					viewHolder.ivOtherSendVideo = (ImageView) v.findViewById(R.id.ivOtherSendVideo);
					viewHolder.ivOtherVideoPlay = (ImageView) v.findViewById(R.id.ivOtherVideoPlay);

					viewHolder.myVideoLayout = (LinearLayout) v.findViewById(R.id.myVideoLayout);
					viewHolder.ivMySendVideo = (ImageView) v.findViewById(R.id.ivMySendVideo);
					viewHolder.ivMyVideoPlay = (ImageView) v.findViewById(R.id.ivMyVideoPlay);

					viewHolder.otherPositionLayout = (LinearLayout) v.findViewById(R.id.otherPositionLayout);
					viewHolder.tvOtherPosition = (TextView) v.findViewById(R.id.tvOtherPosition);

					viewHolder.myPositionLayout = (LinearLayout) v.findViewById(R.id.myPositionLayout);
					viewHolder.tvMyPosition = (TextView) v.findViewById(R.id.tvMyPosition);
					
					viewHolder.tvItemHint= (TextView) v.findViewById(R.id.tvItemHint);
					
					viewHolder.tvOtherName= (TextView) v.findViewById(R.id.tvOtherName);
					viewHolder.ivOtherReadCheck= (ImageView) v.findViewById(R.id.ivOtherReadCheck);

					v.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) v.getTag();
				}

		        // Each clickable view is tagged with its item, and the listeners read the item
		        // from the tag rather than from the captured position, so they act on whatever row
		        // the view currently shows.
		        final MessageItem item = arrListItem.get(position);
				if (item != null) {
					// Shared long-click listener for text and picture bubbles. An item still
					// uploading (beingUpload 1) is ignored. Otherwise the item is stored in
					// action_item and message 501 is posted to the activity handler, which shows
					// the copy/save dialog. Returning false lets other long-click handling still
					// run.
					OnLongClickListener onLongClickListener =new OnLongClickListener() {
				        @Override
				        public boolean onLongClick(View v) {
					        final MessageItem item = (MessageItem)v.getTag();
				        	if (item.beingUpload!=1){
								action_item=item;
								MyUtil.gotoHandler(501, 0, "",((chattingLogActivity)mContext).handler);
				        	}

					        return false;
				        }
				    };
				    
					// senderIdx of 0 or less marks a row with no sender, and its content is shown
					// as plain hint text.
					if (item.senderIdx<=0){
						viewHolder.tvItemHint.setVisibility(View.VISIBLE);
						viewHolder.otherLayout.setVisibility(View.GONE);
						viewHolder.myLayout.setVisibility(View.GONE);
						
						viewHolder.tvItemHint.setText(item.content);
					}
					else if (item.senderIdx==myglobal.user.getUserIdx()){
						viewHolder.tvItemHint.setVisibility(View.GONE);
						viewHolder.otherLayout.setVisibility(View.GONE);
						viewHolder.myLayout.setVisibility(View.VISIBLE);

						// Checkbox clicks change isCheck on the item itself and swap the icon in
						// place, without redrawing the list.
						if (editMode){
							viewHolder.ivMyCheck.setVisibility(View.VISIBLE);
							if (item.isCheck==1)
								viewHolder.ivMyCheck.setImageResource(R.drawable.icon_check2_on);
							else viewHolder.ivMyCheck.setImageResource(R.drawable.icon_check2_off);
							
							viewHolder.ivMyCheck.setTag(item);
							viewHolder.ivMyCheck.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									if (item.isCheck==1) {
										item.isCheck=0;
										((ImageView)v).setImageResource(R.drawable.icon_check2_off);
									}
									else {
										item.isCheck=1;
										((ImageView)v).setImageResource(R.drawable.icon_check2_on);
									}
								}
							});
						}
						else viewHolder.ivMyCheck.setVisibility(View.GONE);
						
						// Portrait URL for the sender, sized by the memberIconSize dimension.
						String url=MyHttpConnection.getPortraitURL(item.senderIdx,0,true,(int)getResources().getDimension(R.dimen.memberIconSize),(int)getResources().getDimension(R.dimen.memberIconSize));
						showImageByLoader(url,viewHolder.ivMyPhoto, optionsRoundPortrait,0);
						
						viewHolder.ivMyPhoto.setTag(item);
						viewHolder.ivMyPhoto.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								MessageItem item = (MessageItem)v.getTag();
								Intent it ;
								it = new Intent(mContext, WodeInfoActivity.class);
								startActivity(it);
							}
						});						
						
						
						// Text is passed through SmileUtils, which turns the text into a spannable
						// that may carry inline emoticon spans.
						if (item.fileType==0){
							viewHolder.tvMyContent.setVisibility(View.VISIBLE);
							viewHolder.myVoiceLayout.setVisibility(View.GONE);
							viewHolder.myPicLayout.setVisibility(View.GONE);
							viewHolder.myPositionLayout.setVisibility(View.GONE);
							viewHolder.myVideoLayout.setVisibility(View.GONE);
							
							viewHolder.tvMyContent.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvMyContent.getTextSize()),
									BufferType.SPANNABLE);
							
							viewHolder.tvMyContent.setTag(item);
							viewHolder.tvMyContent.setOnLongClickListener(onLongClickListener);
						}
						else if (item.fileType==1){
							viewHolder.myPicLayout.setVisibility(View.VISIBLE);
							viewHolder.myVoiceLayout.setVisibility(View.GONE);
							viewHolder.tvMyContent.setVisibility(View.GONE);
							viewHolder.myPositionLayout.setVisibility(View.GONE);
							viewHolder.myVideoLayout.setVisibility(View.GONE);

							// Content under "images/large/" is a built-in sticker. The resource
							// name is the path with that prefix and its last 4 characters removed,
							// so "images/large/abc.png" looks up the drawable "abc". It is shown
							// at 70dp square with no bubble background and no click handlers.
							if (item.content.startsWith("images/large/")){
								int width=MyUtil.convertDipToPixels(mContext, 70);
								LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(width,width);
								viewHolder.ivMySendPhoto.setLayoutParams(lp);
								int id=mContext.getResources().getIdentifier(item.content.substring("images/large/".length(),item.content.length()-4), "drawable", mContext.getPackageName());
								viewHolder.ivMySendPhoto.setImageResource(id);								

								viewHolder.myPicLayout.setBackgroundResource(0);
								viewHolder.ivMySendPhoto.setOnClickListener(null);
								viewHolder.ivMySendPhoto.setOnLongClickListener(null);
							}
							else{
								// A real photo: extra holds the height-to-width ratio.
								viewHolder.myPicLayout.setBackgroundResource(R.drawable.selector_chatto);
								
								// Wide images, with a ratio below 1, get 150dp width, and others
								// get 100dp. Height is ratio times width. For example, "0.75"
								// gives 150dp wide by 112.5dp high, and "1.5" gives 100dp by
								// 150dp, both in pixels.
								int width, height;
								if (MyUtil.getDoubleFromString(item.extra)<1)
									width = MyUtil.convertDipToPixels(mContext, 150);
								else
									width = MyUtil.convertDipToPixels(mContext, 100);
								
								height = (int) ((double) MyUtil.getDoubleFromString(item.extra) * width);
								LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(width, height);
								viewHolder.ivMySendPhoto.setLayoutParams(lp0);
								showImageByLoader(MyHttpConnection.getPhotoURL(item.content, (int)getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivMySendPhoto, optionsBanner,1);
								
								viewHolder.ivMySendPhoto.setTag(item);
								viewHolder.ivMySendPhoto.setOnLongClickListener(onLongClickListener);
								
								viewHolder.ivMySendPhoto.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										MessageItem item = (MessageItem)v.getTag();
										// Collects every non-sticker picture in list order and the
										// index of the tapped one. For example, with photos on
										// rows 2, 5 and 9, tapping row 5 opens the viewer at
										// current 1.
										int current=0;
										ArrayList<String> array=new ArrayList<String>();
										MessageItem item2;
										for (int i=0;i<arrListItem.size();i++){
											item2=arrListItem.get(i);
											if (item2.fileType==1 && (!item2.content.startsWith("images/large/"))){
												array.add(MyHttpConnection.getMediaURL(item2.content));
												if (item.msgIdx==item2.msgIdx) current=array.size()-1;
											}
										}
										
										Intent it;									
										it = new Intent(mContext, ImageViewActivity.class);
										it.putExtra("call_type", 1);
										it.putExtra("image_list", array);
										it.putExtra("current",current);
										mContext.startActivity(it);
									}
								});
								
							}
						}
						else if (item.fileType==3){
							viewHolder.myVideoLayout.setVisibility(View.VISIBLE);
							viewHolder.myPicLayout.setVisibility(View.GONE);
							viewHolder.myVoiceLayout.setVisibility(View.GONE);
							viewHolder.tvMyContent.setVisibility(View.GONE);
							viewHolder.myPositionLayout.setVisibility(View.GONE);
							
							int width, height;
							// Same sizing from the extra ratio as photos, applied to the video
							// thumbnail. Only the play icon opens the video player.
							if (MyUtil.getDoubleFromString(item.extra)<1)
								width = MyUtil.convertDipToPixels(mContext, 150);
							else
								width = MyUtil.convertDipToPixels(mContext, 100);
							
							height = (int) ((double) MyUtil.getDoubleFromString(item.extra) * width);
							RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(width, height);
							viewHolder.ivMySendVideo.setLayoutParams(lp0);
							
							showImageByLoader(MyHttpConnection.getVideoThumbnailURL(item.content, (int)getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivMySendVideo, optionsBanner,1);
							viewHolder.ivMyVideoPlay.setTag(item);
							viewHolder.ivMyVideoPlay.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									
									Intent it = new Intent(mContext, shipinActivity.class);
									it.putExtra("url",MyHttpConnection.getMediaURL(item.content));
									mContext.startActivity(it);
								}
							});
							
						}
						else if (item.fileType==2){
							viewHolder.myVoiceLayout.setVisibility(View.VISIBLE);
							viewHolder.tvMyContent.setVisibility(View.GONE);
							viewHolder.myPicLayout.setVisibility(View.GONE);
							viewHolder.myPositionLayout.setVisibility(View.GONE);
							viewHolder.myVideoLayout.setVisibility(View.GONE);
							
							// For voice messages, extra is shown as the clip length with a seconds
							// mark appended.
							viewHolder.tvMyVoiceLength.setText(item.extra+"”");
							
							// isPlaying on the item survives recycling, so a row scrolled back
							// into view resumes its playing animation.
							if (item.isPlaying==1){
								viewHolder.ivMyVoice.setImageResource(R.drawable.voice_to_icon_anim);
								AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.ivMyVoice.getDrawable();   
								animationDrawable.start();
							}
							else 
								viewHolder.ivMyVoice.setImageResource(R.drawable.chatto_voice_playing);
							
							viewHolder.ivMyVoice.setTag(item);
							viewHolder.ivMyVoice.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
							        final MessageItem item = (MessageItem)v.getTag();
							        // Outgoing clips that are still uploading cannot be played.
							        if (item.beingUpload!=1){
										if (item.isPlaying==1){
											item.isPlaying=0;
											stopPlaying();
	
											((ImageView)v).setImageResource(R.drawable.chatto_voice_playing);
											// Tapping the playing clip stops it. clickItem is
											// cleared only when it refers to this same message.
											if (clickItem!=null && clickItem.msgIdx==item.msgIdx) clickItem=null;
											
										}
										else{
											// Stops any other clip first and resets its icon
											// through the ImageView stored on that item, so only
											// one clip plays.
											if (clickItem!=null){
												clickItem.isPlaying=0;
												if (clickItem.ivVoice!=null)
													clickItem.ivVoice.setImageResource(R.drawable.chatto_voice_playing);
												stopPlaying();
											}
											
											item.ivVoice=(ImageView)v;
											item.isPlaying=1;
											final MessageItem item2=item;
											// Playback starts after 500 ms on a new Handler. Here
											// clickItem is set, the clip is prepared and started,
											// and the icon switches to the animation.
											new Handler().postDelayed(new Runnable(){  
											    public void run() {  
											    	clickItem=item2;
											    	startPlaying(MyHttpConnection.getMediaURL(item2.content),clickItem,0);
											    	item2.ivVoice.setImageResource(R.drawable.voice_to_icon_anim);
													AnimationDrawable animationDrawable = (AnimationDrawable) item2.ivVoice.getDrawable();   
													animationDrawable.start();
											    }  
											 }, 500);   
										}
							        }
								}
							});
							
						}
						else if (item.fileType==4){
							// Position bubble: content is the place name and extra holds
							// "latitude,longitude".
							viewHolder.myPositionLayout.setVisibility(View.VISIBLE);
							viewHolder.myVoiceLayout.setVisibility(View.GONE);
							viewHolder.myPicLayout.setVisibility(View.GONE);
							viewHolder.tvMyContent.setVisibility(View.GONE);
							viewHolder.myVideoLayout.setVisibility(View.GONE);
							
							viewHolder.tvMyPosition.setText(item.content);
							viewHolder.tvMyPosition.setTag(item);
							viewHolder.tvMyPosition.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									//Location
									String locationName = item.content;
									String longitude = "0";
									String latitude = "0";
									// Splits the extra on a comma. "39.9,116.4" gives latitude
									// "39.9" and longitude "116.4". A missing extra or one without
									// a comma leaves both as "0".
									if (MyUtil.isValid(item.extra)){
										String[] loc = item.extra.split(",");
										if (loc.length>=2){
											latitude=loc[0];
											longitude = loc[1];
										}
									}
									
									
									Intent it = new Intent(mContext, LocationActivity.class);
									it.putExtra("call_type", 0);
									it.putExtra("latitude", latitude);
									it.putExtra("longitude", longitude);
									it.putExtra("strAddress", locationName);
									
									mContext.startActivity(it);
								}
							});
						}
					}
					else{
						// Incoming bubble, with the same per-type layout switching as the outgoing
						// side plus a sender name and a read indicator.
						viewHolder.tvItemHint.setVisibility(View.GONE);
						viewHolder.otherLayout.setVisibility(View.VISIBLE);
						viewHolder.myLayout.setVisibility(View.GONE);
						
						// The sender name shows only in group chats and only when the item has
						// one.
						if (sel_item.isGroup==1 && MyUtil.isValid(item.senderName)){
							viewHolder.tvOtherName.setVisibility(View.VISIBLE);
							viewHolder.tvOtherName.setText(item.senderName);
						}
						else viewHolder.tvOtherName.setVisibility(View.GONE);
						
						
						if (editMode){
							viewHolder.ivOtherCheck.setVisibility(View.VISIBLE);
							if (item.isCheck==1)
								viewHolder.ivOtherCheck.setImageResource(R.drawable.icon_check2_on);
							else viewHolder.ivOtherCheck.setImageResource(R.drawable.icon_check2_off);
							
							viewHolder.ivOtherCheck.setTag(item);
							viewHolder.ivOtherCheck.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									if (item.isCheck==1) {
										item.isCheck=0;
										((ImageView)v).setImageResource(R.drawable.icon_check2_off);
									}
									else {
										item.isCheck=1;
										((ImageView)v).setImageResource(R.drawable.icon_check2_on);
									}
								}
							});
						}
						else viewHolder.ivOtherCheck.setVisibility(View.GONE);
						
						String url=MyHttpConnection.getPortraitURL(item.senderIdx,0,true,(int)getResources().getDimension(R.dimen.memberIconSize),(int)getResources().getDimension(R.dimen.memberIconSize));
						showImageByLoader(url,viewHolder.ivOtherPhoto, optionsRoundPortrait,0);
						
						viewHolder.ivOtherPhoto.setTag(item);
						viewHolder.ivOtherPhoto.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								MessageItem item = (MessageItem)v.getTag();
								Intent it;
								// The profile screen depends on chatType: 0 and 1 open different
								// activities, and any other value does nothing on tap.
								if (sel_item.chatType==0){
									it = new Intent(mContext, TuanduiYonghuZhiliaoActivity.class);
									it.putExtra("IT_KEY_IDX",item.senderIdx);
									startActivity(it);
								}
								else if (sel_item.chatType==1){
									it = new Intent(mContext, YonghuZhiliaoActivity.class);
									it.putExtra("IT_KEY_IDX",item.senderIdx);
									startActivity(it);
								}
							}
						});
						
						
						// Every non-voice branch hides ivOtherReadCheck, so a recycled row never
						// shows the unread indicator of an earlier voice row.
						if (item.fileType==0){
							viewHolder.tvOtherContent.setVisibility(View.VISIBLE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							
							viewHolder.tvOtherContent.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvOtherContent.getTextSize()),
									BufferType.SPANNABLE);
							
							viewHolder.tvOtherContent.setTag(item);
							viewHolder.tvOtherContent.setOnLongClickListener(onLongClickListener);
						}
						else if (item.fileType==1){

							viewHolder.otherPicLayout.setVisibility(View.VISIBLE);
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);

							// Sticker handling matches the outgoing side, except the photo bubble
							// uses the incoming background.
							if (item.content.startsWith("images/large/")){
								int width=MyUtil.convertDipToPixels(mContext, 70);
								LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(width,width);
								viewHolder.ivOtherSendPhoto.setLayoutParams(lp);
								int id=mContext.getResources().getIdentifier(item.content.substring("images/large/".length(),item.content.length()-4), "drawable", mContext.getPackageName());
								viewHolder.ivOtherSendPhoto.setImageResource(id);
								
								viewHolder.otherPicLayout.setBackgroundResource(0);
								viewHolder.ivOtherSendPhoto.setOnClickListener(null);
								viewHolder.ivOtherSendPhoto.setOnLongClickListener(null);
							}
							else{
								viewHolder.otherPicLayout.setBackgroundResource(R.drawable.selector_chatfrom);
								
								int width, height;
								if (MyUtil.getDoubleFromString(item.extra)<1)
									width = MyUtil.convertDipToPixels(mContext, 150);
								else width = MyUtil.convertDipToPixels(mContext, 100);
								
								height = (int) ((double) MyUtil.getDoubleFromString(item.extra) * width);
								LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(width, height);
								viewHolder.ivOtherSendPhoto.setLayoutParams(lp0);
								
								showImageByLoader(MyHttpConnection.getPhotoURL(item.content, (int)getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivOtherSendPhoto, optionsBanner,1);
								viewHolder.ivOtherSendPhoto.setTag(item);
								viewHolder.ivOtherSendPhoto.setOnLongClickListener(onLongClickListener);
								viewHolder.ivOtherSendPhoto.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										MessageItem item = (MessageItem)v.getTag();
										int current=0;
										ArrayList<String> array=new ArrayList<String>();
										MessageItem item2;
										for (int i=0;i<arrListItem.size();i++){
											item2=arrListItem.get(i);
											if (item2.fileType==1 && (!item2.content.startsWith("images/large/"))){
												array.add(MyHttpConnection.getMediaURL(item2.content));
												if (item.msgIdx==item2.msgIdx) current=array.size()-1;
											}
										}
										
										Intent it;									
										it = new Intent(mContext, ImageViewActivity.class);
										it.putExtra("call_type", 1);
										it.putExtra("image_list", array);
										it.putExtra("current",current);
										mContext.startActivity(it);
									}
								});
								
								
							}
							
						}
						else if (item.fileType==3){
							viewHolder.otherVideoLayout.setVisibility(View.VISIBLE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							
							int width, height;
							if (MyUtil.getDoubleFromString(item.extra)<1)
								width = MyUtil.convertDipToPixels(mContext, 150);
							else width = MyUtil.convertDipToPixels(mContext, 100);
							
							height = (int) ((double) MyUtil.getDoubleFromString(item.extra) * width);
							RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(width, height);
							viewHolder.ivOtherSendVideo.setLayoutParams(lp0);
							
							showImageByLoader(MyHttpConnection.getVideoThumbnailURL(item.content, (int)getResources().getDimension(R.dimen.photoSize),0), viewHolder.ivOtherSendVideo, optionsBanner,1);
							viewHolder.ivOtherVideoPlay.setTag(item);
							viewHolder.ivOtherVideoPlay.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									
									Intent it = new Intent(mContext, shipinActivity.class);
									it.putExtra("url",MyHttpConnection.getMediaURL(item.content));
									mContext.startActivity(it);
								}
							});
							
						}
						else if (item.fileType==2){
							viewHolder.otherVoiceLayout.setVisibility(View.VISIBLE);
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							
							viewHolder.tvOtherVoiceLength.setText(item.extra+"”");
							if (item.isPlaying==1){
								viewHolder.ivOtherVoice.setImageResource(R.drawable.voice_from_icon_anim);
								AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.ivOtherVoice.getDrawable();   
								animationDrawable.start();

							}
							else viewHolder.ivOtherVoice.setImageResource(R.drawable.chatfrom_voice_playing);
							
							// Stores the row's indicator view on the item, so the click handler
							// can hide it once the clip is first played.
							item.ivOtherReadCheck=viewHolder.ivOtherReadCheck;
							
							viewHolder.ivOtherVoice.setTag(item);
							viewHolder.ivOtherVoice.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
							        final MessageItem item = (MessageItem)v.getTag();
									if (item.isPlaying==1){
										item.isPlaying=0;
										stopPlaying();

										((ImageView)v).setImageResource(R.drawable.chatfrom_voice_playing);
										if (clickItem!=null && clickItem.msgIdx==item.msgIdx) clickItem=null;
										
									}
									else{
										if (clickItem!=null){
											clickItem.isPlaying=0;
											if (clickItem.ivVoice!=null)
												clickItem.ivVoice.setImageResource(R.drawable.chatfrom_voice_playing);
											stopPlaying();
										}
										
										// The first play of an incoming clip sets played, marks
										// the message read in the database through
										// DBUtil.setMsgRead and hides the indicator. Later plays
										// skip this.
										if (item.played==0){
											item.played=1;
											DBUtil.setMsgRead(myglobal, myglobal.user.getUserIdx(), item.msgIdx, item.isGroup);
											if (item.ivOtherReadCheck!=null)
												item.ivOtherReadCheck.setVisibility(View.GONE);
										}
										
										item.ivVoice=(ImageView)v;
										item.isPlaying=1;
										final MessageItem item2=item;
										
										// Same 500 ms delayed start as outgoing clips, with the
										// incoming animation.
										new Handler().postDelayed(new Runnable(){  
										    public void run() {  
										    	clickItem=item2;
										    	
										    	startPlaying(MyHttpConnection.getMediaURL(item2.content),clickItem,1);
										    	clickItem.ivVoice.setImageResource(R.drawable.voice_from_icon_anim);
												AnimationDrawable animationDrawable = (AnimationDrawable) clickItem.ivVoice.getDrawable();   
												animationDrawable.start();

										    }  
										 }, 500);   
									}
								}
							});
							
						}
						else if (item.fileType==4){
							viewHolder.otherPositionLayout.setVisibility(View.VISIBLE);
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							
							viewHolder.tvOtherPosition.setText(item.content);
							viewHolder.tvOtherPosition.setTag(item);
							viewHolder.tvOtherPosition.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									//Location
									String locationName = item.content;
									String longitude = "0";
									String latitude = "0";
									if (MyUtil.isValid(item.extra)){
										String[] loc = item.extra.split(",");
										if (loc.length>=2){
											latitude=loc[0];
											longitude = loc[1];
										}
									}
									
									
									Intent it = new Intent(mContext, LocationActivity.class);
									it.putExtra("call_type", 0);
									it.putExtra("latitude", latitude);
									it.putExtra("longitude", longitude);
									it.putExtra("strAddress", locationName);
									
									mContext.startActivity(it);
								}
							});							
						}

					}
					
		    		// A time header shows above the first row and wherever a row is at least
		    		// 180000 ms after the row above. For example, 10:00:00 followed by 10:02:59 is
		    		// a 179000 ms gap and shows no header, while 10:03:00 shows one. A date that
		    		// cannot be parsed always hides it.
		    		Date date = MyUtil.TimeStamp2Date(item.msgDate);
		    		Date datePre=null;
					
					if (position>0){
						datePre = MyUtil.TimeStamp2Date(arrListItem.get(position-1).msgDate);
					}
		    		
					// Show the time header for the first row or after a gap of at least 3 minutes
					if (date!=null && (position<=0 || (datePre!=null && (((date.getTime()-datePre.getTime())>=180000))))){
						viewHolder.tvItemTitle.setVisibility(View.VISIBLE);
						viewHolder.tvItemTitle.setText(MyUtil.getChatDateTime(mContext, date));
					}
					else viewHolder.tvItemTitle.setVisibility(View.GONE);
				}
			// The recycled or new view is returned whether or not its item was null.
			return v;

			}
			else return convertView;

		}
		
		/**
		 * Creates a new player for each clip and prepares it synchronously on the calling thread.
		 * Errors during setup and playback errors clear the item's isPlaying and redraw the list,
		 * which restores the idle icon.
		 */
		private void startPlaying(String url,MessageItem item,int isFrom) {
			
			mPlayer = new MediaPlayer();

			try {
				mPlayer.setDataSource(url);
				mPlayer.prepare();
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});

				// Returning false from onError lets MediaPlayer go on to its completion callback,
				// as the platform documents.
				mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						if (item!=null){
							item.isPlaying=0;
							notifyDataSetChanged();
						}
						return false;
					}
				});

				// On completion the player releases itself and clears mPlayer, so a later
				// stopPlaying does not release it a second time.
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (item!=null){
							item.isPlaying=0;
							notifyDataSetChanged();
						}
						
						mp.release();
						mPlayer=null;
					}
				});

			} catch (IllegalArgumentException e) {
				if (item!=null) {
					item.isPlaying=0;
					notifyDataSetChanged();
				}
			} catch (IllegalStateException e) {
				if (item!=null) {
					item.isPlaying=0;
					notifyDataSetChanged();
				}
			} catch (IOException e) {
				if (item!=null) {
					item.isPlaying=0;
					notifyDataSetChanged();
				}
			}
		}

		/**
		 * Releases the current player, if there is one, and forgets it. It does not touch any
		 * item's isPlaying flag, so callers reset that themselves.
		 */
		private void stopPlaying() {
			if (mPlayer!=null){
                mPlayer.release();
                mPlayer = null;
			}
		}
		
		/**
		 * Called from the activity's onPause.
		 */
		public void doFinish(){
			stopPlaying();
		}
		
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Receives two kinds of messages. Type 501 comes from a row long-click and shows the action
	 * dialog. Types 22, 23 and 9 are HTTP replies from MyHttpConnection, which carries type, state
	 * and response text in the message bundle.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			
			// Messages are ignored once there is no context, such as a late reply after teardown.
			if (mContext!=null){
				
				if (type==501){
					if (action_item!=null) {
						final AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
						builderSingle.setTitle(sel_item.name);
						final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_item);
						// Text rows get a copy option and picture rows get a save option. Any
						// other type returns before a dialog is built, so nothing is shown.
						if (action_item.fileType==0)
							arrayAdapter.add("复制消息");
						else if (action_item.fileType==1)
							arrayAdapter.add("保存本地");
						else return;
						
						builderSingle.setAdapter(arrayAdapter,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String strName = arrayAdapter.getItem(which);
									// The choice is matched by its label text, so these strings
									// must equal the ones added to the adapter above.
									if (strName.equals("复制消息")){
										
										if (action_item!=null && action_item.fileType==0)
							    			MyUtil.copyToClipboard(mContext, action_item.content);
										
									} else if (strName.equals("保存本地")){
							    		if (action_item!=null && action_item.fileType==1 ){
							    			// Width and height of 0 request the photo without
							    			// resizing for saving. The image loader fetches it,
							    			// and the disc cache then supplies the file to copy.
							    			final String url=MyHttpConnection.getPhotoURL(action_item.content, 0, 0);
							    			imageLoader.loadImage(url, optionsBanner, new SimpleImageLoadingListener() {
							    			    @Override
							    			    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							    			        super.onLoadingFailed(imageUri, view, failReason);
							    					Toast.makeText(mContext,R.string.error_msg_network, Toast.LENGTH_SHORT).show();
							    			    }
							    			    
							    			    @Override
							    			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							    			         super.onLoadingComplete(imageUri, view, loadedImage);
							    			         // The copy is taken from the loader's disc cache. A
							    			         // missing cache file is reported as a network error.
							    			         File file = imageLoader.getDiscCache().get(url);
							    			         if (!file.exists()) {
							    							Toast.makeText(mContext,R.string.error_msg_network, Toast.LENGTH_SHORT).show();
														}
														else {
															
															// The file name is "chat_" plus a second-resolution
															// timestamp and ".jpg", saved under the
															// per-conversation month directory that
															// MyUtil.getMonthPath returns.
															SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
															String picname = "chat_"+sdf.format(new Date())+".jpg";
															String dir=MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(),sel_item.isGroup,sel_item.targetIdx);
															String path=dir+picname;
															
							    			                 // 保存图片
							    	                         try {
							    	                     		 MyUtil.copy(file.getAbsolutePath(), path);
							    	                     		 Toast.makeText(mContext,getString(R.string.msg_tupian_yibaocundao)+path+"！",Toast.LENGTH_LONG).show();
							    	                     		 // Asks the media scanner to index the new file so it
							    	                     		 // appears in gallery apps.
							    	                     		 sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
							    	                         } catch (IOException e) {
							    			                     e.printStackTrace();
							    			                     Toast.makeText(mContext,getString(R.string.msg_baocun_shibai),Toast.LENGTH_SHORT).show();
							    			                }
							    			        }
							    			    }
							    			});
											
										}		
									}
								}
							});
						builderSingle.show();
					}
					}
				else{
					// Normalizes state. A state of 1 from the connection is kept and reported as a
					// network error. Otherwise state becomes 0 when the response parses to a JSON
					// object, and 2 when parsing fails or gives null.
					JSONObject jsContentObj=null;
					if (state!=1){
						state=2;
						try{
							jsContentObj = JSON.parseObject(response);
							if (jsContentObj != null) state=0;
							else state=2;
						}catch(Exception e){
						}
					}
	
					// Each reply is matched to its request by the type passed to con.post.
					switch(type)
					{
					// Delete reply for a one-to-one chat.
					case 22:
						setThread_flag(false);
						hideWaitingView();
						if (state==1){
							Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
						}
						else if (state==2){
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						}
						else if (state==0)
						{
							final String result = jsContentObj.getString("result");
							String message = jsContentObj.getString("msg");
	
							// processErrorResult may handle the result code itself, and then the
							// method returns at once without hiding the waiting overlay.
							if (MyUtil.processErrorResult(mContext, result, message)) return;

							// Result "1" means the server deleted the messages. The same ids are
							// then removed from the local database, the conversation entry is
							// refreshed and two broadcasts let other screens redraw.
							if (result!=null && result.equals("1")){
								DBUtil.clearMessageList(mContext,myglobal.user.getUserIdx(),sel_item.isGroup, sel_item.targetIdx,sel_idxs,sel_item.chatType);
								DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx,sel_item.chatType, false);
								Toast.makeText(mContext, "删除聊天记录成功！",Toast.LENGTH_SHORT).show();
								
								Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
					        	mContext.sendBroadcast(it);
					        	
					        	it = new Intent("com.elvorio.wsy.action.RedrawChatMessage");
					        	it.putExtra("newsItem",sel_item);
					        	mContext.sendBroadcast(it);
					        	
					        	// Removes the checked rows from the end backwards, so each removal
					        	// leaves the indices still to be visited unchanged.
					        	for (int i=arrListItem.size()-1;i>=0;i--)
					        		if (arrListItem.get(i).isCheck==1)
					        			arrListItem.remove(i);
					        	adapter.notifyDataSetChanged();
							}
							else {
								Toast.makeText(mContext, message,Toast.LENGTH_SHORT).show();
							}
						}
						break;
					// Group delete reply, handled exactly like type 22.
					case 23:
						setThread_flag(false);
						hideWaitingView();
						if (state==1){
							Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
						}
						else if (state==2){
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						}
						else if (state==0)
						{
							final String result = jsContentObj.getString("result");
							String message = jsContentObj.getString("msg");
	
							if (MyUtil.processErrorResult(mContext, result, message)) return;
	
							if (result!=null && result.equals("1")){
								DBUtil.clearMessageList(mContext,myglobal.user.getUserIdx(),sel_item.isGroup, sel_item.targetIdx,sel_idxs,sel_item.chatType);
								DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx,sel_item.chatType, false);
								Toast.makeText(mContext, "删除聊天记录成功！",Toast.LENGTH_SHORT).show();
								
								Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
					        	mContext.sendBroadcast(it);
					        	
					        	it = new Intent("com.elvorio.wsy.action.RedrawChatMessage");
					        	it.putExtra("newsItem",sel_item);
					        	mContext.sendBroadcast(it);
					        	
					        	for (int i=arrListItem.size()-1;i>=0;i--)
					        		if (arrListItem.get(i).isCheck==1)
					        			arrListItem.remove(i);
					        	adapter.notifyDataSetChanged();
							}
							else {
								Toast.makeText(mContext, message,Toast.LENGTH_SHORT).show();
							}
						}
						break;
					// Forward reply for the message at cur_transfer. A failure at any step ends
					// the whole run: it clears the busy flag and the overlay, and the remaining
					// messages are not sent.
					case 9:{
						if (state==1){
							setThread_flag(false);
							hideWaitingView();
							Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
						}
						else if (state==2){
							setThread_flag(false);
							hideWaitingView();
							Toast.makeText(mContext, "转发失败！",Toast.LENGTH_SHORT).show();
						}
						else if (state==0)
						{
							final String result = jsContentObj.getString("result");
							String message = jsContentObj.getString("msg");
	
							if (MyUtil.processErrorResult(mContext, result, message)) return;
	
							// On success the server returns the new message's msgIdx and msgDate,
							// which are used for the local copy.
							if (result!=null && result.equals("1")){
								String msgIdx=jsContentObj.getString("msgIdx");
								String msgDate=MyUtil.getStrFromObj(jsContentObj.get("msgDate"));
								// Guards against the list being cleared or changed while a request
								// is in flight.
								if (cur_transfer<arrTransfer.size()) {
									MessageItem cur_item=arrTransfer.get(cur_transfer);
									
									MessageItem item=new MessageItem();
									item.userIdx=myglobal.user.getUserIdx();
									item.msgIdx=MyUtil.getLongFromString(msgIdx);
									item.fileType=cur_item.fileType;
									item.senderIdx=myglobal.user.getUserIdx();
									item.receiverIdx=MyUtil.getLongFromString(toUserIdx);
									item.content=cur_item.content;
									item.extra=cur_item.extra;
									item.msgDate=msgDate;
									item.localPath=cur_item.localPath;
									item.isGroup=0;
									item.chatType=sel_item.chatType;
									
									// Stores the forwarded message as a one-to-one message sent by
									// the current user to toUserIdx.
									DBUtil.addMessage(mContext,item);
									
									// After the last message, the run finishes. The conversation
									// entry is written, the chat-settings screen is told to close,
									// any open chat window gets message 502, and the new
									// conversation opens in place of this screen.
									if ((cur_transfer+1)==arrTransfer.size()){
										
										setThread_flag(false);
										hideWaitingView();
										
										NewsItem newsItem=updateNewsItem(item);
										
										Intent it = new Intent("com.elvorio.wsy.action.ChatSettingClose");
										mContext.sendBroadcast(it);
										
								    	// The open chat window is notified only when both it and
								    	// its conversation exist.
								    	if (myglobal.chatWindow!=null && myglobal.chat_item!=null)
								    		MyUtil.gotoHandler(502,0,null,myglobal.chatWindow.handler);
										
										it = new Intent(mContext,chattingActivity.class);
										it.putExtra("sel_item",newsItem);
										startActivity(it);
										
										finish();
									}
									else{
										// More messages remain: the next one is sent, and its
										// reply comes back to this same case.
										cur_transfer++;
										transferMessage();
									}
								}
							}
							else {
								setThread_flag(false);
								hideWaitingView();
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
					}
					
						break;
					}
				}
			}

		}
	};

	
}
