/*
 * Fetches log-type forms for a set of ids in the background and reports only whether a form came
 * back. doInBackground passes the ProgramService getLogTypes response to the response handler.
 * onPostExecute forwards the boolean to onNotifyChange under TASK_TAG when the context is a
 * SuperActionBarActivity; for any other context the result is dropped.
 */
package com.renmevex.renmevex.server.download;

import android.content.Context;
import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

/**
 * Task to download or get log list form entities.
 */
public class DownloadFormListTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * The receiving activity checks this key in onNotifyChange to tell this task's result from
     * other tasks' results.
     */
    public static final String TASK_TAG = "DownloadFormListTask";

    private Context mActivity = null;
    private Long[] mFormIds = null;


    /**
     * Creates a new instance of the {@link DownloadFormListTask} to
     * get or download Form List.
     *
     * @param activity {@link Context}
     */
    public DownloadFormListTask(Context activity, Long[] formIdList) {
        mActivity = activity;
        mFormIds = formIdList;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(mActivity);
            Form form = handler.handleGetLogType(ProgramService.getInstance(mActivity).getLogTypes(mActivity, mFormIds));
            // The form is used only as a success signal: a null form, like any exception, yields
            // false.
            if (form != null) {
                return true;
            }
        } catch (Exception e) {
            LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (mActivity instanceof SuperActionBarActivity) {
            ((SuperActionBarActivity) mActivity).onNotifyChange(
                    TASK_TAG, success);
        }
    }
}
