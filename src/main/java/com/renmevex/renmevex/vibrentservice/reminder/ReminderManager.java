/*
 * Keeps an in-memory list of reminders, sorted by start time and loaded from the local content
 * provider, and turns them into alarms through AlarmManager. syncReminders is the central path. It
 * cancels existing alarms and rebuilds every Reminder from its row. It then adjusts each status
 * from tracker state, repeated food log titles, dismissed checklist ids and today's journal
 * entries. After that, scheduleAlerts computes each next display time from the reminder's RRULE
 * and collects today's pending reminders into the checklist. All state is static and shared
 * through the single instance, whose monitor guards the list during sync, destroy, snooze and
 * tracker filtering.
 */
package com.renmevex.renmevex.vibrentservice.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.ical.compat.jodatime.DateTimeIterator;
import com.google.ical.compat.jodatime.DateTimeIteratorFactory;
import com.google.ical.values.RRule;
import com.google.ical.values.WeekdayNum;
import com.renmevex.renmevex.vibrentservice.TrackerService;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Status;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.UserPreference;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Minutes;

public class ReminderManager
{
    private static final String TAG = "ReminderManager";
    /**
     * Replaced on every getInstance call, so later database and alarm work uses the context passed
     * most recently.
     */
    private static Context sContext;
    /**
     * Created by the first getInstance call; its monitor serves as the lock for the reminder list
     * and the checklist.
     */
    private static ReminderManager sInstance;
    /**
     * Every reminder loaded by the last sync, hidden ones included, kept sorted by start time.
     */
    private static List<Reminder> sReminders;
    /**
     * Pending reminders whose rule covers today's weekday; each scheduleAlerts run replaces it
     * with a new list.
     */
    private static List<Reminder> sChecklist;

    /**
     * Request code shared by every reminder broadcast; alarms are told apart by the intent's data
     * URI instead.
     */
    public static final int SHOW_REMINDER = 0;
    public static final String ACTION_SHOW_REMINDER = "com.renmevex.renmevex.SHOW_REMINDER";

    public static final String EXTRA_REMINDER_ID = "reminder_id";
    public static final String EXTRA_APP_NAME = "app_name";

    /**
     * Orders reminders by ascending start time, using the sign of their difference narrowed to
     * int.
     */
    private static Comparator<Reminder> dateComparator = new Comparator<Reminder>()
    {
        @Override
        public int compare(Reminder lhs, Reminder rhs)
        {
            return (int) (lhs.getStartTime() - rhs.getStartTime());
        }
    };

    /**
     * The first call creates the instance and its empty list and runs a full sync before
     * returning, so the first caller gets loaded reminders and a built checklist. Later calls only
     * swap in the new context.
     */
    public synchronized static ReminderManager getInstance(Context context)
    {
        sContext = context;

        if (sInstance == null)
        {
            sInstance = new ReminderManager();

            synchronized (sInstance)
            {
                sReminders = new ArrayList<>();
            }

            sInstance.syncReminders();
        }

        return sInstance;
    }

    private ReminderManager()
    {
    }

    /**
     *  Reloads reminders from the local database and reschedules their alerts
     */ 
    public void syncReminders()
    {
        // Read once per sync; its dismissed checklist holds server ids that force DISMISSED
        // further down.
        UserPreference userPreference = UserPreference.fromPreferences(sContext);
        synchronized (sInstance)
        {
            // Cancels the alarms of the previous load before the list is emptied, since
            // cancelAlert needs each reminder's id to rebuild its intent.
            if (sReminders != null)
            {
                destroyAll();
                sReminders.clear();
            }

            // Titles of food log reminders already seen in this pass; a second reminder with the
            // same title is hidden.
            List<String> logEntryFormNames = new ArrayList<>();

            Cursor reminders = sContext.getContentResolver().query(LocalDatabase.getReminderUri(), null, null, null,
                    null);
            List<String> completedLogs = new ArrayList<>();
            // Groups reminders by tracker id, general ones under -1, for the journal matching pass
            // after the cursor loop.
            Map<Long,List<Reminder>> trackerReminderMap = new HashMap<>();
            // Holds only trackers actually found in the database, keyed by id; the matching pass
            // walks these.
            Map<Long,Tracker> trackers = new HashMap<>();
            if (reminders != null)
            {
                // On an empty cursor isAfterLast is already true after moveToFirst, so the loop
                // body never runs.
                reminders.moveToFirst();
                while (!reminders.isAfterLast())
                {
                    long id = reminders.getLong(reminders.getColumnIndex("id"));
                    String text = reminders.getString(reminders.getColumnIndex("title"));
                    String icalString = reminders.getString(reminders.getColumnIndex("rrule"));

                    reminders.getLong(reminders.getColumnIndex("form_id"));

                    String fromName = reminders.getString(reminders.getColumnIndex("form_name"));
                    long startTime = reminders.getLong(reminders.getColumnIndex("start_time"));
                    long displayTime = reminders.getLong(reminders.getColumnIndex("display_time"));
                    Status status = Status.valueOf(reminders.getString(reminders.getColumnIndex("status")));
                    long serverId = reminders.getLong(reminders.getColumnIndex("server_id"));
                    long trackerId = reminders.getLong(reminders.getColumnIndex("tracker_id"));
                    boolean isActive = reminders.getInt(reminders.getColumnIndex("is_active")) == 1;
                    int modes = reminders.getInt(reminders.getColumnIndex("reminder_modes"));
                    // Looked up by the row's form name in the log entry category; a form whose
                    // data source is food triggers the repeated-title rule below.
                    Form form = Form.findFormByName(sContext, fromName, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);
                    // Queried once per row; null when no tracker row matches the id.
                    Tracker tracker = getTrackerFromDB(trackerId);
                    try
                    {
                        // A malformed rrule raises ParseException, which logs and skips just this
                        // row.
                        Reminder r = new Reminder(id, text, new RRule(icalString), status);
                        r.setStartTime(startTime);
                        r.setFormName(fromName);
                        r.setDisplayTime(displayTime);
                        r.setServerId(serverId);
                        r.setTrackerId(trackerId);
                        // A tracker id of -1 marks a general reminder; any other value marks a
                        // tracker reminder.
                        r.setReminderType(trackerId == -1 ? TrackerService.ReminderType.GENERAL :
                            TrackerService.ReminderType.TRACKER);
                        r.setActive(isActive);
                        r.setRminderOffset(0);
                        r.setModes(getReminderModes(modes));
                        // Checked in order: an inactive tracker or one whose end date has passed
                        // hides the reminder first, then an inactive reminder, then a repeated
                        // food log title. An end date of -1 means the tracker has no end.
                        if (tracker != null && (!tracker.isActive() || (tracker.getEndDate() != -1
                            && tracker.getEndDate() < System.currentTimeMillis())))
                        {
                            r.setStatus(Status.HIDDEN);
                        }
                        else if (!r.isActive())
                        {
                            r.setStatus(Status.HIDDEN);
                        }
                        else if (form != null && form.getType().getDataSourceId() ==
                                                 FormType.DataSource.FOOD.getId())
                        {
                            if(logEntryFormNames.contains(text))
                            {
                                r.setStatus(Status.HIDDEN);
                            }
                            else
                            {
                                logEntryFormNames.add(text);
                            }
                        }
                        // Runs after the hiding rules, so a dismissed server id turns even a
                        // hidden reminder into DISMISSED, and scheduleAlerts then treats it as
                        // visible.
                        if(userPreference.getDismissedChecklist() != null &&
                            userPreference.getDismissedChecklist().contains(r.getServerId()))
                        {
                            r.setStatus(Status.DISMISSED);
                        }

                        if(r.getStatus() == Status.PENDING)
                        {
                            if (fromName != null && fromName.length() >0 && !completedLogs.contains(fromName))
                            {
                                completedLogs.add(fromName);
                            }
                        }
                        // Added to the shared list before grouping, so it stays loaded even if the
                        // grouping below fails.
                        addReminder(r);
                        try
                        {
                            // Creates the group on the first sight of a tracker id, then appends.
                            if(trackerReminderMap.get(r.getTrackerId())==null)
                            {
                                List<Reminder> reminderList = new ArrayList<>();
                                trackerReminderMap.put(r.getTrackerId(),reminderList);
                            }
                            trackerReminderMap.get(r.getTrackerId()).add(r);
                            if (tracker != null)
                            {
                                trackers.put(trackerId,tracker);
                            }
                        }
                        catch(Exception exp)
                        {
                            LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
                        }

                    }
                    catch (ParseException e)
                    {
                        LogManager.getLogManager(sContext).log(LogType.ERROR, e);
                    }

                    reminders.moveToNext();
                }
                reminders.close();
            }
            // Second pass: each journal entry logged today under one of a tracker's log names
            // completes one of that tracker's reminders.
            try {
                DateTime dateTimeNow = DateTime.now();
                if(sReminders.size()>0)
                {
                    for(Tracker tracker :  trackers.values())
                    {
                        // Trackers without log names cannot be matched against the journal and are
                        // skipped.
                        List<String> logNames=tracker.getType().getLogNameList();
                        if (logNames==null || logNames.size()==0)
                        {
                            continue;
                        }

                        List<Reminder> logEntries = trackerReminderMap.get(tracker.getId());
                        if (logEntries==null)
                        {
                            continue;
                        }
                        for (String logName : logNames)
                        {
                             // Entries for this log name from local midnight up to now, newest
                             // first. The cursor variable is reused so the outer catch can close
                             // it.
                             reminders = sContext.getContentResolver().query(LocalDatabase.getJournalUri(),
                                     new String[]{"date"},
                                     "date BETWEEN ? AND ? AND form_name=?",
                                     new String[]{String.valueOf(dateTimeNow.withMillisOfDay(0).getMillis()),String.valueOf(dateTimeNow.getMillis()),logName}
                                     , "date DESC");
                            if (reminders != null)
                            {
                                if (reminders.getCount() > 0)
                                {
                                    reminders.moveToFirst();

                                    while (!reminders.isAfterLast())
                                    {
                                        try
                                        {
                                            long logEntryTime = reminders.getLong(reminders.getColumnIndex("date"));
                                            // Re-sorts the tracker's reminders by the distance
                                            // between their start time and the entry's time of
                                            // day. Example: an entry at 08:10 gives 29,400,000 ms;
                                            // reminders starting at 08:00 (28,800,000) and 20:00
                                            // (72,000,000) are 600,000 and 42,600,000 away, so the
                                            // 08:00 one comes first.
                                            Collections.sort(logEntries, new DiffComparator(logEntryTime - getStartOfToday()));
                                            for (Reminder reminder : logEntries)
                                            {
                                                // Only the closest reminder still PENDING or
                                                // DISMISSED is completed, so two entries in one day
                                                // complete two different reminders. If the 08:00 one
                                                // is already COMPLETE, the 20:00 one is taken.
                                                if (reminder.getStatus() == Status.PENDING || reminder.getStatus() == Status.DISMISSED)
                                                {
                                                    reminder.setStatus(Status.COMPLETE);
                                                    // A completed reminder no longer needs its pending
                                                    // alarm.
                                                    cancelAlert(reminder);
                                                    break;
                                                }
                                            }
                                        } catch (Exception exp)
                                        {
                                            LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
                                        }
                                        reminders.moveToNext();
                                    }
                                }
                                reminders.close();
                            }
                        }
                    }
                }
            }
            catch(Exception exp)
            {
                // Closes whichever cursor the variable last held when an exception cuts the pass
                // short.
                if( reminders != null)
                {
                    reminders.close();
                }
                LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
            }
            trackerReminderMap.clear();
            trackers.clear();
            // Final order by start time before alarms are computed; the checklist inherits this
            // order because it is built by walking this list.
            Collections.sort(sReminders, dateComparator);
            scheduleAlerts();
        }
    }

    /**
     * Reads the stored mode number by its decimal digits. 2 and 3 side by side give CHECKLIST and
     * LOCAL, otherwise any 3 gives CHECKLIST, otherwise any 2 gives LOCAL, and no match gives an
     * empty list. Examples: 23, 32 and 123 give both, 203 gives CHECKLIST, 12 gives LOCAL, 0 gives
     * none.
     */
    private static ArrayList<TrackerService.ReminderMode> getReminderModes(int modes) {
        ArrayList<TrackerService.ReminderMode> modeList = new ArrayList<>();
        String checkModes_23 = String.valueOf(modes);
        if (checkModes_23.contains("23") || checkModes_23.contains("32")) {
            modeList.add(TrackerService.ReminderMode.CHECKLIST);
            modeList.add(TrackerService.ReminderMode.LOCAL);
        }
        else if(checkModes_23.contains("3"))
        {
            modeList.add(TrackerService.ReminderMode.CHECKLIST);
        }
        else if(checkModes_23.contains("2"))
        {
            modeList.add(TrackerService.ReminderMode.LOCAL);
        }
        return modeList;
    }

    /**
     * Builds a Tracker from the row with this id, or returns null when no row exists or reading
     * fails. Stored zero dates become -1, the value the sync treats as unset.
     */
    public Tracker getTrackerFromDB(long trackerId) {
        Cursor cursor = null;
        Tracker tracker = null;
        try {
            cursor = sContext.getContentResolver().query(LocalDatabase.getTrackerUri(), null, "id=?", new String[]{String.valueOf(trackerId)}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                    cursor.moveToFirst();
                    long id = cursor.getLong(cursor.getColumnIndex("id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    TrackerType type = TrackerType.getTrackerTypeById(sContext,(int)cursor.getLong(cursor.getColumnIndex("type_id")));
                    TrackerCategory.getTrackerCategoryById(sContext, (int) cursor.getLong(cursor.getColumnIndex("category_id")));
                    boolean enabled = (cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
                    long start = cursor.getLong(cursor.getColumnIndex("start"));
                    long end = cursor.getLong(cursor.getColumnIndex("end"));
                    String lastUpdatedBy = cursor.getString(cursor.getColumnIndex("updated_by"));
                    long lastUpdated = cursor.getLong(cursor.getColumnIndex("updated_on"));
                    long programId = cursor.getLong(cursor.getColumnIndex("program_id"));
                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    String displayMessage = cursor.getString(cursor.getColumnIndex("display_message"));
                    String trackerGoal=cursor.getString(cursor.getColumnIndex("tracker_goal"));
                    String trackerCreator=cursor.getString(cursor.getColumnIndex("tracker_creator"));
                    String badgeTitle=cursor.getString(cursor.getColumnIndex("badge_title"));
                    tracker = new Tracker(id, type);
                    tracker.setName(name);
                    tracker.setEnabled(enabled);
                    tracker.setStartDate(start != 0 ? start : -1);
                    tracker.setEndDate(end != 0 ? end : -1);
                    tracker.setLastUpdatedBy(lastUpdatedBy);
                    tracker.setLastUpdated(lastUpdated != 0 ? lastUpdated : -1);
                    tracker.setProgramId(programId);
                    tracker.setDescription(description);
                    tracker.setDisplayMessage(displayMessage);
                    tracker.setTrackerGoal(trackerGoal);
                    tracker.setTrackerCreator(trackerCreator);
                    tracker.setBadgeTitle(badgeTitle);
                }
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            LogManager.getLogManager(sContext).log(LogType.ERROR, e);
        }

        return tracker;
    }


    /**
     * Sorts after every insert so the shared list stays ordered by start time while the sync is
     * still filling it.
     */
    private void addReminder(Reminder reminder) throws ParseException
    {
        sReminders.add(reminder);
        Collections.sort(sReminders, dateComparator);
    }

    /**
     * For each reminder that is not hidden, picks the next alarm time and schedules it, and
     * collects pending reminders due today into a fresh checklist. An exception on one reminder is
     * logged and the loop moves on to the next.
     */
    private void scheduleAlerts()
    {
        if(sReminders!=null)
        {
            sChecklist =new ArrayList<>();
            for (Reminder r : sReminders)
            {
                try
                {
                    long nextDisplayTime = -1;
                    if (r.getStatus() == Status.HIDDEN)
                    {
                        continue;
                    }
                    // Milliseconds since local midnight counting hours and minutes only; start
                    // times are compared as offsets within the day.
                    long timeOfDay = getTimeComponentNow();

                    // A PENDING reminder whose start is still ahead today gets today's occurrence.
                    // A start already passed, or a COMPLETE or DISMISSED reminder, gets the first
                    // occurrence from tomorrow on. A reminder in any other status with a start
                    // still ahead keeps -1.
                    if (r.getStartTime() >= timeOfDay && r.getStatus() != Status.COMPLETE && r.getStatus() != Status.DISMISSED)
                    {
                        if (r.getStartTime() >= timeOfDay && r.getStatus() == Status.PENDING)
                        {
                            nextDisplayTime = ReminderManager.calculateDisplayTimeToday(r);
                        }
                    }
                    else
                    {
                        nextDisplayTime = ReminderManager.calculateDisplayTimeFuture(r);
                    }

                    // On -1 no alarm is set.
                    if (nextDisplayTime != -1)
                    {
                        r.setDisplayTime(nextDisplayTime);
                        scheduleAlert(r);
                    }
                    // Checklist membership depends only on status and weekday, not on whether an
                    // alarm was scheduled.
                    if (r.getStatus() == Status.PENDING)
                    {
                        boolean avoidThis = false;
                        Calendar calendar = Calendar.getInstance();
                        RRule rRule = r.getRRule();
                        List<WeekdayNum> byDay = rRule.getByDay();

                        Date d = calendar.getTime();
                        // Two-letter weekday code of today, e.g. "MO"
                        String todaysInitial = d.toString().substring(0, 2).toUpperCase();
                        // A rule listing seven or more BYDAY entries puts the reminder on the
                        // checklist every day. Otherwise today's code must equal one entry's
                        // string form, and an empty BYDAY list keeps the reminder off.
                        if (byDay.size() < 7)
                        {
                            avoidThis = true;
                            for (int i = 0; i < byDay.size(); i++)
                            {
                                String dayOfWeek = byDay.get(i).toString();

                                if (dayOfWeek.equals(todaysInitial))
                                {
                                    avoidThis = false;
                                    break;
                                }
                            }
                        }

                        if (avoidThis)
                            continue;

                        sChecklist.add(r);
                    }
                }
                catch(Exception exp)
                {
                    LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
                }
            }
        }
    }

    /**
     * Changes only reminders held in memory; an unknown id is ignored. The new status is saved at
     * once, and COMPLETE or DISMISSED also cancels the pending alarm.
     */
    public void updateReminder(long id, Status status)
    {
        Reminder reminder = findReminder(id);
        if (reminder != null)
        {
            reminder.setStatus(status);
            saveReminder(reminder);

            if (status == Status.COMPLETE || status == Status.DISMISSED)
            {
                cancelAlert(reminder);
            }

        }
    }

    /**
     * Moves the display time to ten minutes from now, saves it and replaces the alarm; for
     * example, a snooze at 14:05 fires at 14:15. The start time is untouched.
     */
    public void snooze(long id)
    {
        Reminder reminder = findReminder(id);

        if (reminder != null)
        {
            reminder.setDisplayTime(DateTime.now().plus(Minutes.ONE.multipliedBy(10)).getMillis());
            saveReminder(reminder);
            scheduleAlert(reminder);

            synchronized (sInstance)
            {
                Collections.sort(sReminders, dateComparator);
            }
        }
    }

    /**
     * Linear scan of the loaded list; returns the first reminder with this local id, or null.
     */
    public Reminder findReminder(long id)
    {
        Reminder reminder = null;

        for (Reminder r : sReminders)
        {
            if (r.getId() == id)
            {
                reminder = r;
                break;
            }
        }

        return reminder;
    }

    /**
     * Inclusive bounds on start time, compared as stored, the same offsets from midnight that
     * scheduleAlerts uses.
     */
    public List<Reminder> findReminderByTime(long startTime, long endTime)
    {
        List<Reminder> filteredReminders = new ArrayList<>();
        for (Reminder r : sReminders)
        {
            if (startTime <= r.getStartTime() && r.getStartTime() <= endTime)
            {
                filteredReminders.add(r);
            }
        }

        return filteredReminders;
    }

    /**
     * Reads from the database rather than the loaded list, so the result is a new object with the
     * stored status and none of the sync's adjustments. Returns null when no row matches or the
     * rrule cannot be parsed.
     */
    public Reminder findByServerId(long serverId)
    {
        Cursor c = sContext.getContentResolver().query(LocalDatabase.getReminderUri(), null,
                "server_id=?", new String[]{String.valueOf(serverId)}, null);

        Reminder reminder = null;
        if (c != null)
        {
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                reminder = buildFromCursor(c);
            }
            c.close();
        }

        return reminder;
    }

    /**
     * Inserts when the id is -1 and returns the new row id, which is also set on the reminder;
     * otherwise updates the row at the id-appended URI and returns the count of rows changed.
     * Example: an insert whose URI ends in 42 gives the reminder id 42.
     */
    public long saveReminder(Reminder reminder)
    {
        long returnId;
        ContentValues values = new ContentValues();
        values.put("title", reminder.getText());
        values.put("display_time", reminder.getDisplayTime());
        values.put("status", reminder.getStatus().name());
        values.put("start_time", reminder.getStartTime());
        values.put("rrule", reminder.getRRule().toIcal());
        values.put("server_id", reminder.getServerId());
        values.put("reminder_modes", reminder.getBinaryReminderMode());
        if(reminder.isActive())
        {
            values.put("is_active", 1);
        }
        else
        {
            values.put("is_active", 0);
        }
        // Form name and tracker id are written only when set, so an update leaves those stored
        // columns as they were when the name is empty or the id is -1.
        if (reminder.getFormName() != null && reminder.getFormName().length() > 0)
        {
            values.put("form_name", reminder.getFormName());
        }

        if (reminder.getTrackerId() != -1)
        {
            values.put("tracker_id", reminder.getTrackerId());
        }

        if (reminder.getId() == -1)
        {
            Uri uri = sContext.getContentResolver().insert(LocalDatabase.getReminderUri(), values);
            returnId = Long.parseLong(uri.getLastPathSegment());
            reminder.setId(returnId);
        }
        else
        {
            Log.i(TAG, "sContext == " + sContext + "reminder == " + reminder +"values ==" + values);
            returnId = sContext.getContentResolver().update(Uri.withAppendedPath(LocalDatabase.getReminderUri(),
                    String.valueOf(reminder.getId())), values, null, null);
        }
        return returnId;
    }
    /**
     * Seconds and milliseconds are dropped. Example: at 14:37:50 the result is 14 × 3,600,000 + 37
     * × 60,000 = 52,620,000.
     */
    private static long getTimeComponentNow()
    {
        long ret = 0;
        Calendar now = Calendar.getInstance();
        ret += now.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
        ret += now.get(Calendar.MINUTE) * 60 * 1000;

        return ret;
    }
    /**
     * Epoch milliseconds of today's local midnight; subtracting it turns a journal timestamp into
     * a time-of-day offset.
     */
    private static long getStartOfToday()
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }

    /**
     * Finds the first occurrence of the reminder's rule on or after today's local midnight,
     * anchored at today's date and the start time. The result can fall on a later day when the
     * rule leaves out today. Returns epoch milliseconds, or -1 when the iterator throws, for
     * example when the rule has run out.
     */
    private static long calculateDisplayTimeToday(Reminder reminder) throws ParseException
    {
        DateTime now = DateTime.now();
        long nextTime = -1;
        // Stores the start offset as the display time first; scheduleAlerts replaces it only when
        // a real time comes back.
        reminder.setDisplayTime(reminder.getStartTime());

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());

        long startTimeOffset = reminder.getStartTime();
        // Splits the offset into clock fields. Example: 30,600,000 ms gives 8 hours, 30 minutes
        // and 0 seconds, so the anchor is 08:30 today.
        int hours = (int) startTimeOffset / (3600 * 1000);
        int minutes = (int) (startTimeOffset % (3600 * 1000)) / (60 * 1000);
        int seconds = (int) (startTimeOffset % (3600 * 1000) % (60 * 1000)) / 1000;
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);

        Log.i(TAG, "last display time was " + new DateTime(reminder.getDisplayTime()).toString());
        DateTime now_24hrs = new DateTime(cal.getTimeInMillis());

        // The series starts the day before: its start always counts as an occurrence, even on a
        // day the rule leaves out, and the loop below skips it.
        DateTimeIterator iterator = DateTimeIteratorFactory.createDateTimeIterator(
                reminder.getRRule().toIcal(), now_24hrs.minusDays(1), now_24hrs.getZone(), true);

        iterator.advanceTo(new DateTime(reminder.getDisplayTime()));
        try
        {
            DateTime next = iterator.next().withZone(DateTimeZone.getDefault());

            // Drops the anchor-day occurrence and any other occurrence before today's midnight.
            while (next.toLocalDateTime().isBefore(now.withMillisOfDay(0).toLocalDateTime()))
            {
                next = iterator.next();
            }

            Log.i(TAG, "next display time is " + next.toString());
            nextTime = next.getMillis();

        }
        catch (Exception e)
        {
            LogManager.getLogManager(sContext).log(LogType.ERROR, e);
        }

        return nextTime;
    }

    /**
     * Finds the first occurrence of the rule on or after tomorrow's local midnight, anchored at
     * today's date and the start time. Example: a daily 08:30 rule checked at 10:00 gives tomorrow
     * at 08:30, and a Monday-only rule checked on a Monday gives the next Monday. Returns -1 when
     * iteration throws.
     */
    private static long calculateDisplayTimeFuture(Reminder reminder) throws ParseException
    {
        DateTime now = DateTime.now();
        long nextTime = -1;
        reminder.setDisplayTime(reminder.getStartTime());
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());

        // Start Time
        long startTimeOffset = reminder.getStartTime();
        int hours = (int) startTimeOffset / (3600 * 1000);
        int minutes = (int) (startTimeOffset % (3600 * 1000)) / (60 * 1000);
        int seconds = (int) (startTimeOffset % (3600 * 1000) % (60 * 1000)) / 1000;
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);

        Log.i(TAG, "last display time was " + new DateTime(reminder.getDisplayTime()).toString());
        DateTime now_24hrs = new DateTime(cal.getTimeInMillis());
        DateTimeIterator iterator = DateTimeIteratorFactory.createDateTimeIterator(
                reminder.getRRule().toIcal(), now_24hrs, now_24hrs.getZone(), true);

        // Skips ahead to tomorrow at the start time; the loop below still drops anything before
        // tomorrow's midnight.
        iterator.advanceTo(new DateTime(now.withMillisOfDay((int) startTimeOffset).plus(Days.ONE)));
        try
        {
            DateTime next = iterator.next();

            while (next.isBefore(now.withMillisOfDay(0).plus(Days.ONE)))
            {
                next = iterator.next();
            }

            Log.i(TAG, "next display time is " + next.toLocalDateTime().toString());
            nextTime = next.getMillis();
        }
        catch (Exception e)
        {
            LogManager.getLogManager(sContext).log(LogType.ERROR, e);
        }

        return nextTime;
    }

    /**
     * Returns the list built by the last scheduleAlerts, not a copy; the next sync replaces it
     * with a new list.
     */
    public List<Reminder> getChecklist()
    {
        synchronized (sInstance)
        {
            return sChecklist;
        }
    }

    /**
     * Builds a reminder from the cursor's current row, keeping the stored status as is; returns
     * null when the rrule fails to parse. The caller positions and closes the cursor.
     */
    private static Reminder buildFromCursor(Cursor cursor)
    {
        Reminder reminder = null;
        long id = cursor.getLong(cursor.getColumnIndex("id"));
        String text = cursor.getString(cursor.getColumnIndex("title"));
        String icalString = cursor.getString(cursor.getColumnIndex("rrule"));
        cursor.getLong(cursor.getColumnIndex("form_id"));
        String fromName = cursor.getString(cursor.getColumnIndex("form_name"));
        long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
        long displayTime = cursor.getLong(cursor.getColumnIndex("display_time"));
        Status status = Status.valueOf(cursor.getString(cursor.getColumnIndex("status")));
        long serverId = cursor.getLong(cursor.getColumnIndex("server_id"));
        long trackerId = cursor.getLong(cursor.getColumnIndex("tracker_id"));
        boolean isActive = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
        int modes = cursor.getInt(cursor.getColumnIndex("reminder_modes"));
        try
        {
            reminder = new Reminder(id, text, new RRule(icalString), status);
            reminder.setStartTime(startTime);
            reminder.setFormName(fromName);
            reminder.setDisplayTime(displayTime);
            reminder.setStatus(status);
            reminder.setServerId(serverId);
            reminder.setTrackerId(trackerId);
            reminder.setActive(isActive);
            reminder.setRminderOffset(0);
            reminder.setModes(getReminderModes(modes));
        }
        catch (ParseException e)
        {
            Log.e(TAG, "Failed to parse rrule: " + icalString, e);
            LogManager.getLogManager(sContext).log(LogType.ERROR, e);
            reminder = null;
        }

        return reminder;
    }

    /**
     * Sets a wake-up alarm only when the display time is not in the past and the reminder is
     * active and notifying; otherwise does nothing.
     */
    public void scheduleAlert(Reminder reminder)
    {
        if(reminder.getDisplayTime() >= System.currentTimeMillis() && reminder.isActive() && reminder.isNotification())
        {
            AlarmManager alarmManager = (AlarmManager)sContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ACTION_SHOW_REMINDER);
            String appName = sContext.getApplicationInfo().packageName;
            // Only broadcasts bound to the package reach its manifest receiver (Android 8 on).
            intent.setPackage(appName);

            Uri data = new Uri.Builder().scheme("renmevex").authority(appName).path("reminder")
                    .encodedQuery(String.format("id=%d", reminder.getId())).build();
            intent.setData(data);
            Log.i(TAG, String.format("Buiding Intent{ACTION=%s, DATA=%s}", ACTION_SHOW_REMINDER, data.toString()));

            PendingIntent pendingIntent = PendingIntent.getBroadcast(sContext, SHOW_REMINDER,
                    intent, PendingIntent.FLAG_ONE_SHOT);

            // From KitKat on, set may deliver late, so setExact keeps the alarm on time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        reminder.getDisplayTime(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getDisplayTime(), pendingIntent);
            }


            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            Log.i(TAG, "Adding reminder " + reminder.getText() + " for " +
                    dateFormat.format(new Date(reminder.getDisplayTime())));
        }
    }

    /**
     * Schedules a daily, inexact wake-up broadcast with id -1 and the Upload_Data_Usage extra.
     * Only the hour is set, so a call at 09:12:30 first targets 18:12:30 today.
     * FLAG_UPDATE_CURRENT reuses a matching PendingIntent with fresh extras, and AlarmManager
     * replaces its earlier alarm.
     */
    public void setRecurringAlarm()
    {
        Calendar updateTime = Calendar.getInstance();
        updateTime.set(Calendar.HOUR_OF_DAY, 18);

        Intent iReminder = new Intent(ACTION_SHOW_REMINDER);
        String appName = sContext.getApplicationInfo().packageName;
        iReminder.setPackage(appName);
        Uri data = new Uri.Builder().scheme("renmevex").authority(appName).path("reminder")
                .encodedQuery(String.format("id=%d", -1)).build();
        iReminder.putExtra("Upload_Data_Usage", true);
        iReminder.setData(data);

        PendingIntent recurringDownload = PendingIntent.getBroadcast(sContext,
                SHOW_REMINDER, iReminder, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP,	updateTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, recurringDownload);
    }

    /**
     * Cancels every loaded reminder's alarm, then empties the list under the instance lock.
     */
    public void destroyAll()
    {
        synchronized (sInstance)
        {
            if (sReminders != null)
            {
                for (Reminder r : sReminders)
                {
                    cancelAlert(r);
                }

                sReminders.clear();
            }
        }
    }

    /**
     * Rebuilds the same action, package, data and request code used by scheduleAlert, because
     * AlarmManager.cancel matches on an equal PendingIntent. A change to either method must be
     * mirrored in the other.
     */
    public void cancelAlert(Reminder reminder)
    {
        AlarmManager alarmManager = (AlarmManager)sContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_SHOW_REMINDER);
        String appName = sContext.getApplicationInfo().packageName;
        intent.setPackage(appName);

        Uri data = new Uri.Builder().scheme("renmevex").authority(appName).path("reminder")
                .encodedQuery(String.format("id=%d", reminder.getId())).build();
        intent.setData(data);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(sContext, SHOW_REMINDER,
                       intent, PendingIntent.FLAG_ONE_SHOT);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Appends one line, timestamp then message, to fn_reminder.log in the app's external files
     * directory, creating the file if needed; I/O errors are logged, not thrown.
     */
    public static void logEvent(String msg)
    {
        try
        {

            File f = new File(sContext.getExternalFilesDir(null).getAbsolutePath() +
                    File.separator + "fn_reminder.log");
            if (!f.exists())
            {
                f.createNewFile();
            }

            FileWriter output = new FileWriter(f, true);
            DateTime now = new DateTime();
            output.append(now.toString()).append(" : ").append(msg).append("\n");
            output.close();
        } catch (IOException e) {
            LogManager.getLogManager(sContext).log(LogType.ERROR, e);
        }
    }

    /**
     * Copies the matching reminders into a new list under the lock; passing -1 returns the general
     * reminders.
     */
    public List<Reminder> getRemindersForTracker(long trackerId)
    {
        synchronized (sInstance)
        {
            List<Reminder> filtered = new ArrayList<>();
            for (Reminder reminder : sReminders)
            {
                if (reminder.getTrackerId() == trackerId)
                {
                    filtered.add(reminder);
                }
            }

            return filtered;
        }
    }

    /**
     * Orders reminders by how close their start time is to the given offset.
     */
    private class DiffComparator implements Comparator<Reminder>
    {
        /**
         * Time-of-day offset in milliseconds that each start time is measured against.
         */
        private long diffOffset;

        public DiffComparator(long diff)
        {
            diffOffset = diff;
        }

        /**
         * Ties return 0, so reminders equally far from the offset keep their prior order, since
         * Collections.sort is stable.
         */
        @Override
        public int compare(Reminder lhs, Reminder rhs) {
            if (Math.abs(diffOffset - lhs.getStartTime()) == Math.abs(diffOffset - rhs.getStartTime()))
            {
                return 0;
            }
            else if (Math.abs(diffOffset - lhs.getStartTime()) < Math.abs(diffOffset - rhs.getStartTime()))
            {
                return -1;
            }
            else if (Math.abs(diffOffset - lhs.getStartTime()) > Math.abs(diffOffset - rhs.getStartTime()))
            {
                return 1;
            }
            return 0;
        }
    }
}
