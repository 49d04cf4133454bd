package com.elvorio.wsy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.crop.ImageUtil;

/**
 * Helpers of the newer screens: direct requests to the server, views, dates and files.
 */
public final class Utils {
    /**
     * The limit is 15 s to connect and 15 s for each read, not for the whole exchange.
     */
    private static final int TIMEOUT_MS = 15000;

    private Utils() {
    }

    // ---- requests ----

    /**
     * POSTs the pairs as a UTF-8 form to url (http or https, with the platform's trust) and
     * returns the body; throws when there is no answer or the status is not 2xx. Blocking.
     */
    public static String postHttpSSL(Context ctx, String url, List<NameValuePair> pairs) throws Exception {
        // The form is name=value pairs joined by '&', with each part URL-encoded and a null value
        // sent as empty. For example, (a, null) and (b, "x y") give "a=&b=x+y".
        StringBuilder form = new StringBuilder();
        for (NameValuePair p : pairs) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is written and closed before getResponseCode, which completes the request.
            OutputStream out = con.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = con.getResponseCode();
            // Any status outside 200–299 throws before the body is read, so callers never parse an
            // error page.
            if (status < 200 || status > 299) throw new IOException("HTTP " + status + " from " + url);
            return convertStreamToString(con.getInputStream(), "UTF-8");
        } finally {
            // Releases the connection on every path, whether it returns or throws.
            con.disconnect();
        }
    }

    /**
     * For a result the caller does not handle: -102, -103 and -104 end the session as
     * MyUtil.processErrorResult does; anything else is shown as a server error.
     */
    public static void logout(Context ctx, String result) {
        // The generic toast shows only when processErrorResult did not take the result.
        if (!MyUtil.processErrorResult(ctx, result, null)) {
            Toast.makeText(ctx, R.string.result_error_server, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads to the end and always closes in. The whole body is held in memory.
     */
    public static String convertStreamToString(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageUtil.copyStream(in, bytes);
        } finally {
            in.close();
        }
        return bytes.toString(charset);
    }

    /** Downloads url to path, replacing what is there. */
    public static void downloadImage_with_Get_Force(String url, String path) throws Exception {
        // No method is set, so this is a GET. A non-2xx status throws before the file is touched.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            int status = con.getResponseCode();
            if (status < 200 || status > 299) throw new IOException("HTTP " + status + " from " + url);
            File file = new File(path);
            // Creates missing folders. If that fails, the FileOutputStream below throws
            // FileNotFoundException.
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            InputStream in = con.getInputStream();
            // Opening truncates whatever was at path, so a copy that fails midway leaves a partial
            // file.
            OutputStream out = new FileOutputStream(file);
            try {
                ImageUtil.copyStream(in, out);
            } finally {
                in.close();
                out.close();
            }
        } finally {
            con.disconnect();
        }
    }

    // ---- views and the screen ----

    public static void hideKeyboard(Context ctx, View v) {
        MyUtil.hideKeyboard(ctx, v);
    }

    public static int convertDipToPixels(Context ctx, float dip) {
        return MyUtil.convertDipToPixels(ctx, dip);
    }

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    /** N of the view's tag "prefixN", or -1. */
    public static int getVTagByPreTag(View v, String prefix) {
        return tagNumber(v.getTag(), prefix);
    }

    /** N of the view's keyed tag "prefixN", or -1. */
    public static int getVTagByPreTag(View v, int key, String prefix) {
        return tagNumber(v.getTag(key), prefix);
    }

    /** The view's tag as a number, or -1. */
    public static int getVTagInt(View v) {
        return tagNumber(v.getTag(), "");
    }

    /**
     * A non-string tag, a missing prefix or a non-number remainder all give -1. With "item_",
     * "item_12" → 12 and "item_x" → -1. A tag ending in "-1" reads the same as no number.
     */
    private static int tagNumber(Object tag, String prefix) {
        if (!(tag instanceof String) || !((String) tag).startsWith(prefix)) return -1;
        try {
            return Integer.parseInt(((String) tag).substring(prefix.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- strings and dates ----

    public static boolean isEmpty(String s) {
        return MyUtil.isEmpty(s);
    }

    public static String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The items of a comma list, blanks left out. */
    public static ArrayList<String> getStringArrayFromStr(String csv) {
        ArrayList<String> list = new ArrayList<String>();
        // null gives an empty list. " a, ,b," → [a, b].
        if (csv == null) return list;
        for (String s : csv.split(",")) {
            if (s.trim().length() > 0) list.add(s.trim());
        }
        return list;
    }

    public static String getDateYYYYMMDDFromLong(long ms) {
        // Uses the device's time zone. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
    }

    public static String getHMStringFromLong(long ms) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
    }

    public static long getCurrentDate() {
        return System.currentTimeMillis();
    }

    /** How long ago a moment was posted. */
    public static String getPengyouquanDate(Context ctx, long ms) {
        // A future ms gives negative minutes and so "刚刚". Posted at 22:00 and read at 01:00: 180
        // minutes, days 1, so yesterday's label. 90 minutes on the same day gives "1小时前".
        long minutes = (System.currentTimeMillis() - ms) / 60000;
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + "分钟前";
        long days = daysAgo(ms);
        if (days == 0) return (minutes / 60) + "小时前";
        if (days == 1) return ctx.getString(R.string.label_zuotian);
        return getDateYYYYMMDDFromLong(ms);
    }

    /** The day of a moment in the personal list: today's or yesterday's label, else the day of month. */
    public static String getPengyouquanDay(Context ctx, long ms) {
        long days = daysAgo(ms);
        if (days == 0) return ctx.getString(R.string.label_jintian);
        if (days == 1) return ctx.getString(R.string.label_zuotian);
        // Always two digits, e.g. "05".
        return new SimpleDateFormat("dd", Locale.US).format(new Date(ms));
    }

    /** The month of a moment in the personal list, e.g. "9月". */
    public static String getPengyouquanYue(Context ctx, long ms) {
        // "M" has no leading zero, so September → "9月".
        return new SimpleDateFormat("M", Locale.US).format(new Date(ms)) + "月";
    }

    /** Whole calendar days from ms until today. */
    private static long daysAgo(long ms) {
        // Midnight of ms's local day is compared with MyUtil.getTodayTimestamp(). Across a 23-hour
        // day the gap is 82,800,000 ms. Adding 43,200,000 gives 126,000,000, and dividing by
        // 86,400,000 gives 1.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(ms);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Half a day rounds over a daylight saving change.
        return (MyUtil.getTodayTimestamp() - day.getTimeInMillis() + 43200000L) / 86400000L;
    }

    /** Full years since the birthday; 0 when it is not set. */
    public static int getAgeFromMili(long birthday) {
        // 0 or negative means unset.
        if (birthday <= 0) return 0;
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        // One less until this year's birthday is reached. Born on 15 March: on 14 March, 24 years
        // on, the age is 23. On 15 March it is 24.
        if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH) || now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        // A birthday later this year or in the future would count below 0, so it is clamped to 0.
        return Math.max(age, 0);
    }

    // ---- files ----

    /** A new file path in the temp folder for a picture (type MEDIA_TYPE_IMAGE) or a video. */
    public static String getOutputMediaFile(long userIdx, int type) {
        // Names are appended straight to DIR_TEMP, so it must end with a separator.
        new File(GlobalConst.DIR_TEMP).mkdirs();
        // Second resolution: two calls in one second for the same user and type give the same
        // path.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return GlobalConst.DIR_TEMP + (type == GlobalConst.MEDIA_TYPE_IMAGE
                ? "IMG_" + userIdx + "_" + stamp + ".jpg" : "VID_" + userIdx + "_" + stamp + ".mp4");
    }

    public static void saveBitmap2File(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            // Quality 100 applies to JPEG and WEBP. PNG ignores the number.
            bitmap.compress(format, 100, out);
        } finally {
            out.close();
        }
    }
}
