/*
 * Handles the force-logout broadcast. It starts a server logout on a background thread and,
 * without waiting for it, wipes the stored preferences and cancels all notifications. It then
 * either restarts a named activity in a cleared task or finishes the foreground activity, and
 * finally broadcasts "LOGOUT_COMPLETE". A separate static helper deletes a directory tree.
 */
package com.renmevex.renmevex.vibrentservice.receivers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import java.io.File;

public class LogoutReceiver extends BroadcastReceiver {

    private static final String TAG = "LogoutReceiver";

    /**
     * Intents with any other action are ignored by onReceive.
     */
    public static final String ACTION_FORCE_LOGOUT = "com.renmevex.renmevex.FORCE_LOGOUT" ;
    public static final String EXTRA_ACTIVITY_CLASS = "activity_name";
    public static final String EXTRA_DATA = "data";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_FORCE_LOGOUT)){

            // The network call runs off the main thread, where onReceive runs. The local cleanup
            // below goes on at once and does not depend on its result.
            new Thread(){
                @Override
                public void run() {
                    try {
                        AuthService as = AuthService.getInstance(context);
                        String at = AppPrefs.getInstance(context).getString("auth_token");
                        BaseHttpResponse response = as.logout(at, Profile.fromPreferences(context).getUserId());
                        // Releasing the response entity and removing the client lets the pooled
                        // connection be reused instead of staying held.
                        if(response.response != null){
                            // important to close this connection otherwise it will be hanging in the conn pool
                            response.response.getEntity().consumeContent();
                            BaseService.removeFromConnPool(response.getClient());
                        }
                    } catch (Exception e) {
                        // Any failure of the server logout is only logged; the local logout still
                        // completes.
                        LogManager.getLogManager(context).log(LogType.ERROR, e);
                    }
                    super.run();
                }
            }.start();

            try {
                //remove all credentials
                AppPrefs.getInstance(ApplicationData.getAppContext()).destroyAll();
                String activityClassName = intent.getStringExtra(EXTRA_ACTIVITY_CLASS);
                Bundle extraData = intent.getBundleExtra(EXTRA_DATA);
                //start new activity if one is provided
                Activity activity = SuperActionBarActivity.getForegroundActivity();
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels every notification this app has posted.
                notificationManager.cancelAll();
                if(activity != null){
                    if(activityClassName != null){
                        // Class.forName throws for an unknown class name. The exception is caught
                        // below, so no activity starts, but the completion broadcast is still
                        // sent.
                        Intent i = new Intent(activity, Class.forName(activityClassName));
                        // The clear-task flags drop the existing back stack, so the user cannot
                        // navigate back into the logged-out screens.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        if(extraData != null)
                            i.putExtra("data", extraData);
                        activity.startActivity(i);
                    }
                    // The foreground activity is finished even when no target class was given.
                    activity.finish();
                }else if(activityClassName != null){
                    //no activity running, need to start activity from a new task
                    Intent i = new Intent(context, Class.forName(activityClassName));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if(extraData != null)
                        i.putExtra("data", extraData);
                    context.startActivity(i);
                }
            } catch (Exception e) {
                LogManager.getLogManager(context).log(LogType.ERROR, e);
            }
            // Sent on every handled force-logout, whether or not the block above threw.
            context.sendBroadcast(new Intent("LOGOUT_COMPLETE"));

        }

    }

    /**
     * Deletes the files under dir recursively, then dir itself, and returns only whether dir
     * itself was deleted. Failures on single children are ignored, but any leftover child makes
     * the final delete fail. A directory that does not exist returns false.
     */
    public static boolean clearData(File dir) {

        if (dir.exists()) {
            File[] children = dir.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                if (children[i].isDirectory()) {
                    clearData(children[i]);
                } else {
                    children[i].delete();
                }
            }
        }
        return dir.delete();
    }
}
