/*
 * Hosts the app's five-tab shell and reacts to app-wide events. onCreate builds the tabs through
 * InitView and addTab, then registers MyBroadcastReceiver. It then either opens the tab passed in
 * IT_KEY_1 or, when myglobal holds a pending splash push, routes to that push's target after 500
 * ms; onNewIntent reroutes later notifications. The receiver refreshes the three tab badges and
 * handles forced logouts, and myglobal.mainActivity points to this instance from onCreate until
 * onDestroy. The public handler starts a HttpMultiPartPost video upload on message 600 and shuts
 * down its shared httpClient on 602, reporting progress and the result to myglobal.chatHandler.
 */
package com.elvorio.wsy;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.faxian.SpListActivity;
import com.elvorio.wsy.haoyou.HaoyouMainActivity;
import com.elvorio.wsy.haoyou.HaoyouShenqingListActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.wode.WodeMainActivity;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.http.CustomMultiPartEntity;

public class MainActivity extends MyBaseTabActivity  {
	
	TabHost tabHost;
	/**
	 * View that was showing when ShowTabbar arrived; it is animated out when the tab changes from
	 * 4 to 0.
	 */
	View mLastTabView;
	
	/**
	 * Previous and current tab index, updated on each tab change so that the switch from tab 4 to
	 * tab 0 can be detected.
	 */
	int mLastTabIndex = 0;
	int mCurrentTabIndex = 0;
	MyBroadcastReceiver myReceiver;
	/**
	 * Set when back is pressed a second time to exit.
	 */
	boolean bFinish = false;
	
	/**
	 * Badge views taken from the indicators of tabs 0, 1 and 2 in addTab; they stay null until
	 * InitView runs, so every badge method depends on it.
	 */
	TextView tvMsgCount;
	TextView tvFrendCount;
	TextView tvDiscoverCount;
	
	/**
	 * Tab opened at start when no splash push is pending; the default 4 is the last tab added, and
	 * selecting it hides the tab bar.
	 */
	private int m_nTabPos = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		myglobal.mainActivity = this;
		
		m_nTabPos = getIntent().getIntExtra("IT_KEY_1", 4);
		
		// Must come before the badge call below, because it creates tabHost and the badge
		// TextViews.
		InitView();
		
		initReciever();
		
		showXiaoxiTabCount();

		if (savedInstanceState != null ) {  //此时为Activity重启，从保存的状态确定当前的Tab栏目
			// When no splash push is pending, the later setCurrentTab(m_nTabPos) replaces this
			// restored tab.
			int cur = savedInstanceState.getInt("curTabIndex");
			tabHost.setCurrentTab(cur);
		}
			
		myglobal.pingtaiTab = false;

		//splash push notification
		if (myglobal.splash_force) {

			// Cleared first so that the push is routed only once.
			myglobal.splash_force = false;
				Handler handler = new Handler();
	            // Runs on the main thread 500 ms later, after the tabs are in place.
	            handler.postDelayed(new Runnable() {
	            public void run(){
	            		
	            	if (myglobal.splash_item != null) {
	            		
	            		// Types 100, 101 and 105 open chattingActivity with the whole item. 102
	            		// selects tab 2, 108 and 109 open list activities, and 110 opens a profile
	            		// for targetIdx; any other type does nothing.
	            		if (myglobal.splash_item.pushType != 100 &&
								myglobal.splash_item.pushType != 101 &&
								myglobal.splash_item.pushType != 105) {
								
							if (myglobal.splash_item.pushType == 102) {
								// goto faxian.
								getTabHost().setCurrentTab(2);
							} else if (myglobal.splash_item.pushType == 108) {
				            	Intent it = new Intent(mContext, SpListActivity.class);
				            	startActivity(it);
							} else if (myglobal.splash_item.pushType == 109) {
								Intent it = new Intent(mContext, HaoyouShenqingListActivity.class);
								startActivity(it);
							} else if (myglobal.splash_item.pushType == 110) {
					        	Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
					        	it.putExtra("IT_KEY_IDX", myglobal.splash_item.targetIdx);
					            startActivity(it);
							}
						} else { //聊天
								Intent it = new Intent(mContext, chattingActivity.class);
						        it.putExtra("sel_item", myglobal.splash_item);
						        startActivity(it);
						}
	            	}
	             }
	         }, 500);
		} else {
			tabHost.setCurrentTab(m_nTabPos);
		}
		
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// Value 1 selects tab 2 and value 2 selects tab 0 and then follows towhere; any other
    	// value leaves the screen as it is. setVisibility(0) is View.VISIBLE.
    	if (intent.getIntExtra("IT_KEY_SUCAIKU_NOTIFY", 0) == 1) {
    		
			// goto faxian.
			getTabHost().setCurrentTab(2);
			myglobal.pingtaiTab = false;
			findViewById(android.R.id.tabs).setVisibility(0);
			
    	} else if (intent.getIntExtra("IT_KEY_SUCAIKU_NOTIFY", 0) == 2) {

    			getTabHost().setCurrentTab(0);
    			myglobal.pingtaiTab = false;
    			findViewById(android.R.id.tabs).setVisibility(0);
			

        		// 1 opens the chat for the parcelled item; 2 sends the local FinishActivity
        		// broadcast and then the global ShowPingtai broadcast; 3 opens the friend request
        		// list; any other value stays on tab 0.
        		int toWhere = intent.getIntExtra("towhere", 0);
        		
        		switch(toWhere) {
        		
        		case 1:
                        NewsItem item = intent.getParcelableExtra("sel_item");

			            Intent it = new Intent(mContext, chattingActivity.class);
			            it.putExtra("sel_item", item);
			            startActivity(it);
			            
                        break;
        		case 2:
        			
        	        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.action.FinishActivity"));
        	        
        	    	// it is declared in case 1 but is in scope for the whole switch, so cases 2
        	    	// and 3 only assign it.
        	    	it = new Intent("com.elvorio.wsy.action.ShowPingtai");
        			mContext.sendBroadcast(it);
        	        
        			break;
        			
				case 3:
					it = new Intent(mContext, HaoyouShenqingListActivity.class);
					startActivity(it);
					break;
        		}
        		
    	}
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		outState.putInt("curTabIndex", tabHost.getCurrentTab());
	}
	
    void initReciever() {
      
        IntentFilter myIntentFilter = new IntentFilter();
        
        myIntentFilter.addAction("com.elvorio.wsy.action.RedrawMessageCount");
        myIntentFilter.addAction("com.elvorio.wsy.action.RedrawPingtaiMessageCount");
        myIntentFilter.addAction("com.elvorio.wsy.action.ShowTabbar");
        myIntentFilter.addAction("com.elvorio.wsy.action.ForceLogout");
        myIntentFilter.addAction("com.elvorio.wsy.action.DongJieLogout");
        myIntentFilter.addAction("com.elvorio.wsy.action.ChangePasswordLogout");
        myIntentFilter.addAction("com.elvorio.wsy.action.ChangePhoneLogout");
        myIntentFilter.addAction("com.elvorio.wsy.action.xinpengyou_shenqing");
        myIntentFilter.addAction("com.elvorio.wsy.action.sucai_refresh");
        myIntentFilter.addAction("com.elvorio.wsy.action.sucai_refresh_now");
        
        
        myReceiver = new MyBroadcastReceiver();
        // Passing the permission means only broadcasts from senders holding it are delivered; the
        // receiver is unregistered in onDestroy.
        registerReceiver(myReceiver, myIntentFilter, Manifest.permission.meimeigongxiang, null);
    }
    
    private void InitView() {
    	
        tabHost = (TabHost)getTabHost();
        
        // The order of the calls fixes the tab indices used elsewhere: 0 xiaoxiActivity, 1
        // HaoyouMainActivity, 2 SpListActivity, 3 WodeMainActivity, 4 WebviewTabPageActivity.
        addTab(getString(R.string.tab_xiaoxi),
	            R.drawable.selector_tab1, xiaoxiActivity.class);
        addTab(getString(R.string.tab_haoyou),
	            R.drawable.selector_tab2, HaoyouMainActivity.class);
        
        
        addTab(getString(R.string.tab_faxian), 
	                R.drawable.selector_tab3, SpListActivity.class);
        
        addTab(getString(R.string.tab_wode),
	                R.drawable.selector_tab4, WodeMainActivity.class);
        addTab(getString(R.string.tab_zhuye),
                R.drawable.selector_tab5, WebviewTabPageActivity.class);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

    		@Override
    		public void onTabChanged(String tabId) {
    			
    			int id = getTabHost().getCurrentTab();
    			// Tab 4 hides the outer tab bar; every other tab shows it again and resets
    			// pingtaiTab.
    			if(id == 4){
    				findViewById(android.R.id.tabs).setVisibility(View.GONE);  //外侧导航条不显示
    			}else{
    				myglobal.pingtaiTab = false;
    				findViewById(android.R.id.tabs).setVisibility(0);
    			}
    			
    			mLastTabIndex = mCurrentTabIndex;
    			mCurrentTabIndex = tabHost.getCurrentTab();
    			// Only the switch from 4 to 0, as ShowTabbar requests it, is animated: the old
    			// view slides out and the new one slides in.
    			if (mLastTabIndex == 4 && mCurrentTabIndex == 0) {
    				
    				//zhuye to xiaoxi use effect
    	            if(mLastTabView != null){
    	            	mLastTabView.startAnimation(AnimationUtils.loadAnimation(getApplication(),R.anim.right_exit_anim));
    	            } 
    	            if(tabHost != null){
    	            	tabHost.getCurrentView().startAnimation(AnimationUtils.loadAnimation(getApplication(),R.anim.left_enter_anim));
    	            }
    			}
    		}
    	});
        
        tabHost.getTabWidget().setDividerDrawable(null);
        
        // Needs the badge views that addTab has just captured.
        setAllTagCount();
    }
   
    /**
     * The label is the tab tag, the visible title and the key that picks special handling, because
     * it is compared with string resources; two tabs with the same label would get the same
     * treatment.
     */
    private void addTab(String labelId, int drawableId,
            Class<?> intentClass) {
    
                Intent intent = new Intent(this, intentClass);
                TabHost.TabSpec spec = tabHost.newTabSpec(labelId);
                View tabIndicator = ((LayoutInflater) getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.tab_indicator, null);
                ImageView icon = (ImageView) tabIndicator
                        .findViewById(R.id.ivTabIcon);
                icon.setImageResource(drawableId);
                TextView title = (TextView) tabIndicator
                        .findViewById(R.id.ivTabTitle);
                
                    title.setText(labelId);
                
                
                if (labelId.equals(getString(R.string.tab_zhuye))) {  //only for main page
                	String strTitle = "";
                	String strExtra = "";
                	String strLinkPath = "";
                	try {
						// linkPath is read first, so a JSONException on it also skips the title,
						// and both then fall back to the defaults below.
						strLinkPath = MyGlobal.mainLinkInfo.getString("linkPath");		
	                	strTitle = MyGlobal.mainLinkInfo.getString("title");		
					} catch (JSONException e) {
						e.printStackTrace();
					}
                	
                	if(MyUtil.isEmpty(strLinkPath)){
                		strLinkPath = "http://admin.mall.example/weixinpl/mshop/".replace("/mshop/", "/common_shop/jiushop/index.php");
                	}
                	
                	if (MyUtil.isEmpty(strTitle)) {
                		strTitle = "\u9996\u9875";
                	}
                	
					if (UtilsMe.getLanguage(mContext).equals("zh") == false) {
						strTitle = strExtra;
					}
					// Title, link and a false flag go to the tab's activity as IT_KEY_1, IT_KEY_2
					// and IT_KEY_3.
					intent.putExtra("IT_KEY_1", strTitle);
					intent.putExtra("IT_KEY_2", strLinkPath);
					intent.putExtra("IT_KEY_3", false);
                }

                spec.setIndicator(tabIndicator);
                spec.setContent(intent);
                
                // badge view for tab
                if (labelId.equals(getString(R.string.tab_xiaoxi))) {
                    tvMsgCount = (TextView) tabIndicator
                            .findViewById(R.id.tvItemTip);
				} else if (labelId.equals(getString(R.string.tab_haoyou))) {
					tvFrendCount = (TextView) tabIndicator
							.findViewById(R.id.tvItemTip);
				} else if (labelId.equals(getString(R.string.tab_faxian))) {
					tvDiscoverCount = (TextView) tabIndicator
							.findViewById(R.id.tvItemTip);
                }
                tabHost.addTab(spec);
    }
    
    @Override
    protected void onDestroy() {
    	
    	if (myReceiver != null)
    		unregisterReceiver(myReceiver);
    	
    	// logout is set only by the confirmed back exit in onKeyDown, so the global teardown runs
    	// only on that path.
    	if (myglobal.logout) {
    		myglobal.onTerminate();
    	}
    	
    	myglobal.mainActivity = null;
    	
    	super.onDestroy();
    }
    
    boolean isFinish = false;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// The first back press shows a toast and arms isFinish for 3000 ms; a second press inside
		// that window exits. Back always returns false here, and other keys go to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {

				if (isFinish) {

		        	bFinish = true;
		        	myglobal.logout = true;
		        	finish();
		        	                    
				} else {

					Toast.makeText(mContext, getString(R.string.msg_zaian_tuichu),
							Toast.LENGTH_SHORT).show();
					isFinish = true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							isFinish = false;
						}
					}, 3000);
				}
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
    }
    
    
    public class MyBroadcastReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // Ignores intents without an action, and any intent while mContext is null.
            if (intent == null || intent.getAction() == null || mContext == null) {
                return;
            }
            
            if (intent.getAction().equals("com.elvorio.wsy.action.RedrawMessageCount")) {
                
            	showXiaoxiTabCount();
            	// Vibrates only when the chat screen is not open and the vibrateMode preference is
            	// on: 0 ms wait, 200 on, 300 off, 500 on, with -1 meaning no repeat.
            	if (!MyGlobal.IS_CHATTING_ACTIVITY_OPEN) {

					boolean vibrateMode = MyUtil.getBooleanPreferences(mContext, "vibrateMode");
					if (vibrateMode) {

		            	// The Vibrator is fetched once and cached in MyGlobal.VIBE.
		            	if (MyGlobal.VIBE == null)
		            		MyGlobal.VIBE = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);	 
		            	
		            	long[] pattern = {0, 200, 300, 500}; // OFF/ON/OFF/ON...
		            	MyGlobal.VIBE.vibrate(pattern, -1);
		            	
		        	}
				}

            } else if (intent.getAction().equals("com.elvorio.wsy.action.RedrawPingtaiMessageCount")) {
            	showXiaoxiTabCount();

            } else if (intent.getAction().equals("com.elvorio.wsy.action.xinpengyou_shenqing")) {
            	setXinpengyouTagCount();

            } else if (intent.getAction().equals("com.elvorio.wsy.action.sucai_refresh")) {
            	setFaxianTagCount();

            } else if (intent.getAction().equals("com.elvorio.wsy.action.sucai_refresh_now")) {
            	setFaxianTagCount();

            } else if (intent.getAction().equals("com.elvorio.wsy.action.ShowTabbar")) {
            		// Saved before switching so that the tab change listener can animate it out.
            		mLastTabView = getTabHost().getCurrentView();
                    getTabHost().setCurrentTab(0);

            } else if (intent.getAction().equals("com.elvorio.wsy.action.ForceLogout")) {
                
                // The four logout actions differ only in their toast; each then clears the saved
                // password and runs processLogout.
                Toast.makeText(context, getString(R.string.result_error_other), Toast.LENGTH_SHORT).show();
                MyUtil.clearUserPassword(mContext);
                MyUtil.processLogout(context);
            } else if (intent.getAction().equals("com.elvorio.wsy.action.DongJieLogout")) {
                
                Toast.makeText(context, getString(R.string.result_error_dongjie), Toast.LENGTH_SHORT).show();
                MyUtil.clearUserPassword(mContext);
                MyUtil.processLogout(context);
            } else if (intent.getAction().equals("com.elvorio.wsy.action.ChangePasswordLogout")) {
                
                Toast.makeText(context, getString(R.string.result_error_changepassword), Toast.LENGTH_SHORT).show();
                MyUtil.clearUserPassword(mContext);
                MyUtil.processLogout(context);
            } else if (intent.getAction().equals("com.elvorio.wsy.action.ChangePhoneLogout")) {
                
                Toast.makeText(context, getString(R.string.result_error_changephone), Toast.LENGTH_SHORT).show();
                MyUtil.clearUserPassword(mContext);
                MyUtil.processLogout(context);
            }
        }
    }
    /**
     * Badge shows the database unread total plus pingtaiNewCount; for example 97 + 5 = 102
     * displays "99+", and a total of 0 hides the badge.
     */
    private void showXiaoxiTabCount() {
    	
        int unreadCount = DBUtil.getTotalUnreadCount(mContext, myglobal.user.getUserIdx());
        unreadCount += myglobal.pingtaiNewCount;

        if(unreadCount < 1) {
            tvMsgCount.setVisibility(View.GONE);
        
        } else {
            
            tvMsgCount.setVisibility(View.VISIBLE);
            
            if(unreadCount > 99) {
            
                tvMsgCount.setText("99+");
            } else {
            
                tvMsgCount.setText("" + unreadCount);
            }
        }
    }
    
    /**
     * Same rule as the message badge, using the friend badge count: below 1 it is hidden, above 99
     * it shows "99+".
     */
    private void setXinpengyouTagCount() {
    	
        int nCnt = UtilsMe.getXinpengyouBadge(mContext);
        if (nCnt < 1) {
        	tvFrendCount.setVisibility(View.GONE);
        } else {
        	tvFrendCount.setVisibility(View.VISIBLE);
        	if (nCnt > 99) {
        		tvFrendCount.setText("99+");
        	} else {
        		tvFrendCount.setText("" + nCnt);
        	}
        }
    }
    
    /**
     * Same rule again for the discover badge, which two different actions both refresh.
     */
    private void setFaxianTagCount() {
    	
        int nCnt = UtilsMe.getFaxianBadge(mContext);
        if (nCnt < 1) {
        	tvDiscoverCount.setVisibility(View.GONE);
        } else {
        	tvDiscoverCount.setVisibility(View.VISIBLE);
        	if (nCnt > 99) {
        		tvDiscoverCount.setText("99+");
        	} else {
        		tvDiscoverCount.setText("" + nCnt);
        	}
        }
    }
    
    private void setAllTagCount() {
    	
    	showXiaoxiTabCount();
    	setXinpengyouTagCount();
    	setFaxianTagCount();
    }
    
    /**
     * Messages carry their kind in the data bundle under "type"; every message is ignored while
     * mContext is null.
     */
    public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			if (mContext != null) {
				switch (type) {
				case 602:
					if (httpClient != null) {
						// Shutting down the connection manager aborts an upload in progress;
						// nulling the field makes the next upload build a new client.
						httpClient.getConnectionManager().shutdown();
						httpClient = null;
					}
					break;
				case 600:
					// Copies the bundle strings into the fields that doInBackground reads; a
					// second 600 during an upload overwrites them.
					upload_video_path = msg.getData().getString("upload_video_path");
					upload_video_filename = msg.getData().getString("upload_video_filename");
					upload_video_isGroup = msg.getData().getString("upload_video_isGroup");
					
					HttpMultiPartPost uploadTask = new HttpMultiPartPost();
					uploadTask.execute("");
					break;      	
				default:
					break;
				}

			}
		}
	};

	String upload_video_path;
	String upload_video_filename;
	String upload_video_isGroup;
	
	/**
	 * Shared by the upload task, which creates it, and by the handler, which shuts it down on 602.
	 */
	HttpClient httpClient;
	
	private class HttpMultiPartPost extends AsyncTask<String, Integer, String> {
		ProgressDialog pd;
		private long totalSize;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... sUrl) {

			// A new client on each run, stored in the shared field so that message 602 can reach
			// it.
			httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(
					MyHttpConnection.getAbsoluteUrl(1,"uploadMsgFile"));

			String sResponse = null;

			try {
	              CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
	            	    new CustomMultiPartEntity.ProgressListener() {
	            	        @Override
	            	        public void transferred(long num) {
	            	        	// Scales the bytes sent to 0 to 90 percent: 5,000 of 10,000 bytes
	            	        	// gives 45. The last 10 are left for the server reply.
	            	        	publishProgress((int) ((num / (float) totalSize) * 90));
	            	        }
	            	});

	              
	              // We use FileBody to transfer the video file
	              multipartContent.addPart("file", new FileBody(new File(upload_video_path)));
	              multipartContent.addPart("fileName", new StringBody(upload_video_filename));
	              multipartContent.addPart("fileType", new StringBody("3"));  // 3 for video
	              multipartContent.addPart("isGroup", new StringBody(upload_video_isGroup));
	              multipartContent.addPart("actionIndex", new StringBody(""+myglobal.user.getUserIdx()));
	              
	              // Set after every part has been added and before execute, because the listener
	              // divides by it during the transfer.
	              totalSize = multipartContent.getContentLength();
	              
	              httpPost.setEntity(multipartContent);
	  
	              // Making server call
	              HttpResponse response = httpClient.execute(httpPost, httpContext);
	              // 100 is published only once the server has answered.
	              publishProgress(100);
	              sResponse = EntityUtils.toString(response.getEntity());
	        } catch (Exception e)
	        { }
			// Stays null on any exception, including a shutdown through message 602, and
			// onPostExecute reports that as a failure.
			return sResponse;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			// Forwards each percentage to the chat screen as message 601, and only while that
			// screen's handler exists.
			if (myglobal.chatHandler != null)
				MyUtil.gotoHandler(601, progress[0], "", myglobal.chatHandler);
			
		}

		@Override
		protected void onPostExecute(String response) {

			if (mContext != null) {
	
				if (myglobal.chatHandler != null) {
					
					// Message 14 carries arg 0 with the response body on success, or arg 1 with an
					// empty string when there is no response.
					if (response != null) {
						MyUtil.gotoHandler(14, 0, response, myglobal.chatHandler);
					} else {
						MyUtil.gotoHandler(14, 1, "", myglobal.chatHandler);
					}
				}
			}

		}
	}
    
}
