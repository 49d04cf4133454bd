/*
 * Exercises the 发现 tab's material feed against posts put into the backend store with
 * DiscoverApi.addMaterial. The tests cover the new-post badge, paging from the footer, the
 * full-text toggle, saving and sharing a post's text and pictures, a QR poster, the full-screen
 * viewer, the offline retry and two failed saves. openFeed switches to tab 2 and waits for rows,
 * and firstCard picks the first post row below the header. cached compares the image loader's disc
 * cache with the store's bytes, so a test acts only after the pictures are whole, and saveNotice
 * reads and dismisses the save dialog; saved files are looked for in the folder monthDir gives for
 * the user.
 */
package com.elvorio.wsy.faxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import backend.DiscoverApi;
import backend.Store;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import com.elvorio.wsy.ActionSheetShare2Activity;
import com.elvorio.wsy.AppTestBase;
import com.elvorio.wsy.GlobalConst;
import com.elvorio.wsy.ImageViewActivity;
import com.elvorio.wsy.MainActivity;
import com.elvorio.wsy.R;
import com.elvorio.wsy.ShareQRCodeActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.gallery.ScalableGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** The 发现 tab's material feed, saving and sharing a post, its pictures full-screen. */
public class DiscoverTest extends AppTestBase {

    @Test
    public void feedShowsTheNewestPostsAndLoadsMoreFromItsFooter() {
        Store.User me = user("13800000001", "张三");
        // Eleven posts exist before start, so with the one added later the feed needs a second
        // page.
        for (int i = 1; i <= 11; i++) DiscoverApi.addMaterial(backend.store, "素材" + i, "描述" + i, "", 1);
        MainActivity main = startLoggedIn(me);
        String longText = "今天的内容";
        for (int i = 0; i < 10; i++) longText += "\n第" + i + "行";
        // Added after the app started and delivered as a push, so the 发现 tab shows a badge of 1.
        DiscoverApi.addMaterial(backend.store, "新素材", longText, "", 2);
        deliverPushes();
        TextView badge = (TextView) main.getTabHost().getTabWidget().getChildTabViewAt(2).findViewById(R.id.tvItemTip);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        final ListView list = openFeed(main);
        // Opening the feed clears the badge.
        assertEquals(View.GONE, badge.getVisibility());
        // The adapter holds two non-post rows, so 10 posts show: the first page, newest first.
        assertEquals(10, list.getAdapter().getCount() - 2);
        View first = firstCard(list);
        assertEquals("新素材", ((TextView) first.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(longText, ((TextView) first.findViewById(R.id.tvDescript)).getText().toString());
        final TextView full = (TextView) first.findViewById(R.id.tvGetFullText);
        // 全文 appears only once the description's lines have been laid out.
        waitUntil("全文", () -> full.getVisibility() == View.VISIBLE);
        full.performClick();
        assertEquals("收起", full.getText().toString());
        // Expanded, the description's line limit is raised to 999 and the button reads 收起.
        assertEquals(999, ((TextView) first.findViewById(R.id.tvDescript)).getMaxLines());
        assertTrue(((TextView) first.findViewById(R.id.tvMakeTime)).getText().length() > 0);

        ListAdapter rows = list.getAdapter();
        ((ViewGroup) rows.getView(rows.getCount() - 1, null, list)).getChildAt(0).performClick();
        // The next page brings the feed to all 12 posts.
        waitUntil("the next page", () -> rows.getCount() - 2 == 12);
        // Row 0 is the header and rows 1 to 12 are the posts, newest first: 新素材, then 素材11 down to
        // 素材1 at row 12.
        View last = rows.getView(12, null, list);
        assertEquals("素材1", ((TextView) last.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void savingAPostCopiesItsTextAndSavesItsPictures() {
        Store.User me = user("13800000001", "张三");
        long idx = DiscoverApi.addMaterial(backend.store, "素材", "好货推荐", "http://admin.shop.example/weixinpl/mshop/p1", 2);
        MainActivity main = startLoggedIn(me);
        ListView list = openFeed(main);
        // Waits until the post's second picture is whole in the disc cache before saving.
        waitUntil("the pictures in the cache", () -> cached(idx + "_2.png"));

        firstCard(list).findViewById(R.id.llSpSave).performClick();
        assertEquals("保存成功", saveNotice());
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = cb.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text is the description, a newline, then the link with the app's customer_id
        // added.
        assertTrue(copied, copied.startsWith("好货推荐\nhttp://admin.shop.example/weixinpl/mshop/p1?customer_id="));
        // Saved pictures are named sucaiku_ plus the picture's file name.
        File saved = new File(monthDir(me), "sucaiku_" + idx + "_2.png");
        assertTrue(saved.toString(), saved.length() > 0);
        assertTrue(new File(monthDir(me), "sucaiku_" + idx + "_1.png").exists());
    }

    @Test
    public void sharingAPostSendsItsPicturesWithAQrPoster() {
        Store.User me = user("13800000001", "张三");
        long idx = DiscoverApi.addMaterial(backend.store, "素材", "好货推荐", "http://admin.shop.example/weixinpl/mshop/p1", 2);
        MainActivity main = startLoggedIn(me);
        ListView list = openFeed(main);
        final SpListActivity sp = (SpListActivity) main.getCurrentActivity();
        waitUntil("the pictures in the cache", () -> cached(idx + "_2.png"));

        firstCard(list).findViewById(R.id.llSpShare).performClick();
        Intent chooser = nextStarted(sp);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Three files: the post's two pictures and a poster named sucai_ plus the post id, third
        // in the list.
        assertEquals(3, images.size());
        for (Uri u : images) assertTrue(u.toString(), new File(u.getPath()).length() > 0);
        assertTrue(images.get(2).getPath().endsWith("sucai_" + idx + ".jpg"));

        firstCard(list).findViewById(R.id.rlSpTxt).performClick();
        ShareQRCodeActivity poster = next(sp, ShareQRCodeActivity.class);
        // The poster screen asks for a share target by starting the sheet for a result, which is
        // played here by hand.
        Intent sheetIntent = shadowOf(poster).getNextStartedActivityForResult().intent;
        ActionSheetShare2Activity sheet = Robolectric.buildActivity(ActionSheetShare2Activity.class, sheetIntent).setup().get();
        sheet.findViewById(R.id.llWechat).performClick();
        waitUntil("the sheet to close", sheet::isFinishing);
        // RESULT_OK with the sheet's data makes the poster share and then finish.
        shadowOf(poster).receiveResult(sheetIntent, Activity.RESULT_OK, shadowOf(sheet).getResultIntent());
        HashMap<String, Object> shared = OnekeyShare.lastShare();
        assertEquals(Wechat.NAME, shared.get("platform"));
        assertEquals("来自张三的推广二维码", shared.get("text"));
        assertTrue(new File((String) shared.get("imagePath")).length() > 0);
        assertTrue(poster.isFinishing());
    }

    @Test
    public void tappingAPictureShowsThePostsPicturesFullScreen() {
        Store.User me = user("13800000001", "张三");
        // A post with two pictures; tapping the second opens the viewer at position 1.
        long idx = DiscoverApi.addMaterial(backend.store, "素材", "好货推荐", "", 2);
        MainActivity main = startLoggedIn(me);
        ListView list = openFeed(main);
        firstCard(list).findViewById(R.id.ivImg2).performClick();
        ImageViewActivity viewer = next(main.getCurrentActivity(), ImageViewActivity.class);
        final ScalableGallery gallery = (ScalableGallery) viewer.findViewById(R.id.gallery);
        assertEquals(2, gallery.getCount());
        assertEquals(1, gallery.getSelectedItemPosition());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.navi).getVisibility());
        final ImageView page = (ImageView) gallery.getSelectedView().findViewById(R.id.ivScallable);
        waitUntil("the picture", () -> page.getDrawable() != null);
        assertEquals(GlobalConst.SERVER_RESOURCE + "uploads/material/" + idx + "_2.png",
                viewer.getIntent().getStringArrayListExtra("image_list").get(1));
        // A down and an up at the same point, 50 ms apart, make a single tap in the middle of the
        // gallery, which closes the viewer.
        float x = gallery.getWidth() / 2f, y = gallery.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitUntil("the viewer to close", viewer::isFinishing);
    }

    @Test
    public void aFeedThatFailsToLoadShowsARetryThatLoadsIt() {
        Store.User me = user("13800000001", "张三");
        DiscoverApi.addMaterial(backend.store, "素材", "好货推荐", "", 0);
        MainActivity main = startLoggedIn(me);
        // The backend is stopped only while the tab first loads; the finally block starts it again
        // even when an assertion fails.
        Backend.stop();
        final SpListActivity sp;
        try {
            main.getTabHost().setCurrentTab(2);
            sp = (SpListActivity) main.getCurrentActivity();
            waitUntil("the no-network view", () -> sp.findViewById(R.id.ll_no_network).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, sp.findViewById(R.id.lvList).getVisibility());
        } finally {
            Backend.start();
        }
        // With the backend back, refresh loads the feed and hides the no-network view.
        sp.findViewById(R.id.btnRefresh).performClick();
        final ListView list = (ListView) sp.findViewById(R.id.lvList);
        waitUntil("the feed", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        // One post plus the two extra rows.
        assertEquals(1, list.getAdapter().getCount() - 2);
        assertEquals(View.GONE, sp.findViewById(R.id.ll_no_network).getVisibility());
    }

    @Test
    public void savingFailsForAPictureNotLoadedAndWhenTheStorageRefuses() throws Exception {
        Store.User me = user("13800000001", "张三");
        long a = DiscoverApi.addMaterial(backend.store, "素材A", "A", "", 2);
        backend.store.putFile("uploads/material/" + a + "_1.png", null); // gone from the server
        long b = DiscoverApi.addMaterial(backend.store, "素材B", "B", "", 1);
        MainActivity main = startLoggedIn(me);
        ListView list = openFeed(main);
        // Post b was added after a, so it is newer: row 1 is b and row 2 is a.
        list.setSelection(2);
        waitUntil("the older post's pictures", () -> list.getFirstVisiblePosition() == 2
                && cached(a + "_2.png"));
        // With row 2 first visible, child 0 is post a's card.
        list.getChildAt(0).findViewById(R.id.llSpSave).performClick();
        // Picture 1 of post a cannot be loaded, so the save fails with a network toast, yet
        // picture 2 is still written.
        assertEquals("保存失败", saveNotice());
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(monthDir(me), "sucaiku_" + a + "_2.png").exists());

        File dir = monthDir(me);
        // The month folder is emptied and replaced by a plain file of the same name.
        for (File f : dir.listFiles()) f.delete();
        assertTrue(dir.delete() && dir.createNewFile()); // no folder can be made there
        try {
            list.setSelection(1);
            // With row 1 first visible, firstCard gives child 0, which is post b.
            waitUntil("the newer post's picture", () -> list.getFirstVisiblePosition() == 1 && cached(b + "_1.png"));
            firstCard(list).findViewById(R.id.llSpSave).performClick();
            assertEquals("保存失败", saveNotice());
        } finally {
            dir.delete();
        }
    }

    /** A picture of a post (uploads/material/&lt;name&gt;) is whole in the image loader's disc cache. */
    private boolean cached(String name) {
        // A file in the disc cache whose length equals the store's bytes counts as fully
        // downloaded.
        File f = ImageLoader.getInstance().getDiscCache().get(GlobalConst.SERVER_RESOURCE + "uploads/material/" + name);
        return f.length() == backend.store.file("uploads/material/" + name).length;
    }

    private static String saveNotice() {
        // The dialog is dismissed first; its text view still holds the message afterwards.
        waitUntil("the save notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        d.dismiss();
        return ((TextView) d.findViewById(R.id.tvSaveMsg)).getText().toString();
    }

    /** The first post's card as the list shows it. */
    private static View firstCard(ListView list) {
        // With one header: first visible 0 gives child 1, and first visible 1 gives child 0.
        return list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static Intent nextStarted(final Activity a) {
        final Intent[] it = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so each call sees the next one.
        waitUntil("the next screen", () -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
        return it[0];
    }

    private File monthDir(Store.User me) {
        return new File(org.selrivo.MyUtil.getMonthPath(app, me.idx, 1, 0));
    }

    private static ListView openFeed(MainActivity main) {
        // Tab index 2 hosts SpListActivity.
        main.getTabHost().setCurrentTab(2);
        final SpListActivity sp = (SpListActivity) main.getCurrentActivity();
        final ListView list = (ListView) sp.findViewById(R.id.lvList);
        waitUntil("the feed", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }
}
