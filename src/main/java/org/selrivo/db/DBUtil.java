/*
 * Gives the screens static reads and writes over the local SQLite tables. Every public call opens
 * its own DBAdapter connection, runs its queries and closes the connection in a finally block, so
 * nothing is cached and no transaction spans two calls. Inserts go through insert, which replaces
 * a conflicting row. Updates and deletes bind their values as ? arguments built by args.
 * Conversation rows in news and pins in top_status share the key userIdx, isGroup, targetIdx and
 * chatType, which is what lets readNewsList join them.
 */
package org.selrivo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.items.PlatformMsgItem;
import com.elvorio.wsy.items.UserItem;

import java.util.ArrayList;
import java.util.Map;

import org.selrivo.MD5Util;

/**
 * The app's SQLite store: the stored accounts (users), the conversation rows of the message list
 * (news, one per user, isGroup, targetIdx and chatType, with its unread count), the chat messages
 * kept on this phone (messages), pinned conversations (top_status), the contacts already opened
 * (open_users) and the platform messages (platform_messages).
 *
 * The store ships as the asset src/main/assets/wsy.db (Macro.ASSETS_NAME), made from
 * src/main/db/schema.sql with the sqlite3 shell:
 *     rm -f src/main/assets/wsy.db; sqlite3 src/main/assets/wsy.db < src/main/db/schema.sql
 * Each call opens the copied file through DBAdapter and closes it again.
 */
public class DBUtil {
    /** Rows of one readMessageList page. */
    private static final int PAGE_SIZE = 20;

    /**
     * Arguments must be bound in this order: userIdx, isGroup, targetIdx, chatType, as every args
     * call that uses it does.
     */
    private static final String NEWS_KEY = "userIdx=? AND isGroup=? AND targetIdx=? AND chatType=?";

    // ---- users ----

    /** The stored accounts, the last logged in first. */
    public static ArrayList<UserItem> readUserList(Context ctx) {
        // The query returns every column; readUsers turns each row into a UserItem.
        DBAdapter a = new DBAdapter(ctx).open();
        try {
            return readUsers(a.getDatabase().query("users", null, null, null, null, null, "loginDate DESC"));
        } finally {
            a.close();
        }
    }

    /**
     * The stored account of this phone whose saved password is pass, or the MD5 of pass (what was
     * typed); null if there is none. An account stored without its password never matches.
     */
    public static UserItem getUserInfo(Context ctx, String phone, String pass) {
        // A missing or empty password returns null before the database is opened, so an account
        // stored with an empty password is never matched.
        if (phone == null || pass == null || pass.length() == 0) return null;
        DBAdapter a = new DBAdapter(ctx).open();
        try {
            // Compares the stored column with pass itself and with MD5Util.MD5LC(pass); limit 1
            // with loginDate DESC picks the latest login when several rows match.
            ArrayList<UserItem> users = readUsers(a.getDatabase().query("users", null,
                    "userPhone=? AND (userPassword=? OR userPassword=?)",
                    new String[]{phone, pass, MD5Util.MD5LC(pass)}, null, null, "loginDate DESC", "1"));
            return users.isEmpty() ? null : users.get(0);
        } finally {
            a.close();
        }
    }

    /** Stores the account as just logged in; without savePass its password is not kept. */
    public static void updateUser(Context ctx, UserItem user, boolean savePass) {
        ContentValues cv = new ContentValues();
        // Turns each property of the bean into a column of the same name through fastjson. Numbers
        // are stored as long, null becomes an empty string, and any other value is stored as its
        // toString text.
        for (Map.Entry<String, Object> e : ((JSONObject) JSON.toJSON(user)).entrySet()) {
            if (e.getValue() instanceof Number) {
                cv.put(e.getKey(), ((Number) e.getValue()).longValue());
            } else {
                cv.put(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
            }
        }
        // Overwrites the password gathered above with an empty string, which getUserInfo never
        // matches.
        if (!savePass) cv.put("userPassword", "");
        // This timestamp drives readUserList's order, so this account comes first.
        cv.put("loginDate", System.currentTimeMillis());
        DBAdapter a = new DBAdapter(ctx).open();
        try {
            // With CONFLICT_REPLACE, a row that clashes on a unique key is removed first, so
            // columns absent from cv are not carried over from it.
            a.getDatabase().insertWithOnConflict("users", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            a.close();
        }
    }

    public static void deleteUser(Context ctx, UserItem user) {
        // Only the user's userIdx is used to find the row.
        delete(ctx, "users", "userIdx=?", args(user.getUserIdx()));
    }

    public static void updateUserPass(Context ctx, long userIdx, String pass) {
        // Stored as given; getUserInfo later compares it with both the typed text and its MD5.
        setUserColumn(ctx, userIdx, "userPassword", pass);
    }

    public static void updateUserPhone(Context ctx, long userIdx, String phone) {
        setUserColumn(ctx, userIdx, "userPhone", phone);
    }

    public static void updateUserSecurity(Context ctx, long userIdx, int security) {
        // setUserColumn stores the int as its decimal text.
        setUserColumn(ctx, userIdx, "security", security);
    }

    public static void updateUserShowAction(Context ctx, long userIdx, int showAction) {
        setUserColumn(ctx, userIdx, "showAction", showAction);
    }

    public static void updateUserAddFriend(Context ctx, long userIdx, int addFriend) {
        setUserColumn(ctx, userIdx, "addFriend", addFriend);
    }

    // ---- messages ----

    /**
     * One page of a conversation's messages, newest first: the PAGE_SIZE messages before lastIdx
     * (0 for the newest ones), only those whose text holds keyword when it is not empty.
     */
    public static ArrayList<MessageItem> readMessageList(Context ctx, long userIdx, int isGroup, long targetIdx,
            long lastIdx, String keyword, int chatType) {
        // The first four arguments follow conversation()'s placeholders: userIdx, isGroup,
        // chatType, targetIdx. One-to-one needs targetIdx a second time for the sender-or-receiver
        // test.
        StringBuilder where = new StringBuilder(conversation(isGroup));
        ArrayList<String> args = new ArrayList<String>();
        args.add("" + userIdx);
        args.add("" + isGroup);
        args.add("" + chatType);
        args.add("" + targetIdx);
        if (isGroup != 1) args.add("" + targetIdx);
        // lastIdx is the smallest msgIdx of the previous page; 0 starts from the newest. After a
        // page ending at msgIdx 120, passing 120 returns up to 20 messages below it.
        if (lastIdx > 0) {
            where.append(" AND msgIdx<?");
            args.add("" + lastIdx);
        }
        if (keyword != null && keyword.length() > 0) {
            where.append(" AND fileType=0 AND content LIKE ?");
            args.add("%" + keyword + "%");
        }
        ArrayList<MessageItem> list = new ArrayList<MessageItem>();
        DBAdapter a = new DBAdapter(ctx).open();
        try {
            Cursor c = a.getDatabase().query("messages", null, where.toString(), args.toArray(new String[0]),
                    null, null, "msgIdx DESC", "" + PAGE_SIZE);
            try {
                while (c.moveToNext()) {
                    MessageItem m = new MessageItem();
                    m.msgIdx = c.getLong(c.getColumnIndex("msgIdx"));
                    m.userIdx = c.getLong(c.getColumnIndex("userIdx"));
                    m.senderIdx = c.getLong(c.getColumnIndex("senderIdx"));
                    m.receiverIdx = c.getLong(c.getColumnIndex("receiverIdx"));
                    m.isGroup = c.getInt(c.getColumnIndex("isGroup"));
                    m.chatType = c.getInt(c.getColumnIndex("chatType"));
                    m.fileType = c.getInt(c.getColumnIndex("fileType"));
                    // text() turns NULL columns into empty strings, so these fields are never
                    // null.
                    m.content = text(c, "content");
                    m.extra = text(c, "extra");
                    m.msgDate = text(c, "msgDate");
                    m.senderName = text(c, "senderName");
                    m.friendComment = text(c, "friendComment");
                    m.localPath = text(c, "localPath");
                    m.played = c.getInt(c.getColumnIndex("played"));
                    list.add(m);
                }
            } finally {
                c.close();
            }
        } finally {
            a.close();
        }
        return list;
    }

    public static void addMessage(Context ctx, MessageItem m) {
        ContentValues cv = new ContentValues();
        cv.put("msgIdx", m.msgIdx);
        cv.put("userIdx", m.userIdx);
        cv.put("senderIdx", m.senderIdx);
        cv.put("receiverIdx", m.receiverIdx);
        cv.put("isGroup", m.isGroup);
        cv.put("chatType", m.chatType);
        cv.put("fileType", m.fileType);
        cv.put("content", m.content);
        cv.put("extra", m.extra);
        cv.put("msgDate", m.msgDate);
        cv.put("senderName", m.senderName);
        cv.put("friendComment", m.friendComment);
        cv.put("localPath", m.localPath);
        cv.put("played", m.played);
        // Goes through insert, so a message clashing on a unique key replaces the stored row
        // instead of failing.
        insert(ctx, "messages", cv);
    }

    /** Deletes a conversation's messages, or only those of msgIdxs (a comma list) when it is given. */
    public static void clearMessageList(Context ctx, long userIdx, int isGroup, long targetIdx, String msgIdxs,
            int chatType) {
        StringBuilder where = new StringBuilder(conversation(isGroup));
        ArrayList<String> args = new ArrayList<String>();
        args.add("" + userIdx);
        args.add("" + isGroup);
        args.add("" + chatType);
        args.add("" + targetIdx);
        if (isGroup != 1) args.add("" + targetIdx);
        // null deletes the whole conversation. Otherwise "12, 15" becomes msgIdx IN (?,?) with the
        // trimmed arguments "12" and "15".
        if (msgIdxs != null) {
            where.append(" AND msgIdx IN (");
            String[] idxs = msgIdxs.split(",");
            for (int i = 0; i < idxs.length; i++) {
                where.append(i == 0 ? "?" : ",?");
                args.add(idxs[i].trim());
            }
            where.append(")");
        }
        delete(ctx, "messages", where.toString(), args.toArray(new String[0]));
    }

    /** Marks a voice message as played. */
    public static void setMsgRead(Context ctx, long userIdx, long msgIdx, int isGroup) {
        ContentValues cv = new ContentValues();
        cv.put("played", 1);
        // Matches on userIdx, isGroup and msgIdx only; chatType and the conversation partner play
        // no part.
        update(ctx, "messages", cv, "userIdx=? AND isGroup=? AND msgIdx=?", args(userIdx, isGroup, msgIdx));
    }

    /** Gives the stored messages of m.senderIdx its new name and remark. */
    public static void updateMessageName(Context ctx, MessageItem m) {
        ContentValues cv = new ContentValues();
        // An empty new name keeps the stored senderName, while friendComment is always written as
        // given.
        if (m.senderName != null && m.senderName.length() > 0) cv.put("senderName", m.senderName);
        cv.put("friendComment", m.friendComment);
        // Updates every message from that sender for this user, in groups as well as one-to-one
        // chats.
        update(ctx, "messages", cv, "userIdx=? AND senderIdx=?", args(m.userIdx, m.senderIdx));
    }

    // ---- conversations ----

    /**
     * Stores item as the last message of its conversation. unread below 0 adds one unread message
     * (nobody is looking at the conversation), otherwise it becomes the unread count.
     */
    public static void addNews(Context ctx, NewsItem item, int unread) {
        String[] key = args(item.userIdx, item.isGroup, item.targetIdx, item.chatType);
        DBAdapter a = new DBAdapter(ctx).open();
        try {
            SQLiteDatabase db = a.getDatabase();
            ContentValues cv = new ContentValues();
            cv.put("fileType", item.fileType);
            cv.put("content", item.content);
            cv.put("extra", item.extra);
            cv.put("msgDate", item.msgDate);
            cv.put("pushType", item.pushType);
            cv.put("friendComment", item.friendComment);
            if (item.name != null && item.name.length() > 0) cv.put("name", item.name);
            Cursor c = db.query("news", new String[]{"unreadCount"}, NEWS_KEY, key, null, null, null);
            try {
                if (c.moveToFirst()) {
                    // For an existing row, a negative unread adds one to the stored count (3
                    // becomes 4); 0 or more replaces the count, for example 0 when the
                    // conversation is open.
                    cv.put("unreadCount", unread < 0 ? c.getInt(0) + 1 : unread);
                    db.update("news", cv, NEWS_KEY, key);
                } else {
                    // A new row also needs its key columns; name is set only when non-empty, as
                    // above.
                    cv.put("userIdx", item.userIdx);
                    cv.put("isGroup", item.isGroup);
                    cv.put("targetIdx", item.targetIdx);
                    cv.put("chatType", item.chatType);
                    cv.put("unreadCount", unread < 0 ? 1 : unread);
                    db.insert("news", null, cv);
                }
            } finally {
                c.close();
            }
        } finally {
            a.close();
        }
    }

    /**
     * After messages were deleted: with clear the conversation leaves the list (its history was
     * cleared or the group was left), otherwise its row shows the newest message still stored.
     */
    public static void updateNewsItem(Context ctx, long userIdx, int isGroup, long targetIdx, int chatType,
            boolean clear) {
        String[] key = args(userIdx, isGroup, targetIdx, chatType);
        if (clear) {
            // clear removes the row whatever messages are still stored.
            delete(ctx, "news", NEWS_KEY, key);
            return;
        }
        // Reuses the paging query with lastIdx 0 and no keyword, reading up to 20 rows to take the
        // newest one.
        ArrayList<MessageItem> last = readMessageList(ctx, userIdx, isGroup, targetIdx, 0, "", chatType);
        ContentValues cv = new ContentValues();
        // With no message left, the preview becomes fileType 0 with empty text, but msgDate is
        // kept, so the row keeps its place in the order.
        cv.put("fileType", last.isEmpty() ? 0 : last.get(0).fileType);
        cv.put("content", last.isEmpty() ? "" : last.get(0).content);
        cv.put("extra", last.isEmpty() ? "" : last.get(0).extra);
        if (!last.isEmpty()) cv.put("msgDate", last.get(0).msgDate);
        // Only changes an existing row; a conversation with no news row is not added.
        update(ctx, "news", cv, NEWS_KEY, key);
    }

    /** The conversations, pinned ones first, then the latest first. For the message list. */
    public static ArrayList<NewsItem> readNewsList(Context ctx, long userIdx) {
        ArrayList<NewsItem> list = new ArrayList<NewsItem>();
        DBAdapter a = new DBAdapter(ctx).open();
        try {
            // The LEFT JOIN keeps unpinned rows, whose NULL topDate IFNULL turns into 0, so pinned
            // ones sort first with the latest pin on top. msgDate is text cast to integer, so it
            // sorts numerically rather than alphabetically.
            Cursor c = a.getDatabase().rawQuery("SELECT n.* FROM news n LEFT JOIN top_status t"
                    + " ON t.userIdx=n.userIdx AND t.isGroup=n.isGroup AND t.targetIdx=n.targetIdx AND t.chatType=n.chatType"
                    + " WHERE n.userIdx=? ORDER BY IFNULL(t.topDate,0) DESC, CAST(n.msgDate AS INTEGER) DESC",
                    args(userIdx));
            try {
                while (c.moveToNext()) {
                    NewsItem n = new NewsItem();
                    n.userIdx = c.getLong(c.getColumnIndex("userIdx"));
                    n.isGroup = c.getInt(c.getColumnIndex("isGroup"));
                    n.targetIdx = c.getLong(c.getColumnIndex("targetIdx"));
                    n.chatType = c.getInt(c.getColumnIndex("chatType"));
                    n.name = text(c, "name");
                    n.fileType = c.getInt(c.getColumnIndex("fileType"));
                    n.content = text(c, "content");
                    n.extra = text(c, "extra");
                    n.msgDate = text(c, "msgDate");
                    n.pushType = c.getInt(c.getColumnIndex("pushType"));
                    n.friendComment = text(c, "friendComment");
                    n.unreadCount = c.getInt(c.getColumnIndex("unreadCount"));
                    list.add(n);
                }
            } finally {
                c.close();
            }
        } finally {
            a.close();
        }
        return list;
    }

    /** All unread messages of the user's conversations. */
    public static int getTotalUnreadCount(Context ctx, long userIdx) {
        // Sums the unread counts of all the user's conversation rows; queryLong gives 0 when the
        // query returns no row.
        return (int) queryLong(ctx, "SELECT SUM(unreadCount) FROM news WHERE userIdx=?", args(userIdx));
    }

    /** Gives the one-to-one conversation with m.senderIdx the sender's new name and remark. */
    public static void updateNewsName(Context ctx, MessageItem m) {
        ContentValues cv = new ContentValues();
        if (m.senderName != null && m.senderName.length() > 0) cv.put("name", m.senderName);
        cv.put("friendComment", m.friendComment);
        // Only one-to-one rows whose target is the sender, in any chat type.
        update(ctx, "news", cv, "userIdx=? AND isGroup=0 AND targetIdx=?", args(m.userIdx, m.senderIdx));
    }

    public static void updateFriendName(Context ctx, long myIdx, long friendIdx, String name, int chatType) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // Unlike updateGroupName, chatType narrows the rename to one chat type.
        update(ctx, "news", cv, "userIdx=? AND isGroup=0 AND targetIdx=? AND chatType=?",
                args(myIdx, friendIdx, chatType));
    }

    /** Group idxs are unique over both chat types, so the group is renamed whatever chatType says. */
    public static void updateGroupName(Context ctx, long myIdx, long groupIdx, String name, int chatType) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        update(ctx, "news", cv, "userIdx=? AND isGroup=1 AND targetIdx=?", args(myIdx, groupIdx));
    }

    // ---- pinned conversations ----

    /** When the conversation was pinned, 0 if it is not. */
    public static long getTopStatus(Context ctx, long userIdx, int isGroup, long targetIdx, int chatType) {
        // queryLong returns 0 when there is no row, which is the not-pinned value.
        return queryLong(ctx, "SELECT topDate FROM top_status WHERE " + NEWS_KEY,
                args(userIdx, isGroup, targetIdx, chatType));
    }

    public static long setTopStatus(Context ctx, long userIdx, int isGroup, long targetIdx, int chatType) {
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("userIdx", userIdx);
        cv.put("isGroup", isGroup);
        cv.put("targetIdx", targetIdx);
        cv.put("chatType", chatType);
        cv.put("topDate", now);
        insert(ctx, "top_status", cv);
        // Returns the same time it stored, so the caller can show it without reading it back.
        return now;
    }

    public static void clearTopStatus(Context ctx, long userIdx, int isGroup, long targetIdx, int chatType) {
        // Unpinning deletes the row, so getTopStatus returns 0 and readNewsList's IFNULL sorts the
        // conversation as unpinned.
        delete(ctx, "top_status", NEWS_KEY, args(userIdx, isGroup, targetIdx, chatType));
    }

    // ---- contacts already opened (the lists mark the others as new) ----

    public static void addOpenUserLog(Context ctx, long myIdx, long userIdx) {
        ContentValues cv = new ContentValues();
        cv.put("myIdx", myIdx);
        cv.put("userIdx", userIdx);
        insert(ctx, "open_users", cv);
    }

    public static boolean checkOpenUser(Context ctx, long myIdx, long userIdx) {
        // Any matching row counts; no row means the contact has not been opened yet.
        return queryLong(ctx, "SELECT COUNT(*) FROM open_users WHERE myIdx=? AND userIdx=?", args(myIdx, userIdx)) > 0;
    }

    // ---- platform messages ----

    public static void addPlatformMessage(Context ctx, PlatformMsgItem item) {
        ContentValues cv = new ContentValues();
        cv.put("Idx", item.Idx);
        cv.put("userIdx", item.userIdx);
        cv.put("fileType", item.fileType);
        cv.put("content", item.content);
        insert(ctx, "platform_messages", cv);
    }

    /** The platform message stored last for the user, or null. */
    public static PlatformMsgItem getLastPlatformMessage(Context ctx, long userIdx) {
        // Limit "1" with rowid DESC gives the newest row by rowid, not the highest Idx.
        ArrayList<PlatformMsgItem> list = readPlatformMessages(ctx, userIdx, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /** The user's platform messages, newest first. */
    public static ArrayList<PlatformMsgItem> readPlatformMessageList(Context ctx, long userIdx) {
        return readPlatformMessages(ctx, userIdx, null);
    }

    private static ArrayList<PlatformMsgItem> readPlatformMessages(Context ctx, long userIdx, String limit) {
        ArrayList<PlatformMsgItem> list = new ArrayList<PlatformMsgItem>();
        DBAdapter a = new DBAdapter(ctx).open();
        try {
            Cursor c = a.getDatabase().query("platform_messages", null, "userIdx=?", args(userIdx),
                    null, null, "rowid DESC", limit);
            try {
                while (c.moveToNext()) {
                    PlatformMsgItem item = new PlatformMsgItem();
                    item.Idx = c.getLong(c.getColumnIndex("Idx"));
                    // userIdx is taken from the argument rather than read from the row.
                    item.userIdx = userIdx;
                    item.fileType = c.getInt(c.getColumnIndex("fileType"));
                    item.content = text(c, "content");
                    list.add(item);
                }
            } finally {
                c.close();
            }
        } finally {
            a.close();
        }
        return list;
    }

    // ---- helpers ----

    /** The messages of one conversation: args userIdx, isGroup, chatType, then targetIdx (twice one-to-one). */
    private static String conversation(int isGroup) {
        // For a group, the group's id is each message's receiverIdx. Otherwise the other person
        // may be sender or receiver, so two placeholders are needed. Any isGroup other than 1
        // takes the one-to-one form.
        return "userIdx=? AND isGroup=? AND chatType=? AND "
                + (isGroup == 1 ? "receiverIdx=?" : "(senderIdx=? OR receiverIdx=?)");
    }

    private static ArrayList<UserItem> readUsers(Cursor c) {
        ArrayList<UserItem> list = new ArrayList<UserItem>();
        try {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // NULL columns are left out of the JSON, so setPropertys never sees them;
                    // every value is passed as a string.
                    if (!c.isNull(i)) row.put(c.getColumnName(i), c.getString(i));
                }
                UserItem user = new UserItem();
                user.setPropertys(row);
                // The password is set from its column directly, with NULL read as an empty string.
                user.setUserPassword(text(c, "userPassword"));
                list.add(user);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static void setUserColumn(Context ctx, long userIdx, String column, Object value) {
        ContentValues cv = new ContentValues();
        // Every value is stored as its text; for example, security 2 becomes "2".
        cv.put(column, value.toString());
        update(ctx, "users", cv, "userIdx=?", args(userIdx));
    }

    private static String text(Cursor c, String column) {
        String s = c.getString(c.getColumnIndex(column));
        return s == null ? "" : s;
    }

    private static String[] args(Object... values) {
        String[] s = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // String.valueOf gives each value's text form; for example, args(5L, 1) yields {"5",
            // "1"}.
            s[i] = String.valueOf(values[i]);
        }
        return s;
    }

    private static long queryLong(Context ctx, String sql, String[] args) {
        DBAdapter a = new DBAdapter(ctx).open();
        try {
            Cursor c = a.getDatabase().rawQuery(sql, args);
            try {
                // Only the first column of the first row is read; no row gives 0.
                return c.moveToFirst() ? c.getLong(0) : 0;
            } finally {
                c.close();
            }
        } finally {
            a.close();
        }
    }

    private static void insert(Context ctx, String table, ContentValues cv) {
        DBAdapter a = new DBAdapter(ctx).open();
        try {
            // On a unique or primary-key conflict SQLite deletes the old row and inserts this one,
            // so every insert here acts as insert-or-replace.
            a.getDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            a.close();
        }
    }

    private static void update(Context ctx, String table, ContentValues cv, String where, String[] args) {
        DBAdapter a = new DBAdapter(ctx).open();
        try {
            // Changes only rows matching where; nothing is inserted when none match.
            a.getDatabase().update(table, cv, where, args);
        } finally {
            a.close();
        }
    }

    private static void delete(Context ctx, String table, String where, String[] args) {
        DBAdapter a = new DBAdapter(ctx).open();
        try {
            a.getDatabase().delete(table, where, args);
        } finally {
            a.close();
        }
    }
}
