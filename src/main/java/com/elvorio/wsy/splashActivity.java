/*
 * Runs the app's launch screen: a welcome pager on the first start of a new version, or otherwise
 * a splash that counts down to the main screen. At the same time it tries an automatic login with
 * the stored phone and password, either over HTTP or from the local database when offline, and
 * fetches app data whose splash image decides between GonggaoActivity and MainActivity. The
 * countdown handler and TaskAppDataInfo's image callbacks race to leave the screen. They share
 * ifLessThan5, isNotFirst and ifSucGetData, and each one that wins clears the pending timer
 * messages so the other does not start a second activity. call_type from the launching intent
 * picks between this flow and a bare login/register screen.
 */
package com.elvorio.wsy;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;
import com.elvorio.wsy.items.Macro;
import com.elvorio.wsy.items.UserItem;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.DebugLog;
import org.selrivo.GalleryNavigator;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.boot.AlarmReceiver;
import org.selrivo.db.DBUtil;
import org.selrivo.getui.GetuiPushIntentService;
import org.selrivo.getui.GetuiPushService;

public class splashActivity extends MyBaseActivity implements View.OnClickListener {

    AdpWelcome adpWelcome;
    ViewPager pagerWelcome;

    MyGlobal myglobal = null;
    MyBroadcastReceiver myReceiver;
    /**
     * Service class handed to the push SDK on initialization, both directly in onCreate and after
     * the permission dialog.
     */
    private Class userPushService = GetuiPushService.class;

    GalleryNavigator navi = null;
    boolean flag = false;
    boolean isFinish = false;
    int isStartNewVersion = 0;
    boolean isClickedStart = false;

    /**
     * Four images are listed, but the adapter and navigator show only the first three (length - 1
     * = 3).
     */
    final int[] welcome_ids = new int[]{
            R.drawable.bg_welcome1,
            R.drawable.bg_welcome2,
            R.drawable.bg_welcome3,
            R.drawable.bg_welcome4};
    /**
     * 0 means a normal launch that runs the full splash and auto-login path; any other value skips
     * it and shows the login/register buttons.
     */
    int call_type = 0;
    /**
     * Stays true until the five-second countdown expires; the image callbacks only navigate while
     * it is still true.
     */
    private boolean ifLessThan5 = true;
    /**
     * Cleared on the welcome-pager path and when call_type is not 0, so the countdown and the
     * image callbacks never navigate away on those paths.
     */
    private boolean isNotFirst = true;
    /**
     * Set when the splash image finishes loading; firstOpen reads it to choose the announcement
     * page over the main page.
     */
    private boolean ifSucGetData = false;
    public final long TIMER_INTERVAL = 1000;//每隔1秒刷新一次页面
    private final int REFRESH_TIME = 1 * 1000;//停留1s
    /**
     * With the first tick after REFRESH_TIME and then one per TIMER_INTERVAL, ticks at 1, 2, 3, 4
     * and 5 s leave 4, 3, 2, 1, 0, so the main screen opens after about five seconds.
     */
    int remainTime = 5;//设置倒计时时间

    private static final int REQUEST_PERMISSION = 0;

    Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before super.onCreate and setContentView, or the
        // request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        StatService.start(this);

        myglobal = (MyGlobal)getApplicationContext();
        mContext = this;

        UtilsMe.initStorage();

        UtilsMe.setScreenW(mContext, Utils.getScreenWidth(this));
        UtilsMe.setScreenH(mContext, Utils.getScreenHeight(this));

        String lang = UtilsMe.getLanguage(this);

        // Applied before any of this screen's strings are used, so the forced locale covers them.
        setLanguage(lang);

        MyUtil.loadLoginInfo(this);

        Intent it = getIntent();
        call_type = it.getIntExtra("call_type", 0);
        // The first-run timestamp is written only while the preference is empty, so later launches
        // keep the original value.
        String sInstallTime = MyUtil.getStringPreferences(mContext, "installTime");
        if (MyUtil.isEmpty(sInstallTime)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = simpleDateFormat.format(new Date());
            MyUtil.putStringPreferences(mContext, "installTime", strDate);
        }

        if (call_type == 0) {
            isStartNewVersion = MyUtil.isStartNewVersion(mContext);

            // When the value is 0 the pager and dots are hidden and the plain splash is shown; any
            // other value shows the welcome pager.
            if (isStartNewVersion == 0) {
                //Not first time
                 {
                    View vWelcome = findViewById(R.id.pagerWelcome);
                    vWelcome.setVisibility(View.GONE);
                    GalleryNavigator gnav = (GalleryNavigator) findViewById(R.id.navi);
                    gnav.setVisibility(View.GONE);

                    vWelcome = findViewById(R.id.llSplash);
                    vWelcome.setVisibility(View.VISIBLE);
                }
            } else {
                pagerWelcome = (ViewPager)findViewById(R.id.pagerWelcome);
                navi = (GalleryNavigator) findViewById(R.id.navi);

                adpWelcome =  new AdpWelcome(mContext);
                pagerWelcome.setAdapter(adpWelcome);
                pagerWelcome.setOnPageChangeListener(new pageListener());

                pagerWelcome.setVisibility(View.VISIBLE);
                navi.setVisibility(View.VISIBLE);
                // Gives the navigator three dots, one for each page the adapter reports.
                navi.setSize(welcome_ids.length-1);
                navi.setSPACING(MyUtil.convertDipToPixels(mContext, 10));
                navi.setRADIUS(MyUtil.convertDipToPixels(mContext, 6));

                View vWelcome = findViewById(R.id.llSplash);
                vWelcome.setVisibility(View.GONE);

                isNotFirst = false;
            }

            // Runs before the login checks so the local database exists for gotoDBLogin and
            // DBUtil.updateUser.
            copyDB();

            // The login flag is reset on every launch and set again only after a successful online
            // or database login.
            UtilsMe.setIsLogin(mContext, false);

            // With no stored phone or password, saved credentials are cleared and gotoLogin runs
            // after a 2 s delay instead of any request.
            if (MyUtil.isEmpty(myglobal.user.getUserPhone()) || MyUtil.isEmpty(myglobal.user.getUserPassword())) {
                MyUtil.clearUserPassword(mContext);
                MyUtil.processFirstLogout(mContext);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoLogin();
                    }
                }, 2000);
            } else {
                if (MyUtil.canConnect(mContext, false)) {

                    MyHttpConnection con = new MyHttpConnection();
                    RequestParams params = new RequestParams();
                    params.put("phone", myglobal.user.getUserPhone());
                    params.put("pass", myglobal.user.getUserPassword());
                    params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
                    // Same value 42 that the background tasks send as their platform id.
                    params.put("platformId", "42");

                    // The reply comes back to handler with type 1, which is the only type that
                    // handler acts on.
                    con.post(this, 1, params, handler);
                } else {
                    // When offline, login is checked against the local user table instead.
                    gotoDBLogin();
                }
            }
        } else {
            isNotFirst = false;
            gotoLogin();
        }

        //注册广播接收器
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.elvorio.wsy.action.LoginSuccess");
        myReceiver = new MyBroadcastReceiver();
        // Local broadcast only; unregistered in onDestroy so the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);

        if (ifRequestPermission()) {
            requestPermission();
        } else {
            // When no permission is missing, push starts at once; otherwise it starts in
            // onRequestPermissionsResult after the dialog closes.
            PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
        }

        // 注册 intentService 后, sdk 会使用 GetuiPushIntentService 传递数据
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), GetuiPushIntentService.class);


        //增加外链平台信息
        TaskAppDataInfo task = new TaskAppDataInfo();
        task.execute();

        // The countdown starts only on the plain splash path; for example, when call_type is 1,
        // isStartNewVersion stays 0 but isNotFirst is false, so no timer is posted.
        if (isStartNewVersion == 0 && isNotFirst) {
            Message message = Message.obtain();
            message.what = 1000;
            // The first tick comes after REFRESH_TIME; later ticks reschedule themselves in
            // timer_handler.
            timer_handler.sendMessageDelayed(message, REFRESH_TIME);
        }

    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                REQUEST_PERMISSION);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Push is initialized with the same arguments whether or not both permissions were
                // granted, so it starts once the dialog is answered.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
                } else {
                    PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Returns true on Android 6.0 or later when storage write is missing, or on any version when
     * phone state is missing; for example, API 22 with both granted returns false.
     */
    private boolean ifRequestPermission() {
        PackageManager pkgManager = getPackageManager();

        // 读写 sd card 权限非常重要, android6.0默认禁止的, 建议初始化之前就弹窗让用户赋予该权限
        boolean sdCardWritePermission =
                pkgManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean stateWritePermission =
                pkgManager.checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName()) == PackageManager.PERMISSION_GRANTED;

        boolean ifRequestPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !sdCardWritePermission) {
            ifRequestPermission = true;
        } else if (!stateWritePermission) {
            ifRequestPermission = true;
        }

        return ifRequestPermission;
    }

    private void setLanguage(String lang){

        Resources resources = this.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Only the exact code "zh" selects Simplified Chinese; every other value falls back to
        // English.
        if(lang.equals("zh")){
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }else{
            config.locale = Locale.ENGLISH;
        }

        resources.updateConfiguration(config, dm);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An announcement file on storage routes to GonggaoActivity, otherwise to MainActivity; this
     * screen is finished either way.
     */
    void goMainActivity(){
        File fGonggao = new File(UtilsMe.getGonggaoFilePath(false));
        if (fGonggao.exists()) {
            Intent it = new Intent(this, GonggaoActivity.class);
            startActivity(it);
        } else {
            Intent it = new Intent(this, MainActivity.class);
            startActivity(it);
        }
        finish();
    }

    /**
     * Changes the screen only when call_type is not 0; on a normal launch it returns without doing
     * anything, and leaving the screen is then up to the countdown, the image callbacks or the
     * welcome start button.
     */
    void gotoLogin() {
        if (call_type != 0) {
            View vWelcome = findViewById(R.id.pagerWelcome);
            vWelcome.setVisibility(View.GONE);
            GalleryNavigator gnav = (GalleryNavigator) findViewById(R.id.navi);
            gnav.setVisibility(View.GONE);

            vWelcome = findViewById(R.id.llSplash);
            vWelcome.setVisibility(View.VISIBLE);

            LinearLayout llButtonGroup = (LinearLayout) findViewById(R.id.llButtonGroup);
            llButtonGroup.setVisibility(View.VISIBLE);
            // The bottom margin of the button group scales with screen width: 16% of a 1080-pixel
            // width gives 172 pixels.
            int pixels = (int) (myglobal.SCR_WIDTH * 0.16);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llButtonGroup.getLayoutParams();
            params.bottomMargin = pixels;
            llButtonGroup.setLayoutParams(params);

            findViewById(R.id.txAgreement).setOnClickListener(this);
            findViewById(R.id.btnRegister).setOnClickListener(this);
            findViewById(R.id.btnLogin).setOnClickListener(this);
        }
    }

    /**
     * A matching database row replaces the in-memory user, saves it, marks the user as logged in
     * and calls gotoLogin at once; no match or an exception falls through to the delayed
     * gotoLogin.
     */
    void gotoDBLogin(){
        try {
            UserItem myUserInfo = null;
            myUserInfo = DBUtil.getUserInfo(mContext, myglobal.user.getUserPhone(), myglobal.user.getUserPassword());
            if (myUserInfo != null) {
                myglobal.user = myUserInfo;
                MyUtil.saveUserInfo(mContext);
                UtilsMe.setIsLogin(mContext, true);
                gotoLogin();
                return;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoLogin();
            }
        }, 1500);
    }

    @Override
    public void onBackPressed() {
        // Opened with call_type 1 and no main activity alive, backing out starts MainActivity
        // first so the user does not leave the app.
        if((call_type == 1) && (myglobal.mainActivity == null)){
            Intent it = new Intent(this, MainActivity.class);
            startActivity(it);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnRegister:{
                Intent it = new Intent(mContext, webviewActivity.class);
                String linkPath = "http://app.example:80/YAChatManage/resources/app_agreement.html";
                DebugLog.i(linkPath);
                it.putExtra("page_url", linkPath);
                // The extra flag is set only for the register button; the agreement link opens the
                // same page without it.
                it.putExtra("xieyi", true);
                startActivity(it);
            }
            break;
            case R.id.txAgreement:{
                Intent it = new Intent(mContext, webviewActivity.class);
                String linkPath = "http://app.example:80/YAChatManage/resources/app_agreement.html";
                it.putExtra("page_url", linkPath);
                startActivity(it);
            }
            break;
            case R.id.btnLogin:{
                Intent it = new Intent(mContext, LoginWithMessageActivity.class);
                // Request code 1 is matched in onActivityResult, where result code 1 finishes this
                // screen as well.
                startActivityForResult(it, 1);
            }
            break;
            case R.id.tvWelcomeStart:{
                // Disabled at once so a double tap cannot save the version or start the next
                // activity twice.
                v.setClickable(false);
                MyUtil.saveCurrentVersion(mContext);

                firstOpen();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Copies the bundled database from assets into the app's database path, overwriting it unless
     * isStartNewVersion is 0 or 1 and the file already exists.
     */
    public void copyDB(){
        String p = this.getFilesDir().getAbsolutePath();
        // Trims the five characters of the trailing files folder name from the files directory
        // path so the directory is created next to it.
        File dir1 = new File(p.substring(0, p.length() - 5) + "/databases/");
        DebugLog.i(p.substring(0, p.length() - 5) + "/databases/");
        if (!dir1.exists()) {
            dir1.mkdirs();
        }
        AssetManager assetManager = this.getResources().getAssets();
        File outfile = getDatabasePath(Macro.DB_NAME);
        if ((isStartNewVersion == 0) || (isStartNewVersion == 1)) {
            if (outfile.exists())
                return;
        }
        try{
           InputStream is = assetManager.open(Macro.ASSETS_NAME, AssetManager.ACCESS_BUFFER);
           is.available();
           outfile.createNewFile();
           FileOutputStream fo = new FileOutputStream(outfile);
           // The copy uses a 100 KB buffer; read returns the number of bytes actually filled, and
           // only that many are written.
           int len = 1024 * 100;
           byte[] tempdata = new byte[len];
           while((len = is.read(tempdata, 0, len)) != -1)
               fo.write(tempdata, 0, len);
           is.close();
           fo.close();
       } catch (IOException e) {
           e.printStackTrace();
           // A failed copy deletes the partial file, so the exists check does not keep a broken
           // database on the next launch.
           outfile.delete();
       }
    }

    //广告图已加载则进入公告页，否则直接进入主页
    private void  firstOpen(){
        // The splash image is already loaded, so GonggaoActivity is shown with a fade; otherwise
        // MainActivity opens directly.
        if(ifSucGetData){
            Intent it = new Intent(this, GonggaoActivity.class);
            startActivity(it);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
        else {
            Intent it = new Intent(this, MainActivity.class);
            startActivity(it);
            finish();
        }
    }

    public class AdpWelcome extends PagerAdapter {

        Context ctx;

        public AdpWelcome(Context context) {
            ctx = context;
        }

        @Override
        public int getCount() {
            // Reports three pages, indexes 0 to 2, taken from the first three images.
            return welcome_ids.length - 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View welcomeView = LayoutInflater.from(ctx).inflate(R.layout.lyt_welcome, null);
            ImageView iv = (ImageView) welcomeView.findViewById(R.id.ivMain);
            iv.setImageResource(welcome_ids[position]);

            // Index length - 2, which is 2, is the last page; only it shows the start button, and
            // a tap on it reaches onClick through the activity.
            if(position == (welcome_ids.length - 2)) {
                welcomeView.findViewById(R.id.secStart).setVisibility(View.VISIBLE);
                welcomeView.findViewById(R.id.tvWelcomeStart).setOnClickListener(splashActivity.this);
            }
            else{
                welcomeView.findViewById(R.id.secStart).setVisibility(View.GONE);
            }

            container.addView(welcomeView);

            // The same last page also holds the progress overlay; it is stored in the inherited
            // waitingBox field, raised above the image and hidden until it is needed.
            if(position == 2){
                waitingBox = (RelativeLayout) welcomeView.findViewById(R.id.section_progress);
                waitingBox.bringToFront();
                waitingBox.setGravity(Gravity.CENTER);
                hideWaitingView();
            }


            return welcomeView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }
    }

    private class pageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Compares against length - 1, which is 3, to save the version and call gotoLogin; for
            // any other index it moves the navigator dot and redraws it.
            if(position == (welcome_ids.length - 1)) {
                MyUtil.saveCurrentVersion(mContext);

                gotoLogin();
            }
            else{
                navi.setPosition(position);
                navi.invalidate();
            }
        }
    }

    /**
     * Handles the login reply posted by MyHttpConnection, reading type, state and body from the
     * message bundle.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                int type = msg.getData().getInt("type");
                int state = msg.getData().getInt("state");
                String response = msg.getData().getString("content");

                if(mContext == null) return;

                JSONObject jsContentObj = null;

                // A state of 1 is treated as a network failure; any other state is recomputed from
                // the body, becoming 0 when it parses to a JSON object and 2 when it is null or
                // unparsable.
                if(state != 1){
                    //判读json是否正常
                    try{
                        jsContentObj = JSON.parseObject(response);
                        if(jsContentObj !=null) //弱json格式错误，提示返回格式错误
                            state = 0;
                        else
                            state = 2;
                    }catch (Exception e){
                        state = 2;
                    }
                }

                switch (type) {
                    case 1:
                        if(state == 1){
                            Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();

                            // On network or format errors the cached user is still saved and
                            // written to the database, so the stored credentials survive the
                            // failed attempt.
                            MyUtil.saveUserInfo(mContext);
                            DBUtil.updateUser(mContext, myglobal.user, true);
                            gotoLogin();
                        }
                        else if(state == 2){
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();

                            MyUtil.saveUserInfo(mContext);
                            DBUtil.updateUser(mContext, myglobal.user, true);
                            gotoLogin();
                        }
                        else if(state == 0)
                        {
                            String result = jsContentObj.getString("result");
                            // A result of "1" means the login succeeded: the user is updated from
                            // userInfo, the platform message count is loaded, and the user is
                            // saved and marked as logged in.
                            if((result != null) && (result.equals("1"))){
                                myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));

                                myglobal.pingtaiNewCount = UtilsMe.getPinTaiMsgCount(splashActivity.this, myglobal.user.getUserIdx());

                                MyUtil.saveUserInfo(mContext);
                                DBUtil.updateUser(mContext, myglobal.user, true);

                                UtilsMe.setIsLogin(mContext, true);

                                gotoLogin();
                            }
                            else{
                                // A rejected login shows the server's message and clears the
                                // stored password, so the next launch goes straight to the
                                // credential-less path.
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                                MyUtil.clearUserPassword(mContext);
                                MyUtil.processFirstLogout(mContext);

                                gotoLogin();
                            }
                        }
                        break;
                    default:
                            break;
                }
            } catch (Exception e) {
                // Any exception while handling the reply is treated like a rejected login and
                // clears the stored credentials.
                e.printStackTrace();
                MyUtil.clearUserPassword(mContext);
                MyUtil.processFirstLogout(mContext);
                gotoLogin();
            }
        }
    };

    private Handler timer_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // A tick that arrives with no context stops the countdown without
                    // rescheduling.
                    if(mContext == null) return;
                    remainTime--;
                    if (remainTime > 0) {
                        Message message = Message.obtain();
                        message.what = 1000;
                         timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
                    } else {
                        // Setting ifLessThan5 to false stops the image callbacks from starting a
                        // second activity after the timer has already done so.
                        ifLessThan5 = false;

                        Intent it = new Intent(splashActivity.this,MainActivity.class);
                        startActivity(it);
                        splashActivity.this.finish();
                    }
                    break;
            }
        }
    };

    /**
     * Fetches app data with splash and menu information, caches the reply, and uses it to load the
     * splash image that decides where the splash screen goes next.
     */
    private class TaskAppDataInfo extends AsyncTask<Void, Void, Void> {
        List<NameValuePair> m_paramList;
        String m_strRep = "";

        @Override
        protected void onPreExecute() {
            m_paramList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("platformIdx", "42"));
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                // Runs on a worker thread; on failure the response stays "", and onPostExecute
                // then falls back to the cached copy.
                m_strRep = Utils.postHttpSSL(mContext, "http://app.example:80/YAChatManage/clientAPI/getAppDataInfo", m_paramList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                // An empty reply reuses the last cached data; a non-empty one overwrites the cache
                // for later offline launches.
                if(MyUtil.isEmpty(m_strRep))
                    m_strRep = UtilsMe.getAppData(mContext);
                else
                    UtilsMe.setAppData(mContext,m_strRep);
                // The org.json constructor throws on invalid text, which sends control to the
                // catch block below.
                org.json.JSONObject jsonParam = new org.json.JSONObject(m_strRep);
                if(jsonParam == null){
                    if(ifLessThan5&isNotFirst){
                        if (timer_handler != null) {
                            timer_handler.removeCallbacksAndMessages(null);
                        }

                        Intent it = new Intent(splashActivity.this,MainActivity.class);
                        startActivity(it);
                        splashActivity.this.finish();
                    }
                }
                else {
                    MyGlobal.appDataInfo = jsonParam.getJSONObject("splashInfo");
                    MyGlobal.mainLinkInfo = jsonParam.getJSONObject("menuInfo");

                    // The image loads asynchronously; each listener outcome clears the countdown
                    // before navigating, so only one activity is started.
                    imageLoader.loadImage(UtilsMe.getImgUrl(MyGlobal.appDataInfo.getString("filePath")), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            if (timer_handler != null) {
                                timer_handler.removeCallbacksAndMessages(null);
                            }

                            // The guard holds only on the splash path while the countdown is still
                            // running.
                            if(ifLessThan5&isNotFirst){
                                Intent it = new Intent(splashActivity.this,MainActivity.class);
                                startActivity(it);
                                splashActivity.this.finish();
                            }
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            ifSucGetData = true;
                            if (timer_handler != null) {
                                timer_handler.removeCallbacksAndMessages(null);
                            }

                            if(ifLessThan5&isNotFirst){
                                Intent it = new Intent(splashActivity.this, GonggaoActivity.class);
                                startActivity(it);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                splashActivity.this.finish();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            if (timer_handler != null) {
                                timer_handler.removeCallbacksAndMessages(null);
                            }

                            if(ifLessThan5&isNotFirst){
                                Intent it = new Intent(splashActivity.this,MainActivity.class);
                                startActivity(it);
                                splashActivity.this.finish();
                            }
                        }
                    });

                    // Read right after the image load starts, without waiting for it to finish.
                    MyGlobal.HAVE_REGISTER = MyGlobal.appDataInfo.getBoolean("openRegistration");
                }
            }
            catch (Exception e){
                // A missing field or bad JSON leads to the main screen, as long as the countdown
                // has not already navigated.
                if (ifLessThan5&isNotFirst) {
                    if (timer_handler != null) {
                        timer_handler.removeCallbacksAndMessages(null);
                    }
                    Intent it = new Intent(splashActivity.this, MainActivity.class);
                    startActivity(it);
                    splashActivity.this.finish();
                }
            }
        }
    }

    /**
     * Fetches announcement data and stores the block menu, when present, and the info object in
     * preferences if the result is "1".
     */
    private class TaskGonggaoInfo extends AsyncTask<Void, Void, Void> {
        List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        String m_strRep = "";

        @Override
        protected void onPreExecute() {
            m_paramList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("platformId", "42"));

            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                m_strRep = Utils.postHttpSSL(mContext, "http://app.example:80/YAChatManage/clientAPI/getSplashInfo", m_paramList);
                JSONObject jsonParam = JSON.parseObject(m_strRep);
                // A missing result field throws here and marks the task as failed.
                if (jsonParam.getString("result").equals("1")) {
                    String strBlockMenu = jsonParam.getString("blockMenu");
                    if (strBlockMenu != null) {
                        UtilsMe.setBlockMenu(mContext, strBlockMenu);
                    }

                    JSONObject jObjInfo = jsonParam.getJSONObject("info");
                    UtilsMe.setGonggaoInfoJArr(mContext, jObjInfo.toJSONString());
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

            if (!m_bIsFailed) {
            }
        }
    }

    /**
     * Fetches tab menu information, stores it, and then always moves on through goMainActivity.
     */
    private class TaskGetTabInfo extends AsyncTask<Void, Void, Void> {
        List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        String m_strRep = "";

        @Override
        protected void onPreExecute() {
            m_paramList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("platformId", "42"));
            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                m_strRep = Utils.postHttpSSL(mContext, "http://app.example:80/YAChatManage/clientAPI/getTabMenuInfo", m_paramList);
            } catch (Exception e) {
                e.printStackTrace();
                m_bIsFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The stored tab info is cleared before parsing, so a failed request leaves it empty
            // rather than stale.
            UtilsMe.setTabInfoJObj(splashActivity.this, "");

            try{
                JSONObject jsonParam = JSON.parseObject(m_strRep);
                if (jsonParam.getString("result").equals("1")) {
                    JSONObject jObj = (JSONObject)jsonParam.get("menuInfo");

                    UtilsMe.setTabInfoJObj(splashActivity.this, jObj.toString());
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
             goMainActivity();
        }
    }

    /**
     * Schedules a repeating wakeup broadcast to AlarmReceiver every 10 s, starting 10 s from now
     * on the elapsed-realtime clock.
     */
    void startDaemonAlarmService(){
        Intent it = new Intent(mContext, AlarmReceiver.class);
        it.setAction("com.elvorio.wsy.alarm.action");
        // Request code 0 and flags 0, so a later call with the same action reuses the same
        // PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, it, 0);

        //SystemClock.elapsedRealtime()表示开机到现在的毫秒数。firstime表示alarm第一次执行时间
        long firstime = SystemClock.elapsedRealtime()+10*1000;

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        int PERIOD = 10*1000;

        //ELAPSED_REALTIME_WAKEUP表示alarm定时从系统开机开始计算
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, PERIOD, sender);
    }

    @Override
    protected void onDestroy() {
        if (myReceiver != null) {
            if (myReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
            }
        }

        if(timer_handler != null){
            // Drops pending countdown ticks so no MainActivity is started after this screen is
            // destroyed.
            timer_handler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    //登录成功时关闭此页面
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null) {
                    // Closes the splash once a successful login has been broadcast locally, for
                    // example from the login screen opened by btnLogin.
                    if (intent.getAction().equals("com.elvorio.wsy.action.LoginSuccess")) {
                        splashActivity.this.finish();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 1:
                switch (resultCode){
                    // Result code 1 from the login screen (request 1) closes the splash too; other
                    // results keep it open.
                    case 1:
                        finish();
                        break;
                }
                break;
        }
    }
}
