// Stand-in for zhy AutoLayout's AutoUtils. autoSize() scales a view's sizes from the design size to
// the screen; this project's layouts use real sizes (dp and sp), so there is nothing to scale and
// autoSize() leaves the view as it is.
package com.zhy.autolayout.utils;

import android.view.View;

public class AutoUtils {
	public static void autoSize(View view) {
	}
}
