/*
 * Two lists share one layout. onResume or a tab tap reloads either the conversations or the
 * platform messages from DBUtil, and showList then swaps which ListView is visible, recolours the
 * tabs, and updates the empty text and the platform badge. A receiver registered from onCreate to
 * onDestroy keeps the lists current, so it also runs while the screen is paused. pingtaiShown
 * decides which tab is restored and which broadcasts redraw what, and resumed limits the platform
 * redraw to a screen in front.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.alibaba.fastjson.JSON;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.items.PlatformMsgItem;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.util.SmileUtils;

/**
 * MainActivity's 消息 tab. It lists the conversations of the local store (pinned ones first, then
 * the newest) with their last message, time and unread count, and a row opens the chat. Under the
 * 平台 switch it shows the platform messages; while they show, myglobal.pingtaiTab is set, so the
 * push service stores new ones instead of counting them. It redraws on the broadcasts of the push
 * service and of the chat screens.
 */
public class xiaoxiActivity extends MyBaseActivity2 {

	/**
	 * lvList shows conversations and lvPingtai shows platform messages; only one is visible at a
	 * time.
	 */
	ListView lvList, lvPingtai;
	TextView tvTabXiaoxi, tvTabPingtai, tvPingtaiCount, tvEmpty;
	ArrayList<NewsItem> arrNews = new ArrayList<NewsItem>();
	ArrayList<PlatformMsgItem> arrPingtai = new ArrayList<PlatformMsgItem>();
	/**
	 * Both adapters read the activity's arrays, so replacing arrNews or arrPingtai and notifying
	 * is enough to redraw.
	 */
	RowAdapter adapter, pingtaiAdapter;
	/**
	 * The tab last chosen; it is kept across a pause so onResume reopens it.
	 */
	boolean pingtaiShown = false;
	/**
	 * True between onResume and onPause; the receiver checks it before reloading platform
	 * messages.
	 */
	boolean resumed = false;
	MyBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaoxi);

		tvTabXiaoxi = (TextView) findViewById(R.id.tvTabXiaoxi);
		tvTabXiaoxi.setOnClickListener(this);
		tvTabPingtai = (TextView) findViewById(R.id.tvTabPingtai);
		tvTabPingtai.setOnClickListener(this);
		tvPingtaiCount = (TextView) findViewById(R.id.tvPingtaiCount);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);

		lvList = (ListView) findViewById(R.id.lvList);
		adapter = new RowAdapter(false);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(mContext, chattingActivity.class);
				// position indexes arrNews directly because lvList uses the conversation adapter.
				it.putExtra("sel_item", arrNews.get(position));
				startActivity(it);
			}
		});
		lvPingtai = (ListView) findViewById(R.id.lvPingtai);
		pingtaiAdapter = new RowAdapter(true);
		lvPingtai.setAdapter(pingtaiAdapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elvorio.wsy.action.RedrawMessageCount");
		filter.addAction("com.elvorio.wsy.action.RedrawChatMessage");
		filter.addAction("com.elvorio.wsy.action.ChangeGroupInfo");
		filter.addAction("com.elvorio.wsy.action.NewPingtaiMessage");
		filter.addAction("com.elvorio.wsy.action.RedrawPingtaiMessageCount");
		filter.addAction("com.elvorio.wsy.action.ShowPingtai");
		receiver = new MyBroadcastReceiver();
		// Registered here rather than in onResume, so the lists update while another screen covers
		// this one.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (pingtaiShown) showPingtai();
		else showXiaoxi();
	}

	@Override
	protected void onPause() {
		resumed = false;
		// Cleared on pause so the push service counts new platform messages while this tab is not
		// on screen; pingtaiShown is kept for the return.
		myglobal.pingtaiTab = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvTabXiaoxi) showXiaoxi();
		else if (v.getId() == R.id.tvTabPingtai) showPingtai();
	}

	void showXiaoxi() {
		pingtaiShown = false;
		myglobal.pingtaiTab = false;
		// Replaces the list object, which the adapter reads on its next call.
		arrNews = DBUtil.readNewsList(mContext, myglobal.user.getUserIdx());
		showList();
	}

	/** Shows the platform messages: the last one (kept by the push service) is stored, and the count read. */
	void showPingtai() {
		pingtaiShown = true;
		myglobal.pingtaiTab = true;
		long myIdx = myglobal.user.getUserIdx();
		String last = UtilsMe.getPinTaiMsgContent(mContext, myIdx);
		// JSON that fails to parse is ignored, and the list is read as already stored.
		if (MyUtil.isValid(last)) {
			PlatformMsgItem item = new PlatformMsgItem();
			try {
				item.setPropertys(JSON.parseObject(last), myIdx);
				DBUtil.addPlatformMessage(mContext, item);
			} catch (Exception e) {
			}
		}
		// Reset only when there is something to clear. The broadcast also reaches this activity's
		// receiver, which calls showPingtai again; since the count is now 0, that call sends
		// nothing more.
		if (myglobal.pingtaiNewCount > 0) {
			myglobal.pingtaiNewCount = 0;
			UtilsMe.setPinTaiMsgCount(mContext, myIdx, 0);
			sendBroadcast(new Intent("com.elvorio.wsy.action.RedrawPingtaiMessageCount"));
		}
		arrPingtai = DBUtil.readPlatformMessageList(mContext, myIdx);
		showList();
	}

	void showList() {
		setTab(tvTabXiaoxi, !pingtaiShown);
		setTab(tvTabPingtai, pingtaiShown);
		lvList.setVisibility(pingtaiShown ? View.GONE : View.VISIBLE);
		lvPingtai.setVisibility(pingtaiShown ? View.VISIBLE : View.GONE);
		// Both adapters are notified; only the visible list shows a change.
		adapter.notifyDataSetChanged();
		pingtaiAdapter.notifyDataSetChanged();
		tvEmpty.setVisibility((pingtaiShown ? arrPingtai.isEmpty() : arrNews.isEmpty()) ? View.VISIBLE : View.GONE);
		// The badge on the platform tab is refreshed whichever tab is shown.
		showCount(tvPingtaiCount, myglobal.pingtaiNewCount);
	}

	void setTab(TextView tv, boolean selected) {
		// The selected tab is blue with white text, the other white with blue text.
		tv.setBackgroundColor(selected ? 0xFF3A8EE6 : 0xFFFFFFFF);
		tv.setTextColor(selected ? 0xFFFFFFFF : 0xFF3A8EE6);
	}

	static void showCount(TextView tv, int count) {
		tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		// Counts above 99 read "99+": 150 shows "99+" and 7 shows "7", while 0 or less hides the
		// badge.
		tv.setText(count > 99 ? "99+" : "" + count);
	}

	/** A message's line in a list: the text, or the kind of file. */
	static String summary(int fileType, String content) {
		// Type 0 is plain text; any unlisted type, for example 6, falls through to 【图文】.
		switch (fileType) {
		case 0: return content;
		case 1: return "【图片】";
		case 2: return "【语音】";
		case 3: return "【视频】";
		case 4: return "【位置】";
		case 5: return "【评价】";
		default: return "【图文】";
		}
	}

	public class RowAdapter extends BaseAdapter {
		/**
		 * True for the platform list; it picks the array that every method reads.
		 */
		boolean pingtai;

		RowAdapter(boolean pingtai) {
			this.pingtai = pingtai;
		}

		public int getCount() {
			return pingtai ? arrPingtai.size() : arrNews.size();
		}

		public Object getItem(int position) {
			return pingtai ? arrPingtai.get(position) : arrNews.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) v = LayoutInflater.from(mContext).inflate(R.layout.list_item_xiaoxi, parent, false);
			ImageView ivItemIcon = (ImageView) v.findViewById(R.id.ivItemIcon);
			TextView tvItemName = (TextView) v.findViewById(R.id.tvItemName);
			TextView tvItemDesc = (TextView) v.findViewById(R.id.tvItemDesc);
			TextView tvItemDate = (TextView) v.findViewById(R.id.tvItemDate);
			TextView tvItemCount = (TextView) v.findViewById(R.id.tvItemCount);

			// Platform rows have a fixed icon and name, no date and no badge.
			if (pingtai) {
				PlatformMsgItem item = arrPingtai.get(position);
				ivItemIcon.setImageResource(R.drawable.notify_icon);
				tvItemName.setText("平台消息");
				tvItemDesc.setText(summary(item.fileType, item.content));
				tvItemDate.setText("");
				tvItemCount.setVisibility(View.GONE);
				return v;
			}

			NewsItem item = arrNews.get(position);
			// The dimension in pixels becomes both the width and the height of the requested
			// portrait.
			int size = (int) getResources().getDimension(R.dimen.memberIconSize);
			showImageByLoader(MyHttpConnection.getPortraitURL(item.targetIdx, item.isGroup, true, size, size), ivItemIcon, optionsRoundPortrait, 0);
			// My remark for the friend, when set, replaces their name.
			tvItemName.setText(MyUtil.isValid(item.friendComment) ? item.friendComment : item.name);
			// Emoticon codes in the summary are turned into images sized to the text.
			tvItemDesc.setText(SmileUtils.getSmiledText(mContext, summary(item.fileType, item.content), tvItemDesc.getTextSize()), BufferType.SPANNABLE);
			tvItemDate.setText(MyUtil.getChatDateTime(mContext, MyUtil.TimeStamp2Date(item.msgDate)));
			showCount(tvItemCount, item.unreadCount);
			// Pinned conversations (chattingSettingActivity) are shaded.
			boolean top = DBUtil.getTopStatus(mContext, myglobal.user.getUserIdx(), item.isGroup, item.targetIdx, item.chatType) > 0;
			v.setBackgroundColor(top ? 0xFFEFF4FA : 0xFFFFFFFF);
			return v;
		}
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops empty intents and broadcasts that arrive while mContext is null.
			if (intent == null || intent.getAction() == null || mContext == null) return;
			String action = intent.getAction();

			// Switches to the platform tab even when the other tab is shown.
			if (action.equals("com.elvorio.wsy.action.ShowPingtai")) {
				showPingtai();
			} else if (action.equals("com.elvorio.wsy.action.NewPingtaiMessage")
					|| action.equals("com.elvorio.wsy.action.RedrawPingtaiMessageCount")) {
				// A full reload happens only when the platform list is on screen; otherwise only
				// the badge changes.
				if (pingtaiShown && resumed) showPingtai();
				else showCount(tvPingtaiCount, myglobal.pingtaiNewCount);
			} else if (!pingtaiShown) {
				showXiaoxi();
			}
		}
	}
}
