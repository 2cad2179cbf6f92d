/*
 * Checks that a package-replaced broadcast logs the user out and removes their data. Signing in
 * leaves readingsMaster.txt in external storage. After the broadcast, the home screen finishes and
 * the tour's login form appears. The stored user id and auth token are then empty, and the file is
 * gone.
 */
package com.renmevex.renmevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import org.junit.Test;

import java.io.File;

public class UpgradeBroadCastReceiverTest extends AppTest {

    @Test
    public void anUpgradeWipesTheUsersDataAndLogsOut() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        File masters = new File(app.getExternalFilesDir(null), "readingsMaster.txt");
        assertTrue(masters.exists());

        // Sent through the application context, so any receiver the app registered for this action
        // receives it.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Ui.waitFor("the login screen", home::isFinishing);

        TourActivity tour = Ui.next(home);
        Ui.waitFor("login form", () -> tour.findViewById(R.id.btn_login) != null);
        assertEquals("", Profile.fromPreferences(tour).getUserId());
        assertEquals("", AppPrefs.getInstance(tour).getString("auth_token"));
        assertFalse(masters.exists());
    }
}
