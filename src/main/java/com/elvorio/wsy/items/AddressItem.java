/*
 * Holds one address, filled from a server JSON object by setPropertys or rebuilt from a Parcel.
 * The Parcel constructor and writeToParcel must keep the same field order and types.
 */
package com.elvorio.wsy.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

/** A delivery address (getAddressList, addressInfo). userEmail holds the postcode. */
public class AddressItem implements Parcelable {
    public long addressIdx;
    /**
     * The strings start as "", and setPropertys keeps them non-null through JsonFields.str.
     */
    public String userName = "";
    public String userPhone = "";
    public String userAddress = "";
    public String detailAddress = "";
    public String userEmail = "";
    public int defaultFlag;

    public AddressItem() {
    }

    public void setPropertys(JSONObject o) {
        // fastjson's getLongValue gives 0 for a missing or null key; getIntValue does the same for
        // defaultFlag below.
        addressIdx = o.getLongValue("addressIdx");
        userName = JsonFields.str(o, "userName");
        userPhone = JsonFields.str(o, "userPhone");
        userAddress = JsonFields.str(o, "userAddress");
        detailAddress = JsonFields.str(o, "detailAddress");
        userEmail = JsonFields.str(o, "userEmail");
        defaultFlag = o.getIntValue("defaultFlag");
    }

    /**
     * Reads a long, five strings and an int in writeToParcel's order; a change to one order alone
     * shifts every field after it.
     */
    protected AddressItem(Parcel in) {
        addressIdx = in.readLong();
        userName = in.readString();
        userPhone = in.readString();
        userAddress = in.readString();
        detailAddress = in.readString();
        userEmail = in.readString();
        defaultFlag = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(addressIdx);
        dest.writeString(userName);
        dest.writeString(userPhone);
        dest.writeString(userAddress);
        dest.writeString(detailAddress);
        dest.writeString(userEmail);
        dest.writeInt(defaultFlag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR to rebuild items and arrays from a Parcel.
     */
    public static final Creator<AddressItem> CREATOR = new Creator<AddressItem>() {
        @Override
        public AddressItem createFromParcel(Parcel in) {
            return new AddressItem(in);
        }

        @Override
        public AddressItem[] newArray(int size) {
            return new AddressItem[size];
        }
    };
}
