package org.selrivo;

/**
 * Strips emoji from text the server cannot store (names): pictographs outside the basic plane,
 * the dingbat and miscellaneous-symbol blocks, and the joiners and selectors that build emoji.
 */
public class EmojiFilter {

	public static String filterEmoji(String source) {
		// Null passes through as null.
		if (source == null) return null;
		StringBuilder sb = new StringBuilder(source.length());
		for (int i = 0; i < source.length(); ) {
			// Works on code points, so an emoji stored as a surrogate pair is dropped whole.
			int cp = source.codePointAt(i);
			if (!isEmoji(cp)) sb.appendCodePoint(cp);
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	private static boolean isEmoji(int cp) {
		// Whole blocks go, so plain symbols in them are lost too, e.g. the star U+2605.
		return (cp >= 0x1F000 && cp <= 0x1FAFF)
				|| (cp >= 0x2600 && cp <= 0x27BF)
				|| (cp >= 0x2300 && cp <= 0x23FF)
				|| (cp >= 0x2B00 && cp <= 0x2BFF)
				|| (cp >= 0xFE00 && cp <= 0xFE0F)
				|| cp == 0x200D || cp == 0x20E3
				|| (cp >= 0xE0000 && cp <= 0xE007F);
	}
}
