/*
 * Checks that a log entry made through the Trends page reaches the server and shows up on the
 * page. One glucose reading is seeded through the API, so the page first reports 1 entries.
 * Following the page's redirectToMobile link starts FormActivity for a result. Robolectric does
 * not pass that result back on its own, so the test gives the form a caller, saves 105, and then
 * hands the form's result code and intent to TrendsActivity. The WebView must then reload and
 * report 2 entries.
 */
package com.renmevex.renmevex.trends;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.leftmenuitems.WebPages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class TrendsTest extends AppTest {

    @Test
    public void aTrendsLinkOpensTheLogFormAndTheSavedEntryIsUploadedAndThePageReloaded() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        account.api("phi/insertReadings", new JSONObject().put("categoryId", 3).put("readings", new JSONArray()
                .put(new JSONObject().put("readingType", "GLUCOSE").put("unit", "mg/dL").put("readingValue", 98))));
        TrendsActivity trends = Ui.drawer(account.signIn(), "Trends");
        WebView web = (WebView) trends.findViewById(R.id.webview);
        String page = WebPages.shown(web);
        assertTrue(page, page.contains("1 entries"));

        assertTrue(WebPages.follow(web, WebPages.link(page, "redirectToMobile")));
        // The started intent is peeked, not consumed, so Ui.next can still open it and
        // receiveResult can use it as the request to answer.
        Intent asked = shadowOf(trends).peekNextStartedActivityForResult().intent;
        FormActivity form = Ui.next(trends);
        // Gives the form a calling activity, as a real start for result would.
        shadowOf(form).setCallingActivity(trends.getComponentName());
        Ui.waitFor("the glucose form", () -> form.findViewById(R.id.container_required_fields) != null);
        ((EditText) form.getForm().getReadings().get("GLUCOSE").getView().findViewById(android.R.id.text1)).setText("105");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Ui.waitFor("the entry saved", form::isFinishing);
        // Delivers the form's result by hand; this is what makes the Trends page reload.
        shadowOf(trends).receiveResult(asked, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Ui.waitFor("the page reloaded", () -> shadowOf(web).getReloadInvocations() > 0);
        assertTrue(WebPages.shown(web).contains("2 entries"));
    }
}
