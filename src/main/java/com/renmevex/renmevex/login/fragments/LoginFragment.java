/*
 * Shows the login screen and turns its buttons into one of three flows: password recovery, a fresh
 * sign-up, or a login request. For a login, it reads an optional server override from the
 * username, checks that neither field is blank, hides the keyboard and passes the credentials to
 * the hosting activity, which must be a SuperActionBarActivity. Sign-up first wipes the stored
 * profile, preferences, databases, reminders and external files, then opens registration. The
 * hosting activity can use clearPassword and resetLoginBtn to change the form after a request.
 */
package com.renmevex.renmevex.login.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.database.FrequentMealDatbaseHelper;
import com.renmevex.renmevex.login.ForgotLoginInfoActivity;
import com.renmevex.renmevex.registration.RegistrationActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.profile.ContactInfo;
import com.renmevex.renmevex.vibrentservice.profile.FinancialInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import java.io.File;

public class LoginFragment extends Fragment implements View.OnClickListener{

    private EditText mUsernameField;
    private EditText mPasswordField;
    private Button mForgotLogin;
    private Button mLogin;
    private CheckBox mStayLoggedIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, null);

        mUsernameField = (EditText)v.findViewById(R.id.et_username);
        mPasswordField = (EditText)v.findViewById(R.id.et_password);
        mLogin = (Button)v.findViewById(R.id.btn_login);
        mForgotLogin = (Button)v.findViewById(R.id.btn_forgot_info);
        mStayLoggedIn = (CheckBox) v.findViewById(R.id.chk_keep);
        mUsernameField.setTypeface(ApplicationData.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
        mPasswordField.setTypeface(ApplicationData.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
        mStayLoggedIn.setTypeface(ApplicationData.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
        mForgotLogin.setTypeface(ApplicationData.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
        // Pressing the keyboard action whose id matches the actionLogin resource acts like tapping
        // the login button. Returning false lets the field go on with its default editor-action
        // handling.
        mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == getResources().getInteger(R.integer.actionLogin)) {
                    onClick(mLogin);
                }
                return false;
            }
        });

        mLogin.setOnClickListener(this);
        mForgotLogin.setOnClickListener(this);
        Button btnSignUp = (Button)v.findViewById(R.id.btn_sign_up);
        btnSignUp.setOnClickListener(this);
        // Stored preferences are wiped every time this view is created, so no earlier session data
        // survives into the login screen.
        AppPrefs.getInstance(getActivity()).destroyAll();
        TextView txtAppVersion = (TextView)v.findViewById(R.id.version);
        txtAppVersion.setText(getActivity().getString(R.string.version)+" "+ ApplicationData.getAppVersion());
        return v;
    }

    /**
     * If there is no network, only a toast is shown and nothing is sent. Otherwise the
     * stay-logged-in flag, username and password are passed to the activity under the "EXECLOGIN"
     * key. The cast throws if the host is not a SuperActionBarActivity.
     */
    private void sendLoginRequest() {

        if(ApplicationData.checkNetwork()){
            ((SuperActionBarActivity)getActivity())
                    .onNotifyChange("EXECLOGIN", mStayLoggedIn.isChecked(), mUsernameField.getText().toString(), mPasswordField.getText().toString());
        } else {
            Toast.makeText(getActivity(), R.string.err_no_internet, Toast.LENGTH_LONG).show();
        }
    }

    public void clearPassword() {
        mPasswordField.setText("");
    }

    /**
     * The null check lets this run safely before onCreateView has assigned the button.
     */
    public void resetLoginBtn() {
        if(mLogin != null) {
            mLogin.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_forgot_info:
                getActivity().startActivity(new Intent(getActivity(), ForgotLoginInfoActivity.class));
                break;
            case R.id.btn_sign_up:

                // Every per-user store is cleared before registration starts, so the new account
                // begins with no profile, cache, meal, file or reminder data from an earlier user.
                Profile.fromPreferences(getActivity()).clearAll(getActivity());
                HealthInfo.fromPreferences(getActivity()).clearAll(getActivity());
                ContactInfo.fromPreferences(getActivity()).clearAll(getActivity());
                FinancialInfo.fromPreferences(getActivity()).clearAll(getActivity());
                AppPrefs.getInstance(getActivity()).destroyAll();
                LocalDatabase.clearUserData();
                LocalDatabase.clearFormCache();
                FrequentMealDatbaseHelper.getInstance(getActivity()).clearFrequentMeal();
                clearData(getActivity().getExternalFilesDir(null));
                // This runs after destroyAll on purpose; in the other order the wipe would remove
                // the value that was just set.
                AppPrefs.getInstance(getActivity()).set("fit_master_version","");
                ReminderManager.getInstance(getActivity()).destroyAll();

                Intent registrationIntent = new Intent(getActivity(), RegistrationActivity.class);
                // CLEAR_TOP and finishing this activity keep the login screen off the back stack
                // once registration opens.
                registrationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                registrationIntent.putExtra("FROM_TOUR",true);
                startActivity(registrationIntent);
                getActivity().finish();

                break;
            case R.id.btn_login:
                 {
                    // The username may be entered as "user,host[,scheme]" to point the app at another server
                    String userLogin = mUsernameField.getText().toString();
                    // For example, "alice,hostA,http" splits into three tokens: HOST becomes
                    // "hostA", SCHEME becomes "http", and the field is reset to "alice". A
                    // trailing comma, as in "alice,", gives only one token because split drops
                    // trailing empty strings, so no override happens.
                    String[] loginTokens = userLogin.split(",");
                     if (loginTokens != null && loginTokens.length>1) {
                         BaseService.HOST = loginTokens[1].trim();
                         if (loginTokens.length>2) {
                             BaseService.SCHEME = loginTokens[2];
                         }
                         // These base URIs are static and shared, so every later service call uses
                         // the new server until the values are changed again.
                         BaseService.BASE_URI = new Uri.Builder().scheme(BaseService.SCHEME).authority(BaseService.HOST).path("webservices").build();
                         BaseService.HOST_URI = new Uri.Builder().scheme(BaseService.SCHEME).authority(BaseService.HOST).build();
                         BaseService.BASE_PORTAL_URI = new Uri.Builder().scheme(BaseService.SCHEME).authority(BaseService.HOST).path("portal").build();
                         ProgramService.PROGRAMS_URI = Uri.withAppendedPath(BaseService.BASE_URI, "programs");
                         ProgramService.PAYMENTS_URI = Uri.withAppendedPath(BaseService.BASE_URI, "payment");
                        mUsernameField.setText(loginTokens[0]);
                     }
                    // trim() makes an input of only whitespace count as empty. The check runs
                    // after the override, so it looks at the bare username.
                    if (mUsernameField.getText().toString().trim().length() == 0
                            || mPasswordField.getText().toString().trim().length() == 0) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.err_login_empty_field))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The OK button only dismisses the dialog, and the
                                                // return below stops the login.
                                                return;
                                            }}).setIcon(android.R.drawable.ic_dialog_alert).show();}
                        });
                        return;
                    }else {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mPasswordField.getWindowToken(), 0);
                    }

                    sendLoginRequest();
                    break;
                }
            default:
                 break;
        }

    }

    /**
     * Deletes a directory tree from the bottom up, then the given entry itself. If listFiles
     * returns null, the loop runs zero times and the entry is deleted directly. A null or missing
     * entry returns true. Results of nested deletes are ignored, so the return value reflects only
     * the top entry.
     */
    public static boolean clearData (File file) {
        if (null != file && file.exists()) {
            File[] files = file.listFiles();
            for (int i = 0, max = files == null ? 0 : files.length; i < max; i++) {
                if (files[i].isDirectory()) {
                    clearData (files[i]);
                } else {
                    files[i].delete();
                }
            }
            return file.delete();
        }
        return true;
    }

}
