package org.selrivo.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.selrivo.getui.GetuiPushService;

/**
 * The daemon alarm ("com.elvorio.wsy.alarm.action"): each tick starts the push service again in
 * case the system stopped it.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored. Starting a service that is already running does not create a
		// second one; it only receives another onStartCommand.
		if ("com.elvorio.wsy.alarm.action".equals(intent.getAction())) {
			context.startService(new Intent(context, GetuiPushService.class));
		}
	}
}
