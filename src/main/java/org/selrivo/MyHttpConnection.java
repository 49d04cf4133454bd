package org.selrivo;

import android.content.Context;
import android.os.Handler;

import com.elvorio.wsy.GlobalConst;
import com.elvorio.wsy.UtilsMe;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * The app's requests to its server, by request code, and the links of the server's files.
 *
 * post() sends the form (UTF-8) to GlobalConst.SERVER_API + the code's API name and hands the
 * reply to the handler as a Message whose data holds "type" (the code; 302 answers as 41),
 * "state" (0 a body came back with HTTP 2xx, 1 no answer, an error status or an unknown code) and
 * "content" (the body, "" on failure). Codes 302 and 58 with null params upload the file param1.
 */
public class MyHttpConnection {
    /** The request codes and their API names: new requests are added here. */
    private static final Map<Integer, String> API = new HashMap<Integer, String>();

    static {
        // Some API names serve two codes (30 and 31, 51 and 52, 10 and 61); callers tell them
        // apart only by the code that comes back as "type".
        API.put(1, "login");
        API.put(2, "getSmsCode");
        API.put(3, "register");
        API.put(4, "resetPassword");
        API.put(5, "setPassword");
        API.put(8, "sendGroupChat");
        API.put(9, "sendFriendChat");
        API.put(10, "setBlockFriend");
        API.put(12, "getFriendChatList");
        API.put(13, "getGroupChatList");
        API.put(14, "uploadMsgFile");
        API.put(18, "getGroupInfo");
        API.put(19, "setFriendChatNoAll");
        API.put(20, "getFriendInfo");
        API.put(21, "setFriendRemark");
        API.put(22, "deleteFriendChat");
        API.put(23, "deleteGroupChat");
        API.put(24, "setGroupChatNoAll");
        API.put(25, "setGroupRemark");
        API.put(26, "getFriendList");
        API.put(27, "getGroupContactList");
        API.put(29, "getGroupMember");
        API.put(30, "addDelGroupUser");
        API.put(31, "addDelGroupUser");
        API.put(32, "deleteGroupContact");
        API.put(40, "setUserInfo");
        API.put(42, "getAddressList");
        API.put(43, "addAddress");
        API.put(44, "editAddress");
        API.put(45, "setDefaultAddress");
        API.put(46, "deleteAddress");
        API.put(47, "getVersionInfo");
        API.put(48, "changePhone");
        API.put(49, "getHelpList");
        API.put(51, "logout");
        API.put(52, "logout");
        API.put(57, "setPhoneHidden");
        API.put(58, "uploadGroupIcon");
        API.put(59, "outGroup");
        API.put(60, "dissolveGroup");
        API.put(61, "setBlockFriend");
        API.put(62, "startFriendChat");
        API.put(64, "setRemindMaterialMessage");
        API.put(65, "changePassword");
        API.put(66, "checkSmsCode");
        API.put(67, "smsLogin");
        API.put(68, "getAboutUsList");
        API.put(301, "getConstantList");
        API.put(302, "uploadUserImage");
        API.put(305, "getMaterialList");
    }

    /**
     * One client for every instance, so concurrent requests share its pool and settings.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /** The file to upload and the group it is for, used when post() gets no params. */
    public String param1;
    public String param2;

    public MyHttpConnection() {
    }

    public void post(Context ctx, int code, RequestParams params, final Handler h) {
        // Avatar uploads answer as type 41, so handlers must look for 41, never 302.
        final int type = code == 302 ? 41 : code;
        String name = API.get(code);
        // Only when the caller gives no params: a caller's own params for 302 or 58 go out
        // unchanged.
        if (name != null && params == null && (code == 302 || code == 58)) {
            params = uploadParams(ctx, code);
            // A missing or unreadable file is handled like an unknown code: no request is sent.
            if (params == null) name = null;
        }
        if (name == null) {
            // Failure is reported through the handler like a failed request, so callers need only
            // one path.
            MyUtil.gotoHandler(type, 1, "", h);
            return;
        }
        client.post(GlobalConst.SERVER_API + name, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                String content = "";
                try {
                    // A missing body still counts as success (state 0) with content "".
                    if (body != null) content = new String(body, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                MyUtil.gotoHandler(type, 0, content, h);
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                // Any error status or network failure ends here; the body is dropped, so the
                // handler never sees the server's error text.
                MyUtil.gotoHandler(type, 1, "", h);
            }
        });
    }

    /** The user's avatar (302) or a group's icon (58, group param2): the file param1, multipart. */
    private RequestParams uploadParams(Context ctx, int code) {
        if (param1 == null) return null;
        RequestParams params = new RequestParams();
        params.put("userToken", ((MyGlobal) ctx.getApplicationContext()).user.getUserToken());
        // "" when the push client id was never saved.
        params.put("installId", MyUtil.readSecurePrefer(ctx, "wsy_getui_cid"));
        if (code == 302) {
            params.put("type", "0");
        } else {
            params.put("groupIdx", param2);
        }
        try {
            params.put("file", new File(param1));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return params;
    }

    // ---- links of the server's files ----

    /** A path under the server's resources, unless it is a full link already. */
    private static String abs(String path) {
        if (path == null) return "";
        // Tested with contains, not startsWith, so any path holding a link anywhere is returned
        // unchanged.
        if (path.contains("http://") || path.contains("https://")) return path;
        return GlobalConst.SERVER_RESOURCE + path;
    }

    private static String ts(boolean refresh) {
        // The value changes once a day, so a cached avatar is fetched again on the first request
        // of each day.
        return refresh ? "?ts=" + MyUtil.getTodayTimestamp() : "";
    }

    private static String picture(long idx, int isGroup, String userFile) {
        // Group avatars are always a png under group0; for users the file name comes from the
        // caller. For user 7, "photo.png" gives SERVER_RESOURCE + "uploads/user/7/photo.png".
        return GlobalConst.SERVER_RESOURCE + (isGroup == 1 ? "uploads/group0/group" + idx + ".png"
                : "uploads/user/" + idx + "/" + userFile);
    }

    /** A user's (isGroup 0) or group's avatar, cropped to w x h unless one of them is 0. */
    public static String getPortraitURL(long idx, int isGroup, boolean refresh, int w, int h) {
        return UtilsMe.getImgCrop(picture(idx, isGroup, "photo.png") + ts(refresh), w, h);
    }

    /** The avatar at full size (w and h are not used). */
    public static String getLargePortraitURL(long idx, int isGroup, boolean refresh, int w, int h) {
        return picture(idx, isGroup, "photo_raw.png") + ts(refresh);
    }

    public static String getPhotoURL(String content, int w, int h) {
        return UtilsMe.getImgCrop(abs(content), w, h);
    }

    public static String getMediaURL(String content) {
        return abs(content);
    }

    /** The still the server keeps next to an uploaded video. */
    public static String getVideoThumbnailURL(String content, int w, int h) {
        return UtilsMe.getImgCrop(abs(content + ".thumb.jpg"), w, h);
    }

    public static String getImageURL(String path) {
        return abs(path);
    }

    /** The uncropped image behind a getCropImage link; other links stay as they are. */
    public static String getRawImagePath(String url) {
        String marker = "clientAPI/getCropImage?url=";
        int start = url.indexOf(marker);
        // The last "&w=" ends the inner link. For "...clientAPI/getCropImage?url=X&w=100&h=80" the
        // result is X; with no "&w=" (end -1) the link comes back as it is.
        int end = url.lastIndexOf("&w=");
        if (start < 0 || end < start) return url;
        return url.substring(start + marker.length(), end);
    }

    /** kind 1: an API path; otherwise a resource path. */
    public static String getAbsoluteUrl(int kind, String name) {
        return (kind == 1 ? GlobalConst.SERVER_API : GlobalConst.SERVER_RESOURCE) + name;
    }
}
