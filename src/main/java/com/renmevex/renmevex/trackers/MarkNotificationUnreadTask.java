package com.renmevex.renmevex.trackers;

import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.ArrayList;

/**
 * Sends the given notification ids to programs/markSystemNotification, which marks them read on
 * the server. The activity gets ("MarkNotificationUnreadTask", ids, Boolean success).
 */
public class MarkNotificationUnreadTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TASK_TAG = "MarkNotificationUnreadTask";

    private SuperActionBarActivity mActivity;
    private ArrayList<Integer> mNotificationIds;

    public MarkNotificationUnreadTask(SuperActionBarActivity activity, ArrayList<Integer> notificationIds) {
        mActivity = activity;
        mNotificationIds = notificationIds;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        try {
            success = FitNinjaResponseHandler.getInstance(mActivity).handleMarkNotificationAsUnread(
                    ProgramService.getInstance(mActivity).markNotificationAsUnread(mNotificationIds));
        } catch (Exception e) {
            // A request that never got a response has no status line and ends here as a failure.
            LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        mActivity.onNotifyChange(TASK_TAG, mNotificationIds, success);
    }
}
