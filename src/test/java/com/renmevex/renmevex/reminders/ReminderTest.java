/*
 * Robolectric tests follow reminders from a signed-in account: in-app alarm dialogs, snooze,
 * notifications, the sync service and scheduled times. Alarms are found in the shadow alarm
 * manager, either by trigger time within one second or by their intent. Firing one rebroadcasts
 * the alarm's saved intent explicitly to ReminderReceiver. Reminders are looked up by text through
 * ReminderManager. Tests compare times in epoch milliseconds against values worked out from the
 * device's time zone.
 */
package com.renmevex.renmevex.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.EnumSet;
import java.util.Set;

public class ReminderTest extends AppTest {

    @Test
    public void aReminderAlarmOffersLogNowAndSnoozeInTheAppAndANotificationOutsideIt() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        Reminder bp = reminder(home, "Time to measure your blood pressure");
        ring(bp);
        AlertDialog alarm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button logs now and opens the reminder's form above home.
        alarm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the form", () -> true);
        FormActivity form = Ui.next(home);
        assertEquals("BLOOD_PRESSURE", form.getForm().getName());
        assertTrue(form.getIntent().getBooleanExtra("from_reminder", false));

        // the screen in front is recreated while the alarm shows, as when the phone turns; the alarm stays
        ActivityController<FormActivity> front = Robolectric.buildActivity(FormActivity.class, form.getIntent()).setup();
        // The same reminder rings again, and the front screen is recreated while its dialog is up;
        // the snooze button must still work afterwards.
        ring(bp);
        front.recreate();
        long before = System.currentTimeMillis();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Ui.waitFor("the snooze", () -> true);
        // Snooze moves the reminder to ten minutes (10 × 60000 = 600000 ms) after the click,
        // allowing 5 s between the clock read and the click.
        assertEquals(before + 10 * 60000, bp.getDisplayTime(), 5000);
        assertNotNull(alarmAt(bp.getDisplayTime()));

        // with no app screen in front, the reminder is a notification that opens its form
        front.pause();
        // The controller's activity, the form and home are all paused, so no app screen is in
        // front when the alarm rings.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(form);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        ring(bp);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the reminder's id cast to int.
        Notification shown = shadowOf(notifications).getNotification((int) bp.getId());
        assertEquals(bp.getText(), shadowOf(shown).getContentText().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(FormActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("BLOOD_PRESSURE", open.getStringExtra("form_name"));
    }

    @Test
    public void theSyncServiceReschedulesItselfAndTheDailyAlarmUploadsTheDataUsageLog() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        // A time change sent to the receiver is expected to start ReminderService, which is then
        // read from the started services.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setClass(app, ReminderReceiver.class));
        Ui.waitFor("the sync service", () -> true);
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), sync.getComponent().getClassName());
        // The service is built with the started intent and given one start command, after which it
        // should schedule its next sync.
        Robolectric.buildService(ReminderService.class, sync).create().startCommand(0, 1);
        Ui.waitFor("the next sync", () -> syncAlarm() != null);
        // The sync alarm's pending intent must start a service rather than send a broadcast.
        assertTrue(shadowOf(syncAlarm()).isService());

        File usage = new File(app.getFilesDir(), "dataUsage.log");
        assertTrue(usage.exists());
        String before = contents(usage);
        PendingIntent daily = null;
        // Keeps the last scheduled alarm whose intent carries the Upload_Data_Usage flag.
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getBooleanExtra("Upload_Data_Usage", false)) {
                daily = a.operation;
            }
        }
        fire(daily);
        // the uploaded records leave the file; what is logged after they were read, as the upload itself, stays
        Ui.waitFor("the data usage upload", () -> !contents(usage).startsWith(before));
    }

    private static String contents(File file) {
        try {
            // Reads with the platform's default charset.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // A missing or unreadable file reads as empty, so the poll keeps going instead of
            // throwing.
            return "";
        }
    }

    @Test
    public void reminderTimesFollowTheTrackersRules() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        // blood pressure: daily at 08:00; workout: Mondays, Wednesdays and Fridays at 18:00
        assertEquals(next(LocalTime.of(8, 0), EnumSet.allOf(DayOfWeek.class)),
                reminder(home, "Time to measure your blood pressure").getDisplayTime(), 1000);
        long workout = reminder(home, "Time for a workout").getDisplayTime();
        // Both times are compared within 1000 ms, and the workout alarm must be scheduled at its
        // time.
        assertEquals(next(LocalTime.of(18, 0), EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY)), workout, 1000);
        assertNotNull(alarmAt(workout));
    }

    /** The first time of day on one of the days from now on, in the phone's time zone. */
    private static long next(LocalTime time, Set<DayOfWeek> days) {
        LocalDateTime t = LocalDate.now().atTime(time);
        // Steps one day at a time from today until the time is not past and the weekday is
        // allowed. For 18:00 on Monday, Wednesday and Friday, checked on a Tuesday, Wednesday
        // 18:00 is returned; checked on a Monday before 18:00, that same Monday.
        while (t.isBefore(LocalDateTime.now()) || !days.contains(t.getDayOfWeek())) {
            t = t.plusDays(1);
        }
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static Reminder reminder(Context context, String text) {
        // The range from 0 to Long.MAX_VALUE takes in every reminder, and the first one with the
        // exact text wins.
        for (Reminder r : ReminderManager.getInstance(context).findReminderByTime(0, Long.MAX_VALUE)) {
            if (text.equals(r.getText())) {
                return r;
            }
        }
        throw new AssertionError("no reminder " + text);
    }

    private ScheduledAlarm alarmAt(long time) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The first alarm within one second of the time is returned.
            if (Math.abs(a.getTriggerAtMs() - time) < 1000) {
                return a;
            }
        }
        return null;
    }

    private PendingIntent syncAlarm() {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // The sync alarm is recognised by the service's sync action on its saved intent.
            if (ReminderService.ACTION_SYNC.equals(i.getAction())) {
                return a.operation;
            }
        }
        return null;
    }

    /** The alarm manager fires the reminder's alarm. */
    private void ring(Reminder reminder) throws Exception {
        ScheduledAlarm alarm = alarmAt(reminder.getDisplayTime());
        // A reminder with no scheduled alarm at its display time fails here, naming the reminder.
        assertNotNull("no alarm for " + reminder.getText(), alarm);
        fire(alarm.operation);
    }

    /**
     * Delivers an alarm's broadcast to the app's receiver, as the system does. (Robolectric keeps
     * only the actions of a manifest receiver's intent filters, not their data scheme, so it would
     * not match the alarm's renmevex: intent itself.)
     */
    private void fire(PendingIntent alarm) throws Exception {
        // A canceled pending intent fails the test rather than being delivered.
        assertFalse(shadowOf(alarm).isCanceled());
        app.sendBroadcast(new Intent(shadowOf(alarm).getSavedIntent()).setClass(app, ReminderReceiver.class));
        Ui.waitFor("the alarm", () -> true);
    }
}
