package com.elvorio.wsy.items;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A button of the action sheets ("actionList"). color: 0 gray, 1 red, 2 blue, other black.
 * Both Parcelable and Serializable, because the callers put the list both ways.
 */
public class ActionItem implements Parcelable, Serializable {
    public int Id;
    public String title;
    public int color;

    public ActionItem(int Id, String title, int color) {
        this.Id = Id;
        this.title = title;
        this.color = color;
    }

    /**
     * Fields are read in the same order writeToParcel writes them. A new field goes at the same
     * position in both.
     */
    protected ActionItem(Parcel in) {
        Id = in.readInt();
        title = in.readString();
        color = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(title);
        dest.writeInt(color);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel unmarshalling looks up this public static field by the name CREATOR.
     */
    public static final Creator<ActionItem> CREATOR = new Creator<ActionItem>() {
        @Override
        public ActionItem createFromParcel(Parcel in) {
            return new ActionItem(in);
        }

        @Override
        public ActionItem[] newArray(int size) {
            return new ActionItem[size];
        }
    };
}
