package com.elvorio.wsy.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

/**
 * A chat message ("msgItem" of the NewChatMessage broadcast). userIdx is the local user who keeps
 * it; for a group message receiverIdx is the group. fileType: 0 text, 1 photo, 2 voice, 3 video,
 * 4 location; extra is the h/w ratio, the voice length in seconds or "lat,lng". The views and the
 * screen state below them are the chat screens' own and are not parcelled.
 */
public class MessageItem implements Parcelable {
    public long msgIdx;
    public long userIdx;
    public long senderIdx;
    public long receiverIdx;
    public int isGroup;
    public int chatType;
    public int fileType;
    public String content = "";
    public String extra = "";
    public String msgDate = "";
    public String senderName = "";
    public String friendComment = "";
    public String localPath = "";
    public int played;

    /**
     * The fields from here down are not parcelled and come back as 0 or null after a round trip.
     */
    public int isCheck;
    public int beingUpload;
    public int isPlaying;
    public ImageView ivVoice;
    public ImageView ivOtherReadCheck;

    public MessageItem() {
    }

    /** A one-to-one message (getFriendChatInfo msgInfo). */
    public void setPropertys(JSONObject o, long myIdx) {
        // The names are read first, then the message body.
        setPropertysNull(o, myIdx);
        readMessage(o);
    }

    /** Only who sent a one-to-one message and under which names, to rename stored rows. */
    public void setPropertysNull(JSONObject o, long myIdx) {
        // userIdx is always the local user who keeps the row, never the sender.
        userIdx = myIdx;
        // This resets isGroup to 0. setPropertys2Null sets it to 1 only after this call, so the
        // order matters.
        isGroup = 0;
        senderIdx = o.getLongValue("senderIdx");
        senderName = JsonFields.str(o, "senderName");
        friendComment = JsonFields.str(o, "friendComment");
    }

    /** A group message (getGroupChatInfo msgInfo); receiverIdx is the group. */
    public void setPropertys2(JSONObject o, long myIdx) {
        setPropertys2Null(o, myIdx);
        readMessage(o);
    }

    /** Only who sent a group message and under which names, to rename stored rows. */
    public void setPropertys2Null(JSONObject o, long myIdx) {
        setPropertysNull(o, myIdx);
        isGroup = 1;
        // Here receiverIdx is the group. readMessage reads the same key again, so for a group
        // message it stays the group.
        receiverIdx = o.getLongValue("receiverIdx");
    }

    private void readMessage(JSONObject o) {
        // Only message fields are overwritten here. localPath, played and the screen state keep
        // their values.
        msgIdx = o.getLongValue("msgIdx");
        receiverIdx = o.getLongValue("receiverIdx");
        chatType = o.getIntValue("chatType");
        fileType = o.getIntValue("fileType");
        content = JsonFields.str(o, "content");
        extra = JsonFields.str(o, "extra");
        msgDate = JsonFields.str(o, "msgDate");
    }

    /**
     * Same order as writeToParcel: four longs, three ints, six strings, then played.
     */
    protected MessageItem(Parcel in) {
        msgIdx = in.readLong();
        userIdx = in.readLong();
        senderIdx = in.readLong();
        receiverIdx = in.readLong();
        isGroup = in.readInt();
        chatType = in.readInt();
        fileType = in.readInt();
        content = in.readString();
        extra = in.readString();
        msgDate = in.readString();
        senderName = in.readString();
        friendComment = in.readString();
        localPath = in.readString();
        played = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(msgIdx);
        dest.writeLong(userIdx);
        dest.writeLong(senderIdx);
        dest.writeLong(receiverIdx);
        dest.writeInt(isGroup);
        dest.writeInt(chatType);
        dest.writeInt(fileType);
        dest.writeString(content);
        dest.writeString(extra);
        dest.writeString(msgDate);
        dest.writeString(senderName);
        dest.writeString(friendComment);
        dest.writeString(localPath);
        dest.writeInt(played);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessageItem> CREATOR = new Creator<MessageItem>() {
        @Override
        public MessageItem createFromParcel(Parcel in) {
            return new MessageItem(in);
        }

        @Override
        public MessageItem[] newArray(int size) {
            return new MessageItem[size];
        }
    };
}
