package com.renmevex.renmevex.decision_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.leftmenuitems.ContentPanelActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A care-team protocol walked from its push on the home screen through the protocol pages. */
public class DecisionEngineHandlerTest extends AppTest {

    private TestAccount account;

    /** Starts the protocol on the server and hands the app the push it sends, as the push service would. */
    private ContentPanelActivity startProtocol(HomeActivity home) throws Exception {
        JSONObject run = account.api("decisionEngine/triggerProtocol", new JSONObject().put("protocolId", 1));
        String push = "Bundle[{DECISION_ENGINE_PUSH={message=A new check-in is ready, badges=0, receiverId=" + account.userId
                + ", protocolId=1, userProtocolStatusId=" + run.getLong("userProtocolStatusId") + ", nextElementId=11, targetURL="
                + run.getString("targetURL") + ", eventType=8}}]";
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, new Intent().putExtra("pushMessage", push));
        Ui.waitFor("the push", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("A new check-in is ready", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.waitFor("the protocol page", () -> shadowOf(home).peekNextStartedActivity() != null);
        ContentPanelActivity panel = Ui.next(home);
        page(panel, "This short check-in helps");
        return panel;
    }

    /** Waits until the protocol page with the given text shows and returns its HTML. */
    private static String page(ContentPanelActivity panel, String text) throws Exception {
        ShadowWebView web = shadowOf((WebView) panel.findViewById(R.id.webview));
        Ui.waitFor(text, () -> web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL().data.contains(text));
        return web.getLastLoadDataWithBaseURL().data;
    }

    /** Follows a link of the page, as a tap on it in the web view does. */
    private static void follow(ContentPanelActivity panel, String html, String label) {
        Matcher link = Pattern.compile("href='([^']*)'>" + label + "<").matcher(html);
        assertTrue(label, link.find());
        WebView web = (WebView) panel.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&")));
    }

    @Test
    public void walksAProtocolFromItsPush() throws Exception {
        account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();

        // SHOW_ELEMENT opened the first page; its Next link is a NEXT_ELEMENT step
        ContentPanelActivity panel = startProtocol(home);
        follow(panel, page(panel, "This short check-in helps"), "Next");
        String measure = page(panel, "Sit quietly for five minutes");
        // LOG_ENTRY_FORM closes the panel and opens the log form from the home screen
        follow(panel, measure, "Log it now");
        Ui.waitFor("the form", () -> panel.isFinishing() && shadowOf(home).peekNextStartedActivity() != null);
        Intent form = shadowOf(home).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("BLOOD_PRESSURE", form.getStringExtra("form_name"));
        assertTrue(form.getBooleanExtra("allow_protocol_action", false));
        // the closed panel pauses and the home screen comes back to the front
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(panel);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);

        // Cancel calls cancelProtocol, whose NONE answer closes the panel
        ContentPanelActivity second = startProtocol(home);
        second.getSupportActionBar().getCustomView().findViewById(R.id.leftItemAction).performClick();
        Ui.waitFor("the closed panel", second::isFinishing);
    }
}
