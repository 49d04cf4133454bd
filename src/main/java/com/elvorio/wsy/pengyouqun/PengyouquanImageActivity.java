/*
 * Shows the images of one feed item, passed in as a serialized extra, in a swipeable gallery with
 * a position title, the item text, a like toggle, a link to the item's detail screen and a save
 * action. onCreate turns the item's image names into URLs in arrImg, whose order matches gallery
 * positions, and the selection listener keeps m_nSelPos in step so the save action copies the
 * picture on screen. Like requests run through TaskProcess, which flips info.isLike and sets
 * m_bChanged on success. Leaving by the back key, the back button or the detail link goes through
 * returnResult, which broadcasts list refreshes only when something changed.
 */
package com.elvorio.wsy.pengyouqun;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.PengyouqunInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.gallery.ScalableGallery;
import org.selrivo.gallery.ScalableGalleryItemAdapter;

public class PengyouquanImageActivity extends MyBaseActivity2 {
	/**
	 * Feed item from the launching intent; the handlers read it, so onCreate finishes early when
	 * it is absent.
	 */
	private PengyouqunInfo info = null;
	private ScalableGalleryItemAdapter mAdapter;
	private ArrayList<String> arrImg = new ArrayList<String>();
	private ScalableGallery gallery;
	private ImageView ivZan;
	/**
	 * Index of the gallery item on screen; starts at 0 and is updated by the selection listener.
	 */
	private int m_nSelPos = 0;
	/**
	 * Set only after a successful server reply in TaskProcess; decides whether returnResult
	 * notifies the list screens and reports RESULT_OK.
	 */
	private boolean m_bChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pengyouquan_gallery);
		
		info = (PengyouqunInfo)getIntent().getSerializableExtra("IT_KEY_ITEM");
		// Without the item nothing can be shown, so the activity closes before any view is set up.
		if ( info == null ) {
			finish();
			return;
		}
		// Same order as info.arrImg, so gallery position i shows image i.
		for ( int i = 0 ; i < info.arrImg.size() ; i++ ) {
			arrImg.add(UtilsMe.getImgUrl(info.arrImg.get(i)));
		}
		initView();

		setContent();
		setAdapter();
	}

	private void initView() {
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});

		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.ivIconRight)).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_baocun_tupian));
		findViewById(R.id.loOption).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baocunDaoBendi();
			}
		});

		gallery = (ScalableGallery)findViewById(R.id.gallery);
		gallery.parentActivity = this;
		ivZan = (ImageView)findViewById(R.id.ivZan);
		ivZan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item index goes to the task as its content string; the requested like state
				// is derived from info.isLike when the task starts.
				new TaskProcess(TaskProcess.TYPE_ZAN, ""+info.actionIdx).execute();
			}
		});

		// Any value other than 1 shows the not-liked icon.
		if ( info.isLike == 1 ) {
			// 已经点过赞
			ivZan.setImageResource(R.drawable.icon_like_yes);
		} else {
			// 还没点过赞
			ivZan.setImageResource(R.drawable.icon_like_no_2);
		}

		findViewById(R.id.tvXiangqing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, PengyouquanXiangqingActivity.class);
				it.putExtra("IT_KEY_IDX", info.actionIdx);
				startActivity(it);

				// Closing through returnResult rather than finish keeps the refresh broadcasts
				// when a like was changed here.
				returnResult();
			}
		});

		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		// Raised above the other views so it covers them when shown, but hidden until a task shows
		// it.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	private void setTitle(int nPos, int nTotal) {
		// Total is passed before position, so the format string receives them in that order; for
		// example the second of three images calls setTitle(2, 3) and formats with 3 then 2.
		String strTitle = String.format(getString(R.string.text_xxx_zhong_xxx), nTotal, nPos);
		((TextView)findViewById(R.id.tvTitle)).setText(strTitle);
	}

	private void setContent() {
		((TextView)findViewById(R.id.tvContent)).setText(info.content);
	}

	private void returnResult() {
		if ( m_bChanged ) {
			// Both refresh broadcasts go out before the result is set and the screen closes; with
			// no change the screen closes with no result set.
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh"));
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh"));

			setResult(RESULT_OK);
			finish();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		returnResult();
	}

	private void setAdapter() {
		ScalableGalleryItemAdapter mAdapter = this.mAdapter;
		ScalableGalleryItemAdapter.parentActivity = this;
		this.mAdapter = new ScalableGalleryItemAdapter(this, "pengyouquan", arrImg);
		gallery.setAdapter(this.mAdapter);
		// The selection listener sets m_nSelPos and the title on later changes, with pos shifted
		// by one for display.
		gallery.setSelection(0);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				m_nSelPos = pos;
				setTitle(pos+1, info.arrImg.size());
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
        });

		// Sets the index and title for the first image directly, so both are correct before any
		// selection event arrives.
		m_nSelPos = 0;
		setTitle(1, info.arrImg.size());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getAction();
		// Returning false reports touch events that reach the activity as not handled.
		return false;
	}

	@Override
	public void onClick(View v) {}
	
	private void baocunDaoBendi() {
		try {
			// The target path is built from the user index first; an exception there is caught by
			// the outer handler and only logged.
			final String strFilePath = Utils.getOutputMediaFile(myglobal.user.getUserIdx(), 0);
			final String strImgUrl = arrImg.get(m_nSelPos);

			// Loading goes through the image loader so the file can be taken from its disc cache
			// once the bitmap is ready.
			imageLoader.loadImage(strImgUrl, optionsBanner, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);

			        File file = imageLoader.getDiscCache().get(strImgUrl);

			        // A missing cache file is reported as a network error, the same message as a
			        // failed load below.
			        if ( !file.exists() ) {
						Toast.makeText(mContext, getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
			        } else {
						try {
							MyUtil.copy(file.getAbsolutePath(), strFilePath);
							Toast.makeText(mContext, getString(R.string.msg_tupian_yibaocundao) + strFilePath, Toast.LENGTH_LONG).show();
							// Asks the media scanner to index the new file so it appears in the
							// device's media collections.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strFilePath))));
						} catch ( IOException e ) {
							e.printStackTrace();
							Toast.makeText(mContext, getString(R.string.msg_baocun_shibai), Toast.LENGTH_SHORT).show();
						}
			        }
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
					Toast.makeText(mContext, getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
				}
			});
		} catch ( Exception e ) {
			e.printStackTrace();
		}
    }

	/**
	 * Downloads one URL to a file path on a worker thread, showing the waiting view meanwhile and
	 * a toast for success or failure afterwards.
	 */
	private class TaskImgDownload extends AsyncTask<Void, Void, Void> {
		String m_strImgUrl = "";
		String m_strFilePath = "";
		/**
		 * Written on the worker thread and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after doInBackground returns.
		 */
		boolean m_bIsFailed = false;

		public TaskImgDownload(String strImgUrl, String strFilePath) {
			m_strImgUrl = strImgUrl;
			m_strFilePath = strFilePath;
		}

		@Override
		protected void onPreExecute() {
			showWaitingView();

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Utils.downloadImage_with_Get_Force(m_strImgUrl, m_strFilePath);
			} catch ( Exception e ) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideWaitingView();

			if ( m_bIsFailed ) {
				shortToast(mContext, getResources().getString(R.string.msg_baocun_shibai));
			} else {
				shortToast(mContext, getResources().getString(R.string.msg_tupian_yibaocundao) + m_strFilePath);
			}
		}
	}

	/**
	 * Posts one action on the current item, TYPE_SHANCHU, TYPE_ZAN or TYPE_PINGLUN, chosen by
	 * m_nType; m_strContent holds the item index for the first two and the comment text for the
	 * third.
	 */
	private class TaskProcess extends AsyncTask<Void, Void, Void> {
		public static final int TYPE_SHANCHU = 0;
		public static final int TYPE_ZAN = 1;
		public static final int TYPE_PINGLUN = 2;
		int m_nType;
		String m_strContent = "";
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		public TaskProcess(int nType, String strContent) {
			m_nType = nType;
			m_strContent = strContent;
    	}
		
		@Override
		protected void onPreExecute() {
			// Parameters are built on the UI thread before the request, each list starting with
			// the user token and the stored install id.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));

			if ( m_nType == TYPE_SHANCHU ) {
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
			} else if ( m_nType == TYPE_ZAN ) {
		        m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
		        // Requests the opposite of the current state: with isLike 0 it sends type 1, with
		        // isLike 1 it sends type 0.
		        m_paramList.add(new BasicNameValuePair("type", String.valueOf(1-info.isLike)));
			} else if ( m_nType == TYPE_PINGLUN ) {
		        m_paramList.add(new BasicNameValuePair("actionIdx", ""+info.actionIdx));
		        m_paramList.add(new BasicNameValuePair("toUserIdx", ""+info.userIdx));
		        m_paramList.add(new BasicNameValuePair("content", m_strContent));
			}

			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A type outside the three constants sends nothing and leaves m_strRep empty.
				if ( m_nType == TYPE_SHANCHU ) {
					m_strRep = Utils.postHttpSSL(mContext, "http://app.wsy.example:80/YAChatManage/clientAPI/removeAction", m_paramList);
				} else if ( m_nType == TYPE_ZAN ) {
					m_strRep = Utils.postHttpSSL(mContext, "http://app.wsy.example:80/YAChatManage/clientAPI/setActionLike", m_paramList);
				} else if ( m_nType == TYPE_PINGLUN ) {
					m_strRep = Utils.postHttpSSL(mContext, "http://app.wsy.example:80/YAChatManage/clientAPI/setActionComment", m_paramList);
				}
			} catch ( Exception e ) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if ( m_bIsFailed ) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
			        // A parse error, or a reply without a result field, ends in the catch below as
			        // a server error toast.
			        JSONObject jsonParam = (JSONObject)JSONObject.parse(m_strRep);
			        String strResult = jsonParam.getString("result");
			        
			        if ( strResult.equals("1") ) {
			        	if ( m_nType == TYPE_SHANCHU ) {
						} else if ( m_nType == TYPE_ZAN ) {
							// 切换点赞状态
							info.isLike = 1-info.isLike;
							if ( info.isLike == 1 ) {
								// 已经点过赞
								ivZan.setImageResource(R.drawable.icon_like_yes);
							} else {
								// 还没点过赞
								ivZan.setImageResource(R.drawable.icon_like_no_2);
							}
						} else if ( m_nType == TYPE_PINGLUN ) {
				        }
			        	// Any successful type marks the screen as changed, so leaving it triggers
			        	// the refresh broadcasts.
			        	m_bChanged = true;
			        } else if ( strResult.equals("-2") ) {
			        	// The -2 and -3 codes show a message only for TYPE_SHANCHU; the other
			        	// types pass over them without feedback.
			        	if ( m_nType == TYPE_SHANCHU ) {
		        			shortToast(mContext, getResources().getString(R.string.msg_buneng_shanchu_gaidongtai));
			        	}
			        } else if ( strResult.equals("-3") ) {
			        	if ( m_nType == TYPE_SHANCHU ) {
		        			shortToast(mContext, getResources().getString(R.string.msg_shanchu_shibai));
			        	}
			        } else if ( strResult.equals("-1") ) {
			        	shortToast(mContext, getResources().getString(R.string.result_error_param));
			        } else {
			        	// Any other result code is handed to Utils.logout together with the
			        	// context.
			        	Utils.logout(mContext, strResult);
			        }
				} catch ( Exception e ) {
 					shortToast(mContext, getResources().getString(R.string.result_error_server));
			        e.printStackTrace();
				}
			}
		}
	}
}
