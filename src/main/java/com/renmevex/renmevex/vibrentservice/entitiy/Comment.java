/*
 * Holds one comment of a conversation: local id, server id, sender id, text and creation time in
 * milliseconds. It can be written to and rebuilt from an Android Parcel. Ids left unset stay -1.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable {

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            // Reads the values in exactly the order writeToParcel writes them (id, serverId,
            // senderId, text, created) and passes them to the five-argument constructor.
            // Reordering only one side would put values into the wrong fields.
            return new Comment(in.readLong(), in.readLong(), in.readLong(), in.readString(), in.readLong());
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
    private long mId = -1;
    private long mServerId = -1;
    private long mSenderId = -1;
    private String mText = "";
    private long mCreated;

    /**
     * Stamps the creation time from the current clock; the ids stay -1 and the text stays empty.
     */
    public Comment() {
        mCreated = System.currentTimeMillis();
    }

    public Comment(long id, long serverId, long senderId, String text, long date) {
        mId = id;
        mServerId = serverId;
        mSenderId = senderId;
        mText = text;
        mCreated = date;
    }

    /**
     * Both the local and server ids stay -1 here.
     */
    public Comment(long senderId, String text) {
        mSenderId = senderId;
        mText = text;
        mCreated = System.currentTimeMillis();
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long serverId) {
        mServerId = serverId;
    }

    public long getSenderId() {
        return mSenderId;
    }

    public void setSenderId(long senderId) {
        mSenderId = senderId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long created) {
        mCreated = created;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mServerId);
        dest.writeLong(mSenderId);
        dest.writeString(mText);
        dest.writeLong(mCreated);
    }
}
