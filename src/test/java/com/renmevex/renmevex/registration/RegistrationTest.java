/*
 * Robolectric tests drive sign-up from the start screen's "Sign up" button through the
 * registration steps. Each test first calls signUp to fill the account form, then moves on with
 * next, which selects the Next menu item and waits. Steps are recognised by the fragment class in
 * the container, and form fields by integer view tags. Dialogs are read from the latest shown
 * alert. Web links come from fetching the real page over HTTP and taking its first matching href.
 * Server state is checked through TestAccount calls made with the auth token the app stores in
 * AppPrefs.
 */
package com.renmevex.renmevex.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.leftmenuitems.SupportOptionsActivity;
import com.renmevex.renmevex.leftmenuitems.fragments.ProviderFragment;
import com.renmevex.renmevex.leftmenuitems.fragments.TrackerListFragment;
import com.renmevex.renmevex.leftmenuitems.fragments.WebViewFragment;
import com.renmevex.renmevex.payment.PromoCodeActivity;
import com.renmevex.renmevex.profile.ProfileFragment;
import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationTest extends AppTest {

    @Test
    public void signUpForAFreeProgramEndsOnTheHomeScreenWithItsTrackers() throws Exception {
        // The first next submits the account step, with code HEARTWELL, before the program's intro
        // page appears.
        RegistrationActivity reg = signUp("HEARTWELL");
        next(reg);
        throughIntroProfileAndProviders(reg, "HEARTWELL");
        Ui.waitFor("trackers step", () -> current(reg) instanceof TrackerListFragment);
        // The trackers text is read while the step is still on screen, because the later next
        // replaces it.
        String trackers = Ui.visibleText(current(reg).getView());
        // the step is built again from the saved state, as after the system recreated the screen
        Bundle state = new Bundle();
        // Saving from the live activity fills the bundle that setup(state) then hands to a fresh
        // instance with the same intent, so the restored step can be compared.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(reg, state);
        RegistrationActivity rebuilt = Robolectric.buildActivity(RegistrationActivity.class, reg.getIntent()).setup(state).get();
        assertTrue(current(rebuilt) instanceof TrackerListFragment);
        // The flow goes on in the original activity; the rebuilt one is only checked for its
        // restored step.
        next(reg);
        HomeActivity home = Ui.next(reg);
        assertTrue(AppPrefs.getInstance(home).getStringSet("active_programs").contains("HEARTWELL"));
        assertTrue(trackers, !trackers.trim().isEmpty());
        JSONObject health = TestAccount.post("form/getUserHealthProfile", new JSONObject(), AppPrefs.getInstance(home).getString("auth_token"));
        // The date chosen in throughIntroProfileAndProviders is updateDate(1980, 4, 17), and
        // DatePicker months count from zero, so 4 is May and the server keeps 1980-05-17.
        assertEquals("1980-05-17", health.getJSONObject("profileDetails").getString("birthDate"));
    }

    @Test
    public void aPaidProgramIsSubscribedWithItsPromoCode() throws Exception {
        RegistrationActivity reg = signUp("QUITWELL");
        next(reg);
        throughIntroProfileAndProviders(reg, "QUITWELL");
        // After the providers step of a paid program, the registration activity finishes and the
        // promo code screen it opened is taken from it.
        Ui.waitFor("promo code screen", reg::isFinishing);
        PromoCodeActivity promo = Ui.next(reg);
        promo.findViewById(R.id.promo_subscribe).performClick();
        // With the code field empty, the prompt is checked at once, with no wait.
        assertEquals("Please enter a promo code.", dialogText());
        ((EditText) promo.findViewById(R.id.promo_code)).setText("NOTACODE");
        promo.findViewById(R.id.promo_subscribe).performClick();
        // A wrong code is refused only after a wait, so the dialog text is polled.
        Ui.waitFor("refusal", () -> "The promotion code is not valid".equals(dialogText()));
        String token = AppPrefs.getInstance(promo).getString("auth_token");
        assertFalse(promo.isFinishing());
        // After the refusal, neither the server's provider map nor the local program set may hold
        // QUITWELL. String.valueOf turns a null set into "null", which does not contain the code
        // either.
        assertFalse(TestAccount.post("usermgmt/getProgramProviderMap", new JSONObject(), token).has("QUITWELL"));
        assertFalse(String.valueOf(AppPrefs.getInstance(promo).getStringSet("active_programs")).contains("QUITWELL"));
        ((EditText) promo.findViewById(R.id.promo_code)).setText(TestAccount.promoCode("QUITWELL"));
        promo.findViewById(R.id.promo_subscribe).performClick();
        Ui.waitFor("home screen", promo::isFinishing);
        HomeActivity home = Ui.next(promo);
        assertTrue(AppPrefs.getInstance(home).getStringSet("active_programs").contains("QUITWELL"));
    }

    @Test
    public void eachAccountFieldIsRefusedByItsRuleWithItsMessage() throws Exception {
        RegistrationActivity reg = signUp("HEARTWELL");
        // Each row gives a field tag, a bad value and the expected message. Tags 0 to 5 are first
        // name, last name, email, user name, password and confirmation, in the order signUp fills
        // them. For example, {5, "Walk2Wurk"} differs from the password "Walk2Work", so the
        // mismatch message is expected.
        Object[][] cases = {
                {0, "", R.string.err_empty_first_name}, {0, "S", R.string.err_first_name_length},
                {1, "Gr@en", R.string.err_last_name_format}, {2, "sam@mail", R.string.err_email_format},
                {3, "sam", R.string.err_username_length}, {4, "abc", R.string.err_password_length},
                {4, "Sam2Walk", R.string.err_password_format}, {5, "Walk2Wurk", R.string.err_password_mismatch}};
        for (Object[] c : cases) {
            EditText field = field(reg, (int) c[0]);
            String good = field.getText().toString();
            field.setText((String) c[1]);
            next(reg);
            assertEquals(reg.getString((int) c[2]), dialogText());
            // The good value is put back after each row, so the next row fails on its own rule
            // alone.
            field.setText(good);
        }
        ((CheckBox) reg.findViewById(R.id.chktos)).setChecked(false);
        next(reg);
        assertEquals(reg.getString(R.string.terms_privacy_policy), dialogText());

        ((CheckBox) reg.findViewById(R.id.chktos)).setChecked(true);
        // An account TestAccount has already created supplies a user name that passes every local
        // rule, so only the server can refuse it; hence the wait.
        field(reg, 3).setText(TestAccount.create(null).userName);
        next(reg);
        Ui.waitFor("the server's refusal", () -> "Duplicate User Name".equals(dialogText()));
    }

    @Test
    public void anUnknownCodeIsRefusedAndAnOrganisationOffersItsPrograms() throws Exception {
        RegistrationActivity reg = signUp("NOSUCHCODE");
        next(reg);
        Ui.waitFor("refusal", () -> reg.getString(R.string.invalid_prog_or_org_code).equals(dialogText()));

        // Tag 6 is the code field. With the code blank, next starts the program market place
        // instead of checking a code.
        field(reg, 6).setText("");
        next(reg);
        Ui.waitFor("market place", () -> shadowOf(reg).peekNextStartedActivity() != null);
        // The intent is peeked, not taken, and kept as the request the market's result answers.
        Intent asked = shadowOf(reg).peekNextStartedActivity();
        ProgramMarketPlaceActivity market = Ui.next(reg);
        WebView web = (WebView) market.findViewById(R.id.webview);
        // The market page the web view last loaded is fetched, and its first link containing
        // programCode=HEARTWELL is tapped through the app's web view client.
        tapLink(web, link(shadowOf(web).getLastLoadedUrl(), null, "programCode=HEARTWELL"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the program chosen", market::isFinishing);
        // The market's result code and intent are delivered by hand to the registration activity,
        // against its own request intent.
        shadowOf(reg).receiveResult(asked, shadowOf(market).getResultCode(), shadowOf(market).getResultIntent());
        Ui.waitFor("intro page", () -> current(reg) instanceof WebViewFragment);
        // The intro step receives the chosen program in its PROGRAM_CODE argument.
        assertEquals("HEARTWELL", current(reg).getArguments().getString("PROGRAM_CODE"));
    }

    @Test
    public void theTermsLinksOpenTheTermsAndPrivacyPages() throws Exception {
        RegistrationActivity reg = signUp("HEARTWELL");
        TextView terms = (TextView) reg.findViewById(R.id.tos_pp);
        String[] pages = {"TermsOfService.htm", "PrivacyPolicies.htm"};
        // The spans are taken in text order: the first is expected to open the terms page and the
        // second the privacy page, as in pages.
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class);
        for (int i = 0; i < pages.length; i++) {
            links[i].onClick(terms);
            // Taking the started intent removes it, so each loop pass sees the intent of its own
            // link.
            Intent view = shadowOf(reg).getNextStartedActivity();
            assertEquals(SupportOptionsActivity.class.getName(),
                    app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            // The VIEW intent is made explicit so Robolectric can build SupportOptionsActivity
            // with the same data.
            view.setClass(app, SupportOptionsActivity.class);
            SupportOptionsActivity page = Robolectric.buildActivity(SupportOptionsActivity.class, view).setup().get();
            String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
            assertTrue(url, url.endsWith(pages[i]));
            // An empty word matches any href; the call is made for its status check, which fails
            // unless the page answers 200.
            link(url, null, "");
        }
    }

    /** From the start screen's "Sign up", with every account field filled in well, the terms accepted and the code given. */
    private static RegistrationActivity signUp(String code) throws Exception {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        Ui.waitFor("login form", () -> tour.findViewById(R.id.btn_sign_up) != null);
        tour.findViewById(R.id.btn_sign_up).performClick();
        RegistrationActivity reg = Ui.next(tour);
        // The nanosecond clock makes the user name and email new on each run, so a repeated run
        // does not meet a duplicate-name refusal.
        String name = "new" + System.nanoTime();
        // The values are in tag order 0 to 6: first name, last name, email, user name, password,
        // confirmation and code.
        String[] values = {"Sam", "Green", name + "@mail.test", name, "Walk2Work", "Walk2Work", code};
        for (int i = 0; i < values.length; i++) {
            field(reg, i).setText(values[i]);
        }
        ((CheckBox) reg.findViewById(R.id.chktos)).setChecked(true);
        return reg;
    }

    /** The program's intro page and its Continue link, the profile step filled in, and the first provider chosen. */
    private static void throughIntroProfileAndProviders(RegistrationActivity reg, String code) throws Exception {
        Ui.waitFor("intro page", () -> current(reg) instanceof WebViewFragment);
        String intro = ProgramService.PROGRAMS_URI + "/getProgramIntro";
        // The intro page is fetched as a form POST with the program code and app id, and its first
        // link containing /success is the Continue link.
        tapLink((WebView) reg.findViewById(R.id.webview), link(intro, "programCode=" + code + "&appId=1", "/success"));
        Ui.waitFor("profile step", () -> current(reg) instanceof ProfileFragment);
        View profile = current(reg).getView();
        // Each pair is a hint and a value. A field whose hint is absent is skipped, since withHint
        // returns null for it.
        for (String[] hintValue : new String[][]{{"Height (cm)", "175"}, {"Weight, e.g. 160 lbs", "160 lbs"}, {"Years", "10"}}) {
            View field = withHint(profile, hintValue[0]);
            if (field != null) {
                ((EditText) field).setText(hintValue[1]);
            }
        }
        // Every spinner is moved to index 1, the first entry after the one at index 0.
        for (View spinner : all(profile, Spinner.class)) {
            ((Spinner) spinner).setSelection(1);
        }
        // The date of birth field must exist; a null here throws.
        withHint(profile, "DATE OF BIRTH").performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(1980, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the choices taken", () -> true);
        next(reg);
        Ui.waitFor("providers step", () -> current(reg) instanceof ProviderFragment);
        ((CheckBox) all(current(reg).getView(), CheckBox.class).get(0)).setChecked(true);
        next(reg);
    }

    private static void next(RegistrationActivity reg) throws Exception {
        // A RoboMenuItem with the next id takes the same path as a tap on the action bar item.
        reg.onOptionsItemSelected(new RoboMenuItem(R.id.next));
        Ui.waitFor("the step", () -> true);
    }

    /** As a tap on the link in the web view: the app's web view client sees it first. */
    private static void tapLink(WebView web, String url) {
        // The URL is loaded into the web view only when the app's client does not handle it
        // itself.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
    }

    /** Fetches the page a web view shows (a form POST when a body is given) and returns its first link containing the word. */
    private static String link(String url, String form, String word) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // With a form body the request becomes a POST with a URL-encoded body; otherwise it is a
        // plain GET.
        if (form != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test, with the URL as the message.
        assertEquals(url, 200, http.getResponseCode());
        String page = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only single-quoted href values match. The word is quoted so that characters such as ?, &
        // and = match literally. With "/success", an href of '…/success?x=1' is returned whole,
        // and no match gives null.
        Matcher link = Pattern.compile("href='([^']*" + Pattern.quote(word) + "[^']*)'").matcher(page);
        return link.find() ? link.group(1) : null;
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert exists or the latest one is dismissed, so polling callers wait for a
        // new dialog to show.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static EditText field(RegistrationActivity reg, int tag) {
        // The int is boxed to an Integer tag, so a field is only found if it was tagged with an
        // Integer of that value.
        return reg.findViewById(R.id.container).findViewWithTag(tag);
    }

    private static View withHint(View root, String hint) {
        for (View v : all(root, TextView.class)) {
            // String.valueOf turns a missing hint into "null", so hintless views are compared
            // safely. The first match in depth-first order is returned.
            if (hint.equals(String.valueOf(((TextView) v).getHint()))) {
                return v;
            }
        }
        return null;
    }

    /**
     * Walks the tree depth-first, root before children, and collects every view of the type,
     * including the root itself.
     */
    private static List<View> all(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static Fragment current(RegistrationActivity reg) {
        // The registration steps replace one another in the container, so the fragment there is
        // the current step.
        return reg.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
