/*
 * Shows one web page, given by the "page_url" intent extra, inside an X5 WebView framed by a title
 * bar, back and close buttons, an options button, a network-error panel and an optional bottom
 * bar. onCreate reads the extras, adds user credentials to the URL with getFangwenUrl and hands it
 * to BrowseWebPage, which installs the page client, the chrome client and the "android" script
 * bridge. WebViewClientClass keeps http links in place and sends other schemes to outside apps,
 * tracking payment-app hops in shared flags. The share sheet answers through onActivityResult with
 * code 421, which leads to call_share and share; long-pressed images are saved by SaveImage.
 */
package com.elvorio.wsy;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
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
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.selrivo.DebugLog;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.X5WebView;

public class webviewActivity extends MyBaseActivity implements View.OnClickListener {
	X5WebView mWebView = null;
	boolean bFlag = false;
	int index = 0;
	/**
	 * Set once a non-http URL has been started in an outside app; from then on every JavaScript
	 * confirm dialog is cancelled and the activity closes.
	 */
	boolean flag_redirect = false;
	/**
	 * The opening URL after getFangwenUrl has rewritten it; call_share builds the share link from
	 * this, not from the page currently shown.
	 */
	String url = "";
	String title = "";
	String shareImage = "";
	String shareTitle = "";
	String shareContent = "";
	/**
	 * Title passed by the caller; when empty, onPageFinished fills the title bar from the document
	 * title instead.
	 */
	String paramTitle = "";
	boolean hideFunc = false;
	/**
	 * Set from the "xieyi" extra; when true the options button shows the tvRight text and opens
	 * registerActivity1 instead of the share sheet.
	 */
	boolean bYonghuXieye = false;
	RelativeLayout btnClose;
	Button btn_backward;
	TextView tvTitle;
	private String mCurrentUrl;
	private static final int FILECHOOSER_RESULTCODE = 1;
	public static final String FILE_NAME = "pic_wsy.jpg";
	/**
	 * Pending file-chooser callback, held from openFileChooser until onActivityResult answers it
	 * once and clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * URL of the last long-pressed image, read later by SaveImage on its background thread.
	 */
	private String imgurl;
	ProgressDialog mProgressDialog;

	private LinearLayout netErrorLinearLayout;
	

	String fileName;
	/**
	 * Local JPEG path prepared by initImagePath, or null if that failed; the Weibo and QZone
	 * shares use it.
	 */
	private String strShareImage;

	/**
	 * True after an alipays link was started outside, so the next mapi page load steps back in
	 * history instead.
	 */
	private boolean firstAlipaysUrl = false;
	

	// 底部栏
	private RelativeLayout buttomRelativeLayout;
	private TextView readAllTextView;
	private TextView touSuTextView;	//投诉
	private boolean ifPictureMes = false;
	private URL pictureMesUrl;
	/**
	 * Reset at each page start and set by onReceivedError, so onPageFinished hides the error panel
	 * only after a load without errors.
	 */
	private boolean ifLoadError = false;
	private String mapiUrl;
	/**
	 * Last alipays URL started outside, so the same link is not launched twice in a row.
	 */
	private String alipaysUrl;

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		netErrorLinearLayout = (LinearLayout) findViewById(R.id.layout_error);
		findViewById(R.id.layout_fresh).setOnClickListener(this);

		mWebView = (X5WebView) findViewById(R.id.webView);
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The hit test describes what lies under the finger; only images get the save
				// dialog, and because this activity is passed as its listener, the save button
				// comes back to onClick as save_dialog_tv.
				WebView.HitTestResult result2 = mWebView.getHitTestResult();
				if (result2 == null) {
					return false;
				}
				int type = result2.getType();
				switch (type) {
				case WebView.HitTestResult.UNKNOWN_TYPE:
					return false;
				case WebView.HitTestResult.IMAGE_TYPE: // 图片类型
					imgurl = result2.getExtra();
					SaveCancleDialog saveCancleDialog = new SaveCancleDialog(webviewActivity.this,

							R.style.DialogSlideAnim, webviewActivity.this);
					Window win = saveCancleDialog.getWindow();
					WindowManager.LayoutParams params = win.getAttributes();
					// Pins the dialog to the bottom edge of the screen.
					params.gravity = Gravity.BOTTOM;
					// 去掉Dialog背景变暗
					params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
					win.setAttributes(params);
					saveCancleDialog.show();
					break;
				default:
					break;
				}
				// Returning true consumes the long press for every type except UNKNOWN_TYPE, so
				// the WebView's own long-press handling does not run for those.
				return true;
			}
		});

		mWebView.setVerticalScrollbarOverlay(true);
		// getX5WebViewExtension can return null, so the scrollbar setting is applied only when it
		// is present.
		if (mWebView.getX5WebViewExtension() != null) {
			mWebView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
		}
		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		Intent it = this.getIntent();
		this.url = it.getStringExtra("page_url");
		this.paramTitle = it.getStringExtra("title");
		this.shareImage = it.getStringExtra("imagePath");
		// The share title reads the same "title" extra as paramTitle, so both start from the
		// caller's title.
		this.shareTitle = it.getStringExtra("title");
		this.shareContent = it.getStringExtra("content");
		this.hideFunc = it.getBooleanExtra("hideFunc", false);
		this.bYonghuXieye = it.getBooleanExtra("xieyi", false);
		// With no URL there is nothing to show; the return stops onCreate before any further view
		// setup.
		if (this.url == null || this.url.isEmpty()) {
			finish();
			return;
		}
		// The user's id, openid (passed twice) and password are added before loading; the refresh
		// paths in onClick and onActivityResult repeat the same call on the current URL.
		this.url = MyUtil.getFangwenUrl(this.mContext, this.url, "42", this.myglobal.user.getThird_userIdx(),
				this.myglobal.user.getThird_weixin_openid(), this.myglobal.user.getThird_weixin_openid(),
				this.myglobal.user.getUserPassword());

		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		if (it.getBooleanExtra("hide", false)) {
			this.findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		}
		if (this.hideFunc) {
			((RelativeLayout) this.findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);
		} else {
			((RelativeLayout) this.findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
			((RelativeLayout) this.findViewById(R.id.loOption)).setOnClickListener(this);
		}
		if (!MyUtil.isEmpty(this.paramTitle)) {
			tvTitle.setText(this.paramTitle);
		} else {
			tvTitle.setText("");
		}

		btnClose = (RelativeLayout) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
		btnClose.setVisibility(View.VISIBLE);	//显示关闭按钮
		BrowseWebPage(this.url);

		initImagePath();
		
		// 用于判断是否跳转到图片详情list
		ifPictureMes = getIntent().getBooleanExtra("ifPictureMes", false);
		try {
			// Keeps the host and query of the opening URL so onPageFinished can recognise later
			// pages of the same picture message; on a parse error the field stays null.
			pictureMesUrl = new URL(this.url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		//buttom textview
		buttomRelativeLayout = (RelativeLayout) findViewById(R.id.buttom_webview);
		
		readAllTextView = (TextView) findViewById(R.id.buttom_readall_webview);
		readAllTextView.setOnClickListener(this);
        
		touSuTextView = (TextView) findViewById(R.id.buttom_tousu_webview);		
		touSuTextView.setOnClickListener(this);		
		
		// The visibility of loOption is settled by the order of these three blocks, overriding the
		// hideFunc block above: the agreement flag sets it first, "hideLoOption" then hides it,
		// and "ifPictureMes" finally shows it, so the last true extra wins.
		if(bYonghuXieye){
			this.findViewById(R.id.loOption).setVisibility(View.VISIBLE);			
			this.findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
			this.findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		}else{
			this.findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.tvRight).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.ivIconRight).setVisibility(View.VISIBLE);
		}  		
		if(getIntent().getBooleanExtra("hideLoOption", false)){
			findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		}		
		if(getIntent().getBooleanExtra("ifPictureMes", false)){
			findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * Makes sure a JPEG exists at external storage + "//<package>.temp//pic_wsy.jpg", writing the
	 * default_icon drawable at quality 100 the first time; any failure, such as a missing
	 * directory, leaves strShareImage null.
	 */
	private void initImagePath() {
		try {
			String appName = MyGlobal.getInstance().getPackageName();
			String strSubPath = "//" + appName + ".temp//";
			strShareImage = Environment.getExternalStorageDirectory().getPath() + strSubPath + "pic_wsy.jpg";
			File fileJpg = new File(strShareImage);
			if (!fileJpg.exists()) {
				Bitmap pic = null;
				fileJpg.createNewFile();
				pic = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
				FileOutputStream fos = new FileOutputStream(fileJpg);
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}
		} catch (Throwable th) {
			th.printStackTrace();
			strShareImage = null;
		}
	}

	private void BrowseWebPage(final String url) {
		String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		mWebView.getSettings().setAppCachePath(appCachePath);
		String ua = mWebView.getSettings().getUserAgentString();
		// Appends the app version after a semicolon; with version 1.2 the agent ends in ";
		// sr_wsy_xy_user/1.2".
		mWebView.getSettings().setUserAgentString(ua + ";" + " sr_wsy_xy_user/" + Utils.getVersionName(this));
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new WebViewClientClass());
		// 是否允许缩放
		mWebView.getSettings().setSupportZoom(false);
		// 自适应屏幕大小
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		// 下载链接交给外部应用处理
		mWebView.setDownloadListener(new DownloadListener() {
			// The WebView fetches no downloads itself; the URL goes to whatever app handles
			// ACTION_VIEW for it.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		DebugLog.i(url);
		mWebView.loadUrl(url);
		// The bridge object is exposed to page scripts under the name "android", so a page can
		// call android.androidLogin().
		mWebView.addJavascriptInterface(new JsInterface(this), "android");
	}

	private class MyWebChromeClient extends WebChromeClient {
		@SuppressLint("NewApi")
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			// Once an outside app has been launched, the confirm is cancelled and the activity
			// finishes; returning true tells the WebView the dialog was handled.
			boolean bRet = false;
			if (flag_redirect) {
				result.cancel();
				finish();
				bRet = true;
			} else {
				bRet = super.onJsConfirm(view, url, message, result);
			}
			return bRet;
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			String titleText = "选择操作 \n文件尺寸: 小于 2MB , 可用扩展名: jpg, jpeg, gif, png";
			SpannableStringBuilder sps = new SpannableStringBuilder(titleText);
			// The span starts at index 4, right after the four-character heading, so the size hint
			// that follows is drawn at 11 pixels while the heading keeps the default size.
			sps.setSpan(new AbsoluteSizeSpan(11), 4, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The pick comes back to onActivityResult under FILECHOOSER_RESULTCODE.
			startActivityForResult(Intent.createChooser(i, sps), FILECHOOSER_RESULTCODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			// A cancelled pick or an intent without data still answers the page with null;
			// clearing the callback afterwards makes sure it is answered only once.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);

			mUploadMessage = null;
		} else if (requestCode == 421 && resultCode == RESULT_OK
				&& null != mContext) {
			// 421 is the request code loOption uses in onClick to open the share sheet; a missing
			// "selected" extra reads as 0.
			int selected_idx = intent.getIntExtra("selected", 0);
			if (selected_idx == ActionSheetShareActivity.WECHAT_MOMENT) {
				this.call_share(ActionSheetShareActivity.WECHAT_MOMENT);
			} else if (selected_idx == ActionSheetShareActivity.SINA) {
				this.call_share(ActionSheetShareActivity.SINA);
			} else if (selected_idx == ActionSheetShareActivity.QQ) {
				this.call_share(ActionSheetShareActivity.QQ);
			} else if (selected_idx == ActionSheetShareActivity.QZONE) {
				this.call_share(ActionSheetShareActivity.QZONE);
			} else if (selected_idx == ActionSheetShareActivity.WECHAT) {
				this.call_share(ActionSheetShareActivity.WECHAT);
			} else if (selected_idx == ActionSheetShareActivity.BROWSER) {
				// Browser, copy link and refresh all work on the URL currently shown, unlike the
				// five social choices, which share the opening URL.
				Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(this.mWebView.getUrl()));
				startActivity(intent1);
			} else if (selected_idx == ActionSheetShareActivity.COPYLINK) {
				MyUtil.copyToClipboard(this.mContext,
						MyUtil.getFenxiangUrl(this.mContext, this.mWebView.getUrl(), this.myglobal.user.getThird_userIdx(), "42"));
			} else if (selected_idx == ActionSheetShareActivity.REFRESH) {
				this.mWebView.loadUrl(MyUtil.getFangwenUrl(this.mContext, this.mWebView.getUrl(), "42", this.myglobal.user.getThird_userIdx(),
						this.myglobal.user.getThird_weixin_openid(), this.myglobal.user.getThird_weixin_openid(),
						this.myglobal.user.getUserPassword()));
			}
		}
	}

	private class WebViewClientClass extends WebViewClient {
		// 跳转用外部浏览器打开或 特殊标记
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// With no context the navigation is blocked by reporting it as handled.
			if (mContext == null) {
				return true;
			}
			DebugLog.i(url);
			// 从支付宝跳转后再次进入mapi页面时回退
			if ((url.startsWith("https://mapi.alipay.com")) &&  firstAlipaysUrl) {
				view.goBack();
				firstAlipaysUrl = false;
				return false;
			}
			// Any other URL that is neither the bare mapi address nor an alipays link clears the
			// flag, so the step back applies only to the page right after the hop.
			if(firstAlipaysUrl && !(url.equals("https://mapi.alipay.com") ) && !url.startsWith("alipays")){
				firstAlipaysUrl = false;
			}
			if (url.startsWith("tel:")) {
				MyUtil.gotoIntentCallPhone(mContext, url);
			} else if (url.startsWith("mailto")) {
				MyUtil.gotoIntentCallEmail(mContext, url, null, "");
			}
			else if (url.startsWith("http") || url.indexOf("://") <= 0) {
				DebugLog.i(url);
				view.loadUrl(url);
				mCurrentUrl = url;
			} else {
				// Other schemes open in a new task through ACTION_VIEW; a repeat of the last
				// alipays URL returns false instead, leaving it to the WebView without launching
				// anything.
				if (url.startsWith("alipays")) {
					firstAlipaysUrl = true;
					// 同一个支付宝链接不重复打开
					if(url.equals(alipaysUrl))
						return false;
					alipaysUrl = url;
				}
				try {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
					// Set only after startActivity returns; a failed start is caught and printed
					// and leaves the flag as it was.
					flag_redirect = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// The error panel stays up if onReceivedError ran since the last onPageStarted.
			if (!ifLoadError)
				netErrorLinearLayout.setVisibility(View.GONE);

			try {
				URL u = new URL(url);

				// Shows the bottom bar when the page has the opening URL's host and its query
				// contains the opening query: opening with "id=5" and finishing at "id=5&p=2"
				// matches, and the page's hideLinkReadAll script is run.
				if (ifPictureMes 
						&& u.getHost().equals(pictureMesUrl.getHost())
						&& u.getQuery() != null
						&& u.getQuery().contains(pictureMesUrl.getQuery())) {
					mWebView.loadUrl("javascript:hideLinkReadAll()");
					buttomRelativeLayout.setVisibility(View.VISIBLE);
				} else {
					buttomRelativeLayout.setVisibility(View.GONE);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// The document title is used only when no title was passed in and only when it is
			// non-empty.
			if (MyUtil.isEmpty(paramTitle)) {
				if (view.getTitle() != null && !view.getTitle().equals("")) {
					title = view.getTitle();
					tvTitle.setText(title);
				}
			}
			setProgressBarIndeterminateVisibility(true);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);
			// Cleared after the base call, so a new load starts with no error recorded.
			ifLoadError = false;
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			super.onReceivedError(webView, errorCode, description, failingUrl);
			// Leaves the error panel visible through onPageFinished; its layout_fresh button
			// reloads the page.
			ifLoadError = true;
			netErrorLinearLayout.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		// Back walks the WebView history first; only when nothing is left does the default
		// handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			btnClose.setVisibility(View.VISIBLE);	//显示关闭按钮
			bReturn = true;
			return bReturn;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Intent itreportActivity = null;
		switch (v.getId()) {
		case R.id.layout_fresh:
			// Retry from the error panel: reloads the current URL with the credentials added
			// again.
			mWebView.loadUrl(MyUtil.getFangwenUrl(this.mContext, this.mWebView.getUrl(), "42", this.myglobal.user.getThird_userIdx(),
					this.myglobal.user.getThird_weixin_openid(), this.myglobal.user.getThird_weixin_openid(),
					this.myglobal.user.getUserPassword()));
			break;
		case R.id.buttom_readall_webview:
			// Asks the page to run its own linkReadAllPath function.
			mWebView.loadUrl("javascript:linkReadAllPath()");
			
			break;
		case R.id.buttom_tousu_webview:
			itreportActivity = new Intent(mContext, reportActivity.class);
			itreportActivity.putExtra("IT_KEY_IDX", 123);
			itreportActivity.putExtra("noreport", true);
			startActivity(itreportActivity);
			break;

		case R.id.btnBack:
			if (mWebView.canGoBack()) {
				mWebView.goBack(); // goBack()表示返回WebView的上一页面
				btnClose.setVisibility(View.VISIBLE);	//显示关闭按钮
			} else {
				finish(); // 关闭当前页面
			}
			break;
		case R.id.loOption:
			// In agreement mode the options button leads to registration and closes this screen;
			// otherwise it opens the share sheet, whose choice returns under code 421.
			if (this.bYonghuXieye) {
				Intent it2 = new Intent(mContext, registerActivity1.class);
				startActivity(it2);
				this.finish();
			} else {
				Intent intent1 = new Intent(this, ActionSheetShareActivity.class);
				intent1.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_WEBVIEW);
				this.startActivityForResult(intent1, 421);
			}
			break;
		case R.id.btnClose:
			finish();
			break;
		case R.id.save_dialog_tv:
			// Reached from the save button of the long-press dialog; the download runs off the
			// main thread.
			SaveImage m = new SaveImage();
			m.execute();
			break;
		}
	}

	private class SaveImage extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			String picname = "sucaiku_";
			String result = "";
			try {
				// 获取图片名字
				String[] m_strImgUrls = imgurl.split("/");
				if (m_strImgUrls[m_strImgUrls.length - 1].contains("?")) {
					picname = picname + m_strImgUrls[m_strImgUrls.length - 1].split("[?]")[0];
				} else {
				picname = picname + m_strImgUrls[m_strImgUrls.length - 1];
				}
				// 图片的保存路径
				String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 1, 0L);
				// The file name is appended to the month directory directly, with no separator
				// added here.
				String path = dir + picname;
				File file = new File(path);
				URL url = new URL(imgurl);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(10000);

				InputStream inStream = null;
				if (conn.getResponseCode() == 200) {
					inStream = conn.getInputStream();
				}
				byte[] buffer = new byte[4096];
				int len = 0;
				FileOutputStream outStream = new FileOutputStream(file);
				// Copies the response in 4 KB chunks until read returns -1.
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.close();

				result = getResources().getString(R.string.label_save_successfully);

				// Tells the media scanner about the new file so gallery apps can list it.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));

			} catch (Exception e) {
				// Any exception from naming, connecting, reading or writing ends in the failure
				// message, which onPostExecute shows as a toast.
				result = getResources().getString(R.string.label_save_failed);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			shortToast(mContext, result);
		}
	}

	private class JsInterface {
		private Context jContext;

		public JsInterface(Context context) {
			jContext = context;
		}

		@JavascriptInterface
		public void androidLogin() {

			// Opens the password login screen only when the user is not logged in and
			// UtilsMe.isBlockUrl also holds.
			if (!UtilsMe.isLogin(jContext) && UtilsMe.isBlockUrl(jContext)) {
				goToLogin();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The WebView is detached from mainLayout before it is destroyed; any exception here
			// is swallowed so teardown goes on.
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			mainLayout.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
		} catch (Exception e) {
		}
	}

	private void goToLogin() {
		Intent it = new Intent(mContext, PasswordLoginActivity.class);
		it.putExtra("call_type", 1);
		startActivity(it);
	}

	private void call_share(int share_type) {
		// Falls back to the app name for the title, a fixed icon URL for the image and the page
		// title for the content when the caller passed none.
		final String linkUrl = MyUtil.getFenxiangUrl(this.mContext, this.url, this.myglobal.user.getThird_userIdx(), "42");
		final String stitle = MyUtil.isEmpty(shareTitle) ? getResources().getString(R.string.app_name) : shareTitle;
		final String shareImg = MyUtil.isEmpty(shareImage) ? "http://app.share-server.example:80/YAChatManage/resources/images/icon_app.png"
				: shareImage;
		final String sContent = MyUtil.isEmpty(shareContent) ? this.title : shareContent;
		final int finalShare_type = share_type;

		// The share runs only after the image loader answers: a failed load shares with the fixed
		// icon URL, a finished one with shareImg, and a cancelled load shares nothing.
		imageLoader.loadImage(shareImage, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String s, View view) {
			}

			@Override
			public void onLoadingFailed(String s, View view, FailReason failReason) {
				share(finalShare_type, linkUrl, stitle, sContent,
						"http://app.share-server.example:80/YAChatManage/resources/images/icon_app.png");
			}

			@Override
			public void onLoadingComplete(String s, View view, Bitmap bitmap) {
				share(finalShare_type, linkUrl, stitle, sContent, shareImg);
			}

			@Override
			public void onLoadingCancelled(String s, View view) {
			}
		});
	}

	private void share(int share_type, String linkUrl, String stitle, String sContent, String shareImg) {
		// Share types with no branch here do nothing; Moments and Weibo put the title in brackets
		// before the content, so "News" and "Hi" become "【News】  Hi".
		if (share_type == ActionSheetShareActivity.WECHAT) {
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent).setImgUrl(shareImg)
					.setLinkUrl(linkUrl).setPlatform(Wechat.NAME));
		} else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT) {
			// 添加微信朋友圈
			ShareSdkUtil.showShare(this,
					ShareSdkItem.getInstance().setTitle("【" + stitle + "】  " + sContent).setContent(sContent)
							.setImgUrl(shareImg).setLinkUrl(linkUrl).setPlatform(WechatMoments.NAME));
		} else if (share_type == ActionSheetShareActivity.SINA) {
			// 添加新浪微博
			ShareSdkUtil.showShare1(this, ShareSdkItem1.getInstance().setTitle(stitle).setComment("【" + stitle + "】  "
					+ sContent + " " + linkUrl).setText("【" + stitle + "】  " + sContent)
					.setImagePath(strShareImage).setFilePath(strShareImage).setImgUrl(shareImg).setUrl(linkUrl)
					.setPlatform(SinaWeibo.NAME).setCallBack(shareLst).setSiteUrl(linkUrl));
		} else if (share_type == ActionSheetShareActivity.QZONE) {
			// 添加QZone
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent)
					.setImgUrl(strShareImage).setLinkUrl(linkUrl).setPlatform(QZone.NAME));
		} else if (share_type == ActionSheetShareActivity.QQ) {
			ShareSdkUtil.showShare(this,
					ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent).setImgUrl(shareImg)
							.setLinkUrl(linkUrl).setPlatform(QQ.NAME));
		}
	}

	/**
	 * Only failures are logged; completion and cancellation are ignored.
	 */
	PlatformActionListener shareLst = new PlatformActionListener() {

		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			Log.d("shareSDk", "分享失败！");
		}

		@Override
		public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {

		}
	};

}
