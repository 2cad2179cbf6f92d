/*
 * Logs a user in off the UI thread while a non-cancelable progress dialog shows step messages.
 * Before contacting the server, doInBackground compares the entered name with the previous user's.
 * If they differ, it wipes that user's databases, preferences, reminders and external files. It
 * then authenticates through AuthService, stores the credentials if asked, downloads the profile,
 * masters and program forms when needed, and syncs trackers. The outcome and any server error text
 * go back to the activity through onNotifyChange in onPostExecute.
 */
package com.renmevex.renmevex.login;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.database.FrequentMealDatbaseHelper;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.UserService;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.ContactInfo;
import com.renmevex.renmevex.vibrentservice.profile.FinancialInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LoginTask extends AsyncTask<String, Integer, Boolean> {
    public static final String TASK_TAG = "LoginTask";

    private ProgressDialog mDialog;
    private SuperActionBarActivity mActivity;
    private String errorString;
    private boolean mStayLoggedIn;

    /**
     * Messages indexed by progress step. The index passed to publishProgress selects the message
     * and sets the progress to 20 times the index.
     */
    private List<String> progressMessage;

    public LoginTask(SuperActionBarActivity activity, boolean stayLoggedIn) {
        mActivity = activity;
        mStayLoggedIn = stayLoggedIn;
        mDialog = new ProgressDialog(activity);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(activity.getString(R.string.msg_one_momemt));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        progressMessage = new ArrayList<String>();
        progressMessage.add("Please Wait...");
        progressMessage.add("Authenticating...");
        progressMessage.add("Updating Preferences...");
        progressMessage.add("Downloading Application Data...");
        progressMessage.add("Customizing User Screens...");
        progressMessage.add("Setting Up Reminders...");
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Indexes past the end of the list are ignored. Example: publishProgress(4) sets the
        // progress to 80 and shows "Customizing User Screens...".
        if (progressMessage.size() > values[0]) {
            mDialog.setProgress(20 * values[0]);
            mDialog.setMessage(progressMessage.get(values[0]));
        }
    }

    @Override
    protected void onPreExecute() {
        if (mDialog != null) {
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setMessage(progressMessage.get(0));
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }
        super.onPreExecute();
    }

    /**
     * args[0] is the user name and args[1] the password. Returns true only if the login succeeded
     * and no later step threw or failed the master download.
     */
    @Override
    protected Boolean doInBackground(String... args) {
        HomeActivity.resetCMSString();

        publishProgress(1);

        boolean result = true;
        Profile profile = Profile.fromPreferences(mActivity);
        String prevUser = profile.getPrevUserName();
        // The comparison ignores case, so "ABC" after "abc" counts as the same user and keeps the
        // stored data.
        if (prevUser.compareToIgnoreCase(args[0]) != 0) {
            // A different user is logging in, so clear the previous user's data
            LocalDatabase.clearUserData();
            LocalDatabase.clearTrackers();
            // Set the user name
            Profile.fromPreferences(mActivity).setPrevUserName(args[0]);
            Profile.fromPreferences(mActivity).saveChanges(mActivity);
            // delete all the user preferences
            Profile.fromPreferences(mActivity).clearAll(mActivity);
            Profile.fromPreferences(mActivity).clearFilterPrefs(mActivity);
            HealthInfo.fromPreferences(mActivity).clearAll(mActivity);
            ContactInfo.fromPreferences(mActivity).clearAll(mActivity);
            FinancialInfo.fromPreferences(mActivity).clearAll(mActivity);
            // clear the badges cache
            TrackerManager.getInstance(mActivity).clearBadgesCache();
            // Delete all reminders
            ReminderManager.getInstance(ApplicationData.getAppContext()).destroyAll();
            FrequentMealDatbaseHelper.getInstance(mActivity).clearFrequentMeal();

            //Delete all images
            clearData(mActivity.getExternalFilesDir(null));
            // reset the active programs
            Set<String> programsSet = null;
            // Storing a null set clears the previous user's active programs before this login
            // runs.
            AppPrefs.getInstance(mActivity).set("active_programs", programsSet);
            ProviderDTOList.getInstance().initProviderLists();
        }
        FitNinjaResponseHandler jhandler = FitNinjaResponseHandler.getInstance(mActivity);
        boolean ismasterdownload = false;
        try {
            BaseHttpResponse loginResponse = AuthService.getInstance(mActivity).login(args[0], args[1]);
            // handleLogin decides success from the response. On failure the server's error message
            // is kept for onPostExecute.
            if (jhandler.handleLogin(loginResponse)) {
                publishProgress(2);

                String userId = Profile.fromPreferences(mActivity).getUserId();
                String authToken = AppPrefs.getInstance(mActivity).getString("auth_token");

                // updating login status
                if (mStayLoggedIn) {
                    // Set the user name
                    profile.setUserName(args[0]);
                    profile.setPrevUserName(args[0]);
                    profile.saveChanges(mActivity);
                    // The password is written to preferences only when the user chose to stay
                    // logged in.
                    String password = args[1];
                    AppPrefs.getInstance(mActivity).set("password", password);
                }

                // Make sure all the user data has been downloaded
                HealthInfo healthInfo = HealthInfo.fromPreferences(mActivity);
                // The profile is fetched again for a different user, or when the stored imperial
                // height is null or empty.
                if (prevUser.compareToIgnoreCase(args[0]) != 0 ||
                        healthInfo.getHeightImperial() == null ||
                        healthInfo.getHeightImperial().length() == 0) {
                    BaseHttpResponse data = UserService.getInstance(mActivity).getProfile(userId, userId, authToken);
                    jhandler.handleGetProfile(data);
                }
                // With no active programs the task returns true here. This skips the masters, the
                // program forms and the tracker sync, and step 4 is never published.
                Set<String> stringSet = AppPrefs.getInstance(ApplicationData.getAppContext()).getStringSet("active_programs");
                //If user has no active program there is nothing more to download
                if (stringSet == null || stringSet.size() == 0)
                        return result;

                try {
                    File filemaster = new File(ImageUtils.getDefaultStorage(),
                            "readingsMaster.txt");
                    // Masters are downloaded when a new master version is flagged, when a
                    // different user logs in, or when readingsMaster.txt is missing from default
                    // storage.
                    if ((ApplicationData.isNewMasterAvailable())
                            || prevUser.compareToIgnoreCase(args[0]) != 0 || !filemaster.exists()) {
                        ismasterdownload = FitNinjaResponseHandler
                                .getInstance(mActivity)
                                .handleGetAllMaster(
                                        ProgramService.getInstance(mActivity).getAllMaster(mActivity));

                        // If the masters could not be downloaded, log out and fail the login.
                        if (!ismasterdownload) {
                            // to make logout direct on error in master download
                            AppPrefs.getInstance(mActivity).set(
                                    "fit_master_version", "");
                            // Clearing the stored master version and logging out makes the whole
                            // login fail rather than continue without masters.
                            GenericUtils.sendLogout(mActivity, false);
                            LogManager.getLogManager(mActivity).log(
                                    LogType.ACTIVITY,
                                    "LOGOUT, LoginTask, doInBackground");
                            return false;
                        }
                        // Runs only after a successful master download. The masters are parsed,
                        // then the forms for the active programs are fetched and handled, then
                        // trackers are linked to log types.
                        FitNinjaResponseHandler.getInstance(mActivity).parseMastersJSON(null);
                        jhandler.handleAllPrograms(ProgramService.getInstance(mActivity).getAllProgramForm(stringSet));
                        // Build the tracker/log type associations
                        FitNinjaResponseHandler.getInstance(mActivity).associateTrakerandLogTypes();
                    }
                    // Published whether or not the masters were downloaded again in this run.
                    publishProgress(4);

                    // We'll sync while we are here
                    TrackerManager.getInstance(mActivity).syncTrackers(false);
                    System.gc();
                    Log.e(TASK_TAG, "In LoginTask..");
                } catch (Exception exp) {
                    // Errors after a successful authentication only mark the login as failed.
                    // Nothing stored so far is undone here.
                    result = false;
                    LogManager.getLogManager(mActivity).log(LogType.ERROR, exp);
                }
            } else {
                result = false;
                errorString = loginResponse.getErrorMessage();
            }
        } catch (Exception exp) {
            // Errors from the login call or its handling land here. errorString stays unset, so
            // the activity gets no server message.
            Log.e(TASK_TAG, "Error occured", exp);
            result = false;
        }
        return result;
    }

    /**
     * Recursively deletes the files and subdirectories of dataDirectory, then the directory
     * itself. Returns true for a null or missing directory; otherwise it returns only the result
     * of deleting dataDirectory. A failed nested delete therefore shows up only as that final
     * delete failing on a non-empty directory.
     */
    public static boolean clearData(File dataDirectory) {
        boolean result = true;
        if (dataDirectory != null && dataDirectory.exists()) {
            File[] to_be_deleted_files = dataDirectory.listFiles();
            // listFiles gives null when the path can't be listed, and the null check then skips
            // the loop.
            for (int i = 0; to_be_deleted_files != null && i < to_be_deleted_files.length; i++) {
                if (to_be_deleted_files[i].isDirectory()) {
                    clearData(to_be_deleted_files[i]);
                } else {
                    to_be_deleted_files[i].delete();
                }
            }
            result = dataDirectory.delete();
            return result;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The dialog is dismissed only if it is still showing. errorString is null unless the
        // server rejected the login; the activity receives the result, then errorString.
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mActivity.onNotifyChange(TASK_TAG, result, errorString);
        } catch (Exception exp) {
            LogManager.getLogManager(mActivity).log(LogType.ERROR, exp);
        }
    }
}
