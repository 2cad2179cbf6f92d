/*
 * Covers the ways a session ends: logging out from the drawer, and a session that expires on the
 * server while the app is closed. When the password was kept, the expired session is replaced by a
 * new one without any message. Otherwise a session-timeout alert is shown, and pressing its button
 * returns to the login screen. Tokens are checked both in the app's preferences and against the
 * server. For the server check, refused posts a profile request with the token and treats an
 * AssertionError from that post as a refusal.
 */
package com.renmevex.renmevex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

public class LogoutTest extends AppTest {

    @Test
    public void drawerLogoutEndsTheSessionAndReturnsToTheLoginScreen() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        // The token is read before logout so that the server can later be asked whether the token
        // still works.
        String token = AppPrefs.getInstance(home).getString("auth_token");
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // Each drawer entry whose text is "Logout" is clicked, and the loop does not stop at the
        // first match.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Logout".equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        Ui.waitFor("the login screen", home::isFinishing);
        TourActivity tour = Ui.next(home);
        Ui.waitFor("login form", () -> tour.findViewById(R.id.btn_login) != null);
        assertEquals("", AppPrefs.getInstance(tour).getString("auth_token"));
        // Clearing the token locally is not enough, because the server must also refuse the old
        // token.
        assertTrue(refused(token));
    }

    @Test
    public void anExpiredSessionIsRenewedSilentlyWhenThePasswordIsKept() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        TourActivity tour = LoginTest.logIn(account.userName, TestAccount.PASSWORD, true);
        Ui.waitFor("the home screen", tour::isFinishing);
        String token = AppPrefs.getInstance(tour).getString("auth_token");
        // The journal row count before the session expires is the baseline for proving that the
        // reopened app fetched data with a new session.
        int entries = journalEntries();
        // A weight reading is stored on the server through the account, so the journal has
        // something new for the reopened app to load.
        account.api("phi/insertReadings", new JSONObject().put("categoryId", 2).put("measurementTimeStamp",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("readings", new JSONArray()
                .put(new JSONObject().put("readingType", "WEIGHT").put("unit", "lbs").put("readingValue", 170))));
        // Expiring the sessions on the server makes the stored token stale before the app opens
        // again.
        server.expireSessions();
        HomeActivity home = reopen();
        // The count can only grow if a request succeeded after the expiry, which means after a new
        // session was obtained.
        Ui.waitFor("the journal's answer, after a new session", () -> journalEntries() > entries);
        assertNotEquals(token, AppPrefs.getInstance(home).getString("auth_token"));
        // The renewal must be silent, so the home screen stays open and shows no alert.
        assertTrue(!home.isFinishing() && !home.isShowingAlertDialog());
        assertFalse(refused(AppPrefs.getInstance(home).getString("auth_token")));
    }

    @Test
    public void anExpiredSessionWithoutTheKeptPasswordEndsWithTheLogoutAlert() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        TourActivity tour = LoginTest.logIn(account.userName, TestAccount.PASSWORD, false);
        Ui.waitFor("the home screen", tour::isFinishing);
        // The home screen is let settle first, so that its start-up requests are not still running
        // when the session expires.
        TestAccount.settled(Ui.next(tour));
        server.expireSessions();
        HomeActivity home = reopen();
        // the re-login shuts the connections of the start's other requests, whose errors must not replace the alert
        Ui.waitFor("the logout alert", () -> logoutAlert(home) != null);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The active count, the queue and the main looper must all be idle. Only then have all
        // late error callbacks from the cut-off requests run and had the chance to show their own
        // dialogs.
        Ui.waitFor("the start's requests", () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
        AlertDialog alert = logoutAlert(home);
        // The timeout alert must still be showing and still be the latest dialog after those
        // errors.
        assertTrue(alert.isShowing() && alert == ShadowAlertDialog.getLatestAlertDialog());
        // A server-error notification queued while the alert is up is processed, and the alert
        // must stay showing instead of being replaced.
        home.queueNotification(BaseResponseHandler.BASE_RESPONSE_ERROR, home.getString(R.string.renmevex_err_server));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isShowing() && home.isShowingAlertDialog());
        // The timeout alert is closed with its neutral button, which leads back to the login form.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.waitFor("the login screen", home::isFinishing);
        TourActivity again = Ui.next(home);
        Ui.waitFor("login form", () -> again.findViewById(R.id.btn_login) != null);
    }

    /**
     * The dialogs shown so far are scanned for an AlertDialog whose message is the session-timeout
     * string. The first one found is returned, or null if there is none, so it can be used as a
     * wait condition.
     */
    private static AlertDialog logoutAlert(HomeActivity home) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && home.getString(R.string.renmevex_session_timeout)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The app started anew: the start screen opens the home screen of the stored session. */
    private static HomeActivity reopen() throws Exception {
        // A fresh start screen with a stored session goes straight on to the home screen, which is
        // returned.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        return Ui.next(tour);
    }

    private int journalEntries() {
        // The cursor is closed by try-with-resources after the count is read.
        try (Cursor rows = app.getContentResolver().query(LocalDatabase.getJournalUri(), null, null, null, null)) {
            return rows.getCount();
        }
    }

    private static boolean refused(String token) throws Exception {
        try {
            TestAccount.post("usermgmt/getUserPersonalProfile", new JSONObject(), token);
            return false;
        } catch (AssertionError e) {
            return true;
        }
    }
}
