/*
 * Drives group and team flows end to end through the app's own screens as the logged-in user,
 * while other users act through direct server calls made with their own tokens, and then checks
 * the server's rules for group calls. Each direct call goes through as, which puts a token and an
 * install id ahead of the call's own pairs. token caches one session per user in tokens, but hands
 * back the app's own token for me once start has set main. So each test sets me before start, and
 * the screen helpers (friendsTab, chatRooms, teamGroups, profile) need main from start. Screens
 * are chained with next, clickRow and back, and results are checked both on screen and through
 * getGroupInfo.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.Store;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.haoyou.HaoyouChazhaoActivity;
import com.elvorio.wsy.haoyou.HaoyouMainActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.input.InputTextActivity;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.qun.CreateGroupActivity;
import com.elvorio.wsy.qun.LiaotianshiMainActivity;
import com.elvorio.wsy.qun.QunMemberActivity;
import com.elvorio.wsy.qun.QunQrActivity;
import com.elvorio.wsy.qun.QunZhiliaoActivity;
import com.elvorio.wsy.qun.QunZhiliaoGengduoActivity;
import com.elvorio.wsy.qun.SelectMemberActivity;
import com.elvorio.wsy.qun.TuanduiMainActivity;
import com.elvorio.wsy.qun.TuanduiQunListActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyUtil;
import org.selrivo.crop.CropImage;
import org.selrivo.db.DBUtil;
import org.selrivo.qrcode.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Groups and teams through the app's screens, with the others of a group acting from
 * their own devices; then the rules the group calls keep. Friend groups need the friends' calls
 * (requestAddMsgFriend, permitAddMsgFriend, getMsgFriendList); team groups need getFriendList.
 */
public class GroupTest extends AppTestBase {

    /**
     * Keyed by user idx, so each user keeps one device session across all his calls; filled lazily
     * by token.
     */
    private final Map<Long, String> tokens = new HashMap<>();
    /**
     * The user the app runs as; token compares against it by reference, so calls must pass this
     * same object.
     */
    private Store.User me;
    /**
     * Set by start; until then token treats me like any other user with a device of his own.
     */
    private MainActivity main;

    /** u's token: the app's own for the app's user once it runs, else u's on a device of his own. */
    private String token(Store.User u) {
        // Once the app has logged in, its own token is used, so calls as me share the app's
        // session rather than open a second device.
        if (main != null && u == me) return app.user.getUserToken();
        // The first call for a user logs him in on "device" plus his idx, and later calls reuse
        // that token; calling token(u) on its own makes that login happen before the app starts.
        if (!tokens.containsKey(u.idx)) tokens.put(u.idx, tokenOn("device" + u.idx, u));
        return tokens.get(u.idx);
    }

    /** A call of u's: POST clientAPI/name with his token. */
    private JSONObject as(Store.User u, String name, String... keyValues) {
        // Four slots ahead of the caller's pairs: two pairs (4 strings) give an array of 8, with
        // userToken and installId first.
        String[] all = new String[keyValues.length + 4];
        all[0] = "userToken";
        all[1] = token(u);
        all[2] = "installId";
        // The install id is the same device name that token used, so token and install id name one
        // device.
        all[3] = "device" + u.idx;
        // keyValues must come as key, value pairs; they are copied after the fixed four, in order
        // and unchanged.
        System.arraycopy(keyValues, 0, all, 4, keyValues.length);
        return call(name, all);
    }

    private void befriend(Store.User a, Store.User b) {
        // a asks first and b permits; the permit must answer result 1, so a failed friendship
        // stops the test here.
        as(a, "requestAddMsgFriend", "platformId", "42", "friendIdx", "" + b.idx, "checkInfo", "你好");
        assertEquals("1", as(b, "permitAddMsgFriend", "platformId", "42", "friendIdx", "" + a.idx).getString("result"));
    }

    /** A group of chatType 1 (friends) or 0 (team) that maker makes with the others. */
    private long group(Store.User maker, int chatType, String name, Store.User... others) {
        StringBuilder idx = new StringBuilder();
        // Joins the idx values with commas and no trailing comma: idx 5 and 7 give "5,7", and no
        // others give an empty list.
        for (Store.User u : others) idx.append(idx.length() == 0 ? "" : ",").append(u.idx);
        // chatType 1 maps to makeMsgGroup and any other value to makeGroup; the maker is left out
        // of idxList.
        JSONObject r = as(maker, chatType == 1 ? "makeMsgGroup" : "makeGroup", "groupName", name, "idxList", idx.toString());
        // The whole reply is the failure message, so a refused group shows the server's answer.
        assertEquals(r.toJSONString(), "1", r.getString("result"));
        return r.getLongValue("groupIdx");
    }

    private JSONObject info(Store.User u, long group) {
        // Only the info object is returned; a reply without info gives null, so checks on a gone
        // group read result through as instead.
        return as(u, "getGroupInfo", "groupIdx", "" + group).getJSONObject("info");
    }

    private Store.User teamOf(Store.User referrer, String phone, String name) {
        Store.User u = user(phone, name);
        // The referrer link is what lets the referrer make a team group (chatType 0) that holds u.
        u.referrerIdx = referrer.idx;
        return u;
    }

    private MainActivity start() {
        // Assigning main here switches token to the app's own token for me from now on.
        return main = startLoggedIn(me);
    }

    private HaoyouMainActivity friendsTab() {
        // Tab 1 is the friends tab; its activity is read back from the tab host, so the cast fails
        // if the tab order changes.
        main.getTabHost().setCurrentTab(1);
        return (HaoyouMainActivity) main.getCurrentActivity();
    }

    /** 好友 → 聊天室. */
    private LiaotianshiMainActivity chatRooms() {
        HaoyouMainActivity friends = friendsTab();
        friends.findViewById(R.id.liLiaotianshi).performClick();
        return next(friends, LiaotianshiMainActivity.class);
    }

    /** 好友 → 我的团队 → 群聊. */
    private TuanduiQunListActivity teamGroups() {
        HaoyouMainActivity friends = friendsTab();
        friends.findViewById(R.id.liWodetuandui).performClick();
        TuanduiMainActivity team = next(friends, TuanduiMainActivity.class);
        // The team screen is a list whose group chat row is found by its label, so the row must be
        // shown before the click.
        clickRow(list(team), getString(R.string.label_qunliao));
        return next(team, TuanduiQunListActivity.class);
    }

    /** A group's row of a list screen → its profile, filled in. */
    private QunZhiliaoActivity profile(Activity groups, String name) {
        clickRow(list(groups), name);
        // loaded blocks until the name is filled in, so later reads of the profile's views see the
        // server's data.
        return loaded(next(groups, QunZhiliaoActivity.class));
    }

    private static QunZhiliaoActivity loaded(final QunZhiliaoActivity qz) {
        waitUntil("the group's profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An empty name view means the group info has not arrived yet; any text ends the
                // wait.
                return text(qz, R.id.tvQunmingcheng).length() > 0;
            }
        });
        return qz;
    }

    private static ListView list(Activity a) {
        View v = a.findViewById(R.id.lvList);
        // Some screens use a plain ListView, others a pull-to-refresh wrapper whose inner list is
        // returned; any other view type fails the cast.
        if (v instanceof ListView) return (ListView) v;
        return ((com.handmark.pulltorefresh.library.PullToRefreshListView) v).getRefreshableView();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String getString(int id) {
        return app.getString(id);
    }

    /** The shown row of lv with a text view reading text, or null. */
    private static View row(ListView lv, String text) {
        // Only rows now laid out as children are searched, not the adapter's data, so a row
        // scrolled out of view is not found.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (holds(lv.getChildAt(i), text)) return lv.getChildAt(i);
        }
        return null;
    }

    private static boolean holds(View v, String text) {
        // Matches the whole text exactly, and only on a shown view, so hidden text views do not
        // count.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
        // Searches depth first through nested groups, so a row matches if any descendant shows the
        // text.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static View waitRow(final ListView lv, final String text) {
        waitUntil("the row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list itself must be shown too, so a list on a screen that is not visible yet
                // does not end the wait.
                return lv.isShown() && row(lv, text) != null;
            }
        });
        // Searched again after the wait; if the row went away in between this gives null.
        return row(lv, text);
    }

    private static void clickRow(ListView lv, String text) {
        View v = waitRow(lv, text);
        // The position comes from the row's view and the id from the adapter at that position, as
        // a real tap would pass them to the item click listener.
        int pos = lv.getPositionForView(v);
        lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
    }

    /** Waits for the activity from starts for a result and runs it. */
    private static <A extends Activity> A nextForResult(Activity from, Class<A> cls) {
        A a = next(from, cls);
        // Besides reaching cls, from must have started it for a result, or back would have nothing
        // to hand back.
        assertNotNull(shadowOf(from).getNextStartedActivityForResult());
        return a;
    }

    /** Hands what done returned to from, as Android would when done finishes. */
    private static void back(Activity from, Activity done) {
        // done must already be finishing before its result is delivered.
        assertTrue(done.isFinishing());
        // The request intent handed back is done's own starting intent, with the result code and
        // data that done set.
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static void confirm() {
        // Takes the most recent alert dialog, so it must follow right after the action that opens
        // one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void waitToast(final String text) {
        waitUntil("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast counts; a matching toast that was shown and then replaced
                // does not end the wait.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The text of the QR code that v shows, or null while it shows none. */
    private static String qrText(ImageView v) {
        Drawable d = v.getDrawable();
        // No drawable, or a zero width, means no image yet, so callers wait and ask again.
        if (d == null || d.getIntrinsicWidth() <= 0) return null;
        // The drawable is drawn into an ARGB bitmap of its intrinsic size; 300 by 300 gives a
        // pixel buffer of 90000 below.
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            // ZXing's QR reader decodes the pixels' luminance; any failure, including no code
            // found, gives null.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    /** The intent from started for a result (an app outside this one: album), taken off both lists. */
    private static Intent startedForResult(Activity from) {
        Intent it = shadowOf(from).getNextStartedActivityForResult().intent;
        // The intent is read off the plain started list too, so both lists move past this request.
        shadowOf(from).getNextStartedActivity();
        return it;
    }

    // ---- groups and teams ----

    /** The chat rooms and the team groups I am in, searched by name; a row opens the group. */
    @Test
    public void browsesMyChatRoomsAndTeamGroups() {
        me = user("13800000001", "小明");
        Store.User friend = user("13800000002", "小红");
        Store.User referrer = user("13800000003", "老王");
        // With me under the referrer, the referrer's team group below may hold me.
        me.referrerIdx = referrer.idx;
        // The friendship must come first, or the friend's makeMsgGroup with me is not accepted.
        befriend(friend, me);
        group(friend, 1, "周末聚会", me);
        group(friend, 1, "读书会", me);
        group(referrer, 0, "销售一组", me);
        // The groups exist before start, so the first load of each list already holds them.
        start();

        LiaotianshiMainActivity rooms = chatRooms();
        waitRow(list(rooms), "读书会");
        // Two rooms, and the team group is not among them: the chat rooms list shows the two
        // friend groups only.
        assertEquals(2, list(rooms).getAdapter().getCount());
        ((EditText) rooms.findViewById(R.id.etKeyword)).setText("周末");
        // The keyword filters the adapter at once, with no wait: one of the two names holds it.
        assertEquals(1, list(rooms).getAdapter().getCount());
        // After resumeOffline the filter still finds one room from the rows already loaded.
        resumeOffline(rooms);
        ((EditText) rooms.findViewById(R.id.etKeyword)).setText("读书");
        assertEquals(1, list(rooms).getAdapter().getCount());
        ((EditText) rooms.findViewById(R.id.etKeyword)).setText("周末");
        QunZhiliaoActivity qz = profile(rooms, "周末聚会");
        assertEquals("周末聚会", text(qz, R.id.tvQunmingcheng));

        TuanduiQunListActivity teams = teamGroups();
        waitRow(list(teams), "销售一组");
        // The empty notice is hidden because the team list has a row.
        assertEquals(View.GONE, teams.findViewById(R.id.tvNotExist).getVisibility());
    }

    /** A long press takes a team group off my list, here and on the server. */
    @Test
    public void removesAGroupFromMyList() {
        Store.User referrer = user("13800000003", "老王");
        me = teamOf(referrer, "13800000001", "小明");
        group(referrer, 0, "销售一组", me);
        group(referrer, 0, "销售二组", me);
        start();

        TuanduiQunListActivity teams = teamGroups();
        View v = waitRow(list(teams), "销售一组");
        ListView lv = list(teams);
        int pos = lv.getPositionForView(v);
        // The long click listener is called directly with the row's view and its position.
        lv.getOnItemLongClickListener().onItemLongClick(lv, v, pos, pos);
        // The delete asks first; confirm presses the dialog's positive button.
        confirm();
        waitToast(getString(R.string.msg_shanchu_chenggong));
        // Only the long-pressed group leaves the list; the other row stays.
        assertTrue(row(lv, "销售一组") == null && row(lv, "销售二组") != null);
        // Read with me's app token, the contact list shows the delete reached the server: one
        // group left, the second.
        JSONArray left = as(me, "getGroupContactList").getJSONArray("contactList");
        assertEquals(1, left.size());
        assertEquals("销售二组", left.getJSONObject(0).getString("groupName"));
    }

    /** Ticked friends and a name make a group; its chat opens and the friends hear of it. */
    @Test
    public void createsAGroupWithFriends() {
        me = user("13800000001", "小明");
        Store.User a = user("13800000002", "小红");
        Store.User b = user("13800000003", "小刚");
        befriend(a, me);
        befriend(b, me);
        // a gets a device session before the app starts.
        token(a);
        start();

        LiaotianshiMainActivity rooms = chatRooms();
        // loOption on the chat room list opens group creation.
        rooms.findViewById(R.id.loOption).performClick();
        CreateGroupActivity create = next(rooms, CreateGroupActivity.class);
        clickRow(list(create), "小红");
        clickRow(list(create), "小刚");
        // With two friends ticked, loOption asks for the name in a dialog with an etValue field.
        create.findViewById(R.id.loOption).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.etValue)).setText("同学群");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chattingActivity chat = next(create, chattingActivity.class);

        // The chat gets the new group as a NewsItem extra whose targetIdx is the group's idx.
        NewsItem item = chat.getIntent().<NewsItem>getParcelableExtra("sel_item");
        JSONObject info = info(me, item.targetIdx);
        assertEquals("同学群", info.getString("groupName"));
        // Members list the maker first, then the friends; b comes before a here though a was
        // ticked first.
        assertEquals(me.idx + "," + b.idx + "," + a.idx, info.getString("members"));
        assertEquals(me.idx, info.getLongValue("makerIdx"));
        // The backend's log holds an entry of type 105 for the new group.
        assertTrue(backend.log().toString().contains("\"type\":\"105\""));
        assertTrue(create.isFinishing());
    }

    /** A group's profile: count, name, notice and members; an avatar opens that member. */
    @Test
    public void showsAGroupsProfile() {
        me = user("13800000001", "小明");
        Store.User owner = user("13800000002", "小红");
        Store.User b = user("13800000003", "小刚");
        befriend(owner, me);
        befriend(owner, b);
        long g = group(owner, 1, "周末聚会", me, b);
        // The owner posts the notice by a direct call, so the profile must read it from the
        // server.
        as(owner, "setGroupNews", "groupIdx", "" + g, "chatType", "1", "groupNews", "周六十点见");
        start();

        QunZhiliaoActivity qz = profile(chatRooms(), "周末聚会");
        // The count is the member total, owner plus two, followed by the unit label.
        assertEquals("3" + getString(R.string.label_ren), text(qz, R.id.tvChengyuanshu));
        assertEquals("周六十点见", text(qz, R.id.tvGonggao));
        // The member area is a column of rows, and row 0 holds the first avatars, three here.
        LinearLayout grid = (LinearLayout) ((ViewGroup) qz.findViewById(R.id.liChengyuanList)).getChildAt(0);
        assertEquals(3, grid.getChildCount());
        qz.findViewById(R.id.liQunMingcheng).performClick();
        // me is not the owner, so tapping the name shows a toast instead of opening the editor.
        assertEquals(getString(R.string.msg_qunzhu_zhineng_xiugai_qunmingcheng), ShadowToast.getTextOfLatestToast());
        // The third avatar is b's, by the member order owner, me, b.
        grid.getChildAt(2).findViewById(R.id.ivImage).performClick();
        YonghuZhiliaoActivity profile = next(qz, YonghuZhiliaoActivity.class);
        // The user profile gets the member's idx as IT_KEY_IDX; 0 is only the default when it is
        // missing.
        assertEquals(b.idx, profile.getIntent().getLongExtra("IT_KEY_IDX", 0));
    }

    /** A chat room's QR, scanned from the album, shows the group to a stranger, who joins it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void joinsAGroupThroughItsQrCode() throws Exception {
        me = user("13800000001", "小明");
        Store.User owner = user("13800000002", "小红");
        Store.User b = user("13800000003", "小刚");
        befriend(owner, b);
        // me is neither in the group nor the owner's friend.
        long g = group(owner, 1, "周末聚会", b);
        File qr = new File(app.getCacheDir(), "qr.png");
        // The QR image is fetched from the URL the app itself builds for a chat room of idx g.
        try (InputStream in = new URL(UtilsMe.getQrcodeUrl(GlobalConst.QRCORD_LIAOTIANSHI, g)).openStream();
             FileOutputStream out = new FileOutputStream(qr)) {
            // Copied byte by byte into the cache file that the album pick hands back below.
            for (int c; (c = in.read()) >= 0; ) out.write(c);
        }
        // With the camera permission granted, the scanner screen opens with no prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        start();

        HaoyouMainActivity friends = friendsTab();
        friends.findViewById(R.id.loOption).performClick();
        HaoyouChazhaoActivity find = next(friends, HaoyouChazhaoActivity.class);
        find.findViewById(R.id.loOption).performClick();
        CaptureActivity scan = next(find, CaptureActivity.class);
        scan.findViewById(R.id.btnCaptureAlbum).performClick();
        // The scanner's album request is taken off and answered with the saved file, as if the
        // album had picked it.
        Intent pick = startedForResult(scan);
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qr)));
        QunZhiliaoActivity qz = loaded(next(scan, QunZhiliaoActivity.class));
        // For someone not in the group, the profile's main button reads as the join label.
        assertEquals(getString(R.string.label_add_qunliao), text(qz, R.id.btnFasong));

        qz.findViewById(R.id.btnFasong).performClick();
        next(qz, chattingActivity.class);
        // The test waits until the owner sees me at the end of the members.
        waitUntil("me in the group", () -> info(owner, g).getString("members").endsWith("," + me.idx));
        assertEquals(1, info(me, g).getIntValue("isMember"));
    }

    /** The owner renames a group, posts its notice (InputTextActivity) and sets its icon (crop, upload). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownerEditsNameNoticeAndIcon() throws Exception {
        me = user("13800000001", "小明");
        // t is in me's team, so me can make a team group with t and owns it.
        Store.User t = teamOf(me, "13800000002", "小红");
        long g = group(me, 0, "销售一组", t);
        start();
        QunZhiliaoActivity qz = profile(teamGroups(), "销售一组");

        qz.findViewById(R.id.liQunMingcheng).performClick();
        // The editor opens for a result, filled in with the current name.
        InputTextActivity input = nextForResult(qz, InputTextActivity.class);
        assertEquals("销售一组", ((EditText) input.findViewById(R.id.etInput)).getText().toString());
        ((EditText) input.findViewById(R.id.etInput)).setText("销售冠军组");
        input.findViewById(R.id.loOption).performClick();
        // The editor finished on loOption; back hands its result to the profile, which then saves
        // the name.
        back(qz, input);
        waitUntil("the new name", () -> text(qz, R.id.tvQunmingcheng).equals("销售冠军组"));

        qz.findViewById(R.id.liGonggao).performClick();
        input = nextForResult(qz, InputTextActivity.class);
        ((EditText) input.findViewById(R.id.etInput)).setText("本月冲刺");
        input.findViewById(R.id.loOption).performClick();
        back(qz, input);
        waitUntil("the notice", () -> text(qz, R.id.tvGonggao).equals("本月冲刺"));
        // t, another member, reads the new name and notice from the server.
        JSONObject info = info(t, g);
        assertEquals("销售冠军组", info.getString("groupName"));
        assertEquals("本月冲刺", info.getString("news"));

        File picture = new File(app.getCacheDir(), "album.png");
        Bitmap red = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // A 60 by 40 picture, not square, so the square check at the end shows the crop took
        // effect.
        red.eraseColor(0xFFCC0000);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        qz.findViewById(R.id.liQunTouxiang).performClick();
        ActionSheet2Activity sheet = nextForResult(qz, ActionSheet2Activity.class);
        // The action sheet's answer is given as selected 1001, the choice that leads to the album
        // pick below.
        shadowOf(qz).receiveResult(sheet.getIntent(), Activity.RESULT_OK, new Intent().putExtra("selected", 1001));
        Intent pick = startedForResult(qz);
        // The picture is asked for with ACTION_PICK, from outside the app.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(qz).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picked file goes to the crop screen for a result.
        CropImage crop = nextForResult(qz, CropImage.class);
        crop.findViewById(R.id.btnCropSave).performClick();
        back(qz, crop);
        waitUntil("the icon on the server", () -> backend.store.file("uploads/group0/group" + g + ".png") != null);
        byte[] icon = backend.store.file("uploads/group1/group" + g + ".png");
        // The uploaded icon decodes to a square, unlike the 60 by 40 source.
        Bitmap square = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        assertEquals(square.getWidth(), square.getHeight());
    }

    /** A group's QR card shows its name and a QR naming the group. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsAGroupsQrCode() throws Exception {
        Store.User referrer = user("13800000003", "老王");
        me = teamOf(referrer, "13800000001", "小明");
        long g = group(referrer, 0, "销售一组", me);
        start();
        QunZhiliaoActivity qz = profile(teamGroups(), "销售一组");

        qz.findViewById(R.id.liQunErweima).performClick();
        final QunQrActivity card = next(qz, QunQrActivity.class);
        assertEquals("销售一组", text(card, R.id.tvName));
        // The QR image comes later; the wait ends once it decodes.
        waitUntil("the QR image", () -> qrText((ImageView) card.findViewById(R.id.ivQr)) != null);
        String qr = qrText((ImageView) card.findViewById(R.id.ivQr));
        // The decoded text must end with the team kind and the group's idx, such as "&idx=7" for
        // group 7; on failure the message shows the whole text.
        assertTrue(qr, qr.endsWith("kind=" + GlobalConst.QRCORD_TUANDAI + "&idx=" + g));
    }

    /** The members of my chat room, and I remove one by the row's swipe menu; he hears of it. */
    @Test
    public void ownerRemovesAMember() {
        me = user("13800000001", "小明");
        Store.User a = user("13800000002", "小红");
        Store.User b = user("13800000003", "小刚");
        befriend(a, me);
        befriend(b, me);
        long g = group(me, 1, "周末聚会", a, b);
        start();
        QunZhiliaoActivity qz = profile(chatRooms(), "周末聚会");

        qz.findViewById(R.id.liQunchengyuan).performClick();
        QunMemberActivity members = nextForResult(qz, QunMemberActivity.class);
        ListView lv = list(members);
        waitRow(lv, "小刚");
        assertEquals(getString(R.string.label_qunchengyuan) + "(3)", text(members, R.id.tvTitle));
        // The owner sees loOption on the member list.
        assertEquals(View.VISIBLE, members.findViewById(R.id.loOption).getVisibility());
        ViewGroup row = (ViewGroup) row(lv, "小刚");
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        confirm();
        waitToast(getString(R.string.msg_shanchu_chenggong));
        // The title's count drops from 3 to 2 after the toast.
        assertEquals(getString(R.string.label_qunchengyuan) + "(2)", text(members, R.id.tvTitle));
        // The server keeps the remaining order: maker, then a.
        assertEquals(me.idx + "," + a.idx, info(a, g).getString("members"));
        assertTrue(backend.log().toString().contains("\"type\":\"104\""));
        // me's row has a single child, without the second child that b's row had.
        assertEquals(1, ((ViewGroup) row(lv, "小明")).getChildCount());

        // Back finishes the member list, and its result makes the profile refresh its count to 2.
        members.onBackPressed();
        back(qz, members);
        waitUntil("the count", () -> text(qz, R.id.tvChengyuanshu).equals("2" + getString(R.string.label_ren)));
    }

    /** "+" picks more members; those already in the group, beyond the 9 shown too, are greyed. */
    @Test
    public void addsMembersBeyondTheNineShown() {
        me = user("13800000001", "小明");
        // Ten members besides me: nine numbered by i and a tenth; fresh stays out of the group.
        Store.User[] in = new Store.User[10];
        for (int i = 0; i < 9; i++) in[i] = teamOf(me, "1380000001" + i, "成员" + i);
        in[9] = teamOf(me, "13800000020", "阿十");
        Store.User fresh = teamOf(me, "13800000021", "阿新");
        long g = group(me, 0, "销售一组", in);
        start();
        QunZhiliaoActivity qz = profile(teamGroups(), "销售一组");

        LinearLayout grid = (LinearLayout) qz.findViewById(R.id.liChengyuanList);
        LinearLayout second = (LinearLayout) grid.getChildAt(1);
        // The last avatar of the second row is the add button.
        second.getChildAt(second.getChildCount() - 1).findViewById(R.id.ivImage).performClick();
        SelectMemberActivity pick = nextForResult(qz, SelectMemberActivity.class);
        // The picker counts all 11 members, including those the profile does not show.
        assertEquals(getString(R.string.label_qunchengyuan) + "(11)", text(pick, R.id.tvTitle));
        clickRow(list(pick), "阿十");
        // Of the two clicked, only fresh is not a member already.
        clickRow(list(pick), "阿新");
        pick.findViewById(R.id.loOption).performClick();
        // The result carries only fresh's idx in IT_KEY_1, though two rows were clicked.
        assertEquals("" + fresh.idx, shadowOf(pick).getResultIntent().getStringExtra("IT_KEY_1"));
        back(qz, pick);
        waitToast(getString(R.string.msg_tianjia_chenggong));
        // 12 is me, the ten members and fresh.
        waitUntil("the count", () -> text(qz, R.id.tvChengyuanshu).equals("12" + getString(R.string.label_ren)));
        assertTrue(info(me, g).getString("members").endsWith("," + fresh.idx));
    }

    /** More members by the old route: the chat's settings → its members' grid → "+" picks a friend to add. */
    @Test
    public void addsAMemberFromTheChatsSettings() {
        me = user("13800000001", "小明");
        Store.User a = user("13800000002", "小红");
        Store.User b = user("13800000003", "小刚");
        befriend(a, me);
        befriend(b, me);
        long g = group(me, 1, "周末聚会", a);
        start();
        QunZhiliaoActivity qz = profile(chatRooms(), "周末聚会");
        qz.findViewById(R.id.btnFasong).performClick();
        chattingActivity chat = next(qz, chattingActivity.class);
        chat.findViewById(R.id.loOption).performClick();
        chattingSettingActivity settings = nextForResult(chat, chattingSettingActivity.class);
        settings.findViewById(R.id.llChatGroup).performClick();
        final groupMemberActivity grid = nextForResult(settings, groupMemberActivity.class);

        final GridView gv = (GridView) grid.findViewById(R.id.gvGrid);
        waitUntil("the members", () -> text(grid, R.id.tvTitle).endsWith("(2)"));
        // Position 2 follows the two members and is the add cell; no view is passed.
        gv.performItemClick(null, 2, 2);
        selectMemberActivity pick = nextForResult(grid, selectMemberActivity.class);
        // The picker did not finish at once: it waits for a pick.
        assertFalse(pick.isFinishing());
        clickRow(list(pick), "小刚");
        pick.findViewById(R.id.loOption).performClick();
        back(grid, pick);
        waitUntil("the members", () -> text(grid, R.id.tvTitle).endsWith("(3)"));
        // b is appended after the members already there.
        assertEquals(me.idx + "," + a.idx + "," + b.idx, info(a, g).getString("members"));
    }

    /** A member leaves a group and the owner dissolves another; the others hear of it. */
    @Test
    public void leavesOneGroupAndDissolvesAnother() {
        Store.User referrer = user("13800000003", "老王");
        me = teamOf(referrer, "13800000001", "小明");
        Store.User t = teamOf(me, "13800000002", "小红");
        long left = group(referrer, 0, "销售一组", me);
        long gone = group(me, 0, "销售二组", t);
        // t gets a device session before start.
        token(t);
        start();
        TuanduiQunListActivity teams = teamGroups();

        leaveOrDissolve(teams, "销售一组", R.string.label_tuichuqun, R.string.msg_tuichuqun_chenggong);
        // After leaving, me is no longer a member and only the referrer remains.
        assertEquals(0, info(me, left).getIntValue("isMember"));
        assertEquals("" + referrer.idx, info(referrer, left).getString("members"));

        leaveOrDissolve(teams, "销售二组", R.string.label_jiesanqun, R.string.msg_jiesanqun_chenggong);
        // The dissolved group answers -1 to its former member.
        assertEquals("-1", as(t, "getGroupInfo", "groupIdx", "" + gone).getString("result"));
        assertTrue(backend.log().toString().contains("\"type\":\"106\""));
        // With both groups gone, the team list shows its empty notice.
        waitUntil("the list without them", () -> teams.findViewById(R.id.tvNotExist).isShown());
    }

    private void leaveOrDissolve(TuanduiQunListActivity teams, String name, int button, int toast) {
        // The more screen's button leaves for a member and dissolves for the owner; its label is
        // checked first, and after confirm and the toast its result closes the profile too.
        QunZhiliaoActivity qz = profile(teams, name);
        qz.findViewById(R.id.loOption).performClick();
        QunZhiliaoGengduoActivity more = nextForResult(qz, QunZhiliaoGengduoActivity.class);
        assertEquals(getString(button), text(more, R.id.btnConfirm));
        more.findViewById(R.id.btnConfirm).performClick();
        confirm();
        waitToast(getString(toast));
        back(qz, more);
        assertTrue(qz.isFinishing());
    }

    /** Pushes tell me that I was removed from a group (its chat is cleared) and added to another. */
    @Test
    public void learnsByPushWhenRemovedOrAdded() {
        Store.User referrer = user("13800000003", "老王");
        me = teamOf(referrer, "13800000001", "小明");
        long g = group(referrer, 0, "销售一组", me);
        start();
        // A local chat entry for g is stored, so the removal has a chat to clear.
        NewsItem news = new NewsItem();
        news.isGroup = 1;
        news.userIdx = me.idx;
        news.targetIdx = g;
        news.name = "销售一组";
        news.content = "创建聊天";
        news.msgDate = "" + MyUtil.getNowTimestamp();
        DBUtil.addNews(app, news, 0);
        TuanduiQunListActivity teams = teamGroups();
        waitRow(list(teams), "销售一组");

        // The referrer takes me out with delFlag 1.
        as(referrer, "addDelGroupUser", "groupIdx", "" + g, "idxList", "" + me.idx, "delFlag", "1");
        deliverPushes();
        assertEquals("您已被移出群“销售一组”", ShadowToast.getTextOfLatestToast());
        // No news entry for g is left after the removal.
        assertFalse(hasNews(g, null));
        waitUntil("the list without it", () -> teams.findViewById(R.id.tvNotExist).isShown());

        long g2 = group(referrer, 0, "销售二组", me);
        deliverPushes();
        // Being added to a new group leaves a news entry for it with the join text.
        assertTrue(hasNews(g2, "加入聊天"));
    }

    private boolean hasNews(long group, String content) {
        for (NewsItem n : DBUtil.readNewsList(app, me.idx)) {
            if (n.isGroup == 1 && n.targetIdx == group && (content == null || content.equals(n.content))) return true;
        }
        return false;
    }

    // ---- the rules the group calls keep ----

    /** Only the owner edits: a member's setGroupNews and setGroupName get -3, a gone group -2. */
    @Test
    public void onlyTheOwnerEditsAndAGoneGroupIsRefused() {
        me = user("13800000001", "小明");
        Store.User member = teamOf(me, "13800000002", "小红");
        long g = group(me, 0, "销售一组", member);
        // A member's edits are refused with -3; removing users as a member, removing himself or
        // leaving as owner, and dissolving as a member all get -1.
        assertEquals("-3", as(member, "setGroupNews", "groupIdx", "" + g, "chatType", "0", "groupNews", "x").getString("result"));
        assertEquals("-3", as(member, "setGroupName", "groupIdx", "" + g, "chatType", "0", "groupName", "x").getString("result"));
        assertEquals("-1", as(member, "addDelGroupUser", "groupIdx", "" + g, "idxList", "" + me.idx, "delFlag", "1").getString("result"));
        assertEquals("-1", as(me, "addDelGroupUser", "groupIdx", "" + g, "idxList", "" + me.idx, "delFlag", "1").getString("result"));
        assertEquals("-1", as(me, "outGroup", "groupIdx", "" + g).getString("result"));
        assertEquals("-1", as(member, "dissolveGroup", "groupIdx", "" + g).getString("result"));
        // The refused edits left the name as it was.
        assertEquals("销售一组", info(member, g).getString("groupName"));

        assertEquals("1", as(me, "dissolveGroup", "groupIdx", "" + g).getString("result"));
        // After dissolving, the owner's edit gets -2, the gone group answer.
        assertEquals("-2", as(me, "setGroupNews", "groupIdx", "" + g, "chatType", "0", "groupNews", "x").getString("result"));
        assertEquals("-1", as(member, "getGroupMember", "groupIdx", "" + g).getString("result"));
        // The gone group is off the member's contact list.
        assertEquals(0, as(member, "getGroupContactList").getJSONArray("contactList").size());
    }

    /** A group is made of my friends (1) or team (0), at least one and at most 199 besides me. */
    @Test
    public void makeGroupNeedsMembersWithinTheLimitAndOfMyOwn() {
        me = user("13800000001", "小明");
        Store.User stranger = user("13800000002", "小红");
        StringBuilder team = new StringBuilder();
        // 200 team members; the phone is padded to eight digits of i, so each is distinct.
        for (int i = 0; i < 200; i++) team.append(i == 0 ? "" : ",").append(teamOf(me, "139" + String.format("%08d", i), "成员" + i).idx);
        // 200 others is over the limit: -3.
        assertEquals("-3", as(me, "makeGroup", "groupName", "大群", "idxList", team.toString()).getString("result"));
        // Dropping the first idx leaves 199 others, which is accepted.
        assertEquals("1", as(me, "makeGroup", "groupName", "大群", "idxList", team.substring(team.indexOf(",") + 1)).getString("result"));
        assertEquals("-1", as(me, "makeGroup", "groupName", "空群", "idxList", "").getString("result"));
        // A user who is not a friend gets -1 in a friend group, and a user with no team gets -1 in
        // a team group.
        assertEquals("-1", as(me, "makeMsgGroup", "groupName", "陌生群", "idxList", "" + stranger.idx).getString("result"));
        assertEquals("-1", as(stranger, "makeGroup", "groupName", "陌生群", "idxList", "" + me.idx).getString("result"));
    }

    /** A group gone while its row still shows: its profile says so and closes. */
    @Test
    public void aGoneGroupsProfileCloses() {
        Store.User referrer = user("13800000003", "老王");
        me = teamOf(referrer, "13800000001", "小明");
        long g = group(referrer, 0, "销售一组", me);
        start();
        TuanduiQunListActivity teams = teamGroups();
        waitRow(list(teams), "销售一组");
        // Dissolved on the server after the list loaded, so its row still shows.
        as(referrer, "dissolveGroup", "groupIdx", "" + g);

        clickRow(list(teams), "销售一组");
        final QunZhiliaoActivity qz = next(teams, QunZhiliaoActivity.class);
        // The profile finishes by itself once the server refuses the gone group.
        waitUntil("the profile to close", qz::isFinishing);
        assertEquals(getString(R.string.result_error_param), ShadowToast.getTextOfLatestToast());
    }
}
