/*
 * Subscribes the user to one program off the UI thread behind a progress dialog that cannot be
 * dismissed. doInBackground updates the push setting when a registration id is stored, then posts
 * the subscription with the profile form and promo code. Only a "Success" reply triggers an
 * auto-login. The returned string drives onPostExecute. On success the program code, and its name
 * if given, are saved to preferences and the activity is notified. Otherwise an error text is
 * extracted and shown in an alert.
 */
package com.renmevex.renmevex.registration;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.gcm.PushNotificationHandler;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.PushNotificationService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class SubscribeToProgramTask extends AsyncTask<Void, Integer, String> {
    public static final String TASK_TAG = "SubscribeToProgramTask";
    private ProgressDialog mDialog;
    private SuperActionBarActivity mActivity;
    /**
     * Holds a single message, so publishProgress(1) fails 1 > 1 and never changes the dialog text.
     */
    private List<String> progressMessage;
    private Form mProfileForm;
    private String mProgramCode;
    private String mProgramName;
    private String mPromoCode;
    private boolean mIsPaidProgram;

    public SubscribeToProgramTask(SuperActionBarActivity activity, Form profileForm, String programCode, String programName, String promoCode, boolean isPaid) {
        mIsPaidProgram = false;
        mActivity = activity;
        mProfileForm = profileForm;
        mProgramCode = programCode;
        mProgramName = programName;
        mIsPaidProgram = isPaid;
        mPromoCode = promoCode;
        progressMessage = new ArrayList<String>();
        progressMessage.add("Please Wait...");
        // Trimmed here so that both the subscription request and the saved active-program entry
        // use the same value; " ABC " becomes "ABC".
        if (mProgramCode != null) {
            mProgramCode = mProgramCode.trim();
        }
    }

    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mActivity);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(progressMessage.get(0));
        mDialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (progressMessage.size() > progress[0]) {
            mDialog.setMessage(progressMessage.get(progress[0]));
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            final FitNinjaResponseHandler fitNinjaResponseHandler = FitNinjaResponseHandler.getInstance(mActivity);
            publishProgress(1);
            // The id is read once. When it is missing, checkRegistrationId is called, but the
            // check below still tests the value read here, so the push update is skipped in that
            // run.
            final String registrationId = AppPrefs.getInstance(mActivity).getString("registration_id");
            if(registrationId == null || registrationId.isEmpty()){
                PushNotificationHandler.getInstance(mActivity).checkRegistrationId();
            }
            if (registrationId != null && !registrationId.isEmpty()){
                // A push-setting failure is only logged and does not stop the subscription.
                try {
                    final BaseHttpResponse pushSetting = PushNotificationService.getInstance(mActivity)
                            .updatePushNotificationSetting(mActivity);
                    fitNinjaResponseHandler.handleUserPushSetting(pushSetting);
                } catch (Exception exp) {
                    LogManager.getLogManager(mActivity).log(LogType.ERROR, exp);
                }
            }
            final BaseHttpResponse configureProgramTrackersMap = ProgramService.getInstance(mActivity)
                    .subscribeToProgram(mProgramCode, mProfileForm, mPromoCode);
            // The handler's string serves both as the success flag and, on failure, as the text
            // shown to the user.
            String response = fitNinjaResponseHandler.handleConfigureProgramTrackers(configureProgramTrackersMap);
            // Compared ignoring case, so "SUCCESS" also counts. A null response throws here and
            // ends in the generic registration error message.
            if (response.compareToIgnoreCase("Success") == 0) {
                final BaseHttpResponse autoLoginMap = AuthService.getInstance(mActivity).autoLogin(mActivity);
                fitNinjaResponseHandler.handleAutoLogin(autoLoginMap);
            }

            return response;
        } catch (HttpHostConnectException h) {
            LogManager.getLogManager(mActivity).log(LogType.ERROR, h);
            return mActivity.getString(R.string.err_no_internet);
        } catch (Exception e) {
            LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
        }
        return "Error in Registration. Please try after some time.";
    }

    @Override
    protected void onPostExecute(String returnValue) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Re-checks the same case-insensitive "Success" text returned by doInBackground.
        if (returnValue.compareToIgnoreCase("Success") == 0) {
            AppPrefs.getInstance(mActivity).addActiveProgram(mProgramCode);
            if (mProgramName != null) {
                AppPrefs.getInstance(mActivity).addHashMapEntry(mProgramCode, mProgramName,
                        "programCode_To_ProgramName");
            }
            // The activity is notified with TASK_TAG whether the program is paid or not, but only
            // on success.
            if(mIsPaidProgram){
                mActivity.onNotifyChange(TASK_TAG);
            }else{
                mActivity.onNotifyChange(TASK_TAG);
            }

        } else {
        	// Extract the message between "::" markers, if present
        	int iStart = returnValue.indexOf("::");

        	if (iStart >= 0 && returnValue.length() > iStart) {
        		// The search starts two characters past the first marker. Example: "ERR::Code
        		// expired ::" gives iStart 3 and iEnd 18, and the trimmed substring is "Code
        		// expired". With fewer than two markers, the whole text is kept.
        		int iEnd = returnValue.indexOf("::",iStart+2);
        		
        		if (iEnd >= 0) {
        			returnValue = returnValue.substring(iStart+2, iEnd).trim();
        		}
        	}
        	// "Invalid Authentication Token", matched ignoring case after extraction, shows no
        	// alert; no failure path notifies the activity.
        	if (!returnValue.equalsIgnoreCase("Invalid Authentication Token")){
        		ApplicationData.showAlert(mActivity, returnValue);
        	}
        }
        super.onPostExecute(returnValue);
    }

}
