/*
 * Handles reminder broadcasts. For the SHOW_REMINDER action it either uploads the data usage log,
 * or reads a reminder id from the intent data. An incomplete reminder is marked pending and shown
 * as an AlarmDialogFragment over the foreground activity, or as a system notification that opens
 * FormActivity when no activity is in front. Any other non-null action resets and resyncs
 * reminders when the checklist needs a reset, then starts ReminderService. Static fields shared
 * across broadcasts hold the notification request counter and the time of the last alert.
 */
package com.renmevex.renmevex.reminders;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Status;
import com.renmevex.renmevex.vibrentservice.fragments.AlarmDialogFragment;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderService;
import com.renmevex.renmevex.vibrentservice.util.UserPreference;

public class ReminderReceiver extends BroadcastReceiver {

    private static final String TAG = "ReminderReceiver";
    /**
     * 900000 ms is 15 × 60 × 1000.
     */
    private static final long FIFTEEN_MINUTES = 900000;
    /**
     * Pre-incremented for each notification, so the first one uses 1. PendingIntents with the same
     * intent and request code are treated as one, and their extras are not compared, so distinct
     * codes keep each notification's form name.
     */
    private static int mRequestCode = 0;

    /**
     * Wall-clock milliseconds of the most recent alert, set after either a dialog or a
     * notification is raised.
     */
    private static long lastAlertTime = 0l;


    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        // A broadcast with no action is ignored.
        if (action != null) {


            if (action.equals("com.renmevex.renmevex.SHOW_REMINDER")) {

                Uri data = intent.getData();
                // When this flag is set, only the usage log is uploaded, and the return inside the
                // try skips all reminder handling.
                Boolean isUploadDataUsage=intent.getBooleanExtra("Upload_Data_Usage",false);
                Log.i(TAG, "Reminder time reached");

                // Stays -1 if the data or its id parameter is missing or not a number; the
                // exception is only logged, and handling goes on only if findReminder returns a
                // reminder for -1.
                long id = -1;
                try {
                    if (isUploadDataUsage){
                        LogManager.getLogManager(context).uploadDatUsageLogFile();
                        return;
                    }
                    // For example, data whose query has id=42 yields 42.
                    id = Long.parseLong(data.getQueryParameter("id"));

                } catch (Exception exp) {
                    LogManager.getLogManager(context).log(LogType.ERROR, exp);
                }
                ReminderManager remMngr = ReminderManager.getInstance(context);
                final Reminder reminder = remMngr.findReminder(id);

                if (reminder != null) {

                    // Completed reminders are left alone; any other status becomes PENDING before
                    // the alert, on both paths.
                    if (reminder.getStatus() != Status.COMPLETE) {
                        remMngr.updateReminder(reminder.getId(), Status.PENDING);

                        // Whether an activity is in the foreground decides between the in-app
                        // dialog and a notification.
                        final SuperActionBarActivity foregroundActivity = SuperActionBarActivity.getForegroundActivity();
                        if (foregroundActivity != null) {
                            //show the alert
                            Log.i(TAG, "Application open, showing dialog");
                            // Positive opens the form only when the reminder names one, neutral
                            // snoozes, and any other button does nothing here.
                            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    switch (which) {

                                        case DialogInterface.BUTTON_POSITIVE:
                                            if (reminder.getFormName() != null) {
                                                //Navigate to the form
                                                Intent intent = new Intent(foregroundActivity, FormActivity.class);
                                                intent.putExtra("form_name", reminder.getFormName());
                                                intent.putExtra("from_reminder", true);
                                                foregroundActivity.startActivity(intent);
                                            }
                                            break;
                                        case DialogInterface.BUTTON_NEUTRAL:
                                            Toast.makeText(foregroundActivity, "Snoozing for 10 minutes", Toast.LENGTH_SHORT).show();
                                            ReminderManager.getInstance(context).snooze(reminder.getId());
                                            break;
                                    }
                                }
                            };

                            AlarmDialogFragment dialog = new AlarmDialogFragment();
                            dialog.initAlarmDialogFragment(reminder, dialogListener);
                            // Shown through the foreground activity's fragment manager under the
                            // tag "Reminder".
                            dialog.show(foregroundActivity.getSupportFragmentManager(), "Reminder");

                        } else {
                            Log.i(TAG, "Application is closed, Pushing notification");
                            //push the notification
                            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            Intent formIntent = new Intent(context, FormActivity.class);
                            formIntent.putExtra("form_name", reminder.getFormName());
                            formIntent.putExtra("from_reminder", true);
                            // Unlike the dialog path, the form intent is built even when the form
                            // name is null.
                            PendingIntent onClickIntent = PendingIntent.getActivity(context, ++mRequestCode, formIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                            // With auto-cancel, tapping the notification removes it and fires
                            // onClickIntent.
                            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                                    .setSmallIcon(R.drawable.ic_notif_logo)
                                    .setTicker(context.getString(R.string.check_checklist))
                                    .setContentTitle(context.getString(R.string.app_name))
                                    .setContentText(reminder.getText())
                                    .setAutoCancel(true)
                                    .setContentIntent(onClickIntent);

                            // The reminder id is the notification id, so a reminder that fires
                            // again replaces its own notification. The cast to int truncates large
                            // ids: 4294967297 becomes 1.
                            notifManager.notify((int) reminder.getId(), builder.build());
                        }
                        lastAlertTime = System.currentTimeMillis();

                    } else {
                        Log.i(TAG, "Already completed... ignore");
                    }
                }


            } else {

                //reset today's checklist if needed, then start the reminder service
                final UserPreference prefs = UserPreference.fromPreferences(context);

                // Badges are cleared and all reminders destroyed before syncing, so the synced set
                // isn't wiped by destroyAll.
                if (prefs.isChecklistResetNeeded(context)) {
                    TrackerManager.getInstance(context).clearBadgesCache();
                    ReminderManager.getInstance(context).destroyAll();
                    ReminderManager.getInstance(context).syncReminders();
                }

                // Started for every non-SHOW_REMINDER action, whether or not a reset happened.
                Intent serviceIntent = new Intent(context, ReminderService.class);
                context.startService(serviceIntent);

            }
        }
    }
}
