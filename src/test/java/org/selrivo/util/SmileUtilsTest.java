/*
 * Runs SmileUtils.getSmiledText on Chinese characters mixed with two distinct codes, a repeated
 * code and a trailing em99, then checks that the text is unchanged and which offsets carry
 * ImageSpans.
 */
package org.selrivo.util;

import static org.junit.Assert.assertEquals;

import android.text.Spannable;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmileUtilsTest {

	/** Each emoticon code (MyGlobal.emoticons) becomes an image over its four characters; other text stays. */
	@Test
	public void emoticonCodesBecomeImages() {
		Spannable sp = SmileUtils.getSmiledText(RuntimeEnvironment.getApplication(), "好em01呀em24em01em99", 20f);

		assertEquals("好em01呀em24em01em99", sp.toString());
		ImageSpan[] spans = sp.getSpans(0, sp.length(), ImageSpan.class);
		assertEquals(3, spans.length);
		int covered = 0;
		for (ImageSpan span : spans) {
			int start = sp.getSpanStart(span);
			assertEquals(4, sp.getSpanEnd(span) - start);
			// The expected starts are 1, 6 and 10 (em01, em24, em01), all below 32, so each sets
			// one bit of an int. That leaves em99 at offset 14 uncovered.
			covered |= 1 << start;
		}
		assertEquals(1 << 1 | 1 << 6 | 1 << 10, covered);
	}
}
