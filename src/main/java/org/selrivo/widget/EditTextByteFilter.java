package org.selrivo.widget;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits a field by bytes rather than characters: an ASCII character counts one, any other
 * (Chinese) two. Input that would pass the limit is cut to what still fits.
 */
public class EditTextByteFilter implements InputFilter {

	/** Nicknames: 16 bytes, 8 Chinese characters. */
	public static int MAX_NAME = 16;

	private final int mMaxBytes;

	public EditTextByteFilter(int maxBytes) {
		mMaxBytes = maxBytes;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Only the text that stays counts. The range being replaced, dstart to dend, is left out.
		int kept = byteCount(dest, 0, dstart) + byteCount(dest, dend, dest.length());
		int room = mMaxBytes - kept;
		int i = start;
		while (i < end) {
			// A surrogate pair is taken whole, counting 4 bytes, so it is never split.
			int step = Character.isHighSurrogate(source.charAt(i)) && i + 1 < end
					&& Character.isLowSurrogate(source.charAt(i + 1)) ? 2 : 1;
			int b = byteCount(source, i, i + step);
			if (b > room) break;
			room -= b;
			i += step;
		}
		// Null keeps the source unchanged.
		if (i == end) return null;
		// With 16 bytes and 7 Chinese characters already present, room is 2, so pasting "abc"
		// keeps "ab". A field already over the limit keeps nothing.
		return source.subSequence(start, i);
	}

	private static int byteCount(CharSequence s, int from, int to) {
		int n = 0;
		// Everything from 0x80 up counts 2, each surrogate half included.
		for (int i = from; i < to; i++) n += s.charAt(i) < 0x80 ? 1 : 2;
		return n;
	}
}
