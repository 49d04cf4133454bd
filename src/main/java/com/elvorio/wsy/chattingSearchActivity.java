/*
 * Searches the locally stored messages of one conversation, passed as the "sel_item" NewsItem, for
 * a keyword and lists the hits in a pull-to-refresh list. RefreshData restarts the search from the
 * first page, and getMoreNews appends the next page, continuing after the msgIdx of the last row
 * shown, when scrolling nears the end. Both read through DBUtil.readMessageList on the calling
 * thread and take a page of fewer than 20 rows as the last one, recorded in isMore. The adapter
 * draws straight from arrItems, so each change to that list is followed by notifyDataSetChanged.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.util.SmileUtils;
import org.selrivo.widget.CustEditTextWithDelete;

/*
 * 제목 : 대화 기록 보기
*/
public class chattingSearchActivity extends MyBaseActivity2 {
	PullToRefreshListView lvList;
	ListView actualListView;
	CustEditTextWithDelete etKeyword;
		
	/**
	 * True only when the last page read had 20 or more rows; onScroll loads further pages only
	 * while it holds.
	 */
	boolean isMore = false;	
	public ArrayList<MessageItem> arrItems = new ArrayList<MessageItem>();
	MyListAdapter adapter = null;		
	/**
	 * Search term; while it is empty RefreshData reads nothing and the list stays blank.
	 */
	String keyword = "";
	
	/**
	 * Conversation being searched; its isGroup, targetIdx and chatType scope every query and its
	 * name labels the rows.
	 */
	NewsItem sel_item;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting_search);
		
		sel_item = getIntent().getParcelableExtra("sel_item");	
		
		initView();
		initListViewListener();
		initEditTextListener();
        RefreshData();
        
        // The keyboard for the search field is requested half a second after creation rather than
        // at once.
        new Handler().postDelayed(new Runnable(){
			public void run() {
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
		    }
		}, 500);
	}
    
    @Override
	protected void onPause() {		
		//키패드 숨기는 부분
    	Utils.hideKeyboard(mContext, etKeyword);
		
		super.onPause();
	}
    
    void initView() {		
		((TextView)findViewById(R.id.tvCancel)).setOnClickListener(this);
		
		etKeyword = (CustEditTextWithDelete)findViewById(R.id.etKeyword);      
		
		lvList = (PullToRefreshListView)findViewById(R.id.lvList); 
        actualListView = lvList.getRefreshableView();       
        lvList.setScrollingWhileRefreshingEnabled(true);
	}
    
	void initListViewListener() {
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				switch (scrollState) { 
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// the list is not scrolling  
						break; 
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// the list is flinging  
						break; 
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// "this" user is touching the screen  
						break; 
				}
			}
		
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads ahead when fewer than three rows remain past the visible ones: with
				// firstVisibleItem 10, visibleItemCount 8 and totalItemCount 20, 10 + 8 + 3 = 21 >
				// 20 triggers a load. The totalItemCount check keeps an empty list from triggering
				// it.
				if(totalItemCount > 0 && (firstVisibleItem + visibleItemCount + 3) > totalItemCount) {
					// The thread flag, held for the length of getMoreNews, keeps repeated scroll
					// callbacks from starting a second page load.
					if(isMore && getThread_flag() == false) {
						getMoreNews();
					}
				}
			}       
	    });
		
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
             public void onRefresh(PullToRefreshBase<ListView> refreshView) {
             	// While a page load holds the flag, the pull gesture is just closed instead of
             	// restarting the search.
             	if(getThread_flag() == true) {
             		MyUtil.postRefreshComplete(lvList); 
             	}else {    
             		RefreshData();        	
	        	}
             }
        });
		
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		    	// List positions run one ahead of arrItems indexes, so pos is shifted down and
		    	// anything outside the list range is ignored.
		    	int index = pos-1;		    	
		        if(index >= 0 && index < arrItems.size()) {	
		        	MessageItem item = arrItems.get(index);
		        }
		    }
		});

		adapter = new MyListAdapter(mContext);
		actualListView.setAdapter(adapter);
	}
    
    void initEditTextListener() {		
        etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action runs a search; other actions return false and
                // fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					//키패드 숨기는 부분
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
                	
                	performFilter();
                    handled = true;
                }
                return handled;
            }
        });
	}
    
    void performFilter() {
    	// The trimmed text becomes keyword and replaces the current results starting from the
    	// first page.
    	keyword = etKeyword.getText().toString().trim();
       	RefreshData();
    }
    
    @Override
	public void onClick(final View v) {
		switch (v.getId()) 
		{
			case R.id.tvCancel: //검색 취소					
				// The term and the results are cleared before the screen closes.
				keyword = "";
		        arrItems.clear();
				adapter.notifyDataSetChanged();
				
				//키패드 숨기는 부분
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
				
				finish();
				break;
			
			default:
				break;
		}	
	}
    
    /**
     * Caches a row's child views on the row through setTag so recycled rows skip findViewById.
     */
    public class ViewHolder
	{
		RoundedImageView ivItemIcon = null;
		TextView tvItemName = null;
		TextView tvItemDesc = null;
		TextView tvItemDate = null;
    }
	
	public class MyListAdapter extends BaseAdapter {
	    Context mContext = null;
	    
	    public MyListAdapter(Context context) {
	    	mContext = context;
	    }
	    
	    public int getCount() {
	        return arrItems.size();
	    }
	
	    public MessageItem getItem(int position) {
	        return (MessageItem)arrItems.get(position);
	    }
	
	    public long getItemId(int position) {
	        return position;	
	    }
	    
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	View v = convertView;
	    	ViewHolder viewHolder;
	    	
	    	// A row is inflated only when no recycled view is offered; otherwise its holder is
	    	// taken back from the tag.
	    	if(v == null) {	    		
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_chatting_search, null);
				    				
				viewHolder = new ViewHolder();
				viewHolder.ivItemIcon = (RoundedImageView)v.findViewById(R.id.ivItemIcon);
				viewHolder.tvItemName = (TextView)v.findViewById(R.id.tvItemName);
				viewHolder.tvItemDesc = (TextView)v.findViewById(R.id.tvItemDesc);
				viewHolder.tvItemDate = (TextView)v.findViewById(R.id.tvItemDate);
				
				v.setTag(viewHolder);
	    	}else {
	    		viewHolder = (ViewHolder)v.getTag();
	    	}
	    	
	    	MessageItem item = arrItems.get(position);
	    	if(item != null) {
				//사용자 프로파일 이미지 표시
	    		showImageByLoader(MyHttpConnection.getPortraitURL(item.senderIdx, item.isGroup, true, 
	    				(int)getResources().getDimension(R.dimen.memberIconSize), (int)getResources().getDimension(R.dimen.memberIconSize)), 
						viewHolder.ivItemIcon, optionsPortrait, 0);
	    		
	    		//사용자 이름, 메시지 내용 표시
	    		if(sel_item.isGroup == 0) { // 1:1 대화
					// In a one-to-one chat each row shows the current user's name if that user
					// sent it, else the conversation name; group rows always show the conversation
					// name.
					if(item.senderIdx == myglobal.user.getUserIdx()) {
						viewHolder.tvItemName.setText(myglobal.user.getUserName());
					}else {
						viewHolder.tvItemName.setText(sel_item.name);
					}
				}else {
					viewHolder.tvItemName.setText(sel_item.name);
				}				
				
				// 파일 메시지(1~4)는 내용 그대로, 그 외는 이모티콘 변환
				if(item.fileType == 1 || item.fileType == 2 ||
					item.fileType == 3 || item.fileType == 4) {	
					// Other file types go through SmileUtils with the view's text size, so
					// emoticon codes are drawn to match the text.
					viewHolder.tvItemDesc.setText(item.content);
				}else {
					viewHolder.tvItemDesc.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvItemDesc.getTextSize()), TextView.BufferType.SPANNABLE);
				}
				
				//전달시간 표시
				viewHolder.tvItemDate.setText(MyUtil.getChatDateTime(mContext, MyUtil.TimeStamp2Date(item.msgDate)));
	    	}
	        
			return v;
	    }
	}
	
	/**
	 * Starts over: arrItems is cleared first, the read starts from message index 0, and the
	 * pull-to-refresh indicator is closed whether or not a search ran.
	 */
	void RefreshData() {
		arrItems.clear();
		
		if(MyUtil.isEmpty(keyword) == false) {
			ArrayList<MessageItem> array = DBUtil.readMessageList(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, 0, keyword, sel_item.chatType);
			arrItems.addAll(array);
			
			// A full page may have more rows after it; for example 20 hits sets isMore and 7 hits
			// clears it.
			if(array.size() < 20) {
				isMore = false;  // 더 불러올 history 없음
			}else {
				isMore = true;
			}
		}else {
			isMore = false;  // 더 불러올 history 없음
		}
		
		MyUtil.postRefreshComplete(lvList);
		adapter.notifyDataSetChanged();
	}
	
	void getMoreNews() {
		setThread_flag(true);
		// With an empty list lastIdx stays 0, the same start value RefreshData uses.
		long lastIdx = 0;    	
    	if(arrItems.size() > 0) {
    		lastIdx = arrItems.get(arrItems.size()-1).msgIdx;
    	} 	
    	
    	ArrayList<MessageItem> array = DBUtil.readMessageList(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, lastIdx, keyword, sel_item.chatType);
		
		// An empty page ends paging without touching the adapter; a nonempty one is appended and
		// sets isMore by the same 20-row rule.
		if(array.size() > 0) {
			arrItems.addAll(array);
			if(array.size() < 20) {
				isMore = false;  // 더 불러올 history 없음
			}else {
				isMore = true;
			}
			adapter.notifyDataSetChanged();
		}else {
			isMore = false;  // 더 불러올 history 없음
		}
		
		MyUtil.postRefreshComplete(lvList);
		// The flag is cleared only after the list update, so onScroll cannot start another load
		// while this one is being applied.
		setThread_flag(false);
	}
}
