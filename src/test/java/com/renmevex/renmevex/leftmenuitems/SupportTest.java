/*
 * Walks the Support screen's rows in order. The first three open help pages in the options screen,
 * whose WebView address is fetched to check the page. The next two start a mail intent and finish
 * straight away. A view intent for the app's terms URI must resolve to the options screen and show
 * the terms page.
 */
package com.renmevex.renmevex.leftmenuitems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SupportTest extends AppTest {

    private static String page(SupportOptionsActivity screen) throws Exception {
        return WebPages.shown((WebView) screen.findViewById(R.id.webview));
    }

    @Test
    public void supportShowsTheHelpPagesAndMailsABugReportAndFeedback() throws Exception {
        SupportActivity support = Ui.drawer(TestAccount.create("HEARTWELL").signIn(), "Support");
        ViewGroup rows = (ViewGroup) support.findViewById(R.id.container_support_fields);
        String[] pages = {"How do I log a reading?", "About", "Privacy Policy"};
        // Rows are taken by position, so the array's order must match the screen's row order.
        for (int i = 0; i < pages.length; i++) {
            rows.getChildAt(i).performClick();
            String shown = page(Ui.next(support));
            assertTrue(shown, shown.contains(pages[i]));
        }

        String[][] mails = {{"Renmevex Android - Bug Report", "bugreport@mail.example"}, {"Renmevex Feedback", "feedback@mail.example"}};
        for (int i = 0; i < mails.length; i++) {
            // The mail rows come at positions 3 and 4, after the three page rows.
            rows.getChildAt(3 + i).performClick();
            SupportOptionsActivity sender = Ui.next(support);
            // The options screen only hands the mail to another app and finishes.
            assertTrue(sender.isFinishing());
            Intent mail = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(mails[i][0], mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertArrayEquals(new String[]{mails[i][1]}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }

        // the terms link of the sign-up screen
        Intent terms = new Intent(Intent.ACTION_VIEW, Uri.parse("renmevex://tos"));
        // resolveActivity checks that the manifest routes the terms URI to the options screen.
        assertEquals(SupportOptionsActivity.class.getName(), app.getPackageManager().resolveActivity(terms, 0).activityInfo.name);
        assertTrue(page(Robolectric.buildActivity(SupportOptionsActivity.class, terms).setup().get()).contains("Terms of Service"));
    }
}
