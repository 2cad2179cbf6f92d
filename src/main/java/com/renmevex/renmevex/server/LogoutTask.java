/*
 * Logs the user out on a background thread and tells the app to return to the login page.
 * onPreExecute puts a SuperActionBarActivity context into its waiting state. doInBackground then
 * registers mReceiver for "LOGOUT_COMPLETE", sends the stored token and user id to
 * AuthService.logout, destroys reminders and broadcasts FORCE_LOGOUT aimed at TourActivity. The
 * waiting state is cleared either by mReceiver when LOGOUT_COMPLETE arrives or by onPostExecute
 * when doInBackground returned false; onPostExecute then also unregisters the receiver and shows a
 * toast.
 */
package com.renmevex.renmevex.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "Logout";
    /**
     * Any Context is accepted: the waiting-state calls apply only to a SuperActionBarActivity,
     * while receiver registration, the broadcast and the toast use this context whatever its type.
     */
    private Context mActivity;

    public LogoutTask(Context activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mActivity instanceof SuperActionBarActivity) {
            ((SuperActionBarActivity) mActivity).setWaiting(true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        IntentFilter filter = new IntentFilter("LOGOUT_COMPLETE");
        // The receiver stays registered until a "LOGOUT_COMPLETE" broadcast arrives, when it
        // clears the busy state and unregisters itself, or until the logout fails.
        GenericUtils.registerAppReceiver(mActivity, mReceiver, filter);
        // Stays false unless every step in the try block completes, so any exception sends
        // onPostExecute down the failure path.
        Boolean success = false;
        FitNinjaResponseHandler.getInstance(mActivity);
        String authToken = AppPrefs.getInstance(mActivity).getString("auth_token");
        String userId = Profile.fromPreferences(mActivity).getUserId();
        try {
            BaseHttpResponse response =
                    AuthService.getInstance(mActivity).logout(authToken, userId);
            // Only clearing the token depends on a 200 status; on any other status the reminders
            // are still destroyed, the broadcast is still sent and the task still reports success.
            if (response.response.getStatusLine().getStatusCode() == 200) {
                AppPrefs.getInstance(mActivity).set("auth_token", "");
            }


            // destroy all reminders created by the app when logging out
            ReminderManager.getInstance(mActivity).destroyAll();
            Intent logout = new Intent("com.renmevex.renmevex.FORCE_LOGOUT");
            Bundle extras = new Bundle();
            // The bundle goes under the "data" extra next to "activity_name", so a FORCE_LOGOUT
            // receiver gets TourActivity as the target and "login" as the page to show.
            extras.putString("SHOW_PAGE", "login");
            logout.putExtra("activity_name", TourActivity.class.getName());
            logout.putExtra("data", extras);
            mActivity.sendBroadcast(logout);
            success = true;
        } catch (Exception e) {
            LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (!success) {
            // Undoes the registration made in doInBackground, because mReceiver only unregisters
            // itself when a LOGOUT_COMPLETE broadcast reaches it.
            mActivity.unregisterReceiver(mReceiver);
            if (mActivity instanceof SuperActionBarActivity) {
                ((SuperActionBarActivity) mActivity).setWaiting(false);
            }
            Toast.makeText(mActivity, "Logout failed", Toast.LENGTH_SHORT).show();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action leaves the receiver registered and the waiting state unchanged.
            if (intent.getAction().equals("LOGOUT_COMPLETE")) {
                if (mActivity instanceof SuperActionBarActivity) {
                    ((SuperActionBarActivity) mActivity).setWaiting(false);
                }
                mActivity.unregisterReceiver(this);
            }
        }
    };
}
