package com.elvorio.wsy.items;

import android.view.View;
import android.widget.LinearLayout;

import java.io.Serializable;

/** One like of a moment (likeList). The views are the screen's own and are not serialized. */
public class ZanInfo implements Serializable {
    /**
     * Only userIdx and userName come from likeList. width and the views are set by the screen.
     */
    public long userIdx;
    public String userName = "";
    public int width;
    /**
     * v and liFrame come back null after deserialization. width is serialized and kept.
     */
    public transient View v;
    public transient LinearLayout liFrame;

    public ZanInfo() {
    }
}
