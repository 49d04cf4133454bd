package org.selrivo;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * The app's web view on Tencent X5, set up for the app's pages: JavaScript (the pages call the
 * "android" interface and the app calls "javascript:" functions), DOM storage and the app cache
 * whose path the screens set.
 */
public class X5WebView extends WebView {

	public X5WebView(Context context) {
		this(context, null);
	}

	public X5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WebSettings settings = getSettings();
		// The pages call the "android" interface and the app runs "javascript:" URLs, so both need
		// JavaScript on.
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		// The app cache only takes effect once a screen has given it a path with setAppCachePath.
		settings.setAppCacheEnabled(true);
		settings.setUseWideViewPort(true);
	}
}
