package com.elvorio.wsy.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A conversation row of the message list (one per user, isGroup, targetIdx and chatType), handed
 * to the chat screens as "sel_item". pushType is the push type that made it; unreadCount is
 * filled when the row is read from the local store.
 */
public class NewsItem implements Parcelable {
    public String name = "";
    public int isGroup;
    public long targetIdx;
    public int chatType;
    public long userIdx;
    public int fileType;
    public String content = "";
    public String extra = "";
    public String msgDate = "";
    public int pushType;
    public String friendComment = "";
    public int unreadCount;

    public NewsItem() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field means changing both methods together, or every later field is read from
     * the wrong bytes.
     */
    protected NewsItem(Parcel in) {
        name = in.readString();
        isGroup = in.readInt();
        targetIdx = in.readLong();
        chatType = in.readInt();
        userIdx = in.readLong();
        fileType = in.readInt();
        content = in.readString();
        extra = in.readString();
        msgDate = in.readString();
        pushType = in.readInt();
        friendComment = in.readString();
        unreadCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with NewsItem(Parcel). A null string written here comes back
        // null, not as the field's "" default.
        dest.writeString(name);
        dest.writeInt(isGroup);
        dest.writeLong(targetIdx);
        dest.writeInt(chatType);
        dest.writeLong(userIdx);
        dest.writeInt(fileType);
        dest.writeString(content);
        dest.writeString(extra);
        dest.writeString(msgDate);
        dest.writeInt(pushType);
        dest.writeString(friendComment);
        dest.writeInt(unreadCount);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        @Override
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };
}
