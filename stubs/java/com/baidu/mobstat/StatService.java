// Stand-in for Baidu Mobile Statistics (mobstat): app usage analytics. The service is not rebuilt;
// start() only notes the start in the log and reports nothing anywhere.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	public static void start(Context context) {
		Log.i("StatService", "stats start (stand-in, nothing reported): " + context.getPackageName());
	}
}
