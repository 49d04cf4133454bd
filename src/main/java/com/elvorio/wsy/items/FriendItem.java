/*
 * setPropertys fills five fields from JSON and leaves userEnName, isParent and isCheck for the
 * lists to set. All fields except ivCheck travel through a Parcel.
 */
package com.elvorio.wsy.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

/**
 * A contact of the friend and team lists. title is the remark, userEnName the pinyin sort key
 * that the lists fill in; isCheck is the picker state (0, 1 or 2) and ivCheck its view, which is
 * not parcelled.
 */
public class FriendItem implements Parcelable {
    public long userIdx;
    public String userName = "";
    public String title = "";
    public String userEnName = "";
    public String patName = "";
    public boolean isParent;
    public int isNew;
    public int isCheck;
    /**
     * Never written to the Parcel, so an unparcelled copy has it null and must be bound again.
     */
    public ImageView ivCheck;

    public FriendItem() {
    }

    /**
     * Does not reset userEnName, isParent or isCheck, so reusing an item keeps their old values.
     */
    public void setPropertys(JSONObject o) {
        userIdx = o.getLongValue("userIdx");
        userName = JsonFields.str(o, "userName");
        title = JsonFields.str(o, "title");
        patName = JsonFields.str(o, "patName");
        isNew = o.getIntValue("isNew");
    }

    /**
     * Mirrors writeToParcel: a long, four strings, then three ints.
     */
    protected FriendItem(Parcel in) {
        userIdx = in.readLong();
        userName = in.readString();
        title = in.readString();
        userEnName = in.readString();
        patName = in.readString();
        // isParent travels as an int, 1 for true and 0 for false, because Parcel is written here
        // without a boolean.
        isParent = in.readInt() != 0;
        isNew = in.readInt();
        isCheck = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userIdx);
        dest.writeString(userName);
        dest.writeString(title);
        dest.writeString(userEnName);
        dest.writeString(patName);
        dest.writeInt(isParent ? 1 : 0);
        dest.writeInt(isNew);
        dest.writeInt(isCheck);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FriendItem> CREATOR = new Creator<FriendItem>() {
        @Override
        public FriendItem createFromParcel(Parcel in) {
            return new FriendItem(in);
        }

        @Override
        public FriendItem[] newArray(int size) {
            return new FriendItem[size];
        }
    };
}
