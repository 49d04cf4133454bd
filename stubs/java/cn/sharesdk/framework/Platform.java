// Stand-in for ShareSDK's Platform (cn.sharesdk.framework), a share target. The app sees it only as a
// callback parameter of PlatformActionListener. Part of the ShareSDK stand-in: nothing is sent anywhere.
package cn.sharesdk.framework;

public class Platform {
	public static final int ACTION_SHARE = 9;
}
