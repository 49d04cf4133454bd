// Stand-in for the app's backend (stubs/server): the contract of one clientAPI endpoint.
package backend;

import com.alibaba.fastjson.JSONObject;

/** One endpoint of /YAChatManage/clientAPI/; an area class adds it with Backend.register(name, api). */
public interface Api {

    /**
     * Answers one request. The returned object is sent as JSON. Null means: the raw body set by
     * r.reply(type, bytes), or 404 when none was set. A Fail is sent as {result, msg}.
     */
    JSONObject call(Req r) throws Exception;

    /** The success reply {"result":"1","msg":msg}; callers add their fields to it. */
    static JSONObject ok(String msg) {
        JSONObject o = new JSONObject();
        o.put("result", "1");
        o.put("msg", msg);
        return o;
    }

    /** A refused request: replied as {"result":result,"msg":msg}. */
    class Fail extends Exception {
        public final String result;

        public Fail(String result, String msg) {
            super(msg);
            this.result = result;
        }
    }
}
