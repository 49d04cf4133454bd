/*
 * An Android screen that edits the signed-in user's profile held in myglobal.user. initData copies
 * each field into a local variable and a row label, and each row opens a sub-editor, a dialog or a
 * picker whose result is written back only into those locals. The grid keeps up to 8 uploaded
 * image names in ImageArr: the plus cell leads through an action sheet, a permission check, then
 * the camera or gallery, a temp file, TaskImgUpload and finally setGridView. Saving runs
 * TaskSetInfo, which posts every local value; on success it copies them into myglobal.user,
 * persists them, and either chains an upload of the cropped photo or finishes. Request codes
 * (301-303, 421, 501, 502 and 0x1-0x3) route every sub-screen's answer through onActivityResult.
 */
package com.elvorio.wsy.wode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ActionSheet2Activity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.dlg.DlgRegion;
import com.elvorio.wsy.items.ActionItem;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.crop.CropImage;
import org.selrivo.crop.ImageUtil;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.widget.DragGridView;

public class WodeInfoEditActivity extends MyBaseActivity2 {
    /**
     * Request code used for both permission requests; onRequestPermissionsResult reacts only to
     * this value.
     */
    private final int REQ_PERMISSION = 10;
    /**
     * Camera output file. In the gallery-with-crop path it is reassigned to the crop destination.
     * createNewSrcFile fills it only while it is null.
     */
    private File mSrcFile = null;
    /**
     * Reset by createNewPictureDestFile to user_photo.jpg under myglobal.temp_path before each
     * camera or gallery use.
     */
    private File mDestFile = null;

    /**
     * Local path of the file last handed to uploadUserPortrait. It is deleted once the server
     * answers with result "1".
     */
    String uploadPath = "";
	/**
	 * Path returned by the crop screen. When it is non-empty, a successful save chains
	 * uploadUserImage with it instead of finishing at once.
	 */
	String userPhoto = "";
    /**
     * Decides how an uploaded file name enters ImageArr: true overwrites slot 0 and false appends.
     * The grid's plus cell sets it to false.
     */
    boolean isUserPhoto = false;
	String nickName = "";
    String senSay = "";
    String userSign = "";
    /**
     * Birthday parts, with nMonth 1-based (1 = January) unlike DatePicker months. All three stay 0
     * when the stored birthday is not positive.
     */
    int nYear = 0;
    int nMonth = 0;
    int nDay = 0;
    /**
     * Stored as the sex dialog's row index: 0 for label_nv, 1 for label_nan.
     */
    int userSex = 0;
    /**
     * Row index from the marry-state dialog: 0, 1 or 2, in the dialog's item order.
     */
    int marryState = 0;
    String comeFrom = "";
    /**
     * Each Idx/Name pair is returned together by WodeSelIndustryActivity. Only the Idx values are
     * posted to the server; the names go into myglobal.user after a successful save.
     */
    String constellationIdx = "";
    String constellationName = "";
    String industryIdx = "";
    String industryName = "";
	/**
	 * Server-side file names of the gallery images, in display order. It is joined with commas
	 * both for the request and for myglobal.user, so a name containing a comma would split on the
	 * next load.
	 */
	private ArrayList<String> ImageArr = new ArrayList<String>();

	TextView tvNickName;
	TextView tvSex;
	TextView tvFrom;
	TextView tvBirthday;
	TextView tvStar;
	TextView tvJobKind;
	TextView tvUserTag;
	TextView tvFriendMust;
	TextView tvMarryState;

	private DragGridView mGridView;
	private GalleryImageGridAdapter mAdapter;

    /**
     * Kept in a field so the delete confirmation's listener reads the tapped position when the
     * user answers, after onItemClick has returned.
     */
    public int selPos = 0;
    /**
     * Request codes for the gallery, camera and crop results. They must differ from 301-303, 421,
     * 501 and 502, which onActivityResult also branches on.
     */
    public static final int REQUEST_CODE_GALLERY = 0x1;

    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;

    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
	
	public static final int REQUEST_GET_LOCATION = 0x6;

	/**
	 * Set by requestPermission. It is true only when the storage and camera permissions are both
	 * already held.
	 */
	private boolean m_bPermissionGrant = false;

	// Message types: 40 = user info saved, 41 = profile image uploaded, 302 = gallery image uploaded
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message carries its kind, a transport state and the raw reply text in its data
			// bundle; nothing is done once mContext is gone.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if (mContext == null)
				return;

			// state: 0 = valid JSON content, 1 = network error, 2 = unreadable content
			JSONObject jsContentObj = null;
			// Any state other than 1 is first forced to 2, so only a reply that parses to a JSON
			// object reaches 0. For example, content "abc" throws in parseObject, the exception is
			// swallowed, and state stays 2.
			if (state != 1) {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null)
						state = 0;
					else
						state = 2;
				} catch (Exception e) {
				}
			}

			switch (type) {
				// On the success path the waiting view and thread flag are left as they are,
				// because an image upload may follow and keep the wait going.
				case 40:
					if (state == 1) {
						setThread_flag(false);
						hideWaitingView();
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						setThread_flag(false);
						hideWaitingView();
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						// When processErrorResult returns true it has handled the result code
						// itself, and nothing more happens here.
						if (!MyUtil.processErrorResult(mContext, result, message)) {
							if (result != null && result.equals("1")) {
								myglobal.user.setUserName(nickName);
								myglobal.user.setUserSign(userSign);
								myglobal.user.setSendSay(senSay);
								myglobal.user.setUserSex(userSex);
								myglobal.user.setMarryState(marryState);
								myglobal.user.setComefrom(comeFrom);
								myglobal.user.setConstellationIdx(constellationIdx);
								myglobal.user.setConstellationName(constellationName);
								myglobal.user.setIndustryIdx(industryIdx);
								myglobal.user.setIndustryName(industryName);
								// The birthday is rebuilt as text and parsed back into the stored
								// time value. For example, 1990, 3 and 7 give "1990-03-07".
								myglobal.user.setUserBirthday(MyUtil.getTimeFromString(String.format("%4d-%02d-%02d", nYear, nMonth, nDay)));
								// Joins the names without a trailing comma, so ["a.jpg","b.jpg"]
								// becomes "a.jpg,b.jpg" and an empty list gives "".
								String strImages = "";
								for (int i = 0; i < ImageArr.size(); i++) {
									if (i > 0)
										strImages += ",";
									strImages += ImageArr.get(i);
								}
								myglobal.user.setUserImages(strImages);
								MyUtil.saveUserInfo(WodeInfoEditActivity.this);

								// A cropped photo is uploaded only after the text fields are
								// saved; its reply arrives as type 41.
								if (userPhoto.length() > 0) {
									uploadUserImage(userPhoto);
								} else {
									Toast.makeText(mContext, getString(R.string.msg_xiugai_chenggong), Toast.LENGTH_SHORT).show();
									finish();
								}
							} else {
								setThread_flag(false);
								hideWaitingView();
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;

				case 41:
					// Every reply of this type ends the wait first, whatever its state.
					setThread_flag(false);
					hideWaitingView();
					if (state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						Toast.makeText(mContext, R.string.error_msg_upload, Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						if (!MyUtil.processErrorResult(mContext, result, message)) {
							if (result != null && result.equals("1")) {
								MyUtil.DeleteFile(userPhoto);
								// The filePath value is read, but the code takes no further action
								// based on it.
								jsContentObj.getString("filePath");
								Toast.makeText(mContext, getString(R.string.msg_xiugai_chenggong), Toast.LENGTH_SHORT).show();
								setResult(RESULT_OK);

								// The normal and large portrait URLs are both evicted from the
								// memory and disk caches, so image views fetch the new portrait
								// rather than the cached one.
								String pic_url = MyHttpConnection.getPortraitURL(myglobal.user.getUserIdx(), 0, true,
										(int) getResources().getDimension(R.dimen.potraitSize),
										(int) getResources().getDimension(R.dimen.potraitSize));
								// The URL passed here must be built with the same arguments the
								// image views use, or the eviction misses the cached entry.
								MemoryCacheUtil.removeFromCache(pic_url, imageLoader.getMemoryCache());
								DiscCacheUtil.removeFromCache(pic_url, imageLoader.getDiscCache());
								pic_url = MyHttpConnection.getLargePortraitURL(myglobal.user.getUserIdx(), 0, true,
										(int) getResources().getDimension(R.dimen.potraitSize),
										(int) getResources().getDimension(R.dimen.potraitSize));
								MemoryCacheUtil.removeFromCache(pic_url, imageLoader.getMemoryCache());
								DiscCacheUtil.removeFromCache(pic_url, imageLoader.getDiscCache());
								finish();
							} else {
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;

				case 302:
					setThread_flag(false);
					hideWaitingView();
					if (state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						Toast.makeText(mContext, R.string.error_msg_upload, Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						if (!MyUtil.processErrorResult(mContext, result, message)) {
							if (result != null && result.equals("1")) {
								// The local copy is removed only after the server confirms the
								// upload, so a failed upload leaves the file in place.
								MyUtil.DeleteFile(uploadPath);
								// The server's fileName, not the local path, is what ImageArr
								// stores and what the grid later turns into thumbnail URLs.
								String filePath = jsContentObj.getString("fileName");
								if (isUserPhoto) {
									ImageArr.set(0, filePath);
								} else {
									ImageArr.add(filePath);
								}
								// The grid is rebuilt so that its height and its plus cell follow
								// the new count.
								setGridView();
							} else {
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;

				default:
					break;
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_info_edit);

        // initView must run first, because initData writes into the text views and the grid that
        // initView looks up.
        initView();
        initData();
    }

    void initView() {
		// The header's left slot acts as a back button and its right slot, loOption, triggers the
		// save. Both are switched from icons to text labels, and the title is hidden.
		this.findViewById(R.id.btnBack).setOnClickListener(this);
		this.findViewById(R.id.loOption).setOnClickListener(this);
		this.findViewById(R.id.ivIconLeft).setVisibility(View.GONE);
		this.findViewById(R.id.tvLeft).setVisibility(View.VISIBLE);
		((TextView) this.findViewById(R.id.tvLeft)).setText(R.string.label_quxiao);
		this.findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		this.findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		this.findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView) this.findViewById(R.id.tvRight)).setText(R.string.label_baocun);
		((TextView) this.findViewById(R.id.tvTitle)).setVisibility(View.INVISIBLE);

        tvNickName = (TextView) this.findViewById(R.id.tvNickName);
        tvSex = (TextView) this.findViewById(R.id.tvSex);
        tvFrom = (TextView) this.findViewById(R.id.tvFrom);
        tvBirthday = (TextView) this.findViewById(R.id.tvBirthday);
        tvStar = (TextView) this.findViewById(R.id.tvStar);
        tvJobKind = (TextView) this.findViewById(R.id.tvJobKind);
        tvUserTag = (TextView) this.findViewById(R.id.tvUserTag);
        tvFriendMust = (TextView) this.findViewById(R.id.tvFriendMust);
        tvMarryState = (TextView) this.findViewById(R.id.tvMarryState);

		this.findViewById(R.id.llNickName).setOnClickListener(this);
		this.findViewById(R.id.llSex).setOnClickListener(this);
		this.findViewById(R.id.llBirthday).setOnClickListener(this);
		this.findViewById(R.id.llFrom).setOnClickListener(this);
		this.findViewById(R.id.llStar).setOnClickListener(this);
		this.findViewById(R.id.llJobKind).setOnClickListener(this);
		this.findViewById(R.id.llUserTag).setOnClickListener(this);
		this.findViewById(R.id.llFriendMust).setOnClickListener(this);
		this.findViewById(R.id.llMarryState).setOnClickListener(this);

        mGridView = (DragGridView) findViewById(R.id.gdGallery);

		// The progress overlay is brought to the front so that, once shown, it covers the form.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
    }

    void initData() {
		// split keeps empty pieces, so they are filtered out. For example, "a,,b" yields [a, b],
		// and "" yields an empty list.
		String ImageList[] = myglobal.user.getUserImages().split(",");
		ImageArr.clear();
		for (int i = 0; i < ImageList.length; i++) {
			if (!ImageList[i].equals("")) {
				ImageArr.add(ImageList[i]);
			}
		}
		setGridView();

        nickName = myglobal.user.getUserName();
        senSay = myglobal.user.getSendSay();
        userSign = myglobal.user.getUserSign();

        // A birthday of 0 or less counts as unset. The date fields then stay 0, and setDate opens
        // the picker at today's date.
        if (myglobal.user.getUserBirthday() > 0) {
            nYear = MyUtil.getDateY(myglobal.user.getUserBirthday());
            nMonth = MyUtil.getDateM(myglobal.user.getUserBirthday());
            nDay = MyUtil.getDateD(myglobal.user.getUserBirthday());
        }

        userSex = myglobal.user.getUserSex();
        marryState = myglobal.user.getMarryState();

        comeFrom = myglobal.user.getComefrom();
        constellationIdx = myglobal.user.getConstellationIdx();
        constellationName = myglobal.user.getConstellationName();
        industryIdx = myglobal.user.getIndustryIdx();
        industryName = myglobal.user.getIndustryName();

        tvNickName.setText(myglobal.user.getUserName());
        // Sex and marry state are stored as numbers and turned into labels by UtilsMe.
        tvSex.setText(UtilsMe.getSex(mContext, myglobal.user.getUserSex()));
        tvFrom.setText(myglobal.user.getComefrom());
        if (myglobal.user.getUserBirthday() > 0)
            tvBirthday.setText(MyUtil.getDateYMD(myglobal.user.getUserBirthday()));
        else
            tvBirthday.setText("");
        tvStar.setText(myglobal.user.getConstellationName());
        tvJobKind.setText(myglobal.user.getIndustryName());
        tvUserTag.setText(myglobal.user.getUserSign());
        tvFriendMust.setText(myglobal.user.getSendSay());
        tvMarryState.setText(UtilsMe.getMarryState(mContext, myglobal.user.getMarryState()));
    }

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    public void onClick(View v) {
		Intent it;
        switch (v.getId()) {
			case R.id.llNickName:
				it = new Intent(this, WodeEditTextActivity.class);
				it.putExtra("edit_type", 301);
				it.putExtra("edit_cont", nickName);
				startActivityForResult(it, 301);
				break;

			case R.id.llUserTag:
				it = new Intent(this, WodeEditTextActivity.class);
				it.putExtra("edit_type", 303);
				it.putExtra("edit_cont", userSign);
				startActivityForResult(it, 303);
				break;

			case R.id.llSex:
				setSex();
				break;

			case R.id.llBirthday:
				setDate(0);
				break;

			case R.id.llFrom:
				setAreaInfo();
				break;

			case R.id.llStar:
				setIndustry(502);
				break;

			case R.id.llJobKind:
				setIndustry(501);
				break;

			case R.id.llFriendMust:
				it = new Intent(this, WodeEditTextActivity.class);
				it.putExtra("edit_type", 302);
				it.putExtra("edit_cont", senSay);
				startActivityForResult(it, 302);
				break;

			case R.id.llMarryState:
				setMarryState();
				break;

			case R.id.btnBack:
				// Leaves without posting anything. Edits live only in the local fields, because
				// myglobal.user is updated only after a successful save.
				finish();
				break;
			
			case R.id.loOption:
				submitData();
				break;

			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Canceled results are ignored, and super.onActivityResult is reached only for RESULT_OK.
		if (resultCode == RESULT_OK) {
			if (requestCode == 301) {
                if (data == null) {
                    return;
                }
                nickName = data.getStringExtra("edit_res");
                tvNickName.setText(nickName);
            } else if (requestCode == 302) {
                if (data == null) {
                    return;
                }
                senSay = data.getStringExtra("edit_res");
                tvFriendMust.setText(senSay);
            } else if (requestCode == 303) {
                if (data == null) {
                    return;
                }
                userSign = data.getStringExtra("edit_res");
                tvUserTag.setText(userSign);
            }  else if (requestCode == 501) {
                if (data == null) {
                    return;
                }
                industryIdx = data.getStringExtra("selected_idx");
                industryName = data.getStringExtra("selected_name");
                tvJobKind.setText(industryName);

            } else if (requestCode == 502) {
                if (data == null) {
                    return;
                }
                constellationIdx = data.getStringExtra("selected_idx");
                constellationName = data.getStringExtra("selected_name");
                tvStar.setText(constellationName);

            } else if (requestCode == 421) {
                // 421 is the action sheet: 1000 and 1001 are the ActionItem ids set in
                // getPhotoFromCameraOrAlbum.
                int selected =  data.getIntExtra("selected", 0);
                if (selected == 1000) {
                    requestPermission();
                    // If a permission request was just raised, this returns, and
                    // onRequestPermissionsResult later calls takePicture once both permissions are
                    // held.
                    if (!m_bPermissionGrant)
                        return;
                    takePicture();
                } else if (selected == 1001) {
                    openGallery();
                }
            } else if (requestCode == REQUEST_CODE_GALLERY) {
                try {
                    createNewPictureDestFile();
                    // The picked content URI is copied into mDestFile, so the rest of the flow
                    // works with a plain file path.
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(mDestFile);
                    ImageUtil.copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();

					// When isUserPhoto is false, the copied file is uploaded at once as a gallery
					// image. When it is true, the content is copied again into a second file, and
					// the crop screen reads user_photo.jpg and writes user_photo_croped.jpg.
					if (!isUserPhoto) {
						setThread_flag(true);
						uploadPath = mDestFile.getPath();
						uploadUserPortrait(uploadPath);
					} else {
						String temp_path = myglobal.temp_path;
						mSrcFile = new File(temp_path, "user_photo_croped.jpg");
						createNewPictureDestFile();
						inputStream = getContentResolver().openInputStream(data.getData());
						fileOutputStream = new FileOutputStream(mSrcFile);
						ImageUtil.copyStream(inputStream, fileOutputStream);
						fileOutputStream.close();
						inputStream.close();
						uploadPath = mDestFile.getPath();
						startCropImage(mDestFile.getPath(), mSrcFile.getPath());
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
                try {
                    // The camera has already written to the EXTRA_OUTPUT target set in
                    // takePicture, which is mSrcFile on external storage.
                    createNewPictureDestFile();
					if (!isUserPhoto) {
						setThread_flag(true);
						uploadPath = mSrcFile.getPath();
						uploadUserPortrait(uploadPath);
					} else {
						uploadPath = mSrcFile.getPath();
						startCropImage(mSrcFile.getPath(), mDestFile.getPath());
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
                // The crop screen answers with the written path under "image-path"; with no path,
                // the result is dropped.
                String path = data.getStringExtra("image-path");
                if (path == null) {
                    return;
                }
				userPhoto = path;
				setThread_flag(true);
				// This uploads uploadPath, which was set before cropping, as a gallery image. The
				// cropped path kept in userPhoto waits for the save.
				uploadUserPortrait(uploadPath);
            }
            
            super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * One picker screen serves both lists: sel_type 501 is industry and 502 is constellation. The
	 * request code equals the type, so onActivityResult knows which pair to fill.
	 */
	private void setIndustry(int type) {
		Intent it = new Intent(this, WodeSelIndustryActivity.class);
		it.putExtra("sel_type", type);
		if (type == 501) {
			it.putExtra("cur_idx", industryIdx);
		} else if (type == 502) {
			it.putExtra("cur_idx", constellationIdx);
		}
		startActivityForResult(it, type);
	}

	@SuppressLint("NewApi")
	private void setDate(int type) {
		// Only type 0 (birthday) is handled; any other type shows nothing.
		if (type == 0) {
			if (nYear <= 0) {
				setToday(type);
			} else {
				// DatePicker months are 0-based, so a stored nMonth of 3 opens the picker at month
				// 2; onDateSet adds the 1 back.
				MyDatePicker dialogFragment = new MyDatePicker(type, nYear, nMonth-1, nDay);
				dialogFragment.show(getFragmentManager(), "date_picker");
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void setToday(int type) {
		// Used when no birthday is set, so the picker starts at today's date.
		final Calendar c = Calendar.getInstance();
		int startYear = c.get(Calendar.YEAR);
		int startMonth = c.get(Calendar.MONTH);
		int startDay = c.get(Calendar.DAY_OF_MONTH);
		
		MyDatePicker dialogFragment = new MyDatePicker(type, startYear, startMonth, startDay);
		
		dialogFragment.show(getFragmentManager(), "date_picker");
	}
	
	
	private void setSex() {
		final String items[] = new String[] { getString(R.string.label_nv), getString(R.string.label_nan)};
		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
		ab.setTitle(R.string.label_xingbie);
		ab.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The clicked row index is stored as the sex value directly, so the order of items
				// must match the values UtilsMe.getSex expects.
				userSex = whichButton;
				if (userSex == 1) {
					tvSex.setText(getString(R.string.label_nan));
				} else {
					tvSex.setText(getString(R.string.label_nv));
				}
			}
		});
		ab.show();
	}

	private void setMarryState() {
		final String items[] = new String[] { getString(R.string.label_baomi), getString(R.string.label_danshen),  getString(R.string.label_yihun)};
		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
		ab.setTitle(getString(R.string.label_qinggan_zhuangtai));
		ab.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The row index becomes marryState directly: 0 is label_baomi, 1 is label_danshen
				// and 2 is label_yihun.
				marryState = whichButton;
				if (marryState == 1) {
					tvMarryState.setText(getString(R.string.label_danshen));
				} else if (marryState == 2) {
					tvMarryState.setText(getString(R.string.label_yihun));
				} else {
					tvMarryState.setText(getString(R.string.label_baomi));
				}
			}
		});
		ab.show();
	}

	private void setAreaInfo() {
		final DlgRegion dlg = new DlgRegion(this, R.style.DialogSlideAnim);
		Window window = dlg.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Anchors the region dialog to the bottom of the screen and clears only the
		// FLAG_DIM_BEHIND bit, so the form behind it is not dimmed.
		wlp.gravity = Gravity.BOTTOM;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
		dlg.show();
		// The listener is attached after show(); it still runs, because dismissal happens later on
		// user action.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dlg.isOK) {
					// Joins the three names with spaces, for example "Province City District". The
					// text is stored only when the dialog reports isOK.
					comeFrom = String.format("%s %s %s", dlg.mProvinceName, dlg.mCityName, dlg.mDistrictName);
					tvFrom.setText(comeFrom);
				}
			}
		});
	}

	private void setGridView() {
		// Four columns with five 1dp gaps. For example, at a width of 1080px and 3px per dp: (1080
		// - 15) / 4 = 266.25, which truncates to 266.
		int CELL_SIZE = (int)((MyUtil.getScreenWidth(this) - MyUtil.convertDipToPixels(this, 1) * 5) / 4.0f);
		// A new adapter is made on every call, so each change to ImageArr is followed by
		// setGridView to redraw.
		mAdapter = new GalleryImageGridAdapter(this, CELL_SIZE);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            // Position equal to ImageArr.size() is the trailing plus cell. With 8 or more
	            // images getCount returns 8, so every shown cell is an image and adding is no
	            // longer offered.
	            if (position == ImageArr.size()) {
	                isUserPhoto = false;
	                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	                // Hides the soft keyboard before leaving for the action sheet.
	                imm.hideSoftInputFromWindow(mGridView.getWindowToken(), 0);
	                getPhotoFromCameraOrAlbum();
	            } else {
	            	selPos = position;
					MyUtil.showQuestionView(mContext, getString(R.string.msg_nin_queding_shanchuma), null, getString(R.string.label_shi), getString(R.string.label_fou),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The delete is applied only to the local list; it reaches the
									// server with the next save.
									ImageArr.remove(selPos);
									setGridView();
								}
							}, null);
	            }   
			}
		});

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
		// Rows hold 4 cells, plus the plus cell, capped at 8. For example, 3 images give min(4, 8)
		// = 4, which is 1 row; 4 images give 5, which is 2 rows; 9 images give 8, which is 2 rows.
		params.height = (int) ((CELL_SIZE + MyUtil.convertDipToPixels(this, 1)) * Math.ceil(Math.min(ImageArr.size() + 1, 8) / 4.0f));
		mGridView.setLayoutParams(params);
	}

	public void getPhotoFromCameraOrAlbum() {
        // Opens the action sheet; the chosen ActionItem id returns under "selected" with request
        // code 421.
        Intent it = new Intent(this, ActionSheet2Activity.class);
        ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
        actionList.add(new ActionItem(1000, getString(R.string.label_paizhao), 0));
        actionList.add(new ActionItem(1001, getString(R.string.label_congshouji_xiangce_xuanze), 0));
        it.putParcelableArrayListExtra("actionList", actionList);
        it.putExtra("actionList", actionList);
        startActivityForResult(it, 421);
    }

    public void createNewSrcFile() {
        // Chosen once: the external storage root when it is mounted, otherwise the app's private
        // files directory.
        if (mSrcFile == null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mSrcFile = new File(Environment.getExternalStorageDirectory(), "wsy_temp.jpg");
            } else {
                mSrcFile = new File(getFilesDir(), "wsy_temp.jpg");
            }
        }
    }

    private void requestPermission() {
        try {
            // Checks one permission at a time, storage first and then camera. At most one request
            // is raised per call, and the flag turns true only when both are held.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION);
                m_bPermissionGrant = false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                 ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_PERMISSION);
                m_bPermissionGrant = false;
            } else {
                m_bPermissionGrant = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            m_bPermissionGrant = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode)
        {
            case REQ_PERMISSION:
                // Re-runs requestPermission after each grant, which may raise the camera request
                // next. For example, a storage grant leads to a camera request, and a camera grant
                // then leads to the picture. A denial stops the chain.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    requestPermission();
                    if ( m_bPermissionGrant )
                        takePicture();
                }
                break;
        }
    }

    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            createNewSrcFile();
            String state = Environment.getExternalStorageState();
            Uri mImageCaptureUri;
            // On mounted external storage the camera writes to mSrcFile through a file URI;
            // otherwise it writes through InternalStorageContentProvider's URI.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mImageCaptureUri = Uri.fromFile(mSrcFile);
            } else {
                mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);
            
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {

        }
    }

    private void openGallery() {
        // Any image type can be picked; the result returns the content URI in data.getData().
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }

    public void createNewPictureDestFile() {
		String temp_path = myglobal.temp_path;
        // Fixed file name, so each new pick overwrites the previous temp copy.
        mDestFile = new File(temp_path, "user_photo.jpg");
    }

    private void startCropImage(String srcFile, String destFile) {
        // Asks for a square (1:1), scaled crop from srcFile into destFile; the result comes back
        // as REQUEST_CODE_CROP_IMAGE.
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", srcFile);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("originalEnabled", false);
        intent.putExtra("dest-path", destFile);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

	private void uploadUserPortrait(String path) {
		// Gallery-image upload; its server file name is added to ImageArr in onPostExecute.
		new TaskImgUpload(TaskImgUpload.TYPE_PORTRAIT, path).execute();
	}

	private void uploadUserImage(String path) {
		// Cropped-photo upload, run after a successful save; on success it finishes the activity
		// with RESULT_OK.
		new TaskImgUpload(TaskImgUpload.TYPE_TOUXIANG, path).execute();
	}
	
	private void submitData() {
        // true shows the waiting view for the duration of the save.
        new TaskSetInfo(true).execute();
    }

	/**
	 * Posts one local file as multipart form data. onPreExecute builds the parameters on the UI
	 * thread, doInBackground sends them, and onPostExecute reads the reply and updates the grid or
	 * finishes, depending on m_nType.
	 */
	private class TaskImgUpload extends AsyncTask<Void, Void, Void> {
		public final static int TYPE_TOUXIANG = 1;
		public final static int TYPE_PORTRAIT = 2;
		/**
		 * Text form fields and file fields; each file field's value is a local path that is read
		 * when the body is written.
		 */
		List<NameValuePair> m_paramList = null;
		List<NameValuePair> m_paramImgList = null;
		String m_strRep = "";
		boolean m_bIsFailProc = false;
		String m_strFilePath = "";
		int m_nType;
		
		public TaskImgUpload(int nType, String strFilePath) {
			m_nType = nType;
			m_strFilePath = strFilePath;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitingView();

			m_paramList = new ArrayList<NameValuePair>();
			m_paramImgList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			// Every upload sends type "0", whichever endpoint is used.
			m_paramList.add(new BasicNameValuePair("type", "0"));

			m_paramImgList.add(new BasicNameValuePair("file", m_strFilePath));
			m_bIsFailProc = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// m_nType selects the endpoint; a value other than the two constants sends nothing
				// and leaves m_strRep as "".
				if (m_nType == TYPE_PORTRAIT) {
					m_strRep = postHttpImg("http://api.example:80/YAChatManage/clientAPI/uploadUserPortrait", m_paramList, m_paramImgList, 0);
				} else if (m_nType == TYPE_TOUXIANG) {
					m_strRep = postHttpImg("http://api.example:80/YAChatManage/clientAPI/uploadUserImage", m_paramList, m_paramImgList, 0);
				}
			} catch (Exception e) {
				m_bIsFailProc = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideWaitingView();
			// m_bIsFailProc is set only when doInBackground throws. Failures inside postHttpImg
			// return "" and are handled below as an unreadable reply.
			if (m_bIsFailProc) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					// An empty or non-JSON reply, or a reply without "result", fails inside this
					// try block and ends in the server-error toast.
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						if (m_nType == TYPE_PORTRAIT) {
							// Same handling as message type 302: delete the local file, then store
							// the server's fileName by replacing slot 0 or appending.
							MyUtil.DeleteFile(uploadPath);
							String filePath = jsonParam.getString("fileName");
			                if (isUserPhoto) {
								ImageArr.set(0, filePath);
			                } else {
								ImageArr.add(filePath);
			                }
							setGridView();
						} else if (m_nType == TYPE_TOUXIANG) {
							MyUtil.DeleteFile(userPhoto);
							jsonParam.getString("filePath");
					        // The cached avatar URL is evicted from both caches so the new photo
					        // shows the next time it is loaded.
					        String pic_url = UtilsMe.getUserImg(myglobal.user.getUserIdx(), false);
							MemoryCacheUtil.removeFromCache(pic_url,imageLoader.getMemoryCache());
							DiscCacheUtil.removeFromCache(pic_url, imageLoader.getDiscCache());

							setResult(RESULT_OK);
							finish();
						}
					} else if (jsonParam.getString("result").equals("-4")) {
						shortToast(mContext, getResources().getString(R.string.error_msg_upload));
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						// Any result code other than 1, -4 or -1 is handed to Utils.logout.
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}

		/**
		 * Builds one multipart POST with a User-Agent header. Each text pair becomes a UTF-8
		 * StringBody and each file pair a FileBody opened from its path. Returns the reply body as
		 * UTF-8 text, or "" when there is no response or any step throws.
		 */
		public String postHttpImg(String targetURL, List<NameValuePair> paramList,
				List<NameValuePair> paramImgList, int selFileIndex) throws Exception {
			String result = "";

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "weisanyun");

				HttpPost httpPost = new HttpPost(targetURL);

				// selFileIndex is passed through to the progress listener.
				ProgressBarListener progressListener = new ProgressBarListener(selFileIndex);
				MultipartEntityWithProgressBar multipartEntityWithProgress = new MultipartEntityWithProgressBar(
						HttpMultipartMode.BROWSER_COMPATIBLE, progressListener, httpPost);

				for (int i = 0; i < paramList.size(); i++) {
					NameValuePair nameValuePair = paramList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName("utf-8")));
				}
				for (int i = 0; i < paramImgList.size(); i++) {
					NameValuePair nameValuePair = paramImgList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new FileBody(new File(nameValuePair.getValue())));
				}

				httpPost.setEntity(multipartEntityWithProgress);
				HttpResponse response = httpClient.execute(httpPost, localContext);
				if (response != null) {
					result = Utils.convertStreamToString(response.getEntity().getContent(), "utf-8");
				}
			} catch (Exception e) {

			}

			return result;
		}

		/**
		 * A MultipartEntity whose writeTo wraps the output in a counter, so each byte of the
		 * request body is reported to the listener as it is sent.
		 */
		public class MultipartEntityWithProgressBar extends MultipartEntity {
			private final ProgressBarListener listener;

			public MultipartEntityWithProgressBar(final HttpMultipartMode mode,
					final ProgressBarListener listener, HttpPost httpPost) {
				super(mode);
				this.listener = listener;
			}

			@Override
			public void writeTo(final OutputStream outstream) throws IOException {
				super.writeTo(new CountingOutputStream(outstream, this.listener));
			}

			public class CountingOutputStream extends FilterOutputStream {

				private final ProgressBarListener listener;
				private long transferred;

				public CountingOutputStream(final OutputStream out, final ProgressBarListener listener) {
					super(out);
					this.listener = listener;
					this.transferred = 0;
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					this.transferred += len;
					this.listener.updateTransferred(this.transferred);
					if (isCancelled()) {
						
					}
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					this.transferred++;
					this.listener.updateTransferred(this.transferred);
					if (isCancelled()) {
						
					}
				}

			}
		}

		public class ProgressBarListener {
			public ProgressBarListener(int selFileIndex) {
				
			}

			/**
			 * Each count update calls publishProgress with no values.
			 */
			public void updateTransferred(long transferedBytes) {
				publishProgress();
			}
		}
	}
	
    /**
     * Saves all edited profile fields in one POST. onPreExecute snapshots the local fields into
     * form pairs, doInBackground sends them, and onPostExecute copies the fields into
     * myglobal.user only when the result is "1".
     */
    private class TaskSetInfo extends AsyncTask<Void, Void, Void> {
        List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        String m_strRep = "";
        /**
         * When false, the waiting view is neither shown nor hidden by this task.
         */
        boolean m_bShow = true;
        
        public TaskSetInfo(boolean bShow) {
        	m_bShow = bShow;
        }
        
        @Override
        protected void onPreExecute() {
        	if (m_bShow)
        		showWaitingView();
        	
            m_paramList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
            m_paramList.add(new BasicNameValuePair("name", nickName));
            // Numeric fields are sent as decimal text; the address is taken unchanged from
            // myglobal.user, since this screen does not edit it.
            m_paramList.add(new BasicNameValuePair("sex", "" + userSex));
            // With no birthday set, all three parts are 0, giving "   0-00-00"; %4d pads the year
            // to four characters with spaces.
            m_paramList.add(new BasicNameValuePair("birthday", String.format("%4d-%02d-%02d", nYear, nMonth, nDay)));
            m_paramList.add(new BasicNameValuePair("address", "" + myglobal.user.getUserAddress()));
            m_paramList.add(new BasicNameValuePair("sign", userSign));
            m_paramList.add(new BasicNameValuePair("sendSay", "" + senSay));
            m_paramList.add(new BasicNameValuePair("marryState", "" + marryState));
            m_paramList.add(new BasicNameValuePair("comefrom", "" + comeFrom));
            m_paramList.add(new BasicNameValuePair("industryIdx", industryIdx));
            m_paramList.add(new BasicNameValuePair("constellIdx", constellationIdx));
            String strImages = "";
            for (int i = 0; i < ImageArr.size(); i++) {
                if (i > 0)
                    strImages += ",";
                strImages += ImageArr.get(i);
            }
            // Sends the same comma-joined list that is stored locally on success, so the order in
            // the grid is the order saved.
            m_paramList.add(new BasicNameValuePair("images", "" + strImages));
            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                m_strRep = Utils.postHttpSSL(mContext, "http://api.example:80/YAChatManage/clientAPI/setUserInfo", m_paramList);
            } catch (Exception e) {
                e.printStackTrace();
                m_bIsFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        	if (m_bShow)
        		hideWaitingView();
            if (m_bIsFailed) {
                shortToast(mContext, getResources().getString(R.string.result_error_network));
                // A network failure finishes the screen, and all unsaved edits are lost.
                finish();
            } else {
                try {
                    JSONObject jsonParam = JSON.parseObject(m_strRep);
                    if (jsonParam.getString("result").equals("1")) {
                        myglobal.user.setUserName(nickName);
                        myglobal.user.setUserSign(userSign);
                        myglobal.user.setSendSay(senSay);
                        myglobal.user.setUserSex(userSex);
                        myglobal.user.setMarryState(marryState);
                        myglobal.user.setComefrom(comeFrom);
                        myglobal.user.setConstellationIdx(constellationIdx);
                        myglobal.user.setConstellationName(constellationName);
                        myglobal.user.setIndustryIdx(industryIdx);
                        myglobal.user.setIndustryName(industryName);
                        myglobal.user.setUserBirthday(MyUtil.getTimeFromString(String.format ("%4d-%02d-%02d", nYear, nMonth, nDay)));
                        String strImages = "";
                        for (int i = 0; i < ImageArr.size(); i++) {
                            if (i > 0)
                                strImages += ",";
                            strImages += ImageArr.get(i);
                        }
                        myglobal.user.setUserImages(strImages);
                        MyUtil.saveUserInfo(WodeInfoEditActivity.this);

						// The waiting view was hidden above; uploadUserImage shows it again for
						// the chained upload.
						if (userPhoto.length() > 0) {
							uploadUserImage(userPhoto);
						} else {
							Toast.makeText(mContext, getString(R.string.msg_xiugai_chenggong), Toast.LENGTH_SHORT).show();
							finish();
						}

                    } else if (jsonParam.getString("result").equals("-1")) {
                        shortToast(mContext, getResources().getString(R.string.result_error_param));
                    } else {
                        Utils.logout(mContext, jsonParam.getString("result"));
                    }
                } catch (Exception e) {
                	// An unreadable reply, or one with no "result", lands here; the screen stays
                	// open.
                	shortToast(mContext, getResources().getString(R.string.result_error_server));
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Backs the image grid with ImageArr directly, adding one plus cell after the images while
	 * fewer than 8 are held. Its reorder and remove methods change ImageArr in place and then
	 * refresh the grid.
	 */
	public class GalleryImageGridAdapter extends BaseAdapter {
	    private LayoutInflater inflater = null;
	    /**
	     * INVALID_POSITION means no cell is marked hidden; hideView and swapView set it, and
	     * showHideView clears it.
	     */
	    private int hidePosition = AdapterView.INVALID_POSITION;
	    Context mContext;
	    int IMAGECELL_SIZE;
	    
	    public GalleryImageGridAdapter(Context context, int imageSize) {
	        mContext = context;
	        IMAGECELL_SIZE = imageSize;
	        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @Override
	    public int getCount() {
	        // For example, 3 images give 4 cells (the last is the plus cell), while 8 or more give
	        // 8 image cells and no plus cell.
	        return ImageArr.size() > 7 ? 8 : ImageArr.size() + 1;
	    }

	    public int getImageCount() {
	        return ImageArr.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        // Valid only for image positions; the plus cell's position has no entry in ImageArr.
	        return ImageArr.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Recycles convertView, with the child views cached in a ViewHolder in the tag, so
	        // views are looked up only when a cell is first inflated.
	        View vi = convertView;
	        ViewHolder holder;
	        if (convertView == null) {
	            vi = inflater.inflate(R.layout.item_img_album, null);
	            holder = new ViewHolder();
	            holder.reFrame = (RelativeLayout) vi.findViewById(R.id.reFrame);
	            holder.ivThumb = (ImageView) vi.findViewById(R.id.ivThumb);

	            vi.setTag(holder);
	        } else {
	            holder = (ViewHolder) vi.getTag();
	        }
	        
	        // The thumbnail is cleared first so a recycled cell does not show its previous image
	        // while the loader fetches the new one.
	        holder.ivThumb.setImageBitmap(null);
	        if (position < ImageArr.size()) {
	        	// The stored file name becomes a banner URL for the current user, which
	        	// UtilsMe.getImgCrop then adjusts with 200 before loading.
	        	showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getUserBannerURL(myglobal.user.getUserIdx(), ImageArr.get(position)), 200), holder.ivThumb, optionsBanner, 0);
	        } else {
	            holder.ivThumb.setImageResource(R.drawable.w_img_plus);
	        }
	        
	        // Each cell's frame is forced to a CELL_SIZE square, so the rows match the height that
	        // setGridView computed.
	        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.reFrame.getLayoutParams();
	        params.width = IMAGECELL_SIZE;
	        params.height = IMAGECELL_SIZE;
	        holder.reFrame.setLayoutParams(params);
	        return vi;
	    }
	    
	    public void hideView(int pos) {
	        hidePosition = pos;
	        notifyDataSetChanged();
	    }

	    public void showHideView() {
	        hidePosition = AdapterView.INVALID_POSITION;
	        notifyDataSetChanged();
	    }

	    public void removeView1(int pos) {
	        // Removes the entry from the list the activity also posts on save, then refreshes the
	        // grid.
	        ImageArr.remove(pos);
	        notifyDataSetChanged();
	    }

	    public void swapView(int draggedPos, int destPos) {
	        // Moves one entry to destPos. For [A,B,C,D,E] with 1 and 3: adding B at 4 gives
	        // [A,B,C,D,B,E], and removing index 1 leaves [A,C,D,B,E]. With 3 and 1: adding D at 1
	        // gives [A,D,B,C,D,E], and removing index 4 leaves [A,D,B,C,E]. Equal positions change
	        // nothing.
	        if (draggedPos < destPos) {
				ImageArr.add(destPos + 1, getItem(draggedPos).toString());
				ImageArr.remove(draggedPos);
	        } else if (draggedPos > destPos) {
				ImageArr.add(destPos, getItem(draggedPos).toString());
				ImageArr.remove(draggedPos + 1);
	        }
	        hidePosition = destPos;
	        notifyDataSetChanged();
	    }

	}

	/**
	 * Holds a cell's frame and thumbnail so getView finds them without repeated findViewById
	 * calls.
	 */
	class ViewHolder {
	    RelativeLayout reFrame;
	    ImageView ivThumb;
	}
	
	/**
	 * Date dialog that receives its type and start date through the constructor; onDateSet writes
	 * the chosen date back into the activity's birthday fields.
	 */
	@SuppressLint({ "NewApi", "ValidFragment" })
	public class MyDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		private int type = 0;
		private int year;
		private int month;
		private int day;

		@SuppressLint("ValidFragment")
		public MyDatePicker(int nType, int nYear, int nMonth, int mDay) {
			type = nType;
			year = nYear;
			month = nMonth;
			day = mDay;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Month here is 0-based, as DatePickerDialog expects; callers pass nMonth - 1 or the
			// Calendar month.
			DatePickerDialog dialog = new DatePickerDialog(WodeInfoEditActivity.this, AlertDialog.THEME_HOLO_LIGHT, this, year, month, day);

			return dialog;
		}


		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Only type 0 (birthday) is stored. monthOfYear + 1 restores the 1-based month, so
			// picking March (2) stores 3 and shows "yyyy-03-dd".
			if (type == 0) {
				nYear = year;
				nMonth = monthOfYear+1;
				nDay = dayOfMonth;
				String m_strStartDate = String.format ("%4d-%02d-%02d", nYear, nMonth, nDay);
				tvBirthday.setText(m_strStartDate);
			}
		}
	}
}
