// Small replacement for the pull-to-refresh swipe-menu list (cn.swu): a ListView that
// - refreshes when pulled down at its top (IXListViewListener.onRefresh, until stopRefresh()),
// - loads more when pulled up at its end or when its footer is tapped (onLoadMore, until
//   stopLoadMore()),
// - gives each row the swipe menu that its SwipeMenuCreator makes for the row's view type: a swipe
//   to the left shows it, a swipe to the right or a touch on another row hides it, and a tap on a
//   button calls OnMenuItemClickListener with the row's adapter position and the button's index.
// Its refresh header is the list's first header row, so item positions given to
// OnItemClickListener start at 1 (the menu listener gets the adapter's own position).
package cn.swu.pulltorefresh;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

import cn.swu.swipemenulistview.SwipeMenu;
import cn.swu.swipemenulistview.SwipeMenuCreator;
import cn.swu.swipemenulistview.SwipeMenuItem;

/**
 * Unlike the swipe-menu and XListView lists it stands in for, the header here is plain text with
 * no arrow or progress indicator, and it does not stretch with the pull. A row's menu does not
 * follow the finger either; it appears all at once when a leftward swipe is released.
 */
public class PullToRefreshSwipeMenuListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private TextView headerText;
	private TextView footerText;
	private float threshold;
	private int touchSlop;
	private boolean refreshEnable = true;
	private boolean loadEnable = true;
	private boolean swipeEnable = true;
	private boolean refreshing;
	private boolean loading;
	private String refreshTime = "";
	private IXListViewListener listener;
	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener menuListener;

	private float downX;
	private float downY;
	private boolean pullDown;
	private boolean pullUp;
	private boolean swiping;
	private Row touchRow;
	private Row openRow;

	public PullToRefreshSwipeMenuListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = getResources().getDisplayMetrics().density;
		threshold = 60 * density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		int pad = (int) (12 * density);

		LinearLayout header = new LinearLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		headerText.setPadding(0, pad, 0, pad);
		headerText.setVisibility(GONE);
		header.addView(headerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER);
		footerText.setPadding(0, pad, 0, pad);
		footerText.setText("查看更多");
		footerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(footerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnable = enable;
		if (!enable) stopRefresh();
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnable = enable;
		footerText.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setSwipeEnable(boolean enable) {
		swipeEnable = enable;
	}

	public void setRefreshTime(String time) {
		refreshTime = time == null ? "" : time;
	}

	public void stopRefresh() {
		refreshing = false;
		headerText.setVisibility(GONE);
	}

	public void stopLoadMore() {
		loading = false;
		footerText.setText("查看更多");
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		menuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		menuListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	private void showHeader(String state) {
		headerText.setText(refreshTime.length() > 0 ? state + "\n最近更新: " + refreshTime : state);
		headerText.setVisibility(VISIBLE);
	}

	private void startLoadMore() {
		if (!loadEnable || loading) return;
		loading = true;
		footerText.setText("正在加载…");
		if (listener != null) listener.onLoadMore();
	}

	private void closeMenu() {
		if (openRow != null && openRow.menuView != null) openRow.menuView.setVisibility(GONE);
		openRow = null;
	}

	private Row rowAt(float x, float y) {
		int p = pointToPosition((int) x, (int) y);
		if (p == INVALID_POSITION) return null;
		View child = getChildAt(p - getFirstVisiblePosition());
		return child instanceof Row ? (Row) child : null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		boolean refresh = false;
		boolean more = false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			touchRow = rowAt(downX, downY);
			if (openRow != null && openRow != touchRow) closeMenu();
			pullDown = refreshEnable && !refreshing && !canScrollVertically(-1);
			pullUp = loadEnable && !loading && !canScrollVertically(1);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!swiping && swipeEnable && touchRow != null && touchRow.menuView != null
					&& Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				swiping = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) return true;
			if (pullDown && dy > 0) showHeader(dy >= threshold ? "松开刷新" : "下拉刷新");
			break;
		case MotionEvent.ACTION_UP:
			if (swiping) {
				swiping = false;
				closeMenu();
				if (dx < 0 && touchRow.menuView != null) {
					touchRow.menuView.setVisibility(VISIBLE);
					openRow = touchRow;
				}
				return true;
			}
			refresh = pullDown && dy >= threshold;
			more = !refresh && pullUp && -dy >= threshold;
			if (!refresh && !refreshing) headerText.setVisibility(GONE);
			break;
		case MotionEvent.ACTION_CANCEL:
			swiping = false;
			if (!refreshing) headerText.setVisibility(GONE);
			break;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (refresh) {
			refreshing = true;
			showHeader("正在刷新…");
			if (listener != null) listener.onRefresh();
		} else if (more) {
			startLoadMore();
		}
		return handled;
	}

	/** A list row: the adapter's view, then the row's swipe menu (hidden until swiped). */
	private static class Row extends LinearLayout {
		View menuView;

		Row(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
		}
	}

	/** Wraps the app's adapter so that each row carries its swipe menu. */
	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
			View old = row.getChildCount() > 0 ? row.getChildAt(0) : null;
			View content = adapter.getView(position, old, parent);
			row.removeAllViews();
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			row.addView(content, new LinearLayout.LayoutParams(0, lp != null ? lp.height : LayoutParams.WRAP_CONTENT, 1f));
			row.menuView = null;
			if (row == openRow) openRow = null;
			if (menuCreator != null) {
				final SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
				menuCreator.create(menu);
				List<SwipeMenuItem> items = menu.getMenuItems();
				if (!items.isEmpty()) {
					LinearLayout menuView = new LinearLayout(getContext());
					for (int i = 0; i < items.size(); i++) {
						final int index = i;
						View button = items.get(i).createView();
						button.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								closeMenu();
								if (menuListener != null) menuListener.onMenuItemClick(position, menu, index);
							}
						});
						menuView.addView(button);
					}
					menuView.setVisibility(GONE);
					// The content has width 0 and weight 1, so showing the menu narrows the row's
					// content instead of sliding it aside as the swipe-menu library does.
					row.addView(menuView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
					row.menuView = menuView;
				}
			}
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() { return adapter; }

		@Override
		public int getCount() { return adapter.getCount(); }

		@Override
		public Object getItem(int position) { return adapter.getItem(position); }

		@Override
		public long getItemId(int position) { return adapter.getItemId(position); }

		@Override
		public boolean hasStableIds() { return adapter.hasStableIds(); }

		@Override
		public int getItemViewType(int position) { return adapter.getItemViewType(position); }

		@Override
		public int getViewTypeCount() { return adapter.getViewTypeCount(); }

		@Override
		public boolean isEmpty() { return adapter.isEmpty(); }

		@Override
		public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }

		@Override
		public boolean isEnabled(int position) { return adapter.isEnabled(position); }

		@Override
		public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
	}
}
