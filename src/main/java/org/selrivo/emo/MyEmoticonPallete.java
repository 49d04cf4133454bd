package org.selrivo.emo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fills a panel with one button per emoticon code, followed by a delete key. Each emoticon button
 * shows the drawable named like its code and carries the code as its tag; the delete key's tag
 * is "emdt". Clicks go to the listener given to initEmoticon.
 */
public class MyEmoticonPallete {

	private static final int COLUMNS = 7;

	private final Context mContext;
	private final LinearLayout mPane;
	private final String[] mCodes;
	private int mWidth;
	private int mHeight;

	public MyEmoticonPallete(Context context, LinearLayout pane, String[] codes) {
		mContext = context;
		mPane = pane;
		mCodes = codes;
	}

	public void setPaneSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void initEmoticon(View.OnClickListener listener) {
		mPane.removeAllViews();
		mPane.setOrientation(LinearLayout.VERTICAL);

		// The extra cell is the delete key: 20 codes give 21 cells and 3 rows of 7, and 21 codes
		// add a fourth row with the delete key and six blanks.
		int cells = mCodes.length + 1;
		int rows = (cells + COLUMNS - 1) / COLUMNS;
		// setPaneSize must run first, or every cell is 0 pixels. Integer division drops the
		// remainder, so a 705-pixel width gives 100-pixel cells.
		int cellW = mWidth / COLUMNS;
		int cellH = mHeight / rows;
		int pad = Math.min(cellW, cellH) / 6;

		LinearLayout row = null;
		for (int i = 0; i < rows * COLUMNS; i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(mContext);
				row.setOrientation(LinearLayout.HORIZONTAL);
				mPane.addView(row, new LinearLayout.LayoutParams(mWidth, cellH));
			}
			View cell;
			if (i < mCodes.length) {
				ImageView iv = new ImageView(mContext);
				iv.setImageResource(mContext.getResources().getIdentifier(mCodes[i], "drawable", mContext.getPackageName()));
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setPadding(pad, pad, pad, pad);
				iv.setTag(mCodes[i]);
				iv.setOnClickListener(listener);
				cell = iv;
			} else if (i == mCodes.length) {
				TextView del = new TextView(mContext);
				del.setText("删除");
				del.setTextColor(0xFF333333);
				del.setGravity(Gravity.CENTER);
				del.setTag("emdt");
				del.setOnClickListener(listener);
				cell = del;
			} else {
				// Blank fillers keep the last row's cells in their columns.
				cell = new View(mContext);
			}
			row.addView(cell, new LinearLayout.LayoutParams(cellW, cellH));
		}
	}
}
