/*
 * Covers the My Programs screen. Its page lists the account's program as active. The subscribe
 * button finishes the screen and starts registration at a set page. After the server drops
 * sessions, the page's session-expire link finishes the screen with a result that home turns into
 * a logout alert. Confirming it goes back to the tour with the stored token emptied.
 */
package com.renmevex.renmevex.leftmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.registration.RegistrationActivity;
import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProgramActivityTest extends AppTest {

    @Test
    public void myProgramsListsTheProgramsOpensSubscribingAndLogsOutWhenTheSessionExpired() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        ProgramActivity programs = Ui.drawer(home, "My Programs");
        String page = WebPages.shown((WebView) programs.findViewById(R.id.webview));
        assertTrue(page, page.contains("Heart Well") && page.contains("(active)"));

        programs.findViewById(R.id.btn_subscribe_to_new_program).performClick();
        assertTrue(programs.isFinishing());
        Intent subscribe = shadowOf(programs).peekNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), subscribe.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(2, subscribe.getIntExtra("page", 0));
        Ui.next(programs);

        ProgramActivity again = Ui.drawer(home, "My Programs");
        // Sessions are dropped after the page is shown, so only the link followed next meets the
        // expired session.
        server.expireSessions();
        WebView web = (WebView) again.findViewById(R.id.webview);
        WebPages.follow(web, WebPages.link(WebPages.shown(web), "sessionExpire"));
        assertTrue(again.isFinishing());
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        // Home started the screen for a result, so that request and the screen's result are
        // forwarded to home by hand.
        shadowOf(home).receiveResult(asked, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        Ui.waitFor("the logout alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Ui.waitFor("the start screen", () -> TourActivity.class.getName().equals(nextScreen(home)));
        assertEquals("", AppPrefs.getInstance(app).getString("auth_token"));
    }

    /**
     * Peeks without consuming the intent, so waitFor can check repeatedly; gives null when nothing
     * was started or the intent names no component.
     */
    private static String nextScreen(Activity from) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }
}
