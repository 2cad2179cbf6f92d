package com.renmevex.renmevex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.messaging.MessageWebActivity;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Push notifications: the device's registration, and pushes as the device delivers them. */
public class PushTest extends AppTest {
    private TestAccount account;

    /** The app's singletons that keep the first context start afresh, as in a new process. */
    @Before
    public void freshProcess() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ReflectionHelpers.setStaticField(AppPrefs.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ProviderDTOList.class, "sProviderListInstance", null);
        ReflectionHelpers.setStaticField(PushNotificationHandler.class, "sInstance", null);
        ReflectionHelpers.setStaticField(GoogleCloudMessaging.class, "sInstance", null);
    }

    /**
     * Delivers a push as the device does: the messaging broadcast with the server's payload under its type,
     * which the app's receiver hands to its service; returns once the service has handled it.
     */
    private void push(String type, String payload) throws Exception {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.renmevex.renmevex")
                .putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("google.message_id", "0:" + System.nanoTime() + "%8c1a2b3c")
                .putExtra("google.sent_time", System.currentTimeMillis()).putExtra(type, payload));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Service service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
        Ui.waitFor("the push handled", () -> shadowOf(service).isStoppedBySelf());
    }

    /** The shown alert with the given message. */
    private static AlertDialog dialog(String message) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no alert " + message);
    }

    @Test
    public void theDeviceRegistersAndTheServerGetsItsToken() throws Exception {
        account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        Ui.waitFor("the token on the server", () -> !server.pushToken(account.userId).isEmpty());
        assertEquals(AppPrefs.getInstance(home).getString("registration_id"), server.pushToken(account.userId));
    }

    @Test
    public void aProviderMessageShowsInTheAppOrAsANotificationThatOpensTheThread() throws Exception {
        account = TestAccount.create("HEARTWELL");
        account.api("usermgmt/addOrRemovePatientProviderMapping", new JSONObject().put("patientId", account.userId)
                .put("programCode", "HEARTWELL").put("providersIdList", new JSONArray().put(201)));
        int thread = account.api("messages/insertMessageInfo", new JSONObject().put("content", "Is my pressure fine?")
                .put("receiverIdList", new JSONArray().put(201))).getInt("messageThreadId");
        HomeActivity home = account.signIn();
        Ui.waitFor("x", () -> true);
        push("PROVIDER_SEND_MESSAGE", "{message=Dr. Keller answered your question, logId=0, messageThreadId=" + thread
                + ", receiverId=" + account.userId + ", badges=1}");
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DLG " + d.getClass() + " " + d.isShowing() + " " + (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : ""));
        System.out.println("RUNNING " + PushNotificationHandler.getInstance(app).isNotificationAlertRunning() + " " + AppPrefs.getInstance(app).getString("notification_message") + " " + AppPrefs.getInstance(app).getString("auth_token"));
        AlertDialog dialog = dialog("Dr. Keller answered your question");
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        MessageWebActivity opened = Ui.next(home);
        System.out.println("OPENED: " + opened.getIntent().getExtras());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(opened);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        push("PROVIDER_SEND_MESSAGE", "{message=Dr. Keller answered again, logId=0, messageThreadId=" + thread
                + ", receiverId=" + account.userId + ", badges=2}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("NOTES: " + shadowOf(manager).getAllNotifications().size());
        Notification note = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("NOTE: " + shadowOf(note).getContentText() + " " + shadowOf(note).getContentTitle());
        note.contentIntent.send();
        MessageWebActivity tapped = Ui.next(home);
        System.out.println("TAPPED: " + tapped.getIntent().getExtras());
    }
}
