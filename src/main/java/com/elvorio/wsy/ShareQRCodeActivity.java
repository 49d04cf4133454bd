/*
 * Runs the share of a QR poster without a view of its own. onCreate starts
 * ActionSheetShare2Activity with an id, the background and the link; onActivityResult maps the
 * returned choice to a ShareSDK platform and shares the poster file that sheet saved. The id is
 * the hex hash of the link, so both screens name the same file. The activity finishes after any
 * result, whether or not something was shared.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;

import cn.sharesdk.onekeyshare.ShareSdkItem1;
import cn.sharesdk.onekeyshare.ShareSdkUtil;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Shares a material's QR poster. In: "share_url" (the link the QR code holds) and "background_url"
 * (the poster background). ActionSheetShare2Activity draws the poster, saves it as
 * sucai_&lt;Id&gt;.jpg in the app's temp folder and returns the chosen target; the poster then goes
 * to that target. The screen has no view of its own.
 */
public class ShareQRCodeActivity extends MyBaseActivity {
	private static final int REQUEST_SHARE = 421;

	String m_strShareUrl;
	String m_strId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_strShareUrl = getIntent().getStringExtra("share_url");
		if (m_strShareUrl == null) {
			m_strShareUrl = "";
		}
		// Example: a missing link becomes "", whose hash is 0, so the id is "0" and the poster is
		// sucai_0.jpg.
		m_strId = Integer.toHexString(m_strShareUrl.hashCode());
		// After a recreation the sheet is already running, so it is not started a second time.
		if (savedInstanceState == null) {
			Intent it = new Intent(this, ActionSheetShare2Activity.class);
			it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShare2Activity.FROM_TYPE_QRCORD);
			it.putExtra("Id", m_strId);
			it.putExtra("BackgroundPath", getIntent().getStringExtra("background_url"));
			it.putExtra("ShareLinkPath", m_strShareUrl);
			startActivityForResult(it, REQUEST_SHARE);
		}
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Applied over the manifest theme, so the sheet appears over the screen underneath.
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled sheet or a reply without data skips the share but still reaches finish.
		if (requestCode == REQUEST_SHARE && resultCode == RESULT_OK && data != null) {
			int selected = data.getIntExtra("selected", 0);
			String strPlatform = null;
			if (selected == ActionSheetShare2Activity.WECHAT) {
				strPlatform = Wechat.NAME;
			} else if (selected == ActionSheetShare2Activity.WECHAT_MOMENT) {
				strPlatform = WechatMoments.NAME;
			} else if (selected == ActionSheetShare2Activity.SINA) {
				strPlatform = SinaWeibo.NAME;
			} else if (selected == ActionSheetShare2Activity.QQ) {
				strPlatform = QQ.NAME;
			} else if (selected == ActionSheetShare2Activity.QZONE) {
				strPlatform = QZone.NAME;
			}
			// A selected value that matches none of the five constants leaves strPlatform null,
			// and nothing is shared.
			if (strPlatform != null) {
				// Rebuilt from m_strId with the same name pattern the sheet used for the saved
				// poster.
				String strPoster = Environment.getExternalStorageDirectory().getPath() + "//" + getPackageName() + ".temp//sucai_" + m_strId + ".jpg";
				String strText = getString(R.string.label_from) + myglobal.user.getUserName() + getString(R.string.label_Extension_erweima);
				ShareSdkUtil.showShare1(this, ShareSdkItem1.getInstance().setTitle(getString(R.string.app_name)).setText(strText)
						.setImagePath(strPoster).setFilePath(strPoster).setUrl(m_strShareUrl).setSiteUrl(m_strShareUrl)
						.setPlatform(strPlatform));
			}
		}
		// Reached on every result, so this invisible screen never stays open after the sheet.
		finish();
	}
}
