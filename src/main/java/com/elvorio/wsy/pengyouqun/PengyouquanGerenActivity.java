/*
 * Shows one user's personal moments timeline: a header with banner, avatar, name and signature
 * sits above a paged list of that user's posts, which TaskGetInfo fetches into arrList and
 * ListAdapter draws. Pull-to-refresh, load-more, a local broadcast and returns from child screens
 * all set the shared pageNo/isMore state and start TaskGetInfo, whose onPostExecute uses isMore to
 * decide between clearing and appending. On the viewer's own page a placeholder entry at index 0
 * opens a multi-image picker that leads to the publish screen, and a single-image pick goes to
 * TaskImgUpload, which posts the banner and reloads it. TaskProcess sends delete, like and comment
 * requests for the entry at m_nSelPos and patches the list or row views on success.
 */
package com.elvorio.wsy.pengyouqun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.pulltorefresh.RefreshTime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.ImgInfo;
import com.elvorio.wsy.items.PengyouqunInfo;
import com.elvorio.wsy.items.PinglunInfo;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.selrivo.MyUtil;
import org.selrivo.util.SmileUtils;

public class PengyouquanGerenActivity extends MyBaseActivity2 implements PullToRefreshSwipeMenuListView.IXListViewListener{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell apart
	 * the screens that return here.
	 */
	private final int REQUEST_FABU = 1;
	private final int REQUEST_DETAIL = 2;
	private final int REQUEST_CODE_GALLERY = 100;
	private final int REQUEST_CODE_GALLERY_FABU = 101;
    
	// 数据
	private ArrayList<PengyouqunInfo> arrList = new ArrayList<PengyouqunInfo>();
	/**
	 * Page number sent as pageNum by the next TaskGetInfo; reset to 1 on refresh, set to 2 after a
	 * successful refresh and advanced by one after each non-empty load-more page.
	 */
	private int pageNo = 1;
	/**
	 * True when the next response should be appended (load more), false when it should replace
	 * arrList (refresh); it starts true, so the first load in onCreate appends to the empty list.
	 */
	private boolean isMore = true;
	/**
	 * Raised in TaskGetInfo.onPreExecute and lowered in onPostExecute, so it is true while a list
	 * request is in flight.
	 */
	private boolean isGetting = false;
	/**
	 * Local path of the last banner image picked, fed back to the picker as its preselection and
	 * uploaded by TaskImgUpload.
	 */
	private String m_strBannerFile = "";
	private LayoutInflater mInflater;
	/**
	 * When true (extra IT_KEY_3), no list request is ever started from onCreate, getData or the
	 * broadcast receiver.
	 */
	private boolean m_bBurangKanPengyouquan;
	
	//View
	private PullToRefreshSwipeMenuListView lvList;
	private ImageView ivBanner;
	private ListAdapter listAdapter;
	/**
	 * Index into arrList of the entry that TaskProcess acts on; it must be valid when the task
	 * runs, since onPreExecute reads arrList at that index for likes and comments.
	 */
	private int m_nSelPos;
	private long m_lUserIdx = 0;
	private String m_strUserName = "";
	private String m_strUserFriendComment = "";
	private String m_strUserSign = "";
    private MyBroadcastReceiver myReceiver;
	/**
	 * When false, each loaded page contributes at most five entries to the list.
	 */
	private boolean isFriend = true;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pengyouqun_geren);
        // Identity and display strings of the user whose timeline is shown, all taken from the
        // launching intent; missing string extras come back as null.
        m_lUserIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
        m_strUserName = getIntent().getStringExtra("IT_KEY_1");
        m_strUserFriendComment = getIntent().getStringExtra("IT_KEY_4");
        m_strUserSign = getIntent().getStringExtra("IT_KEY_2");
        m_bBurangKanPengyouquan = getIntent().getBooleanExtra("IT_KEY_3", false);
		isFriend = getIntent().getBooleanExtra("isFriend", true);/*非好友时只加最近的五条数据*/
        // The activity-level inflater builds the list header here and the comment rows in
        // addPinglunToItem; ListAdapter keeps its own.
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Views must exist before setAdapter attaches the adapter to lvList and before the first
        // task touches the list.
        initView();
        setAdapter();
		if(!m_bBurangKanPengyouquan){
	        new TaskGetInfo(true).execute();
		}
		// Lets other screens ask this one to reload its list through a local broadcast; the
		// receiver is unregistered in onDestroy.
		IntentFilter myIntentFilter = new IntentFilter();  
	    myIntentFilter.addAction("com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh");
		myReceiver = new MyBroadcastReceiver(); 
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}
    
    private void initView(){
		findViewById(R.id.btnBack).setOnClickListener(this);
		// Viewing one's own timeline shows a fixed title; for anyone else the value from IT_KEY_4
		// is preferred and the user name is the fallback when it is empty.
		if(myglobal.user.getUserIdx() == m_lUserIdx){
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_geren_pengyouquan);
		}else{
			if(Utils.isEmpty(m_strUserFriendComment)){
				((TextView)findViewById(R.id.tvTitle)).setText(m_strUserName);
			}else{
				((TextView)findViewById(R.id.tvTitle)).setText(m_strUserFriendComment);
			}
		}
		lvList = (PullToRefreshSwipeMenuListView)findViewById(R.id.lvList);
		lvList.setPullRefreshEnable(true);
		lvList.setPullLoadEnable(true);
		lvList.setXListViewListener(this);
		// Swipe menus are turned off, so rows only react to taps.
		lvList.setSwipeEnable(false);
		
		View headerView = mInflater.inflate(R.layout.header_pengyouqun, null);
		RelativeLayout reHeaderFrame = (RelativeLayout)headerView.findViewById(R.id.reHeaderFrame);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)reHeaderFrame.getLayoutParams();
		// The banner area keeps a fixed aspect of 0.625 of the screen width, e.g. 1080 px wide
		// gives a 675 px tall header.
		param.height = (int)(UtilsMe.getScreenW(mContext) * 0.625f);
		reHeaderFrame.setLayoutParams(param);
		ivBanner = (ImageView)headerView.findViewById(R.id.ivBanner);
		setBannerImg(false);
		
		ImageView ivYonghu = (ImageView)headerView.findViewById(R.id.ivYonghu);
		showImageByLoader(UtilsMe.getUserImg(m_lUserIdx, false), ivYonghu, optionsPortrait, 0);
		TextView tvYonghuming = (TextView)headerView.findViewById(R.id.tvYonghuming);
		tvYonghuming.setText(m_strUserName);
		TextView tvYonghuQianming = (TextView)headerView.findViewById(R.id.tvYonghuQianming);
		tvYonghuQianming.setText(m_strUserSign);
		lvList.addHeaderView(headerView);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
    			// Maps the list position to an arrList index by skipping the two rows the list
    			// places before the adapter's items; a tap on those rows gives a negative index
    			// and the resulting exception is caught and only logged.
    			int i = position - 2;
    			try{					
    				PengyouqunInfo info = arrList.get(i);
    				// An entry with actionIdx 0 is the placeholder tile, so it opens the picker
    				// for a new post instead of a detail screen.
    				if(info.actionIdx == 0){
    					openCustomAlbumFabu();
    				}else{
	    				// Posts with images open the image viewer with the whole entry, whose
	    				// result triggers a refresh; text-only posts open the detail screen by id,
	    				// with no result expected.
	    				if(info.arrImg.size() > 0){
	    					Intent it = new Intent(mContext, PengyouquanImageActivity.class);
	    					it.putExtra("IT_KEY_ITEM", (Serializable)(arrList.get(i)));
	    					startActivityForResult(it, REQUEST_DETAIL);
	    				}else{
	    					Intent it = new Intent(mContext, PengyouquanXiangqingActivity.class);
	    					it.putExtra("IT_KEY_IDX", arrList.get(i).actionIdx);
	    					startActivity(it);
	    				}
    				}
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	});
    	
        // The waiting overlay is raised above the list and starts hidden; showWaitingView and
        // hideWaitingView toggle it around requests.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }
    
    /**
     * Builds the banner URL for this user and shows it; with bRefresh true it first drops that URL
     * from the loader's memory and disc caches so a just-uploaded banner is fetched again instead
     * of the stale cached copy.
     */
    private void setBannerImg(boolean bRefresh){
		String strBannerImgUrl = UtilsMe.getUserPengyouquanBannerUrl(m_lUserIdx, false);
		if(bRefresh){
    		MemoryCacheUtil.removeFromCache(strBannerImgUrl, imageLoader.getMemoryCache());
    		DiscCacheUtil.removeFromCache(strBannerImgUrl, imageLoader.getDiscCache());
		}
		showImageByLoader(strBannerImgUrl, ivBanner, optionsPengyouquanBanner, 0);
    }
    
    /**
     * Both branches start TaskGetInfo and differ only in whether the waiting overlay is shown;
     * callers set pageNo and isMore first.
     */
    private void getData(boolean bInit){
		if(!m_bBurangKanPengyouquan){
			if(bInit){
				new TaskGetInfo(true).execute();
			}else{
				new TaskGetInfo(false).execute();
			}
		}
	}

	@Override
	public void onRefresh() {
        // Refresh replaces the whole list: isMore false makes onPostExecute clear arrList, and
        // page 1 is requested without the overlay since the pull header already shows progress.
        isMore = false;
        pageNo = 1;
        getData(false);
	}
	
	private void stopRefresh(){
		// Records the refresh time shown in the pull header before collapsing it.
		lvList.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
		lvList.stopRefresh();
	}

	@Override
	public void onLoadMore() {
        // Load more keeps pageNo as advanced by the previous response and asks onPostExecute to
        // append.
        isMore = true;
        getData(false);
	}
	
	private void stopLoadMore(){
		lvList.stopLoadMore();
	}

	/**
	 * The adapter is created once and attached; later calls only notify it, which redraws from
	 * arrList.
	 */
	private void setAdapter(){
		if (listAdapter == null){
			listAdapter = new ListAdapter();
			lvList.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	private void showNoDataView(boolean bFlag){
		if(bFlag){
			findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.tvNoData).setVisibility(View.GONE);
		}
	}
	
	/**
	 * A row shows its date only when it is the first row or its calendar day differs from the row
	 * above, e.g. two posts from the same day at 10:00 and 08:00 show the date once, on the first.
	 */
	private boolean isShowDate(int nPos){
		boolean bFlag = false;
		if(nPos == 0){
			bFlag = true;
		}else{
			String strPreTime = Utils.getDateYYYYMMDDFromLong(arrList.get(nPos - 1).logDate);
			String strTime = Utils.getDateYYYYMMDDFromLong(arrList.get(nPos).logDate);
			if(strPreTime.equals(strTime)){
				bFlag = false;
			}else{
				bFlag = true;
			}
		}
		return bFlag;
	}

	/**
	 * Caches the child views of one list row so recycled rows skip repeated findViewById lookups.
	 */
	static class ViewHolder {
	    TextView tvDay;
	    TextView tvMonth;
	    TextView tvContent;
	    TextView tvCount;
	    LinearLayout secContentBody;
	    LinearLayout secNormal;
	    LinearLayout secBottomLoading;
	    FrameLayout secImgContainer;
	    FrameLayout secPhoto;
	    LinearLayout sec1;
	    LinearLayout sec2;
	    LinearLayout sec3;
	    LinearLayout sec4;
	    LinearLayout secShare;
	    TextView tvShareContent;
	    LinearLayout liDate;
	}
	
	private class ListAdapter extends BaseAdapter {
		/**
		 * Full thumbnail edge of 100 dp and half edge of 50 dp, used as the crop sizes for the 1
		 * to 4 image layouts.
		 */
		int m_nImgW = Utils.convertDipToPixels(mContext, 100);
		int m_nImgHalfW = m_nImgW / 2;
		LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// Row count is arrList.size(), including the placeholder tile when present; the list's
			// own headers are outside this count.
			return arrList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A fresh row is inflated only when no recycled view is offered; otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_pengyouquan_person, null);
				holder = new ViewHolder();
				holder.tvDay = (TextView)convertView.findViewById(R.id.tvDay);
				holder.tvMonth = (TextView)convertView.findViewById(R.id.tvMonth);
				holder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
				holder.tvCount = (TextView)convertView.findViewById(R.id.tvCount);
				holder.secContentBody = (LinearLayout)convertView.findViewById(R.id.secContentBody);
				holder.secNormal = (LinearLayout)convertView.findViewById(R.id.secNormal);
				holder.secImgContainer = (FrameLayout)convertView.findViewById(R.id.secImgContainer);
				holder.secPhoto = (FrameLayout)convertView.findViewById(R.id.secPhoto);
				holder.sec1 = (LinearLayout)convertView.findViewById(R.id.sec1);
				holder.sec2 = (LinearLayout)convertView.findViewById(R.id.sec2);
				holder.sec3 = (LinearLayout)convertView.findViewById(R.id.sec3);
				holder.sec4 = (LinearLayout)convertView.findViewById(R.id.sec4);
				holder.secShare = (LinearLayout)convertView.findViewById(R.id.secShare);
				holder.tvShareContent = (TextView)convertView.findViewById(R.id.tvShareContent);
				holder.liDate = (LinearLayout)convertView.findViewById(R.id.liDate);
				holder.secBottomLoading = (LinearLayout)convertView.findViewById(R.id.secBottomLoading);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PengyouqunInfo info = arrList.get(position);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)holder.liDate.getLayoutParams();
			// The date column is 60 dp wide for Chinese and 80 dp for other languages, reset on
			// every bind since rows are recycled.
			if(UtilsMe.getLanguage(mContext).equals("zh")){
				param.width = Utils.convertDipToPixels(mContext, 60);
			}else{
				param.width = Utils.convertDipToPixels(mContext, 80);
			}
			holder.liDate.setLayoutParams(param);
			String strDay = Utils.getPengyouquanDay(mContext, info.logDate);
			if(isShowDate(position)){
				holder.tvDay.setText(strDay);
			}else{
				holder.tvDay.setText("");
			}
			// For today and yesterday the day label alone is enough and the month line stays
			// empty; other dates add the month, but only on rows where isShowDate is true.
			if(strDay.equals(getString(R.string.label_jintian)) || strDay.equals(getString(R.string.label_zuotian))){
				holder.tvMonth.setText("");
			}else{
				if(isShowDate(position)){
					holder.tvMonth.setText(Utils.getPengyouquanYue(mContext, info.logDate));
				}else{
					holder.tvMonth.setText("");
				}
			}
			// Every visibility, padding and background a branch below may change is reset first,
			// so a recycled row never keeps the layout of the post it showed before.
			holder.secImgContainer.setVisibility(View.VISIBLE);
			holder.secPhoto.setVisibility(View.GONE);
			holder.sec1.setVisibility(View.GONE);
			holder.sec2.setVisibility(View.GONE);
			holder.sec3.setVisibility(View.GONE);
			holder.sec4.setVisibility(View.GONE);
			holder.tvCount.setVisibility(View.VISIBLE);
			holder.tvContent.setMaxLines(3);
			holder.tvContent.setPadding(0, 0, 0, 0);
			holder.tvContent.setBackgroundColor(getResources().getColor(R.color.transparent));
			holder.secShare.setVisibility(View.GONE);
			holder.secNormal.setVisibility(View.VISIBLE);
			// The placeholder tile shows only the photo section with empty text.
			if(info.actionIdx == 0){
				holder.secPhoto.setVisibility(View.VISIBLE);
				holder.tvContent.setText("");
				holder.tvCount.setText("");
			}else{
				// Text-only posts drop the image area and count, allow four lines instead of three
				// and get a 10 dp padded gray box.
				if(info.arrImg.size() == 0){
					holder.tvCount.setVisibility(View.GONE);
					holder.secImgContainer.setVisibility(View.GONE);
					holder.tvContent.setMaxLines(4);
					int n10dp = Utils.convertDipToPixels(mContext, 10);
					holder.tvContent.setPadding(n10dp, n10dp, n10dp, n10dp);
					holder.tvContent.setBackgroundResource(R.color.gray2);
				}else if(info.arrImg.size() == 1){
					holder.sec1.setVisibility(View.VISIBLE);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgW, m_nImgW), (ImageView)holder.sec1.findViewById(R.id.iv11), optionsIcon, 0);
				}else if(info.arrImg.size() == 2){
					holder.sec2.setVisibility(View.VISIBLE);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgHalfW, m_nImgW), (ImageView)holder.sec2.findViewById(R.id.iv21), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(1)), m_nImgHalfW, m_nImgW), (ImageView)holder.sec2.findViewById(R.id.iv22), optionsIcon, 0);
				}else if(info.arrImg.size() == 3){
					holder.sec3.setVisibility(View.VISIBLE);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgHalfW, m_nImgW), (ImageView)holder.sec3.findViewById(R.id.iv31), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(1)), m_nImgHalfW, m_nImgHalfW), (ImageView)holder.sec3.findViewById(R.id.iv32), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(2)), m_nImgHalfW, m_nImgHalfW), (ImageView)holder.sec3.findViewById(R.id.iv33), optionsIcon, 0);
				}else if(info.arrImg.size() >= 4){
					holder.sec4.setVisibility(View.VISIBLE);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgHalfW, m_nImgHalfW), (ImageView)holder.sec4.findViewById(R.id.iv41), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(1)), m_nImgHalfW, m_nImgHalfW), (ImageView)holder.sec4.findViewById(R.id.iv42), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(2)), m_nImgHalfW, m_nImgHalfW), (ImageView)holder.sec4.findViewById(R.id.iv43), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(3)), m_nImgHalfW, m_nImgHalfW), (ImageView)holder.sec4.findViewById(R.id.iv44), optionsIcon, 0);
				}
				String strCnt = String.format(getString(R.string.text_gong_xxx_zhang), info.arrImg.size());
				holder.tvCount.setText(strCnt);
				// Emoticon codes in the text are turned into image spans sized to the text size.
				holder.tvContent.setText(SmileUtils.getSmiledText(mContext, info.content, holder.tvContent.getTextSize()), TextView.BufferType.SPANNABLE);
			}
			// The bottom loading strip is shown only on the last row.
			if(position == getCount() - 1){
				holder.secBottomLoading.setVisibility(View.VISIBLE);
			}else{
				holder.secBottomLoading.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

    /**
     * Fetches one page of this user's posts and merges it into arrList; bShow chooses whether the
     * waiting overlay covers the screen during the request.
     */
    private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";

		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			// Parameters are built here on the UI thread, so pageNo is read at execute time and a
			// change made after this point does not affect this request.
			if(m_bShow){
				showWaitingView();
			}
			isGetting = true;
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("targetIdx", m_lUserIdx+""));
			m_paramList.add(new BasicNameValuePair("pageNum", pageNo+""));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception from the request marks the task as failed; onPostExecute then
				// shows the network error and keeps whatever the list holds.
				m_strRep = Utils.postHttpSSL(mContext, "http://service.example:80/YAChatManage/clientAPI/getMyActionList", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(m_bShow){
				hideWaitingView();
			}
			isGetting = false;
			// Captured before the page counter is advanced below, so it reflects the page that was
			// requested.
			boolean firstPage = pageNo == 1;
			// Refresh clears the old entries before parsing, even when the request failed, so a
			// failed refresh leaves an empty list; load more keeps the existing entries.
			if (isMore) {
				stopLoadMore();
			} else {
				stopRefresh();
				arrList.clear();
			}
			if(m_bIsFailed){
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				setAdapter();
			}else{
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					// Result "1" is success, "-1" a parameter error; any other code goes to
					// Utils.logout with that code.
					if(jsonParam.getString("result").equals("1")){
						JSONArray jsonArr = (JSONArray) jsonParam.get("list");
						// For non-friends the loop stops after index 4, so at most five entries
						// are taken from each response; entries whose isOk is false are skipped.
						for(int i = 0; i < jsonArr.size() && (isFriend || i <= 4); i++) {
							PengyouqunInfo info = new PengyouqunInfo(jsonArr.getJSONObject(i));
							if(info.isOk) arrList.add(info);
						}
						// A load-more page advances pageNo only when it returned entries, so an
						// empty page is asked for again next time; a successful refresh has just
						// loaded page 1, so the next page is 2.
						if (isMore) {
							if(jsonArr.size() != 0) pageNo++;
						} else {
							pageNo = 2;
						}
					}else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}

				// The empty-state text is decided before the placeholder is added, so one's own
				// timeline with no posts shows both the text and the tile.
				if(arrList.size() < 1){
					showNoDataView(true);
				}else{
					showNoDataView(false);
				}
				// On the first page of one's own timeline a placeholder with today's date is put
				// at the top; the adapter and click handler treat it as the new-post tile.
				if(firstPage && m_lUserIdx == myglobal.user.getUserIdx()){
					PengyouqunInfo info = new PengyouqunInfo();
					info.logDate = Utils.getCurrentDate();
					arrList.add(0, info);
				}
				setAdapter();
			}
		}
	}
	
	/**
	 * Appends one comment line to the given container: the author's name in the title colour, then
	 * either ": " for a plain comment or the literal 回复 plus the addressee's name, then the text
	 * in black3. Example: type 0, author A, text hi gives "A: hi".
	 */
	private void addPinglunToItem(LinearLayout liPinglunLiebiao, PinglunInfo pinglunInfo){
		View itemView = mInflater.inflate(R.layout.item_pinglun, null);
		liPinglunLiebiao.addView(itemView);
		TextView tvComment = (TextView)itemView.findViewById(R.id.tvComment);
        float textSize = tvComment.getTextSize();

		Spannable userName = SmileUtils.getSmiledText(mContext, pinglunInfo.userName + (pinglunInfo.type == 0 ? ": " : ""), textSize);
		userName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_back)), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvComment.setText(userName, TextView.BufferType.SPANNABLE);

        if(pinglunInfo.type != 0){
			Spannable huifu = SmileUtils.getSmiledText(mContext, "回复", textSize);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black3));
			huifu.setSpan(colorSpan, 0, huifu.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvComment.append(huifu);
			Spannable responder = SmileUtils.getSmiledText(mContext, pinglunInfo.toUserName, textSize);
			ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.title_back));
			responder.setSpan(colorSpan1, 0, responder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvComment.append(responder);
        }

		Spannable msg = SmileUtils.getSmiledText(mContext, pinglunInfo.content, textSize);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black3));
		msg.setSpan(colorSpan, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.append(msg);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.btnBack:
			this.finish();
			break;
		}
	}
	
	/**
	 * Opens the picker for a single banner image, with the camera allowed and the previously
	 * picked banner preselected when there is one.
	 */
	private void openCustomAlbum(){
        Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
        if(!m_strBannerFile.equals("")){
        	ArrayList<String> arrSelImg = new ArrayList<String>();
        	arrSelImg.add(m_strBannerFile);
            intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, arrSelImg);
        }
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}
	
	/**
	 * Opens the picker for up to nine images with nothing preselected; the paths come back under
	 * REQUEST_CODE_GALLERY_FABU.
	 */
	private void openCustomAlbumFabu(){
        Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
    	ArrayList<String> arrSelImg = new ArrayList<String>();
        intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, arrSelImg);
        startActivityForResult(intent, REQUEST_CODE_GALLERY_FABU);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful returns are handled, and only then is the superclass told of the result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
	            case REQUEST_FABU: {
	                // After publishing, the list is fetched again with the current pageNo and
	                // isMore.
	                new TaskGetInfo(false).execute();
		            break;
	            }
	            case REQUEST_DETAIL: {
	                // Returning from the image viewer reloads the list from page 1.
	                onRefresh();
		            break;
	            }
		        case REQUEST_CODE_GALLERY: {
		            try {
		                ArrayList<String> arrSelImg = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
		                // A null or empty selection means nothing was chosen, so no upload starts;
		                // any exception here, such as a null data intent, is silently ignored.
		                if(arrSelImg == null) arrSelImg = new ArrayList<String>();
		                if(arrSelImg.size() > 0){
		                	m_strBannerFile = arrSelImg.get(0);
		                    new TaskImgUpload(TaskImgUpload.TYPE_BANNER, m_strBannerFile).execute();
		                }
		            }catch(Exception e){
		            }
		            break;
		        }
		        case REQUEST_CODE_GALLERY_FABU: {
		            try {
		                ArrayList<String> arrSelImg = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
		                if(arrSelImg == null) arrSelImg = new ArrayList<String>();
		                // Each picked path is wrapped in an ImgInfo and the list is passed to the
		                // publish screen with source type 0; that screen is started without a
		                // result request.
		                ArrayList<ImgInfo> arrImg = new ArrayList<ImgInfo>();
		                for(int i = 0; i < arrSelImg.size(); i++){
		                	ImgInfo info = new ImgInfo();
		                	info.filePath = arrSelImg.get(i);
		                	arrImg.add(info);
		                }
		            	Intent it = new Intent(mContext, PengyouquanFabuActivity.class);
		            	it.putExtra("IT_KEY_ARRAY", arrImg);
						it.putExtra("IT_KEY_FROME_TYPE", 0);
		            	startActivity(it);
		            }catch(Exception e){
		            }
		            break;
		        }
	            default: break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Performs one action on an entry, chosen by m_nType: delete, toggle like, or add a comment,
     * with m_strContent holding the entry id or the comment text.
     */
    private class TaskProcess extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strContent = "";
		String m_strRep = "";
		int m_nType;
		public static final int TYPE_SHANCHU = 0;
		public static final int TYPE_ZAN = 1;
		public static final int TYPE_PINGLUN = 2;

		public TaskProcess(int nType, String strContent) {
			m_nType = nType;
			m_strContent = strContent;
		}

		@Override
		protected void onPreExecute() {
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			if(m_nType == TYPE_SHANCHU){
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
			}else if(m_nType == TYPE_ZAN){
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
				// The like request sends the opposite of the current isLike, e.g. isLike 1 sends
				// type 0.
				m_paramList.add(new BasicNameValuePair("type", (1 - arrList.get(m_nSelPos).isLike)+""));
			}else if(m_nType == TYPE_PINGLUN){
				// For a comment, the target entry and its author come from arrList at m_nSelPos,
				// and m_strContent is the comment text.
				m_paramList.add(new BasicNameValuePair("actionIdx", arrList.get(m_nSelPos).actionIdx+""));
				m_paramList.add(new BasicNameValuePair("toUserIdx", arrList.get(m_nSelPos).userIdx+""));
				m_paramList.add(new BasicNameValuePair("content", m_strContent));
			}
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if(m_nType == TYPE_SHANCHU){
					m_strRep = Utils.postHttpSSL(mContext, "http://service.example:80/YAChatManage/clientAPI/removeAction", m_paramList);
				}else if(m_nType == TYPE_ZAN){
					m_strRep = Utils.postHttpSSL(mContext, "http://service.example:80/YAChatManage/clientAPI/setActionLike", m_paramList);
				}else if(m_nType == TYPE_PINGLUN){
					m_strRep = Utils.postHttpSSL(mContext, "http://service.example:80/YAChatManage/clientAPI/setActionComment", m_paramList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(m_bIsFailed){
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}else{
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					// Every success branch checks that m_nSelPos is still inside arrList, since
					// the list may have been reloaded while the request ran.
					if(jsonParam.getString("result").equals("1")){
						if(m_nType == TYPE_SHANCHU){ 
							if(m_nSelPos > -1 && m_nSelPos < arrList.size()){
								arrList.remove(m_nSelPos);
								setAdapter();
							}
						}else if(m_nType == TYPE_ZAN){
							if(m_nSelPos > -1 && m_nSelPos < arrList.size()){
								// The stored like flag is flipped to match the request that
								// succeeded, and the heart icon of the row found by the tag "zan_"
								// plus the index is updated without rebinding the list.
								arrList.get(m_nSelPos).isLike = 1 - arrList.get(m_nSelPos).isLike;
								ImageView ivZan = (ImageView)lvList.findViewWithTag("zan_"+m_nSelPos).findViewById(R.id.ivZan);
								if(arrList.get(m_nSelPos).isLike == 1){
									ivZan.setImageResource(R.drawable.icon_pq_like_yes);
								}else{
									ivZan.setImageResource(R.drawable.icon_pq_like_no);
								}
							}
						}else if(m_nType == TYPE_PINGLUN){
							if(m_nSelPos > -1 && m_nSelPos < arrList.size()){
								// The new comment is built locally from the current user and the
								// entry's author, added to the entry's comment list and appended
								// to the row found by the tag "pinglunliebiao_" plus the index,
								// whose parent is then made visible.
								PinglunInfo pInfo = new PinglunInfo();
								pInfo.actionIdx = arrList.get(m_nSelPos).actionIdx;
								pInfo.content = m_strContent;
								pInfo.type = 0;
								pInfo.userIdx = myglobal.user.getUserIdx();
								pInfo.userName = myglobal.user.getUserName();
								pInfo.toUserIdx = arrList.get(m_nSelPos).userIdx;
								pInfo.toUserName = arrList.get(m_nSelPos).userName;
								arrList.get(m_nSelPos).arrPinglun.add(pInfo);
								LinearLayout liPinglunLiebiao = (LinearLayout)lvList.findViewWithTag("pinglunliebiao_"+m_nSelPos).findViewById(R.id.liPinglunLiebiao);
								addPinglunToItem(liPinglunLiebiao, pInfo);
								liPinglunLiebiao.invalidate();
								((LinearLayout)liPinglunLiebiao.getParent()).setVisibility(View.VISIBLE);
								((LinearLayout)liPinglunLiebiao.getParent()).invalidate();
							}
						}
					}else if(jsonParam.getString("result").equals("-2")){
						// Result codes -2 and -3 only produce messages for deletion; for likes and
						// comments they show nothing.
						if(m_nType == TYPE_SHANCHU){
							shortToast(mContext, getResources().getString(R.string.msg_buneng_shanchu_gaidongtai));
						}
					}else if(jsonParam.getString("result").equals("-3")){
						if(m_nType == TYPE_SHANCHU){
							shortToast(mContext, getResources().getString(R.string.msg_shanchu_shibai));
						}
					}else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
    /**
     * Uploads one local image as the user's banner in a multipart POST and, on success, reloads
     * the banner with its cache entries cleared.
     */
    private class TaskImgUpload extends AsyncTask<Void, Void, Void> {
    	public static final int TYPE_BANNER = 1;        /*Banner*/
		List<NameValuePair> m_paramList = null;
		List<NameValuePair> m_paramImgList = null;
		String m_strRep = "";
		boolean m_bIsFailProc = false;
		String m_strFilePath = "";
		int m_nType;
		
		public TaskImgUpload(int nType, String strFilePath){
			m_nType = nType;
			m_strFilePath = strFilePath;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitingView();
			m_paramList = new ArrayList<NameValuePair>();
			m_paramImgList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			// The type part with value 1 marks the upload as a banner.
			if(m_nType == TYPE_BANNER){
				m_paramList.add(new BasicNameValuePair("type", "1"));
			}
			// The image is listed as a name/path pair; postHttpImg turns each path into a file
			// part.
			m_paramImgList.add(new BasicNameValuePair("file", m_strFilePath));
			m_bIsFailProc = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Only the banner type sends a request; for any other type m_strRep stays empty.
				if(m_nType == TYPE_BANNER) m_strRep = postHttpImg("http://service.example:80/YAChatManage/clientAPI/uploadUserImage", m_paramList, m_paramImgList, 0);
            } catch (Exception e) {
            	m_bIsFailProc = true;
            } 
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideWaitingView();
			if(m_bIsFailProc){
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}else{
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if(jsonParam.getString("result").equals("1")){
						if(m_nType == TYPE_BANNER){
							setBannerImg(true);
						}
					}else if(jsonParam.getString("result").equals("-4")){
						shortToast(mContext, getResources().getString(R.string.error_msg_upload));
					}else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}

		/**
		 * Builds a multipart body with each text parameter as a UTF-8 string part and each image
		 * pair as a file part, posts it and reads the response as UTF-8. Any exception is
		 * swallowed and the empty initial result is returned, so failures reach onPostExecute as
		 * an empty response rather than through m_bIsFailProc.
		 */
		public String postHttpImg(String targetURL, List<NameValuePair> paramList, List<NameValuePair> paramImgList, int selFileIndex) throws Exception {
			String result = "";
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "weisanyun");
				HttpPost httpPost = new HttpPost(targetURL);
				ProgressBarListener progressListener = new ProgressBarListener(selFileIndex);
				MultipartEntityWithProgressBar multipartEntityWithProgress = new MultipartEntityWithProgressBar(HttpMultipartMode.BROWSER_COMPATIBLE, progressListener, httpPost);
				int i;
				for(i = 0; i < paramList.size(); i++){
					NameValuePair nameValuePair = paramList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName("utf-8")));
				}
				for(i = 0; i < paramImgList.size(); i++){
					NameValuePair nameValuePair = paramImgList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new FileBody(new File(nameValuePair.getValue())));
				}
				httpPost.setEntity(multipartEntityWithProgress);
				HttpResponse response = httpClient.execute(httpPost, localContext);
				if(response != null){
					result = Utils.convertStreamToString(response.getEntity().getContent(), "utf-8");
				}
			} catch (Exception e) {
				;
			}
			return result;
		}
    
		public class ProgressBarListener {
			public ProgressBarListener(int selFileIndex) {
			}
	
			/**
			 * Called after every write with the running byte count; it publishes progress on the
			 * owning task.
			 */
			public void updateTransferred(long transferedBytes) {
				TaskImgUpload.this.publishProgress();
			}
		}
	
		/**
		 * Wraps the output stream passed to writeTo, so every byte of the multipart body is
		 * counted as it is sent.
		 */
		public class MultipartEntityWithProgressBar extends MultipartEntity {
	        private final ProgressBarListener listener;
	        public MultipartEntityWithProgressBar(HttpMultipartMode mode, ProgressBarListener listener, HttpPost httpPost2) {
	            super(mode);
	            this.listener = listener;
	        }
	
	        @Override
	        public void writeTo(OutputStream outstream) throws IOException {
	            super.writeTo(new CountingOutputStream(outstream, this.listener));
	        }
	
	        public class CountingOutputStream extends FilterOutputStream {
	            private final ProgressBarListener listener;
	            private long transferred;
	            public CountingOutputStream(OutputStream out, ProgressBarListener listener) {
	                super(out);
	                this.listener = listener;
	                this.transferred = 0;
	            }
	
	            /**
	             * Forwards the bytes first, then adds their count to the running total and reports
	             * it, e.g. writes of 4096 and 1000 bytes report 4096 and then 5096.
	             */
	            public void write(byte[] b, int off, int len) throws IOException {
	                out.write(b, off, len);
	                this.transferred += len;
	                this.listener.updateTransferred(this.transferred);
	                if(isCancelled()) return;
	            }
	
	            public void write(int b) throws IOException {
	                out.write(b);
	                this.transferred++;
	                this.listener.updateTransferred(this.transferred);
	                if(isCancelled()) return;
	            }
	        }
	   }
	}
    
    @Override
	protected void onDestroy() {
    	try{
    		// Undoes the registration made in onCreate; an exception here is only logged so the
    		// superclass cleanup still runs.
    		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		super.onDestroy();
	}

	/*
	 * BroadCastReceiver
	 */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			// Reacts only to the list-refresh action and only when the timeline may be viewed; it
			// resets paging to page 1 in replace mode like onRefresh and reloads without the
			// overlay.
			if(intent != null && intent.getAction() != null && mContext != null){
    	        if(intent.getAction().equals("com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh")){
    	        	if(!m_bBurangKanPengyouquan){
		            	isMore = false;
		            	pageNo = 1;
		   		        new TaskGetInfo(false).execute();
    	        	}
    	        }
	        }
        }
    }
}
