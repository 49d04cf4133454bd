/*
 * Shows a full-screen announcement image with a skip countdown, then moves on to the main screen.
 * onCreate reads the link, image path and countdown seconds from MyGlobal.appDataInfo, labels the
 * skip button, and loads the image with no memory or disc caching. A Handler runnable ticks once a
 * second, lowering nCount and relabelling the button, and calls goMainActivity when it reaches
 * zero. Tapping the skip label or pressing back also leaves early, and tapping the image opens the
 * link page on top of the main screen.
 */
package com.elvorio.wsy;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.selrivo.MyGlobal;

public class GonggaoActivity extends MyBaseActivity2 
{
	private TextView tvTiaoguo;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = null;
	private String m_strImgUrl = "";
	private String m_strLinkUrl = "";
	/**
	 * Used only if setLinkUrl fails to read advertisementTime from the app data.
	 */
	private int nCount = 5;
	
	private Handler handler = new Handler();
	// 每秒倒计时一次
	private Runnable runnable = new Runnable() { 	
            @Override 
            public void run() { 
                countTimer();    
                // Re-posts itself every second, so the countdown runs until onDestroy removes it.
                handler.postDelayed(this, 1000); 
            } 
         }; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gonggao);
		
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisc(false)
				.build();
		
		// initView must run first because setTimer writes into tvTiaoguo. setLinkUrl must run
		// before setTimer and setImg because they read nCount and m_strImgUrl.
		initView();
		setLinkUrl();
		setTimer();
		setImg();
		
		handler.postDelayed(runnable, 1000);
	}
	
	@Override
	protected void onDestroy() 
	{
		try {
			handler.removeCallbacks(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View arg0) 
	{
		
	}
	
	private void initView()
	{
		tvTiaoguo = (TextView) findViewById(R.id.tvTiaoguo);
		tvTiaoguo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				goMainActivity();
			}
		});
		
		findViewById(R.id.ivImg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goWebActivity();
			}
		});
	}
	
	private void setLinkUrl()
	{
		try {
			// The keys are read in order, so a failure on linkPath leaves the image URL empty and
			// nCount at 5.
			m_strLinkUrl = MyGlobal.appDataInfo.getString("linkPath");
			m_strImgUrl = UtilsMe.getImgUrl(MyGlobal.appDataInfo.getString("filePath"));
			nCount = MyGlobal.appDataInfo.getInt("advertisementTime");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		goMainActivity();
	}
	
	/**
	 * 跳转到主页面
	 */
	private void goMainActivity()
	{
		// MainActivity is started only when none exists yet. This screen finishes either way.
		if (myglobal.mainActivity == null) {
			Intent it = new Intent(GonggaoActivity.this, MainActivity.class);
			startActivity(it);
		}
		
		finish();
	}
	
	/**
	 * 跳转到网页
	 */
	private void goWebActivity()
	{
		// Going to the main screen first finishes this activity, so the web page opens above the
		// main screen instead of returning here.
		goMainActivity();
		
		Intent it = new Intent(GonggaoActivity.this, webviewActivity.class);
		it.putExtra("page_url", m_strLinkUrl);
		it.putExtra("hideFunc", true);
		startActivity(it);
	}
	
	/**
	 * 设置时间
	 */
	private void setTimer()
	{
		// With nCount 5, the label is the skip text followed by "5s".
		tvTiaoguo.setText(String.format("%s%ds", getString(R.string.label_tiaoguo), nCount));
	}
	
	/**
	 * 设置图片
	 */
	private void setImg()
	{
		ImageView ivImg = (ImageView) findViewById(R.id.ivImg);
		imageLoader.displayImage(m_strImgUrl, ivImg, options, null);
	}
	
	@SuppressLint("NewApi")
	private void countTimer()
	{
		// Starting from 5, ticks one to four show 4s down to 1s. The fifth tick, five seconds
		// after onCreate, reaches zero and leaves the screen.
		nCount--;
		if (nCount == 0) {
			// isDestroyed needs API 17, hence the NewApi suppression. The check stops a late tick
			// from navigating after the activity is gone.
			if (!isDestroyed()) goMainActivity();;
		}
		else
		{
			setTimer();
		}
	}
	
}
