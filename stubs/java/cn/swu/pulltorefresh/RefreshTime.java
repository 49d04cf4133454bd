// Stand-in for the pull-to-refresh list's RefreshTime: the text of the last refresh time, kept in
// SharedPreferences so the list header can show it.
package cn.swu.pulltorefresh;

import android.content.Context;

public class RefreshTime {
	private static final String PREFS = "swu_refresh_time";

	public static String getRefreshTime(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("time", "");
	}

	public static void setRefreshTime(Context context, String time) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("time", time).commit();
	}
}
