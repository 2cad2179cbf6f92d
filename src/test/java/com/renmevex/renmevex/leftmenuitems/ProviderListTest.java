/*
 * Exercises My Providers. Each test creates an account, subscribes it to any extra programs with
 * their promo codes, signs in and opens the screen from the drawer. choose puts the screen in edit
 * mode, clicks the named rows' checkboxes and saves. chosen then reads from the server which
 * provider ids are selected for a program, so each save is checked where it landed. Opening a
 * provider's profile is covered too, including after a silently renewed session.
 */
package com.renmevex.renmevex.leftmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.profile.ProviderProfileActivity;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ProviderListTest extends AppTest {
    /**
     * Set by openProviders and read by chosen, so each test calls openProviders first.
     */
    private TestAccount account;

    private ProviderListActivity openProviders(String... morePrograms) throws Exception {
        account = TestAccount.create("HEARTWELL");
        // Extra programs are subscribed before sign-in.
        for (String code : morePrograms) {
            account.api("programs/subscribeToMultiplePrograms", new JSONObject().put("programCode", code)
                    .put("paymentDetails", new JSONObject().put("promotionCode", TestAccount.promoCode(code))));
        }
        return Ui.drawer(account.signIn(), "My Providers");
    }

    private static View row(ProviderListActivity screen, String name) {
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.provider_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched by their exact name text.
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.txt_name)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Edit, tick the named providers, Save. */
    private static void choose(ProviderListActivity screen, String... names) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        for (String name : names) {
            // performClick toggles the checkbox, so naming a provider who is already ticked would
            // untick them.
            row(screen, name).findViewById(R.id.chk_allow).performClick();
        }
        // With no names given, this saves an empty choice.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.save));
    }

    /** The provider ids the server has chosen for the program. */
    private List<Integer> chosen(String program) throws Exception {
        // optJSONArray gives null for a program with no entry, and the loop condition then returns
        // an empty list.
        JSONArray providers = account.api("usermgmt/getProgramProviderMap", new JSONObject()).optJSONArray(program);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; providers != null && i < providers.length(); i++) {
            if (providers.getJSONObject(i).getBoolean("selected")) {
                ids.add(providers.getJSONObject(i).getInt("providerId"));
            }
        }
        return ids;
    }

    @Test
    public void myProvidersSavesTheChoiceAndARowShowsTheProvidersProfile() throws Exception {
        ProviderListActivity providers = openProviders();
        choose(providers, "Ben Ortiz");
        // List equality also fails if any other provider stays selected.
        Ui.waitFor("the choice saved", () -> chosen("HEARTWELL").equals(List.of(202)));
        assertTrue(((CheckBox) row(providers, "Ben Ortiz").findViewById(R.id.chk_allow)).isChecked());

        row(providers, "Anna Keller").performClick();
        ProviderProfileActivity profile = Ui.next(providers);
        Ui.waitFor("the provider's profile", () -> Ui.visibleText(profile.findViewById(R.id.container)).contains("Cardiologist"));
        String shown = Ui.visibleText(profile.findViewById(R.id.container));
        assertTrue(shown, shown.contains("Anna Keller") && shown.contains("Helps patients lower blood pressure"));
    }

    @Test
    public void aProvidersProfileAfterASilentNewSessionLeavesTheUsersOwnProfile() throws Exception {
        ProviderListActivity providers = openProviders();
        // "stay logged in" kept the password, so the expired session is renewed and the request retried
        AppPrefs.getInstance(providers).set("password", TestAccount.PASSWORD);
        server.expireSessions();
        row(providers, "Anna Keller").performClick();
        ProviderProfileActivity profile = Ui.next(providers);
        Ui.waitFor("the provider's profile", () -> Ui.visibleText(profile.findViewById(R.id.container)).contains("Cardiologist"));
        // The stored profile must remain the signed-in user's after the renewed session and the
        // provider lookup.
        assertEquals("Pat", Profile.fromPreferences(app).getFirstName());
        String shown = Ui.visibleText(profile.findViewById(R.id.container));
        assertTrue(shown, shown.contains("Anna Keller") && shown.contains("Helps patients lower blood pressure"));
    }

    @Test
    public void theChoiceIsSentForTheProgramShownAndAnEmptyChoiceIsRefused() throws Exception {
        ProviderListActivity providers = openProviders("QUITWELL");
        Spinner programs = (Spinner) providers.findViewById(R.id.programlist);
        // Selects by label; if several match, the last one wins.
        for (int i = 0; i < programs.getCount(); i++) {
            if ("Quit Well".equals(programs.getItemAtPosition(i))) {
                programs.setSelection(i);
            }
        }
        Ui.waitFor("the Quit Well providers", () -> Ui.visibleText(providers.findViewById(R.id.provider_container)).contains("Carl Nygaard"));
        choose(providers); // nobody ticked
        // Waits until the latest alert shows the select-provider text, since an earlier dialog
        // could be the latest for a while.
        Ui.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null && Ui.visibleText(
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(providers.getString(R.string.select_provider)));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Ui.visibleText(refusal.getWindow().getDecorView()).contains(providers.getString(R.string.select_provider)));
        refusal.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        choose(providers, "Carl Nygaard");
        Ui.waitFor("the choice saved", () -> chosen("QUITWELL").equals(List.of(203)));
        // Saving while the second program is shown leaves the first program with nothing selected.
        assertEquals(List.of(), chosen("HEARTWELL"));
    }
}
