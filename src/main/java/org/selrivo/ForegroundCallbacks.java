package org.selrivo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * Carries out a logout that a push asked for while the app was in the background: the push
 * service only sets ifLogOut or ifLogFrozen then, and the first screen to come to the front sends
 * the broadcast that MainActivity acts on. The application registers it.
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {

	/**
	 * Set by the push service and cleared here on the main thread at the next resume.
	 */
	public static boolean ifLogOut = false;
	public static boolean ifLogFrozen = false;

	@Override
	public void onActivityResumed(Activity activity) {
		// Frozen wins and clears both flags, so one resume sends at most one logout broadcast.
		if (ifLogFrozen) {
			ifLogFrozen = false;
			ifLogOut = false;
			// Sent from whichever screen comes to the front; MainActivity must still exist to act
			// on it.
			activity.sendBroadcast(new Intent("com.elvorio.wsy.action.DongJieLogout"));
		} else if (ifLogOut) {
			ifLogOut = false;
			activity.sendBroadcast(new Intent("com.elvorio.wsy.action.ForceLogout"));
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
