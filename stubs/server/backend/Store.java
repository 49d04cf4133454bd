// Stand-in for the app's backend (stubs/server): the data it keeps, in memory until reset().
package backend;

import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Users, sessions, SMS codes, files, push queues and app content (server-api.md §4). Backend runs
 * every request while holding this object's lock; a test's own calls take it through the public
 * methods. An area keeps its own tables in a class of its own, reached through area(), which
 * reset() drops.
 */
public class Store {

    /** An account; the fields are sent under the UserItem property names (see info()). */
    public static class User {
        public long idx, birthday, referrerIdx;
        public String phone = "", passMd5 = "", name = "", sign = "", address = "", images = "";
        public String sendSay = "", comefrom = "", constellationIdx = "", constellationName = "";
        public String industryIdx = "", industryName = "";
        /** the platform of the account: a friend request to another platform gives -3 */
        public String platformId = "42";
        public int sex, marryState, security, showAction, addFriend;
        public boolean remindMaterial = true, frozen, deleted;

        JSONObject info() {
            JSONObject o = new JSONObject();
            o.put("userIdx", idx);
            o.put("userPhone", phone);
            o.put("userName", name);
            o.put("userSign", sign);
            o.put("userAddress", address);
            o.put("userImages", images);
            o.put("userSex", sex);
            o.put("userBirthday", birthday);
            o.put("sendSay", sendSay);
            o.put("marryState", marryState);
            o.put("comefrom", comefrom);
            o.put("constellationIdx", constellationIdx);
            o.put("constellationName", constellationName);
            o.put("industryIdx", industryIdx);
            o.put("industryName", industryName);
            o.put("security", security);
            o.put("showAction", showAction);
            o.put("addFriend", addFriend);
            o.put("isRemindMaterialMessage", remindMaterial);
            o.put("referrerIdx", referrerIdx);
            o.put("qrcode", "");
            o.put("weixin", "");
            o.put("weixinQR", "");
            o.put("third_userIdx", 0L);
            o.put("third_weixin_openid", "");
            return o;
        }
    }

    /** A logged-in device: userToken → user and the push client id (installId). */
    public static class Session {
        public final String token, installId;
        public final long userIdx;

        Session(String token, long userIdx, String installId) {
            this.token = token;
            this.userIdx = userIdx;
            this.installId = installId;
        }
    }

    static class Sms {
        long id, expires;
        String phone, code;
    }

    /** How long an SMS code stays valid. */
    public long smsTtlMs;
    /** The newest app version on offer (code 47); null: none, the app is up to date. */
    public String latestVersion;
    public String versionContent = "";
    /** The APK served at App/download. */
    public byte[] apk;

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<Long, Sms> sms = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, List<JSONObject>> pushQueue = new HashMap<>();
    final Map<String, Long> counters = new HashMap<>();
    final List<String> log = new ArrayList<>();
    /** App content: the getAppDataInfo reply fields (splashInfo, menuInfo), help items. */
    final JSONObject appData = new JSONObject();
    private final Map<Class<?>, Object> areas = new HashMap<>();
    final List<JSONObject> help = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    Store() {
        reset();
    }

    /** Drops all data and puts back the seed content. */
    public synchronized void reset() {
        users.clear();
        sessions.clear();
        sms.clear();
        files.clear();
        pushQueue.clear();
        counters.clear();
        log.clear();
        appData.clear();
        help.clear();
        areas.clear();
        smsTtlMs = 10 * 60 * 1000L;
        latestVersion = System.getProperty("backend.version");
        versionContent = "";
        apk = null;
        ContentApi.seed(this);
    }

    /** The tables of an area (a class with a no-argument constructor), made on first use. */
    synchronized <T> T area(Class<T> cls) {
        Object o = areas.get(cls);
        if (o == null) {
            try {
                java.lang.reflect.Constructor<T> c = cls.getDeclaredConstructor();
                c.setAccessible(true);
                o = c.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            areas.put(cls, o);
        }
        return cls.cast(o);
    }

    /** The relations between users that several areas read (Social). */
    Social social() {
        return area(Social.class);
    }

    /** The next id of a table (1, 2, …). */
    synchronized long nextId(String table) {
        long id = counters.containsKey(table) ? counters.get(table) + 1 : 1;
        counters.put(table, id);
        return id;
    }

    /** A test's own call: creates a user as register would, without an SMS code. */
    public synchronized User addUser(String phone, String name, String passMd5) {
        if (byPhone(phone) != null) throw new IllegalArgumentException("phone taken: " + phone);
        User u = new User();
        u.idx = nextId("user");
        u.phone = phone;
        u.name = name;
        u.passMd5 = passMd5;
        users.put(u.idx, u);
        return u;
    }

    public synchronized User user(long idx) {
        return users.get(idx);
    }

    public synchronized User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    /** The live sessions of a user. */
    public synchronized List<Session> sessionsOf(long userIdx) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions.values()) if (s.userIdx == userIdx) list.add(s);
        return list;
    }

    /** Login rule: pass is the stored MD5 or its plain text. */
    static boolean passOk(User u, String pass) {
        return pass.equals(u.passMd5) || md5(pass).equals(u.passMd5);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a session for u on device installId. One device per account: the user's sessions on
     * other devices end, and those devices get push 103 (logged in elsewhere).
     */
    Session login(User u, String installId) {
        endSessions(u, installId, "103", "您的账号已在其他设备登录");
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().userIdx == u.idx) it.remove();
        }
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""), u.idx, installId);
        sessions.put(s.token, s);
        return s;
    }

    /** Ends u's sessions on devices other than keepInstallId, pushing {type, userIdx, message} to each. */
    void endSessions(User u, String keepInstallId, String type, String message) {
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.userIdx != u.idx || s.installId.equals(keepInstallId)) continue;
            JSONObject p = new JSONObject();
            p.put("type", type);
            p.put("platformId", "42");
            p.put("userIdx", String.valueOf(u.idx));
            p.put("message", message);
            queue(s.installId, p.toJSONString());
            it.remove();
        }
    }

    /** Queues a push payload for every device where the user is logged in. */
    public synchronized void push(long userIdx, String payload) {
        List<String> done = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.userIdx == userIdx && !done.contains(s.installId)) {
                done.add(s.installId);
                queue(s.installId, payload);
            }
        }
    }

    synchronized void queue(String cid, String payload) {
        if (cid.isEmpty()) return;
        JSONObject m = new JSONObject();
        long n = nextId("push");
        m.put("taskId", "task" + n);
        m.put("messageId", "msg" + n);
        m.put("payload", payload);
        List<JSONObject> q = pushQueue.get(cid);
        if (q == null) pushQueue.put(cid, q = new ArrayList<>());
        q.add(m);
        log("PUSH cid=" + cid + " payload=" + payload);
    }

    /** Issues an SMS code for phone; the SMS itself is the log line "SMS phone=… smsId=… code=…". */
    synchronized Sms issueSms(String phone) {
        Sms s = new Sms();
        s.id = nextId("sms");
        s.phone = phone;
        s.code = String.format("%06d", random.nextInt(1000000));
        s.expires = System.currentTimeMillis() + smsTtlMs;
        sms.put(s.id, s);
        log("SMS phone=" + phone + " smsId=" + s.id + " code=" + s.code);
        return s;
    }

    /**
     * Checks and uses up the code sent to phone: the one of smsId, or with smsId absent the
     * newest one sent to phone.
     */
    synchronized void checkSms(String phone, String smsId, String code) throws Api.Fail {
        Sms s = null;
        if (!smsId.isEmpty()) {
            try {
                s = sms.get(Long.parseLong(smsId));
            } catch (NumberFormatException ignored) {
            }
        } else {
            for (Sms t : sms.values()) if (t.phone.equals(phone) && (s == null || t.id > s.id)) s = t;
        }
        if (s == null || !s.phone.equals(phone) || !s.code.equals(code.trim())) {
            throw new Api.Fail("-2", "验证码错误");
        }
        if (System.currentTimeMillis() > s.expires) throw new Api.Fail("-2", "验证码已过期，请重新获取");
        sms.remove(s.id);
    }

    /** Stores a file served at resources/<path>. */
    public synchronized void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    synchronized void log(String line) {
        log.add(line);
        System.out.println("[backend] " + line);
    }
}
