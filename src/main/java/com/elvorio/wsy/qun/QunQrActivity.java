/*
 * Shows a group's QR card by setting the name text and loading two images by URL, the group icon
 * and the QR code, through the shared image loader. Nothing else is fetched, and the only action
 * is closing the screen.
 */
package com.elvorio.wsy.qun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvorio.wsy.GlobalConst;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UtilsMe;

/**
 * A group's QR card: icon, name and the server's QR image. In: IT_KEY_FROME_TYPE (the group type,
 * GlobalConst.GROUP_TUANDUI or GROUP_HAOYOU), IT_KEY_IDX and IT_KEY_NAME.
 */
public class QunQrActivity extends MyBaseActivity2 {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qun_qr);

		Intent it = getIntent();
		// A missing type falls back to GROUP_HAOYOU, and a missing idx falls back to 0.
		int nGroupType = it.getIntExtra("IT_KEY_FROME_TYPE", GlobalConst.GROUP_HAOYOU);
		long lIdx = it.getLongExtra("IT_KEY_IDX", 0);

		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvName)).setText(it.getStringExtra("IT_KEY_NAME"));
		showImageByLoader(UtilsMe.getGroupImg(lIdx, nGroupType, false), (ImageView) findViewById(R.id.ivIcon), optionsPortrait, 0);
		// Only GROUP_TUANDUI maps to QRCORD_TUANDAI; every other type value, including the
		// default, gets QRCORD_LIAOTIANSHI.
		int nKind = nGroupType == GlobalConst.GROUP_TUANDUI ? GlobalConst.QRCORD_TUANDAI : GlobalConst.QRCORD_LIAOTIANSHI;
		showImageByLoader(UtilsMe.getQrcodeUrl(nKind, lIdx), (ImageView) findViewById(R.id.ivQr), optionsIconFitxy, 1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}
}
