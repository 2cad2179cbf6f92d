/*
 * Drives the tracker screens through their real views from a freshly signed-in account, then
 * checks both what is shown and what reached the server, read back with the signed-in user's
 * token. openFromDrawer and openTracker reach a screen by tapping rows in order, and they wait for
 * each list before tapping it. editReminder pauses the tracker screen around AddReminderActivity
 * and resumes it after Done, so the tracker screen gets the lifecycle calls it would get on a
 * device. dialogMessage reads the newest alert and dismisses it, so each save attempt is checked
 * against its own dialog. Each test creates its own account, so no server state carries over.
 */
package com.renmevex.renmevex.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.leftmenuitems.fragments.WebViewFragment;
import com.renmevex.renmevex.trackers.fragments.TrackerDetailsFragment;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tracker screens: browsing, configuring a tracker, medication trackers and the save rules. */
public class TrackerScreensTest extends AppTest {

    /** Taps the drawer row with the given text on the home screen and opens what it starts. */
    static <T extends android.app.Activity> T openFromDrawer(HomeActivity home, String item) throws Exception {
        tap((ListView) home.findViewById(R.id.left_drawer), item);
        return Ui.next(home);
    }

    /**
     * Finds the first row whose String.valueOf text matches, ignoring case, so "Meds AND
     * Supplements" matches a row titled "Meds and Supplements"; if nothing matches, the assertion
     * lists the visible text to show what was there instead.
     */
    static void tap(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
                // The view argument is null and the id is the position, not the adapter's
                // getItemId, so this only works with click listeners that use the position alone.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + Ui.visibleText(list));
    }

    /** Trackers screen, a category, then one tracker of the given section list. */
    static TrackerActivity openTracker(HomeActivity home, String category, int section, String tracker) throws Exception {
        TrackerActivity trackers = openFromDrawer(home, "Trackers");
        Ui.waitFor("categories", () -> ((ListView) trackers.findViewById(android.R.id.list)).getCount() > 0);
        tap((ListView) trackers.findViewById(android.R.id.list), category);
        Ui.waitFor("the category", () -> trackers.findViewById(section) != null);
        tap((ListView) trackers.findViewById(section), tracker);
        Ui.waitFor("the tracker", () -> trackers.findViewById(R.id.tracker_title) != null);
        return trackers;
    }

    /**
     * The auth_token the app stored at sign-in, so server calls made here act as the same user the
     * UI is signed in as.
     */
    static String token(Context app) {
        return AppPrefs.getInstance(app).getString("auth_token");
    }

    /**
     * Returns the whole first entry whose trackerDetails.trackerTypeId matches, not just
     * trackerDetails, or null when no tracker of that type exists; callers use the null to prove a
     * refused save sent nothing.
     */
    static JSONObject serverTracker(Context app, int typeId) throws Exception {
        JSONArray all = TestAccount.post("tracker/getTrackerDetails", new JSONObject(), token(app)).getJSONArray("trackers");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getJSONObject("trackerDetails").getInt("trackerTypeId") == typeId) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** Adds a reminder through AddReminderActivity while the tracker screen waits underneath, as Android pauses it. */
    static void addReminder(TrackerActivity trackers, String text) throws Exception {
        // The reminder screen is opened with its notification box ticked.
        trackers.findViewById(R.id.add_reminder).performClick();
        editReminder(trackers, text, R.id.id_notification);
    }

    /** Fills the reminder screen the tracker screen started: the box to tick (0 for none), the text, then Done. */
    static void editReminder(TrackerActivity trackers, String text, int box) throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing before Ui.next and resuming after Done gives the tracker screen the pause and
        // resume it gets on a device while the reminder screen is on top.
        instrumentation.callActivityOnPause(trackers);
        AddReminderActivity add = Ui.next(trackers);
        // A box of 0 ticks nothing, so an edit changes only the text.
        if (box != 0) {
            add.findViewById(box).performClick();
        }
        ((EditText) add.findViewById(R.id.id_text_to_display)).setText(text);
        add.onOptionsItemSelected(new RoboMenuItem(1004));
        // A finishing screen shows that Done was accepted and not refused by a check.
        assertTrue(add.isFinishing());
        instrumentation.callActivityOnResume(trackers);
        Ui.waitFor("the reminder", () -> true);
    }

    /**
     * A dialog that is no longer showing yields "", so an assertion cannot pass on an old message;
     * the dialog is always dismissed so the next save's dialog is the latest one. If no dialog was
     * ever shown, Robolectric returns null and this throws.
     */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
        dialog.dismiss();
        return message;
    }

    @Test
    public void browsesTrackersByCategoryAndOpensAPrescribedOne() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        // Blood Pressure comes from the prescribed list; its goal values 130 and 85 and its 8:00
        // AM reminder must show without any editing.
        TrackerActivity trackers = openTracker(home, "Vitals", R.id.list_prescribed, "Blood Pressure");
        String shown = Ui.visibleText(trackers.findViewById(R.id.container));
        assertTrue(shown, shown.contains("130") && shown.contains("85"));
        assertTrue(shown, shown.contains("8:00 AM\nTime to measure your blood pressure"));
        // Back leaves the tracker for its category page: one prescribed tracker, and Weight first
        // among those left to configure.
        trackers.onBackPressed();
        Ui.waitFor("the category", () -> trackers.findViewById(R.id.list_configure) != null);
        assertEquals(1, ((ListView) trackers.findViewById(R.id.list_prescribed)).getCount());
        assertEquals("Weight", ((ListView) trackers.findViewById(R.id.list_configure)).getAdapter().getItem(0).toString());
    }

    @Test
    public void configuresATrackerWithGoalsDaysAndReminders() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        TrackerActivity trackers = openTracker(home, "Vitals", R.id.list_configure, "Weight");
        // The tracker is switched on first, before any of its fields are edited.
        trackers.findViewById(R.id.tracker_enabled).performClick();
        // the tutorial link opens in the tracker screen
        TextView tutorial = (TextView) trackers.findViewById(R.id.tracker_tutorial);
        ((Spanned) tutorial.getText()).getSpans(0, tutorial.length(), ClickableSpan.class)[0].onClick(tutorial);
        Ui.waitFor("the tutorial", () -> trackers.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
        trackers.onBackPressed();
        Ui.waitFor("the tracker", () -> trackers.findViewById(R.id.tracker_title) != null);

        // Goal row 0 is the lower limit and row 1 the upper, as the saved lowerLimitImperial 150
        // and upperLimitImperial 180 confirm.
        ViewGroup goals = (ViewGroup) trackers.findViewById(R.id.tracker_parameters);
        ((EditText) goals.getChildAt(0).findViewById(R.id.wheel_value_display)).setText("150");
        ((EditText) goals.getChildAt(1).findViewById(R.id.wheel_value_display)).setText("180");
        ViewGroup days = (ViewGroup) ((ViewGroup) trackers.findViewById(R.id.rrule)).getChildAt(0);
        // All seven days start ticked here, so toggling child 0 and child 6 clears Sunday and
        // Saturday and the saved rule reads BYDAY=MO,TU,WE,TH,FR.
        days.getChildAt(0).performClick();
        days.getChildAt(6).performClick();
        addReminder(trackers, "Weigh in");
        ListView reminders = (ListView) trackers.findViewById(R.id.id_reminders);
        // A new reminder gets the default time of 8:00 AM.
        assertEquals("8:00 AM\nWeigh in\n", Ui.visibleText(reminders));
        // a tap on the unsaved reminder edits it: a notification's new text is kept, and so is the checklist's
        reminders.getChildAt(0).performClick();
        editReminder(trackers, "Weigh in daily", 0);
        assertEquals("8:00 AM\nWeigh in daily\n", Ui.visibleText(reminders));
        reminders.getChildAt(0).performClick();
        editReminder(trackers, "Weigh in before breakfast", R.id.id_show_on_checklist);
        assertEquals("8:00 AM\nWeigh in before breakfast\n", Ui.visibleText(reminders));

        // A successful save leaves the form for the category page, and Weight now heads the
        // self-assigned list.
        trackers.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Ui.waitFor("the saved tracker", () -> trackers.findViewById(R.id.list_self_assigned) != null);
        assertEquals("Weight", ((ListView) trackers.findViewById(R.id.list_self_assigned)).getAdapter().getItem(0).toString());
        // Type 2 is the Weight tracker, the same id the local lookup below uses.
        JSONObject saved = serverTracker(app, 2).getJSONObject("trackerDetails");
        assertEquals("RRULE:FREQ=DAILY;BYDAY=MO,TU,WE,TH,FR", saved.getJSONArray("schedule").getJSONObject(0).getJSONObject("pattern").getString("rrule"));
        JSONObject goal = saved.getJSONObject("goal").getJSONArray("trackerGoals").getJSONObject(0);
        assertEquals(150, goal.getInt("lowerLimitImperial"));
        assertEquals(180, goal.getInt("upperLimitImperial"));
        JSONObject reminder = saved.getJSONArray("schedule").getJSONObject(0).getJSONArray("reminder").getJSONObject(0);
        assertEquals("Weigh in before breakfast", reminder.getString("reminderMessage"));
        // 8 h × 3,600,000 ms = 28,800,000, the 8:00 AM shown, stored as milliseconds after
        // midnight.
        assertEquals(28800000L, reminder.getLong("scheduletime"));

        // stored locally and its reminder scheduled
        Ui.waitFor("the synced tracker", () -> {
            Tracker t = TrackerManager.getInstance(app).findTrackerByTypeId(2);
            // Sync is asynchronous, so the wait lasts until the local tracker has a server id
            // above 0 and a reminder stored against it.
            return t != null && t.getId() > 0 && !ReminderManager.getInstance(app).getRemindersForTracker(t.getId()).isEmpty();
        });
        Tracker weight = TrackerManager.getInstance(app).findTrackerByTypeId(2);
        Reminder local = ReminderManager.getInstance(app).getRemindersForTracker(weight.getId()).get(0);
        assertEquals("Weigh in before breakfast", local.getText());
        boolean scheduled = false;
        // Any scheduled alarm counts if its pending intent's data URI ends with "id=" plus the
        // local reminder's id.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            scheduled |= String.valueOf(shadowOf(alarm.operation).getSavedIntent().getData()).endsWith("id=" + local.getId());
        }
        assertTrue("the reminder has an alarm", scheduled);
    }

    @Test
    public void saveRefusesMissingGoalsMinAboveMaxAndNoDays() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        // Sodium Limit is saved with no goals filled in, so the goal check fails first; the screen
        // text is the assertion message, to help when it fails.
        TrackerActivity trackers = openTracker(home, "Nutrition", R.id.list_configure, "Sodium Limit");
        trackers.findViewById(R.id.tracker_enabled).performClick();
        trackers.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertEquals(Ui.visibleText(trackers.findViewById(R.id.container)), "Please provide at least one Goal", dialogMessage());
        trackers.finish();

        // trackers is reassigned here, so no lambda in this test may capture it; Java allows only
        // effectively final locals in lambdas.
        trackers = openTracker(home, "Vitals", R.id.list_prescribed, "Blood Pressure");
        ViewGroup goals = (ViewGroup) trackers.findViewById(R.id.tracker_parameters);
        EditText minSystolic = (EditText) goals.getChildAt(0).findViewById(android.R.id.text1);
        // 140 puts the minimum systolic above its maximum, which is what triggers the
        // min_greater_than_max dialog.
        minSystolic.setText("140");
        trackers.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertTrue(dialogMessage().contains(trackers.getString(R.string.min_greater_than_max)));

        // A valid minimum again, so the next save gets past the goal check to the day check.
        minSystolic.setText("100");
        ViewGroup days = (ViewGroup) ((ViewGroup) trackers.findViewById(R.id.rrule)).getChildAt(0);
        // Toggling all seven days clears every one, leaving no day in the rule, and that is
        // refused with error_rrule.
        for (int i = 0; i < 7; i++) {
            days.getChildAt(i).performClick();
        }
        trackers.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertEquals(trackers.getString(R.string.error_rrule), dialogMessage());

        Ui.waitFor("nothing sent", () -> true);
        // The details fragment is still showing, because each refused save left the form in place.
        assertTrue(trackers.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TrackerDetailsFragment);
        assertNull(serverTracker(app, 4));
        // Neither 140 nor 100 reached the server: the type 1 tracker's first goal still has a
        // lower limit of 90.
        JSONArray kept = serverTracker(app, 1).getJSONObject("trackerDetails").getJSONObject("goal").getJSONArray("trackerGoals");
        assertEquals(90, kept.getJSONObject(0).getInt("lowerLimitImperial"));
    }

    @Test
    public void addsAMedicationTracker() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        TrackerActivity trackers = openFromDrawer(home, "Trackers");
        Ui.waitFor("categories", () -> ((ListView) trackers.findViewById(android.R.id.list)).getCount() > 0);
        // Meds AND Supplements shows an add-medication button instead of a section list, so it is
        // opened by hand and not with openTracker.
        tap((ListView) trackers.findViewById(android.R.id.list), "Meds AND Supplements");
        Ui.waitFor("the medication list", () -> trackers.findViewById(R.id.btn_add_medication) != null);
        trackers.findViewById(R.id.btn_add_medication).performClick();
        Ui.waitFor("the medication", () -> trackers.findViewById(R.id.tracker_title) != null);
        // the tracker form has every field, its note among them
        assertNotNull(Form.findFormById(app, FormType.MEDICATION_TRACKER, FormCategory.getCategoryFromName("TRACKER_FORM"), true).getMeta().get("TextNoteItem"));
        trackers.findViewById(R.id.tracker_enabled).performClick();
        ViewGroup form = (ViewGroup) trackers.findViewById(R.id.tracker_parameters);
        ((EditText) form.getChildAt(2).findViewById(android.R.id.text1)).setText("Aspirin");
        ((EditText) form.getChildAt(3).findViewById(android.R.id.text1)).setText("100");
        pick((Spinner) form.getChildAt(4).findViewById(R.id.spinner), "mg");
        pick((Spinner) form.getChildAt(5).findViewById(R.id.spinner), "Tablet");
        form.getChildAt(6).findViewById(android.R.id.text1).performClick();
        Ui.waitFor("the dose picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        addReminder(trackers, "Take aspirin");

        trackers.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Ui.waitFor("the medication list", () -> trackers.findViewById(R.id.btn_add_medication) != null);
        // The medication is stored separately from the tracker; the first entry of MedInfoList is
        // the one just added.
        JSONObject med = TestAccount.post("medication/getMedicationInfoForUser", new JSONObject(), token(app)).getJSONArray("MedInfoList").getJSONObject(0);
        assertEquals("Aspirin", med.getString("medName"));
        JSONObject saved = serverTracker(app, 63);
        assertNotNull(saved);
        JSONObject goal = saved.getJSONObject("trackerDetails").getJSONObject("goal").getJSONArray("trackerGoals").getJSONObject(0);
        // The tracker goal points to that medication through medInfoOutDTO.medInfoId.
        assertEquals(med.getLong("medInfoId"), goal.getJSONObject("medInfoOutDTO").getLong("medInfoId"));
        assertEquals("Take aspirin", saved.getJSONObject("trackerDetails").getJSONArray("schedule").getJSONObject(0)
                .getJSONArray("reminder").getJSONObject(0).getString("reminderMessage"));
        // The strength typed as "100" is listed as "100.0 mg".
        Ui.waitFor("the listed medication", () -> Ui.visibleText(trackers.findViewById(R.id.list_medication)).contains("Aspirin, 100.0 mg"));
    }

    /**
     * Unlike tap, the option text must match exactly, case included; setSelection picks it by
     * position, and a missing option fails the test.
     */
    static void pick(Spinner spinner, String option) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (option.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }
}
