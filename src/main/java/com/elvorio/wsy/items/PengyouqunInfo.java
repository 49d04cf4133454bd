/*
 * Builds one moment from a fastjson object in a single constructor pass: scalar fields first, then
 * the picture list split from a comma string, then the like and comment arrays copied into ZanInfo
 * and PinglunInfo objects. The whole pass sits in one try, so any exception, such as a null o or
 * an array entry that is not an object, sets isOk to false and keeps whatever fields and list
 * entries were filled before the failure. Callers must check isOk rather than assume a complete
 * object.
 */
package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A moment: the server's {actionIdx, userIdx, userName, userSign, friendComment, content, logDate,
 * isLike, images (comma list), likeList[], commentList[]}. isOk tells whether the object was read.
 */
public class PengyouqunInfo implements Serializable {
    public long actionIdx;
    public long userIdx;
    public String userName = "";
    public String userSign = "";
    public String friendComment = "";
    public String content = "";
    public long logDate;
    public int isLike;
    public ArrayList<String> arrImg = new ArrayList<String>();
    public ArrayList<ZanInfo> arrZan = new ArrayList<ZanInfo>();
    public ArrayList<PinglunInfo> arrPinglun = new ArrayList<PinglunInfo>();
    public boolean isOk;

    public PengyouqunInfo() {
    }

    /**
     * fastjson's getLongValue and getIntValue give 0 for a missing key, so absent numbers read as
     * 0 without failing.
     */
    public PengyouqunInfo(JSONObject o) {
        try {
            actionIdx = o.getLongValue("actionIdx");
            userIdx = o.getLongValue("userIdx");
            userName = JsonFields.str(o, "userName");
            userSign = JsonFields.str(o, "userSign");
            friendComment = JsonFields.str(o, "friendComment");
            content = JsonFields.str(o, "content");
            logDate = o.getLongValue("logDate");
            isLike = o.getIntValue("isLike");
            // Blank pieces are dropped after trimming, so "a.jpg, ,b.jpg" gives arrImg [a.jpg,
            // b.jpg].
            for (String img : JsonFields.str(o, "images").split(",")) {
                if (img.trim().length() > 0) {
                    arrImg.add(img.trim());
                }
            }
            JSONArray likes = o.getJSONArray("likeList");
            // A missing likeList makes likes null, and the null check in the loop condition skips
            // it, so there are simply no likes.
            for (int i = 0; likes != null && i < likes.size(); i++) {
                JSONObject l = likes.getJSONObject(i);
                ZanInfo zan = new ZanInfo();
                zan.userIdx = l.getLongValue("userIdx");
                zan.userName = JsonFields.str(l, "userName");
                arrZan.add(zan);
            }
            JSONArray comments = o.getJSONArray("commentList");
            for (int i = 0; comments != null && i < comments.size(); i++) {
                JSONObject c = comments.getJSONObject(i);
                PinglunInfo p = new PinglunInfo();
                p.actionIdx = c.getLongValue("actionIdx");
                p.userIdx = c.getLongValue("userIdx");
                p.userName = JsonFields.str(c, "userName");
                p.toUserIdx = c.getLongValue("toUserIdx");
                p.toUserName = JsonFields.str(c, "toUserName");
                p.content = JsonFields.str(c, "content");
                p.logDate = c.getLongValue("logDate");
                p.type = c.getIntValue("type");
                arrPinglun.add(p);
            }
            // Reached only if every step above ran without throwing.
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            isOk = false;
        }
    }
}
