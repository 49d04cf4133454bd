package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/** One article of an image-text platform message (getNewsInfo newsInfo); parentIdx is its message. */
public class PlatformNewsItem implements Serializable {
    public long parentIdx;
    public String title = "";

    public PlatformNewsItem() {
    }

    /**
     * Only parentIdx and title are read. The article belongs to the message whose Idx equals
     * parentIdx.
     */
    public void setPropertys(JSONObject o, long myIdx) {
        parentIdx = o.getLongValue("parentIdx");
        title = JsonFields.str(o, "title");
    }
}
