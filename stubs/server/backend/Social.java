// Stand-in for the app's backend (stubs/server): the relations between users that several areas read.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Personal friendships (each side keeps its own view), friend requests, team relations (the
 * referral tree of Store.User.referrerIdx, with a per-pair block and remark) and groups with their
 * members (server-api.md §4). Reached through Store.social(); the friends area writes the
 * friendships, requests and team relations, the groups area writes the groups.
 */
final class Social {

    /** My side of a personal friendship with friendIdx. */
    static final class Friend {
        long userIdx, friendIdx;
        /** my remark for him (friendComment) */
        String comment = "";
        /** I blocked him (isBlack) */
        boolean black;
        /** I hide my moments from him (isShowMe = 1) */
        boolean hideMine;
        /** new in my list until I open him */
        boolean isNew = true;
        /** messages before this time are cleared for me */
        long clearedAt;
    }

    /** A request to become friends. */
    static final class Request {
        long idx, fromIdx, toIdx, date;
        String checkInfo = "";
        /** 0 pending, 1 accepted */
        int status;
    }

    /** My view of a team relation with another user. */
    static final class Team {
        String title = "", content = "";
        boolean block;
        /** new in my team until I open him */
        boolean isNew = true;
    }

    /** A group: chatType 0 team group (makeGroup), 1 friend group (makeMsgGroup). */
    static final class Group {
        long idx, makerIdx;
        int chatType;
        String name = "", news = "";
        boolean dissolved;
        final Map<Long, Member> members = new LinkedHashMap<>();
        /** users who removed the group from their group list */
        final Set<Long> hiddenFor = new HashSet<>();
    }

    /** One member of a group, with his own view of it. */
    static final class Member {
        long userIdx, joinedAt, clearedAt;
        String title = "", content = "";
    }

    final Map<Long, Map<Long, Friend>> friends = new HashMap<>();
    final List<Request> requests = new ArrayList<>();
    final Map<Long, Map<Long, Team>> team = new HashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();

    /** My side of the friendship with other, or null when we are not friends. */
    Friend friend(long me, long other) {
        Map<Long, Friend> mine = friends.get(me);
        return mine == null ? null : mine.get(other);
    }

    boolean areFriends(long a, long b) {
        return friend(a, b) != null && friend(b, a) != null;
    }

    /** My view of the team relation with other, made on first use. */
    Team team(long me, long other) {
        Map<Long, Team> mine = team.get(me);
        if (mine == null) team.put(me, mine = new HashMap<>());
        Team t = mine.get(other);
        if (t == null) mine.put(other, t = new Team());
        return t;
    }

    Group group(long idx) {
        Group g = groups.get(idx);
        return g == null || g.dissolved ? null : g;
    }
}
