/*
 * Runs the program set-up calls off the UI thread behind a progress dialog that cannot be
 * dismissed. It fetches forms for the active programs, the user's trackers, the profile and one
 * program's icon details. It then syncs trackers, sends local preferences and loads the provider
 * map, passing each response to the shared response handler. publishProgress values pick the
 * dialog message. A failure before the provider step skips the remaining calls and shows a toast,
 * and the activity is notified when the task ends.
 */
package com.renmevex.renmevex.registration;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.TrackerService;
import com.renmevex.renmevex.vibrentservice.UserService;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.conn.HttpHostConnectException;

public class InitializeProgramTask extends AsyncTask<Void, Integer, Void> {
    public static final String TASK_TAG = "InitializeProgramTask";
    private ProgressDialog mDialog;
    private SuperActionBarActivity mActivity;
    /**
     * String resource shown on failure. It is the time-out message by default and switches to the
     * no-internet message when connecting to the host fails.
     */
    private int errNetworkMessage;
    private boolean mFailed;
    /**
     * Indexed by the publishProgress value; entry 0 is shown when the dialog opens.
     */
    private List<String> progressMessage;
    private String mProgramCode;

    public InitializeProgramTask(SuperActionBarActivity activity, String programCode) {
        mActivity = activity;
        mProgramCode = programCode;
        errNetworkMessage = R.string.system_time_out;
        progressMessage = new ArrayList<String>();
        progressMessage.add("Configuring Log Entry Forms...");
        progressMessage.add("Configuring Trackers...");
        progressMessage.add("Verifying User Profile...");
        progressMessage.add("Setting Up Reminders...");
    }

    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mActivity);
        mDialog.setIndeterminate(true);
        // Neither the back key nor a touch outside closes the dialog, so it stays up until
        // onPostExecute dismisses it.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(progressMessage.get(0));
        mDialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Guards indices past the end of the list: with four messages (0 to 3), publishProgress(4)
        // fails 4 > 4 and leaves the previous message showing.
        if (progressMessage.size() > progress[0]) {
            mDialog.setMessage(progressMessage.get(progress[0]));
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            final FitNinjaResponseHandler fitNinjaResponseHandler = FitNinjaResponseHandler.getInstance(mActivity);

            // Get All Programs
            publishProgress(1);
            // The stored auth token is passed as the password-hash argument of the tracker,
            // profile and preference calls.
            final String passwordHash = AppPrefs.getInstance(mActivity).getString("auth_token");
            final String userId = Profile.fromPreferences(mActivity).getUserId();
            // Forms are requested for every stored active program code, not only mProgramCode.
            final Set<String> allActiveProgramCode = AppPrefs.getInstance(mActivity).getStringSet("active_programs");
            final BaseHttpResponse allPrograms = ProgramService.getInstance(mActivity)
                    .getAllProgramForm(allActiveProgramCode);
            fitNinjaResponseHandler.handleAllPrograms(allPrograms);

            //Get All Trackers
            publishProgress(2);
            final BaseHttpResponse getAllTrackersResponse = TrackerService.getInstance(mActivity)
                    .getAllTrackers(userId, passwordHash);
            fitNinjaResponseHandler.handleGetTrackers(getAllTrackersResponse);
            // Called only after both the program forms and the trackers from this run have been
            // handled.
            fitNinjaResponseHandler.associateTrakerandLogTypes();

            //Get Profile
            publishProgress(3);
            final BaseHttpResponse getProfileResponse = UserService.getInstance(mActivity)
                    .getProfile(userId, userId, passwordHash);
            fitNinjaResponseHandler.handleGetProfile(getProfileResponse);

            //Get Icon Details
            final BaseHttpResponse iconDetailResponse = ProgramService.getInstance(mActivity)
                    .getIconDetails("programCode", mProgramCode);
            FitNinjaResponseHandler.getInstance(mActivity).handleGetIconDetails(iconDetailResponse);

            publishProgress(4);
            TrackerManager.getInstance(mActivity).syncTrackers(false);

            //Set Local Preference
            final BaseHttpResponse setLocalPrefResponse = UserService.getInstance(mActivity)
                    .setLocalPreferences(userId, passwordHash);
            FitNinjaResponseHandler.getInstance(mActivity).handleSetLocalPrefs(setLocalPrefResponse);

            //Get Provider Data
            try {
                final BaseHttpResponse providerData = ProgramService.getInstance(mActivity).getProgramProviderMap(mActivity);
                FitNinjaResponseHandler.getInstance(mActivity).handleGetAllProviders(providerData);
            } catch (Exception e) {
                LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
            }
        } catch (HttpHostConnectException e) {
            errNetworkMessage = R.string.err_no_internet;
            mFailed = true;
        } catch (Exception e) {
            LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
            mFailed = true;
        }
        // The result is always null; success or failure is passed to onPostExecute through mFailed
        // and errNetworkMessage.
        return null;
    }

    @Override
    protected void onPostExecute(Void arg) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mFailed) {
            Toast.makeText(mActivity, errNetworkMessage, Toast.LENGTH_LONG).show();
        }
        // Called in both outcomes with only TASK_TAG, so the activity learns that the task ended
        // but not whether it succeeded.
        mActivity.onNotifyChange(TASK_TAG);
        super.onPostExecute(arg);
    }
}
