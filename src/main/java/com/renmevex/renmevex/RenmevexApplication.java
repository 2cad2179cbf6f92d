/*
 * Application object that turns on crash reporting at startup and routes crash reports to
 * VignetEmailSender. It also sets the shared app id and keeps itself in a static field for global
 * access.
 */
package com.renmevex.renmevex;

import com.renmevex.renmevex.vibrentservice.ApplicationData;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Application object for Renmevex
 */
@ReportsCrashes(formKey = "", mailTo = "bugreport@mail.example", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text)
public class RenmevexApplication extends ApplicationData {

    /**
     * Same action string as ACTION_ENTRY_ADDED, so a receiver filtering on either one also matches
     * broadcasts sent with the other.
     */
    public static final String ACTION_REFRESH_MESSAGES = "com.renmevex.renmevex.ENTRY_ADDED";
    public static final String ACTION_ADD_REMINDER_LOG_ENTRY = "com.renmevex.renmevex.ADD_REMINDER_LOG_ENTRY";
    public static final String ACTION_ENTRY_ADDED = "com.renmevex.renmevex.ENTRY_ADDED";
    public static final String EXTRA_SUCCESS = "success";
    public static final String ACTION_REFRESH_SINGLE_JOURNAL_ROW = "com.renmevex.renmevex.REFRESH_SINGLE_JOURNAL_ROW";
    public static final String ACTION_TRACKER_UPLOAD_COMPLETE = "com.renmevex.renmevex.tracker.UPLOAD_COMPLETE";
    public static final String ACTION_UPDATE_NOTIFICATION_UNREAD_COUNT = "com.renmevex.renmevex.UPDATE_NOTIFICATION_UNREAD_COUNT";
    private static RenmevexApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // ACRA has to be initialised before getErrorReporter is used to replace its report sender.
        ACRA.init(this);
        // Send rapport as mail
        VignetEmailSender gs = new VignetEmailSender(this.getApplicationContext());
        ACRA.getErrorReporter().setReportSender(gs);
        sAppId = 1;
        // Set only here, so getInstance returns null if it is called before onCreate has run.
        mInstance = this;
    }

    public static synchronized RenmevexApplication getInstance() {
        return mInstance;
    }

}
