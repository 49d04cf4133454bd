/*
 * The bar is drawn over the rows in dispatchDraw, and touches in it are claimed in
 * onInterceptTouchEvent so rows never receive them. mIndexing stays true from a down on the bar
 * until up or cancel, and each move calls jumpTo, which maps the finger's height to a section,
 * scrolls the list and redraws. Sections are read fresh from the adapter on each use, so a new
 * adapter needs no extra call.
 */
package org.selrivo.sort;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView with an A-Z index bar on its right edge, shown by setFastScrollEnabled(true). The
 * letters are the adapter's sections (its SectionIndexer); touching or dragging along the bar
 * jumps to getPositionForSection of the letter under the finger, past any header rows, and shows
 * that letter large in the middle of the list.
 */
public class IndexableListView extends ListView {

	// Set from the super constructor through setFastScrollEnabled, so it has no initializer.
	private boolean mIndexEnabled;
	private boolean mIndexing;
	private int mCurrentSection = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Super is never called, so this call does not turn on the platform's own fast scroller; it
	 * only switches the drawn bar and its touch handling.
	 */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		mIndexEnabled = enabled;
		invalidate();
	}

	@Override
	public boolean isFastScrollEnabled() {
		return mIndexEnabled;
	}

	private SectionIndexer getIndexer() {
		ListAdapter adapter = getAdapter();
		// addHeaderView wraps the adapter in a HeaderViewListAdapter, which does not implement
		// SectionIndexer, so the inner adapter is checked instead.
		if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	private Object[] getSections() {
		SectionIndexer indexer = getIndexer();
		return indexer == null ? null : indexer.getSections();
	}

	private float density() {
		return getResources().getDisplayMetrics().density;
	}

	private boolean inBar(float x) {
		// The touch strip is the rightmost 24 dp: width 1080 at density 3 gives x of at least
		// 1008.
		return x >= getWidth() - 24 * density();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Object[] sections = getSections();
		if (!mIndexEnabled || sections == null || sections.length == 0) return;

		float d = density();
		// Each letter gets an equal slot. Example: height 1300 and 26 letters give 50 px; at
		// density 3 the text is min(40, 36) = 36 px, with its baseline 43 px into the slot.
		float slot = (float) getHeight() / sections.length;
		float x = getWidth() - 12 * d;
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(Math.min(slot * 0.8f, 12 * d));
		for (int i = 0; i < sections.length; i++) {
			mPaint.setColor(mIndexing && i == mCurrentSection ? 0xFF2F8DEB : 0xFF666666);
			canvas.drawText(String.valueOf(sections[i]), x, slot * i + (slot + mPaint.getTextSize()) / 2, mPaint);
		}

		if (mIndexing && mCurrentSection >= 0 && mCurrentSection < sections.length) {
			float half = 36 * d;
			// A 72 dp rounded square centred in the list holds the letter being touched.
			mRect.set(getWidth() / 2f - half, getHeight() / 2f - half, getWidth() / 2f + half, getHeight() / 2f + half);
			mPaint.setColor(0xAA000000);
			canvas.drawRoundRect(mRect, 8 * d, 8 * d, mPaint);
			mPaint.setColor(0xFFFFFFFF);
			mPaint.setTextSize(40 * d);
			canvas.drawText(String.valueOf(sections[mCurrentSection]), mRect.centerX(),
					mRect.centerY() + mPaint.getTextSize() / 3, mPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claiming the down here keeps child rows from getting it, so the rest of the gesture
		// comes to onTouchEvent.
		if (mIndexEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN && inBar(ev.getX())) return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mIndexEnabled) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Without an indexer the down falls through to normal list scrolling.
					if (inBar(ev.getX()) && getSections() != null) {
						mIndexing = true;
						jumpTo(ev.getY());
						return true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (mIndexing) {
						jumpTo(ev.getY());
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mIndexing) {
						mIndexing = false;
						// Redraws to remove the large letter and the highlight.
						invalidate();
						return true;
					}
					break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void jumpTo(float y) {
		Object[] sections = getSections();
		if (sections == null || sections.length == 0) return;
		// Maps the height in proportion. Example: y 620 in a 1300 px list with 26 letters gives
		// 12.4, hence 12; drags above or below the list are clamped to the first or last letter.
		int section = (int) (y * sections.length / getHeight());
		mCurrentSection = Math.max(0, Math.min(sections.length - 1, section));
		// The indexer's position counts only adapter rows, so header rows are added to get the
		// list position.
		setSelection(getIndexer().getPositionForSection(mCurrentSection) + getHeaderViewsCount());
		invalidate();
	}
}
