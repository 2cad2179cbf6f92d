/*
 * Handles Google Cloud Messaging push notifications on the client: it registers the device and
 * keeps the registration ID in preferences, shows an alert for each incoming notification, and
 * reacts to the user's choice. The single shared instance keeps the latest context, the current
 * event type, the protocol flag and the last dialog, so the code that shows an alert and the code
 * that reacts to its buttons read the same state. Other entry points update local journal forms,
 * trackers, medication and master data, often on background threads. Results reach the screens
 * through broadcast intents, mostly the journal refresh and program unsubscribe actions.
 */
package com.renmevex.renmevex.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.decision_engine.DecisionEngineHandler;
import com.renmevex.renmevex.messaging.MessageWebActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.trackers.fragments.NotificationActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.JournalService;
import com.renmevex.renmevex.vibrentservice.MedicationService;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Utility class for handling PushNotification.
 */
public class PushNotificationHandler {

    /**
     * Request code passed to the Play Services error dialog so the foreground activity can tell
     * which result came back.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static PushNotificationHandler sInstance;
    /**
     * Replaced on every getInstance call, so it always holds the context of the most recent
     * caller, not the first one.
     */
    Context mContext;
    GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    String regid;
    static final String TAG = "PUSHNOTIFICATION";
    public static final String EXTRA_MESSAGE = "message";
    public static final String ACTION_UNSUBSCRIBE_PROGRAM = "com.renmevex.renmevex.UNSUBSCRIBE_PROGRAM";
    /**
     * Set from the first argument of handleNotification and read again by the dialog's click
     * listener when the button is pressed, so a newer notification arriving before the click
     * changes which branch runs.
     */
    private int mEventType;
    /**
     * Cleared when the user answers an event-8 alert while the decision engine has a pending
     * action.
     */
    private boolean isProtocolStarted;
    /**
     * Holds only the most recently created alert; isNotificationAlertRunning and
     * dismissNotificationAlert look at this one dialog alone.
     */
    private AlertDialog mDialog;
    private Handler handler;

    // Private constructor for the singleton
    private PushNotificationHandler() {
    }

    /**
     * Lazy singleton with no synchronization, so it assumes calls come from one thread. Every call
     * swaps in the given context, even when the instance already exists.
     */
    public static PushNotificationHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushNotificationHandler();
        }
        sInstance.mContext = context;
        return sInstance;
    }

    public boolean isProtocolStarted() {
        return isProtocolStarted;
    }

    public void setProtocolStarted(boolean mIsProtocolStarted) {
        this.isProtocolStarted = mIsProtocolStarted;
    }

    public int getEventType() {
        return mEventType;
    }

    public void setEventType(int mEventType) {
        this.mEventType = mEventType;
    }

    /**
     * Uses to check the RegistrationId of device.
     */
    public void checkRegistrationId() {
        // Check device for Play Services APK.
        if (mContext != null) {
            // Registration is attempted only when Play Services is usable; otherwise the user is
            // shown a warning alert instead.
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(mContext);
                regid = getRegistrationId(mContext);
                Log.i("regid", "regID present : " + (regid != null && !regid.isEmpty()));
                // getRegistrationId returns an empty string when nothing is stored, which is the
                // signal to start a new background registration.
                if (regid.isEmpty()) {
                    registerInBackground();
                }
            } else {
                final SuperActionBarActivity activity = SuperActionBarActivity.getForegroundActivity();
                if (activity != null) {
                    // A Handler created this way is tied to the calling thread's Looper, so the
                    // posted alert runs on that thread and this path needs a thread that has one.
                    handler = new Handler();
                    handler.post(new Runnable() {
                        public void run() {
                            // The foreground activity is looked up again when the runnable
                            // executes, because it may have changed since the check above.
                            ApplicationData.showAlert(SuperActionBarActivity.getForegroundActivity(),
                                    mContext.getResources().getString(R.string.no_valid_google_play_services));
                            Log.i(TAG, "No valid Google Play Services APK found.");
                        }
                    });
                }
            }
            Log.i("regid", "regID present : " + (regid != null && !regid.isEmpty()));
        }
    }

    /**
     * Uses to check for valid google play services.
     *
     * @return boolean value to know about the valid play service.
     */
    @SuppressWarnings("static-access")
    public boolean checkPlayServices() {
        // Any result other than SUCCESS makes the method return false, whether or not the problem
        // can be fixed by the user.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            // For a problem the user can fix, the standard Play Services error dialog is shown on
            // the foreground activity's UI thread; with no foreground activity nothing is shown.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                final SuperActionBarActivity activity = SuperActionBarActivity.getForegroundActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                        }
                    });
                }
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the registration ID in the application's preferences.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Saved under the same "registration_id" key that getRegistrationId reads.
        AppPrefs.getInstance(context).set("registration_id", regId);
    }

    /**
     * GetRegistrationID for device.
     *
     * @param context Application Context.
     * @return the stored registration ID, or an empty string if none is stored.
     */
    public String getRegistrationId(Context context) {
        final String registrationId = AppPrefs.getInstance(context).getString("registration_id");
        // An empty stored value is treated as never registered and returned as "".
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the device with GCM in the background and stores the registration ID.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    // register makes a blocking network call, which is why it runs inside
                    // doInBackground and not on the main thread.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    // The ID is stored only when register succeeds; after an IOException nothing
                    // is saved, so the next checkRegistrationId finds it empty and tries again.
                    storeRegistrationId(mContext, regid);
                } catch (IOException ex) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, ex);
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.e(TAG, "msg");
            }
        }.execute(null, null, null);
    }

    /**
     * @param eventType type of the event the notification is for.
     * @return message to be displayed as notification based on the event type.
     */
    public String getMessage(int eventType, Context mContext) {
        // Event types 6 to 11 map to string resources; any other type, such as 12 or 15, falls
        // through the switch and returns null.
        String message = null;
        switch (eventType) {
            case 6:
                message = mContext.getString(R.string.gcm_new_message);
                break;
            case 7:
                message = mContext.getString(R.string.gcm_tracker_new_message);
                break;
            case 8:
                message = mContext.getString(R.string.gcm_protocol_message);
                break;
            case 9:
                message = mContext.getString(R.string.provider_like_status);
                break;
            case 10:
                message = mContext.getString(R.string.master_version_update_message);
                break;
            case 11:
                message = mContext.getString(R.string.gcm_subscription_expired_msg);
                break;
        }
        return message;
    }

    /**
     * @param message to be displayed to the user.
     * @param title   of the alert.
     * @param args    is a variable arguments
     */
    public void handleNotification(final Activity activity, String message, String title, Object... args) {
        // The varargs must hold at least three values in this order: Integer event type, Integer
        // message thread ID and Boolean for more steps. A missing, null or mistyped value throws
        // before any dialog is built.
        mEventType = (Integer) args[0];
        final Integer messageThreadId = (Integer) args[1];
        final Boolean hasMoreSteps = (Boolean) args[2];
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Event 8 gets "next" when more steps follow and "close" on the last step; every other
        // event gets the platform OK label. For example, event 8 with hasMoreSteps false shows
        // "close".
        final String buttonLabel = (getEventType() == 8) ? ((hasMoreSteps) ? mContext.getResources().getString(R.string.next) : mContext.getResources().getString(R.string.close)) : mContext.getResources().getString(android.R.string.ok);
        builder.setTitle(title)
                .setMessage(message)
                .setNeutralButton(buttonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Protocol alerts are handled only while the decision engine still has an
                        // action; an event-8 alert with no action falls to the next branch and
                        // then matches none of the inner cases.
                        if (getEventType() == 8 && DecisionEngineHandler.getInstance(activity).getAction() != null) {
                            isProtocolStarted = false;
                            // The button's own label tells the last step apart: "close" finishes
                            // the protocol with getNextActionData(true) and refreshes the journal.
                            if (buttonLabel.equals(mContext.getResources().getString(R.string.close))) {
                                DecisionEngineHandler.getInstance(activity).getNextActionData(true);
                                sendJournalRefreshBroadcast(activity);
                            } else if (DecisionEngineHandler.getInstance(activity).getAction().equals("NEXT_ELEMENT")) {
                                DecisionEngineHandler.getInstance(activity).getNextActionData(false);
                            } else if (!DecisionEngineHandler.getInstance(activity).getAction().equals("NONE")) {
                                DecisionEngineHandler.getInstance(activity).performAction();
                            }
                        } else if (getEventType() != 12) {
                            // A message alert opens the message screen only when a real thread ID
                            // came in; a value of -1 just closes the dialog.
                            if (messageThreadId != -1 && getEventType() == 6) {
                                Intent intent = new Intent(activity, MessageWebActivity.class);
                                intent.putExtra("LOG_ENTRY_PROVIDER_MESSAGES", "logentry_provider_messages");
                                intent.putExtra("messageThreadId", messageThreadId);
                                intent.putExtra("receiverId", -1);
                                activity.startActivity(intent);
                            } else if (getEventType() == 7) {
                                Intent formIntent = new Intent(activity, NotificationActivity.class);
                                activity.startActivity(formIntent);
                            } else if (getEventType() == 15 ||
                                    getEventType() == 11) {
                                // Event 15 or 11 clears the cached user program data before the
                                // unsubscribe broadcast; any failure is logged and the dialog
                                // still closes.
                                try {
                                    // Clearing the user program data in FitNinjaResponseHandler
                                    FitNinjaResponseHandler.getInstance(activity).setUserProgramData(null);
                                    sendProgramUnSubscribeBroadcast(activity, false);
                                } catch (Exception e) {
                                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                                }
                            }
                        }
                    }
                });
        // The cancel button exists only when more protocol steps follow. It ends the sequence the
        // same way "close" does, with getNextActionData(true) and a journal refresh.
        if (hasMoreSteps) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    DecisionEngineHandler.getInstance(activity).getNextActionData(true);
                    sendJournalRefreshBroadcast(activity);
                }
            });
        }
        mDialog = builder.create();
        // Both settings stop the back key and outside touches from closing the alert, so it closes
        // only through its buttons and one of the branches above always runs.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        ((TextView) (mDialog.findViewById(android.R.id.message))).setGravity(Gravity.CENTER);
    }

    /**
     * @return is True if notification alert is already running.
     */
    public boolean isNotificationAlertRunning() {
        // True only while the last created alert is on screen; false before any alert has been
        // shown.
        return mDialog != null && mDialog.isShowing();
    }

    public void dismissNotificationAlert() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * To send broadcast to journal.
     *
     * @param context
     */
    public void sendJournalRefreshBroadcast(Context context) {
        // Receivers are told the list is not empty and that the unread message count should be
        // refreshed.
        Intent i = new Intent("com.renmevex.renmevex.REFRESH_JOURNAL");
        i.putExtra("EMPTY_LIST", false);
        i.putExtra("UPDATE_UNREAD_MESSAGE_COUNT", true);
        context.sendBroadcast(i);
    }

    /**
     * To update the journal with like status.
     *
     * @param context
     * @param journalServerId Server Id of journal.
     * @param likeStatus      current status of journal.
     */
    public void handleLogEntryLikeStatus(Context context, long journalServerId, boolean likeStatus) {
        Form form;
        // The entry is looked up by its server ID within the log entry category; if none is found,
        // no change is made and no broadcast is sent.
        FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
        form = Form.getJournalEntryByServerId(context, journalServerId, category);
        if (form != null) {
            // Getting number of likes for this journal entry
            int numberOfLikes = form.getNumberOfLikes();
            // The stored count moves by one in the direction of the new status; for example, 3
            // likes with likeStatus false becomes 2, and 3 with true becomes 4.
            if (likeStatus) {
                numberOfLikes++;
            } else {
                numberOfLikes--;
            }
            form.setNumberOfLikes(numberOfLikes);
            form.setStatusLiked(likeStatus);
            form.saveEntry(context);
            sendJournalRefreshBroadcast(context);
        }
    }

    /**
     * To update the message read to that particular journal.
     *
     * @param context
     * @param messageThreadId Id of the message thread.
     */
    public void handleMessageFromProvider(Context context, int messageThreadId) {
        Form form;
        FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
        form = Form.getJournalEntryByMessageThreadId(context, messageThreadId, category);
        // When the entry exists locally, its push read count goes up by one, for example from 2 to
        // 3, and the journal refreshes. Otherwise the journal is fetched from the server to pick
        // up the new thread.
        if (form != null) {
            int messageCount = form.getPushNotificationReadCount();
            messageCount++;
            form.setPushNotificationReadCount(messageCount);
            form.saveEntry(context);
            sendJournalRefreshBroadcast(context);
        } else {
            new UpdateJournalLog(context).execute();
        }
    }

    /**
     * @param context
     */
    public void updateJournalLogs(Context context) {
        // Starts the same server journal fetch without looking at any local entry first.
        new UpdateJournalLog(context).execute();
    }

    /**
     * Background Async task to get receive message from web service  or server.
     */
    private class UpdateJournalLog extends AsyncTask<Void, Void, Boolean> {

        Object arg;
        /**
         * Shadows the outer singleton's mContext, so the task keeps the context it was created
         * with even if getInstance is later called with another one.
         */
        private Context mContext;

        public UpdateJournalLog(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            {

                // Builds a time window from today at 23:59:00 back 120 standard days. For example,
                // if now is midday on day 150 of the year, endDate is day 150 at 23:59:00 and
                // startDate is day 30 at the same time.
                FitNinjaResponseHandler fitNinjaResponseHandler = FitNinjaResponseHandler.getInstance(mContext);
                final String authToken = AppPrefs.getInstance(mContext).getString("auth_token");
                final String userId = Profile.fromPreferences(mContext).getUserId();
                final long nowDate = System.currentTimeMillis();
                Calendar calendarNow = Calendar.getInstance();
                calendarNow.setTimeInMillis(nowDate);
                calendarNow.set(Calendar.HOUR_OF_DAY, 23);
                calendarNow.set(Calendar.MINUTE, 59);
                calendarNow.set(Calendar.SECOND, 0);
                final long endDate = calendarNow.getTimeInMillis();
                // withDurationAdded with a scalar of -120 subtracts one standard day, 24 hours,
                // 120 times from the end time.
                final long startDate = new DateTime(endDate).withDurationAdded(Days.ONE.toStandardDuration(), -120).getMillis();
                try {
                    int logCount = fitNinjaResponseHandler.handleGetJournal(JournalService.getInstance(mContext).getLogs(userId, authToken, startDate, endDate, true, null));
                    // Success means the handler reported at least one log. Zero logs or a caught
                    // exception both give false, and then no refresh is broadcast.
                    if (logCount > 0) {
                        return true;
                    }
                } catch (Exception e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread after the fetch, so the refresh broadcast goes out only once
            // the new logs have been handled.
            if (success) {
                sendJournalRefreshBroadcast(mContext);
            }
        }
    }

    /**
     * To send broadcast to Un-subscribe Activity
     *
     * @param context
     * @param isMasterUpdated
     */
    public void sendProgramUnSubscribeBroadcast(Context context, boolean isMasterUpdated) {
        Intent i = new Intent(ACTION_UNSUBSCRIBE_PROGRAM);
        // Receivers learn whether this unsubscribe is due to a master data update; the dialog path
        // sends false and the master update path sends true.
        i.putExtra("MASTER_VERSION_UPDATED", isMasterUpdated);
        context.sendBroadcast(i);
    }

    /**
     * This will update the icon details.(e.g., Description.)
     *
     * @param context
     * @param iconOfType type of icon
     * @param typeValue  Id of icon e.g., Program id if Program icon.
     */
    public void updateIconAssociation(final Context context, final String iconOfType, final String typeValue) {
        // The icon fetch and store run on a new plain thread, so the method returns at once;
        // errors are only logged.
        new Thread() {
            public void run() {
                try {
                    FitNinjaResponseHandler.getInstance(context).handleGetIconDetails(ProgramService.getInstance(context).getIconDetails(iconOfType, typeValue));
                } catch (Exception e) {
                    LogManager.getLogManager(context).log(LogType.ERROR, e);
                }
            }
        }.start();
    }

    /**
     * This will update the new version of master.
     *
     * @param context
     */
    public void updateGetAllMasterData(final Context context) {
        new Thread() {
            public void run() {
                try {
                    Set<String> activePrograms = AppPrefs.getInstance(ApplicationData.getAppContext()).getStringSet("active_programs");
                    // Nothing is done when there are no active programs. Note that this preference
                    // is read through the application context, not the given one.
                    if (activePrograms != null && activePrograms.size() != 0) {
                        if (ApplicationData.isNewMasterAvailable()) {
                            // When a newer master is available it is fetched first. If handling
                            // fails, the stored master version is cleared and the user is logged
                            // out; if it succeeds, masters are parsed, programs for the active set
                            // are loaded and trackers are linked to log types.
                            boolean isMaster = FitNinjaResponseHandler.getInstance(context).handleGetAllMaster(ProgramService.getInstance(context).getAllMaster(context));
                            if (!isMaster) {
                                AppPrefs.getInstance(context).set("fit_master_version", "");
                                GenericUtils.sendLogout(context, false);
                                LogManager.getLogManager(context).log(LogType.ACTIVITY, "LOGOUT, LoginTask, doInBackground");
                            } else {
                                FitNinjaResponseHandler.getInstance(context).parseMastersJSON(null);
                                FitNinjaResponseHandler.getInstance(context).handleAllPrograms(ProgramService.getInstance(context).getAllProgramForm(activePrograms));
                                FitNinjaResponseHandler.getInstance(context).associateTrakerandLogTypes();
                            }
                        }
                        // These steps run whether or not a new master was found, and also after
                        // the logout branch. Receivers get the unsubscribe broadcast with
                        // MASTER_VERSION_UPDATED set to true.
                        TrackerManager.getInstance(context).syncTrackers(false);
                        System.gc();
                        sendProgramUnSubscribeBroadcast(context, true);
                        Log.e(TAG, "update master..");
                    }
                } catch (Exception e) {
                    LogManager.getLogManager(context).log(LogType.ERROR, e);
                }
            }
        }.start();
    }

    /**
     * To update the tracker.
     */
    public void handleTrackerNotification(final Context context) {
        // Updating the updated Tracker information.
        TrackerManager.getInstance(context).syncTrackers(true);
        // The tracker sync runs on the caller's thread, but the medication fetch runs on its own
        // thread and is not waited for.
        Thread trackerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Updating the Medication table with new values
                    FitNinjaResponseHandler.getInstance(context).handleGetMedicine(MedicationService.getInstance(context).getMedicationInfo(Profile.fromPreferences(context).getUserId()));
                } catch (Exception e) {
                    LogManager.getLogManager(context).log(LogType.ERROR, e);
                }
            }
        });
        trackerThread.start();
        // Sending broadcast to activity - based on the tracker broadcast.
        Intent intent = new Intent("com.renmevex.renmevex.tracker.REFRESH_COMPLETE");
        intent.putExtra("EMPTY_LIST", true);
        intent.putExtra("NOTIFICATION_COUNT", true);
        context.sendBroadcast(intent);
    }
}
