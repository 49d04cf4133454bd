package org.selrivo;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import com.elvorio.wsy.GlobalConst;
import com.elvorio.wsy.MainActivity;
import com.elvorio.wsy.chattingActivity;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.items.UserItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.selrivo.db.DBAdapter;

/**
 * The application: the state the screens share. On start it measures the screen, names the
 * emoticons, sets up the image loader and loads the saved login state (MyUtil.loadUserInfo), so
 * user is never null.
 */
public class MyGlobal extends Application {
    private static MyGlobal instance;

    /** getAppDataInfo's splashInfo and menuInfo, set by splashActivity; empty until then. */
    public static JSONObject appDataInfo = new JSONObject();
    public static JSONObject mainLinkInfo = new JSONObject();
    public static boolean HAVE_REGISTER;
    public static String temp_path = GlobalConst.DIR_TEMP;
    public static Vibrator VIBE;
    public static boolean IS_CHATTING_ACTIVITY_OPEN;
    public static boolean wifiConnected;
    public static boolean picOnlyOnWifi;
    public static String PackageName;

    public UserItem user = new UserItem();
    public MainActivity mainActivity;
    /** The open chat window and its conversation; chatHandler gets the video upload replies. */
    public chattingActivity chatWindow;
    public NewsItem chat_item;
    public Handler chatHandler;
    /** A push to act on when MainActivity starts. */
    public NewsItem splash_item;
    public boolean splash_force;
    /** Set when the user leaves the app from MainActivity. */
    public boolean logout;
    public boolean pingtaiTab;
    public int pingtaiNewCount;
    /** The blocked friends (pref "noFriendIdx") and muted groups (pref "noGroupIdx_<userIdx>"). */
    public ArrayList<String> arrBlockFriend = new ArrayList<String>();
    public ArrayList<String> arrNoNotifyGroup = new ArrayList<String>();
    /** Emoticon codes, four characters each, which are also the names of their drawables. */
    public String[] emoticons;
    public int SCR_WIDTH;
    public int SCR_HEIGHT;
    public float SCR_DENSITY;
    /** Where downloads (the new APK) go; ends with "/". */
    public String cache_path;
    public boolean isCrashedDating;
    public DBAdapter dbAdp;

    public static MyGlobal getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that getInstance() is not null in the helpers this method
        // calls, such as MyUtil.loadUserInfo.
        instance = this;
        PackageName = getPackageName();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        SCR_WIDTH = dm.widthPixels;
        SCR_HEIGHT = dm.heightPixels;
        SCR_DENSITY = dm.density;

        emoticons = new String[24];
        for (int i = 0; i < emoticons.length; i++) {
            // i + 1 with two digits gives em01 to em24, so every code keeps four characters.
            emoticons[i] = String.format("em%02d", i + 1);
        }

        File cache = getExternalCacheDir();
        // getExternalCacheDir() returns null while external storage is unavailable; the internal
        // cache is used then.
        if (cache == null) cache = getCacheDir();
        cache_path = cache.getAbsolutePath() + "/";
        // the share picture's folder (pic_wsy.jpg), which the web pages and the discover tab write into
        new File(Environment.getExternalStorageDirectory(), PackageName + ".temp").mkdirs();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Last, so it replaces the blank user set at construction and reads the blocked and muted
        // lists for whoever is saved.
        MyUtil.loadUserInfo(this);
    }

    /** MainActivity calls this when the user leaves the app: the session's store connection closes. */
    @Override
    public void onTerminate() {
        if (dbAdp != null) {
            dbAdp.close();
            // Dropped so that a later call does not close the same adapter twice.
            dbAdp = null;
        }
        // Cleared so the next session does not start as if the user had just left.
        logout = false;
        super.onTerminate();
    }
}
