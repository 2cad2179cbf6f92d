/*
 * Checks how the home screen's journal groups and shows entries it gets from the server. The tests
 * seed weights, meals, sleep and medication logs through the API, then read the list back through
 * its adapter or its text on screen. One test covers paging with load more and a pull to refresh.
 * The refresh both fetches a new server entry and sends again an entry marked pending. The other
 * test checks the detail line of a sleep row and a medication row. titles lists every entry the
 * adapter holds, and pull performs the refresh gesture and then calls the layout's listener
 * itself.
 */
package com.renmevex.renmevex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The home screen's journal: the entries from getLogs by day with their details, load more and pull to refresh. */
public class JournalTest extends AppTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    static String at(long time) {
        // Formats in the device's default time zone, in the timestamp form these API calls take.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    static JSONObject weight(TestAccount account, long time, double lbs) throws Exception {
        // Returns the insert response, from which callers read readingId.
        return account.api("phi/insertReadings", new JSONObject().put("categoryId", 2).put("measurementTimeStamp", at(time))
                .put("readings", new JSONArray().put(new JSONObject().put("readingType", "WEIGHT").put("unit", "lbs").put("readingValue", lbs))));
    }

    /** Every entry the journal shows, newest first, by title. */
    static String titles(ExpandableListView journal) {
        // Walks every group and child in the adapter, not only the rows on screen. Each title ends
        // with a newline, so split("\n") counts the entries: two entries give a length of 2. An
        // empty journal gives "", whose split has a length of 1.
        StringBuilder text = new StringBuilder();
        ExpandableListAdapter adapter = journal.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                text.append(((Form) adapter.getChild(g, c)).getTitle()).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void journalShowsTheServersEntriesByDayLoadsMoreAndRefreshes() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        long now = System.currentTimeMillis();
        account.api("food/createWholeMeal", new JSONObject().put("mealInfo", new JSONObject().put("mealTypeId", 1).put("actualMealTime", at(now - 60000)))
                .put("addedCustomFoodItems", new JSONArray().put(new JSONObject().put("foodName", "Toast").put("energy", 120.4).put("portionDesc", "slice"))
                        .put(new JSONObject().put("foodName", "Apple, raw").put("energy", 80.3).put("portionDesc", "piece"))));
        // Twenty weights, one per past day from 151 to 170 lbs, plus today's meal make 21 entries
        // spread over 21 day groups.
        for (int day = 1; day <= 20; day++) {
            weight(account, now - day * DAY, 150 + day);
        }
        HomeActivity home = account.signIn();
        View loadMore = home.findViewById(R.id.load_more);
        ExpandableListView journal = (ExpandableListView) home.findViewById(R.id.journal);
        Ui.waitFor("the first page", () -> loadMore.getVisibility() == View.VISIBLE);

        // today: the meal with its items and calories, and the day's total (each item rounded in the row)
        String screen = Ui.visibleText(journal);
        // The day's total rounds the summed energies (120.4 + 80.3 = 200.7, shown as 201), while
        // the meal row adds the items after rounding each (120 + 80 = 200).
        assertTrue(screen, screen.contains("Today\n201 cal\n") && screen.contains("Breakfast, 200 cal\nToast, Apple\n"));
        // The first page holds 20 of the 21 entries; load more then brings in the last one and
        // hides the button.
        assertEquals(20, titles(journal).split("\n").length);

        loadMore.performClick();
        Ui.waitFor("the second page", () -> titles(journal).split("\n").length == 21);
        assertEquals(View.GONE, loadMore.getVisibility());

        // a pull at the top of the journal syncs again: the server's new entry shows, and an entry whose
        // upload is pending (as after a lost connection) is sent
        weight(account, now - 30000, 149);
        // Groups 0 to 20 are today and days 1 to 20, with one entry each, so group 20 holds the
        // day-20 weight.
        Form pending = (Form) journal.getExpandableListAdapter().getChild(20, 0); // the oldest
        pending.setServerId(-2);
        // saveEntry writes the changed server id to local storage, where the refresh finds the
        // entry pending.
        pending.saveEntry(home);
        pull((SwipeRefreshLayout) home.findViewById(R.id.pull_layout));
        // The count of 22 is the 21 earlier entries plus the weight inserted 30 seconds ago.
        Ui.waitFor("the refreshed journal", () -> titles(journal).split("\n").length == 22);
        Ui.waitFor("the pending entry sent", () -> Form.getJournalEntry(home, pending.getJournalId(), pending.getCategory()).getServerId() > 0);
        // The 23 logs are the meal, the 20 weights, the new weight, and the pending entry sent
        // again as a further log. A pageSize of 30 fetches all of them in one page.
        assertEquals(23, account.api("getLogs", new JSONObject().put("pageSize", 30)).getJSONArray("logs").length());
    }

    @Test
    public void eachKindOfEntryShowsItsDetails() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        long now = System.currentTimeMillis();
        account.api("phi/insertReadings", new JSONObject().put("categoryId", 11).put("measurementTimeStamp", at(now - 60000))
                .put("readings", new JSONArray().put(new JSONObject().put("readingType", "SLEEP_DURATION").put("unit", "min").put("readingValue", 450)))
                .put("readingMetaList", new JSONObject().put("Quality", "Good")));
        long med = account.api("medication/addMedication", new JSONObject().put("medName", "Aspirin").put("strength", "100").put("strengthUnit", "mg")
                .put("medTypeId", 1)).getLong("medInfoId");
        account.api("medication/addMedicationLog", new JSONObject().put("medInfoId", med).put("measurementTimestamp", at(now - 180000))
                .put("dosage", "1").put("doseUnit", "Tablet").put("isConsumed", 1));
        HomeActivity home = account.signIn();
        ExpandableListView journal = (ExpandableListView) home.findViewById(R.id.journal);
        // Both entries fall in today's group, with the sleep from one minute ago above the
        // medication from three minutes ago.
        Ui.waitFor("the entries", () -> titles(journal).split("\n").length == 2);
        ExpandableListAdapter adapter = journal.getExpandableListAdapter();
        // 450 minutes is shown as 7 hours 30 minutes, and the start time is the measurement time
        // minus 450 × 60000 ms.
        assertEquals("Sleep\n7 hours 30 minutes\nSleep started: " + DateUtils.prettifyTime(now - 60000 - 450 * 60000L),
                rowText(adapter.getChildView(0, 0, false, null, journal)));
        assertEquals("Med & Supplement Dose\nAspirin 100\nDose completed(1 Pills)", rowText(adapter.getChildView(0, 1, false, null, journal)));
    }

    /** The title and details a journal row shows. */
    static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText() + "\n" + ((TextView) row.findViewById(R.id.data)).getText();
    }

    /**
     * A finger dragging the journal down from its top; the layout then shows its spinner, and when the
     * spinner's animation (not run under Robolectric) ends it tells its listener.
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Twenty-five moves, 60 pixels apart, carry the finger from y = 60 to y = 1500, and the up
        // at t + 1600 ms ends the drag.
        for (int y = 60; y <= 1500; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 100, 1500, 0));
        // The refresh must already be under way here, which shows the gesture itself started it
        // before the listener is called by hand.
        assertTrue(layout.isRefreshing());
        // The listener is read by reflection because SwipeRefreshLayout has no public getter for
        // it, so renaming this private field would break the helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
