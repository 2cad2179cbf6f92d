package com.renmevex.renmevex.profile;

import android.app.Activity;
import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ScratchI12Test extends AppTest {
    @org.junit.Before public void fresh() { org.robolectric.util.ReflectionHelpers.setStaticField(com.renmevex.renmevex.vibrentservice.util.AppPrefs.class, "sInstance", null); }
    void show(String label) throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        android.widget.ListView list = (android.widget.ListView) home.findViewById(com.renmevex.renmevex.R.id.left_drawer);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(list.getAdapter().getItem(i)).append('|');
        System.out.println("DRAWER: " + rows);
        Activity a = Ui.drawer(home, label);
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) { Ui.waitFor("x", () -> true); Thread.sleep(100); }
        System.out.println("SCREEN " + label + ": " + a.getClass().getName() + "\n" + Ui.visibleText(a.getWindow().getDecorView()));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG: " + (d == null ? null : d.isShowing() + " " + Ui.visibleText(d.getWindow().getDecorView())));
    }
    @Test public void profile() throws Exception { show("My profile"); }
    @Test public void providers() throws Exception { show("My Providers"); }
    @Test public void programs() throws Exception { show("My Programs"); }
    @Test public void explore() throws Exception { show("Explore"); }
    @Test public void support() throws Exception { show("Support"); }
    @Test public void trends() throws Exception { show("Trends"); }
}
