// Stand-in for Getui's GTIntentService: the app's service that the push SDK hands its events to.
// The push stand-in (PushManager) starts the registered subclass with context.startService and an
// Intent that carries one event; like an IntentService, this service turns each Intent it is
// started with into a call of the matching callback, then stops itself. Callbacks run on the main
// thread, in onStartCommand, with the service as the Context.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

	public abstract void onReceiveServicePid(Context context, int pid);

	public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

	public abstract void onReceiveClientId(Context context, String clientid);

	public abstract void onReceiveOnlineState(Context context, boolean online);

	public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			onHandleIntent(intent);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	protected void onHandleIntent(Intent intent) {
		String event = intent.getStringExtra(PushManager.EXTRA_EVENT);
		String cid = intent.getStringExtra(PushManager.EXTRA_CID);
		// Only client-id and message events reach a callback; Getui's SDK also calls the pid,
		// online and command ones.
		if (PushManager.EVENT_CID.equals(event)) {
			onReceiveClientId(this, cid);
		} else if (PushManager.EVENT_MESSAGE.equals(event)) {
			onReceiveMessageData(this, new GTTransmitMessage(intent.getStringExtra(PushManager.EXTRA_APPID),
					intent.getStringExtra(PushManager.EXTRA_TASK_ID),
					intent.getStringExtra(PushManager.EXTRA_MESSAGE_ID),
					intent.getByteArrayExtra(PushManager.EXTRA_PAYLOAD), getPackageName(), cid));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
