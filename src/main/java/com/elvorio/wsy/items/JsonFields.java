package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads the string values of the server's JSON objects; a missing key or a JSON null gives "",
 * because the screens call equals and trim on these fields.
 */
final class JsonFields {

    private JsonFields() {
    }

    static String str(JSONObject o, String key) {
        // A non-string value comes back as its text. Only a missing key or null becomes "".
        String s = o.getString(key);
        return s == null ? "" : s;
    }
}
