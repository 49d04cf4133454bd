// Small replacement for handmark pull-to-refresh's PullToRefreshBase: a vertical layout holding a
// header label and the refreshable view. When the view is at its top and is pulled down far enough
// and let go, the header shows the refreshing text and the OnRefreshListener is called; it stays so
// until onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pulls only from the top, with a plain text header that neither follows the finger nor animates
 * when refreshing starts or ends. The handmark library also offers pulling from the end and shows
 * an image in its header.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final TextView header;
	private final float threshold;
	private CharSequence pullLabel = "下拉刷新";
	private CharSequence releaseLabel = "松开刷新";
	private CharSequence refreshingLabel = "正在刷新…";
	private OnRefreshListener<T> listener;
	private boolean pullEnabled = true;
	private boolean scrollingWhileRefreshing;
	private boolean refreshing;
	private boolean pulling;
	private float downY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		threshold = 60 * density;
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, (int) (12 * density), 0, (int) (12 * density));
		header.setVisibility(GONE);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The refreshable view is made from this view's attributes (list looks); what this view
		// itself shows (visibility, padding, background) stays with this view.
		refreshableView = createRefreshableView(context, attrs);
		refreshableView.setVisibility(VISIBLE);
		refreshableView.setPadding(0, 0, 0, 0);
		refreshableView.setBackgroundDrawable(null);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setScrollingWhileRefreshingEnabled(boolean enabled) {
		scrollingWhileRefreshing = enabled;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		pullEnabled = enabled;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
	}

	/**
	 * Both flags are ignored and the labels always go to the single header, whereas in the
	 * handmark library they pick the header and/or footer layouts.
	 */
	public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		return new ILoadingLayout() {
			@Override
			public void setPullLabel(CharSequence label) {
				pullLabel = label;
			}

			@Override
			public void setRefreshingLabel(CharSequence label) {
				refreshingLabel = label;
				if (refreshing) header.setText(label);
			}

			@Override
			public void setReleaseLabel(CharSequence label) {
				releaseLabel = label;
			}
		};
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (refreshing && !scrollingWhileRefreshing) return true;
		boolean start = false;
		if (pullEnabled && !refreshing) {
			float dy = ev.getY() - downY;
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				pulling = !refreshableView.canScrollVertically(-1);
				break;
			case MotionEvent.ACTION_MOVE:
				if (pulling && dy > 0) {
					header.setText(dy >= threshold ? releaseLabel : pullLabel);
					header.setVisibility(VISIBLE);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (pulling && dy >= threshold) {
					refreshing = start = true;
					header.setText(refreshingLabel);
					header.setVisibility(VISIBLE);
				} else {
					header.setVisibility(GONE);
				}
				pulling = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				pulling = false;
				header.setVisibility(GONE);
				break;
			}
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (start && listener != null) {
			listener.onRefresh(this);
		}
		return handled;
	}
}
