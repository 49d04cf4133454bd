/*
 * Shows the detail screen of one group. onCreate reads the group index and type from the launching
 * intent, and TaskGetInfo fetches the group info. setDetailInfo then fills the member grid, name,
 * notice and member count from the returned JSON. Rows start other screens for a result, and
 * onActivityResult routes each request code to a background task (rename, notice, add member,
 * clear chat) or to the icon chain: action sheet, permission check, camera or gallery, crop, then
 * multipart upload. The inner AsyncTask classes read the shared activity fields m_lIdx,
 * m_nGroupType and m_lMakerIdx. Successful writes update the local database, send broadcasts or
 * refetch the info, so the screen follows the server.
 */
package com.elvorio.wsy.qun;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ActionSheet2Activity;
import com.elvorio.wsy.ActionSheetActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.chattingActivity;
import com.elvorio.wsy.chattingLogActivity;
import com.elvorio.wsy.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.input.InputTextActivity;
import com.elvorio.wsy.items.ActionItem;
import com.elvorio.wsy.items.GroupMemberItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.wode.WodeInfoActivity;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.selrivo.BlurImageview;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.crop.CropImage;
import org.selrivo.crop.ImageUtil;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.db.DBUtil;

/**
 * Uses mContext, myglobal, imageLoader, optionsPortrait, optionsBanner, waitingBox,
 * showImageByLoader, shortToast and the waiting-view helpers without declaring them, so they come
 * from MyBaseActivity2. Editing the icon, name and notice is allowed only when the signed-in
 * user's index equals m_lMakerIdx.
 */
public class QunZhiliaoActivity extends MyBaseActivity2 {
	/**
	 * Passed to ActivityCompat.requestPermissions; onRequestPermissionsResult acts only when this
	 * same code comes back.
	 */
	private final int REQ_PERMISSION = 10;
	
	/**
	 * These public codes share one number space with the private REQ_* codes and the literals 421
	 * and 425 in onActivityResult. A new code must differ from 1, 2, 3, 10, 11, 12, 15, 16, 17,
	 * 421 and 425, or two results will be routed to the same branch.
	 */
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
	
	/**
	 * Each REQ_* value tells onActivityResult which launched screen returned, and so which task or
	 * refresh to run.
	 */
	private final int REQ_MINGCHENG = 11;
	private final int REQ_GONGGAO = 12;
	private final int REQ_CHENGYUAN = 15;
	private final int REQ_ADD_MEMEBER = 16;
	private final int REQ_GENGDUO = 17;
	
	/**
	 * Created once by createNewSrcFile and reused for every capture; it is the camera output and
	 * the crop source for camera pictures.
	 */
	private File mSrcFile = null;
	/**
	 * Rebuilt by createNewPictureDestFile before each crop. For gallery picks it is both the copy
	 * target and the crop's source and destination.
	 */
	private File mDestFile = null;
	
	/**
	 * Holds the path returned by the crop screen; TaskTouxiang uploads this file and deletes it
	 * after a successful upload.
	 */
	String m_strUploadPath = "";
	
	/**
	 * Last "info" object from the server. The add-member tap rereads the full "members" list from
	 * here, because arrMember is trimmed and may carry the add marker.
	 */
	private JSONObject jObjInfo = null;
	
	private int m_nChengyuanShu = 1;				// 成员数
	private String m_strQunMingcheng = "";			// 群名称
	private String m_strGonggao = "";				// 群公告
	/**
	 * Replaced as a whole in setDetailInfo, cut to at most nine entries, then possibly extended
	 * with the "-10" marker that stands for the add tile.
	 */
	private ArrayList<String> arrMember = new ArrayList<String>();		// 成员 index 列表
	/**
	 * URL built in setPortrait. It is also the cache key evicted after a new icon is uploaded.
	 */
	private String m_strQunImgUrl = "";
	private long m_lIdx = 0;				// 群idx
	private long m_lMakerIdx = 0;			// makerIdx

	private int m_nGroupType = 0;			// 群类型, 0, 团队群, 1 消息群
	
	/**
	 * When true, the bottom button only closes this screen and returns to the chat already open
	 * beneath it.
	 */
	private boolean m_bFromChatPage = false;			// 表示是否是从聊天界面打开的
	
	/**
	 * Set from the "isMember" field. It decides whether setFeiMemberView trims the screen and
	 * whether the bottom button first sends a join request.
	 */
	private boolean m_bIsMember = true;					// 是成员
	
	/**
	 * Written only by requestPermission and read right after each call to it, so it reflects the
	 * permission state at that moment.
	 */
	private boolean m_bPermissionGrant = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qun_zhiliao);

		// -1 is the default that marks a missing type. Together with an index of 0, it makes the
		// activity finish before any view setup or network request.
		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_bFromChatPage = getIntent().getBooleanExtra("IT_KEY_PAGE_TYPE", false);		// 表示是否是从聊天界面打开的
		
		if (m_lIdx != 0 && m_nGroupType != -1) {
			initView();
			// Passing true shows the spinner during the first load. The scroll view stays hidden
			// until this task's onPostExecute.
			new TaskGetInfo(true).execute();
		} else {
			finish();
		}
	}

	private void initView() {
		// Brought to the front so the spinner overlays the content whenever showWaitingView makes
		// it visible.
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		// Kept hidden until the first response, so empty labels and an empty grid are never shown.
		findViewById(R.id.scrView).setVisibility(View.GONE);
		
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Passes the group index, type and maker index. A REQ_GENGDUO result with return type 1 or
		// 2 closes this screen in onActivityResult.
		findViewById(R.id.loOption).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, QunZhiliaoGengduoActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				it.putExtra("IT_KEY_1", m_lMakerIdx);
				startActivityForResult(it, REQ_GENGDUO);
			}
		});
		
		// When the member screen returns RESULT_OK, onActivityResult refetches the info without a
		// spinner so the grid and count match the server.
		findViewById(R.id.liQunchengyuan).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, QunMemberActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				it.putExtra("IT_KEY_1", m_lMakerIdx);
				startActivityForResult(it, REQ_CHENGYUAN);
			}
		});
		
		// Non-makers get a toast. The maker gets the photo action sheet, whose choice comes back
		// under request code 425.
		findViewById(R.id.liQunTouxiang).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (m_lMakerIdx != myglobal.user.getUserIdx()) {
					shortToast(mContext, getString(R.string.msg_qunzhu_zhineng_fabu_quntouxiang));
				} else {
					getPhotoFromCameraOrAlbum();
				}
			}
		});
		
		findViewById(R.id.liQunliaoXinxi).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chat log screen gets a NewsItem that identifies the group: isGroup 1,
				// targetIdx as the group index, chatType as the group type, and empty text fields.
				NewsItem newsItem = new NewsItem();
				newsItem.isGroup = 1;
				newsItem.userIdx = myglobal.user.getUserIdx();
				newsItem.targetIdx = m_lIdx;
				newsItem.fileType = 0;
				newsItem.name = m_strQunMingcheng;
				newsItem.content = "";
				newsItem.extra = "";
				newsItem.msgDate = "";
				newsItem.chatType = m_nGroupType;
				
				Intent it = new Intent(mContext, chattingLogActivity.class);
				it.putExtra("sel_item", newsItem);
				startActivity(it);
			}
		});
		
		findViewById(R.id.liQunMingcheng).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the maker may rename. The editor opens with page type 1 and the current
				// name prefilled, and the new text returns as "IT_KEY_1" under REQ_MINGCHENG.
				if (m_lMakerIdx != myglobal.user.getUserIdx()) {
					shortToast(mContext, getString(R.string.msg_qunzhu_zhineng_xiugai_qunmingcheng));
				} else {
					Intent it = new Intent(mContext, InputTextActivity.class);
					it.putExtra("IT_KEY_PAGE_TYPE", 1);			// 群名称
					it.putExtra("IT_KEY_1", getString(R.string.label_qunmingcheng));							// 页标题
					it.putExtra("IT_KEY_2", getString(R.string.label_qunmingcheng) + ":");		// 修改名称标题
					it.putExtra("IT_KEY_3", m_strQunMingcheng);		
					startActivityForResult(it, REQ_MINGCHENG);
				}
			}
		});
		
		findViewById(R.id.liGonggao).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same gate as renaming. Page type 3 selects the notice editor, and the edited
				// text returns as "IT_KEY_1" under REQ_GONGGAO.
				if (m_lMakerIdx != myglobal.user.getUserIdx()) {
					shortToast(mContext, getString(R.string.msg_qunzhu_zhineng_fabu_qungonggao));
				} else {
					Intent it = new Intent(mContext, InputTextActivity.class);
					it.putExtra("IT_KEY_PAGE_TYPE", 3);		// 群公告
					it.putExtra("IT_KEY_1", getString(R.string.label_qungonggao));							// 页标题
					it.putExtra("IT_KEY_2", getString(R.string.label_qungonggao) + ":");		// 修改名称标题
					it.putExtra("IT_KEY_3", m_strGonggao);
					startActivityForResult(it, REQ_GONGGAO);
				}
			}
		});
		
		findViewById(R.id.liQunErweima).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The QR screen gets the group type, index and name; no result is expected.
				Intent it = new Intent(mContext, QunQrActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				it.putExtra("IT_KEY_NAME", m_strQunMingcheng);
				startActivity(it);
			}
		});

		findViewById(R.id.liQingkong).setVisibility(View.GONE);
		findViewById(R.id.liQingkong).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Offers a single action with id 1000. The choice returns under code 421, where id
				// 1000 starts TaskQingkongliaotian.
				Intent it = new Intent(mContext, ActionSheetActivity.class);
				ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
				actionList.add(new ActionItem(1000, getString(R.string.label_qingkong_liaotian), 2));
				it.putParcelableArrayListExtra("actionList", actionList);
				it.putExtra("actionList", actionList);
				startActivityForResult(it, 421);
			}
		});
		
		findViewById(R.id.btnFasong).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opened from the chat screen, finishing is enough to return there. Otherwise a
				// non-member first starts a join request for their own index, which is not
				// awaited; then the chat screen opens and this one closes.
				if (m_bFromChatPage) {
					finish();
				} else {
					if (!m_bIsMember) {
						new TaskCaozuo(TaskCaozuo.TYPE_ADD, "" + myglobal.user.getUserIdx()).execute();
					}
					
					NewsItem newsItem = new NewsItem();
					newsItem.isGroup = 1;							// 反正是群
					newsItem.userIdx = myglobal.user.getUserIdx();
					newsItem.targetIdx = m_lIdx;
					newsItem.fileType = 0;
					newsItem.name = m_strQunMingcheng;
					newsItem.content = "";
					newsItem.extra = "";
					newsItem.msgDate = "";
					newsItem.chatType = m_nGroupType;
					
					Intent it = new Intent(mContext, chattingActivity.class);
					it.putExtra("sel_item", newsItem);
					startActivity(it);
					
					finish();
				}
			}
		});

		setBannerView();

		setPortrait();
	}
	
	private void setBannerView() {
		RelativeLayout reBanner = (RelativeLayout) findViewById(R.id.reBanner);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) reBanner.getLayoutParams();
		// The banner height follows screen width at a fixed ratio. For example, 1080 px times
		// 0.4722222 is just under 510, and the int cast gives 509 px.
		param.height = (int) (UtilsMe.getScreenW(mContext) * 0.4722222f);
		reBanner.setLayoutParams(param);
	}

	private void setDetailInfo(JSONObject jObj) {
		// Any exception, such as a missing or malformed field, skips the remaining steps. Fields
		// already set keep their new values and the rest keep their old ones.
		try {
			jObjInfo = jObj;
			
			// Must be set before setImgInfoView, because for group type 1 the maker index decides
			// whether the add tile appears.
			m_lMakerIdx = jObjInfo.getLongValue("makerIdx");
			
			arrMember.clear();
			// The parsed list replaces the old object; clear only empties the previous one.
			arrMember = Utils.getStringArrayFromStr(jObjInfo.getString("members"));
			// Removes from the end so the remaining indices do not shift. With 12 members, indices
			// 11, 10 and 9 are removed, leaving positions 0 to 8.
			if (arrMember.size() > 9) {
				for (int i = arrMember.size() - 1; i > 8; i--) {
					arrMember.remove(i);
				}
			}
			// true lets setImgInfoView append the add marker, so the grid holds at most ten tiles,
			// which is two rows of five.
			setImgInfoView(true);
			
			m_nChengyuanShu = jObjInfo.getIntValue("groupCount");
			m_strQunMingcheng = jObjInfo.getString("groupName");
			m_strGonggao = jObjInfo.getString("news");
			
			setChengyuanshuInfoView();
			setMingchengGonggaoInfoView();
			
			// Any value other than 1, including a missing field read as 0, counts as not a member.
			m_bIsMember = jObjInfo.getIntValue("isMember") == 1 ? true : false;
			if (!m_bIsMember) {
				setFeiMemberView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setChengyuanshuInfoView() {
		TextView tvValue = (TextView)findViewById(R.id.tvChengyuanshu);
		// A count of 5 shows as "5" followed by the R.string.label_ren text.
		tvValue.setText(String.valueOf(m_nChengyuanShu) + getString(R.string.label_ren));
	}
	
	private void setMingchengGonggaoInfoView() {
		TextView tvValue = (TextView)findViewById(R.id.tvQunmingcheng);
		tvValue.setText(m_strQunMingcheng);
		
		tvValue = (TextView)findViewById(R.id.tvGonggao);
		tvValue.setText(m_strGonggao);
	}
	
	/**
	 * Non-members cannot open options or the member list, and cannot change the icon or read the
	 * chat log. The bottom button is relabelled, and in its handler it sends the join request.
	 */
	private void setFeiMemberView() {
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.liQunchengyuan).setOnClickListener(null);
		findViewById(R.id.liQunTouxiang).setVisibility(View.GONE);
		findViewById(R.id.liQunliaoXinxi).setVisibility(View.GONE);

		Button btnValue = (Button)findViewById(R.id.btnFasong);
		btnValue.setText(R.string.label_add_qunliao );
	}
	
	private void setPortrait() {
		// One URL feeds both the small portrait and the blurred banner. After an upload this is
		// called again, once the cache entries are evicted, so both are fetched anew.
		m_strQunImgUrl = UtilsMe.getGroupImg(m_lIdx, m_nGroupType, false);
		showImageByLoader(m_strQunImgUrl, (ImageView)findViewById(R.id.ivPhoto), optionsPortrait, 0);
		
		// loadImage is not bound to a view; the banner is set only in onLoadingComplete. On
		// failure the banner keeps whatever background it had.
		imageLoader.loadImage(m_strQunImgUrl, optionsBanner, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
								
				((ImageView)QunZhiliaoActivity.this.findViewById(R.id.ivBanner)).setBackgroundDrawable(BlurImageview.BlurImages(loadedImage, mContext));
			}
		});
	}
	
	/**************************************************************************** 
	 * 입력: 
	 * 출력: 
	 * 기능:  사진 고르는 페지 열기/캐메라 열기
	 *****************************************************************************/
	public void getPhotoFromCameraOrAlbum() {
		// Action id 1000 means camera and 1001 means gallery; the sheet returns the chosen id as
		// "selected" under request code 425.
		Intent it = new Intent(this, ActionSheet2Activity.class);
		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1000, getString(R.string.label_paizhao), 0));
		actionList.add(new ActionItem(1001, getString(R.string.label_congshouji_xiangce_xuanze), 0));
		
		it.putParcelableArrayListExtra("actionList", actionList);
		it.putExtra("actionList", actionList);
		startActivityForResult(it, 425);
	}
	
	/**************************************************************************** 
	 * 입력: 
	 * 출력: 
	 * 기능:  필요한 사용 퍼미션 요청한다
	 *****************************************************************************/
	private void requestPermission() {
		// Storage is checked first, then camera, and only one permission is requested per round; a
		// result of 0 equals PERMISSION_GRANTED. The flag ends up true only when both are already
		// granted. Example: with both missing, round one asks for storage; after it is granted,
		// onRequestPermissionsResult calls this again, which asks for camera; after that grant,
		// the third call finds both and the camera opens.
		try {
			int nReadGrant = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (nReadGrant != 0) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_PERMISSION);
				m_bPermissionGrant = false;
			} else {
				int nLocationGrant = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
				if (nLocationGrant != 0) {
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQ_PERMISSION);
					m_bPermissionGrant = false;
				} else {
					m_bPermissionGrant = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_bPermissionGrant = false;
		}
	}
	
	/**************************************************************************** 
	 * 입력: 
	 * 출력: 
	 * 기능:  퍼미션 응답
	 *****************************************************************************/
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Each request asks for one permission, so only the first result is checked. A denial ends
		// the chain without a message.
		if (requestCode == REQ_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			requestPermission();
			
			if (m_bPermissionGrant) {
				takePicture();
			}
		}
	}
	
	/**************************************************************************** 
	 * 입력: 
	 * 출력: 
	 * 기능:  캐메라 열기
	 *****************************************************************************/
	private void takePicture() {
		// The capture target is a file on external storage when it is mounted, otherwise the
		// internal content provider's URI. If no app can handle the capture intent, nothing
		// happens.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			createNewSrcFile();
			Uri mImageCaptureUri = null;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mImageCaptureUri = Uri.fromFile(mSrcFile);
			}
			else {
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
		    
		}
	}
	
	/**************************************************************************** 
	 * 입력: 
	 * 출력: 
	 * 기능:  사진첩 열기
	 *****************************************************************************/
	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}
	
	public void createNewSrcFile() {
		// Created once per activity instance with a fixed name, so every capture overwrites the
		// previous picture.
		if (mSrcFile == null) {
			String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		    	mSrcFile = new File(Environment.getExternalStorageDirectory(), "wsy_temp.jpg");
		    }
		    else {
		    	mSrcFile = new File(getFilesDir(), "wsy_temp.jpg");	
		    }
		}
	}
	
	public void createNewPictureDestFile() {
	    // A fixed name under MyGlobal.temp_path, so each pick or capture overwrites the last
	    // cropped icon.
	    String temp_path = MyGlobal.temp_path;
		mDestFile = new File(temp_path, "group_icon.jpg");
	}
	
	/**************************************************************************** 
	 * 입력: 
	 * 출력: 
	 * 기능:  이미지 자르기 화면 열기
	 *****************************************************************************/
	private void startCropImage(String srcFile, String destFile) {
		// Asks for a 1:1 crop. The crop screen returns the written path as "image-path" under
		// REQUEST_CODE_CROP_IMAGE.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcFile);
		intent.putExtra("dest-path", destFile);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("originalEnabled", false);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	
	/**************************************************************************** 
	 * 입력: 
	 * 출력: 
	 * 기능:  이미지 표시하는 함수
	 *****************************************************************************/
	private void setImgInfoView(boolean bAddPlus) {
		// 팀 그룹이거나 그룹 주인이면 추가 버튼 표시
		if (bAddPlus) {
			// Group type 0 always gets the add tile; type 1 gets it only for the maker. The marker
			// is appended after trimming, so the list never exceeds ten entries.
			if (m_nGroupType == 0 || (m_nGroupType == 1 && m_lMakerIdx == myglobal.user.getUserIdx())) {
				arrMember.add("-10");
			}
		}

		// 이미지크기 계산
		int nSpace = 0;
		LinearLayout liImage = (LinearLayout)findViewById(R.id.liChengyuanList);
		
		liImage.removeAllViews();
		// Content width is the screen minus 30 dp, the gap is one fiftieth of that, and five tiles
		// share what is left after four gaps. If 30 dp is 90 px on a 1080 px screen: width 990,
		// gap 19, tile (990 - 76) / 5 = 182, and 5 * 182 + 4 * 19 = 986 fits in 990.
		int m_nContentW = UtilsMe.getScreenW(this) - Utils.convertDipToPixels(this, 30);
		nSpace = (int)(m_nContentW / 50.0f);
		int nImgW = (int) ((m_nContentW - (nSpace * 4)) / 5.0f);
		
		LinearLayout liAddFrame = null;
		
		LayoutInflater mInflater = (LayoutInflater)QunZhiliaoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for (int i = 0; i < arrMember.size(); i++) {
			// Every fifth item starts a new horizontal row; each row after the first gets a top
			// margin equal to the gap.
			if (i % 5 == 0) {
				liAddFrame = new LinearLayout(this);
				liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				liAddFrame.setLayoutParams(params);
				if (i != 0) {
					params.setMargins(0, nSpace, 0 , 0);
				}
				liImage.addView(liAddFrame);
			}
			
			View itemView = mInflater.inflate(R.layout.item_group_member, null);
			liAddFrame.addView(itemView);

			RelativeLayout reFrame = (RelativeLayout)itemView.findViewById(R.id.reFrame);
			ImageView ivImg = (ImageView)itemView.findViewById(R.id.ivImage);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)reFrame.getLayoutParams();
			params.width = nImgW;
			params.height = nImgW;
			// Every tile except the first in its row gets a left margin equal to the gap, giving
			// four gaps per full row.
			if (i % 5 != 0) {
				params.setMargins(nSpace, 0 , 0, 0);
			}
			reFrame.setLayoutParams(params);
			
			// 컨텐츠 표시
			if (arrMember.get(i).equals("-10")) {
				// The "-10" marker shows the plus icon instead of a user picture.
				ivImg.setScaleType(ScaleType.FIT_XY);
				ivImg.setImageResource(R.drawable.icon_chengyuan_plus);
			} else {
				ivImg.setScaleType(ScaleType.FIT_XY);
				ivImg.setImageBitmap(null);
				long lUserIdx = 0;
				try {
					// An entry that is not a number leaves the index at 0, so the image URL is
					// built for index 0.
					lUserIdx = Long.parseLong(arrMember.get(i));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				showImageByLoader(UtilsMe.getUserImg(lUserIdx, false), ivImg, optionsPortrait, 0);
			}
			// The tag stores the tile position as text. The listener parses it back and reads
			// arrMember at click time, so it sees the list as it is then.
			ivImg.setTag(i + "");
			ivImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						int nPos = Integer.parseInt((String) v.getTag());
						if (arrMember.get(nPos).equals("-10")) {
							ArrayList<GroupMemberItem> arrayAlreadyMember = new ArrayList<GroupMemberItem>();
							// 이미 존재하는 성원 리스트 셋트
							ArrayList<String> arrAll = Utils.getStringArrayFromStr(jObjInfo.getString("members"));
							for (int j = 0; j < arrAll.size(); j++) {
								GroupMemberItem gmItem = new GroupMemberItem();
								gmItem.userIdx = Long.parseLong(arrAll.get(j));
								arrayAlreadyMember.add(gmItem);
							}
							Intent it = new Intent(mContext, SelectMemberActivity.class);
							it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
							it.putExtra("IT_KEY_TYPE", SelectMemberActivity.TYPE_ADD_GROUP_MEMBER);
							// 이미가 존재하는 성원 리스트 보내기
							it.putExtra("IT_KEY_ARRAY", arrayAlreadyMember);
							startActivityForResult(it, REQ_ADD_MEMEBER);
						} else {
							long lUserIdx = Long.parseLong(arrMember.get(nPos));
							// Your own tile opens your profile. Other users open the profile
							// screen matching group type 1 or 0; any other type does nothing.
							if (lUserIdx == myglobal.user.getUserIdx()) {
								Intent it = new Intent(mContext, WodeInfoActivity.class);
								startActivity(it);
							} else {
								if (m_nGroupType == 1) {
									Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
									it.putExtra("IT_KEY_IDX", lUserIdx);
									startActivity(it);
								} else if (m_nGroupType == 0) {
									Intent it = new Intent(mContext, TuanduiYonghuZhiliaoActivity.class);
									it.putExtra("IT_KEY_IDX", lUserIdx);
									startActivity(it);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	// LIST에서 리턴값을 가진 인텐트들
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK is handled; cancelled screens change nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_MINGCHENG) {					// 그룹명 변경 확인
				if (data != null) {
					String strValue = data.getStringExtra("IT_KEY_1");
					
					new TaskSetValue(TaskSetValue.TYPE_MINGCHENG, strValue).execute();
				}
			} else if (requestCode == REQ_GONGGAO) {				// 그룹 공지 변경 확인
				if (data != null) {
					String strValue = data.getStringExtra("IT_KEY_1");
					
					new TaskSetValue(TaskSetValue.TYPE_GONGGAO, strValue).execute();
				}
			} else if (requestCode == REQ_CHENGYUAN) {				// 자세히에서의 성원 조작 결과값
				// Refetches without the spinner; the scroll view is already visible.
				new TaskGetInfo(false).execute();
			} else if (requestCode == REQ_ADD_MEMEBER) {				// 성원 추가 결과 값
				// The selected indices arrive as one string and are sent unchanged as the idxList
				// field; a null or empty string sends nothing.
				String selIdxs = data.getStringExtra("IT_KEY_1");
				if (selIdxs != null && !selIdxs.equals("")) {
					new TaskCaozuo(TaskCaozuo.TYPE_ADD, "" + selIdxs).execute();
				}
			} else if (requestCode == 421) {
				int selected = data.getIntExtra("selected", 0);
				
				if (selected == 1000) {					// 대화 청소
					new TaskQingkongliaotian().execute();
				}
			} else if (requestCode == REQ_GENGDUO) {			// 그룹 나가기/지우기 결과
				if (data != null) {
					int nReturnType = data.getIntExtra("IT_KEY_RETURN_RESULT_TYPE", 0);
					// Return types 1 and 2 close this screen; any other value keeps it open.
					if (nReturnType == 1
						|| nReturnType == 2) {
						
						finish();
					}
				}
			}		
			else if (requestCode == 425) {
				int selected = data.getIntExtra("selected", 0);
				
				if (selected == 1000) {					// 카메라에서 촬영하기
					// If a permission dialog is shown, the flag is false here and the camera
					// starts later from onRequestPermissionsResult instead.
					requestPermission();		// 퍼미션 요청
					if (m_bPermissionGrant) {
						takePicture();
					}
				} else if (selected == 1001) {				// 사진첩에서 선택하기
					openGallery();
				}
			} else if (requestCode == REQUEST_CODE_GALLERY) {				// 사진첩열기
				try {
					// The picked image is copied from its content URI into mDestFile, because the
					// crop screen takes a file path; the crop then writes back over the same file.
					createNewPictureDestFile();
					InputStream inputStream = getContentResolver().openInputStream(data.getData());
					FileOutputStream fileOutputStream = new FileOutputStream(mDestFile);
					ImageUtil.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();

					startCropImage(mDestFile.getPath(), mDestFile.getPath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {				// 카메라에서 사진 촬영 후 결과 처리
				try {
					createNewPictureDestFile();
					// The camera wrote into mSrcFile through EXTRA_OUTPUT; the crop reads it and
					// writes the square result to mDestFile.
					startCropImage(mSrcFile.getPath(), mDestFile.getPath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {							// 이미지 자르기 후 결과처리 
				String path = data.getStringExtra("image-path");
				// A missing path means no crop result, so no upload starts.
				if (path == null) {
					return;
				} else {
					m_strUploadPath = path;
					new TaskTouxiang().execute();
				}
			}
		}
	}
	
	@Override
	public void onClick(View arg0) {
	}
	
	
	// 그룹 명칭/공지 변경
	private class TaskSetValue extends AsyncTask<Void, Void, Void> {
		/**
		 * The type picks both the form field (groupName or groupNews) and the endpoint used in
		 * doInBackground.
		 */
		public static final int TYPE_MINGCHENG = 0;		// 그룹 명칭 변경
		public static final int TYPE_GONGGAO = 1;		// 그룹 공지

		/**
		 * Built on the UI thread in onPreExecute and read on the worker thread in doInBackground.
		 */
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		
		int m_nType = 0;
		String m_strContent = "";					// 내용
		
		String m_strRep = "";
		
		public TaskSetValue(int nType, String strContent) {
			m_nType = nType;
			m_strContent = strContent;
		}
		
		@Override
		protected void onPreExecute() {
			showWaitingView();
			
			// Add parameters
			m_paramList = new ArrayList<NameValuePair>();
			// All five tasks here send the user token and install id, read at the moment each task
			// starts.
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupIdx", m_lIdx + ""));		// idx
			m_paramList.add(new BasicNameValuePair("chatType", m_nGroupType + ""));
			if (m_nType == TYPE_MINGCHENG) {
				m_paramList.add(new BasicNameValuePair("groupName", m_strContent));		// content
			} else if (m_nType == TYPE_GONGGAO) {
				m_paramList.add(new BasicNameValuePair("groupNews", m_strContent));		// content
			}
			
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (m_nType == TYPE_MINGCHENG) {
					// Any exception sets the failure flag, so onPostExecute shows the network
					// error instead of parsing the empty reply.
					m_strRep = Utils.postHttpSSL(mContext, "http://chat-server.example:80/YAChatManage/clientAPI/setGroupName", m_paramList);
				} else if (m_nType == TYPE_GONGGAO) {
					m_strRep = Utils.postHttpSSL(mContext, "http://chat-server.example:80/YAChatManage/clientAPI/setGroupNews", m_paramList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				m_bIsFailed = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			hideWaitingView();
			
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					// A result of "1" applies the change. "-2", "-3" and "-4" show messages only
					// for notice edits, and "-1" shows the parameter error. Any other code goes to
					// Utils.logout, and a reply that cannot be parsed shows the server error.
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {						// 성공
						if (m_nType == TYPE_MINGCHENG) {									// 구룹명성변경
							// A rename updates the local group record and broadcasts the new name
							// and index so other screens can refresh, then updates this screen's
							// label.
							DBUtil.updateGroupName(mContext, myglobal.user.getUserIdx(), m_lIdx, m_strContent, m_nGroupType);
							
							Intent it2 = new Intent("com.elvorio.wsy.action.ChangeGroupInfo");
							it2.putExtra("groupName", m_strContent);
							it2.putExtra("groupIdx", m_lIdx);
							it2.putExtra("isGroup", 1);
							mContext.sendBroadcast(it2);

							m_strQunMingcheng = m_strContent;
							setMingchengGonggaoInfoView();
						} else if (m_nType == TYPE_GONGGAO) {
							m_strGonggao = m_strContent;
							setMingchengGonggaoInfoView();
							
							// After a notice change the label updates, and a broadcast carrying a
							// NewsItem for this group and type is sent.
							NewsItem item = new NewsItem();
							item.isGroup = 1;
							item.targetIdx = m_lIdx;
							item.chatType = m_nGroupType;
							Intent it = new Intent("com.elvorio.wsy.action.ReadMoreChatMessage");
							it.putExtra("newsItem", item);
							mContext.sendBroadcast(it);
						}
					} else if (jsonParam.getString("result").equals("-2")) {
						if (m_nType == TYPE_GONGGAO) {									// 구룹공고변경
							shortToast(mContext, getResources().getString(R.string.msg_gaihaoyouqun_bucunzai));
						}
					} else if (jsonParam.getString("result").equals("-3")) {
						if (m_nType == TYPE_GONGGAO) {									// 구룹공고변경
							shortToast(mContext, getResources().getString(R.string.msg_qunzhu_zhineng_fabu_qungonggao));
						}
					} else if (jsonParam.getString("result").equals("-4")) {
						if (m_nType == TYPE_GONGGAO) {									// 구룹공고변경
							shortToast(mContext, getResources().getString(R.string.msg_baocun_shibai));
						}
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
	// 대화 청소
	private class TaskQingkongliaotian extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		
		String m_strRep = "";
		
		public TaskQingkongliaotian() {
		}
		
		@Override
		protected void onPreExecute() {
			showWaitingView();
			
			// Add parameters
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("chatType", m_nGroupType + ""));
			m_paramList.add(new BasicNameValuePair("groupIdx", m_lIdx + ""));

			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The worker thread only stores the reply; every UI and database update waits for
				// onPostExecute.
				m_strRep = Utils.postHttpSSL(mContext, "http://chat-server.example:80/YAChatManage/clientAPI/setGroupChatNoAll", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				
				m_bIsFailed = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			hideWaitingView();
			
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {						// 성공
						shortToast(mContext, getResources().getString(R.string.msg_qingkong_chenggong));
						
						// On success the local messages for this group are cleared and its news
						// entry updated, then a broadcast asks listeners to redraw message counts.
						DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, null, m_nGroupType);
						DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, m_nGroupType, true);
						
						Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
						mContext.sendBroadcast(it);
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**************************************************************************** 
	 * 입력: 
	 * 출력: 
	 * 기능: 성원 추가 및 제거
	 *****************************************************************************/
	private class TaskCaozuo extends AsyncTask<Void, Void, Void> {
		/**
		 * The type only sets delFlag: "0" for add and "1" for delete.
		 */
		public static final int TYPE_ADD = 0;			// 성원 추가
		public static final int TYPE_DELETE = 1;		// 성원 제거
		
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		
		int m_nType = 0;
		String m_strIdx = "";					// idx
		
		String m_strRep = "";
		
		public TaskCaozuo(int nType, String strIdx) {
			m_nType = nType;
			m_strIdx = strIdx;
		}
		
		@Override
		protected void onPreExecute() {
			showWaitingView();
			
			// Add parameters
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupIdx", m_lIdx + ""));
			// Sent unchanged: a single own index for a join, or the string from the member
			// selection screen for additions.
			m_paramList.add(new BasicNameValuePair("idxList", m_strIdx));			// idx list 
			if (m_nType == TYPE_ADD) {
				m_paramList.add(new BasicNameValuePair("delFlag", "0"));
			} else if (m_nType == TYPE_DELETE) {
				m_paramList.add(new BasicNameValuePair("delFlag", "1"));
			}
			
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The endpoint depends on the group type: one for type 0 and another for type 1.
				if (m_nGroupType == 0) {
					m_strRep = Utils.postHttpSSL(mContext, "http://chat-server.example:80/YAChatManage/clientAPI/addDelGroupUser", m_paramList);
				} else if (m_nGroupType == 1) {
					m_strRep = Utils.postHttpSSL(mContext, "http://chat-server.example:80/YAChatManage/clientAPI/addDelMsgGroupUser", m_paramList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				m_bIsFailed = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			hideWaitingView();
			
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {						// 성공
						// After adding, a silent TaskGetInfo refresh rebuilds the grid and member
						// count.
						if (m_nType == TYPE_ADD) {		// 성원추가
							shortToast(mContext, getString(R.string.msg_tianjia_chenggong));
							new TaskGetInfo(false).execute();
						} else if (m_nType == TYPE_DELETE) {
						}
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**************************************************************************** 
	 * 입력: 
	 * 출력: 
	 * 기능: 정보 얻기
	 *****************************************************************************/
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		/**
		 * Controls both showing and hiding the spinner, so the two always match for a given task.
		 */
		boolean m_bShow = true;
		
		String m_strRep = "";
		
		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}
		
		@Override
		protected void onPreExecute() {
			if (m_bShow) {
				showWaitingView();
			}
			
			// Add parameters
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupIdx", m_lIdx + ""));
			m_paramList.add(new BasicNameValuePair("chatType", m_nGroupType + ""));
			
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, "http://chat-server.example:80/YAChatManage/clientAPI/getGroupInfo", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				
				m_bIsFailed = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (m_bShow) {
				hideWaitingView();
			}
			
			// Shown before the result check; on failure the screen finishes right after.
			findViewById(R.id.scrView).setVisibility(View.VISIBLE);
			
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				finish();
			} else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					// Success fills the screen and returns early. A network failure, a "-1" or
					// other code, or an unparsable reply ends with finish(), so this screen closes
					// whenever the info cannot be loaded.
					if (jsonParam.getString("result").equals("1")) {						// 성공
						setDetailInfo(jsonParam.getJSONObject("info"));
						return;
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				finish();
			}
		}
	}
	
	// 그룹 아이콘 업로드
	private class TaskTouxiang extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList = null;
		List<NameValuePair> m_paramImgList = null;
		boolean m_bIsFailProc = false;
		String m_strRep = "";        
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showWaitingView();
			// Add parameters
			m_paramList = new ArrayList<NameValuePair>();
			m_paramImgList = new ArrayList<NameValuePair>();
			
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupIdx", m_lIdx + ""));
			m_paramList.add(new BasicNameValuePair("chatType", m_nGroupType + ""));
			m_paramList.add(new BasicNameValuePair("platformId", "42"));
			// The image list carries a file path under the part name "file"; postHttpImg turns
			// each entry into a FileBody.
			m_paramImgList.add(new BasicNameValuePair("file", m_strUploadPath));

			m_bIsFailProc = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// postHttpImg catches its own exceptions and returns an empty string, so this
				// catch only sees errors outside that method.
				m_strRep = postHttpImg("http://chat-server.example:80/YAChatManage/clientAPI/uploadGroupIcon", m_paramList, m_paramImgList, 0);
			} catch (Exception e) {
				m_bIsFailProc = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			hideWaitingView();
			if (m_bIsFailProc) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {			// 성공
						// After a successful upload the cropped file is deleted and the icon URL
						// is evicted from the memory and disk caches. setPortrait then refetches
						// both the portrait and the banner.
						MyUtil.DeleteFile(m_strUploadPath);
						
						MemoryCacheUtil.removeFromCache(m_strQunImgUrl, QunZhiliaoActivity.this.imageLoader.getMemoryCache());
						DiscCacheUtil.removeFromCache(m_strQunImgUrl, QunZhiliaoActivity.this.imageLoader.getDiscCache());
						
						QunZhiliaoActivity.this.setPortrait();
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Builds a multipart POST: each text pair becomes a UTF-8 StringBody, then each image pair
		 * becomes a FileBody for that path. The response body is read as UTF-8. The result is an
		 * empty string when there is no response or any exception occurs.
		 */
		public String postHttpImg(String targetURL, List<NameValuePair> paramList, List<NameValuePair> paramImgList, int selFileIndex) throws Exception { 
		    String result = ""; 

			try {
				HttpClient httpClient = new DefaultHttpClient();

				HttpContext localContext = new BasicHttpContext();
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "weisanyun");

				HttpPost httpPost = new HttpPost(targetURL);
				ProgressBarListener progressListener = new ProgressBarListener(selFileIndex);

				MultipartEntityWithProgressBar multipartEntityWithProgress = new MultipartEntityWithProgressBar(HttpMultipartMode.BROWSER_COMPATIBLE, progressListener, httpPost);
				int i = 0;
				NameValuePair nameValuePair = null;
				for(i = 0; i < paramList.size(); i++) {
					nameValuePair = paramList.get(i);
					// Text parts are added before the file parts, so the form fields precede the
					// file in the request body.
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName("utf-8")));
				}
				for(i = 0; i < paramImgList.size(); i++) {
					nameValuePair = paramImgList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new FileBody(new File(nameValuePair.getValue())));
				}
				httpPost.setEntity(multipartEntityWithProgress); 
				HttpResponse response = httpClient.execute(httpPost, localContext);
				if(response != null) {							// Get the done status
					result = Utils.convertStreamToString(response.getEntity().getContent(), "utf-8");
				}
			} catch (Exception e) { }
			return result;
		}
		
		/**
		 * Routes the multipart body through a counting stream so each write reports the running
		 * byte total to the listener.
		 */
		public class MultipartEntityWithProgressBar extends MultipartEntity {
			private final ProgressBarListener listener;

			public MultipartEntityWithProgressBar(final HttpMultipartMode mode, final ProgressBarListener listener, HttpPost httpPost) {
				super(mode);
				
				this.listener = listener;
			}

			@Override
			public void writeTo(final OutputStream outstream) throws IOException {
				// The superclass writes the normal multipart body; wrapping the stream is the only
				// change.
				super.writeTo(new CountingOutputStream(outstream, this.listener));
			}

			public class CountingOutputStream extends FilterOutputStream {
				private final ProgressBarListener listener;
				/**
				 * Running count of bytes written through this stream. Writing a 4096-byte chunk
				 * and then 100 bytes reports 4096, then 4196.
				 */
				private long transferred;

				public CountingOutputStream(final OutputStream out, final ProgressBarListener listener) {
					super(out);
					this.listener = listener;
					this.transferred = 0;
				}

				/**
				 * FilterOutputStream.write(byte[]) delegates to this three-argument form, so each
				 * chunk is counted once.
				 */
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					this.transferred += len;
					this.listener.updateTransferred(this.transferred);
					if(isCancelled()) { }
				}

				/**
				 * The single-byte path adds one per call and reports after every byte.
				 */
				public void write(int b) throws IOException {
					out.write(b);
					this.transferred++;
					this.listener.updateTransferred(this.transferred);
					if(isCancelled()) { }
				}
			}
		}

		/**
		 * Does not keep the file index it is given. Each update calls the task's publishProgress
		 * with no values, whatever the byte count.
		 */
		public class ProgressBarListener {
			public ProgressBarListener(int selFileIndex) { }

			public void updateTransferred(long transferedBytes) {
				// Update progress...
				publishProgress();
			}
		}

	}

}
