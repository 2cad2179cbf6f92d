/*
 * One Robolectric test checks that the start screen ends on the login form. It waits for the login
 * button and then checks for the user name field and the version text.
 */
package com.renmevex.renmevex.tour;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.Ui;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TourActivityTest extends AppTest {

    @Test
    public void theStartScreenOpensOnTheLoginForm() throws Exception {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        // The login form shows up after a wait, so the button is polled before anything else is
        // read.
        Ui.waitFor("login form", () -> tour.findViewById(R.id.btn_login) != null);
        assertNotNull(tour.findViewById(R.id.et_username));
        String text = Ui.visibleText(tour.getWindow().getDecorView());
        assertTrue(text, text.contains(tour.getString(R.string.version)));
    }
}
