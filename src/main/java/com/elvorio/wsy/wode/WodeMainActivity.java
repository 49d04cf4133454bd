/*
 * Shows the "me" tab: the signed-in user's photo, name and phone, the current language, and a
 * badge count for the friends feed, with rows that open other screens. On each resume it refills
 * the user fields and the badge, then starts TaskGetNewCnt, which posts the user token and install
 * id and, when the result is "1", stores the new count and redraws the badge. A receiver
 * registered in onCreate repeats the badge refresh whenever either of its two actions is
 * broadcast. Choosing a language updates the resource configuration, saves the choice and restarts
 * MainActivity. The share row opens an action sheet under request code 421, and its result chooses
 * a ShareSDK platform, a browser view or a clipboard copy of downLoadUrl.
 */
package com.elvorio.wsy.wode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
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

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ActionSheetShareActivity;
import com.elvorio.wsy.MainActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.pengyouqun.PengyouquanMainActivity;
import com.elvorio.wsy.webviewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;

public class WodeMainActivity extends MyBaseActivity2{
	ImageView ivPhoto;
	MyBroadcastReceiver receiver;
	TextView tvName,tvMobile,tvCurLang;
	/**
	 * Link that is shared, opened in the browser or copied. initView sets it, falling back to a
	 * URL built from the package name, so it is not empty afterwards.
	 */
	String downLoadUrl;
	/**
	 * Local image path under external storage. Only the Sina and QZone shares use it, as a file
	 * path rather than a remote URL.
	 */
	private String  strShareImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_main);
		initView();

		// Each of these actions triggers a badge redraw plus a new count request. The receiver is
		// unregistered in onDestroy, so it lives exactly as long as the activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elvorio.wsy.broadcast.receive_pinglun");
		filter.addAction("com.elvorio.wsy.broadcast.receive_zan");

		receiver = new MyBroadcastReceiver();
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	void initView(){

		// An empty value, or a JSONException from the lookup, falls through to the fixed download
		// page URL built from this app's package name.
		downLoadUrl = "";
		try {
			downLoadUrl = MyGlobal.appDataInfo.getString("downloadLinkPath");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(MyUtil.isEmpty(downLoadUrl)){
			downLoadUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=" + this.getPackageName();
		}
		String app_name = MyGlobal.getInstance().getPackageName() ;
		// For a package name p, the image path becomes "<external storage>//p.temp//pic_wsy.jpg".
		// The doubled slashes are kept exactly as written.
		String strTempPath = Environment.getExternalStorageDirectory().getPath() + "//" +app_name + ".temp//" ;
		strShareImage = strTempPath + "pic_wsy.jpg";
		// The back button is hidden, and onKeyDown also swallows the back key, so this screen
		// offers no back navigation.
		findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.tab_wode);
		tvName = (TextView) findViewById(R.id.tvName);
		tvMobile = (TextView) findViewById(R.id.tvMobile);
		tvCurLang = (TextView) findViewById(R.id.tvCurLang);
		ivPhoto = (ImageView)findViewById(R.id.ivPhoto);

		// Every row and the QR image route their clicks to this activity's onClick, which switches
		// on the view id.
		findViewById(R.id.llUserInfo).setOnClickListener(this);
		findViewById(R.id.llWodeQr).setOnClickListener(this);
		findViewById(R.id.llTeacher).setOnClickListener(this);
		findViewById(R.id.llFriend).setOnClickListener(this);
		findViewById(R.id.llSetting).setOnClickListener(this);
		findViewById(R.id.llSelLang).setOnClickListener(this);
		findViewById(R.id.llShareFriend).setOnClickListener(this);
		findViewById(R.id.ivWodeQr).setOnClickListener(this);

	}

	/**
	 * Runs on every resume, so changes made on the info screen appear on return. The phone number
	 * is masked only when the user's security flag equals 1.
	 */
	void initData(){
		this.showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false), ivPhoto, optionsPortrait, 0);
		tvName.setText(myglobal.user.getUserName());
		tvMobile.setText(myglobal.user.getSecurity() == 1 ? MyUtil.getEncriptPhone(myglobal.user.getUserPhone()) : myglobal.user.getUserPhone());
	}


	@Override
	protected void onResume() {
		super.onResume();
		initData();
		setCurLanguage();
		setBadgeCntView();
		// The badge is first drawn from the stored count, then the task fetches a fresh count and
		// redraws it when the reply arrives.
		new TaskGetNewCnt().execute();
	}

	private void setCurLanguage(){
		// Any stored language other than "zh" is shown as English.
		if(UtilsMe.getLanguage(mContext).equals("zh")){
			((TextView)findViewById(R.id.tvCurLang)).setText("简体中文");
		}else{
			((TextView)findViewById(R.id.tvCurLang)).setText("English");
		}

	}

	@SuppressLint("NewApi")
	private void changeLanguage(){
		String[] _lst = {"简体中文","English"};
		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
		dlg.setTitle(getString(R.string.label_yuyin));
		dlg.setItems(_lst, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Index 0 matches "简体中文" and index 1 matches "English". Picking the language
				// already in use does nothing, which avoids a needless restart.
				if(arg1 == 0){ //zh
					if(!UtilsMe.getLanguage(mContext).equals("zh")){
						showLanguage("zh");
					}
				}else{ //en
					if(!UtilsMe.getLanguage(mContext).equals("en")){
						showLanguage("en");
					}
				}
			}
		});
		dlg.show();
	}

	/**
	 * Changes the locale of this app's resources, persists the choice through UtilsMe, then
	 * refreshes the label before restarting the main screen.
	 */
	private void showLanguage(String language){
		Resources res = getResources();
		Configuration config = res.getConfiguration();
		DisplayMetrics dm = res.getDisplayMetrics();
		if(language.equals("zh"))
			config.locale = Locale.SIMPLIFIED_CHINESE;
		else
			config.locale = Locale.ENGLISH;
		res.updateConfiguration(config, dm);
		UtilsMe.setLanguage(mContext, language);
		setCurLanguage();
		freshView();
	}

	private void setBadgeCntView(){
		int nCnt = UtilsMe.getPengyouquanBadge(mContext);
		TextView tvPqBadge = (TextView) findViewById(R.id.tvPqBadge);
		// A count below 1 hides the badge. Counts above 99 are capped, so 150 shows "99" and 5
		// shows "5".
		if(nCnt < 1) {
			tvPqBadge.setVisibility(View.GONE);
			return;
		}else {
			tvPqBadge.setVisibility(View.VISIBLE);
			tvPqBadge.setText("" + ((nCnt > 99) ? 99 : nCnt));
		}
	}

	// Restart the main screen on the "me" tab so the new language takes effect
	private void freshView(){
		Intent it = new Intent(this, MainActivity.class);

		// Clearing the existing task means every screen is rebuilt under the new locale rather
		// than reusing views inflated with the old one.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		it.putExtra("IT_KEY_1", 3);
		startActivity(it);
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
			case R.id.llFriend:
				it = new Intent(this, PengyouquanMainActivity.class);
				startActivity(it);
				break;
			case R.id.llUserInfo:
				it = new Intent(this, WodeInfoActivity.class);
				startActivity(it);
				break;
			// The QR image and its row share this case and open the same screen.
			case R.id.ivWodeQr:
			case R.id.llWodeQr:
				it = new Intent(this, WodeQrActivity.class);
				startActivity(it);
				break;
			case R.id.llTeacher:
				String linkPath = "http://admin.mall.example/weixinpl/mshop/my_teacher.php";
				it = new Intent(this, webviewActivity.class);
				it.putExtra("page_url", linkPath);
				it.putExtra("title", getString(R.string.label_daoshi));
				startActivity(it);
				break;
			case R.id.llSelLang:
				changeLanguage();
				break;
			case R.id.llShareFriend:
				it = new Intent(this, ActionSheetShareActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_QRCORD);
				// Request code 421 is the only code handled in onActivityResult.
				startActivityForResult(it, 421);
				break;
			case R.id.llSetting:
				it = new Intent(this, WodeSettingActivity.class);
				startActivity(it);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		int selected = 0;
		switch (requestCode) {
			case 421:
				// Only RESULT_OK replies are handled. "selected" defaults to 0 when the extra is
				// missing.
				if(resultCode==Activity.RESULT_OK) {
					if (mContext != null) {
						selected = intent.getIntExtra("selected", 0);
						// The five platform constants go to call_share, BROWSER opens downLoadUrl,
						// COPYLINK copies it, and any other value is ignored.
						if(selected == ActionSheetShareActivity.WECHAT_MOMENT){
							call_share(ActionSheetShareActivity.WECHAT_MOMENT );
						}else if(selected == ActionSheetShareActivity.SINA){
							call_share(ActionSheetShareActivity.SINA );
						}else if(selected == ActionSheetShareActivity.QQ){
							call_share(ActionSheetShareActivity.QQ );
						}else if(selected == ActionSheetShareActivity.QZONE){
							call_share(ActionSheetShareActivity.QZONE );
						}else if(selected == ActionSheetShareActivity.WECHAT){
							call_share(ActionSheetShareActivity.WECHAT );
						}else if(selected == ActionSheetShareActivity.BROWSER ){
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downLoadUrl));
							startActivity(browserIntent);
						}else if(selected == ActionSheetShareActivity.COPYLINK ){
							MyUtil.copyToClipboard(mContext , downLoadUrl);
						}
					}
				}
				break;
		}
	}

	/**
	 * Title and content come from app string resources. WeChat Moments puts "【name】  content" into
	 * the title as well. Sina uses ShareSdkItem1 with the local image, a comment that ends with
	 * the link, and the shareLst callback. QZone uses the local image path while the others use
	 * the remote icon. Unmatched types do nothing.
	 */
	private void call_share(int share_type ) {
		String linkUrl = downLoadUrl;
		Log.i("test linkUrl ", linkUrl);
		String stitle = getResources().getString(R.string.app_name);
		String sContent = getResources().getString(R.string.msg_download_app);
		String shareImg = "http://app.mall.example:80/YAChatManage/resources/images/icon_app.png";

		if(share_type == ActionSheetShareActivity.WECHAT){
			ShareSdkUtil.showShare(WodeMainActivity.this, ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent)
					.setImgUrl(shareImg).setLinkUrl(linkUrl).setPlatform(Wechat.NAME));
		}	else if(share_type == ActionSheetShareActivity.WECHAT_MOMENT){
			ShareSdkUtil.showShare(WodeMainActivity.this, ShareSdkItem.getInstance().setTitle("【"+stitle + "】  " + sContent).setContent(sContent)
					.setImgUrl(shareImg).setLinkUrl(linkUrl).setPlatform(WechatMoments.NAME));
		}else if(share_type == ActionSheetShareActivity.SINA){
			ShareSdkUtil.showShare1(WodeMainActivity.this, ShareSdkItem1.getInstance().setTitle(stitle)
					.setComment("【"+stitle + "】  " + sContent + " " + linkUrl)
					.setText("【"+stitle + "】  " + sContent).setImagePath(strShareImage)
					.setFilePath(strShareImage).setImgUrl(shareImg).setUrl(linkUrl).setPlatform(SinaWeibo.NAME).setCallBack(shareLst).setSiteUrl(linkUrl));
		}else if(share_type == ActionSheetShareActivity.QZONE){
			ShareSdkUtil.showShare(WodeMainActivity.this, ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent)
					.setImgUrl(strShareImage).setLinkUrl(linkUrl).setPlatform(QZone.NAME));
		}else if(share_type == ActionSheetShareActivity.QQ){
			ShareSdkUtil.showShare(WodeMainActivity.this, ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent)
					.setImgUrl(shareImg).setLinkUrl(linkUrl).setPlatform(QQ.NAME));
		}


	}

	/**
	 * Only the Sina share is given this listener. Errors are logged, while completion and cancel
	 * are ignored.
	 */
	PlatformActionListener shareLst = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int i, Throwable throwable) {
			Log.d("shareSDk", "分享失败！");
		}

		@Override
		public void onComplete(Platform t, int i, HashMap<String, Object> arg2) {
		}

		@Override
		public void onCancel(Platform t, int i) {
		}


	};

	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		// Returning false on a back key down without calling super keeps the back press from
		// finishing this activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyCode == KeyEvent.KEYCODE_BACK)
			return false;
		return super.onKeyDown(KeyCode, event);
	}

	/**
	 * As an inner class it can call the activity's setBadgeCntView and start a new task directly.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			setBadgeCntView();
			new TaskGetNewCnt().execute();
		}
	}

	private class TaskGetNewCnt extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			// Parameters are built on the UI thread before doInBackground runs. The install id is
			// read from secure preferences under "wsy_getui_cid".
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params){
			try {
				// Any exception, including network failure, sets m_bIsFailed, and onPostExecute
				// then skips parsing entirely.
				m_strRep = Utils.postHttpSSL(mContext, "http://app.mall.example:80/YAChatManage/clientAPI/getCommentCount", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(!m_bIsFailed) {
				try{
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					// "1" stores the count and redraws the badge, "-1" is ignored, and any other
					// result code is passed to Utils.logout. Parse errors, such as an unreadable
					// reply, are caught and only printed.
					if(jsonParam.getString("result").equals("1")){
						int nCnt = jsonParam.getIntValue("count");
						UtilsMe.setPengyouquanBadge(mContext, nCnt);
						setBadgeCntView();
					}else if(!jsonParam.getString("result").equals("-1")){
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
