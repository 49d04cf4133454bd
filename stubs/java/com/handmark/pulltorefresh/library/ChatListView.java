// Stand-in for the chat history list that this app used inside PullToRefreshChatListView (the
// handmark library has no such class): a plain ListView, with no header row of its own.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ChatListView extends ListView {

	public ChatListView(Context context) {
		super(context);
	}

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
