/*
 * These Robolectric tests drive the chat screens the way a user would, while a second user acts as
 * the friend from another install. That friend goes through direct `call` requests to the test
 * backend. `startWithFriend` builds the shared state: three users, two accepted friendships and
 * the friend's token on install "phone-b". Each test opens a chat through `chatWithFriend`,
 * `openConversation`, `history` or `next`, works the views, then waits with `sent` or `waitUntil`.
 * It then compares what the app holds with what `friendsView`, `myView`, the backend log or
 * `DBUtil` report. Tests that stop the backend restart it in a `finally` block so later tests
 * still have one.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import backend.ChatApi;
import backend.Store;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoGengduoActivity;
import com.elvorio.wsy.items.FriendItem;
import com.elvorio.wsy.qun.SelectMemberActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.db.DBUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * The main tabs, the conversation list, chat with a friend or a group (text,
 * emoticons, photo, voice, location, video), pushes and notifications, the history and its search,
 * deleting and clearing, and the per-conversation switches, between the app's user and a friend who
 * acts from another phone.
 */
public class ChatTest extends AppTestBase {

    /**
     * Filled in by `startWithFriend`: the app's user, the friend who acts from "phone-b", and a
     * second friend who only receives forwarded messages.
     */
    Store.User me, friend, other;
    /**
     * The friend's token on install "phone-b", used by every helper that makes him act; pushes
     * meant for him are logged with cid=phone-b.
     */
    String friendToken;

    /**
     * Me and my friends 李四 and 王五, made friends on a phone I used before; then the app starts
     * and 李四 uses his phone.
     */
    MainActivity startWithFriend() {
        // Users are made by phone number and display name; the names are what the list rows,
        // titles and notifications are later checked against.
        me = user("13800000001", "张三");
        friend = user("13800000002", "李四");
        other = user("13800000003", "王五");
        // The friend requests are made with a token from install "old-phone", and each friend
        // accepts from his own install "phone-<idx>", so the app later logs in with both
        // friendships already in place.
        String before = tokenOn("old-phone", me);
        for (Store.User u : new Store.User[]{friend, other}) {
            // The platform id "42" and the empty check info are passed through as they stand; the
            // next line asserts result "1" on the acceptance only.
            call("requestAddMsgFriend", "userToken", before, "platformId", "42", "friendIdx", "" + u.idx, "checkInfo", "");
            assertEquals("1", call("permitAddMsgFriend", "userToken", tokenOn("phone-" + u.idx, u), "platformId", "42",
                    "friendIdx", "" + me.idx).getString("result"));
        }
        // The app is started only after both friendships exist.
        MainActivity main = startLoggedIn(me);
        // A fresh token for the friend on "phone-b", distinct from the install he accepted on; the
        // push assertions in the text and group tests look for this cid.
        friendToken = tokenOn("phone-b", friend);
        return main;
    }

    /** A group that my friend makes with me. */
    long group(String name) {
        // The friend makes the group and lists only the app's user in `idxList`, so the group has
        // two members; the returned `groupIdx` addresses it in `groupSays` and `getGroupChatList`.
        JSONObject r = call("makeMsgGroup", "userToken", friendToken, "installId", "phone-b", "groupName", name,
                "idxList", "" + me.idx);
        // The whole response is the failure message, so a rejected call shows why.
        assertEquals(r.toJSONString(), "1", r.getString("result"));
        return r.getLongValue("groupIdx");
    }

    /** The friend sends me a text from his phone. */
    void friendSays(String text) {
        // Sends a single text from the friend's install; the app learns of it only after
        // `deliverPushes`, as `receive` does.
        JSONObject r = call("sendFriendChat", "userToken", friendToken, "installId", "phone-b",
                "receiverIdx", "" + me.idx, "chatType", "1", "type", "0", "content", text, "extra", "");
        assertEquals(r.toJSONString(), "1", r.getString("result"));
    }

    /** What the friend's phone gets of our conversation. */
    JSONArray friendsView() {
        // Reads the conversation from the friend's side starting at `lastIdx` 0, so it returns the
        // full history as the server keeps it for him; deletes and clears made in the app are
        // expected not to change it.
        return call("getFriendChatList", "userToken", friendToken, "installId", "phone-b",
                "friendIdx", "" + me.idx, "chatType", "1", "lastIdx", "0").getJSONArray("msgList");
    }

    /** The app takes what was pushed to it, until the 消息 tab's badge shows count. */
    void receive(MainActivity main, String count) {
        // Pushes are queued until delivered, so the badge can be waited on only after this call;
        // the wait needs both the visible badge and the exact count text.
        deliverPushes();
        waitUntil("the 消息 badge " + count, () -> main.tvMsgCount.getVisibility() == View.VISIBLE
                && main.tvMsgCount.getText().toString().equals(count));
    }

    /** Taps row i of the 消息 tab. */
    static chattingActivity openConversation(MainActivity main, int i) {
        // Switching to tab 0 first makes `getCurrentActivity` return the conversation list, which
        // the cast relies on.
        main.getTabHost().setCurrentTab(0);
        xiaoxiActivity list = (xiaoxiActivity) main.getCurrentActivity();
        ListView lv = list.lvList;
        // The row view is built from the adapter and passed with position and id both equal to i,
        // which is what an item click listener reads.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        // Returns the chat screen the tap is expected to start; the caller gets the live activity
        // to inspect.
        return next(list, chattingActivity.class);
    }

    /** The friend writes first; his message opens our conversation in the app. */
    chattingActivity chatWithFriend() {
        // The friend's first message is what creates the conversation row, so the badge must read
        // "1" before row 0 exists to tap.
        MainActivity main = startWithFriend();
        friendSays("你好");
        receive(main, "1");
        chattingActivity chat = openConversation(main, 0);
        // The chat loads its messages after opening, so the test waits until the single greeting
        // is in `arrListItem`.
        waitUntil("the friend's message", () -> chat.arrListItem.size() == 1);
        return chat;
    }

    /**
     * An empty send queue is taken as the end of sending, whether the send worked or not; the
     * offline test relies on the queue emptying after a failure too.
     */
    static void sent(chattingActivity chat) {
        waitUntil("the messages sent", chat.arrSend::isEmpty);
    }

    /** Hands the activity's last request for a result the answer of the screen or app it went to. */
    static void answer(Activity from, int resultCode, Intent data) {
        // Takes the pending request for a result, which removes it from the shadow; the assertion
        // fails when the activity asked for nothing.
        ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(req);
        // Delivering with the request's own intent lets the shadow match the request code, so the
        // activity's result handler sees the code it asked with.
        shadowOf(from).receiveResult(req.intent, resultCode, data);
    }

    /**
     * The friend's greeting shows with no upload state; then text plus an emoticon goes out as one
     * message, and the app's copy is expected to carry the same server index.
     */
    @Test
    public void textAndEmoticonsGoToTheFriend() {
        chattingActivity chat = chatWithFriend();
        assertEquals("你好", chat.arrListItem.get(0).content);
        assertEquals(View.GONE, chat.findViewById(R.id.tvUploadState).getVisibility());

        ((EditText) chat.findViewById(R.id.etContent)).setText("在吗");
        chat.findViewById(R.id.ivEmoji).performClick();
        waitUntil("the emoticons", () -> chat.findViewById(R.id.secBottomPanel).getVisibility() == View.VISIBLE);
        chat.findViewById(R.id.secEmojiPan).findViewWithTag("em05").performClick();
        chat.findViewById(R.id.tvSend).performClick();
        sent(chat);

        JSONArray his = friendsView();
        assertEquals(2, his.size());
        assertEquals("在吗em05", his.getJSONObject(1).getString("content"));
        assertEquals(2, chat.arrListItem.size());
        // The local item's `msgIdx` must equal the server's, so the sent message was matched to
        // its server record and not left as a local-only item.
        assertEquals(his.getJSONObject(1).getLongValue("msgIdx"), chat.arrListItem.get(1).msgIdx);
        // The last backend log line is expected to be the push for the message just sent,
        // addressed to the friend's install and naming the sender's idx.
        String push = backend.log().get(backend.log().size() - 1);
        assertTrue(push, push.startsWith("PUSH cid=phone-b ") && push.contains("\"friendIdx\":\"" + me.idx + "\""));
    }

    /**
     * Three attachments go out in turn, each waited on with `sent` before the next, so the
     * friend's history lists them at indexes 1 to 3 after the greeting.
     */
    @Test
    public void photoVoiceAndLocationGoToTheFriend() throws Exception {
        chattingActivity chat = chatWithFriend();
        // a photo from the gallery
        chat.findViewById(R.id.ivMore).performClick();
        chat.findViewById(R.id.tvPhoto).performClick();
        File photo = new File(app.getCacheDir(), "picked.png");
        write(photo, Backend.start().store.file("images/icon_app.png"));
        answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        sent(chat);
        // a voice clip of a second: the microphone writes the file the recorder was given
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.ivVoiceMode).performClick();
        View record = chat.findViewById(R.id.btnRecord);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The recorder in Robolectric writes nothing, so the test fills `recordPath`, which the
        // chat set on touch down, with a small AMR-headed file.
        write(new File(chat.recordPath), "#!AMR\n voice".getBytes("UTF-8"));
        // Holding for 1100 ms makes the press last over one second; the friend's copy of the clip
        // is later expected to carry extra "1".
        Thread.sleep(1100);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        sent(chat);
        // where I am, from the location screen
        chat.findViewById(R.id.ivMore).performClick();
        chat.findViewById(R.id.tvLocation).performClick();
        // The location screen is opened with these three properties set, and the friend's copy is
        // expected to hold them joined by single spaces.
        System.setProperty("baidu.location.province", "广东省");
        System.setProperty("baidu.location.city", "深圳市");
        System.setProperty("baidu.location.district", "南山区");
        LocationActivity place;
        try {
            place = next(chat, LocationActivity.class);
        } finally {
            System.clearProperty("baidu.location.province");
        }
        place.findViewById(R.id.btnLocationOK).performClick();
        // The location screen's result code and intent are handed to the chat, which then sends
        // the place.
        answer(chat, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        sent(chat);

        JSONArray his = friendsView();
        // Four entries: the greeting, then photo, voice and location in send order; the test
        // expects file types 1, 2 and 4 for them.
        assertEquals(4, his.size());
        JSONObject pic = his.getJSONObject(1), voice = his.getJSONObject(2), where = his.getJSONObject(3);
        assertEquals(1, pic.getIntValue("fileType"));
        assertEquals(Backend.start().store.file("images/icon_app.png").length, Backend.start().store.file(pic.getString("content")).length);
        assertEquals(2, voice.getIntValue("fileType"));
        // The voice message's extra is "1", matching the hold of just over a second.
        assertEquals("1", voice.getString("extra"));
        assertNotNull(Backend.start().store.file(voice.getString("content")));
        assertEquals(4, where.getIntValue("fileType"));
        assertEquals("广东省 深圳市 南山区", where.getString("content"));
        assertEquals(4, chat.arrListItem.size());
    }

    /**
     * Writes the bytes to a file, making its parent folders first, since the cache subfolder or
     * recording path may not exist yet.
     */
    static void write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    /**
     * Whitespace-only text is not queued or shown; with the backend stopped, a send shows the
     * network error toast, adds no item and leaves the typed text in the field.
     */
    @Test
    public void anEmptyMessageIsNotSentAndAFailedOneComesBack() {
        chattingActivity chat = chatWithFriend();
        ((EditText) chat.findViewById(R.id.etContent)).setText("   ");
        chat.findViewById(R.id.tvSend).performClick();
        // Nothing was queued for the blank text and the list still holds only the greeting.
        assertTrue(chat.arrSend.isEmpty());
        assertEquals(1, chat.arrListItem.size());

        // With the backend stopped the send has to fail; restarting in `finally` keeps the shared
        // `backend` usable for the rest of the run.
        Backend.stop();
        try {
            ((EditText) chat.findViewById(R.id.etContent)).setText("断网了");
            chat.findViewById(R.id.tvSend).performClick();
            sent(chat);
        } finally {
            backend = Backend.start();
        }
        assertEquals(app.getString(R.string.error_msg_network), ShadowToast.getTextOfLatestToast());
        assertEquals(1, chat.arrListItem.size());
        assertEquals("断网了", ((EditText) chat.findViewById(R.id.etContent)).getText().toString());
    }
    /**
     * A group message from the friend opens a group chat titled by the group name and showing the
     * sender's name; a reply reaches his group history and is pushed to his install.
     */
    @Test
    public void groupChat() {
        MainActivity main = startWithFriend();
        long group = group("周末聚会");
        groupSays(group, "几点见？");
        receive(main, "1");
        chattingActivity chat = openConversation(main, 0);
        assertEquals("周末聚会", chat.tvTitle.getText().toString());
        waitUntil("the group's message", () -> chat.arrListItem.size() == 1);
        // In a group each item carries its sender's name, here the friend's display name.
        assertEquals("李四", chat.arrListItem.get(0).senderName);

        ((EditText) chat.findViewById(R.id.etContent)).setText("三点");
        chat.findViewById(R.id.tvSend).performClick();
        sent(chat);
        // The group history is read back through the friend's token, the same way `friendsView`
        // reads the one-to-one chat.
        JSONArray his = call("getGroupChatList", "userToken", friendToken, "installId", "phone-b", "groupIdx", "" + group,
                "chatType", "1", "lastIdx", "0").getJSONArray("msgList");
        assertEquals(2, his.size());
        assertEquals("三点", his.getJSONObject(1).getString("content"));
        String push = backend.log().get(backend.log().size() - 1);
        // The push for a group message is expected to carry type 101 in its JSON, unlike the
        // one-to-one push checked by its friend index.
        assertTrue(push, push.startsWith("PUSH cid=phone-b ") && push.contains("\"type\":\"101\""));
    }

    /**
     * A clip recorded on the camera screen is uploaded with a thumbnail and then found and played
     * from the chat's file list.
     */
    @Test
    public void aRecordedVideoIsSentAndPlaysFromTheChatFiles() throws Exception {
        chattingActivity chat = chatWithFriend();
        chat.findViewById(R.id.ivMore).performClick();
        chat.findViewById(R.id.tvVideo).performClick();
        // The camera permission is granted before the capture screen starts, so it opens with the
        // camera allowed.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        videoCaptureActivity camera = next(chat, videoCaptureActivity.class);
        // a double tap starts one recording: the first recorder is the one that records and is released
        camera.findViewById(R.id.btnRecord).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        camera.findViewById(R.id.btnRecord).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        MediaRecorder first = ReflectionHelpers.getField(camera, "mMediaRecorder");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The record icon turning into an animation is the sign that recording has begun; the next
        // tap is the stop.
        waitUntil("the recording", () -> ((android.widget.ImageView) camera.findViewById(R.id.recIcon)).getDrawable()
                instanceof android.graphics.drawable.AnimationDrawable);
        // the camera writes the clip where the recorder was told to
        write(new File(camera.getIntent().getStringExtra("save_path")), new byte[2048]);
        // The clip of 2048 zero bytes was written to the intent's `save_path` just before this
        // stop tap, so the upload finds it there.
        camera.findViewById(R.id.btnRecord).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        camera.findViewById(R.id.btnSend).performClick();
        answer(chat, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // The wait ends either on the progress label showing or on the queue already being empty,
        // since a quick upload may finish before the label is seen.
        waitUntil("the upload progress", () -> chat.tvUploadState.getVisibility() == View.VISIBLE || chat.arrSend.isEmpty());
        sent(chat);

        JSONObject video = friendsView().getJSONObject(1);
        assertEquals(3, video.getIntValue("fileType"));
        // The server copy has the 2048 bytes written at the save path, and a thumbnail is stored
        // next to it with ".thumb.jpg" appended.
        assertEquals(2048, backend.store.file(video.getString("content")).length);
        assertNotNull(backend.store.file(video.getString("content") + ".thumb.jpg"));

        chat.findViewById(R.id.loOption).performClick();
        chattingSettingActivity settings = next(chat, chattingSettingActivity.class);
        settings.findViewById(R.id.llChatFile).performClick();
        recentFileActivity files = next(settings, recentFileActivity.class);
        android.widget.GridView grid = (android.widget.GridView) files.findViewById(R.id.gvFile);
        // The chat's file grid holds one entry, the video just sent.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shipinActivity player = next(files, shipinActivity.class);
        // The player is given the server's resource path of the clip, ending in "/resources/" plus
        // the message content.
        assertTrue(shadowOf(player.vvVideo).getVideoURIString().endsWith("/resources/" + video.getString("content")));
    }

    /** The app's process in the foreground, or left for another app. */
    void inForeground(boolean yes) {
        // Replaces the process list the ActivityManager reports with one entry for this package at
        // the chosen importance; any foreground check made through that service sees that
        // importance.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        p.importance = yes ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    /**
     * With the app in the background, a message is stored locally and posts a notification;
     * tapping it brings back the chat, where the next message appears without a second
     * notification.
     */
    @Test
    public void aMessageInTheBackgroundNotifiesAndOpensTheChat() {
        MainActivity main = startWithFriend();
        inForeground(false);
        friendSays("晚上吃饭吗");
        receive(main, "1");
        // The message is already in the local database even though no chat is open.
        assertEquals(1, DBUtil.readMessageList(app, me.idx, 0, friend.idx, 0, "", 1).size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification text is the sender's display name, a colon and a space, then the
        // message.
        assertEquals("李四: 晚上吃饭吗", shadowOf(n).getContentText().toString());

        // the user taps it: the app comes back with the chat open
        Activity tapped = Robolectric.buildActivity(notifyActionActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        // The tapped activity is built from the intent saved in the notification's pending intent;
        // the intent it starts is handed to the main screen, which is expected to open the chat.
        inForeground(true);
        main.onNewIntent(shadowOf(tapped).getNextStartedActivity());
        chattingActivity chat = next(main, chattingActivity.class);
        assertEquals("李四", chat.tvTitle.getText().toString());
        assertEquals(1, chat.arrListItem.size());

        // the next one shows in the open chat, without a notification
        friendSays("七点");
        // With the chat open the new message lands in it, the notification count stays at one and
        // the tab badge is hidden.
        deliverPushes();
        waitUntil("the message in the chat", () -> chat.arrListItem.size() == 2);
        assertEquals("七点", chat.arrListItem.get(1).content);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(View.GONE, main.tvMsgCount.getVisibility());
    }

    /**
     * The app starts on tab 4 with the tab bar hidden; tabs 0 to 3 show their screens with the bar
     * visible; two messages set the badge to "2", and back must be pressed twice to finish.
     */
    @Test
    public void theTabsTheirBadgesAndTheDoubleBackExit() {
        MainActivity main = startWithFriend();
        View bar = main.findViewById(android.R.id.tabs);
        // Tab 4 is none of the four checked below, and the bar is hidden while it is current.
        assertEquals(4, main.getTabHost().getCurrentTab());
        assertEquals(View.GONE, bar.getVisibility());
        Class<?>[] tabs = {xiaoxiActivity.class, com.elvorio.wsy.haoyou.HaoyouMainActivity.class,
                com.elvorio.wsy.faxian.SpListActivity.class, com.elvorio.wsy.wode.WodeMainActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            main.getTabHost().setCurrentTab(i);
            assertEquals(tabs[i], main.getCurrentActivity().getClass());
            assertEquals(View.VISIBLE, bar.getVisibility());
        }
        friendSays("一");
        friendSays("二");
        receive(main, "2");

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only shows the toast and keeps the activity; the second, sent right
        // after, finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    /**
     * A chat row shows name, last text and its own unread count, platform messages are counted
     * apart, and opening them clears that count so the main badge drops from 2 to 1.
     */
    @Test
    public void theConversationListWithPlatformMessages() {
        MainActivity main = startWithFriend();
        friendSays("你好");
        receive(main, "1");
        // A platform message added straight into the store raises the main badge from "1" to "2"
        // once delivered.
        ChatApi.platformMessage(backend.store, 0, "系统维护通知");
        receive(main, "2");
        main.getTabHost().setCurrentTab(0);
        xiaoxiActivity list = (xiaoxiActivity) main.getCurrentActivity();
        View row = list.lvList.getAdapter().getView(0, null, list.lvList);
        assertEquals("李四", ((TextView) row.findViewById(R.id.tvItemName)).getText().toString());
        assertEquals("你好", ((TextView) row.findViewById(R.id.tvItemDesc)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.tvItemCount)).getText().toString());
        // The platform tab has its own badge, "1" here, separate from the chat row's count.
        assertEquals("1", list.tvPingtaiCount.getText().toString());

        list.findViewById(R.id.tvTabPingtai).performClick();
        assertEquals(1, list.lvPingtai.getAdapter().getCount());
        row = list.lvPingtai.getAdapter().getView(0, null, list.lvPingtai);
        assertEquals("系统维护通知", ((TextView) row.findViewById(R.id.tvItemDesc)).getText().toString());
        // Showing the platform list hides its badge; the main badge then counts only the unread
        // chat: 2 minus 1 leaves "1".
        assertEquals(View.GONE, list.tvPingtaiCount.getVisibility());
        waitUntil("the badge of the chat alone", () -> main.tvMsgCount.getText().toString().equals("1"));
    }

    /** Picks the entry id of the action sheet that from opened, and hands from its answer. */
    static void pickFromSheet(Activity from, int id) {
        // The sheet is the next screen `from` started; its entries are found by their id as a
        // string tag.
        ActionSheetActivity sheet = next(from, ActionSheetActivity.class);
        sheet.findViewById(R.id.contentLayout).findViewWithTag("" + id).performClick();
        // The sheet's result is read only once it is finishing, when the result code and intent
        // are set.
        waitUntil("the sheet to close", sheet::isFinishing);
        answer(from, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
    }

    /** I write text in the chat. */
    static void say(chattingActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etContent)).setText(text);
        // `sent` after the tap waits for the queue to empty, so the next step sees the message
        // sent.
        chat.findViewById(R.id.tvSend).performClick();
        sent(chat);
    }

    /** The chat's settings, then its history. */
    static chattingLogActivity history(chattingActivity chat) {
        // Opens the chat's settings and then its history from there, leaving both screens in the
        // back stack.
        chat.findViewById(R.id.loOption).performClick();
        chattingSettingActivity settings = next(chat, chattingSettingActivity.class);
        settings.findViewById(R.id.llChatLog).performClick();
        return next(settings, chattingLogActivity.class);
    }

    /**
     * The app user's view of the conversation on the server, read with the app's own token and an
     * unused install id; unlike `friendsView` it reflects deletes made in the app.
     */
    JSONArray myView() {
        return call("getFriendChatList", "userToken", app.user.getUserToken(), "installId", "x",
                "friendIdx", "" + friend.idx, "chatType", "1", "lastIdx", "0").getJSONArray("msgList");
    }

    /**
     * The history shows both sides oldest first, and a keyword search finds the matching messages
     * from newest to oldest.
     */
    @Test
    public void readAndSearchTheHistory() {
        chattingActivity chat = chatWithFriend();
        say(chat, "明天开会");
        say(chat, "在会议室");
        chattingLogActivity log = history(chat);
        // Three entries: the friend's greeting at 0 and the two sent lines at 1 and 2.
        assertEquals(3, log.arrListItem.size());
        View mine = log.adapter.getView(2, null, log.actualListView);
        // A row of mine uses the own-message layout; the friend's row reads its text from the
        // other-side view.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.myLayout).getVisibility());
        assertEquals("在会议室", ((TextView) mine.findViewById(R.id.tvMyContent)).getText().toString());
        View his = log.adapter.getView(0, null, log.actualListView);
        assertEquals("你好", ((TextView) his.findViewById(R.id.tvOtherContent)).getText().toString());

        log.findViewById(R.id.llSearch).performClick();
        chattingSearchActivity search = next(log, chattingSearchActivity.class);
        search.etKeyword.setText("会");
        shadowOf(search).setCurrentFocus(search.etKeyword);
        // The search runs from the keyboard's search action on the focused keyword field.
        search.etKeyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "会" is in "明天开会" and "在会议室" but not in "你好", so 2 of the 3 match, and the later one
        // comes first.
        assertEquals(2, search.arrItems.size());
        assertEquals("在会议室", search.arrItems.get(0).content);
    }

    /**
     * Deleting one selected message removes it from my server view and local store only; clearing
     * the conversation then empties both while the friend keeps his 2 messages.
     */
    @Test
    public void deleteSelectedMessagesThenClearTheConversation() {
        chattingActivity chat = chatWithFriend();
        say(chat, "删掉这句");
        chat.findViewById(R.id.loOption).performClick();
        chattingSettingActivity settings = next(chat, chattingSettingActivity.class);
        settings.findViewById(R.id.llChatLog).performClick();
        chattingLogActivity log = next(settings, chattingLogActivity.class);
        // The option button switches the history to selection mode, where rows show check marks.
        log.findViewById(R.id.loOption).performClick();
        // Row 1 is the sent message, so its own-side check mark is the one to tap.
        log.adapter.getView(1, null, log.actualListView).findViewById(R.id.ivMyCheck).performClick();
        log.findViewById(R.id.btnDelete).performClick();
        waitUntil("the deletion", () -> log.arrListItem.size() == 1);
        assertEquals("删除聊天记录成功！", ShadowToast.getTextOfLatestToast());
        // My server view keeps 1 of the 2 messages while the friend's still has both.
        assertEquals(1, myView().size());
        assertEquals(2, friendsView().size());
        assertEquals(1, DBUtil.readMessageList(app, me.idx, 0, friend.idx, 0, "", 1).size());

        settings.findViewById(R.id.llClearChatLog).performClick();
        // The clear is confirmed through the action sheet entry tagged 1000.
        pickFromSheet(settings, 1000);
        waitUntil("the clear", () -> app.getString(R.string.msg_qingkong_chenggong).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, myView().size());
        assertEquals(2, friendsView().size());
        assertEquals(0, DBUtil.readMessageList(app, me.idx, 0, friend.idx, 0, "", 1).size());
        // Clearing also removes the conversation from the local news list, not just its messages.
        assertEquals(0, DBUtil.readNewsList(app, me.idx).size());
        // The chat screen below is emptied as well, once it learns of the clear.
        waitUntil("the chat emptied", () -> chat.arrListItem.isEmpty());
    }

    /**
     * With the backend stopped, confirming the clear shows the network error and leaves the local
     * message and the conversation entry in place.
     */
    @Test
    public void aClearThatFailsOnTheNetworkKeepsTheHistory() {
        chattingActivity chat = chatWithFriend();
        chat.findViewById(R.id.loOption).performClick();
        chattingSettingActivity settings = next(chat, chattingSettingActivity.class);
        // The sheet is opened before the backend stops; only the confirm step runs offline.
        settings.findViewById(R.id.llClearChatLog).performClick();
        Backend.stop();
        try {
            pickFromSheet(settings, 1000);
            waitUntil("the failure", () -> app.getString(R.string.error_msg_network).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            backend = Backend.start();
        }
        // One message and one conversation entry, as before the failed clear.
        assertEquals(1, DBUtil.readMessageList(app, me.idx, 0, friend.idx, 0, "", 1).size());
        assertEquals(1, DBUtil.readNewsList(app, me.idx).size());
    }

    /**
     * Selecting both messages in the history and forwarding them to the second friend opens a new
     * chat with him, closes the old chat and sends him both in their order.
     */
    @Test
    public void forwardMessagesToAnotherFriend() {
        chattingActivity chat = chatWithFriend();
        say(chat, "周六爬山");
        chattingLogActivity log = history(chat);
        log.findViewById(R.id.loOption).performClick();
        // Row 0 is the friend's greeting, selected by its other-side check; row 1 is the sent
        // line, selected by its own-side check.
        log.adapter.getView(0, null, log.actualListView).findViewById(R.id.ivOtherCheck).performClick();
        log.adapter.getView(1, null, log.actualListView).findViewById(R.id.ivMyCheck).performClick();
        log.findViewById(R.id.btnRedirect).performClick();
        SelectMemberActivity picker = next(log, SelectMemberActivity.class);
        ListView friends = (ListView) picker.findViewById(R.id.lvList);
        waitUntil("my friends", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
        // The picker lists the two other friends in an order the test does not fix, so the row is
        // chosen by matching the second friend's idx.
        int row = ((FriendItem) friends.getAdapter().getItem(0)).userIdx == other.idx ? 0 : 1;
        friends.performItemClick(null, row, row);
        answer(log, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // A confirmation dialog names the chosen friend before anything is sent.
        assertEquals("发送到王五", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        chattingActivity target = next(log, chattingActivity.class);
        assertEquals("王五", target.tvTitle.getText().toString());
        waitUntil("the chat with 王五", () -> target.arrListItem.size() == 2);
        // The chat the messages came from is finishing once the new chat opens.
        assertTrue(chat.isFinishing());
        JSONArray his = call("getFriendChatList", "userToken", tokenOn("phone-c", other), "installId", "phone-c",
                "friendIdx", "" + me.idx, "chatType", "1", "lastIdx", "0").getJSONArray("msgList");
        assertEquals(2, his.size());
        assertEquals("你好", his.getJSONObject(0).getString("content"));
        assertEquals("周六爬山", his.getJSONObject(1).getString("content"));
    }

    /**
     * Pinning the group moves it to the top of the list, and muting it stops its notifications
     * while its messages still count on the badge.
     */
    @Test
    public void aPinnedConversationComesFirstAndAMutedGroupDoesNotNotify() {
        MainActivity main = startWithFriend();
        long group = group("周末聚会");
        groupSays(group, "几点见？");
        friendSays("你好");
        receive(main, "2");
        // The friend's text came after the group message, so the test expects the group at row 1.
        chattingActivity chat = openConversation(main, 1);
        assertEquals("周末聚会", chat.tvTitle.getText().toString());
        chat.findViewById(R.id.loOption).performClick();
        chattingSettingActivity settings = next(chat, chattingSettingActivity.class);
        assertEquals("消息免打扰", ((TextView) settings.findViewById(R.id.tvBlockThis)).getText().toString());
        settings.findViewById(R.id.ivChatTop).performClick();
        settings.findViewById(R.id.ivBlockThis).performClick();
        // Both screens are closed so the list shows again and reloads with the new settings.
        close(settings, chat);

        xiaoxiActivity list = (xiaoxiActivity) main.getCurrentActivity();
        // The list is expected to put the pinned group at index 0 even though the friend's chat
        // had the later message.
        waitUntil("the pinned group first", () -> list.arrNews.get(0).isGroup == 1);
        inForeground(false);
        groupSays(group, "人呢？");
        // Opening the group read its message, leaving 1; the new group message brings the badge
        // back to "2" with no notification.
        receive(main, "2");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        friendSays("在吗");
        receive(main, "3");
        // The friend's message raises the badge to "3" and, not being muted, posts the single
        // notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /** Back out of the screens, as Android would end them. */
    static void close(Activity... screens) {
        // A back click alone does not run the lifecycle callbacks in Robolectric, so pause, stop
        // and destroy are called in that order on each screen.
        for (Activity a : screens) {
            a.findViewById(R.id.btnBack).performClick();
            Instrumentation android = new Instrumentation();
            android.callActivityOnPause(a);
            android.callActivityOnStop(a);
            android.callActivityOnDestroy(a);
        }
    }

    /**
     * The group counterpart of `friendSays`: one text from the friend's install into the given
     * group.
     */
    void groupSays(long group, String text) {
        assertEquals("1", call("sendGroupChat", "userToken", friendToken, "installId", "phone-b", "groupIdx", "" + group,
                "chatType", "1", "type", "0", "content", text, "extra", "").getString("result"));
    }

    /**
     * The hands-free switch on a friend's profile starts on, is turned off once, and still shows
     * off on each of the next two openings.
     */
    @Test
    public void theHandsFreeSwitchKeepsItsStateAcrossOpenings() {
        MainActivity main = startWithFriend();
        main.getTabHost().setCurrentTab(1);
        Activity friends = main.getCurrentActivity();
        ListView lv = (ListView) friends.findViewById(R.id.lvList);
        // The friends tab is waited on until it has three rows; row 1 is expected to open the
        // friend's profile.
        waitUntil("my friends", () -> lv.getAdapter().getCount() == 3);
        lv.performItemClick(null, 1, 1);
        YonghuZhiliaoActivity profile = next(friends, YonghuZhiliaoActivity.class);
        waitUntil("李四's profile", () -> "李四".equals(((TextView) profile.findViewById(R.id.tvName)).getText().toString()));
        // Expected icon per opening: on at first, off after the single tap, off again on the third
        // opening, which shows the state was kept.
        for (int on : new int[]{R.drawable.icon_switch_on, R.drawable.icon_switch_off, R.drawable.icon_switch_off}) {
            profile.findViewById(R.id.liMore).performClick();
            Activity more = next(profile, YonghuZhiliaoGengduoActivity.class);
            ImageView handsFree = (ImageView) more.findViewById(R.id.ivMiantiMoshi);
            assertEquals(on, shadowOf(handsFree.getDrawable()).getCreatedFromResId());
            // Only the first opening taps the switch; later ones just check the stored state.
            if (on == R.drawable.icon_switch_on) handsFree.performClick();
            // Closing runs the screen's lifecycle to its end, so the state is read again from
            // wherever the screen keeps it on the next opening.
            close(more);
        }
    }
}
