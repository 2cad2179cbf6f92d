/*
 * Raises a silent crash report and checks that the app writes it to ErrorReport.txt in its files
 * directory. It also checks that the app starts a send intent addressed to the bug report mailbox,
 * with that file attached and holding the exception's message.
 */
package com.renmevex.renmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.acra.ACRA;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class VignetEmailSenderTest extends AppTest {

    @Test
    public void aCrashReportIsWrittenToItsFileAndHandedToAMailApp() throws Exception {
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("broken on purpose"));
        // Runs the main looper until some activity has been started; peek leaves that intent
        // queued, so getNextStartedActivity below still returns it.
        Ui.waitFor("the mail", () -> shadowOf(app).peekNextStartedActivity() != null);

        Intent mail = shadowOf(app).getNextStartedActivity();
        File report = new File(app.getFilesDir(), "ErrorReport.txt");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"bugreport@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.fromFile(report), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(text, text.contains("java.lang.IllegalStateException: broken on purpose"));
    }
}
