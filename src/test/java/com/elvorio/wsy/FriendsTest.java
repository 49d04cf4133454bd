/*
 * Drives the app's friend screens under Robolectric against the test backend and checks them
 * through both the UI and backend calls. Each test creates users in the backend, logs one in with
 * startLoggedIn, and sets up friendships with befriend. It then walks screen to screen: next takes
 * the activity that a click started, waitUntil polls until asynchronous loads land, and back or
 * receiveResult hands an activity's result to its caller. The backend is also queried directly,
 * through mine for the logged-in session or call with another user's token, and pushes are checked
 * in the backend log.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.haoyou.HaoyouChazhaoActivity;
import com.elvorio.wsy.haoyou.HaoyouMainActivity;
import com.elvorio.wsy.haoyou.HaoyouSearchNewActivity;
import com.elvorio.wsy.haoyou.HaoyouShenqingListActivity;
import com.elvorio.wsy.haoyou.HaoyouTianjiaActivity;
import com.elvorio.wsy.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoGengduoActivity;
import com.elvorio.wsy.input.InputTextActivity;
import com.elvorio.wsy.qun.TuanduiMainActivity;
import com.elvorio.wsy.wode.WodeAlarmSettingActivity;
import com.elvorio.wsy.wode.WodeBlackFriendActivity;
import com.elvorio.wsy.wode.WodeSettingActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.qrcode.activity.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Friends, the team, profiles, remarks, friend requests, blocks and reports, between users of the backend. */
public class FriendsTest extends AppTestBase {

    /**
     * The logged-in user and a second user who exists before every test; tests make other users as
     * they need them.
     */
    private Store.User me, wang;
    /**
     * The tab host, set by each test before any helper that switches tabs or opens the friends
     * tab.
     */
    private MainActivity main;

    /**
     * Runs before each test, so me and wang exist in the backend before any test adds more users
     * or logs in.
     */
    @Before
    public void users() {
        me = user("13800000001", "张三");
        wang = user("13800000002", "王五");
    }

    @Test
    public void friendsTabListsFriendsByPinyinAndSearchFindsARemark() {
        // The third friend gets a remark below, so his list row must show that remark (赵六) and
        // sort under Z rather than under L.
        Store.User li = user("13800000003", "李四");
        Store.User a = user("13800000004", "阿明");
        // A name that starts with an emoji has no pinyin letter, so it is expected in the "#"
        // group, ahead of the lettered rows.
        Store.User smile = user("13800000005", "\uD83D\uDE00");
        main = startLoggedIn(me);
        befriend(wang);
        befriend(li);
        befriend(a);
        befriend(smile);
        mine("setMsgFriendComment", "friendIdx", "" + li.idx, "comment", "赵六");
        HaoyouMainActivity tab = friendsTab(4);
        ListView lv = (ListView) tab.findViewById(R.id.lvList);
        // Expected order and letter of each friend row: "#" first, then A, W, Z. Each row shows
        // its letter header, because no two friends share a letter.
        String[][] rows = {{"\uD83D\uDE00", "#"}, {"阿明", "A"}, {"王五", "W"}, {"赵六", "Z"}};
        for (int i = 0; i < rows.length; i++) {
            // Position i + 1 skips the list header at row 0, which holds search, new friends and
            // my team.
            View row = lv.getAdapter().getView(i + 1, null, lv);
            assertEquals(rows[i][0], text(row, R.id.tvName));
            assertEquals(rows[i][1], text(row, R.id.tvAlpha));
            assertEquals(View.VISIBLE, row.findViewById(R.id.loAlpha).getVisibility());
        }
        // The section indexer belongs to the wrapped adapter, which has no header row, so its
        // positions are one less than the ListView's. Section 1 begins at its position 1, which is
        // 阿明's row.
        assertEquals(1, ((SectionIndexer) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter()).getPositionForSection(1));

        header(tab, R.id.reSearch).performClick();
        HaoyouSearchNewActivity search = next(tab, HaoyouSearchNewActivity.class);
        final ListView found = (ListView) search.findViewById(R.id.lvList);
        ((EditText) search.findViewById(R.id.etKeyword)).setText("赵");
        // The search runs asynchronously, so the test waits for exactly one result, found through
        // the remark rather than the real name.
        waitUntil("the remark found", () -> found.getAdapter().getCount() == 1);
        assertEquals("赵六", text(found.getAdapter().getView(0, null, found), R.id.tvName));
        ((EditText) search.findViewById(R.id.etKeyword)).setText("钱");
        // A keyword that matches no friend name or remark shows the not-found view instead of
        // rows.
        assertEquals(View.VISIBLE, search.findViewById(R.id.tvNotExist).getVisibility());
        ((EditText) search.findViewById(R.id.etKeyword)).setText("王");
        // After the keyword 王, result 0 is wang, and clicking it must open his profile with his
        // idx in IT_KEY_IDX.
        found.performItemClick(null, 0, 0);
        assertEquals(wang.idx, next(search, YonghuZhiliaoActivity.class).getIntent().getLongExtra("IT_KEY_IDX", 0));
    }

    @Test
    public void myTeamShowsMyReferrerThenTheGroupsThenMembersMarkedNew() {
        Store.User ref = user("13800000009", "老周");
        me.referrerIdx = ref.idx;
        Store.User ming = user("13800000005", "小明");
        ming.referrerIdx = me.idx;
        Store.User qiang = user("13800000006", "阿强");
        qiang.referrerIdx = ming.idx;
        qiang.sign = "努力";
        main = startLoggedIn(me);
        HaoyouMainActivity tab = friendsTab(0);
        header(tab, R.id.liWodetuandui).performClick();
        TuanduiMainActivity team = next(tab, TuanduiMainActivity.class);
        final ListView lv = (ListView) team.findViewById(R.id.lvList);
        // Four rows are expected: my referrer, a group-chat row, then the two members. The adapter
        // is null until the team has loaded.
        waitUntil("the team", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
        String[] names = {"老周", "群聊", "阿强", "小明"};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], text(lv.getAdapter().getView(i, null, lv), R.id.tvName));
        // 阿强 is at row 2, before 小明, and is marked new until his row is opened.
        assertEquals(View.VISIBLE, lv.getAdapter().getView(2, null, lv).findViewById(R.id.tvNew).getVisibility());

        lv.performItemClick(null, 2, 2);
        // Opening a member clears his new mark straight away in the row the adapter gives back.
        assertEquals(View.GONE, lv.getAdapter().getView(2, null, lv).findViewById(R.id.tvNew).getVisibility());
        final TuanduiYonghuZhiliaoActivity profile = next(team, TuanduiYonghuZhiliaoActivity.class);
        waitUntil("the member's profile", () -> "阿强".contentEquals(text(profile, R.id.tvName)));
        assertEquals("努力", text(profile, R.id.tvTag));
    }

    @Test
    public void friendsProfileShowsHisNameSignAndHiddenPhone() {
        wang.sign = "天天向上";
        // With security set to 1, the profile hides the middle digits of the phone number and
        // keeps the first three and last four.
        wang.security = 1;
        main = startLoggedIn(me);
        befriend(wang);
        YonghuZhiliaoActivity profile = profileOf(friendsTab(1), 0);
        assertEquals(app.getString(R.string.label_haoyouziliao), text(profile, R.id.tvTitle));
        assertEquals("王五", text(profile, R.id.tvName));
        assertEquals("天天向上", text(profile, R.id.tvFriendComment));
        assertEquals("138****0002", text(profile, R.id.tvMobile));
        // Wang is already a friend, so the profile offers a message button and hides the
        // add-friend button.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnFaXiaoXi).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btnJiaHaoyou).getVisibility());
    }

    @Test
    public void remarkReplacesTheNameOnProfileAndList() {
        main = startLoggedIn(me);
        befriend(wang);
        HaoyouMainActivity tab = friendsTab(1);
        final YonghuZhiliaoActivity profile = profileOf(tab, 0);
        remark(profile, "", "老王");
        // Saving a remark reaches the backend asynchronously, so the test waits until the friend
        // list from the backend carries it before checking the screen.
        waitUntil("the remark kept", () -> "老王".equals(friends().getJSONObject(0).getString("friendComment")));
        assertEquals("老王", text(profile, R.id.tvName));
        // Once a remark is set, the title name and the remark row both show it, and the real name
        // moves to tvUserName.
        assertEquals("老王", text(profile, R.id.tvBeizhu));
        assertEquals("王五", text(profile, R.id.tvUserName));
        // The friends list updates its rows only when the tabs resume, so the test pauses and
        // resumes the main activity before polling the row.
        backToTabs();
        final ListView lv = (ListView) tab.findViewById(R.id.lvList);
        waitUntil("the list with the remark", () -> "老王".contentEquals(text(lv.getAdapter().getView(1, null, lv), R.id.tvName)));
    }

    @Test
    public void anEmptyRemarkClearsItAndTheNameShowsAgain() {
        main = startLoggedIn(me);
        befriend(wang);
        // The remark is set through the backend first, so the editor should open already showing
        // it.
        mine("setMsgFriendComment", "friendIdx", "" + wang.idx, "comment", "老王");
        final YonghuZhiliaoActivity profile = profileOf(friendsTab(1), 0);
        remark(profile, "老王", "");
        // Saving empty text clears the remark in the backend, and the profile falls back to the
        // user's own name.
        waitUntil("the remark cleared", () -> friends().getJSONObject(0).getString("friendComment").isEmpty());
        assertEquals("王五", text(profile, R.id.tvName));
    }

    @Test
    public void chatSettingsOpenTheOldProfileWhichTakesATeamRemark() {
        main = startLoggedIn(me);
        befriend(wang);
        YonghuZhiliaoActivity profile = profileOf(friendsTab(1), 0);
        profile.findViewById(R.id.btnFaXiaoXi).performClick();
        // The message button opens the chat with the friend, and from there chat settings and his
        // photo lead to a separate profile screen with its own remark editor.
        chattingActivity chat = next(profile, chattingActivity.class);
        chat.findViewById(R.id.loOption).performClick();
        chattingSettingActivity settings = next(chat, chattingSettingActivity.class);
        settings.findViewById(R.id.iv_photo).performClick();
        final friendDetailActivity detail = next(settings, friendDetailActivity.class);
        // This profile labels its values inline, with the nickname and the full, unmasked phone
        // number.
        waitUntil("the old profile", () -> "昵称：王五".contentEquals(text(detail, R.id.tvNickName)));
        assertEquals("手机号：13800000002", text(detail, R.id.tvPhone));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnOK).getVisibility());

        detail.findViewById(R.id.llDetail).performClick();
        remarkInfoActivity editor = next(detail, remarkInfoActivity.class);
        // The alias field needs window focus before the save click (see focus).
        focus(editor, R.id.etAlias);
        ((EditText) editor.findViewById(R.id.etAlias)).setText("王总");
        editor.findViewById(R.id.loOption).performClick();
        finished(editor);
        // Done here by hand, like back, so the detail screen gets the editor's result and shows
        // the new alias as its name.
        shadowOf(detail).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("王总", text(detail, R.id.tvName));
        // The alias is saved in the backend as the friend info's title, so the two remark editors
        // write the same kind of data.
        assertEquals("王总", mine("getFriendInfo", "friendIdx", "" + wang.idx).getJSONObject("info").getString("title"));
    }

    @Test
    public void addAFriendFoundByPhoneNumberThenHeAccepts() {
        String devWang = "dev-wang";
        // Wang gets a token on his own device id, so pushes to him can be found in the backend log
        // and his side can be called.
        String wangToken = tokenOn(devWang, wang);
        main = startLoggedIn(me);
        HaoyouMainActivity tab = friendsTab(0);
        final YonghuZhiliaoActivity profile = byPhone(tab, wang.phone);
        waitUntil("the stranger's profile", () -> "王五".contentEquals(text(profile, R.id.tvName)));
        // A non-friend's profile has a different title from a friend's, and it offers the add
        // button.
        assertEquals(app.getString(R.string.label_xiangxiziliao), text(profile, R.id.tvTitle));
        profile.findViewById(R.id.btnJiaHaoyou).performClick();
        HaoyouTianjiaActivity add = next(profile, HaoyouTianjiaActivity.class);
        // The verification text is prefilled from my own name.
        assertEquals("请求加好友，我是张三", text(add, R.id.etYanzheng));
        focus(add, R.id.etYanzheng);
        add.findViewById(R.id.btnOK).performClick();
        toast(app.getString(R.string.msg_fasong_chenggong));
        assertTrue(add.isFinishing());
        JSONObject asked = call("requestMsgFriendList", "userToken", wangToken).getJSONArray("list").getJSONObject(0);
        assertEquals("张三", asked.getString("userName"));
        assertEquals("请求加好友，我是张三", asked.getString("checkInfo"));
        // The backend queued a type 109 push to wang's device carrying both idx values.
        assertTrue(pushed(devWang, "\"type\":\"109\"", "\"friendIdx\":" + wang.idx, "\"userIdx\":" + me.idx));

        // Wang accepts through the backend. deliverPushes passes the resulting pushes to the app,
        // which then reloads the list. Its count of 2 is the header plus wang.
        call("permitAddMsgFriend", "userToken", wangToken, "platformId", "42", "friendIdx", "" + me.idx);
        deliverPushes();
        final ListView lv = (ListView) tab.findViewById(R.id.lvList);
        waitUntil("the new friend listed", () -> lv.getAdapter().getCount() == 2);
        assertEquals("王五", text(lv.getAdapter().getView(1, null, lv), R.id.tvName));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScannedQrCodeOpensThatUsersProfile() throws Exception {
        main = startLoggedIn(me);
        HaoyouMainActivity tab = friendsTab(0);
        tab.findViewById(R.id.loOption).performClick();
        HaoyouChazhaoActivity find = next(tab, HaoyouChazhaoActivity.class);
        // Without the camera permission the scan screen would not open from the find screen.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        find.findViewById(R.id.loOption).performClick();
        CaptureActivity scan = next(find, CaptureActivity.class);
        scan.findViewById(R.id.btnCaptureAlbum).performClick();
        // Choosing the album starts an ACTION_PICK intent. Its result is faked below with a file
        // URI.
        Intent pick = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File qr = new File(app.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(qr)) {
            // The image that UtilsMe.getQrcodeUrl points to for wang's idx is downloaded and
            // written to the cache directory, so the scanner decodes a real code.
            out.write(bytes(UtilsMe.getQrcodeUrl(GlobalConst.QRCORD_WODE, wang.idx)));
        }
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qr)));
        final YonghuZhiliaoActivity profile = next(scan, YonghuZhiliaoActivity.class);
        waitUntil("his profile", () -> "王五".contentEquals(text(profile, R.id.tvName)));
    }

    /** The phone book of the device: one contact a row, as the contacts provider answers. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Some numbers have spaces or dashes, to check that the app matches them to users after
         * stripping them. The last number belongs to no user.
         */
        static final String[][] CONTACTS = {{"王五", "138 0000 0002"}, {"李四", "13800000003"},
                {"阿明", "138-0000-0004"}, {"无名", "13900000000"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly the requested projection, so the app can read
            // whatever columns it asked for. Selection, arguments, sort order and the URI are all
            // ignored.
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] p : CONTACTS) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Only the number and display-name columns are filled; every other requested
                    // column is null.
                    row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? p[1]
                            : projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? p[0] : null;
                }
                // One row per contact, always in CONTACTS order, whatever the query.
                c.addRow(row);
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // This and the write methods below are unused by the tests: no MIME type, no inserted
            // URI, and zero rows changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneContactsWhoAreMembersCanBeAdded() {
        // The contacts authority now resolves to PhoneBook, and the permission is granted, so the
        // contacts list reads the four fake contacts.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Store.User li = user("13800000003", "李四");
        Store.User a = user("13800000004", "阿明");
        main = startLoggedIn(me);
        // Wang is already a friend and li has a pending request from me, so those two contacts
        // should show different states.
        befriend(wang);
        mine("requestAddMsgFriend", "platformId", "42", "friendIdx", "" + li.idx, "checkInfo", "");
        HaoyouMainActivity tab = friendsTab(1);
        header(tab, R.id.liXinpengyou).performClick();
        HaoyouShenqingListActivity requests = next(tab, HaoyouShenqingListActivity.class);
        requests.findViewById(R.id.liTongxunlu).performClick();
        TongxunluListActivity book = next(requests, TongxunluListActivity.class);
        final ListView lv = ((PullToRefreshListView) book.findViewById(R.id.lvList)).getRefreshableView();
        // Row 0 is not a contact. Rows 1 to 3 are the three contacts who are users, and 无名 is left
        // out because no user has that number.
        waitUntil("the members among the contacts", () -> lv.getAdapter().getCount() == 4);
        View added = lv.getAdapter().getView(1, null, lv);
        assertEquals("王五", text(added, R.id.tvName));
        // A contact who is already a friend shows as added, and one with a pending request shows
        // as requested.
        assertEquals(app.getString(R.string.label_yitianjia), text(added, R.id.tvYiTongyi));
        assertEquals(app.getString(R.string.label_shenqingzhong), text(lv.getAdapter().getView(2, null, lv), R.id.tvYiTongyi));
        View ming = lv.getAdapter().getView(3, null, lv);
        // A contact who is neither shows his number with separators removed, plus an add button.
        assertEquals("13800000004", text(ming, R.id.tvParent));
        assertEquals(View.VISIBLE, ming.findViewById(R.id.tvTongyi).getVisibility());

        ming.findViewById(R.id.tvTongyi).performClick();
        HaoyouTianjiaActivity add = next(book, HaoyouTianjiaActivity.class);
        // The add screen opens for the user the phone number belongs to.
        assertEquals(a.idx, add.getIntent().getLongExtra("IT_KEY_IDX", 0));
        focus(add, R.id.etYanzheng);
        add.findViewById(R.id.tvRight).performClick();
        toast(app.getString(R.string.msg_fasong_chenggong));
        resumeOffline(book);
        // A ListView refreshes the count it holds only on a change notification or a new adapter.
        // Equal counts after resuming show that the contacts list told its view about any change
        // to its data.
        assertEquals(lv.getAdapter().getCount(), lv.getCount());
    }

    @Test
    public void acceptingARequestClearsTheBadgeAndMakesUsFriends() {
        String devWang = "dev-wang";
        String wangToken = tokenOn(devWang, wang);
        main = startLoggedIn(me);
        HaoyouMainActivity tab = friendsTab(0);
        // The request comes from wang's side through the backend. The app learns of it only when
        // the push is delivered.
        call("requestAddMsgFriend", "userToken", wangToken, "platformId", "42", "friendIdx", "" + me.idx, "checkInfo", "我是王五");
        deliverPushes();
        // The new-request badge appears both on the friends tab in the tab bar and in the list
        // header.
        View badge = main.getTabHost().getTabWidget().getChildTabViewAt(1).findViewById(R.id.tvItemTip);
        assertEquals("1", text(badge, R.id.tvItemTip));
        assertEquals("1", ((TextView) header(tab, R.id.tvXinpengyouBadge)).getText().toString());

        header(tab, R.id.liXinpengyou).performClick();
        HaoyouShenqingListActivity requests = next(tab, HaoyouShenqingListActivity.class);
        // Opening the request list hides the tab-bar badge straight away.
        assertEquals(View.GONE, badge.getVisibility());
        final ListView lv = ((PullToRefreshListView) requests.findViewById(R.id.lvList)).getRefreshableView();
        // Two rows are expected here, with the request at row 1.
        waitUntil("the request", () -> lv.getAdapter().getCount() == 2);
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("王五", text(row, R.id.tvName));
        assertEquals("我是王五", text(row, R.id.tvParent));
        row.findViewById(R.id.tvTongyi).performClick();
        // Accepting replaces the accept button with the accepted label once the backend has
        // answered.
        waitUntil("accepted", () -> lv.getAdapter().getView(1, null, lv).findViewById(R.id.tvYiTongyi).getVisibility() == View.VISIBLE);
        assertEquals("张三", call("getMsgFriendList", "userToken", wangToken).getJSONArray("list").getJSONObject(0).getString("userName"));
        // Wang's device gets a type 110 push naming me as the one who accepted.
        assertTrue(pushed(devWang, "\"type\":\"110\"", "\"friendIdx\":" + wang.idx, "\"userName\":\"张三\""));
        resumeOffline(requests);
        assertEquals(lv.getAdapter().getCount(), lv.getCount());

        backToTabs();
        // Back on the tabs, the header badge is gone too, and wang appears in the friends list.
        assertEquals(View.GONE, header(tab, R.id.tvXinpengyouBadge).getVisibility());
        final ListView friends = (ListView) tab.findViewById(R.id.lvList);
        waitUntil("him listed", () -> friends.getAdapter().getCount() == 2);
    }

    @Test
    public void deletingAFriendClosesHisProfileAndEndsTheFriendship() {
        main = startLoggedIn(me);
        // befriend returns wang's token, used below to check that the friendship is gone on his
        // side as well.
        String wangToken = befriend(wang);
        HaoyouMainActivity tab = friendsTab(1);
        YonghuZhiliaoActivity profile = profileOf(tab, 0);
        YonghuZhiliaoGengduoActivity more = more(profile);
        more.findViewById(R.id.btnShanchuHaoyou).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(app.getString(R.string.msg_shanchu_chenggong));
        // The more screen closes after the delete, and its result makes the profile close too.
        back(profile, more);
        assertTrue(profile.isFinishing());
        assertTrue(friends().isEmpty());
        // The friendship ends on both sides: neither my list nor wang's has the other.
        assertTrue(call("getMsgFriendList", "userToken", wangToken).getJSONArray("list").isEmpty());
        final ListView lv = (ListView) tab.findViewById(R.id.lvList);
        waitUntil("the list without him", () -> lv.getAdapter().getCount() == 1);
    }

    @Test
    public void aBlockedFriendIsListedUntilRemovedFromTheBlockList() {
        main = startLoggedIn(me);
        befriend(wang);
        YonghuZhiliaoActivity profile = profileOf(friendsTab(1), 0);
        final YonghuZhiliaoGengduoActivity more = more(profile);
        more.findViewById(R.id.ivPingbi).performClick();
        // The block switch changes only after the backend answers, so the test polls its drawable.
        waitUntil("blocked", () -> switchedOn(more, R.id.ivPingbi));
        assertEquals(1, mine("getMsgFriendBlackList").getJSONArray("list").size());
        more.findViewById(R.id.btnBack).performClick();
        back(profile, more);
        // A freshly opened more screen shows the switch on again, so the state is read back and
        // not kept in the closed screen.
        assertTrue(switchedOn(more(profile), R.id.ivPingbi));

        WodeBlackFriendActivity list = blockList(0);
        final ListView lv = (ListView) list.findViewById(R.id.lvList);
        // The count includes two rows that are not friends, as the count of 2 after unblocking
        // shows. Wang is at row 1.
        waitUntil("the blocked friend", () -> lv.getAdapter().getCount() == 3);
        ViewGroup row = (ViewGroup) lv.getAdapter().getView(1, null, lv);
        assertEquals("王五", text(row, R.id.tvName));
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        waitUntil("unblocked", () -> lv.getAdapter().getCount() == 2);
        // Unblocking removes him from the backend's block list as well.
        assertTrue(mine("getMsgFriendBlackList").getJSONArray("list").isEmpty());
    }

    @Test
    public void aBlockedTeamMemberIsOnTheTeamBlockList() {
        Store.User ming = user("13800000005", "小明");
        ming.referrerIdx = me.idx;
        main = startLoggedIn(me);
        header(friendsTab(0), R.id.liWodetuandui).performClick();
        TuanduiMainActivity team = next(main.getCurrentActivity(), TuanduiMainActivity.class);
        final ListView members = (ListView) team.findViewById(R.id.lvList);
        // The team list holds the group-chat row at position 0 and 小明 at position 1.
        waitUntil("the team", () -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        members.performItemClick(null, 1, 1);
        final TuanduiYonghuZhiliaoActivity profile = next(team, TuanduiYonghuZhiliaoActivity.class);
        waitUntil("his profile", () -> "小明".contentEquals(text(profile, R.id.tvName)));
        profile.findViewById(R.id.ivPingbi).performClick();
        // Blocking a team member goes to a different backend list (getFriendBlockList) from
        // blocking a friend.
        waitUntil("blocked", () -> mine("getFriendBlockList").getJSONArray("list").size() == 1);

        // The second block list, for the team, shows him.
        WodeBlackFriendActivity list = blockList(1);
        final ListView lv = (ListView) list.findViewById(R.id.lvList);
        waitUntil("the blocked member", () -> lv.getAdapter().getCount() == 3);
        assertEquals("小明", text(lv.getAdapter().getView(1, null, lv), R.id.tvName));
    }

    @Test
    public void aUserIsReportedOnceAndAWebArticleWithoutTheServer() {
        main = startLoggedIn(me);
        befriend(wang);
        YonghuZhiliaoActivity profile = profileOf(friendsTab(1), 0);
        YonghuZhiliaoGengduoActivity more = more(profile);
        // The same report is sent twice: the first succeeds, and the second is refused because
        // this user was already reported.
        for (String said : new String[]{app.getString(R.string.msg_tijiao_chenggong), app.getString(R.string.msg_ninyijing_tousuguo_gaiyonghu)}) {
            more.findViewById(R.id.liTousu).performClick();
            reportActivity report = next(more, reportActivity.class);
            // A report needs a chosen type before submitting.
            report.findViewById(R.id.llReportType3).performClick();
            report.findViewById(R.id.btnOK).performClick();
            toast(said);
        }

        Intent it = new Intent(app, reportActivity.class).putExtra("noreport", true);
        // With noreport set, the report screen is built directly. It shows success and closes
        // without calling the server.
        reportActivity article = Robolectric.buildActivity(reportActivity.class, it).setup().get();
        // The earlier success toast has the same text, so toasts are reset to make sure this one
        // comes from this click.
        ShadowToast.reset();
        article.findViewById(R.id.btnOK).performClick();
        assertEquals(app.getString(R.string.msg_tijiao_chenggong), ShadowToast.getTextOfLatestToast());
        assertTrue(article.isFinishing());
    }

    @Test
    public void friendRequestsAreRefusedForUnknownOtherPlatformFriendsRepeatsAndMyself() {
        Store.User li = user("13800000003", "李四");
        Store.User far = user("13800000007", "远方");
        far.platformId = "206";
        main = startLoggedIn(me);
        befriend(wang);
        // Each case is a target idx and the toast it must produce, in order: no such user, another
        // platform, already friends, a request sent, the same request repeated, and me as my own
        // target. The repeat case depends on the case before it.
        Object[][] cases = {{999L, R.string.result_error_bucunzai}, {far.idx, R.string.result_pingtaihao_buyiyang},
                {wang.idx, R.string.result_yijing_pengyou}, {li.idx, R.string.msg_fasong_chenggong},
                {li.idx, R.string.result_yijing_fasong_qingqiu}, {me.idx, R.string.result_error_param}};
        for (Object[] c : cases) {
            // A fresh add screen for each target, started directly rather than through the UI.
            Intent it = new Intent(app, HaoyouTianjiaActivity.class).putExtra("IT_KEY_IDX", (Long) c[0]);
            HaoyouTianjiaActivity add = Robolectric.buildActivity(HaoyouTianjiaActivity.class, it).setup().get();
            // Reset, so the toast checked belongs to this case and not to one left from an earlier
            // case.
            ShadowToast.reset();
            focus(add, R.id.etYanzheng);
            add.findViewById(R.id.tvRight).performClick();
            toast(app.getString((Integer) c[1]));
        }
    }

    @Test
    public void phoneSearchRefusesUnknownNumbersAndUsersWhoDeclineBeingAdded() {
        Store.User shy = user("13800000008", "害羞");
        // With addFriend set to 1, this user refuses to be added, so phone search stops with a
        // message and opens no profile.
        shy.addFriend = 1;
        main = startLoggedIn(me);
        HaoyouMainActivity tab = friendsTab(0);
        tab.findViewById(R.id.loOption).performClick();
        HaoyouChazhaoActivity find = next(tab, HaoyouChazhaoActivity.class);
        String[][] cases = {{"13900000000", app.getString(R.string.result_error_bucunzai1)},
                {shy.phone, app.getString(R.string.result_gaiyonghu_jujiele_tianjiahaoyou)}};
        for (String[] c : cases) {
            ((EditText) find.findViewById(R.id.etPhone)).setText(c[0]);
            find.findViewById(R.id.btnOK).performClick();
            toast(c[1]);
        }
    }

    // ---- shared steps

    /** u asks me to be friends (from his own device) and I accept, through the backend: his token. */
    private String befriend(Store.User u) {
        String token = tokenOn("dev" + u.idx, u);
        call("requestAddMsgFriend", "userToken", token, "platformId", "42", "friendIdx", "" + me.idx, "checkInfo", "");
        mine("permitAddMsgFriend", "platformId", "42", "friendIdx", "" + u.idx);
        return token;
    }

    /** A call of the app's own session (what the backend keeps for me). */
    private JSONObject mine(String api, String... keyValues) {
        // The session token goes first, then the caller's key-value pairs in order.
        String[] kv = new String[keyValues.length + 2];
        kv[0] = "userToken";
        kv[1] = app.user.getUserToken();
        System.arraycopy(keyValues, 0, kv, 2, keyValues.length);
        JSONObject o = call(api, kv);
        // Every call made through this helper must succeed (result "1"). The whole reply is the
        // failure message.
        assertEquals(o.toJSONString(), "1", o.getString("result"));
        return o;
    }

    private JSONArray friends() {
        // My friend list as the backend keeps it, with no header row.
        return mine("getMsgFriendList").getJSONArray("list");
    }

    /** The 好友 tab, once its list shows n friends. */
    private HaoyouMainActivity friendsTab(final int n) {
        // Tab 1 is the friends tab.
        main.getTabHost().setCurrentTab(1);
        HaoyouMainActivity tab = (HaoyouMainActivity) main.getCurrentActivity();
        final ListView lv = (ListView) tab.findViewById(R.id.lvList);
        // The list's row 0 is the header, so n friends make n + 1 rows. A count of 0 waits for
        // just the header.
        waitUntil(n + " friends", () -> lv.getAdapter().getCount() == n + 1);
        return tab;
    }

    /** A view of the 好友 list's header (search, new friends, chat rooms, my team). */
    private static View header(HaoyouMainActivity tab, int id) {
        ListView lv = (ListView) tab.findViewById(R.id.lvList);
        // The header is the view the adapter gives for position 0. A new one is built on each
        // call, so the views checked are freshly bound.
        return lv.getAdapter().getView(0, null, lv).findViewById(id);
    }

    /** The tab's friend at row i opens his profile, loaded. */
    private static YonghuZhiliaoActivity profileOf(HaoyouMainActivity tab, int i) {
        ListView lv = (ListView) tab.findViewById(R.id.lvList);
        // i + 1 skips the header, so i counts friends from 0.
        lv.performItemClick(null, i + 1, i + 1);
        final YonghuZhiliaoActivity profile = next(tab, YonghuZhiliaoActivity.class);
        // Loaded means the progress section is gone and a name is shown.
        waitUntil("the profile", () -> profile.findViewById(R.id.section_progress).getVisibility() == View.GONE
                && text(profile, R.id.tvName).length() > 0);
        return profile;
    }

    /** 查找好友 with a phone number: the profile it opens. */
    private static YonghuZhiliaoActivity byPhone(HaoyouMainActivity tab, String phone) {
        // Unlike profileOf, this returns at once, so callers wait for the profile to load
        // themselves.
        tab.findViewById(R.id.loOption).performClick();
        HaoyouChazhaoActivity find = next(tab, HaoyouChazhaoActivity.class);
        ((EditText) find.findViewById(R.id.etPhone)).setText(phone);
        find.findViewById(R.id.btnOK).performClick();
        return next(find, YonghuZhiliaoActivity.class);
    }

    /** 备注 on the profile: the editor, showing the remark, returns the new text, which the profile saves. */
    private static void remark(YonghuZhiliaoActivity profile, String old, String text) {
        profile.findViewById(R.id.liBeizhu).performClick();
        InputTextActivity input = next(profile, InputTextActivity.class);
        // The editor is titled for remarks and opens with the old remark, which is empty when
        // there is none.
        assertEquals(profile.getString(R.string.label_beizhu), text(input, R.id.tvTitle));
        assertEquals(old, text(input, R.id.etInput));
        ((EditText) input.findViewById(R.id.etInput)).setText(text);
        input.findViewById(R.id.loOption).performClick();
        // The editor closes on save, and the profile gets its result, which it saves.
        back(profile, input);
    }

    private static YonghuZhiliaoGengduoActivity more(YonghuZhiliaoActivity profile) {
        // The more screen holds delete, block and report.
        profile.findViewById(R.id.liMore).performClick();
        return next(profile, YonghuZhiliaoGengduoActivity.class);
    }

    /** 我 → 设置 → 隐私 → one of the block lists (0 friends, 1 team). */
    private WodeBlackFriendActivity blockList(int which) {
        // Tab 3 is the 我 tab.
        main.getTabHost().setCurrentTab(3);
        Activity wode = main.getCurrentActivity();
        wode.findViewById(R.id.llSetting).performClick();
        WodeSettingActivity setting = next(wode, WodeSettingActivity.class);
        setting.findViewById(R.id.llYinsi).performClick();
        WodeAlarmSettingActivity privacy = next(setting, WodeAlarmSettingActivity.class);
        // 0 opens the friend block list, and any other value opens the team block list.
        privacy.findViewById(which == 0 ? R.id.llFriend : R.id.llGroup).performClick();
        return next(privacy, WodeBlackFriendActivity.class);
    }

    /** The field has the window's focus, as an activity's first field gets it on a device. */
    private static void focus(Activity a, int id) {
        // Both calls are needed: requestFocus moves the view's focus, and the shadow makes the
        // activity report this field as its current focus.
        a.findViewById(id).requestFocus();
        shadowOf(a).setCurrentFocus(a.findViewById(id));
    }

    private static void finished(Activity a) {
        // Fails through waitUntil if the activity never starts finishing.
        waitUntil(a.getClass().getSimpleName() + " to close", a::isFinishing);
    }

    /** done has closed: from gets its result, as Android hands it on. */
    private static void back(Activity from, Activity done) {
        finished(done);
        // The caller gets the result code and intent that the closed activity set, along with the
        // intent that started it.
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The screens above the tabs closed: the tabs come to the front again. */
    private void backToTabs() {
        // Pausing and then resuming main runs its resume path, which is how the tabs see the
        // screens above them closing.
        Instrumentation i = new Instrumentation();
        i.callActivityOnPause(main);
        i.callActivityOnResume(main);
    }

    private static boolean switchedOn(Activity a, int id) {
        // A switch counts as on when its drawable was made from the on icon.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.icon_switch_on;
    }

    private static void toast(final String text) {
        try {
            waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            // On a timeout, the failure also names the toast that was actually shown last.
            throw new AssertionError(e.getMessage() + ", latest: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String text(Activity a, int id) {
        // Searches the whole window, so views in list headers or dialogs outside the content view
        // are found too.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A push the backend queued for device cid, holding every part. */
    private boolean pushed(String cid, String... parts) {
        // Each queued push is one log line. The trailing space after the cid keeps one device id
        // from matching a longer one that starts with it.
        for (String line : backend.log()) {
            if (!line.startsWith("PUSH cid=" + cid + " ")) continue;
            boolean all = true;
            // A line matches only if it contains every part. Parts are matched as plain
            // substrings, so the callers put quotes around keys to avoid partial matches.
            for (String p : parts) all &= line.contains(p);
            if (all) return true;
        }
        return false;
    }

    private static byte[] bytes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The stream's read returns -1 at the end, which ends the loop. Each chunk of up to
            // 8192 bytes is appended whole.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
