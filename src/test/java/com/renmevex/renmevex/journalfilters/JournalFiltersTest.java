/*
 * Drives the journal filter screen against a test server. Each test seeds an account with readings
 * or meals through the API, signs in, and waits for the journal to show them. It then opens the
 * filter screen from the drawer, picks a filter and applies it. openFilters pauses home and
 * records it as the caller, and apply forwards the filter screen's result back to home and resumes
 * it, so the two are used as a pair around each choice. The journal is compared as the pipe-joined
 * row titles that journal builds.
 */
package com.renmevex.renmevex.journalfilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import androidx.test.platform.app.InstrumentationRegistry;

/** The journal filters: by form, meal time and calories, entries with messages and sensors; and clearing them. */
public class JournalFiltersTest extends AppTest {

    /**
     * Gives the server's timestamp text, e.g. 9:00 yesterday becomes "yyyy-MM-dd 09:00:00" with
     * that day's date; milliseconds are not part of the format.
     */
    static String at(Calendar time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time.getTime());
    }

    /** Yesterday at the hour. */
    static Calendar yesterday(int hour) {
        // Adding -1 to the day rolls the month and year back as needed, in the default time zone.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -1);
        time.set(Calendar.HOUR_OF_DAY, hour);
        // Seconds are not zeroed, so they keep the value they had when getInstance ran; the tests
        // compare whole hours, which differ by at least one.
        time.set(Calendar.MINUTE, 0);
        return time;
    }

    /**
     * Builds a body holding one reading; the category id is chosen from the type alone, with
     * WEIGHT taking one value and every other type the other.
     */
    static JSONObject reading(Calendar time, String type, double value, String unit) throws Exception {
        return new JSONObject().put("categoryId", "WEIGHT".equals(type) ? 2 : 3).put("measurementTimeStamp", at(time))
                .put("readings", new JSONArray().put(new JSONObject().put("readingType", type).put("unit", unit).put("readingValue", value)));
    }

    /**
     * One custom dish carries all of the meal's calories; the tests below expect, for example, the
     * 500-calorie meal to show as "Breakfast, 500 cal".
     */
    static void meal(TestAccount account, Calendar time, int type, double calories) throws Exception {
        account.api("food/createWholeMeal", new JSONObject().put("mealInfo", new JSONObject().put("mealTypeId", type).put("actualMealTime", at(time)))
                .put("addedCustomFoodItems", new JSONArray().put(new JSONObject().put("foodName", "Dish").put("energy", calories))));
    }

    /** The titles of the journal's rows, newest first, as the rows show them. */
    static String journal(HomeActivity home) {
        // Each child view is built fresh, with no recycled view, so rows that are off screen are
        // read too; group headers are left out.
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.journal);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Passing null as the convertView makes the adapter inflate a new row each time.
                View row = adapter.getChildView(g, c, false, null, list);
                text.append(((TextView) row.findViewById(R.id.title)).getText()).append('|');
            }
        }
        // Two entries give "Blood Glucose|Weight|"; split("\\|") then yields one piece per row
        // because the trailing empty piece is dropped, but an empty journal gives "" whose split
        // length is 1, not 0.
        return text.toString();
    }

    static Form first(HomeActivity home) {
        // This is the first child of the first group, so the newest entry; it throws if the
        // journal is empty, and the cast expects children to be Form objects.
        return (Form) ((ExpandableListView) home.findViewById(R.id.journal)).getExpandableListAdapter().getChild(0, 0);
    }

    static Instrumentation inst() {
        return InstrumentationRegistry.getInstrumentation();
    }

    /** Opens the filter screen from the drawer, the home screen going to the background. */
    static MenuLogListFilters openFilters(HomeActivity home) throws Exception {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // The loop does not stop at a match, so every item labelled Filters is clicked.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Filters".equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        // Pausing home by hand matches what happens when a new screen covers it; apply resumes it
        // afterwards.
        inst().callActivityOnPause(home);
        MenuLogListFilters filters = Ui.next(home);
        // Records home as the calling activity, as a start-for-result would.
        shadowOf(filters).setCallingActivity(home.getComponentName());
        // tap reads rows from the list's adapter, so the sensor list is waited on until it has
        // one.
        Ui.waitFor("the sensors", () -> ((ListView) filters.findViewById(R.id.sensor_list)).getAdapter() != null);
        return filters;
    }

    /** Taps the row of the list (a form, meal type or sensor) showing the text. */
    static void tap(ViewGroup list, String text) {
        // For an expandable list, getAdapter gives the flattened list of groups plus expanded
        // children, so a child row can be found only after its group is expanded.
        ListAdapter rows = list instanceof ExpandableListView ? ((ExpandableListView) list).getAdapter() : ((ListView) list).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            // Group headers and child items label their text with different ids; the header id is
            // tried first.
            TextView label = (TextView) row.findViewById(row.findViewById(R.id.lblListHeader) != null ? R.id.lblListHeader : R.id.lblListItem);
            // contentEquals compares the characters whatever CharSequence type the label holds.
            if (text.contentEquals(label.getText())) {
                // Clicking the freshly built row fires that row's own click listener, not the
                // list's item click.
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Apply, and the home screen comes back with the result. */
    static void apply(HomeActivity home, MenuLogListFilters filters) throws Exception {
        filters.findViewById(R.id.btn_apply).performClick();
        // Delivers the filter screen's result code and intent to home as onActivityResult would
        // receive them.
        shadowOf(home).receiveResult(filters.getIntent(), shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        inst().callActivityOnResume(home);
        Ui.waitFor("the home screen", () -> true);
    }

    @Test
    public void filterTheJournalByAFormThenClearItFromTheHeader() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        account.api("phi/insertReadings", reading(yesterday(9), "WEIGHT", 170, "lbs"));
        account.api("phi/insertReadings", reading(yesterday(10), "GLUCOSE", 100, "mg/dL"));
        HomeActivity home = account.signIn();
        // Newest first: the 10:00 glucose reading comes before the 9:00 weight.
        Ui.waitFor("the journal", () -> journal(home).equals("Blood Glucose|Weight|"));

        MenuLogListFilters filters = openFilters(home);
        // Weight is a top-level row of the forms list, so no group has to be expanded.
        tap((ViewGroup) filters.findViewById(R.id.filter_menu_list), "Weight");
        apply(home, filters);
        assertEquals("Weight|", journal(home));
        // The filter bar is waited for rather than asserted at once.
        Ui.waitFor("the filter bar", () -> home.findViewById(R.id.filter_layout).getVisibility() == View.VISIBLE);
        assertEquals("FILTER ON : Weight", ((TextView) home.findViewById(R.id.txt_filter_name)).getText().toString());

        // The cancel icon on the home screen clears the filter without opening the filter screen.
        home.findViewById(R.id.img_cancel_filter).performClick();
        assertEquals("Blood Glucose|Weight|", journal(home));
        assertEquals(View.GONE, home.findViewById(R.id.filter_layout).getVisibility());
    }

    @Test
    public void mealsFilteredByTheirTimeOfDayAndByCalories() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        meal(account, yesterday(8), 1, 500);
        meal(account, yesterday(13), 2, 200);
        meal(account, yesterday(20), 4, 800);
        account.api("phi/insertReadings", reading(yesterday(9), "WEIGHT", 170, "lbs"));
        HomeActivity home = account.signIn();
        // Three meals and one weight make four rows.
        Ui.waitFor("the journal", () -> journal(home).split("\\|").length == 4);

        // breakfast: meals eaten before 11:30
        MenuLogListFilters filters = openFilters(home);
        ExpandableListView forms = (ExpandableListView) filters.findViewById(R.id.filter_menu_list);
        // Breakfast and Calories are children of the Meal group and reach the adapter tap reads
        // only once Meal is expanded.
        forms.expandGroup(indexOf(forms, "Meal"));
        tap(forms, "Breakfast");
        apply(home, filters);
        assertEquals("Breakfast, 500 cal|", journal(home));

        // more than 300 calories
        filters = openFilters(home);
        forms = (ExpandableListView) filters.findViewById(R.id.filter_menu_list);
        forms.expandGroup(indexOf(forms, "Meal"));
        forms.setSelectedChild(indexOf(forms, "Meal"), 4, true); // scrolled down to it
        tap(forms, "Calories");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first child is a grid whose first cell is the comparison spinner and whose
        // second is the amount field.
        GridLayout grid = (GridLayout) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        ((Spinner) grid.getChildAt(0)).setSelection(0);
        ((EditText) grid.getChildAt(1)).setText("300");
        Ui.waitFor("the choice", () -> true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // forms is reassigned above, so it is copied to an effectively final local that the lambda
        // can capture.
        ExpandableListView chosen = forms;
        Ui.waitFor("the calories row", () -> Ui.visibleText(chosen).contains("Calories more than 300"));
        apply(home, filters);
        // Breakfast at 500 and dinner at 800 pass the 300 threshold; lunch at 200 does not, and
        // the weight reading is not kept.
        assertEquals("Dinner, 800 cal|Breakfast, 500 cal|", journal(home));
    }

    static int indexOf(ExpandableListView list, String group) {
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // The adapter's groups are compared with equals against the name, so this finds a
            // group only if the adapter's group objects are strings.
            if (group.equals(list.getExpandableListAdapter().getGroup(i))) {
                return i;
            }
        }
        throw new AssertionError("no group " + group);
    }

    @Test
    public void entriesWithMessagesAndEntriesOfASensor() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        // Only this reading carries a message, addressed to receiver 201.
        account.api("phi/insertReadings", reading(yesterday(8), "WEIGHT", 170, "lbs")
                .put("messageInfo", new JSONArray().put(new JSONObject().put("content", "Is this good?").put("receiverIdList", new JSONArray().put(201)))));
        // This reading carries device details, and the sensor filter below finds it under its
        // maker's name.
        account.api("phi/insertReadings", reading(yesterday(9), "WEIGHT", 171, "lbs").put("mode", 1)
                .put("manufacturer", "Scalewise").put("model", "S1").put("serialNumber", "42"));
        account.api("phi/insertReadings", reading(yesterday(10), "GLUCOSE", 100, "mg/dL"));
        HomeActivity home = account.signIn();
        Ui.waitFor("the journal", () -> journal(home).split("\\|").length == 3);

        MenuLogListFilters filters = openFilters(home);
        // The messages filter is a header on the filter screen, switched on by clicking it.
        filters.findViewById(R.id.log_entries_with_msg_header).performClick();
        apply(home, filters);
        assertEquals("Weight|", journal(home));
        // A thread id above zero shows the remaining entry is the one with the message.
        assertTrue(first(home).getMessageThreadId() > 0);

        // a maker the app has no icon for
        filters = openFilters(home);
        tap((ViewGroup) filters.findViewById(R.id.sensor_list), "Scalewise");
        apply(home, filters);
        assertEquals("Weight|", journal(home));
        assertEquals("Scalewise", first(home).getManufacturer());

        // "clear all", then back up: every entry again
        filters = openFilters(home);
        // Clear all is followed by the up button rather than apply, so the result is forwarded to
        // home by hand and home is not resumed.
        filters.onOptionsItemSelected(new RoboMenuItem(R.id.clearall));
        filters.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(home).receiveResult(filters.getIntent(), shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        // Three rows: the trailing empty piece of the split is dropped.
        assertEquals(3, journal(home).split("\\|").length);
    }
}
