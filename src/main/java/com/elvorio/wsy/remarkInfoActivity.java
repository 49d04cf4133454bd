/*
 * Lets the user edit the alias and description for a friend or a group and, when the current user
 * created the group, also the group name and icon. onCreate reads the target from the intent and
 * initView sets up the screen for one of three cases: friend, group member, or group creator.
 * Tapping the icon opens an action sheet, then the camera or gallery, then a square crop; the
 * cropped file path is kept in uploadPath. The done button posts request 21 (friend) or 25 (group)
 * and the shared handler receives the reply. For a creator with a new icon, it then uploads the
 * icon as request 58 before it stores the result, broadcasts the change and finishes.
 */
package com.elvorio.wsy;

import android.content.ActivityNotFoundException;
import android.content.Context;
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
import org.selrivo.crop.CropImage;
import org.selrivo.crop.ImageUtil;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class remarkInfoActivity extends MyBaseActivity {
	EditText etAlias;
	EditText etContent;
	EditText etGroupName;
	String title;
	String content;
	String groupName;
	/**
	 * Friend index when isGroup is 0 and group index when it is 1; it also identifies the group
	 * icon for the portrait URL and the upload.
	 */
	long targetIdx = 0;
	/**
	 * Compared with the current user's index to decide whether the group name and icon can be
	 * edited.
	 */
	long makerIdx = 0;
	int isGroup = 0;
	int m_nChatType;
	RoundedImageView iv_photo;
	
	public static final int REQUEST_CODE_GALLERY = 1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 2;
	public static final int REQUEST_CODE_CROP_IMAGE = 3;
	/**
	 * Camera output file, created once per activity and reused for later shots.
	 */
	private File mSrcFile = null;
	private File mDestFile = null;
	/**
	 * Stays empty until a crop returns; a non-empty value makes a successful group save go on to
	 * upload the icon.
	 */
	String uploadPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remark_info);
		targetIdx = getIntent().getLongExtra("targetIdx", 0);
		isGroup = getIntent().getIntExtra("isGroup", 0);
		makerIdx = getIntent().getLongExtra("makerIdx", 0);
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
		groupName = getIntent().getStringExtra("groupName");

		initView();
	}

	void initView() {
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		etAlias=(EditText)findViewById(R.id.etAlias);
		etContent=(EditText)findViewById(R.id.etContent);
		etGroupName=(EditText)findViewById(R.id.etGroupName);
		if (isGroup == 1) {
			((TextView) findViewById(R.id.tvTitle)).setText("群聊信息");
			// Only the group's creator sees the photo and group-name rows, and only the creator's
			// icon view gets a click listener.
			if (makerIdx == myglobal.user.getUserIdx()) {
				findViewById(R.id.llPhoto).setVisibility(View.VISIBLE);
				findViewById(R.id.llGroupName).setVisibility(View.VISIBLE);
				etGroupName.setText(groupName);

				iv_photo = (RoundedImageView) findViewById(R.id.iv_photo);
				showImageByLoader(
						MyHttpConnection.getPortraitURL(targetIdx, 1, true,
								(int)getResources().getDimension(R.dimen.potraitSize), 
								(int)getResources().getDimension(R.dimen.potraitSize)),
						iv_photo, optionsPortrait, 0);
				iv_photo.setOnClickListener(this);
				etGroupName.setEnabled(true);
			}else{
				findViewById(R.id.llPhoto).setVisibility(View.GONE);
				findViewById(R.id.llGroupName).setVisibility(View.GONE);
				etGroupName.setEnabled(false);
			}
		}else{
			((TextView) findViewById(R.id.tvTitle)).setText("备注信息");
			findViewById(R.id.llPhoto).setVisibility(View.GONE);
			findViewById(R.id.llGroupName).setVisibility(View.GONE);
		}
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvRight)).setText("完成");
		findViewById(R.id.loOption).setOnClickListener(this);

		etAlias.setText(title);
		etContent.setText(content);
		
		// Caps the description length by deleting characters as they are typed instead of
		// rejecting them.
		etContent.addTextChangedListener(new TextWatcher() {
            private boolean isEdit  = true;
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = etContent.getSelectionStart();
                selectionEnd = etContent.getSelectionEnd();
                // Once the text passes 60 characters, the character just before the cursor is
                // removed. For example, typing a 61st character with the cursor at 61 calls
                // delete(60, 61), which leaves 60 characters and puts the cursor back at 61.
                if(temp.length() > 60) {
                	Toast.makeText(mContext, "已超过最大字数限制", Toast.LENGTH_SHORT).show();
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    etContent.setText(s);
                    etContent.setSelection(tempSelection);
                }
            }
        });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_photo:
			// Photo taps are ignored while getThread_flag() reports true.
			if (!getThread_flag()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				
				getPhotoFromCameraOrAlbum();
			}
			break;
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			
			params.put("title", etAlias.getText().toString().trim());
			params.put("content", etContent.getText().toString());
			// Each branch hides the keyboard only after validation passes, so an empty group name
			// returns early with the keyboard still open and no request sent.
			if(isGroup==0){
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				
				params.put("friendIdx", ""+targetIdx);
				con.post(mContext, 21, params, handler);
			}else{
				// The creator must supply a non-empty group name; other members resend the name
				// they received in the intent unchanged.
				if(makerIdx == myglobal.user.getUserIdx()){
					if (!MyUtil.isEmpty(etGroupName.getText().toString().trim())) {
						params.put("groupName", etGroupName.getText().toString().trim());
					} else {
						Toast.makeText(mContext, "请输入群名称！", Toast.LENGTH_SHORT).show();
						return;
					}
				}else{
					params.put("groupName", groupName);
				}
				
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				
				params.put("groupIdx", ""+targetIdx);
				con.post(mContext, 25, params, handler);
			}
			// Runs after either post; the handler hides the view again on failure or when it
			// finishes.
			showWaitingView();
			break;
		default:
			break;
		}
	}
	public void getPhotoFromCameraOrAlbum(){
		Intent it = new Intent(remarkInfoActivity.this, ActionSheet2Activity.class);
		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1000, getString(R.string.label_paizhao), 0));
		actionList.add(new ActionItem(1001, getString(R.string.label_congshouji_xiangce_xuanze), 0));
		it.putParcelableArrayListExtra("actionList", actionList);
		// The same list is also stored under the same key through putExtra, which replaces the
		// value set on the previous line.
		it.putExtra("actionList", actionList);
		// Request 421 returns the chosen ActionItem id (1000 camera, 1001 gallery) in the
		// "selected" extra.
		startActivityForResult(it, 421);
	}
	
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			createNewSrcFile();
			Uri mImageCaptureUri;
			String state = Environment.getExternalStorageState();
			// With external storage mounted, the camera writes straight to mSrcFile; otherwise it
			// writes through the internal-storage content provider.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mImageCaptureUri = Uri.fromFile(mSrcFile);
			} else {
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			// When no camera app handles the intent, the exception is swallowed and nothing
			// happens.
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	public void createNewSrcFile() {
		// The file name is fixed, so each new photo overwrites the previous one.
		if (mSrcFile == null) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mSrcFile = new File(Environment.getExternalStorageDirectory(), "wsy_temp.jpg");
			} else {
				// Load another directory, probably local memory
				mSrcFile = new File(getFilesDir(), "wsy_temp.jpg");
			}
		}
	}

	public void createNewPictureDestFile() {
		String temp_path = MyGlobal.temp_path;
		// The destination name is fixed too, so each new icon overwrites the last cropped image in
		// MyGlobal.temp_path.
		mDestFile = new File(temp_path, "group_icon.jpg");
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results, and results arriving when mContext is null, are dropped for
		// every request code.
		if (resultCode != RESULT_OK || mContext == null){
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_GALLERY:
			try {
				createNewPictureDestFile();
				// The gallery image is copied into mDestFile first and then cropped in place, so
				// the source and destination paths are the same.
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(mDestFile);
				ImageUtil.copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				startCropImage(mDestFile.getPath(), mDestFile.getPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case REQUEST_CODE_TAKE_PICTURE:
			try {
				createNewPictureDestFile();
				// The camera image stays in mSrcFile and the crop writes into mDestFile.
				startCropImage(mSrcFile.getPath(), mDestFile.getPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case REQUEST_CODE_CROP_IMAGE:
			String path = data.getStringExtra("image-path");
			if (path != null) {
				uploadPath = path;
				// Uses the no-cache display options because the cropped file always has the same
				// name, so a cached bitmap would show the old picture.
				imageLoader.displayImage(Uri.fromFile(new File(uploadPath)).toString(), iv_photo, optionsIconNoCache);
			}
			break;
		case 421:
			int selected = data.getIntExtra("selected", 0);
			if(selected==1000){
				takePicture();
			}else if(selected==1001){
				openGallery();
			}
			break;
		}
	}

	private void startCropImage(String src, String dst) {
		Intent intent = new Intent(remarkInfoActivity.this, CropImage.class);
		intent.putExtra("image-path", src);
		intent.putExtra("scale", true);
		intent.putExtra("dest-path", dst);
		// An aspect ratio of 1 to 1 forces a square crop for the round icon view.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("originalEnabled", false);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	
	private void uploadGroupIcon(String filePath) {
		MyHttpConnection con = new MyHttpConnection();
		// The file path and group index go in param1 and param2 instead of RequestParams, which is
		// why null is passed as the params.
		con.param1 = filePath;
		con.param2 = ""+targetIdx; // groupIdx
		con.post(remarkInfoActivity.this, 58, null, handler);
	}

	// state: 0 = parsed response, 1 = network failure, 2 = unparseable response
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if(mContext == null) return;
			
			JSONObject jsContentObj = null;
			// Turns every response into one of three states: any state other than 1 becomes 0 if
			// the body parses to a non-null JSON object, and 2 otherwise. For example, state 0
			// with a body that is not JSON throws in parseObject, is caught, and stays 2.
			if(state!=1){
				state=2;
				try {
					jsContentObj = JSON.parseObject(response);
					if(jsContentObj!=null) 
						state=0; 
					else state=2;
				} catch (Exception e) { } 
			}
			switch (type) {
			case 21:
			case 25://设置备注	
				if(state==1){
					setThread_flag(false);
					hideWaitingView();
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}else if(state==2){
					setThread_flag(false);
					hideWaitingView();
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}else if(state==0){
					// The outcome is read from "result" and "msg"; a false return from
					// processErrorResult leaves a "1" result meaning success and anything else
					// shown as a toast.
					String result = jsContentObj.getString("result");
					String message = jsContentObj.getString("msg");
					if(!MyUtil.processErrorResult(mContext, result, message)){
						if (result != null && result.equals("1")) {
							// A creator with a newly cropped icon chains into the upload; the
							// waiting view and thread flag stay set, and finishing waits for case
							// 58.
							if(isGroup==1&&makerIdx==myglobal.user.getUserIdx()&&!MyUtil.isEmpty(uploadPath)){
								uploadGroupIcon(uploadPath);
							}else{
								//设置完成后更新
								setThread_flag(false);
								hideWaitingView();
								Toast.makeText(mContext, "设置成功！", Toast.LENGTH_SHORT).show();
								
								Intent it = new Intent();
								it.putExtra("title", etAlias.getText().toString().trim());
								it.putExtra("content", etContent.getText().toString());
								if(isGroup==1){
									// For the creator, the edited group name replaces the one
									// received in the intent before it is used as a fallback.
									if(makerIdx==myglobal.user.getUserIdx()) groupName=etGroupName.getText().toString();
									// The alias wins over the group name for the stored and
									// broadcast name. For example, an empty alias and a group name
									// of "Team" store and broadcast "Team".
									String gName = etAlias.getText().toString().trim();
									if(MyUtil.isEmpty(gName)){
										gName = groupName;
									}
									DBUtil.updateGroupName(mContext, myglobal.user.getUserIdx(), targetIdx, gName, m_nChatType);
									Intent it2 = new Intent("com.elvorio.wsy.action.ChangeGroupInfo");
									it2.putExtra("groupName", gName);
									it2.putExtra("groupIdx", targetIdx);
									it2.putExtra("isGroup", 1);
									mContext.sendBroadcast(it2);
								}else{
									String fName=etAlias.getText().toString().trim();
									// Friends are only updated locally and broadcast when the
									// alias passes isValid; the same action string is used, with
									// isGroup 0.
									if(MyUtil.isValid(fName)){
										DBUtil.updateFriendName(mContext, myglobal.user.getUserIdx(), targetIdx, fName, m_nChatType);
										Intent it2 = new Intent("com.elvorio.wsy.action.ChangeGroupInfo");
										it2.putExtra("groupName", fName);
										it2.putExtra("groupIdx", targetIdx);
										it2.putExtra("isGroup", 0);
										mContext.sendBroadcast(it2);
									}
								}
								// The caller gets the trimmed alias and the untrimmed description
								// back.
								setResult(RESULT_OK, it);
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
			case 58:
				// The upload always ends the busy state first, whether it succeeded or failed.
				setThread_flag(false);
				hideWaitingView();
				
				if(state==1){
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}else if(state==2){
					Toast.makeText(mContext, R.string.error_msg_upload, Toast.LENGTH_SHORT).show();
				}else if(state==0){
					String result = jsContentObj.getString("result");
					String message = jsContentObj.getString("msg");
					if(!MyUtil.processErrorResult(mContext, result, message)){
						if (result != null && result.equals("1")) {
							// The local cropped copy is deleted once the server accepts it.
							MyUtil.DeleteFile(uploadPath);
							//后台上传群头像成功
							jsContentObj.getString("filePath");
							// Built with the same arguments as the URL loaded in initView, so the
							// evictions below remove exactly the entries the old icon was cached
							// under.
							String pic_url = MyHttpConnection.getPortraitURL(targetIdx, 1, true, 
									(int)getResources().getDimension(R.dimen.potraitSize), 
									(int)getResources().getDimension(R.dimen.potraitSize));
							// Clearing both the memory and disk caches makes the next load fetch
							// the new icon from the server.
							MemoryCacheUtil.removeFromCache(pic_url, imageLoader.getMemoryCache());
							DiscCacheUtil.removeFromCache(pic_url, imageLoader.getDiscCache());
							
							//设置完成后更新
							
							Toast.makeText(mContext, "设置成功！", Toast.LENGTH_SHORT).show();
							
							Intent it = new Intent();
							it.putExtra("title", etAlias.getText().toString().trim());
							it.putExtra("content", etContent.getText().toString());
							// Mirrors the group branch of the remark reply, because this path
							// replaces the finish that request 25 skipped.
							if(isGroup==1){
								if(makerIdx==myglobal.user.getUserIdx()) groupName=etGroupName.getText().toString();
								String gName = etAlias.getText().toString().trim();
								if(MyUtil.isEmpty(gName)){
									gName = groupName;
								}
								DBUtil.updateGroupName(mContext, myglobal.user.getUserIdx(), targetIdx, gName, m_nChatType);
								Intent it2 = new Intent("com.elvorio.wsy.action.ChangeGroupInfo");
								it2.putExtra("groupName", gName);
								it2.putExtra("groupIdx", targetIdx);
								it2.putExtra("isGroup", 1);
								mContext.sendBroadcast(it2);
							}
							setResult(RESULT_OK, it);
							finish();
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
}
