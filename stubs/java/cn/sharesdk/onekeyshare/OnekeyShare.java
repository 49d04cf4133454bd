// Stand-in for ShareSDK's OnekeyShare, the one-call share of a text, link and image to a social
// platform (WeChat, Moments, Weibo, QQ, QZone). The share service is not rebuilt: show() sends
// nothing anywhere. It keeps what would be shared and, on the main thread, reports a completed share
// to the caller's PlatformActionListener with those values, as the real service does after a share.
// lastShare() returns the values of the last share shown in this process.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
	private static HashMap<String, Object> last;

	private final HashMap<String, Object> params = new HashMap<String, Object>();
	private PlatformActionListener callback;

	public void setSilent(boolean silent) { params.put("silent", silent); }

	public void setPlatform(String platform) { params.put("platform", platform); }

	public void setTheme(OnekeyShareTheme theme) { params.put("theme", theme); }

	public void disableSSOWhenAuthorize() { params.put("disableSSO", true); }

	public void setCallback(PlatformActionListener callback) { this.callback = callback; }

	public void setImagePath(String s) { params.put("imagePath", s); }

	public void setSite(String s) { params.put("site", s); }

	public void setVenueName(String s) { params.put("venueName", s); }

	public void setVenueDescription(String s) { params.put("venueDescription", s); }

	public void setTitle(String s) { params.put("title", s); }

	public void setTitleUrl(String s) { params.put("titleUrl", s); }

	public void setText(String s) { params.put("text", s); }

	public void setImageUrl(String s) { params.put("imageUrl", s); }

	public void setUrl(String s) { params.put("url", s); }

	public void setComment(String s) { params.put("comment", s); }

	public void setSiteUrl(String s) { params.put("siteUrl", s); }

	public void show(Context context) {
		final HashMap<String, Object> shared = new HashMap<String, Object>(params);
		synchronized (OnekeyShare.class) {
			last = shared;
		}
		Log.i("OnekeyShare", "share (stand-in, nothing sent): " + shared);
		final PlatformActionListener lst = callback;
		if (lst == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The listener gets a new Platform with no name, where ShareSDK passes the
				// platform that did the share.
				lst.onComplete(new Platform(), Platform.ACTION_SHARE, new HashMap<String, Object>(shared));
			}
		});
	}

	public static synchronized HashMap<String, Object> lastShare() {
		return last == null ? null : new HashMap<String, Object>(last);
	}
}
