/*
 * Drives the shop tab's page, an article opened from the 发现 feed, and the share sheet, all through
 * Robolectric's WebView shadow. Loaded URLs are read from the shadow, link and error events are
 * fired at the page's WebViewClient by hand, and the page's script calls are made by invoking the
 * Java bridge named android by reflection. page unwraps the X5WebView into the plain WebView the
 * shadow works on, openFirstPost clicks the first post of the 发现 tab, and pick plays the share
 * sheet the page started for a result and feeds that result back.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import backend.DiscoverApi;
import backend.Store;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.selrivo.MyUtil;
import org.selrivo.X5WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

/** The shop pages, an in-app web page and sharing a page. */
public class WebPageTest extends AppTestBase {

    /**
     * The shop tab's base URL; the assertions below check the query that follows it.
     */
    private static final String SHOP = "http://admin.mall.example/weixinpl/common_shop/jiushop/index.php";
    private static final String ARTICLE = "http://app.example:80/YAChatManage/resources/advert.html";

    @Test
    public void shopTabOpensLoggedInAndItsLinksStayInTheApp() throws Exception {
        Store.User me = user("13800000001", "张三");
        MainActivity main = startLoggedIn(me);
        // The shop is tab index 4, hosted as a child activity of the tab host.
        assertEquals(4, main.getTabHost().getCurrentTab());
        WebviewTabPageActivity shop = (WebviewTabPageActivity) main.getCurrentActivity();
        WebView page = page(shop);
        String url = shadowOf(page).getLastLoadedUrl();
        // customer_id is the literal 42 run through passport_encrypt, and user_id comes right
        // after it.
        assertTrue(url, url.startsWith(SHOP + "?customer_id=" + MyUtil.passport_encrypt("42") + "&user_id="));
        // The password parameter is the md5 of the md5 password the store keeps for me.
        assertTrue(url, url.endsWith("&password=" + md5(me.passMd5)));
        assertTrue(page.getSettings().getUserAgentString().endsWith("; sr_wsy_xy_user/" + Utils.getVersionName(app)));

        String goods = "http://admin.mall.example/weixinpl/common_shop/jiushop/goods.php?id=7";
        // A shop link is handled in place: shouldOverrideUrlLoading returns true and the same
        // WebView then loads that URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, goods));
        assertEquals(goods, shadowOf(page).getLastLoadedUrl());
        // A tel: link leaves the page and starts ACTION_DIAL with the same URI, read back from the
        // application's shadow.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:4001234567");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());

        // Closing the shop tab page switches the host to tab 0.
        shop.findViewById(R.id.btnClose).performClick();
        waitUntil("the 消息 tab", () -> main.getTabHost().getCurrentTab() == 0);

        // a shop link of a material post opens the shop page on its own, with its back button
        DiscoverApi.addMaterial(backend.store, "店铺", "新品", "http://admin.shop.example/weixinpl/mshop/item.php?id=3", 0);
        // The material post's link is on a different shop host, and this opens it in a separate
        // WebviewTabPageActivity.
        openFirstPost(main);
        WebviewTabPageActivity other = next(main.getCurrentActivity(), WebviewTabPageActivity.class);
        // The app's parameters are appended to the link's own query with an ampersand.
        assertTrue(shadowOf(page(other)).getLastLoadedUrl().startsWith("http://admin.shop.example/weixinpl/mshop/item.php?id=3&customer_id="));
        assertEquals(View.VISIBLE, other.findViewById(R.id.btnBack).getVisibility());
        other.findViewById(R.id.btnClose).performClick();
        // On a page opened on its own, close finishes the activity instead of switching tabs.
        assertTrue(other.isFinishing());
    }

    @Test
    public void shopPageAsksForLoginThroughItsBridgeOnlyWhenLoggedOut() throws Exception {
        Store.User me = user("13800000001", "张三");
        MainActivity main = startLoggedIn(me);
        WebviewTabPageActivity shop = (WebviewTabPageActivity) main.getCurrentActivity();
        // While logged in, the bridge's androidLogin starts nothing.
        bridge(shop, "androidLogin");
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the login flag cleared, the same call starts PasswordLoginActivity with call_type
        // 1.
        UtilsMe.setIsLogin(app, false);
        bridge(shop, "androidLogin");
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("call_type", 0));
    }

    @Test
    public void articleOpensInAppWalksBackAndSavesAnImageOnLongPress() throws Exception {
        Store.User me = user("13800000001", "张三");
        MainActivity main = startLoggedIn(me);
        DiscoverApi.addMaterial(backend.store, "文章", "活动", ARTICLE, 0);
        openFirstPost(main);
        // An article link opens webviewActivity rather than the shop page.
        webviewActivity web = next(main.getCurrentActivity(), webviewActivity.class);
        WebView page = page(web);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ARTICLE + "?customer_id="));
        // The shadow's history is filled by hand with each page loaded, so the back button finds a
        // page to return to.
        shadowOf(page).pushEntryToHistory(url);

        String next = "http://app.example:80/YAChatManage/resources/app_agreement.html";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next);
        assertEquals(next, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(next);
        // With two entries in history, back goes back once in the page and leaves the activity
        // open.
        web.findViewById(R.id.btnBack).performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(web.isFinishing());

        String img = "http://app.example:80/YAChatManage/resources/images/icon_app.png";
        // The long press sees an image hit at img, which offers the save dialog.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, img));
        shadowOf(page).getOnLongClickListener().onLongClick(page); // the engine's long press
        ShadowDialog.getLatestDialog().findViewById(R.id.save_dialog_tv).performClick();
        waitUntil("the save", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The image is saved as sucaiku_ plus its file name in the user's month folder, and its
        // size must match the store's bytes.
        File saved = new File(MyUtil.getMonthPath(app, me.idx, 1, 0), "sucaiku_icon_app.png");
        assertEquals(backend.store.file("images/icon_app.png").length, saved.length());
    }

    @Test
    public void sharingTheShopPageSendsWhatThePageGives() throws Exception {
        Store.User me = user("13800000001", "张三");
        MainActivity main = startLoggedIn(me);
        WebviewTabPageActivity shop = (WebviewTabPageActivity) main.getCurrentActivity();
        WebView page = page(shop);
        String url = shadowOf(page).getLastLoadedUrl();
        // The option button asks the page for its share data by loading a javascript: URL, which
        // the shadow records as the last loaded URL.
        shop.findViewById(R.id.loOption).performClick();
        assertEquals("javascript:getAppShareData();", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(url); // a script leaves a real WebView on its page
        String img = "http://app.example:80/YAChatManage/resources/images/icon_app.png";
        // The page's answer through the bridge: a title, a description, an image URL and a share
        // type, as one JSON string.
        bridge(shop, "androidGetShareDate", "{\"title\":\"好物\",\"desc\":\"限时特价\",\"imgUrl\":\"" + img + "\",\"share_type\":1}");

        pick(shop, R.id.llWechat);
        waitUntil("the share", () -> OnekeyShare.lastShare() != null);
        HashMap<String, Object> shared = OnekeyShare.lastShare();
        assertEquals(Wechat.NAME, shared.get("platform"));
        assertEquals("好物", shared.get("title"));
        assertEquals("限时特价", shared.get("text"));
        assertEquals(img, shared.get("imageUrl"));
        // The shared link is built from the page URL, not from the script URL loaded last.
        assertEquals(MyUtil.getFenxiangUrl(app, url, 0, "42"), shared.get("url"));

        // Each further share repeats the option click and the history push before choosing a
        // target.
        shop.findViewById(R.id.loOption).performClick();
        shadowOf(page).pushEntryToHistory(url);
        pick(shop, R.id.llSina);
        waitUntil("the Weibo share", () -> SinaWeibo.NAME.equals(OnekeyShare.lastShare().get("platform")));
        // A Weibo share carries a local image file rather than only the image URL.
        assertTrue(new File((String) OnekeyShare.lastShare().get("imagePath")).isFile());

        shop.findViewById(R.id.loOption).performClick();
        shadowOf(page).pushEntryToHistory(url);
        pick(shop, R.id.llCopyLink);
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the same share URL on the clipboard.
        assertEquals(MyUtil.getFenxiangUrl(app, url, 0, "42"), cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aPageThatFailsToLoadShowsTheErrorPageWhoseRefreshReloadsIt() {
        Store.User me = user("13800000001", "张三");
        MainActivity main = startLoggedIn(me);
        WebviewTabPageActivity shop = (WebviewTabPageActivity) main.getCurrentActivity();
        WebView page = page(shop);
        String url = shadowOf(page).getLastLoadedUrl();
        android.webkit.WebViewClient engine = shadowOf(page).getWebViewClient();
        // The error is reported between start and finish, the order a real engine uses, so
        // onPageFinished can show the error layout.
        engine.onPageStarted(page, url, null);
        engine.onReceivedError(page, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        engine.onPageFinished(page, url);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.layout_error).getVisibility());

        // Refresh loads the page again and adds the password parameter again.
        shop.findViewById(R.id.layout_fresh).performClick();
        String again = shadowOf(page).getLastLoadedUrl();
        assertTrue(again, again.startsWith(url) && again.contains("password="));
        // A start and finish with no error in between hides the error layout.
        engine.onPageStarted(page, again, null);
        engine.onPageFinished(page, again);
        assertEquals(View.GONE, shop.findViewById(R.id.layout_error).getVisibility());
    }

    /** Runs the share sheet that a started for its result, taps target and hands the result to a. */
    private static void pick(Activity a, int target) {
        // The sheet is not actually started under Robolectric, so the queued request is taken and
        // the sheet is built from its intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActionSheetShareActivity.class.getName(), req.intent.getComponent().getClassName());
        ActionSheetShareActivity sheet = Robolectric.buildActivity(ActionSheetShareActivity.class, req.intent).setup().get();
        sheet.findViewById(target).performClick();
        waitUntil("the sheet to close", sheet::isFinishing);
        // Hands the sheet's result code and data back to a, as though the sheet had returned.
        shadowOf(a).receiveResult(req.intent, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
    }

    private static WebView page(Activity a) {
        // The X5WebView wraps the view the shadow tracks, and getView returns it.
        return (WebView) ((X5WebView) a.findViewById(R.id.webView)).getView();
    }

    /** The page's call of the app's JS bridge "android". */
    private static void bridge(Activity a, String method, String... args) throws Exception {
        // Looks up the object the page registered under the name android.
        Object js = shadowOf(page(a)).getJavascriptInterface("android");
        // Every parameter type is String, so the bridge method must take exactly as many Strings
        // as args has.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = js.getClass().getMethod(method, types);
        // setAccessible allows the call even when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(js, (Object[]) args);
        waitUntil("the page's call", () -> true);
    }

    /** 发现 tab: the first post's link. */
    private static void openFirstPost(MainActivity main) {
        // Tab index 2 is the 发现 tab.
        main.getTabHost().setCurrentTab(2);
        final ListView list = (ListView) main.getCurrentActivity().findViewById(R.id.lvList);
        waitUntil("the feed", () -> list.getAdapter() != null && list.getChildCount() > 0);
        // Header count minus the first visible position is the child index of the first post: with
        // one header and the list at the top, child 1.
        list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(R.id.llDetails).performClick();
    }
}
