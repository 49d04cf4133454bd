/*
 * Routes touches on the selected page between pinch zoom, panning and page changes. Every event
 * first goes to a ScaleGestureDetector whose onScale zooms the ScalableImageView found inside the
 * selected view; scrolls pan that image while it is zoomed, and flings become a single D-pad step
 * when it is not.
 */
package org.selrivo.gallery;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

/**
 * A Gallery of ScalableImageView pages: a pinch zooms the shown page, a drag pans it while it is
 * zoomed, and a fling moves one page at a time when it is not.
 */
public class ScalableGallery extends Gallery {

	public Activity parentActivity;

	private final ScaleGestureDetector mScaleDetector;

	public ScalableGallery(Context context) {
		this(context, null);
	}

	public ScalableGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				ScalableImageView iv = currentImage();
				if (iv != null) iv.zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	private ScalableImageView currentImage() {
		return findImage(getSelectedView());
	}

	/**
	 * Depth-first search in child order: returns the view itself or the first ScalableImageView
	 * beneath it, and null when there is none, including when no view is selected.
	 */
	private static ScalableImageView findImage(View v) {
		if (v instanceof ScalableImageView) return (ScalableImageView) v;
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				ScalableImageView iv = findImage(group.getChildAt(i));
				if (iv != null) return iv;
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// Pinches and any multi-finger event stop here, so Gallery never scrolls or changes page
		// while two fingers are down.
		if (mScaleDetector.isInProgress() || event.getPointerCount() > 1) return true;
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		ScalableImageView iv = currentImage();
		if (iv != null && iv.isZoomed()) {
			// GestureDetector gives distances as previous minus current position, so they are
			// negated to move the image with the finger.
			iv.panBy(-distanceX, -distanceY);
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		ScalableImageView iv = currentImage();
		if (iv == null || !iv.isZoomed()) {
			// A rightward fling has positive velocity and sends DPAD_LEFT, stepping to the
			// previous page; a leftward one steps to the next.
			onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		// Always consumed, so Gallery's own fling, which can pass several pages, never runs, and a
		// fling on a zoomed page does nothing.
		return true;
	}
}
