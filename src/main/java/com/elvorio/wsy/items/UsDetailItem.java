package com.elvorio.wsy.items;

import org.json.JSONObject;

/** An about-us entry (getAboutUsList), read with org.json. */
public class UsDetailItem {
    public String title = "";
    public String toUrl = "";

    public UsDetailItem() {
    }

    /**
     * optString gives an empty string for a missing key.
     */
    public void setPropertys(JSONObject o) {
        title = o.optString("title");
        toUrl = o.optString("toUrl");
    }
}
