/*
 * Carries the fields that ShareSdkUtil.showShare1 copies onto a OnekeyShare: title, text, comment,
 * image path or file path, image URL, link, site link and the result listener. Each setter stores
 * one field and returns the same object, so a caller builds a whole item in one chained expression
 * starting from getInstance.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.PlatformActionListener;

/**
 * What to share to a platform that takes a comment and a local image as well (Sina Weibo), with the
 * listener that hears the outcome. Handed to ShareSdkUtil.showShare1.
 */
public class ShareSdkItem1 {
	/**
	 * Left false, showShare1 makes the share silent, so it goes to the platform without the
	 * editor.
	 */
	public boolean showContentEditor = false;
	public String platform;
	public String title;
	public String comment;
	public String Text;
	public String imagePath;
	/**
	 * Read by showShare1 only when imagePath is null.
	 */
	public String filePath;
	public String imgUrl;
	public String Url;
	public String siteUrl;
	/**
	 * Passed to OnekeyShare.setCallback as it is, so it may stay null.
	 */
	public PlatformActionListener callBack;

	public static ShareSdkItem1 getInstance() {
		return new ShareSdkItem1();
	}

	public ShareSdkItem1 setTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareSdkItem1 setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public ShareSdkItem1 setText(String text) {
		this.Text = text;
		return this;
	}

	public ShareSdkItem1 setImagePath(String imagePath) {
		this.imagePath = imagePath;
		return this;
	}

	public ShareSdkItem1 setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}

	public ShareSdkItem1 setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
		return this;
	}

	public ShareSdkItem1 setUrl(String url) {
		this.Url = url;
		return this;
	}

	public ShareSdkItem1 setPlatform(String platform) {
		this.platform = platform;
		return this;
	}

	public ShareSdkItem1 setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
		return this;
	}

	public ShareSdkItem1 setCallBack(PlatformActionListener callBack) {
		this.callBack = callBack;
		return this;
	}
}
