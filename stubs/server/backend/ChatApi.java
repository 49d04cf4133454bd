// Stand-in for the app's backend (stubs/server): the chat calls (server-api.md codes 8, 9, 12-14, 19, 22-24, 62 and §3.1), platform messages and their pushes.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Messages between two users (one-to-one, chatType 1 friends or 0 team) and in groups, each user's
 * deletions, and the platform messages with their image-text news. A new message is pushed to each
 * receiver: type 100 {friendIdx, name, message, msgIdx, chatType} or 101 {groupIdx, name (the
 * group's), message, msgIdx, chatType}, a platform message 102 {name, message, msgIdx, kind} to every
 * logged-in user; every push also carries type and platformId "42", all as strings.
 */
public final class ChatApi {
    private ChatApi() {
    }

    /** One message; receiverIdx is the group for a group message. */
    static final class Msg {
        long idx, senderIdx, receiverIdx, date;
        boolean group;
        int chatType, fileType;
        String content = "", extra = "";
    }

    /** The chat tables of the backend (Store.area). */
    static final class Data {
        final Map<Long, Msg> msgs = new LinkedHashMap<>();
        /** the messages each user deleted or cleared */
        final Map<Long, Set<Long>> deleted = new HashMap<>();
        /** platform messages: msgIdx → {Idx, fileType, content} */
        final Map<Long, JSONObject> platform = new HashMap<>();
        /** image-text news: newsIdx → its articles {parentIdx, title} */
        final Map<Long, JSONArray> news = new HashMap<>();

        Set<Long> deletedBy(long userIdx) {
            Set<Long> s = deleted.get(userIdx);
            if (s == null) deleted.put(userIdx, s = new HashSet<>());
            return s;
        }
    }

    static void install() {
        Backend.register("sendFriendChat", ChatApi::sendFriendChat);
        Backend.register("sendGroupChat", ChatApi::sendGroupChat);
        Backend.register("getFriendChatList", ChatApi::getFriendChatList);
        Backend.register("getGroupChatList", ChatApi::getGroupChatList);
        Backend.register("getFriendChatInfo", ChatApi::getFriendChatInfo);
        Backend.register("getGroupChatInfo", ChatApi::getGroupChatInfo);
        Backend.register("uploadMsgFile", ChatApi::uploadMsgFile);
        Backend.register("deleteFriendChat", r -> delete(r, false));
        Backend.register("deleteGroupChat", r -> delete(r, true));
        Backend.register("setFriendChatNoAll", ChatApi::setFriendChatNoAll);
        Backend.register("setGroupChatNoAll", ChatApi::setGroupChatNoAll);
        Backend.register("startFriendChat", r -> {
            checkPeer(r, r.me(), r.num("friendIdx"), r.has("chatType") ? (int) r.num("chatType") : -1);
            return Api.ok("");
        });
        Backend.register("getPlatformMsgInfo", r -> {
            r.me();
            JSONObject m = data(r.store).platform.get(r.num("msgIdx"));
            if (m == null) throw new Api.Fail("-2", "消息不存在");
            JSONObject o = Api.ok("");
            o.put("msgInfo", m);
            return o;
        });
        Backend.register("getNewsInfo", r -> {
            r.me();
            JSONArray list = data(r.store).news.get(r.num("newsIdx"));
            if (list == null) throw new Api.Fail("-2", "图文不存在");
            JSONObject o = Api.ok("");
            o.put("newsInfo", list);
            return o;
        });
    }

    private static Data data(Store s) {
        return s.area(Data.class);
    }

    /**
     * The platform's own message (no app can post one): stored and pushed (102) to every logged-in
     * user. fileType 10 is an image-text message: its articles are newsTitles, its content the news idx.
     */
    public static long platformMessage(Store s, int fileType, String content, String... newsTitles) {
        synchronized (s) {
            Data d = data(s);
            long idx = s.nextId("platformMsg");
            if (fileType == 10) {
                long newsIdx = s.nextId("news");
                JSONArray list = new JSONArray();
                for (String t : newsTitles) {
                    JSONObject a = new JSONObject();
                    a.put("parentIdx", idx);
                    a.put("title", t);
                    list.add(a);
                }
                d.news.put(newsIdx, list);
                content = String.valueOf(newsIdx);
            }
            JSONObject m = new JSONObject();
            m.put("Idx", idx);
            m.put("fileType", fileType);
            m.put("content", content);
            d.platform.put(idx, m);
            JSONObject p = push("102");
            p.put("name", "平台消息");
            p.put("message", fileType == 10 ? newsTitles[0] : summary(fileType, content));
            p.put("msgIdx", String.valueOf(idx));
            p.put("kind", "0");
            Set<Long> users = new HashSet<>();
            for (Store.Session ss : s.sessions.values()) users.add(ss.userIdx);
            for (long u : users) s.push(u, p.toJSONString());
            return idx;
        }
    }

    /**
     * Whether me may write to peer in chatType (-1: either): chatType 1 needs the friendship, 0 the
     * team (one of us above the other in the referral tree); -3 when peer blocked me.
     */
    private static void checkPeer(Req r, Store.User me, long peerIdx, int chatType) throws Api.Fail {
        Store.User peer = r.store.user(peerIdx);
        if (peer == null || peer.deleted) throw new Api.Fail("-2", "用户不存在");
        Social so = r.store.social();
        boolean friends = so.areFriends(me.idx, peerIdx);
        boolean team = GroupApi.mayInvite(r.store, me, peerIdx, 0) || GroupApi.mayInvite(r.store, peer, me.idx, 0);
        if (chatType == 1 ? !friends : chatType == 0 ? !team : !friends && !team) {
            throw new Api.Fail("-2", "对方不是您的好友");
        }
        boolean blocked = chatType != 0 && friends && so.friend(peerIdx, me.idx).black;
        if (chatType != 1 && team && so.team(peerIdx, me.idx).block) blocked = true;
        if (blocked) throw new Api.Fail("-3", "消息已发出，但被对方拒收了");
    }

    /** The group of groupIdx with me as a member: -2 when it is gone, -3 when I am not in it. */
    private static Social.Group myGroup(Req r, Store.User me) throws Api.Fail {
        Social.Group g = r.store.social().group(r.num("groupIdx"));
        if (g == null) throw new Api.Fail("-2", "该群已解散");
        if (!g.members.containsKey(me.idx)) throw new Api.Fail("-3", "您不在该群中");
        return g;
    }

    /** A new message from the request's content, type (fileType) and extra. */
    private static Msg newMsg(Req r, Store.User me, long receiverIdx, boolean group) throws Api.Fail {
        Msg m = new Msg();
        m.senderIdx = me.idx;
        m.receiverIdx = receiverIdx;
        m.group = group;
        m.chatType = (int) r.num("chatType");
        m.fileType = r.str("type").isEmpty() ? 0 : (int) r.num("type");
        m.content = r.str("content");
        m.extra = r.str("extra");
        if (m.content.trim().isEmpty()) throw new Api.Fail("-1", "消息内容不能为空");
        m.idx = r.store.nextId("msg");
        m.date = System.currentTimeMillis();
        data(r.store).msgs.put(m.idx, m);
        return m;
    }

    private static JSONObject sent(Msg m) {
        JSONObject o = Api.ok("发送成功");
        o.put("msgIdx", m.idx);
        o.put("msgDate", String.valueOf(m.date));
        return o;
    }

    private static JSONObject push(String type) {
        JSONObject p = new JSONObject();
        p.put("type", type);
        p.put("platformId", "42");
        return p;
    }

    /** A message's line in a push: the text, or the kind of file. */
    private static String summary(int fileType, String content) {
        String[] kinds = {content, "【图片】", "【语音】", "【视频】", "【位置】", "【评价】"};
        return fileType >= 0 && fileType < kinds.length ? kinds[fileType] : "【图文】";
    }

    /** 9: content, type, extra, receiverIdx, chatType. */
    static JSONObject sendFriendChat(Req r) throws Api.Fail {
        Store.User me = r.me();
        long to = r.num("receiverIdx");
        checkPeer(r, me, to, (int) r.num("chatType"));
        Msg m = newMsg(r, me, to, false);
        JSONObject p = push("100");
        p.put("friendIdx", String.valueOf(me.idx));
        p.put("name", me.name);
        p.put("message", summary(m.fileType, m.content));
        p.put("msgIdx", String.valueOf(m.idx));
        p.put("chatType", String.valueOf(m.chatType));
        r.store.push(to, p.toJSONString());
        return sent(m);
    }

    /** 8: content, type, extra, groupIdx, chatType; pushed to the other members. */
    static JSONObject sendGroupChat(Req r) throws Api.Fail {
        Store.User me = r.me();
        Social.Group g = myGroup(r, me);
        Msg m = newMsg(r, me, g.idx, true);
        JSONObject p = push("101");
        p.put("groupIdx", String.valueOf(g.idx));
        p.put("name", g.name);
        p.put("message", summary(m.fileType, m.content));
        p.put("msgIdx", String.valueOf(m.idx));
        p.put("chatType", String.valueOf(m.chatType));
        for (long u : g.members.keySet()) if (u != me.idx) r.store.push(u, p.toJSONString());
        return sent(m);
    }

    /** The MessageItem keys of m as me sees it: my remark for the sender as friendComment. */
    private static JSONObject info(Store s, Msg m, long me) {
        JSONObject o = new JSONObject();
        o.put("msgIdx", m.idx);
        o.put("senderIdx", m.senderIdx);
        o.put("receiverIdx", m.receiverIdx);
        o.put("chatType", m.chatType);
        o.put("fileType", m.fileType);
        o.put("content", m.content);
        o.put("extra", m.extra);
        o.put("msgDate", String.valueOf(m.date));
        Store.User sender = s.user(m.senderIdx);
        o.put("senderName", sender == null ? "" : sender.name);
        Social.Friend f = s.social().friend(me, m.senderIdx);
        String remark = m.chatType == 1 ? (f == null ? "" : f.comment)
                : me == m.senderIdx ? "" : s.social().team(me, m.senderIdx).title;
        o.put("friendComment", remark);
        return o;
    }

    /** Whether me sees m: a one-to-one message of mine, or one of a group I am in since before it. */
    private static boolean visible(Store s, Msg m, long me) {
        if (data(s).deletedBy(me).contains(m.idx)) return false;
        if (!m.group) return m.senderIdx == me || m.receiverIdx == me;
        Social.Group g = s.social().group(m.receiverIdx);
        Social.Member mine = g == null ? null : g.members.get(me);
        return mine != null && m.date >= mine.joinedAt;
    }

    private static boolean between(Msg m, long me, long other) {
        return !m.group && (m.senderIdx == me && m.receiverIdx == other || m.senderIdx == other && m.receiverIdx == me);
    }

    /** 12: friendIdx, chatType, lastIdx: the conversation's messages after lastIdx, oldest first. */
    static JSONObject getFriendChatList(Req r) throws Api.Fail {
        long me = r.me().idx, friend = r.num("friendIdx"), last = r.num("lastIdx");
        int chatType = (int) r.num("chatType");
        JSONArray list = new JSONArray();
        for (Msg m : data(r.store).msgs.values()) {
            if (m.idx > last && m.chatType == chatType && between(m, me, friend) && visible(r.store, m, me)) {
                list.add(info(r.store, m, me));
            }
        }
        JSONObject o = Api.ok("");
        o.put("msgList", list);
        return o;
    }

    /** 13: groupIdx, chatType, lastIdx. */
    static JSONObject getGroupChatList(Req r) throws Api.Fail {
        Store.User me = r.me();
        Social.Group g = myGroup(r, me);
        long last = r.num("lastIdx");
        JSONArray list = new JSONArray();
        for (Msg m : data(r.store).msgs.values()) {
            if (m.idx > last && m.group && m.receiverIdx == g.idx && visible(r.store, m, me.idx)) {
                list.add(info(r.store, m, me.idx));
            }
        }
        JSONObject o = Api.ok("");
        o.put("msgList", list);
        return o;
    }

    /** getFriendChatInfo: msgIdx, chatType. */
    static JSONObject getFriendChatInfo(Req r) throws Api.Fail {
        long me = r.me().idx;
        Msg m = data(r.store).msgs.get(r.num("msgIdx"));
        if (m == null || m.group || !visible(r.store, m, me)) throw new Api.Fail("-2", "消息不存在");
        JSONObject o = Api.ok("");
        o.put("msgInfo", info(r.store, m, me));
        return o;
    }

    /** getGroupChatInfo: msgIdx, groupIdx, chatType; msgInfo also has groupName. */
    static JSONObject getGroupChatInfo(Req r) throws Api.Fail {
        Store.User me = r.me();
        Social.Group g = myGroup(r, me);
        Msg m = data(r.store).msgs.get(r.num("msgIdx"));
        if (m == null || !m.group || m.receiverIdx != g.idx || !visible(r.store, m, me.idx)) {
            throw new Api.Fail("-2", "消息不存在");
        }
        JSONObject info = info(r.store, m, me.idx);
        info.put("groupName", g.name);
        JSONObject o = Api.ok("");
        o.put("msgInfo", info);
        return o;
    }

    /**
     * uploadMsgFile: file, fileName, fileType (1 photo, 2 voice, 3 video), isGroup, actionIndex (the
     * uploader); userToken is optional (the video upload sends none). The file is kept at
     * uploads/msg/&lt;actionIndex&gt;/&lt;n&gt;_&lt;fileName&gt;, a video with a placeholder thumbnail
     * at &lt;filePath&gt;.thumb.jpg.
     */
    static JSONObject uploadMsgFile(Req r) throws Exception {
        long uploader = r.has("userToken") ? r.me().idx : r.num("actionIndex");
        if (r.store.user(uploader) == null) throw new Api.Fail("-1", "参数错误");
        Req.Upload f = r.file("file");
        if (f == null || f.data.length == 0) throw new Api.Fail("-1", "请选择文件");
        String name = r.str("fileName").isEmpty() ? f.fileName : r.str("fileName");
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        String path = "uploads/msg/" + uploader + "/" + r.store.nextId("msgFile") + "_" + name;
        r.store.putFile(path, f.data);
        if (r.str("fileType").equals("3")) {
            java.awt.image.BufferedImage thumb = new java.awt.image.BufferedImage(240, 320,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = thumb.createGraphics();
            g.drawImage(ContentApi.shape(240, 320, new Color(0x37474F), 0), 0, 0, null);
            g.setColor(Color.WHITE);
            g.fillPolygon(new int[]{95, 95, 160}, new int[]{120, 200, 160}, 3);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            r.store.putFile(path + ".thumb.jpg", out.toByteArray());
        }
        JSONObject o = Api.ok("上传成功");
        o.put("filePath", path);
        return o;
    }

    /** 22 / 23: chatType, msgIdx (a comma list): those of my messages go from my view. */
    static JSONObject delete(Req r, boolean group) throws Api.Fail {
        long me = r.me().idx;
        Data d = data(r.store);
        List<Long> gone = new ArrayList<>();
        for (String s : r.str("msgIdx").split(",")) {
            Msg m;
            try {
                m = d.msgs.get(Long.parseLong(s.trim()));
            } catch (NumberFormatException e) {
                throw new Api.Fail("-1", "参数错误");
            }
            if (m != null && m.group == group && visible(r.store, m, me)) gone.add(m.idx);
        }
        if (gone.isEmpty()) throw new Api.Fail("-2", "消息不存在");
        d.deletedBy(me).addAll(gone);
        return Api.ok("删除成功");
    }

    /** 19 and setFriendChatNoAll: friendIdx, chatType (absent: every chat type). */
    static JSONObject setFriendChatNoAll(Req r) throws Api.Fail {
        long me = r.me().idx, friend = r.num("friendIdx");
        int chatType = r.has("chatType") ? (int) r.num("chatType") : -1;
        Data d = data(r.store);
        for (Msg m : d.msgs.values()) {
            if (between(m, me, friend) && (chatType < 0 || m.chatType == chatType)) d.deletedBy(me).add(m.idx);
        }
        return Api.ok("清空成功");
    }

    /** 24 and setGroupChatNoAll: groupIdx (chatType ignored: group idxs are unique). */
    static JSONObject setGroupChatNoAll(Req r) throws Api.Fail {
        Store.User me = r.me();
        Social.Group g = myGroup(r, me);
        Data d = data(r.store);
        for (Msg m : d.msgs.values()) if (m.group && m.receiverIdx == g.idx) d.deletedBy(me.idx).add(m.idx);
        return Api.ok("清空成功");
    }
}
