/*
 * Keeps the ids of checklist items the user dismissed, with the user name and date they belong to,
 * in a private SharedPreferences file. fromPreferences loads that file into static collections
 * shared by every caller. isChecklistResetNeeded wipes them when the calendar day or the user
 * changes. dismissChecklist changes memory only, until saveChanges writes it back. fromPreferences
 * has to run before isChecklistResetNeeded, dismissChecklist or saveChanges, since they read the
 * collections it creates.
 */
package com.renmevex.renmevex.vibrentservice.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;

/**
 * User Preference utility class to save app level configuration information.
 */
public class UserPreference {

    private static final String TAG = "UserPreference";

    private static final String PREFS_FILE = "fitninja_user_prefs";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_DATE = "date";
    private static final String KEY_HIDE_REMINDERS = "remindersToHide";
    private static UserPreference sInstance = null;

    /**
     * Held statically and rebuilt on every fromPreferences call, so a set obtained earlier from
     * getDismissedChecklist is no longer the live one after a reload.
     */
    private static Map<String, String> mData = null;
    private static Set<Long> mDismissedChecklist = null;

    private UserPreference() {

    }

    /**
     * Deserialize user preferences from persistent storage
     */
    public static UserPreference fromPreferences(Context context) {

        if (sInstance == null) {
            sInstance = new UserPreference();
        }

        // Locks on the singleton, so a load and the reset check in isChecklistResetNeeded do not
        // interleave; saveChanges and dismissChecklist take no lock.
        synchronized (sInstance) {

            mData = new HashMap<>();
            mDismissedChecklist = new HashSet<>();

            // Missing keys load as empty strings, so a first run yields an empty user name, no
            // date and no dismissed ids.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            mData.put(KEY_USERNAME, prefs.getString(KEY_USERNAME, ""));
            mData.put(KEY_DATE, prefs.getString(KEY_DATE, ""));
            mData.put(KEY_HIDE_REMINDERS, prefs.getString(KEY_HIDE_REMINDERS, ""));
            try {
                String strReminders = mData.get(KEY_HIDE_REMINDERS);
                // Stored form is a comma-separated id list: "12,40" yields {12, 40}, "12" takes
                // the single-value branch, and an empty string adds nothing.
                if (strReminders.contains(",")) {
                    String[] reminders = strReminders.split(",");
                    for (int i = 0; i < reminders.length; i++) {
                        mDismissedChecklist.add(Long.parseLong(reminders[i]));
                    }
                } else if (strReminders.length() > 0) {
                    mDismissedChecklist.add(Long.parseLong(strReminders));
                }
            } catch (Exception exp) {

                // Ensure the user preferences are cleared when any exception occurs
                sInstance.clearAll(context);
                // Clearing then saving leaves the file holding only the in-memory user name and
                // date plus whatever ids were parsed before the failure.
                sInstance.saveChanges(context);

                LogManager.getLogManager(context).log(LogType.ERROR, exp);
            }
        }

        return sInstance;
    }

    /**
     * Validates if checklist has to be reset
     */
    public boolean isChecklistResetNeeded(Context context) {
        if (sInstance == null) {
            sInstance = new UserPreference();
        }

        synchronized (sInstance) {

            try {

                // The current user comes from Profile and is compared case-insensitively with the
                // stored name below.
                String userName = Profile.fromPreferences(context).getUserName();
                String prevUserName = mData.get(KEY_USERNAME);

                // Validate date
                String strDate = mData.get(KEY_DATE);
                DateTime date = null;
                // An empty stored date leaves date null, which forces a reset below.
                if (strDate != null && strDate.length() > 0)
                    date = new DateTime(DateUtils.serverDateToMillis(strDate, TimeZone.getDefault()));

                // Any date in the past or user switch, require to reset checklist
                DateTime today = DateTime.now();
                // Day, month and year are compared separately, so any change of calendar day
                // resets while a later time on the same day does not; a stored name differing only
                // in case, such as "USER1" against "user1", counts as the same user.
                if (date == null || today.dayOfMonth().get() != date.dayOfMonth().get()
                        || today.monthOfYear().get() != date.monthOfYear().get() || today.year().get() != date.year().get()
                        || prevUserName.compareToIgnoreCase(userName) != 0) {
                    sInstance.clearAll(context);
                    // The new date is stored in server string form so the next check can parse it
                    // back through serverDateToMillis.
                    mData.put(KEY_DATE, DateUtils.toServerDateString(today.getMillis()));
                    mData.put(KEY_USERNAME, userName);
                    mDismissedChecklist.clear();
                    sInstance.saveChanges(context);
                    // true tells the caller the dismissed set was just emptied; an exception above
                    // is logged and reported as false, meaning no reset.
                    return true;
                }
            } catch (Exception exp) {
                LogManager.getLogManager(context).log(LogType.ERROR, exp);
            }

            return false;
        }
    }

    public Set<Long> getDismissedChecklist() {
        return mDismissedChecklist;
    }

    /**
     * Changes memory only; the id is persisted on the next saveChanges. Adding an id already
     * present has no effect, as the collection is a set.
     */
    public void dismissChecklist(Long id) {
        mDismissedChecklist.add(id);
    }

    /**
     * Serializes the user preferences in persistent storage
     */
    public boolean saveChanges(Context context) {

        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

            String strReminders = "";
            // Appends each id with a trailing comma, e.g. {3, 7} builds "3,7," and the trim below
            // gives "3,7"; HashSet order is unspecified, so the stored order may vary.
            for (int i = 0; i < mDismissedChecklist.size(); i++) {
                strReminders += mDismissedChecklist.toArray()[i] + ",";
            }
            // A single id "5," has length 2 and trims to "5"; an empty set stays an empty string
            // and nothing is trimmed.
            if (strReminders.length() > 1)
                strReminders = strReminders.substring(0, strReminders.length() - 1);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_USERNAME, mData.get(KEY_USERNAME));
            editor.putString(KEY_DATE, mData.get(KEY_DATE));
            editor.putString(KEY_HIDE_REMINDERS, strReminders);
            editor.commit();
            // true means only that no exception was thrown.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error saving user profile", e);
            LogManager.getLogManager(context).log(LogType.ERROR, e);
            return false;
        }
    }

    /**
     * Empties the whole preferences file but not the in-memory collections, so a following
     * saveChanges writes the current memory back.
     */
    public void clearAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }
}
