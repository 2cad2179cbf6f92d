package com.renmevex.renmevex.forms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The steps the log entry tests share: opening a form from the home screen and filling its fields. */
final class FormScreens {
    private FormScreens() {
    }

    /** Taps "add a log entry" on the home screen, then the form with this title, and waits until it shows. */
    static FormActivity open(HomeActivity home, String title) throws Exception {
        home.findViewById(R.id.add_log).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.log_entry_option_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.contentEquals(((TextView) row.findViewById(R.id.log_entry_title)).getText())) {
                row.performClick();
                FormActivity form = Ui.next(home);
                // home started it for a result (HomeActivity.ADD_FORM), which Android tells the form
                shadowOf(form).setCallingActivity(home.getComponentName());
                Ui.waitFor(title + " fields", () -> form.findViewById(R.id.container_required_fields) != null);
                return form;
            }
        }
        throw new AssertionError("no " + title + " entry to add");
    }

    /** The field's own input view (its text box), as the form shows it. */
    static EditText input(Field field) {
        return (EditText) field.getView().findViewById(android.R.id.text1);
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

    /** Saves through the action bar's Save item. */
    static void save(FormActivity form) throws Exception {
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Ui.waitFor("the save", () -> true);
    }
}
