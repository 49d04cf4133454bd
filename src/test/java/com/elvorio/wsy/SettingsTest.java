/*
 * Drives the 我 tab's own entries and the settings screens under Robolectric, through the same
 * MeSteps helpers as the profile tests. Each test logs in a fresh backend user and clicks through
 * to a screen. It then checks what the screen shows, what the backend user or its log holds, and,
 * where it applies, what the app kept locally: files, preferences, the clipboard, notifications or
 * its user database. The share and update flows are checked through the last share recorded by the
 * share library and through the latest alert dialog and toast. Two private steps read a switch's
 * state from its drawable resource and push a material notice to the user.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.Store;

import com.elvorio.wsy.wode.WodeAboutUsActivity;
import com.elvorio.wsy.wode.WodeAddFriendSettingActivity;
import com.elvorio.wsy.wode.WodeAlarmSettingActivity;
import com.elvorio.wsy.wode.WodeMainActivity;
import com.elvorio.wsy.wode.WodeQrActivity;
import com.elvorio.wsy.wode.WodeSettingActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import cn.sharesdk.onekeyshare.OnekeyShare;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** The 我 tab's own entries (QR, recommend, language) and the settings behind 设置. */
public class SettingsTest extends MeSteps {

    /**
     * The QR screen's save writes one qrcode_ file into the user's month folder, and its share
     * hands that image, the name and a link to the share sheet.
     */
    @Test
    public void myQrCodeIsShownSavedAndShared() {
        Store.User u = user("13800000021", "小钱");
        WodeQrActivity qr = next(click(meTab(startLoggedIn(u)), R.id.llWodeQr), WodeQrActivity.class);
        assertEquals("小钱", text(qr, R.id.tvName));
        File dir = new File(MyUtil.getMonthPath(app, u.idx, 1, 0));
        click(qr, R.id.ivQrSave);
        toast("保存成功");
        // Only files with the qrcode_ prefix are counted, so exactly one non-empty image must be
        // written by the single save.
        File[] saved = dir.listFiles((d, name) -> name.startsWith("qrcode_"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        ActionSheetShareActivity sheet = next(click(qr, R.id.ivQrShare), ActionSheetShareActivity.class);
        returnTo(qr, click(sheet, R.id.llWechat));
        // The share completes in the background, so the last recorded share is polled until it
        // names the chosen platform.
        waitUntil("the share", () -> OnekeyShare.lastShare() != null && "Wechat".equals(OnekeyShare.lastShare().get("platform")));
        assertTrue(new File((String) OnekeyShare.lastShare().get("imagePath")).exists());
        assertEquals("小钱", OnekeyShare.lastShare().get("text"));
        // The shared link must carry a user_id parameter.
        assertTrue(((String) OnekeyShare.lastShare().get("url")).contains("user_id="));
    }

    @Test
    public void theAppIsRecommendedWithItsDownloadLink() {
        WodeMainActivity wode = meTab(startLoggedIn(user("13800000022", "小孙")));
        ActionSheetShareActivity sheet = next(click(wode, R.id.llShareFriend), ActionSheetShareActivity.class);
        returnTo(wode, click(sheet, R.id.llWechat));
        // Here the share is read right after returning, with no wait.
        HashMap<String, Object> shared = OnekeyShare.lastShare();
        assertEquals("Wechat", shared.get("platform"));
        String link = "http://server.example:80/YAChatManage/App/download";
        assertEquals(link, shared.get("url"));
        sheet = next(click(wode, R.id.llShareFriend), ActionSheetShareActivity.class);
        // The same sheet's copy-link entry must put the identical download link on the clipboard.
        returnTo(wode, click(sheet, R.id.llCopyLink));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void switchingToEnglishRestartsOnTheMeTab() {
        Store.User u = user("13800000023", "小赵");
        MainActivity first = startLoggedIn(u);
        WodeMainActivity wode = meTab(first);
        assertEquals("简体中文", text(wode, R.id.tvCurLang));
        click(wode, R.id.llSelLang);
        // The second language entry is English, as the restarted tab's label confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Choosing a language restarts MainActivity, which opens on tab 3, the 我 tab.
        MainActivity main = next(wode, MainActivity.class);
        assertEquals(3, main.getTabHost().getCurrentTab());
        assertEquals("English", text((WodeMainActivity) main.getCurrentActivity(), R.id.tvCurLang));
        // the app is closed (the restart cleared the first screen) and started again from the launcher
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(first);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        main = startLoggedIn(u);
        TextView tab = (TextView) main.getTabHost().getTabWidget().getChildTabViewAt(3).findViewById(R.id.ivTabTitle);
        assertEquals("Me", tab.getText().toString());
    }

    @Test
    public void hidingMyPhoneNumberMasksItAndShowingItAgainUnmasks() {
        Store.User u = user("13800000024", "小李");
        WodeMainActivity wode = meTab(startLoggedIn(u));
        WodeSettingActivity setting = next(click(wode, R.id.llSetting), WodeSettingActivity.class);
        WodeAlarmSettingActivity privacy = next(click(setting, R.id.llYinsi), WodeAlarmSettingActivity.class);
        click(privacy, R.id.ivHideMobile);
        // Hiding the number sets the backend user's security flag to 1.
        waitUntil("the phone hidden", () -> u.security == 1);
        waitUntil("the switch on", () -> switchOn(privacy, R.id.ivHideMobile));
        resume(wode);
        // The masked form keeps the first three and last four digits: 13800000024 becomes
        // 138****0024.
        assertEquals("138****0024", text(wode, R.id.tvMobile));

        settingActivity more = next(click(setting, R.id.llMoreSetting), settingActivity.class);
        assertEquals("138****0024", text(more, R.id.tvPhone));
        phoneActivity phone = next(click(more, R.id.llPhone), phoneActivity.class);
        click(phone, R.id.ivShowPhone);
        waitUntil("the phone shown", () -> text(phone, R.id.tvPhone).equals("13800000024"));
        // Showing it again from 更多设置 sets security back to 0 and the full number reappears.
        assertEquals(0, u.security);
    }

    @Test
    public void doNotDisturbSilencesMaterialNotices() {
        Store.User u = user("13800000025", "小周");
        MainActivity main = startLoggedIn(u);
        WodeSettingActivity setting = next(click(meTab(main), R.id.llSetting), WodeSettingActivity.class);
        WodeAlarmSettingActivity privacy = next(click(setting, R.id.llYinsi), WodeAlarmSettingActivity.class);
        // Vibration is switched on first, so the notification sent after do-not-disturb is lifted
        // must carry a vibrate pattern.
        click(privacy, R.id.ivMsgShake);
        click(privacy, R.id.ivMsgNotDisturb);
        waitUntil("do-not-disturb on", () -> switchOn(privacy, R.id.ivMsgNotDisturb));
        assertFalse(u.remindMaterial);
        assertTrue(MyUtil.getBooleanPreferences(app, "vibrateMode"));

        // the app goes to the background, then a material notice comes
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list makes the app appear not to be in the foreground, so a notice
        // would go to the notification bar.
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        materialNotice(u);
        // With do-not-disturb on, remindMaterial is false on the backend and no notification is
        // posted.
        assertEquals(0, shadowOf(nm).size());
        click(privacy, R.id.ivMsgNotDisturb);
        waitUntil("do-not-disturb off", () -> !switchOn(privacy, R.id.ivMsgNotDisturb));
        assertTrue(u.remindMaterial);
        materialNotice(u);
        // After do-not-disturb is switched off, the same notice posts exactly one notification.
        assertEquals(1, shadowOf(nm).size());
        assertNotNull(shadowOf(nm).getAllNotifications().get(0).vibrate);

        settingActivity more = next(click(setting, R.id.llMoreSetting), settingActivity.class);
        messageSettingActivity message = next(click(more, R.id.llMessageSetting), messageSettingActivity.class);
        assertTrue(switchOn(message, R.id.ivChatSetSound));
        click(message, R.id.ivChatSetSound);
        // The sound switch starts on; after one tap, a freshly opened message-settings screen
        // shows it off, so the change was kept.
        assertFalse(switchOn(next(click(more, R.id.llMessageSetting), messageSettingActivity.class), R.id.ivChatSetSound));
    }

    @Test
    public void theAddFriendSettingIsSavedWithoutTouchingThePhoneFlag() {
        Store.User u = user("13800000026", "小吴");
        WodeSettingActivity setting = next(click(meTab(startLoggedIn(u)), R.id.llSetting), WodeSettingActivity.class);
        WodeAlarmSettingActivity privacy = next(click(setting, R.id.llYinsi), WodeAlarmSettingActivity.class);
        WodeAddFriendSettingActivity add = next(click(privacy, R.id.llAddFriendSetting), WodeAddFriendSettingActivity.class);
        // By default the tick is on the 所有人可加 row.
        assertEquals(View.VISIBLE, add.findViewById(R.id.ivAllCan).getVisibility());
        click(add, R.id.llAnyCan);
        waitUntil("the tick moved", () -> add.findViewById(R.id.ivAnyCan).getVisibility() == View.VISIBLE);
        // Choosing the other row stores addFriend 1 while security stays 0.
        assertEquals(1, u.addFriend);
        assertEquals(0, u.security);
        // the account kept on the phone (an offline start reads it)
        assertEquals(1, DBUtil.readUserList(app).get(0).getAddFriend());
        assertEquals(0, DBUtil.readUserList(app).get(0).getSecurity());
    }

    @Test
    public void clearingTheImageCacheEmptiesIt() throws Exception {
        WodeSettingActivity setting = next(click(meTab(startLoggedIn(user("13800000027", "小郑"))), R.id.llSetting),
                WodeSettingActivity.class);
        // a picture the app showed earlier, in the image loader's disc cache
        File cached = ImageLoader.getInstance().getDiscCache().get("http://app.example:80/YAChatManage/resources/a.png");
        cached.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cached);
        // 300 KB is enough for the size, shown to two decimals in MB, to read above 0.00MB.
        out.write(new byte[300 * 1024]);
        out.close();
        settingActivity more = next(click(setting, R.id.llMoreSetting), settingActivity.class);
        assertNotEquals("0.00MB", text(more, R.id.tvCapacity));
        click(more, R.id.llClearCache);
        toast("清除图片储存成功！");
        assertEquals("0.00MB", text(more, R.id.tvCapacity));
    }

    @Test
    public void theUpdateCheckComparesWithTheNewestVersion() {
        WodeSettingActivity setting = next(click(meTab(startLoggedIn(user("13800000028", "小冯"))), R.id.llSetting),
                WodeSettingActivity.class);
        settingActivity more = next(click(setting, R.id.llMoreSetting), settingActivity.class);
        // A latest version equal to the installed 2.9.0 gives the up-to-date toast.
        backend.store.latestVersion = "2.9.0";
        click(more, R.id.llUpdate);
        toast("当前已经是最新版本！");

        backend.store.latestVersion = "3.0.1";
        backend.store.versionContent = "修复了一些问题";
        backend.store.apk = "not an apk".getBytes();
        // Toasts are reset so the earlier one cannot satisfy the later toast check.
        ShadowToast.reset();
        click(more, R.id.llUpdate);
        waitUntil("the new version", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        // The dialog's message joins 最新版本： and the version number, a newline, and the version
        // notes.
        assertEquals("最新版本：3.0.1\n修复了一些问题", shadowOf(dialog).getMessage().toString());
        // a download that is not this app's package is not installed
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        toast("数据解析错误");
        // No install screen is started for the bad download.
        assertNull(shadowOf(more).getNextStartedActivity());
    }

    @Test
    public void helpArticlesOpenAndFeedbackIsSent() throws Exception {
        Store.User u = user("13800000029", "小陈");
        WodeSettingActivity setting = next(click(meTab(startLoggedIn(u)), R.id.llSetting), WodeSettingActivity.class);
        settingActivity more = next(click(setting, R.id.llMoreSetting), settingActivity.class);
        helpActivity help = next(click(more, R.id.llHelp), helpActivity.class);
        // The help list is a pull-to-refresh wrapper, so rows are tapped on its inner ListView.
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) help.findViewById(R.id.lvList))
                .getRefreshableView();
        tapRow(list, R.id.tvItemTitle, "忘记密码怎么办");
        webviewActivity page = next(help, webviewActivity.class);
        // The article opens in the web view with its logIdx in the page link.
        assertEquals("http://app.example:80/YAChatManage/clientAPI/helpInfoView?logIdx=2",
                page.getIntent().getStringExtra("page_url"));

        sendFeedbackActivity feedback = next(click(help, R.id.llBottom), sendFeedbackActivity.class);
        click(feedback, R.id.loOption);
        // Sending with no text is refused with a toast.
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.etContent, "希望增加夜间模式");
        // The picture button starts the image selector; its intent is captured and answered with
        // one real file, as a chosen picture.
        Intent choose = shadowOf(click(feedback, R.id.ivPicture)).getNextStartedActivity();
        File pic = new File(app.getCacheDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(pic);
        out.write(picture());
        out.close();
        ArrayList<String> chosen = new ArrayList<>(Collections.singletonList(pic.getPath()));
        shadowOf(feedback).receiveResult(choose, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, chosen));
        click(feedback, R.id.loOption);
        toast("提交成功");
        String kept = backend.log().get(backend.log().size() - 1);
        // The feedback is checked through the last backend log entry, which must be a FEEDBACK
        // line carrying the user's index, the text and an upload path.
        assertTrue(kept, kept.startsWith("FEEDBACK ") && kept.contains("\"userIdx\":" + u.idx)
                && kept.contains("希望增加夜间模式") && kept.contains("uploads/feedback/"));
    }

    @Test
    public void aboutUsListsTheVersionAndItsPages() {
        WodeSettingActivity setting = next(click(meTab(startLoggedIn(user("13800000030", "小褚"))), R.id.llSetting),
                WodeSettingActivity.class);
        AboutUsActivity about = next(click(setting, R.id.llAboutUs), AboutUsActivity.class);
        // About Us shows the installed version, the same 2.9.0 the update check compares against.
        assertEquals("2.9.0", text(about, R.id.version_code_aboutus_tv));
        tapRow((ListView) about.findViewById(R.id.detail_us_lv), R.id.name_aboutusdetail_tv, "用户协议");
        assertEquals("http://app.example:80/YAChatManage/resources/app_agreement.html",
                next(about, webviewActivity.class).getIntent().getStringExtra("page_url"));
        // The about-app screen's name must end with the app title and version.
        WodeAboutUsActivity app = next(click(setting, R.id.llAboutApp), WodeAboutUsActivity.class);
        assertTrue(text(app, R.id.tvAppName).endsWith("社交商城V2.9.0"));
    }

    // ---- steps ----

    private static boolean switchOn(android.app.Activity a, int id) {
        // A switch is on only when its drawable was created from icon_switch_on; any other
        // drawable reads as off.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.icon_switch_on;
    }

    /** The backend pushes a new material notice (type 108) and the push service handles it. */
    private void materialNotice(Store.User u) {
        // The notice is queued for the user, and deliverPushes then hands queued pushes to the
        // app's push handling.
        backend.store.push(u.idx, "{\"type\":\"108\",\"platformId\":\"42\",\"message\":\"新素材上线\"}");
        deliverPushes();
    }
}
