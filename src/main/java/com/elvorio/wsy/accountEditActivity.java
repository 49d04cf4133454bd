/*
 * Edit mode of account management: shows the stored accounts in a ListView, and each row's check
 * icon deletes that account after a confirmation dialog. A deletion removes the account from the
 * database and from the adapter's list. Deleting the current user also logs out, with a type 51
 * logout request when online or locally otherwise. The back button and the right-hand option both
 * just close the screen, and the account list rebuilds itself when it resumes.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elvorio.wsy.items.UserItem;
import com.loopj.android.http.RequestParams;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class accountEditActivity extends MyBaseActivity {
	/**
	 * Backing list for the adapter; positions handed to the dialog index into it, so it changes
	 * only together with notifyDataSetChanged.
	 */
	ArrayList<UserItem> arrUsers;
	private ListView accountListView;
	private MyAdapter adapter;
	UserItem sel_userItem = null;
	String oldToken = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_edit);
		
		initView();
		// Data is loaded once here; unlike the account list, this screen does not reload on
		// resume.
		initData();
	}
	
	void initView(){
		findViewById(R.id.loOption).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_wancheng));
		
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.tvTitle)).setText("帐号管理");
		findViewById(R.id.btnBack).setOnClickListener(this);
		accountListView = (ListView)findViewById(R.id.account_lv);
	}
	
	void initData(){
		arrUsers = DBUtil.readUserList(mContext);
		// A new adapter is built on each call; it reads arrUsers directly rather than keeping its
		// own copy.
		adapter = new MyAdapter();
		accountListView.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			// The right-hand option only closes the screen, since each deletion is already saved
			// when it is confirmed.
			case R.id.loOption:
				finish();
				break;
		}
	}
	
	//handler for the Http request.
		public Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int type =msg.getData().getInt("type");
				int state =msg.getData().getInt("state");//state:1-网络错误，2-返回的内容错误，0-返回内容ok.
				String response = msg.getData().getString("content");

				if(mContext != null){
					// The parse result is discarded, and the type 51 case below logs out whatever
					// the reply contained.
					if(state != 1){
						try {
							JSON.parseObject(response);
						} catch (Exception e) { 
							
						}
					}
					
					switch (type) {
						// The waiting view shown when the logout request was posted is hidden here
						// before the local logout.
						case 51:
							hideWaitingView();
							//clear the userpass preference.
							MyUtil.clearUserPassword(mContext);
							
							MyUtil.processLogout(mContext);
							
							break;
					}
					
				}
			}
		};
	
	/**
	 * Confirmation before deleting the account at this list position. The positive button only
	 * dismisses the dialog; the negative button performs the deletion.
	 */
	private void showNormalDialog(final UserItem item,final int position) {
		AlertDialog.Builder normalDialog = new AlertDialog.Builder(mContext);
		normalDialog.setMessage(getString(R.string.msg_nin_queding_shanchuma));
		normalDialog.setPositiveButton(getString(R.string.label_quxiao),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		normalDialog.setNegativeButton(getString(R.string.label_queding),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deleting the active account also logs it out; other accounts are only
					// removed locally.
					if (item.getUserIdx() == myglobal.user.getUserIdx()) {
						if(MyUtil.canConnect(mContext,false)){
							MyHttpConnection con = new MyHttpConnection();
							RequestParams params = new RequestParams();
							params.put("userToken", myglobal.user.getUserToken());
							params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
							con.post(mContext, 51, params, handler);
							
							showWaitingView();
						}else{
							//clear the userpass preference.
							MyUtil.clearUserPassword(mContext);

							MyUtil.processLogout(mContext);
						}
					}
					
					// Runs for every account, the active one included, without waiting for the
					// logout reply.
					DBUtil.deleteUser(mContext,item);
					// The position comes from getView and must still match arrUsers; removing here
					// and then notifying keeps the list and its rows in step.
					arrUsers.remove(position);
					adapter.notifyDataSetChanged();
				}
			});
		// 显示
		normalDialog.create().show();
	}
	
	/**
	 * Holds the row's views in the row tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		RoundedImageView   ivItemIcon;
		TextView tvItemName;
		TextView tvItemPhone;
		ImageView ivItemCheck;
	}
	
	 private class MyAdapter extends BaseAdapter {
			LayoutInflater mInflater;

			public MyAdapter() {
			  mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			@Override
			public int getCount() {
			  // There is no null check, so arrUsers has to be loaded before the adapter is set, as
			  // initData does.
			  return arrUsers.size();
			}

			@Override
			public UserItem getItem(int position) {
			  return arrUsers.get(position);
			}

			@Override
			public long getItemId(int position) {
			  // The position doubles as the id, so ids shift after a deletion.
			  return position;
			}

		  @Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final UserItem item = arrUsers.get(position);
				ViewHolder holder;
				
				// Only a new row is inflated and autosized; a recycled row reuses its holder.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.account_edit_item, null);
					
					holder = new ViewHolder();
					holder.ivItemIcon = (RoundedImageView)convertView.findViewById(R.id.ivItemIcon);
					holder.tvItemName = (TextView)convertView.findViewById(R.id.tvItemName);
					holder.tvItemPhone = (TextView)convertView.findViewById(R.id.tvItemphone);
					holder.ivItemCheck = (ImageView)convertView.findViewById(R.id.ivItemCheck);

					convertView.setTag(holder); 
					AutoUtils.autoSize(convertView); 
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
		  
				String url = MyHttpConnection.getPortraitURL(
						item.getUserIdx(), 0, false,
						(int)getResources().getDimension(R.dimen.memberIconSize), 
						(int)getResources().getDimension(R.dimen.memberIconSize));
				showImageByLoader(url, holder.ivItemIcon, optionsPortrait, 0);
				holder.tvItemName.setText(item.getUserName());
				holder.tvItemPhone.setText(item.getUserPhone());
				
				// The listener is replaced on every bind, so a recycled row deletes the item now
				// at its position and not the one it first showed.
				holder.ivItemCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showNormalDialog(item,position);
					}
				});

				return convertView;
			}
	 }
}
