/*
 * Shows one user's profile page, chosen by the long "IT_KEY_IDX" extra, with a looping photo
 * banner, name, signature and a block switch, plus links to that user's moments, chat and report
 * pages. onCreate hides the content and starts TaskGetInfo. It also broadcasts a close message so
 * that other open copies of the page for the same user finish, and it registers this page's own
 * receiver one second later. The info response fills the fields through setDetailInfo, and the
 * click handlers and TaskPingbi then read those fields. While the page is resumed, a handler
 * runnable advances the banner every five seconds.
 */
package com.elvorio.wsy.haoyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.chattingActivity;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.pengyouqun.PengyouquanGerenActivity;
import com.elvorio.wsy.reportActivity;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.LoopViewPager;
import org.selrivo.MyUtil;

public class TuanduiYonghuZhiliaoActivity extends MyBaseActivity2 {
    private LoopViewPager vpNotices;
    private BannerAdapter adpVpNotices;
    private CirclePageIndicator mIndicator;
    /**
     * Image entries taken from the server's "userImages". When none arrive the list stays empty,
     * which keeps flyBanner idle and leaves the pager without an adapter.
     */
    private ArrayList<String> arrBanner = new ArrayList<String>();


    /**
     * Target user's index from the intent. onCreate finishes when it is 0, so the rest of the code
     * can assume it is nonzero.
     */
    private long m_lIdx=0;
    private String m_strUserName="";
    private String m_strUserSign="";
    private JSONObject jObjInfo= null;
    /**
     * Local copy of the server's "isBlock" flag. TaskPingbi sends its inverse and flips it only
     * after a "1" result.
     */
    private boolean m_bPingbi=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuandui_yonghu_zhiliao);
        m_lIdx=getIntent().getLongExtra("IT_KEY_IDX",0);
        // A missing extra reads as 0, the default passed above, so the page closes without loading
        // anything.
        if(m_lIdx ==0){
            finish();
        }else{
            initView();
            setBannerView();
            new TaskGetInfo().execute();
            // Sent before this page's receiver exists, so only older pages open on the same index
            // react to it and close.
            Intent it = new Intent("com.elvorio.wsy.broadcast.yonghu_tuandui_page_close");
            it.putExtra("IT_KEY_IDX",m_lIdx);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
            // Register only after the delay so this page's own broadcast does not close it
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IntentFilter itFilter=new IntentFilter();
                    itFilter.addAction("com.elvorio.wsy.broadcast.yonghu_tuandui_page_close");
                    LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, itFilter);

                }
            }, 1 * 1000);
        }
    }

    /**
     * Shared by the banner timer and the delayed receiver registration. onDestroy clears both, so
     * a page destroyed within its first second never registers its receiver.
     */
    private Handler handler= new Handler();
    /**
     * Reschedules itself after each step, so the single post in onResume keeps the banner moving
     * until its callbacks are removed.
     */
    private Runnable runnable= new Runnable() {
        @Override
        public void run() {
            flyBanner();
            handler.postDelayed(this, 5 * 1000);
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        // onPause removes the pending runnable, so each resume starts one chain rather than adding
        // a second chain on top of the first.
        handler.postDelayed(runnable, 5 * 1000);
    }

    @Override
    protected void onPause() {
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    private void initView(){
        // Content stays hidden until TaskGetInfo finishes, whatever the outcome.
        findViewById(R.id.scrView).setVisibility(View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivPengyouquan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Name and signature are read at click time, so they are still empty strings if
                // clicked before the info response has been applied.
                Intent it = new Intent(mContext, PengyouquanGerenActivity.class);
                it.putExtra("IT_KEY_IDX",m_lIdx);
                it.putExtra("IT_KEY_1",m_strUserName);
                it.putExtra("IT_KEY_2",m_strUserSign);
                startActivity(it);
            }
        });
        findViewById(R.id.ivChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a one-to-one chat item (isGroup 0) from the current user to this page's
                // user and hands it to the chat page as "sel_item".
                NewsItem newsItem= new NewsItem();
                newsItem.isGroup=0;
                newsItem.userIdx= myglobal.user.getUserIdx();
                newsItem.targetIdx= m_lIdx;
                newsItem.fileType=0;
                newsItem.name= m_strUserName;
                newsItem.content="";
                newsItem.extra="";
                newsItem.msgDate="";
                newsItem.chatType=0;
                Intent it = new Intent(mContext, chattingActivity.class);
                it.putExtra("sel_item", newsItem);
                startActivity(it);
            }
        });
        findViewById(R.id.liTousu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it= new Intent(mContext, reportActivity.class);
                it.putExtra("IT_KEY_IDX",m_lIdx);
                startActivity(it);
            }
        });
        findViewById(R.id.ivPingbi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request sends the opposite of the current state, and the switch image
                // changes only when the server answers "1".
                new TaskPingbi().execute();
            }
        });
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        // Brought to the front so that, when shown, the progress overlay covers the rest of the
        // layout.
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }

    /**
     * The switch image follows m_bPingbi: true shows the on icon and false shows the off icon.
     */
    private void setPingbi(){
        if(m_bPingbi){
            ((ImageView) findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_on);
        }else{
            ((ImageView) findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_off);
        }
    }
    private void setBannerView(){
        vpNotices= (LoopViewPager) findViewById(R.id.vpNotices);
        mIndicator= (CirclePageIndicator) findViewById(R.id.indicator);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)vpNotices.getLayoutParams();
        // Banner height is a fixed ratio of screen width. For a 1080-pixel-wide screen, 1080 ×
        // 0.5466667 ≈ 590.4, which the int cast truncates to 590.
        param.height=(int)((float)UtilsMe.getScreenW(mContext)*0.5466667f);
        vpNotices.setLayoutParams(param);
    }

    private void setDetailInfo(JSONObject jObj){
        try {
            jObjInfo=jObj;
            // All fields are set in order inside one try. An exception from a missing or malformed
            // key therefore leaves every later field, and the switch, at its previous value.
            showImageByLoader(UtilsMe.getUserImg(m_lIdx, false),
                    (ImageView) findViewById(R.id.ivPhoto), optionsPortrait, 0);
            arrBanner= Utils.getStringArrayFromStr(jObj.getString("userImages"));
            // The adapter is attached only when at least one image exists, so an empty list leaves
            // the pager blank.
            if(arrBanner.size()>0) setBannerAdapter();
            m_strUserName= jObj.getString("userName");
            ((TextView) findViewById(R.id.tvName)).setText(m_strUserName);
            m_strUserSign=jObj.getString("userSign");
            ((TextView) findViewById(R.id.tvTag)).setText(m_strUserSign);
            // fastjson's getIntValue yields 0 for a missing key, so an absent flag reads as not
            // blocked.
            m_bPingbi= jObjInfo.getIntValue("isBlock")==1;
            setPingbi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBannerAdapter(){
        adpVpNotices= new BannerAdapter(this, arrBanner);
        vpNotices.setAdapter(adpVpNotices);
        // The indicator is bound after the adapter is set so that it picks up the page count.
        mIndicator.setViewPager(vpNotices);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==RESULT_OK){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Notice Banner fly method
    private void flyBanner(){
        if(arrBanner.size()>=1){
            // Moves forward one page with animation. Stepping past the last page is left to
            // LoopViewPager.
            if(vpNotices!=null)vpNotices.setCurrentItem(vpNotices.getCurrentItem()+1, true);
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Fetches the user's info. Every outcome except result "1" ends with the page closing.
     */
    private class TaskGetInfo extends  AsyncTask<Void, Void, Void> {
        List<NameValuePair> m_paramList;
        boolean m_bIsFailed= false;
        String m_strRep="";
        @Override
        protected void onPreExecute() {
            showWaitingView();
            m_paramList= new ArrayList<>();
            m_paramList.add(new BasicNameValuePair("userToken",myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId",
                    MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
            m_paramList.add(new BasicNameValuePair("friendIdx",""+m_lIdx));
            m_bIsFailed= false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception from the request only sets the flag here. The UI reaction waits
                // for onPostExecute, which runs on the main thread.
                m_strRep= Utils.postHttpSSL(mContext,
                        "http://app.chatservice.example:80/YAChatManage/clientAPI/getFriendInfo", m_paramList);
            } catch (Exception e) {
                e.printStackTrace();
                m_bIsFailed=true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideWaitingView();
            // Made visible before the outcome is checked, including on the paths that finish right
            // after.
            findViewById(R.id.scrView).setVisibility(View.VISIBLE);
            if(m_bIsFailed){
                shortToast(mContext, getResources().getString(R.string.result_error_network));
                finish();
            }else{
                try {
                    JSONObject jsonParam= JSON.parseObject(m_strRep);
                    // Result "1" applies the info and returns before the finish below. Result "-1"
                    // shows a parameter error, and any other code goes to Utils.logout with that
                    // code. For example, "-1" gives the toast and then finish at the end.
                    if(jsonParam.getString("result").equals("1")){
                        setDetailInfo(jsonParam.getJSONObject("info"));
                        return;
                    }else if(jsonParam.getString("result").equals("-1")){
                        shortToast(mContext, getResources().getString(R.string.result_error_param));
                    }else{
                        // Logout
                        Utils.logout(mContext, jsonParam.getString("result"));
                    }
                } catch (Exception e) {
                    // Also reached when the body cannot be parsed or lacks "result", because
                    // getString then returns null and the equals call throws.
                    shortToast(mContext, getResources().getString(R.string.result_error_server));
                    e.printStackTrace();
                }
                finish();
            }
        }
    }
    /**
     * Asks the server to set this user's block state. Unlike TaskGetInfo, it never closes the
     * page, whatever the answer.
     */
    private class TaskPingbi extends  AsyncTask<Void, Void, Void> {
        List<NameValuePair> m_paramList;
        boolean m_bIsFailed= false;
        String m_strRep="";
        @Override
        protected void onPreExecute() {
            showWaitingView();
            m_paramList= new ArrayList<>();
            m_paramList.add(new BasicNameValuePair("userToken",myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId",
                    MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
            m_paramList.add(new BasicNameValuePair("friendIdx",""+m_lIdx));
            // A current value of true sends "0" and false sends "1", so the request always asks
            // for the state opposite to the one shown.
            m_paramList.add(new BasicNameValuePair("state",
                    m_bPingbi?"0":"1"));
            m_bIsFailed= false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                m_strRep= Utils.postHttpSSL(mContext,
                        "http://app.chatservice.example:80/YAChatManage/clientAPI/setBlockFriend", m_paramList);
            } catch (Exception e) {
                e.printStackTrace();
                m_bIsFailed=true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideWaitingView();
            // A network failure leaves m_bPingbi and the switch unchanged, so the user can simply
            // tap again.
            if(m_bIsFailed){
                shortToast(mContext, getResources().getString(R.string.result_error_network));
            }else{
                try {
                    JSONObject jsonParam= (JSONObject)JSON.parse(m_strRep);
                    if(jsonParam.getString("result").equals("1")){
                        // The local flag flips only after the server confirms, which keeps the
                        // switch in step with the server.
                        m_bPingbi=!m_bPingbi;
                        setPingbi();
                    }else if(jsonParam.getString("result").equals("-1")){
                        shortToast(mContext, getResources().getString(R.string.result_error_param));
                    }else{
                        // Logout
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
     * Pager adapter over banner image strings. Each page is a newly created ImageView that is
     * added to the container and removed again on destroy.
     */
    public class BannerAdapter extends PagerAdapter implements IconPagerAdapter{
        private ArrayList<String > arrImage;
        private Context context;
        private ImageLoader imageLoader= ImageLoader.getInstance();
        private DisplayImageOptions options;

        public BannerAdapter(Context c, ArrayList<String> arr){
            context= c;
            arrImage= arr;

            // Constructing the adapter also configures the shared ImageLoader singleton. It sets
            // these options, a weak-reference memory cache and a disc cache of 100 × 1024 × 1024
            // bytes.
            options = new DisplayImageOptions.Builder()
                    .cacheOnDisc(true).cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .resetViewBeforeLoading(false)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .memoryCache(new WeakMemoryCache())
                    .discCacheSize(100 * 1024 * 1024).build();
            imageLoader.init(config);
        }

        @Override
        public int getCount() {
            return arrImage.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView childView = new ImageView(context);
            String strImgUrl= arrImage.get(position);
            if(strImgUrl.indexOf("http://")>=0||strImgUrl.indexOf("https://")>=0){
                imageLoader.displayImage(strImgUrl,
                        childView, options);
            }else{
                imageLoader.displayImage(UtilsMe.getUserBannerCrop(m_lIdx, strImgUrl),
                        childView, options, null);
            }
            childView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            childView.setLayoutParams(new Gallery.LayoutParams(
                    Gallery.LayoutParams.MATCH_PARENT,
                    Gallery.LayoutParams.MATCH_PARENT));
            container.addView(childView, 0);
            // The page object is the view itself, which isViewFromObject and destroyItem depend
            // on.
            return childView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public int getIconResId(int index) {
            // No icons are provided, so the value is 0 for every index.
            return 0;
        }
    }
    /**
     * Closes this page when a close broadcast carries the same user index. The default of 0 for a
     * missing extra never matches, since m_lIdx is nonzero here.
     */
    public BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.elvorio.wsy.broadcast.yonghu_tuandui_page_close".equals(action)) {
                    long lUserCloseIdx=intent.getLongExtra("IT_KEY_IDX",0);
                    if(m_lIdx==lUserCloseIdx)finish();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes pending banner steps, and also the receiver registration if the first second has
        // not yet passed.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
