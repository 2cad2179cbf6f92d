/*
 * Holds one provider message as passed to the constructor: sender names, text, thread and message
 * ids, read flag and the server's date string. Type id, media URLs, file paths and time zone id
 * are set afterward through setters. getMessageDate turns the stored date string into epoch
 * milliseconds using the device's default time zone.
 */
package com.renmevex.renmevex.messaging;

import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.text.ParseException;
import java.util.TimeZone;

/*****************************
 * @Class Name: ProviderMessage
 * @Description: Holds the data of a single provider message.
 * *****************************/

public class ProviderMessage {
    String mFirstName;
    String mLastName;
    String mMessage;
    int mMessageThreadId;
    int mMessageId;
    int mMessageTypeId;
    /**
     * Only stored here; getMessageDate uses the device's default zone instead of this value.
     */
    int mTimeZoneId;
    String[] mMediaFileUrls;
    String[] mFilePaths;
    boolean isRead;
    /**
     * Kept as the raw server string and parsed again on every getMessageDate call.
     */
    String mMessageDate;


    public ProviderMessage(
            String firstname,
            String lastname,
            String message,
            int thread_Id,
            int message_Id,
            boolean readStatus,
            String messageDate) {
        this.mFirstName = firstname;
        this.mLastName = lastname;
        this.mMessage = message;
        this.mMessageThreadId = thread_Id;
        this.mMessageId = message_Id;
        this.isRead = readStatus;
        this.mMessageDate = messageDate;
    }

    public void setMessageTypeId(int typeId) {
        mMessageTypeId = typeId;
    }

    public int getMessageTypeId() {
        return mMessageTypeId;
    }

    /**
     * The array is stored as given, so later changes by the caller show through the getter.
     */
    public void setMediaFileUrls(String[] mediaFileUrls) {
        mMediaFileUrls = mediaFileUrls;
    }

    public String[] getMediaFileUrls() {
        return mMediaFileUrls;
    }

    public void setFilePaths(String[] filePaths) {
        mFilePaths = filePaths;
    }

    public String[] getFilePaths() {
        return mFilePaths;
    }

    /**
     * Throws ParseException when DateUtils cannot parse the stored string; otherwise returns epoch
     * milliseconds for that date read in the device's current zone.
     */
    public long getMessageDate() throws ParseException {
        TimeZone tZone = TimeZone.getDefault();
        long localTimeStamp = DateUtils.serverDateTimeToMillis(mMessageDate, tZone);
        return localTimeStamp;
    }

    public void setTimeZoneId(int timeZoneId) {
        mTimeZoneId = timeZoneId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {

        return mLastName;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getMessageThreadId() {
        return mMessageThreadId;
    }

    public int getMessageId() {
        return mMessageId;
    }

    public boolean isRead() {
        return isRead;
    }
}
