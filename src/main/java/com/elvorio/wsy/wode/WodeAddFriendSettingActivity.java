/*
 * Lets the user switch whether others may add them as a friend. initData shows the check mark
 * matching the global user's addFriend value. Tapping the unselected row runs TaskSetValue, which
 * posts type "8" with the flipped value and, on result "1", stores that value in the global user
 * and the local database before redrawing.
 */
package com.elvorio.wsy.wode;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

//加好友设置
public class WodeAddFriendSettingActivity extends MyBaseActivity2 {
	ImageView ivAllCan, ivAnyCan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_add_friend_setting);
		initView();
		initData();
	}

	void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_jiaohaoyou_shezhi);
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

		findViewById(R.id.llAllCan).setOnClickListener(this);
		findViewById(R.id.llAnyCan).setOnClickListener(this);

		ivAllCan = (ImageView) findViewById(R.id.ivAllCan);
		ivAnyCan = (ImageView) findViewById(R.id.ivAnyCan);

		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();

		waitingBox.setVisibility(View.GONE);
	}

	void initData() {
		// A value of 1 marks the "any" row; any other value marks the "all" row.
		if (myglobal.user.getAddFriend() == 1) {
			ivAllCan.setVisibility(View.GONE);
			ivAnyCan.setVisibility(View.VISIBLE);
		} else {
			ivAllCan.setVisibility(View.VISIBLE);
			ivAnyCan.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() )
		{
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.llAllCan:
			// A request is sent only when the tapped row is not already selected; tapping the
			// current choice does nothing.
			if (myglobal.user.getAddFriend() != 0)
				new TaskSetValue().execute();
			break;
		case R.id.llAnyCan:
			if (myglobal.user.getAddFriend() != 1)
				new TaskSetValue().execute();
			break;
		}
	}

	private class TaskSetValue extends AsyncTask<Void, Void, Void> {

		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			WodeAddFriendSettingActivity.this.showWaitingView();

			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));

			// 1 minus the current value flips it, so 0 becomes 1 and 1 becomes 0.
			int to_addFriend = 1 - myglobal.user.getAddFriend();
			
			m_paramList.add(new BasicNameValuePair("type", "8"));
			m_paramList.add(new BasicNameValuePair("content", to_addFriend+""));

			m_bIsFailed = false;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String url_updateUserInfo = "http://app.example:80/YAChatManage/clientAPI/updateUserInfo";
				// Runs on the background thread; any exception sets the failure flag, which
				// onPostExecute turns into a network error toast.
				m_strRep = Utils.postHttpSSL(WodeAddFriendSettingActivity.this.mContext,
						url_updateUserInfo, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();

				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Hidden before branching so every outcome clears the waiting overlay.
			WodeAddFriendSettingActivity.this.hideWaitingView();
			if( m_bIsFailed == true )
			{
				WodeAddFriendSettingActivity.this.shortToast(WodeAddFriendSettingActivity.this.mContext,WodeAddFriendSettingActivity.this.getResources().getString(R.string.result_error_network));
			}
			else
			{
				try
				{
					// A reply that fails to parse or lacks "result" throws here and ends in the
					// server error toast.
					JSONObject jsonParam = (JSONObject) JSONObject.parse( m_strRep );
					if( jsonParam.getString("result").equals("1") )
					{
						// Recomputed from the current value, which matches what was sent as long
						// as the value did not change while the request ran.
						int to_addFriend = 1 - myglobal.user.getAddFriend();
						myglobal.user.setAddFriend(to_addFriend);
						// Writes the same value to the local database for this user index.
						DBUtil.updateUserAddFriend(myglobal, myglobal.user.getUserIdx(), to_addFriend);
						initData();
					}
					else if (jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else
					{
						// Any result other than "1" or "-1" is passed to Utils.logout with that
						// code.
						Utils.logout(mContext, jsonParam.getString("result"));//重新登陆
					}
				}
				catch( Exception e )
				{
					WodeAddFriendSettingActivity.this.shortToast(WodeAddFriendSettingActivity.this.mContext,WodeAddFriendSettingActivity.this.getResources().getString(R.string.result_error_server));
					e.printStackTrace();
	
				}
			}
		}
	}
}
