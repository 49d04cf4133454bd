/*
 * Shows an about screen with the app name and version and, when the global user has a QR code
 * path, that QR image loaded from the server. initView binds the views once in onCreate, while
 * initData runs on every onResume so the QR section follows the current user.
 */
package com.elvorio.wsy.wode;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;

public class WodeAboutUsActivity extends MyBaseActivity2 {
	TextView tvAppName;
	ImageView ivQr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_about_us);

		initView();
	}

	void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_guanyu);

		tvAppName = (TextView) findViewById(R.id.tvAppName);
		ivQr = (ImageView) findViewById(R.id.ivQr);
	}

	void initData() {
		// The version name from Utils is appended to the app name after a fixed label.
		tvAppName.setText(getString(R.string.app_name) + "社交商城V" + Utils.getVersionName(this));
		// An empty QR path hides both the image and its title.
		if (myglobal.user.getQrcode().equals("")) {
			ivQr.setVisibility(View.GONE);
			this.findViewById(R.id.tvErweimaTitle).setVisibility(View.GONE);
		} else
		{
			// The configured address is split at "/weixinpl" and element 0, the part before it,
			// becomes the base to which the user's QR path is appended.
			String[] serverUrl = "http://admin.example/weixinpl/mshop/".split("/weixinpl");
			String QrcodeUrl = serverUrl[0] + myglobal.user.getQrcode();
			ivQr.setVisibility(View.VISIBLE);//显示图片
			this.findViewById(R.id.tvErweimaTitle).setVisibility(View.VISIBLE);//显示标题“二维码：”
			showImageByLoader(QrcodeUrl, ivQr, optionsPortrait, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.btnBack:
			this.finish();
			break;
		default:
			break;
		}
		
	}
}
