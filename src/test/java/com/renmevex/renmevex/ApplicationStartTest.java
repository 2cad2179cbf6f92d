/*
 * Checks what the application sets up when it starts: the application object is both the
 * registered instance and the app context, the app id is 1, and crash reports have exactly one
 * sender, of the mail kind.
 */
package com.renmevex.renmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renmevex.renmevex.vibrentservice.ApplicationData;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

public class ApplicationStartTest extends AppTest {

    @Test
    public void applicationStartsWithItsContextAndTheMailCrashSender() throws Exception {
        assertTrue(app instanceof RenmevexApplication);
        assertSame(app, RenmevexApplication.getInstance());
        assertSame(app, ApplicationData.getAppContext());
        assertEquals(1, ApplicationData.getAppId());

        // The senders list is private to ErrorReporter, so it is read by reflection;
        // getDeclaredField throws NoSuchFieldException if no field has that name.
        Field senders = ErrorReporter.class.getDeclaredField("mReportSenders");
        senders.setAccessible(true);
        List<?> list = (List<?>) senders.get(ACRA.getErrorReporter());
        assertEquals(1, list.size());
        assertTrue(list.get(0) instanceof VignetEmailSender);
    }
}
