/*
 * Scans the text once for each emoticon code on the application object and lays an image span over
 * every occurrence of it. The characters themselves stay, so the text's length is unchanged.
 */
package org.selrivo.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import org.selrivo.MyGlobal;

/**
 * Turns the emoticon codes in a text (MyGlobal.emoticons, each also the name of its drawable)
 * into images the size of the text.
 */
public class SmileUtils {

	public static Spannable getSmiledText(Context context, CharSequence text, float textSize) {
		Spannable spannable = new SpannableString(text == null ? "" : text);
		String str = spannable.toString();
		String[] codes = ((MyGlobal) context.getApplicationContext()).emoticons;
		// For a 20 px text, (int) (20 × 1.2) = 24, so each image is 24 px square.
		int size = (int) (textSize * 1.2f);

		for (String code : codes) {
			int id = context.getResources().getIdentifier(code, "drawable", context.getPackageName());
			// A code with no drawable of that name stays plain text.
			if (id == 0) continue;
			for (int start = str.indexOf(code); start >= 0; start = str.indexOf(code, start + code.length())) {
				Drawable d = context.getResources().getDrawable(id);
				d.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), start, start + code.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
