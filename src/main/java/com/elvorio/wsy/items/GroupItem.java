/*
 * A plain holder filled only by setPropertys; a missing groupIdx reads as 0 and a missing
 * groupName as "".
 */
package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONObject;

/** A group contact (getGroupContactList, getGroupList). */
public class GroupItem {
    public long groupIdx;
    public String groupName = "";

    public GroupItem() {
    }

    public void setPropertys(JSONObject o) {
        groupIdx = o.getLongValue("groupIdx");
        groupName = JsonFields.str(o, "groupName");
    }
}
