/*
 * Drives the settings screen. It shows the user's phone, app version, image-cache size and
 * portrait, plus two switches stored as boolean preferences. Each row opens another activity, and
 * onResume reruns initData so the values refresh on return. The update row posts request type 47.
 * handler compares the returned version with the installed one and offers a dialog; accepting it
 * downloads the file on a DownloadFile task into myglobal.cache_path. The package installer is
 * launched only after matchesInstalledSignature accepts the downloaded archive. fileName and
 * mProgressDialog are fields set by upgradeNewVersion and shared with the task's callbacks.
 */
package com.elvorio.wsy;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class settingActivity extends MyBaseActivity{
	RoundedImageView iv_photo;
	TextView tvPhone;
	TextView tvCapacity;
	TextView tvVersion;
	ImageView ivPicMode;
	ImageView ivVoiceMode;
	BroadcastReceiver installReceiver = null;
	/**
	 * In-memory copies of the picMode3G and voiceMode preferences. initData reloads them, and
	 * onClick flips them and saves them straight back.
	 */
	boolean picMode3G = false;
	boolean voiceMode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
		initData();
	}
	
	void initView(){
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		((TextView)findViewById(R.id.tvTitle)).setText("设置");
		
		
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		
		findViewById(R.id.llAccount).setOnClickListener(this);
		findViewById(R.id.llPhone).setOnClickListener(this);
		findViewById(R.id.llMessageSetting).setOnClickListener(this);
		findViewById(R.id.llClearCache).setOnClickListener(this);
		findViewById(R.id.llModifyPass).setOnClickListener(this);
		findViewById(R.id.llUpdate).setOnClickListener(this);
		findViewById(R.id.llHelp).setOnClickListener(this);
		findViewById(R.id.ivPicMode).setOnClickListener(this);
		findViewById(R.id.ivVoiceMode).setOnClickListener(this);
		
		iv_photo = (RoundedImageView)findViewById(R.id.iv_photo);
		tvPhone = (TextView)findViewById(R.id.tvPhone);
		tvCapacity = (TextView)findViewById(R.id.tvCapacity);
		tvVersion = (TextView)findViewById(R.id.tvVersion);
		ivPicMode = (ImageView)findViewById(R.id.ivPicMode);
		ivVoiceMode = (ImageView)findViewById(R.id.ivVoiceMode);
	}
	
	void initData(){
		if(mContext == null){
			return;
		}
		// When getSecurity() returns 1, the phone number goes through MyUtil.getEncriptPhone
		// before display; any other value shows it unchanged.
		tvPhone.setText(myglobal.user.getSecurity() == 1?MyUtil.getEncriptPhone(myglobal.user.getUserPhone()):myglobal.user.getUserPhone());
		tvVersion.setText("当前版本" + Utils.getVersionName(this));
		// Converts the byte total to megabytes by dividing by 1024 twice. For example, 3145728
		// bytes gives 3.0, which is then passed to MyUtil.getString with 2.
		tvCapacity.setText(MyUtil.getString((double)calcCacheCapacity(null) / 1024 / 1024, 2) + "MB");
		
		showImageByLoader(MyHttpConnection.getPortraitURL(myglobal.user.getUserIdx(), 0, true, (int)getResources().getDimension(R.dimen.potraitSize), (int)getResources().getDimension(R.dimen.potraitSize)), iv_photo, optionsPortrait, 0);
		
		picMode3G = MyUtil.getBooleanPreferences(mContext, "picMode3G");
			if(picMode3G){
				ivPicMode.setImageResource(R.drawable.icon_switch_on);
			}else{
				ivPicMode.setImageResource(R.drawable.icon_switch_off);
			}
			
		voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
			if(voiceMode){
				ivVoiceMode.setImageResource(R.drawable.icon_switch_on);
			}else{
				ivVoiceMode.setImageResource(R.drawable.icon_switch_off);
			}
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Refreshes every displayed value, including the cache size and switch states, whenever
		// the screen comes back from an activity it opened.
		initData();
	}
	
	// Total size in bytes of the files under dir (the image cache directory when dir is null)
	private  long calcCacheCapacity(File dir){
		long ret = 0;
		File[] handles = null;
		if(dir == null){
			dir = StorageUtils.getCacheDirectory(mContext);
		}
		// listFiles returns null for an unreadable or missing directory. Reading its length then
		// throws, and the catch returns whatever total was reached, so such a directory counts as
		// 0 bytes.
		handles = dir.listFiles();
		try{
			for(int i = 0; i < handles.length; i++){
				if(handles[i].isDirectory()){
					// Recurses into subdirectories, so nested cache folders are summed at any
					// depth.
					ret += calcCacheCapacity(handles[i]);
				}else{
					ret += handles[i].length();
				}
			}
		}catch(Exception e){
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		Intent it;
		switch(v.getId()){
		case R.id.btnBack:
			this.finish();
			break;
			
		case R.id.llAccount:
			it = new Intent(mContext, accountActivity.class);
			startActivity(it);
			break;
			
		case R.id.llPhone:
			it = new Intent(mContext, phoneActivity.class);
			startActivity(it);
			break;
			
		case R.id.llMessageSetting:
			it = new Intent(mContext, messageSettingActivity.class);
			startActivity(it);
			break;
			
		case R.id.ivPicMode:
			picMode3G = !picMode3G;
			// The new value is saved immediately, so a later initData or onResume reads back the
			// same state the icon shows.
			MyUtil.putBooleanPreferences(mContext, "picMode3G", picMode3G);
			if(picMode3G){
				ivPicMode.setImageResource(R.drawable.icon_switch_on);
			}else{
				ivPicMode.setImageResource(R.drawable.icon_switch_off);
			}
			break;
			
		case R.id.ivVoiceMode:
			voiceMode = !voiceMode;
			MyUtil.putBooleanPreferences(mContext, "voiceMode", voiceMode);
			if(voiceMode){
				ivVoiceMode.setImageResource(R.drawable.icon_switch_on);
			}else{
				ivVoiceMode.setImageResource(R.drawable.icon_switch_off);
			}
			break;
		case R.id.llClearCache:
			// Both the memory cache and the disc cache are cleared before the size is recomputed.
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			// The size is re-read one second later on the main thread, so the label shows whatever
			// remains in the cache directory at that moment, followed by a toast.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					tvCapacity.setText(MyUtil.getString((double)calcCacheCapacity(null) / 1024 / 1024, 2) + "MB");
					Toast.makeText(settingActivity.this, "清除图片储存成功！", Toast.LENGTH_SHORT).show();
				}
			}, 1000);
			
			break;
			
		case R.id.llModifyPass:
			// The password row opens findPassActivity with extra "pwd" set to 2, not
			// setPassActivity.
			it = new Intent(mContext, findPassActivity.class);
			it.putExtra("pwd", 2);
			startActivity(it);
			
			break;
			
		case R.id.llUpdate:
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("platformId", "42");
			params.put("iosFlag", "0");
			
			// Type 47 is the value that handler switches on for this reply; the waiting view is
			// hidden there.
			con.post(mContext, 47, params, handler);
			showWaitingView();
			
			break;
			
		case R.id.llHelp:
			it = new Intent(mContext, helpActivity.class);
			startActivity(it);
			break;
			
		}
	}
	
	@Override
	protected void onDestroy() {
		if(installReceiver != null){
			unregisterReceiver(installReceiver);
		}
		super.onDestroy();
	}
	
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if(mContext == null){
				return;
			}
			JSONObject jsContentObj = null;
			// Same normalisation as in the other screens: 1 stays a network failure, and anything
			// else becomes 2 unless the content parses to a non-null JSON object, which gives 0.
			if (state != 1) {
				state = 2;
				try{
					jsContentObj = JSON.parseObject(response);
					if(jsContentObj != null){
						state = 0;
					}
				}catch(Exception e){
						
				}
			}
			switch (type) {
			case 47:
				setThread_flag(false);
				hideWaitingView();
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network,
							Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content,
							Toast.LENGTH_SHORT).show();
					
				} else if (state == 0) {
					String result = jsContentObj.getString("result");
					String message = jsContentObj.getString("msg");
					
					// When MyUtil.processErrorResult returns true, nothing further is done here
					// for this reply.
					if(MyUtil.processErrorResult(mContext, result, message)){
						
					}else if(result != null && result.equals("1")){
						
						JSONObject detailObject = null;
						// A reply without versionInfo is treated as already up to date.
						detailObject = jsContentObj.getJSONObject("versionInfo");
						if(detailObject != null){
							String content = MyUtil.getStringFromObj(detailObject.get("content"));
							MyUtil.getIntFromObj(detailObject.get("idx"));
							String path = MyUtil.getStringFromObj(detailObject.get("path"));
							MyUtil.getIntFromObj(detailObject.get("platformIdx"));
							String version = MyUtil.getStringFromObj(detailObject.get("version"));
							MyUtil.getIntFromObj(detailObject.get("versionKind"));
							
							// A compareVersion result of 0 or more means the installed version is
							// at least the server's, so a toast is shown and the method returns
							// before any dialog.
							if(MyUtil.compareVersion(Utils.getVersionName(mContext), version) >= 0){
								Toast.makeText(mContext, "当前已经是最新版本！", Toast.LENGTH_SHORT).show();
								return;
							}
							
							content = "最新版本：" + version + "\n" + content;
							
							MyUtil.showQuestionView(mContext, "发现新版本", content
									   , "马上更新", "稍后再说", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// path is captured from the enclosing scope, so the
												// download uses the path from this same reply.
												upgradeNewVersion(path);
											}
										},new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Choosing the second button closes the settings
												// screen entirely rather than only the dialog.
												finish();
											}
										});
						}else{
							Toast.makeText(mContext, "当前已经是最新版本！", Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}	
					
				}
				break;
			}
		}
	};
	
	/**
	 * Returns true only if the archive parses, carries signatures, has this app's package name,
	 * and its signature array equals the installed app's, with the same count and order under
	 * Arrays.equals. Any exception yields false.
	 */
	private boolean matchesInstalledSignature(File apk){
		try{
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)){
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		}catch(Exception e){
			return false;
		}
	}
	
	String fileName;
	ProgressDialog mProgressDialog;
	void upgradeNewVersion(String path){
		// Keeps the part after the last '/', so "a/b/app.apk" gives "app.apk"; with no '/',
		// lastIndexOf returns -1 and the whole path is kept.
		fileName = path.substring(path.lastIndexOf('/')+1,path.length());
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("下载中！");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// The dialog cannot be dismissed by the user; it is hidden only in onPostExecute.
		mProgressDialog.setCancelable(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        DownloadFile downloadFile = new DownloadFile();
        downloadFile.execute(path);
    }

    /**
     * g_total and g_length are written during the download and read by onProgressUpdate to build
     * the KB text.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
    	long g_total = 0;
    	int g_length = 0;
        @Override
        protected String doInBackground(String... sUrl) {
            try {
                URL url= new URL(sUrl[0]);
                URLConnection connection= url.openConnection();
                connection.connect();
                int fileLength= connection.getContentLength();
                // g_length keeps the raw reported length, so -1 still marks an unknown size for
                // the message text and the final size check.
                g_length = fileLength;
                if (fileLength == -1){
                	// With an unknown length, 5 MiB is used only as the percentage base; for
                	// example, 2621440 bytes read shows 50.
                	fileLength = 5 * 1024 * 1024;
                }
                // The length comes from the first connection, while the bytes are read from a
                // second stream that url.openStream() opens.
                InputStream input= new BufferedInputStream(url.openStream());
                OutputStream output= new FileOutputStream(myglobal.cache_path + fileName);
                byte data[]= new byte[1024];
                long total= 0;
                int count;
                
                int processCount = 0;
                while((count = input.read(data))!= -1){
                    total+= count;
                    g_total = total;
                    processCount++;
                    // The product is computed as a long; for example, 30000000 bytes times 100 is
                    // 3000000000, which exceeds the int range.
                    publishProgress((int)(total * 100 / (long)fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // The byte count is compared only when the server reported a length; a mismatch
                // returns null, and onPostExecute treats null as a failed download.
                if(g_length != -1 && total != g_length){
                	return null;
                }
                return fileName;

            }catch (Exception e){
            }
            return null;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
            super.onProgressUpdate(progress);
            mProgressDialog.setProgress(progress[0]);
            if(g_length == -1){
            	mProgressDialog.setMessage("下载中！(" + Integer.toString((int)(g_total / 1024)) + "KB)");
            }else{
            	mProgressDialog.setMessage("下载中！(" + Integer.toString((int)(g_total / 1024)) + "KB/" + Integer.toString((int)(g_length / 1024)) + "KB)");
            }
        }

        @Override
        protected void onPostExecute(String result){
        	mProgressDialog.hide();
        	
            File apkFile = new File(myglobal.cache_path, fileName);
            // The installer is started only when the download returned a name and the file's
            // signature matches the installed app; otherwise the content error toast is shown.
            if(result != null && matchesInstalledSignature(apkFile)){
                Intent intent= new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }else{
                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
            }
            
            // Clears the thread flag after either outcome of the download.
            setThread_flag(false);
        }
    }
}
