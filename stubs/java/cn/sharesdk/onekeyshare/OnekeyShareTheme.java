// Stand-in for ShareSDK's OnekeyShareTheme: the look of the share editor (the stand-in shows none).
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC
}
