package com.renmevex.renmevex.meal;

import android.app.Dialog;
import android.widget.ListView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MealProbeTest extends AppTest {
    @Test
    public void probe() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        home.findViewById(R.id.add_log).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.log_entry_option_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("ROW " + i + ": " + Ui.visibleText(row) + " / " + ((android.widget.TextView) row.findViewById(R.id.log_entry_title)).getText());
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (((android.widget.TextView) row.findViewById(R.id.log_entry_title)).getText().toString().contains("Meal")) { row.performClick(); break; }
        }
        FormActivity form = Ui.next(home);
        Ui.waitFor("x", () -> true);
        System.out.println("FORM:\n" + Ui.visibleText(form.getWindow().getDecorView()));
    }
}
