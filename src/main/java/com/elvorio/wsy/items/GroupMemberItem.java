/*
 * Carries a member's id and name, filled from a server JSON object and passed between screens in a
 * Parcel. The Parcel constructor reads a long and then a string, in writeToParcel's order.
 */
package com.elvorio.wsy.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * A group member (getGroupMember). Both Parcelable and Serializable: the senders put the list
 * with putExtra(String, ArrayList), the pickers read it with getParcelableArrayListExtra.
 */
public class GroupMemberItem implements Parcelable, Serializable {
    public long userIdx;
    public String userName = "";

    public GroupMemberItem() {
    }

    public void setPropertys(JSONObject o) {
        // A missing userIdx reads as 0.
        userIdx = o.getLongValue("userIdx");
        userName = JsonFields.str(o, "userName");
    }

    protected GroupMemberItem(Parcel in) {
        userIdx = in.readLong();
        userName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userIdx);
        dest.writeString(userName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * getParcelableArrayListExtra uses this to rebuild each member from the Parcel.
     */
    public static final Creator<GroupMemberItem> CREATOR = new Creator<GroupMemberItem>() {
        @Override
        public GroupMemberItem createFromParcel(Parcel in) {
            return new GroupMemberItem(in);
        }

        @Override
        public GroupMemberItem[] newArray(int size) {
            return new GroupMemberItem[size];
        }
    };
}
