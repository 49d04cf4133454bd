/*
 * Login screen with two tabs, password login and fast login, each held in a fragment in the same
 * container. initView adds the two fragments, or finds them again by tag, and starts with the
 * password tab shown. A tab click that changes the tab recolours the labels, slides the underline
 * from one label to the other, and swaps which fragment is visible in a new animated transaction.
 * ifPasswordNow and ifFastNow are always set as opposites and stop a tab from being re-selected.
 */
package com.elvorio.wsy;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvorio.wsy.fragment.FastLoginFragment;
import com.elvorio.wsy.fragment.PasswordLoginFragment;

public class LoginWithMessageActivity extends UIBaseActivity{
	
	/** 快速登录*/
	private TextView fastLoginTextView;
	/** 密码登录*/
	private TextView passwrodLoginTextView;
	/** 选择线*/
	private LinearLayout typeLineLinearLayout;
	/** Fragment管理器*/
	private FragmentManager fragmentManager;
	/** Fragment事务*/
	private FragmentTransaction fragmentTransaction;
	/** 快速登录Fragment */
	private FastLoginFragment fastLoginFragment;
	/** 密码登录Fragment*/
	private PasswordLoginFragment passwordLoginFragment;
	/** 密码登录选中时X点*/
	private int passwordXPosition = 0;
	/** 快速登录选中时X点*/
	private int fastXPosition = 0;
	/** 转换到快速登录动画*/
	private TranslateAnimation toFastLoginAnimation;
	/** 转换到密码登录动画*/
	private TranslateAnimation toPasswordLoginAnimation;
	/** 当前是否是密码登录状态*/
	private boolean ifPasswordNow = true;
	/** 当前是否是快速登录状态*/
	private boolean ifFastNow = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_with_message);
		initView();
	}

	private void initView() 
	{
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_denglu));
		
		passwrodLoginTextView = (TextView) findViewById(R.id.activity_passwrod_login_tv);
		passwrodLoginTextView.setOnClickListener(this);
		fastLoginTextView = (TextView) findViewById(R.id.activity_fast_login_tv);
		fastLoginTextView.setOnClickListener(this);
		typeLineLinearLayout = (LinearLayout) findViewById(R.id.activity_typeline_login_ll);
		
		fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager has already restored both fragments, so they are
		// found here instead of being added twice.
		passwordLoginFragment = (PasswordLoginFragment) fragmentManager.findFragmentByTag("passwordLogin");
		fastLoginFragment = (FastLoginFragment) fragmentManager.findFragmentByTag("fastLogin");
		
		fragmentTransaction = fragmentManager.beginTransaction();
		// Both fragments are added once and found again by tag after recreation. Tab switches only
		// hide and show them, so each keeps its own state.
		if (passwordLoginFragment == null) 
		{
			passwordLoginFragment = new PasswordLoginFragment();
			fragmentTransaction.add(R.id.activity_login_main_ll, passwordLoginFragment, "passwordLogin");
		}
		if (fastLoginFragment == null) 
		{
			fastLoginFragment = new FastLoginFragment();
			fragmentTransaction.add(R.id.activity_login_main_ll, fastLoginFragment, "fastLogin");
		}
		// Setup always ends on the password tab, matching the initial ifPasswordNow true, even
		// after recreation.
		fragmentTransaction.hide(fastLoginFragment);
		fragmentTransaction.show(passwordLoginFragment);
		fragmentTransaction.commit();
	}
	
	/**
	 * Computed lazily on the first tab switch, since labels have no position or width before
	 * layout. Each offset centres the underline under a label. For example, a label at x 100 with
	 * width 200 and a line width of 60 gives 100 + 100 - 30 = 170.
	 */
	private void getPosition()
	{
		if (fastXPosition == 0 || passwordXPosition == 0) 
		{
			fastXPosition = (int)fastLoginTextView.getX() + fastLoginTextView.getWidth()/2 - typeLineLinearLayout.getWidth()/2;
			passwordXPosition = (int)passwrodLoginTextView.getX() + passwrodLoginTextView.getWidth()/2 - typeLineLinearLayout.getWidth()/2;
			
			// TranslateAnimation only moves the drawing, so setFillAfter keeps the line at its end
			// offset after the 300 ms slide.
			toFastLoginAnimation = new TranslateAnimation(passwordXPosition, fastXPosition, 0, 0);
			toFastLoginAnimation.setFillAfter(true);
			toFastLoginAnimation.setDuration(300);
			
			toPasswordLoginAnimation = new TranslateAnimation(fastXPosition, passwordXPosition, 0, 0);
			toPasswordLoginAnimation.setFillAfter(true);
			toPasswordLoginAnimation.setDuration(300);
			
			// The line's margins are zeroed so the computed offsets are applied from its
			// unmargined layout position.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(typeLineLinearLayout.getLayoutParams());
			params.setMargins(0, 0, 0, 0);
	        typeLineLinearLayout.setLayoutParams(params);
		}
	}
	
	private void toFsatLogin()
	{
		// getPosition must run first because the animations stay null until it has.
		getPosition();
		ifPasswordNow = false;
		ifFastNow = true;
		
		passwrodLoginTextView.setTextColor(getResources().getColor(R.color.black8));
		fastLoginTextView.setTextColor(getResources().getColor(R.color.black));
		
		typeLineLinearLayout.startAnimation(toFastLoginAnimation);
	}

	private void toPasswordLogin()
	{
		getPosition();
		ifPasswordNow = true;
		ifFastNow = false;
		
		passwrodLoginTextView.setTextColor(getResources().getColor(R.color.black));
		fastLoginTextView.setTextColor(getResources().getColor(R.color.black8));
		
		typeLineLinearLayout.startAnimation(toPasswordLoginAnimation);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.activity_passwrod_login_tv:
			if (!ifPasswordNow) 
			{
				toPasswordLogin();
				
				// A committed transaction cannot be reused, so each switch begins a new one.
				fragmentTransaction = fragmentManager.beginTransaction();
				// Both directions use the same enter and exit animations.
				fragmentTransaction.setCustomAnimations(R.anim.rotate_rtol_in, R.anim.rotate_rtol_out);
				fragmentTransaction.hide(fastLoginFragment);
				fragmentTransaction.show(passwordLoginFragment);
				fragmentTransaction.commit();
			}
			break;
		case R.id.activity_fast_login_tv:
			if (!ifFastNow) 
			{
				toFsatLogin();
				
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.rotate_rtol_in, R.anim.rotate_rtol_out);
				fragmentTransaction.hide(passwordLoginFragment);
				fragmentTransaction.show(fastLoginFragment);
				fragmentTransaction.commit();
			}
			
			break;
		// The back button only closes this screen.
		case R.id.btnBack:
			finish();
			break;
		default:
			break;
		}
	}
	
}
