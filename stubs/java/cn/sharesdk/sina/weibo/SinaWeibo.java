// Stand-in for ShareSDK's SinaWeibo platform: only its name, which the app hands to OnekeyShare.setPlatform.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
