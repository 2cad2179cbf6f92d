/*
 * Syncs reminders each time it is started, then schedules a one-shot alarm that starts this same
 * service again with ACTION_SYNC, so the work repeats for as long as each run completes. As an
 * IntentService, it handles intents one at a time on a worker thread.
 */
package com.renmevex.renmevex.vibrentservice.reminder;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class ReminderService extends IntentService {
    private static final String TAG = "ReminderService";
    public static final String ACTION_SYNC = "com.renmevex.renmevex.ACTION_SYNC";
    public static final String SERVICE_NAME = "ReminderService";

    public ReminderService(){
        super(SERVICE_NAME);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG,"Processing reminders from service");
        //Always update reminders first
        ReminderManager.getInstance(getBaseContext()).syncReminders();
        //schedule next service reminder update
        AlarmManager am = (AlarmManager)getBaseContext().getSystemService(Context.ALARM_SERVICE);

        Intent startService = new Intent(getBaseContext(), ReminderService.class);
        startService.setAction(ACTION_SYNC);
        // Request code 0 with the same intent targets the same PendingIntent each run;
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pi = PendingIntent.getService(getBaseContext(),0, startService,PendingIntent.FLAG_ONE_SHOT);
        //next day, at midnight
        DateTime trigger = DateTime.now().plus(Days.ONE.toStandardDuration()).withMillisOfDay(0);
        // The alarm fires one hour after this run, so a run at 10:00 schedules the next one for
        // 11:00. RTC alarms do not wake a sleeping device, so the run may be delayed until it
        // wakes.
        am.set(AlarmManager.RTC,System.currentTimeMillis() + 1 * DateUtils.HOUR_IN_MILLIS, pi );
    }
}
