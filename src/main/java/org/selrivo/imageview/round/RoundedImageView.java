/*
 * Each onDraw builds a clip path over the content area inside the padding, clips the canvas to it,
 * lets ImageView draw the picture and then restores the canvas, so the clip touches nothing drawn
 * afterwards.
 */
package org.selrivo.imageview.round;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvorio.wsy.R;

/**
 * An ImageView that shows its picture clipped round: an oval (a circle when square) unless the
 * layout sets riv_oval="false", and then a rectangle with riv_corner_radius corners.
 */
public class RoundedImageView extends ImageView {

	private boolean mOval = true;
	private float mCornerRadius = 0;
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Missing attributes fall back to an oval and a zero radius. The one-argument constructor
		// skips this read, keeping the same defaults.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
		mOval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, true);
		mCornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, 0);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		mPath.reset();
		if (mOval) {
			mPath.addOval(mRect, Path.Direction.CW);
		} else {
			mPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		}
		// The saved count is restored after drawing, so the clip set just below covers only the
		// picture.
		int save = canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
