package org.selrivo.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A gallery page that can be zoomed (with the MATRIX scale type): initView fits the whole image
 * into parentWidth x parentHeight, centred; zoom goes up to four times that; a zoomed image pans
 * but never leaves a gap at an edge.
 */
public class ScalableImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	public int parentWidth;
	public int parentHeight;
	public int imageWidth;
	public int imageHeight;

	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private float mMinScale = 1f;
	private float mScale = 1f;

	public ScalableImageView(Context context) {
		super(context);
	}

	public ScalableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageWidth(int width) {
		imageWidth = width;
	}

	public void setImageHeight(int height) {
		imageHeight = height;
	}

	public void initView() {
		// All four sizes must be set; otherwise the matrix is left as is and mMinScale stays 1.
		if (imageWidth <= 0 || imageHeight <= 0 || parentWidth <= 0 || parentHeight <= 0) return;
		// Example: a 2000x1000 image in a 1080x1920 parent gives min(0.54, 1.92) = 0.54. It is
		// drawn at 1080x540, with (1920 - 540) / 2 = 690 pixels above it.
		mMinScale = Math.min((float) parentWidth / imageWidth, (float) parentHeight / imageHeight);
		mScale = mMinScale;
		mMatrix.setScale(mScale, mScale);
		mMatrix.postTranslate((parentWidth - imageWidth * mScale) / 2f, (parentHeight - imageHeight * mScale) / 2f);
		setImageMatrix(mMatrix);
	}

	public boolean isZoomed() {
		// The 1% margin keeps float drift after zooming back out from counting as zoomed.
		return mScale > mMinScale * 1.01f;
	}

	public void zoom(float factor, float focusX, float focusY) {
		// mScale is clamped to between mMinScale and four times it. The matrix is scaled only by
		// the ratio f, so its scale stays equal to mScale.
		float target = Math.max(mMinScale, Math.min(mMinScale * MAX_ZOOM, mScale * factor));
		float f = target / mScale;
		mScale = target;
		mMatrix.postScale(f, f, focusX, focusY);
		fixTranslation();
	}

	public void panBy(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		fixTranslation();
	}

	/** Centres a side smaller than the parent and keeps a larger side covering it. */
	private void fixTranslation() {
		mMatrix.getValues(mValues);
		float tx = mValues[Matrix.MTRANS_X];
		float ty = mValues[Matrix.MTRANS_Y];
		mMatrix.postTranslate(limit(tx, imageWidth * mScale, parentWidth) - tx,
				limit(ty, imageHeight * mScale, parentHeight) - ty);
		setImageMatrix(mMatrix);
	}

	private static float limit(float t, float size, int parent) {
		// A side that fits is centred. A larger side keeps its offset between parent - size and 0,
		// so no edge shows a gap. For a 2160-pixel side in 1080, that is -1080 to 0.
		if (size <= parent) return (parent - size) / 2f;
		return Math.min(0, Math.max(parent - size, t));
	}
}
