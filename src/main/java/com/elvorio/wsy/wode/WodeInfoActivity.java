package com.elvorio.wsy.wode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.deliveryAddressActivity;
import com.elvorio.wsy.modifyInfoActivity;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import org.selrivo.MyUtil;

/**
 * My own information: the 我 tab header and a tap on my own avatar open it. It shows my avatar,
 * name, phone, region and industry, and leads to the screens that change them, to my album and to
 * my shipping addresses. Values are read again from myglobal.user on every return.
 */
public class WodeInfoActivity extends MyBaseActivity2 {
	ImageView ivPhoto;
	TextView tvName, tvMobile, tvLocation, tvIndustry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_info);

		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		tvName = (TextView) findViewById(R.id.tvName);
		tvMobile = (TextView) findViewById(R.id.tvMobile);
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		tvIndustry = (TextView) findViewById(R.id.tvIndustry);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
		findViewById(R.id.llHeader).setOnClickListener(this);
		findViewById(R.id.llAlbum).setOnClickListener(this);
		findViewById(R.id.llLocation).setOnClickListener(this);
		findViewById(R.id.llIndustry).setOnClickListener(this);
		findViewById(R.id.llAddress).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Filled in on every resume, because the screens opened from here change myglobal.user.
		showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false), ivPhoto, optionsPortrait, 0);
		tvName.setText(myglobal.user.getUserName());
		// With security set to 1, the phone is shown through MyUtil.getEncriptPhone, not in full.
		tvMobile.setText(myglobal.user.getSecurity() == 1 ? MyUtil.getEncriptPhone(myglobal.user.getUserPhone()) : myglobal.user.getUserPhone());
		tvLocation.setText(myglobal.user.getComefrom());
		tvIndustry.setText(myglobal.user.getIndustryName());
	}

	/** A new avatar keeps my avatar's link: its cached copies go, so that this screen and the 我 tab load it again. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only modifyInfoActivity is started for a result, so any OK result may mean a new avatar.
		if (resultCode != RESULT_OK) return;
		String url = UtilsMe.getUserImg(myglobal.user.getUserIdx(), false);
		// Memory and disc copies both go; removing only one would still load the old picture.
		MemoryCacheUtil.removeFromCache(url, imageLoader.getMemoryCache());
		DiscCacheUtil.removeFromCache(url, imageLoader.getDiscCache());
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			// The full profile form, whose text fields use WodeEditTextActivity.
			startActivity(new Intent(this, WodeInfoEditActivity.class));
			break;
		case R.id.llHeader:
			// avatar, name, signature and address
			startActivityForResult(new Intent(this, modifyInfoActivity.class), 0);
			break;
		case R.id.llAlbum:
			it = new Intent(this, MyAlbumActivity.class);
			// False means my own album, which MyAlbumActivity reads from myglobal.user, not from
			// "userImages".
			it.putExtra("isFromYonghuZhiliao", false);
			it.putExtra("userImages", myglobal.user.getUserImages());
			it.putExtra("IT_KEY_IDX", myglobal.user.getUserIdx());
			startActivity(it);
			break;
		case R.id.llLocation:
			it = new Intent(this, EditLocationActivity.class);
			it.putExtra("nowLocation", myglobal.user.getComefrom());
			startActivity(it);
			break;
		case R.id.llIndustry:
			it = new Intent(this, WodeSelOccupationActivity.class);
			it.putExtra(WodeSelOccupationActivity.SEL_TYPE, WodeSelOccupationActivity.SEL_INDUSTRY);
			// The current industry is passed so it shows as selected.
			it.putExtra(WodeSelOccupationActivity.CUR_IDX, myglobal.user.getIndustryIdx());
			startActivity(it);
			break;
		case R.id.llAddress:
			startActivity(new Intent(this, deliveryAddressActivity.class));
			break;
		default:
			break;
		}
	}
}
