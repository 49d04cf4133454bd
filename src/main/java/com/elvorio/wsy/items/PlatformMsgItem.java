package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A platform message (getPlatformMsgInfo msgInfo) kept for the local user userIdx. fileType 0-5 as
 * chat messages, 10 image-text, whose content is the news idx and whose articles are arrNews.
 */
public class PlatformMsgItem implements Serializable {
    public long Idx;
    public long userIdx;
    public int fileType;
    public String content = "";
    public ArrayList<PlatformNewsItem> arrNews = new ArrayList<PlatformNewsItem>();

    public PlatformMsgItem() {
    }

    /**
     * userIdx is the local user passed in, not a key of o. arrNews is not filled here.
     */
    public void setPropertys(JSONObject o, long myIdx) {
        userIdx = myIdx;
        Idx = o.getLongValue("Idx");
        fileType = o.getIntValue("fileType");
        content = JsonFields.str(o, "content");
    }
}
