// Stand-in for the swipe-menu list's SwipeMenuItem: one button of a row's swipe menu (background,
// width in px, title, title size in sp, title colour).
package cn.swu.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwipeMenuItem {
	private final Context context;
	private Drawable background;
	private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
	private String title;
	private int titleSize;
	private int titleColor = Color.WHITE;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) { this.background = background; }

	public void setWidth(int width) { this.width = width; }

	public void setTitle(String title) { this.title = title; }

	public void setTitleSize(int titleSize) { this.titleSize = titleSize; }

	public void setTitleColor(int titleColor) { this.titleColor = titleColor; }

	/** The button that shows this item. */
	public TextView createView() {
		TextView tv = new TextView(context);
		tv.setText(title);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(titleColor);
		if (titleSize > 0) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
		if (background != null) tv.setBackgroundDrawable(background.getConstantState() != null
				? background.getConstantState().newDrawable() : background);
		tv.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		return tv;
	}
}
