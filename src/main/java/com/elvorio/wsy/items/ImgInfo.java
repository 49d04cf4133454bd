package com.elvorio.wsy.items;

import java.io.Serializable;

/** A picked local image; the pickers hand an ArrayList of these on as IT_KEY_ARRAY. */
public class ImgInfo implements Serializable {
    /**
     * Defaults to "" rather than null. The class is Serializable so the list fits putExtra.
     */
    public String filePath = "";

    public ImgInfo() {
    }
}
