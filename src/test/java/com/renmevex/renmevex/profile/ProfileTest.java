/*
 * Tests the profile screen opened from the drawer, against the test server. openProfile creates an
 * account, answers its health profile through the API, and waits for the program's fields to show.
 * The first test edits the name, contact fields and a switch, picks a gallery picture and changes
 * the password. It then saves and reads everything back with a token from the new password. The
 * second test enters badly formatted values and checks that save shows their messages, keeps the
 * screen open and leaves the stored name unchanged.
 */
package com.renmevex.renmevex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ProfileTest extends AppTest {
    /**
     * Set by openProfile; token and the api reads use its user name and id.
     */
    private TestAccount account;

    /** An account whose program profile was answered at sign-up, on the profile screen from the drawer. */
    private ProfileActivity openProfile() throws Exception {
        account = TestAccount.create("HEARTWELL");
        // Answers the program's health profile on the server first, so the screen shows the
        // program fields the test then waits for.
        account.api("form/insertHealthProfile", new JSONObject().put("programCode", "HEARTWELL").put("Height", 172)
                .put("Weight", 170).put("Gender", "M").put("ActivityLevel", 1));
        ProfileActivity profile = Ui.drawer(account.signIn(), "My profile");
        // The program fields load after the screen opens; the Family history row is one of them
        // and is used below.
        Ui.waitFor("the program's profile fields", () -> Ui.visibleText(profile.findViewById(R.id.container)).contains("Family history"));
        return profile;
    }

    private String token(String password) throws Exception {
        // A fresh login returns a new auth token, so after the password change a token here shows
        // that the new password works.
        return TestAccount.post("login", new JSONObject().put("userName", account.userName).put("password", password), null)
                .getJSONObject("userAccountDetails").getString("authToken");
    }

    /**
     * Searches depth-first for a view of the given type whose text or hint equals text, ignoring
     * case, so a labelled view and an empty field named only by its hint both match. type must be
     * TextView or a subclass, since a match is cast to TextView to read its text and hint.
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()))
                || text.equalsIgnoreCase(String.valueOf(((TextView) view).getHint())))) {
            return type.cast(view);
        }
        // The loop condition is checked on each round, so a view that is not a group ends the
        // search at once and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AlertDialog dialog() throws Exception {
        // Waits for the latest alert dialog to be showing, since the dialogs here follow
        // asynchronous steps; an earlier dialog that is still showing also satisfies it.
        Ui.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void myProfileSavesTheChangesThePictureAndANewPassword() throws Exception {
        ProfileActivity profile = openProfile();
        View form = profile.findViewById(R.id.container);
        ((EditText) form.findViewById(R.id.contact_first_name)).setText("Robin");
        // Matched by its hint or label, ignoring case.
        find(form, EditText.class, "CITY").setText("Springfield");
        // The user id makes the email different for each account.
        find(form, EditText.class, "EMAIL").setText("robin" + account.userId + "@example.com");
        ((View) find(form, TextView.class, "Family history of heart disease").getParent()).findViewById(R.id.switch1).performClick();

        // a picture from the gallery
        form.findViewById(android.R.id.button1).performClick();
        AlertDialog chooser = dialog();
        // Picks position 1, the second option, before confirming; the next lines check that this
        // starts a pick for a result.
        chooser.getListView().performItemClick(chooser.getListView().getChildAt(1), 1, 1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The gallery starts asynchronously, and peek leaves the intent in place for the get on
        // the next line.
        Ui.waitFor("the gallery", () -> shadowOf(profile).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        // Registers a 40×40 PNG with the default all-black pixels as the content behind the picked
        // URI, so the app can read an image from it.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Hands the pick back as the gallery would, with RESULT_OK and the URI as the intent's
        // data.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // the "Change Password" row
        find(form, TextView.class, "Change Password").performClick();
        AlertDialog change = dialog();
        // The dialog's own view holds the current, new and repeated passwords as its first three
        // children, in that order.
        LinearLayout fields = (LinearLayout) shadowOf(change).getView();
        ((EditText) fields.getChildAt(0)).setText(TestAccount.PASSWORD);
        ((EditText) fields.getChildAt(1)).setText("Newer456");
        ((EditText) fields.getChildAt(2)).setText("Newer456");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The success message comes in a new dialog once the server accepts, so the wait reads
        // whichever dialog is latest.
        Ui.waitFor("the password changed", () -> Ui.visibleText(dialog().getWindow().getDecorView()).contains("Your password has been changed"));
        // Closes the success dialog before the profile is saved.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // The screen finishes only after the save succeeds.
        Ui.waitFor("the profile saved", profile::isFinishing);
        // Logging in with the new password shows that the change reached the server.
        String token = token("Newer456");
        JSONObject saved = TestAccount.post("usermgmt/getUserAllProfiles", new JSONObject().put("userId", account.userId), token)
                .getJSONObject("allUserDetails");
        assertEquals("Robin", saved.getJSONObject("userPersonalDetails").getString("firstName"));
        assertEquals("Springfield", saved.getJSONObject("userContactDetails").getString("city"));
        assertEquals("robin" + account.userId + "@example.com", saved.getJSONObject("userContactDetails").getString("email"));
        // The uploaded picture is kept on the server under a media files path.
        assertTrue(saved.getJSONObject("userPersonalDetails").getString("imgUrl").contains("/files/media/"));
        JSONObject health = TestAccount.post("form/getUserHealthProfile", new JSONObject(), token);
        // the gender the program form shows is sent back as it was
        assertEquals("M", health.getJSONObject("profileDetails").getString("gender"));
        // The health answers are sent back with the profile, and one field is checked by its exact
        // JSON form.
        assertTrue(health.toString(), health.getJSONArray("healthProfileDetails").toString().contains("{\"fieldId\":6106,\"fieldValue\":[{\"fieldValue\":\"1\"}]}"));
    }

    @Test
    public void saveRefusesBadValuesWithTheirMessagesAndSendsNothing() throws Exception {
        ProfileActivity profile = openProfile();
        View form = profile.findViewById(R.id.container);
        ((EditText) form.findViewById(R.id.contact_first_name)).setText("R0bin");
        // An address that the email format check refuses.
        find(form, EditText.class, "EMAIL").setText("robin@mail");
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // Both messages appear together in a single dialog.
        String shown = Ui.visibleText(dialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains(profile.getString(R.string.err_first_name_format)));
        assertTrue(shown, shown.contains(profile.getString(R.string.err_email_format)));
        assertFalse(profile.isFinishing());
        // Read straight from the server: the first name is still the one the account was created
        // with.
        JSONObject stored = account.api("usermgmt/getUserAllProfiles", new JSONObject().put("userId", account.userId));
        assertEquals("Pat", stored.getJSONObject("allUserDetails").getJSONObject("userPersonalDetails").getString("firstName"));
    }
}
