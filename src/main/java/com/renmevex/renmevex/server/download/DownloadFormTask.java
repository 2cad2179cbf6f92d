/*
 * Fetches one form in the background and then hands the activity the matching locally stored
 * log-entry form. If the form's type is named "CUSTOM_FORM", doInBackground asks FormsService for
 * the form details; otherwise it asks ProgramService for the log type of the form's type id. When
 * something came back, onPostExecute replaces mForm with the form found by journal id or by name.
 * Either way it notifies the activity under TASK_TAG.
 */
package com.renmevex.renmevex.server.download;

import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.FormsService;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

/**
 * Task to download or get the missing form.
 */
public class DownloadFormTask extends AsyncTask<Void, Void, Form> {
    public static final String TASK_TAG = "DownloadNewFormTask";

    private SuperActionBarActivity mActivity = null;
    private Form mForm = null;

    /**
     * Creates a new instance of the {@link DownloadFormTask} to
     * get or download Form.
     *
     * @param activity {@link SuperActionBarActivity}
     * @param form   {@link Form}
     */
    public DownloadFormTask(SuperActionBarActivity activity, Form form) {
        mActivity = activity;
        mForm = form;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Form doInBackground(Void... params) {
        try {

            Long formLogType = mForm.getType().getTypeId();
            // getLogTypes takes an array of ids, so the single type id is wrapped in a one-element
            // array.
            Long[] formLogIdList = {formLogType};
            if(mForm != null && mForm.getType().getName().equals("CUSTOM_FORM") )
            {
                FitNinjaResponseHandler responseHandler = FitNinjaResponseHandler.getInstance(mActivity);
                // The handler receives the details response together with the active flag of the
                // form's type.
                return responseHandler.handleGetFormDetails(FormsService.getInstance(mActivity).getFormDetails(mForm.getFormId()), mForm.getType().isActive());
            }
            else
            {
                FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(mActivity);
                return handler.handleGetLogType(ProgramService.getInstance(mActivity).getLogTypes(mActivity, formLogIdList));
            }

        } catch (Exception e) {
            LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Form result) {
        
        // The returned form only signals success and is never passed on; on a null result mForm
        // stays as passed in, and onNotifyChange receives that original form.
        if (mForm != null && result != null) {
            FormCategory logEntryCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
            // A journal id of -1 is treated as having none, so the lookup falls back to the form's
            // name.
            if (mForm.getJournalId() != -1L) {
                // First look for a form entry with the same journal id
                mForm = Form.getJournalEntry(mActivity, mForm.getJournalId(), logEntryCategory);
            } else {
                // If not one by name
                mForm = Form.findFormByName(mActivity, mForm.getName(), logEntryCategory, true);
            }
        }
        mActivity.onNotifyChange(
                TASK_TAG, mForm);
    }
}
