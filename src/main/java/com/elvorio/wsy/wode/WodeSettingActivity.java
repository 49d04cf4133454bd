/*
 * Wires the back button and five rows to one click handler. Back finishes the screen; any other
 * row starts its screen with a plain startActivity, so no result comes back here.
 */
package com.elvorio.wsy.wode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvorio.wsy.AboutUsActivity;
import com.elvorio.wsy.ChangeLoginPassActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.settingActivity;

/**
 * The settings hub of the 我 tab: privacy and notifications, the login password, the older
 * settings screen (accounts, phone, message settings, cache, update check, help) and the two
 * about pages.
 */
public class WodeSettingActivity extends MyBaseActivity2 {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_setting);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.llYinsi).setOnClickListener(this);
		findViewById(R.id.llChangePass).setOnClickListener(this);
		findViewById(R.id.llMoreSetting).setOnClickListener(this);
		findViewById(R.id.llAboutApp).setOnClickListener(this);
		findViewById(R.id.llAboutUs).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		// The privacy row opens WodeAlarmSettingActivity.
		case R.id.llYinsi:
			startActivity(new Intent(this, WodeAlarmSettingActivity.class));
			break;
		case R.id.llChangePass:
			startActivity(new Intent(this, ChangeLoginPassActivity.class));
			break;
		case R.id.llMoreSetting:
			startActivity(new Intent(this, settingActivity.class));
			break;
		// The two about rows open different screens: llAboutApp goes to WodeAboutUsActivity and
		// llAboutUs to AboutUsActivity.
		case R.id.llAboutApp:
			startActivity(new Intent(this, WodeAboutUsActivity.class));
			break;
		case R.id.llAboutUs:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		// Ids not listed here are ignored.
		default:
			break;
		}
	}
}
