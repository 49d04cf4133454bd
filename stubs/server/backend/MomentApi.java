// Stand-in for the app's backend (stubs/server): moments, their likes and comments, the owner's notices, the cover and avatar uploads (server-api.md §3.1, §3.2, §4 moments).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Who sees a post: its owner; a friend unless either side blocked the other (isBlack) or the owner
 * hides his moments from him (isShowMe); someone else in the owner's album only, unless the owner's
 * showAction is 1. The feed holds my posts and my friends' that I may see. A like or a comment on
 * someone else's post becomes a notice of its owner (getCommentList) and a push: 113 like, 112
 * comment, {type, platformId "42", actionIdx, userIdx, userName, message}.
 */
final class MomentApi {
    private static final int PAGE = 10;

    /** A post. */
    static final class Action {
        long idx, userIdx, logDate;
        String content = "", images = "";
        final Set<Long> likes = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        long userIdx, toUserIdx, logDate;
        String content;
    }

    /** A like (type 1) or comment (type 0) on a post, kept for the post's owner. */
    static final class Notice {
        long idx, ownerIdx, actionIdx, fromIdx, logDate;
        int type;
        String content = "";
        boolean read;
    }

    /** The tables of this area (Store.area). */
    static final class Moments {
        final Map<Long, Action> actions = new LinkedHashMap<>();
        final List<Notice> notices = new ArrayList<>();
    }

    private MomentApi() {
    }

    static void install() {
        Backend.register("createAction", MomentApi::createAction);
        Backend.register("uploadMultiImage", MomentApi::uploadImages);
        Backend.register("uploadSingleImage", MomentApi::uploadImages);
        Backend.register("getActionList", MomentApi::getActionList);
        Backend.register("getMyActionList", MomentApi::getMyActionList);
        Backend.register("getActionInfo", MomentApi::getActionInfo);
        Backend.register("removeAction", MomentApi::removeAction);
        Backend.register("setActionLike", MomentApi::setActionLike);
        Backend.register("setActionComment", MomentApi::setActionComment);
        Backend.register("getCommentCount", MomentApi::getCommentCount);
        Backend.register("getCommentList", MomentApi::getCommentList);
        Backend.register("deleteActionTemp", MomentApi::deleteActionTemp);
        Backend.register("setShowMeAction", MomentApi::setShowMeAction);
        Backend.register("getMyActionBlackList", MomentApi::getMyActionBlackList);
        Backend.register("uploadUserImage", MomentApi::uploadUserImage);
    }

    private static Moments data(Req r) {
        return r.store.area(Moments.class);
    }

    /** Whether viewer may see owner's posts. */
    static boolean canSee(Store store, long viewer, long owner) {
        if (viewer == owner) return true;
        Social s = store.social();
        Social.Friend mine = s.friend(viewer, owner), his = s.friend(owner, viewer);
        if (mine != null && his != null) return !mine.black && !his.black && !his.hideMine;
        Store.User u = store.users.get(owner);
        return u != null && u.showAction != 1;
    }

    /** The post actionIdx as viewer may see it: -2 when it is gone or hidden from him. */
    private static Action visible(Req r, long viewer) throws Api.Fail {
        Action a = data(r).actions.get(r.num("actionIdx"));
        if (a == null || !canSee(r.store, viewer, a.userIdx)) throw new Api.Fail("-2", "该动态不存在");
        return a;
    }

    private static String name(Store store, long idx) {
        Store.User u = store.users.get(idx);
        return u == null ? "" : u.name;
    }

    private static String remark(Store store, long viewer, long idx) {
        Social.Friend f = store.social().friend(viewer, idx);
        return f == null ? "" : f.comment;
    }

    /** The moment JSON (PengyouqunInfo's keys) as viewer sees it. */
    private static JSONObject json(Store store, Action a, long viewer) {
        Store.User u = store.users.get(a.userIdx);
        JSONObject o = new JSONObject();
        o.put("actionIdx", a.idx);
        o.put("userIdx", a.userIdx);
        o.put("userName", u.name);
        o.put("userSign", u.sign);
        o.put("friendComment", remark(store, viewer, a.userIdx));
        o.put("content", a.content);
        o.put("logDate", a.logDate);
        o.put("isLike", a.likes.contains(viewer) ? 1 : 0);
        o.put("images", a.images);
        JSONArray likes = new JSONArray();
        for (long idx : a.likes) {
            JSONObject l = new JSONObject();
            l.put("userIdx", idx);
            l.put("userName", name(store, idx));
            likes.add(l);
        }
        o.put("likeList", likes);
        JSONArray comments = new JSONArray();
        for (Comment c : a.comments) {
            JSONObject j = new JSONObject();
            j.put("actionIdx", a.idx);
            j.put("userIdx", c.userIdx);
            j.put("userName", name(store, c.userIdx));
            j.put("toUserIdx", c.toUserIdx);
            j.put("toUserName", c.toUserIdx == 0 ? "" : name(store, c.toUserIdx));
            j.put("content", c.content);
            j.put("logDate", c.logDate);
            j.put("type", c.toUserIdx == 0 ? 0 : 1);
            comments.add(j);
        }
        o.put("commentList", comments);
        return o;
    }

    /** Page pageNum (from 1) of the posts of owner (0: the feed) that me may see, newest first. */
    private static JSONObject page(Req r, long me, long owner) throws Api.Fail {
        long pageNum = r.num("pageNum");
        List<Action> all = new ArrayList<>(data(r).actions.values());
        JSONArray list = new JSONArray();
        int skip = (int) Math.max(0, (pageNum - 1) * PAGE);
        for (int i = all.size() - 1; i >= 0 && list.size() < PAGE; i--) {
            Action a = all.get(i);
            boolean mineOrFriend = a.userIdx == me || r.store.social().areFriends(me, a.userIdx);
            if (owner == 0 ? !mineOrFriend : a.userIdx != owner) continue;
            if (!canSee(r.store, me, a.userIdx) || skip-- > 0) continue;
            list.add(json(r.store, a, me));
        }
        JSONObject o = Api.ok("");
        o.put("list", list);
        return o;
    }

    /** content and images (the comma list uploadMultiImage gave); -1 when both are empty. */
    static JSONObject createAction(Req r) throws Api.Fail {
        Store.User me = r.me();
        String content = r.str("content").trim(), images = r.str("images").trim();
        if (content.isEmpty() && images.isEmpty()) throw new Api.Fail("-1", "请输入内容");
        Action a = new Action();
        a.idx = r.store.nextId("action");
        a.userIdx = me.idx;
        a.logDate = System.currentTimeMillis();
        a.content = content;
        a.images = images;
        data(r).actions.put(a.idx, a);
        JSONObject o = Api.ok("发布成功");
        o.put("actionIdx", a.idx);
        return o;
    }

    /** Every "file" part, stored under uploads/action/<userIdx>/; images = their paths in order. */
    static JSONObject uploadImages(Req r) throws Api.Fail {
        Store.User me = r.me();
        if (r.files("file").isEmpty()) throw new Api.Fail("-4", "上传失败");
        StringBuilder images = new StringBuilder();
        for (Req.Upload f : r.files("file")) {
            String ext = f.fileName.contains(".") ? f.fileName.substring(f.fileName.lastIndexOf('.')) : ".jpg";
            String path = "uploads/action/" + me.idx + "/" + r.store.nextId("actionImage") + ext;
            r.store.putFile(path, f.data);
            images.append(images.length() > 0 ? "," : "").append(path);
        }
        JSONObject o = Api.ok("");
        o.put("images", images.toString());
        o.put("filePath", images.toString());
        return o;
    }

    /** pageNum: my feed. */
    static JSONObject getActionList(Req r) throws Api.Fail {
        return page(r, r.me().idx, 0);
    }

    /** targetIdx, pageNum: one user's album as I may see it (empty when he hides it from me). */
    static JSONObject getMyActionList(Req r) throws Api.Fail {
        long target = r.num("targetIdx");
        if (target == 0) throw new Api.Fail("-1", "参数错误");
        return page(r, r.me().idx, target);
    }

    /** actionIdx: the post; -2 when it is gone. */
    static JSONObject getActionInfo(Req r) throws Api.Fail {
        long me = r.me().idx;
        JSONObject o = Api.ok("");
        o.put("info", json(r.store, visible(r, me), me));
        return o;
    }

    /** actionIdx: -2 when it is someone else's, -3 when it is gone. */
    static JSONObject removeAction(Req r) throws Api.Fail {
        long me = r.me().idx;
        Action a = data(r).actions.get(r.num("actionIdx"));
        if (a == null) throw new Api.Fail("-3", "删除失败");
        if (a.userIdx != me) throw new Api.Fail("-2", "不能删除该动态");
        data(r).actions.remove(a.idx);
        return Api.ok("删除成功");
    }

    /** actionIdx, type "1" like / "0" unlike. */
    static JSONObject setActionLike(Req r) throws Api.Fail {
        Store.User me = r.me();
        Action a = visible(r, me.idx);
        String type = r.str("type");
        if (type.equals("1")) {
            if (a.likes.add(me.idx)) notice(r, a, me, 1, "");
        } else if (type.equals("0")) {
            a.likes.remove(me.idx);
        } else {
            throw new Api.Fail("-1", "参数错误");
        }
        return Api.ok("");
    }

    /** actionIdx, toUserIdx (0, or the user replied to), content. */
    static JSONObject setActionComment(Req r) throws Api.Fail {
        Store.User me = r.me();
        Action a = visible(r, me.idx);
        String content = r.str("content").trim();
        if (content.isEmpty()) throw new Api.Fail("-1", "请输入评论内容");
        Comment c = new Comment();
        c.userIdx = me.idx;
        c.toUserIdx = r.has("toUserIdx") ? r.num("toUserIdx") : 0;
        if (c.toUserIdx != 0 && r.store.users.get(c.toUserIdx) == null) throw new Api.Fail("-1", "参数错误");
        c.content = content;
        c.logDate = System.currentTimeMillis();
        a.comments.add(c);
        notice(r, a, me, 0, content);
        return Api.ok("");
    }

    /** Keeps a notice for the post's owner (not for his own acts) and pushes it to him. */
    private static void notice(Req r, Action a, Store.User from, int type, String content) {
        if (a.userIdx == from.idx) return;
        Notice n = new Notice();
        n.idx = r.store.nextId("actionNotice");
        n.ownerIdx = a.userIdx;
        n.actionIdx = a.idx;
        n.fromIdx = from.idx;
        n.logDate = System.currentTimeMillis();
        n.type = type;
        n.content = content;
        data(r).notices.add(n);
        JSONObject p = new JSONObject();
        p.put("type", type == 1 ? "113" : "112");
        p.put("platformId", "42");
        p.put("actionIdx", String.valueOf(a.idx));
        p.put("userIdx", String.valueOf(from.idx));
        p.put("userName", from.name);
        p.put("message", type == 1 ? "赞了你的动态" : content);
        r.store.push(a.userIdx, p.toJSONString());
    }

    /** My notices of posts that still exist. */
    private static List<Notice> notices(Req r, long me) {
        List<Notice> list = new ArrayList<>();
        for (Notice n : data(r).notices) {
            if (n.ownerIdx == me && data(r).actions.containsKey(n.actionIdx)) list.add(n);
        }
        return list;
    }

    /** count: my unread notices. */
    static JSONObject getCommentCount(Req r) throws Api.Fail {
        int count = 0;
        for (Notice n : notices(r, r.me().idx)) if (!n.read) count++;
        JSONObject o = Api.ok("");
        o.put("count", count);
        return o;
    }

    /** pageNum: my notices, newest first; they are read now. */
    static JSONObject getCommentList(Req r) throws Api.Fail {
        long me = r.me().idx;
        List<Notice> all = notices(r, me);
        JSONArray list = new JSONArray();
        long skip = Math.max(0, (r.num("pageNum") - 1) * PAGE);
        for (int i = all.size() - 1; i >= 0 && list.size() < PAGE; i--) {
            Notice n = all.get(i);
            n.read = true;
            if (skip-- > 0) continue;
            Action a = data(r).actions.get(n.actionIdx);
            JSONObject j = new JSONObject();
            j.put("logIdx", n.idx);
            j.put("actionIdx", n.actionIdx);
            j.put("actionImage", a.images);
            j.put("actionContent", a.content);
            j.put("logDate", n.logDate);
            j.put("type", n.type);
            j.put("userIdx", n.fromIdx);
            j.put("userName", name(r.store, n.fromIdx));
            j.put("content", n.content);
            j.put("friendComment", remark(r.store, me, n.fromIdx));
            list.add(j);
        }
        JSONObject o = Api.ok("");
        o.put("list", list);
        return o;
    }

    /** Clears my notices. */
    static JSONObject deleteActionTemp(Req r) throws Api.Fail {
        long me = r.me().idx;
        data(r).notices.removeIf(n -> n.ownerIdx == me);
        return Api.ok("");
    }

    /** friendIdx, isShowMe "1" hides my moments from that friend, "0" shows them. */
    static JSONObject setShowMeAction(Req r) throws Api.Fail {
        Social.Friend f = r.store.social().friend(r.me().idx, r.num("friendIdx"));
        String v = r.str("isShowMe");
        if (f == null || !(v.equals("0") || v.equals("1"))) throw new Api.Fail("-1", "参数错误");
        f.hideMine = v.equals("1");
        return Api.ok("设置成功");
    }

    /** list: the friends I hide my moments from. */
    static JSONObject getMyActionBlackList(Req r) throws Api.Fail {
        long me = r.me().idx;
        Map<Long, Social.Friend> mine = r.store.social().friends.get(me);
        JSONArray list = new JSONArray();
        for (Social.Friend f : mine == null ? new ArrayList<Social.Friend>() : mine.values()) {
            if (!f.hideMine) continue;
            JSONObject j = new JSONObject();
            j.put("userIdx", f.friendIdx);
            j.put("userName", name(r.store, f.friendIdx));
            list.add(j);
        }
        JSONObject o = Api.ok("");
        o.put("list", list);
        return o;
    }

    /** type "0" avatar (photo.png, photo_raw.png), "1" moments cover (photo_action.png); file. */
    static JSONObject uploadUserImage(Req r) throws Api.Fail {
        Store.User me = r.me();
        Req.Upload f = r.file("file");
        String type = r.str("type");
        if (!type.equals("0") && !type.equals("1")) throw new Api.Fail("-1", "参数错误");
        if (f == null || f.data.length == 0) throw new Api.Fail("-4", "上传失败");
        String dir = "uploads/user/" + me.idx + "/";
        if (type.equals("1")) {
            r.store.putFile(dir + "photo_action.png", f.data);
        } else {
            r.store.putFile(dir + "photo.png", f.data);
            r.store.putFile(dir + "photo_raw.png", f.data);
        }
        JSONObject o = Api.ok("上传成功");
        o.put("filePath", dir + (type.equals("1") ? "photo_action.png" : "photo.png"));
        return o;
    }
}
