/*
 * Lets a user ask the server to resend a forgotten username, looked up by email, or a forgotten
 * password, looked up by username. A button click checks that the matching field is non-empty and
 * starts a RequestInfoTask. That task shows the waiting state, calls AuthService off the UI thread
 * through requestUsername or requestPassword, and hands the status back through onNotifyChange.
 * The activity field errFetchingForgotInfo is shared across these steps: the task constructor
 * resets it, the background code may overwrite it with a more specific message, and onNotifyChange
 * reads it to build the error dialog. On success a dialog is shown whose OK button closes the
 * screen.
 */
package com.renmevex.renmevex.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import org.apache.http.conn.HttpHostConnectException;

public class ForgotLoginInfoActivity extends SuperActionBarActivity implements View.OnClickListener {

    private Button mRetrieveUsername;
    private Button mRetrievePassword;

    private EditText mUsername;
    private EditText mEmail;

    private Context mContext;
    /**
     * String resource id of the error text shown on failure. It is written in the task constructor
     * and in the background request methods, and read only in onNotifyChange after the task
     * finishes.
     */
    private int errFetchingForgotInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Retrieve credentials");
        setContentView(R.layout.activity_forgot_logininfo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRetrieveUsername = (Button) findViewById(R.id.btn_retrieve_username);
        mRetrievePassword = (Button) findViewById(R.id.btn_retrieve_password);
        mRetrieveUsername.setOnClickListener(this);
        mRetrievePassword.setOnClickListener(this);

        mEmail = (EditText) findViewById(R.id.text_email);
        mUsername = (EditText) findViewById(R.id.text_username);

        // Kept so the task, the request methods and the dialog builders all reach resources and
        // services through one reference.
        mContext = this;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_retrieve_username: {

                // An empty field is rejected here, so no request is sent. The second execute
                // argument tells doInBackground which lookup to run.
                if (!mEmail.getText().toString().equals("")) {
                    new RequestInfoTask(true, this).execute(mEmail.getText().toString(), "username");
                }else{
                    showMessage(mContext.getString(R.string.err_empty_email), mContext.getString(R.string.title_error));
                }
                break;
            }

            case R.id.btn_retrieve_password: {

                if (!mUsername.getText().toString().equals("")) {
                    new RequestInfoTask(false, this).execute(mUsername.getText().toString(), "password");
                }else{
                    showMessage(mContext.getString(R.string.err_empty_username), mContext.getString(R.string.title_error));
                }

                break;
            }

        }

    }

    /**
     * Runs one lookup. execute must be given two strings: the value to send, then either
     * "username" or "password". The boolean given to the constructor is only passed back to
     * onNotifyChange to choose the success text.
     */
    public class RequestInfoTask extends AsyncTask<String, Void, Integer> {

        private boolean mIsUserName = false;
        int result;

        public RequestInfoTask(boolean isUserName, Context context) {
            // Reset for every new task so that a message left by an earlier failed request isn't
            // shown for this one. It stays the generic server error unless the lookup reports
            // invalid info.
            errFetchingForgotInfo = R.string.renmevex_err_server;
            mIsUserName = isUserName;
            if (mContext == null) {
                mContext = context;
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Starts as invalid, so if the second argument matches neither branch the task reports
            // a failure shown with the generic server error.
            result = AuthService.LOGIN_INFO_STATUS.INVALID_FORGOT_INFO.ordinal();

            if (params[1].equals("username")) {
                result = requestUsername(params[0]);
                // Only the invalid-info status gets the specific error text. A connection failure
                // has already set the server error inside requestUsername.
                if (result == AuthService.LOGIN_INFO_STATUS.INVALID_FORGOT_INFO.ordinal()) {
                    errFetchingForgotInfo = R.string.retrive_username_error;
                }
            } else if (params[1].equals("password")) {
                result = requestPassword(params[0]);
                if (result == AuthService.LOGIN_INFO_STATUS.INVALID_FORGOT_INFO.ordinal()) {
                    errFetchingForgotInfo = R.string.retrive_password_error;
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setWaiting(true);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The status and the username flag arrive as result[0] and result[1] in
            // onNotifyChange, which casts them in that order.
            onNotifyChange(com.renmevex.renmevex.login.ForgotLoginInfoActivity.RequestInfoTask.class.getSimpleName(), result, mIsUserName);
        }

    }

    /**
     * Returns the status ordinal from AuthService. Any exception, including a refused host
     * connection, is turned into the WIFI_DISABLED ordinal with the server error text; only the
     * general exception case is logged. Example: an unreachable host gives WIFI_DISABLED, which
     * onNotifyChange shows as an error because it is not the valid status.
     */
    private int requestUsername(String email) {
        int isSuccess = AuthService.LOGIN_INFO_STATUS.INVALID_FORGOT_INFO.ordinal();

        try {
            isSuccess = AuthService.getInstance(mContext).sendUsername(email);
        } catch (HttpHostConnectException e) {
            errFetchingForgotInfo = R.string.renmevex_err_server;
            isSuccess = AuthService.LOGIN_INFO_STATUS.WIFI_DISABLED.ordinal();
        } catch (Exception exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
            errFetchingForgotInfo = R.string.renmevex_err_server;
            isSuccess = AuthService.LOGIN_INFO_STATUS.WIFI_DISABLED.ordinal();
        }

        return isSuccess;
    }

    /**
     * Uses the same status and error mapping as requestUsername, but asks AuthService to send the
     * password for the given username.
     */
    private int requestPassword(String username) {
        int isSuccess = AuthService.LOGIN_INFO_STATUS.INVALID_FORGOT_INFO.ordinal();

        try {
            isSuccess = AuthService.getInstance(mContext).sendPassword(username);
        } catch (HttpHostConnectException e) {
            errFetchingForgotInfo = R.string.renmevex_err_server;
            isSuccess = AuthService.LOGIN_INFO_STATUS.WIFI_DISABLED.ordinal();
        } catch (Exception exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
            errFetchingForgotInfo = R.string.renmevex_err_server;
            isSuccess = AuthService.LOGIN_INFO_STATUS.WIFI_DISABLED.ordinal();
        }
        return isSuccess;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close this screen.
                this.finish();
                break;

            default:
                break;
        }
        // super is still called after finish, and its return value is passed on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNotifyChange(String taskTag, Object... result) {
        super.onNotifyChange(taskTag, result);
        Integer status = (Integer) result[0];
        boolean mIsUserName = ((Boolean) result[1]);
        setWaiting(false);

        // Any other status, including WIFI_DISABLED, falls through to the error dialog.
        if (status == AuthService.LOGIN_INFO_STATUS.VALID_FORGOT_INFO.ordinal()) {
            String message;
            if (mIsUserName) {
                message = mContext.getString(R.string.retrive_username_success);
            } else {
                message = mContext.getString(R.string.retrive_password_success);
            }
            showFinishMessage(message, mContext.getString(R.string.title_success));

        } else {
            showMessage(mContext.getString(errFetchingForgotInfo), mContext.getString(R.string.title_error));
        }
    }

    /**
     * Plain dialog whose OK only closes it, leaving the user on this screen to retry.
     */
    private void showMessage(String message, String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title).setMessage(message)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Success dialog whose OK also finishes the activity, returning to the previous screen.
     */
    private void showFinishMessage(String message, String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title).setMessage(message)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ForgotLoginInfoActivity.this.finish();
                    }
                }).show();
    }

}
