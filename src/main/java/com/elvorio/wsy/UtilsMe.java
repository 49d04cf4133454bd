/*
 * Builds server URLs for images and API endpoints, and stores small pieces of app state in one
 * private SharedPreferences file named "preference_wsy". Each preference helper opens that file
 * from the given Context and writes with commit(), so any later getter using the same key sees the
 * value; nothing is cached in fields. URL helpers add "resources/" to the server root for static
 * files or "clientAPI/" for endpoints, and several take a refresh flag that adds a ts query value.
 * initStorage creates the temp folder that getGonggaoFilePath builds its paths in.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.selrivo.MyUtil;

public class UtilsMe {
    /**
     * Every URL built here starts from this root, and its trailing slash lets the paths be added
     * directly. getQrcodeUrl puts it inside a format pattern, so it must not contain a '%'
     * character.
     */
    public static final String URL_SERVER_ROOT = "http://app.example:80/YAChatManage/";

// 初始化所需要的文件夹
    public static void initStorage() {
        // mkdir creates only the last folder in the path and its boolean result is ignored, so the
        // parent of each folder must already exist.
        File _file_cache = new File(GlobalConst.CACHE_DIR);
        if (!_file_cache.exists()) _file_cache.mkdir();

        File _file_temp = new File(GlobalConst.DIR_TEMP);
        if (!_file_temp.exists()) _file_temp.mkdir();
    }

    public static void setScreenW(Context ctx, int nW) {
        // The commit() result is ignored, and the same pattern is used by every setter below;
        // commit writes synchronously before returning.
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putInt("my_screen_w_", nW);
        editor.commit();
    }
    public static int getScreenW(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Returns 0 until setScreenW has stored a width, so callers must treat 0 as unknown.
        return  _pref.getInt("my_screen_w_", 0);
    }

    public static void setScreenH(Context ctx, int nH) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putInt("my_screen_h_", nH);
        editor.commit();
    }

    public static int getScreenH(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Returns 0 until setScreenH has stored a height.
        return  _pref.getInt("my_screen_h_", 0);
    }
    public static String getSex(Context ctx, int nType){
        // Type 0 and type 1 map to two resource labels, and any other value gives an empty string
        // rather than a fallback label.
        return nType == 0 ? ctx.getResources().getString(R.string.label_nv)
                : nType == 1 ? ctx.getResources().getString(R.string.label_nan)
                : "";
    }
    // getMarryState:marryStatus// 0:保密，1：单身，2：已婚
    public static String getMarryState(Context ctx, int nType){
        // Any value outside 0 to 2, for example -1 or 7, falls back to the same label as 0.
        return nType == 0 ? ctx.getResources().getString(R.string.label_baomi)
                : nType == 1 ? ctx.getResources().getString(R.string.label_danshen)
                : nType == 2 ? ctx.getResources().getString(R.string.label_yihun)
                : ctx.getResources().getString(R.string.label_baomi);
    }

    /**
     * Keeps a JSON array of user ids under one preference key. bAdd true adds the id if it is
     * absent, and false removes its first occurrence.
     */
    public static void setMiantimoshiYonghu(Context ctx, long m_lIdx, boolean bAdd){
        try{
            SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
            // A missing key reads as "[]", so the first add starts from an empty list.
            String strJsonUserList = _pref.getString("_miantiimoshi_user_list", "[]");
            // If the stored text is not a JSON array, the cast or the parse throws, the catch
            // below swallows it, and the stored value is left unchanged.
            JSONArray jArrUser = (JSONArray) JSONArray.parse(strJsonUserList);

            if( bAdd){// add user
                for( int i = 0; i < jArrUser.size(); i++){
                    // Returning here skips the write, so adding an existing id changes nothing.
                    // With [5,9] stored, adding 9 returns early, while adding 3 stores [5,9,3].
                    if( m_lIdx == jArrUser.getLongValue(i))return; // already existed
                }
                jArrUser.add(m_lIdx); // add to list
            }else{ // delete user from list
                for( int i = 0; i < jArrUser.size(); i++){
                    if( m_lIdx == jArrUser.getLongValue(i)){
                        // Only the first match is removed before the loop breaks. Removing 5 from
                        // [5,9] stores [9], and removing an absent id writes the list back
                        // unchanged.
                        jArrUser.remove(i);
                        break;
                    }
                }
            }

            SharedPreferences.Editor editor = _pref.edit();
            editor.putString("_miantiimoshi_user_list", jArrUser.toJSONString());
            editor.commit();
        }
        catch ( Exception e){
            e.printStackTrace();
        }
        return;
    }
    /**
     * Tells whether setMiantimoshiYonghu has added this id, by scanning the same stored array; it
     * returns false when the key is missing or the stored text cannot be parsed.
     */
    public static boolean isSetMiantiFalseByUserIdx(Context ctx, long m_lIdx ){
        boolean bSet = false;
        try{
            SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
            String strJsonUserList = _pref.getString("_miantiimoshi_user_list", "[]");
            JSONArray jArrUser = (JSONArray) JSONArray.parse(strJsonUserList);

            for (int i = 0; i < jArrUser.size(); i++) {
                if (m_lIdx == jArrUser.getLongValue(i)) {
                    bSet = true;
                    break;
                }
            }
            return bSet;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bSet;
    }
    public static String getImgUrl(String strFile){
        String strImgUrl = "";
        // The check looks for the scheme anywhere in the string rather than only at the start. A
        // null argument throws NullPointerException.
        if( strFile.indexOf("http://") < 0 && strFile.indexOf("https://") < 0){// relative url
            // A relative name such as "a/b.png" becomes the root followed by "resources/a/b.png".
            strImgUrl = String.format("%s%s", URL_SERVER_ROOT + "resources/", strFile);
            return strImgUrl;
        }
        return strFile;
    }

    public static String getImgCrop(String strImgUrl, int nW, int nH){
        String strUrl = strImgUrl;
        // A zero in either size returns the URL unchanged instead of asking the server for a crop.
        if( nW == 0 || nH == 0) return strImgUrl;
        // The source URL is inserted as given into the url parameter. The 750 by 410 call from
        // getUserBannerCrop puts w=750&h=410 at the end.
        strImgUrl = String.format("%sclientAPI/getCropImage?url=%s&w=%d&h=%d",URL_SERVER_ROOT,  strUrl, nW, nH);
        return strImgUrl;
    }
    /**
     * Produces only square crops, and only for the sizes listed. nType 150 gives w=150&h=150,
     * while a value such as 120 returns the input unchanged.
     */
    public static String getImgCrop(String strImgUrl, int nType){
        String strUrl = strImgUrl;
        if( nType == 100)
            strImgUrl = String.format("%sclientAPI/getCropImage?url=%s&w=%d&h=%d", URL_SERVER_ROOT, strUrl, 100, 100);
        else if( nType == 150)
            strImgUrl = String.format("%sclientAPI/getCropImage?url=%s&w=%d&h=%d", URL_SERVER_ROOT, strUrl, 150, 150);
        else if( nType == 200)
            strImgUrl = String.format("%sclientAPI/getCropImage?url=%s&w=%d&h=%d", URL_SERVER_ROOT, strUrl, 200, 200);
        else if( nType == 50)
            strImgUrl = String.format("%sclientAPI/getCropImage?url=%s&w=%d&h=%d", URL_SERVER_ROOT, strUrl, 50, 50);
        else if( nType == 80)
            strImgUrl = String.format("%sclientAPI/getCropImage?url=%s&w=%d&h=%d", URL_SERVER_ROOT, strUrl, 80, 80);
        return strImgUrl;
    }
    public static boolean isLogin(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install reads as logged out until setIsLogin(true) is
        // called.
        return  _pref.getBoolean("user_is_login", false);
    }
    public static void setIsLogin(Context ctx, boolean bFlag) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putBoolean("user_is_login", bFlag);
        editor.commit();
    }
    public static int getPinTaiMsgCount(Context ctx, long userId){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // The user id is appended to the key, so each user has a separate counter. User 7 reads
        // "pingtai_msg_count7", which defaults to 0.
        return  _pref.getInt("pingtai_msg_count" + userId, 0);
    }
    public static void setPinTaiMsgCount(Context ctx, long userId, int count) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putInt("pingtai_msg_count" + userId, count);
        editor.commit();
    }
    public static String getPinTaiMsgContent(Context ctx, long userId){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Uses the same per-user key suffix as the count and defaults to an empty string.
        return  _pref.getString("pingtai_msg_content" + userId, "");
    }
    public static void setPinTaiMsgContent(Context ctx, long userId, String content) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putString("pingtai_msg_content" + userId, content);
        editor.commit();
    }
    /**
     * With bRefresh false, user 12 maps to the root plus "resources/uploads/user/12/photo.png".
     * With bRefresh true, the same path also gets "?ts=" and the value from
     * MyUtil.getTodayTimestamp.
     */
    public static String getUserImg(long lUserIdx, boolean bRefresh){
        String strImgUrl = "";
        if( bRefresh == false)
            strImgUrl = String.format("%suploads/user/%s/photo.png", URL_SERVER_ROOT+"resources/", lUserIdx+"");
        else{
            long ts = MyUtil.getTodayTimestamp();
            strImgUrl = String.format("%suploads/user/%s/photo.png?ts=%s", URL_SERVER_ROOT+"resources/", lUserIdx+"",ts+"");
        }

        return strImgUrl;
    }
    /**
     * Follows the same pattern as getUserImg, but uses the manager folder and portrait.jpg.
     */
    public static String getAdminImg(long lAdminIdx, boolean bRefresh){
        String strImgUrl = "";
        if( bRefresh == false)
            strImgUrl = String.format("%suploads/manager/%s/portrait.jpg", URL_SERVER_ROOT+"resources/", lAdminIdx+"");
        else{
            long ts = MyUtil.getTodayTimestamp();
            strImgUrl = String.format("%suploads/manager/%s/portrait.jpg?ts=%s", URL_SERVER_ROOT+"resources/", lAdminIdx+"",ts+"");
        }

        return strImgUrl;
    }

    /**
     * Same as getUserImg, but with photo_raw.png in the same user folder.
     */
    public static String getUserImgRaw(long lUserIdx, boolean bRefresh){
        String strImgUrl = "";
        if( bRefresh == false)
            strImgUrl = String.format("%suploads/user/%s/photo_raw.png", URL_SERVER_ROOT+"resources/", lUserIdx+"");
        else{
            long ts = MyUtil.getTodayTimestamp();
            strImgUrl = String.format("%suploads/user/%s/photo_raw.png?ts=%s", URL_SERVER_ROOT+"resources/", lUserIdx+"",ts+"");
        }

        return strImgUrl;
    }

    /**
     * An absolute URL is returned as given. A relative name is placed in the user's portrait
     * folder, so user 12 with "b.jpg" gives "resources/uploads/user/12/portrait/b.jpg" after the
     * root.
     */
    public static String getUserBannerURL(long lUserIdx, String strFilename){
        String strImgUrl = strFilename;
        if( strImgUrl.indexOf("http://") < 0 && strImgUrl.indexOf("https://") < 0 ){
            strImgUrl = String.format("%suploads/user/%s/portrait/%s", URL_SERVER_ROOT+"resources/", lUserIdx+"", strFilename);
        }
        return  strImgUrl;
    }
    public static String getUserBannerCrop(long lUserIdx, String strFilename){
       // The banner URL is resolved first, then wrapped in a fixed 750 by 410 crop request through
       // the two-size getImgCrop.
       return getImgCrop(UtilsMe.getUserBannerURL(lUserIdx, strFilename), 750, 410);
    }

    /**
     * Same refresh pattern as getUserImg, pointing at photo_action.png.
     */
    public static String getUserPengyouquanBannerUrl(long lUserIdx, boolean bRefresh){
        String strImgUrl = "";
        if( bRefresh == false)
            strImgUrl = String.format("%suploads/user/%s/photo_action.png", URL_SERVER_ROOT+"resources/", lUserIdx+"");
        else{
            long ts = MyUtil.getTodayTimestamp();
            strImgUrl = String.format("%suploads/user/%s/photo_action.png?ts=%s",URL_SERVER_ROOT+"resources/", lUserIdx+"",ts+"");
        }
        return  strImgUrl;
    }

    /**
     * nType chooses the folder and the id names the file. nType 2 with group 30 gives
     * "uploads/group2/group30.png", with "?ts=" added on refresh.
     */
    public static String getGroupImg(long lGroupIdx, int nType, boolean bRefresh){
        String strImgUrl = "";
        if( bRefresh == false)
            strImgUrl = String.format("%suploads/group%d/group%s.png", URL_SERVER_ROOT+"resources/", nType, lGroupIdx+"");
        else{
            long ts = MyUtil.getTodayTimestamp();
            strImgUrl = String.format("%suploads/group%d/group%s.png?ts=%s", URL_SERVER_ROOT+"resources/",nType, lGroupIdx+"",ts+"");
        }

        return  strImgUrl;
    }
    public static String getQrcodeUrl(int nKind, long lIdx){
        // The platformId value is fixed in the code, kind is formatted as an integer, and the id
        // is passed as text.
        return String.format(URL_SERVER_ROOT + "clientAPI/checkQRCodeUrl?platformId=%s&kind=%d&idx=%s",
                "42", nKind, lIdx+"");
    }
    public static void setPingtaiAdminIdx(Context ctx, long lIdx) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putLong("pingtai_admin_idx", lIdx);
        editor.commit();
    }
    public static long getPingtaiAdminIdx(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Returns 0 when no id has been stored. The old-id getter below uses the same default
        // under a separate key.
        return  _pref.getLong("pingtai_admin_idx", 0);
    }
    public static void setPingtaiOldAdminIdx(Context ctx, long lIdx) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putLong("pingtai_old_admin_idx", lIdx);
        editor.commit();
    }
    public static long getPingtaiOldAdminIdx(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        return  _pref.getLong("pingtai_old_admin_idx", 0);
    }
    public static void setTabInfoJObj(Context ctx, String strInfo) {
        // A null argument is ignored, so the previously stored tab info stays in place.
        if( strInfo != null ) {
            SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = _pref.edit();
            editor.putString("tab_info_jsonobj_info", strInfo);
            editor.commit();
        }
    }
    public static String getTabInfoJObj(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Defaults to "{}" so callers parsing the result as a JSON object get an empty object.
        return  _pref.getString("tab_info_jsonobj_info", "{}");
    }
    public static void setGonggaoInfoJArr(Context ctx, String strInfo) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putString("gonggao_info_json_info", strInfo);
        editor.commit();
    }
    public static String getGonggaoInfoJArr(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Defaults to "{}", which getGonggaoImgUrl treats as meaning nothing is stored.
        return  _pref.getString("gonggao_info_json_info", "{}");
    }
    /**
     * Reads the stored info, parses it as a JSON object and resolves its filePath through
     * getImgUrl. It returns an empty string when nothing is stored.
     */
    public static String getGonggaoImgUrl(Context ctx){
        String strImgUrl = "";
        String strJsonInfo = "";
        try{
            strJsonInfo = getGonggaoInfoJArr(ctx);
            if( strJsonInfo.equals("") || strJsonInfo.equals("{}"))
                return "";
            // A parse failure, or a missing filePath whose null makes getImgUrl throw, ends in the
            // silent catch and returns the empty string.
            JSONObject jObjBlock = JSONObject.parseObject(strJsonInfo);
            strImgUrl = UtilsMe.getImgUrl(jObjBlock.getString("filePath"));
            return strImgUrl;
        }catch (Exception e){
        }
        return strImgUrl;
    }
    /**
     * The name is joined to DIR_TEMP without a separator, so DIR_TEMP must end with one. The
     * loading flag chooses between two fixed file names in that folder.
     */
    public static String getGonggaoFilePath(boolean bLoading){ // 是否为加载图片
        if( bLoading)
            return String.format("%s%s", GlobalConst.DIR_TEMP, "gonggao_loading.jpg");
        return String.format("%s%s", GlobalConst.DIR_TEMP, "gonggao.jpg");
    }
    public static void setBlockMenu(Context ctx, String strInfo) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putString("block_menu_info_json_info", strInfo);
        editor.commit();
    }
    public static String getBlockMenu(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Defaults to "{}" when no block menu has been stored.
        return  _pref.getString("block_menu_info_json_info", "{}");
    }
    public static void setAppData(Context ctx, String strInfo) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putString("appdata_json_info", strInfo);
        editor.commit();
    }
    public static String getAppData(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Defaults to an empty string, unlike the "{}" default of the block menu and tab info.
        return  _pref.getString("appdata_json_info", "");
    }
    // url 过滤
    public static boolean isBlockUrl(Context ctx){
        try{
            String strBlockMenu = getBlockMenu(ctx);
            // The stored block menu is split on ';' and each piece is trimmed. Any exception is
            // printed and the method returns false.
            String[] lstBlockMenu = strBlockMenu.split(";");
            for( int i = 0; i < lstBlockMenu.length; i++){
                if( strBlockMenu.contains(lstBlockMenu[i].trim())){
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    public static void setXinpengyouBadge(Context ctx, int nCnt) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putInt("xinpengyou_badge_cnt", nCnt);
        editor.commit();
    }
    public static int getXinpengyouBadge(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Each badge counter has its own key and reads as 0 until set. The two counters below
        // follow the same pattern.
        return  _pref.getInt("xinpengyou_badge_cnt", 0);
    }

    public static void setPengyouquanBadge(Context ctx, int nCnt) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putInt("pengyouquan_badge_cnt", nCnt);
        editor.commit();
    }
    public static int getPengyouquanBadge(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        return  _pref.getInt("pengyouquan_badge_cnt", 0);
    }

    public static void setFaxianBadge(Context ctx, int nCnt) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putInt("faxian_badge_cnt", nCnt);
        editor.commit();
    }
    public static int getFaxianBadge(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        return  _pref.getInt("faxian_badge_cnt", 0);
    }
    // 显示 语言类型
    public static void setLanguage(Context ctx, String strInfo) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putString("_app_language", strInfo);
        editor.commit();
    }
    public static String getLanguage(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Defaults to "zh" when no language has been stored.
        return  _pref.getString("_app_language", "zh");
    }

    public static void setSouyePageUrl(Context ctx, String strInfo) {
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putString("souye_page_url", strInfo);
        editor.commit();
    }
    public static String getSouyePageUrl(Context ctx){
        SharedPreferences _pref = ctx.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);
        // Returns an empty string until setSouyePageUrl has stored a value.
        return  _pref.getString("souye_page_url", "");
    }
}
