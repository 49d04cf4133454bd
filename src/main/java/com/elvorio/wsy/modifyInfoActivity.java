/*
 * Lets the user edit their profile name, signature, address and portrait, starting from the values
 * held in myglobal.user. Tapping the portrait opens an action sheet, then the camera or gallery,
 * then a square crop whose output path is kept in uploadPath and previewed. The location picker
 * replaces the address field. Saving posts request type 40, and the handler stores the new values
 * in myglobal.user and preferences. If a portrait was cropped it then starts the photo upload,
 * whose reply is handled as type 41. The base-class thread flag and waiting view block new actions
 * while a request is in flight.
 */
package com.elvorio.wsy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.ActionItem;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.crop.CropImage;
import org.selrivo.crop.ImageUtil;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.imageview.round.RoundedImageView;

public class modifyInfoActivity extends MyBaseActivity {
	/**
	 * Request codes matched in onActivityResult; the action sheet uses the literal 421 instead of
	 * a constant.
	 */
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
	public static final int REQUEST_GET_LOCATION = 6;
	/**
	 * Created once by createNewSrcFile and reused for every camera shot; the camera writes here
	 * when external storage is mounted.
	 */
	private File mSrcFile = null;
	/**
	 * Rebuilt on each gallery or camera result as user_photo.jpg under MyGlobal.temp_path, so each
	 * new pick overwrites the previous one.
	 */
	private File mDestFile = null;
	RoundedImageView iv_photo;
	EditText etName, etSign;
	TextView tvAddress;
	boolean isGotoChat = false;
	/**
	 * Address sent on save: it starts as the user's stored address and is replaced only by a
	 * location-picker result, while tvAddress only displays it.
	 */
	String address = "";
	/**
	 * Stays empty until a crop succeeds; a non-empty value makes a successful profile save go on
	 * to upload the photo.
	 */
	String uploadPath = "";// 头像上传路径

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_modify_info);

		// initView must run first because initData writes into the views it looks up.
		initView();
		initData();
	}

	void initView() {
		// The waiting overlay is brought to front and hidden so showWaitingView can later cover
		// the form.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		((TextView) findViewById(R.id.tvTitle)).setText("修改个人资料");

		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);

		iv_photo = (RoundedImageView) findViewById(R.id.iv_photo);
		iv_photo.setOnClickListener(this);

		findViewById(R.id.ivPosition).setOnClickListener(this);

		etName = (EditText) findViewById(R.id.etName);
		etSign = (EditText) findViewById(R.id.etSign);
		tvAddress = (TextView) findViewById(R.id.tvAddress);

		// Caps the signature at 30 characters by removing the character just before the cursor
		// whenever the text grows past the limit.
		etSign.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private boolean isEdit = true;// 是否在输入
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				// temp keeps the sequence passed here, and its length is checked after the edit
				// completes.
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = etSign.getSelectionStart();
				selectionEnd = etSign.getSelectionEnd();
				// Example: typing a 31st character at the end gives selectionStart 31, so
				// delete(30, 31) removes that character.
				if (temp.length() > 30) {
					Toast.makeText(mContext, "已超过最大字数限制",
							Toast.LENGTH_SHORT).show();
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					// setText runs this watcher again, but the text is now within the limit.
					// setText also moves the cursor, so the saved position is restored afterwards.
					etSign.setText(s);
					etSign.setSelection(tempSelection);
				}
			}
		});
	}

	void initData() {
		etName.setText(myglobal.user.getUserName());
		tvAddress.setText(myglobal.user.getUserAddress());
		etSign.setText(myglobal.user.getUserSign());

		// Initialising from the stored address lets a save without a new location resend the
		// current one.
		address = myglobal.user.getUserAddress();

		// Portrait URL sized from potraitSize; case 41 builds the same URL to evict it from the
		// caches.
		showImageByLoader(
				MyHttpConnection.getPortraitURL(myglobal.user.getUserIdx(), 0,
						true,
						(int) getResources().getDimension(R.dimen.potraitSize),
						(int) getResources().getDimension(R.dimen.potraitSize)),
				iv_photo, optionsPortrait, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_photo:
			// The flag is true while a save or upload is pending, so taps are ignored then.
			if (!getThread_flag()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);
				getPhotoFromCameraOrAlbum();
			}
			break;
		case R.id.ivPosition:
			if (!getThread_flag()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);

				Intent it = new Intent(mContext, LocationActivity.class);
				it.putExtra("call_type", 3);
				startActivityForResult(it, REQUEST_GET_LOCATION);
			}
			break;
		case R.id.btnBack:
			finish();

			break;
		case R.id.loOption:
			if (!getThread_flag()) {
				// Only the name is required; the signature and address may be empty.
				if (MyUtil.isEmpty(etName.getText().toString().trim())) {
					Toast.makeText(mContext, "请输入昵称！", Toast.LENGTH_SHORT)
							.show();
					break;
				}

				// The flag is set before posting, so further taps on save do nothing until the
				// handler clears it.
				setThread_flag(true);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);

				MyHttpConnection con = new MyHttpConnection();

				RequestParams params = new RequestParams();
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId",
						MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("name", etName.getText().toString().trim());
				params.put("sign", etSign.getText().toString().trim());
				params.put("address", address);
				// Type 40 is the value the handler's case 40 matches.
				con.post(mContext, 40, params, handler);

				showWaitingView();
			}
			break;
		default:
			break;
		}
	}

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");

			JSONObject jsContentObj = null;
			String response = msg.getData().getString("content");
			// Replies that arrive when there is no context are dropped.
			if (mContext == null) {
				return;
			}

			// 1: network error, 2: invalid content, 0: parsed successfully
			if (state != 1) {
				// Any state other than 1 starts as content error and becomes 0 only if the reply
				// parses to a non-null JSON object. Example: state 0 with unparseable text throws,
				// and state stays 2.
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);

					if (jsContentObj != null) {
						state = 0;
					} else {
						jsContentObj = null;
						state = 2;
					}
				} catch (Exception e) {

				}
			}

			switch (type) {
			case 40:
				if (state == 1) {
					setThread_flag(false);
					hideWaitingView();

					Toast.makeText(mContext, R.string.error_msg_network,
							Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					setThread_flag(false);
					hideWaitingView();

					Toast.makeText(mContext, R.string.error_msg_content,
							Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					String result, message;
					result = jsContentObj.getString("result");
					message = jsContentObj.getString("msg");
					// When processErrorResult reports it handled the result, this case stops
					// without further handling.
					if (MyUtil.processErrorResult(mContext, result, message)) {
						break;
					}

					// Only a result of "1" counts as success; otherwise the server's msg is shown
					// and the flag is cleared.
					if (result != null && result.equals("1")) {
						myglobal.user.setUserName(etName.getText().toString().trim());
						myglobal.user.setUserAddress(address);
						myglobal.user.setUserSign(etSign.getText().toString().trim());

						// The new values are also written to preferences, so they persist beyond
						// this in-memory user object.
						MyUtil.putStringPreferences(mContext, "userAddress", myglobal.user.getUserAddress());
						MyUtil.putStringPreferences(mContext, "userName", myglobal.user.getUserName());
						MyUtil.putStringPreferences(mContext, "userSign", myglobal.user.getUserSign());

						// The result is set before the upload starts, so the caller receives
						// RESULT_OK even if the photo upload then fails.
						setResult(RESULT_OK);
						// With a portrait pending, the flag and waiting view stay on until the
						// upload reply arrives.
						if (!MyUtil.isEmpty(uploadPath)) {// 有设置头像
							uploadUserPhoto(uploadPath);
						} else {
							setThread_flag(false);
							hideWaitingView();

							Toast.makeText(mContext, "修改成功。", Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					} else {
						setThread_flag(false);
						hideWaitingView();

						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 41:// 上传头像
				// The upload reply clears the flag and waiting view first, whatever its state.
				setThread_flag(false);
				hideWaitingView();

				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network,
							Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_upload,
							Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					String result, message;
					result = jsContentObj.getString("result");
					message = jsContentObj.getString("msg");
					if (MyUtil.processErrorResult(mContext, result, message)) {
						break;
					}

					if (result != null && result.equals("1")) {
						// The local cropped file is deleted once the server accepts it.
						MyUtil.DeleteFile(uploadPath);

						jsContentObj.getString("filePath");
						Toast.makeText(mContext, "修改成功。", Toast.LENGTH_SHORT)
								.show();
						setResult(RESULT_OK);

						String pic_url;
						pic_url = MyHttpConnection.getPortraitURL(
								myglobal.user.getUserIdx(), 0, true,
								(int) getResources().getDimension(
										R.dimen.potraitSize),
								(int) getResources().getDimension(
										R.dimen.potraitSize));
						// Both the normal and large portrait URLs are evicted from the memory and
						// disk caches, so later displays fetch the new image.
						MemoryCacheUtil.removeFromCache(pic_url,
								imageLoader.getMemoryCache());
						DiscCacheUtil.removeFromCache(pic_url,
								imageLoader.getDiscCache());

						pic_url = MyHttpConnection.getLargePortraitURL(
								myglobal.user.getUserIdx(), 0, true,
								(int) getResources().getDimension(
										R.dimen.potraitSize),
								(int) getResources().getDimension(
										R.dimen.potraitSize));
						MemoryCacheUtil.removeFromCache(pic_url,
								imageLoader.getMemoryCache());
						DiscCacheUtil.removeFromCache(pic_url,
								imageLoader.getDiscCache());

						finish();
					} else {
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	public void getPhotoFromCameraOrAlbum() {
		// Offers two choices with ids 1000 (camera) and 1001 (gallery); the chosen id returns in
		// the 421 result as "selected".
		Intent intent = new Intent(this, ActionSheet2Activity.class);

		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1000, getString(R.string.label_paizhao),
				0));
		actionList.add(new ActionItem(1001, getString(R.string.label_congshouji_xiangce_xuanze), 0));
		intent.putParcelableArrayListExtra("actionList", actionList);
		intent.putExtra("actionList", actionList);
		startActivityForResult(intent, 421);
	}

	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			createNewSrcFile();
			// With external storage mounted the camera writes straight to mSrcFile; otherwise it
			// writes through the internal storage content provider URI.
			String state = Environment.getExternalStorageState();
			Uri outputFileUri;
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				outputFileUri = Uri.fromFile(mSrcFile);
			} else {
				outputFileUri = InternalStorageContentProvider.CONTENT_URI;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	/**
	 * 裁剪的原始File
	 */
	public void createNewSrcFile() {
		// Chooses external storage when it is mounted, otherwise app-private files.
		if (mSrcFile == null) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mSrcFile = new File(Environment.getExternalStorageDirectory(),
						"wsy_temp.jpg");
			} else {
				mSrcFile = new File(getFilesDir(), "wsy_temp.jpg");
			}
		}
	}

	/**
	 * 裁剪的目标File
	 */
	public void createNewPictureDestFile() {
		String temp_path = MyGlobal.temp_path;

		mDestFile = new File(temp_path, "user_photo.jpg");
	}

	private void startCropImage(String srcFile, String destFile) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcFile);
		intent.putExtra("dest-path", destFile);
		// 1:1 aspect makes the crop square.
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("originalEnabled", false);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	private void uploadUserPhoto(String path) {
		MyHttpConnection con = new MyHttpConnection();
		con.param1 = path;
		// The file path goes through param1 with request type 302 and no extra params.
		con.post(this, 302, null, handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results, and results with no context, are ignored.
		if (resultCode != RESULT_OK || (mContext == null)) {
			return;
		}

		switch (requestCode) {
		case REQUEST_CODE_GALLERY: {
			try {
				// The gallery image is copied into mDestFile and then cropped in place, with
				// source and destination sharing a path.
				createNewPictureDestFile();

				InputStream inputStream = getContentResolver().openInputStream(
						data.getData());

				FileOutputStream fileOutputStream = new FileOutputStream(
						mDestFile);
				ImageUtil.copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();

				startCropImage(mDestFile.getPath(), mDestFile.getPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case REQUEST_CODE_TAKE_PICTURE: {
			try {
				createNewPictureDestFile();
				// The camera image is cropped from mSrcFile into mDestFile.
				startCropImage(mSrcFile.getPath(), mDestFile.getPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case REQUEST_CODE_CROP_IMAGE: {
			// The crop screen returns its output under image-path; a null path leaves uploadPath
			// and the preview unchanged.
			String path = data.getStringExtra("image-path");
			if (path == null) {
				return;
			} else {
				uploadPath = path;
				// The preview shows the cropped file using optionsIconNoCache; the upload happens
				// only on save.
				imageLoader.displayImage(
						Uri.fromFile(new File(uploadPath)).toString(), iv_photo,
						optionsIconNoCache);
			}
			break;
		}
        case REQUEST_GET_LOCATION:
            data.getStringExtra("latitude");
            data.getStringExtra("longitude");
            // Only the address is kept, and it is sent with the next save.
            address = data.getStringExtra("address");

            tvAddress.setText(address);
            break;
		case 421:
			// A missing "selected" defaults to 0, which matches neither id, so nothing opens.
			int selected = data.getIntExtra("selected", 0);
			if (selected == 1000)
			{
				takePicture();
			} else if (selected == 1001)
			{
				openGallery();
			}
			break;
		}
	}

}
