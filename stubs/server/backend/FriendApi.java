// Stand-in for the app's backend (stubs/server): the friends calls (server-api.md §3.1, codes 10/61, 20, 21, 26).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Personal friendships (requests, remarks, blacks), the team of the referral tree (per-pair block
 * and remark) and reports. Friendships, requests and team views live in Social; the reports here.
 */
final class FriendApi {
    private FriendApi() {
    }

    /** Reports already made: "u:reporter:user" and "g:reporter:group". */
    static final class Reports {
        final Set<String> keys = new HashSet<>();
        final List<String> contents = new ArrayList<>();
    }

    static void install() {
        Backend.register("getMsgFriendList", FriendApi::getMsgFriendList);
        Backend.register("getFriendList", FriendApi::getFriendList);
        Backend.register("getUserInfo", FriendApi::getUserInfo);
        Backend.register("getFriendInfo", FriendApi::getFriendInfo);
        Backend.register("setMsgFriendComment", FriendApi::setMsgFriendComment);
        Backend.register("setFriendRemark", FriendApi::setFriendRemark);
        Backend.register("requestAddMsgFriend", FriendApi::requestAddMsgFriend);
        Backend.register("permitAddMsgFriend", FriendApi::permitAddMsgFriend);
        Backend.register("requestMsgFriendList", FriendApi::requestMsgFriendList);
        Backend.register("removeMyMsgFriend", FriendApi::removeMyMsgFriend);
        Backend.register("setMsgFriendBlack", FriendApi::setMsgFriendBlack);
        Backend.register("getMsgFriendBlackList", r -> blackList(r, false));
        Backend.register("setBlockFriend", FriendApi::setBlockFriend);
        Backend.register("getFriendBlockList", r -> blackList(r, true));
        Backend.register("getMemberByPhone", FriendApi::getMemberByPhone);
        Backend.register("getMemberFromPhoneNums", FriendApi::getMemberFromPhoneNums);
        Backend.register("setUserReport", r -> report(r, "u", "friendIdx"));
        Backend.register("setGroupReport", r -> report(r, "g", "groupIdx"));
    }

    /** The live user of param key; -1 when there is none. */
    private static Store.User other(Req r, String key) throws Api.Fail {
        Store.User u = r.store.users.get(r.num(key));
        if (u == null || u.deleted) throw new Api.Fail("-1", "用户不存在");
        return u;
    }

    /** My side of the friendship with the user of friendIdx; -1 when we are not friends. */
    private static Social.Friend myFriend(Req r, Store.User me) throws Api.Fail {
        Social.Friend f = r.store.social().friend(me.idx, r.num("friendIdx"));
        if (f == null) throw new Api.Fail("-1", "对方不是您的好友");
        return f;
    }

    private static JSONObject row(Store.User u) {
        JSONObject o = new JSONObject();
        o.put("userIdx", u.idx);
        o.put("userName", u.name);
        return o;
    }

    /** My message friends: {userIdx, userName, title and friendComment (my remark), isNew}. */
    static JSONObject getMsgFriendList(Req r) throws Api.Fail {
        Store.User me = r.me();
        JSONArray list = new JSONArray();
        Map<Long, Social.Friend> mine = r.store.social().friends.get(me.idx);
        if (mine != null) {
            for (Social.Friend f : mine.values()) {
                Store.User u = r.store.users.get(f.friendIdx);
                if (u == null || u.deleted) continue;
                JSONObject o = row(u);
                o.put("title", f.comment);
                o.put("friendComment", f.comment);
                o.put("isNew", f.isNew ? 1 : 0);
                list.add(o);
            }
        }
        JSONObject o = Api.ok("");
        o.put("list", list);
        return o;
    }

    /** A team row: {userIdx, userName, title (my remark), patName (his referrer), isNew}. */
    private static JSONObject teamRow(Req r, Store.User me, Store.User u) {
        JSONObject o = row(u);
        Social.Team t = r.store.social().team(me.idx, u.idx);
        Store.User pat = r.store.users.get(u.referrerIdx);
        o.put("title", t.title);
        o.put("patName", pat == null ? "" : pat.name);
        o.put("isNew", t.isNew ? 1 : 0);
        return o;
    }

    /** 26: my team, everyone below me in the referral tree, and patInfo, my referrer ({} when none). */
    static JSONObject getFriendList(Req r) throws Api.Fail {
        Store.User me = r.me();
        JSONArray list = new JSONArray();
        Set<Long> team = new HashSet<>();
        team.add(me.idx);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Store.User u : r.store.users.values()) {
                if (!u.deleted && team.contains(u.referrerIdx) && team.add(u.idx)) {
                    list.add(teamRow(r, me, u));
                    grew = true;
                }
            }
        }
        Store.User pat = r.store.users.get(me.referrerIdx);
        JSONObject o = Api.ok("");
        o.put("friendList", list);
        o.put("patInfo", pat == null || pat.deleted ? new JSONObject() : teamRow(r, me, pat));
        return o;
    }

    /** a is above b in the referral tree. */
    private static boolean above(Store store, long a, long b) {
        Set<Long> seen = new HashSet<>();
        for (Store.User u = store.users.get(b); u != null && seen.add(u.idx); u = store.users.get(u.referrerIdx)) {
            if (u.referrerIdx == a) return true;
        }
        return false;
    }

    /**
     * targetIdx's profile with my view of him: friendComment, isMsgFriend, isBlack and isShowMe
     * from my side, meShowTa his isShowMe toward me, isShowAction his showAction. Opening him
     * clears his "new" mark in my list.
     */
    static JSONObject getUserInfo(Req r) throws Api.Fail {
        Store.User me = r.me();
        Store.User u = other(r, "targetIdx");
        Social s = r.store.social();
        Social.Friend mine = s.friend(me.idx, u.idx);
        Social.Friend his = s.friend(u.idx, me.idx);
        if (mine != null) mine.isNew = false;
        JSONObject info = u.info();
        info.put("friendComment", mine == null ? "" : mine.comment);
        info.put("isMsgFriend", mine != null && his != null ? 1 : 0);
        info.put("isBlack", mine != null && mine.black ? 1 : 0);
        info.put("isShowMe", mine != null && mine.hideMine ? 1 : 0);
        info.put("meShowTa", his != null && his.hideMine ? 1 : 0);
        info.put("isShowAction", u.showAction);
        JSONObject o = Api.ok("");
        o.put("info", info);
        return o;
    }

    /**
     * 20: friendIdx's profile with my team view of him: title and content (my remark), isBlock,
     * isFriend (one of us is above the other in the referral tree, or we are friends). Clears his
     * "new" mark in my team.
     */
    static JSONObject getFriendInfo(Req r) throws Api.Fail {
        Store.User me = r.me();
        Store.User u = other(r, "friendIdx");
        Social.Team t = r.store.social().team(me.idx, u.idx);
        t.isNew = false;
        JSONObject info = u.info();
        info.put("title", t.title);
        info.put("content", t.content);
        info.put("isBlock", t.block ? 1 : 0);
        boolean team = above(r.store, me.idx, u.idx) || above(r.store, u.idx, me.idx);
        info.put("isFriend", team || r.store.social().areFriends(me.idx, u.idx) ? 1 : 0);
        JSONObject o = Api.ok("");
        o.put("info", info);
        return o;
    }

    /** friendIdx, comment: my remark for a friend ("" removes it). */
    static JSONObject setMsgFriendComment(Req r) throws Api.Fail {
        myFriend(r, r.me()).comment = r.str("comment").trim();
        return Api.ok("设置成功");
    }

    /** 21: friendIdx, title, content: my team remark for him. */
    static JSONObject setFriendRemark(Req r) throws Api.Fail {
        Store.User me = r.me();
        Social.Team t = r.store.social().team(me.idx, other(r, "friendIdx").idx);
        t.title = r.str("title").trim();
        t.content = r.str("content");
        return Api.ok("设置成功");
    }

    /** The request from one user to another, or null. */
    private static Social.Request request(Social s, long from, long to) {
        for (Social.Request q : s.requests) if (q.fromIdx == from && q.toIdx == to) return q;
        return null;
    }

    /** The push of a request (109) or of its acceptance (110): from me to the user of friendIdx. */
    private static void push(Req r, String type, Store.User me, long friendIdx) {
        JSONObject p = new JSONObject();
        p.put("type", type);
        p.put("platformId", "42");
        p.put("userIdx", me.idx);
        p.put("userName", me.name);
        p.put("friendIdx", friendIdx);
        r.store.push(friendIdx, p.toJSONString());
    }

    /**
     * platformId, friendIdx, checkInfo: -2 no such user, -3 he is on another platform, -4 already
     * friends, -5 my request to him is still pending; -1 for myself. He gets push 109.
     */
    static JSONObject requestAddMsgFriend(Req r) throws Api.Fail {
        Store.User me = r.me();
        Store.User u = r.store.users.get(r.num("friendIdx"));
        if (u == null || u.deleted) throw new Api.Fail("-2", "用户不存在");
        if (u.idx == me.idx) throw new Api.Fail("-1", "不能添加自己为好友");
        if (!u.platformId.equals(r.str("platformId"))) throw new Api.Fail("-3", "平台号不一样");
        Social s = r.store.social();
        if (s.areFriends(me.idx, u.idx)) throw new Api.Fail("-4", "已经是好友");
        Social.Request q = request(s, me.idx, u.idx);
        if (q != null && q.status == 0) throw new Api.Fail("-5", "已经发送请求");
        if (q == null) {
            s.requests.add(q = new Social.Request());
            q.idx = r.store.nextId("friendRequest");
            q.fromIdx = me.idx;
            q.toIdx = u.idx;
        }
        q.status = 0;
        q.date = System.currentTimeMillis();
        q.checkInfo = r.str("checkInfo").trim();
        push(r, "109", me, u.idx);
        return Api.ok("发送成功");
    }

    /** platformId, friendIdx (the requester): we become friends; he gets push 110. */
    static JSONObject permitAddMsgFriend(Req r) throws Api.Fail {
        Store.User me = r.me();
        Store.User u = other(r, "friendIdx");
        Social s = r.store.social();
        Social.Request q = request(s, u.idx, me.idx);
        if (q == null) throw new Api.Fail("-1", "没有该好友申请");
        q.status = 1;
        Social.Request back = request(s, me.idx, u.idx);
        if (back != null) back.status = 1;
        befriend(s, me.idx, u.idx);
        befriend(s, u.idx, me.idx);
        push(r, "110", me, u.idx);
        return Api.ok("已同意");
    }

    private static void befriend(Social s, long me, long other) {
        if (s.friend(me, other) != null) return;
        Map<Long, Social.Friend> mine = s.friends.get(me);
        if (mine == null) s.friends.put(me, mine = new java.util.LinkedHashMap<>());
        Social.Friend f = new Social.Friend();
        f.userIdx = me;
        f.friendIdx = other;
        mine.put(other, f);
    }

    /** The requests sent to me, newest first: {userIdx, userName, checkInfo, friendStatus}. */
    static JSONObject requestMsgFriendList(Req r) throws Api.Fail {
        Store.User me = r.me();
        List<Social.Request> mine = new ArrayList<>();
        for (Social.Request q : r.store.social().requests) if (q.toIdx == me.idx) mine.add(q);
        mine.sort((a, b) -> Long.compare(b.date, a.date));
        JSONArray list = new JSONArray();
        for (Social.Request q : mine) {
            Store.User u = r.store.users.get(q.fromIdx);
            if (u == null || u.deleted) continue;
            JSONObject o = row(u);
            o.put("checkInfo", q.checkInfo);
            o.put("friendStatus", q.status);
            list.add(o);
        }
        JSONObject o = Api.ok("");
        o.put("list", list);
        return o;
    }

    /** friendIdx: the friendship ends on both sides. */
    static JSONObject removeMyMsgFriend(Req r) throws Api.Fail {
        Store.User me = r.me();
        long other = myFriend(r, me).friendIdx;
        Map<Long, Map<Long, Social.Friend>> all = r.store.social().friends;
        all.get(me.idx).remove(other);
        if (all.containsKey(other)) all.get(other).remove(me.idx);
        return Api.ok("删除成功");
    }

    /** friendIdx, isBlack "1"/"0": I block a friend's messages. */
    static JSONObject setMsgFriendBlack(Req r) throws Api.Fail {
        myFriend(r, r.me()).black = r.str("isBlack").equals("1");
        return Api.ok("设置成功");
    }

    /** 10/61: friendIdx, state "1"/"0": I block a team member (or any user). */
    static JSONObject setBlockFriend(Req r) throws Api.Fail {
        Store.User me = r.me();
        r.store.social().team(me.idx, other(r, "friendIdx").idx).block = r.str("state").equals("1");
        return Api.ok("设置成功");
    }

    /** The friends I blacked, or (team) the users I blocked: {userIdx, userName}. */
    static JSONObject blackList(Req r, boolean team) throws Api.Fail {
        Store.User me = r.me();
        Social s = r.store.social();
        JSONArray list = new JSONArray();
        for (Store.User u : r.store.users.values()) {
            if (u.deleted || u.idx == me.idx) continue;
            Social.Friend f = s.friend(me.idx, u.idx);
            Map<Long, Social.Team> mine = s.team.get(me.idx);
            Social.Team t = mine == null ? null : mine.get(u.idx);
            if (team ? t != null && t.block : f != null && f.black) list.add(row(u));
        }
        JSONObject o = Api.ok("");
        o.put("list", list);
        return o;
    }

    /** phoneNum: info{userIdx, userName}; -2 no such user, -3 he refuses being added (addFriend 1). */
    static JSONObject getMemberByPhone(Req r) throws Api.Fail {
        r.me();
        Store.User u = r.store.byPhone(r.str("phoneNum").trim());
        if (u == null || u.deleted) throw new Api.Fail("-2", "该用户不存在");
        if (u.addFriend == 1) throw new Api.Fail("-3", "该用户拒绝了添加好友");
        JSONObject o = Api.ok("");
        o.put("info", row(u));
        return o;
    }

    /**
     * phoneNums [{phoneName, phoneNum}]: the members among them, {userIdx, userName, phoneName,
     * phoneNum, status}: 1 already my friend, 0 my request pending, 3 may be added, 2 myself.
     */
    static JSONObject getMemberFromPhoneNums(Req r) throws Api.Fail {
        Store.User me = r.me();
        JSONArray nums;
        try {
            nums = JSON.parseArray(r.str("phoneNums"));
        } catch (Exception e) {
            throw new Api.Fail("-1", "参数错误");
        }
        Social s = r.store.social();
        JSONArray list = new JSONArray();
        for (int i = 0; nums != null && i < nums.size(); i++) {
            JSONObject n = nums.getJSONObject(i);
            Store.User u = r.store.byPhone(n.getString("phoneNum"));
            if (u == null || u.deleted) continue;
            Social.Request q = request(s, me.idx, u.idx);
            JSONObject o = row(u);
            o.put("phoneName", n.getString("phoneName"));
            o.put("phoneNum", u.phone);
            o.put("status", u.idx == me.idx ? 2 : s.areFriends(me.idx, u.idx) ? 1 : q != null && q.status == 0 ? 0 : 3);
            list.add(o);
        }
        JSONObject o = Api.ok("");
        o.put("list", list);
        return o;
    }

    /** setUserReport (friendIdx) or setGroupReport (groupIdx, chatType), content: -2 when I reported it before. */
    static JSONObject report(Req r, String kind, String key) throws Api.Fail {
        Store.User me = r.me();
        long idx = kind.equals("u") ? other(r, key).idx : r.num(key);
        if (kind.equals("g") && r.store.social().group(idx) == null) throw new Api.Fail("-1", "该群不存在");
        String content = r.str("content").trim();
        if (content.isEmpty()) throw new Api.Fail("-1", "请输入投诉内容");
        Reports reports = r.store.area(Reports.class);
        if (!reports.keys.add(kind + ":" + me.idx + ":" + idx)) throw new Api.Fail("-2", "您已经投诉过了");
        reports.contents.add(content);
        return Api.ok("提交成功");
    }
}
