/*
 * Checks the screen for recovering a forgotten user name or password, reached from the login
 * form's "forgot" button. Each case fills one field, presses its button and compares the message
 * of the dialog that answers. A message is only read once a new dialog has replaced the one seen
 * before the press and is not the busy dialog. The first test also reads the mail the test server
 * recorded. This shows the user name and a password-change link reached the account's address.
 */
package com.renmevex.renmevex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.tour.TourActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ForgotLoginInfoTest extends AppTest {

    @Test
    public void theUserNameAndAPasswordLinkAreSentByMail() throws Exception {
        // The account's address is built as its user name at mail.example. The same form is used
        // for both the user-name lookup and the password lookup.
        TestAccount account = TestAccount.create(null);
        ForgotLoginInfoActivity forgot = open();
        assertEquals(forgot.getString(R.string.retrive_username_success),
                ask(forgot, R.id.text_email, account.userName + "@mail.example", R.id.btn_retrieve_username));
        assertEquals("A link to change your password was sent to your email address.",
                ask(forgot, R.id.text_username, account.userName, R.id.btn_retrieve_password));
        // Both mails are read from one string, so each check below searches all recorded mail.
        String mail = server.sentMail().toString();
        assertTrue(mail, mail.contains("Your user name is " + account.userName));
        // The pattern needs the recipient and the changeOldPassword link with a hashToken inside
        // one JSON object. The [^}]* between them stops the match at the end of that object, so a
        // link in a different mail cannot satisfy it.
        assertTrue(mail, mail.matches(".*\"to\":\"" + account.userName + "@mail.example\"[^}]*/portal/changeOldPassword\\?hashToken=.*"));
    }

    @Test
    public void emptyOrUnknownDetailsGetTheirErrorMessages() throws Exception {
        ForgotLoginInfoActivity forgot = open();
        // Each case only checks the dialog text, so an empty address, an unknown address and an
        // unknown user name must each answer with their own string resource.
        assertEquals(forgot.getString(R.string.err_empty_email), ask(forgot, R.id.text_email, "", R.id.btn_retrieve_username));
        assertEquals(forgot.getString(R.string.retrive_username_error),
                ask(forgot, R.id.text_email, "nobody@mail.test", R.id.btn_retrieve_username));
        assertEquals(forgot.getString(R.string.retrive_password_error),
                ask(forgot, R.id.text_username, "nobody_here", R.id.btn_retrieve_password));
    }

    private static ForgotLoginInfoActivity open() throws Exception {
        // The activity is built fresh for each test, and the code waits for the forgot button
        // because the login form may show only after setup returns.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        Ui.waitFor("login form", () -> tour.findViewById(R.id.btn_forgot_info) != null);
        tour.findViewById(R.id.btn_forgot_info).performClick();
        return Ui.next(tour);
    }

    /** Types the value into the field, presses the button and returns the message of the dialog that answers. */
    private static String ask(ForgotLoginInfoActivity forgot, int field, String value, int button) throws Exception {
        // The latest dialog from before the press is kept so that an old answer is not mistaken
        // for the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) forgot.findViewById(field)).setText(value);
        forgot.findViewById(button).performClick();
        Ui.waitFor("the answer", () -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // A ProgressDialog is an AlertDialog, so the busy indicator would otherwise count as
            // the answer.
            return shown != before && !(shown instanceof ProgressDialog);
        });
        // String.valueOf turns a null message into the text "null", so a dialog without a message
        // fails the comparison instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
