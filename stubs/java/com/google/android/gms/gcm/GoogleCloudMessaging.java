package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm, not served here);
 * only the members the app uses. There is no messaging service behind it: register hands out a
 * registration id made of the package name and a random id kept in this app's preferences, so the
 * same installation always gets the same id, and messages arrive only as
 * com.google.android.c2dm.intent.RECEIVE broadcasts sent to the app.
 */
public class GoogleCloudMessaging {

    /** Message type of a message whose sending failed. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    /** Message type telling that messages were deleted on the server. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** Message type of a regular message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFS_NAME = "gcm_stand_in";
    private static final String KEY_INSTALLATION_ID = "installation_id";

    private static GoogleCloudMessaging sInstance = null;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /**
     * The registration id of this installation.
     *
     * @throws IOException when no sender id is given
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String installationId = prefs.getString(KEY_INSTALLATION_ID, null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALLATION_ID, installationId).commit();
        }
        return mContext.getPackageName() + ":" + installationId;
    }

    /**
     * The type of a received message: the intent's "message_type" extra, or
     * MESSAGE_TYPE_MESSAGE when it has none; null for an intent that is not a received message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
