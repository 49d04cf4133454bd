/*
 * Builds a ShareSDK OnekeyShare from one of the two item kinds and shows it. Both public methods
 * first call newShare for the common setup (silent mode, platform, classic theme, SSO off, app
 * name as site and venue), then copy the item's fields, and call show only after every field is
 * set.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import com.elvorio.wsy.R;

/**
 * Shares an item straight to its platform through ShareSDK's OnekeyShare, without the editor unless
 * the item asks for it.
 */
public class ShareSdkUtil {

	public static void showShare(Context context, ShareSdkItem item) {
		OnekeyShare oks = newShare(context, item.showContentEditor, item.platform);
		oks.setTitle(item.title);
		// ShareSdkItem has only one link, so it serves as the title link, the link and the site
		// link.
		oks.setTitleUrl(item.linkUrl);
		oks.setText(item.content);
		oks.setImageUrl(item.imgUrl);
		oks.setUrl(item.linkUrl);
		oks.setSiteUrl(item.linkUrl);
		oks.show(context);
	}

	public static void showShare1(Context context, ShareSdkItem1 item) {
		OnekeyShare oks = newShare(context, item.showContentEditor, item.platform);
		oks.setTitle(item.title);
		oks.setTitleUrl(item.Url);
		oks.setText(item.Text);
		// imagePath wins; filePath is used only when imagePath is null.
		oks.setImagePath(item.imagePath != null ? item.imagePath : item.filePath);
		oks.setImageUrl(item.imgUrl);
		oks.setUrl(item.Url);
		oks.setComment(item.comment);
		oks.setSiteUrl(item.siteUrl);
		oks.setCallback(item.callBack);
		oks.show(context);
	}

	private static OnekeyShare newShare(Context context, boolean showEditor, String platform) {
		OnekeyShare oks = new OnekeyShare();
		// Silent unless the item asks for the content editor.
		oks.setSilent(!showEditor);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.disableSSOWhenAuthorize();
		// The app name is read from the context's resources, so context must not be null.
		String appName = context.getResources().getString(R.string.app_name);
		oks.setSite(appName);
		oks.setVenueName(appName);
		oks.setVenueDescription(appName);
		return oks;
	}
}
