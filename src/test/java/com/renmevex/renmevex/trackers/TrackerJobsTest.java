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
    }
}
