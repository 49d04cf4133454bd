package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONObject;

/** A help entry (getHelpList); its page is clientAPI/helpInfoView?logIdx=. */
public class HelpItem {
    public long logIdx;
    public String title = "";

    public HelpItem() {
    }

    /**
     * logIdx is the value appended to the help page query. A missing key gives 0.
     */
    public void setPropertys(JSONObject o) {
        logIdx = o.getLongValue("logIdx");
        title = JsonFields.str(o, "title");
    }
}
