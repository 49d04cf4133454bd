/*
 * Hosts an X5 web view that opens a page URL built from intent extras and the current user's
 * credentials, and surrounds it with title, back, close, refresh, share and image-save controls.
 * WebViewClientClass routes each navigation: tel and mailto links, and non-http schemes, go to
 * outside handlers, while other URLs load in place. Its page callbacks toggle the error layout,
 * image blocking, the title and the back button. Sharing takes two steps: the option button resets
 * the share fields and asks the page script to report share data through the "android" JS bridge,
 * then opens a chooser whose result (request 421) drives call_share and share. A receiver
 * registered in onCreate reloads the page when another screen switches users, using the URL saved
 * in onPause.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareSdkItem;
import cn.sharesdk.onekeyshare.ShareSdkItem1;
import cn.sharesdk.onekeyshare.ShareSdkUtil;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.elvorio.wsy.dlg.SaveCancleDialog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.DebugLog;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.X5WebView;
import org.selrivo.imageview.round.RoundedImageView;

public class WebviewTabPageActivity extends MyBaseActivity2 implements View.OnClickListener {
	private LinearLayout netErrorLinearLayout;
	private X5WebView mWebView = null;
	private TextView tvTitle;
	/**
	 * Set once an outside app has been started for a non-http URL; after that any JS confirm
	 * dialog closes this activity.
	 */
	private boolean flag_redirect = false;
	private String m_strLinkpath = "";
	/**
	 * Last payment-scheme URL handed to an outside app; an identical repeat returns false instead
	 * of launching again.
	 */
	private String alipaysUrl;
	private String m_strTitle = "";

	/**
	 * Drag state for the floating home button: last and first raw touch positions plus the screen
	 * bounds used to clamp it.
	 */
	private int lastX;
	private int lastY;
	private int downX;
	private int downY;
	private int SCREENW;
	private int SCREENH;
	/**
	 * Movement threshold in pixels (set to 20) above which a touch counts as a drag and the click
	 * is suppressed.
	 */
	private int DIS;
	private String m_strPageTitle = "";
	private RelativeLayout btnBack;
	private String mCurrentUrl;
	/**
	 * User index as of the last onResume; changeUser compares it with the global user to detect a
	 * switch.
	 */
	private long lCurrentUserIdx = 0;
	/**
	 * True until the first onResume, so changeUser does not restore a saved URL before the screen
	 * has ever been shown.
	 */
	private boolean bFirst = true;

	private String mapiUrl;
	/**
	 * Raised when a payment-scheme URL is launched, so the next navigation to the payment host can
	 * be turned into a goBack.
	 */
	private boolean firstAlipaysUrl = false;
	private boolean ifPictureMes = false;
	/**
	 * When true, the default share uses the title, content and image passed in the intent instead
	 * of app defaults.
	 */
	private boolean ifFromPT;
	private boolean ifOther;
	private String titleFromPT;
	private String contentFromPT;
	private String imgFromPT;
	private String imgurl;
	private RelativeLayout buttomRelativeLayout;
	private TextView readAllTextView, touSuTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_webview);
		netErrorLinearLayout = (LinearLayout) findViewById(R.id.layout_error);
		findViewById(R.id.layout_fresh).setOnClickListener(this);
		mWebView = (X5WebView) findViewById(R.id.webView);

		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {

				boolean result = false;

				WebView.HitTestResult result2 = mWebView.getHitTestResult();
				if (null != result2) {
					int type = result2.getType();
					// Any known hit type consumes the long press, but only an image opens the
					// dialog.
					if (type != WebView.HitTestResult.UNKNOWN_TYPE) {
						switch (type) {
							case WebView.HitTestResult.IMAGE_TYPE:
								// imgurl is read later by SaveImage; the dialog gets this activity
								// as its click listener, so its save button reaches onClick.
								imgurl = result2.getExtra();
								SaveCancleDialog dlg = new SaveCancleDialog(WebviewTabPageActivity.this, R.style.DialogSlideAnim, WebviewTabPageActivity.this);
								Window window = dlg.getWindow();
								WindowManager.LayoutParams wlp = window.getAttributes();
								// Anchors the dialog at the bottom and removes the dimming behind
								// it.
								wlp.gravity = Gravity.BOTTOM;
								wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
								window.setAttributes(wlp);
								dlg.show();
								break;
							default:
								break;
						}
						result = true;
					}
				}
				return result;
			}
		});

		mWebView.setVerticalScrollbarOverlay(false);
		if (mWebView.getX5WebViewExtension() != null) {
			mWebView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
		}
		Intent it = getIntent();
		// The same "IT_KEY_1" extra fills both the bar title and titleFromPT.
		m_strTitle = it.getStringExtra("IT_KEY_1");
		m_strLinkpath = it.getStringExtra("IT_KEY_2");
		ifFromPT = it.getBooleanExtra("form_pingtai", false);
		titleFromPT = it.getStringExtra("IT_KEY_1");
		contentFromPT = it.getStringExtra("content");
		imgFromPT = it.getStringExtra("imagePath");
		ifOther = it.getBooleanExtra("ifOther", false);

		// initView reads ifOther, so the extras above must be read first.
		initView();
		initWebView();

		// The URL is built from the link path, the fixed code "42", the user index, the openid
		// passed twice and the password; refresh and changeUser rebuild it the same way.
		BrowseWebPage(MyUtil.getFangwenUrl(mContext, m_strLinkpath, "42",
				myglobal.user.getThird_userIdx(),
				myglobal.user.getThird_weixin_openid(),
				myglobal.user.getThird_weixin_openid(), myglobal.user.getUserPassword()));
		lCurrentUserIdx = myglobal.user.getThird_userIdx();
		initImagePath();
		ifPictureMes = getIntent().getBooleanExtra("ifPictureMes", false);
		buttomRelativeLayout = (RelativeLayout) findViewById(R.id.buttom_webview);
		readAllTextView = (TextView) findViewById(R.id.buttom_readall_webview);
		readAllTextView.setOnClickListener(this);
		touSuTextView = (TextView) findViewById(R.id.buttom_tousu_webview);
		touSuTextView.setOnClickListener(this);

		// ifPictureMes is checked second, so it wins over hideLoOption when both are set.
		if (getIntent().getBooleanExtra("hideLoOption", false)) {
			findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		}
		if (getIntent().getBooleanExtra("ifPictureMes", false)) {
			findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		}
		// 注册广播接收器
		myReceiver = new TavPageWebBroadcastReceiver();
		// Listens for the change-user action; the receiver is unregistered in onDestroy.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.wsy.broadcast.web_changeuser");
		registerReceiver(myReceiver, myIntentFilter);
	}

	@Override
	protected void onResume() {
		// Records the user seen at resume, so a later change-user broadcast compares the global
		// user against it.
		lCurrentUserIdx = myglobal.user.getThird_userIdx();
		bFirst = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Saves the current URL; changeUser reloads it when the user has not changed.
		UtilsMe.setSouyePageUrl(mContext, mWebView.getUrl());
		super.onPause();
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (!MyUtil.isEmpty(m_strTitle)) {
			tvTitle.setText(m_strTitle);
		} else {
			tvTitle.setText("");
		}
		btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.INVISIBLE);
		btnBack.setOnClickListener(this);
		RelativeLayout btnClose = (RelativeLayout) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);

		RelativeLayout loOption = (RelativeLayout) findViewById(R.id.loOption);
		loOption.setVisibility(View.VISIBLE);
		loOption.setOnClickListener(this);

		// ifOther shows both close and back; the back button then stays visible regardless of
		// history.
		if (ifOther) {
			findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.VISIBLE);
		} else {
			// Defaults to true, so a missing "isShowHomeBackBtn" key (JSONException) keeps the
			// close button shown.
			Boolean isShowHomeBackBtn = true;
			try {
				isShowHomeBackBtn = MyGlobal.appDataInfo
						.getBoolean("isShowHomeBackBtn");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Only an explicit false hides the close button and shows the draggable floating
			// button instead.
			if (isShowHomeBackBtn != null && isShowHomeBackBtn == false) {
				findViewById(R.id.btnClose).setVisibility(View.GONE);
				createFloatView();
			} else {
				findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
				// This replaces the listener set in initView: close shows the tab bar when logged
				// in with a non-empty user name, otherwise it opens login.
				findViewById(R.id.btnClose).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (UtilsMe.isLogin(mContext) && !MyUtil.isEmpty(myglobal.user.getUserName())) {
									Intent it = new Intent("com.elvorio.wsy.action.ShowTabbar");
									mContext.sendBroadcast(it);
								} else {
									goToLogin();
								}
							}
						});
			}
			btnBack.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Example: lCurrentUserIdx 5 and a global user of 7 reloads the original link with user 7's
	 * credentials. With the same user, the URL saved in onPause is reloaded, but only after the
	 * first resume.
	 */
	private void changeUser() {
		if (lCurrentUserIdx != myglobal.user.getThird_userIdx()) {
			mWebView.loadUrl(MyUtil.getFangwenUrl(mContext, m_strLinkpath, "42",
					myglobal.user.getThird_userIdx(),
					myglobal.user.getThird_weixin_openid(),
					myglobal.user.getThird_weixin_openid(), myglobal.user.getUserPassword()));
		} else {
			if (!bFirst) {
				mWebView.loadUrl(UtilsMe.getSouyePageUrl(mContext));
			}
		}
	}

	private String strShareImage;

	/**
	 * Writes the default icon once as a quality-100 JPEG into a package-named temp folder on
	 * external storage and reuses an existing file. Any Throwable leaves strShareImage null, and
	 * the local-image share paths then receive null.
	 */
	private void initImagePath() {
		try {
			String appName = MyGlobal.getInstance().getPackageName();
			String cachePath = Environment.getExternalStorageDirectory()
					.getPath() + "//" + appName + ".temp//";
			strShareImage = cachePath + FILE_NAME;

			File file = new File(strShareImage);
			if (!file.exists()) {
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.default_icon);
				FileOutputStream fos = new FileOutputStream(file);
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			strShareImage = null;
		}
	}

	private static final String FILE_NAME = "pic_wsy.jpg";

	/**
	 * Sets the cache path, appends an app-version tag to the user agent and enables DOM storage.
	 * It installs the clients and download handler, loads the URL, then registers JsInterface
	 * under the name "android".
	 */
	private void BrowseWebPage(String url) {

		String appCacheDir = this.getApplicationContext()
				.getDir("cache", Context.MODE_PRIVATE).getPath();
		mWebView.getSettings().setAppCachePath(appCacheDir);
		String ua = mWebView.getSettings().getUserAgentString();
		mWebView.getSettings().setUserAgentString(
				ua + "; sr_wsy_xy_user/" + Utils.getVersionName(this));

		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new WebViewClientClass());
		// Downloads are not handled in the view; the URL goes to ACTION_VIEW so another app can
		// take it.
		mWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		DebugLog.i(url);
		mWebView.loadUrl(url);
		mWebView.addJavascriptInterface(new JsInterface(this), "android");
	}

	private class WebViewClientClass extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// With no context, the navigation is swallowed by returning true.
			if (mContext == null) {
				return true;
			}

			DebugLog.i(url);

			// Only the navigation right after a payment-scheme launch is sent back; any URL other
			// than the bare host or another payment-scheme URL clears the flag.
			if (url.startsWith("https://mapi.alipay.com") && firstAlipaysUrl) {
				view.goBack();
				firstAlipaysUrl = false;
				return false;
			} else {
				if (firstAlipaysUrl && !url.equals("https://mapi.alipay.com")
						&& !url.startsWith("alipays")) {
					firstAlipaysUrl = false;
				}
			}

			if (url.startsWith("tel:")) {
				MyUtil.gotoIntentCallPhone(mContext, url);
			} else if (url.startsWith("mailto")) {
				MyUtil.gotoIntentCallEmail(mContext, url, null, "");
			} else if (!url.startsWith("http") && url.indexOf("://") > 0) {
				if (url.startsWith("alipays")) {
					firstAlipaysUrl = true;
					// A repeat of the previous payment-scheme URL returns false and is not
					// launched a second time.
					if (url.equals(alipaysUrl)) {
						return false;
					} else {
						alipaysUrl = url;
					}
				}
				try {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
					// Set only if startActivity did not throw.
					flag_redirect = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				view.loadUrl(url);
				mCurrentUrl = url;
			}
			// Returning true tells the view this client handled the navigation itself.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// ifLoadError, set by onReceivedError during this load, keeps the error layout
			// visible.
			if (!ifLoadError) {
				netErrorLinearLayout.setVisibility(View.GONE);
			}

			// In picture-message mode at the history root, the page's hideLinkReadAll script runs
			// and the bottom bar with read-all and report buttons shows.
			if (ifPictureMes && !mWebView.canGoBack()) {
				mWebView.loadUrl("javascript:hideLinkReadAll()");
				buttomRelativeLayout.setVisibility(View.VISIBLE);
			} else {
				buttomRelativeLayout.setVisibility(View.GONE);
			}
			// Undoes the image blocking set in onPageStarted, so images load after the page is
			// done.
			mWebView.getSettings().setBlockNetworkImage(false);

			// A non-empty page title replaces the bar title; m_strPageTitle is also the fallback
			// share content.
			if (view.getTitle() != null && !view.getTitle().equals("")) {
				m_strPageTitle = view.getTitle();
				tvTitle.setText(m_strPageTitle);
			}
			if (ifOther) {

			} else {
				if (mWebView.canGoBack()) {
					btnBack.setVisibility(View.VISIBLE);
				} else {
					btnBack.setVisibility(View.INVISIBLE);
				}
			}
			WebviewTabPageActivity.this.setProgressBarIndeterminateVisibility(true);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Clears the error flag for the new load and blocks network images until
			// onPageFinished.
			ifLoadError = false;
			mWebView.getSettings().setBlockNetworkImage(true);
			WebviewTabPageActivity.this.setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			super.onReceivedError(webView, errorCode, description, failingUrl);
			ifLoadError = true;

			netErrorLinearLayout.setVisibility(View.VISIBLE);
		}
	}

	TavPageWebBroadcastReceiver myReceiver;

	public class TavPageWebBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 检测到其他页面切换用户
			if (action.equals("com.elvorio.wsy.broadcast.web_changeuser")) {
				changeUser();
			}
		}
	}

	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Held between openFileChooser and onActivityResult and cleared after one delivery, so each
	 * chooser gets exactly one answer.
	 */
	private ValueCallback<Uri> mUploadMessage;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {

			if (null == mUploadMessage) {
				return;
			}
			// A cancel or a missing intent delivers null, which still releases the page's pending
			// file input.
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		} else if (requestCode == 421) {
			if (resultCode == RESULT_OK) {
				if (mContext == null) {
					return;
				}
				// "selected" defaults to 0 when absent; a value matching no constant does nothing.
				int selected = intent.getIntExtra("selected", 0);
				if (selected == ActionSheetShareActivity.WECHAT_MOMENT) {
					call_share(ActionSheetShareActivity.WECHAT_MOMENT);
				} else if (selected == ActionSheetShareActivity.SINA) {
					call_share(ActionSheetShareActivity.SINA);
				} else if (selected == ActionSheetShareActivity.QQ) {
					call_share(ActionSheetShareActivity.QQ);
				} else if (selected == ActionSheetShareActivity.QZONE) {
					call_share(ActionSheetShareActivity.QZONE);
				} else if (selected == ActionSheetShareActivity.WECHAT) {
					call_share(ActionSheetShareActivity.WECHAT);
				} else if (selected == ActionSheetShareActivity.BROWSER) {
					// Opens the current page URL in an outside browser.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));
					startActivity(browserIntent);
				} else if (selected == ActionSheetShareActivity.COPYLINK) {
					MyUtil.copyToClipboard(mContext,
							MyUtil.getFenxiangUrl(mContext, mWebView.getUrl(),
									myglobal.user.getThird_userIdx(), "42"));
				} else if (selected == ActionSheetShareActivity.REFRESH) {
					// Refreshes by reloading the current URL with the user's credentials applied
					// again.
					mWebView.loadUrl(MyUtil.getFangwenUrl(mContext, mWebView.getUrl(), "42",
							myglobal.user.getThird_userIdx(), myglobal.user.getThird_weixin_openid(),
							myglobal.user.getThird_weixin_openid(), myglobal.user.getUserPassword()));
				}
			}
		}
	}

	/**
	 * Share fields filled by androidGetShareDate from the page and reset by the option button; a
	 * webShareType of 3 means use app defaults.
	 */
	private String webShareTitle;

	private String webShareDesc;

	private String webShareImgUrl;

	private int webShareType;

	/**
	 * Type 3 shares at once with app name, page title and default icon, replaced by intent values
	 * when ifFromPT. Other types fall back field by field, preload the image, then share on
	 * success or with the default icon on failure. A cancelled load shares nothing.
	 */
	private void call_share(final int share_type) {
		final String linkUrl = MyUtil.getFenxiangUrl(mContext, mWebView.getUrl(), myglobal.user.getThird_userIdx(), "42");

		if (webShareType == 3) {
			String stitle = getResources().getString(R.string.app_name);
			String sContent = m_strPageTitle;
			String shareImg = "http://app.shareserver.example:80/YAChatManage/resources/images/icon_app.png";
			if (ifFromPT) {
				stitle = titleFromPT;
				sContent = contentFromPT;
				shareImg = imgFromPT;
			}
			final String finalLinkUrl = linkUrl;
			final String finalStitle = stitle;
			final String finalSContent = sContent;
			final String finalShareImg = shareImg;
			share(share_type, finalLinkUrl, finalStitle, finalSContent, finalShareImg);
		} else {
			String stitle;
			if (MyUtil.isEmpty(webShareTitle)) {
				stitle = getResources().getString(R.string.app_name);
			} else {
				stitle = webShareTitle;
			}

			String sContent;
			if (MyUtil.isEmpty(webShareDesc)) {
				sContent = m_strPageTitle;
			} else {
				sContent = webShareDesc;
			}

			String shareImg;
			if (MyUtil.isEmpty(webShareImgUrl)) {
				shareImg = "http://app.shareserver.example:80/YAChatManage/resources/images/icon_app.png";
			} else {
				shareImg = webShareImgUrl;
			}
			final int finalShare_type = share_type;
			final String finalLinkUrl = linkUrl;
			final String finalStitle = stitle;
			final String finalSContent = sContent;
			final String finalShareImg = shareImg;
			imageLoader.loadImage(webShareImgUrl,
					new ImageLoadingListener() {

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
													  Bitmap arg2) {
							share(finalShare_type, finalLinkUrl, finalStitle, finalSContent, finalShareImg);
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
													FailReason arg2) {
							share(finalShare_type, finalLinkUrl, finalStitle, finalSContent, "http://app.shareserver.example:80/YAChatManage/resources/images/icon_app.png");
						}

						@Override
						public void onLoadingStarted(String arg0, View arg1) {

						}
					});

		}
	}

	/**
	 * Picks the platform by type; any unmatched type, such as BROWSER, does nothing. One platform
	 * path uses showShare1 with the local image file and the shareLst callback, and the QZONE path
	 * passes the local file as its image.
	 */
	private void share(int share_type, String linkUrl, String stitle, String sContent, String shareImg) {
		if (share_type == ActionSheetShareActivity.WECHAT) {
			ShareSdkUtil
					.showShare(
							this,
							ShareSdkItem
									.getInstance()
									.setTitle(stitle)
									.setContent(sContent)
									.setImgUrl(
											shareImg)
									.setLinkUrl(linkUrl)
									.setPlatform(
											Wechat.NAME));
		} else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT) {
			// This platform gets the title and content combined, e.g. "【App】  Page".
			ShareSdkUtil
					.showShare(
							this,
							ShareSdkItem
									.getInstance()
									.setTitle(
											"【" + stitle + "】  "
													+ sContent)
									.setContent(sContent)
									.setImgUrl(shareImg)
									.setLinkUrl(linkUrl)
									.setPlatform(
											WechatMoments.NAME));
		} else if (share_type == ActionSheetShareActivity.SINA) {
			ShareSdkUtil
					.showShare1(
							this,
							ShareSdkItem1
									.getInstance()
									.setTitle(stitle)
									.setComment(
											"【" + stitle
													+ "】  " + sContent
													+ " " + linkUrl)
									.setText(
											"【" + stitle
													+ "】  " + sContent)
									.setImagePath(strShareImage)
									.setFilePath(strShareImage)
									.setImgUrl(
											shareImg)
									.setUrl(linkUrl)
									.setPlatform(
											SinaWeibo.NAME)
									.setCallBack(
											shareLst)
									.setSiteUrl(
											linkUrl));
		} else if (share_type == ActionSheetShareActivity.QZONE) {
			ShareSdkUtil.showShare(this,
					ShareSdkItem.getInstance().setTitle(stitle)
							.setContent(sContent)
							.setImgUrl(strShareImage)
							.setLinkUrl(linkUrl)
							.setPlatform(QZone.NAME));
		} else if (share_type == ActionSheetShareActivity.QQ) {
			ShareSdkUtil.showShare(this,
					ShareSdkItem
							.getInstance()
							.setTitle(stitle)
							.setContent(sContent)
							.setImgUrl(
									shareImg)
							.setLinkUrl(linkUrl)
							.setPlatform(QQ.NAME));
		}
	}

	/**
	 * Only logs failures; it is attached only to the showShare1 path.
	 */
	PlatformActionListener shareLst = (new PlatformActionListener() {
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			Log.d("shareSDk", "分享失败！");
		}

		@Override
		public void onComplete(Platform arg0, int arg1,
							   HashMap<String, Object> arg2) {
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {
		}
	});

	/**
	 * Shows the configured home image on a floating button that can be dragged within the screen
	 * and tapped to return home.
	 */
	private void createFloatView() {
		SCREENW = UtilsMe.getScreenW(this);
		SCREENH = UtilsMe.getScreenH(this);

		DIS = 20;
		RoundedImageView btnBell = (RoundedImageView) findViewById(R.id.btnBell);
		String backHomeImage = null;
		try {
			backHomeImage = MyGlobal.appDataInfo.getString("backHomeImage");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		showImageByLoader(backHomeImage, btnBell, optionsIcon, 0);
		btnBell.setVisibility(View.VISIBLE);
		btnBell.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int ea = event.getAction();
				switch (ea) {
					case MotionEvent.ACTION_DOWN:
						// The down position is kept twice: lastX/lastY for step deltas and
						// downX/downY for total travel.
						lastX = (int) event.getRawX();
						lastY = (int) event.getRawY();

						downX = lastX;
						downY = lastY;

						break;
					case MotionEvent.ACTION_MOVE:
						// Example: lastX 100 and raw X 130 give dx 30, moving a left edge of 50 to
						// 80. A result of l = -10 is clamped to 0 with r = width.
						int dx = (int) event.getRawX() - lastX;
						int dy = (int) event.getRawY() - lastY;
						int l = v.getLeft() + dx;
						int b = v.getBottom() + dy;
						int r = v.getRight() + dx;
						int t = v.getTop() + dy;
						// 下面判断移动是否超出屏幕
						if (l < 0) {
							l = 0;
							r = l + v.getWidth();
						}
						if (t < 0) {
							t = 0;
							b = t + v.getHeight();
						}
						if (r > SCREENW) {
							r = SCREENW;
							l = r - v.getWidth();
						}
						if (b > SCREENH) {
							b = SCREENH;
							t = b - v.getHeight();
						}
						v.layout(l, t, r, b);
						// Moves the reference point so the next MOVE delta is measured from here.
						lastX = (int) event.getRawX();
						lastY = (int) event.getRawY();
						v.postInvalidate();
						break;
					case MotionEvent.ACTION_UP:
						int upX = (int) event.getRawX();
						int upY = (int) event.getRawY();

						// Example: down X 100 and up X 125 travel 25, over 20, so UP is consumed
						// and no click fires; shorter travel returns false and the click listener
						// runs.
						if (Math.abs(upX - downX) > DIS || Math.abs(upY - downY) > DIS) {
							return true;
						}
						break;
				}
				return false;
			}
		});

		btnBell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button checks only isLogin, while the close button also requires a
				// non-empty user name.
				if (UtilsMe.isLogin(mContext)) {
					Intent it = new Intent("com.elvorio.wsy.action.ShowTabbar");
					mContext.sendBroadcast(it);
				} else {
					goToLogin();
				}
			}
		});
	}

	private void goToLogin() {
		Intent it = new Intent(mContext, PasswordLoginActivity.class);
		// call_type 1 is passed to the login screen unchanged.
		it.putExtra("call_type", 1);
		startActivity(it);
	}

	/**
	 * Shared handler for the toolbar, bottom bar, error layout and the save button of the
	 * long-press dialog.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_fresh:
				mWebView.loadUrl(MyUtil.getFangwenUrl(mContext, mWebView.getUrl(), "42",
						myglobal.user.getThird_userIdx(), myglobal.user.getThird_weixin_openid(),
						myglobal.user.getThird_weixin_openid(), myglobal.user.getUserPassword()));
				break;
			case R.id.buttom_readall_webview:
				mWebView.loadUrl("javascript:linkReadAllPath()");
				break;
			case R.id.buttom_tousu_webview:
				Intent itreportActivity = new Intent(mContext, reportActivity.class);
				itreportActivity.putExtra("IT_KEY_IDX", 123);
				itreportActivity.putExtra("noreport", true);
				startActivity(itreportActivity);
				break;
			case R.id.btnBack:
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
				break;
			// The page script may call androidGetShareDate back before the chooser returns;
			// call_share reads whatever fields are set by then, and without a reply the type stays
			// 3.
			case R.id.loOption:
				webShareTitle = "";
				webShareDesc = "";
				webShareImgUrl = "";
				webShareType = 3;
				String loadUrl = "javascript:getAppShareData();";
				mWebView.loadUrl(loadUrl);

				Intent it = new Intent(this, ActionSheetShareActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE",
						ActionSheetShareActivity.FROM_TYPE_WEBVIEW);
				startActivityForResult(it, 421);
				break;
			case R.id.btnClose:
				finish();
				break;
			case R.id.save_dialog_tv:
				// Saves the image from the most recent long press.
				SaveImage si = new SaveImage();
				si.execute();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the web history first. At the root it returns false without calling super
		// unless ifOther, so the default back handling runs only for ifOther.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else {
				if (ifOther) {
				} else {
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detaches and destroys the web view after unregistering; any exception during teardown is
		// ignored.
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
		try {
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			mainLayout.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
		} catch (Exception e) {

		}
	}

	private void initWebView() {
	}

	private boolean ifLoadError = false;

	/**
	 * Methods page script calls as window.android.*.
	 */
	private class JsInterface {
		private Context jContext;

		public JsInterface(Context context) {
			jContext = context;
		}

		@JavascriptInterface
		public void androidLogin() {
			// Opens login only when the user is not logged in and UtilsMe.isBlockUrl is true.
			if (!UtilsMe.isLogin(jContext)) {
				if (UtilsMe.isBlockUrl(jContext)) {
					goToLogin();
				}
			}
		}

		@JavascriptInterface
		public void androidGetShareDate(String data) {
			// Bad JSON or any missing key throws, and the type falls back to 3. Fields assigned
			// before the failure stay, but the type-3 path ignores them.
			try {
				JSONObject object = new JSONObject(data);
				webShareTitle = object.getString("title");
				webShareDesc = object.getString("desc");
				webShareImgUrl = object.getString("imgUrl");
				webShareType = object.getInt("share_type");

			} catch (JSONException e) {
				webShareType = 3;
				e.printStackTrace();
			}
		}
	}

	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView arg0, String arg1, String arg2,
								 JsResult arg3) {
			// Passes a null view to the default alert handling.
			return super.onJsAlert(null, arg1, arg2, arg3);
		}

		@Override
		public boolean onJsConfirm(WebView arg0, String arg1, String arg2,
								   JsResult arg3) {
			// After an outside-app redirect, any confirm is cancelled and the activity finishes.
			if (flag_redirect) {
				arg3.cancel();
				finish();
				return true;
			}
			return super.onJsConfirm(arg0, arg1, arg2, arg3);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");  // 设置选择文件类型

			String str = "选择操作 \n文件尺寸: 小于 2MB , 可用扩展名: jpg, jpeg, gif, png";

			SpannableStringBuilder sps = new SpannableStringBuilder(str);
			// Shrinks everything after the first four characters to 11 px, so only the heading
			// stays full size.
			sps.setSpan(new AbsoluteSizeSpan(11), 4, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			startActivityForResult(
					Intent.createChooser(i, sps), FILECHOOSER_RESULTCODE);
		}

		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, "");
		}
	}

	/**
	 * Saves the long-pressed image under MyUtil.getMonthPath, named from its last path segment
	 * without the query. Example: ".../a/b.png?x=1" becomes "sucaiku_b.png".
	 */
	private class SaveImage extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				String m_strImgUrls[] = imgurl.split("/");
				String picname;
				if (m_strImgUrls[m_strImgUrls.length - 1].contains("?")) {
					picname = "sucaiku_" + m_strImgUrls[m_strImgUrls.length - 1].split("[?]")[0];
				} else {
					picname = "sucaiku_" + m_strImgUrls[m_strImgUrls.length - 1];
				}

				String dir = MyUtil.getMonthPath(mContext,
						myglobal.user.getUserIdx(), 1, 0);
				String path = dir + picname;

				File file = new File(path);
				InputStream inputStream = null;

				URL url = new URL(imgurl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// Connection attempts give up after 10 seconds.
				conn.setConnectTimeout(10 * 1000);
				if (conn.getResponseCode() == 200) {
					inputStream = conn.getInputStream();
				}
				byte[] buffer = new byte[4096];
				int len = 0;
				FileOutputStream outStream = new FileOutputStream(file);
				while ((len = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.close();
				result = getResources().getString(R.string.label_save_successfully);

				// Tells the media scanner about the new file so galleries can list it.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(path));
				intent.setData(uri);
				sendBroadcast(intent);
			} catch (Exception e) {
				// Any exception reports the failure label instead of the success label.
				result = getResources().getString(R.string.label_save_failed);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so the toast can be shown directly.
			shortToast(mContext, result);
		}
	}
}
