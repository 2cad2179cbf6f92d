/*
 * Sends crash reports, bug reports and feedback by starting an ACTION_SEND mail intent. For a
 * crash, ACRA calls send with the report, and buildAttachment writes the report fields as
 * name=value lines to ErrorReport.txt in the app files directory. The intent then attaches that
 * file. The other two send overloads build their own subject and body from device details and
 * attach nothing. Each path adds FLAG_ACTIVITY_NEW_TASK, because the activity is started from the
 * stored context, which need not be an activity.
 */
package com.renmevex.renmevex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class VignetEmailSender implements ReportSender {
    /**
     * Used to reach the files directory and the content resolver, and to start the mail activity.
     */
    private Context mContext;

    private static final String TAG = "VignetEmailSender";

    public VignetEmailSender(Context context) {
        this.mContext = context;
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        // Recipients come from the ACRA mailTo setting split on commas, so "a,b" gives two
        // addresses; spaces next to the commas are kept.
        String[] addresses = ACRA.getConfig().mailTo().split(",");
        // Must run before the intent is built, so that ErrorReport.txt holds this report when the
        // mail app reads it; its return value is ignored.
        buildAttachment(report);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Renmevex Android - Crash Report");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please describe your actions leading up to the error: \n\n");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
        // Points at the same path that buildAttachment has just written, passed as a file URI.
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new
                File(mContext.getFilesDir().getAbsolutePath(),
                "ErrorReport.txt")));
        mContext.startActivity(emailIntent);
    }


    /**
     * Bug report with caller text. Device model, OS release, app version and ANDROID_ID are
     * appended directly after feedbackMessage, so the caller must supply any trailing newline.
     */
    public void send(String feedbackMessage) throws ReportSenderException {


        StringBuilder appDetails = new StringBuilder(feedbackMessage);

        String subjectLine = "Renmevex Android - Bug Report";

        String deviceModel = android.os.Build.MODEL;
        String osVersion = android.os.Build.VERSION.RELEASE;
        String appVersion = ApplicationData.getAppVersion();
        String deviceID = Settings.Secure.getString(
                mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        appDetails.append("Device Make : ").append(deviceModel)
                .append('\n').append("Android O.S.version : ").
                append(osVersion)
                .append('\n').append("Application Version Number : ").append(appVersion)
                .append('\n').append("Device ID : ").append(deviceID).append('\n');

        String[] addresses = new String[]{"bugreport@mail.example"};

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
        emailIntent.putExtra(Intent.EXTRA_TEXT, appDetails.toString());
        emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
        mContext.startActivity(emailIntent);

    }


    /**
     * Chooses by type. 2 sends a bug report with device details. 3 sends feedback with an empty
     * body. Any other value leaves the subject null and the body empty, and goes to the same
     * recipient as 3.
     */
    public void send(int iFeedbackType) throws ReportSenderException {


        StringBuilder appDetails = new StringBuilder();

        String subjectLine = null;
        String deviceModel, osVersion, appVersion, deviceID;

        if (iFeedbackType == 2) {
            subjectLine = "Renmevex Android - Bug Report";

            deviceModel = android.os.Build.MODEL;
            osVersion = android.os.Build.VERSION.RELEASE;
            appVersion = ApplicationData.getAppVersion();
            deviceID = Settings.Secure.getString(
                    mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            appDetails.append("Device Make : ").append(deviceModel)
                    .append('\n').append("Android O.S.version : ").
                    append(osVersion)
                    .append('\n').append("Application Version Number : ").append(appVersion)
                    .append('\n').append("Device ID : ").append(deviceID).append('\n');
        }
        if (iFeedbackType == 3) {

            subjectLine = "Renmevex Feedback";
            appDetails.append("");

        }
        String[] addresses = null;
        if (iFeedbackType == 2) {
            addresses = new String[]{"bugreport@mail.example"};
        } else {
            addresses = new String[]{"feedback@mail.example"};
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
        emailIntent.putExtra(Intent.EXTRA_TEXT, appDetails.toString());
        emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);


        mContext.startActivity(emailIntent);
    }

    private boolean buildAttachment(CrashReportData report) {

        // Uses the configured custom report fields, or ACRA's default mail fields when none are
        // configured.
        ReportField[] fields = ACRA.getConfig().customReportContent();
        if (fields.length == 0) {
            fields = ACRAConstants.DEFAULT_MAIL_REPORT_FIELDS;
        }
        final StringBuilder builder = new StringBuilder();
        for (ReportField field : fields) {

            // The stack trace is also written to logcat under the ACRA tag.
            if (field.toString().equals("STACK_TRACE")) {
                Log.e("ACRA", report.get(field));
            }

            // Each field becomes one line of the form FIELD=value.
            builder.append(field.toString()).append("=");
            builder.append(report.get(field));
            builder.append('\n');
        }


        try {
            File filesDir = new File(mContext.getFilesDir().getAbsolutePath());
            File crashReport = new File(filesDir,
                    "ErrorReport.txt");
            // Create the report file if it does not exist
            if (!crashReport.exists()) {
                crashReport.createNewFile();
            }
            // FileOutputStream replaces any existing contents, so the file holds only the latest
            // report.
            FileOutputStream outputStream = new FileOutputStream(crashReport);
            outputStream.write((builder.toString()).getBytes());
            outputStream.close();
            // Made readable by all users so that the mail app can open it through the file URI.
            crashReport.setReadable(true, false);

        } catch (IOException e) {
            // Write failures are logged and not thrown, so send still starts the mail intent.
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return false;

    }


}
