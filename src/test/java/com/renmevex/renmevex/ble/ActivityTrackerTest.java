/*
 * Walks a signed-in user through linking the web-authorized activity account on the device list,
 * syncing it and unpairing it. The helpers drive the authorization page over HTTP as a browser
 * would, and press OK on the latest dialog. The test follows each screen the previous one starts
 * via Ui.next. It waits on row text, dialog text and stored journal entries rather than on fixed
 * delays.
 */
package com.renmevex.renmevex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.ble.ui.DeviceListActivity;
import com.renmevex.renmevex.devices.DeviceActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityTrackerTest extends BluetoothTest {

    /** What the web page does when the user taps its "Allow": the link's request, and the redirect it answers with. */
    private static String allow(String page) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(page).openConnection();
        // The \A delimiter makes the Scanner return the whole response body as one token.
        String html = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The link is found by its single-quoted href just before the Allow text; if it is
        // missing, the page's html becomes the failure message.
        Matcher link = Pattern.compile("href='([^']*)'>Allow").matcher(html);
        assertTrue(html, link.find());
        http = (HttpURLConnection) new URL(link.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the URL the web view
        // would be sent to next, can be read.
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        return http.getHeaderField("Location");
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectSyncAndUnpairTheActivityAccount() throws Exception {
        DeviceListActivity devices = openDevices(TestAccount.create("HEARTWELL").signIn());
        // Three rows are expected, and the activity tracker account is the one at position 2.
        Ui.waitFor("rows", () -> ((ListView) devices.findViewById(R.id.device_list)).getChildCount() == 3);
        assertEquals("Wireless Activity Tracker\nNo device paired\n", row(devices, 2));

        touch(devices, 2, false);
        DeviceActivity connect = Ui.next(devices);
        WebView web = (WebView) connect.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().contains("/portal/authenticateFitBit?"));
        String redirect = allow(page.getLastLoadedUrl());
        // The redirect goes to the page's WebViewClient as a navigation would; true means the app
        // handled the URL itself instead of letting the view load it.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        assertTrue(dialogText(), dialogText().contains(connect.getString(R.string.msg_fitbit_success)));
        ok();
        DeviceListActivity paired = Ui.next(connect);
        // The new list fills in the account's status later, so the row is polled until it offers
        // to pull data.
        Ui.waitFor("the account's status", () -> row(paired, 2).contains("pull data now"));

        View row = ((ListView) paired.findViewById(R.id.device_list)).getChildAt(2);
        row.findViewById(R.id.id_image_refresh).performClick();
        Ui.waitFor("the sync", () -> dialogText().contains("Synced activity"));
        ok();
        // The sync is judged by stored data: some journal entry named SLEEP must appear.
        Ui.waitFor("the synced sleep in the journal", () -> Form.getFitNinjaJournalSorted(app, true, 0).stream()
                .flatMap(List::stream).anyMatch(entry -> "SLEEP".equals(entry.getName())));

        touch(paired, 2, true);
        // Fake time is advanced 300 ms after the swipe, so anything the swipe schedules within
        // that span runs before the unpair button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        ((ListView) paired.findViewById(R.id.device_list)).getChildAt(2).findViewById(R.id.action_un_pair).performClick();
        Ui.waitFor("the account unpaired", () -> row(paired, 2).contains("No device paired"));
    }
}
