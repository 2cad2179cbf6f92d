/*
 * Holds a comment thread tied to a journal entry and a provider, with its own ids, creation and
 * modification times and a list of comments. addComment keeps that list in creation-time order.
 * The object can be written to a Parcel and rebuilt: the scalar fields go first in a fixed order
 * and the comment list last, and CREATOR reads them back in the same order.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Conversation implements Parcelable {
    private long mId = -1;
    private long mServerId = -1;
    private long mJournalId = -1;
    private String mTitle = "";
    private List<Comment> mComments = new ArrayList<>();
    private long mProviderId = -1;
    private long mCreatedDate;
    private long mModifiedDate;

    /**
     * Uses explicit < and == rather than subtracting, because the difference of two long times
     * cannot be returned as an int without overflow. Equal times give 0.
     */
    private Comparator<Comment> mDateComparator = new Comparator<Comment>() {
        @Override
        public int compare(Comment lhs, Comment rhs) {
            return lhs.getCreated() < rhs.getCreated() ? -1 : (lhs.getCreated() == rhs.getCreated() ? 0 : 1);
        }
    };

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            // The constructor's argument order (id, serverId, journalId, title, created, modified,
            // providerId) follows the write order in writeToParcel, not the order the fields are
            // declared in.
            Conversation conversation = new Conversation(in.readLong(), in.readLong(), in.readLong(), in.readString(), in.readLong(), in.readLong(), in.readLong());
            List<Comment> comments = new ArrayList<>();
            // The list is read last because it is written last. Comment's class loader lets the
            // Parcelable comments be rebuilt.
            in.readList(comments, Comment.class.getClassLoader());
            conversation.setComments(comments);
            return conversation;
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    /**
     * The modified time starts equal to the creation time.
     */
    public Conversation() {
        mCreatedDate = System.currentTimeMillis();
        mModifiedDate = mCreatedDate;
    }

    public Conversation(long id, long serverId, long journalId, String title, long createdDate, long modifiedDate, long providerId) {
        mId = id;
        mServerId = serverId;
        mJournalId = journalId;
        mTitle = title;
        mCreatedDate = createdDate;
        mModifiedDate = modifiedDate;
        mProviderId = providerId;
    }

    /**
     * The ids and the provider id stay -1.
     */
    public Conversation(String title, long createdDate) {
        mTitle = title;
        mCreatedDate = createdDate;
        mModifiedDate = mCreatedDate;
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

    public long getJournalId() {
        return mJournalId;
    }

    public void setJournalId(long journalId) {
        mJournalId = journalId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public long getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(long createdDate) {
        mCreatedDate = createdDate;
    }

    public long getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        mModifiedDate = modifiedDate;
    }

    public long getProviderId() {
        return mProviderId;
    }

    public void setProviderId(long providerId) {
        mProviderId = providerId;
    }

    /**
     * Appends the comment and then sorts the whole list, so each call costs a full sort.
     * Collections.sort is stable, so comments with the same creation time keep the order they were
     * added in.
     */
    public void addComment( Comment comment) {
        mComments.add(comment);
        Collections.sort(mComments, mDateComparator);
    }

    /**
     * Returns the internal list itself, so changes the caller makes show up here and are not
     * re-sorted.
     */
    public List<Comment> getComments() {
        return mComments;
    }

    /**
     * Replaces the list without sorting, so a list from here or from a Parcel keeps the order it
     * was given in.
     */
    public void setComments(List<Comment> comments) {
        mComments = comments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mServerId);
        dest.writeLong(mJournalId);
        dest.writeString(mTitle);
        dest.writeLong(mCreatedDate);
        dest.writeLong(mModifiedDate);
        dest.writeLong(mProviderId);
        dest.writeList(mComments);
    }
}
