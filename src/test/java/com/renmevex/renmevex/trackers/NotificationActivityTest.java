/*
 * One Robolectric test opens the notification list from the home drawer of a new HEARTWELL
 * account. A tap on a tracker notification opens that tracker's screen. A tap on a system
 * notification finishes the list with the ids of unread notifications. That result is handed to
 * home, and the server's unread count is then polled until it reaches zero.
 */
package com.renmevex.renmevex.trackers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.trackers.fragments.NotificationActivity;

import org.json.JSONObject;
import org.junit.Test;

public class NotificationActivityTest extends AppTest {

    private static void tapRow(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches only if its first line equals the title exactly, because the title
            // must be followed by a newline.
            if (Ui.visibleText(list.getChildAt(i)).startsWith(title + "\n")) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // The failure lists the visible text of the whole list.
        throw new AssertionError("no notification " + title + " in " + Ui.visibleText(list));
    }

    @Test
    public void openingNotificationsMarksThemReadAndOpensTheirTrackerOrProtocol() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        // The list is opened only after tracker type 1 is synced locally.
        Ui.waitFor("the synced trackers", () -> TrackerManager.getInstance(app).findTrackerByTypeId(1) != null);
        NotificationActivity notifications = TrackerScreensTest.openFromDrawer(home, "Notifications");
        ListView list = (ListView) notifications.findViewById(R.id.notification_list);
        Ui.waitFor("the notifications", () -> Ui.visibleText(list).contains("Weekly Workout\nBy Heart Well"));

        // a tracker notification opens that tracker
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        tapRow(list, "Weekly Workout");
        Ui.waitFor("the tracker", () -> shadowOf(notifications).peekNextStartedActivity() != null);
        // The list is paused before the tracker screen is taken and resumed after that screen
        // finishes, as when it comes back to the front.
        instrumentation.callActivityOnPause(notifications);
        TrackerActivity tracker = Ui.next(notifications);
        Ui.waitFor("its details", () -> tracker.findViewById(R.id.tracker_title) != null);
        assertEquals("Weekly Workout", ((TextView) tracker.findViewById(R.id.tracker_title)).getText().toString());
        tracker.finish();
        instrumentation.callActivityOnResume(notifications);

        // a system notification triggers its protocol and closes the list, handing the unread ids to home
        tapRow(list, "Blood pressure check-in");
        Ui.waitFor("the protocol", notifications::isFinishing);
        // The list finishes with RESULT_OK and an intent holding the notificationIds list.
        assertEquals(Activity.RESULT_OK, shadowOf(notifications).getResultCode());
        // of five (welcome, joined, check-in and two trackers) only the opened tracker's was read
        assertEquals(4, shadowOf(notifications).getResultIntent().getIntegerArrayListExtra("notificationIds").size());
        // The result is delivered to home by hand, with the list's own intent as the request.
        shadowOf(home).receiveResult(notifications.getIntent(), Activity.RESULT_OK, shadowOf(notifications).getResultIntent());
        // Home's handling of the ids should bring the server's unread count to zero, which is
        // polled through the stored token.
        Ui.waitFor("all read", () -> TestAccount.post("notification/getTotalUnreadSystemBadgeCount", new JSONObject(),
                TrackerScreensTest.token(app)).getInt("unreadNotificationCount") == 0);
    }
}
