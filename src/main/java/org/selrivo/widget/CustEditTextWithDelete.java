/*
 * Keeps the right compound drawable in step with focus and text. init installs a text watcher and
 * an internal focus listener, and both call updateClear. A release over that drawable's strip
 * empties the field. A focus listener set from outside is stored and called from the internal one
 * rather than replacing it.
 */
package org.selrivo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * A search field with a clear button: an "x" at its right end while it has focus and text;
 * tapping the "x" empties the field.
 */
public class CustEditTextWithDelete extends EditText {

	private Drawable mClear;
	private OnFocusChangeListener mFocusListener;

	public CustEditTextWithDelete(Context context) {
		super(context);
		init();
	}

	public CustEditTextWithDelete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mClear = getResources().getDrawable(android.R.drawable.ic_delete);
		// A 40 px text gives (int) (40 × 1.2) = 48, a 48 px square icon.
		int size = (int) (getTextSize() * 1.2f);
		mClear.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClear();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// super is needed because the override below only stores the listener.
		super.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateClear();
				if (mFocusListener != null) mFocusListener.onFocusChange(v, hasFocus);
			}
		});
		updateClear();
	}

	/** Screens may set their own focus listener; the clear button keeps working beside it. */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		mFocusListener = l;
	}

	private void updateClear() {
		Drawable[] d = getCompoundDrawables();
		boolean show = hasFocus() && length() > 0;
		// Only the right slot changes; the other three drawables are passed back as they were.
		setCompoundDrawables(d[0], d[1], show ? mClear : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit strip is the icon's width just inside the right padding. On a 600 px field with
		// 20 px padding and a 48 px icon, a release at x 532 or more clears the field.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - mClear.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
