/*
 * Shows a paged social feed of posts, each with text, an image grid, a flowed list of like names
 * and a list of comments, under a header with the user's banner, avatar and an unread-count badge.
 * TaskGetInfo fetches pages into arrList, and ListAdapter rebuilds every row from that list, with
 * pageNo and isMore deciding whether a result replaces or extends it. Like, delete and comment
 * clicks record the row in m_nSelPos (and the reply target in pinglunHuifunfo) before TaskProcess
 * runs, and the row is then patched in place by finding its views through position tags. The
 * banner goes from the image picker to the crop screen to a multipart upload in TaskImgUpload. The
 * badge is stored through UtilsMe, refreshed by TaskGetNewCnt and redrawn when either broadcast
 * receiver fires.
 */
package com.elvorio.wsy.pengyouqun;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView.IXListViewListener;
import cn.swu.pulltorefresh.RefreshTime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ImageViewActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.items.ImgInfo;
import com.elvorio.wsy.items.PengyouqunInfo;
import com.elvorio.wsy.items.PinglunInfo;
import com.elvorio.wsy.items.ZanInfo;
import com.elvorio.wsy.wode.WodeInfoActivity;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
import org.selrivo.crop.CropImage;
import org.selrivo.util.SmileUtils;
import org.selrivo.widget.ChatbarB;
import org.selrivo.widget.ChatbarB.OnChatBarListener;

// 朋友圈
public class PengyouquanMainActivity extends MyBaseActivity2 implements OnChatBarListener, IXListViewListener {
	private LayoutInflater mInflater;
	private PullToRefreshSwipeMenuListView lvList;
	private ListAdapter listAdapter;
	private ChatbarB chatBar; // 聊天输入框
	/**
	 * The comment being replied to while the chat bar is open; null means a plain comment on the
	 * post, sent to the server as toUserIdx "0".
	 */
	private PinglunInfo pinglunHuifunfo; // 回复的人
	/**
	 * Adapter position of the post that the next like, delete or comment applies to. Click
	 * handlers must set it before constructing TaskProcess, because that constructor reads it to
	 * capture the target post.
	 */
	private int m_nSelPos;
	/**
	 * Registered through LocalBroadcastManager, while the receiver below is registered on the
	 * activity itself; onDestroy unregisters each one from the same place it was registered.
	 */
	private MyBroadcastReceiver myReceiver;
	private MyBroadcastReceiver1 receiver;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so all five
	 * values must stay distinct.
	 */
	private final int REQUEST_FABU=1;
	private final int REQUEST_DETAIL=2;
	
	private final int REQUEST_CODE_GALLERY = 100;
	private final int REQUEST_CODE_GALLERY_FABU = 101;
	private final int REQUEST_CODE_CROP_IMAGE = 102;
		
	private ImageView ivBanner;

	/**
	 * Backing list for the adapter; positions stored in row view tags are indexes into this list.
	 */
	private ArrayList<PengyouqunInfo> arrList = new ArrayList<PengyouqunInfo>();

	/**
	 * Page number sent as pageNum on the next fetch. It is reset to 1 on refresh, set to 2 after a
	 * refresh succeeds, and incremented after each non-empty load-more page.
	 */
	private int pageNo = 1;
	/**
	 * True makes TaskGetInfo append its result and stop the load-more footer; false makes it clear
	 * the list first and stop the pull-refresh header. Set it before starting the task, because
	 * onPostExecute reads it.
	 */
	private boolean isMore = true;
	/**
	 * True while a TaskGetInfo is in flight; onResume then skips its own count fetch, since a
	 * successful TaskGetInfo starts one anyway.
	 */
	private boolean isGetting = false;
	/**
	 * Path of the last cropped banner image; when it is not empty, the banner picker opens with it
	 * preselected.
	 */
	private String m_strBannerFile = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before setAdapter, because setAdapter binds to lvList, which initView
		// looks up; the first fetch then shows the waiting view.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pengyouqun_main);
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initView();
		setAdapter();
		// isMore starts true, so this first load runs in append mode on the empty list: it stops
		// load-more rather than refresh, and on a non-empty page pageNo goes from 1 to 2.
		new TaskGetInfo(true).execute();

		IntentFilter myIntentFilter = new IntentFilter();
		// An app-local broadcast that makes the receiver reload the feed from page 1.
		myIntentFilter.addAction("com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh");
		// 动态注册广播接收器
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);

		IntentFilter fliter = new IntentFilter();
		// Comment and like notifications only redraw and re-fetch the unread badge, through
		// MyBroadcastReceiver1.
		fliter.addAction("com.elvorio.wsy.broadcast.receive_pinglun");
		fliter.addAction("com.elvorio.wsy.broadcast.receive_zan");
		receiver = new MyBroadcastReceiver1();
		this.registerReceiver(receiver, fliter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// First redraws the badge from the stored count, then asks the server for a fresh count
		// unless a list fetch is already running.
		setBadgeCntView();
		if (isGetting == false) {
			new TaskGetNewCnt().execute();
		}
	}

	// 初始化显示列表区
	private void initView() {	
		// The back button is routed to this activity's onClick, which finishes the screen.
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_pengyouquan);
		
		((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_camera_white);
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(new OnClickListener(){
	            @Override
	            public void onClick(View v) {
	            	// A tap on the camera option opens the multi-image picker for a new post; the
	            	// long click below skips the picker.
	            	openCustomAlbumFabu();
	            }
	        });
		
		 ((RelativeLayout) findViewById(R.id.loOption)).setOnLongClickListener(new OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View arg0) {      	            				
					Intent it = new Intent(mContext,PengyouquanFabuActivity.class);
					// Type 1 opens the post editor with no images; the picker path in
					// onActivityResult sends type 0 along with the chosen images.
					it.putExtra("IT_KEY_FROME_TYPE", 1);
					startActivity(it);
	            	return true;
	            }
	        });
		
		lvList = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvList);
		lvList.setPullRefreshEnable(true);
		lvList.setPullLoadEnable(true);
		lvList.setXListViewListener(this);
		// Pull-to-refresh and load-more both report to this activity through onRefresh and
		// onLoadMore; swipe menus are turned off for feed rows.
		lvList.setSwipeEnable(false);
		
		((RelativeLayout) findViewById(R.id.reMask)).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				// The mask is only visible while the chat bar is open, so touching it closes both;
				// returning false lets the touch carry on to views underneath.
				v.setVisibility(View.GONE);
				if (chatBar.isShown())
					chatBar.setVisibility(View.GONE);
				return false;
			}
		});
				
		
		// 在ListView上添加headView
		View headerView = mInflater.inflate(R.layout.header_pengyouqun, null);
		// The header is inflated without a parent, and its frame's own layout params are resized
		// below.
		RelativeLayout reHeaderFrame = (RelativeLayout) headerView.findViewById(R.id.reHeaderFrame);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) reHeaderFrame.getLayoutParams();
		// Makes the banner height 0.625 of the screen width, e.g. 720 px wide gives 450 px, which
		// matches the 720:450 crop ratio used in startCropImage.
		param.height = (int) (UtilsMe.getScreenW(mContext) * 0.625f);
		reHeaderFrame.setLayoutParams(param);
		
		ivBanner=(ImageView)headerView.findViewById(R.id.ivBanner);
		// false keeps any cached banner; only a successful upload passes true, to force a reload.
		setBannerImg(false);
		
		ImageView ivYonghu = (ImageView) headerView.findViewById(R.id.ivYonghu);
		// The user's own avatar opens their personal feed, passing id, name and signature under
		// the same keys the feed rows use.
		showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false), ivYonghu, optionsPortrait, 0);
		ivYonghu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, PengyouquanGerenActivity.class);
				it.putExtra("IT_KEY_IDX", myglobal.user.getUserIdx());
				it.putExtra("IT_KEY_1", myglobal.user.getUserName());
				it.putExtra("IT_KEY_2", myglobal.user.getUserSign());
				startActivity(it);
			}
		});
		

		TextView tvYonghuming = (TextView) headerView.findViewById(R.id.tvYonghuming);
		tvYonghuming.setText(myglobal.user.getUserName());
		TextView tvYonghuQianming = (TextView) headerView.findViewById(R.id.tvYonghuQianming);
		tvYonghuQianming.setText(myglobal.user.getUserSign());

		// The header becomes part of the list, so views inside it can later be found with
		// lvList.findViewWithTag. It is added here, before onCreate calls setAdapter.
		lvList.addHeaderView(headerView);
		
		reHeaderFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the banner area starts the picker, then crop, then upload chain for a
				// new banner.
				openCustomAlbum();
            }
		});
		
		RelativeLayout reXiaoxi = (RelativeLayout) headerView.findViewById(R.id.reXiaoxi);
		reXiaoxi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, PengyouquanNewsListActivity.class);
				startActivity(it);
				
				// Opening the notification list clears the stored badge count to zero, and
				// setBadgeCntView then hides the badge frame.
				UtilsMe.setPengyouquanBadge(mContext, 0);
				setBadgeCntView(); 
			}
		});
		
		// setBadgeCntView finds these two views through these exact tag strings, so the strings
		// must match there.
		reXiaoxi.setTag("pengyouquan_xiaoxi_frame");
		TextView tvItemBadge=(TextView)headerView.findViewById(R.id.tvItemBadge);
		tvItemBadge.setTag("pengyouquan_xiaoxi_count_view");

		chatBar = (ChatbarB) findViewById(R.id.secChatBar);
		// The chat bar calls back into onSendText, onChatBarOpen and onChatBarClose on this
		// activity.
		chatBar.setOnChatBarSendListener(this);
		
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		// Brought in front of the list and hidden until a task shows it.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}
	
	private void setBannerImg(boolean bRefresh) {
		// The URL depends only on the user id, so a new upload keeps the same URL. When bRefresh
		// is true, the entry is removed from both the memory cache and the disc cache so the
		// loader fetches the new image instead of the old cached one.
		String strBannerImgUrl = UtilsMe.getUserPengyouquanBannerUrl(myglobal.user.getUserIdx(), false);
		if (bRefresh) {
			MemoryCacheUtil.removeFromCache(strBannerImgUrl, imageLoader.getMemoryCache());
			DiscCacheUtil.removeFromCache(strBannerImgUrl, imageLoader.getDiscCache());
		}
		showImageByLoader(strBannerImgUrl, ivBanner, optionsPengyouquanBanner, 0);		
	}
		
	private void setBadgeCntView() {
		// Reads the stored count, hides the frame when it is below 1, and otherwise shows the
		// count capped at 99, e.g. 150 is shown as "99".
		int nCnt = UtilsMe.getPengyouquanBadge(mContext);
		RelativeLayout reXiaoxi = (RelativeLayout) lvList.findViewWithTag("pengyouquan_xiaoxi_frame").findViewById(R.id.reXiaoxi);
		if (nCnt < 1) {
			reXiaoxi.setVisibility(View.GONE);
		}
		else {
			reXiaoxi.setVisibility(View.VISIBLE);
			TextView tvItemBadge = (TextView) lvList.findViewWithTag("pengyouquan_xiaoxi_count_view").findViewById(R.id.tvItemBadge);
			tvItemBadge.setText(""+(nCnt>99 ? 99 : nCnt));
		}
	}
	
	/**
	 * bInit only decides whether the waiting view is shown; paging state comes from isMore and
	 * pageNo, which the caller sets.
	 */
	private void getData(boolean bInit) {
		if (bInit) {
			new TaskGetInfo(true).execute();
		}
		else {
			new TaskGetInfo(false).execute();
		}
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		// Switches TaskGetInfo to replace mode and asks for the first page again.
		isMore = false;
		pageNo = 1;
		getData(false);
	}
	
	// 停止刷新
	private void stopRefresh() {
		// Updates the "last refreshed" time before closing the pull header.
		lvList.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
		lvList.stopRefresh();
	}

	// 上拉刷新
	@Override
	public void onLoadMore() {
		// pageNo is left as it is, so this requests the page after the last one loaded.
		isMore = true;
		getData(false);
	}
	
	// 停止加载更多
	private void stopLoadMore() {
		lvList.stopLoadMore();
	}
	
	// 大图轮播
	private void goToGallery(int pos, int selPos) {
		ArrayList<String> arrImgUrl = new ArrayList<String>();
		PengyouqunInfo info = arrList.get(pos);
		for (int i = 0; i < info.arrImg.size(); i++) {
			if (info.arrImg.get(i).indexOf("http://")>=0 || info.arrImg.get(i).indexOf("https://")>=0) {
				arrImgUrl.add(info.arrImg.get(i));
			}
			else {
				arrImgUrl.add(UtilsMe.getImgUrl(info.arrImg.get(i)));
			}
		}
		
		Intent it = new Intent(mContext, ImageViewActivity.class);
		it.putExtra("call_type", 1);
        it.putExtra("current", selPos);
        it.putExtra("image_list", arrImgUrl);
        startActivity(it);
	}

	private void setAdapter() {
		// Creates and binds the adapter on the first call; later calls only notify it, so every
		// change to arrList must be followed by this call.
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			lvList.setAdapter(listAdapter);		
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}
		
	// 评论列表信息设置
	private void addPinglunToItem(LinearLayout liPinglunLiebiao, PinglunInfo pinglunInfo, int nowPosition) {
		// Appends one comment line to the post's comment list. The text is built as coloured
		// spans, each passed through SmileUtils for emoticons: for a reply from A to B it reads
		// "A@B: content", and when toUserIdx is 0 it reads "A: content".
		View itemView = mInflater.inflate(R.layout.item_pinglun, null);
		liPinglunLiebiao.addView(itemView);
		TextView tvComment = (TextView)itemView.findViewById(R.id.tvComment);
		float textSize=tvComment.getTextSize();
		
		// 用户昵称
		Spannable userName = SmileUtils.getSmiledText(mContext, pinglunInfo.userName, textSize);
		userName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_back)), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.setText(userName, BufferType.SPANNABLE);
		
		if (pinglunInfo.toUserIdx!=0) {		
			// 回复
			Spannable huifu = SmileUtils.getSmiledText(mContext, "@", textSize);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black3));
			huifu.setSpan(colorSpan, 0, huifu.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvComment.append(huifu);
			
			// 回复的人
			Spannable responder = SmileUtils.getSmiledText(mContext, pinglunInfo.toUserName, textSize);
			ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.title_back));
			responder.setSpan(colorSpan1, 0, responder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvComment.append(responder);
		}
		
		// :
		Spannable comma = SmileUtils.getSmiledText(mContext, ": ", textSize);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black3));
		comma.setSpan(colorSpan, 0, comma.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.append(comma);
		
		// 评论内容
		Spannable msg = SmileUtils.getSmiledText(mContext, pinglunInfo.content, textSize);
		ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.black3));
		msg.setSpan(colorSpan1, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.append(msg);

		// The comment object rides on the view tag, so the click handler does not depend on list
		// positions, apart from nowPosition, which was captured when the line was built.
		itemView.findViewById(R.id.liFrame).setTag(pinglunInfo);
		itemView.findViewById(R.id.liFrame).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					pinglunHuifunfo=(PinglunInfo)v.getTag();
					// Tapping your own comment clears the reply target and does nothing else;
					// tapping anyone else's opens the chat bar aimed at that post, with an
					// "@name:" hint.
					if (pinglunHuifunfo.userIdx==myglobal.user.getUserIdx()) {
						pinglunHuifunfo=null;
					}	
					else {
						m_nSelPos = nowPosition;
						chatBar.setVisibility(View.VISIBLE);
						chatBar.startEdit();
						chatBar.setHint("@" + pinglunHuifunfo.userName+":");
					}
				} catch (Exception e) {	e.printStackTrace(); }
			}
		});
	}
	
	// 点赞列表信息设置
	private void setZanListInfoView(LinearLayout liZanLiebiao, PengyouqunInfo pInfo) {
		// Clears old children first, because rows are reused and TaskProcess calls this again
		// after a like is toggled.
		liZanLiebiao.removeAllViews();
		
		int nSpaceW = 0;
		// nMarginTopW separates wrapped rows; nFramW is the width available for names, i.e. the
		// screen width minus 104 dp; nSpaceW is the gap between names and is 0 here.
		int nMarginTopW = Utils.convertDipToPixels(this, 3);  // 上方间隔
		int nFramW = Utils.getScreenWidth(this) - Utils.convertDipToPixels(this, 104);
		int nAddLength=0;
		
		LinearLayout liFrame=null;	
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < pInfo.arrZan.size(); i++) {
			ZanInfo info=pInfo.arrZan.get(i);
			// First pass: inflate one name view per like, prefixing every name after the first
			// with a full-width comma, then measure each one.
			View itemView=mInflater.inflate(R.layout.item_zan_username, null);
			((TextView)itemView.findViewById(R.id.tvTitle)).setText(i==0 ? info.userName : "，" + info.userName);
			((TextView)itemView.findViewById(R.id.tvTitle)).setTag(info);
			((TextView)itemView.findViewById(R.id.tvTitle)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// Your own name opens your info screen; any other name opens that user's
						// profile by id.
						ZanInfo info=(ZanInfo)v.getTag();
						if (info.userIdx==myglobal.user.getUserIdx()) {
							Intent it = new Intent(mContext,WodeInfoActivity.class);
							startActivity(it);
						}
						else {
							Intent it = new Intent(mContext,YonghuZhiliaoActivity.class);
							it.putExtra("IT_KEY_IDX", info.userIdx);
					        startActivity(it);
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});		
			// measure(0, 0) asks for the natural, unconstrained size, so that width can be used to
			// decide where lines wrap before anything is laid out.
			itemView.measure(0, 0);			
			info.width=itemView.getMeasuredWidth();
			info.v=itemView;
			info.liFrame=(LinearLayout)itemView.findViewById(R.id.liFrame);
		}
		
		for (int i = 0; i < pInfo.arrZan.size(); i++) {
			// Second pass: start a new horizontal row when the next name would overflow. For
			// example, with nFramW 500 and widths 200, 200, 150, the running widths are 200, then
			// 400, then 550 > 500, so the third name starts a new row with a 3 dp top margin. A
			// single name wider than nFramW still gets a row of its own.
			if (pInfo.arrZan.get(i).width + nAddLength + nSpaceW > nFramW) nAddLength=0;			
			if (nAddLength==0) {
				// 副框
				liFrame = new LinearLayout(this);
				liFrame.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (i!=0) params.setMargins(0, nMarginTopW, 0, 0);
				liFrame.setLayoutParams(params);
				liZanLiebiao.addView(liFrame);
				liFrame.addView(pInfo.arrZan.get(i).v);				
				nAddLength+=pInfo.arrZan.get(i).width;
			}
			else {
				// Names after the first on a row get a left margin of nSpaceW, and that gap is
				// added to the running width.
				LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)pInfo.arrZan.get(i).liFrame.getLayoutParams();
				params.setMargins(nSpaceW, 0, 0, 0);
				pInfo.arrZan.get(i).liFrame.setLayoutParams(params);
				liFrame.addView(pInfo.arrZan.get(i).v);
				nAddLength+=pInfo.arrZan.get(i).width+nSpaceW;
			}
		}
		
		liZanLiebiao.invalidate();
	}

	/**
	 * Caches one feed row's child views on the row's tag, so a reused row skips findViewById.
	 */
	class ViewHolder {	
		ImageView ivImg, ivZan, ivPinglun;
		TextView tvYonghuming, tvShanchu, tvFabuShijian, tvNeirong;
		LinearLayout liTupianLiebiao, liZanLayout, liZanLiebiao, liPinglunLayout, liPinglunLiebiao, secBottomLoading;
	}

	private class ListAdapter extends BaseAdapter {
		/**
		 * Images per grid row, the side of each square image, and the gap between images. These
		 * are computed once per adapter from the screen width.
		 */
		int nImgCnt=3, nImgW, nImgSpace; 
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		public ListAdapter() {
			// The content width is the screen width minus 80 dp; the gap is width/50 and the image
			// side is (width - 2 gaps)/3. For example, 640 px gives a 12 px gap and a side of (640
			// - 24)/3 = 205 px.
			int m_nContentW=UtilsMe.getScreenW(mContext)-Utils.convertDipToPixels(mContext, 80);
			nImgSpace=(int)(m_nContentW/50f);
			nImgW=(int)((m_nContentW-(nImgSpace*(nImgCnt-1)))/(float)nImgCnt);
		}
		
		@Override
		public int getCount() {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Reuses the holder of a recycled row. Everything below is reset on every call,
			// because the reused row may have shown a different post.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_pengyouqun, null);
				holder = new ViewHolder();
				holder.ivImg = (ImageView) convertView.findViewById(R.id.ivImg);
				holder.tvYonghuming = (TextView)convertView.findViewById(R.id.tvYonghuming);
				holder.tvShanchu = (TextView)convertView.findViewById(R.id.tvShanchu);
				holder.tvFabuShijian = (TextView)convertView.findViewById(R.id.tvFabuShijian);
				holder.tvNeirong = (TextView)convertView.findViewById(R.id.tvNeirong);
				holder.liTupianLiebiao = (LinearLayout)convertView.findViewById(R.id.liTupianLiebiao);
				holder.ivZan = (ImageView)convertView.findViewById(R.id.ivZan);
				holder.ivPinglun = (ImageView)convertView.findViewById(R.id.ivPinglun);
				holder.liZanLayout = (LinearLayout)convertView.findViewById(R.id.liZanLayout);
				holder.liZanLiebiao = (LinearLayout)convertView.findViewById(R.id.liZanLiebiao);
				holder.liPinglunLayout = (LinearLayout)convertView.findViewById(R.id.liPinglunLayout);
				holder.liPinglunLiebiao = (LinearLayout)convertView.findViewById(R.id.liPinglunLiebiao);
				holder.secBottomLoading=(LinearLayout)convertView.findViewById(R.id.secBottomLoading);

				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Listeners are reattached on every bind, and view tags carry the current position, so
			// handlers always read the position the row shows now.
			final PengyouqunInfo info = arrList.get(position);
			
			showImageByLoader(UtilsMe.getUserImg(info.userIdx,false), holder.ivImg, optionsPortrait, 0);
			// The avatar tag holds the post, and the click opens that author's personal feed.
			holder.ivImg.setTag(info);
			holder.ivImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						PengyouqunInfo info=(PengyouqunInfo)v.getTag();
						Intent it = new Intent(mContext,PengyouquanGerenActivity.class);					
						it.putExtra("IT_KEY_IDX", info.userIdx);
						it.putExtra("IT_KEY_1", info.userName);
						it.putExtra("IT_KEY_2", info.userSign);
						it.putExtra("IT_KEY_4", info.friendComment);
						startActivity(it);
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// A non-empty friendComment is shown in place of the author's name.
			if (Utils.isEmpty(info.friendComment)) {
				holder.tvYonghuming.setText(info.userName);
			}
			else {
				holder.tvYonghuming.setText(info.friendComment);
			}
			holder.tvFabuShijian.setText(Utils.getPengyouquanDate(mContext, info.logDate));
			
			if (info.content.trim().equals("")) {
				holder.tvNeirong.setVisibility(View.GONE);
			}
			else {
				holder.tvNeirong.setVisibility(View.VISIBLE);
				holder.tvNeirong.setText(info.content);
			}
			
			// The delete link appears only on your own posts. Its tag "shanchu_"+position is read
			// back in the click, and a negative result skips the dialog.
			if (info.userIdx == myglobal.user.getUserIdx()) {
				holder.tvShanchu.setVisibility(View.VISIBLE);
				holder.tvShanchu.setTag("shanchu_" + position);
				holder.tvShanchu.setOnClickListener(new OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						int nPos=Utils.getVTagByPreTag(v, "shanchu_");
						if (nPos >= 0) {
							m_nSelPos=nPos;
							AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
							alert_confirm.setTitle(getString(R.string.label_tishi));
							alert_confirm
									.setMessage(
											getString(R.string.msg_nin_queding_shanchuma))
									.setCancelable(false)
									.setPositiveButton(
											getString(R.string.label_queding),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													// Reads m_nSelPos when confirm is pressed, using the
													// value the click stored just before the dialog
													// opened.
													new TaskProcess(TaskProcess.TYPE_SHANCHU, ""+arrList.get(m_nSelPos).actionIdx).execute();
												}
											})
									.setNegativeButton(getString(R.string.label_quxiao),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
												}
											});
							AlertDialog alert = alert_confirm.create();
							alert.show();
						}
					}
				});
			}
			else {
				holder.tvShanchu.setVisibility(View.GONE);
			}
			
			// Lays out images in rows of nImgCnt: a new horizontal row starts at each multiple of
			// 3, rows after the first get a top gap, and images after the first in a row get a
			// left gap. For example, 5 images become rows [0,1,2] and [3,4].
			if (info.arrImg.size() > 0) {
				holder.liTupianLiebiao.setVisibility(View.VISIBLE);
			
				holder.liTupianLiebiao.removeAllViews();
				LinearLayout liAddFrame = null;
				for (int i = 0; i < info.arrImg.size(); i++) {
					if (i % nImgCnt == 0) {
						// 副框
						liAddFrame = new LinearLayout(mContext);
						liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
						LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						liAddFrame.setLayoutParams(params);
						if (i!=0) params.setMargins(0, nImgSpace, 0, 0);
						
						holder.liTupianLiebiao.addView(liAddFrame);
					}
					
					View itemView = mInflater.inflate(
							R.layout.item_pengyouquan_tupian, null);
					
					liAddFrame.addView(itemView);
					ImageView ivImg = (ImageView) itemView.findViewById(R.id.ivImage);
					RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams)ivImg.getLayoutParams();
					params.width=nImgW;
					params.height=nImgW;
					if (i%nImgCnt!=0) params.setMargins(nImgSpace, 0, 0, 0);
					ivImg.setLayoutParams(params);
					ivImg.setScaleType(ScaleType.CENTER_CROP);
					
					ivImg.setImageBitmap(null);
					// Requests a server-side crop sized to the square cell, so the loaded bitmap
					// matches nImgW.
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(i)), nImgW, nImgW), ivImg, optionsFile, 0);
					// Two keyed tags hold the row position and the image index, which the click
					// parses back to open the viewer at the right picture.
					ivImg.setTag(R.string.key_1, "img_pos_"+position);
					ivImg.setTag(R.string.key_2, "img_index_"+i);
					ivImg.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
								int nPos=Utils.getVTagByPreTag(v,R.string.key_1, "img_pos_");
								int nIndex=Utils.getVTagByPreTag(v,R.string.key_2, "img_index_");
								goToGallery(nPos, nIndex);
							} 
							catch (Exception e) {
								e.printStackTrace();						
							}
						}
					});
				}
			}
			else {
				holder.liTupianLiebiao.setVisibility(View.GONE);
			}
			
			// isLike is 1 when the current user has liked the post; any other value shows the
			// not-liked icon.
			if (info.isLike == 1) {
				holder.ivZan.setImageResource(R.drawable.icon_pq_like_yes);
			}
			else {
				holder.ivZan.setImageResource(R.drawable.icon_pq_like_no);
			}
			
			// TaskProcess finds this icon again with the same "zan_"+position tag to flip it after
			// the server confirms, so both tag formats must match.
			holder.ivZan.setTag("zan_"+position);
			holder.ivZan.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						int nPos=Utils.getVTagByPreTag(v, "zan_");
						if (nPos>-1) {
							m_nSelPos=nPos;
							new TaskProcess(TaskProcess.TYPE_ZAN, ""+arrList.get(m_nSelPos).actionIdx).execute();
						}						
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// These two tags let TaskProcess find the like area of a visible row and redraw it
			// without a full list rebuild.
			holder.liZanLayout.setTag("zanlayout_"+position);
			holder.liZanLiebiao.setTag("zanliebiao_"+position);
			if (info.arrZan.size() > 0) {
				holder.liZanLayout.setVisibility(View.VISIBLE);		
				setZanListInfoView(holder.liZanLiebiao, info);
			}
			else {
				holder.liZanLayout.setVisibility(View.GONE);
			}
			
			holder.ivPinglun.setTag("pinglun_"+position);
			// Commenting on the post itself opens the chat bar with no hint and clears any reply
			// target.
			holder.ivPinglun.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						int nPos=Utils.getVTagByPreTag(v, "pinglun_");
						if (nPos>-1) {
							m_nSelPos=nPos;
							chatBar.setVisibility(View.VISIBLE);
							chatBar.setHint("");
							pinglunHuifunfo=null;
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// Like the like tags above, these let a posted comment be appended to the visible row
			// in place.
			holder.liPinglunLayout.setTag("pinglunlayout_"+position);
			holder.liPinglunLiebiao.setTag("pinglunliebiao_"+position);
			if (info.arrPinglun.size() > 0) {
				holder.liPinglunLayout.setVisibility(View.VISIBLE);
				
				holder.liPinglunLiebiao.removeAllViews();
				for (int i = 0; i < info.arrPinglun.size(); i++) {
					PinglunInfo pinglunInfo = info.arrPinglun.get(i);
					addPinglunToItem(holder.liPinglunLiebiao, pinglunInfo, position);
				}
			}
			else {
				holder.liPinglunLayout.setVisibility(View.GONE);
			}
			
			// The loading footer is shown only on the last row.
			if (position==getCount()-1) {
				holder.secBottomLoading.setVisibility(View.VISIBLE);
			}
			else {
				holder.secBottomLoading.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	// 朋友圈信息
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		/**
		 * Fetches one page of the feed. Parameters are built on the UI thread in onPreExecute,
		 * posted in the background, and the result is merged into arrList on the UI thread.
		 */
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		/**
		 * When true, the waiting view is shown for the duration of the request; refreshes and
		 * broadcast reloads pass false.
		 */
		boolean m_bShow = true;
		String m_strRep = "";
	
		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow) {
				showWaitingView();
			}
			
			// Marks a fetch in flight so onResume does not start a second count request.
			isGetting=true;
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			// Uses pageNo as it stands when the task starts; onPostExecute moves it on afterwards.
			m_paramList.add(new BasicNameValuePair("pageNum", ""+pageNo));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... para) {
			try {				
				// On an exception the failure flag is set and m_strRep stays empty.
				m_strRep = Utils.postHttpSSL(mContext, "http://app.server.example:80/YAChatManage/clientAPI/getActionList", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (m_bShow) {
				hideWaitingView();
			}
			
			isGetting=false;
			
			// Append mode only stops the footer. Replace mode clears arrList and notifies the
			// adapter before the result is examined, so in that mode a failed request leaves the
			// list empty.
			if (isMore)
				stopLoadMore();
			else {
				stopRefresh();
				arrList.clear();
				setAdapter();
			}
					
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} 
			else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);

					// Result "1" is success, "-1" is a parameter error, and any other code is
					// passed to Utils.logout.
					if (jsonParam.getString("result").equals("1")) {
						JSONArray jsonArr = (JSONArray) jsonParam.get("list");
						for (int i = 0; i < jsonArr.size(); i++) {
							PengyouqunInfo info = new PengyouqunInfo(jsonArr.getJSONObject(i));
							// Entries whose parsed info has isOk false are dropped.
							if (info.isOk) {
								arrList.add(info);
							}
						}
						
						// 页码增加
						if (isMore) {
							if (jsonArr.size()==0) {
								
							}
							else {
								pageNo++;
							}
						}
						else {
							pageNo = 2;
						}
						
						// After each successful page the unread badge is refreshed as well.
						new TaskGetNewCnt().execute();
					}				
					else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					// Any parse problem, including a missing "result" field, ends up here as a
					// server error toast.
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				
				if (arrList.size()<1) {
				}
				// Notifies the adapter after every non-failed response, including an error result.
				setAdapter();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the back button is wired to this handler.
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
	// 聊天功能
	@Override
	public void onChatBarOpen(boolean bFlag) {
		// The mask covers the list while the chat bar is open, so a tap outside the bar closes it.
		if (bFlag) {
			((RelativeLayout)findViewById(R.id.reMask)).setVisibility(View.VISIBLE);
		}
		else {
			((RelativeLayout)findViewById(R.id.reMask)).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onSendText(String content) {
		// Blank input is ignored. Otherwise the comment goes to the post in m_nSelPos and, if
		// pinglunHuifunfo is set, as a reply to that comment.
		if (!content.trim().equals("")) {
			new TaskProcess(TaskProcess.TYPE_PINGLUN, content).execute();
		}
	}
	
	@Override
	public void onChatBarClose() {
		// Closing the chat bar drops the reply target, so the next comment is a plain one unless a
		// comment is tapped again.
		pinglunHuifunfo=null;
	}
	
	@Override
	public void onChangeChatBarBottom(int type) {

	}
	
	@Override
	public void onSizeChanged(boolean changed, int left, int top, int right, int bottom) {

	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open chat bar, and only finishes the screen when the bar is hidden.
		if (chatBar.isShown()) {
			chatBar.setVisibility(View.GONE);
		}
		else {
			finish();
		}	
	}
	
	// 封面图片设置
	private void openCustomAlbum() {	
		// Single-image picker with the camera offered; mode 0 and a maximum of 1 are for picking
		// the banner.
		Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
		intent.putExtra("show_camera", true);
		intent.putExtra("max_select_count", 1);
		intent.putExtra("select_count_mode", 0);
		
		if (!m_strBannerFile.equals("")) {
			ArrayList<String> arrSelImg=new ArrayList<String>();
			arrSelImg.add(m_strBannerFile);
			intent.putExtra("default_list", arrSelImg);
		}
		
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }
	
	// 朋友圈发布
	private void openCustomAlbumFabu() {
		// Multi-image picker for a new post, allowing up to 9 images, with nothing preselected.
		Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
		intent.putExtra("show_camera", true);
		intent.putExtra("max_select_count", 9);
		intent.putExtra("select_count_mode", 1);
		ArrayList<String> arrSelImg=new ArrayList<String>();
		intent.putExtra("default_list", arrSelImg);
		
		startActivityForResult(intent, REQUEST_CODE_GALLERY_FABU);
	}
	
	/**
	 * Opens the crop screen with a fixed 720:450 aspect and the original option turned off,
	 * writing the result to destFile; the result comes back under REQUEST_CODE_CROP_IMAGE.
	 */
	private void startCropImage(String srcFile, String destFile) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcFile);
		intent.putExtra("dest-path", destFile);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 720);
		intent.putExtra("aspectY", 450);
		intent.putExtra("originalEnabled", false);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, and super is only called for OK results.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_GALLERY:
				try {			
					// A missing list is treated as empty, and an empty selection does nothing;
					// otherwise the first image is cropped into a file named for this user.
					ArrayList<String> arrSelImg = data.getStringArrayListExtra("select_result");
					if (arrSelImg == null) arrSelImg = new ArrayList<String>();
					
					if (arrSelImg.size() > 0) {
						String strSrcFile = arrSelImg.get(0);
						String strDestFile = Utils.getOutputMediaFile(myglobal.user.getUserIdx(), 0);
						startCropImage(strSrcFile, strDestFile);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				break;
			case REQUEST_CODE_GALLERY_FABU:
				try {						
					// Each chosen path is wrapped in an ImgInfo, and the list is handed to the
					// post editor with type 0.
					ArrayList<String> arrSelImg = data.getStringArrayListExtra("select_result");
					if (arrSelImg == null) arrSelImg = new ArrayList<String>();
					
					ArrayList<ImgInfo> arrImg = new ArrayList<ImgInfo>();
					for (int i = 0; i < arrSelImg.size(); i++) {
						ImgInfo info = new ImgInfo();
						info.filePath = arrSelImg.get(i);
						arrImg.add(info);
					}
					
					Intent it = new Intent(mContext,PengyouquanFabuActivity.class);
					it.putExtra("IT_KEY_FROME_TYPE", 0);
					it.putExtra("IT_KEY_ARRAY", arrImg);
					startActivity(it);
				} catch (Exception e) {
				}
				break;
			case REQUEST_CODE_CROP_IMAGE:
				// The crop screen returns the written file path; when it is null the method
				// returns early and super is not called.
				String path = data.getStringExtra("image-path");
				if (path == null) {
					return;
				}
				m_strBannerFile=path;

		        // Remembers the path, so the next banner pick preselects it, and uploads it.
		        new TaskImgUpload(TaskImgUpload.TYPE_BANNER, m_strBannerFile).execute();
				break;
			case REQUEST_FABU:
				// Reloads without a spinner, using the current isMore and pageNo, which are left
				// unchanged here.
				new TaskGetInfo(false).execute();
				break;
			case REQUEST_DETAIL:
				break;
			}
	
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private class TaskImgUpload extends AsyncTask<Void, Void, Void> {
		/**
		 * The banner is the only upload type; it adds type "1" to the form fields.
		 */
		public static final int TYPE_BANNER = 1;

		List<NameValuePair> m_paramList = null;
		List<NameValuePair> m_paramImgList = null;
		String m_strRep = "";
		boolean m_bIsFailProc = false;
		String m_strFilePath = "";
		int m_nType;
		
		public TaskImgUpload(int nType, String strFilePath) {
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
			if (m_nType==TYPE_BANNER) {
				m_paramList.add(new BasicNameValuePair("type", "1"));
			}
	        // The single file part is named "file" and holds the cropped image path.
	        m_paramImgList.add(new BasicNameValuePair("file", m_strFilePath));
			m_bIsFailProc = false;
		}

		@Override
		protected Void doInBackground(Void... para) {
			try {
				if (m_nType==TYPE_BANNER) {
					// postHttpImg catches its own exceptions and returns an empty string. An empty
					// response then fails in the parsing step in onPostExecute, whose catch shows
					// the server error toast.
					m_strRep = postHttpImg("http://app.server.example:80/YAChatManage/clientAPI/uploadUserImage", m_paramList, m_paramImgList, 0);
				}
			} catch (Exception e) {
				m_bIsFailProc = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideWaitingView();
			
			if (m_bIsFailProc) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} 
			else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					
					// "1" reloads the banner with the caches cleared; "-4" is an upload error,
					// "-1" is a parameter error, and any other code is passed to Utils.logout.
					if (jsonParam.getString("result").equals("1")) {
						if (m_nType==TYPE_BANNER) {
							setBannerImg(true);
						}
			       	}
					else if (jsonParam.getString("result").equals("-4")) {
						shortToast(mContext, getResources().getString(R.string.error_msg_upload));
					}
					else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * 向服务器提交文本参数和图片（可多张），在doInBackground 中执行
		 * 
		 * @param targetURL
		 *            服务器地址
		 * @param paramList
		 *            文本参数 key为参数名 value为参数内容
		 * @param paramImgList
		 *            上传的文件 key为参数名 value为文件路径
		 * @return 服务器返回内容，失败时为空字符串
		 */
		public String postHttpImg(String targetURL, List<NameValuePair> paramList, List<NameValuePair> paramImgList, int selFileIndex) throws Exception {
			// Sets a fixed user agent, sends every text pair as a UTF-8 string part and every file
			// pair as a file part, and reads the reply as UTF-8. selFileIndex is only passed on to
			// the progress listener.
			String result = "";

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "weisanyun");
				HttpPost httpPost = new HttpPost(targetURL);
		
				ProgressBarListener progressListener = new ProgressBarListener(selFileIndex);
				MultipartEntityWithProgressBar multipartEntityWithProgress = new MultipartEntityWithProgressBar(
						HttpMultipartMode.BROWSER_COMPATIBLE, progressListener, httpPost);

				// Send text parameters
				int i;
				for (i = 0; i < paramList.size(); i++) {
					NameValuePair nameValuePair = paramList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName("utf-8")));
				}

				// Send binary parameters
				for (i = 0; i < paramImgList.size(); i++) {
					NameValuePair nameValuePair = paramImgList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new FileBody(new File(nameValuePair.getValue())));
				}

				httpPost.setEntity(multipartEntityWithProgress);
				// The request runs synchronously, so this method must stay on the background
				// thread.
				HttpResponse response = httpClient.execute(httpPost, localContext);
	
				if (response != null) {
					result = Utils.convertStreamToString(response.getEntity().getContent(), "utf-8");
				}
			} 
			catch (Exception e) {

			}
			return result;
		}

		/**
		 * Receives the running byte count from the counting stream. Each update calls the task's
		 * publishProgress with no values.
		 */
		public class ProgressBarListener {
			public ProgressBarListener(int selFileIndex) {
			}

			public void updateTransferred(long transferedBytes) {
				publishProgress();
			}
		}

		/**
		 * A multipart entity whose writeTo wraps the output stream in a counting stream, so each
		 * chunk written during the upload reports the running total.
		 */
		public class MultipartEntityWithProgressBar extends MultipartEntity {
			private final ProgressBarListener listener;

			public MultipartEntityWithProgressBar(HttpMultipartMode mode, ProgressBarListener listener, HttpPost httpPost) {
				super(mode);
				this.listener = listener;
			}

			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				super.writeTo(new CountingOutputStream(outstream, this.listener));
			}

			/**
			 * Both write overloads send data straight to the wrapped stream. Overriding the array
			 * form matters: FilterOutputStream's default array write calls write(int) once per
			 * byte, which would report each byte again. The total accumulates, e.g. writes of 4096
			 * and then 100 bytes report 4096 and then 4196.
			 */
			public class CountingOutputStream extends FilterOutputStream {
				private final ProgressBarListener listener;
				private long transferred;

				public CountingOutputStream(OutputStream out, ProgressBarListener listener) {
					super(out);
					this.listener = listener;
					this.transferred = 0;
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					this.transferred += len;
					this.listener.updateTransferred(this.transferred);
					if (isCancelled()) {
					}
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					this.transferred++;
					this.listener.updateTransferred(this.transferred);
					if (isCancelled()) {
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Each receiver is unregistered the same way it was registered, and exceptions are only
		// logged.
		try {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
			this.unregisterReceiver(receiver);	
		} catch (Exception e) {
			e.printStackTrace();
		}	

		super.onDestroy();
	}
	
	// 未读信息获取
	private class TaskGetNewCnt extends AsyncTask<Void, Void, Void> {
		/**
		 * Fetches the unread comment-and-like count. On "1" it stores the count through UtilsMe
		 * and redraws the badge; "-1" is ignored, other codes are passed to Utils.logout, and
		 * network failures are silent.
		 */
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... para) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, "http://app.server.example:80/YAChatManage/clientAPI/getCommentCount", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (!m_bIsFailed) {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);

					if (jsonParam.getString("result").equals("1")) {
						// fastjson's getIntValue gives 0 when the field is missing, which hides
						// the badge.
						int nCnt=jsonParam.getIntValue("count");
						UtilsMe.setPengyouquanBadge(mContext, nCnt);			
						setBadgeCntView();
					}
					else if (jsonParam.getString("result").equals("-1")) {
						
					}
					else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 对点赞/删除/评论的处理
	private class TaskProcess extends AsyncTask<Void, Void, Void> {
		/**
		 * Operation codes that choose the form fields and the endpoint for a delete, a like toggle
		 * or a comment.
		 */
		public static final int TYPE_SHANCHU = 0;
		public static final int TYPE_ZAN = 1;
		public static final int TYPE_PINGLUN = 2;

		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strContent = "";
		String m_strRep = "";
		int m_nType;

		/**
		 * The post the operation targets. It is captured at construction and looked up again with
		 * indexOf when the reply arrives; if it is not found, the index is -1 and the UI update is
		 * skipped.
		 */
		PengyouqunInfo m_selInfo;

		public TaskProcess(int nType, String strContent) {
			// The constructor runs on the calling thread and reads m_nSelPos, so the click handler
			// must set it first.
			m_selInfo = arrList.get(m_nSelPos);
			m_nType = nType;
			m_strContent = strContent;
		}

		@Override
		protected void onPreExecute() {
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			if (m_nType == TYPE_SHANCHU) {
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
			}
			else if (m_nType == TYPE_ZAN) {
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
				// Sends the opposite of the current state: a liked post (1) sends 0 to unlike, and
				// 0 sends 1.
				m_paramList.add(new BasicNameValuePair("type", String.valueOf(1 - arrList.get(m_nSelPos).isLike)));
			}
			else if (m_nType == TYPE_PINGLUN) {
				m_paramList.add(new BasicNameValuePair("actionIdx", ""+arrList.get(m_nSelPos).actionIdx));
				// toUserIdx is "0" for a plain comment, or the author id of the comment being
				// replied to.
				m_paramList.add(new BasicNameValuePair("toUserIdx", pinglunHuifunfo==null ? "0" : String.valueOf(pinglunHuifunfo.userIdx)));
				m_paramList.add(new BasicNameValuePair("content", m_strContent));
			}
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... para) {
			try {			
				if (m_nType == TYPE_SHANCHU) {
					m_strRep = Utils.postHttpSSL(mContext, "http://app.server.example:80/YAChatManage/clientAPI/removeAction", m_paramList);
				}
				else if (m_nType == TYPE_ZAN) {
					m_strRep = Utils.postHttpSSL(mContext, "http://app.server.example:80/YAChatManage/clientAPI/setActionLike", m_paramList);
				}
				else if (m_nType == TYPE_PINGLUN) {
					m_strRep = Utils.postHttpSSL(mContext, "http://app.server.example:80/YAChatManage/clientAPI/setActionComment", m_paramList);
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
			
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} 
			else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);

					if (jsonParam.getString("result").equals("1")) {
						// This local index shadows the field and leaves it unchanged; it is
						// recomputed because the list may have changed while the request ran.
						int m_nSelPos = arrList.indexOf(m_selInfo);
						if (m_nType == TYPE_SHANCHU) {
							if (m_nSelPos>-1 && m_nSelPos<arrList.size()) {
								arrList.remove(m_nSelPos);
								setAdapter();
							}
						}
						else if (m_nType == TYPE_ZAN) {
							if (m_nSelPos>-1 && m_nSelPos<arrList.size()) {
								PengyouqunInfo pInfo = arrList.get(m_nSelPos);
								pInfo.isLike = 1 - pInfo.isLike;
								
								// The visible row's views are found by the same tag strings that
								// getView set, and patched in place instead of rebuilding the
								// list.
								ImageView ivZan=(ImageView)lvList.findViewWithTag("zan_"+m_nSelPos).findViewById(R.id.ivZan);
								if (pInfo.isLike == 1) {
									ivZan.setImageResource(R.drawable.icon_pq_like_yes);
								} 
								else {
									ivZan.setImageResource(R.drawable.icon_pq_like_no);
								}
								
								// Removes any existing entry for the current user, then adds one
								// at the end only when now liked, so the user's name appears at
								// most once. For example, [A, me, B] becomes [A, B] on unlike and
								// [A, B, me] on like.
								for (int i=0; i<pInfo.arrZan.size(); i++) {
									if (pInfo.arrZan.get(i).userIdx==myglobal.user.getUserIdx()) {
										pInfo.arrZan.remove(i);
										break;
									}
								}
							
								if (pInfo.isLike == 1) {
									ZanInfo zInfo = new ZanInfo();
									zInfo.userIdx = myglobal.user.getUserIdx();
									zInfo.userName = myglobal.user.getUserName();
									pInfo.arrZan.add(zInfo);
								}
								
								LinearLayout liZanLayout=(LinearLayout)lvList.findViewWithTag("zanlayout_"+m_nSelPos).findViewById(R.id.liZanLayout);
								if (arrList.get(m_nSelPos).arrZan.size() > 0) {
									liZanLayout.setVisibility(View.VISIBLE);		
									LinearLayout liZanLiebiao=(LinearLayout)lvList.findViewWithTag("zanliebiao_"+m_nSelPos).findViewById(R.id.liZanLiebiao);
									setZanListInfoView(liZanLiebiao, arrList.get(m_nSelPos));
								}
								else {
									liZanLayout.setVisibility(View.GONE);
								}
							}
						}
						else if (m_nType == TYPE_PINGLUN) {
							if (m_nSelPos>-1 && m_nSelPos<arrList.size()) {		
								PinglunInfo pInfo = new PinglunInfo();
								pInfo.actionIdx = arrList.get(m_nSelPos).actionIdx;
								pInfo.content = m_strContent;
								pInfo.type = 0;
								pInfo.userIdx = myglobal.user.getUserIdx();
								pInfo.userName = myglobal.user.getUserName();
								// The local comment copies the reply target that was sent, so it
								// renders the same way the server stores it.
								pInfo.toUserIdx = pinglunHuifunfo == null ? 0 : pinglunHuifunfo.userIdx;
								pInfo.toUserName = pinglunHuifunfo == null ? "" : pinglunHuifunfo.userName;
								arrList.get(m_nSelPos).arrPinglun.add(pInfo);
								
								LinearLayout liPinglunLayout=(LinearLayout)lvList.findViewWithTag("pinglunlayout_"+m_nSelPos).findViewById(R.id.liPinglunLayout);
								LinearLayout liPinglunLiebiao=(LinearLayout)lvList.findViewWithTag("pinglunliebiao_"+m_nSelPos).findViewById(R.id.liPinglunLiebiao);
								// When this is the post's first comment, the hidden comment area
								// is shown and any stale children from a reused row are cleared.
								if (arrList.get(m_nSelPos).arrPinglun.size()==1) {
									liPinglunLayout.setVisibility(View.VISIBLE);
									liPinglunLiebiao.removeAllViews();
								}
								addPinglunToItem(liPinglunLiebiao, pInfo, m_nSelPos);
								liPinglunLiebiao.invalidate();
							}
						}						
					} 
					else if (jsonParam.getString("result").equals("-2")) {
						// 不是自己的动态
						if (m_nType == TYPE_SHANCHU) {
							shortToast(mContext, getResources().getString(R.string.msg_buneng_shanchu_gaidongtai));
						}
					}
					else if (jsonParam.getString("result").equals("-3")) {
						// 删除动态失败
						if (m_nType == TYPE_SHANCHU) {
							shortToast(mContext, getResources().getString(R.string.msg_shanchu_shibai));
						}
					}
					else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				// 更新当前显示的界面了
				if (mContext == null) return;
				
				// Resets to replace mode from page 1, like onRefresh, but without the waiting
				// view.
				if (intent.getAction().equals("com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh")) {
					isMore = false;
					pageNo = 1;
					new TaskGetInfo(false).execute();
				} 
			}
		}
	}
	
	public class MyBroadcastReceiver1 extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {		
			// Any comment or like notification redraws the badge from the stored count, then
			// fetches the current count from the server.
			setBadgeCntView();
			new TaskGetNewCnt().execute();
		}
	}
}
