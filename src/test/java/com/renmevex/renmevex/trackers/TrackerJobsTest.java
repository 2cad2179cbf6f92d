package com.renmevex.renmevex.trackers;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;

import org.junit.Test;

public class TrackerJobsTest extends AppTest {

    static TrackerActivity openTrackers(HomeActivity home) throws Exception {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Trackers".equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        return Ui.next(home);
    }

    static void tap(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static Fragment shown(TrackerActivity a) throws Exception {
        Ui.waitFor("fragment", () -> a.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void dump(View v, String ind) {
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + t + (v.isShown() ? "" : " (hidden)"));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static void pick(android.widget.Spinner sp, String text) {
        for (int i = 0; i < sp.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(sp.getAdapter().getItem(i)))) {
                sp.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }

    static android.app.Instrumentation inst() {
        return androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
    }

    static String now(int minutesAgo) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() - minutesAgo * 60000L));
    }

    @Test
    public void notifications() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        Ui.waitFor("trackers", () -> TrackerManager.getInstance(app).findTrackerByTypeId(1) != null);
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        tap(drawer, "Notifications");
        com.renmevex.renmevex.trackers.fragments.NotificationActivity n = Ui.next(home);
        ListView list = (ListView) n.findViewById(R.id.notification_list);
        Ui.waitFor("list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        Ui.waitFor("x", () -> true);
        System.out.println("NOTES: " + list.getAdapter().getCount() + "\n" + Ui.visibleText(n.getWindow().getDecorView()));
    }

    @Test
    public void badges() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        String token = TestAccount.post("login", new org.json.JSONObject().put("userName", account.userName).put("password", TestAccount.PASSWORD), null)
                .getJSONObject("userAccountDetails").getString("authToken");
        int[][] bp = {{150, 95, 30}, {125, 80, 10}};
        for (int[] r : bp) {
            TestAccount.post("phi/insertReadings", new org.json.JSONObject().put("categoryId", 1).put("measurementTimeStamp", now(r[2]))
                    .put("readings", new org.json.JSONArray().put(new org.json.JSONObject().put("readingType", "SYSTOLIC").put("readingValue", r[0]).put("unit", "mmHg"))
                            .put(new org.json.JSONObject().put("readingType", "DIASTOLIC").put("readingValue", r[1]).put("unit", "mmHg"))), token);
        }
        for (int m : new int[]{40, 25}) {
            TestAccount.post("activity/insertWorkoutReadings", new org.json.JSONObject().put("categoryId", 5).put("measurementTimeStamp", now(m))
                    .put("readings", new org.json.JSONArray().put(new org.json.JSONObject().put("readingType", "DURATION").put("readingValue", m).put("unit", "min"))), token);
        }
        org.json.JSONArray ts = TestAccount.post("tracker/getTrackerDetails", new org.json.JSONObject(), token).getJSONArray("trackers");
        for (int k = 0; k < ts.length(); k++) {
            if (ts.getJSONObject(k).getJSONObject("trackerDetails").getInt("trackerTypeId") == 5) {
                TestAccount.post("tracker/configureTracker", new org.json.JSONObject().put("trackerTypeId", 5).put("trackerId", ts.getJSONObject(k).getLong("trackerId"))
                        .put("scheduleList", new org.json.JSONArray().put(new org.json.JSONObject().put("recurrenceRule", "RRULE:FREQ=DAILY;BYDAY=MO,TU,WE,TH,FR,SA,SU")))
                        .put("trackerGoalList", new org.json.JSONArray().put(new org.json.JSONObject().put("trackerReadingTypeId", 104).put("goalUnit", "min").put("goalUpperLimit", 150).put("goalLowerLimit", 150))), token);
            }
        }
        HomeActivity home = account.signIn();
        Ui.waitFor("trackers", () -> TrackerManager.getInstance(app).findTrackerByTypeId(1) != null);
        Thread.sleep(3000);
        android.database.Cursor c = app.getContentResolver().query(com.renmevex.renmevex.vibrentservice.database.LocalDatabase.getJournalUri(), null, null, null, null);
        while (c.moveToNext()) { StringBuilder b = new StringBuilder("JOURNAL "); for (int k = 0; k < c.getColumnCount(); k++) b.append(c.getColumnName(k)).append('=').append(c.getType(k) == 4 ? "blob" : c.getString(k)).append(' '); System.out.println(b); }
        for (Tracker t : new Tracker[]{TrackerManager.getInstance(app).findTrackerByTypeId(1), TrackerManager.getInstance(app).findTrackerByTypeId(5)}) {
            System.out.println("TRACKER " + t.getId() + " active=" + t.isActive() + " targets=" + t.getTargets().size() + " unit=" + (t.getTargets().isEmpty() ? null : t.getTargets().get(0).getGoalUnit()) + " rt=" + (t.getTargets().isEmpty() ? null : t.getTargets().get(0).getReadingType()) + " logs=" + t.getType().getLogNameList() + " readings=" + TrackerManager.getInstance(app).getTrackerReadingTypeIds(t.getType().getId()));
        }
        Ui.waitFor("x", () -> true);
        for (com.renmevex.renmevex.vibrentservice.entitiy.Badge b : TrackerManager.getInstance(app).getBadges()) {
            System.out.println("BADGE " + b.getTitle() + " imp=" + b.getReadingImperial() + " met=" + b.getReadingMetric() + " text=" + b.getText() + " status=" + b.getStatus());
        }
        System.out.println("HOME: " + Ui.visibleText(home.getWindow().getDecorView()));
    }

    @Test
    public void medication() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        TrackerActivity trackers = openTrackers(home);
        Ui.waitFor("categories", () -> ((ListView) trackers.findViewById(android.R.id.list)).getCount() > 0);
        tap((ListView) trackers.findViewById(android.R.id.list), "Meds AND Supplements");
        Ui.waitFor("meds", () -> trackers.findViewById(R.id.btn_add_medication) != null);
        System.out.println("MEDS: " + Ui.visibleText(trackers.getWindow().getDecorView()));
        trackers.findViewById(R.id.btn_add_medication).performClick();
        Ui.waitFor("med details", () -> trackers.findViewById(R.id.tracker_title) != null);
        trackers.findViewById(R.id.tracker_enabled).performClick();
        Ui.waitFor("x", () -> true);
        android.view.ViewGroup f = (android.view.ViewGroup) trackers.findViewById(R.id.tracker_parameters);
        ((android.widget.EditText) f.getChildAt(2).findViewById(android.R.id.text1)).setText("Aspirin");
        ((android.widget.EditText) f.getChildAt(3).findViewById(android.R.id.text1)).setText("100");
        pick((android.widget.Spinner) f.getChildAt(4).findViewById(R.id.spinner), "mg");
        pick((android.widget.Spinner) f.getChildAt(5).findViewById(R.id.spinner), "Tablet");
        f.getChildAt(6).findViewById(android.R.id.text1).performClick();
        Ui.waitFor("x", () -> true);
        dump(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "");
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("x", () -> true);
        System.out.println("MED: " + Ui.visibleText(trackers.getWindow().getDecorView()));
        trackers.findViewById(R.id.add_reminder).performClick();
        inst().callActivityOnPause(trackers);
        AddReminderActivity add = Ui.next(trackers);
        ((android.widget.EditText) add.findViewById(R.id.id_text_to_display)).setText("Take aspirin");
        add.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1004));
        inst().callActivityOnResume(trackers);
        Ui.waitFor("x", () -> true);
        trackers.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.save));
        Ui.waitFor("saved", () -> trackers.findViewById(R.id.btn_add_medication) != null);
        Ui.waitFor("x", () -> true);
        Thread.sleep(2000);
        Ui.waitFor("x", () -> true);
        System.out.println("AFTER SAVE: " + Ui.visibleText(trackers.getWindow().getDecorView()));
        String token = com.renmevex.renmevex.vibrentservice.util.AppPrefs.getInstance(app).getString("auth_token");
        System.out.println("SERVER: " + TestAccount.post("tracker/getTrackerDetails", new org.json.JSONObject(), token));
        System.out.println("MEDS: " + TestAccount.post("medication/getMedicationInfoForUser", new org.json.JSONObject(), token));
        System.out.println("HEALTH: " + com.renmevex.renmevex.vibrentservice.profile.HealthInfo.fromPreferences(app));
    }

    @Test
    public void configureTracker() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        TrackerActivity trackers = openTrackers(home);
        Ui.waitFor("categories", () -> ((ListView) trackers.findViewById(android.R.id.list)).getCount() > 0);
        tap((ListView) trackers.findViewById(android.R.id.list), "Vitals");
        Ui.waitFor("category", () -> trackers.findViewById(R.id.list_prescribed) != null);
        tap((ListView) trackers.findViewById(R.id.list_configure), "Weight");
        Ui.waitFor("details", () -> trackers.findViewById(R.id.tracker_title) != null);
        trackers.findViewById(R.id.tracker_enabled).performClick();
        View params = trackers.findViewById(R.id.tracker_parameters);
        java.util.List<View> wheels = new java.util.ArrayList<>();
        params.findViewsWithText(new java.util.ArrayList<>(), "x", 0);
        android.view.ViewGroup pg = (android.view.ViewGroup) params;
        ((android.widget.EditText) pg.getChildAt(0).findViewById(R.id.wheel_value_display)).setText("150");
        ((android.widget.EditText) pg.getChildAt(1).findViewById(R.id.wheel_value_display)).setText("180");
        android.view.ViewGroup days = (android.view.ViewGroup) ((android.view.ViewGroup) trackers.findViewById(R.id.rrule)).getChildAt(0);
        days.getChildAt(0).performClick();
        days.getChildAt(6).performClick();
        trackers.findViewById(R.id.add_reminder).performClick();
        inst().callActivityOnPause(trackers);
        AddReminderActivity add = Ui.next(trackers);
        ((android.widget.EditText) add.findViewById(R.id.id_text_to_display)).setText("Weigh in");
        add.findViewById(R.id.id_notification).performClick();
        add.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1004));
        System.out.println("ADD FINISHING: " + add.isFinishing());
        inst().callActivityOnResume(trackers);
        Ui.waitFor("x", () -> true);
        ListView rem = (ListView) trackers.findViewById(R.id.id_reminders);
        System.out.println("REMINDERS: " + rem.getCount() + " " + Ui.visibleText(rem));
        trackers.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.save));
        Ui.waitFor("saved", () -> trackers.findViewById(R.id.list_prescribed) != null);
        System.out.println("AFTER SAVE: " + Ui.visibleText(trackers.getWindow().getDecorView()));
        String token = com.renmevex.renmevex.vibrentservice.util.AppPrefs.getInstance(app).getString("auth_token");
        System.out.println("SERVER: " + TestAccount.post("tracker/getTrackerDetails", new org.json.JSONObject(), token));
        System.out.println("ALARMS: " + org.robolectric.Shadows.shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void browseTrackers() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        TrackerActivity trackers = openTrackers(home);
        Ui.waitFor("categories", () -> ((ListView) trackers.findViewById(android.R.id.list)).getCount() > 0);
        tap((ListView) trackers.findViewById(android.R.id.list), "Vitals");
        Ui.waitFor("category", () -> trackers.findViewById(R.id.list_prescribed) != null);
        System.out.println("CATEGORY: " + Ui.visibleText(trackers.getWindow().getDecorView()));
        tap((ListView) trackers.findViewById(R.id.list_configure), "Weight");
        Ui.waitFor("details", () -> trackers.findViewById(R.id.tracker_title) != null);
        System.out.println("DETAILS: " + Ui.visibleText(trackers.getWindow().getDecorView()));
        trackers.findViewById(R.id.tracker_enabled).performClick();
        Ui.waitFor("x", () -> true);
        System.out.println("ENABLED: " + Ui.visibleText(trackers.getWindow().getDecorView()));
        dump(trackers.findViewById(R.id.tracker_container), "");
        trackers.onBackPressed();
        Ui.waitFor("category", () -> trackers.findViewById(R.id.list_prescribed) != null);
        tap((ListView) trackers.findViewById(R.id.list_prescribed), "Blood Pressure");
        Ui.waitFor("details", () -> trackers.findViewById(R.id.tracker_title) != null);
        System.out.println("BP: " + Ui.visibleText(trackers.getWindow().getDecorView()));
        dump(trackers.findViewById(R.id.tracker_container), "");
    }
}
