/*
 * Drives the home screen header against the stub server. One test configures a tracker with two
 * reminders due later today and waits for two checklist rows. It swipes one row away and polls
 * until the server records the dismissal, then taps the other row to start its form. The other
 * test records a weight a minute ago and checks the badge pager and the content panel. The badges
 * must fit inside the pager, a badge with no reading today starts its form, a badge with a reading
 * starts trends, and a link tapped in the content panel opens in a separate screen. checklistRows,
 * dismissed, swipe and badge are the helpers these checks poll or call.
 */
package com.renmevex.renmevex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.leftmenuitems.ContentPanelActivity;
import com.renmevex.renmevex.reminders.ReminderRow;
import com.renmevex.renmevex.trackers.layouts.BadgeLayout;
import com.renmevex.renmevex.trends.TrendsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;

/** The home screen's header: today's checklist from the tracker reminders, the badges and the content panel. */
public class HomeHeaderTest extends AppTest {

    /** The checklist rows the header shows. */
    static int checklistRows(HomeActivity home) {
        // Only ReminderRow children are counted and any other child of the container is skipped,
        // so an empty container gives 0.
        ViewGroup checklist = (ViewGroup) home.findViewById(R.id.checklist_container);
        int rows = 0;
        for (int i = 0; i < checklist.getChildCount(); i++) {
            rows += checklist.getChildAt(i) instanceof ReminderRow ? 1 : 0;
        }
        return rows;
    }

    @Test
    public void checklistRowsOpenTheirFormOrAreSwipedAway() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        // a weight tracker that reminds on the checklist every day, twice, later today
        Calendar later = Calendar.getInstance();
        // Both reminders share this one time, thirty minutes from now.
        later.add(Calendar.MINUTE, 30);
        JSONArray times = new JSONArray();
        for (String text : new String[] {"Step on the scale", "Weigh again"}) {
            // Each entry of scheduleTimeList carries its own message, so these two entries are
            // what make the two checklist rows waited for below.
            times.put(new JSONObject().put("reminderMessage", text).put("scheduleTime", later.getTimeInMillis()).put("reminderModeIdList", new JSONArray().put(3)));
        }
        // The recurrence rule names all seven weekdays, so the schedule covers whichever day the
        // test runs on. The returned trackerId is later checked against both the dismissal and the
        // form's extras.
        long trackerId = account.api("tracker/configureTracker", new JSONObject().put("trackerTypeId", 2)
                .put("scheduleList", new JSONArray().put(new JSONObject().put("recurrenceRule", "RRULE:FREQ=WEEKLY;BYDAY=SU,MO,TU,WE,TH,FR,SA")
                        .put("scheduleTimeList", times)))
                .put("trackerGoalList", new JSONArray().put(new JSONObject().put("trackerReadingTypeId", 103).put("goalUnit", "lbs")
                        .put("goalUpperLimit", 180).put("goalLowerLimit", 150)))).getLong("trackerId");
        HomeActivity home = account.signIn();
        Ui.waitFor("the checklist", () -> checklistRows(home) == 2);

        // a swipe sideways dismisses the first row, on the device and on the server
        ViewGroup checklist = (ViewGroup) home.findViewById(R.id.checklist_container);
        // Child 1 is taken as the first reminder row. After the swipe, the same index holds the
        // remaining row, which is the one tapped below.
        View first = checklist.getChildAt(1);
        swipe(first);
        Ui.waitFor("the row gone", () -> checklistRows(home) == 1);
        // The dismissal reaches the server separately from the row leaving the screen, so its
        // count is polled rather than read once.
        Ui.waitFor("the server told", () -> dismissed(account, trackerId) == 1);

        // a tap on the other opens its tracker's form
        checklist.getChildAt(1).performClick();
        // The tap starts the form by intent, and the intent's extras carry the form name and the
        // tracker id.
        Intent form = shadowOf(home).getNextStartedActivity();
        assertEquals("WEIGHT", form.getStringExtra("form_name"));
        assertEquals(trackerId, form.getLongExtra("tracker_id", -1));
    }

    /**
     * Searches getTrackerDetails for the tracker with this id and returns the length of its
     * dismissedChecklists. A missing list and a tracker that is not found both give 0.
     */
    static int dismissed(TestAccount account, long trackerId) throws Exception {
        JSONArray trackers = account.api("tracker/getTrackerDetails", new JSONObject()).getJSONArray("trackers");
        for (int i = 0; i < trackers.length(); i++) {
            if (trackers.getJSONObject(i).getLong("trackerId") == trackerId) {
                JSONArray list = trackers.getJSONObject(i).optJSONArray("dismissedChecklists");
                return list == null ? 0 : list.length();
            }
        }
        return 0;
    }

    /** A finger dragging the view sideways across the screen, then the slide-out animation. */
    static void swipe(View view) {
        // All events share the down time t, and each later event time grows with x. For example, x
        // = 600 gives t + 150 ms and the up comes at t + 160 ms, so the finger covers about 590
        // pixels in 160 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Fifteen moves, 40 pixels apart, run from x = 40 to x = 600, all at y = 10, so the drag
        // is purely sideways.
        for (int x = 40; x <= 600; x += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 4, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, 600, 10, 0));
        // Idling the main looper for two seconds runs the queued slide-out animation before the
        // caller counts the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The badge on the pager's pages whose title starts with the tracker's name. */
    static BadgeLayout badge(View view, String title) {
        // The search is depth-first and checks the view itself before its children, so the first
        // match in layout order wins. A prefix such as "Weight" matches any title that starts with
        // it.
        if (view instanceof BadgeLayout && ((BadgeLayout) view).getBadge().getTitle().startsWith(title)) {
            return (BadgeLayout) view;
        }
        // The instanceof test sits in the loop condition, so a leaf view is never cast and its
        // loop ends at once. Null means nothing in this subtree matched.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BadgeLayout found = badge(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void badgesAndTheContentPanel() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        account.api("tracker/configureTracker", new JSONObject().put("trackerTypeId", 2).put("trackerGoalList", new JSONArray()
                .put(new JSONObject().put("trackerReadingTypeId", 103).put("goalUnit", "lbs").put("goalUpperLimit", 180).put("goalLowerLimit", 150))));
        // The weight reading one minute ago gives the Weight badge a reading today, which is why
        // tapping it below starts trends rather than a form.
        JournalTest.weight(account, System.currentTimeMillis() - 60000, 170);
        HomeActivity home = account.signIn();
        View pager = home.findViewById(R.id.badge_pager);
        Ui.waitFor("the badges", () -> badge(pager, "Blood Pressure") != null && badge(pager, "Weight") != null);
        // the whole badge shows on the pager, down to its value line
        View info = badge(pager, "Weight").findViewById(R.id.badge_info);
        // getLocationInWindow fills each array with [x, y]. The bottom edge of badge_info (its y
        // plus its height) must not pass the pager's bottom edge, and a height of zero would fail
        // the check as not laid out.
        int[] infoAt = new int[2], pagerAt = new int[2];
        info.getLocationInWindow(infoAt);
        pager.getLocationInWindow(pagerAt);
        assertTrue(info.getHeight() > 0 && infoAt[1] + info.getHeight() <= pagerAt[1] + pager.getHeight());

        // a tracker with nothing recorded today opens its form, one with a reading its trends
        badge(pager, "Blood Pressure").performClick();
        Intent form = shadowOf(home).getNextStartedActivity();
        assertEquals("BLOOD_PRESSURE", form.getStringExtra("form_name"));
        assertEquals(badge(pager, "Blood Pressure").getBadge().getTracker().getId(), form.getLongExtra("tracker_id", -1));
        badge(pager, "Weight").performClick();
        Intent trends = shadowOf(home).getNextStartedActivity();
        assertEquals(TrendsActivity.class.getName(), trends.getComponent().getClassName());
        assertEquals(2, trends.getIntExtra("tracker_id", -1));

        WebView panel = (WebView) home.findViewById(R.id.content_panel);
        Ui.waitFor("the content panel", () -> panel.getVisibility() == View.VISIBLE);
        // getLastLoadDataWithBaseURL holds the HTML the panel was last given, so the greeting is
        // checked without rendering the page.
        assertTrue(shadowOf(panel).getLastLoadDataWithBaseURL().data.contains("Hello Pat"));
        String link = "http://127.0.0.1:" + server.port() + "/webservices/cms/article?id=1";
        // A return of true means the WebView does not load the link itself; the app instead starts
        // ContentPanelActivity with the link in url_string, which is checked below. The link
        // points at the stub server's port.
        assertTrue(shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, link));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ContentPanelActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getStringExtra("url_string"));
    }
}
