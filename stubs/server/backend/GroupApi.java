// Stand-in for the app's backend (stubs/server): the group calls (server-api.md §2.2 codes 18, 25, 27, 29-32, 58-60; §3).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups, their owners and members, kept in Social: chatType 0 team groups (makeGroup, among team
 * members) and 1 friend groups (makeMsgGroup, among friends). A membership change is pushed to the
 * user it concerns: 105 added, 104 removed, 106 the group dissolved.
 */
final class GroupApi {
    /** The most members a group holds, its owner included. */
    static final int MAX_MEMBERS = 200;

    private GroupApi() {
    }

    static void install() {
        Backend.register("getGroupList", GroupApi::getGroupList);
        Backend.register("getGroupContactList", GroupApi::getGroupContactList);
        Backend.register("deleteGroupContact", GroupApi::deleteGroupContact);
        Backend.register("getGroupInfo", GroupApi::getGroupInfo);
        Backend.register("getGroupMember", GroupApi::getGroupMember);
        Backend.register("makeGroup", r -> makeGroup(r, 0));
        Backend.register("makeMsgGroup", r -> makeGroup(r, 1));
        Backend.register("addDelGroupUser", GroupApi::addDelGroupUser);
        Backend.register("addDelMsgGroupUser", GroupApi::addDelGroupUser);
        Backend.register("setGroupName", r -> setGroupText(r, true));
        Backend.register("setGroupNews", r -> setGroupText(r, false));
        Backend.register("setGroupRemark", GroupApi::setGroupRemark);
        Backend.register("outGroup", GroupApi::outGroup);
        Backend.register("dissolveGroup", GroupApi::dissolveGroup);
        Backend.register("uploadGroupIcon", GroupApi::uploadGroupIcon);
    }

    /** The live group of groupIdx; gone (dissolved or never made) answers result gone. */
    private static Social.Group group(Req r, String gone) throws Api.Fail {
        Social.Group g = r.store.social().group(r.num("groupIdx"));
        if (g == null) throw new Api.Fail(gone, "该群不存在");
        return g;
    }

    private static Social.Member member(Social.Group g, Store.User u) throws Api.Fail {
        Social.Member m = g.members.get(u.idx);
        if (m == null) throw new Api.Fail("-1", "您不是该群成员");
        return m;
    }

    private static void owner(Social.Group g, Store.User u, String result) throws Api.Fail {
        if (g.makerIdx != u.idx) throw new Api.Fail(result, "只有群主才能操作");
    }

    /** The user idx of a comma list, each once, in order. */
    private static Set<Long> idxList(Req r) throws Api.Fail {
        Set<Long> ids = new LinkedHashSet<>();
        for (String s : r.str("idxList").split(",")) {
            if (s.trim().isEmpty()) continue;
            try {
                ids.add(Long.parseLong(s.trim()));
            } catch (NumberFormatException e) {
                throw new Api.Fail("-1", "参数错误");
            }
        }
        return ids;
    }

    /**
     * Whether me may bring u into a group of chatType: a friend (1), or a team member (0): one of
     * my referral tree below me, or my referrer.
     */
    static boolean mayInvite(Store s, Store.User me, long u, int chatType) {
        Store.User other = s.users.get(u);
        if (other == null || other.deleted) return false;
        if (chatType == 1) return s.social().areFriends(me.idx, u);
        if (me.referrerIdx == u) return true;
        for (Store.User up = other; up != null && up.referrerIdx != 0; up = s.users.get(up.referrerIdx)) {
            if (up.referrerIdx == me.idx) return true;
        }
        return false;
    }

    private static void join(Social.Group g, long userIdx) {
        Social.Member m = new Social.Member();
        m.userIdx = userIdx;
        m.joinedAt = System.currentTimeMillis();
        g.members.put(userIdx, m);
        g.hiddenFor.remove(userIdx);
    }

    /** Pushes a membership change (GetuiPushIntentService types 104, 105, 106) to userIdx. */
    private static void push(Req r, long userIdx, String type, Social.Group g, String message) {
        JSONObject p = new JSONObject();
        p.put("type", type);
        p.put("platformId", "42");
        p.put("userIdx", String.valueOf(userIdx));
        p.put("groupIdx", String.valueOf(g.idx));
        p.put("groupName", g.name);
        p.put("chatType", String.valueOf(g.chatType));
        p.put("message", message);
        r.store.push(userIdx, p.toJSONString());
    }

    /** chatType (absent: both): list[]{groupIdx, groupName, friendComment} of my groups. */
    static JSONObject getGroupList(Req r) throws Api.Fail {
        Store.User me = r.me();
        JSONArray list = new JSONArray();
        for (Social.Group g : r.store.social().groups.values()) {
            Social.Member m = g.members.get(me.idx);
            if (g.dissolved || m == null || (r.has("chatType") && !r.str("chatType").equals("" + g.chatType))) continue;
            JSONObject o = new JSONObject();
            o.put("groupIdx", g.idx);
            o.put("groupName", g.name);
            o.put("friendComment", m.title);
            list.add(o);
        }
        JSONObject o = Api.ok("");
        o.put("list", list);
        return o;
    }

    /** 27: contactList[]{groupIdx, groupName}: my team groups, less those I removed from the list. */
    static JSONObject getGroupContactList(Req r) throws Api.Fail {
        Store.User me = r.me();
        JSONArray list = new JSONArray();
        for (Social.Group g : r.store.social().groups.values()) {
            if (g.dissolved || g.chatType != 0 || !g.members.containsKey(me.idx) || g.hiddenFor.contains(me.idx)) continue;
            JSONObject o = new JSONObject();
            o.put("groupIdx", g.idx);
            o.put("groupName", g.name);
            list.add(o);
        }
        JSONObject o = Api.ok("");
        o.put("contactList", list);
        return o;
    }

    /** 32: groupIdx leaves my group contact list (until I am added again). */
    static JSONObject deleteGroupContact(Req r) throws Api.Fail {
        Store.User me = r.me();
        group(r, "-1").hiddenFor.add(me.idx);
        return Api.ok("删除成功");
    }

    /**
     * 18: info{makerIdx, members (comma list of userIdx), groupCount, groupName, news, isMember,
     * title, content (my remark), chatType}; anyone may look, a non-member to join.
     */
    static JSONObject getGroupInfo(Req r) throws Api.Fail {
        Store.User me = r.me();
        Social.Group g = group(r, "-1");
        Social.Member m = g.members.get(me.idx);
        StringBuilder members = new StringBuilder();
        for (Long idx : g.members.keySet()) members.append(members.length() == 0 ? "" : ",").append(idx);
        JSONObject info = new JSONObject();
        info.put("makerIdx", g.makerIdx);
        info.put("members", members.toString());
        info.put("groupCount", g.members.size());
        info.put("groupName", g.name);
        info.put("news", g.news);
        info.put("isMember", m == null ? 0 : 1);
        info.put("title", m == null ? "" : m.title);
        info.put("content", m == null ? "" : m.content);
        info.put("chatType", g.chatType);
        JSONObject o = Api.ok("");
        o.put("info", info);
        return o;
    }

    /** 29: memberList[]{userIdx, userName}, in the order they joined (the owner first). */
    static JSONObject getGroupMember(Req r) throws Api.Fail {
        r.me();
        JSONArray list = new JSONArray();
        for (Long idx : group(r, "-1").members.keySet()) {
            Store.User u = r.store.users.get(idx);
            JSONObject o = new JSONObject();
            o.put("userIdx", idx);
            o.put("userName", u == null ? "" : u.name);
            list.add(o);
        }
        JSONObject o = Api.ok("");
        o.put("memberList", list);
        return o;
    }

    /** groupName, idxList (the maker is added): groupIdx; -3 past MAX_MEMBERS. */
    static JSONObject makeGroup(Req r, int chatType) throws Api.Fail {
        Store.User me = r.me();
        String name = r.str("groupName").trim();
        Set<Long> ids = idxList(r);
        ids.remove(me.idx);
        if (name.isEmpty()) throw new Api.Fail("-1", "请输入群名称");
        if (ids.isEmpty()) throw new Api.Fail("-1", "请选择群成员");
        if (ids.size() + 1 > MAX_MEMBERS) throw new Api.Fail("-3", "超过了最多人数");
        for (long idx : ids) {
            if (!mayInvite(r.store, me, idx, chatType)) throw new Api.Fail("-1", chatType == 1 ? "只能邀请好友" : "只能邀请团队成员");
        }
        Social.Group g = new Social.Group();
        g.idx = r.store.nextId("group");
        g.chatType = chatType;
        g.name = name;
        g.makerIdx = me.idx;
        r.store.social().groups.put(g.idx, g);
        join(g, me.idx);
        for (long idx : ids) {
            join(g, idx);
            push(r, idx, "105", g, me.name + "邀请您加入了群聊");
        }
        JSONObject o = Api.ok("创建成功");
        o.put("groupIdx", g.idx);
        return o;
    }

    /**
     * 30/31: groupIdx, idxList, delFlag. "0" adds (a member his friends or team members, or a
     * non-member himself: he joins); "1" removes (the owner only, never himself).
     */
    static JSONObject addDelGroupUser(Req r) throws Api.Fail {
        Store.User me = r.me();
        Social.Group g = group(r, "-1");
        Set<Long> ids = idxList(r);
        if (ids.isEmpty()) throw new Api.Fail("-1", "请选择群成员");
        if (r.str("delFlag").equals("1")) {
            owner(g, me, "-1");
            if (ids.contains(g.makerIdx)) throw new Api.Fail("-1", "不能删除群主");
            for (long idx : ids) {
                if (g.members.remove(idx) != null) push(r, idx, "104", g, "您已被移出群“" + g.name + "”");
            }
            return Api.ok("删除成功");
        }
        boolean joining = ids.size() == 1 && ids.contains(me.idx);
        if (!joining) member(g, me);
        List<Long> added = new ArrayList<>();
        for (long idx : ids) {
            if (g.members.containsKey(idx)) continue;
            if (!joining && !mayInvite(r.store, me, idx, g.chatType)) throw new Api.Fail("-1", "只能邀请好友或团队成员");
            added.add(idx);
        }
        if (g.members.size() + added.size() > MAX_MEMBERS) throw new Api.Fail("-1", "超过了最多人数");
        for (long idx : added) {
            join(g, idx);
            if (idx != me.idx) push(r, idx, "105", g, me.name + "邀请您加入了群聊");
        }
        return Api.ok("添加成功");
    }

    /** setGroupName (groupName) and setGroupNews (groupNews): the owner's; -2 gone, -3 not the owner. */
    static JSONObject setGroupText(Req r, boolean name) throws Api.Fail {
        Store.User me = r.me();
        Social.Group g = group(r, "-2");
        owner(g, me, "-3");
        if (name) {
            if (r.str("groupName").trim().isEmpty()) throw new Api.Fail("-1", "请输入群名称");
            g.name = r.str("groupName").trim();
        } else {
            g.news = r.str("groupNews");
        }
        return Api.ok("修改成功");
    }

    /** 25: my remark (title, content) of the group; the owner's groupName renames it. */
    static JSONObject setGroupRemark(Req r) throws Api.Fail {
        Store.User me = r.me();
        Social.Group g = group(r, "-1");
        Social.Member m = member(g, me);
        m.title = r.str("title");
        m.content = r.str("content");
        if (g.makerIdx == me.idx && !r.str("groupName").trim().isEmpty()) g.name = r.str("groupName").trim();
        return Api.ok("修改成功");
    }

    /** 59: I leave the group; its owner dissolves it instead. */
    static JSONObject outGroup(Req r) throws Api.Fail {
        Store.User me = r.me();
        Social.Group g = group(r, "-1");
        member(g, me);
        if (g.makerIdx == me.idx) throw new Api.Fail("-1", "群主不能退出群，请解散该群");
        g.members.remove(me.idx);
        return Api.ok("退出群成功");
    }

    /** 60: the owner ends the group; every other member gets push 106. */
    static JSONObject dissolveGroup(Req r) throws Api.Fail {
        Store.User me = r.me();
        Social.Group g = group(r, "-1");
        owner(g, me, "-1");
        g.dissolved = true;
        for (long idx : g.members.keySet()) {
            if (idx != me.idx) push(r, idx, "106", g, "群“" + g.name + "”已被群主解散");
        }
        return Api.ok("解散群成功");
    }

    /**
     * 58: the owner's new icon (file), served as uploads/group0/ and uploads/group1/group&lt;idx&gt;.png
     * (old screens name group0 whatever the type); filePath is the one of the group's type.
     */
    static JSONObject uploadGroupIcon(Req r) throws Api.Fail {
        Store.User me = r.me();
        Social.Group g = group(r, "-1");
        owner(g, me, "-1");
        Req.Upload f = r.file("file");
        if (f == null || f.data.length == 0) throw new Api.Fail("-1", "请选择图片");
        for (int type = 0; type < 2; type++) r.store.putFile("uploads/group" + type + "/group" + g.idx + ".png", f.data);
        JSONObject o = Api.ok("上传成功");
        o.put("filePath", "uploads/group" + g.chatType + "/group" + g.idx + ".png");
        return o;
    }
}
