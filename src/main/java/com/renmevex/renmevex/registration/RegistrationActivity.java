/*
 * Runs a multi-step sign-up flow inside one activity by swapping fragments in a single container.
 * The string in mCurrentFragment records the step on screen. onFragmentComplete routes each step
 * to its background task. Each task reports back through onNotifyChange with its tag, which shows
 * the next fragment or starts the next task. The order is: code check, account registration and
 * login, program intro, user profile form, optional care-team providers, program details (paid
 * programs go to PromoCodeActivity), subscription, program initialization, tracker list, then
 * HomeActivity. Steps share the program code in mTempActiveProgram and the saved profile form in
 * mProfileForm; leaving through back or home resets both and, for tour users, wipes local user
 * data and logs out.
 */
package com.renmevex.renmevex.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmevex.renmevex.ISequenceActivity;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.leftmenuitems.RetrieveProviderTask;
import com.renmevex.renmevex.leftmenuitems.fragments.ProviderFragment;
import com.renmevex.renmevex.leftmenuitems.fragments.TrackerListFragment;
import com.renmevex.renmevex.leftmenuitems.fragments.WebViewFragment;
import com.renmevex.renmevex.login.LoginSubTask;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.payment.PromoCodeActivity;
import com.renmevex.renmevex.profile.ProfileFragment;
import com.renmevex.renmevex.registration.fragments.RegistrationFragment;
import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.UserService;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.ContactInfo;
import com.renmevex.renmevex.vibrentservice.profile.FinancialInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Drives the whole sign-up sequence; tasks and fragments report progress through
 * onFragmentComplete and onNotifyChange, which together move mCurrentFragment from one step to the
 * next.
 */
public class RegistrationActivity extends SuperActionBarActivity implements
        ISequenceActivity {

    /**
     * Request code for the marketplace activity started when the entered code names an
     * organization; onActivityResult matches on it to read back the chosen partner code.
     */
    private static final int REQUEST_PROGRAM_CODE = 1;


    private static final String TAG = "RegistrationActivity";
    private ScrollView mScrollView;
    /**
     * Tag of the step on screen: "registration", "intro", "profile", "providers" or "trackers". It
     * picks the options menu, the routing done by the Next button and the action bar title, and is
     * saved across recreation.
     */
    private String mCurrentFragment;
    private RegistrationFragment mRegFrag;
    private WebViewFragment webViewFragment;
    private ProfileFragment mProfileFragment;
    /**
     * Profile form captured when the profile step validates; its journal id goes to the payment
     * screen and the form itself to the subscription task.
     */
    private Form mProfileForm;
    /**
     * True when the activity was opened from the tour; it decides whether leaving wipes all local
     * user data and returns to the tour.
     */
    private boolean mFromTour;
    /**
     * HTML text for the terms label; its two links use a custom scheme and are made clickable by
     * the link movement method set just before.
     */
    private String mTosPP = "";
    private CheckBox chkToSPP;
    /**
     * Upper-cased program code carried through every later step. It is set by the code check or
     * the marketplace result, and once it is non-empty the Next button skips the code check and
     * simply re-runs the current step.
     */
    private String mTempActiveProgram;
    /**
     * Care-team fragment; it stays null when the program has no providers, and the "providers"
     * step then goes straight to program details.
     */
    private ProviderFragment mProviderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // otherwise the progress feature request fails.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity_layout);

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mScrollView = (ScrollView) findViewById(R.id.registration_scroll);
        TextView tosAndPP = (TextView) findViewById(R.id.tos_pp);
        chkToSPP = (CheckBox) findViewById(R.id.chktos);
        tosAndPP.setMovementMethod(LinkMovementMethod.getInstance());
        mTosPP = "I agree to the " + "Renmevex"
                + " <a href = renmevex://tos>Terms of Service</a> and <a href = renmevex://pp>Privacy Policy</a>";
        tosAndPP.setText(Html.fromHtml(mTosPP));

        // Only a "page" extra of 2 makes the registration form read-only; a missing extra defaults
        // to 1, which is editable.
        int frag = getIntent().getIntExtra("page", 1);
        boolean editable = frag != 2;
        mFromTour = getIntent().getBooleanExtra("FROM_TOUR", false);

        if (mFromTour) {
            getSupportActionBar().setTitle("Register");
        } else {
            getSupportActionBar().setTitle("");
        }

        // A fresh start builds and attaches the registration fragment; on recreation only the step
        // tag is read back from the saved bundle.
        if (savedInstanceState == null) {
            mRegFrag = new RegistrationFragment();
            mRegFrag.initRegistrationFragment(this);
            if (!editable) {
                // Hide extra info when the form is not editable
                findViewById(R.id.extra_info)
                        .setVisibility(View.GONE);
            }
            mRegFrag.setEditMode(editable);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mRegFrag).commit();
            mCurrentFragment = "registration";
        } else {
            // Falls back to "registration" when the bundle has no saved tag.
            mCurrentFragment = savedInstanceState.getString("current_fragment", "registration");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the step tag so the menu and the Next routing resume at the same step after
        // recreation.
        outState.putString("current_fragment", mCurrentFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again whenever supportInvalidateOptionsMenu is called after a step change. The
        // intro and subscription steps get an empty menu, so there is no Next button; every other
        // step inflates the menu that holds it.
        switch (mCurrentFragment) {
            case ("subscription"):
            case ("intro"):
                menu.clear();
                break;
            default:
                getMenuInflater().inflate(R.menu.next_menu, menu);

        }
        return true;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case REQUEST_PROGRAM_CODE:
                if (resultCode == RESULT_OK) {
                    // The returned code is trimmed, pushed back into the registration form and
                    // stored upper-cased as the active program; for example " abc " becomes "abc"
                    // in the form and "ABC" as the program. The "marketplace" step then runs
                    // registration.
                    String partnerCode = data.getStringExtra("partnerCode");
                    partnerCode = partnerCode.trim();
                    mRegFrag.setPartnerCode(partnerCode);
                    mTempActiveProgram = partnerCode.toUpperCase();
                    onFragmentComplete("marketplace");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button takes the same exit path as onBackPressed: clear the step state,
                // then either reset the masters or fully log out.
                mProfileForm = null;
                mTempActiveProgram = "";
                if (!mFromTour) {
                    FitNinjaResponseHandler.getInstance(this).parseMastersJSON(null);
                } else {
                    // A tour user backing out gets a full reset: profile, health, contact and
                    // financial preferences, the badge cache, reminders and the local user and
                    // tracker tables are cleared, and a logout is sent before the tour is
                    // restarted.
                    Profile.fromPreferences(RegistrationActivity.this).setPrevUserName("");
                    Profile.fromPreferences(RegistrationActivity.this).clearAll(RegistrationActivity.this);
                    HealthInfo.fromPreferences(RegistrationActivity.this).clearAll(RegistrationActivity.this);
                    ContactInfo.fromPreferences(RegistrationActivity.this).clearAll(RegistrationActivity.this);
                    FinancialInfo.fromPreferences(RegistrationActivity.this).clearAll(RegistrationActivity.this);
                    final TrackerManager trackerManager = TrackerManager
                            .getInstance(this);
                    trackerManager.clearBadgesCache();
                    ReminderManager.getInstance(
                            ApplicationData.getAppContext()).destroyAll();
                    LocalDatabase.clearUserData();
                    LocalDatabase.clearTrackers();
                    GenericUtils.sendLogout(RegistrationActivity.this, false);
                    LogManager.getLogManager(this).log(LogType.ACTIVITY,
                            "LOGOUT, " + TAG + ", onOptionsItemSelected");
                    Intent intent = new Intent(this, TourActivity.class);
                    // Clearing the task makes the tour the only activity left, so back cannot
                    // return into registration.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.next:
                // Without connectivity, Next only shows the server error alert and does nothing
                // else.
                if (GenericUtils.isConnectionAvailable()) {
                    // A program code is already set, so continue from the current step
                    if (mTempActiveProgram != null && mTempActiveProgram.length() > 0) {
                        onFragmentComplete(this.mCurrentFragment);
                        break;
                    }

                    // Inputs must validate first. The terms checkbox is only enforced when no auth
                    // token is stored, so a user who already holds a token can continue without
                    // ticking it.
                    if (mRegFrag.validateInputs()) {
                        if (!chkToSPP.isChecked()) {
                            if (AppPrefs.getInstance(this).getString("auth_token") == null || AppPrefs.getInstance(this).getString("auth_token").equals("")) {
                                mRegFrag.buildAlertDialog(this, R.string.title_terms_of_service,
                                        R.string.terms_privacy_policy);
                                break;
                            }
                        }
                        // The spinner stays on until onNotifyChange handles the
                        // "CheckProgramOrOrgTask" result.
                        setWaiting(true);
                        new CheckProgramOrOrgTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    ApplicationData.showAlert(RegistrationActivity.this, getResources().getString(R.string.renmevex_err_server));
                }
                break;
            default:
                break;
        }
        // The superclass handler runs for every item, including the ones already handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentCancelled(String fragmentTag) {
    }

    @Override
    public void onFragmentComplete(String fragmentTag) {
        // Hide the soft keyboard if it is showing
        if (getCurrentFocus() != null) {
            // Hides the keyboard before the next fragment replaces the one holding focus.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // Each tag names the step that just finished; each case starts the task whose result,
        // handled in onNotifyChange, moves the flow on.
        switch (fragmentTag) {
            case ("registration"):
                // RegistrationTask switches the spinner on itself in onPreExecute, so this case
                // does not.
                if (mRegFrag.validateInputs()) {
                    new RegistrationTask(this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case ("marketplace"):
                // The marketplace result is handled as a registration step, so the tag is reset to
                // keep later Next presses and menus consistent.
                mCurrentFragment = "registration";
                setWaiting(true);
                new RegistrationTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case ("intro"):
                setWaiting(true);
                // The profile-form request and LoginSubTask both run on the thread pool, so
                // neither waits for the other.
                new RequestFormTask(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                LoginSubTask loginSubTask = new LoginSubTask();
                loginSubTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case ("profile"):
                if (mProfileFragment.validateInputs()) {
                    mProfileForm = mProfileFragment.getProfileForm();
                    // Normalizes weight before saving. When the field has no unit but its text
                    // contains "kg", the unit becomes kg. A multi-dropdown value such as "70 kg"
                    // is split on spaces, and its first token is parsed to 70.0f.
                    Field weightField = mProfileForm.getMeta().get("Weight");
                    if (weightField != null && weightField.getValue() != null) {
                        GoalUnit goalUnit = weightField.getUnit();
                        if (goalUnit == null && weightField.getValue().toString().contains("kg")) {
                            goalUnit = GoalUnit.getUnitByServerString(this, "kg");
                            if (weightField.getType() == FieldType.MULTI_DROPDOWN) {
                                try {
                                    String[] values = weightField.getValue().toString().split(" ");
                                    if (values != null && values.length > 0) {
                                        float weightValue = Float.parseFloat(values[0]);
                                        weightField.setValue(weightValue);
                                    }
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                            }
                        }
                        if (goalUnit != null) {
                            // The stored text is the value followed by a space and the unit's
                            // server string, for example "70.0" plus the kg server string once the
                            // value has been parsed.
                            mProfileFragment.setValueInPreferences("Weight", 3,
                                    weightField.getValue().toString() + " " + goalUnit.getServerString());
                            if (mProfileFragment.getHealthInfo() != null)
                                mProfileFragment.getHealthInfo().saveChanges(this);
                        }
                    }

                    // The profile entry is saved before the provider form is set up and the
                    // providers are fetched.
                    mProfileForm.saveEntry(this);

                    try {

                        // Builds a fixed provider form locally and saves it before the provider
                        // request runs.
                        FormType ft = new FormType(FormType.CUSTOM_FORM_ID, "CUSTOM_FORM",
                                FormType.DataSource.CUSTOM.getId(), true);
                        FormCategory fc = FormCategory.getCategoryFromName("PROVIDER_PROFILE_FORM");

                        // Literal form definition named PROVIDER in the PROVIDER_PROFILE_FORM
                        // category. It has one section whose fields cover provider json and id,
                        // title, first and last name, image link, company, role, program, and a
                        // selected flag that defaults to "false".
                        JSONObject jsonObject = new JSONObject("{\"formId\":20002,\"formName\":\"PROVIDER\",\"formTitle\":\"PROVIDER\",\"sections\":[{\"sectionId\":380,\"sectionTitle\":\"ONE\",\"layoutHorizontal\":false,\"isCollapsed\":false,\"displayOrder\":1,\"sectionTypeId\":1,\"fields\":[{\"fieldId\":2064,\"fieldTitle\":\"providerJson\",\"hintText\":\"providerJson\",\"fieldTypeId\":11,\"maxValue\":10,\"minValue\":1,\"required\":false,\"displayOrder\":1,\"fieldName\":\"providerJson\"},{\"fieldId\":2063,\"fieldTitle\":\"providerId\",\"hintText\":\"providerId\",\"fieldTypeId\":11,\"maxValue\":10,\"minValue\":1,\"required\":false,\"displayOrder\":2,\"fieldName\":\"providerId\"},{\"fieldId\":2062,\"fieldTitle\":\"title\",\"hintText\":\"title\",\"fieldTypeId\":11,\"maxValue\":10,\"minValue\":1,\"required\":false,\"displayOrder\":3,\"fieldName\":\"title\"},{\"fieldId\":2060,\"fieldTitle\":\"firstName\",\"hintText\":\"firstName\",\"fieldTypeId\":11,\"maxValue\":50,\"minValue\":2,\"required\":false,\"displayOrder\":4,\"fieldName\":\"firstName\"},{\"fieldId\":2049,\"fieldTitle\":\"lastName\",\"hintText\":\"lastName\",\"fieldTypeId\":11,\"maxValue\":50,\"minValue\":2,\"required\":false,\"displayOrder\":5,\"fieldName\":\"lastName\"},{\"fieldId\":2054,\"fieldTitle\":\"imageLink\",\"hintText\":\"imageLink\",\"fieldTypeId\":11,\"maxValue\":500,\"minValue\":2,\"required\":false,\"displayOrder\":6,\"fieldName\":\"imageLink\"},{\"fieldId\":2050,\"fieldTitle\":\"companyName\",\"hintText\":\"companyName\",\"fieldTypeId\":11,\"maxValue\":100,\"minValue\":2,\"required\":false,\"displayOrder\":7,\"fieldName\":\"companyName\"},{\"fieldId\":2070,\"fieldTitle\":\"role\",\"hintText\":\"role\",\"fieldTypeId\":11,\"maxValue\":100,\"minValue\":2,\"required\":false,\"displayOrder\":8,\"fieldName\":\"role\"},{\"fieldId\":2061,\"fieldTitle\":\"program\",\"hintText\":\"program\",\"fieldTypeId\":11,\"maxValue\":50,\"minValue\":1,\"required\":false,\"displayOrder\":9,\"fieldName\":\"program\"},{\"fieldId\":2051,\"fieldTitle\":\"selected\",\"hintText\":\"selected\",\"fieldTypeId\":17,\"required\":false,\"defaultValue\":\"false\",\"displayOrder\":10,\"fieldName\":\"selected\"}]}],\"categoryName\":\"PROVIDER_PROFILE_FORM\"}");
                        Form frm = Form.buildForm(jsonObject, fc, ft, this);
                        frm.setReadingTypes(this);
                        frm.saveForm(this);

                        // This task reports back under "RetrieveProviders", where the care-team
                        // screen is shown or skipped.
                        new RetrieveProviderTask(this, mTempActiveProgram).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception ex) {
                        // Any failure here is logged and the flow stays on the profile step.
                        LogManager.getLogManager(this).log(LogType.ERROR, ex);
                    }
                }
                break;
            case "providers":
                // A provider fragment whose selection is invalid gets a modal dialog that only its
                // Close button can dismiss; with no fragment at all, the step goes straight to
                // program details.
                if (mProviderFragment != null && !mProviderFragment.validateInputs()) {
                    //Required error
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name).setMessage(R.string.select_provider)
                            .setPositiveButton("Close",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();

                    // The dialog builds its message view only during show(), so the message can
                    // only be looked up and centered after the show call.
                    TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                } else {
                    if (mProviderFragment != null) {

                        // When shouldProceed returns false, nothing is started and the user stays
                        // on the provider screen.
                        if (mProviderFragment.shouldProceed()) {
                            new ProgramDetailsTask()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        new ProgramDetailsTask()
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            case "trackers":
                Intent home = new Intent(this, HomeActivity.class);
                // Records the program just registered before Home starts in a fresh task and this
                // activity finishes.
                AppPrefs.getInstance(this).set("recent_registered_program", mTempActiveProgram);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(home);
                finish();
                break;
            default:
                break;
        }

        // The title follows the tag as it stands after routing; tasks started above may change it
        // again when they report back.
        if (mCurrentFragment.compareToIgnoreCase("profile") == 0) {
            getSupportActionBar().setTitle("User Profile");
        } else if (mCurrentFragment.compareToIgnoreCase("trackers") == 0) {
            getSupportActionBar().setTitle("Trackers");
        }
    }

    /**
     * Implements what is to be done with the data received from asynctasks
     */
    @Override
    public void onNotifyChange(String taskTag, Object... args) {
        super.onNotifyChange(taskTag, args);

        // Results that arrive while isRunning() is false are dropped without touching the UI.
        if (!isRunning()) {
            return;
        }
        // With no connection, only the spinner is cleared and the result is discarded, so the user
        // stays on the same step and can retry.
        if (!GenericUtils.isConnectionAvailable()) {
            setWaiting(false);
            return;
        }

        switch (taskTag) {
            // Result of the partner-code check. A null result, from any exception in the task,
            // only clears the spinner.
            case ("CheckProgramOrOrgTask"):
                setWaiting(false);
                JSONObject programOrgDetails = (JSONObject) args[0];
                if (programOrgDetails != null) {
                    // optInt defaults to -1, so a response with no errCode counts as success. A
                    // positive code is re-dispatched as "BASE_RESPONSE_ERROR", which the default
                    // case below handles by clearing the spinner after the superclass call.
                    if (programOrgDetails.optInt("errCode", -1) > 0) {
                        this.onNotifyChange("BASE_RESPONSE_ERROR", programOrgDetails.optString("errDesc"));
                    } else {
                        try {
                            String orgName = programOrgDetails.optString("orgName");
                            String type = programOrgDetails.optString("type");
                            int orgId = programOrgDetails.optInt("orgId");
                            String osType = "android";
                            // The response type picks the path: "orgName" opens the marketplace
                            // for a result; "invalid" shows an alert; any other type is taken as a
                            // program code, which becomes active before the current step (normally
                            // registration) re-runs.
                            if (type.equals("orgName")) {
                                Intent startProgram = new Intent(this, ProgramMarketPlaceActivity.class);
                                startProgram.putExtra("orgName", orgName);
                                startProgram.putExtra("orgId", String.valueOf(orgId));
                                startProgram.putExtra("osType", osType);
                                startActivityForResult(startProgram, REQUEST_PROGRAM_CODE);
                            } else if (type.equals("invalid")) {
                                ApplicationData.showAlert(this, getResources().getString(R.string.invalid_prog_or_org_code));
                            } else {
                                findViewById(R.id.extra_info).setVisibility(View.GONE);
                                mTempActiveProgram = mRegFrag.getPartnerCode().toUpperCase();
                                onFragmentComplete(mCurrentFragment);
                            }
                        } catch (Exception exp) {
                            LogManager.getLogManager(this).log(LogType.ERROR, exp);
                        }
                    }
                }
                break;
            case ("RetrieveProviders"):
                setWaiting(false);
                // When success is true and the program has no providers, the flow skips straight
                // to the "providers" step, which with a null fragment fetches program details.
                // When providers exist, the care-team fragment is shown. A false result only
                // clears the spinner.
                Boolean success = (Boolean) args[0];
                if (success && Form.getMapProgramProviderList(this, mTempActiveProgram).size() == 0)
                    onFragmentComplete("providers");
                else if (success) {
                    setTitle(R.string.title_care_team);
                    mProviderFragment = new ProviderFragment();
                    mProviderFragment.init(mTempActiveProgram);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, mProviderFragment).commit();
                    mCurrentFragment = "providers";
                    getSupportActionBar().setTitle(getString(R.string.title_care_team));
                }
                break;
            case ("RegistrationTask"):
                setWaiting(false);
                // After a successful registration or login, the program intro page is shown in a
                // web view. It is requested by POST to the programs service path getProgramIntro
                // with the active program code, and the menu is refreshed so Next disappears on
                // the intro step.
                if ((Boolean) args[0]) {
                    // Hide {ToS and PP} and {Next} button from action bar
                    findViewById(R.id.extra_info)
                            .setVisibility(View.GONE);
                    // Remove title from action bar
                    getSupportActionBar().setTitle("");
                    webViewFragment = new WebViewFragment();
                    Bundle argmt = new Bundle();
                    Uri scheduleUri;
                    scheduleUri = Uri.withAppendedPath(ProgramService.PROGRAMS_URI,
                            "getProgramIntro");
                    argmt.putString("URL", scheduleUri.toString());
                    argmt.putString("PROGRAM_CODE", mTempActiveProgram);
                    argmt.putString("METHOD", "POST");

                    webViewFragment.setArguments(argmt);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, webViewFragment).commit();
                    mCurrentFragment = "intro";
                    supportInvalidateOptionsMenu();
                } else {
                    // args[1] carries the server's error message; it is empty when none was
                    // captured, and the generic request-failed text is used instead.
                    if ((String) args[1] != null && ((String) args[1]).length() > 0) {
                        ApplicationData.showAlert(RegistrationActivity.this,
                                (String) args[1]);
                    } else {
                        ApplicationData.showAlert(RegistrationActivity.this,
                                getString(R.string.err_request_failed));
                    }

                }
                break;
            case ("RequestFormTask"):
                setWaiting(false);
                // The form name comes back null or empty on every failure of RequestFormTask. That
                // case logs the user out, clears the step state and closes the activity; otherwise
                // the profile fragment is built for that form in the USER_PROFILE_FORM category.
                String formName = (String) args[0];
                if (formName == null || formName.length() == 0) {
                    GenericUtils.sendLogout(RegistrationActivity.this, false);
                    LogManager.getLogManager(this).log(LogType.ACTIVITY,
                            "LOGOUT, " + TAG + ", onNotifyChange");

                    mProfileForm = null;
                    mTempActiveProgram = "";
                    finish();
                } else {
                    setTitle(R.string.title_user_profile);
                    mProfileFragment = new ProfileFragment();
                    Bundle argmt = new Bundle();
                    // pass the form name
                    argmt.putString("FORM_NAME", formName);
                    argmt.putString("FORM_CATEGORY",
                            "USER_PROFILE_FORM");

                    mProfileFragment.setArguments(argmt);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, mProfileFragment)
                            .commit();
                    // Scrolls to the top so the new profile form starts at its first field.
                    mScrollView.fullScroll(ScrollView.FOCUS_UP);
                    mCurrentFragment = "profile";
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    getSupportActionBar().setTitle("User Profile");
                    supportInvalidateOptionsMenu();
                }
                break;
            // Reads the first program-organization mapping's subscription details. A paid program
            // opens the promo-code payment screen with price, currency, duration days, program
            // code and name, and the profile form's journal id, then closes. A free program
            // subscribes directly.
            case ("ProgramDetailsTask"):
                setWaiting(false);
                JSONObject programDetails = null;
                try {
                    programDetails = (JSONObject) args[0];

                    JSONArray mappingSet = programDetails.getJSONArray("programOrgMappingDTOSet");
                    JSONObject subscriptionDetails = mappingSet.optJSONObject(0);
                    JSONObject subscription = subscriptionDetails.optJSONObject("programSubscrDetailsDTO");
                    String programName = programDetails.optString("name", null);
                    if (subscription.getBoolean("isPaid")) {
                        getSupportActionBar().setTitle("");
                        // The base context is not an activity, so starting an activity from it
                        // needs FLAG_ACTIVITY_NEW_TASK.
                        Intent promo = new Intent(getBaseContext(),
                                PromoCodeActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("price",
                                String.valueOf(subscription.getInt("price")));
                        bundle.putString("currencyName",
                                subscription.getString("currencyName"));
                        bundle.putString("days",
                                subscription.getString("durationDays"));
                        bundle.putString("program_code", mTempActiveProgram);
                        bundle.putString("program_name", programName);
                        bundle.putLong("profile_form", mProfileForm.getJournalId());
                        promo.putExtras(bundle);
                        promo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getBaseContext().startActivity(promo);
                        finish();
                    } else {
                        new SubscribeToProgramTask(RegistrationActivity.this, mProfileForm, mTempActiveProgram, programName, "", false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } catch (Exception e) {
                    LogManager.getLogManager(this).log(LogType.ERROR, e);
                    ApplicationData.showAlert(RegistrationActivity.this, getString(R.string.err_request_failed));
                }
                break;
            case ("FetchImage"):

                // A downloaded image path goes to the care-team fragment when one is showing.
                String path = (String) args[0];
                if (path != null && !path.trim().isEmpty() && mProviderFragment != null)
                    mProviderFragment.setProviderImage(path);

                if (args != null && args.length > 0) {
                    String imagePath = (String) args[0];
                    if (imagePath != null && !imagePath.isEmpty()) {
                        // Paths under the organization image folder also store their last segment
                        // as the org logo name; for example "a/b/logo.png" splits on "/" into a
                        // last token of "logo.png".
                        if (imagePath.contains(ImageUtils.getOrgImgPath())) {
                            String[] tokens = imagePath.split("/");
                            String imageName = tokens[tokens.length - 1];
                            AppPrefs.getInstance(this).set("key_org_logo",
                                    imageName);
                        }
                    } else {
                        LogManager.getLogManager(this).log(LogType.ERROR, "ERROR DOWNLOADING ORG IMAGE");
                    }
                }

                break;
            case ("SubscribeToProgramTask"):
                // Subscription, program initialization and tracker retrieval chain one after
                // another here. The spinner stays on through the chain until the tracker result
                // arrives.
                FitNinjaResponseHandler.getInstance(this).parseMastersJSON(null);
                new InitializeProgramTask(RegistrationActivity.this, mTempActiveProgram)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case ("InitializeProgramTask"):
                new TrackerTask(RegistrationActivity.this, mTempActiveProgram).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case "TrackerTask":
                setWaiting(false);
                // A non-empty tracker list is shown for review. An empty list, or a missing one,
                // goes straight to the "trackers" completion, which opens Home; the alert is shown
                // only when the result itself is null.
                if (args != null && args.length > 0) {
                    List<Tracker> trackers = (List<Tracker>) args[0];
                    if (trackers != null && trackers.size() > 0) {
                        TrackerListFragment fragment = new TrackerListFragment();
                        fragment.init(trackers);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, fragment).commit();
                        mCurrentFragment = "trackers";
                        getSupportActionBar().setDisplayShowTitleEnabled(true);
                        getSupportActionBar().setTitle("Trackers");
                        setTitle(R.string.title_trackers);
                    } else {
                        onFragmentComplete("trackers");
                    }
                } else {
                    if (args == null || args[0] == null) {
                        ApplicationData.showAlert(RegistrationActivity.this, "Error in fetching default trackers");
                    }
                    onFragmentComplete("trackers");

                }
                break;
            default:
                // Covers "BASE_RESPONSE_ERROR" and any other unrecognized tag by clearing the
                // spinner.
                setWaiting(false);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same exit path as the action bar up button: step state is cleared, then masters are
        // reset or, for tour users, all local data is wiped and the tour restarted.
        mProfileForm = null;
        mTempActiveProgram = "";
        if (!mFromTour) {
            FitNinjaResponseHandler.getInstance(this).parseMastersJSON(null);
        } else {
            Profile.fromPreferences(RegistrationActivity.this).setPrevUserName("");
            Profile.fromPreferences(RegistrationActivity.this).clearAll(RegistrationActivity.this);
            HealthInfo.fromPreferences(RegistrationActivity.this).clearAll(RegistrationActivity.this);
            ContactInfo.fromPreferences(RegistrationActivity.this).clearAll(RegistrationActivity.this);
            FinancialInfo.fromPreferences(RegistrationActivity.this).clearAll(RegistrationActivity.this);
            final TrackerManager trackerManager = TrackerManager
                    .getInstance(this);
            trackerManager.clearBadgesCache();
            ReminderManager.getInstance(
                    ApplicationData.getAppContext()).destroyAll();
            LocalDatabase.clearUserData();
            LocalDatabase.clearTrackers();
            GenericUtils.sendLogout(RegistrationActivity.this, false);
            LogManager.getLogManager(this).log(LogType.ACTIVITY,
                    "LOGOUT, " + TAG + ", onBackPressed");
            Intent intent = new Intent(this, TourActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
        // finish() is called before the superclass handler, so the activity closes whether or not
        // the superclass would.
        super.onBackPressed();
    }

    /**
     * Retrieves the program end date and checks if the program is still valid
     */
    private boolean isValidProgram(JSONObject programDetails) {
        try {
            String endDateString = programDetails.optString("endDate");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date programEndDate = sdf.parse(endDateString);
            Date currentDate = new Date();
            return programEndDate.after(currentDate);
        } catch (Exception exp) {
            LogManager.getLogManager(this).log(LogType.ERROR, exp);
        }

        return false;
    }

    /**
     * Calls the program details url and gets the information such as end date
     * and whether it is paid or not
     */
    private class ProgramDetailsTask extends
            AsyncTask<Void, Void, JSONObject> {
        private static final String TASK_TAG = "ProgramDetailsTask";

        public ProgramDetailsTask() {
            super();
            // The spinner is switched on in the constructor, on the thread that creates the task,
            // which here is the UI thread.
            setWaiting(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                String userId = Profile.fromPreferences(RegistrationActivity.this).getUserId();
                String userName = Profile.fromPreferences(RegistrationActivity.this).getUserName();
                String authToke = AppPrefs.getInstance(RegistrationActivity.this).getString("auth_token");

                // Without a user id or auth token, the task logs in again with the password stored
                // by RegistrationTask. If no password is stored, it gives up with null.
                if (userId == null || userId.length() == 0 || authToke == null || authToke.length() == 0) {
                    // user is not logged in.
                    String password = AppPrefs.getInstance(RegistrationActivity.this).getString("password");
                    if (password == null || password.length() == 0) {
                        return null;
                    }
                    try {
                        AuthService service = AuthService.getInstance(
                                RegistrationActivity.this);
                        FitNinjaResponseHandler.getInstance(RegistrationActivity.this).handleLogin(service.login(userName, password));

                        LogManager.getLogManager(RegistrationActivity.this)
                                .log(LogType.ACTIVITY,
                                        "LOGIN REQUEST, " + TAG + ", doInBackground ProgramDetailsTask");
                    } catch (Exception exp) {
                        LogManager.getLogManager(
                                RegistrationActivity.this).log(LogType.ERROR,
                                exp);
                        return null;
                    }
                }

                ProgramService service = ProgramService.getInstance(getBaseContext());
                BaseHttpResponse baseHttpResponse = service.getDetails(mTempActiveProgram);
                HttpResponse resp = baseHttpResponse.response;

                // Only a 200 response whose content length is not zero is parsed; an unknown
                // length of -1 still passes this check.
                if (resp.getStatusLine().getStatusCode() == 200) {
                    if (resp.getEntity().getContentLength() != 0) {
                        HttpEntity entity = resp.getEntity();
                        String result = EntityUtils.toString(entity);
                        Log.d(TAG, "Full response:\n" + result);

                        try {
                            JSONTokener tokener = new JSONTokener(result);
                            JSONObject response = (JSONObject) tokener.nextValue();
                            // The entity is consumed and the client removed from the connection
                            // pool before returning. The path below does the same removal when
                            // parsing is skipped or fails.
                            entity.consumeContent();
                            BaseService.removeFromConnPool(baseHttpResponse.getClient());
                            // Returns the nested programDetails object, or null when the response
                            // lacks it.
                            return response.optJSONObject("programDetails");
                        } catch (JSONException e) {
                            LogManager.getLogManager(RegistrationActivity.this).log(LogType.ERROR, e);
                        }
                    }
                }
                BaseService.removeFromConnPool(baseHttpResponse.getClient());

            } catch (Exception exp) {
                LogManager.getLogManager(RegistrationActivity.this).log(LogType.ERROR, exp);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(final JSONObject aObject) {
            super.onPostExecute(aObject);
            RegistrationActivity.this.onNotifyChange(TASK_TAG, aObject);

        }

    }

    /**
     * Loads the masters, logs in if needed and fetches the user profile form
     * for the active program.
     */
    private class RequestFormTask extends
            AsyncTask<Void, Void, String> {

        private static final String TASK_TAG = "RequestFormTask";
        /**
         * Activity used for the spinner, preferences and services; here it is always this
         * activity.
         */
        final SuperActionBarActivity mContext;

        public RequestFormTask(
                SuperActionBarActivity context) {
            super();
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            mContext.setWaiting(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {

                Form programForm = null;
                // When the intro web view's URL argument is exactly "/success", its page is
                // replaced with a blank HTML document.
                if (webViewFragment.getArguments().get("URL").toString()
                        .equals("/success")) {
                    String html = "<html><head></head><body color=\"#FFFFFF\"></body></html>";

                    webViewFragment.getWebView().loadDataWithBaseURL("", html,
                            "text/html", "utf-8", "");
                }

                // Refreshes the masters only when a newer set is available. A failed refresh
                // returns null, which makes onNotifyChange log the user out.
                if (ApplicationData.isNewMasterAvailable()) {
                    ProgramService programService = ProgramService.getInstance(RegistrationActivity.this);
                    boolean mastersGot = FitNinjaResponseHandler.getInstance(RegistrationActivity.this).
                            handleGetAllMaster(programService.getAllMaster(RegistrationActivity.this));
                    if (!mastersGot)
                        return null;
                }

                Set<String> activePrograms = AppPrefs.getInstance(mContext).getStringSet(
                        "active_programs");
                // With no active programs stored, the masters are parsed for the program chosen
                // during this flow.
                if (activePrograms == null || (activePrograms != null && activePrograms.size() == 0)) {
                    FitNinjaResponseHandler.getInstance(mContext).
                            parseMastersJSON(mTempActiveProgram);
                }

                System.gc();

                String authToken = AppPrefs.getInstance(mContext).getString("auth_token");
                String userName = Profile.fromPreferences(mContext).getUserName();
                String userId = Profile.fromPreferences(mContext).getUserId();
                // Logs in with the password still held by the registration fragment when no token
                // or user id is stored.
                if (authToken == null || authToken.length() == 0 || userId == null || userId.length() == 0) {
                    String password = mRegFrag.getRegistrationPassword();
                    if (password == null || password.length() == 0) {
                        return null;
                    }

                    try {
                        AuthService service = AuthService.getInstance(
                                mContext);
                        FitNinjaResponseHandler.getInstance(mContext).handleLogin(service.login(userName, password));

                        LogManager.getLogManager(mContext)
                                .log(LogType.ACTIVITY,
                                        "LOGIN REQUEST, " + TAG + ", doInBackground RequestFormTask");
                    } catch (HttpHostConnectException hexp) {
                        // Connection refused, server is down
                        return null;
                    } catch (Exception exp) {
                        LogManager.getLogManager(mContext).log(
                                LogType.ERROR, exp);
                        return null;
                    }
                }

                FormCategory formCategory = FormCategory.getCategoryFromName("USER_PROFILE_FORM");

                Set<String> programCodeSet = new HashSet<String>();
                // The forms request is scoped to a set holding only the active program code.
                programCodeSet.add(mTempActiveProgram);

                ProgramService service = ProgramService.getInstance(mContext);

                LinkedHashMap<Form, String> formList = FitNinjaResponseHandler.getInstance(mContext)
                        .handleGetFormsForProgram(service.getFormsForProgram(formCategory, programCodeSet));

                if (formList == null || formList.size() == 0) {
                    return null;
                }
                Set<Form> formSet = formList.keySet();
                Iterator<Form> formSetIterator = formSet.iterator();

                // Every listed form is fetched in turn, but each fetch overwrites programForm, so
                // the form handled last in insertion order is the one saved and returned.
                while (formSetIterator.hasNext()) {
                    Form form = formSetIterator.next();

                    if (mTempActiveProgram != null) {
                        programForm = FitNinjaResponseHandler.getInstance(mContext).
                                handleGetProgramForm(ProgramService.getInstance(mContext)
                                        .getProgramForm(form.getName(), mTempActiveProgram), formCategory, form);

                    }
                }
                if (programForm != null) {
                    programForm.saveForm(ApplicationData.getAppContext());

                    // The returned name becomes the profile fragment's FORM_NAME argument.
                    return programForm.getName();
                }
            } catch (Exception exp) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String formName) {

            RegistrationActivity.this.onNotifyChange(TASK_TAG, formName);

        }

    }

    /**
     * Registers a new user account and logs the user in
     */
    private class RegistrationTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TASK_TAG = "RegistrationTask";
        private final SuperActionBarActivity mActivity;
        final FitNinjaResponseHandler mHandler;

        /**
         * Stays empty unless the server rejects the registration; it is delivered as args[1] so
         * onNotifyChange can show it.
         */
        private String mErrorMessage = "";

        public RegistrationTask(SuperActionBarActivity context) {
            super();
            this.mActivity = context;
            this.mHandler = FitNinjaResponseHandler
                    .getInstance(context);
        }

        @Override
        protected void onPreExecute() {
            mActivity.setWaiting(true);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Profile profile = Profile
                    .fromPreferences(RegistrationActivity.this.getBaseContext());
            ContactInfo contact = ContactInfo
                    .fromPreferences(RegistrationActivity.this
                            .getBaseContext());
            try {

                String authToken = AppPrefs.getInstance(mActivity).getString("auth_token");

                // A stored non-empty token counts as an existing account, so the task reports
                // success without registering again.
                if (authToken.length() > 0) {
                    return true;
                }
                UserService service = UserService
                        .getInstance(mActivity);
                // Registers with the name, user name and email saved in preferences; the same
                // password value is passed for both password arguments.
                BaseHttpResponse registrationResponse = service.registerAccount(
                        profile.getFirstName(), profile.getLastName(),
                        profile.getUserName(), mRegFrag.getRegistrationPassword(), mRegFrag.getRegistrationPassword(),
                        contact.getEmail());
                boolean result = mHandler
                        .handleRegistration(registrationResponse);
                // On success the password is stored and the user is logged in right away, so later
                // steps find a token.
                if (result) {
                    String password = mRegFrag.getRegistrationPassword();

                    try {
                        // Storing the password lets ProgramDetailsTask log in again later if the
                        // token is missing.
                        AppPrefs.getInstance(mActivity).set("password", password);

                        AuthService authService = AuthService
                                .getInstance(mActivity);

                        FitNinjaResponseHandler.getInstance(mActivity)
                                .handleLogin(
                                        authService.login(
                                                profile.getUserName(), password));
                        LogManager
                                .getLogManager(
                                        mActivity)
                                .log(LogType.ACTIVITY,
                                        "LOGIN REQUEST, "
                                                + TAG
                                                + ", doInBackground RegistrationTask");
                        profile.setPrevUserName(profile.getUserName());
                        profile.saveChanges(mActivity);
                    } catch (Exception exp) {
                        LogManager.getLogManager(mActivity).log(LogType.ERROR,
                                exp);

                    }
                } else {
                    mErrorMessage = registrationResponse.getErrorMessage();
                }
                return result;

            } catch (Exception exp) {
                Log.e(TAG, "Error during registration", exp);
                LogManager.getLogManager(mActivity).log(LogType.ERROR, exp);

            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Sends both the outcome and any server error message, matching the args order read in
            // onNotifyChange.
            RegistrationActivity.this.onNotifyChange(TASK_TAG, success, mErrorMessage);

            super.onPostExecute(success);
        }
    }


    /*
    *Called when users hits next button
    * */
    private class CheckProgramOrOrgTask extends AsyncTask<Object, Void, JSONObject> {


        public static final String TASK_TAG = "CheckProgramOrOrgTask";
        private final SuperActionBarActivity mContext;

        public CheckProgramOrOrgTask(SuperActionBarActivity context) {
            super();
            this.mContext = context;
        }

        @Override
        protected JSONObject doInBackground(Object[] params) {
            JSONObject programOrgDetails = null;
            try {
                // The partner code is upper-cased before the check; an empty code falls back to a
                // fixed default code.
                String orgName = RegistrationActivity.this.mRegFrag.getPartnerCode().toUpperCase();
                if (orgName == null || orgName.length() == 0) {
                    orgName = "RENMEVEX";
                }
                programOrgDetails = FitNinjaResponseHandler.getInstance(mContext)
                        .handlecheckProgramCodeOrOrgName
                                (ProgramService.getInstance(mContext).checkProgramCodeOrOrgName(orgName));

            } catch (Exception exp) {
                LogManager.getLogManager(mContext).
                        log(LogType.ERROR, exp);
            }
            // Null when the request or its handling throws.
            return programOrgDetails;
        }

        @Override
        protected void onPostExecute(final JSONObject programOrgDetailsJSON) {
            // Reports through the stored context, which here is this activity.
            mContext.onNotifyChange(TASK_TAG, programOrgDetailsJSON);
            super.onPostExecute(programOrgDetailsJSON);

        }

    }
}
