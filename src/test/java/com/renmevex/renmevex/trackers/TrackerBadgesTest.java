/*
 * Readings are logged on the server and trackers configured for a new HEARTWELL account before
 * signing in. The test then checks the synced trackers, the blood pressure reminder and the three
 * header badges. The helper ago keeps reading times inside today or this week. log posts readings
 * as type, value and unit triples, and configure sets a tracker's daily days and a single goal
 * value. The account field is set by the test before the helpers use it.
 */
package com.renmevex.renmevex.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Tracker sync at start-up and the home header's badges, computed from the journal per badge rule. */
public class TrackerBadgesTest extends AppTest {

    /**
     * Set at the start of the test, before log or configure is called.
     */
    private TestAccount account;

    /** A time the given minutes ago, but not before 00:01 of today (or of this week's Monday). */
    private static String ago(long minutes, boolean today) {
        DateTime now = DateTime.now();
        // Sets the time of day to 60000 ms, which is 00:01 today.
        DateTime floor = now.withMillisOfDay(60000);
        if (!today) {
            // Joda weeks begin on Monday, so this is 00:01 on this week's Monday.
            floor = floor.withDayOfWeek(DateTimeConstants.MONDAY);
        }
        // The time is clamped to the floor, and kept at least a second in the past. At 00:20, 30
        // minutes ago is 23:50 yesterday, so 00:01 is returned. At 00:00:30 the floor is in the
        // future, so one second before now is used.
        long t = Math.max(now.getMillis() - minutes * 60000, Math.min(floor.getMillis(), now.getMillis() - 1000));
        // Formatted in the device's time zone, without a zone suffix.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    private void log(String api, int category, String time, Object... readings) throws Exception {
        JSONArray list = new JSONArray();
        // The readings come in threes: type, value and unit.
        for (int i = 0; i < readings.length; i += 3) {
            list.put(new JSONObject().put("readingType", readings[i]).put("readingValue", readings[i + 1]).put("unit", readings[i + 2]));
        }
        account.api(api, new JSONObject().put("categoryId", category).put("measurementTimeStamp", time).put("readings", list));
    }

    private void configure(int typeId, long trackerId, String days, int readingType, String unit, int goal) throws Exception {
        // The days go into a daily recurrence rule, and the goal's upper and lower limits are both
        // set to the single goal value.
        JSONObject body = new JSONObject().put("trackerTypeId", typeId)
                .put("scheduleList", new JSONArray().put(new JSONObject().put("recurrenceRule", "RRULE:FREQ=DAILY;BYDAY=" + days)))
                .put("trackerGoalList", new JSONArray().put(new JSONObject().put("trackerReadingTypeId", readingType)
                        .put("goalUnit", unit).put("goalUpperLimit", goal).put("goalLowerLimit", goal)));
        // A positive id is added so the existing tracker is configured; with 0 the id is left out.
        account.api("tracker/configureTracker", trackerId > 0 ? body.put("trackerId", trackerId) : body);
    }

    @Test
    public void syncedTrackersGetBadgesFromTheJournal() throws Exception {
        account = TestAccount.create("HEARTWELL");
        // blood pressure: the most recent reading today counts
        log("phi/insertReadings", 1, ago(30, true), "SYSTOLIC", 150, "mmHg", "DIASTOLIC", 95, "mmHg");
        // This reading is the later of the two, so the header shows 125.0/80.0.
        log("phi/insertReadings", 1, ago(10, true), "SYSTOLIC", 125, "mmHg", "DIASTOLIC", 80, "mmHg");
        // weekly workout: every workout since Monday adds up
        log("activity/insertWorkoutReadings", 5, ago(2 * 24 * 60, false), "DURATION", 40, "min");
        log("activity/insertWorkoutReadings", 5, ago(20, true), "DURATION", 25, "min");
        long workoutId = 0;
        JSONArray all = account.api("tracker/getTrackerDetails", new JSONObject()).getJSONArray("trackers");
        for (int i = 0; i < all.length(); i++) {
            // Keeps the id of the last tracker of type 5 in the details list.
            if (all.getJSONObject(i).getJSONObject("trackerDetails").getInt("trackerTypeId") == 5) {
                workoutId = all.getJSONObject(i).getLong("trackerId");
            }
        }
        String everyDay = "MO,TU,WE,TH,FR,SA,SU";
        configure(5, workoutId, everyDay, 104, "min", 150);
        // weight: nothing logged yet, so the badge asks for a record
        configure(2, 0, everyDay, 103, "lbs", 160);

        HomeActivity home = account.signIn();
        // The weight tracker is the one configured last, so its arrival shows the sync is
        // complete.
        Ui.waitFor("the synced trackers", () -> TrackerManager.getInstance(app).findTrackerByTypeId(2) != null);
        Tracker bp = TrackerManager.getInstance(app).findTrackerByTypeId(1);
        Reminder reminder = ReminderManager.getInstance(app).getRemindersForTracker(bp.getId()).get(0);
        assertEquals("Time to measure your blood pressure", reminder.getText());
        // The start time is in milliseconds from midnight: 8 × 3600000 = 28800000, which is 08:00.
        assertEquals(8 * 3600000L, reminder.getStartTime());

        // The record label appears only once the weight badge is drawn, so it marks the moment all
        // three badges are shown.
        Ui.waitFor("three badges", () -> Ui.visibleText(home.getWindow().getDecorView()).contains(app.getString(R.string.lbl_record)));
        String header = Ui.visibleText(home.getWindow().getDecorView());
        assertTrue(header, header.contains("Blood Pressure goal met\n125.0/80.0 mmHg"));
        assertTrue(header, header.contains("Weekly Workout goal met\n65 min/week"));
        assertTrue(header, header.contains("Weight goal met\n" + app.getString(R.string.lbl_record)));
    }
}
