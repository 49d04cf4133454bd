/*
 * Records a video from the camera into the path given by the "save_path" extra, then lets the user
 * play it, move it to a timestamped file, or hand its path back to the caller. onCreate checks the
 * camera permission, opens the camera through initCamera, and starts a one-second message loop on
 * timer_handler that advances the elapsed time while isRecording is set and stops recording once
 * the time limit passes. Each tap on the record button toggles state: starting reopens the camera
 * if needed and, 300 ms later, prepares a MediaRecorder and calls startRecord; stopping calls
 * stopRecord, switches to the playback view and closes the camera. The isRecording and isRecorded
 * flags decide what save, send and play are allowed to do.
 */
package com.elvorio.wsy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.video.CameraPreview;
import org.selrivo.video.CustomVideoView;

public class videoCaptureActivity extends MyBaseActivity implements Camera.ErrorCallback,
		SurfaceHolder.Callback, View.OnClickListener {
	private static final String TAG = "videoCaptureActivity";

	FrameLayout preview;

	private Camera mCamera;

	private CameraPreview mPreview;
	private MediaRecorder mMediaRecorder;

	private Button captureButton;
	Button btnSave;
    Button btnSend;
	/**
	 * Keeps the timer loop alive: set once the camera opens in onCreate and cleared in onDestroy,
	 * after which the handler stops rescheduling itself.
	 */
	private boolean isOn = false;

	private List<Camera.Size> sizes;

	public static final long TIMER_INTERVAL = 1000;

	ImageView changeCamera;
	
	/**
	 * Elapsed seconds for the display; showRecordTime shows the current value and then increments
	 * it, and startRecord resets it to 0.
	 */
	int mTime = 0;
	private static final int REFRESH_TIME = 1000;
	Handler handler = new Handler();

	ImageView recIcon;
	TextView recTime;
	TextView recCapacity;
	/**
	 * 5 * 60 * 1000 = 300000 ms; the timer compares mTime in seconds against 300000 / 1000 = 300.
	 */
	public static final int MAX_VIDEO_TIME = 5 * 60 * 1000;
	public static final long MAX_VIDEO_SIZE = 25000000l;//最大25M
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_video_capture);

		// If the package lacks CAMERA permission, the activity finishes before any view lookup or
		// camera access happens.
		try {
			PackageManager pm = getPackageManager();
			boolean permission = (pm.checkPermission(Manifest.permission.CAMERA, MyGlobal.PackageName) == PackageManager.PERMISSION_GRANTED);

			if (!permission) {
				Toast.makeText(this, "请打开相机权限", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		captureButton = (Button) findViewById(R.id.btnRecord);
		captureButton.setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		recIcon = (ImageView) findViewById(R.id.recIcon);
		recTime = (TextView) findViewById(R.id.recTime);
		recCapacity = (TextView) findViewById(R.id.recCapacity);
		
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);

		
		video = (CustomVideoView) findViewById(R.id.video);
		video.setVisibility(View.INVISIBLE);
		video.setDimensions((int) getResources().getDimension(R.dimen.capture_video_width), (int) getResources().getDimension(R.dimen.capture_video_height));

		btnPlay = (ImageView) findViewById(R.id.btnPlay);
		btnPlay.setVisibility(View.GONE);
		btnPlay.setOnClickListener(this);
		
		loFooter = (RelativeLayout) findViewById(R.id.loFooter);

		preview = (FrameLayout) findViewById(R.id.videoview);

		// Create an instance of Camera
		boolean bCamera = initCamera();
		if (!bCamera){
			finish();
		}else{
			// The recorder writes to this path, and save, send and play use it afterwards.
			save_path = getIntent().getStringExtra("save_path");
			showRecordTime();
			isOn = true;
			Message msg = Message.obtain();
            msg.what = 1000;
            timer_handler.sendMessageDelayed(msg, 1000);
		}

	}

	void showRecordTime(){
		// Splits mTime seconds into clock fields, e.g. 3725 gives hour 1, minute 2, second 5; the
		// hour form is used only when hour > 0.
		int second = mTime % 60;
	    int minute = mTime / 60 % 60;
	    int hour = mTime / 3600;
	    if (hour > 0) {
	      recTime.setText(String.format("", hour, minute, second));
	    } else {
	      recTime.setText(String.format("", minute, second));
	    }
	    mTime++;
	}
	
	/**
	 * Every tick reposts itself while isOn is true. Because showRecordTime increments after
	 * displaying, mTime reaches 301 on the tick that showed 300, so recording stops about 301
	 * seconds after startRecord.
	 */
	private Handler timer_handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				if (isOn) {
					if (isRecording) {
						showRecordTime();
						if (mTime > (MAX_VIDEO_TIME/1000)) {
				        	stopRecord();
				        	changeViewState(false);
				        	if (mCamera != null) closeCamera();
				        }
					}
					
					msg = Message.obtain();
		        	msg.what = 1000;
		        	timer_handler.sendMessageDelayed(msg, 1000);
				}
				break;
			}
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The preview is attached and started only once the surface exists; an IOException
			// here shows a toast and leaves preview off.
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Toast.makeText(this,"设备不支持！",Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * The MediaRecorder setters must run in this order: camera, sources, output format, encoders
	 * and output file, then prepare. On a failed prepare the recorder is already released, so the
	 * caller's second releaseMediaRecorder call does nothing because the field is null.
	 */
	private boolean prepareVideoRecorder() {

		boolean bPrepared = true;

		mMediaRecorder = new MediaRecorder();

		// Step 1: Unlock and set camera to MediaRecorder
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);

		// Step 2: Set sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		mMediaRecorder.setOutputFile(save_path);

		mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

		try{
			// A 90-degree hint matches the display orientation set in initCamera for the
			// portrait-locked screen; if it throws, recording goes on without the hint.
			mMediaRecorder.setOrientationHint(90);
		}catch(Exception ex){
			
		}
		
		// Step 6: Prepare configured MediaRecorder
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			bPrepared = false;
			Toast.makeText(this,"设备不支持！",Toast.LENGTH_LONG).show();
			releaseMediaRecorder();
		} catch (IOException e) {
			bPrepared = false;
			Toast.makeText(this,"设备不支持！",Toast.LENGTH_LONG).show();
			releaseMediaRecorder();
		}
		return bPrepared;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera stays open here; only the recorder is stopped or released.
		if (isRecording) {
			// stop recording and release camera
			stopRecord();
		} else {

			releaseMediaRecorder();
		}
	}
	
	/**
	 * Opens a camera (releasing any held one first), wraps it in a CameraPreview and adds it to
	 * the preview frame. A failure while opening returns false with a permission toast; a failure
	 * while configuring disables the record button and returns false.
	 */
	private boolean initCamera(){
		boolean bCamera = true;
		try{
			if(mCamera == null){
				mCamera = getCameraInstance();
				mPreview = new CameraPreview(this, mCamera);
			}else {
				mCamera.release();
				mCamera = getCameraInstance();
				mPreview = new CameraPreview(this, mCamera);
			}

			preview.addView(mPreview);

		}catch(Exception e){			
			e.printStackTrace();
			Toast.makeText(this, "请打开相机权限", Toast.LENGTH_SHORT).show();
			return false;
		}

		try{

			Camera.Parameters p = mCamera.getParameters();
			p.set("", 1);
			// 90 degrees keeps the preview upright in the portrait-locked activity.
			mCamera.setDisplayOrientation(90);
			mCamera.setParameters(p);

			// Cached for getMaxSupportedVideoSize and getEffectiveVideoSize.
			sizes = p.getSupportedPreviewSizes();

		}catch(Exception e){
			captureButton.setEnabled(false);
			Toast.makeText(this,"相机权限已关闭，请在系统设置开启相机权限！",Toast.LENGTH_LONG).show();
			bCamera = false;
		}

		return bCamera;
	}
	
	/**
	 * The recorder is released before the camera because releaseMediaRecorder calls
	 * mCamera.lock(). Nulling mCamera makes the next record tap go through initCamera.
	 */
	void closeCamera(){
		preview.removeView(mPreview);
		releaseMediaRecorder(); // if you are using MediaRecorder, release it first
		releaseCamera();
		mCamera = null;
	}
	
	/**
	 * Must follow a successful prepareVideoRecorder. isRecorded is cleared so save, send and play
	 * refuse until stopRecord succeeds.
	 */
	void startRecord(){
		mMediaRecorder.start(); 
		captureButton.setBackgroundResource(R.drawable.video_recorder_recording_btn);
		isRecording = true;
		isRecorded = false;
		
		mTime = 0;
		recIcon.setImageResource(R.drawable.rec_icon_anim);
		AnimationDrawable ani = (AnimationDrawable) recIcon.getDrawable();
		ani.start();
	}
	
	void stopRecord(){
		// stop recording and release camera
		boolean bStopped = true;
		// isRecorded ends up true only when stop() does not throw.
		try {
			mMediaRecorder.stop(); // stop the recording
		} catch (RuntimeException e) {
			// thrown when no data was written yet: nothing was recorded
			bStopped = false;
		}
		releaseMediaRecorder(); // release the MediaRecorder object
		mCamera.lock(); // take camera access back from MediaRecorder
		// inform the user that recording has stopped
		captureButton.setBackgroundResource(R.drawable.video_recorder_start_btn);
		isRecording = false;
		isRecorded = bStopped;
		
		recIcon.setImageResource(R.drawable.recording_icon_light);
	}
	
	/**
	 * true shows the live preview; false shows the recorded clip, the play button and the file
	 * size in KB, e.g. 2,560,000 bytes shows 2500.
	 */
	void changeViewState(boolean isRec){
		if (isRec){
			recCapacity.setVisibility(View.GONE);
			preview.setVisibility(View.VISIBLE);
			video.setVisibility(View.GONE);
			btnPlay.setVisibility(View.GONE);
		}else{
			recCapacity.setVisibility(View.VISIBLE);
			preview.setVisibility(View.GONE);
			video.setVisibility(View.VISIBLE);
			btnPlay.setVisibility(View.VISIBLE);
			
			File file = new File(save_path);
	        recCapacity.setText((file.length() / 1024) + "");
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cleared first so a tick that is already queued does not reschedule; the remaining
		// messages are removed below.
		isOn = false;
		
		if (isRecording) {
			// stop recording and release camera
			stopRecord();
		} else {

			releaseMediaRecorder();
		}
		releaseCamera();
		
		if (timer_handler != null)
			timer_handler.removeCallbacksAndMessages(null);
	}

	/**
	 * reset() runs before release(). The lock() call needs mCamera to be non-null whenever a
	 * recorder exists.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			mCamera.lock(); // lock camera for later use
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	private Camera getCameraInstance() {
		Camera c = null;
		try {
			// Camera.open() with no argument opens the first back-facing camera; any exception is
			// swallowed and null is returned.
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	@Override
	public void onError(int error, Camera camera) {
		// Only server-died and unknown errors close the camera and the activity; other codes are
		// ignored.
		if (error == Camera.CAMERA_ERROR_SERVER_DIED
				|| error == Camera.CAMERA_ERROR_UNKNOWN) {

			releaseCamera();
			finish();
			Toast.makeText(this, "相机无法使用！",
					Toast.LENGTH_LONG).show();
		}

	}

	public Camera.Size getMaxSupportedVideoSize() {

		int maxWidth = sizes.get(0).width;
		int pos = 0;
		for (int i = 0; i < sizes.size() - 1; i++) {
			if (sizes.get(i).width > maxWidth) {
				maxWidth = sizes.get(i).width;
				pos = i - 1;
			}
		}

		if (pos == 0){
			maxWidth = sizes.get(1).width;
			pos = 1;
			for (int i = 1; i < sizes.size() - 1; i++) {
				if (sizes.get(i).width > maxWidth) {
					maxWidth = sizes.get(i).width;
					pos = i;
				}
			}
		}
		
		return sizes.get(pos);
	}


	/**
	 * Scans every entry except the last for the widest width above 320 and at most 640, keeping
	 * index 0 when none qualifies. For example, widths 1280, 480, 640, 176 give 640, because 176
	 * at the last index is never checked.
	 */
	public Camera.Size getEffectiveVideoSize() {

		//小于640
		int minWidth = 320;
		int pos = 0;
		for (int i = 0; i < sizes.size() - 1; i++) {
			if (sizes.get(i).width > minWidth && sizes.get(i).width <= 640) {
				minWidth = sizes.get(i).width;
				pos = i;
			}
		}

		return sizes.get(pos);
	}
	
	
	/**
	 * Builds "cat_video_" plus the formatted current time, placed under
	 * MyUtil.getSavePath(mContext).
	 */
	private String getSaveFileName(){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"");
		String fileName = "cat_video_"
				+ simpleDateFormat.format(new Date(
						System.currentTimeMillis())) + "";
		return MyUtil.getSavePath(mContext) + fileName;
	}
	
	/**
	 * isRecording is true between startRecord and stopRecord; isRecorded is true only after a stop
	 * that did not throw, meaning save_path holds a finished clip.
	 */
	private boolean isRecording = false;
	private boolean isRecorded = false;
	
	CustomVideoView video;
	ImageView btnPlay;

	RelativeLayout loFooter;
	private String save_path = "";
	
	
	@Override
	public void onClick(View v) {
		Intent it;
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
			
		case R.id.btnSave:
			if (isRecording) {
				
			} else{
				if (!isRecorded){
					Toast.makeText(this, getString(R.string.msg_paishe_shipin),
							Toast.LENGTH_LONG).show();
				}else{
					// The thread flag marks a save in progress; record, send and play show a
					// "saving" toast while it is set, and it is cleared after the move whether the
					// move succeeds or fails.
					if (!getThread_flag()) {
						setThread_flag(true);
						//save
						String newPath = getSaveFileName();
						try {
							MyUtil.move(save_path, newPath);
							// Later send and play use the moved file.
							save_path = newPath;
							Toast.makeText(mContext, getString(R.string.msg_shipin_yibaocundao) + save_path
									+ "", Toast.LENGTH_SHORT).show();
						} catch (IOException e) {
							e.printStackTrace();

							Toast.makeText(mContext,
									getString(R.string.msg_baocun_shibai), Toast.LENGTH_SHORT).show();
						}
						
						setThread_flag(false);
					}
				}
			}
			
			
			break;
		case R.id.btnRecord:
			if (getThread_flag()){
				Toast.makeText(this,"现在保存中！",Toast.LENGTH_LONG).show();
			}else{
				// Playback is stopped before the preview replaces the video view.
				if (video.isPlaying()) video.stopPlayback();
				if (isRecording) {
					stopRecord();
		        	changeViewState(false);
		        	if (mCamera != null) closeCamera();
		        } else{
		        	changeViewState(true);
		        	
		        	// mCamera is null after an earlier stop closed it, so the camera is reopened
		        	// before recording. Recorder setup is posted 300 ms later on the main thread
		        	// instead of running inside the tap.
		        	if (mCamera == null) {
		        		initCamera();
		        		new Handler().postDelayed(new Runnable() {
			        		@Override
			        		public void run() {
			        			try{
									// initialize video camera
									if (prepareVideoRecorder()) {
										// Camera is available and unlocked, MediaRecorder is prepared,
										// now you can start recording
										startRecord();
										
									} else {
										// prepare didn't work, release the camera
										releaseMediaRecorder();
									}
								}catch(Exception e){
									e.printStackTrace();
								}
			        		}
			        	}, 300);
		        	} else{
		        		
		        		try{
							// initialize video camera
							
							new Handler().postDelayed(new Runnable() {
								@Override
				        		public void run() {
									if (isRecording) return; // an earlier tap's start already runs
									try{
										if (prepareVideoRecorder()) {
											// Camera is available and unlocked, MediaRecorder is prepared,
											// now you can start recording
											
											startRecord();
											
										} else {
											// prepare didn't work, release the camera
											releaseMediaRecorder();
										}
									}catch(Exception e){
										e.printStackTrace();
									}
				        		}
				        	}, 300);
						}catch(Exception e){
							e.printStackTrace();
						}
		        	}
		        }
			}
			
			break;
		case R.id.btnSend:
			if (isRecording){
				
			} else{
				if (getThread_flag()){
					Toast.makeText(this, "现在保存中！",
							Toast.LENGTH_LONG).show();
				}else{
					if (!isRecorded){
						Toast.makeText(this, "",
								Toast.LENGTH_LONG).show();
					}else{
						// The caller receives the clip path under the "path" extra with RESULT_OK.
						it = new Intent();
						it.putExtra("path", save_path);
						setResult(Activity.RESULT_OK, it);
						finish();
					}
				}
			}
			break;
		case R.id.btnPlay:
			if (getThread_flag()){
				Toast.makeText(this,"现在保存中！",Toast.LENGTH_LONG).show();
			}else{
				if (isRecorded) {
					btnPlay.setVisibility(View.GONE);
					
					MediaController mediaco = new MediaController(this);
					// Bottom padding equal to the footer height keeps the playback controls above
					// the footer.
					mediaco.setPadding(0, 0, 0, loFooter.getHeight());
					video.setMediaController(mediaco);
					video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							btnPlay.setVisibility(View.VISIBLE);
							// Returning true marks the error as handled, so VideoView shows no
							// error dialog of its own; only the play button comes back.
							return true;
						}
					});
					
					video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                    public void onCompletion(MediaPlayer mp) {
	                    	btnPlay.setVisibility(View.VISIBLE);
	                    }
	                });
					video.requestFocus();
					video.setVideoURI(Uri.parse(save_path));
					video.start();
				}
			}
			
			break;
		}
	}
}
