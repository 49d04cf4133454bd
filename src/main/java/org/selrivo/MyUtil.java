package org.selrivo;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.GlobalConst;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.UserItem;
import com.elvorio.wsy.splashActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.selrivo.crop.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared helpers: preferences and the saved login state, logging out, parsing, dates,
 * dialogs and files.
 *
 * The saved login state lives in the preference file GlobalConst.PREFERENCE_NAME under the
 * UserItem property names (userIdx, userToken, userPhone, userPassword, userName, ...), as strings.
 */
public final class MyUtil {

    private MyUtil() {
    }

    private static SharedPreferences prefs(Context ctx) {
        // Login state and every other preference share this one private file.
        return ctx.getSharedPreferences(GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private static MyGlobal global(Context ctx) {
        return (MyGlobal) ctx.getApplicationContext();
    }

    // ---- preferences ----

    /** Values the app keeps for itself, such as "wsy_getui_cid" (the push client id); "" if unset. */
    public static String readSecurePrefer(Context ctx, String key) {
        return prefs(ctx).getString(key, "");
    }

    public static void saveSecurePrefer(Context ctx, String key, String value) {
        // commit() writes before returning, so a value read right afterwards is the new one.
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static String getStringPreferences(Context ctx, String key) {
        return prefs(ctx).getString(key, "");
    }

    public static void putStringPreferences(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).commit();
    }

    /** A switch that is off until it is set. */
    public static boolean getBooleanPreferences(Context ctx, String key) {
        return prefs(ctx).getBoolean(key, false);
    }

    /** A switch that is on until it is set. */
    public static boolean getBooleanPreferences1(Context ctx, String key) {
        return prefs(ctx).getBoolean(key, true);
    }

    public static void putBooleanPreferences(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).commit();
    }

    // ---- the saved login state ----

    /** The names under which a user is saved: UserItem's properties. */
    private static List<String> userKeys() {
        // Built from a blank UserItem on every call, so a property added to UserItem is saved,
        // loaded and cleared with no change here.
        return new ArrayList<String>(((JSONObject) JSON.toJSON(new UserItem())).keySet());
    }

    /** myglobal.user becomes the saved user (a blank one if none is saved). */
    public static void loadLoginInfo(Context ctx) {
        loadUserInfo(ctx);
    }

    /** myglobal.user becomes the saved user, with the blocked and muted lists that go with it. */
    public static void loadUserInfo(Context ctx) {
        SharedPreferences p = prefs(ctx);
        JSONObject saved = new JSONObject();
        for (String key : userKeys()) {
            // Only stored keys are copied; the rest keep the blank UserItem's values. Every value
            // is passed as a string.
            if (p.contains(key)) saved.put(key, p.getString(key, ""));
        }
        UserItem user = new UserItem();
        user.setPropertys(saved);
        // Set on its own, so the password is "" when nothing is stored.
        user.setUserPassword(p.getString("userPassword", ""));
        MyGlobal g = global(ctx);
        g.user = user;
        // Must follow the assignment: the muted-group key is built from the new user's userIdx.
        loadChatSwitches(ctx, g);
    }

    /** Saves myglobal.user, its password included, as the logged-in user. */
    public static void saveUserInfo(Context ctx) {
        MyGlobal g = global(ctx);
        SharedPreferences.Editor editor = prefs(ctx).edit();
        JSONObject fields = (JSONObject) JSON.toJSON(g.user);
        for (String key : fields.keySet()) {
            Object value = fields.get(key);
            // null is stored as "", so after a reload the key exists with an empty value.
            editor.putString(key, value == null ? "" : value.toString());
        }
        editor.commit();
        // The muted groups are kept per user.
        loadChatSwitches(ctx, g);
    }

    public static void saveUserPasswordInfo(Context ctx) {
        putStringPreferences(ctx, "userPassword", global(ctx).user.getUserPassword());
    }

    public static void saveUserPhoneInfo(Context ctx) {
        putStringPreferences(ctx, "userPhone", global(ctx).user.getUserPhone());
    }

    /** Forgets the saved password: the next start does not log in by itself. */
    public static void clearUserPassword(Context ctx) {
        prefs(ctx).edit().remove("userPassword").commit();
    }

    private static void loadChatSwitches(Context ctx, MyGlobal g) {
        g.arrBlockFriend = idList(getStringPreferences(ctx, "noFriendIdx"));
        // For userIdx 15 the key is "noGroupIdx_15"; the blocked friends use one key for every
        // user.
        g.arrNoNotifyGroup = idList(getStringPreferences(ctx, "noGroupIdx_" + g.user.getUserIdx()));
    }

    private static ArrayList<String> idList(String csv) {
        ArrayList<String> ids = new ArrayList<String>();
        // split drops trailing empties only: "3,5," gives [3, 5], but ",3" gives ["", 3].
        if (!isEmpty(csv)) ids.addAll(Arrays.asList(csv.split(",")));
        return ids;
    }

    // ---- logging out ----

    /**
     * Ends the session where the user stands: the saved session (token and profile) is dropped,
     * only the phone stays for the login box, and myglobal.user becomes that blank user. The
     * login screens call it as a login reply comes in, then set the new user; it leaves the
     * screens as they are.
     */
    public static void processLogoutWithoutLogin(Context ctx) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        for (String key : userKeys()) {
            // Every other saved property goes; the phone stays for the login box.
            if (!key.equals("userPhone")) editor.remove(key);
        }
        editor.commit();
        UtilsMe.setIsLogin(ctx, false);
        MyGlobal g = global(ctx);
        g.pingtaiNewCount = 0;
        // After commit, so the reload sees the removals and the lists are those of the blank user.
        loadUserInfo(ctx);
    }

    /** The splash screen's logout when no saved login can be used: as processLogoutWithoutLogin. */
    public static void processFirstLogout(Context ctx) {
        processLogoutWithoutLogin(ctx);
    }

    /**
     * Logs out from inside the app (the user's choice, a changed password or phone, or the
     * server's -102/-103/-104): the session ends as in processLogoutWithoutLogin, every screen
     * closes, and the splash screen opens with its login and register buttons (call_type 1). Its
     * back key then reopens MainActivity as a guest, because myglobal.mainActivity is gone.
     */
    public static void processLogout(Context ctx) {
        processLogoutWithoutLogin(ctx);
        MyGlobal g = global(ctx);
        // MainActivity is closed and forgotten here, before the splash screen starts.
        if (g.mainActivity != null) g.mainActivity.finish();
        Intent it = new Intent(ctx, splashActivity.class);
        it.putExtra("call_type", 1);
        // NEW_TASK lets a non-activity context start it; CLEAR_TASK closes every other screen of
        // the app.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(it);
    }

    /**
     * Handles the results that end the session: -102 frozen, -103 no such user, -104 other; the
     * user is told and logged out. Returns false for every other result.
     */
    public static boolean processErrorResult(Context ctx, String result, String msg) {
        int message;
        if (GlobalConst.RESULT_ERROR_DONGJIE.equals(result)) {
            message = R.string.result_error_dongjie;
        } else if (GlobalConst.RESULT_ERROR_BUCUNZAI.equals(result)) {
            message = R.string.result_error_bucunzai;
        } else if (GlobalConst.RESULT_ERROR_OTHER.equals(result)) {
            message = R.string.result_error_other;
        } else {
            return false;
        }
        // Shown before the screens close; a toast stays on screen after its activity is gone.
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
        clearUserPassword(ctx);
        processLogout(ctx);
        return true;
    }

    // ---- app version and state ----

    private static int versionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 also equals an unset saved version, so isStartNewVersion then answers 0.
            return 0;
        }
    }

    /** 0: this version ran before; 1: another version ran before (its store is kept); 2: first start. */
    public static int isStartNewVersion(Context ctx) {
        int saved = prefs(ctx).getInt("versionCode", 0);
        // Saved 12 and current 13 gives 1; nothing saved (0) gives 2.
        if (saved == versionCode(ctx)) return 0;
        return saved == 0 ? 2 : 1;
    }

    public static void saveCurrentVersion(Context ctx) {
        prefs(ctx).edit().putInt("versionCode", versionCode(ctx)).commit();
    }

    /** Whether a network is up; if not and toast is set, the user is told. */
    public static boolean canConnect(Context ctx, boolean toast) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected && toast) {
            Toast.makeText(ctx, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    public static boolean isAppIsInBackground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                // Only the process named after the package counts; the app's other processes do
                // not.
                if (ctx.getPackageName().equals(p.processName)
                        && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return false;
                }
            }
        }
        // No process list at all counts as background.
        return true;
    }

    // ---- strings and numbers ----

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Holds something besides blanks. */
    public static boolean isValid(String s) {
        return s != null && s.trim().length() > 0;
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isMobile(String s) {
        // matches covers the whole string, so spaces or a leading +86 fail.
        return s != null && s.matches("1\\d{10}");
    }

    /** A mobile number as the phone book writes it: isMobile once ( ) [ ] （ ） 【 】 + - are left out. */
    public static boolean checkMobileNO(String s) {
        // "138-0013-8000" and "(138)00138000" pass; spaces are not removed, and "+86" leaves 13
        // digits, so both fail.
        return s != null && isMobile(s.replaceAll("[()\\[\\]（）【】+-]", ""));
    }

    /** The phone number with its middle four digits hidden: 138****5678. */
    public static String getEncriptPhone(String phone) {
        if (phone == null) return "";
        // Fewer than 11 characters come back whole; longer ones keep everything after the seventh.
        if (phone.length() < 11) return phone;
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static String getStringFromObj(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String getStrFromObj(Object o) {
        return getStringFromObj(o);
    }

    public static int getIntFromObj(Object o) {
        // The long is narrowed, so values outside the int range wrap around; a Double such as 1.9
        // gives 1, but the string "1.9" gives 0.
        return (int) getLongFromObj(o);
    }

    public static long getLongFromObj(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        return getLongFromString(getStringFromObj(o));
    }

    public static int getIntFromString(String s) {
        return (int) getLongFromString(s);
    }

    public static long getLongFromString(String s) {
        try {
            // null, blank and text such as "12abc" all give 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static double getDoubleFromString(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** value with the given number of decimals. */
    public static String getString(double value, int decimals) {
        // Locale.US keeps "." as the separator on every device: (3.14159, 2) gives "3.14".
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /** Compares dotted versions part by part: below 0 when current is older than server. */
    public static int compareVersion(String current, String server) {
        // Missing and non-numeric parts count as 0: "1.2.10" against "1.10" gives -1, "1.2"
        // against "1.2.0" gives 0, and null counts as "".
        String[] a = getStringFromObj(current).split("\\.");
        String[] b = getStringFromObj(server).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? getIntFromString(a[i]) : 0;
            int y = i < b.length ? getIntFromString(b[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /** A value as the shop's web pages take it in their links (URL-safe Base64). */
    public static String passport_encrypt(String s) {
        try {
            // No padding or line breaks, and "-" and "_" instead of "+" and "/": "ab" gives "YWI".
            // null encodes as "".
            return Base64.encodeToString(getStringFromObj(s).getBytes("UTF-8"),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (IOException e) {
            return "";
        }
    }

    // ---- dates ----

    /** The date of a millisecond timestamp string, or null. */
    public static Date TimeStamp2Date(String ms) {
        try {
            // null and non-numeric input land here too.
            return new Date(Long.parseLong(ms.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    /** A chat time: HH:mm today, yesterday's label and HH:mm, else the date; "" for null. */
    public static String getChatDateTime(Context ctx, Date date) {
        if (date == null) return "";
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(date);
        if (sameDay(c, now)) return time;
        // now becomes yesterday; the year check below compares against this moved date.
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(c, now)) return ctx.getString(R.string.label_zuotian) + " " + time;
        if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Milliseconds of a "yyyy-MM-dd" date, 0 if it does not parse. */
    public static long getTimeFromString(String ymd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static int getDateY(long ms) {
        return calendar(ms).get(Calendar.YEAR);
    }

    /** The month, 1 to 12. */
    public static int getDateM(long ms) {
        return calendar(ms).get(Calendar.MONTH) + 1;
    }

    public static int getDateD(long ms) {
        return calendar(ms).get(Calendar.DAY_OF_MONTH);
    }

    public static String getDateYMD(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
    }

    private static Calendar calendar(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c;
    }

    public static long getNowTimestamp() {
        return System.currentTimeMillis();
    }

    /** The start of today: image links carry it so that a changed picture shows by the next day. */
    public static long getTodayTimestamp() {
        Calendar c = Calendar.getInstance();
        // Local midnight, constant through the day, so links built with it change once a day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ---- screen and views ----

    public static int convertDipToPixels(Context ctx, float dip) {
        // The + 0.5 rounds to the nearest pixel for positive sizes: 3 dip at density 1.5 gives 5,
        // not 4.
        return (int) (dip * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float dip2px(Context ctx, float dip) {
        return dip * ctx.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    /** A rounded rectangle filled with color ("#rrggbb"), outlined in it when stroke is above 0. */
    public static Drawable createRoundCornerShapeDrawable(float radius, float stroke, String color) {
        int c;
        try {
            c = Color.parseColor(color);
        } catch (Exception e) {
            // An unknown or null color falls back to gray and does not throw.
            c = Color.GRAY;
        }
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(radius);
        d.setColor(c);
        // The width is cut to whole pixels: 1.8 becomes 1.
        if (stroke > 0) d.setStroke((int) stroke, c);
        return d;
    }

    /** A question with an OK and a cancel button; either listener may be null. */
    public static void showQuestionView(Context ctx, String title, String msg, String okText, String cancelText,
            DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(okText, ok)
                .setNegativeButton(cancelText, cancel)
                .show();
    }

    /** With close false the dialog stays open when its button was pressed (a wrong entry). */
    public static void setDialogCloseState(DialogInterface dialog, boolean close) {
        try {
            // Dialog.dismiss() does nothing while this field is false, so the caller must pass
            // true again before the dialog can close. A failure is only logged.
            Field showing = Dialog.class.getDeclaredField("mShowing");
            showing.setAccessible(true);
            showing.set(dialog, close);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showKeyboard(Context ctx, View v) {
        v.requestFocus();
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context ctx, View v) {
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** Ends the list's refresh after the current layout pass. */
    public static void postRefreshComplete(final PullToRefreshBase<?> list) {
        // Queued on the view's thread, so the refresh ends after the work now in progress, such as
        // a list update.
        list.post(new Runnable() {
            @Override
            public void run() {
                list.onRefreshComplete();
            }
        });
    }

    /** Sends h a Message whose data holds "type", "state" and "content", as server replies do. */
    public static void gotoHandler(int type, int state, String content, Handler h) {
        // With no handler the reply is dropped.
        if (h == null) return;
        Bundle data = new Bundle();
        data.putInt("type", type);
        data.putInt("state", state);
        data.putString("content", content);
        Message msg = h.obtainMessage();
        msg.setData(data);
        h.sendMessage(msg);
    }

    public static void copyToClipboard(Context ctx, String text) {
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** Opens the dialer for a "tel:" link. */
    public static void gotoIntentCallPhone(Context ctx, String url) {
        ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }

    /** Opens the mail app for a "mailto:" link. */
    public static void gotoIntentCallEmail(Context ctx, String url, String subject, String text) {
        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        if (subject != null) it.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) it.putExtra(Intent.EXTRA_TEXT, text);
        ctx.startActivity(it);
    }

    // ---- links of the shop's web pages ----

    private static String addQuery(String url, String query) {
        if (url == null) return null;
        // "a?x=1" gains "&", any other link "?"; a null link stays null.
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /** A shop page opened as the logged-in user, with the same account fields as wodeActivity's links. */
    public static String getFangwenUrl(Context ctx, String url, String platformId, long thirdUserIdx, String openid,
            String fromuser, String password) {
        // The ids go Base64-encoded, openid and fromuser as they are, the password as lowercase
        // MD5.
        return addQuery(url, "customer_id=" + passport_encrypt(platformId)
                + "&user_id=" + passport_encrypt("" + thirdUserIdx)
                + "&openid=" + getStringFromObj(openid)
                + "&fromuser=" + getStringFromObj(fromuser)
                + "&password=" + MD5Util.MD5LC(getStringFromObj(password)));
    }

    /** A shop page as it is shared: it names the sharing user, without any credential. */
    public static String getFenxiangUrl(Context ctx, String url, long thirdUserIdx, String platformId) {
        return addQuery(url, "customer_id=" + passport_encrypt(platformId)
                + "&user_id=" + passport_encrypt("" + thirdUserIdx));
    }

    // ---- files ----

    /** The folder (ending in "/") for the files saved from one conversation this month. */
    public static String getMonthPath(Context ctx, long userIdx, int isGroup, long targetIdx) {
        String month = new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
        // For user 15 and group 203 this is CACHE_DIR + "/15/1_203/" + the month as yyyyMM; a new
        // month starts a new folder.
        File dir = new File(GlobalConst.CACHE_DIR + "/" + userIdx + "/" + isGroup + "_" + targetIdx + "/" + month);
        // The result of mkdirs is not checked; the path is returned even if the folder could not
        // be made.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** The folder (ending in "/") for saved videos. */
    public static String getSavePath(Context ctx) {
        File dir = new File(GlobalConst.CACHE_DIR + "/video");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    public static void copy(String src, String dst) throws IOException {
        File to = new File(dst);
        if (to.getParentFile() != null) to.getParentFile().mkdirs();
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                ImageUtil.copyStream(in, out);
            } finally {
                // Both streams close even when the copy throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void move(String src, String dst) throws IOException {
        // renameTo fails between file systems; then the file is copied and the source deleted. If
        // the copy throws, the source stays.
        if (!new File(src).renameTo(new File(dst))) {
            copy(src, dst);
            new File(src).delete();
        }
    }

    /** copy that only logs a failure. */
    public static void copyFile(String src, String dst) {
        try {
            copy(src, dst);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes the bitmap (JPEG, or PNG for a .png name) to <external storage>/<package>.temp/fileName. */
    public static File saveBitmapFile(Bitmap bitmap, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                + MyGlobal.getInstance().getPackageName() + ".temp");
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Only a lowercase ".png" selects PNG; at quality 100, JPEG is saved at its best
                // and PNG ignores the quality.
                bitmap.compress(fileName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                        100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // After a failure the file may be missing or partial, and it is still returned.
            e.printStackTrace();
        }
        return file;
    }

    public static void DeleteFile(String path) {
        if (path != null) new File(path).delete();
    }
}
