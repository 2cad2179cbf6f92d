/*
 * Checks the Explore screen and the guide screen it leads to. The program page is loaded into the
 * WebView, and the app's handling of its links is checked. A download is handed to the app's
 * listener and opens the PDF screen, and the saved file can be shared. The Config shadows replace
 * the PDF engine so pages can be counted on the test host. WebPages fetches from the test server
 * what the WebView was told to load.
 */
package com.renmevex.renmevex.leftmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Both shadows are listed because Renderer's openPage builds a Page whose constructor only the
 * Page shadow replaces.
 */
@Config(shadows = {PdfEngine.Renderer.class, PdfEngine.Page.class})
public class ContentPanelTest extends AppTest {

    @Test
    public void exploreShowsTheProgramPageFollowsItsLinksAndOpensAndSharesTheGuide() throws Exception {
        ContentPanelActivity explore = Ui.drawer(TestAccount.create("HEARTWELL").signIn(), "Explore");
        WebView web = (WebView) explore.findViewById(R.id.webview);
        Ui.waitFor("the program's page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Heart Well") && html.contains("Your care team"));

        String provider = WebPages.link(html, "cmsDisplayProvider");
        // false means the app's WebViewClient leaves the provider link for the WebView to load
        // itself.
        assertFalse("the WebView opens it", WebPages.follow(web, provider));
        assertTrue(WebPages.get(provider).contains("Helps patients lower blood pressure"));

        String guide = WebPages.link(html, "cmsGetFileContent");
        // true means the app takes the guide link over; the next line checks that it loaded it
        // into the WebView itself.
        assertTrue(WebPages.follow(web, guide));
        assertEquals(guide, shadowOf(web).getLastLoadedUrl());
        // Hands the link's response headers to the app's download listener, which saves the file
        // and starts the PDF screen.
        WebPages.download(web, guide);
        Ui.waitFor("the guide's screen", () -> shadowOf(explore).peekNextStartedActivity() != null);
        PdfRenderActivity pdf = Ui.next(explore);
        File file = new File(pdf.getIntent().getStringExtra("File_Path"));
        // The saved file must hold the served content, compared as UTF-8 text.
        assertEquals(WebPages.get(guide), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        android.widget.ListView pages = (android.widget.ListView) pdf.getFragmentManager().findFragmentByTag("PdfRendererFragment").getView();
        // The page list shows one entry per page object the Renderer shadow counted.
        assertEquals(1, pages.getAdapter().getCount());

        pdf.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent chooser = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must name the saved file's path.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(file.getPath()));
    }

    @Test
    public void theGuideScreenStopsWaitingOnceShownAndSharesItsFileAfterBeingRecreated() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "temppdf.pdf");
        // Saves the guide where the PDF screen will read it, fetched from the same server path the
        // Explore page links to.
        Files.write(file.toPath(), WebPages.get("http://127.0.0.1:" + server.port()
                + "/webservices/cms/cmsGetFileContent?fileUrlEncoded=heartwell-guide").getBytes(StandardCharsets.ISO_8859_1));
        ActivityController<PdfRenderActivity> screen = Robolectric.buildActivity(PdfRenderActivity.class,
                new Intent(app, PdfRenderActivity.class).putExtra("File_Path", file.getPath()).putExtra("from_content_panel", true)).setup();
        Ui.waitFor("the document", () -> true);
        // Any dialog shown while loading must be closed once the document is shown.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // recreate destroys and rebuilds the activity, so sharing afterwards checks that the file
        // path is still known from the intent.
        screen.recreate();
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(file.getPath()));
    }
}
