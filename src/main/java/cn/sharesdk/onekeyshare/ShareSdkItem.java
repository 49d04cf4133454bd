package cn.sharesdk.onekeyshare;

/**
 * What to share to one platform: a title, a text, an image URL and a link. Built by chained setters
 * and handed to ShareSdkUtil.showShare.
 */
public class ShareSdkItem {
	/**
	 * False shares silently; true lets ShareSdkUtil open OnekeyShare's editor first.
	 */
	public boolean showContentEditor = false;
	public String platform;
	public String title;
	public String content;
	public String imgUrl;
	/**
	 * One link serves as the title link, the shared link and the site link alike.
	 */
	public String linkUrl;

	public static ShareSdkItem getInstance() {
		return new ShareSdkItem();
	}

	public ShareSdkItem setTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareSdkItem setContent(String content) {
		this.content = content;
		return this;
	}

	public ShareSdkItem setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
		return this;
	}

	public ShareSdkItem setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
		return this;
	}

	public ShareSdkItem setPlatform(String platform) {
		this.platform = platform;
		return this;
	}
}
