/*
 * Queries, off the main thread, the journal assets of each form it is executed with, using
 * MediaManager's shared instance; the task returns no result.
 */
package com.renmevex.renmevex.vibrentservice.media;

import android.content.Context;
import android.os.AsyncTask;

import com.renmevex.renmevex.vibrentservice.entitiy.Form;

public class UploadMediaTask extends AsyncTask<Form, Void, Void> {
    private Context mContext;

    public UploadMediaTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Form... params) {
        //check for assets
        MediaManager mediaManager = MediaManager.getInstance(mContext);
        for (Form f : params) {
            mediaManager.getJournalAssets(f.getJournalId());
        }

        return null;
    }
}
