/*
 * Shows the user's name, portrait and up to two QR images, each sized as a square half of the
 * screen width minus margins. The first QR image and its row appear only when the user has a valid
 * weixin value; the second is always loaded from a URL built from the user's index.
 */
package com.elvorio.wsy;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class myQRActivity extends MyBaseActivity {
	ImageView ivQR1,ivQR2;
    RoundedImageView iv_photo;
    TextView tvName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qr);
        initView();
        initData();
    }
    
    void initView(){
        ((TextView)findViewById(R.id.tvTitle)).setText("\u6211\u7684\u4e8c\u7ef4\u7801");
        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
        iv_photo = (RoundedImageView) findViewById(R.id.iv_photo);
        tvName = (TextView) findViewById(R.id.tvName);
        ivQR1 = (ImageView) findViewById(R.id.ivQR1);
        ivQR2 = (ImageView) findViewById(R.id.ivQR2);
        
        // 两个二维码并排显示，各占屏幕宽度减去边距后的一半
        int width = (myglobal.SCR_WIDTH - MyUtil.convertDipToPixels(mContext, 40.0F))/2;
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)ivQR1.getLayoutParams();
        // If a view has no layout params, it keeps its size from the layout file.
        if(lp1 != null){
        	lp1.width = width;
        	lp1.height = width;
        	ivQR1.setLayoutParams(lp1);
        }
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)ivQR2.getLayoutParams();
        if(lp2 != null){
        	lp2.width = width;
        	lp2.height = width;
        	ivQR2.setLayoutParams(lp2);
        }
        
        // initData uses the same test to skip loading the first QR image, so the row and its image
        // stay in step.
        if(MyUtil.isValid(myglobal.user.getWeixin()))
            findViewById(R.id.llWeixin).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.llWeixin).setVisibility(View.GONE);
        
    }

    
    void initData(){
    	// 下载资料
    	tvName.setText(myglobal.user.getUserName());
		// The portrait is requested at potraitSize for both width and height.
		showImageByLoader(MyHttpConnection.getPortraitURL(myglobal.user.getUserIdx(), 0, true, 
				(int)getResources().getDimension(R.dimen.potraitSize),
				(int)getResources().getDimension(R.dimen.potraitSize)), iv_photo, optionsPortrait, 0);
		
		if(MyUtil.isValid(myglobal.user.getWeixin()))
		    showImageByLoader(myglobal.user.getWeixinQR(), ivQR1, optionsBanner, 1);
		
		// Always loaded, keyed by the user's index.
		showImageByLoader("http://app.qrhost.example:80/YAChatManage/clientAPI/checkQRCodeUrl?platformId=42&" +
				"kind=0&idx="+myglobal.user.getUserIdx(), ivQR2, optionsBanner, 1);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:{
			finish();
		}
			break;
		default:
			break;
		}
	}

}
