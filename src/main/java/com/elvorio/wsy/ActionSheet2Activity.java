/*
 * Shows a bottom sheet with one button per ActionItem from the actionList extra and returns the
 * chosen Id to the caller. onCreate builds the buttons and keeps pushLayout invisible; the first
 * gain of window focus starts the entry animation. A button, Cancel, a tap on the background or
 * Back all lead to hidePane, which plays ExpandAnimation and only when it ends posts a message to
 * handler. handler then finishes with RESULT_CANCELED for type 200, or with RESULT_OK and selected
 * for type 201.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvorio.wsy.items.ActionItem;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.expand.ExpandAnimation;

public class ActionSheet2Activity  extends UIBaseActivity implements View.OnClickListener {
	ArrayList<ActionItem> actionList;
	LinearLayout pushLayout = null;
	/**
	 * Makes the entry animation run on the first focus gain only, not on later ones.
	 */
	boolean bFlag = false;
	/**
	 * Id of the tapped item; handler reads it when type 201 arrives.
	 */
	int selected = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actionsheet2_layout);
		actionList = getIntent().getParcelableArrayListExtra("actionList");

		Button btn = (Button) findViewById(R.id.btnCancel);
		btn.setOnClickListener(this);
		findViewById(R.id.secMain).setOnClickListener(this);

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

		contentLayout.removeAllViews();
		for(int i = 0; i< actionList.size(); i++) {
            v = (LinearLayout) vi.inflate(R.layout.actionsheet2_button, null);
            Button cc = (Button) v.findViewById(R.id.btnSelect);
            cc.setText(actionList.get(i).title);
			// The Id is stored as a string tag and parsed back on click, so each listener finds
			// its item without capturing the loop index.
			cc.setTag(Integer.toString(actionList.get(i).Id));
			cc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int Id  = MyUtil.getIntFromString((String) v.getTag());
					selected = Id;
					hidePane(201);
				}
			});
            contentLayout.addView(v);
		}

		pushLayout = (LinearLayout)findViewById(R.id.pushLayout);
		// INVISIBLE rather than GONE keeps the panel in layout, so it has a real height when
		// onWindowFocusChanged reads it.
		pushLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(!bFlag){
			bFlag = true;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pushLayout.getLayoutParams();
			// Moves the panel down by its own height; for a 400 px panel the bottom margin becomes
			// -400.
			lp.bottomMargin = pushLayout.getHeight()*-1;
			pushLayout.setVisibility(View.GONE);
			ExpandAnimation expandAni = new ExpandAnimation(pushLayout,300);
			pushLayout.startAnimation(expandAni);
		}
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Forcing the translucent style over the declared theme lets the calling screen show
		// behind the sheet.
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
	}

	@Override
	public void onBackPressed() {
		hidePane(200);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.secMain:
				hidePane(200);
				break;
			case R.id.btnCancel:
				hidePane(200);
				break;
		}
	}

	/**
	 * Finishes at once with RESULT_OK and the given value as selected, with no closing animation.
	 */
	void returnResult(int type){
		Intent it = getIntent();
		it.putExtra("selected", type);
		setResult(RESULT_OK, it);
		finish();
	}

	private Handler handler = new Handler()
	{
		public void handleMessage (Message msg)
		{
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			switch (type) {
				case 200:{
					setResult(RESULT_CANCELED);
					finish();
					break;
				}
				case 201:{
					Intent it = getIntent();
					it.putExtra("selected", selected );
					setResult(RESULT_OK, it);
					finish();
					break;
				}

			}
		}
	};

	/**
	 * sendMessage queues the message, so the result is set and the activity finished after
	 * onAnimationEnd has returned.
	 */
	private void gotoHandler(int type){
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", type);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	protected void hidePane(final int type){
		ExpandAnimation expandAni = new ExpandAnimation(pushLayout,300);
		expandAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) { }
			@Override
			public void onAnimationEnd(Animation arg0) {
				gotoHandler(type);
			}
		});
		pushLayout.startAnimation(expandAni);
	}

}
