/*
 * Fakes cloud-messaging pushes from end to end. push() sends the receive broadcast with a payload
 * string written like a printed map, then runs the main looper so the app's receiver starts
 * GcmIntentService. It then creates and runs that service by hand until the service stops itself.
 * Effects are read back from shown alerts through alert and ok, from notifications, started
 * activities, the local journal and AppPrefs. The account field is shared state: withProvider or
 * the test sets it, and weightEntry posts through it, so one of them must run first.
 */
package com.renmevex.renmevex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.messaging.MessageWebActivity;
import com.renmevex.renmevex.trackers.fragments.NotificationActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Push notifications: the device's registration, and pushes as the device delivers them. */
public class PushTest extends AppTest {
    /**
     * Set by each test before weightEntry or api calls use it.
     */
    private TestAccount account;

    /**
     * Delivers a push as the device does: the messaging broadcast with the server's payload under its type,
     * which the app's receiver hands to its service; returns once the service has handled it.
     */
    private void push(String type, String payload) throws Exception {
        // The payload goes in an extra named after the push type, and nanoTime keeps the message
        // id different from one push to the next.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.renmevex.renmevex")
                .putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("google.message_id", "0:" + System.nanoTime() + "%8c1a2b3c")
                .putExtra("google.sent_time", System.currentTimeMillis()).putExtra(type, payload));
        // Idling the main looper delivers the broadcast, whose receiver then starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is created
        // here and given start id 1.
        Service service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
        // The service stopping itself is the sign that it has handled the push.
        Ui.waitFor("the push handled", () -> shadowOf(service).isStoppedBySelf());
    }

    /** The shown alert with the given message, or null. */
    private static AlertDialog alert(String message) {
        // Only dialogs that are still showing count, so an alert already closed by ok() isn't
        // found again.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Taps OK on the shown alert with the given message. */
    private static void ok(String message) throws Exception {
        AlertDialog dialog = alert(message);
        assertTrue("no alert " + message, dialog != null);
        // OK is the neutral button on these alerts.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Ui.waitFor("the alert closed", () -> !dialog.isShowing());
    }

    private TestAccount withProvider() throws Exception {
        account = TestAccount.create("HEARTWELL");
        // Links provider 201 to the patient, so the messages and provider pushes below have a
        // provider on the account.
        account.api("usermgmt/addOrRemovePatientProviderMapping", new JSONObject().put("patientId", account.userId)
                .put("programCode", "HEARTWELL").put("providersIdList", new JSONArray().put(201)));
        return account;
    }

    private long weightEntry() throws Exception {
        // Logs a 160 lbs weight through the API under category 2 and returns the server's
        // readingId, which later pushes use as their logId.
        return account.api("phi/insertReadings", new JSONObject().put("categoryId", 2).put("readings", new JSONArray()
                .put(new JSONObject().put("readingType", "WEIGHT").put("unit", "lbs").put("readingValue", 160)))).getLong("readingId");
    }

    /**
     * Looks up the local journal entry by its server id; the waits below treat null as not yet
     * loaded.
     */
    private Form entry(long serverId) {
        return Form.getJournalEntryByServerId(app, serverId, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"));
    }

    @Test
    public void theDeviceRegistersAndTheServerGetsItsToken() throws Exception {
        account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        // The token reaches the server some time after sign-in, so the test waits for it and then
        // checks that it is the one kept in prefs.
        Ui.waitFor("the token on the server", () -> !server.pushToken(account.userId).isEmpty());
        assertEquals(AppPrefs.getInstance(home).getString("registration_id"), server.pushToken(account.userId));
    }

    @Test
    public void aProviderMessageShowsInTheAppOrAsANotificationThatOpensTheThread() throws Exception {
        int thread = withProvider().api("messages/insertMessageInfo", new JSONObject().put("content", "Is my pressure fine?")
                .put("receiverIdList", new JSONArray().put(201))).getInt("messageThreadId");
        HomeActivity home = account.signIn();
        // Shared tail of the payload: a badge count, no log, the thread, and this account as the
        // receiver.
        String payload = ", badges=1, logId=0, messageThreadId=" + thread + ", receiverId=" + account.userId + "}";
        push("PROVIDER_SEND_MESSAGE", "{message=Dr. Keller answered your question" + payload);
        // In the foreground the push shows an alert, and its OK opens the thread's page with the
        // thread id.
        ok("Dr. Keller answered your question");
        MessageWebActivity opened = Ui.next(home);
        assertEquals(thread, opened.getIntent().getIntExtra("messageThreadId", -1));

        // with the app in the background the push is a notification, and tapping it opens the thread
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(opened);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        push("PROVIDER_SEND_MESSAGE", "{message=Dr. Keller answered again" + payload);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(home.getString(com.renmevex.renmevex.R.string.gcm_new_message), shadowOf(notification).getContentText());
        // Sending the notification's pending intent acts as the tap.
        notification.contentIntent.send();
        MessageWebActivity tapped = Ui.next(home);
        assertEquals(thread, tapped.getIntent().getIntExtra("messageThreadId", -1));
    }

    @Test
    public void eachTypeOfPushDoesItsOwnWorkForItsReceiverOnly() throws Exception {
        withProvider();
        long liked = weightEntry();
        HomeActivity home = account.signIn();
        String to = ", badges=0, receiverId=" + account.userId + "}";

        push("LIKE_STATUS", "{message=Provider Update Like Status, badges=0, logId=" + liked + ", likeStatus=true, receiverId=" + account.userId + "}");
        ok("Provider Update Like Status");
        // After the like push, the local entry counts one like and shows as liked.
        assertEquals(1, entry(liked).getNumberOfLikes());
        assertTrue(entry(liked).isStatusLiked());

        // This push names receiver 1, not this account, so no alert shows.
        push("PROVIDER_SET_TRACKER", "{message=Your trackers changed, badges=0, receiverId=1}");
        assertEquals(null, alert("Your trackers changed"));
        push("PROVIDER_SET_TRACKER", "{message=Your trackers changed" + to);
        ok("Your trackers changed");
        // OK on the tracker alert starts the tracker-change screen.
        assertEquals(NotificationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // This entry is logged on the server after sign-in, so it shows up locally only once the
        // push reloads the journal.
        long survey = weightEntry();
        push("SURVEY_LOG_ENTRY", "{message=A survey was logged" + to);
        Ui.waitFor("the journal reloaded", () -> entry(survey) != null);

        // Collects broadcasts of the unsubscribe action; the master-data update reports on that
        // action with MASTER_VERSION_UPDATED set.
        List<Intent> told = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter(PushNotificationHandler.ACTION_UNSUBSCRIBE_PROGRAM));
        push("MASTER_VERSION_UPDATE", "{message=New program data, badges=0, Event=MASTER_DATA, version=2, receiverId=" + account.userId + "}");
        Ui.waitFor("the masters fetched again", () -> !told.isEmpty() && told.get(0).getBooleanExtra("MASTER_VERSION_UPDATED", false));
        // The master-data push does its work without showing an alert.
        assertEquals(null, alert("New program data"));

        push("PROGRAM_SUBSCRIPTON_EXPIRATION", "{message=Your program has ended, badges=0, programCode=HEARTWELL, receiverId=" + account.userId + "}");
        ok("Your program has ended");
        // Expiry drops the program from the name map and the active set and adds it to the expired
        // set.
        assertFalse(AppPrefs.getInstance(home).getHashMap("programCode_To_ProgramName").containsKey("HEARTWELL"));
        assertFalse(AppPrefs.getInstance(home).getStringSet("active_programs").contains("HEARTWELL"));
        assertTrue(AppPrefs.getInstance(home).getStringSet("expired_programs").contains("HEARTWELL"));
    }

    @Test
    public void aProviderMessageCountsAsUnreadUntilItsThreadIsOpened() throws Exception {
        withProvider();
        long logId = weightEntry();
        int thread = account.api("messages/insertMessageInfo", new JSONObject().put("content", "Is this weight fine?").put("logId", logId)
                .put("logTypeId", 2).put("receiverIdList", new JSONArray().put(201))).getInt("messageThreadId");
        HomeActivity home = account.signIn();
        // Waits until the journal holds the entry with its thread before the count is checked.
        Ui.waitFor("the entry's thread", () -> entry(logId) != null && entry(logId).getMessageThreadId() == thread);
        assertEquals(0, entry(logId).getPushNotificationReadCount());

        push("PROVIDER_SEND_MESSAGE", "{message=Dr. Keller answered, badges=1, logId=" + logId + ", messageThreadId=" + thread + ", receiverId=" + account.userId + "}");
        // A message push for the entry's thread raises its unread count to 1.
        assertEquals(1, entry(logId).getPushNotificationReadCount());
        ok("Dr. Keller answered");
        MessageWebActivity opened = Ui.next(home);
        Ui.waitFor("the thread's page", () -> opened.findViewById(com.renmevex.renmevex.R.id.msg_text) != null);
        // Leaving the opened thread resets the count to 0.
        opened.onBackPressed();
        assertEquals(0, entry(logId).getPushNotificationReadCount());
    }
}
