// Stand-in for ShareSDK's Wechat platform: only its name, which the app hands to OnekeyShare.setPlatform.
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
