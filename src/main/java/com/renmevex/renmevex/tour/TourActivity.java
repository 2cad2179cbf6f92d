/*
 * Serves as the app's launch and login screen, and also holds the one-time setup of the built-in
 * form definitions. On each fresh creation it wipes local user data if the stored app version
 * differs from the running one. It then prepares push registration, image folders and reminders,
 * and either goes straight to HomeActivity when a stored session exists or shows a LoginFragment.
 * Login runs as a LoginTask started through onNotifyChange with the EXECUTE_LOGIN tag, and its
 * result returns through the same callback under the "LoginTask" tag. The static setupDefaultForms
 * turns a chain of JSON form definitions into saved Form objects, then writes the meal form row by
 * row through the content resolver.
 */
package com.renmevex.renmevex.tour;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.ble.BleManager;
import com.renmevex.renmevex.gcm.PushNotificationHandler;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.login.LoginSubTask;
import com.renmevex.renmevex.login.LoginTask;
import com.renmevex.renmevex.login.fragments.LoginFragment;
import com.renmevex.renmevex.registration.RegistrationActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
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

import java.util.Set;

import org.json.JSONObject;

/**
 * Subclasses SuperActionBarActivity and overrides its onNotifyChange callback to receive task
 * messages by string tag. The only state shared between the lifecycle methods and that callback is
 * mLoginTask. onResume reads it so that it does not redirect while a login started here is still
 * pending or running.
 */
public class TourActivity extends SuperActionBarActivity {
    private static final String TAG = "TourActivity";

    /**
     * Assigned only when an EXECUTE_LOGIN message arrives, so it stays null until the first login
     * attempt. onResume treats null or a FINISHED status as "no login in flight" and only then
     * re-checks the stored session. A task in PENDING or RUNNING state therefore holds off that
     * check, and the task's own result message picks the next screen.
     */
    LoginTask mLoginTask;

    /**
     * Task tag matched in onNotifyChange. A message with this tag must carry a Boolean in
     * params[0], which goes to the LoginTask constructor, and two Strings in params[1] and
     * params[2], which go to execute. Any other types there end in a ClassCastException inside the
     * callback.
     */
    public static final String EXECUTE_LOGIN = "EXECLOGIN";

    /**
     * Refreshed on every "LoginTask" result by scanning the fragment manager, so it points at
     * whichever LoginFragment is attached at that moment rather than one cached at creation. It is
     * set to null first and stays null when no LoginFragment is attached.
     */
    LoginFragment mLoginFragment;

    /**
     * Runs the version reset and launch setup, then routes the user. Everything after the
     * bring-to-front check happens once per creation of this activity. A configuration change that
     * recreates the activity therefore repeats the version comparison, the push check, the folder
     * creation and the alarm setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT is set by the system when the launch brought an existing
        // task to the front. In that case this new instance finishes at once, right after
        // super.onCreate, and none of the setup in the else branch runs: no version check, no
        // layout, no routing.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            // The stored version is read before anything is written, so it reflects the previous
            // launch. Both a missing value returned as null and an empty string are handled below
            // as a version change.
            String appPreviousVersion = AppPrefs.getInstance(this).getString("app_version");
            // The running version comes from ApplicationData. It is compared with the stored value
            // and then written back under the same "app_version" key, whichever way the comparison
            // goes.
            String appCurrentVersion = ApplicationData.getAppVersion();
            // Any difference counts, not only an upgrade, because compareTo is used only to test
            // equality. A stored "2.1" with a running "2.0" triggers the wipe just as "2.0" to
            // "2.1" would. A first install, with no stored value, takes the same path through the
            // null or length check.
            if (appPreviousVersion == null
                    || appPreviousVersion.length() == 0
                    || appPreviousVersion.compareTo(appCurrentVersion) != 0) {
                // The wipe begins by dropping and recreating the local database, so no database
                // rows from the previous version survive. The profile stores, user data, files,
                // reminders and preferences are then cleared in the order written.
                LocalDatabase.dropAndReCreate();
                // The four profile sections, general, health, contact and financial, are each
                // loaded from preferences and told to clear themselves with this activity as the
                // context. All four run before AppPrefs.destroyAll, which comes last in the
                // sequence.
                Profile.fromPreferences(this).clearAll(this);
                HealthInfo.fromPreferences(this).clearAll(this);
                ContactInfo.fromPreferences(this).clearAll(this);
                FinancialInfo.fromPreferences(this).clearAll(this);
                // User data is cleared from the database again after the drop and recreate, each
                // through its own LocalDatabase call.
                LocalDatabase.clearUserData();
                // getExternalFilesDir(null) is the app's root folder on external storage and can
                // be null when shared storage is unavailable. The same call is made again further
                // down when the image helpers are given their default storage.
                GenericUtils.clearData(getExternalFilesDir(null));
                // Scheduled reminders are cancelled here. A recurring alarm is set again at the
                // end of onCreate on both routing branches, so a version change does not leave the
                // app without it.
                ReminderManager.getInstance(this).destroyAll();
                // Preferences are cleared after the other stores and before the new version is
                // written. Reversing the order would erase the version recorded on the next line.
                AppPrefs.getInstance(this).destroyAll();
            }
            // Written on every fresh launch, changed or not. It must follow destroyAll: otherwise
            // the reset would erase it, and every later launch would look like a version change
            // and wipe the data again.
            AppPrefs.getInstance(this).set("app_version", appCurrentVersion);
            // Push registration is checked on every fresh launch, before it is known whether a
            // user is logged in.
            PushNotificationHandler pushNotificationHandler = PushNotificationHandler.getInstance(this);
            pushNotificationHandler.checkRegistrationId();
            // The base folder is set before the three create calls that follow, so the journal,
            // camera and food image folders are created under the external files folder chosen
            // here, in the same order on each launch.
            ImageUtils.setDefaultStorage(getExternalFilesDir(null));
            ImageUtils.createJournalDir();
            ImageUtils.createCameraImgDir();
            ImageUtils.createFoodImgDir();

            // The content view is set before the fragment transaction that targets R.id.container,
            // and before either routing branch runs.
            setContentView(R.layout.tour_layout);


            // A session counts as stored only when all three values are present: a non-empty user
            // id, a non-empty auth token, and a non-null active program set with at least one
            // entry. For example, a user with an id and a token but an empty program set still
            // lands on the login screen.
            String userId = Profile.fromPreferences(this).getUserId();
            String authToken = AppPrefs.getInstance(this).getString("auth_token");
            // getStringSet may return null when the key was never written, for instance right
            // after the version wipe. The check below treats that the same as an empty set.
            Set<String> activProgs = AppPrefs.getInstance(this).getStringSet("active_programs");
            if (userId != null && userId.length() > 0 && authToken != null && authToken.length() > 0
                    && activProgs != null && activProgs.size() > 0) {
                // FLAG_ACTIVITY_CLEAR_TOP together with finish() leaves HomeActivity as the
                // visible screen and removes this activity. Pressing Back on the home screen
                // therefore does not return here.
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // With no usable session, the app badge is reset to 0 and the login fragment is
                // placed in R.id.container.
                GenericUtils.setBadgeCount(this, 0);
                // replace rather than add removes whatever fragment already sits in the container,
                // so only one LoginFragment is shown there after the commit.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new LoginFragment()).commit();
            }
            // Build.MANUFACTURER is matched case-sensitively against the lowercase text "samsung".
            // On a match the BLE discovery service is stopped, whichever routing branch ran above.
            if (Build.MANUFACTURER.contains("samsung"))
                BleManager.getBleManager(this).stopDiscoveryService();


            // Runs on both branches, including after finish() has been called for the home
            // redirect. finish only schedules the close, so onCreate continues to its last
            // statement.
            ReminderManager.getInstance(this).setRecurringAlarm();
        }
    }

    @Override
    protected void onStart() {
        // The analytics session starts before super.onStart. onStop ends it before super.onStop,
        // so each visible period of the activity gets one start and one stop.
        EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the session check while a login started from this screen is still pending or
        // running, leaving the next screen to that task's result message. When no task exists or
        // it has finished, the same three-part session check as in onCreate runs again. A session
        // that became complete while the screen was in the background then takes the user home.
        if(mLoginTask == null || mLoginTask.getStatus()== AsyncTask.Status.FINISHED) {
            String userId = Profile.fromPreferences(this).getUserId();
            String authToken = AppPrefs.getInstance(this).getString("auth_token");
            Set<String> activProgs = AppPrefs.getInstance(this).getStringSet("active_programs");
            if (userId != null && userId.length() > 0 && authToken != null && authToken.length() > 0
                    && activProgs != null && activProgs.size() > 0) {
                // The same CLEAR_TOP and finish pairing as in onCreate, so a redirect from here
                // also removes this activity from the back stack.
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // Only the badge is reset on this branch. The login fragment added in onCreate is
                // left in place and is not re-added.
                GenericUtils.setBadgeCount(this, 0);
            }
        }

    }


    /**
     * Builds and stores every built-in form definition. Each form sits in its own try block, so a
     * parse, build or save failure is logged and the method moves on to the next form. The locals
     * category, form and formType carry over between blocks: a block that does not reassign one of
     * them uses whatever the previous block left. The meal block at the end can return early, so
     * it must stay last. The context must reach resources and the content resolver.
     */
    public static void setupDefaultForms(final Context context) {
        FormCategory category = null;
        Form form = null;
        FormType formType = null;
        // Runs before the first getCategoryFromName call, and every category lookup in this method
        // comes after it.
        FormCategory.init();
        // Setup full profile form
        category = FormCategory.getCategoryFromName("PROFILE_FORM");
        // This CUSTOM_FORM type is created here rather than looked up. It is also used unchanged
        // by the two provider forms that follow, because neither of them reassigns formType. Its
        // final constructor argument is true, as for the message type; the medication tracker type
        // is the only one built with false.
        formType = new FormType(FormType.CUSTOM_FORM_ID, "CUSTOM_FORM", FormType.DataSource.CUSTOM.getId(), true);
        try {
            // Profile form with id 20000 and four sections: PROFILE, Contact Info, Personal Info
            // and More Info. Every field that carries a fieldId uses -1, and the required fields
            // are firstName, email, Height and Weight. Height combines two number wheels labelled
            // Feet and Inches, with ranges 1 to 10 and 0 to 11 in steps of 1. Weight is a
            // horizontal wheel from 1 to 499 in steps of 0.5, with lbs or kg.
            JSONObject formJson = new JSONObject(                   "{" +
                    "                    \"formId\": 20000," +
                    "                    \"sections\": [" +
                    "                        {" +
                    "                            \"displayOrder\": 1," +
                    "                            \"sectionTitle\": \"PROFILE\"," +
                    "                            \"sectionId\": 1," +
                    "                            \"isCollapsed\": false," +
                    "                            \"fields\": [{" +
                    "                                         \"required\": false," +
                    "                                         \"fieldName\": \"imgPath\"," +
                    "                                         \"displayOrder\": 1," +
                    "                                         \"fieldTypeId\": 12," +
                    "                                         \"fieldId\": -1" +
                    "                                         }, {" +
                    "                                         \"required\": true," +
                    "                                         \"fieldName\": \"firstName\"," +
                    "                                         \"maxLength\": 50," +
                    "                                         \"hintText\": \"FIRST NAME\"," +
                    "                                         \"displayOrder\": 2," +
                    "                                         \"fieldTypeId\": 11," +
                    "                                         \"fieldId\": -1" +
                    "                                         }, {" +
                    "                                         \"required\": false," +
                    "                                         \"fieldName\": \"lastName\"," +
                    "                                         \"maxLength\": 50," +
                    "                                         \"hintText\": \"LAST NAME\"," +
                    "                                         \"displayOrder\": 3," +
                    "                                         \"fieldTypeId\": 11," +
                    "                                         \"fieldId\": -1" +
                    "                                         }, {" +
                    "                                         \"required\": false," +
                    "                                         \"fieldName\": \"birthDate\"," +
                    "                                         \"hintText\": \"DATE OF BIRTH\"," +
                    "                                         \"displayOrder\": 4," +
                    "                                         \"fieldTypeId\": 9," +
                    "                                         \"fieldId\": -1" +
                    "                                         }]," +
                    "                            \"layoutHorizontal\": false" +
                    "                        }, {" +
                    "                        \"displayOrder\": 2," +
                    "                        \"sectionTitle\": \"Contact Info\"," +
                    "                        \"sectionId\": 2," +
                    "                        \"isCollapsed\": false," +
                    "                        \"fields\": [{" +
                    "                                     \"displayOrder\": 1," +
                    "                                     \"hintText\": \"HOME PHONE\"," +
                    "                                     \"required\": false," +
                    "                                     \"maxLength\": 16," +
                    "                                     \"fieldName\": \"landLineNo\"," +
                    "                                     \"fieldTypeId\": 10008," +
                    "                                     \"fieldId\": -1" +
                    "                                     }, {" +
                    "                                     \"displayOrder\": 2," +
                    "                                     \"hintText\": \"MOBILE PHONE\"," +
                    "                                     \"required\": false," +
                    "                                     \"maxLength\": 16," +
                    "                                     \"fieldName\": \"mobilePrimaryNo\"," +
                    "                                     \"fieldTypeId\": 10008," +
                    "                                     \"fieldId\": -1" +
                    "                                     }, {" +
                    "                                     \"displayOrder\": 3," +
                    "                                     \"maxLength\": 16," +
                    "                                     \"hintText\": \"OTHER PHONE\"," +
                    "                                     \"required\": false," +
                    "                                     \"fieldName\": \"mobileSecondaryNo\"," +
                    "                                     \"fieldTypeId\": 10008," +
                    "                                     \"fieldId\": -1" +
                    "                                     }," +
                    "                                     {" +
                    "                                     \"required\": true," +
                    "                                     \"fieldName\": \"email\"," +
                    "                                     \"hintText\": \"EMAIL\"," +
                    "                                     \"displayOrder\": 4," +
                    "                                     \"fieldTypeId\": 11," +
                    "                                     \"fieldId\": -1" +
                    "                                     }, {" +
                    "                                     \"displayOrder\": 5," +
                    "                                     \"hintText\": \"ADDRESS\"," +
                    "                                     \"required\": false," +
                    "                                     \"fieldName\": \"address\"," +
                    "                                     \"fieldTypeId\": 11," +
                    "                                     \"fieldId\": -1" +
                    "                                     }, {" +
                    "                                     \"displayOrder\": 6," +
                    "                                     \"hintText\": \"CITY\"," +
                    "                                     \"required\": false," +
                    "                                     \"fieldName\": \"city\"," +
                    "                                     \"fieldTypeId\": 11," +
                    "                                     \"fieldId\": -1" +
                    "                                     }, {" +
                    "                                     \"displayOrder\": 7," +
                    "                                     \"hintText\": \"STATE\"," +
                    "                                     \"required\": false," +
                    "                                     \"fieldName\": \"state\"," +
                    "                                     \"fieldTypeId\": 11," +
                    "                                     \"fieldId\": -1" +
                    "                                     }, {" +
                    "                                     \"displayOrder\": 8," +
                    "                                     \"hintText\": \"ZIP CODE\"," +
                    "                                     \"required\": false," +
                    "                                     \"fieldName\": \"zip\"," +
                    "                                     \"maxLength\": 9," +
                    "                                     \"fieldTypeId\": 10008," +
                    "                                     \"fieldId\": -1" +
                    "                                     }, {" +
                    "                                     \"displayOrder\": 9," +
                    "                                     \"hintText\": \"COUNTRY\"," +
                    "                                     \"required\": false," +
                    "                                     \"fieldName\": \"country\"," +
                    "                                     \"fieldTypeId\": 11," +
                    "                                     \"fieldId\": -1" +
                    "                                     }]," +
                    "                        \"layoutHorizontal\": false" +
                    "                    }, {" +
                    "                    \"displayOrder\": 3," +
                    "                    \"sectionTitle\": \"Personal Info\"," +
                    "                    \"sectionId\": 3," +
                    "                    \"isCollapsed\": false," +
                    "                    \"fields\": [{" +
                    "                                 \"displayOrder\": 1," +
                    "                                 \"hintText\": \"HEIGHT\", " +
                    "                                 \"required\": true," +
                    "                                 \"fieldName\": \"Height\"," +
                    "                                 \"fieldOptionValue\":[{\"displayOrder\":1, \"defaultIndex\":5, \"incrementalValue\":1, \"minValue\" : 1, \"maxValue\":10}," +
                    "                                                       {\"displayOrder\":2, \"defaultIndex\":0, \"optionValueTexts\":[\"Feet\"]}," +
                    "                                                       {\"displayOrder\":3, \"defaultIndex\":0, \"incrementalValue\":1, \"minValue\" : 0, \"maxValue\":11}," +
                    "                                                       {\"displayOrder\":4, \"defaultIndex\":0, \"optionValueTexts\":[\"Inches\"]}]," +
                    "                                 \"fieldTypeId\": 18," +
                    "                                 \"fieldId\": -1" +
                    "                                 }," +
                    "                                 {\"fieldId\": -1," +
                    "                                  \"fieldTitle\":\"Weight\"," +
                    "                                  \"fieldTitle2\":\" \"," +
                    "                                  \"hintText\":\"Select\"," +
                    "                                  \"fieldTypeId\":10012," +
                    "                                  \"required\":true," +
                    "                                  \"displayOrder\":2," +
                    "                                  \"fieldName\":\"Weight\"," +
                    "                                  \"defaultValueCategryEnum\":\"FIXED_VALUE\"," +
                    "                                  \"renderingTypeEnum\":\"HORIZONTAL_WHEEL_SLIDER\"," +
                    "                                  \"showSubtitle\":true," +
                    "                                  \"fieldOptionValue\":[{\"fieldOptionId\":272,\"defaultIndex\":120,\"incrementalValue\":0.5,\"maxValue\":499,\"minValue\":1,\"displayOrder\":1,\"majorTickIncrement\": 0.5}," +
                    "                                  {\"fieldOptionId\":271, \"defaultIndex\":0,\"optionValueTexts\":[\"lbs\",\"kg\"],\"displayOrder\":2}]}," +
                    "                                 {\"displayOrder\": 3," +
                    "                                 \"hintText\": \"Change Password\"," +
                    "                                 \"required\": false," +
                    "                                 \"fieldName\": \"Change Password\"," +
                    "                                 \"fieldTypeId\": 10011," +
                    "                                 \"fieldId\": -1" +
                    "                                 }]," +
                    "                    \"layoutHorizontal\": false" +
                    "                }, {" +
                    "                \"displayOrder\": 4," +
                    "                \"sectionTitle\": \"More Info\"," +
                    "                \"sectionId\": 4," +
                    "                \"isCollapsed\": false," +
                    "                \"fields\": [{" +
                    "                             \"displayOrder\": 1," +
                    "                             \"hintText\": \"AREAS OF INTEREST (Weight loss, diabetes, general wellness, etc.)\"," +
                    "                             \"required\": false," +
                    "                             \"fieldName\": \"clientAreasOfInterest\"," +
                    "                             \"fieldTypeId\": 11," +
                    "                             \"fieldId\": -1" +
                    "                             }, {" +
                    "                             \"displayOrder\": 2," +
                    "                             \"hintText\": \"GOALS (What would you like to achieve with a coach?)\"," +
                    "                             \"required\": false," +
                    "                             \"fieldName\": \"clientGoals\"," +
                    "                             \"fieldTypeId\": 11," +
                    "                             \"fieldId\": -1" +
                    "                             }, {" +
                    "                             \"displayOrder\": 3," +
                    "                             \"hintText\": \"FOOD ALLERGIES\"," +
                    "                             \"required\": false," +
                    "                             \"fieldName\": \"clientAlergiesFood\"," +
                    "                             \"fieldTypeId\": 11," +
                    "                             \"fieldId\": -1" +
                    "                             }, {" +
                    "                             \"displayOrder\": 4," +
                    "                             \"hintText\": \"ANY OTHER ALLERGIES\"," +
                    "                             \"required\": false," +
                    "                             \"fieldName\": \"clientAlergiesOther\"," +
                    "                             \"fieldTypeId\": 11" +
                    "                             }, {" +
                    "                             \"displayOrder\": 5," +
                    "                             \"hintText\": \"CURRENT CONDITIONS\"," +
                    "                             \"required\": false," +
                    "                             \"fieldName\": \"conditions\"," +
                    "                             \"fieldTypeId\": 11," +
                    "                             \"fieldId\": -1" +
                    "                             }]," +
                    "                \"layoutHorizontal\": false" +
                    "            }]," +
                    "                            \"formName\": \"User_Profile_Generic\"," +
                    "                            \"formTitle\": \"Profile\"," +
                    "                            \"formTypeName\":\"FULL_PROFILE\"" +
                    "}");
            // buildForm receives the parsed JSON together with the PROFILE_FORM category and the
            // CUSTOM_FORM type set just above. setReadingTypes and saveForm then run on the result
            // with the same context. Any exception from parsing, building or saving jumps to the
            // catch, and the provider forms below are still attempted.
            form = Form.buildForm(formJson, category, formType, context);
            form.setReadingTypes(context);
            if (form != null) {
                form.saveForm(context);
            }
        } catch (Exception e) {
            // The exception itself is logged at ERROR level through LogManager. Nothing is
            // rethrown, so a caller of setupDefaultForms gets no signal that a form was skipped.
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        try {
            // Provider profile form with id 20001 and five sections: PROFILE, CONTACT INFO,
            // PROVIDER DETAILS, OTHER DETAILS and CONSULTATION OFFERINGS. Every field except name
            // and companyName carries "disabled": true. The fields in the middle three sections
            // have no fieldId key at all, while the first and last sections use -1.
            JSONObject providerJson = new JSONObject("{" +
                    "\"formId\":20001," +
                    "\"formTitle\":\"careTeam\"," +
                    "\"formName\":\"Provider_Profile\"," +
                    "\"sections\":[" +
                    "" +
                    "{" +
                    "\"sectionId\":1," +
                    "\"sectionTitle\":\"PROFILE\"," +
                    "\"layoutHorizontal\":false," +
                    "\"isCollapsed\":false," +
                    "\"displayOrder\":1," +
                    "\"fields\":[" +
                    "{" +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"fieldName\":\"imageLink\"," +
                    "\"displayOrder\":1," +
                    "\"fieldTypeId\":12," +
                    "\"fieldId\":-1" +
                    "}," +
                    "{" +
                    "\"required\":true," +
                    "\"fieldName\":\"name\"," +
                    "\"hintText\":\"NAME\"," +
                    "\"displayOrder\":2," +
                    "\"fieldTypeId\":2," +
                    "\"fieldId\":-1" +
                    "}," +
                    "{" +
                    "\"required\":false," +
                    "\"fieldName\":\"companyName\"," +
                    "\"hintText\":\"COMPANY\"," +
                    "\"displayOrder\":3," +
                    "\"fieldTypeId\":2," +
                    "\"fieldId\":-1" +
                    "}" +
                    "]" +
                    "}," +
                    "" +
                    "{" +
                    "\"sectionId\":2," +
                    "\"sectionTitle\":\"CONTACT INFO\"," +
                    "\"layoutHorizontal\":false," +
                    "\"isCollapsed\":false," +
                    "\"displayOrder\":2," +
                    "\"fields\":[" +
                    "{" +
                    "\"fieldName\":\"email\"," +
                    "\"hintText\":\"EMAIL\"," +
                    "\"fieldTypeId\":2," +
                    "\"required\":true," +
                    "\"disabled\":true," +
                    "\"displayOrder\":1" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"mobilePrimaryNo\"," +
                    "\"hintText\":\"MOBILE (PRIMARY)\"," +
                    "\"fieldTypeId\":2," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":2" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"mobileSecondaryNo\"," +
                    "\"hintText\":\"MOBILE (SECONDARY)\"," +
                    "\"fieldTypeId\":2," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":3" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"landLineNo\"," +
                    "\"hintText\":\"LANDLINE NUMBER\"," +
                    "\"fieldTypeId\":2," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":4" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"fax\"," +
                    "\"hintText\":\"FAX\"," +
                    "\"fieldTypeId\":2," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":5" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"address\"," +
                    "\"hintText\":\"ADDRESS\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":6" +
                    "}" +
                    "]" +
                    "}," +
                    "" +
                    "{" +
                    "\"sectionId\":3," +
                    "\"sectionTitle\":\"PROVIDER DETAILS\"," +
                    "\"layoutHorizontal\":false," +
                    "\"isCollapsed\":false," +
                    "\"displayOrder\":3," +
                    "\"fields\":[" +
                    "{" +
                    "\"fieldName\":\"role\"," +
                    "\"fieldTypeId\":2," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":1," +
                    "\"hintText\":\"ROLE/TITLE\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"shortSummary\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":2," +
                    "\"hintText\":\"SHORT SUMMARY\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"longSummary\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":3," +
                    "\"hintText\":\"LONG SUMMARY\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"approach\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":4," +
                    "\"hintText\":\"APPROACH\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"website\"," +
                    "\"fieldTypeId\":2," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":5," +
                    "\"hintText\":\"WEBSITE\"" +
                    "}" +
                    "]" +
                    "}," +
                    "" +
                    "{" +
                    "\"sectionId\":4," +
                    "\"sectionTitle\":\"OTHER DETAILS\"," +
                    "\"layoutHorizontal\":false," +
                    "\"isCollapsed\":false," +
                    "\"displayOrder\":4," +
                    "\"fields\":[" +
                    "{" +
                    "\"fieldName\":\"providerQuotes\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":1," +
                    "\"hintText\":\"INSPIRATIONAL QUOTES\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"providerEducations\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":2," +
                    "\"hintText\":\"EDUCATION\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"providerAwards\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":3," +
                    "\"hintText\":\"AWARDS\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"providerCertifications\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":4," +
                    "\"hintText\":\"CERTIFICATIONS\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"providerExperiences\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":5," +
                    "\"hintText\":\"EXPERIENCE\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"providerBlogPost\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":6," +
                    "\"hintText\":\"BLOG POSTS\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"providerSpecialities\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":7," +
                    "\"hintText\":\"SPECIALITIES\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"providerDiseases\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":8," +
                    "\"hintText\":\"DISEASES\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"providerBooks\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":9," +
                    "\"hintText\":\"BOOKS\"" +
                    "}," +
                    "{" +
                    "\"fieldName\":\"providerSpokenLanguages\"," +
                    "\"fieldTypeId\":10009," +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"displayOrder\":10," +
                    "\"hintText\":\"LANGUAGES SPOKEN\"" +
                    "}" +
                    "]" +
                    "}," +
                    "" +
                    "{" +
                    "\"sectionId\":5," +
                    "\"sectionTitle\":\"CONSULTATION OFFERINGS\"," +
                    "\"layoutHorizontal\":false," +
                    "\"isCollapsed\":false," +
                    "\"displayOrder\":5," +
                    "\"fields\":[" +
                    "{" +
                    "\"required\":false," +
                    "\"disabled\":true," +
                    "\"fieldName\":\"providerServicesOffered\"," +
                    "\"hintText\":\"SERVICE OFFERING\"," +
                    "\"displayOrder\":1," +
                    "\"fieldTypeId\":10009," +
                    "\"fieldId\":-1" +
                    "}" +
                    "]" +
                    "}]," +
                    "\"formTypeName\":\"PROVIDER_PROFILE\"" +
                    "}");
            // No category or type is reassigned for this form. It is therefore built under the
            // PROFILE_FORM category and the CUSTOM_FORM type left by the profile block.
            form = Form.buildForm(providerJson, category, formType, context);
            form.setReadingTypes(context);
            form.saveForm(context);
        } catch (Exception e) {
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }
        try {


            // Category switches to PROVIDER_PROFILE_FORM for this block. The message block
            // reassigns category to LOG_ENTRY_FORM before its next use, so the switch reaches no
            // other form. formType is still the CUSTOM_FORM instance.
            category = FormCategory.getCategoryFromName("PROVIDER_PROFILE_FORM");
            // Provider record form with id 20002 and one section, sectionId 380, holding ten
            // fields with explicit fieldIds between 2049 and 2070 instead of -1. The JSON names
            // its category in categoryName but has no formTypeName key. The "selected" field's
            // default is the string "false", not a JSON boolean.
            JSONObject providerJson = new JSONObject("{" +
                    "\"formId\":20002," +
                    "\"formName\":\"PROVIDER\"," +
                    "\"formTitle\":\"PROVIDER\"," +
                    "\"sections\":[{" +
                    "\"sectionId\":380," +
                    "\"sectionTitle\":\"ONE\"," +
                    "\"layoutHorizontal\":false," +
                    "\"isCollapsed\":false,\"displayOrder\":1,\"sectionTypeId\":1," +
                    "\"fields\":[{" +
                    "\"fieldId\":2064,\"fieldTitle\":\"providerJson\",\"hintText\":\"providerJson\",\"fieldTypeId\":11,\"maxValue\":10,\"minValue\":1,\"required\":false,\"displayOrder\":1,\"fieldName\":\"providerJson\"},{" +
                    "\"fieldId\":2063,\"fieldTitle\":\"providerId\",\"hintText\":\"providerId\",\"fieldTypeId\":11,\"maxValue\":10,\"minValue\":1,\"required\":false,\"displayOrder\":2,\"fieldName\":\"providerId\"},{" +
                    "\"fieldId\":2062,\"fieldTitle\":\"title\",\"hintText\":\"title\",\"fieldTypeId\":11,\"maxValue\":10,\"minValue\":1,\"required\":false,\"displayOrder\":3,\"fieldName\":\"title\"},{" +
                    "\"fieldId\":2060,\"fieldTitle\":\"firstName\",\"hintText\":\"firstName\",\"fieldTypeId\":11,\"maxValue\":50,\"minValue\":2,\"required\":false,\"displayOrder\":4,\"fieldName\":\"firstName\"},{" +
                    "\"fieldId\":2049,\"fieldTitle\":\"lastName\",\"hintText\":\"lastName\",\"fieldTypeId\":11,\"maxValue\":50,\"minValue\":2,\"required\":false,\"displayOrder\":5,\"fieldName\":\"lastName\"},{" +
                    "\"fieldId\":2054,\"fieldTitle\":\"imageLink\",\"hintText\":\"imageLink\",\"fieldTypeId\":11,\"maxValue\":500,\"minValue\":2,\"required\":false,\"displayOrder\":6,\"fieldName\":\"imageLink\"},{" +
                    "\"fieldId\":2050,\"fieldTitle\":\"companyName\",\"hintText\":\"companyName\",\"fieldTypeId\":11,\"maxValue\":100,\"minValue\":2,\"required\":false,\"displayOrder\":7,\"fieldName\":\"companyName\"},{" +
                    "\"fieldId\":2070,\"fieldTitle\":\"role\",\"hintText\":\"role\",\"fieldTypeId\":11,\"maxValue\":100,\"minValue\":2,\"required\":false,\"displayOrder\":8,\"fieldName\":\"role\"},{" +
                    "\"fieldId\":2061,\"fieldTitle\":\"program\",\"hintText\":\"program\",\"fieldTypeId\":11,\"maxValue\":50,\"minValue\":1,\"required\":false,\"displayOrder\":9,\"fieldName\":\"program\"},{" +
                    "\"fieldId\":2051,\"fieldTitle\":\"selected\",\"hintText\":\"selected\",\"fieldTypeId\":17,\"required\":false,\"defaultValue\":\"false\",\"displayOrder\":10,\"fieldName\":\"selected\"}" +
                    "]}]," +
                    "\"categoryName\":\"PROVIDER_PROFILE_FORM\"" +
                    "}");

            // Built with the same CUSTOM_FORM type as the two profile forms, but under the
            // PROVIDER_PROFILE_FORM category set at the top of this block.
            form = Form.buildForm(providerJson, category, formType, context);
            form.setReadingTypes(context);
            form.saveForm(context);
        } catch (Exception e) {
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        // Assigned outside any try, so the message, medication, sleep, wound dressing and symptom
        // blocks all share LOG_ENTRY_FORM. The tracker block later changes it, and the BCSP block
        // sets it back.
        category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
        try {
            // Message form with id 22, holding one section with a single required dateTime field.
            JSONObject clientMessageFormJson = new JSONObject("{" +
                    "                    \"formId\": 22," +
                    "                    \"sections\": [" +
                    "                        {" +
                    "                            \"displayOrder\": 1," +
                    "                            \"sectionId\": 1," +
                    "                            \"isCollapsed\": false," +
                    "                            \"fields\": [{" +
                    "                                         \"required\": true," +
                    "                                         \"fieldName\": \"dateTime\"," +
                    "                                         \"hintText\": \"dateTime\"," +
                    "                                         \"displayOrder\": 1," +
                    "                                         \"fieldTypeId\": 8," +
                    "                                         \"fieldId\": -1" +
                    "                                         }" +
                    "                                         ]," +
                    "                            \"layoutHorizontal\": false" +
                    "                        }" +
                    "                    ]," +
                    "                            \"formName\": \"ClientMessages\"," +
                    "                            \"formTitle\": \"Message\"," +
                    "                            \"formTypeName\":\"MESSAGES\"" +
                    "}");
            // Created only after the JSON has parsed, so a parse failure leaves formType as the
            // CUSTOM_FORM instance. Every later block replaces formType before using it, so that
            // leftover value reaches no other form.
            formType = new FormType(FormType.MESSAGE, "MESSAGES", FormType.DataSource.MESSAGES.getId(), true);
            form = Form.buildForm(clientMessageFormJson, category, formType, context);
            form.setReadingTypes(context);
            form.saveForm(context);
        } catch (Exception e) {
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        // Setup Medication form
        try {
            // Unlike the blocks above, the type here is looked up by id within the current
            // category. When the lookup returns null, the whole medication form is skipped with
            // nothing logged and nothing saved.
            formType = FormType.getTypeById(FormType.MEDICATION, category, context);
            if (formType != null) {
                // Medication log form with id 21. In the first section, the array order of the
                // fields differs from their displayOrder values, which run 1, 3, 8, 5, 6, 4, 7, 2
                // by position. The second section uses a horizontal layout for the photo, text
                // note and voice note items, with displayOrder 1, 2 and 3 although the array lists
                // them in reverse.
                JSONObject formJson = new JSONObject("{" +
                        "\"categoryName\":\"LOG_ENTRY_FORM\"," +
                        "\"sections\":[{" +
                        "\"displayOrder\":1,\"sectionId\":1384,\"isCollapsed\":false,\"sectionTypeId\":1," +
                        "\"fields\":[" +
                        "{\"fieldTitle2\":\" \",\"minValue\":-1767245400000,\"displayOrder\":1,\"fieldName\":\"dateTime\",\"defaultValue\":\"Now\",\"required\":true,\"fieldId\":5403,\"maxValue\":9.99,\"fieldTypeId\":8}," +
                        "{\"minValue\":0,\"displayOrder\":3,\"fieldTitle\":\"Strength\",\"hintText\":\"Strength\",\"fieldName\":\"strengthValue\",\"required\":true,\"fieldId\":5401,\"maxValue\":10000,\"fieldTypeId\":7}," +
                        "{\"fieldTitle2\":\" \",\"minValue\":1,\"displayOrder\":8,\"hintText\":\"Reason for missed dose?\",\"fieldName\":\"ReasonForMissedDose\",\"required\":true,\"fieldId\":5402,\"maxValue\":256,\"fieldTypeId\":11}," +
                        "{\"fieldTitle2\":\" \",\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"Pills\",\"Injection\",\"Capsule\",\"Tablet\",\"Syrup\"]}],\"displayOrder\":5,\"hintText\":\"Medication Type\",\"fieldTitle\":\"Medication Type\",\"fieldName\":\"MedType\",\"required\":true,\"fieldId\":5398,\"fieldTypeId\":15}," +
                        "{\"fieldTitle2\":\" \",\"fieldOptionValue\":[{\"defaultIndex\":0,\"optionValueTexts\":[\"I took it\",\"I didn't take it\",\"Don't remember\"]}],\"displayOrder\":6,\"fieldTitle\":\"Did you take it?\",\"hintText\":\"Did you take it?\",\"fieldName\":\"MedConsumption\",\"required\":true,\"fieldId\":5399,\"fieldTypeId\":15}," +
                        "{\"displayOrder\":4,\"hintText\":\"Strength unit\",\"fieldTitle\":\"Strength unit\",\"fieldName\":\"MedGoalUnit\",\"required\":true,\"fieldId\":5397,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"ml\",\"mg\"]}],\"fieldTypeId\":15}," +
                        "{\"fieldTitle2\":\" \",\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"incrementalValue\":1,\"minValue\":1,\"maxValue\":10},{\"displayOrder\":2,\"defaultIndex\":0,\"optionValueTexts\":[\"ml\",\"count\",\"mg\",\"oz\"]}],\"displayOrder\":7,\"hintText\":\"Dose\",\"fieldName\":\"Dose\",\"required\":true,\"fieldId\":5396,\"fieldTypeId\":18}," +
                        "{\"fieldTitle2\":\" \",\"minValue\":1,\"displayOrder\":2,\"hintText\":\"Medication Name\",\"fieldName\":\"MedLogEntry\",\"required\":true,\"fieldId\":5400,\"maxValue\":256,\"fieldTypeId\":11}" +
                        "],\"layoutHorizontal\":false}," +
                        "{\"displayOrder\":2,\"sectionTitle\":\"ADDITIONAL DETAILS [OPTIONAL]\",\"sectionId\":1385,\"isCollapsed\":false,\"sectionTypeId\":1," +
                        "\"fields\":[" +
                        "{\"fieldTitle\":\"Voice Note\",\"fieldTitle2\":\" \",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/audioNote.png\",\"minValue\":1,\"displayOrder\":3,\"fieldName\":\"VoiceNoteItem\",\"required\":false,\"fieldId\":5404,\"maxValue\":256,\"fieldTypeId\":13}," +
                        "{\"fieldTitle\":\"Text Note\",\"fieldTitle2\":\"Edit Note\",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/textNote.png\",\"minValue\":1,\"displayOrder\":2,\"hintText\":\"Enter text note here\",\"fieldName\":\"TextNoteItem\",\"required\":false,\"fieldId\":5405,\"maxValue\":256,\"fieldTypeId\":11}," +
                        "{\"fieldTitle\":\"Photo\",\"fieldTitle2\":\" \",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/camera.png\",\"minValue\":1,\"displayOrder\":1,\"fieldName\":\"PhotoItem\",\"required\":false,\"fieldId\":5406,\"maxValue\":256,\"fieldTypeId\":12}" +
                        "],\"layoutHorizontal\":true}]," +
                        "\"formId\":21,\"formTitle\":\"Med & Supplement Dose\",\"formName\":\"NewMedLogEntryForm\",\"formTypeName\":\"MEDICATION\"" +
                        "}");
                // Reached only when a MEDICATION type exists. Build, reading types and save run in
                // the same order as for every log form.
                form = Form.buildForm(formJson, category, formType, context);
                form.setReadingTypes(context);
                form.saveForm(context);
            }
        } catch (Exception e) {
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        //Setup Sleep form
        try {
            // Same skip rule as the medication block: without a SLEEP type in LOG_ENTRY_FORM, the
            // literal is neither parsed nor saved.
            formType = FormType.getTypeById(FormType.SLEEP, category, context);
            if (formType != null) {
                // Sleep log form with id 11. The literal contains newlines and tabs between
                // tokens, which org.json treats as whitespace. DISRUPTIONS comes first in the
                // array but has displayOrder 2. In the main section, TimeSlept carries the hint
                // for bed time and the field named dateTime carries the hint for wake time, and
                // both are required. The fields from SLEEP_DURATION_FIT to SLEEP_SOURCE all use
                // fieldId -1 and have titles but no hints.
                JSONObject formJson = new JSONObject("{\n" +
                        "   \"categoryName\":\"LOG_ENTRY_FORM\",\n" +
                        "   \"sections\":[\n" +
                        "      {\n" +
                        "         \"displayOrder\":2,\n" +
                        "         \"sectionTitle\":\"DISRUPTIONS\",\n" +
                        "         \"sectionId\":789,\n" +
                        "         \"isCollapsed\":false,\n" +
                        "         \"sectionTypeId\":1,\n" +
                        "         \"fields\":[\n" +
                        "            {\n" +
                        "               \"minValue\":1,\n" +
                        "               \"displayOrder\":2,\n" +
                        "               \"hintText\":\"Sleep walking\",\n" +
                        "               \"fieldName\":\"SleepWalking\",\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldId\":2615,\n" +
                        "               \"maxValue\":256,\n" +
                        "               \"fieldTypeId\":11\n" +
                        "            },\n" +
                        "            {\n" +
                        "               \"minValue\":0,\n" +
                        "               \"displayOrder\":1,\n" +
                        "               \"fieldTitle\":\"trips to bathroom\",\n" +
                        "               \"hintText\":\"Trips to bathroom\",\n" +
                        "               \"fieldName\":\"BathroomTrips\",\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldId\":2614,\n" +
                        "               \"maxValue\":99,\n" +
                        "               \"fieldTypeId\":3\n" +
                        "            }\n" +
                        "         ],\n" +
                        "         \"layoutHorizontal\":false\n" +
                        "      },\n" +
                        "      {\n" +
                        "         \"displayOrder\":1,\n" +
                        "         \"sectionId\":788,\n" +
                        "         \"isCollapsed\":false,\n" +
                        "         \"sectionTypeId\":1,\n" +
                        "         \"fields\":[\n" +
						"			{\n" +
                        "               \"minValue\":-1767245400000,\n" +
                        "               \"displayOrder\":1,\n" +
                        "               \"hintText\":\"Time you went to bed\",\n" +
                        "               \"fieldName\":\"TimeSlept\",\n" +
                        "               \"required\":true,\n" +
                        "               \"fieldId\":2611,\n" +
                        "               \"maxValue\":9.99,\n" +
                        "               \"fieldTypeId\":8\n" +
                        "            },\n" +
						"			{\n" +
                        "               \"minValue\":-1767245400000,\n" +
                        "               \"displayOrder\":2,\n" +
                        "               \"hintText\":\"Time you woke up\",\n" +
                        "               \"fieldName\":\"dateTime\",\n" +
                        "               \"required\":true,\n" +
                        "               \"fieldId\":2613,\n" +
                        "               \"maxValue\":9.99,\n" +
                        "               \"fieldTypeId\":8\n" +
                        "            },\n" +
                        "            {\n" +
                        "               \"fieldTitle\":\"Quality\",\n" +
                        "               \"fieldOptionValue\":[\n" +
                        "                  {\n" +
                        "                     \"defaultIndex\":0,\n" +
                        "                     \"optionValueTexts\":[\n" +
                        "                        \"very bad\",\n" +
                        "                        \"fairly bad\",\n" +
                        "                        \"fairly good\",\n" +
                        "                        \"very good\"\n" +
                        "                     ]\n" +
                        "                  }\n" +
                        "               ],\n" +
                        "               \"displayOrder\":3,\n" +
                        "               \"hintText\":\"Quality\",\n" +
                        "               \"fieldName\":\"Quality\",\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldId\":2609,\n" +
                        "               \"fieldTypeId\":15\n" +
                        "            },\n" +
                        "            {\n" +
                        "               \"minValue\":1,\n" +
                        "               \"displayOrder\":4,\n" +
                        "               \"hintText\":\"Woke up feeling?\",\n" +
                        "               \"fieldName\":\"Feeling\",\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldId\":2610,\n" +
                        "               \"maxValue\":256,\n" +
                        "               \"fieldTypeId\":11\n" +
                        "            },\n" +
                        "            {\n" +
                        "               \"minValue\":0,\n" +
                        "               \"displayOrder\":5,\n" +
                        "               \"fieldTitle\":\"minutes to fall asleep\",\n" +
                        "               \"hintText\":\"Time it took to fall asleep (Minutes)\",\n" +
                        "               \"fieldName\":\"TimeToFallAsleep\",\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldId\":2612,\n" +
                        "               \"maxValue\":999,\n" +
                        "               \"fieldTypeId\":3\n" +
                        "            },\n" +
                        "            {\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldName\":\"TextNoteItem\",\n" +
                        "               \"displayOrder\":6,\n" +
                        "               \"fieldTypeId\":10002,\n" +
                        "               \"fieldId\":-1\n" +
                        "            },\n" +
						"			{\n" +
						"			   \"required\":false,\n" +
                        "               \"fieldName\":\"SLEEP_DURATION_FIT\",\n" +
                        "               \"displayOrder\":7,\n" +
                        "               \"fieldTypeId\":11,\n" +
                        "               \"fieldTitle\":\"Time asleep\",\n" +
                        "               \"fieldId\":-1\n" +
						"			},\n" +
						"            {\n" +
						"			   \"required\":false,\n" +
                        "               \"fieldName\":\"SLEEP_START\",\n" +
                        "               \"displayOrder\":8,\n" +
                        "               \"fieldTypeId\":11,\n" +
                        "               \"fieldTitle\":\"Sleep start\",\n" +
                        "               \"fieldId\":-1\n" +
						"			},\n" +
                        "            {\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldName\":\"RESTLESS_COUNT\",\n" +
                        "               \"displayOrder\":9,\n" +
                        "               \"fieldTypeId\":3,\n" +
                        "               \"fieldTitle\":\"Times restless\",\n" +
                        "               \"fieldId\":-1\n" +
                        "            },\n" +
                        "            {\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldName\":\"AWAKE_COUNT\",\n" +
                        "               \"displayOrder\":10,\n" +
                        "               \"fieldTitle\":\"Times awake\",\n" +
                        "               \"fieldTypeId\":3,\n" +
                        "               \"fieldId\":-1\n" +
                        "            },\n" +
						"			{\n" +
						"			   \"required\":false,\n" +
                        "               \"fieldName\":\"AWAKE_RESTLESS\",\n" +
                        "               \"displayOrder\":11,\n" +
                        "               \"fieldTitle\":\"Min awake/restless\",\n" +
                        "               \"fieldTypeId\":3,\n" +
                        "               \"fieldId\":-1\n" +
						"			},\n" +
                        "            {\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldName\":\"EFFICIENCY\",\n" +
                        "               \"displayOrder\":12,\n" +
                        "               \"fieldTypeId\":3,\n" +
                        "               \"fieldTitle\":\"Efficiency\",\n" +
                        "               \"fieldId\":-1\n" +
                        "            },\n" +
						"			{\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldName\":\"TIME_TO_FALL_ASLEEP\",\n" +
                        "               \"displayOrder\":13,\n" +
                        "               \"fieldTypeId\":3,\n" +
                        "               \"fieldTitle\":\"Time it took to fall asleep\",\n" +
                        "               \"fieldId\":-1\n" +
                        "            },\n" +
						"			{\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldName\":\"MINUTES_AFTER_WAKEUP\",\n" +
                        "               \"displayOrder\":14,\n" +
                        "               \"fieldTypeId\":3,\n" +
                        "               \"fieldTitle\":\"Minutes after wake up\",\n" +
                        "               \"fieldId\":-1\n" +
                        "            },\n" +
						"			{\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldName\":\"TIME_IN_BED\",\n" +
                        "               \"displayOrder\":15,\n" +
                        "               \"fieldTypeId\":3,\n" +
                        "               \"fieldTitle\":\"Time in bed\",\n" +
                        "               \"fieldId\":-1\n" +
                        "            },\n" +
                        "            {\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldName\":\"SLEEP_SOURCE\",\n" +
                        "               \"displayOrder\":16,\n" +
                        "               \"fieldTypeId\":11,\n" +
                        "               \"fieldTitle\":\"Source\",\n" +
                        "               \"fieldId\":-1\n" +
                        "            },\n" +
                        "            {\n" +
                        "               \"required\":false,\n" +
                        "               \"fieldName\":\"DataSource\",\n" +
                        "               \"displayOrder\":17,\n" +
                        "               \"fieldTypeId\":10002,\n" +
                        "               \"fieldId\":-1\n" +
                        "            }\n" +
                        "         ],\n" +
                        "         \"layoutHorizontal\":false\n" +
                        "      }\n" +
                        "   ],\n" +
                        "   \"formId\":11,\n" +
                        "   \"formTitle\":\"Sleep\",\n" +
                        "   \"formName\":\"SleepLogEntryForm\",\n" +
                        "   \"formTypeName\":\"SLEEP\"\n" +
                        "}");
                // formJson here holds the sleep definition; the build, reading types and save
                // steps match the medication block.
                form = Form.buildForm(formJson, category, formType, context);
                form.setReadingTypes(context);
                form.saveForm(context);
            }

        } catch (Exception e) {
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        //Setup Wound Dressing form
        try {
            // Wound dressing uses the same lookup-then-skip pattern, keyed by
            // FormType.WOUND_DRESSING within LOG_ENTRY_FORM.
            formType = FormType.getTypeById(FormType.WOUND_DRESSING, category, context);
            if (formType != null) {
                JSONObject formJson = new JSONObject("{" +
                        "\"categoryName\":\"LOG_ENTRY_FORM\"," +
                        "\"sections\":[{" +
                        "\"displayOrder\":1,\"sectionId\":340,\"isCollapsed\":false,\"sectionTypeId\":1," +
                        "\"fields\":[" +
                        "{\"displayOrder\":1,\"fieldName\":\"dateTime\",\"required\":false,\"fieldId\":932,\"minValue\":-1767245400000,\"maxValue\":9.99,\"fieldTypeId\":8}," +
                        "{\"displayOrder\":2,\"hintText\":\"Did you care for your wound?\",\"fieldName\":\"didYouCareYourWound\",\"required\":true,\"fieldId\":933,\"fieldOptionValue\":[{\"displayOrder\":2,\"defaultIndex\":0,\"optionValueTexts\":[\"No\",\"Yes\",\"I don't remember\"]}],\"fieldTypeId\":18}" +
                        "],\"layoutHorizontal\":false}," +
                        "{\"displayOrder\":2,\"sectionTitle\":\"ADDITIONAL DETAILS (OPTIONAL)\",\"sectionId\":341,\"isCollapsed\":false,\"sectionTypeId\":1," +
                        "\"fields\":[" +
                        "{\"fieldTitle\":\"Text Note\",\"fieldTitle2\":\"Edit Note\",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/textNote.png\",\"minValue\":1,\"displayOrder\":2,\"hintText\":\"Enter text note here\",\"fieldName\":\"TextNoteItem\",\"required\":false,\"fieldId\":934,\"maxValue\":256,\"fieldTypeId\":11}," +
                        "{\"fieldTitle\":\"Photo\",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/camera.png\",\"minValue\":1,\"displayOrder\":1,\"fieldName\":\"PhotoItem\",\"required\":false,\"fieldId\":935,\"maxValue\":256,\"fieldTypeId\":12}," +
                        "{\"fieldTitle\":\"Voice Note\",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/audioNote.png\",\"minValue\":1,\"displayOrder\":3,\"fieldName\":\"VoiceNoteItem\",\"required\":false,\"fieldId\":936,\"maxValue\":256,\"fieldTypeId\":13}" +
                        "],\"layoutHorizontal\":true}]," +
                        "\"formId\":15,\"formTitle\":\"Wound Dressing\",\"formName\":\"WoundDressingLogEntryForm\",\"formTypeName\":\"WOUND_DRESSING\"" +
                        "}");
                form = Form.buildForm(formJson, category, formType, context);
                form.setReadingTypes(context);
                form.saveForm(context);
            }
        } catch (Exception e) {
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        //Setup Symptom form
        try {
            // The symptom form is keyed by FormType.MULTIPLE_SYMPTOMS, and its JSON names the
            // matching formTypeName.
            formType = FormType.getTypeById(FormType.MULTIPLE_SYMPTOMS, category, context);
            if (formType != null) {
                // Multiple symptom form with id 17. Every field's fieldTitle2 is the four-letter
                // string "NULL", not JSON null, so any code reading it gets that text. INTENSITY
                // is a scale from 1 to 10 in steps of 1. The name and date fields are required;
                // intensity and body location, which allows up to 250, are not.
                JSONObject formJson = new JSONObject("{" +
                        "    \"categoryName\":\"LOG_ENTRY_FORM\"," +
                        "    \"sections\":[" +
                        "        {" +
                        "            \"displayOrder\":1," +
                        "            \"sectionId\":36," +
                        "            \"isCollapsed\":false," +
                        "            \"sectionTypeId\":1," +
                        "            \"fields\":[" +
                        "                {" +
                        "                    \"displayOrder\":2," +
                        "                    \"hintText\":\"Provide your symptom here\"," +
                        "\t\t\t\t\t  \"fieldTitle2\":\"NULL\"," +
                        "                    \"fieldName\":\"SYMPTOM_NAME\"," +
                        "                    \"required\":true," +
                        "                    \"fieldId\":104," +
                        "                    \"fieldTypeId\":11" +
                        "                }," +
                        "" +
                        "                {" +
                        "\t\t\t\t\t  \"fieldTitle2\":\"NULL\"," +
                        "                    \"fieldOptionValue\":[" +
                        "{" +
                        "                            \"displayOrder\":1," +
                        "                            \"defaultIndex\":0," +
                        "                            \"incrementalValue\":1," +
                        "                            \"minValue\":1," +
                        "                            \"maxValue\":10" +
                        "                          }]," +
                        "                    \"displayOrder\":3," +
                        "                    \"fieldName\":\"INTENSITY\"," +
                        "                                        \"hintText\":\"Symptom Intensity\"," +
                        "                    \"required\":false," +
                        "                    \"fieldId\":103," +
                        "                    \"fieldTypeId\":14" +
                        "                }," +
                        "                {" +
                        "\t\t\t\t\t  \"fieldTitle2\":\"NULL\"," +
                        "                    \"minValue\":-1767245400000," +
                        "                    \"displayOrder\":1," +
                        "                    \"fieldName\":\"dateTime\"," +
                        "                    \"defaultValue\":\"Now\"," +
                        "                    \"required\":true," +
                        "                    \"fieldId\":105," +
                        "                    \"maxValue\":9.99," +
                        "                    \"fieldTypeId\":8" +
                        "                }," +
                        "                {" +
                        "                    \"minValue\":0," +
                        "                    \"displayOrder\":4," +
                        "                    \"fieldName\":\"BODY_LOCATION\"," +
                        "                    \"hintText\":\"Provide symptom body location\"," +
                        "\t\t\t\t\t  \"fieldTitle2\":\"NULL\"," +
                        "                    \"required\":false," +
                        "                    \"fieldId\":106," +
                        "                    \"maxValue\":250," +
                        "                    \"fieldTypeId\":11" +
                        "                }" +
                        "            ]," +
                        "            \"layoutHorizontal\":false" +
                        "        }" +
                        "    ]," +
                        "\"formId\":17," +
                        "\"formTitle\":\"Multiple Symptom\"," +
                        "\"formName\":\"SymptomLogEntryForm\"," +
                        "\"formTypeName\":\"MULTIPLE_SYMPTOMS\"}");
                form = Form.buildForm(formJson, category, formType, context);
                form.setReadingTypes(context);
                form.saveForm(context);
            }

        } catch (Exception e) {
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        //Setup Medication tracker form
        try {
            // The tracker form moves category to TRACKER_FORM, and it stays there until the BCSP
            // block resets it. Any log form inserted between these two blocks would need its own
            // category reset first.
            category = FormCategory.getCategoryFromName("TRACKER_FORM");
            // Medication tracker form with id 70001. It has no formTypeName key, so its type comes
            // only from the FormType built below. Its sections have displayOrder 3 and 1, with no
            // 2. TrackerEnabled starts from the string "false", Strength allows 0 to 1000, and
            // Dose pairs a 1 to 10 wheel with ml or count.
            JSONObject formJson = new JSONObject("{" +
                    "    \"categoryName\":\"TRACKER_FORM\"," +
                    "    \"sections\":[" +
                    "       {" +
                    "          \"displayOrder\":3," +
                    "          \"sectionId\":1386," +
                    "          \"isCollapsed\":false," +
                    "          \"sectionTypeId\":1," +
                    "          \"fields\":[" +
                    "             {" +
                    "                \"fieldTitle\":\"add another time +\"," +
                    "                \"minValue\":1," +
                    "                \"displayOrder\":1,\n" +
                    "\t\t\t\t\t   \"fieldName\":\"AddAnotherTime\","+
                    "                \"required\":false," +
                    "                \"fieldId\":5407," +
                    "                \"maxValue\":256," +
                    "                \"fieldTypeId\":2" +
                    "             }" +
                    "          ]," +
                    "          \"layoutHorizontal\":false" +
                    "       }," +
                    "       {" +
                    "          \"displayOrder\":1," +
                    "          \"sectionTitle\":\"Keep on track with your medication and supplement doses.\"," +
                    "          \"sectionId\":1387," +
                    "          \"isCollapsed\":false," +
                    "          \"sectionTypeId\":1," +
                    "          \"fields\":[" +
                    "             {" +
                    "                \"displayOrder\":4,\n" +
                            "\t\t\t   \"fieldTitle\":\"Strength unit\"," +
                    "                \"hintText\":\"Strength unit\"," +
                    "                \"fieldName\":\"MedGoalUnit\"," +
                    "                \"required\":true," +
                    "                \"fieldId\":5408," +
                    "                \"fieldOptionValue\":[" +
                    "                   {" +
                    "                      \"defaultIndex\":0," +
                    "                      \"optionValueTexts\":[" +
                    "                         \"ml\"," +
                    "                         \"mg\"" +
                    "                      ]" +
                    "                   }" +
                    "                ]," +
                    "                \"fieldTypeId\":15" +
                    "             }," +
                    "             {" +
                    "                \"minValue\":1," +
                    "                \"displayOrder\":8," +
                    "                \"fieldName\":\"PrescribedBy\"," +
                    "\"hintText\":\"Prescribed by\"," +
                    "                \"required\":false," +
                    "                \"fieldId\":5414," +
                    "                \"maxValue\":256," +
                    "                \"fieldTypeId\":11" +
                    "             }," +
                    "             {" +
                    "                \"minValue\":0," +
                    "                \"displayOrder\":3," +
                    "                \"fieldTitle\":\"Strength\"," +
                    "                \"fieldName\":\"strengthValue\"," +
                    "\"hintText\":\"Strength\"," +
                    "                \"required\":true," +
                    "                \"fieldId\":5418," +
                    "                \"maxValue\":1000," +
                    "                \"fieldTypeId\":7" +
                    "             }," +
                    "             {" +
                    "                \"minValue\":1," +
                    "                \"displayOrder\":7," +
                    "                \"fieldName\":\"Reason\"," +
                    "\"hintText\":\"Reason\"," +
                    "                \"required\":false," +
                    "                \"fieldId\":5416," +
                    "                \"maxValue\":256," +
                    "                \"fieldTypeId\":11" +
                    "             }," +
                    "             {" +
                    "                \"displayOrder\":6," +
                    "                \"fieldName\":\"Dose\"," +
                    "                \"required\":true," +
                    "                \"fieldId\":5417," +
                    "                \"fieldOptionValue\":[" +
                    "                   {" +
                    "                      \"displayOrder\":1," +
                    "                      \"defaultIndex\":0," +
                    "                      \"incrementalValue\":1," +
                    "                      \"minValue\":1," +
                    "                      \"maxValue\":10" +
                    "                   }," +
                    "                   {" +
                    "                      \"displayOrder\":2," +
                    "                      \"defaultIndex\":0," +
                    "                      \"optionValueTexts\":[" +
                    "                         \"ml\"," +
                    "                         \"count\"" +
                    "                      ]" +
                    "                   }" +
                    "                ]," +
                    "                \"fieldTypeId\":18," +
                    "                \"hintText\":\"Dose\"" +
                    "             }," +
                    "             {" +
                    "                \"displayOrder\":5," +
                    "                \"fieldName\":\"MedType\"," +
                    "                \"required\":true," +
                    "                \"fieldId\":5412," +
                    "                \"fieldOptionValue\":[" +
                    "                   {" +
                    "                      \"displayOrder\":1," +
                    "                      \"defaultIndex\":0," +
                    "                      \"optionValueTexts\":[" +
                    "                         \"Pills\"," +
                    "                         \"Capsule\"," +
                    "                         \"Tablet\"," +
                    "                         \"Injection\"," +
                    "                         \"Syrup\"" +
                    "                      ]" +
                    "                   }" +
                    "                ]," +
                    "                \"fieldTypeId\":15," +
                    "\t\t\t\t\t   \"fieldTitle\":\"Medication Type\"," +
                    "                \"hintText\":\"Medication Type\"" +
                    "             }," +
                    "             {" +
                    "                \"displayOrder\":1," +
                    "                \"fieldTitle\":\"Tracker Enabled\"," +
                    "                \"fieldName\":\"TrackerEnabled\"," +
                    "                \"defaultValue\":\"false\"," +
                    "                \"required\":false," +
                    "                \"fieldId\":5411," +
                    "                \"fieldTypeId\":17" +
                    "             }," +
                    "             {" +
                    "                \"minValue\":1," +
                    "                \"displayOrder\":9," +
                    "                \"fieldName\":\"Instructions\"," +
                    "\"hintText\":\"Instructions\"," +
                    "                \"required\":false," +
                    "                \"fieldId\":5409," +
                    "                \"maxValue\":256," +
                    "                \"fieldTypeId\":11" +
                    "             }," +
                    "             {" +
                    "                \"minValue\":1," +
                    "                \"displayOrder\":2," +
                    "                \"fieldName\":\"MedicationName\"," +
                    "\"hintText\":\"Name\"," +
                    "                \"required\":true," +
                    "                \"fieldId\":5413," +
                    "                \"maxValue\":256," +
                    "                \"fieldTypeId\":11" +
                    "             }," +
                    "             {" +
                    "                \"required\":false," +
                    "                \"fieldName\":\"TextNoteItem\"," +
                    "                \"displayOrder\":12," +
                    "                \"fieldTypeId\":11," +
                    "                \"fieldId\":-1" +
                    "             }" +
                    "          ]," +
                    "          \"layoutHorizontal\":false" +
                    "       }" +
                    "    ]," +
                    "    \"formId\":70001," +
                    "    \"formTitle\":\"Meds & Supplements\"," +
                    "    \"formName\":\"NewMedsAndSupplementsTrackerForm\"" +
                    " }");

            // The type is constructed from FormType.MEDICATION_TRACKER with DataSource.MEDICATION
            // and a final false, not looked up, so this form is attempted on every call. Only
            // build and save run here; setReadingTypes is not called for the tracker.
            formType = new FormType(FormType.MEDICATION_TRACKER, "MEDICATION_TRACKER", FormType.DataSource.MEDICATION.getId(), false);
            form = Form.buildForm(formJson, category, formType, context);
            form.saveForm(context);
        } catch (Exception e) {
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        //Setup BCSP form
        try {
            // Category returns to LOG_ENTRY_FORM here. Without this line, the BCSP, smoking,
            // workout and meal lookups would search TRACKER_FORM.
            category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
            formType = FormType.getTypeById(FormType.BCSP_MULTIPLE_SYMPTOMS, category, context);
            if (formType != null) {
                // BCSP symptom form with id 24: one section with a required dateTime and six
                // required statements. Each statement is rated on the same five-step scale from
                // "not at all" to "very much". By displayOrder the fields run date, sad, nervous,
                // vaginal dryness, sweats, lack of energy, then memory and attention, while the
                // array lists them in another order.
                JSONObject formJson = new JSONObject("{" +
                        "    \"categoryName\":\"LOG_ENTRY_FORM\"," +
                        "    \"sections\":[" +
                        "        {" +
                        "            \"displayOrder\":1," +
                        "            \"sectionTitle\":\"How much do you agree with each statement\"," +
                        "            \"sectionId\":1148," +
                        "            \"isCollapsed\":false," +
                        "            \"sectionTypeId\":1," +
                        "            \"fields\":[" +
                        "                {" +
                        "                    \"minValue\":-1767245400000," +
                        "                    \"displayOrder\":1," +
                        "                    \"hintText\":\"Date\"," +
                        "                    \"fieldName\":\"dateTime\"," +
                        "                    \"defaultValue\":\"Now\"," +
                        "                    \"required\":true," +
                        "                    \"fieldId\":4445," +
                        "                    \"maxValue\":9.99," +
                        "                    \"fieldTypeId\":8" +
                        "                }," +
                        "                {" +
                        "                    \"fieldTitle\":\"I have trouble concentrating or remembering things\"," +
                        "                    \"fieldOptionValue\":[" +
                        "                        {" +
                        "                            \"displayOrder\":1," +
                        "                            \"defaultIndex\":0," +
                        "                            \"optionValueTexts\":[" +
                        "                                \"not at all\"," +
                        "                                \"a little bit\"," +
                        "                                \"somewhat\"," +
                        "                                \"quite a bit\"," +
                        "                                \"very much\"" +
                        "                            ]" +
                        "                        }" +
                        "                    ]," +
                        "                    \"displayOrder\":7," +
                        "                    \"fieldTitle\":\"Memory/attention:\"," +
                        "                    \"hintText\":\"I have attention trouble\"," +
                        "                    \"fieldName\":\"SYMPTOM_TROUBLE_THINKING\"," +
                        "                    \"required\":true," +
                        "                    \"fieldId\":4449," +
                        "                    \"fieldTypeId\":14" +
                        "                }," +
                        "                {" +
                        "                    \"fieldTitle\":\"I have vaginal dryness\"," +
                        "                    \"fieldOptionValue\":[" +
                        "                        {" +
                        "                            \"displayOrder\":1," +
                        "                            \"defaultIndex\":0," +
                        "                            \"optionValueTexts\":[" +
                        "                                \"not at all\"," +
                        "                                \"a little bit\"," +
                        "                                \"somewhat\"," +
                        "                                \"quite a bit\"," +
                        "                                \"very much\"" +
                        "                            ]" +
                        "                        }" +
                        "                    ]," +
                        "                    \"displayOrder\":4," +
                        "                    \"fieldTitle\":\"Vaginal dryness:\"," +
                        "                    \"hintText\":\"I have vaginal dryness\"," +
                        "                    \"fieldName\":\"SYMPTOM_VAGINAL_DRYNESS\"," +
                        "                    \"required\":true," +
                        "                    \"fieldId\":4450," +
                        "                    \"fieldTypeId\":14" +
                        "                }," +
                        "                {" +
                        "                    \"fieldTitle\":\"I have a lack of energy\"," +
                        "                    \"fieldOptionValue\":[" +
                        "                        {" +
                        "                            \"displayOrder\":1," +
                        "                            \"defaultIndex\":0," +
                        "                            \"optionValueTexts\":[" +
                        "                                \"not at all\"," +
                        "                                \"a little bit\"," +
                        "                                \"somewhat\"," +
                        "                                \"quite a bit\"," +
                        "                                \"very much\"" +
                        "                            ]" +
                        "                        }" +
                        "                    ]," +
                        "                    \"displayOrder\":6," +
                        "                    \"fieldTitle\":\"Lack of energy:\"," +
                        "                    \"hintText\":\"I have a lack of energy\"," +
                        "                    \"fieldName\":\"SYMPTOM_LACK_OF_ENERGY\"," +
                        "                    \"required\":true," +
                        "                    \"fieldId\":4447," +
                        "                    \"fieldTypeId\":14" +
                        "                }," +
                        "                {" +
                        "                    \"fieldTitle\":\"I feel nervous \"," +
                        "                    \"fieldOptionValue\":[" +
                        "                        {" +
                        "                            \"displayOrder\":1," +
                        "                            \"defaultIndex\":0," +
                        "                            \"optionValueTexts\":[" +
                        "                                \"not at all\"," +
                        "                                \"a little bit\"," +
                        "                                \"somewhat\"," +
                        "                                \"quite a bit\"," +
                        "                                \"very much\"" +
                        "                            ]" +
                        "                        }" +
                        "                    ]," +
                        "                    \"displayOrder\":3," +
                        "                    \"fieldTitle\":\"Nervous:\"," +
                        "                    \"hintText\":\"I feel nervous\"," +
                        "                    \"fieldName\":\"SYMPTOM_NERVOUS\"," +
                        "                    \"required\":true," +
                        "                    \"fieldId\":4448," +
                        "                    \"fieldTypeId\":14" +
                        "                }," +
                        "                {" +
                        "                    \"fieldTitle\":\"I feel sad \"," +
                        "                    \"fieldOptionValue\":[" +
                        "                        {" +
                        "                            \"displayOrder\":1," +
                        "                            \"defaultIndex\":0," +
                        "                            \"optionValueTexts\":[" +
                        "                                \"not at all\"," +
                        "                                \"a little bit\"," +
                        "                                \"somewhat\"," +
                        "                                \"quite a bit\"," +
                        "                                \"very much\"" +
                        "                            ]" +
                        "                        }" +
                        "                    ]," +
                        "                    \"displayOrder\":2," +
                        "                    \"fieldTitle\":\"Sad:\"," +
                        "                    \"hintText\":\"I feel sad\"," +
                        "                    \"fieldName\":\"SYMPTOM_SAD\"," +
                        "                    \"required\":true," +
                        "                    \"fieldId\":4446," +
                        "                    \"fieldTypeId\":14" +
                        "                }," +
                        "                {" +
                        "                    \"fieldTitle\":\"I have hot flashes, cold or night sweats \"," +
                        "                    \"fieldOptionValue\":[" +
                        "                        {" +
                        "                            \"displayOrder\":1," +
                        "                            \"defaultIndex\":0," +
                        "                            \"optionValueTexts\":[" +
                        "                                \"not at all\"," +
                        "                                \"a little bit\"," +
                        "                                \"somewhat\"," +
                        "                                \"quite a bit\"," +
                        "                                \"very much\"" +
                        "                            ]" +
                        "                        }" +
                        "                    ]," +
                        "                    \"displayOrder\":5," +
                        "                    \"fieldTitle\":\"Flashes/sweats:\"," +
                        "                    \"hintText\":\"I have flashes or sweats\"," +
                        "                    \"fieldName\":\"SYMPTOM_SWEATS\"," +
                        "                    \"required\":true," +
                        "                    \"fieldId\":4451," +
                        "                    \"fieldTypeId\":14" +
                        "                }" +
                        "            ]," +
                        "            \"layoutHorizontal\":false" +
                        "        }" +
                        "    ]," +
                        "    \"formId\":24," +
                        "    \"formTitle\":\"Bcsp Multiple Symptoms\"," +
                        "    \"formName\":\"Symptom_Log_Entry\"," +
                        "    \"formTypeName\":\"BCSP_MULTIPLE_SYMPTOMS\"" +
                        "}");
                form = Form.buildForm(formJson, category, formType, context);
                form.setReadingTypes(context);
                form.saveForm(context);
            }
        } catch (Exception e) {
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        //Setup Smoking form
        try {
            // Smoking reuses the LOG_ENTRY_FORM category restored for the BCSP block, and skips
            // the form when the lookup returns null.
            formType = FormType.getTypeById(FormType.SMOKE, category, context);
            if (formType != null) {
                // Smoking log form with id 7, written as one line. The section with displayOrder
                // 1, holding type, quantity and date, is second in the array; the context section
                // with displayOrder 3 comes first. Quantity ranges from 1 to 200 in steps of 1 and
                // smokingType lists six kinds. Only those two fields are required.
                JSONObject formJson = new JSONObject("{\"categoryName\":\"LOG_ENTRY_FORM\",\"sections\":[{\"displayOrder\":3,\"sectionId\":240,\"isCollapsed\":false,\"sectionTypeId\":1,\"fields\":[{\"displayOrder\":6,\"hintText\":\"Confidence\",\"fieldName\":\"confidence\",\"required\":false,\"fieldId\":649,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":1,\"incrementalValue\":1,\"minValue\":1,\"maxValue\":10}],\"fieldTypeId\":18},{\"required\":false,\"fieldName\":\"TextNoteItem\",\"displayOrder\":7,\"fieldTypeId\":10002,\"fieldId\":-1},{\"displayOrder\":5,\"hintText\":\"Availability\",\"fieldName\":\"availability\",\"required\":false,\"fieldId\":650,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"Not Available\",\"Easily\",\"With Difficulty\"]}],\"fieldTypeId\":18},{\"displayOrder\":1,\"fieldTitle\":\"Alcohol\",\"fieldName\":\"alcohol\",\"defaultValue\":\"false\",\"required\":false,\"fieldId\":651,\"fieldTypeId\":17},{\"displayOrder\":2,\"hintText\":\"Location\",\"fieldName\":\"location\",\"required\":false,\"fieldId\":648,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"Work\",\"Restaurant and Bar\",\"Home\",\"Other\"]}],\"fieldTypeId\":18},{\"displayOrder\":3,\"hintText\":\"Smoking Mood\",\"fieldName\":\"mood\",\"required\":false,\"fieldId\":647,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"Neutral\",\"Bad\",\"Good\",\"Very Good\",\"Very Bad\"]}],\"fieldTypeId\":18},{\"displayOrder\":4,\"hintText\":\"Other's Smoking\",\"fieldName\":\"othersSmoking\",\"required\":false,\"fieldId\":646,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"Yes in social group\",\"NO\",\"Yes in view only\"]}],\"fieldTypeId\":18}],\"layoutHorizontal\":false},{\"displayOrder\":1,\"sectionId\":239,\"isCollapsed\":false,\"sectionTypeId\":1,\"fields\":[{\"displayOrder\":3,\"hintText\":\"Quantity\",\"fieldName\":\"quantity\",\"required\":true,\"fieldId\":644,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"incrementalValue\":1,\"minValue\":1,\"maxValue\":200}],\"fieldTypeId\":18},{\"displayOrder\":1,\"fieldName\":\"dateTime\",\"required\":false,\"fieldId\":645,\"minValue\":-1767245400000,\"maxValue\":9.99,\"fieldTypeId\":8},{\"displayOrder\":2,\"hintText\":\"Smoking Type\",\"fieldName\":\"smokingType\",\"required\":true,\"fieldId\":643,\"fieldOptionValue\":[{\"displayOrder\":3,\"defaultIndex\":0,\"optionValueTexts\":[\"Cigar\",\"Hookah\",\"Smokeless Tobacco\",\"Marijuana\",\"E-Cigarette\",\"Cigarette\"]}],\"fieldTypeId\":18}, {\"required\":false,\"fieldName\":\"smokingCount\",\"displayOrder\":4,\"fieldTypeId\":10002,\"fieldId\":-1}],\"layoutHorizontal\":false}],\"formId\":7,\"formTitle\":\"Smoking\",\"formName\":\"SmokeLogEntryForm\",\"formTypeName\":\"SMOKE\"}");
                form = Form.buildForm(formJson, category, formType, context);
                form.setReadingTypes(context);
                form.saveForm(context);
            }

        } catch (Exception e) {
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        //Setup Workout form
        try {
            // Workout lookup. As with the other log forms, a null type skips the block.
            formType = FormType.getTypeById(FormType.WORKOUT, category, context);
            if (formType != null) {
                // Workout form with id 5, stored in a variable named providerJson. Duration's
                // defaultValue is the JSON number 30, while other defaults in this method are
                // strings such as "Now" or "false". Steps, Distance and Calories each carry a
                // single-unit option list (strides, mi, cal) and ranges of 0 to 100000, 0 to 10000
                // and 1 to 1000.
                JSONObject providerJson = new JSONObject("{" +
                        "\"formId\": 5," +
                        "\"sections\": [{" +
                        "\"displayOrder\": 1," +
                        "\"sectionId\": 1," +
                        "\"isCollapsed\": false," +
                        "\"fields\": [{" +
                        "\"required\": true," +
                        "\"fieldName\": \"dateTime\"," +
                        "\"hintText\": \"Date/Time\"," +
                        "\"displayOrder\": 1," +
                        "\"fieldTypeId\": 8," +
                        "\"fieldId\": -1" +
                        "},{" +
                        "\"required\": true," +
                        "\"fieldName\": \"workoutName\"," +
                        "\"hintText\": \"Workout Name\"," +
                        "\"displayOrder\": 2," +
                        "\"fieldTypeId\": 11," +
                        "\"fieldId\": -1" +
                        "},{" +
                        "\"required\": true," +
                        "\"fieldName\": \"Duration\"," +
                        "\"hintText\": \"Duration in minutes\"," +
                        "\"displayOrder\": 3," +
                        "\"fieldTypeId\": 3," +
                        "\"defaultValue\":30," +
						"\"fieldTitle\":\"Duration\"," +
                        "\"fieldId\": -1," +
						"\"fieldOptionValue\": [" +
                            "{\"displayOrder\": 1," +
                             "\"defaultIndex\": 0," +
                             "\"optionValueTexts\": [\"min\"]" +
                             "}" +
                        "]" +
                        "}" +
                        "]," +
                        "\"layoutHorizontal\": false" +
                        "}," +
                        "{" +
                        "\"displayOrder\": 3," +
                        "\"sectionId\": 3," +
                        "\"isCollapsed\": false," +
                        "\"fields\": [{\"displayOrder\":1,\"hintText\":\"Intensity\",\"fieldName\":\"Intensity\",\"required\":false,\"fieldId\":611,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"None\",\"Moderate\",\"Vigorous\"]}],\"fieldTypeId\":14}," +
                        "{\"fieldTitle\":\"Steps\",\"minValue\":0,\"displayOrder\":2,\"hintText\":\"Steps\",\"fieldName\":\"Steps\",\"required\":false,\"fieldId\":612,\"maxValue\":100000,\"fieldOptionValue\": [{\"displayOrder\": 1,\"defaultIndex\": 0,\"optionValueTexts\": [\"strides\"]}],\"fieldTypeId\":3}," +
						"{\"fieldTitle\":\"Distance\",\"minValue\":0,\"displayOrder\":3,\"hintText\":\"Distance(miles)\",\"fieldName\":\"Distance\",\"required\":false,\"fieldId\":613,\"maxValue\":10000,\"fieldOptionValue\": [{\"displayOrder\": 1,\"defaultIndex\": 0,\"optionValueTexts\": [\"mi\"]}],\"fieldTypeId\":7}," +

                        "{\"fieldTitle2\":\"\",\"minValue\":1,\"displayOrder\":4,\"fieldTitle\":\"Calories burned\",\"fieldName\":\"Calories\",\"required\":false,\"fieldId\":614,\"maxValue\":1000,\"fieldOptionValue\": [{\"displayOrder\": 1,\"defaultIndex\": 0,\"optionValueTexts\": [\"cal\"]}],\"fieldTypeId\":3}," +
                        "{\"fieldTitle2\":\"\",\"displayOrder\":5,\"fieldTitle\":\"Floors\",\"fieldName\":\"FLOORS\",\"required\":false,\"fieldId\":615,\"fieldTypeId\":3}," +
                        "{\"required\":false,\"fieldName\":\"WORKOUT_SOURCE\",\"displayOrder\":6,\"fieldTypeId\":11,\"fieldTitle\":\"Source\",\"fieldId\":-1}," +
                        "{\"required\":false,\"fieldName\":\"DataSource\",\"displayOrder\":7,\"fieldTypeId\":5,\"fieldId\":-1}," +
                             "{\"required\":false,\"fieldName\":\"TextNoteItem\",\"displayOrder\":8,\"fieldTypeId\":10002,\"fieldId\":-1}" +

                        "]," +
                        "\"layoutHorizontal\": false" +
                        "}" +
                        "]," +
                        "\"formName\": \"Workout\"," +
                        "\"formTitle\": \"Workout\"," +
                        "\"formTypeName\":\"WORKOUT\"" +
                        "}");
                form = Form.buildForm(providerJson, category, formType, context);
                form.setReadingTypes(context);
                form.saveForm(context);
            }

        } catch (Exception e) {
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        // -1 means no meal form row has been inserted yet. The catch deletes a form only after a
        // real id has replaced it, so a failure before the first insert deletes nothing.
        long mealId = -1;
        try {
            //Setup Meal log form
            formType = FormType.getTypeById(FormType.MEAL_TYPE_ID, category, context);
            // The meal form is written row by row instead of from JSON. A missing MEAL_TYPE_ID
            // type ends the whole method here, which skips no other form only because this block
            // is last.
            if (formType == null) {
                return;
            }

            // If not already set up
            form = Form.findFormById(context, formType.getTypeId(), category, false);
            // An existing meal form that reports isCompleted ends the method, so repeated calls do
            // not rebuild it. The form row inserted below sets is_completed to 1.
            if (form != null && form.isCompleted())
                return;
            // Otherwise any earlier stored copy, found by type id, type name and category, is
            // deleted first. This keeps a copy left by an interrupted run from sitting next to the
            // new one.
            LocalDatabase.deleteForm(Form.findFormStorageId(context, formType.getTypeId(), formType.getName(), category));
            // The keys in these ContentValues must match the columns behind
            // LocalDatabase.getFormUri(). Here parent_id is -1, while the food item row further
            // down uses the meal's id as its parent_id.
            ContentValues values = new ContentValues();
            // The title comes from a string resource, so it follows the device language at setup
            // time, while name is always the fixed "MEAL".
            values.put("title", context.getResources().getString(R.string.meal_form_name));
            values.put("name", "MEAL");
            values.put("category", category.getId());
            values.put("type_id", formType.getTypeId());
            values.put("data_source", formType.getDataSourceId());
            values.put("active", 1);
            values.put("parent_id", -1);
            values.put("is_completed", 1);
            // insert returns the Uri of the new row, and its last path segment is parsed as the
            // meal id. If that segment is "57", mealId becomes 57 and each field below is posted
            // to the form Uri with "57/field" appended. A null Uri throws here and reaches the
            // catch while mealId is still -1.
            String formId = context.getContentResolver().insert(LocalDatabase.getFormUri(), values).getLastPathSegment();
            mealId = Long.parseLong(formId);
            Log.v("TourActivity", "Meal form Id : " + mealId);

            // Every field reuses one ContentValues after clear(), so no column from the previous
            // row carries into the next. The date field gets reading_type_id -1 and max
            // Integer.MAX_VALUE, which is 2147483647.
            values.clear();
            values.put("form_id", mealId);
            values.put("reading_type_id", -1);
            values.put("field_type", FieldType.DATE_TIME.name());
            values.put("label", "dateTime");
            values.put("hint", "dateTime");
            values.put("is_required", 1);
            values.put("display_order", 1);
            values.put("max", Integer.MAX_VALUE);
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("form_id", mealId);
            // MealType is a required drop-down bound to the MEAL_TYPE reading type. If that
            // reading type lookup returns null, getId throws and the catch removes the partly
            // built meal form.
            values.put("reading_type_id", ReadingType.getReadingTypeByName(context, "MEAL_TYPE").getId());
            values.put("field_type", FieldType.DROP_DOWN.name());
            values.put("label", "Meal");
            values.put("title", "MealType");
            values.put("display_order", 2);
            values.put("is_required", 1);
            // The drop-down's own row id is needed before its options can point at it. The field
            // is therefore inserted first and its id is parsed from the returned Uri, in the same
            // way as the form id.
            String mealTypeFieldId = context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values).getLastPathSegment();
            long mealTypeId = Long.parseLong(mealTypeFieldId);
            values.clear();
            // Four options follow in insertion order: breakfast, lunch, snacks and dinner. Each
            // stores the localized string as both label and value, so the saved values depend on
            // the device language when setup ran.
            values.put("field_id", mealTypeId);
            values.put("label", context.getString(R.string.lbl_breakfast));
            values.put("value", context.getString(R.string.lbl_breakfast));
            // Options go to a separate table through getOptionUri and refer back to their field
            // only through field_id, not through the form Uri path.
            context.getContentResolver().insert(LocalDatabase.getOptionUri(), values);

            values.clear();
            values.put("field_id", mealTypeId);
            values.put("label", context.getString(R.string.lbl_lunch));
            values.put("value", context.getString(R.string.lbl_lunch));
            context.getContentResolver().insert(LocalDatabase.getOptionUri(), values);

            values.clear();
            values.put("field_id", mealTypeId);
            values.put("label", context.getString(R.string.lbl_snacks));
            values.put("value", context.getString(R.string.lbl_snacks));
            context.getContentResolver().insert(LocalDatabase.getOptionUri(), values);

            values.clear();
            values.put("field_id", mealTypeId);
            values.put("label", context.getString(R.string.lbl_dinner));
            values.put("value", context.getString(R.string.lbl_dinner));
            context.getContentResolver().insert(LocalDatabase.getOptionUri(), values);

            // First of eight hidden fields without ranges. Calories has display order 3 and the
            // calories unit, manualCalories has display order 4, and then come MEAL_DESC,
            // TextNoteItem, where, with_whom, reason and what_i_was_doing, which have no display
            // order or required flag.
            values.clear();
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            // The unit lookup has no null check here. When it returns null, getId throws and the
            // catch removes the partly built meal form.
            values.put("goal_unit", GoalUnit.getUnitByServerString(context, "calories").getId());
            values.put("label", "Calories");
            values.put("display_order", 3);
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("goal_unit", GoalUnit.getUnitByServerString(context, "calories").getId());
            values.put("label", "manualCalories");
            values.put("display_order", 4);
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("form_id", mealId);
            // MEAL_DESC is the only field in this hidden group bound to a reading type.
            values.put("reading_type_id", ReadingType.getReadingTypeByName(context, "MEAL_DESC").getId());
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("label", "MEAL_DESC");
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("label", "TextNoteItem");
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("label", "where");
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("label", "with_whom");
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("label", "reason");
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("label", "what_i_was_doing");
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            // Nutrient fields follow, each hidden with a range, a reading type and a unit: Sodium
            // 0 to 5000 mg, Carbs 10 to 500 gm, Cholesterol 0 to 500 mg/dl, Calories 100 to 5000,
            // Protein 10 to 200 gm, Sugar 0 to 1000 gm and Fiber 10 to 300 gm. The order of puts
            // inside ContentValues has no effect on the stored row.
            values.clear();
            values.put("label", "Sodium");
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("min", 0);
            values.put("max", 5000);
            values.put("reading_type_id", ReadingType.getReadingTypeByName(context, "SODIUM").getId());
            values.put("goal_unit", GoalUnit.getUnitByServerString(context, "mg").getId());
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("label", "Carbs");
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("min", 10);
            values.put("max", 500);
            values.put("goal_unit", GoalUnit.getUnitByServerString(context, "gm").getId());
            values.put("reading_type_id", ReadingType.getReadingTypeByName(context, "CARBS").getId());
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("label", "Cholesterol");
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("min", 0);
            values.put("max", 500);
            values.put("goal_unit", GoalUnit.getUnitByServerString(context, "mg/dl").getId());
            values.put("reading_type_id", ReadingType.getReadingTypeByName(context, "CHOLESTEROL").getId());
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            // This second field labelled Calories differs from the earlier one by its CALCONSUMED
            // reading type and its 100 to 5000 range, so the meal form holds two fields with the
            // same label.
            values.clear();
            values.put("label", "Calories");
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("min", 100);
            values.put("max", 5000);
            values.put("reading_type_id", ReadingType.getReadingTypeByName(context, "CALCONSUMED").getId());
            // Only this unit lookup is null-checked. When "calories" is not found, the field is
            // stored without goal_unit instead of failing.
            if (GoalUnit.getUnitByServerString(context, "calories") != null)
                values.put("goal_unit", GoalUnit.getUnitByServerString(context, "calories").getId());
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("label", "Protein");
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("min", 10);
            values.put("max", 200);
            values.put("reading_type_id", ReadingType.getReadingTypeByName(context, "PROTEIN").getId());
            values.put("goal_unit", GoalUnit.getUnitByServerString(context, "gm").getId());
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("label", "Sugar");
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("min", 0);
            values.put("max", 1000);
            values.put("reading_type_id", ReadingType.getReadingTypeByName(context, "SUGAR").getId());
            values.put("goal_unit", GoalUnit.getUnitByServerString(context, "gm").getId());
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            values.clear();
            values.put("label", "Fiber");
            values.put("form_id", mealId);
            values.put("field_type", FieldType.HIDDEN.name());
            values.put("min", 10);
            values.put("max", 300);
            values.put("reading_type_id", ReadingType.getReadingTypeByName(context, "FIBER").getId());
            values.put("goal_unit", GoalUnit.getUnitByServerString(context, "gm").getId());
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", mealId)), values);

            // Category changes to CHILD_FORM for the food item subform. It is the last use of
            // category in the method, so it affects no other form.
            category = FormCategory.getCategoryFromName("CHILD_FORM");
            values.clear();
            values.put("title", "Food Item");
            values.put("type_id", FormType.FOOD_ITEM);
            values.put("name", "FOOD_ITEM");
            values.put("category", category.getId());
            // parent_id ties the food item form to the meal row just inserted. Unlike the meal
            // row, this row sets no data_source, active or is_completed column.
            values.put("parent_id", mealId);
            String foodItemFormId = context.getContentResolver().insert(LocalDatabase.getFormUri(), values).getLastPathSegment();
            // Same id extraction as for the meal form: the last path segment of the returned Uri,
            // parsed as a long.
            long foodItemId = Long.parseLong(foodItemFormId);
            values.clear();
            values.put("form_id", foodItemId);
            values.put("reading_type_id", -1);
            values.put("field_type", FieldType.DATE_TIME.name());
            values.put("label", "dateTime");
            // The food item's only field is a required date and time with the hint "Date/Time". It
            // is posted under the food item's own id, not the meal's.
            values.put("hint", "Date/Time");
            values.put("is_required", 1);
            context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/field", foodItemId)), values);

        } catch (Exception e) {
            // Any failure in the meal steps, such as a null lookup, a null Uri or a number parse
            // error, arrives here after whatever rows were already written.
            LogManager.getLogManager(context).log(LogType.ERROR, e);
            // A partly written meal form is removed so the next call rebuilds it.
            if (mealId != -1)
                LocalDatabase.deleteForm(mealId);
        }
    }

    @Override
    protected void onStop() {
        // Ends the analytics session opened in onStart, before super.onStop and in the same order
        // used there.
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @Override
    public void onNotifyChange(String taskTag, Object... params) {
        // The superclass handler always runs first, even for messages that are then ignored
        // because the activity is not running.
        super.onNotifyChange(taskTag, params);

        // When isRunning() reports false, none of the cases run, so a message arriving at that
        // moment is dropped, not queued.
        if (!isRunning())
            return;

        // A switch on a String compares with equals, so a null taskTag throws NullPointerException
        // here.
        switch (taskTag) {

            case EXECUTE_LOGIN:
                // THREAD_POOL_EXECUTOR lets the login run alongside other AsyncTasks instead of
                // waiting in the default serial queue. The task is kept in mLoginTask so onResume
                // can tell whether it is still in flight.
                mLoginTask = new LoginTask(this, (Boolean) params[0]);
                mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) params[1], (String) params[2]);
                break;

            case "LoginTask":
                // A "LoginTask" message carries success in params[0], unboxed here from Boolean,
                // and an error message in params[1] that may be null or empty.
                boolean success = (boolean) params[0];
                String errorMsg = (String) params[1];

                // The scan keeps the last LoginFragment found in the fragment list. getFragments()
                // may return null, which the surrounding check handles.
                mLoginFragment = null;
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getFragments() != null) {
                    for (Fragment f : fm.getFragments()) {
                        if (f instanceof LoginFragment) {
                            mLoginFragment = (LoginFragment) f;
                        }
                    }
                }

                if (success) {
                    // Started on every successful login, whichever branch follows. The (String[])
                    // cast passes null as the whole varargs array, not as an array holding one
                    // null element.
                    new LoginSubTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
                    // A profile status of 2 opens RegistrationActivity at page 2 with FROM_TOUR
                    // true and FULL_PROFILE false, then finishes this activity.
                    if (Profile.fromPreferences(this).getStatus() == 2 && success) {
                        Intent intent = new Intent(this, RegistrationActivity.class);
                        intent.putExtra("page", 2);
                        intent.putExtra("FROM_TOUR", true);
                        intent.putExtra("FULL_PROFILE", false);
                        startActivity(intent);
                        finish();
                    } else {
                        Profile profile = Profile.fromPreferences(this);
                        // Account type 2 is refused: a toast is shown, the stored auth_token is
                        // set to the empty string, and the login button is reset. The session
                        // checks in onCreate and onResume require a non-empty token, so the user
                        // stays on this screen afterwards.
                        if (profile.getAccountType() == 2) {
                            Toast.makeText(this, R.string.err_access_denied, Toast.LENGTH_LONG).show();
                            AppPrefs.getInstance(this).set("auth_token", "");
                            mLoginFragment.resetLoginBtn();
                        } else {
                            // For every other account, the user name is recorded as analytics
                            // custom dimension 1. The user then goes home with the same CLEAR_TOP
                            // and finish used by the stored-session path.
                            EasyTracker.getInstance(this).set(Fields.customDimension(1),
                                    Profile.fromPreferences(this).getUserName());
                            Intent i = new Intent(this, HomeActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    }
                } else {
                    // A non-empty error message is shown in an alert and the token is cleared. A
                    // null or empty message only resets the button and leaves auth_token as it
                    // was.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        ApplicationData.showAlert(this, errorMsg);
                        mLoginFragment.resetLoginBtn();
                        AppPrefs.getInstance(this).set("auth_token", "");
                    } else {
                        mLoginFragment.resetLoginBtn();
                    }
                }

                break;

            // params[0] is an image path. An empty or null path is logged as an error, and the
            // return leaves onNotifyChange entirely, which here has the same effect as the break.
            case "FetchImage": {
                if (params != null && params.length > 0) {
                    String imgPath = (String) params[0];
                    if (imgPath == null || imgPath.isEmpty()) {
                        LogManager.getLogManager(this).log(LogType.ERROR, "ERROR DOWNLOADING ORG IMAGE");
                        return;
                    }
                    // Only paths containing ImageUtils.getOrgImgPath() are recorded, and the text
                    // after the last "/" is stored under key_org_logo. For a path ending in
                    // "/org/logo.png" the saved value is "logo.png". Any other path is ignored
                    // without logging.
                    if (imgPath.contains(ImageUtils.getOrgImgPath())) {
                        String[] tokens = imgPath.split("/");
                        String imgName = tokens[tokens.length - 1];
                        AppPrefs.getInstance(this).set("key_org_logo", imgName);
                    }
                }
            }
            break;
        }
    }
}
