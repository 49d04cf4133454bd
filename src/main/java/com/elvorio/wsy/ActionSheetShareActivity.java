/*
 * Shows a share sheet that slides up over a translucent window and reports which of seven targets
 * was tapped. A tap stores the target's code in selected and starts the closing animation. When
 * the animation ends, a message to the handler finishes the activity with RESULT_OK and the code
 * under "selected" in the launching intent. Tapping outside the pane or pressing back finishes
 * with RESULT_CANCELED instead, and the IT_KEY_FROME_TYPE extra decides whether the refresh entry
 * is visible.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvorio.wsy.items.ActionItem;

import java.util.ArrayList;

import org.selrivo.expand.ExpandAnimation;

public class ActionSheetShareActivity extends UIBaseActivity implements View.OnClickListener {

	/**
	 * With FROM_TYPE_QRCORD, refresh is made INVISIBLE; its listener stays set, but an invisible
	 * view gets no taps.
	 */
	public static int    FROM_TYPE_WEBVIEW = 0;
	public static int    FROM_TYPE_QRCORD  = 1;

	/**
	 * Codes returned as the "selected" extra for the target that was tapped.
	 */
	public static int    WECHAT         = 1000;
	public static int    WECHAT_MOMENT  = 1001;
	public static int    SINA           = 1002;
	public static int    QQ             = 1003;
	public static int    QZONE          = 1004;
	public static int    BROWSER        = 1005;
	public static int    COPYLINK       = 1006;
	public static int    REFRESH        = 1007;
	
	ArrayList<ActionItem>  actionList;
	LinearLayout      pushLayout = null;
	/**
	 * Guards the opening animation, so it runs on the first focus only.
	 */
	boolean           bFlag = false;
	/**
	 * The handler reads this after the animation ends, so each tap sets it before calling
	 * hidePane.
	 */
	int               selected = 0;
	
	private int m_nFromType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.actionsheet_share_layout);

		m_nFromType  = getIntent().getIntExtra("IT_KEY_FROME_TYPE", 0);  
		
		findViewById(R.id.secMain).setOnClickListener(this);
		
		findViewById(R.id.llWechatMoment).setOnClickListener(this);
		findViewById(R.id.llSina).setOnClickListener(this);
		findViewById(R.id.llQQ).setOnClickListener(this);
		findViewById(R.id.llWechat).setOnClickListener(this);
		findViewById(R.id.llBrowser).setOnClickListener(this);
		findViewById(R.id.llCopyLink).setOnClickListener(this);
		findViewById(R.id.llRefresh).setOnClickListener(this);
		
		if (m_nFromType == FROM_TYPE_QRCORD) {
			findViewById(R.id.llRefresh).setVisibility(View.INVISIBLE);
		}
		
		pushLayout = (LinearLayout)findViewById(R.id.pushLayout);
		// INVISIBLE keeps the pane in the layout, so its height can be read on first focus.
		pushLayout.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus); 

		// Heights are zero until layout, so the start position is set here: the bottom margin
		// becomes minus the pane height, then the pane is hidden and animated over 300 ms.
		if (!bFlag) {
			bFlag = true;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pushLayout.getLayoutParams();
			params.bottomMargin = pushLayout.getHeight() * -1;
			pushLayout.setVisibility(View.GONE);
			ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
			pushLayout.startAnimation(expandAni);
		}
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
	}

	@Override
	public void onBackPressed() {
		// Back cancels through the same animation as a tap outside the pane.
		hidePane(200);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.secMain:
			hidePane(200);
			break;

		case R.id.llWechat :
			selected = WECHAT;
			hidePane(201);
			break;
		case R.id.llWechatMoment :
			selected = WECHAT_MOMENT;
			hidePane(201);
			break;
		case R.id.llQQ :
			selected = QQ;
			hidePane(201);
			break;
		case R.id.llSina :
			selected = SINA;
			hidePane(201);
			break;			
		case R.id.llCopyLink :
			selected = COPYLINK;
			hidePane(201);
			break;	
		case R.id.llRefresh :
			selected = REFRESH;
			hidePane(201);
			break;	
		case R.id.llBrowser :
			selected = BROWSER;
			hidePane(201);
			break;
		}				
	}

	/**
	 * Returns an explicit code through the launching intent, the same way case 201 returns
	 * selected.
	 */
	void returnResult(int type) {
		Intent it = getIntent();
		it.putExtra("selected", type);
		setResult(RESULT_OK, it);
		finish();
	}

	/**
	 * Defers finishing to the main-thread handler with only "type" in the bundle: 200 cancels and
	 * 201 returns selected.
	 */
	private void gotoHandler(int type) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", type);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String strContent = msg.getData().getString("content");
			// Any other type value is ignored, and the activity stays open.
			switch (type) {
				case 200 :
				{
					setResult(RESULT_CANCELED);
					finish();
				}
				break;
				case 201 :
				{
					Intent it = getIntent();
					it.putExtra("selected", selected);
					setResult(RESULT_OK, it);
					finish();					
				}
				break;
			}
		}
	};

	/**
	 * The message is posted only in onAnimationEnd, so the result is set after the 300 ms slide
	 * has finished.
	 */
	protected void hidePane(final int type) {
		ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
		expandAni.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				gotoHandler(type);
			}

		});
		pushLayout.startAnimation(expandAni);
	}
}
