package com.elvorio.wsy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.items.NewsItem;

import org.selrivo.MyGlobal;

/**
 * Where a push notification leads (GetuiPushIntentService.createNotification): Bundle "item" is the
 * push's NewsItem, and its pushType picks the screen as MainActivity routes it. With MainActivity
 * running, its onNewIntent does (IT_KEY_SUCAIKU_NOTIFY 1 the 发现 tab; 2 the 消息 tab, then
 * "towhere" 1 the chat, 2 the platform messages, 3 the friend requests); a new friend (110) opens
 * the profile. Otherwise the app starts at splashActivity, and MainActivity takes the item from
 * myglobal.splash_item. Shows nothing itself (Theme.NoDisplay).
 */
public class notifyActionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyGlobal myglobal = (MyGlobal) getApplicationContext();

		// Without an item nothing is started, but the activity still finishes.
		NewsItem item = getIntent().getParcelableExtra("item");
		if (item != null) {
			Intent it;
			// A null mainActivity means the main screen is not running. The item waits in
			// splash_item, and splash_force makes the splash pass it on.
			if (myglobal.mainActivity == null) {
				myglobal.splash_item = item;
				myglobal.splash_force = true;
				it = new Intent(this, splashActivity.class);
			} else if (item.pushType == 110) {
				it = new Intent(this, YonghuZhiliaoActivity.class);
				it.putExtra("IT_KEY_IDX", item.targetIdx);
			} else {
				it = new Intent(this, MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP sends the intent to the existing MainActivity through
				// onNewIntent instead of creating a second one.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (item.pushType == 108) {
					it.putExtra(GlobalConst.IT_KEY_SUCAIKU_NOTIFY, 1);
				} else {
					it.putExtra(GlobalConst.IT_KEY_SUCAIKU_NOTIFY, 2);
					if (item.pushType == 102) it.putExtra("towhere", 2);
					else if (item.pushType == 109) it.putExtra("towhere", 3);
					else if (item.pushType == 100 || item.pushType == 101 || item.pushType == 105) {
						it.putExtra("towhere", 1);
						it.putExtra("sel_item", item);
					}
				}
			}
			startActivity(it);
		}
		finish();
	}
}
