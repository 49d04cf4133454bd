/*
 * Settings screen for one group chat, letting the user clear its history, report it, or end their
 * membership. onCreate reads the group index, creator index and chat type from the launching
 * Intent, and initView wires the buttons using these values. A creator gets TYPE_JIESAN
 * (dissolveGroup endpoint) and anyone else gets TYPE_TUICHU (outGroup endpoint), and each is sent
 * only after a confirmation dialog. Clearing history goes through an action sheet whose pick
 * arrives in onActivityResult. Both AsyncTasks post to the server first and change local data or
 * send broadcasts only when the reply's result is "1".
 */
package com.elvorio.wsy.qun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ActionSheetActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.items.ActionItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.reportActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class QunZhiliaoGengduoActivity extends MyBaseActivity2 {
	/**
	 * Result codes stored under IT_KEY_RETURN_RESULT_TYPE when the screen finishes after a
	 * successful group request, so the caller can tell which action took place.
	 */
	public static final int RETURN_QUN_JIESAN = 1;
	public static final int RETURN_QUN_TUICHU = 2;
	private long m_lIdx = 0;
	/**
	 * Index of the group's creator. It is compared with the signed-in user's index to choose
	 * between TYPE_JIESAN and TYPE_TUICHU.
	 */
	private long m_lMakerIdx = 0;
	/**
	 * Chat type read from IT_KEY_FROME_TYPE. It is sent to the server as chatType and also passed
	 * to DBUtil and the report screen; it is -1 when the extra is absent.
	 */
	private int m_nGroupType;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qun_zhiliao_gengduo);

		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		// Missing extras leave both indexes at 0. In that case the user counts as creator only if
		// their own index is also 0.
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_lMakerIdx = getIntent().getLongExtra("IT_KEY_1", 0);

		initView();
	}
		private void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_gengduo_shezhi));
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.liQingkong).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// action 1000 = clear chat history, handled in onActivityResult
				Intent it = new Intent(mContext, ActionSheetActivity.class);
				ArrayList<ActionItem> actionList = new ArrayList<>();
				actionList.add(new ActionItem(1000, getString(R.string.label_qingkong_liaotian), 2));
				it.putParcelableArrayListExtra("actionList", actionList);
				it.putExtra("actionList", actionList);
				// Request code 421 must match the check in onActivityResult, or the chosen action
				// is ignored.
				startActivityForResult(it, 421);
			}
		});

        findViewById(R.id.liTousu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, reportActivity.class);
                it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
                it.putExtra("IT_KEY_IDX", m_lIdx);
                startActivity(it);
            }
        });
		// The label set here and the branch taken in qunProc use the same comparison, so the
		// button text matches the request qunProc sends.
		if(m_lMakerIdx == myglobal.user.getUserIdx())
			((Button)findViewById(R.id.btnConfirm)).setText(getString(R.string.label_jiesanqun));
		else
			((Button)findViewById(R.id.btnConfirm)).setText(getString(R.string.label_tuichuqun));
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qunProc();
			}
		});

		// The progress overlay is raised above other views and stays hidden until a task calls
		// showWaitingView.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	/**
	 * Nothing is sent until the user confirms. The negative button gets a null listener, so
	 * cancelling only closes the dialog.
	 */
	private void qunProc()
	{
		if(m_lMakerIdx == myglobal.user.getUserIdx())
		{
			MyUtil.showQuestionView(mContext, getString(R.string.label_tishi),
					getString(R.string.msg_niyaoqueding_jiesan_gaiqun_ma), getString(R.string.label_queding), getString(R.string.label_quxiao),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new TaskQun(TaskQun.TYPE_JIESAN).execute();
						}
					}, null);
		}
		else
		{
			MyUtil.showQuestionView(mContext, getString(R.string.label_tishi),
					getString(R.string.msg_niyaoqueding_tuichu_gaiqun_ma), getString(R.string.label_queding), getString(R.string.label_quxiao),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new TaskQun(TaskQun.TYPE_TUICHU).execute();
						}
					}, null);
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed pick from the sheet started with code 421 is handled. selected defaults
		// to 0, which matches no action.
		if(resultCode == RESULT_OK && requestCode == 421)
		{
        	int selected = data.getIntExtra("selected", 0);
        	if(selected == 1000)
				new TaskQingkongliaotian().execute();
		}
	}

	/**
	 * Calls DBUtil to clear the group's message list and update its news entry, then broadcasts so
	 * the message count and group list redraw. It runs only after the server has confirmed.
	 */
	void clearChatLog()
	{
		DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, null, m_nGroupType);
		DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, m_nGroupType, true);
		Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
		mContext.sendBroadcast(it);

		Intent gp_it = new Intent("com.elvorio.wsy.action.GroupListRefresh");
		mContext.sendBroadcast(gp_it);
	}

	/**
	 * If the open chat window shows this same group (isGroup 1 and a matching targetIdx), message
	 * 502 is sent to its handler; otherwise nothing happens.
	 */
	void closeGroup()
	{
		if(myglobal.chatWindow != null)
		{
			if(myglobal.chat_item != null)
				if(myglobal.chat_item.isGroup == 1 && myglobal.chat_item.targetIdx == m_lIdx)
					MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
		}
	}
    /**
     * Finishes the screen with RESULT_OK and the given type, for example RETURN_QUN_TUICHU (2)
     * after leaving.
     */
    private void returnResult(int nReturnType)
    {
    	Intent it = new Intent();
        it.putExtra("IT_KEY_RETURN_RESULT_TYPE", nReturnType);
        setResult(RESULT_OK, it);
        finish();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Posts the leave or dissolve request off the UI thread. m_nType selects the endpoint and the
	 * success handling, and a value other than the two types sends no request.
	 */
	private class TaskQun extends AsyncTask<Void, Void, Void> {
		public static final int TYPE_TUICHU = 1;
		public static final int TYPE_JIESAN = 2;
		List<NameValuePair> m_paramList;
		int m_nType = 0;
		/**
		 * Set in doInBackground and read in onPostExecute. AsyncTask runs these calls in order, so
		 * the value is visible on the UI thread.
		 */
		boolean m_bIsFailed = false;
		String m_strRep = "";

		public TaskQun(int nType) {
			super();
			m_nType = nType;
		}

		/**
		 * Runs on the UI thread before the request, so the overlay appears and the parameters are
		 * built from the current fields.
		 */
		@Override
		protected void onPreExecute() {
			showWaitingView();
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupIdx", "" + m_lIdx));
			m_paramList.add(new BasicNameValuePair("chatType", "" + m_nGroupType));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Any exception from the post marks the task as failed and leaves m_strRep empty.
			try {
				if(m_nType == TYPE_JIESAN)
					m_strRep = Utils.postHttpSSL(mContext, "https://app.server.example/YAChatManage/clientAPI/dissolveGroup", m_paramList);
				else if(m_nType == TYPE_TUICHU)
					m_strRep = Utils.postHttpSSL(mContext, "https://app.server.example/YAChatManage/clientAPI/outGroup", m_paramList);
			} catch (final Exception err) {
				err.printStackTrace();
				m_bIsFailed = true;
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideWaitingView();
			// There are three outcomes: a network failure shows a toast, result "1" applies the
			// local cleanup, and any other result goes to the error branch. A parse error or a
			// missing result key falls into the catch and shows the server-error toast.
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				return;
			}
			try {
				JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
				if (jsonParam.getString("result").equals("1")) {
					if(m_nType == TYPE_JIESAN)
					{
						shortToast(mContext, getString(R.string.msg_jiesanqun_chenggong));
						// The order matters: local data is cleared and the chat window is notified
						// before returnResult finishes this activity.
						clearChatLog();
						closeGroup();
						returnResult(RETURN_QUN_JIESAN);
					}
					else if(m_nType == TYPE_TUICHU)
					{
						shortToast(mContext, getString(R.string.msg_tuichuqun_chenggong));
						clearChatLog();
						closeGroup();
						returnResult(RETURN_QUN_TUICHU);
					}
				}
				else
				{
					// "-1" shows the parameter-error toast. Any other code that is not "1" is
					// passed to Utils.logout.
					if (jsonParam.getString("result").equals("-1"))
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				}
			} catch (Exception e) {
				shortToast(mContext, getResources().getString(R.string.result_error_server));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the server to clear the group's chat history. On result "1" it makes the same DBUtil
	 * calls as clearChatLog but broadcasts RedrawChatMessage instead of GroupListRefresh.
	 */
	private class TaskQingkongliaotian extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			showWaitingView();
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("chatType", ""+m_nGroupType));
			m_paramList.add(new BasicNameValuePair("groupIdx", ""+m_lIdx));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Failure handling mirrors TaskQun: any exception sets m_bIsFailed, and
				// onPostExecute then shows the network-error toast.
				m_strRep = Utils.postHttpSSL(mContext, "https://app.server.example/YAChatManage/clientAPI/setGroupChatNoAll", m_paramList);
			} catch (final Exception err) {
				err.printStackTrace();
				m_bIsFailed = true;
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideWaitingView();
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				return;
			}
			try {
				JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
				if (jsonParam.getString("result").equals("1")) {
					shortToast(mContext, getResources().getString(R.string.msg_qingkong_chenggong));

					DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, null, m_nGroupType);
					DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, m_nGroupType, true);
					Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
					mContext.sendBroadcast(it);

					// The NewsItem carries only isGroup, targetIdx and chatType, which is enough
					// for receivers to identify the conversation to redraw.
					NewsItem item = new NewsItem();
					item.isGroup = 1;
					item.targetIdx = m_lIdx;
					item.chatType = m_nGroupType;
					Intent it1 = new Intent("com.elvorio.wsy.action.RedrawChatMessage");
					it1.putExtra("newsItem", item);
					mContext.sendBroadcast(it1);
				}
				else
				{
					if (jsonParam.getString("result").equals("-1"))
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				}
			} catch (Exception e) {
				shortToast(mContext, getResources().getString(R.string.result_error_server));
				e.printStackTrace();
			}
		}
	}

}
