package com.elvorio.wsy.items;

import java.io.Serializable;

/** One comment of a moment (commentList). type 0 is a comment, any other value a reply to toUserIdx. */
public class PinglunInfo implements Serializable {
    /**
     * Read from each comment object itself, not copied from the moment.
     */
    public long actionIdx;
    public long userIdx;
    public long toUserIdx;
    public long logDate;
    public String content = "";
    public String userName = "";
    public String toUserName = "";
    public int type;

    public PinglunInfo() {
    }
}
