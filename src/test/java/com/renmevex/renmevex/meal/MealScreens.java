package com.renmevex.renmevex.meal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.home.HomeActivity;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The steps the meal tests share: opening a new Meal entry and going back with a screen's result. */
final class MealScreens {
    private MealScreens() {
    }

    /** Taps "add a log entry" on the home screen, then "Meal" in the list it shows. */
    static FormActivity openMealForm(HomeActivity home) throws Exception {
        home.findViewById(R.id.add_log).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.log_entry_option_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("Meal".contentEquals(((TextView) row.findViewById(R.id.log_entry_title)).getText())) {
                row.performClick();
                return Ui.next(home);
            }
        }
        throw new AssertionError("no Meal entry to add");
    }

    /** The finished screen's result goes back to the screen that started it, as Android does. */
    static void back(Activity finished, Activity caller) throws Exception {
        assertTrue(finished.getClass().getSimpleName() + " is still open", finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Ui.waitFor("the result", () -> true);
    }

    /** Picks the spinner entry with this text, as a tap on it would. */
    static void select(Spinner spinner, String text) throws Exception {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("no " + text + " to pick");
    }

    /** The row's shown name (list rows show it in R.id.name). */
    static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }
}
