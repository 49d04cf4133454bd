/*
 * Shows the current user's portrait, name and a QR code image, and lets the user save or share a
 * snapshot of the QR panel. Saving and sharing both run TaskView2File, which draws liQrcode into a
 * bitmap on the UI thread, writes it as a JPEG in the background, and then either triggers a media
 * scan or calls call_share. Sharing first opens ActionSheetShareActivity for a result.
 * onActivityResult reads the chosen target and reuses m_strShareImg if a snapshot already exists,
 * or creates one first. call_share builds a per-platform share item and passes it to showShare or
 * showShare1, which set up and show a OnekeyShare.
 */
package com.elvorio.wsy.wode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareSdkItem;
import cn.sharesdk.onekeyshare.ShareSdkItem1;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.elvorio.wsy.ActionSheetShareActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class WodeQrActivity extends MyBaseActivity2 {
	private ImageView ivPhoto;
	private TextView tvName; 
	private ImageView ivQr;

	/**
	 * QR image URL set in initData; the browser, copy-link and share links are also built from it.
	 */
	private String m_strQrcode = "";
	
	/**
	 * Path of the latest snapshot. It stays empty until TaskView2File.onPreExecute sets it, and
	 * later shares reuse it instead of drawing again, including after a save.
	 */
	private String m_strShareImg = "";
	
	private LinearLayout liQrcode;
	
	PlatformActionListener shareLst = new PlatformActionListener() {
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			Log.d("shareSDk", "分享失败！");
		}

		@Override
		public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
			Log.d("shareSDk", "分享成功！");
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {
			Log.d("shareSDk", "分享取消！");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_qr);
		initView();
		initData();
	}
	
	void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_geren_erweima);
		
		liQrcode  = (LinearLayout)findViewById(R.id.liQrcode);
		
		tvName = (TextView)findViewById(R.id.tvName);
		ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
		ivQr = (ImageView)findViewById(R.id.ivQr);
		
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ivQr.getLayoutParams();
		// Square side is the screen width minus 40dp on each side; if 40dp converts to 120px, a
		// 1080px screen gives 1080 - 240 = 840px.
		int nQrcodeW = UtilsMe.getScreenW(mContext) - Utils.convertDipToPixels(mContext, 40) * 2;
		param.width = nQrcodeW;
		param.height = nQrcodeW;
		ivQr.setLayoutParams(param);
		// FIT_XY stretches the loaded image to fill the square, so a non-square source is
		// distorted.
		ivQr.setScaleType(ImageView.ScaleType.FIT_XY);
		
		findViewById(R.id.ivQrSave).setOnClickListener(this);
		findViewById(R.id.ivQrShare).setOnClickListener(this);
		
		// The waiting overlay is brought to front so it covers the content while a task runs, and
		// stays hidden until then.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}
	
	void initData() {
		// The portrait is requested at potraitSize for both width and height.
		showImageByLoader(MyHttpConnection.getLargePortraitURL(myglobal.user.getUserIdx(), 
				0, 
				true, 
				(int)getResources().getDimension(R.dimen.potraitSize),
				(int)getResources().getDimension(R.dimen.potraitSize)), 
				ivPhoto, optionsPortrait, 0);
		
		m_strQrcode = UtilsMe.getQrcodeUrl(2, myglobal.user.getUserIdx());
		showImageByLoader(m_strQrcode, ivQr, optionsIconFitxy, 1);
		
		// The masked phone keeps the first three and the last four of the first eleven characters,
		// e.g. 13812345678 becomes 138****5678.
		tvName.setText(myglobal.user.getUserName());
		// substring(7, 11) needs a phone string of at least 11 characters. A missing or shorter
		// value is kept unmasked.
		String phoneMasked = (myglobal.user.getUserPhone() == null || myglobal.user.getUserPhone().length() < 11) ? myglobal.user.getUserPhone() : myglobal.user.getUserPhone().substring(0, 3) + 
				"****" + myglobal.user.getUserPhone().substring(7, 11);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handles the share sheet started in onClick with the same request code; nothing happens
		// when the sheet returns without RESULT_OK.
		if (requestCode == 421) {
			if (resultCode != RESULT_OK || mContext == null) return;
			int selected = intent.getIntExtra("selected", 0);
			// For each app target, a missing snapshot is first made by TaskView2File in share mode
			// (type 0), whose onPostExecute calls call_share with the same target; otherwise the
			// existing file is shared at once.
			if (selected == ActionSheetShareActivity.WECHAT_MOMENT) {
				if (m_strShareImg == null || m_strShareImg.equals(""))
					new TaskView2File(0, ActionSheetShareActivity.WECHAT_MOMENT).execute();
				else{
					call_share(ActionSheetShareActivity.WECHAT_MOMENT);
				}
			} else if (selected == ActionSheetShareActivity.SINA) {
				if (m_strShareImg == null || m_strShareImg.equals(""))
					new TaskView2File(0, ActionSheetShareActivity.SINA).execute();
				else{
					call_share(ActionSheetShareActivity.SINA);
				}
			} else if (selected == ActionSheetShareActivity.QQ) {
				if (m_strShareImg == null || m_strShareImg.equals(""))
					new TaskView2File(0, ActionSheetShareActivity.QQ).execute();
				else{
					call_share(ActionSheetShareActivity.QQ);
				}
			} else if (selected == ActionSheetShareActivity.QZONE) {
				if (m_strShareImg == null || m_strShareImg.equals(""))
					new TaskView2File(0, ActionSheetShareActivity.QZONE).execute();
				else{
					call_share(ActionSheetShareActivity.QZONE);
				}
			} else if (selected == ActionSheetShareActivity.WECHAT) {
				if (m_strShareImg == null || m_strShareImg.equals(""))
					new TaskView2File(0, ActionSheetShareActivity.WECHAT).execute();
				else{
					call_share(ActionSheetShareActivity.WECHAT);
				}
			} else if (selected == ActionSheetShareActivity.BROWSER) {
				// Browser and copy-link need no snapshot; they use the share URL built from the QR
				// URL and the third-party user index.
				Intent browserIntent = new Intent(
						"android.intent.action.VIEW",
						Uri.parse(MyUtil.getFenxiangUrl(mContext, m_strQrcode, myglobal.user.getThird_userIdx(), 
								"42")));
				startActivity(browserIntent);
			} else if (selected == ActionSheetShareActivity.COPYLINK) {
				MyUtil.copyToClipboard(
						mContext, MyUtil.getFenxiangUrl(mContext, m_strQrcode, myglobal.user.getThird_userIdx(), 
								"42"));
			} else if (selected == ActionSheetShareActivity.REFRESH) {
			}
		}
		
		// Reached for every request code, including after the share branch.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Every target gets the same link, the app name as title and the user name as content. Both
	 * WeChat targets send the fixed remote icon as image URL, QQ and QZone send the local snapshot
	 * path, and Sina goes through showShare1 with the snapshot plus text ending in the link.
	 * Moments and Sina prefix the app name in brackets, e.g. "【App】  Name". Any other share_type
	 * does nothing.
	 */
	private void call_share(int share_type) {
		String linkUrl = MyUtil.getFenxiangUrl(mContext, m_strQrcode, myglobal.user.getThird_userIdx(), 
				"42");
		String stitle = getResources().getString(R.string.app_name);
		String sContent = myglobal.user.getUserName();
		String shareImg = "http://app.example:80/YAChatManage/resources/images/icon_app.png";
		if (share_type == ActionSheetShareActivity.WECHAT) {
			showShare(this, ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent).setImgUrl(shareImg).setLinkUrl(linkUrl).setPlatform(Wechat.NAME));
		} else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT) {
			showShare(this, ShareSdkItem.getInstance().setTitle("【" + stitle + "】  " + sContent).setContent(sContent).setImgUrl(shareImg).setLinkUrl(linkUrl).setPlatform(WechatMoments.NAME));
		} else if (share_type == ActionSheetShareActivity.SINA) {
			showShare1(this, ShareSdkItem1.getInstance().setTitle(stitle).
					setComment("【" + stitle + "】  " + sContent + " " + linkUrl).
					setText("【" + stitle + "】  " + sContent + " " + linkUrl).
					setImagePath(m_strShareImg).
					setFilePath(m_strShareImg).
					setImgUrl(shareImg).
					setUrl(linkUrl).
					setPlatform(SinaWeibo.NAME).
					setSiteUrl(linkUrl));
		} else if (share_type == ActionSheetShareActivity.QZONE) {
			showShare(this, ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent).setImgUrl(m_strShareImg).setLinkUrl(linkUrl).setPlatform(QZone.NAME));
		} else if (share_type == ActionSheetShareActivity.QQ) {
			showShare(this, ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent).setImgUrl(m_strShareImg).setLinkUrl(linkUrl).setPlatform(QQ.NAME));
		}
	}
	
	
	/**
     * sharesdk分享方法
     * @param context
     * @param one_key 
     */
    // 快速分享
	private void showShare(Context context, ShareSdkItem one_key){
		OnekeyShare oks = new OnekeyShare();
		// Shares silently unless the item asks for the content editor.
		oks.setSilent(!one_key.showContentEditor);
		if (one_key.platform != null) {
			oks.setPlatform(one_key.platform);
		}
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.disableSSOWhenAuthorize();
		oks.setTitle(one_key.title);
		oks.setTitleUrl(one_key.linkUrl);
		oks.setText(one_key.content);
		oks.setImageUrl(one_key.imgUrl);
		oks.setUrl(one_key.linkUrl);
		oks.setSiteUrl(one_key.linkUrl);
		// The image path comes from the activity field, not the item, so every call also carries
		// the latest snapshot path.
		oks.setImagePath(m_strShareImg);
		oks.setSite(context.getResources().getString(R.string.app_name));
		oks.setVenueName(context.getResources().getString(R.string.app_name));
		oks.setVenueDescription(context.getResources().getString(R.string.app_name));
		
		oks.show(context);
		
	}
	
    /**
     * sharesdk分享方法
     * @param context
     * @param one_key 
     */
    // 快速分享
	private void showShare1(Context context, ShareSdkItem1 one_key){
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(!one_key.showContentEditor);
		if (one_key.platform != null) {
  			oks.setPlatform(one_key.platform);
		}
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.disableSSOWhenAuthorize();
		oks.setTitle(one_key.title);
		// The item's Url fills the title URL, URL and site URL; Text fills both the body and the
		// comment.
		oks.setTitleUrl(one_key.Url);
		oks.setText(one_key.Text);
		oks.setImageUrl(one_key.imgUrl);
		oks.setUrl(one_key.Url);
		oks.setComment(one_key.Text); // 评论
		oks.setSite(context.getResources().getString(R.string.app_name));
		oks.setSiteUrl(one_key.Url);
		oks.setVenueName(context.getResources().getString(R.string.app_name));
		oks.setVenueDescription(context.getResources().getString(R.string.app_name));
		oks.show(context);
		
	} 
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.ivQrSave:
			// Save mode (type 1); the share target argument is ignored in this mode.
			new TaskView2File(1, 0).execute();
			break;
		case R.id.ivQrShare:
			Intent it = new Intent(WodeQrActivity.this, ActionSheetShareActivity.class);
			it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_QRCORD);
			// The chosen target comes back in onActivityResult under request code 421.
			startActivityForResult(it, 421);
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Renders the QR panel to a JPEG file. m_nType picks what happens after the write, and
	 * m_nShareType is the target passed on to call_share.
	 */
	private class TaskView2File extends AsyncTask<Void, Void, Void> {
		int m_nType = 0; // 0、shared 1、save
		int m_nShareType = 0;
		Bitmap bitmap = null;
		String strDir = "";
		Canvas canvas = null;
		
		public TaskView2File(int nType, int nShareType) {
			m_nType = nType;
			m_nShareType = nShareType;
		}
		
		@Override
		protected void onPreExecute() {
			showWaitingView();
			// The name has one-second resolution, so two runs within the same second get the same
			// path.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String picname = "qrcode_" + sdf.format(new Date()) + ".jpg";
			
			strDir = MyUtil.getMonthPath(mContext, 
					myglobal.user.getUserIdx(), 
					1, 
					0);
			// Set on the UI thread before the file exists; doInBackground writes to this path.
			m_strShareImg = strDir + picname;
			
			try {
				 // Drawing happens here because views must be drawn on the UI thread. If the panel
				 // has zero width or height, createBitmap throws, the exception is only printed
				 // and bitmap stays null.
				 bitmap = Bitmap.createBitmap(liQrcode.getWidth(), liQrcode.getHeight(), Bitmap.Config.ARGB_8888);
			     canvas = new Canvas(bitmap);
			     // Lays the panel out at its current bounds before drawing it into the canvas.
			     liQrcode.layout(liQrcode.getLeft(), liQrcode.getTop(), liQrcode.getRight(), liQrcode.getBottom());
			     liQrcode.draw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// JPEG compression and the file write run off the UI thread.
				Utils.saveBitmap2File(bitmap, m_strShareImg, Bitmap.CompressFormat.JPEG);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideWaitingView();
			// After the write the file is the only copy, so the bitmap memory is released here.
			if (bitmap != null)
				bitmap.recycle();
			bitmap = null;
			// In share mode the snapshot path is now set, so call_share can use it directly.
			if (m_nType == 0) { // shared
				call_share(m_nShareType);
			} else if (m_nType == 1) {
				try {
					// The success toast is shown before the media scan broadcast; the failure
					// toast appears only if one of these calls throws.
					shortToast(mContext, getString(R.string.label_save_successfully));
					// 写入公共媒体库
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(m_strShareImg)))); 
				} catch (Exception e) {
					e.printStackTrace();
					shortToast(mContext, getString(R.string.msg_baocun_shibai));
				}
			}
		}
	}
}
