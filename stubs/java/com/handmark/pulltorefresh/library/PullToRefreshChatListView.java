// Stand-in for the app's pull-to-refresh chat history list (not part of the handmark library): a
// ChatListView that calls its OnRefreshListener when pulled down at the top (see PullToRefreshBase).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshChatListView extends PullToRefreshBase<ChatListView> {

	public PullToRefreshChatListView(Context context) {
		super(context);
	}

	public PullToRefreshChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ChatListView createRefreshableView(Context context, AttributeSet attrs) {
		ChatListView lv = new ChatListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}
}
