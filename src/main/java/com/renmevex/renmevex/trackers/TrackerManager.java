/*
 * Keeps an in-memory cache of health trackers read from the local content provider, and turns each
 * tracker plus the journal entries logged in the current day or week into a Badge that shows
 * progress against the tracker's first target. syncTrackers can pull trackers from the server on a
 * background thread; it then reloads the cache through getTrackersFromDB, which builds each
 * Tracker with its targets and reminders. getBadges walks the cached trackers and queries their
 * journal entries for the time window. It reduces those entries to one float according to the
 * type's badge logic, and reads -1 and -2 as the "record" and "attempted" states. Persistent
 * string maps link tracker reading types to log reading types, custom log fields and exercise
 * types. The two tracker maps and the badge list are all guarded by the monitor of mTrackers.
 */
package com.renmevex.renmevex.trackers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.TrackerService;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Badge;
import com.renmevex.renmevex.vibrentservice.entitiy.ExerciseType;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.entitiy.StoredHashMap;
import com.renmevex.renmevex.vibrentservice.entitiy.Target;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.meds.MedicationInfo;
import com.renmevex.renmevex.vibrentservice.meds.MedicationType;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * Used as a process-wide singleton. The static context and the icon map are set only by
 * getInstance, so getInstance must run before any other member, static or not, is used.
 */
public class TrackerManager {

    /**
     * Action of the broadcast sent after the server fetch, the reminder sync and the cache reload
     * have all finished; a failed server call sends nothing.
     */
    public static final String ACTION_REFRESH_COMPLETE = "com.renmevex.renmevex.tracker.REFRESH_COMPLETE";
    /**
     * Created on the first getInstance call; the constructor queries the tracker table, so that
     * first call reads the database on the caller's thread.
     */
    private static TrackerManager sInstance = null;
    /**
     * Overwritten with the application context on every getInstance call, so it does not hold any
     * activity passed in by a caller.
     */
    private static Context sContext = null;
    /**
     * Non-medication trackers keyed by their tracker type id, not by tracker id, so at most one
     * tracker per type is kept and a later row of the same type replaces an earlier one. Its
     * monitor also guards mMedicationTrackers and mBadges.
     */
    private Map<Long, Tracker> mTrackers = Collections.synchronizedMap(new HashMap<Long, Tracker>());
    /**
     * Medication trackers keyed by tracker id, since many of them share the medication type;
     * cleared and refilled together with mTrackers while the mTrackers lock is held.
     */
    private Map<Long, Tracker> mMedicationTrackers = Collections.synchronizedMap(new HashMap<Long, Tracker>());
    private static final String TAG = "TrackerManager";
    /**
     * Icon cache created together with the singleton; getIconForFormType dereferences it, so it
     * stays null until getInstance has run.
     */
    private static LinkedHashMap<String, Drawable> mIconMap = null;
    /**
     * Last list built by getBadges; null before the first build and again after clearBadgesCache.
     */
    private static List<Badge> mBadges = null;

    private TrackerManager(){
        // Needs sContext, which getInstance assigns before it calls this constructor.
        getTrackersFromDB();
    }

    /**
     * Records which log reading type a tracker reading type corresponds to; getLogReadingTypeId
     * reads this map back using the same string form of the id as the key.
     */
    public void addMapForTracker2LogReading(Integer trackerReadingId, Integer LogReadingId) {
        StoredHashMap.addHashMapEntry(sContext, "Tracker2LogReading", trackerReadingId.toString(), LogReadingId.toString());
    }

    /**
     * Links a tracker reading type to the server id of a custom log field; getCustomLogFieldId
     * reads it back, and badge totals compare the result with Field.getServerId.
     */
    public void addMapForTracker2CustomReading(Integer trackerReadingId, Integer LogReadingId) {
        StoredHashMap.addHashMapEntry(sContext, "Tracker2CustomReading", trackerReadingId.toString(), LogReadingId.toString());
    }

    /**
     * The key is the exercise type id and the value is the tracker reading type id. isExerciseType
     * scans the values, getExerciseTypeFormReadingType maps a value back to its key, and
     * getTrackerReadingTypeFromExerciseType goes from key to value.
     */
    public void addMapForExerciseType2TrackerReadingTypeMap(Integer excerciseType, Integer readingType) {
        StoredHashMap.addHashMapEntry(sContext, "ExerciseType2TrackerReadingType", excerciseType.toString(), readingType.toString());
    }

    /**
     * Maps an exercise type id to a log type id; getLogId reads it for exercise trackers.
     */
    public void addMapForExerciseType2LogTypeMap(Integer excerciseType, Integer logType) {
        StoredHashMap.addHashMapEntry(sContext, "ExerciseType2LogType", excerciseType.toString(), logType.toString());
    }

    /**
     * Maps an exercise type id to a reading type name, which getReadingTypeNameFromExerciseType
     * returns unchanged.
     */
    public void addMapForExerciseTypeMap(Integer key, String value) {
        StoredHashMap.addHashMapEntry(sContext, "ExerciseType", key.toString(), value);
    }

    /**
     * A missing mapping returns -1 without logging. A stored value that is not an integer is
     * logged and also returns -1, so callers cannot tell the two cases apart.
     */
    public int getLogReadingTypeId(Integer trackerReadingTypeId) {
        String value = StoredHashMap.getMapValue(sContext, "Tracker2LogReading", String.valueOf(trackerReadingTypeId));
        if (value != null)
        {
            try {
                return Integer.parseInt(value);
            }
            catch (Exception exp) {
                LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
            }
        }

        return -1;
    }

    /**
     * Linear, case-insensitive scan over every stored value; for example, a stored value "42"
     * matches readingTypeId 42. buildTracker uses this to give exercise targets a COUNT goal unit.
     */
    public boolean isExerciseType(int readingTypeId) {
        List<String> listValues = StoredHashMap.getMapValueList(sContext, "ExerciseType2TrackerReadingType");
        for(String id : listValues) {
            if (id.compareToIgnoreCase(String.valueOf(readingTypeId)) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reverse lookup that returns the first exercise type key, in key-set iteration order, whose
     * stored tracker reading type equals readingTypeId. If two exercise types map to the same
     * reading type, only one of them is found. Returns -1 when nothing matches.
     */
    public int getExerciseTypeFormReadingType(int readingTypeId) {
        Set<String> keyset = StoredHashMap.getKeySet(sContext, "ExerciseType2TrackerReadingType");
        for (String key : keyset) {
            String value = StoredHashMap.getMapValue(sContext, "ExerciseType2TrackerReadingType", key);
            if (value.compareToIgnoreCase(String.valueOf(readingTypeId)) == 0) {
                try {
                    return Integer.parseInt(key);
                }
                catch (Exception exp) {
                    LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
                }
            }
        }

        return -1;
    }

    /**
     * Forward lookup done by scanning every key instead of a direct get. The result is the value
     * stored under the matching key, parsed as an integer, or -1.
     */
    public int getTrackerReadingTypeFromExerciseType(int exerciseTypeId) {
        Set<String> keyset = StoredHashMap.getKeySet(sContext, "ExerciseType2TrackerReadingType");
        for (String key : keyset) {
            String value = StoredHashMap.getMapValue(sContext, "ExerciseType2TrackerReadingType", key);
            if (key.compareToIgnoreCase(String.valueOf(exerciseTypeId)) == 0) {
                try {
                    return Integer.parseInt(value);
                }
                catch (Exception exp) {
                    LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
                }
            }
        }

        return -1;
    }

    /**
     * There is no null check here: if the lookup returns null, parseInt throws, and the exception
     * is logged as an error before -1 is returned.
     */
    public int getLogTypeFromExerciseType(int exerciseType) {
        try {
            String value = StoredHashMap.getMapValue(sContext, "ExerciseType2LogType", String.valueOf(exerciseType));
            return Integer.parseInt(value);
        }
        catch (Exception exp) {
            LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
        }

        return -1;
    }

    /**
     * Returns whatever StoredHashMap gives for the key; no default is supplied when the key is
     * absent.
     */
    public String getReadingTypeNameFromExerciseType(int exerciseType) {
        return StoredHashMap.getMapValue(sContext, "ExerciseType", String.valueOf(exerciseType));
    }

    /**
     * An empty stored string is treated like a missing one; both return -1 without logging.
     */
    public int getCustomLogFieldId(Integer trackerReadingTypeId) {
        String value = StoredHashMap.getMapValue(sContext, "Tracker2CustomReading", String.valueOf(trackerReadingTypeId));
        if (value != null && value.length() > 0)
        {
            try {
                return Integer.parseInt(value);
            }
            catch (Exception exp) {
                LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
            }
        }

        return -1;
    }

    /**
     * Writes one stored map per tracker, named with the tracker id as a suffix. Each reading type
     * id is a key and the tracker id is the value, so the map's key set is the tracker's list of
     * reading types. An empty list writes nothing.
     */
    public void addMapForTrackerId2TrackerReadings(Integer trackerId, ArrayList<Integer> readingsList) {
        String mapName = "mTrackerId2TrackerReadingsMap_"+trackerId;

        for (int i=0; i<readingsList.size(); i++) {
            StoredHashMap.addHashMapEntry(sContext, mapName, readingsList.get(i).toString(), trackerId.toString());
        }
    }

    /**
     * Keys that do not parse as integers are logged and skipped, and the order follows the stored
     * key set. Callers in this class treat element 0 as the tracker's primary reading type.
     */
    public ArrayList<Integer> getTrackerReadingTypeIds(Integer trackerId)
    {
        ArrayList<Integer> listReading = new ArrayList<Integer>();

        String mapName = "mTrackerId2TrackerReadingsMap_"+trackerId;

        Set<String> keySet = StoredHashMap.getKeySet(sContext, mapName);
        for (String key : keySet) {
            try {
                listReading.add(Integer.parseInt(key));
            }
            catch (Exception exp) {
                LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
            }
        }

        return listReading;
    }

    static public TrackerManager getInstance(Context context) {
        // Assigned before the constructor runs, because the constructor's database query goes
        // through this context.
        sContext = ApplicationData.getAppContext();
        if (sInstance == null) {
            sInstance = new TrackerManager();
            mIconMap = new LinkedHashMap<String, Drawable>();
        }
        return sInstance;
    }

    /**
     * When withServer is false, reminders and the cache are reloaded on the caller's thread and
     * the badge cache is left as it is. When it is true, the network call, reminder sync and
     * reload run on a new thread and this method returns at once.
     */
    public void syncTrackers(boolean withServer) {
        if (withServer)
        {
            new Thread()
            {
                public void run() {
                    try {
                        FitNinjaResponseHandler rh = FitNinjaResponseHandler.getInstance(sContext);
                        String authToken = AppPrefs.getInstance(sContext).getString("auth_token");
                        String userId = Profile.fromPreferences(sContext).getUserId();

                        // The trackers fetched for the stored user id and auth token go to the
                        // response handler before the local reload below.
                        rh.handleGetTrackers(TrackerService.getInstance(sContext).getAllTrackers(userId, authToken));
                    } catch (Exception e) {
                        LogManager.getLogManager(sContext).log(LogType.ERROR, e);
                        // Any failure while fetching or handling ends the thread here, so
                        // reminders are not synced, the cache is not reloaded and no refresh
                        // broadcast is sent.
                        return;
                    }
                    ReminderManager.getInstance(sContext).syncReminders();
                    // Runs after the reminder sync because buildTracker attaches each tracker's
                    // reminders from ReminderManager.
                    getTrackersFromDB();
                    // Drops the cached badges so the next getBadges call recomputes them from the
                    // reloaded trackers.
                    clearBadgesCache();

                    Intent intentRefreshComplete = new Intent(ACTION_REFRESH_COMPLETE);
                    // Sent from the worker thread once the cache is refreshed, so receivers can
                    // query the new state.
                    sContext.sendBroadcast(intentRefreshComplete);
                }
            }.start();
        }
        else
        {	ReminderManager.getInstance(sContext).syncReminders();
            getTrackersFromDB();
        }

    }

    /**
     * Rebuilds both maps from scratch while holding the mTrackers lock, so readers that
     * synchronize on it never see a half-filled cache. A row that fails to build is logged and
     * skipped, and a null cursor leaves both maps empty.
     */
    public void getTrackersFromDB() {
        synchronized (mTrackers) {
            mTrackers.clear();
            mMedicationTrackers.clear();
            Cursor cursor = sContext.getContentResolver().query(LocalDatabase.getTrackerUri(), null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        try {
                            Tracker nextTracker = buildTracker(cursor);
                            // Trackers whose type id did not resolve to a TrackerType are dropped.
                            if (nextTracker != null && nextTracker.getType() != null) {
                                // Medication trackers go into the map keyed by tracker id and all
                                // others into the map keyed by type id; the label test ignores
                                // case.
                                if (nextTracker.getType().getLabel().compareToIgnoreCase("MEDICATION_TRACKER") == 0) {
                                    mMedicationTrackers.put(nextTracker.getId(), nextTracker);
                                }
                                else {
                                    mTrackers.put((long) nextTracker.getType().getId(), nextTracker);
                                }
                            }
                        } catch (Exception e) {
                            LogManager.getLogManager(sContext).log(LogType.ERROR, e);
                        }
                        // The cursor advances even after an exception, so one bad row does not
                        // stop the loop.
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * A medication tracker passed here is ignored; any other tracker replaces the cached tracker
     * of the same type. A tracker with a null type throws.
     */
    public void addTracker(Tracker tracker) {
        synchronized (mTrackers)
        {
            if (tracker.getType().getLabel().compareToIgnoreCase("MEDICATION_TRACKER") != 0)
            {
                mTrackers.put((long) tracker.getType().getId(), tracker);
            }
        }
    }

    public Collection<TrackerCategory> getCategoryList() {
        // Delegates to TrackerCategory on every call; nothing is cached here.
        return TrackerCategory.getAllCategory(sContext);
    }

    /**
     * Keeps the tracker types whose category id equals the given category's id, then clears the
     * collection that getAllTrackerTypes returned.
     */
    public List<TrackerType> getAllTrackersForCategory(TrackerCategory category) {
        List<TrackerType> categoryTrackers = new ArrayList<TrackerType>();
        Collection<TrackerType> trackerTypes = TrackerType.getAllTrackerTypes(sContext);
        for (TrackerType next : trackerTypes) {
            if (next.getCategory().getId() == category.getId()) {
                categoryTrackers.add(next);
            }
        }
        trackerTypes.clear();
        return categoryTrackers;
    }

    /**
     * Reads the tracker row at the cursor's current position without moving the cursor, then runs
     * a second query for that tracker's targets and attaches its reminders. If target loading
     * fails, the failure is logged and the tracker is still returned with whatever targets were
     * added before it.
     */
    private Tracker buildTracker(Cursor cursor) {
        Tracker tracker = null;

        long id = cursor.getLong(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        TrackerType type = TrackerType
                .getTrackerTypeById(
                        sContext,
                        (int) cursor.getLong(cursor
                                .getColumnIndex("type_id")));
        boolean enabled = cursor
                .getInt(cursor.getColumnIndex("enabled")) == 1;
        long startDate = cursor.getLong(cursor
                .getColumnIndex("start"));
        long endDate = cursor.getLong(cursor.getColumnIndex("end"));
        String updatedBy = cursor.getString(cursor
                .getColumnIndex("updated_by"));
        long updatedOn = cursor.getLong(cursor
                .getColumnIndex("updated_on"));
        long programId = cursor.getLong(cursor
                .getColumnIndex("program_id"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String displayMsg = cursor.getString(cursor.getColumnIndex("display_message"));
        String trackerGoal = cursor.getString(cursor.getColumnIndex("tracker_goal"));
        String trackerCreator = cursor.getString(cursor.getColumnIndex("tracker_creator"));
        String badgeTitle = cursor.getString(cursor.getColumnIndex("badge_title"));

        tracker = new Tracker(id, type);
        tracker.setName(name);
        tracker.setEnabled(enabled);
        // A stored 0 becomes -1, which the rest of the class reads as "not set"; getBadges applies
        // the end-date cutoff only when the value is not -1.
        tracker.setStartDate(startDate != 0 ? startDate : -1);
        tracker.setEndDate(endDate != 0 ? endDate : -1);
        tracker.setLastUpdatedBy(updatedBy);
        tracker.setLastUpdated(updatedOn != 0 ? updatedOn : -1);
        tracker.setProgramId(programId);
        tracker.setDescription(description);
        tracker.setDisplayMessage(displayMsg);
        tracker.setTrackerGoal(trackerGoal);
        tracker.setTrackerCreator(trackerCreator);
        tracker.setBadgeTitle(badgeTitle);
        Cursor c = null;
        try {
            // Targets are read from a child path of the tracker URI; for example, tracker id 12
            // appends "12/target".
            c = sContext
                    .getContentResolver()
                    .query(Uri.withAppendedPath(LocalDatabase.getTrackerUri(),
                            tracker.getId() + "/target"), null, null, null,
                            null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        Target nextTarget = buildTarget(c);
                        // A target whose reading type is one of the stored exercise reading types
                        // has its goal unit replaced by the "COUNT" unit, whatever unit its row
                        // held.
                        if (nextTarget.getReadingType() != null &&
                                isExerciseType(nextTarget.getReadingType().getId())) {
                            nextTarget.setGoalUnit(GoalUnit.getUnitByServerString(sContext, "COUNT"));
                        }
                        tracker.addTarget(nextTarget);
                        c.moveToNext();
                    }
                }

                c.close();
            }
        } catch (Exception exp) {
            if (c != null) {
                c.close();
            }
            LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
        }
        // Runs outside the try, so reminders are attached even when target loading failed;
        // getBadges uses the reminder count for its exercise and medication checks.
        tracker.setReminders(ReminderManager.getInstance(sContext).getRemindersForTracker(tracker.getId()));


        return tracker;
    }

    /**
     * Builds one Target from the row at the cursor, looking up form types in the log-entry
     * category; the medication columns are copied only when they hold values.
     */
    private Target buildTarget(Cursor cursor) {
        Target target = null;

        long id = cursor.getLong(cursor.getColumnIndex("id"));
        FormCategory logEntryCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
        FormType type = FormType.getTypeById(
                cursor.getInt(cursor
                        .getColumnIndex("form_id")), logEntryCategory, sContext);
        String fieldName = cursor.getString(cursor.getColumnIndex("field_name"));
        GoalUnit goalUnit = GoalUnit
                .getUnitById(
                        sContext,
                        (int) cursor
                                .getLong(cursor
                                        .getColumnIndex("goal_unit_id")));
        ReadingType readingType = ReadingType
                .getTrackerReadingTypeById(
                        sContext,
                        (int) cursor
                                .getLong(cursor
                                        .getColumnIndex("reading_type_id")));

        float min = cursor.getFloat(cursor
                .getColumnIndex("min"));
        float max = cursor.getFloat(cursor
                .getColumnIndex("max"));
        cursor.getInt(cursor
                .getColumnIndex("count"));
        float targetReading = cursor.getFloat(cursor
                .getColumnIndex("target"));
        float minMetric = cursor.getFloat(cursor
                .getColumnIndex("min_metric"));
        float maxMetric = cursor.getFloat(cursor
                .getColumnIndex("max_metric"));
        float targetMetric = cursor.getFloat(cursor
                .getColumnIndex("target_metric"));

        // The reading type and field name go to the constructor and are set again below.
        target = new Target(id, readingType, fieldName);
        target.setType(type);
        target.setGoalUnit(goalUnit);
        target.setReadingType(readingType);
        target.setMax(max);
        target.setMin(min);
        target.setTarget(targetReading);
        target.setMaxMetric(maxMetric);
        target.setMinMetric(minMetric);
        target.setTargetMetric(targetMetric);
        target.setFieldName(fieldName);

        String medicationName = cursor.getString(cursor.getColumnIndex("med_name"));
        String strength = cursor.getString(cursor.getColumnIndex("strength"));
        String strengthUnit = cursor.getString(cursor.getColumnIndex("strength_unit"));
        int medInfoId = cursor.getInt(cursor.getColumnIndex("medinfo_id"));
        int setNumber = cursor.getInt(cursor.getColumnIndex("set_number"));
        String instructions = cursor.getString(cursor.getColumnIndex("instructions"));
        String prescribedBy = cursor.getString(cursor.getColumnIndex("prescribed_by"));
        String reason = cursor.getString(cursor.getColumnIndex("reason"));

        // A null text column leaves the Target's own default for that property.
        if (instructions != null) {
            target.setInstructions(instructions);
        }
        if (prescribedBy != null) {
            target.setPrescribedBy(prescribedBy);
        }
        if (reason != null) {
            target.setReason(reason);
        }

        if (medicationName != null) {
            target.setMedicationName(medicationName);
        }
        // The strength column is text. A value that does not parse as a float is logged and the
        // strength stays unset; for example, "5" becomes 5.0 but "5mg" is rejected.
        if (strength != null) {
            try {
                float strengthValue = Float.parseFloat(strength);
                target.setMedicationStrength(strengthValue);
            }
            catch (Exception exp) {
                LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
            }
        }
        if (strengthUnit != null) {
            target.setMedicationStrengthUnit(strengthUnit);
        }
        // Zero counts as absent for both the med-info id and the set number, so neither is set
        // when the column holds 0.
        if (medInfoId != 0) {
            target.setMedInfoId(medInfoId);
        }
        if (setNumber != 0) {
            target.setSetNumber(setNumber);
        }

        return target;
    }

    /**
     * Returns true as soon as any non-medication tracker reports active; medication trackers are
     * not checked.
     */
    public boolean areTrackersConfigured() {
        synchronized (mTrackers) {
            for (Tracker next : mTrackers.values()) {
                if (next.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The name "Meds AND Supplements", in any case, selects every medication tracker. Any other
     * name filters the type-keyed trackers by their category name. Each call returns a new list.
     */
    public List<Tracker> findTrackersForCategory(String categoryName) {
        List<Tracker> trackers = new ArrayList<Tracker>();
        synchronized (mTrackers) {
            if (categoryName.compareToIgnoreCase("Meds AND Supplements") == 0)
            {
                trackers = new ArrayList<Tracker>(mMedicationTrackers.values());
            }
            else {
                for (Tracker next : mTrackers.values()) {
                    if (next.getCategory().getName()
                            .compareToIgnoreCase(categoryName) == 0) {
                        trackers.add(next);
                    }
                }
            }
            return trackers;
        }
    }

    /**
     * Uses linear scans because mTrackers is keyed by type id, not tracker id. Non-medication
     * trackers are searched first, and the result is null when no tracker has the id.
     */
    public Tracker findTrackerById(long trackerId) {
        synchronized (mTrackers) {
            for (Tracker next : mTrackers.values()) {
                if (next.getId() == trackerId) {
                    return next;
                }
            }

            for (Tracker next : mMedicationTrackers.values()) {
                if (next.getId() == trackerId) {
                    return next;
                }
            }
            return null;
        }
    }

    /**
     * Non-medication trackers are matched by their type label and medication trackers by their own
     * name, both ignoring case.
     */
    public Tracker findTrackerByName(String name) {
        synchronized (mTrackers) {
            for (Tracker next : mTrackers.values()) {
                if (next.getType().getLabel().compareToIgnoreCase(name) == 0) {
                    return next;
                }
            }

            for (Tracker next : mMedicationTrackers.values()) {
                if (next.getName().compareToIgnoreCase(name) == 0) {
                    return next;
                }
            }
        }
        return null;
    }

    /**
     * A direct get works here because this map's key is the type id; the long argument is boxed to
     * match the Long key.
     */
    public Tracker findTrackerByTypeId(long typeId) {
        synchronized (mTrackers) {
            return mTrackers.get(typeId);
        }
    }

    /**
     * Returns the shared list itself, not a copy; null if getBadges has not run since the cache
     * was last cleared.
     */
    public List<Badge> getCachedBadges() {
        synchronized (mTrackers) {
            return mBadges;
        }
    }

    public void clearBadgesCache() {
        synchronized (mTrackers) {
            mBadges = null;
        }
    }

    /**
     * The first block loads the cache from the database when it is empty. The second recomputes
     * every badge and replaces mBadges with a new list. All journal queries run while the
     * mTrackers lock is held, so other cache readers wait until the badges are done.
     */
    public List<Badge> getBadges() {
        synchronized (mTrackers) {
            if (mTrackers.size() == 0) {
                syncTrackers(false);
            }
        }

        synchronized (mTrackers) {
            mBadges = new ArrayList<Badge>();
            // One "now" is used for every tracker, so all time windows end at the same instant.
            DateTime current = DateTime.now();

            Cursor cursor = null;

            for (Tracker next : mTrackers.values()) {
                // Skips trackers whose end date has passed; -1 means the tracker has no end date.
                if (next.getEndDate() != -1 && next.getEndDate() < System.currentTimeMillis()) {
                    continue;
                }

                // A tracker needs a real id and at least one target; only the first target drives
                // its badge.
                if (!next.isActive() || next.getId() == -1 || next.getTargets() == null || next.getTargets().size() == 0) {
                    continue;
                }

                try {
                    Target target = next.getTargets().get(0);
                    // The reading-type map is looked up with the tracker's type id as its suffix.
                    ArrayList<Integer> listReading = getTrackerReadingTypeIds(next.getType().getId());
                    FormCategory logEntryCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
                    String logIdList = "";
                    // A badge is built only when the tracker has mapped reading types and its
                    // first target has a reading type. It also needs a goal unit, or a custom or
                    // exercise data source. Trackers that fail any of these get no badge.
                    if (listReading != null && listReading.size() != 0 && target != null && target.getReadingType() != null && (next.getType().getDataSource() == FormType.DataSource.CUSTOM || next.getType().getDataSource() == FormType.DataSource.EXERCISE || target.getGoalUnit() != null)) {
                        List<String> logs = next.getType().getLogNameList();
                        if (logs != null && logs.size() > 0 ) {
                            for (String logName : logs) {
                                // Builds an OR chain of form-name tests, doubling any quote so
                                // each name stays inside its SQL literal; for example, logs "Walk"
                                // and "Run" give "form_name='Walk' OR form_name='Run' OR ".
                                logIdList += "form_name='" + String.valueOf(logName).replace("'", "''") + "' OR ";
                            }
                            // Cuts the trailing "OR " (three characters), leaving
                            // "form_name='Walk' OR form_name='Run' " with only a trailing space.
                            logIdList = logIdList.substring(0, logIdList.length() - 3);
                            float total = -1;
                            List<Form> entries = new ArrayList<Form>();
                            String start = "";
                            // Weekly trackers count from Monday 00:00 of the current week and all
                            // others from today's 00:00. On a Wednesday at 15:00 the weekly window
                            // starts two days back at midnight; on a Sunday it starts six days
                            // back.
                            if (next.getType().getWeeklyCalculation())
                            {
                                //Set start of week
                                start = String.valueOf(current.withMillisOfDay(0)
                                        .withDayOfWeek(DateTimeConstants.MONDAY).getMillis());
                            } else {
                                start = String.valueOf(current.withMillisOfDay(0).getMillis());
                            }

                            // The window ends now, and BETWEEN includes both ends.
                            String end = String.valueOf(current.getMillis());
                            // OLDEST sorts ascending so that entries[0] is the earliest entry in
                            // the window. Every other logic sorts newest first, and
                            // parseMostRecent and parseBPTracker rely on that order.
                            if (next.getType().getBadgeLogic() == Badge.BADGE_CALCULATION.OLDEST) {
                                cursor = sContext
                                        .getContentResolver()
                                        .query(LocalDatabase.getJournalUri(),
                                                new String[]{"id"},
                                                "(date BETWEEN ? AND ?) AND (" + logIdList
                                                        + ")",
                                                new String[]{start, end},
                                                "date ASC");
                            } else {
                                cursor = sContext
                                        .getContentResolver()
                                        .query(LocalDatabase.getJournalUri(),
                                                new String[]{"id"},
                                                "(date BETWEEN ? AND ?) AND (" + logIdList
                                                        + ")",
                                                new String[]{start, end},
                                                "date DESC");
                            }
                            // Only entry ids are queried. Each Form is then loaded separately, and
                            // ids whose form cannot be loaded are skipped.
                            if (cursor != null) {
                                cursor.moveToFirst();
                                while (!cursor.isAfterLast()) {
                                    Form form = Form
                                            .getJournalEntry(
                                                    sContext,
                                                    cursor.getLong(0),
                                                    logEntryCategory);
                                    if (form != null) {
                                        entries.add(form);
                                    }
                                    cursor.moveToNext();
                                }
                                cursor.close();
                            }
                            // When nothing was logged in the window, the first log's form template
                            // is checked so the target still learns whether its reading is a
                            // yes/no field.
                            if (entries.size() == 0 && logs.size() > 0 && listReading.size() > 0) {
                                Form emptyForm = Form.findFormByName(sContext, logs.get(0), FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);
                                if (emptyForm != null) {
                                    target.setBooleanTarget(isBooleanTarget(emptyForm, listReading.get(0), target, next.getType()));
                                }

                            }
                            // Each case reduces the entries to one float. Later, -1 is read as
                            // "nothing recorded", and -2 (from getReadingsTotal) as a food log
                            // whose nutrient sum was zero.
                            switch (next.getType().getBadgeLogic()) {
                                case CUMULATIVE:
                                    if (next.getType().getLabel().equals("MEDICATION_TRACKER")) {
                                        total = checkForMedicationSatisfaction(entries, next);
                                    }
                                    else if (next.getType().getDataSource().getId() == FormType.DataSource.EXERCISE.getId()) {
                                        // For exercise trackers the result is -1 when there are no
                                        // entries, otherwise 0 or 1, from
                                        // checkForHomeCareSatisfaction.
                                        total = checkForHomeCareSatisfaction(entries, next.getReminders().size(), next.getTargets());
                                    }
                                    else {
                                        total = getReadingsTotal(entries,
                                                listReading, target, next.getType(), next.getCategory());
                                    }
                                    // For trackers that are neither exercise nor food, a
                                    // non-positive total with no entries becomes -1. For food, an
                                    // empty window gives 0 from getReadingsTotal and becomes -1,
                                    // while -2 stays -2 and is later shown as attempted.
                                    if (total <= 0 && ((next.getType().getDataSource() != FormType.DataSource.EXERCISE &&
                                            next.getType().getDataSource() != FormType.DataSource.FOOD))) {
                                        if (entries.size() == 0) {
                                            total = -1;
                                        }
                                    } else if (next.getType().getDataSource() == FormType.DataSource.FOOD && total == 0) {
                                        total = -1;
                                    }
                                    break;
                                case AVERAGE:
                                    // The average is the sum divided by the number of entries; for
                                    // example, 450 over 3 entries gives 150. A non-positive sum is
                                    // left undivided.
                                    total = getReadingsTotal(entries,
                                            listReading, target, next.getType(), next.getCategory());
                                    if (total > 0 && entries.size() > 0) {
                                        total /= entries.size();
                                    }
                                    break;
                                case OLDEST:
                                case MOST_RECENT:
                                   // An empty window gives -1; otherwise only the first entry in
                                   // the chosen sort order is used.
                                   if (entries.size() > 0) {
                                       if (next.getType().getLabel().equals("BLOOD_PRESSURE_TRACKER")) {
                                           total = parseBPTracker(entries);
                                       }
                                       else if (next.getType().getDataSource().getId() == FormType.DataSource.EXERCISE.getId()) {
                                           total = checkForHomeCareSatisfaction(entries, next.getReminders().size(), next.getTargets());
                                       }
                                       else {
                                           total = parseMostRecent(entries, next);
                                       }
                                   }
                                    else {
                                       total = -1;
                                   }

                                    // A non-positive result is turned into "no record" except for
                                    // exercise and custom trackers, where 0 is kept as a real
                                    // answer, such as an unmet set or a "no".
                                    if (total <= 0 &&
                                            (next.getType().getDataSource() != FormType.DataSource.EXERCISE
                                            && next.getType().getDataSource() != FormType.DataSource.CUSTOM)) {
                                        total = -1;
                                    }

                                    break;
                                // COUNT ignores the values and counts the journal entries in the
                                // window; an empty window gives -1.
                                case COUNT:
                                    if (entries.size() > 0) {
                                        total = parseEntryCount(entries, next);
                                    } else {
                                        total = -1;
                                    }
                                    break;
                            }
                            // The badge starts with the first target's max and min; the calls
                            // below set the limits for each kind of tracker.
                            Badge badge = new Badge(next, -1, target.getMax(),
                                    target.getMin());
                            if (next.getType().getLabel().equals("BLOOD_PRESSURE_TRACKER")) {
                                // parseBPTracker packs the reading as systolic*1000 + diastolic.
                                // For 120/80 it arrives as 120080, giving an imperial reading of
                                // round(120.08) = 120 and a metric reading of 120080 % 1000 = 80.
                                badge.setReadingImperial(Math.round(total / 1000f) * 1f);
                                badge.setReadingMetric(total % 1000);
                                // When the first target is the systolic one, its min and max
                                // become the imperial limits and the second target's metric bounds
                                // become the metric limits. Otherwise the two roles are swapped.
                                if (target.getReadingType().getLabel().compareToIgnoreCase("SYSTOLIC") == 0) {
                                    badge.setUpperLimit(target.getMax());
                                    badge.setLowerLimit(target.getMin());
                                    if (next.getTargets().size() > 1) {
                                        badge.setUpperLimitMetric(next.getTargets().get(1).getMaxMetric());
                                        badge.setLowerLimitMetric(next.getTargets().get(1).getMinMetric());
                                    }
                                } else {
                                    badge.setUpperLimitMetric(target.getMax());
                                    badge.setLowerLimitMetric(target.getMin());
                                    if (next.getTargets().size() > 1) {
                                        badge.setUpperLimit(next.getTargets().get(1).getMaxMetric());
                                        badge.setLowerLimit(next.getTargets().get(1).getMinMetric());
                                    }
                                }
                                badge.setTitle(next.getBadgeTitle());
                            } else {
                                // The reading goes into the metric slot only when the goal unit is
                                // metric; a null goal unit is treated as imperial.
                                if (target.getGoalUnit() != null && target.getGoalUnit().isMetric()) {
                                    badge.setReadingMetric(total);
                                } else {
                                    badge.setReadingImperial(total);
                                }
                                // A bound of -1 on the target means "not set", so it does not
                                // overwrite the limit passed to the constructor.
                                if (target.getMax() != -1) {
                                    badge.setUpperLimit(target.getMax());
                                }
                                if (target.getMaxMetric() != -1) {
                                    badge.setUpperLimitMetric(target
                                            .getMaxMetric());
                                }
                                if (target.getMin() != -1) {
                                    badge.setLowerLimit(target.getMin());
                                }
                                if (target.getMinMetric() != -1) {
                                    badge.setLowerLimitMetric(target
                                            .getMinMetric());
                                }
                                badge.setTitle(next.getBadgeTitle());
                            }
                            if (target.getTarget() != -1) {
                                badge.setTarget(target.getTarget());
                            }
                            if (target.getTargetMetric() != -1) {
                                badge.setTargetMetric(target.getTargetMetric());
                            }
                            badge.setReadingType(target.getReadingType());
                            if (target.getGoalUnit() != null) {
                                badge.setGoalUnit(target.getGoalUnit());
                            }
                            // The badge is added to the list before its text and status are set;
                            // the list holds the same object, so those later changes still show.
                            mBadges.add(badge);
                            //total = -1: no record, total = -2: attempted (food trackers)
                            if (total == -1) {
                                badge.setText(sContext
                                        .getString(R.string.lbl_record));
                                badge.setStatus(Badge.Status.UNKNOWN);
                            } else if (total == -2 && next.getType().getDataSource() == FormType.DataSource.FOOD) {
                                badge.setStatus(Badge.Status.ATTEMPTED);
                            }
                        }
                    }

                } catch (Exception e) {
                    // A failure for one tracker is logged, and the loop goes on to the next
                    // tracker.
                    Log.e(TAG, "Error calculating badge", e);
                    LogManager.getLogManager(sContext).log(LogType.ERROR, e);
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // Medication badges are appended under the mTrackers lock, to the list that was just
            // stored as the cache.
            getMedicationBadges(mBadges);
            // Returns the cached list itself, so getCachedBadges returns this same object until
            // the cache is cleared.
            return mBadges;
        }
    }

    /**
     * Appends one badge for each active, unexpired medication tracker that has a target. The
     * parameter shadows the static field, but the caller passes that same list. It runs with the
     * mTrackers lock held and then takes the mMedicationTrackers monitor, so any code that needs
     * both locks must take mTrackers first.
     */
    private void getMedicationBadges(List<Badge> mBadges) {

        DateTime current = DateTime.now();

        Cursor cursor = null;

        synchronized (mMedicationTrackers) {
            for (Tracker next : mMedicationTrackers.values()) {
                // Applies the same skip rules as getBadges, checked in the opposite order.
                if (!next.isActive() ||
                        next.getId() == -1 || next.getTargets() == null ||
                        next.getTargets().size() == 0) {
                    continue;
                }
                if (next.getEndDate() != -1 && next.getEndDate() < System.currentTimeMillis()) {
                    continue;
                }

                try {

                    Target target = next.getTargets().get(0);
                    String logIdList = "";
                    int logReadingId = ReadingType.getReadingTypeByName(sContext, "MEDICATION").getId();
                    cursor = sContext.getContentResolver().query(LocalDatabase.getFieldUri(),
                            new String[]{"form_id"}, "reading_type_id = ? AND form_id < 10000",
                            new String[]{String.valueOf(logReadingId)}, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            long formId = cursor.getLong(0);
                            logIdList += String.valueOf(formId) + ",";
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                    if (logIdList.length() > 0) {
                        logIdList = logIdList.substring(0, logIdList.length() - 1);
                    }

                    List<Form> entries = new ArrayList<Form>();
                    String start = "";
                    // The daily or weekly window is computed the same way as in getBadges.
                    if (next.getType().getWeeklyCalculation())
                    {
                        //Set start of week
                        start = String.valueOf(current.withMillisOfDay(0)
                                .withDayOfWeek(DateTimeConstants.MONDAY).getMillis());
                    } else {
                        start = String.valueOf(current.withMillisOfDay(0).getMillis());
                    }
                    logIdList = "21";
                    FormCategory logEntryCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
                    String end = String.valueOf(current.getMillis());
                    // Loads the journal entries in the window whose form id is in logIdList,
                    // newest first.
                    cursor = sContext
                            .getContentResolver()
                            .query(LocalDatabase.getJournalUri(),
                                    new String[]{"id"},
                                    "date BETWEEN ? AND ? AND form_id IN (" + logIdList + ")",
                                    new String[]{start, end},
                                    "date DESC");
                    if (cursor != null) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            Form form = Form
                                    .getJournalEntry(
                                            sContext,
                                            cursor.getLong(0),
                                            logEntryCategory);
                            if (form != null) {
                                entries.add(form);
                            }
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }


                    // The result (0, 1 or 2, as listed in checkForMedicationSatisfaction) is
                    // stored as the badge reading.
                    float total = checkForMedicationSatisfaction(entries, next);
                    Badge badge = new Badge(next, -1, target.getMax(),
                            target.getMin());
                    if (target.getGoalUnit() != null && target.getGoalUnit().isMetric()) {
                        badge.setReadingMetric(total);
                    } else {
                        badge.setReadingImperial(total);
                    }
                    if (target.getMax() != -1) {
                        badge.setUpperLimit(target.getMax());
                    }
                    if (target.getMaxMetric() != -1) {
                        badge.setUpperLimitMetric(target
                                .getMaxMetric());
                    }
                    if (target.getMin() != -1) {
                        badge.setLowerLimit(target.getMin());
                    }
                    if (target.getMinMetric() != -1) {
                        badge.setLowerLimitMetric(target
                                .getMinMetric());
                    }
                    if (target.getTarget() != -1) {
                        badge.setTarget(target.getTarget());
                    }
                    if (target.getTargetMetric() != -1) {
                        badge.setTargetMetric(target.getTargetMetric());
                    }
                    // Uses the tracker-side MEDICATION reading type instead of the reading type on
                    // the target.
                    badge.setReadingType(ReadingType.getTrackerReadingTypeByName(sContext, "MEDICATION"));
                    if (target.getGoalUnit() != null) {
                        badge.setGoalUnit(target.getGoalUnit());
                    }
                    badge.setTitle(next.getBadgeTitle());
                    mBadges.add(badge);
                    if (total == -1) {
                        badge.setText(sContext
                                .getString(R.string.lbl_record));
                        badge.setStatus(Badge.Status.UNKNOWN);
                    }

                } catch (Exception e) {
                    // Closes whichever cursor was opened last in this iteration.
                    if (cursor != null) {
                        cursor.close();
                    }
                    Log.e(TAG, "Error calculating badge", e);
                    LogManager.getLogManager(sContext).log(LogType.ERROR, e);
                }
            }
        }
    }

    /**
     * The argument is used both as the suffix of the reading-type map and as a tracker type id.
     * Food trackers get a fixed log id. Exercise trackers get the log type mapped from the
     * exercise type of their first reading, and others get the type id of the log form with the
     * fewest readings. Medication trackers without mapped readings get their own fixed id;
     * anything else gives -1.
     */
    public long getLogId (int trackerId) {
        long logId = -1;
        List<Integer> trackerReadings = getTrackerReadingTypeIds(trackerId);
        TrackerType type = TrackerType.getTrackerTypeById(sContext, trackerId);
        FormCategory.getCategoryFromName("LOG_ENTRY_FORM");

        if (type != null && trackerReadings != null && trackerReadings.size() > 0) {

            if (type.getDataSource() == FormType.DataSource.FOOD) {
                logId = 9;
            }
            else if (type.getDataSource() == FormType.DataSource.EXERCISE) {
                // Follows the chain first tracker reading, then exercise type (reverse map), then
                // log type; a missing link yields -1 at that step.
                int exerciseType = getExerciseTypeFormReadingType(trackerReadings.get(0));
                Integer logType = getLogTypeFromExerciseType(exerciseType);
                if (logType != null) {
                    logId = logType.intValue();
                }
            }

            else {
                int readingTypeId = getLogReadingTypeId(trackerReadings.get(0));
                if (readingTypeId != -1) {
                    List<Form> formList = getLogEntryFromReadingType(readingTypeId);
                    if (formList != null && formList.size() > 0)
                    {
                        // Element 0 is the form with the fewest readings, because
                        // getLogEntryFromReadingType keeps the smallest at the front.
                        logId = formList.get(0).getType().getTypeId();
                    }
                }
            }
        }
        else if (type != null && type.getLabel().compareToIgnoreCase("MEDICATION_TRACKER") == 0) {
            //medication tracker

            logId = 21;
        }
        return logId;
    }

    /**
     * Only custom-source trackers yield names. The first mapped reading gives a custom field id,
     * and the names of the log-entry forms holding that field are collected, skipping null forms.
     * Every other tracker gets an empty list.
     */
    public ArrayList<String> getCustomLogName (int trackerId) {
        ArrayList<String> logNameList = new ArrayList<String>();
        List<Integer> trackerReadings = getTrackerReadingTypeIds(trackerId);
        TrackerType type = TrackerType.getTrackerTypeById(sContext, trackerId);

        if (trackerReadings != null && trackerReadings.size() > 0 && type != null && type.getDataSource() == FormType.DataSource.CUSTOM) {
            int fieldType = getCustomLogFieldId(trackerReadings.get(0));
            if (fieldType != -1) {
                ArrayList<Form> formList = getLogEntryFromCustomField(fieldType);
                for (Form form : formList) {
                    if (form != null) {
                        logNameList.add(form.getName());
                    }
                }

            }
        }

        return logNameList;
    }

    /**
     * Works in two steps: field rows with this server id give form ids, and each form row in the
     * log-entry category gives a name, which is loaded with Form.findFormByName. A null result is
     * still added to the list. Any exception closes the open cursors, is logged, and makes the
     * method return null.
     */
    public ArrayList<Form> getLogEntryFromCustomField(int fieldId) {
        Cursor cursor = null;
        Cursor formCursor = null;
        ArrayList<Form> formList = new ArrayList<Form>();
        try {
            ArrayList<String> logIdList = new ArrayList<String>();

            cursor = sContext.getContentResolver().query(LocalDatabase.getFieldUri(), new String[]{"form_id"},
                    "server_id = ?", new String[]{String.valueOf(fieldId)}, null);
            FormCategory logEntryCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Runs one form query per field row, and each form cursor is closed before the
                    // next row is read.
                    formCursor = sContext.getContentResolver().query(LocalDatabase.getFormUri(), new String[]{"name"},
                            "id=? AND category=?", new String[]{String.valueOf(cursor.getLong(0)), String.valueOf(logEntryCategory.getId())}, null);
                    if (formCursor != null) {
                        if (formCursor.moveToFirst() && !formCursor.isAfterLast()) {
                            logIdList.add(formCursor.getString(0));
                        }
                    }
                    if (formCursor != null) {
                        formCursor.close();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            for (int i = 0; i < logIdList.size(); i++) {
                Form form = Form.findFormByName(sContext, logIdList.get(i), logEntryCategory, true);
                formList.add(form);
            }

            return formList;
        } catch (Exception exp) {
            if (cursor != null) {
                cursor.close();
            }
            if (formCursor != null) {
                formCursor.close();
            }
            LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
        }
        return null;
    }

    /**
     * Works like getLogEntryFromCustomField, but matches fields by reading type, reads each form's
     * type_id, loads forms by that id and drops nulls.
     */
    public ArrayList<Form> getLogEntryFromReadingType(int readingTypeId) {
        Cursor cursor = null;
        Cursor formCursor = null;
        ArrayList<Form> formList = new ArrayList<Form>();
        try {
            ArrayList<Long> logIdList = new ArrayList<Long>();

            cursor = sContext.getContentResolver().query(LocalDatabase.getFieldUri(), new String[]{"form_id"},
                    "reading_type_id = ?", new String[]{String.valueOf(readingTypeId)}, null);
            FormCategory logEntryCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    formCursor = sContext.getContentResolver().query(LocalDatabase.getFormUri(), new String[]{"type_id"},
                            "id=? AND category=?", new String[]{String.valueOf(cursor.getLong(0)), String.valueOf(logEntryCategory.getId())}, null);
                    if (formCursor != null) {
                        if (formCursor.moveToFirst() && !formCursor.isAfterLast()) {
                            Long logId = formCursor.getLong(0);
                            logIdList.add(logId);
                        }
                    }
                    if (formCursor != null) {
                        formCursor.close();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            for (int i = 0; i < logIdList.size(); i++) {
                Form form = Form.findFormById(sContext, logIdList.get(i), logEntryCategory, true);
                if (form != null) {
                    // Keeps the form with the fewest readings at index 0: a new form goes to the
                    // front only if it has fewer readings than the current front. Reading counts
                    // 3, 1, 2 give [3], then [1, 3], then [1, 3, 2]; on a tie the earlier form
                    // stays in front.
                    if (formList.size() > 0 && formList.get(0).getReadings().size() > form.getReadings().size()) {
                        formList.add(0, form);
                    } else {
                        formList.add(form);
                    }
                }
            }

            return formList;
        } catch (Exception exp) {
            if (cursor != null) {
                cursor.close();
            }
            if (formCursor != null) {
                formCursor.close();
            }
            LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
        }
        return null;
    }

    /**
     * Sums one reading across all entries, with the first element of readingTypeFieldId choosing
     * the field. A food tracker whose running total is still zero after an entry's food items
     * returns -2. Any other exception is logged and the partial sum so far is returned.
     */
    private float getReadingsTotal(List<Form> entries,
                                   ArrayList<Integer> readingTypeFieldId, Target target,
                                   TrackerType trackerType, TrackerCategory trackerCategory) {
        float total = 0;

        try {
            for (Form entry : entries) {
                //Food and sleep special calculations first
                if (trackerType.getDataSource() == FormType.DataSource.FOOD) {
                    if (trackerType.getLabel()
                            .compareToIgnoreCase(
                                    "DAILY_CALORIES_TRACKER") == 0) {
                            // A manual calorie value other than "0.0" is used instead of summing
                            // the food items. That path does not continue, so the entry also
                            // passes through the field loop below.
                            Field manualCalories = entry.getMeta().get("manualCalories");
                            if (manualCalories != null && manualCalories.getValue() != null && !manualCalories.getValue().toString().equals("0.0")) {
                                String caloryValue = manualCalories.getValue().toString();
                                total += Float.parseFloat(caloryValue);
                            }
                            else {
                                // Each child form holds one food item under the meta key named by
                                // this string resource.
                                String objectLabel = sContext.getString(R.string.food_item_object_label);
                                for (Form child : entry.getChildren()) {
                                    if (child.getMeta()
                                            .get(objectLabel) != null
                                            && child.getMeta()
                                            .get(objectLabel)
                                            .getValue() != null) {
                                        try {
                                            FoodItem fi = null;
                                            // An item may already be a FoodItem object or may be
                                            // its JSON text, which is parsed with Gson; an item
                                            // that fails to convert is logged and skipped.
                                            if (child
                                                    .getMeta()
                                                    .get(objectLabel)
                                                    .getValue() instanceof FoodItem) {
                                                fi = (FoodItem) child
                                                        .getMeta()
                                                        .get(objectLabel)
                                                        .getValue();
                                            } else {
                                                String temp = child
                                                        .getMeta()
                                                        .get(objectLabel)
                                                        .getValue()
                                                        .toString();
                                                Gson gson = new Gson();
                                                fi = gson.fromJson(
                                                        temp,
                                                        FoodItem.class);
                                            }
                                            if (fi != null) {
                                                //nutrition values by calorie type
                                                float nutritions = (float) getNutritionValue(trackerType, fi);
                                                total += nutritions;
                                            }
                                        } catch (Exception exp) {
                                            LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
                                        }
                                    }
                                }
                                // The total is a running sum, so if the first entry's items add up
                                // to zero the method returns -2 before later entries are read.
                                // Once an entry adds a positive amount, later zero entries just
                                // keep accumulating.
                                if (total == 0) {
                                    return -2;
                                }
                                // Skips the field loop; for these calorie entries the item sums
                                // are the whole contribution.
                                continue;
                            }

                    } else if ((trackerType.getLabel()
                            .compareToIgnoreCase(
                                    "SODIUM_LIMIT_TRACKER") == 0)
                            || (trackerType
                            .getLabel()
                            .compareToIgnoreCase(
                                    "DAILY_CARBS_TRACKER") == 0)
                            || (trackerType
                            .getLabel()
                            .compareToIgnoreCase(
                                    "DAILY_FIBER_TRACKER") == 0)
                            || (trackerType
                            .getLabel()
                            .compareToIgnoreCase(
                                    "SUGAR_LIMIT_TRACKER") == 0)
                            || (trackerType
                            .getLabel()
                            .compareToIgnoreCase(
                                    "DAILY_PROTEIN_TRACKER") == 0)
                            || (trackerType
                            .getLabel()
                            .compareToIgnoreCase(
                                    "CHOLESTEROL_LIMIT_TRACKER") == 0)) {
                        //nutrition values by calorie type
                        String objectLabel = sContext.getString(R.string.food_item_object_label);
                        // The other nutrient trackers always sum their food items through
                        // getNutritionValue and follow the same -2 rule as calories.
                        for (Form child : entry.getChildren()) {
                            if (child.getMeta()
                                    .get(objectLabel) != null
                                    && child.getMeta()
                                    .get(objectLabel)
                                    .getValue() != null) {
                                try {
                                    FoodItem fi = null;
                                    if (child
                                            .getMeta()
                                            .get(objectLabel)
                                            .getValue() instanceof FoodItem) {
                                        fi = (FoodItem) child
                                                .getMeta()
                                                .get(objectLabel)
                                                .getValue();
                                    } else {
                                        String temp = child
                                                .getMeta()
                                                .get(objectLabel)
                                                .getValue()
                                                .toString();
                                        Gson gson = new Gson();
                                        fi = gson.fromJson(
                                                temp,
                                                FoodItem.class);
                                    }
                                    if (fi != null) {
                                        //nutrition values by calorie type
                                        float nutritions = (float) getNutritionValue(trackerType, fi);
                                        total += nutritions;
                                    }
                                } catch (Exception exp) {
                                    LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
                                }
                            }
                        }
                        if (total == 0) {
                            return -2;
                        }
                        continue;
                    }

                } else if (trackerType.getLabel().compareToIgnoreCase("DAILY_SLEEP_TRACKER") == 0) {
                    // Sleep minutes are the gap between the SLEEP_DURATION value, used as a start
                    // time, and the dateTime value. From 22:00 to 06:00 the next day is 28,800,000
                    // ms, which is 480 minutes. If either value is not positive nothing is added,
                    // and the entry still goes through the field loop.
                    long start = (Long) entry.getReadings().get("SLEEP_DURATION").getValue();
                    long end = (Long) entry.getReadings().get("dateTime").getValue();
                    if (end > 0 && start > 0) {
                        long diff = end - start;
                        total += TimeUnit.MILLISECONDS.toMinutes(diff);
                    }
                }

                Collection<Field> listFields = null;
                // Custom trackers keep their values in the form's meta fields; all others keep
                // them in its readings.
                if (trackerType.getDataSource() == FormType.DataSource.CUSTOM) {
                    listFields = entry.getMeta().values();
                }
                else {
                    listFields = entry.getReadings().values();
                }
                for (Field field : listFields) {
                    // For SMOKE-category trackers only fields of the CIGARETTES reading type
                    // count, each added as an integer.
                    if (trackerCategory.getName().compareToIgnoreCase("SMOKE") == 0) {
                        if (field.getReadingType() != null &&
                                field.getReadingType().getId() ==
                                        ReadingType.getReadingTypeByName(sContext, "CIGARETTES").getId()) {
                            total += Integer.parseInt(field.getValue().toString());
                        }
                    } else if (trackerCategory.getName().compareToIgnoreCase("HOME_CARE") == 0) {
                        trackerType.getId();
                    }
                    else if ((trackerType.getDataSource() == FormType.DataSource.CUSTOM && field.getServerId() == getCustomLogFieldId(readingTypeFieldId.get(0)))
                            || (field.getReadingType() != null && field.getReadingType().getId() == getLogReadingTypeId(readingTypeFieldId.get(0)))) {
                        // A field matches when it is the tracker's custom field (for custom
                        // sources) or carries the log reading type mapped from the first tracker
                        // reading.
                        if (field.getValue() != null) {
                            String value = field.getValue().toString();
                            GoalUnit currentUnit = null;
                            currentUnit = target.getGoalUnit();
                            switch (field.getType()) {
                                case BOOLEAN:
                                case BOOLEAN_YES_NO:
                                    // A yes/no field adds one when its answer equals the target
                                    // min; with min 1 and answers true, false, true the total
                                    // grows by 2. The target is also marked as boolean.
                                    double fieldValue = ((Boolean) field.getValue()) ? 1
                                            : 0;
                                    if (target.getMin() == fieldValue) {
                                        total += 1;
                                    }
                                    target.setBooleanTarget(true);
                                    break;
                                case NUMBER:
                                case DECIMAL:


                                    // When the field's unit differs from the goal unit, the value
                                    // is converted with the field unit's conversion formula;
                                    // otherwise it is parsed as it is.
                                    if (field.getUnit() != null
                                            && currentUnit != null && currentUnit.getId() != field.getUnit().getId()) {
                                        total += GoalUnit
                                                .convertValue(
                                                        Double.parseDouble(value),
                                                        field.getUnit().getConversionFormula());
                                    } else {
                                        total += Float.parseFloat(value);
                                    }

                                    break;

                                case MULTI_DROPDOWN:
                                    // Each matching multi-select field adds one; its value is not
                                    // read.
                                    total += 1;
                                    break;
                            }

                        }
                    }
                }
            }
        } catch (Exception exp) {
            // An exception ends the summation, and the total gathered so far is returned.
            LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
        }
        return total;
    }

    /**
     * Returns the nutrient of the item that matches the tracker type id; a null item, or an id
     * with no case, gives 0.
     */
    double getNutritionValue(TrackerType trackerType, FoodItem item) {
        double value = 0;
        if (item == null) {
            value = 0;
        }
        else {
            switch (trackerType.getId()) {
            case 6: //daily calories
                value = item.getCalories();
                break;
            case 7: //fibre
                value = item.getFibre();
                break;
            case 5: //Cholesterol
                value = item.getCholesterol();
                break;
            case 3:  //sodium
                value = item.getSodium();
                break;
            case 9: //sugar
                value = item.getSugar();
                break;
            case 8: //protein
                value = item.getProtein();
                break;
            case 4: //Carbohydrates
                value = item.getCarbs();
                break;
        }
        }

        return value;
    }

    /**
     * Packs the first entry's systolic and diastolic readings into one float, systolic*1000 +
     * diastolic, so getBadges can split them again; 130 and 85 give 130085. A missing diastolic
     * leaves only the systolic value, a missing systolic leaves only the diastolic, and a parse
     * error gives -1.
     */
    private float parseBPTracker(List<Form> entries) {
        Form form = entries.get(0);
        Field systolic = form.getReadings().get("SYSTOLIC");
        Field diastolic = form.getReadings().get("DIASTOLIC");
        float newTotal = 0;
        try {
            if (systolic != null) {
                newTotal = Float.parseFloat(systolic.getValue().toString());
            }

            if (diastolic != null) {
                float systolicReading = newTotal * 1000;
                newTotal = systolicReading
                        + Float.parseFloat(diastolic.getValue().toString());
            }
        }
        catch (Exception exp) {
            LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
            newTotal = -1;
        }
        return newTotal;
    }

    /**
     * Walks the entries in the order given and returns the first matching value, so with
     * getBadges' sort order that is the newest entry, or the oldest for OLDEST. Returns 0 when
     * nothing matches.
     */
    private float parseMostRecent(List<Form> entries, Tracker next) {
        float total = 0;
        try {
            Target target = next
                    .getTargets().get(0);
            for (Form entry : entries) {
                if (next
                        .getType()
                        .getLabel()
                        .compareToIgnoreCase(
                                "DAILY_SLEEP_TRACKER") == 0) {
                    // A sleep entry whose two timestamps are not both positive falls through to
                    // the field scan.
                    long start = (Long) entry.getReadings().get("SLEEP_DURATION").getValue();

                    long end = (Long) entry.getReadings().get("dateTime").getValue();
                    if (end > 0 && start > 0) {
                        long diff = end - start;
                        total = TimeUnit.MILLISECONDS.toMinutes(diff);
                        return total;
                    }
                }

                Collection<Field> listFields = null;
                if (next.getType().getDataSource() == FormType.DataSource.CUSTOM) {
                    listFields = entry.getMeta().values();
                }
                else {
                    listFields = entry.getReadings().values();
                }
                for (Field field : listFields) {
                    try {
                        if (next.getType().getDataSource() == FormType.DataSource.CUSTOM) {
                            if (field.getValue() != null) {
                                // Custom fields are matched by the server id mapped from the
                                // target's reading type. Yes/no answers give 1 or 0 and mark the
                                // target as boolean; numbers are converted when the field's unit
                                // differs from the goal unit. Because total is still 0 here, +=
                                // has the same effect as assignment.
                                if (field.getServerId() == getCustomLogFieldId(target.getReadingType().getId())) {
                                    if (field.getType() == FieldType.BOOLEAN || field.getType() == FieldType.BOOLEAN_YES_NO) {
                                        boolean value = (boolean) field.getValue();
                                        if (value) {
                                            total = 1;
                                        }
                                        else {
                                            total = 0;
                                        }
                                        target.setBooleanTarget(true);
                                    }
                                    else if (target.getGoalUnit() != null && field.getUnit() != null && target.getGoalUnit().getId() != field.getUnit().getId()) {
                                        total += GoalUnit
                                                .convertValue(
                                                        Double.parseDouble(field.getValue().toString()),
                                                        field.getUnit().getConversionFormula());
                                    }
                                    else {
                                        total += Float.parseFloat(String.valueOf(field.getValue()));
                                    }

                                    return total;
                                }
                            }
                        }
                        else if (field.getReadingType() != null) {
                            // A non-custom field must have a unit, a value other than the literal
                            // "null", and the log reading type mapped from the target's reading
                            // type.
                            if (field.getUnit() != null) {
                                if (field.getValue() != null && !field.getValue().equals("null") && field.getReadingType().getId() == getLogReadingTypeId(target
                                        .getReadingType().getId())) {

                                    if (field.getType() == FieldType.BOOLEAN || field.getType() == FieldType.BOOLEAN_YES_NO) {
                                        boolean value = (boolean) field.getValue();
                                        if (value) {
                                            total = 1;
                                        } else {
                                            total = 0;
                                        }
                                        target.setBooleanTarget(true);
                                    }
                                    else if (target.getGoalUnit() != null && field.getUnit() != null && target.getGoalUnit().getId() != field.getUnit().getId()) {
                                        total += GoalUnit
                                                .convertValue(
                                                        Double.parseDouble(field.getValue().toString()),
                                                        field.getUnit().getConversionFormula());
                                    }
                                    else {
                                        total += Float.parseFloat(String.valueOf(field.getValue()));
                                    }

                                    return total;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        // A field that fails to convert is logged, and the scan moves on to the
                        // next field.
                        LogManager.getLogManager(sContext).log(LogType.ERROR, e);
                    }
                }

            }
        } catch (Exception exp) {
            LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
        }

        return total;
    }

    //returns -1 without entries, 1 if every target is satisfied, otherwise 0
    public int checkForHomeCareSatisfaction(List<Form> entries, int reminderCount, List<Target> allTargets) {
        if (entries == null || entries.size() == 0) {
            return -1;
        }
        else {
            // When there are entries but the target list is empty, the loop never runs and 1 is
            // returned.
            for (Target target : allTargets) {
                boolean result = checkSatisfyCondition(entries, reminderCount, target);
                if (!result) {
                    return 0;
                }
            }
            return 1;
        }
    }

    /**
     * Builds the meta key from the exercise type label and the target's set number; label L and
     * set 2 give "L_2". It counts the entries whose integer value is at least the target min, and
     * the condition holds once that count reaches the number of reminders. With min 10, values 12,
     * 8 and 10, and two reminders, the count is 2 and the condition is met; with zero reminders it
     * always holds.
     */
    boolean checkSatisfyCondition(List<Form> entries, int reminderCount, Target target) {
        int readingCount = 0;
        int exerciseType = getExerciseTypeFormReadingType(target.getReadingType().getId());
        String fieldName = ExerciseType.getExerciseTypeById(sContext, exerciseType).getLabel();
        fieldName += "_" + String.valueOf(target.getSetNumber());
        for (Form entry : entries) {
            Field field = entry.getMeta().get(fieldName);
            if (field != null && field.getValue() != null) {
                // A non-integer value throws NumberFormatException to the caller; getBadges
                // catches it for each tracker separately.
                int reading = Integer.parseInt(field.getValue().toString());
                if (!(reading < target.getMin())) {
                    readingCount += 1;
                }
            }
        }

        if (readingCount >= reminderCount) {
            return true;
        }
        else {
            return false;
        }
    }



    /**
     * Compares the medication journal entries in the window with the tracker's first target and
     * its reminder count.
     */
    private int checkForMedicationSatisfaction(List<Form> entries, Tracker next) {
        //If no entries exist, no take the meds, but if certain number of entries exist and all are correct, they take the meds
        //return value 0: missed meds, 1: taken meds, 2: no record
        if (entries != null && entries.size() != 0) {
            // Each reminder counts as one expected dose.
            int reminderCount = next.getReminders().size();
            int numCorrectMedLogs = 0;
            int numMedLogs = 0;
            Target target = next.getTargets().get(0);

            // For each medication log, check if they took or missed the specific med on which this tracker is set

            for (Form form : entries) {
                LinkedHashMap<String, Field> meta = form.getMeta();
                String medicationName = "";
                if (meta.get("MedLogEntry") != null) {
                    medicationName = meta.get("MedLogEntry").getValue().toString();
                }

                String strength = "";
                if (form.getReadings().get("strengthValue") != null) {
                    strength = form.getReadings().get("strengthValue").getValue().toString();
                }

                String strengthUnit = "";
                if (meta.get("MedGoalUnit") != null) {
                    strengthUnit = meta.get("MedGoalUnit").getValue().toString();
                }
                String medConsumption = "";
                if (meta.get("MedConsumption") != null) {
                    medConsumption = meta.get("MedConsumption").getValue().toString();
                }
                if (medConsumption.equals("I took it")) {
                    try {
                        float strengthVal = Float.parseFloat(strength);
                        if (medicationName.equals(target.getMedicationName()) && strengthUnit.equals(target.getMedicationStrengthUnit()) && strengthVal == target.getMedicationStrength()) {
                            Field f = form.getReadings().get("MEDICATION");
                            String fieldValue = f.getValue().toString();
                            // A value such as "2 count" is cut to its first token, "2", before
                            // parsing; the dose is correct when it equals the target min.
                            if (fieldValue.contains("count")) {
                                String[] values = fieldValue.split(" ");
                                if (values.length > 0) {
                                    fieldValue = values[0];
                                }
                            }
                            float value = Float.parseFloat(fieldValue);
                            if (target.getMin() == value) {
                                numCorrectMedLogs += 1;
                                numMedLogs += 1;
                            }
                            else {
                                numMedLogs += 1;
                            }
                        }
                    }
                    catch (Exception exp) {
                        LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
                    }
                }
                else {
                    if (medicationName.equals(target.getMedicationName()) && strengthUnit.equals(target.getMedicationStrengthUnit())) {
                        numMedLogs += 1;
                    }
                }
            }

            if (numMedLogs ==  0) {
                return 2;
            }

            // The result is "taken" only when the number of correct doses equals the reminder
            // count and no more doses were logged than there are reminders. Two reminders with two
            // correct logs give 1; a third matching log gives 0.
            if (numCorrectMedLogs == reminderCount && numMedLogs <= reminderCount) {
                return 1;
            } else {
                return 0;
            }
        }

        return 2;
    }

    /**
     * Uses the reading type's label as the field name; the type must not be null.
     */
    public String getFieldNameFromReadingType(ReadingType type) {
        return type.getLabel();
    }

    /**
     * Returns the number of entries in the window.
     */
    public float parseEntryCount(List<Form> entries, Tracker next) {
        return entries.size();
    }

    /**
     * Returns an empty string for a null type; every id takes the default branch and returns the
     * type's log name.
     */
    private String getShortNameForBadge(TrackerType trackerType) {
        String shortName;
        if (trackerType == null) {
            shortName = "";
        } else {
            switch (trackerType.getId()) {
                default:
                    shortName = trackerType.getLogName();
            }
        }
        return shortName;
    }



    /**
     * Static, so sContext must already be set by getInstance. Loads the medication form template
     * from the tracker-form category and fills it from the tracker's first target. The named
     * fields must exist in that form and the tracker must have a target, because both are
     * dereferenced directly.
     */
    public static Form buildMedicationFormFromTracker(Tracker tracker) {
        Form form = Form.findFormById(sContext, FormType.MEDICATION_TRACKER, FormCategory.getCategoryFromName("TRACKER_FORM"), true);
        form.setServerId(tracker.getId());
        LinkedHashMap<String, Field> fields = form.getMeta();
        Target target = tracker.getTargets().get(0);
        String medName = target.getMedicationName();
        float strength = target.getMedicationStrength();
        String strengthUnit = target.getMedicationStrengthUnit();
        HealthInfo hi = HealthInfo.fromPreferences(sContext);
        MedicationInfo info = null;
        // Medicines are stored as serialized strings. Values equal to "medications" or empty are
        // skipped, and the first medicine whose id equals the target's medInfoId supplies the
        // instructions, prescriber and reason.
        for (Object value : hi.getMedicines().values()) {
            String tempValue = value.toString();
            if (tempValue.equals("medications") || tempValue.equals("")) {
                continue;
            }

            MedicationInfo tempInfo = MedicationInfo.deSerialize(tempValue);
            if (tempInfo.getId() == tracker.getTargets().get(0).getMedInfoId()) {
                info = tempInfo;
                break;
            }
        }

        fields.get("MedicationName").setValue(medName);
        fields.get("strengthValue").setValue(strength);
        fields.get("MedGoalUnit").setValue(strengthUnit);
        // The target's set number is used as the medication type id and its metric max as the
        // dose.
        fields.get("MedType").setValue(MedicationType.getMedNameById(target.getSetNumber()));
        fields.get("Dose").setValue(target.getMaxMetric());

        if (info != null) {
            fields.get("Instructions").setValue(info.getInstructions());
            fields.get("PrescribedBy").setValue(info.getPrescribedBy());
            fields.get("Reason").setValue(info.getReason());
        }

        return form;
    }

    /**
     * Uses a bitmap from MediaManager when it returns one, and the generic form drawable
     * otherwise; null names use "default_icon". Either way the result replaces the cached entry,
     * so every call goes to MediaManager.
     */
    public Drawable getIconForFormType(String iconName) {
        if (iconName == null) {
            iconName = "default_icon";
        }
        Drawable icon = mIconMap.get(iconName);
        Bitmap bmpIcon = MediaManager.getInstance(sContext).getIcon(iconName);
        if (bmpIcon != null) {
            icon = new BitmapDrawable(sContext.getResources(), bmpIcon);
        } else {
            icon = sContext.getResources().getDrawable(R.drawable.ic_form);
        }

        mIconMap.put(iconName, icon);
        return icon;
    }

    /**
     * Matches on the medInfoId of each medication tracker's first target; a medication tracker
     * with no targets throws here.
     */
    public Tracker getMedicationTrackerFromMedInfo(long id) {
        synchronized (mTrackers) {
            for (Tracker next : mMedicationTrackers.values()) {
                if (id == next.getTargets().get(0).getMedInfoId()) {
                    return next;
                }
            }
        }

        return null;
    }

    /**
     * Applies the same field-matching rule as getReadingsTotal to a template form and reports
     * whether the matching field is a yes/no type; any other type, or no match, gives false.
     */
    private boolean isBooleanTarget(Form form, Integer trackerReadingTypeId, Target target, TrackerType trackerType) {
        Collection<Field> fields = null;
        if (trackerType.getDataSource() == FormType.DataSource.CUSTOM) {
            fields = form.getMeta().values();
        }
        else {
            fields = form.getReadings().values();
        }
        for (Field f : fields) {
            if ((trackerType.getDataSource() == FormType.DataSource.CUSTOM && f.getServerId() == getCustomLogFieldId(trackerReadingTypeId)) || (f.getReadingType() != null && f.getReadingType().getId() == getLogReadingTypeId(trackerReadingTypeId))) {
                switch (f.getType()) {
                    case BOOLEAN:
                    case BOOLEAN_YES_NO:
                        return true;
                }
            }
        }

        return false;
    }

}
