package org.selrivo.expand;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a bottom sheet in or out by animating its bottom margin. A visible sheet slides out to
 * minus its height and then turns GONE; a hidden one (its margin set to minus its height) turns
 * VISIBLE and slides in to a margin of 0.
 */
public class ExpandAnimation extends Animation {

	private final View mView;
	private final ViewGroup.MarginLayoutParams mLayoutParams;
	private final int mMarginStart;
	private final int mMarginEnd;
	private final boolean mWasShown;
	private boolean mEnded = false;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		mView = view;
		mLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		mMarginStart = mLayoutParams.bottomMargin;
		// Read before the next line forces VISIBLE, because this decides the direction.
		mWasShown = view.getVisibility() == View.VISIBLE;
		// The height is read now, so a view not yet laid out gives 0.
		mMarginEnd = mWasShown ? -view.getHeight() : 0;
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// Time 1 can be applied more than once. mEnded makes the final margin and GONE happen
		// once. Example: start 0, end -200 at time 0.25 gives -50.
		if (interpolatedTime < 1.0f) {
			mLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
			mView.requestLayout();
		} else if (!mEnded) {
			mEnded = true;
			mLayoutParams.bottomMargin = mMarginEnd;
			mView.requestLayout();
			if (mWasShown) mView.setVisibility(View.GONE);
		}
	}
}
