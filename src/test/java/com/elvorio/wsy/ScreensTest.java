/*
 * Opens every activity that the app's manifest declares, each with the extras its callers send,
 * and collects every failure into one assertion message instead of stopping at the first. Two
 * users are made and the first is logged in; sample chat, push and moment items, a small PNG in
 * the cache directory and a page URL are then built so the intents can carry them. The intents are
 * keyed by class name, and any declared activity without one is reported. Each intent is then
 * driven through setup, a settle of its server calls and the pause, stop and destroy teardown.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcelable;

import backend.Store;

import com.elvorio.wsy.faxian.SpListActivity;
import com.elvorio.wsy.haoyou.*;
import com.elvorio.wsy.input.InputTextActivity;
import com.elvorio.wsy.items.ActionItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.items.PengyouqunInfo;
import com.elvorio.wsy.pengyouqun.*;
import com.elvorio.wsy.qun.*;
import com.elvorio.wsy.wode.*;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.selrivo.MyHttpConnection;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.crop.CropImage;
import org.selrivo.qrcode.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Every activity of the manifest opens with the extras its callers send (a logged-in user). */
public class ScreensTest extends AppTestBase {

    /**
     * me is the account every screen is opened for, and b is the other side of the chat, friend
     * and profile screens.
     */
    @Test
    public void everyScreenOpens() throws Exception {
        Store.User me = user("13800000001", "张三");
        Store.User b = user("13800000002", "李四");
        // Logs me in before any screen is built, since the screens are opened as a logged-in user
        // would reach them.
        startLoggedIn(me);
        // These are long literals, so it puts them in as long extras, while bare numbers such as 1
        // or 0 below go in as int extras.
        long group = 1, action = 1;
        // chat is a conversation of me with b, sent as sel_item to the chatting, log, search,
        // setting, file and friend screens.
        NewsItem chat = new NewsItem();
        chat.userIdx = me.idx;
        chat.targetIdx = b.idx;
        chat.name = b.name;
        chat.chatType = 1;
        // push sets only a target and a push type; it is the item notifyActionActivity gets under
        // the key item.
        NewsItem push = new NewsItem();
        push.targetIdx = b.idx;
        push.pushType = 110;
        // moment is owned by me and carries the same action id that PengyouquanImageActivity also
        // gets as IT_KEY_IDX.
        PengyouqunInfo moment = new PengyouqunInfo();
        moment.actionIdx = action;
        moment.userIdx = me.idx;
        // Copied into a real ArrayList because it stores lists only for java.util.ArrayList; the
        // Arrays.asList view is a different class and would fall through to the Serializable
        // branch. Its first element is not a String, so it goes in as a parcelable list.
        ArrayList<ActionItem> sheet = new ArrayList<>(Arrays.asList(new ActionItem(0, "拍照", 2), new ActionItem(1, "取消", 0)));
        // A one-element list of Strings, so it stores it with putStringArrayListExtra for the
        // image viewer.
        ArrayList<String> images = new ArrayList<>(Arrays.asList(MyHttpConnection.getLargePortraitURL(b.idx, 0, true, 0, 0)));
        // A real 64 by 64 PNG is written to the cache directory so the crop screen finds an image
        // file at its image-path extra.
        File picture = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality of 100 has no effect on the bytes written.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // One page URL serves the share sheet, the QR share screen and both web view screens.
        String page = "http://app.example:80/YAChatManage/resources/app_agreement.html";

        // One intent per screen, with keys and values passed to it in alternating pairs; the
        // runtime type of each value chooses the putExtra overload.
        Intent[] screens = {
                it(AboutUsActivity.class),
                it(ActionSheet2Activity.class, "actionList", sheet),
                it(ActionSheetActivity.class, "actionList", sheet),
                it(ActionSheetShare2Activity.class, "IT_KEY_FROME_TYPE", ActionSheetShare2Activity.FROM_TYPE_QRCORD, "Id", "1", "BackgroundPath", "", "ShareLinkPath", page),
                it(ActionSheetShareActivity.class, "IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_QRCORD),
                it(ChangeLoginPassActivity.class),
                it(ChangeNewPhoneConfirmedActivity.class),
                it(ChangephoneConfirmActivity.class),
                it(ForgetPasswordActivity.class),
                it(GonggaoActivity.class),
                it(ImageViewActivity.class, "call_type", 1, "image_list", images, "current", 0),
                it(LoginWithMessageActivity.class),
                it(MainActivity.class),
                it(MsgLgoinActivity.class),
                it(PasswordLoginActivity.class, "call_type", 1),
                it(ShareQRCodeActivity.class, "share_url", page, "background_url", ""),
                it(TongxunluListActivity.class),
                it(WebviewTabPageActivity.class, "IT_KEY_2", page, "ifOther", true),
                it(accountActivity.class),
                it(accountEditActivity.class),
                it(addDeliveryAddressActivity.class),
                it(chattingActivity.class, "sel_item", chat),
                it(chattingLogActivity.class, "sel_item", chat),
                it(chattingSearchActivity.class, "sel_item", chat),
                it(chattingSettingActivity.class, "sel_item", chat),
                it(checkPhoneActivity.class),
                it(deliveryAddressActivity.class),
                it(SpListActivity.class),
                it(findPassActivity.class, "pwd", 2),
                it(friendDetailActivity.class, "friendIdx", b.idx, "sel_item", chat),
                it(groupListActivity.class),
                it(groupMemberActivity.class, "groupIdx", group, "makerIdx", me.idx),
                it(HaoyouChazhaoActivity.class),
                it(HaoyouMainActivity.class),
                it(HaoyouSearchActivity.class, "IT_KEY_ARRAY", new ArrayList<Parcelable>()),
                it(HaoyouSearchNewActivity.class),
                it(HaoyouShenqingListActivity.class),
                it(HaoyouTianjiaActivity.class, "IT_KEY_IDX", b.idx),
                it(TuanduiYonghuZhiliaoActivity.class, "IT_KEY_IDX", b.idx),
                it(YonghuZhiliaoActivity.class, "IT_KEY_IDX", b.idx),
                it(YonghuZhiliaoGengduoActivity.class, "IT_KEY_IDX", b.idx, "IT_KEY_1", "{\"isMsgFriend\":1,\"sendSay\":\"\",\"comefrom\":\"\"}"),
                it(helpActivity.class),
                it(InputTextActivity.class, "IT_KEY_PAGE_TYPE", 0, "IT_KEY_1", "备注", "IT_KEY_2", "备注", "IT_KEY_3", ""),
                it(loginActivity.class),
                it(messageSettingActivity.class),
                it(modifyInfoActivity.class),
                it(modifyPhoneActivity.class),
                it(myQRActivity.class),
                it(notifyActionActivity.class, "item", push),
                it(PengyouquanFabuActivity.class, "IT_KEY_FROME_TYPE", 1),
                it(PengyouquanGerenActivity.class, "IT_KEY_IDX", me.idx, "IT_KEY_1", me.name, "IT_KEY_2", ""),
                it(PengyouquanImageActivity.class, "IT_KEY_ITEM", moment, "IT_KEY_IDX", action),
                it(PengyouquanMainActivity.class),
                it(PengyouquanNewsListActivity.class),
                it(PengyouquanXiangqingActivity.class, "IT_KEY_IDX", action),
                it(phoneActivity.class),
                it(CreateGroupActivity.class, "IT_KEY_FROME_TYPE", 1),
                it(LiaotianshiMainActivity.class),
                it(QunMemberActivity.class, "IT_KEY_FROME_TYPE", 1, "IT_KEY_IDX", group, "IT_KEY_1", me.idx),
                it(QunQrActivity.class, "IT_KEY_FROME_TYPE", 1, "IT_KEY_IDX", group, "IT_KEY_NAME", "群"),
                it(QunZhiliaoActivity.class, "IT_KEY_FROME_TYPE", 1, "IT_KEY_IDX", group, "IT_KEY_PAGE_TYPE", false),
                it(QunZhiliaoGengduoActivity.class, "IT_KEY_FROME_TYPE", 1, "IT_KEY_IDX", group, "IT_KEY_1", me.idx),
                it(SelectMemberActivity.class, "IT_KEY_FROME_TYPE", 1, "IT_KEY_TYPE", SelectMemberActivity.TYPE_SELECT_ONE),
                it(TuanduiMainActivity.class),
                it(TuanduiQunListActivity.class),
                it(recentFileActivity.class, "sel_item", chat),
                it(registerActivity1.class),
                it(registerActivity2.class, "phone", "13800000003", "smsId", "1"),
                it(remarkInfoActivity.class, "targetIdx", b.idx, "isGroup", 0, "title", "", "content", ""),
                it(reportActivity.class, "IT_KEY_IDX", b.idx),
                it(selectMemberActivity.class, "call_type", selectMemberActivity.TYPE_ADD_GROUP_MEMBER, "arrayAlreadyMember", new ArrayList<Parcelable>()),
                it(sendFeedbackActivity.class),
                it(setPassActivity.class),
                it(settingActivity.class),
                it(shipinActivity.class, "url", MyHttpConnection.getMediaURL("video.mp4")),
                it(splashActivity.class),
                it(tongxunluActivity.class),
                it(videoCaptureActivity.class, "save_path", new File(app.getCacheDir(), "video.mp4").getPath()),
                it(webviewActivity.class, "page_url", page),
                it(EditLocationActivity.class, "nowLocation", ""),
                it(MyAlbumActivity.class, "isFromYonghuZhiliao", false, "userImages", "", "IT_KEY_IDX", me.idx),
                it(WodeAboutUsActivity.class),
                it(WodeAddFriendSettingActivity.class),
                it(WodeAlarmSettingActivity.class),
                it(WodeBlackFriendActivity.class, "IT_KEY_FROME_TYPE", 0),
                it(WodeEditTextActivity.class, "edit_type", 301, "edit_cont", me.name),
                it(WodeInfoActivity.class),
                it(WodeInfoEditActivity.class),
                it(WodeMainActivity.class),
                it(WodeQrActivity.class),
                it(WodeSelIndustryActivity.class, WodeSelIndustryActivity.SEL_TYPE, WodeSelIndustryActivity.SEL_INDUSTRY, WodeSelIndustryActivity.CUR_IDX, ""),
                it(WodeSelOccupationActivity.class, WodeSelOccupationActivity.SEL_TYPE, WodeSelOccupationActivity.SEL_INDUSTRY, WodeSelOccupationActivity.CUR_IDX, ""),
                it(WodeSettingActivity.class),
                it(wodeActivity.class),
                it(xiaoxiActivity.class),
                it(MultiImageSelectorActivity.class, MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true, MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9,
                        MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI),
                it(LocationActivity.class, "call_type", 3),
                it(CropImage.class, "image-path", picture.getPath(), "dest-path", new File(app.getCacheDir(), "crop.png").getPath(), "scale", true, "aspectX", 1, "aspectY", 1),
                it(CaptureActivity.class),
        };

        // LinkedHashMap keeps the array's order for the run and the report; a second intent for
        // the same class would replace the first, so each class is opened once.
        Map<String, Intent> byClass = new LinkedHashMap<>();
        // Intent(context, class) always sets a component, so getComponent is not null here.
        for (Intent i : screens) byClass.put(i.getComponent().getClassName(), i);
        // Missing intents and failing screens both go into this one builder, so a single run
        // reports every problem.
        StringBuilder failed = new StringBuilder();
        // GET_ACTIVITIES fills the activities array from the manifest, and each name is the full
        // class name, the same form byClass is keyed by.
        for (ActivityInfo a : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (!byClass.containsKey(a.name)) failed.append("\nno intent for ").append(a.name);
        }
        for (Intent i : byClass.values()) {
            try {
                // Class.forName loads the class from the intent's component, and the unchecked
                // cast fits it to buildActivity. setup runs create, start, postCreate, resume and
                // visible in order.
                @SuppressWarnings("unchecked")
                ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup();
                // Gives the calls the screen made while starting time to answer before it is torn
                // down.
                settle();
                // Tearing down in lifecycle order also runs onPause, onStop and onDestroy, so a
                // failure in any of them is caught and charged to this screen.
                c.pause().stop().destroy();
                // Runs what the teardown posted to the main looper now, so a crash there is not
                // blamed on the next screen.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable t) {
                // Throwable is caught rather than Exception, so errors such as a failed class load
                // are reported too and the loop moves on to the next screen.
                failed.append("\n").append(i.getComponent().getShortClassName()).append(": ").append(t);
                // Only the first frame from the app's own packages is added, which points at the
                // failing app line; when no frame matches, just the throwable's text is shown.
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().startsWith("com.elvorio") || e.getClassName().startsWith("org.selrivo")) {
                        failed.append(" at ").append(e);
                        break;
                    }
                }
            }
        }
        // The message is empty only when every declared activity had an intent and every intent
        // opened and closed without throwing.
        assertTrue(failed.toString(), failed.length() == 0);
    }

    /** Lets the screen's server calls come back (a third of a second), on the main looper. */
    private static void settle() throws InterruptedException {
        // 16 rounds of 20 ms: the real sleep lets replies from other threads arrive, and idleFor
        // then moves the paused main looper on by the same 20 ms, so callbacks that are due run.
        for (int i = 0; i < 16; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Builds an explicit intent for cls from alternating key and value arguments. An odd count
     * makes extras[k + 1] throw ArrayIndexOutOfBoundsException, and a key that is not a String
     * throws ClassCastException.
     */
    private Intent it(Class<? extends Activity> cls, Object... extras) {
        Intent i = new Intent(app, cls);
        for (int k = 0; k < extras.length; k += 2) {
            String key = (String) extras[k];
            Object v = extras[k + 1];
            // An ArrayList whose first element is a String becomes a string list; an empty list,
            // or one with any other first element, becomes a parcelable list, which is how the
            // empty lists above are sent. A null value fits none of the checks and goes in as a
            // null Serializable.
            if (v instanceof ArrayList) {
                if (!((ArrayList<?>) v).isEmpty() && ((ArrayList<?>) v).get(0) instanceof String) i.putStringArrayListExtra(key, (ArrayList<String>) v);
                else i.putParcelableArrayListExtra(key, (ArrayList<Parcelable>) v);
            } else if (v instanceof String) i.putExtra(key, (String) v);
            else if (v instanceof Integer) i.putExtra(key, (int) (Integer) v);
            else if (v instanceof Long) i.putExtra(key, (long) (Long) v);
            else if (v instanceof Boolean) i.putExtra(key, (boolean) (Boolean) v);
            else if (v instanceof Parcelable) i.putExtra(key, (Parcelable) v);
            else i.putExtra(key, (Serializable) v);
        }
        return i;
    }
}
