package com.renmevex.renmevex.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM message broadcast (com.google.android.c2dm.intent.RECEIVE) and hands it to
 * {@link GcmIntentService} while holding a partial wake lock. The service releases the lock with
 * {@code completeWakefulIntent()} once it has handled the message.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same intent, extras included, goes on to the service
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        // GCM delivers ordered broadcasts; the result tells it the message was taken
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
