package org.selrivo.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The user push service handed to the Getui PushManager. The push channel itself is Getui's
 * (an outside service); this process only has to keep the service alive.
 */
public class GetuiPushService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to restart the service after it kills the process.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported.
		return null;
	}
}
