/*
 * Reads the conversation's stored messages page by page in onCreate, on the main thread, and keeps
 * the videos (fileType 3) and the photos (fileType 1). arrFile then backs both the grid adapter
 * and the click handler. A photo click rebuilds a list of photo URLs only, so the viewer's start
 * index has to be remapped from the grid position.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

/**
 * The files of one conversation ("sel_item", from chattingSettingActivity): the photos and videos
 * of its stored messages, newest first. A photo opens the viewer on all of them, a video the player.
 */
public class recentFileActivity extends MyBaseActivity {

	NewsItem sel_item;
	ArrayList<MessageItem> arrFile = new ArrayList<MessageItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent_file);
		sel_item = (NewsItem) getIntent().getParcelableExtra("sel_item");

		findViewById(R.id.btnBack).setOnClickListener(this);

		// Every stored page of the conversation, newest first; stickers are not files.
		long myIdx = myglobal.user.getUserIdx();
		long lastIdx = 0;
		while (true) {
			ArrayList<MessageItem> page = DBUtil.readMessageList(mContext, myIdx, sel_item.isGroup, sel_item.targetIdx, lastIdx, "", sel_item.chatType);
			// oldest starts at the cursor and drops to the smallest msgIdx in the page, which
			// becomes the next cursor: a page holding msgIdx 50 down to 31 makes the next call
			// pass 31. The loop stops on an empty page, or when a page brings no msgIdx below the
			// cursor.
			long oldest = lastIdx;
			for (int i = 0; i < page.size(); i++) {
				MessageItem item = page.get(i);
				if (item.fileType == 3 || (item.fileType == 1 && !item.content.startsWith("images/large/"))) arrFile.add(item);
				if (oldest == 0 || item.msgIdx < oldest) oldest = item.msgIdx;
			}
			if (page.isEmpty() || oldest == lastIdx) break;
			lastIdx = oldest;
		}

		findViewById(R.id.tvEmpty).setVisibility(arrFile.isEmpty() ? View.VISIBLE : View.GONE);
		GridView gvFile = (GridView) findViewById(R.id.gvFile);
		gvFile.setAdapter(new FileAdapter());
		gvFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MessageItem item = arrFile.get(position);
				Intent it;
				// A video opens on its own in the player; videos never enter the image list.
				if (item.fileType == 3) {
					it = new Intent(mContext, shipinActivity.class);
					it.putExtra("url", MyHttpConnection.getMediaURL(item.content));
				} else {
					int current = 0;
					ArrayList<String> array = new ArrayList<String>();
					for (int i = 0; i < arrFile.size(); i++) {
						if (arrFile.get(i).fileType != 1) continue;
						// current counts only the photos before the clicked one: with arrFile
						// [photo, video, photo], a click on position 2 gives current 1.
						if (i == position) current = array.size();
						array.add(MyHttpConnection.getMediaURL(arrFile.get(i).content));
					}
					it = new Intent(mContext, ImageViewActivity.class);
					it.putExtra("call_type", 1);
					it.putExtra("image_list", array);
					it.putExtra("current", current);
				}
				startActivity(it);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) finish();
	}

	public class FileAdapter extends BaseAdapter {
		public int getCount() {
			return arrFile.size();
		}

		public Object getItem(int position) {
			return arrFile.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) v = LayoutInflater.from(mContext).inflate(R.layout.grid_item_recent_file, parent, false);
			MessageItem item = arrFile.get(position);
			// getDimension returns pixels, and that size is requested for both photo and video
			// thumbnails.
			int size = (int) getResources().getDimension(R.dimen.photoSize);
			String url = item.fileType == 3 ? MyHttpConnection.getVideoThumbnailURL(item.content, size, 0) : MyHttpConnection.getPhotoURL(item.content, size, 0);
			showImageByLoader(url, (ImageView) v.findViewById(R.id.ivItemThumb), optionsBanner, 1);
			v.findViewById(R.id.ivItemPlay).setVisibility(item.fileType == 3 ? View.VISIBLE : View.GONE);
			((TextView) v.findViewById(R.id.tvItemDate)).setText(MyUtil.getChatDateTime(mContext, MyUtil.TimeStamp2Date(item.msgDate)));
			return v;
		}
	}
}
