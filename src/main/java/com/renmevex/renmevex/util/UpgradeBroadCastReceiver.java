/*
 * Wipes local user state whenever this receiver fires; the intent's action is not checked. It
 * clears the four preference-backed profile sections, the local database's user data and form
 * cache, the app's external files directory, a stored version value and all reminders. It then
 * broadcasts a force-logout intent that names TourActivity and asks for the login page.
 */
package com.renmevex.renmevex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.profile.ContactInfo;
import com.renmevex.renmevex.vibrentservice.profile.FinancialInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import java.io.File;

public class UpgradeBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // remove profile data
        Profile profile = Profile.fromPreferences(context);
        profile.clearAll(context);
        HealthInfo healthInfo = HealthInfo.fromPreferences(context);
        healthInfo.clearAll(context);
        ContactInfo contactInfo = ContactInfo.fromPreferences(context);
        contactInfo.clearAll(context);
        FinancialInfo financialInfo = FinancialInfo.fromPreferences(context);
        financialInfo.clearAll(context);

        // clear SQLite db
        LocalDatabase.clearUserData();
        LocalDatabase.clearFormCache();

        //clear user sdcard
        File sdcard = context.getExternalFilesDir(null);
        // clearData also deletes the external files directory itself, not just its contents.
        clearData(sdcard);

        // Clears the value by storing an empty string, not by removing the key.
        AppPrefs.getInstance(context).set("fit_master_version", "");
        //clear reminders
        ReminderManager.getInstance(context).destroyAll();

        //send force logout broadcast
        Intent intentLogout = new Intent("com.renmevex.renmevex.FORCE_LOGOUT");
        Bundle data = new Bundle();
        data.putString("SHOW_PAGE", "login");
        // activity to launch after logout
        intentLogout.putExtra("activity_name", TourActivity.class.getName());
        // The login-page hint travels as a nested bundle under "data", not as a top-level extra.
        intentLogout.putExtra("data", data);
        context.sendBroadcast(intentLogout);



    }

    /**
     * Deletes a directory tree depth-first. It returns true only if the top directory itself was
     * removed. A null or missing directory returns false without deleting anything.
     */
    public static boolean clearData(File directory) {
        if (directory != null && directory.exists()) {
            File[] files = directory.listFiles();

            // listFiles returns null for a non-directory or on an I/O error, and the null check
            // then skips the loop.
            for (int i = 0; files != null && i < files.length; i++) {
               if (files[i].isDirectory()) {
                   clearData(files[i]);
                } else {
                   // The delete result is ignored. A file that survives keeps its directory
                   // non-empty, so that directory's delete, and the return value, is false.
                   files[i].delete();
                }
            }
        }
        return (directory != null && directory.delete());
    }

}
