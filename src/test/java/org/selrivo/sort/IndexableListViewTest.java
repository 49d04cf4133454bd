package org.selrivo.sort;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexableListViewTest {

	static final String SECTIONS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** Rows sorted by pinyin key, indexed the way the contact screens do it (StringMatcher on first letters). */
	static class Adapter extends BaseAdapter implements SectionIndexer {
		final String[] keys;

		Adapter(String[] keys) {
			this.keys = keys;
		}

		public int getCount() { return keys.length; }
		public Object getItem(int p) { return keys[p]; }
		public long getItemId(int p) { return p; }

		public View getView(int p, View v, ViewGroup parent) {
			TextView tv = new TextView(parent.getContext());
			tv.setText(keys[p]);
			tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
			return tv;
		}

		public int getPositionForSection(int section) {
			for (int i = section; i >= 0; i--)
				for (int j = 0; j < keys.length; j++)
					if (StringMatcher.match(String.valueOf(keys[j].charAt(0)), String.valueOf(SECTIONS.charAt(i)))) return j;
			return 0;
		}

		public int getSectionForPosition(int position) { return 0; }

		public Object[] getSections() {
			String[] s = new String[SECTIONS.length()];
			for (int i = 0; i < s.length; i++) s[i] = String.valueOf(SECTIONS.charAt(i));
			return s;
		}
	}

	/** Touching a letter on the bar scrolls to the first row of that letter, or of the nearest letter before it. */
	@Test
	public void touchOnIndexBarJumpsToFirstRowOfLetter() {
		String[] keys = new String[40];
		for (int i = 0; i < keys.length; i++) keys[i] = (i < 10 ? "A" : i < 20 ? "b" : i < 30 ? "D" : "Z") + "HANG" + i;
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		IndexableListView list = new IndexableListView(act, null);
		list.addHeaderView(new TextView(act));
		list.setFastScrollEnabled(true);
		list.setAdapter(new Adapter(keys));
		act.setContentView(list, new ViewGroup.LayoutParams(480, 810));
		shadowOf(Looper.getMainLooper()).idle();

		float slot = (float) list.getHeight() / SECTIONS.length();
		touchBar(list, slot * SECTIONS.indexOf('B') + slot / 2);
		assertEquals(1 + 10, list.getFirstVisiblePosition());	// "b" rows start at 10, after the header

		touchBar(list, slot * SECTIONS.indexOf('C') + slot / 2);
		assertEquals(1 + 10, list.getFirstVisiblePosition());	// no C: the B rows

		touchBar(list, slot * SECTIONS.indexOf('D') + slot / 2);
		assertEquals(1 + 20, list.getFirstVisiblePosition());
	}

	private static void touchBar(IndexableListView list, float y) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() - 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
