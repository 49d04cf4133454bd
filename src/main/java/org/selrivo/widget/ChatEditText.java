package org.selrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The chat bar's text field. While processing back is on, the back key (even with the keyboard
 * open) goes first to the OnBackPressListener; returning true consumes it.
 */
public class ChatEditText extends EditText {

	public interface OnBackPressListener {
		boolean onBackPressed();
	}

	private boolean mProcessingBack = false;
	private OnBackPressListener mOnBackPressListener;

	public ChatEditText(Context context) {
		super(context);
	}

	public ChatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProcessingBack(boolean processingBack) {
		mProcessingBack = processingBack;
	}

	public void setOnBackPressListener(OnBackPressListener listener) {
		mOnBackPressListener = listener;
	}

	/**
	 * onKeyPreIme sees keys before the input method does, so back reaches the listener even while
	 * the keyboard is open.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key's release is offered to the listener; the press always goes the normal way.
		if (mProcessingBack && mOnBackPressListener != null && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			// A listener answering false lets the normal back handling run.
			if (mOnBackPressListener.onBackPressed()) return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
