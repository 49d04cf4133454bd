/*
 * Robolectric tests that drive the moments screens through the app's own views while a test
 * backend serves the data. Each test logs a user in, sets up friendships, posts, likes or comments
 * by calling the backend directly, then taps views, waits for lists to reach a row count, and
 * checks both what the screens show and what the backend returns. The private steps at the bottom
 * share the fields me, friend and friendToken, and befriend() must run before any step that acts
 * as the friend, since it is the only place friendToken is set. Activities started for a result
 * (picker, cropper, viewer) are built by hand, and their results are fed back with receiveResult.
 */
package com.elvorio.wsy.pengyouqun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Store;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.AppTestBase;
import com.elvorio.wsy.MainActivity;
import com.elvorio.wsy.R;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoGengduoActivity;
import com.elvorio.wsy.wode.WodeMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.crop.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * Moments between the app's user and others of the backend. Friendships are made with the
 * friends area's calls (requestAddMsgFriend, permitAddMsgFriend).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsTest extends AppTestBase {

    /**
     * Both accounts are made again before each test; friendToken stays unset until befriend()
     * runs.
     */
    private Store.User me, friend;
    private String friendToken;

    @Before
    public void users() {
        me = user("13900000001", "小明");
        friend = user("13900000002", "小红");
    }

    /** The feed from 我 → 朋友圈: my and my friends' posts, 10 a page, more on a pull up, new ones on a pull down. */
    @Test
    public void feedPagesAndRefreshes() {
        // Tests that need the friend's posts call befriend() only after logging in, because it
        // sends the friend request with the logged-in user's token.
        MainActivity main = startLoggedIn(me);
        befriend();
        // Eleven posts is one more than a page of 10, so the first load must show exactly 10 and a
        // pull up must add exactly one.
        for (int i = 1; i <= 11; i++) post(friendToken, "动态" + i, "");
        // The stranger is no friend, so his post must stay out of the feed; if it leaked in, the
        // counts of 10 and 11 below would each be off by one.
        post(tokenOn("stranger", user("13900000003", "路人")), "陌生人的动态", "");

        final PengyouquanMainActivity pma = openMoments(main);
        assertEquals("小明", ((TextView) pma.findViewById(R.id.tvYonghuming)).getText().toString());
        final ListView lv = (ListView) pma.findViewById(R.id.lvList);
        waitRows(lv, 10);
        // The newest post heads the feed, so the last one made, 动态11, is row 0.
        assertEquals("动态11", text(lv, 0, R.id.tvNeirong));

        // A negative dy makes pull() select the last row and drag upward, which loads the next
        // page.
        pull(lv, -300);
        waitRows(lv, 11);

        post(friendToken, "新动态", "");
        // A pull down reloads from the first page: the new post heads it, and the count falls back
        // to one page of 10 rather than growing to 12.
        pull(lv, 300);
        waitUntil("the refreshed first row", () -> "新动态".equals(text(lv, 0, R.id.tvNeirong)));
        assertEquals(10, rows(lv));
    }

    /** Photos picked in the picker from the camera icon, then a text-only post from a long press; each heads the feed once; my album starts with the row that posts anew. */
    @Test
    public void postsWithPhotosAndTextOnly() throws Exception {
        // Three solid 160×160 pictures in distinct colours; gallery() lists them with the media
        // provider so the picker's grid shows them.
        String[] photos = {image("a.png", Color.RED), image("b.png", Color.BLUE), image("c.png", Color.GRAY)};
        gallery(photos);
        final PengyouquanMainActivity pma = openMoments(startLoggedIn(me));
        final ListView lv = (ListView) pma.findViewById(R.id.lvList);
        // The feed must finish its empty first load before posting, or the later row counts could
        // race with it.
        waitRows(lv, 0);

        // A plain click on the camera icon starts the picker for a result; pick() then taps cells
        // 0 and 1 and hands the choice back.
        pma.findViewById(R.id.loOption).performClick();
        pick(pma, 0, 1);
        publish(next(pma, PengyouquanFabuActivity.class), "两张照片");
        waitUntil("the new post", () -> "两张照片".equals(text(lv, 0, R.id.tvNeirong)));
        assertEquals(1, rows(lv));
        // The first child of the photo list holds one cell per picked photo, so two picks give two
        // cells.
        assertEquals(2, ((ViewGroup) ((ViewGroup) row(lv, 0).findViewById(R.id.liTupianLiebiao)).getChildAt(0)).getChildCount());

        // A long press skips the picker and opens the posting screen for text alone.
        pma.findViewById(R.id.loOption).performLongClick();
        publish(next(pma, PengyouquanFabuActivity.class), "只有文字");
        waitUntil("the text post", () -> "只有文字".equals(text(lv, 0, R.id.tvNeirong)));
        assertEquals(2, rows(lv));

        // The backend lists newest first: index 0 is the text post with an empty images field,
        // index 1 the photo post with two comma-separated paths.
        JSONArray list = call("getMyActionList", "userToken", app.user.getUserToken(), "targetIdx", "" + me.idx, "pageNum", "1").getJSONArray("list");
        assertEquals("", list.getJSONObject(0).getString("images"));
        String[] images = list.getJSONObject(1).getString("images").split(",");
        assertEquals(2, images.length);
        // The second stored file must hold exactly the bytes of b.png, so the upload kept the
        // picture unchanged and in picking order.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(photos[1]).toPath()), backend.store.file(images[1])));

        pma.findViewById(R.id.ivYonghu).performClick();
        PengyouquanGerenActivity album = next(pma, PengyouquanGerenActivity.class);
        ListView mine = (ListView) album.findViewById(R.id.lvList);
        // Two posts give three rows because my own album puts an extra row first; clicking that
        // row must start the picker.
        waitRows(mine, 3);
        assertEquals("只有文字", text(mine, 1, R.id.tvContent));
        // The position passed is the header count, which is data row 0.
        mine.performItemClick(row(mine, 0), mine.getHeaderViewsCount(), 0);
        assertEquals(MultiImageSelectorActivity.class.getName(),
                shadowOf(album).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }


    /** 好友 → a friend → 更多 → "don't let him see my moments": he no longer sees them. */
    @Test
    public void hidesMyMomentsFromAFriend() {
        MainActivity main = startLoggedIn(me);
        befriend();
        long mine = post(app.user.getUserToken(), "我的动态", "");
        // Tab 1 holds the friends list.
        main.getTabHost().setCurrentTab(1);
        final Activity friends = main.getCurrentActivity();
        final ListView list = (ListView) friends.findViewById(R.id.lvList);
        // The friend is expected at position 1, so the wait needs more than one item before the
        // click.
        waitUntil("the friend list", () -> list.getCount() > 1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        final Activity profile = next(friends, YonghuZhiliaoActivity.class);
        waitUntil("the profile", () -> profile.findViewById(R.id.liMore).isShown());
        profile.findViewById(R.id.liMore).performClick();
        final Activity more = next(profile, YonghuZhiliaoGengduoActivity.class);
        final ImageView sw = (ImageView) more.findViewById(R.id.ivKanPenyouquan);
        // The switch's state is read from the resource its drawable was created from; it starts
        // off.
        assertEquals(R.drawable.icon_switch_off, shadowOf(sw.getDrawable()).getCreatedFromResId());
        sw.performClick();
        // The switch is polled rather than checked at once, because it only turns on after the
        // app's call returns.
        waitUntil("the switch on", () -> shadowOf(sw.getDrawable()).getCreatedFromResId() == R.drawable.icon_switch_on);

        JSONArray hidden = call("getMyActionBlackList", "userToken", app.user.getUserToken()).getJSONArray("list");
        // The backend's hidden list must now name the friend.
        assertEquals(friend.idx, hidden.getJSONObject(0).getLongValue("userIdx"));
        assertTrue(call("getMyActionList", "userToken", friendToken, "targetIdx", "" + me.idx, "pageNum", "1").getJSONArray("list").isEmpty());
        // When the friend asks for the hidden post by its index, the backend answers -2.
        assertEquals("-2", call("getActionInfo", "userToken", friendToken, "actionIdx", "" + mine).getString("result"));
    }

    /** A tap on the cover, a picture picked and cropped 720:450, uploaded as the cover. */
    @Test
    public void changesTheCoverPhoto() throws Exception {
        final PengyouquanMainActivity pma = openMoments(startLoggedIn(me));
        gallery(image("cover.png", Color.GREEN));
        // A tap on the header starts the picker; a single cell is picked, so the picker finishes
        // by itself.
        pma.findViewById(R.id.reHeaderFrame).performClick();
        pick(pma, 0);
        // After the pick result, the moments screen starts the cropper for a result; it is built
        // by hand, saved, and its result is fed back.
        Intent crop = shadowOf(pma).getNextStartedActivityForResult().intent;
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropper.findViewById(R.id.btnCropSave).performClick();
        shadowOf(pma).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The cover lands under the user's index, so the wait polls until that file exists in the
        // store.
        final String path = "uploads/user/" + me.idx + "/photo_action.png";
        waitUntil("the cover upload", () -> backend.store.file(path) != null);
        Bitmap cover = BitmapFactory.decodeByteArray(backend.store.file(path), 0, backend.store.file(path).length);
        // A 720:450 crop has a ratio of 1.6; the 160×160 source must be cut, e.g. to 160×100, and
        // 0.05 allows for rounding.
        assertEquals(1.6, cover.getWidth() / (double) cover.getHeight(), 0.05);
        int c = cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2);
        // The centre pixel must still be clearly green after cropping and encoding, hence
        // thresholds rather than exact values.
        assertTrue(Color.green(c) > 200 && Color.red(c) < 60);
    }

    /** The like icon of a friend's post adds me to its likers, again removes me; he gets push 113. */
    @Test
    public void likesAndUnlikes() {
        MainActivity main = startLoggedIn(me);
        befriend();
        long action = post(friendToken, "求赞", "");
        final ListView lv = feed(main, 1);
        row(lv, 0).findViewById(R.id.ivZan).performClick();
        // The likers' strip is shown only while a post has at least one liker.
        waitUntil("me among the likers", () -> row(lv, 0).findViewById(R.id.liZanLayout).isShown());
        assertEquals("小明", ((TextView) row(lv, 0).findViewById(R.id.liZanLiebiao).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(me.idx, info(action).getJSONArray("likeList").getJSONObject(0).getLongValue("userIdx"));
        // The friend's token was registered for the device friend-phone, so the push log must hold
        // a type 113 push to it.
        assertTrue(pushed("friend-phone", "\"type\":\"113\""));

        // A second tap on the same icon removes the like, and the strip hides again.
        row(lv, 0).findViewById(R.id.ivZan).performClick();
        waitUntil("no likers", () -> !row(lv, 0).findViewById(R.id.liZanLayout).isShown());
        assertTrue(info(action).getJSONArray("likeList").isEmpty());
    }

    /** A comment through the input bar, then a reply to his comment ("@name:"); he gets push 112. */
    @Test
    public void commentsAndReplies() {
        MainActivity main = startLoggedIn(me);
        befriend();
        long action = post(friendToken, "新衣服", "");
        // toUserIdx 0 makes a plain comment rather than a reply; the reply below stores the
        // friend's index instead.
        call("setActionComment", "userToken", friendToken, "actionIdx", "" + action, "toUserIdx", "0", "content", "沙发");
        final ListView lv = feed(main, 1);
        PengyouquanMainActivity pma = (PengyouquanMainActivity) lv.getContext();
        // The same comment container is kept across sends, so the waits below expect the row to
        // update it in place rather than replace it.
        final ViewGroup comments = (ViewGroup) row(lv, 0).findViewById(R.id.liPinglunLiebiao);
        assertEquals("小红: 沙发", comment(comments, 0));

        row(lv, 0).findViewById(R.id.ivPinglun).performClick();
        send(pma, "好看");
        waitUntil("my comment", () -> comments.getChildCount() == 2);
        assertEquals("小明: 好看", comment(comments, 1));

        // Tapping someone's comment turns the input bar into a reply to him, shown by the @name
        // hint.
        comments.getChildAt(0).findViewById(R.id.liFrame).performClick();
        assertEquals("@小红:", ((EditText) pma.findViewById(R.id.etContent)).getHint().toString());
        send(pma, "谢谢");
        waitUntil("my reply", () -> comments.getChildCount() == 3);
        // A reply reads sender@receiver: text, unlike a plain comment's sender: text.
        assertEquals("小明@小红: 谢谢", comment(comments, 2));

        JSONArray list = info(action).getJSONArray("commentList");
        // The third stored comment is the reply, so its toUserIdx is the friend's index.
        assertEquals(friend.idx, list.getJSONObject(2).getLongValue("toUserIdx"));
        assertEquals("谢谢", list.getJSONObject(2).getString("content"));
        assertTrue(pushed("friend-phone", "\"message\":\"谢谢\""));
    }

    /** 删除 on my own post, confirmed: it leaves the feed and the backend. */
    @Test
    public void deletesMyOwnPost() {
        MainActivity main = startLoggedIn(me);
        post(app.user.getUserToken(), "发错了", "");
        final ListView lv = feed(main, 1);
        row(lv, 0).findViewById(R.id.tvShanchu).performClick();
        // Deletion waits for the confirm dialog; only its positive button removes the post.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRows(lv, 0);
        assertTrue(call("getMyActionList", "userToken", app.user.getUserToken(), "targetIdx", "" + me.idx, "pageNum", "1").getJSONArray("list").isEmpty());
    }

    /** A post's avatar opens that user's album: his name, a row per post, "共N张" for photos. */
    @Test
    public void opensAFriendsAlbum() throws Exception {
        MainActivity main = startLoggedIn(me);
        befriend();
        // The photos are stored straight in the backend's files; no upload through the app happens
        // here.
        postPhotos("两张", 2);
        post(friendToken, "只有字", "");
        ListView lv = feed(main, 2);
        // Row 0 is the newer text-only post; its avatar still opens the author's album.
        row(lv, 0).findViewById(R.id.ivImg).performClick();
        PengyouquanGerenActivity album = next((Activity) lv.getContext(), PengyouquanGerenActivity.class);
        assertEquals("小红", ((TextView) album.findViewById(R.id.tvTitle)).getText().toString());
        ListView rows = (ListView) album.findViewById(R.id.lvList);
        waitRows(rows, 2);
        assertEquals("只有字", text(rows, 0, R.id.tvContent));
        // A text-only post shows no photo count; the photo post below shows 共2张.
        assertFalse(row(rows, 0).findViewById(R.id.tvCount).isShown());
        assertEquals("共2张", text(rows, 1, R.id.tvCount));
    }

    /** A post with photos opens the viewer ("1/2", like, save), 详情 opens the detail page with its likers and comments. */
    @Test
    public void opensOnePost() throws Exception {
        MainActivity main = startLoggedIn(me);
        befriend();
        long action = postPhotos("看海", 2);
        call("setActionComment", "userToken", friendToken, "actionIdx", "" + action, "toUserIdx", "0", "content", "好美");
        ListView lv = feed(main, 1);
        // The avatar opens the friend's album, whose single row leads to the photo viewer.
        row(lv, 0).findViewById(R.id.ivImg).performClick();
        PengyouquanGerenActivity album = next((Activity) lv.getContext(), PengyouquanGerenActivity.class);
        final ListView rows = (ListView) album.findViewById(R.id.lvList);
        waitRows(rows, 1);
        // Clicking data row 0 starts the viewer for a result; it is built by hand from that
        // intent.
        rows.performItemClick(row(rows, 0), rows.getHeaderViewsCount(), 0);
        Intent open = shadowOf(album).getNextStartedActivityForResult().intent;
        final PengyouquanImageActivity viewer = Robolectric.buildActivity(PengyouquanImageActivity.class, open).setup().get();
        // The title gives the index and total, starting at 1 of the 2 photos.
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.tvTitle)).getText().toString());
        viewer.findViewById(R.id.loOption).performClick();
        // The save runs in the background, so the wait polls the latest toast for its prefix.
        waitUntil("the saved photo", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存到"));
        viewer.findViewById(R.id.ivZan).performClick();
        // A like from the viewer must reach the backend before the detail page is opened and
        // checked.
        waitUntil("the like", () -> !info(action).getJSONArray("likeList").isEmpty());

        viewer.findViewById(R.id.tvXiangqing).performClick();
        final PengyouquanXiangqingActivity detail = next(viewer, PengyouquanXiangqingActivity.class);
        waitUntil("the detail", () -> detail.findViewById(R.id.scrView).isShown());
        assertEquals("看海", ((TextView) detail.findViewById(R.id.tvNeirong)).getText().toString());
        // One liker, the like just made, fills the first row of the likers' list.
        assertEquals(1, ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.liZanLiebiao)).getChildAt(0)).getChildCount());
        ViewGroup comments = (ViewGroup) detail.findViewById(R.id.liPinglunLiebiao);
        assertEquals("好美", ((TextView) comments.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());

        // the viewer closed with the change: the album reloads (its broadcast, then its result)
        settle();
        // Still one row after the reload, so the broadcast and the result each reload the list
        // without adding duplicates.
        assertEquals(1, rows(rows));
        shadowOf(album).receiveResult(open, shadowOf(viewer).getResultCode(), null);
        settle();
        assertEquals(1, rows(rows));
    }

    /** His like and comment reach me as pushes; the bar "new messages" opens them, 清空 clears them. */
    @Test
    public void seesLikesAndCommentsOnMyPosts() {
        MainActivity main = startLoggedIn(me);
        befriend();
        long action = post(app.user.getUserToken(), "周末爬山", "");
        ListView lv = feed(main, 1);
        final PengyouquanMainActivity pma = (PengyouquanMainActivity) lv.getContext();
        // The new-messages bar stays hidden while nothing is unread.
        assertFalse(pma.findViewById(R.id.reXiaoxi).isShown());
        // type 1 sets a like, as opposed to removing it.
        call("setActionLike", "userToken", friendToken, "actionIdx", "" + action, "type", "1");
        call("setActionComment", "userToken", friendToken, "actionIdx", "" + action, "toUserIdx", "0", "content", "带上我");
        deliverPushes();
        waitUntil("the badge", () -> pma.findViewById(R.id.reXiaoxi).isShown());
        // One like plus one comment gives a badge of 2.
        assertEquals("2", ((TextView) pma.findViewById(R.id.tvItemBadge)).getText().toString());

        pma.findViewById(R.id.reXiaoxi).performClick();
        // The bar hides as soon as it is tapped, before the list screen loads.
        assertFalse(pma.findViewById(R.id.reXiaoxi).isShown());
        PengyouquanNewsListActivity news = next(pma, PengyouquanNewsListActivity.class);
        ListView notices = (ListView) news.findViewById(android.R.id.list);
        waitRows(notices, 2);
        // The newest notice comes first: the comment at row 0, and the like at row 1 shown by its
        // like icon.
        assertEquals("带上我", text(notices, 0, R.id.tvContent));
        assertTrue(row(notices, 1).findViewById(R.id.ivZan).isShown());
        news.findViewById(R.id.loOption).performClick();
        waitRows(notices, 0);
        // 清空 also clears the backend's unread count, not just the list.
        assertEquals(0, call("getCommentCount", "userToken", app.user.getUserToken()).getIntValue("count"));
    }

    /** Refusals: an empty post is not sent; others' posts offer no 删除 and the backend refuses it; a post gone meanwhile closes its detail page. */
    @Test
    public void refusesEmptyPostsOthersPostsAndGonePosts() {
        MainActivity main = startLoggedIn(me);
        befriend();
        // The post that goes away is made first, so it is the older one and sits at row 1.
        long gone = post(friendToken, "马上删", "");
        long his = post(friendToken, "他的动态", "");
        ListView lv = feed(main, 2);
        PengyouquanMainActivity pma = (PengyouquanMainActivity) lv.getContext();

        pma.findViewById(R.id.loOption).performLongClick();
        PengyouquanFabuActivity fabu = next(pma, PengyouquanFabuActivity.class);
        // Sending with no text shows a toast and keeps the posting screen open.
        fabu.findViewById(R.id.loOption).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(fabu.isFinishing());

        assertFalse(row(lv, 0).findViewById(R.id.tvShanchu).isShown());
        // The backend refuses to delete another user's post with -2 and keeps its content.
        assertEquals("-2", call("removeAction", "userToken", app.user.getUserToken(), "actionIdx", "" + his).getString("result"));
        assertEquals("他的动态", info(his).getString("content"));

        row(lv, 1).findViewById(R.id.ivImg).performClick();
        PengyouquanGerenActivity album = next(pma, PengyouquanGerenActivity.class);
        ListView rows = (ListView) album.findViewById(R.id.lvList);
        // The friend's album has no extra first row, so two posts give exactly two rows.
        waitRows(rows, 2);
        // The post is removed only after the album has listed it, so its row is still there to
        // tap.
        call("removeAction", "userToken", friendToken, "actionIdx", "" + gone);
        rows.performItemClick(row(rows, 1), rows.getHeaderViewsCount() + 1, 1);
        final PengyouquanXiangqingActivity detail = next(album, PengyouquanXiangqingActivity.class);
        // The detail page finds the post gone, closes itself and shows the failure message.
        waitUntil("the detail page to close", detail::isFinishing);
        assertEquals(album.getString(R.string.msg_fabu_shibai), ShadowToast.getTextOfLatestToast());
    }

    // ---- steps ----

    /** The friend's post with n photos, stored as uploadMultiImage would; returns its actionIdx. */
    private long postPhotos(String content, int n) throws Exception {
        StringBuilder images = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // The content's hash keeps the file names of different posts apart; e.g. 看海 with n = 2
            // stores two files ending _0.png and _1.png.
            String path = "uploads/action/" + friend.idx + "/" + content.hashCode() + "_" + i + ".png";
            backend.store.putFile(path, Files.readAllBytes(new File(image("p" + i + ".png", Color.YELLOW)).toPath()));
            // Paths are joined with commas, with none before the first, in the same form the
            // backend returns in images.
            images.append(i > 0 ? "," : "").append(path);
        }
        // The post itself is made by the friend, so befriend() must have run first.
        return post(friendToken, content, images.toString());
    }

    /** The feed, opened from the main tabs, once it shows n posts. */
    private static ListView feed(MainActivity main, int n) {
        ListView lv = (ListView) openMoments(main).findViewById(R.id.lvList);
        waitRows(lv, n);
        return lv;
    }

    /** Lets the app's background work end (2 s). */
    private static void settle() {
        // The deadline is fixed once, so the wait lasts about 2 s however often the condition is
        // checked.
        final long until = System.currentTimeMillis() + 2000;
        waitUntil("2 s", () -> System.currentTimeMillis() > until);
    }

    /** The post as the app's user gets it. */
    private JSONObject info(long action) {
        // The post as the app's user sees it, with its likeList and commentList.
        return call("getActionInfo", "userToken", app.user.getUserToken(), "actionIdx", "" + action).getJSONObject("info");
    }

    /** Whether a push holding text went to that device. */
    private boolean pushed(String device, String text) {
        // The space after the device id stops friend-phone from also matching a longer id such as
        // friend-phone2.
        for (String line : backend.log()) if (line.startsWith("PUSH cid=" + device + " ") && line.contains(text)) return true;
        return false;
    }

    /** Types into the open input bar and sends. */
    private static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.etContent)).setText(text);
        // The input bar must already be open, from a comment icon or a tapped comment.
        a.findViewById(R.id.tvSend).performClick();
    }

    private static String comment(ViewGroup comments, int i) {
        // The whole line of comment i, including the sender and any @receiver.
        return ((TextView) comments.getChildAt(i).findViewById(R.id.tvComment)).getText().toString();
    }

    /** These pictures saved as photos of the device: the media provider keeps a copy of each and lists it. */
    private void gallery(String... paths) throws Exception {
        for (String path : paths) {
            ContentValues v = new ContentValues();
            // Each picture gets its own row with its file name and a PNG type; its bytes are then
            // written through the row's URI.
            v.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            OutputStream out = app.getContentResolver().openOutputStream(
                    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
            out.write(Files.readAllBytes(new File(path).toPath()));
            // The stream is closed so the copy is complete before a picker reads it.
            out.close();
        }
    }

    /** In the picker that from started: taps the photos of these cells (the grid draws each), 完成 when it takes several, and hands its result back. */
    private static void pick(Activity from, int... cells) {
        Intent it = shadowOf(from).getNextStartedActivityForResult().intent;
        // The screen must have started the multi-image picker, or the test fails here.
        assertEquals(MultiImageSelectorActivity.class.getName(), it.getComponent().getClassName());
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, it).setup().get();
        // Queued main-thread work is run so the grid has cells before they are tapped.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) picker.findViewById(R.id.mis_grid);
        // Each cell is passed with the same value as its position and its id.
        for (int c : cells) grid.performItemClick(grid.getChildAt(c), c, c);
        // A single-choice picker has already finished on the tap; only one that takes several
        // needs 完成.
        if (!picker.isFinishing()) picker.findViewById(R.id.mis_commit).performClick();
        shadowOf(from).receiveResult(it, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Types the text into the posting screen and sends it; the screen closes. */
    private static void publish(final PengyouquanFabuActivity fabu, String text) {
        ((EditText) fabu.findViewById(R.id.etContent)).setText(text);
        fabu.findViewById(R.id.loOption).performClick();
        // Sending is asynchronous; the screen finishing marks that the post went out.
        waitUntil("the post to be sent", fabu::isFinishing);
    }

    /** A picture in the device's storage. */
    private String image(String name, int color) throws Exception {
        // A solid square in the given colour; PNG is lossless, so the quality of 100 has no
        // effect.
        Bitmap bmp = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        // Kept in the app's external files directory; the returned path is what gallery() and the
        // byte comparisons read.
        File f = new File(app.getExternalFilesDir(null), name);
        FileOutputStream out = new FileOutputStream(f);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f.getPath();
    }

    /** Makes the app's user and friend friends (the friends area's calls). */
    private void befriend() {
        // The device id given here is the one pushed() looks for in the push log.
        friendToken = tokenOn("friend-phone", friend);
        // The app's user asks and the friend permits; both must answer 1, and a failure message
        // shows the whole response.
        JSONObject r = call("requestAddMsgFriend", "userToken", app.user.getUserToken(), "platformId", "42",
                "friendIdx", "" + friend.idx, "checkInfo", "");
        assertEquals(r.toJSONString(), "1", r.getString("result"));
        r = call("permitAddMsgFriend", "userToken", friendToken, "platformId", "42", "friendIdx", "" + me.idx);
        assertEquals(r.toJSONString(), "1", r.getString("result"));
    }

    /** Another device's post; returns its actionIdx. */
    private static long post(String token, String content, String images) {
        // A failed post stops the test at once with the backend's full answer, instead of
        // returning a bad index.
        JSONObject r = call("createAction", "userToken", token, "content", content, "images", images);
        assertEquals(r.toJSONString(), "1", r.getString("result"));
        return r.getLongValue("actionIdx");
    }

    private static PengyouquanMainActivity openMoments(MainActivity main) {
        // Tab 3 holds 我, whose friends-circle entry opens the moments screen.
        main.getTabHost().setCurrentTab(3);
        WodeMainActivity wode = (WodeMainActivity) main.getCurrentActivity();
        wode.findViewById(R.id.llFriend).performClick();
        return next(wode, PengyouquanMainActivity.class);
    }

    private static int rows(ListView lv) {
        // Headers and footers are left out of the count; e.g. 12 items with one header and one
        // footer give 10 rows.
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static void waitRows(final ListView lv, final int n) {
        waitUntil(n + " rows", () -> rows(lv) == n);
    }

    /** The view of row (after the headers), as the list shows it, or null when it is off screen. */
    private static View row(ListView lv, int row) {
        // The child index adds the headers and subtracts the first visible position; e.g. one
        // header, nothing scrolled, row 0 is child 1.
        return row >= rows(lv) ? null : lv.getChildAt(row + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
    }

    private static String text(ListView lv, int row, int id) {
        View v = row(lv, row);
        // Null when the row is not on screen, so a waitUntil on it keeps polling instead of
        // failing.
        return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A pull on the list: down (dy > 0) at its top refreshes, up at its end loads more. */
    private static void pull(ListView lv, float dy) {
        // The list is scrolled to its top or bottom first, and queued layout runs, so the drag
        // starts at the edge that triggers the load.
        lv.setSelection(dy > 0 ? 0 : lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // A 50 ms down, move, up gesture at x 50; e.g. dy -300 drags from y 100 to y -200.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100 + dy, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100 + dy, 0));
    }
}
