/*
 * Shows six on/off switches, three for chat and three for PT, each stored under a boolean
 * preference key spelled like its field. initData reads each key with getBooleanPreferences1 and
 * sets the matching icon. onClick flips the field, writes it back with putBooleanPreferences and
 * redraws the icon, so the field, the stored value and the image stay in step.
 */
package com.elvorio.wsy;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.selrivo.MyUtil;

public class messageSettingActivity extends MyBaseActivity{

	/**
	 * These initial values are replaced by the stored ones in initData before any click can be
	 * handled.
	 */
	boolean chatSetSound = true;
	boolean chatSetVibrate = true;
	boolean chatSetLogout = false;
	boolean PTSetSound = true;
	boolean PTSetVibrate = true;
	boolean PTSetLogout = false;
	
	ImageView ivChatSetSound, ivChatSetVibrate, ivChatSetLogout, ivPTSetSound, ivPTSetVibrate, ivPTSetLogout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_setting);
		// initView must run first, because initData sets images on the ImageView fields assigned
		// there.
		initView();
		initData();
	}
	
	void initView() {
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("消息设置");
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		// The switch images themselves act as the buttons, and the activity's onClick handles them
		// by view id.
		findViewById(R.id.ivChatSetSound).setOnClickListener(this);
		findViewById(R.id.ivChatSetVibrate).setOnClickListener(this);
		findViewById(R.id.ivChatSetLogout).setOnClickListener(this);
		
		findViewById(R.id.ivPTSetSound).setOnClickListener(this);
		findViewById(R.id.ivPTSetVibrate).setOnClickListener(this);
		findViewById(R.id.ivPTSetLogout).setOnClickListener(this);

		ivChatSetSound = (ImageView)findViewById(R.id.ivChatSetSound);
		ivChatSetVibrate = (ImageView)findViewById(R.id.ivChatSetVibrate);
		ivChatSetLogout = (ImageView)findViewById(R.id.ivChatSetLogout);
		
		ivPTSetSound = (ImageView)findViewById(R.id.ivPTSetSound);
		ivPTSetVibrate = (ImageView)findViewById(R.id.ivPTSetVibrate);
		ivPTSetLogout = (ImageView)findViewById(R.id.ivPTSetLogout);
	}
	
	void initData() {
		// Each setting is read and shown on its own, so one missing view would affect only its own
		// switch.
		chatSetSound = MyUtil.getBooleanPreferences1(mContext, "chatSetSound");
		if (chatSetSound) {
			ivChatSetSound.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivChatSetSound.setImageResource(R.drawable.icon_switch_off);
		}
		chatSetVibrate = MyUtil.getBooleanPreferences1(mContext, "chatSetVibrate");
		if (chatSetVibrate) {
			ivChatSetVibrate.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivChatSetVibrate.setImageResource(R.drawable.icon_switch_off);
		}
		chatSetLogout = MyUtil.getBooleanPreferences1(mContext, "chatSetLogout");
		if (chatSetLogout) {
			ivChatSetLogout.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivChatSetLogout.setImageResource(R.drawable.icon_switch_off);
		}
		
		PTSetSound = MyUtil.getBooleanPreferences1(mContext, "PTSetSound");
		if (PTSetSound) {
			ivPTSetSound.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivPTSetSound.setImageResource(R.drawable.icon_switch_off);
		}
		PTSetVibrate = MyUtil.getBooleanPreferences1(mContext, "PTSetVibrate");
		if (PTSetVibrate) {
			ivPTSetVibrate.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivPTSetVibrate.setImageResource(R.drawable.icon_switch_off);
		}
		PTSetLogout = MyUtil.getBooleanPreferences1(mContext, "PTSetLogout");
		if (PTSetLogout) {
			ivPTSetLogout.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivPTSetLogout.setImageResource(R.drawable.icon_switch_off);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.ivChatSetSound:
			// Each case flips the field, saves it at once and then redraws, so leaving the screen
			// at any point keeps the last tap; the five cases below follow the same steps with
			// their own key.
			chatSetSound = !chatSetSound;
			MyUtil.putBooleanPreferences(mContext, "chatSetSound", chatSetSound);
			if (chatSetSound) {
				ivChatSetSound.setImageResource(R.drawable.icon_switch_on);
			} else {
				ivChatSetSound.setImageResource(R.drawable.icon_switch_off);
			}
			break;
		case R.id.ivChatSetVibrate:
			chatSetVibrate = !chatSetVibrate;
			MyUtil.putBooleanPreferences(mContext, "chatSetVibrate", chatSetVibrate);
			if (chatSetVibrate) {
				ivChatSetVibrate.setImageResource(R.drawable.icon_switch_on);
			} else {
				ivChatSetVibrate.setImageResource(R.drawable.icon_switch_off);
			}
			break;
		case R.id.ivChatSetLogout:
			chatSetLogout = !chatSetLogout;
			MyUtil.putBooleanPreferences(mContext, "chatSetLogout", chatSetLogout);
			if (chatSetLogout) {
				ivChatSetLogout.setImageResource(R.drawable.icon_switch_on);
			} else {
				ivChatSetLogout.setImageResource(R.drawable.icon_switch_off);
			}
			break;
			
		case R.id.ivPTSetSound:
			PTSetSound = !PTSetSound;
			MyUtil.putBooleanPreferences(mContext, "PTSetSound", PTSetSound);
			if (PTSetSound) {
				ivPTSetSound.setImageResource(R.drawable.icon_switch_on);
			} else {
				ivPTSetSound.setImageResource(R.drawable.icon_switch_off);
			}
			break;
		case R.id.ivPTSetVibrate:
			PTSetVibrate = !PTSetVibrate;
			MyUtil.putBooleanPreferences(mContext, "PTSetVibrate", PTSetVibrate);
			if (PTSetVibrate) {
				ivPTSetVibrate.setImageResource(R.drawable.icon_switch_on);
			} else {
				ivPTSetVibrate.setImageResource(R.drawable.icon_switch_off);
			}
			break;
		case R.id.ivPTSetLogout:
			PTSetLogout = !PTSetLogout;
			MyUtil.putBooleanPreferences(mContext, "PTSetLogout", PTSetLogout);
			if (PTSetLogout) {
				ivPTSetLogout.setImageResource(R.drawable.icon_switch_on);
			} else {
				ivPTSetLogout.setImageResource(R.drawable.icon_switch_off);
			}
			break;
		}
	}
}
