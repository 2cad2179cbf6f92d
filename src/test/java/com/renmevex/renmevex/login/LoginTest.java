/*
 * Covers logging in from the start screen, which is a TourActivity. The tests cover a good login
 * that lands on the home screen with the user's id stored, and a wrong password that keeps the
 * login screen with an error dialog and no token. They also check that "keep me logged in" skips
 * the form on the next start, and that an account with no program is sent into registration at the
 * program-code page. The shared logIn helper only fills the form and presses the button. Each
 * caller then waits for its own result, such as an error dialog or the start screen finishing.
 */
package com.renmevex.renmevex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.leftmenuitems.fragments.WebViewFragment;
import com.renmevex.renmevex.registration.RegistrationActivity;
import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

    @Test
    public void logInOpensTheHomeScreenWithTheUsersSession() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        // The stored profile keeps the user id as a string, so the numeric id is compared after
        // String.valueOf.
        assertEquals(String.valueOf(account.userId), Profile.fromPreferences(home).getUserId());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorText() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        TourActivity tour = logIn(account.userName, "Wrong123", false);
        // The busy dialog is shown first. Waiting until the latest dialog is no longer a
        // ProgressDialog lets the server's answer appear before its message is read.
        Ui.waitFor("the error", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Invalid user name or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(tour.isFinishing());
        // A failed login must leave the stored auth token as the empty string.
        assertEquals("", AppPrefs.getInstance(tour).getString("auth_token"));
    }

    @Test
    public void keepMeLoggedInStartsTheNextTimeStraightAtTheHomeScreen() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        TourActivity tour = logIn(account.userName, TestAccount.PASSWORD, true);
        Ui.waitFor("the home screen", tour::isFinishing);
        assertTrue(Ui.next(tour) instanceof HomeActivity);

        // A second start screen, built after the kept login, finishes at once and opens the home
        // screen without the form being touched.
        TourActivity again = Robolectric.buildActivity(TourActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertTrue(Ui.next(again) instanceof HomeActivity);
    }

    @Test
    public void anAccountWithoutAProgramGoesOnWithRegistrationAtTheProgramCode() throws Exception {
        // An account created with a null program code has no program, so a successful login goes
        // on to registration instead of home.
        TestAccount account = TestAccount.create(null);
        TourActivity tour = logIn(account.userName, TestAccount.PASSWORD, false);
        Ui.waitFor("registration", tour::isFinishing);
        RegistrationActivity reg = Ui.next(tour);
        // The default of 1 in getIntExtra means a missing "page" extra would fail here. The test
        // requires page 2 to be passed explicitly.
        assertEquals(2, reg.getIntent().getIntExtra("page", 1));
        // The view tagged 0 stays hidden and the program-code field tagged 6 is shown, so
        // registration starts at the code instead of the first step.
        assertFalse(reg.findViewById(R.id.container).findViewWithTag(0).isShown());
        EditText code = (EditText) reg.findViewById(R.id.container).findViewWithTag(6);
        assertTrue(code.isShown());
        code.setText("HEARTWELL");
        reg.onOptionsItemSelected(new RoboMenuItem(R.id.next));
        // A valid code moves registration on to the program's intro, which is shown as a
        // WebViewFragment in the container.
        Ui.waitFor("the program's intro page", () -> reg.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
    }

    /** The login screen filled in and "Log in" pressed. */
    static TourActivity logIn(String user, String password, boolean keep) throws Exception {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        // The login button may appear only after setup, so the fields are filled only once it
        // exists.
        Ui.waitFor("login form", () -> tour.findViewById(R.id.btn_login) != null);
        ((EditText) tour.findViewById(R.id.et_username)).setText(user);
        ((EditText) tour.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) tour.findViewById(R.id.chk_keep)).setChecked(keep);
        tour.findViewById(R.id.btn_login).performClick();
        // The screen is returned without waiting for the server, so each test decides what outcome
        // to wait for.
        return tour;
    }
}
