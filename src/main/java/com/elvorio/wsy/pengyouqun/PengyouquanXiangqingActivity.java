/*
 * Shows one moments post fetched from the server by its index, and lets the user like or unlike
 * it, comment on it, reply to a comment and, for their own post, delete it. onCreate reads the
 * index, binds views and computes thumbnail sizes, then TaskGetInfo loads the post into the shared
 * info object, and setDetailInfo builds the header, image grid, like avatars and comment list from
 * it. Each action runs through TaskProcess, whose success branch edits info and the views in place
 * instead of reloading, and sets m_bChanged. returnResult reads that flag when leaving, to decide
 * whether the moments lists must be told to refresh.
 */
package com.elvorio.wsy.pengyouqun;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ImageViewActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.items.PengyouqunInfo;
import com.elvorio.wsy.items.PinglunInfo;
import com.elvorio.wsy.items.ZanInfo;
import com.elvorio.wsy.wode.WodeInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.util.SmileUtils;
import org.selrivo.widget.ChatbarB;

public class PengyouquanXiangqingActivity extends MyBaseActivity2 implements ChatbarB.OnChatBarListener {

	private static final String API_SERVER_URL = "http://app.server.example:80";

	private ImageView ivImg;
	private TextView tvYonghuming;
	private TextView tvShanchu;
	private TextView tvFabuShijian;
	private TextView tvNeirong;
	private LinearLayout liTupianLiebiao;
	private ImageView ivZan;
	private ImageView ivPinglun;
	private LinearLayout liZanLayout;
	private LinearLayout liZanLiebiao;
	private LinearLayout liPinglunLayout;
	private LinearLayout liPinglunLiebiao;
	private ChatbarB chatBar;

	private LayoutInflater mInflater;
	
	/**
	 * Index of the post, from the "IT_KEY_IDX" extra, defaulting to 0 when the extra is absent;
	 * sent as actionIdx when fetching, deleting and liking.
	 */
	private long m_lActionIdx;
	/**
	 * Post details, null until TaskGetInfo succeeds; the like, comment and delete handlers are
	 * only attached in setDetailInfo, so they always see a loaded value.
	 */
	private PengyouqunInfo info = null;

	private PinglunInfo selPinglunInfo = null;
	
	/**
	 * Spacing and side length in pixels of post thumbnails, nImgCnt per row; filled by
	 * getTupianSizeInfo before any grid is built.
	 */
	private int nImgSpace;
	private int nImgW;
	private int nImgCnt = 3;
	/**
	 * Same values for the like avatar grid, nImgZanCnt avatars per row; nImgZanW also sizes each
	 * comment author's avatar.
	 */
	private int nImgZanSpace;
	private int nImgZanW;
	private int nImgZanCnt = 8;

	/**
	 * Comment being replied to, or null for a plain comment; TaskProcess reads it both when
	 * building the request and when adding the local copy of the new comment.
	 */
	private PinglunInfo pinglunHuifunfo;
	/**
	 * Becomes true after any action the server accepts, so returnResult knows the lists elsewhere
	 * are out of date.
	 */
	private boolean m_bChanged = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pengyouquan_xiangqing);

		// A missing extra gives index 0, which is still sent to the server as the post index.
		m_lActionIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);

		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
		// Sizes must exist before the first grid is built, so this runs before the fetch starts.
		getTupianSizeInfo();
		
		new TaskGetInfo(true).execute();
	}
	
	
	private void initView() {
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_xiangqing));
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		// Content stays hidden until setDetailInfo has data to show, so a failed load never shows
		// the empty layout.
		findViewById(R.id.scrView).setVisibility(View.INVISIBLE);
		
		ScrollView scrView = (ScrollView) findViewById(R.id.scrView);
		scrView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Touching the content hides the chat bar; returning false leaves the touch
				// unconsumed, so the scroll view still scrolls.
				if(chatBar.isShown()) {
					chatBar.setVisibility(View.GONE);
				}
				return false;
			}
		});		
		
		ivImg = (ImageView) findViewById(R.id.ivImg);
		tvYonghuming = (TextView) findViewById(R.id.tvYonghuming);
		tvShanchu = (TextView) findViewById(R.id.tvShanchu);
		tvFabuShijian = (TextView) findViewById(R.id.tvFabuShijian);
		tvNeirong = (TextView) findViewById(R.id.tvNeirong);
		liTupianLiebiao = (LinearLayout) findViewById(R.id.liTupianLiebiao);
		ivZan = (ImageView) findViewById(R.id.ivZan);
		ivPinglun = (ImageView) findViewById(R.id.ivPinglun);
		liZanLayout = (LinearLayout) findViewById(R.id.liZanLayout);
		liZanLiebiao = (LinearLayout) findViewById(R.id.liZanLiebiao);
		liPinglunLayout = (LinearLayout) findViewById(R.id.liPinglunLayout);
		liPinglunLiebiao = (LinearLayout) findViewById(R.id.liPinglunLiebiao);
		chatBar = (ChatbarB) findViewById(R.id.secChatBar);
		
		chatBar.setOnChatBarSendListener(this);
		
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		// Brought to front so the progress overlay draws above the scroll view and chat bar.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);		
	}
	

	/**
	 * Leaves the screen, and only when something changed, first broadcasts both list-refresh
	 * intents and sets RESULT_OK; otherwise it just finishes with no result set.
	 */
	private void returnResult() {
		if(m_bChanged) {
			// let the moments lists reload after a change here
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh"));
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh"));

			setResult(RESULT_OK);
			finish();
		}
		else {
			finish();
		}
	}
	@Override
	public void onBackPressed() {
		// Back goes through returnResult so a change made here still triggers the list refreshes.
		returnResult();
		return;
	}
	
	/**
	 * Post images share the screen width minus 72dp, split into 3 squares with 2 gaps of width/50.
	 * For a 1080 px screen where 72dp is 216 px, width 864 gives space 17 and image (864-34)/3 =
	 * 276. Avatars use width minus 52dp over 8 squares and 7 gaps of width/70: 924 gives space 13
	 * and avatar (924-91)/8 = 104.
	 */
	private void getTupianSizeInfo() {
		int m_nContentW = UtilsMe.getScreenW(mContext) - Utils.convertDipToPixels(mContext, 72f);

		nImgSpace = (int) (m_nContentW / 50f);
		nImgW = (int) ((m_nContentW - (nImgSpace * (nImgCnt - 1))) / (float)nImgCnt);
		
		m_nContentW = UtilsMe.getScreenW(mContext) - Utils.convertDipToPixels(mContext, 52f);
		
		nImgZanSpace = (int) (m_nContentW / 70f);
		nImgZanW = (int) ((m_nContentW - (nImgZanSpace * (nImgZanCnt - 1))) / (float)nImgZanCnt);
	}
	/**
	 * Fills every section from info; the whole body is in one try, so an exception part-way leaves
	 * the remaining sections unset and is only logged.
	 */
	private void setDetailInfo() {
		try {
			findViewById(R.id.scrView).setVisibility(View.VISIBLE);
			
			showImageByLoader(UtilsMe.getUserImg(info.userIdx, false), ivImg, optionsPortrait, 0);
			
			// A non-empty friendComment is shown in place of the poster's own name.
			if(Utils.isEmpty(info.friendComment)) {
				tvYonghuming.setText(info.userName);
			}
			else {
				tvYonghuming.setText(info.friendComment);
			}
			tvFabuShijian.setText(Utils.getPengyouquanDate(mContext, info.logDate));

			if(info.content.trim().equals("")) {
				tvNeirong.setVisibility(View.GONE);
			}
			else {
				tvNeirong.setVisibility(View.VISIBLE);
				tvNeirong.setText(info.content);
			}

			// The delete link is shown only when the post belongs to the logged-in user.
			if(info.userIdx == myglobal.user.getUserIdx()) {
				tvShanchu.setVisibility(View.VISIBLE);
				
				tvShanchu.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new TaskProcess(TaskProcess.TYPE_SHANCHU, "" + m_lActionIdx).execute();
					}
				});
			}
			else {
				tvShanchu.setVisibility(View.GONE);
			}

			// Images go into horizontal rows of nImgCnt; with 5 images, indexes 0 to 2 fill row
			// one and 3 and 4 start row two.
			if(info.arrImg.size() > 0) {
				liTupianLiebiao.setVisibility(View.VISIBLE);
				liTupianLiebiao.removeAllViews();
				
				LinearLayout liAddFrame = null;
				
				for(int i = 0; i < info.arrImg.size(); i++) {
					// A new row starts at every multiple of nImgCnt; every row but the first gets
					// a top gap of nImgSpace.
					if(i % nImgCnt == 0) {
						liAddFrame = new LinearLayout(mContext);
						liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						liAddFrame.setLayoutParams(params);
						if(i != 0) {
							// Changing the margins after setLayoutParams still takes effect,
							// because the row keeps this same params object.
							params.setMargins(0, nImgSpace, 0, 0);
						}
						
						liTupianLiebiao.addView(liAddFrame); 
					}
	
					View itemView = mInflater.inflate(R.layout.item_pengyouquan_tupian, null);
					liAddFrame.addView(itemView);
					ImageView ivImg = (ImageView) itemView.findViewById(R.id.ivImage);
					// The cast requires the image's parent in item_pengyouquan_tupian to be a
					// RelativeLayout.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivImg.getLayoutParams();
					params.width = nImgW;
					params.height = nImgW;
					
					// Each image but the first of its row is pushed right by one gap, so a full
					// row is exactly the content width.
					if(i % nImgCnt != 0) {
						params.setMargins(nImgSpace, 0, 0, 0);
					}
					ivImg.setLayoutParams(params);
					ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// The old bitmap is cleared before the loader fills the view asynchronously
					// with a crop sized to the thumbnail.
					ivImg.setImageBitmap(null);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(i)), nImgW, nImgW), ivImg, optionsFile, 0);
					
					// The tag carries the image's position as a string, which getVTagInt reads
					// back so the gallery opens on the tapped image.
					ivImg.setTag(""+i);
					ivImg.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								int nIndex = Utils.getVTagInt(v);
								
								goToGallery(nIndex);
							}
							catch(Exception e) { e.printStackTrace();}
						}
					});
				}
				
			}
			else {
				liTupianLiebiao.setVisibility(View.GONE);
			}
			
			// isLike is 1 when the current user has liked the post; any other value shows the
			// unliked icon.
			if(info.isLike == 1) {
				ivZan.setImageResource(R.drawable.icon_pq_like_yes);
			}
			else {
				ivZan.setImageResource(R.drawable.icon_pq_like_no);
			}
			ivZan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Toggles the like; TaskProcess sends the opposite of the current isLike.
						new TaskProcess(TaskProcess.TYPE_ZAN, "" + m_lActionIdx).execute();
					}
					catch(Exception e) {e.printStackTrace();}
				}
			});
			
			ivPinglun.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					try {
						// Opening the bar from the comment icon clears the hint and any reply
						// target, so the next message is a plain comment.
						chatBar.setVisibility(View.VISIBLE);
						chatBar.setHint("");
						pinglunHuifunfo = null;
					}
					catch(Exception e) {e.printStackTrace();}
				}
			});

			setZanList();
			
			if(info.arrPinglun.size() > 0) {
				liPinglunLayout.setVisibility(View.VISIBLE);
				liPinglunLiebiao.removeAllViews();
				
				for(int i = 0; i < info.arrPinglun.size(); i++) {
					PinglunInfo pinglunInfo = info.arrPinglun.get(i);
					addPinglunToItem(liPinglunLiebiao, pinglunInfo);
				}
			}
			else {
				liPinglunLayout.setVisibility(View.GONE);
			}
		}
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Builds the full image URL list for the gallery, keeping the order of info.arrImg so selPos
	 * points at the same image.
	 */
	private void goToGallery(int selPos) {
		ArrayList<String> arrImgUrl = new ArrayList<String>();
		
		for(int i = 0; i < info.arrImg.size(); i++) {
			// full URLs are passed as they are, server paths are expanded
			if(info.arrImg.get(i).indexOf("http://") >= 0 || info.arrImg.get(i).indexOf("https://") >= 0) {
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
	
	/**
	 * Rebuilds the like avatars from scratch in rows of nImgZanCnt, using the same row and gap
	 * rules as the image grid; 10 likes give a row of 8 and a row of 2. addDeleteZanInfo calls it
	 * again after each like change.
	 */
	private void setZanList() {
		if(info.arrZan.size() > 0) {
			liZanLayout.setVisibility(View.VISIBLE);
			liZanLiebiao.removeAllViews();
			
			LinearLayout liAddFrame = null;
			
			for(int i = 0; i < info.arrZan.size(); i++) {
				if(i % nImgZanCnt == 0) {
					liAddFrame = new LinearLayout(mContext);
					liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					liAddFrame.setLayoutParams(params);
					if(i != 0) {
						params.setMargins(0, nImgZanSpace, 0, 0);
					}
					
					liZanLiebiao.addView(liAddFrame); 
				}

				View itemView = mInflater.inflate(R.layout.item_group_member, null);
				liAddFrame.addView(itemView);
				ImageView ivImg = (ImageView) itemView.findViewById(R.id.ivImage);
				// The cast requires the image's parent in item_group_member to be a
				// RelativeLayout.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivImg.getLayoutParams();
				params.width = nImgZanW;
				params.height = nImgZanW;
				
				if(i % nImgZanCnt != 0) {
					params.setMargins(nImgZanSpace, 0, 0, 0);
				}
				ivImg.setLayoutParams(params);
				ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ivImg.setImageBitmap(null);
				showImageByLoader(UtilsMe.getUserImg(info.arrZan.get(i).userIdx, false), ivImg, optionsFile, 0);
				
				// The ZanInfo stored in the tag tells the click which user's page to open.
				ivImg.setTag(info.arrZan.get(i));
				
				ivImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							ZanInfo zInfo = (ZanInfo) v.getTag();
							
							// The current user's own avatar opens their own profile; any other
							// user's avatar opens that user's page with their index.
							if(zInfo.userIdx == myglobal.user.getUserIdx()) {
								Intent it = new Intent(mContext, WodeInfoActivity.class);
								startActivity(it);
							}
							else {
								Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
								it.putExtra("IT_KEY_IDX", zInfo.userIdx);
								startActivity(it);
							}
						}
						catch(Exception e) {e.printStackTrace();}
					}
				});
			}
			
			liZanLiebiao.invalidate();
		}
		else {
			liZanLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * Appends one comment row; used both for the loaded list and for a comment just accepted by
	 * the server.
	 */
	private void addPinglunToItem(LinearLayout liPinglunLiebiao, final PinglunInfo pinglunInfo) {
		View itemView = mInflater.inflate(R.layout.item_pinglun_member, null);
		liPinglunLiebiao.addView(itemView);
		
		ImageView ivUser = (ImageView) itemView.findViewById(R.id.ivUser);
		TextView tvName = (TextView) itemView.findViewById(R.id.tvName);
		TextView tvDate = (TextView) itemView.findViewById(R.id.tvDate);
		TextView tvContent = (TextView) itemView.findViewById(R.id.tvContent);
		
		// Here the avatar's parent is a LinearLayout; it is sized like the like avatars.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ivUser.getLayoutParams();
		param.width = nImgZanW;
		param.height = nImgZanW;
		ivUser.setLayoutParams(param);

		showImageByLoader(UtilsMe.getUserImg(pinglunInfo.userIdx, false), ivUser, optionsPortrait, 0);
		
		ivUser.setTag(pinglunInfo);
		
		ivUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PinglunInfo pInfo = (PinglunInfo) v.getTag();
				
				if(pInfo.userIdx == myglobal.user.getUserIdx()) {
					Intent it = new Intent(mContext, WodeInfoActivity.class);
					startActivity(it);
				}
				else {
					Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
					it.putExtra("IT_KEY_IDX", pInfo.userIdx);
					startActivity(it);
				}
			}
		});
		
		tvName.setText(pinglunInfo.userName);
		
		tvDate.setText(Utils.getDateYYYYMMDDFromLong(pinglunInfo.logDate));

		// The name is passed through the smiley converter, then coloured over its whole length.
		Spannable spUserName = SmileUtils.getSmiledText(mContext, pinglunInfo.userName, tvName.getTextSize());
		spUserName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_back)), 0, spUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvName.setText(spUserName, TextView.BufferType.SPANNABLE);
		
		// a reply shows "name@target"
		if(pinglunInfo.toUserIdx != 0) {
			// The "@" is coloured black3 and the target name title_back, so the two names stand
			// apart.
			Spannable huifu = SmileUtils.getSmiledText(mContext, "@", tvName.getTextSize());
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black3));
			huifu.setSpan(colorSpan, 0, huifu.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvName.append(huifu);
			
			Spannable responder = SmileUtils.getSmiledText(mContext, pinglunInfo.toUserName, tvName.getTextSize());
			ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.title_back));
			responder.setSpan(colorSpan1, 0, responder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvName.append(responder);
		}

		Spannable spContent = SmileUtils.getSmiledText(mContext, pinglunInfo.content, tvContent.getTextSize());
		tvContent.setText(spContent);
		
		// Tapping another user's comment makes it the reply target and opens the bar with an
		// "@name:" hint; tapping one's own comment clears the target and leaves the bar as it is.
		itemView.findViewById(R.id.liFrame).setTag(pinglunInfo);
		itemView.findViewById(R.id.liFrame).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					pinglunHuifunfo = (PinglunInfo) v.getTag();
					
					if(pinglunHuifunfo.userIdx == myglobal.user.getUserIdx()) {
						pinglunHuifunfo = null;
					}
					else {
						chatBar.setVisibility(View.VISIBLE);
						chatBar.startEdit();
						chatBar.setHint("@" + pinglunHuifunfo.userName + ":");
					}
				}
				catch(Exception e) {e.printStackTrace();}
			}
		});
	}

	/**
	 * Removes the current user's first like entry, then appends a fresh one if bAdd, so a new like
	 * always shows last; afterwards the avatar grid is rebuilt.
	 */
	private void addDeleteZanInfo(boolean bAdd) {
		for(int i = 0; i < info.arrZan.size(); i++) {
			if(myglobal.user.getUserIdx() == info.arrZan.get(i).userIdx) {
				info.arrZan.remove(i);
				break;
			}
		}

		if(bAdd) {
			ZanInfo zInfo = new ZanInfo();
			zInfo.userIdx = myglobal.user.getUserIdx();
			zInfo.userName = myglobal.user.getUserName();
			info.arrZan.add(zInfo);
		}
		
		setZanList();
	}

    /**
     * Scrolling is posted so it runs after the newly added comment row has been laid out;
     * scrolling at once would stop short of it.
     */
    private void moveToBottom() {
    	final ScrollView scrView = (ScrollView) findViewById(R.id.scrView);
    	
    	scrView.post(new Runnable() {
            @Override
            public void run() {
            	scrView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

	@Override
	public void onClick(View v) {
		// Only the back button is routed here; it leaves through returnResult like the system back
		// key.
		switch(v.getId()) {
		case R.id.btnBack:
			returnResult();
			break;
		}
	}



	/**
	 * This chat bar callback and the two below it are part of OnChatBarListener and do nothing on
	 * this screen.
	 */
	@Override
	public void onChatBarOpen(boolean bFlag) {
	}



	@Override
	public void onSendText(String content) {
		// Blank or whitespace-only text is ignored; otherwise it is sent as a comment, as a reply
		// if pinglunHuifunfo is set.
		if(!content.trim().equals("")) {
			new TaskProcess(TaskProcess.TYPE_PINGLUN, content).execute();
		}
	}



	@Override
	public void onChatBarClose() {
		// Closing the bar drops the reply target, so a later comment is plain unless a comment is
		// tapped again.
		pinglunHuifunfo = null;
	}



	@Override
	public void onSizeChanged(boolean changed, int left, int top, int right,
			int bottom) {
	}



	@Override
	public void onChangeChatBarBottom(int type) {
	}

	/**
	 * Runs one of three post actions chosen by m_nType. m_strContent holds the post index for
	 * delete and like and the text for a comment. Parameters are built on the UI thread in
	 * onPreExecute, and the result is applied to info and the views in onPostExecute.
	 */
	private class TaskProcess extends AsyncTask<Void, Void, Void> {

		public static final int TYPE_SHANCHU = 0;
		public static final int TYPE_ZAN = 1;
		public static final int TYPE_PINGLUN = 2;
		
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		int m_nType;
		String m_strContent = "";
		String m_strRep = "";
		
		public TaskProcess(int nType, String strContent) {
			m_nType = nType;
			m_strContent = strContent;
		}
		@Override
        protected void onPreExecute() {
			m_paramList = new ArrayList<NameValuePair>();
			
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			
			if(m_nType == TYPE_SHANCHU) {
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
			}
			else if(m_nType == TYPE_ZAN) {
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
				// The type sent is the wanted state: isLike 0 sends "1" to like, isLike 1 sends
				// "0" to unlike.
				m_paramList.add(new BasicNameValuePair("type", "" + (1 - info.isLike)));
			}
			else if(m_nType == TYPE_PINGLUN) {
				// A comment uses the index from the loaded info, while delete and like use the
				// index passed in.
				m_paramList.add(new BasicNameValuePair("actionIdx", "" + info.actionIdx));
				// "0" as toUserIdx marks a plain comment; otherwise the reply target's user index
				// is sent.
				m_paramList.add(new BasicNameValuePair("toUserIdx", pinglunHuifunfo == null ? "0" : "" + pinglunHuifunfo.userIdx));
				m_paramList.add(new BasicNameValuePair("content", m_strContent));
			}
			
			m_bIsFailed = false;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if(m_nType == TYPE_SHANCHU) {
					// Any exception from the request sets m_bIsFailed, and onPostExecute then
					// shows only the network error.
					m_strRep = Utils.postHttpSSL(mContext, API_SERVER_URL + "/YAChatManage/clientAPI/removeAction", m_paramList);
				}
				else if(m_nType == TYPE_ZAN) {
					m_strRep = Utils.postHttpSSL(mContext, API_SERVER_URL + "/YAChatManage/clientAPI/setActionLike", m_paramList);
				}
				else if(m_nType == TYPE_PINGLUN) {
					m_strRep = Utils.postHttpSSL(mContext, API_SERVER_URL + "/YAChatManage/clientAPI/setActionComment", m_paramList);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else {
				try {
					// A reply that is not a JSON object or lacks "result" ends in the catch below
					// with the server error toast.
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);

					// "1" means accepted; only then is local state changed and m_bChanged set.
					if(jsonParam.getString("result").equals("1")) {
						m_bChanged = true;

						if(m_nType == TYPE_SHANCHU) {
							// With m_bChanged now true, this broadcasts the refreshes, sets
							// RESULT_OK and closes the screen.
							returnResult();
						}
						else if(m_nType == TYPE_ZAN) {
							// The like state flips only after the server accepts, so the icon and
							// avatar list stay in step with the server.
							info.isLike = 1 - info.isLike;
							
							if(info.isLike == 1) {
								ivZan.setImageResource(R.drawable.icon_pq_like_yes);
								
								addDeleteZanInfo(true);
							}
							else {
								ivZan.setImageResource(R.drawable.icon_pq_like_no);
								
								addDeleteZanInfo(false);
							}
						}
						else if(m_nType == TYPE_PINGLUN) {
							// The new comment is built locally from what was sent, with the
							// current time, and appended to both info and the list instead of
							// refetching the post.
							PinglunInfo pInfo = new PinglunInfo();
							pInfo.actionIdx = m_lActionIdx;
							pInfo.content = m_strContent;
							pInfo.type = 0;
							pInfo.userIdx = myglobal.user.getUserIdx();
							pInfo.userName = myglobal.user.getUserName();
							pInfo.toUserIdx = pinglunHuifunfo == null ? 0 : pinglunHuifunfo.userIdx;
							pInfo.toUserName = pinglunHuifunfo == null ? "" : pinglunHuifunfo.userName;
							pInfo.logDate = Utils.getCurrentDate();
							info.arrPinglun.add(pInfo);
							
							liPinglunLayout.setVisibility(View.VISIBLE);
							addPinglunToItem(liPinglunLiebiao, pInfo);
							liPinglunLiebiao.invalidate();
							
				    	    moveToBottom();
						}
					}
					else if(jsonParam.getString("result").equals("-2")) {
						if(m_nType == TYPE_SHANCHU) {
							shortToast(mContext, getResources().getString(R.string.msg_buneng_shanchu_gaidongtai));
						}
					}
					else if(jsonParam.getString("result").equals("-3")) {
						if(m_nType == TYPE_SHANCHU) {
							shortToast(mContext, getResources().getString(R.string.msg_shanchu_shibai));
						}
					}
					else if(jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else {
						// Any other result code is passed to Utils.logout.
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				}
				catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}// onPostExecute
	}//TaskProcess
	/**
	 * Loads the post by m_lActionIdx; m_bShow controls whether the waiting overlay covers the
	 * request.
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
			if(m_bShow) {
				showWaitingView();
			}
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("actionIdx", "" + m_lActionIdx));
			
			m_bIsFailed = false;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, API_SERVER_URL + "/YAChatManage/clientAPI/getActionInfo", m_paramList);
			}
			catch(Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(m_bShow) {
				hideWaitingView();
			}
			
			// On a network failure only a toast is shown; the screen stays open with its content
			// still hidden.
			if(m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else {
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);

					if(jsonParam.getString("result").equals("1")) {

						// Replaces info with the parsed post; isOk decides whether it is shown or
						// the screen closes.
						info = new PengyouqunInfo(jsonParam.getJSONObject("info"));
						
						if(info.isOk) {
							setDetailInfo();
							return;
						}
						finish();
						return;
					}
					else if(jsonParam.getString("result").equals("-2")) {
						shortToast(mContext, getResources().getString(R.string.msg_fabu_shibai));
					}
					else if(jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				}
				catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				
				// Every server-side failure, including a parse error, closes the screen after its
				// toast.
				finish();
			}
		}// onPostExecute
	}
}
