// Stand-in for ShareSDK's QQ platform: only its name, which the app hands to OnekeyShare.setPlatform.
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
