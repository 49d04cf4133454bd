/*
 * Holds a forced size that setDimensions stores and onMeasure applies. Until both sides are
 * positive, measuring falls back to VideoView's own rules.
 */
package org.selrivo.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/** A VideoView measured to the size given by setDimensions instead of the video's own. */
public class CustomVideoView extends VideoView {

	private int mForceWidth = 0;
	private int mForceHeight = 0;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDimensions(int w, int h) {
		mForceWidth = w;
		mForceHeight = h;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sides must be above zero, so setDimensions(0, 0) or a single zero side restores
		// normal measuring.
		if (mForceWidth > 0 && mForceHeight > 0) {
			setMeasuredDimension(mForceWidth, mForceHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
