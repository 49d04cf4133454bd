/*
 * onMeasure asks for room for every dot plus padding, and onDraw centres the row of dots
 * horizontally and vertically in the actual width and height.
 */
package org.selrivo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page dots under a gallery or pager: setSize dots, the one at setPosition filled white, the
 * others grey, centred in the view.
 */
public class GalleryNavigator extends View {

	private int size = 0;
	/**
	 * Index of the filled dot; a value outside 0 to size-1 leaves every dot grey.
	 */
	private int position = 0;
	private int SPACING = 10;
	private int RADIUS = 6;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GalleryNavigator(Context context) {
		super(context);
	}

	public GalleryNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSize(int size) {
		this.size = size;
		invalidate();
	}

	public void setSPACING(int spacing) {
		SPACING = spacing;
		invalidate();
	}

	public void setRADIUS(int radius) {
		RADIUS = radius;
		invalidate();
	}

	public void setPosition(int position) {
		// Unlike the other setters, this one does not invalidate, so the new dot shows only at the
		// next draw.
		this.position = position;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With the defaults and 3 dots: 3*6*2 + 2*10 = 56 pixels, plus the horizontal padding.
		int w = size * RADIUS * 2 + Math.max(0, size - 1) * SPACING + getPaddingLeft() + getPaddingRight();
		int h = RADIUS * 2 + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int total = size * RADIUS * 2 + Math.max(0, size - 1) * SPACING;
		// Centre of the first dot: with a width of 100 and a total of 56, (100-56)/2 + 6 = 28.
		float x = (getWidth() - total) / 2f + RADIUS;
		float y = getHeight() / 2f;
		for (int i = 0; i < size; i++) {
			paint.setColor(i == position ? 0xFFFFFFFF : 0xFF888888);
			canvas.drawCircle(x, y, RADIUS, paint);
			x += RADIUS * 2 + SPACING;
		}
	}
}
