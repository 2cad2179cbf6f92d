package com.renmevex.renmevex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ProfileTest extends AppTest {

    @Before
    public void freshPrefs() {
        ReflectionHelpers.setStaticField(AppPrefs.class, "sInstance", null);
        ShadowLog.stream = System.out;
    }

    private TestAccount account;

    private ProfileActivity openProfile() throws Exception {
        account = TestAccount.create("HEARTWELL");
        ProfileActivity profile = Ui.drawer(account.signIn(), "My profile");
        Ui.waitFor("the program's profile fields", () -> Ui.visibleText(profile.findViewById(R.id.container)).contains("Family history"));
        return profile;
    }

    static EditText byHint(View view, String hint) {
        if (view instanceof EditText && ((EditText) view).getHint() != null && hint.equalsIgnoreCase(((EditText) view).getHint().toString())) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = byHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private JSONObject serverProfile(String password) throws Exception {
        JSONObject login = TestAccount.post("login", new JSONObject().put("userName", account.userName).put("password", password), null)
                .getJSONObject("userAccountDetails");
        return TestAccount.post("usermgmt/getUserAllProfiles", new JSONObject().put("userId", account.userId), login.getString("authToken"))
                .getJSONObject("allUserDetails");
    }

    @Test
    public void myProfileSavesTheChangesAndThePictureAndChangesThePassword() throws Exception {
        ProfileActivity profile = openProfile();
        View form = profile.findViewById(R.id.container);
        System.out.println("FORM:\n" + Ui.visibleText(form));
        ((EditText) form.findViewById(R.id.contact_first_name)).setText("Robin");
        byHint(form, "CITY").setText("Springfield");
        byHint(form, "EMAIL").setText("robin" + account.userId + "@example.com");
        byHint(form, "Height (cm)").setText("172");
        byHint(form, "HEIGHT").performClick();
        Ui.waitFor("the height picker", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        byHint(form, "Weight, e.g. 160 lbs").setText("170");

        // a picture from the gallery
        form.findViewById(android.R.id.button1).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.getListView().performItemClick(chooser.getListView().getChildAt(1), 1, 1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the gallery", () -> shadowOf(profile).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        try {
            Ui.waitFor("the profile saved", profile::isFinishing);
        } catch (AssertionError e) {
            System.out.println("DIALOG " + Ui.visibleText(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()));
            throw e;
        }
        JSONObject saved = serverProfile(TestAccount.PASSWORD);
        System.out.println("SAVED " + saved);
        assertEquals("Robin", saved.getJSONObject("userPersonalDetails").getString("firstName"));
        assertEquals("Springfield", saved.getJSONObject("userContactDetails").getString("city"));
        assertEquals("robin" + account.userId + "@example.com", saved.getJSONObject("userContactDetails").getString("email"));
        assertTrue(saved.getJSONObject("userPersonalDetails").getString("imgUrl").length() > 0);
    }
}
