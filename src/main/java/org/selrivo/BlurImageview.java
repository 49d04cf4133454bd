package org.selrivo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Makes a blurred backdrop of a picture: the bitmap is shrunk, box-blurred twice each way and
 * stretched back by the view that shows it.
 */
public class BlurImageview {

	private static final int SHRINK = 8;
	private static final int RADIUS = 4;

	public static Drawable BlurImages(Bitmap bitmap, Context context) {
		// At least 1 pixel each way, so tiny pictures still work, e.g. 100x60 becomes 12x7.
		int w = Math.max(1, bitmap.getWidth() / SHRINK);
		int h = Math.max(1, bitmap.getHeight() / SHRINK);
		// Copied to a mutable ARGB_8888 bitmap so setPixels is allowed on it.
		Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		// Two box passes give a smoother falloff than one.
		for (int pass = 0; pass < 2; pass++) {
			boxBlur(pixels, w, h, 1, w);	// along rows
			boxBlur(pixels, h, w, w, 1);	// along columns
		}
		small.setPixels(pixels, 0, w, 0, 0, w, h);
		return new BitmapDrawable(context.getResources(), small);
	}

	/** Averages each pixel with its RADIUS neighbours on either side along one direction. */
	private static void boxBlur(int[] px, int len, int lines, int step, int lineStep) {
		// A copy of the line, so each average reads unblurred values, not ones already written.
		int[] line = new int[len];
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int i = 0; i < len; i++) line[i] = px[base + i * step];
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the ends and n counts what is left: at i = 0 it
				// averages 5 pixels, in the middle 9.
				for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++) {
					int c = line[k];
					// Alpha uses >>> so the sign bit is not smeared into the sum.
					a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
					n++;
				}
				px[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
