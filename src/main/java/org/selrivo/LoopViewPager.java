package org.selrivo;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager whose page numbers wrap around: moving past the last page goes back to the first,
 * so an auto-advancing banner keeps cycling.
 */
public class LoopViewPager extends ViewPager {

	public LoopViewPager(Context context) {
		super(context);
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentItem(int item) {
		// The one-argument form always scrolls smoothly.
		setCurrentItem(item, true);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count > 0) {
			// Wraps both ways: with 5 pages, -1 becomes 4 and 5 becomes 0.
			int wrapped = ((item % count) + count) % count;
			// A jump back to the first page is not animated across every page in between.
			super.setCurrentItem(wrapped, smoothScroll && wrapped == item);
		} else {
			// Without pages, the number goes through unchanged.
			super.setCurrentItem(item, smoothScroll);
		}
	}
}
