// Stand-in for the app's backend (stubs/server): one request as an endpoint sees it.
package backend;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The parameters (form, multipart or query), uploaded files and caller of one clientAPI request. */
public class Req {
    /** An uploaded multipart file part. */
    public static class Upload {
        public final String fileName;
        public final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    public final String name;
    public final Store store;
    final Map<String, String> params;
    final Map<String, List<Upload>> files;
    final String query;
    String replyType;
    byte[] replyBody;

    Req(String name, Store store, Map<String, String> params, Map<String, List<Upload>> files, String query) {
        this.name = name;
        this.store = store;
        this.params = params;
        this.files = files;
        this.query = query;
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }

    /** The value, or "" when absent. */
    public String str(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** The value as a number; -1 ("参数错误") when absent or not a number. */
    public long num(String key) throws Api.Fail {
        try {
            return Long.parseLong(str(key).trim());
        } catch (NumberFormatException e) {
            throw new Api.Fail("-1", "参数错误");
        }
    }

    /** The uploaded file part (the first of that name), or null. */
    public Upload file(String key) {
        List<Upload> all = files.get(key);
        return all == null ? null : all.get(0);
    }

    /** Every uploaded file part of that name, in the order sent. */
    public List<Upload> files(String key) {
        List<Upload> all = files.get(key);
        return all == null ? Collections.<Upload>emptyList() : all;
    }

    /** The raw (undecoded) query string of a GET, or "". */
    public String query() {
        return query == null ? "" : query;
    }

    /** The session of userToken: -104 when missing or unknown, -103 for a deleted user, -102 when frozen. */
    public Store.Session session() throws Api.Fail {
        Store.Session s = store.sessions.get(str("userToken"));
        if (s == null) throw new Api.Fail("-104", "登录已失效，请重新登录");
        Store.User u = store.users.get(s.userIdx);
        if (u == null || u.deleted) throw new Api.Fail("-103", "用户不存在");
        if (u.frozen) throw new Api.Fail("-102", "账号已被冻结");
        return s;
    }

    /** The calling user (see session()). */
    public Store.User me() throws Api.Fail {
        return store.users.get(session().userIdx);
    }

    /** Sets a raw reply body (an image or a page); the endpoint then returns null. */
    public void reply(String contentType, byte[] body) {
        replyType = contentType;
        replyBody = body;
    }
}
