/*
 * The constructor parses one request, and isOk records whether that parsing finished.
 */
package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONObject;

/** A friend request (requestMsgFriendList): friendStatus 1 accepted, 0 pending. */
public class MemberListInfo {
    public boolean isOk;
    public long userIdx;
    public String userName = "";
    public String checkInfo = "";
    public int friendStatus;

    public MemberListInfo(JSONObject o) {
        // A null o throws here and is caught, leaving isOk false and every field at its default.
        try {
            userIdx = o.getLongValue("userIdx");
            userName = JsonFields.str(o, "userName");
            checkInfo = JsonFields.str(o, "checkInfo");
            friendStatus = o.getIntValue("friendStatus");
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            isOk = false;
        }
    }
}
