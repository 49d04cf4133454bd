/*
 * On each resume, the comma-separated image names are turned into full URLs built with the owner's
 * index. The grid adapter shows each URL as a thumbnail cropped to 200. A tap hands the whole URL
 * list and the tapped position to ImageViewActivity.
 */
package com.elvorio.wsy.wode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvorio.wsy.ImageViewActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UtilsMe;

import java.util.ArrayList;

/**
 * The profile photos of a user as a grid: a friend's ("isFromYonghuZhiliao", with "userImages")
 * or my own, which is read from myglobal.user on every return because the viewer may delete one.
 * A tap opens the photos in ImageViewActivity's album mode (save, and delete for my own).
 */
public class MyAlbumActivity extends MyBaseActivity2 implements AdapterView.OnItemClickListener {
	boolean isFromYonghuZhiliao;
	/**
	 * Owner whose images are listed; every URL is built under this index.
	 */
	long m_lIdx;
	/**
	 * Shared by the adapter and the click handler, and rebuilt on every onResume.
	 */
	ArrayList<String> arrUrl = new ArrayList<String>();
	GridView gvAlbum;
	AlbumAdapter adapter = new AlbumAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_album);

		isFromYonghuZhiliao = getIntent().getBooleanExtra("isFromYonghuZhiliao", false);
		// Defaults to my own index when the extra is absent.
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", myglobal.user.getUserIdx());

		((TextView) findViewById(R.id.tvTitle)).setText(isFromYonghuZhiliao ? R.string.label_haoyou_xiangce : R.string.label_my_picture);
		findViewById(R.id.btnBack).setOnClickListener(this);
		gvAlbum = (GridView) findViewById(R.id.gvAlbum);
		gvAlbum.setAdapter(adapter);
		gvAlbum.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String strImages = isFromYonghuZhiliao ? getIntent().getStringExtra("userImages") : myglobal.user.getUserImages();
		arrUrl.clear();
		// A null list leaves the grid empty and shows tvEmpty.
		if (strImages != null) {
			// Empty names are skipped: "a.jpg,,b.jpg," splits into "a.jpg", "" and "b.jpg" (split
			// drops the trailing empty), which gives two URLs.
			for (String name : strImages.split(",")) {
				if (!name.equals("")) {
					arrUrl.add(UtilsMe.getUserBannerURL(m_lIdx, name));
				}
			}
		}
		adapter.notifyDataSetChanged();
		findViewById(R.id.tvEmpty).setVisibility(arrUrl.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent it = new Intent(this, ImageViewActivity.class);
		it.putExtra("call_type", ImageViewActivity.IMAGE_NORMAL);
		// The viewer gets the full list, so it can page from the tapped photo to the others.
		it.putStringArrayListExtra("image_list", arrUrl);
		it.putExtra("current", position);
		// Passed on so the viewer knows whether the photos are a friend's.
		it.putExtra("isFromYonghuZhiliao", isFromYonghuZhiliao);
		it.putExtra("if_title_show", true);
		startActivity(it);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}

	class AlbumAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arrUrl.size();
		}

		@Override
		public Object getItem(int position) {
			return arrUrl.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, because the URLs carry no id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (vi == null) {
				vi = getLayoutInflater().inflate(R.layout.item_img_album, parent, false);
			}
			// Each call sets the image for this position, whether the cell is new or recycled.
			showImageByLoader(UtilsMe.getImgCrop(arrUrl.get(position), 200), (ImageView) vi.findViewById(R.id.ivThumb), optionsBanner, 0);
			return vi;
		}
	}
}
