// Stand-in for Baidu location's LocationClient, a device service (it locates the phone), not rebuilt.
// The place it "finds" is a setting: the system properties baidu.location.province,
// baidu.location.city, baidu.location.district, baidu.location.latitude and
// baidu.location.longitude, set by a test or the start command and read at each fix; an unset part is null (no district means the fix failed). After start(), each registered
// listener gets a fix on the main thread, then one every scan span (option, in ms, when 1000 or
// more) until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			if (!started) return;
			BDLocation location = new BDLocation(System.getProperty("baidu.location.province"),
					System.getProperty("baidu.location.city"), System.getProperty("baidu.location.district"),
					Double.parseDouble(System.getProperty("baidu.location.latitude", "0")),
					Double.parseDouble(System.getProperty("baidu.location.longitude", "0")));
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) return;
		started = true;
		handler.post(fix);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(fix);
	}
}
