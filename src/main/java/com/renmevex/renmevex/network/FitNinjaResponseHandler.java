/*
 * Turns HTTP replies from the app's server into local state. Each handleX method passes a
 * BaseHttpResponse through the inherited handleResponse and then reads the resulting JSONObject
 * into profiles, preferences, forms, trackers, journal entries or plain return values. Error codes
 * land in the static sErrorCode through onError; codes 14 and 17 trigger an auto-login, and when
 * it succeeds sRetry is raised, so many handlers replay the last request with retryPost and
 * recurse on the new reply. handleGetAllMaster caches the master JSON in a file that
 * parseMastersJSON and setUserProgramData later read back to rebuild form, tracker, reading-type
 * and unit caches, using the active and expired program sets that handleLogin stores. Journal logs
 * flow from handleGetJournal through parseLogArray into parseDetails, which sends each log to one
 * per-type parser and then queues its media for download.
 */
package com.renmevex.renmevex.network;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import com.google.ical.values.RRule;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.profile.ProfileFragment;
import com.renmevex.renmevex.server.download.DownloadFormListTask;
import com.renmevex.renmevex.server.fooditem.search.NutritionDetailTask;
import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.util.DownloadImageTask;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AssetDownloadIntentService;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.HabitsService;
import com.renmevex.renmevex.vibrentservice.IconDownloadIntentService;
import com.renmevex.renmevex.vibrentservice.JournalService;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.TrackerService;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Badge;
import com.renmevex.renmevex.vibrentservice.entitiy.DecisionMessage;
import com.renmevex.renmevex.vibrentservice.entitiy.ExerciseType;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.LogModes;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Status;
import com.renmevex.renmevex.vibrentservice.entitiy.StoredHashMap;
import com.renmevex.renmevex.vibrentservice.entitiy.Target;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.meds.MedicationInfo;
import com.renmevex.renmevex.vibrentservice.meds.MedicationType;
import com.renmevex.renmevex.vibrentservice.profile.ContactInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.profile.providerprofile.ServiceOffers;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTO;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import com.renmevex.renmevex.vibrentservice.util.InputTypeId;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles responses from the Fit Ninja server.
 */
public class FitNinjaResponseHandler extends BaseResponseHandler {
    /**
     * Log tag for the handler's own Log calls; several methods log under the literal "Response" or
     * "TAG" instead, so filtering on this tag alone misses those lines.
     */
    private static final String TAG = "Response";

    private List<String> listForm = new ArrayList<>();
    private static FitNinjaResponseHandler sInstance;

    /**
     * Private so that instances come only from getInstance, which binds each one to a context
     * before use.
     */
    private FitNinjaResponseHandler() {
    }

    /**
     * Builds a new handler on every call and binds it to ctx, so each caller owns its own mContext
     * while sErrorCode stays static and is shared by every instance. Several paths cast mContext
     * to Activity or SuperActionBarActivity (the profile picture and update alert in handleLogin,
     * provider images, timeout notices), so callers that reach those paths must pass an activity.
     */
    public static FitNinjaResponseHandler getInstance(Context ctx) {
        FitNinjaResponseHandler instance = new FitNinjaResponseHandler();
        instance.mContext = ctx;
        return instance;
    }

    @Override
    protected void onError(int errorCode, String errorMessage) {
        // The code stays in the shared sErrorCode after this returns; the delete, upload and
        // update handlers later compare it with 0 to decide success, and authCheck reads it too.
        Log.e(TAG, String.format("!!!!! Server error code %d: !!!!!\n\t %s", errorCode, errorMessage));
        sErrorCode = errorCode;
        // Only codes 14 and 17 start an automatic re-login; any other code is recorded and logged,
        // with no retry and no notice to the user.
        if (sErrorCode == 14 || sErrorCode == 17) {
            try {
                AuthService service = AuthService.getInstance(ApplicationData.getAppContext());
                // autoLogin runs synchronously on the calling thread, and handleAutoLogin parses
                // its reply, storing the fresh auth and app tokens and refreshing the organisation
                // logo before the result is checked.
                BaseHttpResponse autoLoginResponce = service.autoLogin(mContext);
                boolean auto = handleAutoLogin(autoLoginResponce);
                // After a successful re-login HomeActivity.resetCMSString is called and sRetry is
                // raised; the handler that triggered this error sees the flag and replays its
                // request through retryPost, recursing on the new reply.
                if (auto) {
                    LogManager.getLogManager(mContext).log(LogType.ACTIVITY,"AUTO LOGIN REQUEST, FitninjaResponceHandler, onError");
                    HomeActivity.resetCMSString();
                    sRetry = true;
                } else {
                    // When re-login fails, a session-timeout notice is queued on the foreground
                    // activity unless that activity is the tour screen; with no foreground
                    // activity nothing is shown and only the error code remains recorded.
                    if ((SuperActionBarActivity.getForegroundActivity() != null) &&
                            !(SuperActionBarActivity.getForegroundActivity() instanceof TourActivity )) {
                        SuperActionBarActivity.getForegroundActivity().queueNotification("BASE_LOGOUT_ERROR",
                                mContext.getString(R.string.renmevex_session_timeout));
                        LogManager.getLogManager(mContext).log(LogType.ACTIVITY,"LOGOUT DUE TO TIME OUT, FitninjaResponceHandler, onError");
                    }
                }
            } catch (Exception exp) {
                // Any exception from the login attempt or the notice is logged and swallowed, so
                // onError never throws back into the response handling that called it.
                LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
            }
        }
    }

    /**
     * Override of the base hook for a successful body; it parses nothing, so all reading of fields
     * happens in the handleX methods from the object handleResponse returns.
     */
    @Override
    protected void onSuccess(JSONObject result) throws JSONException {
        // the body may hold session tokens and personal data, so only its arrival is logged
        Log.d(TAG, "Server response received");
    }

    /**
     * Parses the user ID from a registration response.
     *
     * @return true if the user ID was saved
     */
    public boolean handleRegistration(BaseHttpResponse baseRsp) {
        try {
            // A null result means no usable body was parsed; false is returned and the stored
            // profile is left untouched.
            JSONObject jsonResponse = handleResponse(baseRsp);
            if (jsonResponse == null)
                return false;

            // getString throws when userId is absent, which lands in the catch below and yields
            // false, so a reply without an id never changes the profile.
            String userId = jsonResponse.getString("userId");
            //set profile of user and save preference
            Profile user = Profile.fromPreferences(mContext);
            // The stored profile is loaded, changed and written back, so every other saved profile
            // field keeps its value; only the user id changes.
            user.setUserId( userId );
            user.saveChanges(mContext);
            return true;
        } catch (JSONException e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR,e);
        }
        return false;
    }

    /**
     * Parses login credentials from a login response.
     *
     * @return true if logged in successfully
     */
    public boolean handleLogin(BaseHttpResponse baseRsp) {
        try {

            JSONObject jsonResponse = handleResponse(baseRsp);
            // If handleResponse led to a successful auto-login, the request is replayed and the
            // replayed reply is parsed instead of this one; when the replay itself throws, the
            // error is logged and the original reply is parsed below.
            if (sRetry) {
                try {
                    AuthService service = AuthService.getInstance(ApplicationData.getAppContext());
                    BaseHttpResponse response = service.retryPost();
                    return handleLogin(response);
                } catch (Exception e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                }
            }
            // A body without userAccountDetails counts as a failed login; nothing is stored and no
            // tokens change.
            if (jsonResponse == null || jsonResponse.optJSONObject("userAccountDetails") == null)
                return false;

            JSONObject accountDetails = jsonResponse.getJSONObject("userAccountDetails");

            // optString returns an empty string, never null, for a missing key, so an absent logo
            // URL takes the delete branch and clears the stored logo.
            String mOrgLogoPath = accountDetails.optString("orgLogoUrl");
            if (mOrgLogoPath != null && !mOrgLogoPath.isEmpty()) {
                updateOrgLogo(mOrgLogoPath);
            } else {
                deleteOrgImage(mOrgLogoPath);
            }
            // Save data to user profile
            Profile mUser = Profile.fromPreferences(ApplicationData.getAppContext());
            mUser.setUserId( accountDetails.optString("userId") );
            mUser.setFirstName(accountDetails.optString("firstName"));
            mUser.setLastName(accountDetails.optString("lastName"));
            String strProfileImgPath = accountDetails.optString("profileImgUrl");
            mUser.setImgPath(strProfileImgPath);
            // The profile picture is fetched only for a non-blank URL and runs on the AsyncTask
            // thread pool, so login returns before the download ends; mContext must be a
            // SuperActionBarActivity on this path for the cast to succeed.
            if (strProfileImgPath != null && !strProfileImgPath.trim().isEmpty()) {
                new DownloadImageTask(((SuperActionBarActivity) mContext), strProfileImgPath,
                        Profile.getProfilePicPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        null);
            }
            mUser.setThumbnailUrl(accountDetails.optString("profileThumbImgUrl"));
            // getInt throws when status is absent, which ends the login through the JSONException
            // catch and returns false, even though some profile fields above were already set on
            // the in-memory object.
            mUser.setStatus(accountDetails.getInt("status"));
	        JSONObject roleObject = accountDetails.getJSONObject("rolePermissionMap");
            // The account type is the first key of rolePermissionMap read as an integer; with
            // {"3": [...]} it becomes 3. The key must be numeric, and the map must have a key for
            // next() to return one.
            mUser.setAccountType(Integer.parseInt(String.valueOf(roleObject.keys().next())));
            mUser.saveChanges(mContext);

            JSONArray patientProgramsDetails = accountDetails.optJSONArray("patientProgramsDetails");

            mUser.saveChanges(ApplicationData.getAppContext());
            // Both tokens are stored for later requests; optString stores an empty string when a
            // token is missing from the reply.
            AppPrefs.getInstance(ApplicationData.getAppContext()).set("auth_token",
                    accountDetails.optString("authToken"));
            AppPrefs.getInstance(ApplicationData.getAppContext()).set("app_token",
                    accountDetails.optString("appToken"));
            String mastervalue = accountDetails.optString("appVersion");



            // Program sets are rebuilt only when the array is present; an absent array keeps the
            // active and expired sets and the code-to-name map from the previous login.
            if (patientProgramsDetails != null) {
                // Clearing first makes this login's list the whole truth: a program dropped by the
                // server is removed from the active set rather than left behind.
                AppPrefs.getInstance(ApplicationData.getAppContext()).clearActivePrograms();
                AppPrefs.getInstance(mContext).clearHashMap("programCode_To_ProgramName");
                HashMap<String, String> programCode_To_ProgramNameMap = new HashMap<String, String>();
                // set once any program has providers
                boolean isProviderExist = false;
                Set<String> programToSendEvent = new HashSet<String>();
                for (int count = 0; count < patientProgramsDetails.length(); count++) {
                    JSONObject patientProgramObject = patientProgramsDetails.getJSONObject(count);
                    JSONArray proIds = patientProgramObject.optJSONArray("providerIds");
                    // isProviderExist is never reset inside the loop, so once any program has
                    // providerIds it stays true for every program after it.
                    if ( proIds != null && proIds.length() > 0 ) {
                        isProviderExist = true;
                    }
                    int programStatus = patientProgramObject.optInt("subscriptionStatus");
                    // subscriptionStatus 1 files the program as active and records its
                    // code-to-name entry; any other value, including a missing key (optInt gives
                    // 0), files it as expired, with no name recorded.
                    if (programStatus == 1) {
                        AppPrefs.getInstance(ApplicationData.getAppContext()).addActiveProgram( patientProgramObject.getString("programCode"));
                        programCode_To_ProgramNameMap.put(patientProgramObject.getString("programCode"),patientProgramObject.getString("programName"));
                    } else {
                        AppPrefs.getInstance(ApplicationData.getAppContext()).addExpiredProgram(patientProgramObject.getString("programCode"));
                    }
                    // collect programs that have not sent events
	                boolean isSendEvent = patientProgramObject.optBoolean("isSendEvent",false);
	                if (!isSendEvent) {
		                programToSendEvent.add( patientProgramObject.getString("programCode"));
	                }

                    // The selected-providers flag is raised at most once, for the first active
                    // program at or after the point where any provider was seen. Example: program
                    // A expired with providers, then program B active with none, still raises it
                    // while handling B.
                    if (!ProviderDTOList.getInstance().hasSelectedProviders() && isProviderExist && programStatus == 1) {
                        ProviderDTOList.getInstance().setSelectedProviders(true);
                    }
                }
                // The send-event set and the code-to-name map are written after the loop, so both
                // reflect only this login's programs.
                AppPrefs.getInstance(mContext).set( "renmevex_program_send_event", programToSendEvent );
                AppPrefs.getInstance(mContext).setHashMap(programCode_To_ProgramNameMap, "programCode_To_ProgramName");
            }
            String strVersion = AppPrefs.getInstance(ApplicationData.getAppContext()).getString("fit_master_version");

            // A different master version clears the stored version and flags new master data; a
            // match rewrites the same value and clears the flag. Example: appVersion "7" against
            // stored "6" sets fit_master_version to "" and availability true, and setMasterVersion
            // restores it only after a successful master parse.
            if (!mastervalue.equals(strVersion)) {
                AppPrefs.getInstance(ApplicationData.getAppContext()).set("fit_master_version", "");
                ApplicationData.setNewMasterAvailability(true);
            } else {
                AppPrefs.getInstance(ApplicationData.getAppContext()).set("fit_master_version", mastervalue);
                ApplicationData.setNewMasterAvailability(false);
            }
	        // show an app update alert if the server asks for one

            final JSONObject appUpdateDTO = accountDetails.optJSONObject("appUpdateDTO");
            // The update block runs only when the server sends appUpdateDTO; missing flags default
            // to false through optBoolean and show nothing.
            if( appUpdateDTO != null ) {
	            final String appDownLoadUrl = appUpdateDTO.optString( "appUrl" );
	            final boolean currentUpdated = appUpdateDTO.optBoolean( "currentUpdated" );
                final boolean forceUpdate = appUpdateDTO.optBoolean( "forceUpdate" );
	            final String message = appUpdateDTO.optString( "description" );
	            // Either flag shows an alert on the UI thread and makes login return false;
	            // forceUpdate wins when both are set and passes true as the last argument,
	            // currentUpdated alone passes false. mContext must be an Activity for
	            // runOnUiThread.
	            if( forceUpdate || currentUpdated ) {
		            Activity act = (Activity) mContext;
		            act.runOnUiThread( new Runnable() {
			            @Override
			            public void run() {
				            if (forceUpdate) {
					            //Show Dialog with Mandatory Positive Button
					            ApplicationData.showForceUpdateAlert( mContext.getResources().getString( R.string.notification_title ), message, appDownLoadUrl, true );
				            } else if(currentUpdated) {
					            //Show Dialog
					            ApplicationData.showForceUpdateAlert( mContext.getResources().getString( R.string.notification_title ), message, appDownLoadUrl, false );
				            }
			            }
		            } );
		            return false;
	            }
            }
            // Reached only when no update alert was shown; all profile, token and program data
            // above has already been saved.
            return true;
        } catch (JSONException e) {
	        LogManager.getLogManager( mContext ).log( LogType.ERROR, e );
        }
        return false;
    }

    /**
     * Reads the auto-login reply itself instead of going through handleResponse. status starts
     * true and is cleared only for a null response or error code 100; a 200 reply stores the new
     * tokens and logo, and the client is returned to the pool only on the non-200 path.
     */
    public boolean handleAutoLogin(BaseHttpResponse baseResponse) {
        boolean status = true;
        try {
            if (baseResponse == null ) {
                status = false;
            } else {

                //OK
                HttpResponse httpResponse = baseResponse.response;
                StatusLine statusLine = httpResponse.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    // Only bodies with a positive declared length are read; getContentLength gives
                    // -1 for an unknown length, and that reply is passed over with status still
                    // true.
                    if (httpResponse.getEntity().getContentLength() > 0) {
                        {
                            HttpEntity mEntity = httpResponse.getEntity();
                            char[] myCharArray = readContent(mEntity);
                            // the body holds session tokens, so only its arrival is logged
                            Log.d(TAG, "Auto login response received");

                            JSONTokener tok = new JSONTokener(String.copyValueOf(myCharArray));
                            try {
				                JSONObject rsp;
				                rsp = ((JSONObject) tok.nextValue());
                                // consumeContent releases the entity's stream once the body has
                                // been copied into the char array, so the connection can be
                                // reused.
                                mEntity.consumeContent();
                                if (rsp != null) {
                                    JSONObject jsonUserAccountDetails = null;
                                    // getJSONObject throws when userAccountDetails is missing; the
                                    // inner catch logs it and the method still returns true
                                    // without new tokens.
                                    jsonUserAccountDetails = rsp.getJSONObject("userAccountDetails");
                                    if (jsonUserAccountDetails != null) {
                                        AppPrefs.getInstance(mContext).set("auth_token", jsonUserAccountDetails.optString("authToken"));
                                        AppPrefs.getInstance(ApplicationData.getAppContext()).set("app_token", jsonUserAccountDetails.optString("appToken"));
                                        String mOrgLogoPath = jsonUserAccountDetails.optString("orgLogoUrl");
                                        if (mOrgLogoPath != null && !mOrgLogoPath.isEmpty()) {
                                            updateOrgLogo(mOrgLogoPath);
                                        } else {
                                            deleteOrgImage(mOrgLogoPath);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
	                            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                            }
                        }
                    }
                } else {
                    // Non-200 replies are read only for their errCode; without a body the status
                    // code and reason phrase are logged instead.
                    if (httpResponse.getEntity().getContentLength() > 0) {
                        HttpEntity mEntity = httpResponse.getEntity();
                        char[] myCharArray = readContent(mEntity);
                        String strResult = String.copyValueOf(myCharArray);
                        Log.d(TAG, "Full response:\n"+strResult);

                        JSONTokener tok = new JSONTokener(String.copyValueOf(myCharArray));
                        try {
	                        JSONObject rsp;
                            rsp = ((JSONObject) tok.nextValue());
                            // the stored password was rejected; clear it
			                if(rsp.optInt("errCode") == 100){
                                // The stored password is blanked so the next auto-login does not
                                // resend it, and false is returned at once, skipping the pool
                                // removal below.
                                AppPrefs.getInstance(mContext).set("password", "");
                                mEntity.consumeContent();
                                return false;
			                } else{
                            Log.e(TAG, "Error logging in: "+rsp.getString("errDesc"));

                            mEntity.consumeContent();
			                }
                        } catch (JSONException e) {
	                        LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                        }
                    } else Log.e(TAG, String.format("Server error code %d: %s", statusLine.getStatusCode(), statusLine.getReasonPhrase()));
                    // Removing the client from the pool on every non-200 reply except code 100
                    // keeps a failed connection from being handed out again.
                    BaseService.removeFromConnPool(baseResponse.getClient());
                }
            }
        } catch (Exception e) {
	        e.printStackTrace();
        }
        return status;
    }

    /**
     * Handles a logout response.
     */
    public void handleLogout(BaseHttpResponse baseRsp) {
        // The body is discarded; the call is made only so the base handler processes the reply,
        // including any error it reports.
        handleResponse(baseRsp);
    }

	public JSONObject handleAddWholeMeal(BaseHttpResponse baseRsp) {
		JSONObject succInfo = null;
        try {
			succInfo = handleResponse(baseRsp);

			// Error 14 is reported to the caller as a new object {"ErrorCode": 14} instead of the
			// body, so the caller can tell an expired session from a saved meal.
			if (sErrorCode == 14) {
				JSONObject errorInfo = new JSONObject();
				errorInfo.put("ErrorCode", sErrorCode);
				return errorInfo;
			}
            if (succInfo != null) {
				// The mealId under mealInfo.successInfo is only logged; the whole body is
				// returned. When either nested object is missing the exception is logged and
				// succInfo, already set to the body, is still returned.
				JSONObject mealInfo = succInfo.getJSONObject("mealInfo");
				JSONObject foodInfo = mealInfo.getJSONObject("successInfo");
				String mealId = foodInfo.optString("mealId");
                Log.e("Response", "Server ID :" + mealId);
                return succInfo;
            }
        } catch (JSONException e) {
	        LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
		return succInfo;
    }

	/**
	 * Thin pass-through: the caller gets handleResponse's object unchanged, which may be null, and
	 * does its own parsing.
	 */
	public JSONObject handleAddMessage(BaseHttpResponse baseResponse){
		return handleResponse(baseResponse);
	}

	public JSONObject handleAddMedia(BaseHttpResponse baseResponse) {
		return handleResponse(baseResponse);
    }

	public JSONObject handleNutritionDetails(BaseHttpResponse baseRsp) {

		JSONObject jsonResponse = handleResponse(baseRsp);

			return jsonResponse;
    }

	/**
	 * Copies each nutrient's nutrientValue string into the FoodItem as a double. Each nutrient
	 * sits in its own try, so one missing or unparsable nutrient does not stop the rest; a null
	 * response leaves the item untouched.
	 */
	public void parseNutrientDetails(FoodItem item, JSONObject nutrientDetailsResponse)
	{
		JSONObject nutritionDetailsResponse = nutrientDetailsResponse;

			if (nutrientDetailsResponse != null) {
				// if "nutrientDetails" is missing, the remaining lookups use the given object
				try {
					nutritionDetailsResponse = nutrientDetailsResponse.getJSONObject("nutrientDetails");
					JSONObject fat = nutritionDetailsResponse.getJSONObject("totalFat");
					item.setFat(Double.parseDouble(fat.optString("nutrientValue")));
				} catch (JSONException e) {
					Log.w(TAG, "Fats are not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject sodium = nutritionDetailsResponse.getJSONObject("sodium");
					// A missing nutrient object throws JSONException and a missing or non-numeric
					// nutrientValue makes parseDouble throw; either way only sodium is skipped and
					// the error is logged.
					item.setSodium(Double.parseDouble(sodium.optString("nutrientValue")));
				} catch (Exception e) {
					Log.w(TAG, "sodium is not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject protein = nutritionDetailsResponse.getJSONObject("protein");
					item.setProtein(Double.parseDouble(protein.optString("nutrientValue")));
				} catch (Exception e) {
					Log.w(TAG, "protein is not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject sugar = nutritionDetailsResponse.getJSONObject("suarsTotal");
					item.setSugar(Double.parseDouble(sugar.optString("nutrientValue")));
				} catch (Exception e) {
					Log.w(TAG, "sugar is not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject fibre = nutritionDetailsResponse.getJSONObject("fiberTotalDietary");
					// Fibre alone checks for an empty value first, so an empty nutrientValue
					// leaves fibre unset without logging an error.
					if(!fibre.optString("nutrientValue").isEmpty()) {
						item.setFibre(Double.parseDouble(fibre.optString("nutrientValue")));
					}
				} catch (Exception e) {
					Log.w(TAG, "fibre is not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject cholesterol = nutritionDetailsResponse.getJSONObject("cholesterol");
					item.setCholesterol(Double.parseDouble(cholesterol.optString("nutrientValue")));
				} catch (Exception e) {
					Log.w(TAG, "cholesterol is not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject carbs = nutritionDetailsResponse.getJSONObject("carbohydrate");
					item.setCarbs( Double.parseDouble(carbs.optString("nutrientValue")) );
				} catch (Exception e) {
					// Carbs failures are only warned about in the device log, not sent to
					// LogManager like the other nutrients.
					Log.w(TAG, "carbs is not present");
				}
			}
	}

	public JSONObject handleSearchFood(BaseHttpResponse baseRsp) {
        JSONObject foodJson = null;
        try {
            JSONObject rsp = handleResponse(baseRsp);

                if (rsp != null) {
                    // Returns searchResult, or null when the body is null; a body without
                    // searchResult logs the error and also returns null. metaData is parsed only
                    // for the log line.
                    foodJson = rsp.getJSONObject("searchResult");
                    int dataCount = Integer.parseInt(foodJson.optString("metaData"));
                    Log.i("Response", "Meta Data: " + dataCount);
                }
        } catch (JSONException e) {
	        LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return foodJson;
    }

	/**
	 * Restaurant list, category and menu replies are all returned as parsed, possibly null, with
	 * no further reading here.
	 */
	public JSONObject handleGetRestaurantList
			(BaseHttpResponse baseRsp) {

		return handleResponse(baseRsp);
    }

	public JSONObject handleRestaurantCategory
			(BaseHttpResponse baseRsp) {

		return handleResponse(baseRsp);
    }

	public JSONObject handleRestaurantMenu
			(BaseHttpResponse baseRsp) {
		return handleResponse(baseRsp);
    }

	public JSONObject handleFooditemDetail(BaseHttpResponse baseResponse) {
		JSONObject jsonResponse = handleResponse(baseResponse);

		return jsonResponse;
    }

	public JSONObject handleMesageInfo(BaseHttpResponse baseRsp) {

		JSONObject jsonResponse = handleResponse(baseRsp);

		return jsonResponse;
    }

	public JSONObject handleGetIconDetails(BaseHttpResponse baseResponse) {
		JSONObject jsonResponse = handleResponse(baseResponse);

		if( jsonResponse != null ) {
			// The pending icon list is cleared only when a body arrived, so a null reply keeps
			// earlier queued icons, which are still downloaded by the check below.
			IconDownloadIntentService.getInstance().clearIconDownloadList();
			JSONArray jsonArray = jsonResponse.optJSONArray("iconDetails");
			if (jsonArray != null) {
				for (int index = 0; index < jsonArray.length(); ++index) {
					JSONObject iconObj = jsonArray.optJSONObject(index);
					if (iconObj == null) continue;
					String iconUrl = iconObj.optString("url");
					String clientType = iconObj.optString("clientType");
					String iconDataSource = iconObj.optString("iconDataSource");
					long dataSourceId = iconObj.optLong("dataSourceId");
					// Only entries whose clientType is exactly "ANDROID" are queued; the
					// comparison is case-sensitive.
					if (clientType.equals("ANDROID")) {
						IconDownloadIntentService.getInstance().addIconInfo(iconUrl, dataSourceId, iconDataSource);
					}
				}
			}
		}

		// The download starts only when something is queued, whether from this reply or left over
		// from earlier.
		if (IconDownloadIntentService.getInstance().getIconDownloadCount() > 0) {
			IconDownloadIntentService.getInstance().downloadIcons();
		}

		return jsonResponse;
    }

	/*
	Reads the notification array from the response body.
	*/
	public JSONArray handleNotifications( BaseHttpResponse baseRsp ) throws JSONException {
		JSONArray jsonResult = null;
		// A timeout with an activity context queues a server-error notice and returns null; a
		// timeout with any other context falls through to the response branch.
		if( baseRsp.getServerTimeout() && (mContext instanceof SuperActionBarActivity) ) {
			((SuperActionBarActivity) mContext).queueNotification("BASE_RESPONSE_ERROR",
                    mContext.getString(R.string.renmevex_err_server));
		} else if ( baseRsp.response != null ) {
			HttpResponse httpResponse = baseRsp.response;
			httpResponse.getStatusLine();
			try {
				String line;
				StringBuilder builder = new StringBuilder();
				InputStream inputStream = httpResponse.getEntity().getContent();
				// The body is read line by line as UTF-8 and parsed as a top-level JSON array; an
				// object body or any read error throws, is logged, and the method returns null.
				BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, "UTF-8" ) );
				while ( ( line = reader.readLine() ) != null ) {
					builder.append( line ).append( "\n" );
				}
				JSONTokener tok = new JSONTokener( builder.toString() );
				jsonResult = new JSONArray(tok);
				// The client goes back out of the pool only after a successful parse; on failure
				// it stays.
				BaseService.removeFromConnPool( baseRsp.getClient() );
			} catch ( Exception e ) {
				LogManager.getLogManager(mContext).log(LogType.ERROR, e);
			}
		}
		return jsonResult;
	}

	public int handleHabitUpload(BaseHttpResponse baseRsp) {
		try {
			JSONObject jsonData = handleResponse(baseRsp);
			// A replayed request is handled recursively and its result returned in place of this
			// reply's.
			if (sRetry) {
				AuthService service = AuthService.getInstance(ApplicationData.getAppContext());
				BaseHttpResponse response = service.retryPost();
				return handleHabitUpload(response);
			}
			// readingId is returned as an int; an empty or missing id gives -1, and a null body or
			// a non-numeric id throws inside the try and also gives -1.
			String habitId = jsonData.optString("readingId");
			if (!habitId.equals("")) {
				return Integer.parseInt(habitId);
			}
		} catch (Exception e) {
	        LogManager.getLogManager(mContext).log(LogType.ERROR, e);
		}
		return -1;
	}

	/**
	 * Returns [unread, total]. Top-level counts are read first, then every nested object value
	 * overrides both, so the last nested object in key order wins and one lacking the keys resets
	 * them to 0. Example: {"unreadCount":1,"a":{"unreadCount":4,"totalCount":9}} gives [4, 9].
	 */
	public Integer[] handleMessageUnreadCount(BaseHttpResponse baseRsp) {

		JSONObject messageInfo = handleResponse(baseRsp);
		Integer[] unreadCountArray = new Integer[2];
		int thisUnreadCount = 0;
		int totalCount = 0;
		if(messageInfo != null) {
			thisUnreadCount = messageInfo.optInt("unreadCount", 0);
			totalCount = messageInfo.optInt("totalCount", 0);
			Iterator role_keysItr = messageInfo.keys();
			while (role_keysItr != null && role_keysItr.hasNext()) {
				String role_key = (role_keysItr.next().toString());
				JSONObject value = messageInfo.optJSONObject(role_key);
				if ( value != null ) {
					thisUnreadCount = value.optInt("unreadCount", 0);
					totalCount = value.optInt("totalCount", 0);
				}
			}
		}


		unreadCountArray[0] = thisUnreadCount;
		unreadCountArray[1] = totalCount;
		return unreadCountArray;
	}



    public Integer[] handleUnreadSystemBadgeCount(BaseHttpResponse httpResp) {
        int unreadMessageCount = 0;
        int unreadNotificationCount = 0;
        int totalUnreadSystemBadgeCount = 0;

        // Index 0 holds unread messages, 1 unread notifications and 2 the server's own total; each
        // stays 0 when absent, when the body is null, or when parsing fails.
        Integer[] msgCountArray = new Integer[3];
        try {

            JSONObject obj = handleResponse(httpResp);
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                httpResp = AuthService.retryPost();

                // The replayed request's array replaces this one entirely; its counts are not
                // added to anything here.
                msgCountArray = handleUnreadSystemBadgeCount(httpResp);
                return msgCountArray;
            }

            if (null != obj) {
                unreadMessageCount = obj.optInt("unreadMessageCount", 0);
                unreadNotificationCount = obj.optInt("unreadNotificationCount", 0);
                totalUnreadSystemBadgeCount = obj.optInt("totalUnreadSystemBadgeCount", 0);
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        msgCountArray[0] = unreadMessageCount;
        msgCountArray[1] = unreadNotificationCount;
        msgCountArray[2] = totalUnreadSystemBadgeCount;

        return msgCountArray;
    }

    public DecisionMessage handleNextAction(BaseHttpResponse httpResp) {
        DecisionMessage message = null;

        try {
            JSONObject obj = handleResponse(httpResp);
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                httpResp = AuthService.retryPost();

                message = handleNextAction(httpResp);
            } else if (null != obj) {
                String targetUrl = obj.optString("targetURL");
                int programId = obj.optInt("programId");
                int nextElementId = obj.optInt("nextElementId");
                int protocolId = obj.optInt("protocolId");
                int userProtocolStatusId = obj.optInt("userProtocolStatusId");
                // Missing ints default to 0 through optInt, so a body without protocolId still
                // yields a message with id 0; null is returned only for a null body or an
                // exception.
                message = new DecisionMessage(protocolId, userProtocolStatusId, nextElementId, targetUrl);
                message.setProgramId(programId);
            }
        } catch (Exception e) {
            Log.e("Response", "Error occured", e);
        }

        return message;
    }

    /**
     * Returns the parsed body, or the replayed body when a retry is flagged; null when neither
     * parses or an exception is logged.
     */
    public JSONObject handlecheckProgramCodeOrOrgName(BaseHttpResponse httpResp) {
        JSONObject obj = null;
        try {
            obj = handleResponse(httpResp);
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                httpResp = AuthService.retryPost();
                obj = handlecheckProgramCodeOrOrgName(httpResp);
            } else if (null == obj) {
                obj = null;
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return obj;
    }

    public boolean handleGetAllMaster(BaseHttpResponse httpResp) {
        boolean success = false;
        try {
            JSONObject obj = handleResponse(httpResp);
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                httpResp = AuthService.retryPost();
                success = handleGetAllMaster(httpResp);
            } else if (null != obj) {
                try {
                    // The master JSON is cached as readingsMaster.txt in default storage,
                    // replacing any old copy; parseMastersJSON and setUserProgramData read this
                    // file later through getMasterFileData.
                    File path = new File(ImageUtils.getDefaultStorage());
                    path.mkdirs();
                    File readingsMaster = new File(ImageUtils.getDefaultStorage(), "readingsMaster.txt");
                    if (readingsMaster.exists()) {
                        readingsMaster.delete();
                    }
                    readingsMaster.createNewFile();

                    FileOutputStream fOut = new FileOutputStream(readingsMaster);
                    // getBytes uses the platform default charset, the same one the
                    // InputStreamReader in getMasterFileData uses to read the file back.
                    fOut.write(obj.toString().getBytes());

                    fOut.close();
                    readingsMaster.setReadable(true, false);
                } catch (IOException e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                }

                success = true;
            }
        } catch (Exception exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        return success;
    }

    /**
     * Rebuilds every master cache from the saved file. It clears the form cache, stored hash maps,
     * tracker types, goal units and the program and tracker form maps, then recreates log-entry
     * forms, custom forms, tracker reading types, tracker categories, goal units and reading maps.
     * A non-empty tempProgramCode counts as one more active program. Returns false only when the
     * file is missing or empty.
     */
    public boolean parseMastersJSON(final String tempProgramCode) {
        String jsonText = null;
        JSONObject obj = null;

        try {
            jsonText = getMasterFileData();
            // The early exit comes before any clearing, so a missing master file leaves every
            // existing cache intact.
            if (jsonText == null || jsonText.isEmpty()) {
                return false;
            }
            // From here on, a failure partway leaves the caches partly rebuilt; later errors are
            // logged and the method still returns true.
            LocalDatabase.clearFormCache();
            LocalDatabase.clearStoredHashMap();
            LocalDatabase.clearTrackerType();
            LocalDatabase.clearGoalUnit();

            LocalDatabase.clearProgramFormMap();
            LocalDatabase.clearTrackerFormMap();

            obj = new JSONObject(jsonText);
            List<Form> formList = new ArrayList<Form>();

            JSONObject appMasterVersionMap = obj.optJSONObject("appMasterVersionMap");
            Set<String> activePrograms = new HashSet<String>();
            // The stored set is copied into a new set, so adding tempProgramCode below does not
            // change the set held by AppPrefs.
            Set<String> storedPrograms = AppPrefs.getInstance(mContext).getStringSet("active_programs");

            if (null != activePrograms && storedPrograms != null) {
                activePrograms.addAll(storedPrograms);
            }
            Set<String> expiredPrograms = AppPrefs.getInstance(mContext).getStringSet("expired_programs");

            if (tempProgramCode != null && tempProgramCode.length() > 0) {
                if (activePrograms == null) {
                    activePrograms = new HashSet<String>();
                }
                activePrograms.add(tempProgramCode);
            }
            // create all forms

            if (activePrograms != null && activePrograms.size() > 0) {
                JSONObject categoryTypeMap = obj.getJSONObject("categoryTypeMap");
                createCategoryTypeMap(categoryTypeMap);
                Set<String> activeLogTypes = getActiveLogTypeNames(obj, activePrograms);
                Set<String> inActiveLogTypes = getInActiveLogTypeNames(obj, activeLogTypes, expiredPrograms);
                // Native reading types are set up before the server's readingType entries are
                // added to them.
                ReadingType.initNativeReadingTypes(mContext);

                if (obj.optJSONObject("exerciseTypeMap") != null) {
                    JSONObject exerciseTypeMaps = obj.getJSONObject("exerciseTypeMap");
                    createExerciseTypeMap(exerciseTypeMaps);
                }

                JSONObject readingType = obj.getJSONObject("readingType");

                Iterator<String> keys = readingType.keys();
                // The transaction batches the reading-type inserts; the matching endTransaction
                // follows the loop.
                StoredHashMap.beginTransaction();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = readingType.getString(key);
                    // Keys are numeric reading-type ids and values their names; a non-numeric key
                    // throws and sends the rest of the rebuild to the catch at the end.
                    ReadingType.addReadingType(mContext, value, Integer.parseInt(key));
                }
                StoredHashMap.endTransaction();

                // SLEEP and WORKOUT go into the inactive set when no active program uses them, so
                // their forms are still built, marked inactive.
                if (activeLogTypes != null && !activeLogTypes.contains("SLEEP")) {
                    if (inActiveLogTypes != null && !inActiveLogTypes.contains("SLEEP")) {
                        inActiveLogTypes.add("SLEEP");
                    }
                }
                if (activeLogTypes != null && !activeLogTypes.contains("WORKOUT")) {
                    if (inActiveLogTypes != null && !inActiveLogTypes.contains("WORKOUT")) {
                        inActiveLogTypes.add("WORKOUT");
                    }
                }
                if (activeLogTypes != null && activeLogTypes.size() > 0) {
                    // Active forms are appended first, then inactive ones, into the same list that
                    // is saved in one call after the custom forms are added.
                    createPartialForms(obj, activeLogTypes, formList, true);
                }
                if (inActiveLogTypes != null && inActiveLogTypes.size() > 0) {
                    createPartialForms(obj, inActiveLogTypes, formList, false);
                }
            }

            // true makes parseCustomFormsData build new stub forms for every custom form of an
            // active or expired program.
            parseCustomFormsData(obj, formList, true);
            Form.saveFormList(mContext, formList);
            // This transaction stays open through the tracker and unit writes and is closed in the
            // second try below, so it is ended even when parsing throws.
            StoredHashMap.beginTransaction();
            // Inserting TrackerReadingTypes to cache
            JSONObject TrackerReadingType = obj.getJSONObject("trackerReadingTypeMap");
            if (null != TrackerReadingType) {
                setTrackerReadingTypes(TrackerReadingType);
            }

            if (activePrograms != null && activePrograms.size() > 0) {
                parseActiveTrackerCategories(obj, activePrograms);
            }
            setMapForTrackerId2TrackerReadings(obj);
            saveAllGoalUnits(obj);

            createAllReadingMaps(obj);

            // Storing the master version here clears the new-master flag that handleLogin raised
            // when the versions differed.
            if (appMasterVersionMap != null) {
                setMasterVersion(appMasterVersionMap);
            }

        } catch (Exception exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        try {
            StoredHashMap.endTransaction();
            // Default forms are set up after the transaction closes, so they see the rebuilt
            // caches.
            TourActivity.setupDefaultForms(mContext);
        } catch (Exception exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        // A collection hint after the large JSON tree and strings are dropped.
        System.gc();
        return true;
    }

    /**
     * Reads the cached master file into one string, or null when the file is absent or reading
     * fails; lines are joined without their breaks, which JSON parsing tolerates.
     */
    private String getMasterFileData() {
        String jsonText = null;
        try {
            File readingsMaster = new File(ImageUtils.getDefaultStorage(), "readingsMaster.txt");
            if (!readingsMaster.exists()) {
                return null;
            }
            FileInputStream inputStream = new FileInputStream(readingsMaster);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                jsonText = stringBuilder.toString();
            }
        } catch (java.io.IOException exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        return jsonText;
    }

    /**
     * For each active program, collects the log-type names in programCodeLogTypeMap and maps the
     * first categoryTypeMap id with that name to the program. Example: program P with ["BP"] and
     * categoryTypeMap {"12":"BP"} saves form 12 for P and returns {"BP"}. A JSON error ends the
     * scan and returns what was gathered.
     */
    private Set<String> getActiveLogTypeNames(final JSONObject obj, final Set<String> activePrograms) {
        Set<String> activeLogTypes = new HashSet<String>();
        try {
            JSONObject programCodeLogTypeMap = obj.getJSONObject("programCodeLogTypeMap");
            JSONObject categoryTypeMap = obj.getJSONObject("categoryTypeMap");
            createCategoryTypeMap(categoryTypeMap);
            if (activePrograms != null && activePrograms.size() > 0) {
                Iterator keys = null;
                String categoryKey = null;
                String categoryValue = null;
                Iterator iter = activePrograms.iterator();
                while (iter.hasNext()) {
                    String programName = iter.next().toString();

                    JSONArray logType = programCodeLogTypeMap.optJSONArray(programName);
                    if (null != logType) {
                        for (int i = 0; i < logType.length(); i++) {
                            keys = categoryTypeMap.keys();
                            while (keys.hasNext()) {
                                categoryKey = keys.next().toString();
                                categoryValue = categoryTypeMap.getString(categoryKey);
                                if (categoryValue.equals(logType.get(i)) == true) {
                                    try {
                                        long formId = Long.parseLong(categoryKey);
                                        Form.saveFormToProgramMap(mContext, formId, programName);
                                    } catch (Exception exp) {
                                        LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                                        continue;
                                    }
                                    break;
                                }
                            }
                            activeLogTypes.add(logType.get(i).toString());
                        }
                    }
                }
            }
        } catch (JSONException exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        return activeLogTypes;
    }

    /**
     * Returns log types of expired programs that no active program uses. With a null or empty
     * expired set it returns an empty set without touching providers; otherwise expired-program
     * providers are deleted first.
     */
    private Set<String> getInActiveLogTypeNames(final JSONObject obj, final Set<String> activeLogTypes,
                                                final Set<String> expiredPrograms) {
        Set<String> inActiveLogTypes = new HashSet<String>();
        if (expiredPrograms != null && expiredPrograms.size() > 0) {
            try {
                Form.deleteExpiredProgramProviders(mContext);
                JSONObject programCodeLogTypeMap = obj.getJSONObject("programCodeLogTypeMap");

                Iterator iter = expiredPrograms.iterator();
                while (iter.hasNext()) {
                    String programName = iter.next().toString();
                    JSONArray logType = programCodeLogTypeMap.optJSONArray(programName);
                    if (null != logType) {
                        for (int i = 0; i < logType.length(); i++) {
                            String type = logType.get(i).toString();
                            // A type is added only after confirming it is not active, so a null
                            // active set adds nothing.
                            if (activeLogTypes != null && activeLogTypes.contains(type) == false) {
                                inActiveLogTypes.add(logType.get(i).toString());
                            }
                        }
                    }
                }
            } catch (Exception exp) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
            }
        }
        return inActiveLogTypes;
    }

    /**
     * Walks every categoryTypeMap entry once. It records the ids of CUSTOM_FORM, CDSS and SURVEY
     * in FormType's static fields, and for entries matching a requested log type (ignoring case)
     * builds a log-entry form carrying the given active flag, with one decimal field per reading
     * type, a dateTime field and exercise sections.
     */
    private void createPartialForms(final JSONObject obj, final Set<String> logTypes, final List<Form> formList, boolean active) {
        try {
            FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");

            JSONObject categoryTypeMap = obj.getJSONObject("categoryTypeMap");
            createCategoryTypeMap(categoryTypeMap);
            JSONObject categoryIdDataSourceMap = obj.getJSONObject("categoryIdDataSourceMap");
            JSONObject categoryTypeIdDisplayNameMap = obj.optJSONObject("categoryTypeIdDisplayNameMap");
            JSONObject categoryReadingTypeMap = obj.getJSONObject("categoryReadingTypeMap");

            Iterator<String> keys = categoryTypeMap.keys();
            String keyStr = null;
            String valueStr = null;
            while (keys.hasNext()) {
                keyStr = keys.next();
                valueStr = categoryTypeMap.getString(keyStr);
                Field field = null;
                int dataSourceId = categoryIdDataSourceMap.optInt(keyStr);
                // These ids are stored whatever log types were requested; a non-numeric key leaves
                // the previous static value in place.
                if (valueStr.compareToIgnoreCase("CUSTOM_FORM") == 0) {
                    try {
                        FormType.CUSTOM_FORM_ID = Integer.parseInt(keyStr);
                    } catch (Exception exp) {

                    }
                } else if (valueStr.compareToIgnoreCase("CDSS") == 0) {
                    try {
                        FormType.CDSS_FORM_ID = Integer.parseInt(keyStr);
                    } catch (Exception exp) {

                    }
                } else if (valueStr.compareToIgnoreCase("SURVEY") == 0) {
                    try {
                        FormType.SURVEY_FORM_ID = Integer.parseInt(keyStr);
                    } catch (Exception exp) {

                    }
                }

                if (logTypes != null && logTypes.size() > 0) {
                    Iterator iter = logTypes.iterator();
                    String logType = null;
                    while (iter.hasNext()) {
                        logType = iter.next().toString();
                        // MESSAGES matches any requested log type but produces no form, because of
                        // the check below; it only ends the inner loop.
                        if (valueStr.compareToIgnoreCase("MESSAGES") == 0 ||
                                valueStr.compareToIgnoreCase(logType) == 0) {
                            if (valueStr.compareToIgnoreCase("MESSAGES") != 0) {
                                Long logTypeId = Long.parseLong(keyStr);
                                // Non-native types get a full field set; native types get a bare
                                // form carrying only their type and category.
                                if (!FormType.isNativeForm(logTypeId)) {
                                    FormType type = new FormType(Long.parseLong(keyStr), valueStr, dataSourceId, active);
                                    Form form = new Form(type, category);
                                    form.setCompleted(false);
                                    JSONArray categoryReadingTypeArray = categoryReadingTypeMap.optJSONArray(keyStr);
                                    String readingTypeName = null;

                                    if (categoryReadingTypeArray != null) {
                                        for (int i = 0; i < categoryReadingTypeArray.length(); i++) {
                                            ReadingType fieldReadingType = ReadingType.getReadingTypeById(mContext, (Integer) categoryReadingTypeArray.get(i));
                                            if (fieldReadingType != null) {
                                                readingTypeName = fieldReadingType.getLabel();
                                                if (readingTypeName != null) {
                                                    // Each reading type becomes a decimal field keyed
                                                    // and labelled by that reading type's label; ids
                                                    // unknown locally, or with no label, add nothing.
                                                    field = new Field(true, readingTypeName, FieldType.DECIMAL);
                                                    field.setReadingType(fieldReadingType);
                                                    form.addField(readingTypeName, field, true);
                                                }
                                            }
                                        }
                                    }

                                    if (null != categoryTypeIdDisplayNameMap) {
                                        String formTitle = categoryTypeIdDisplayNameMap.get(keyStr).toString();
                                        if (formTitle != null) {
                                            form.setTitle(formTitle);
                                        }
                                    }
                                    // Forms whose data source is CUSTOM are built but not added to
                                    // formList; custom forms are produced by parseCustomFormsData
                                    // instead.
                                    if (FormType.DataSource.CUSTOM.getId() != dataSourceId) {
                                        field = new Field(true, "dateTime", FieldType.DATE_TIME);
                                        form.addField("dateTime", field, true);

                                        createPartialExerciseForm(obj, form);
                                        formList.add(form);
                                    }
                                } else {
                                    FormType type = new FormType(logTypeId, valueStr, dataSourceId, active);
                                    Form form = new Form(type, category);
                                    formList.add(form);
                                }
                            }
                            // The first matching log type ends the inner loop, so each category
                            // entry yields at most one form.
                            break;
                        }
                    }

                }
            }
        } catch (JSONException exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
    }

    /****************************************************
     * Builds the custom forms of active and expired programs and maps the
     * forms of active programs to their program.
     ***************************************************/
    private void parseCustomFormsData(final JSONObject obj, final List<Form> formList, boolean createPartialForms) {
        try {
            FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
            Set<String> activePrograms = AppPrefs.getInstance(mContext).getStringSet("active_programs");
            Set<String> expiredPrograms = AppPrefs.getInstance(mContext).getStringSet("expired_programs");

            JSONObject programCodeFormsIdsMap = obj.getJSONObject("programCodeFormsIdsMap");
            JSONObject formFormTypeMap = obj.getJSONObject("formFormTypeMap");
            JSONObject formIdFormTitleMap = obj.optJSONObject("formIdFormTitleMap");
            JSONObject formIdFormNameMap = obj.optJSONObject("formIdFormNameMap");
            Iterator programCodeFormsIdsMapIterator = programCodeFormsIdsMap.keys();
            String programCode = null;
            String programName = null;
            while (programCodeFormsIdsMapIterator.hasNext()) {
                programCode = programCodeFormsIdsMapIterator.next().toString();
                programName = programCode;

                JSONArray formIdArray = programCodeFormsIdsMap.optJSONArray(programCode);
                boolean active = true;
                // Active wins when a program is in both sets; a program in neither set is skipped
                // entirely.
                if (activePrograms != null && activePrograms.contains(programCode)) {
                    active = true;
                } else if (expiredPrograms == null || expiredPrograms.contains(programCode) == false) {
                    continue;
                } else {
                    active = false;
                }
                for (int i = 0; i < formIdArray.length(); i++) {
                    long formId = formIdArray.optLong(i, -1);
                    // Only form ids whose formFormTypeMap entry is 1 are taken; missing ids (-1)
                    // and other values are skipped.
                    int categoryId = formFormTypeMap.optInt(((Long) formId).toString(), -1);
                    if (formId == -1 || categoryId != 1)
                        continue;
                    // With createPartialForms true a fresh stub form is built from the name and
                    // title maps. With false only forms of expired programs are looked up by name
                    // and re-typed inactive; forms of active programs are not re-added to the
                    // list.
                    if (createPartialForms) {
                        String formName = formIdFormNameMap.optString(String.valueOf(formId));
                        String formTitle = formIdFormTitleMap != null ? formIdFormTitleMap.optString(String.valueOf(formId)) : null;
                        FormType type = new FormType(FormType.CUSTOM_FORM_ID, "CUSTOM_FORM", FormType.DataSource.CUSTOM.getId(), active);
                        Form form = new Form(type, category);
                        form.setName(formName);
                        form.setFormId(formId);
                        form.setCompleted(false);
                        Field field = new Field(true, "dateTime", FieldType.DATE_TIME);
                        form.addField("dateTime", field, true);
                        if (null != formIdFormTitleMap) {
                            if (formTitle != null) {
                                form.setTitle(formTitle);
                            }
                        }
                        formList.add(form);
                    } else {
                        if (active == false) {
                            String name = formIdFormNameMap.optString(String.valueOf(formId));
                            Form f = Form.findFormByName(mContext, name, category, false);
                            FormType type = new FormType(FormType.CUSTOM_FORM_ID, "CUSTOM_FORM", FormType.DataSource.CUSTOM.getId(), active);
                            if (null != f) {
                                f.setType(type);
                                formList.add(f);
                            }
                        }
                    }
                    // Active programs' custom forms are mapped to the program in both modes, so
                    // the program-form map is complete either way.
                    if (active) {
                        Form.saveFormToProgramMap(mContext, formId, programName);
                    }
                }
            }
        } catch (JSONException exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
    }


    /**
     * Registers each id-to-name entry of trackerReadingTypeMap; a JSON error stops at that entry
     * but keeps those already added.
     */
    private void setTrackerReadingTypes(JSONObject TrackerReadingType) {
        if (null != TrackerReadingType) {
            try {
                Iterator<String> trackerKeys = TrackerReadingType.keys();
                while (trackerKeys.hasNext()) {
                    String trackerKey = trackerKeys.next();
                    String trackerValue = TrackerReadingType.getString(trackerKey);
                    ReadingType.addTrackerReadingType(mContext, trackerValue, Integer.parseInt(trackerKey));
                }
            } catch (JSONException exp) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
            }

        }
    }



    /**
     * Each of the four optional maps is loaded only when present as an object; an absent map is
     * skipped without error, and a present one is passed whole to its builder.
     */
    private void createAllReadingMaps(JSONObject response) {
        try {
            if (response.optJSONObject("trackerReadingTypeReadingTypeMap") != null) {
                JSONObject trackerReadingType2ReadingTypeMap = response.getJSONObject("trackerReadingTypeReadingTypeMap");
                createTrackerReadingTypeReadingTypeMap(trackerReadingType2ReadingTypeMap);
            }
            if (response.optJSONObject("trackerReadingTypeFieldMap") != null) {
                JSONObject trackerReading2FieldTypeMap = response.getJSONObject("trackerReadingTypeFieldMap");
                createTrackerReadingType2CustomTypeMap(trackerReading2FieldTypeMap);
            }
            if (response.optJSONObject("exerciseTypeTrackerReadingTypeMap") != null) {
                JSONObject exerType2TrackerReadingType = response.getJSONObject("exerciseTypeTrackerReadingTypeMap");
                createExerciseType2TrackerReadingTypeMap(exerType2TrackerReadingType);
            }
            if (response.optJSONObject("exerciseTypeLogTypeMap") != null) {
                JSONObject exerType2LogType2 = response.getJSONObject("exerciseTypeLogTypeMap");
                createExerciseType2LogTypeMap(exerType2LogType2);
            }
        } catch (JSONException e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
    }

    private void saveAllGoalUnits(JSONObject response) {
        try {
            JSONObject goalUnitMaster = response.getJSONObject("unitMaster");
            JSONObject goalUnitType = response.getJSONObject("unitUnitSystemMap");
            JSONObject goalUnitConversion = response.getJSONObject("unitConversionMap");
            Iterator<String> goalUnitIterator = goalUnitMaster.keys();
            while (goalUnitIterator.hasNext()) {
                String keyStr = goalUnitIterator.next();
                String valueStr = goalUnitMaster.getString(keyStr);
                String convFormula = goalUnitConversion.optString(keyStr);
                // A unitUnitSystemMap value of 1 marks a metric unit; anything else, including a
                // missing key, is treated as imperial.
                boolean isMetric = goalUnitType.optInt(keyStr, 0) == 1 ? true : false;


                GoalUnit.addGoalUnit(mContext,Integer.parseInt(keyStr),valueStr,isMetric,convFormula);

            }
            // Four units are ensured after the server list, with fixed ids 40000 to 40003, each
            // only when no unit with that server string exists already.
            if(GoalUnit.getUnitByServerString(mContext,"calories")==null) {
                GoalUnit.addGoalUnit(mContext, 40000, "calories", true, null);
            }
            if(GoalUnit.getUnitByServerString(mContext,"gm")==null) {
                GoalUnit.addGoalUnit(mContext, 40001, "gm", true, null);
            }
            if(GoalUnit.getUnitByServerString(mContext,"mg")==null) {
                GoalUnit.addGoalUnit(mContext, 40002, "mg", true, null);
            }
            if(GoalUnit.getUnitByServerString(mContext,"mg/dL")==null) {
                GoalUnit.addGoalUnit(mContext, 40003, "mg/dL", true, null);
            }

        } catch (JSONException e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
    }

    private void setMapForTrackerId2TrackerReadings(JSONObject response) {
        try {
            JSONObject trackerReadingTypeMap = response.getJSONObject("trackerReadingTypeMap");
            trackerReadingTypeMap.keys();
            JSONObject trackerType2ReadingsMap = response.getJSONObject("trackerTypeTrackerReadingTypeMap");
            if (trackerType2ReadingsMap != null) {
                Iterator<String> trackerKeysIterator = trackerType2ReadingsMap.keys();
                while (trackerKeysIterator.hasNext()) {
                    String keyStr = trackerKeysIterator.next();
                    JSONArray valueStr = trackerType2ReadingsMap.getJSONArray(keyStr);
                    ArrayList<Integer> readingList = new ArrayList<Integer>();
                    for (int i = 0; i < valueStr.length(); i++) {
                        // Each value array becomes a list of int reading ids for that tracker
                        // type; {"5":[101,102]} maps tracker type 5 to [101, 102].
                        readingList.add(Integer.parseInt(valueStr.get(i).toString()));
                    }
                    TrackerManager.getInstance(mContext).addMapForTrackerId2TrackerReadings(Integer.parseInt(keyStr), readingList);
                }
            }

        } catch (JSONException e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
    }

    private void setMasterVersion(JSONObject appMasterVersionMap) {
        try {
            // optString never returns null, so the version is always stored, as an empty string
            // when absent, and the new-master flag is cleared.
            String masterVersion = appMasterVersionMap.optString("appVersion");
            if (masterVersion != null) {
                AppPrefs.getInstance(ApplicationData.getAppContext()).set("fit_master_version", masterVersion);
                ApplicationData.setNewMasterAvailability(false);
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
    }

    /**
     * For each active program, registers every tracker type listed in programPossibleTrackerMap
     * with its category, badge logic, start-of-time flag, data source and display name. All nine
     * master maps must be present, or getJSONObject throws before anything is written.
     */
    private void parseActiveTrackerCategories(JSONObject response, Set<String> activePrograms) {
        try {
            Iterator programIterator = activePrograms.iterator();
            JSONObject programPossibleTrackerMap = response.getJSONObject("programPossibleTrackerMap");
            JSONObject trackerCategory = response.getJSONObject("trackerCategoryMap");
            JSONObject trackerType = response.getJSONObject("trackerTypeMap");
            JSONObject badgeCalcLogicMap = response.getJSONObject("trackerTypeBadgeCalcLogicMap");
            JSONObject trackerTypeStartOfTimeMap = response.getJSONObject("trackerTypeStartOfTimeMap");
            JSONObject trackerType2TrackerCategoryMap = response.getJSONObject("trackerTypeTrackerCategoryMap");
            JSONObject trackerType2TrackerReadingTypeMap = response.getJSONObject("trackerTypeTrackerReadingTypeMap");
            JSONObject trackerReadingType2DataSourceMap = response.getJSONObject("trackerReadingTypeDataSourceMap");
            JSONObject trackerTypeDisplayNameMap = response.getJSONObject("trackerTypeDisplayNameMap");

            // Existing TrackerCategory entries are deleted once, before the loop, so categories
            // then accumulate across all active programs.
            LocalDatabase.deleteStoredHashMap("TrackerCategory");
            while (programIterator.hasNext()) {
                JSONArray possibleTrackerMap = programPossibleTrackerMap.optJSONArray(programIterator.next().toString());
                if (trackerTypeDisplayNameMap != null && possibleTrackerMap != null) {
                    for (int i = 0; i < possibleTrackerMap.length(); i++) {
                        String keyStr = possibleTrackerMap.optString(i);
                        String valueStr = trackerType.getString(keyStr);
                        Badge.BADGE_CALCULATION badgeCalculation = Badge.BADGE_CALCULATION.getBadgeLogicById(badgeCalcLogicMap.optInt(keyStr, -1));
                        boolean isStartOfTime;
                        // Only a start-of-time value of 2 sets isStartOfTime; a missing key gives
                        // -1 and false.
                        if (trackerTypeStartOfTimeMap.optInt(keyStr, -1) == 2) {
                            isStartOfTime = true;
                        } else {
                            isStartOfTime = false;
                        }

                        TrackerCategory category = TrackerCategory.getTrackerCategoryById(mContext, trackerType2TrackerCategoryMap.optInt(keyStr));

                        // A category not yet known is created from trackerCategoryMap and read
                        // back. For the one named "Meds AND Supplements" (ignoring case) the
                        // tracker type is added right away with the MEDICATION data source and
                        // display name "Medication Tracker".
                        if (category == null) {
                            int categoryId = trackerType2TrackerCategoryMap.optInt(keyStr);
                            TrackerCategory.addTrackerCategory(mContext, categoryId, trackerCategory.optString(String.valueOf(categoryId)));
                            category = TrackerCategory.getTrackerCategoryById(mContext, trackerType2TrackerCategoryMap.optInt(keyStr));
                            if(category.getName().compareToIgnoreCase("Meds AND Supplements")==0){
                                TrackerType.addTrackerType(mContext,Integer.parseInt(keyStr), valueStr, "Medication Tracker", FormType.DataSource.MEDICATION, badgeCalculation, isStartOfTime, category);
                            }
                        }

                        FormCategory.getCategoryFromName("TRACKER_FORM");
                        JSONArray trackerReadingTypeArray = trackerType2TrackerReadingTypeMap.optJSONArray(keyStr);
                        String displayName = trackerTypeDisplayNameMap.getString(valueStr);
                        if (trackerReadingTypeArray != null) {
                            // The data source comes from the tracker's first reading type; tracker
                            // types with no reading-type array are not added here.
                            int dataSourceId = trackerReadingType2DataSourceMap.optInt(String.valueOf(trackerReadingTypeArray.optInt(0)));
                            TrackerType.addTrackerType(mContext,Integer.parseInt(keyStr), valueStr, displayName, FormType.DataSource.getDataSourceById(dataSourceId), badgeCalculation, isStartOfTime, category);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
    }

    /**
     * Only for EXERCISE-source forms: each exercise type mapped to this form's log type adds a
     * section container and one NUMBER field per set. Example: maxSet 3 for "Squat" adds Squat,
     * Squat_1, Squat_2 and Squat_3. Each exercise is in its own try, so a bad entry is logged and
     * skipped.
     */
    private void createPartialExerciseForm(JSONObject response, Form form) throws JSONException {

        if (FormType.DataSource.EXERCISE.getId() == form.getType().getDataSourceId()) {
            JSONObject exerciseValueMap = response.optJSONObject("exerciseValueMap");
            JSONObject exerciseTypeLogTypeMap = response.optJSONObject("exerciseTypeLogTypeMap");
            JSONObject exerciseTypeMap = response.optJSONObject("exerciseTypeMap");
            Iterator exerciseTypeLogTypeIterator = exerciseTypeLogTypeMap.keys();
            while (exerciseTypeLogTypeIterator.hasNext()) {
                try {
                    String exerciseTypeKey = exerciseTypeLogTypeIterator.next().toString();
                    Long logTypeValue = exerciseTypeLogTypeMap.optLong(exerciseTypeKey);
                    if (form.getType().getTypeId() == logTypeValue.longValue()) {
                        String exerciseName = exerciseTypeMap.getString(exerciseTypeKey);
                        Field exerciseField = new Field(false, exerciseName, FieldType.SECTION_CONTAINER);
                        form.addField(exerciseName, exerciseField, false);
                        JSONObject exerciseSet = exerciseValueMap.optJSONObject(exerciseName);
                        if (exerciseSet != null) {
                            int maxSet = exerciseSet.getInt("maxSet");

                            for (int setIndex = 0; setIndex < maxSet; setIndex++) {
                                String setFieldName = exerciseName + "_" + (setIndex + 1);
                                Field setField = new Field(false, setFieldName, FieldType.NUMBER);
                                setField.setExerciseType(ExerciseType.getExerciseTypeById(mContext, Integer.parseInt(exerciseTypeKey)));
                                form.addField(setFieldName, setField, false);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                }
            }
        }
    }

    /**
     * Keys must be numeric ids; optInt gives 0 for a missing or non-numeric value, which is stored
     * as is.
     */
    private void createTrackerReadingType2CustomTypeMap(JSONObject map) {
        Iterator<String> trackerReadingTypeIterator = map.keys();
        while (trackerReadingTypeIterator.hasNext()) {
            String keyStr = trackerReadingTypeIterator.next();
            int valueStr = map.optInt(keyStr);
            TrackerManager.getInstance(mContext).addMapForTracker2CustomReading(Integer.parseInt(keyStr), valueStr);
        }
    }

    /**
     * Links each exercise type id to a tracker reading type id in TrackerManager, one entry per
     * key.
     */
    private void createExerciseType2TrackerReadingTypeMap(JSONObject map) {
        Iterator<String> exerciseTypeIterator = map.keys();
        while (exerciseTypeIterator.hasNext()) {
            String keyStr = exerciseTypeIterator.next();
            int valueStr = map.optInt(keyStr);
            TrackerManager.getInstance(mContext).addMapForExerciseType2TrackerReadingTypeMap(Integer.parseInt(keyStr), valueStr);
        }
    }

    /**
     * Links each exercise type id to its log type id; associateTrakerandLogTypes and
     * createTrackerForm read these links back.
     */
    private void createExerciseType2LogTypeMap(JSONObject map) {
        Iterator<String> exerciseTypeIterator = map.keys();
        while (exerciseTypeIterator.hasNext()) {
            String keyStr = exerciseTypeIterator.next();
            int valueStr = map.optInt(keyStr);
            TrackerManager.getInstance(mContext).addMapForExerciseType2LogTypeMap(Integer.parseInt(keyStr), valueStr);
        }
    }

    /**
     * Stores categoryTypeMap under the name "categoryTypeMap" in its own transaction;
     * parseLogArray later turns category type ids back into names through this stored map.
     */
    private void createCategoryTypeMap(JSONObject map) {
        Iterator<String> categoryTypeMap = map.keys();
        StoredHashMap.beginTransaction();
        while (categoryTypeMap.hasNext()) {
            String keyStr = categoryTypeMap.next();
            String valueStr = map.optString(keyStr);
            StoredHashMap.addHashMapEntry(mContext, "categoryTypeMap", keyStr, valueStr);
        }
        StoredHashMap.endTransaction();
    }

    /**
     * Feeds the exercise id-to-name map into TrackerManager; ids must be numeric or parseInt
     * throws.
     */
    private void createExerciseTypeMap(JSONObject map) {
        Iterator<String> exerciseTypeIterator = map.keys();
        while (exerciseTypeIterator.hasNext()) {
            String keyStr = exerciseTypeIterator.next();
            String valueStr = map.optString(keyStr);
            TrackerManager.getInstance(mContext).addMapForExerciseTypeMap(Integer.parseInt(keyStr), valueStr);
        }
    }

    private void createTrackerReadingTypeReadingTypeMap(JSONObject map) {
        Iterator<String> trackerReadingTypeIterator = map.keys();
        while (trackerReadingTypeIterator.hasNext()) {
            String keyStr = trackerReadingTypeIterator.next();
            int valueStr = map.optInt(keyStr);
            TrackerManager.getInstance(mContext).addMapForTracker2LogReading(Integer.parseInt(keyStr), valueStr);
        }
        // After the server pairs, eleven tracker-to-log reading links are added by name; CALORIES
        // is the one pair whose names differ, linking to CALCONSUMED. Each name must resolve, or
        // getId is called on null.
        TrackerManager.getInstance(mContext).addMapForTracker2LogReading(ReadingType.getTrackerReadingTypeByName(mContext, "MEAL_TYPE").getId(), ReadingType.getReadingTypeByName(mContext, "MEAL_TYPE").getId());
        TrackerManager.getInstance(mContext).addMapForTracker2LogReading(ReadingType.getTrackerReadingTypeByName(mContext, "MEDICATION").getId(), ReadingType.getReadingTypeByName(mContext, "MEDICATION").getId());
        TrackerManager.getInstance(mContext).addMapForTracker2LogReading(ReadingType.getTrackerReadingTypeByName(mContext, "CARBS").getId(), ReadingType.getReadingTypeByName(mContext, "CARBS").getId());
        TrackerManager.getInstance(mContext).addMapForTracker2LogReading(ReadingType.getTrackerReadingTypeByName(mContext, "PROTEIN").getId(), ReadingType.getReadingTypeByName(mContext, "PROTEIN").getId());
        TrackerManager.getInstance(mContext).addMapForTracker2LogReading(ReadingType.getTrackerReadingTypeByName(mContext, "SUGAR").getId(), ReadingType.getReadingTypeByName(mContext, "SUGAR").getId());
        TrackerManager.getInstance(mContext).addMapForTracker2LogReading(ReadingType.getTrackerReadingTypeByName(mContext, "CHOLESTEROL").getId(), ReadingType.getReadingTypeByName(mContext, "CHOLESTEROL").getId());
        TrackerManager.getInstance(mContext).addMapForTracker2LogReading(ReadingType.getTrackerReadingTypeByName(mContext, "CALORIES").getId(), ReadingType.getReadingTypeByName(mContext, "CALCONSUMED").getId());
        TrackerManager.getInstance(mContext).addMapForTracker2LogReading(ReadingType.getTrackerReadingTypeByName(mContext, "FOOD_ITEM_NAME").getId(), ReadingType.getReadingTypeByName(mContext, "FOOD_ITEM_NAME").getId());
        TrackerManager.getInstance(mContext).addMapForTracker2LogReading(ReadingType.getTrackerReadingTypeByName(mContext, "MEAL_DESC").getId(), ReadingType.getReadingTypeByName(mContext, "MEAL_DESC").getId());
        TrackerManager.getInstance(mContext).addMapForTracker2LogReading(ReadingType.getTrackerReadingTypeByName(mContext, "SODIUM").getId(), ReadingType.getReadingTypeByName(mContext, "SODIUM").getId());
        TrackerManager.getInstance(mContext).addMapForTracker2LogReading(ReadingType.getTrackerReadingTypeByName(mContext, "FIBER").getId(), ReadingType.getReadingTypeByName(mContext, "FIBER").getId());
    }

    /**
     * Lighter refresh than parseMastersJSON: uses the given master JSON or the cached file, marks
     * forms of log types used only by expired programs inactive, re-maps custom forms and rebuilds
     * tracker types for active programs. Returns false only when no master JSON is available.
     */
    public boolean setUserProgramData(JSONObject response) {
        try {
            if (response == null) {
                String responseText = getMasterFileData();
                if (responseText != null && (!responseText.isEmpty())) {
                    response = new JSONObject(responseText);
                }
                if (response == null) {
                    return false;
                }
            }
            // Only tracker types and the program-form map are cleared; forms, units and reading
            // maps from the last full parse stay.
            LocalDatabase.clearTrackerType();
            LocalDatabase.clearProgramFormMap();
            Form.deleteExpiredProgramProviders(mContext);

            List<Form> formList = new ArrayList<>();
            Set<String> activePrograms = AppPrefs.getInstance(mContext).getStringSet("active_programs");
            Set<String> expiredPrograms = AppPrefs.getInstance(mContext).getStringSet("expired_programs");
            FormCategory logEntryCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
            if (activePrograms != null && activePrograms.size() > 0) {
                JSONObject categoryTypeMap = response.getJSONObject("categoryTypeMap");
                createCategoryTypeMap(categoryTypeMap);
                // remove expired and dead Log Type forms
                Set<String> activeLogTypes = getActiveLogTypeNames(response, activePrograms);
                Set<String> logTypesToRemove = new HashSet<>();
                if (expiredPrograms != null && expiredPrograms.size() > 0) {
                    // get List of Expired Log Type Ids
                    logTypesToRemove = getInActiveLogTypeNames(response, activeLogTypes, expiredPrograms);
                    // For each log type to retire, the first categoryTypeMap key with that name is
                    // taken as a form id; an existing form is re-typed inactive and queued for
                    // saving. A key that fails to parse is logged and the search goes on.
                    for (String newLogType : logTypesToRemove) {
                        Iterator keyIterator = categoryTypeMap.keys();
                        while (keyIterator.hasNext()) {
                            String keyStr = keyIterator.next().toString();
                            String valueStr = categoryTypeMap.getString(keyStr);
                            if (valueStr.equals(newLogType)) {
                                try {
                                    long formId = Long.parseLong(keyStr);
                                    Form form = Form.findFormById(mContext, formId, logEntryCategory, false);
                                    FormType inActiveFormType = FormType.getTypeById(formId, logEntryCategory, mContext);
                                    if (form != null && inActiveFormType != null) {
                                        inActiveFormType.setActive(false);
                                        form.setType(inActiveFormType);
                                        formList.add(form);
                                    }
                                    break;
                                } catch (Exception e) {
                                   LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                                }
                            }
                        }
                    }
                }
            }

            try {
                // false makes parseCustomFormsData re-type custom forms of expired programs; the
                // list, including the retired log-type forms above, is saved in one call.
                parseCustomFormsData(response, formList, false);
                Form.saveFormList(mContext, formList);
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }

            // Tracker category writes are batched in their own transaction, opened and closed
            // around the call.
            StoredHashMap.beginTransaction();

            if (activePrograms != null && activePrograms.size() > 0) {
                parseActiveTrackerCategories(response, activePrograms);
            }
            StoredHashMap.endTransaction();
        } catch (JSONException e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return true;
    }

    public Form handleGetLogType(BaseHttpResponse httpResponse) {
        Form form = null;

        try {
            JSONObject response = handleResponse(httpResponse);
            // The retry check sits inside the null check, so a null body returns null without
            // replaying the request.
            if (response != null) {
                if (sRetry) {
                    AuthService.getInstance(ApplicationData.getAppContext());
                    form = handleGetLogType(AuthService.retryPost());
                } else {
                    form = getLogEntryForm(response);

                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return form;
    }

   
   /**
    * Builds and saves an exercise log-entry form from one category object: a dateTime field, one
    * section container per reading type followed by its set fields, then the non-TEXTNOTE meta
    * fields and the three optional media fields. Returns null when the log type is unknown
    * locally, when readingTypes is missing, or on any exception.
    */
   private Form createExerciseForms (JSONObject jsonObject){
		
		    Form form = null;
		
		   try {

			   form = new Form();
			   
			    int formId = jsonObject.optInt("logId");
				
				form.setTitle(jsonObject.optString("categoryDisplayName"));
				FormCategory formCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
				form.setCategory(formCategory);
				FormType formType = FormType.getTypeById(formId, formCategory, mContext);
				
				
				if (formType == null){
					return null;
				}
				form.setType(formType);		
				
				
				Field dateField = new Field(true, "dateTime", FieldType.DATE_TIME);
				form.addField(dateField.getLabel(), dateField, true);
				
				
				JSONArray readingTypeArray = jsonObject.optJSONArray("readingTypes");
				
				if (readingTypeArray == null ){
					return null;
				}
 
				HashMap<Integer, Field> fieldList = new HashMap<Integer, Field>();
				List<Integer> displayList = new ArrayList<Integer>();
				int maxSequenceNumber = 0;
				for (int currentReadingIndex = 0; currentReadingIndex < readingTypeArray.length(); 
						currentReadingIndex++){
					JSONObject currentReadingObject = readingTypeArray.optJSONObject(currentReadingIndex);
					if (currentReadingObject == null){
						continue;
					}
					
					int maxValue = currentReadingObject.optInt("maxRepPerSet");
					String title = currentReadingObject.optString("readingTypeDisplayName");
					String hint = currentReadingObject.optString("hintText");
					String name = currentReadingObject.optString("readingTypeName");
					int readingID = currentReadingObject.optInt("readingTypeId");
					boolean isMandatory = currentReadingObject.optBoolean("isMandatory");
					JSONObject  logGraph = currentReadingObject.optJSONObject("logGraphDetails");
					String exerciseLink = null;
					if (name != null && name.length() > 0){
						exerciseLink = name;
					}
					int currentValue = currentReadingObject.optInt("defaultSetValue", -1);
	                int fieldTypeId = currentReadingObject.optInt("fieldTypeId");
					String additionalText = currentReadingObject.optString("additionalText");
					int displayOrderItem = currentReadingObject.optInt("sequenceNumber");
					int maxSets = currentReadingObject.optInt("maxSets");
				
					//The section field shows underscores as spaces
					String sectionName = name;
		 			if (name.contains("_")){
						sectionName = name.replaceAll("_", " ");
					}
										
		 			String renderType = currentReadingObject.optString("renderingTypeEnum", null);
		 			
		 			//Leave room after each reading item for its set items
		 			displayOrderItem = displayOrderItem + displayOrderItem *maxSets + 1;	 			
					
					Field field = new Field(false, sectionName , 
							             FieldType.getFieldTypeFromServer(FieldType.SECTION_CONTAINER.getId(),
							            		                          renderType));
					// The order set here is s + s*maxSets + 1 for sequence s, leaving room for the
					// sets after it. With s = 1 and 3 sets the section gets 5 and its sets 6, 7,
					// 8; s = 2 with 3 sets gives 9, past the first section's sets.
					field.setDisplayOrder(displayOrderItem);
					field.setTitle(title);
					field.setAdditionalText(additionalText);
					if (title.length() > 0){
						field.showLabel(true);
					}
					field.setReadingType(ReadingType.getReadingTypeByName(mContext, name));				
					field.setHint(hint);
					field.setMin(0);
				    field.setMax(maxValue);
					// defaultSetValue is -1 when absent, which leaves the field with no default.
					if (currentValue >= 0) {
						field.setDefault(currentValue);
					}
					
					//Add the field to the list
					displayList.add(displayOrderItem);
					// fieldList is keyed by display order, so display orders must be unique across
					// sections, sets and metas for every field to survive.
					fieldList.put(displayOrderItem, field);
					
					//Add one field per set
					   int currentDisplayOrder = 0;
					   for (int setsIndex = 1; setsIndex <= maxSets; setsIndex++){
						   String fieldName = name + "_" + setsIndex;
						   Field setField = new Field(false, fieldName,
								 FieldType.getFieldTypeFromServer(fieldTypeId, renderType));
						   currentDisplayOrder = displayOrderItem + setsIndex;
						   setField.setDisplayOrder(currentDisplayOrder);
						   if (fieldName.length() > 0){
								setField.showLabel(true);
							}
						   if (exerciseLink != null) {
							   setField.setExerciseType(ExerciseType.getExerciseTypeByName(mContext, exerciseLink));
						   }
						   setField.setHint(hint +" " + setsIndex);
						   setField.setMin(0);
						   setField.setMax(maxValue);
						   setField.setReadingType(ReadingType.getReadingTypeByName(mContext, name));
						   displayList.add(currentDisplayOrder);
						   fieldList.put(currentDisplayOrder, setField);
						   // Tracks the highest set order so meta fields can be placed after all
						   // sets.
						   maxSequenceNumber = currentDisplayOrder;
					   }
					   
				}
				
				//Get the Text meta reading
				JSONArray metaTypeArray = jsonObject.optJSONArray("metaList");
				// Metas start one past the last set order; with sets ending at 8 a meta with
				// sequence 1 lands at 1 + 9 = 10.
				maxSequenceNumber++;
				if (metaTypeArray != null){
					for (int currentIndex = 0; currentIndex < metaTypeArray.length(); currentIndex++){
						JSONObject currentMetaTypeObject = metaTypeArray.optJSONObject(currentIndex);
						if (currentMetaTypeObject == null){
							continue;
						}
						
						String title = currentMetaTypeObject.optString("metaDisplayName");
						String hint = currentMetaTypeObject.optString("hintText");
						String name = currentMetaTypeObject.optString("metaName");
						
						// TEXTNOTE metas are skipped; the text note comes from the optional fields
						// appended at the end.
						if (name.compareToIgnoreCase("TEXTNOTE") == 0){
							continue;
						}
						
						int metaId = currentMetaTypeObject.optInt("metaId");
						boolean isMandatory = currentMetaTypeObject.optBoolean("isMandatory");
						//Force this to be sequenced after
						int displayOrderItem = currentMetaTypeObject.optInt("sequenceNumber") + maxSequenceNumber;
						String additionalText = currentMetaTypeObject.optString("additionalText");
						
						Field field = new Field(isMandatory, name , FieldType.TEXT);
						field.setDisplayOrder(displayOrderItem);
						field.setTitle(title);
						field.setAdditionalText(additionalText);
						if (title.length() > 0){
							field.showLabel(true);
						}
						if (field.getType() == FieldType.MULTI_DROPDOWN) {
							field.setType(FieldType.DECIMAL);
						}
						field.setHint(hint);
						field.setServerId(metaId);
						
						displayList.add(displayOrderItem);
						fieldList.put(displayOrderItem, field);			
					}			
				}
				
				// Fields are added in ascending display order. Those with a reading type are keyed
				// by the reading type's label with the flag set; the rest are keyed by their own
				// label with it cleared.
				Collections.sort(displayList);
				for (Integer displayItem: displayList){
					if (fieldList.get(displayItem).getReadingType() != null) {
						form.addField(fieldList.get(displayItem).getReadingType().getLabel(), 
								    fieldList.get(displayItem), true);
					}else {
						form.addField(fieldList.get(displayItem).getLabel(), 
							          fieldList.get(displayItem), false);
					}
				}
				
				createLogEntryOptionalFields(form);
				// The form is marked completed before saving, which keeps parseLogArray from
				// queuing it for another download.
				form.setCompleted(true);
				form.saveForm(mContext);
			
			
			} catch (Exception ex){
				LogManager.getLogManager(mContext).log(LogType.ERROR, ex);
				form = null;
			}
		   return form;
	}
   

/**
 * Walks each category object in the response and builds and saves a log-entry form for every
 * non-native, non-exercise category. The first non-native EXERCISE category goes to
 * createExerciseForms and its result is returned at once. Otherwise the result is whatever form
 * holds after the last key: the saved form, a blank Form when that key was native or lacked
 * readingTypes, or null after an exception.
 */
private Form getLogEntryForm(JSONObject jsonObject){
	
	   Iterator<String> formIterator = jsonObject.keys();
	   Form form = null;
	   
	   /**
	    * Based on the JSON response iterate through each key
	    * and then extract the log entry fields from that
	    * Construct forms for each sub-entry that falls under
	    * the category name
	    */
	   
	   while (formIterator.hasNext()){
		   try {
		   
			   String currentCategory = formIterator.next();
			   JSONObject formObject = jsonObject.optJSONObject(currentCategory);
			   form = new Form();
				
				int formId = formObject.optInt("logId");
				String dataSource = formObject.optString("dataSource");
				
				if (FormType.isNativeForm(formId) == false && dataSource.equalsIgnoreCase("EXERCISE")) {
					//An exercise form ends the iteration
					form = createExerciseForms(formObject);
					return form;
				} else if (FormType.isNativeForm(formId)){
					continue;
				}else {
					
					form.setTitle(formObject.optString("categoryDisplayName"));
					FormCategory formCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
					form.setCategory(formCategory);
					FormType formType = FormType.getTypeById(formId, formCategory, mContext);
					form.setType(formType);		
					
						Field dateField = new Field(true, "dateTime", FieldType.DATE_TIME);
						form.addField(dateField.getLabel(), dateField, true);
					
					
					JSONArray readingTypeArray = formObject.optJSONArray("readingTypes");
					
					if (readingTypeArray == null ){
						continue;
					}
 
					HashMap<Integer, Field> fieldList = new HashMap<Integer, Field>();
					List<Integer> displayList = new ArrayList<Integer>();
					
					for (int currentReadingIndex = 0; currentReadingIndex < readingTypeArray.length(); 
							currentReadingIndex++){
						JSONObject currentReadingObject = readingTypeArray.optJSONObject(currentReadingIndex);
						if (currentReadingObject == null){
							continue;
						}
						
						// Limits are read with optInt, so a fractional imperial limit is truncated
						// before any scaling below.
						double maxValue = currentReadingObject.optInt("maxImperialValue");
						double minValue = currentReadingObject.optInt("minImperialValue");
						String title = currentReadingObject.optString("readingTypeDisplayName");
						String hint = currentReadingObject.optString("hintText");
						String name = currentReadingObject.optString("readingTypeName");
						int readingID = currentReadingObject.optInt("readingTypeId");
						boolean isMandatory = currentReadingObject.optBoolean("isMandatory");
						int displayOrderItem = currentReadingObject.optInt("sequenceNumber");
						double currentValue = currentReadingObject.optDouble("defaultImperialValue", -1);
		                int fieldTypeId = currentReadingObject.optInt("fieldTypeId");
						String renderType = currentReadingObject.optString("renderingTypeEnum", null);
						// For scroll-wheel and slider fields the rendering type comes from
						// renderingType rather than renderingTypeEnum.
						if (fieldTypeId == FieldType.HORIZONTAL_SCROLL_WHEEL.getId() || fieldTypeId == 
								                          FieldType.SLIDER.getId()) {
							renderType = currentReadingObject.optString("renderingType", null);
						}
						String additionalText = currentReadingObject.optString("additionalText");
					
						
						Field field = new Field(isMandatory, name , 
								FieldType.getFieldTypeFromServer(fieldTypeId, renderType));
						field.setDisplayOrder(displayOrderItem);
				
						
						if (title.length() > 0){
							field.setTitle(title);
							field.showLabel(true);
						}
						
						field.setAdditionalText(additionalText);
				
						//Read the units for each field into the list of options
						JSONArray units = currentReadingObject.optJSONArray("units");
						ArrayList<String> tempFieldOptions = new ArrayList<String>();
						if (units != null){
							//Read the Units from array and add to the list of options
							for (int unitIndex = 0; unitIndex < units.length(); unitIndex++){
							    JSONObject unitObject = units.optJSONObject(unitIndex);
							    int unitId = unitObject.optInt("unitId");
							    GoalUnit goalUnit = GoalUnit.getUnitById(mContext, unitId);
							    // The first unit becomes the default; a later unit may replace it
							    // under the time-zone rule below.
							    if (field.getUnit() == null){
							    	//Default to first value
							    	field.setUnit(goalUnit);
							    }
							    
							    // A unit already in the options is skipped, so each server string
							    // appears once.
							    if (tempFieldOptions.contains(goalUnit.getServerString()) == false){
							    	TimeZone tz = TimeZone.getDefault();      //Get the default timezone
							    	
							    	boolean indiaTimeZone = false;
							    	
							    	// The raw offset is compared with 5.5 hours in milliseconds
							    	// (19,800,000); daylight saving is not part of the raw offset.
							    	if(tz.getRawOffset() == (5.5 * 60 * 60 * 1000)){ //Convert the offset in hour to miliseconds 
							    		indiaTimeZone = true;
							    	}
							    	
							    	//Put the unit matching the timezone first and make it the field's unit
							    	if (goalUnit.isMetric() && indiaTimeZone && units.length() > 1){
							    		// With more than one unit, a metric unit under that
							    		// offset, or an imperial unit under any other, moves to
							    		// the front and becomes the field's unit; any other is
							    		// appended. Example: units [lbs, kg] at offset 5.5 hours
							    		// give options [kg, lbs] and unit kg.
							    		field.setUnit(goalUnit);
										tempFieldOptions.add(0, goalUnit.getServerString());
							    	} else if (goalUnit.isMetric() == false && indiaTimeZone == false && units.length() > 1){
							    		field.setUnit(goalUnit);
										tempFieldOptions.add(0, goalUnit.getServerString());
							    	} else {
							    		tempFieldOptions.add(goalUnit.getServerString());
							    	}
							    	
							    }
							}
						}
						
						//Multiple unit dropdowns are shown as decimal fields
						if (field.getType() == FieldType.MULTI_DROPDOWN) {
							field.setType(FieldType.DECIMAL);
						} else if (fieldTypeId == FieldType.HORIZONTAL_SCROLL_WHEEL.getId() || fieldTypeId == 
								                          FieldType.SLIDER.getId()){
							// The unit options collected above are set aside so the six slider
							// settings take indices 0 to 5; the units follow from index 6.
							ArrayList<String> fieldOptions = new ArrayList<String>();
							//Copy the options
							fieldOptions.addAll(tempFieldOptions);
							tempFieldOptions.clear();
							
							//Increment, threshold, major tick, threshold label, min label, max label,
							//followed by the units
							String incrementalValue = currentReadingObject.optString("incrementalValue");
							String thresholdValue = currentReadingObject.optString("thresholdValue");
							String majorTick = currentReadingObject.optString("majorTickIncrementValue");
							String minLabel = currentReadingObject.optString("minValueLabel");
							String maxLabel = currentReadingObject.optString("maxValueLabel");
							String thresholdLabel = currentReadingObject.optString("thresholdValueLabel");
							
							tempFieldOptions.add(incrementalValue);
							tempFieldOptions.add(thresholdValue);
							tempFieldOptions.add(majorTick);
							tempFieldOptions.add(thresholdLabel);
							tempFieldOptions.add(minLabel);
							tempFieldOptions.add(maxLabel);
                            
							for (String currentField: fieldOptions){
								tempFieldOptions.add(currentField);
							}
							
							//Scale the min and max values by 100
							minValue = minValue * 100.0;
							maxValue = maxValue * 100.0;
						}
								
						field.setHint(hint);
						// Limits are rounded to int after any scaling; minImperialValue 2 on a
						// slider becomes 200.
						field.setMin((int)Math.round(minValue));
						field.setMax((int)Math.round(maxValue));
						if (currentValue >= 0) {
							field.setDefault(Math.round(currentValue));
						}
						field.setReadingType(ReadingType.getReadingTypeByName(mContext, name));
						
						// Options are set only when units exist, so a slider without units keeps
						// none of its six settings either.
						if (units != null && units.length() > 0){
							field.setOptions(tempFieldOptions);
						}
						
						//Add field to the list and the list to the category fields
						displayList.add(displayOrderItem);
						fieldList.put(displayOrderItem, field);
					
					}
					
					// Meta orders are offset by the count of reading entries; after three readings
					// a meta with sequence 1 gets order 4.
					int readingItems = 0;
					if (readingTypeArray != null){
						readingItems = readingTypeArray.length();
					}
					
					//Get the Text meta reading
					JSONArray metaTypeArray = formObject.optJSONArray("metaList");
					if (metaTypeArray != null){
						for (int currentIndex = 0; currentIndex < metaTypeArray.length(); currentIndex++){
							JSONObject currentMetaTypeObject = metaTypeArray.optJSONObject(currentIndex);
							if (currentMetaTypeObject == null){
								continue;
							}
							
							String title = currentMetaTypeObject.optString("metaDisplayName");
							String hint = currentMetaTypeObject.optString("hintText");
							String name = currentMetaTypeObject.optString("metaName");
							
							if (name.compareToIgnoreCase("TEXTNOTE") == 0){
								continue;
							}
							
							int metaId = currentMetaTypeObject.optInt("metaId");
							boolean isMandatory = currentMetaTypeObject.optBoolean("isMandatory");
							//Force this to be sequenced after
							int displayOrderItem = currentMetaTypeObject.optInt("sequenceNumber") + readingItems;
							String additionalText = currentMetaTypeObject.optString("additionalText");
							
							Field field = new Field(isMandatory, name , FieldType.TEXT);
							field.setDisplayOrder(displayOrderItem);
							
							
							field.setAdditionalText(additionalText);
							if (title.length() > 0){
								field.setTitle(title);
								field.showLabel(true);
							}
							if (field.getType() == FieldType.MULTI_DROPDOWN) {
								field.setType(FieldType.DECIMAL);
							}
							field.setHint(hint);
							field.setServerId(metaId);
							
							displayList.add(displayOrderItem);
							fieldList.put(displayOrderItem, field);			
						}			
					}
					
					Collections.sort(displayList);
					for (Integer displayItem: displayList){
						// Unlike createExerciseForms, fields without a reading type are also added
						// here with the flag set.
						if (fieldList.get(displayItem).getReadingType() != null) {
							form.addField(fieldList.get(displayItem).getReadingType().getLabel(), 
									    fieldList.get(displayItem), true);
						}else {
							form.addField(fieldList.get(displayItem).getLabel(), 
								          fieldList.get(displayItem), true);
						}
					}
					
					createLogEntryOptionalFields(form);
					form.setCompleted(true);
					form.saveForm(mContext);
				}
		   } catch (Exception ex){
				LogManager.getLogManager(mContext).log(LogType.ERROR, ex);
				form = null;
			}
	   }
	   
	   return form;
	   
}

/**
 * Appends three optional fields to a log-entry form: a photo (IMAGE), a voice note (AUDIO) and a
 * text note (TEXT), each with a fixed icon URL and none mandatory.
 */
private void createLogEntryOptionalFields(Form form){
	Field photoField = new Field(false, "PhotoItem", FieldType.IMAGE);
	photoField.setIconUrl("https://203.0.113.10/images/staticImages/camera.png");
	
	Field voiceNote = new Field(false, "VoiceNoteItem", FieldType.AUDIO);
	voiceNote.setIconUrl("https://203.0.113.10/images/staticImages/audioNote.png");
	
	Field textNote = new Field(false, "TextNoteItem", FieldType.TEXT);
	textNote.setIconUrl("https://203.0.113.10/images/staticImages/camera.png");
	
	form.addField(photoField.getLabel(), photoField, false);
	form.addField(voiceNote.getLabel(), voiceNote, false);
	form.addField(textNote.getLabel(), textNote, false);
}
   

/**
 * Stores, for each tracker type, the names of the log-entry forms that feed it. Medication
 * trackers link to the MEDICATION form type; others resolve each reading id through the data
 * source: custom field, exercise type to log type, or log reading type. Each tracker type has its
 * own try, so one failure skips only that tracker.
 */
public void associateTrakerandLogTypes() {
    //Associate each tracker type with its log types
	for (TrackerType trackerType: TrackerType.getAllTrackerTypes(mContext)) {
		try {
		if (trackerType.getLabel().compareToIgnoreCase("MEDICATION_TRACKER") == 0) {
			FormType medType = FormType.getTypeByName("MEDICATION", FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), 
					        mContext);
			
			ArrayList<String> typeList = new ArrayList<String>();
			if (medType != null) {
				typeList.add(medType.getName());
				trackerType.setLogType(mContext,  typeList);
			}
		} else{
			ArrayList<String> typeList = new ArrayList<String>();
			//Get the readingID list
			List<Integer> readingList = TrackerManager.getInstance(mContext).getTrackerReadingTypeIds(trackerType.getId());
		
			for (Integer reading: readingList) {
				// typeList is renewed per reading, and setLogType is called once for each reading
				// that yields forms, each time with only that reading's form names.
				typeList = new ArrayList<String>();
			           ArrayList<Form> formList = null;
			          
							    
			    if (trackerType.getDataSource().getId() == FormType.DataSource.CUSTOM.getId()) {
			    	//Get the reading field
			    	int fieldId = TrackerManager.getInstance(mContext).getCustomLogFieldId(reading);
			    	formList = TrackerManager.getInstance(mContext).getLogEntryFromCustomField(fieldId);
			    } else if (trackerType.getDataSource().getId() == FormType.DataSource.EXERCISE.getId()) {
			    	int exerciseTypeId = TrackerManager.getInstance(mContext).getExerciseTypeFormReadingType(reading);
			    	//Get the log entry ID
			    	int formId = TrackerManager.getInstance(mContext).getLogTypeFromExerciseType(exerciseTypeId);
			    	formList =  new ArrayList<>();
			    	if (formId != -1) {
			    		Form form = Form.findFormById(mContext, (long) formId, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);
			    		if (form != null) {
			    			formList.add(form);
			    		}
			    	}
			    } else {
			    	int readingId = TrackerManager.getInstance(mContext).getLogReadingTypeId(reading);
			    	formList = TrackerManager.getInstance(mContext).getLogEntryFromReadingType(readingId);
			    }
			
					if (formList == null || formList.size() == 0){
						continue;
					}	
						
					
					for (Form form: formList) {
						// Custom forms are named by form name, since every custom form shares the
						// type name CUSTOM_FORM; others by their type name.
						if (form.getType().getDataSourceId() == FormType.DataSource.CUSTOM.getId()){
							typeList.add(form.getName());
						}else{
							typeList.add(form.getType().getName());
						}
					}
					
					trackerType.setLogType(mContext,  typeList);
				}
			}
		} catch (Exception exp){
			LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
		}
		}
	}
	                  	          	                 


    /**
     * Builds and saves a TRACKER_FORM for a tracker type, taking its goal fields from the given
     * log-entry form. Medication trackers get no form and return null, as does any exception.
     * Smoke trackers get Min and Max decimal fields per reading, sleep an hours/minutes drop-down,
     * exercise trackers copy the log form's fields section by section, and the rest copy the
     * matching log field twice, as Min and Max.
     */
    public Form createTrackerForm(TrackerType trackerType, Form form)
    {
        Form trackerForm = null;
        try
        {

            String trackerName = trackerType.getLabel();
            boolean sleepTracker = false;
            if (trackerName.compareToIgnoreCase("DAILY_SLEEP_TRACKER") == 0)
            {
                sleepTracker = true;
            }

            if(trackerType.getLabel().compareToIgnoreCase("MEDICATION_TRACKER") != 0)
            {
                trackerForm = new Form();
                trackerForm.setTitle(trackerName);
                FormCategory trackerFormCatgory = FormCategory.getCategoryFromName("TRACKER_FORM");
                trackerForm.setCategory(trackerFormCatgory);
                // The tracker form's type id is the tracker type's own id, with the tracker name
                // as type name.
                FormType trackerFormType = new FormType(trackerType.getId(), trackerName, trackerType.getDataSource().getId(), true);
                trackerForm.setType(trackerFormType);

                int lastDisplayOrder = 0;
                List<Integer> readings = TrackerManager.getInstance(mContext).getTrackerReadingTypeIds(trackerType.getId());
                for (int readingId : readings)
                {
                    int logReadingType = -1;
                    int customReadingID = -1;
                    if (trackerType.getDataSource() == FormType.DataSource.CUSTOM)
                    {
                        customReadingID = TrackerManager.getInstance(mContext).getCustomLogFieldId(readingId);
                    } else if (trackerType.getDataSource() == FormType.DataSource.EXERCISE)
                    {
                        int exerciseTypeId = TrackerManager.getInstance(mContext).getExerciseTypeFormReadingType(readingId);
                        TrackerManager.getInstance(mContext).getLogTypeFromExerciseType(exerciseTypeId);
                    } else
                    {
                        logReadingType = TrackerManager.getInstance(mContext).getLogReadingTypeId(readingId);
                    }


                    if (trackerName.compareToIgnoreCase("SMOKE_TRACKER") == 0) //smoke tracker
                    {

                        // Two passes give MinX and MaxX fields counted in COUNT units; a reading
                        // labelled CIGARETTES yields MinCIGARETTES and MaxCIGARETTES.
                        for (int count = 0; count < 2; count++) {
                            ReadingType smokeTrackerRT = ReadingType.getTrackerReadingTypeById(mContext, readingId);
                            String minStr = "Min" + smokeTrackerRT.getLabel();
                            String hint = "Min " + smokeTrackerRT.getLabel();
                            if (count == 1) {
                                minStr = "Max" + smokeTrackerRT.getLabel();
                                hint = "Max " + smokeTrackerRT.getLabel();
                            }

                            Field f = new Field(false, minStr, FieldType.DECIMAL);
                            f.setReadingId(readingId);
                            f.setReadingType(smokeTrackerRT);
                            f.setHint(hint);
                            f.showLabel(true);
                            f.setAdditionalText(hint);
                            f.setUnit(GoalUnit.getUnitByServerString(mContext, "COUNT"));
                            trackerForm.addField(f.getLabel(), f, true);
                        }
                    }else {
                        if (form != null) {
                            Field field = null;
                            if (form != null && trackerType.getDataSource() != FormType.DataSource.EXERCISE)
                            {
                                // Two passes create the Min and Max copies; boolean fields break
                                // out after the first pass, so they get a single copy without
                                // prefix.
                                for (int count = 0; count < 2; count++) {
                                    // MEAL forms are matched by a label from
                                    // getFieldNameFromTrackerName, not by reading type.
                                    if (form.getType().getName().compareToIgnoreCase("MEAL") == 0) {
                                        String nameFromTracker = getFieldNameFromTrackerName(trackerName);
                                        field = getFieldFromName(form, nameFromTracker);

                                    } else if (sleepTracker) {
                                        // Sleep becomes a MULTI_DROPDOWN with two drop-downs,
                                        // hours 0 to 23 and minutes 0 to 59, each defaulting to 0,
                                        // counted in MIN units.
                                        field = new Field(true, "Sleep", FieldType.MULTI_DROPDOWN);
                                        field.setReadingType(ReadingType.getTrackerReadingTypeByName(mContext,"SLEEP_DURATION_IN_MINUTES"));
                                        field.setUnit(GoalUnit.getUnitByServerString(mContext, "MIN"));

                                        int min = 0;
                                        int max = 23;
                                        // one drop-down for hours, one for minutes
                                        for (int j = 0; j < 2; j++) {

                                            Field subfield = null;
                                            subfield = new Field(false, "", FieldType.DROP_DOWN);
                                            min = 0;
                                            max = 23;
                                            if (j == 1) {
                                                max = 59;
                                            }
                                            List<String> opts = new ArrayList<>();
                                            for (int i = min; i <= max; i++) {
                                                opts.add(String.valueOf(i));
                                            }
                                            subfield.setOptions(opts);
                                            subfield.setDefault(0);
                                            field.addSubField(subfield);
                                        }
                                    } else if (form.getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0) {
                                        field = form.getFieldFromServerId(customReadingID);
                                    } else {
                                        field = getFieldFormReadingType(form, logReadingType);
                                    }
                                    if (field != null) {
                                        Field f = null;
                                        // Sleep uses the field built above directly; a new one is
                                        // built in each pass, so Min and Max are separate objects.
                                        if (sleepTracker) {
                                            f = field;
                                        } else {
                                            // Drop-downs: custom trackers keep the drop-down type
                                            // and its options, others switch to NUMBER;
                                            // non-numeric options are logged without stopping the
                                            // copy.
                                            if (field.getType() == FieldType.DROP_DOWN) {
                                                if (trackerType.getDataSource() == FormType.DataSource.CUSTOM) {
                                                    f = new Field(false, field.getLabel(), field.getType());
                                                    f.setUnit(field.getUnit());
                                                    try {
                                                        List<String> options = field.getOptions();

                                                        f.setOptions(options);
                                                        f.setMin(Integer.parseInt(options.get(0)));
                                                        f.setMax(Integer.parseInt(options.get(options.size() - 1)));
                                                    } catch (Exception exp) {
                                                        LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                                                    }
                                                } else {
                                                    f = new Field(false, field.getLabel(), FieldType.NUMBER);
                                                    f.setUnit(field.getUnit());
                                                    try {
                                                        List<String> options = field.getOptions();
                                                        f.setMin(Integer.parseInt(options.get(0)));
                                                        f.setMax(Integer.parseInt(options.get(options.size() - 1)));
                                                    } catch (Exception exp) {
                                                        LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                                                    }
                                                }

                                            } else if (field.getType() == FieldType.MULTI_DROPDOWN &&
                                                    trackerName.compareToIgnoreCase("WOUND_DRESSING_TRACKER") == 0) //wound dressing tracker
                                            {
                                                f = new Field(false, field.getLabel(), FieldType.NUMBER);
                                                f.setUnit(field.getUnit());
                                            } else {
                                                // Text and label fields are copied as DECIMAL; every
                                                // other type keeps its own type, and unit, limits
                                                // and options are copied across.
                                                if (field.getType() == FieldType.TEXT || field.getType() == FieldType.LABEL) {
                                                    f = new Field(false, field.getLabel(), FieldType.DECIMAL);
                                                } else {
                                                    f = new Field(false, field.getLabel(), field.getType());
                                                }
                                                copyField(field, f);
                                            }
                                            f.setReadingId(readingId);
                                            f.setReadingType(ReadingType.getTrackerReadingTypeById(mContext, readingId));
                                        }
                                        if (f.getType() == FieldType.LABEL) {
                                            f.setType(FieldType.TEXT);
                                        }
                                        if (field.getType() == FieldType.BOOLEAN || field.getType() == FieldType.BOOLEAN_YES_NO) {
                                            f.setLabel(field.getLabel());
                                            f.showLabel(true);
                                            f.setHint(field.getHint());
                                        } else {
                                            // The first pass prefixes Min, the second Max, to both
                                            // hint and label; a field labelled Calories becomes
                                            // MinCalories with hint "Min Calories".
                                            if (count == 0) {
                                                f.setHint("Min " + f.getLabel());
                                                f.setLabel("Min" + f.getLabel());
                                                f.showLabel(true);
                                            } else {
                                                f.setHint("Max " + f.getLabel());
                                                f.setLabel("Max" + f.getLabel());
                                                f.showLabel(true);
                                            }
                                        }
                                        f.setAdditionalText(f.getHint());
                                        f.setMin(field.getMin());
                                        f.setMax(field.getMax());

                                        if (f != null) {
                                            f.setDisabled(false);
                                            // Hidden fields are exposed as NUMBER with their
                                            // unit's server string as the only option, so such a
                                            // field needs a unit.
                                            if (f.getType() == FieldType.HIDDEN) {
                                                f.setType(FieldType.NUMBER);
                                                ArrayList<String> o = new ArrayList<>();
                                                o.add(f.getUnit().getServerString());
                                                f.setOptions(o);
                                            }
                                            trackerForm.addField(f.getLabel(), f, true);
                                            if (f.getType() == FieldType.BOOLEAN || f.getType() == FieldType.BOOLEAN_YES_NO) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }else if (form != null)
                            {

                                // Exercise trackers copy meta fields in map order, skipping text,
                                // image and audio fields and any at or before lastDisplayOrder.
                                // Copying stops at the first section container past order 1 with
                                // no reading type, and lastDisplayOrder moves there, so the next
                                // reading id resumes with the next section.
                                for (Field rField : form.getMeta().values())
                                {
                                    if (rField.getType() == FieldType.TEXT
                                            || rField.getType() == FieldType.IMAGE
                                            || rField.getType() == FieldType.AUDIO ){
                                        continue;
                                    }

                                    if ( rField.getDisplayOrder() <= lastDisplayOrder)
                                    {
                                        continue;
                                    }
                                    boolean isSectionContainer = false;
                                    if (rField.getType() == FieldType.SECTION_CONTAINER
                                            && rField.getDisplayOrder() > 1
                                            && rField.getReadingType() == null)
                                    {
                                        isSectionContainer = true;
                                    }

                                    Field f = new Field(false, rField.getLabel(), rField.getType());
                                    copyField(rField, f);
                                    ExerciseType exType = rField.getExerciseType();
                                    if (exType != null) {
                                        // Fields tied to an exercise type take the tracker reading
                                        // type mapped from it; others take the current reading
                                        // id's type.
                                        int readingType = TrackerManager.getInstance(mContext).getTrackerReadingTypeFromExerciseType(exType.getId());
                                        ReadingType rt = ReadingType.getTrackerReadingTypeById(mContext,readingType );
                                        f.setReadingType(rt);
                                    }else
                                    {
                                        ReadingType loggedRT = ReadingType.getTrackerReadingTypeById(mContext,readingId );
                                        f.setReadingType(loggedRT);
                                    }
                                    f.setHint(rField.getHint());
                                    f.setDisplayOrder(rField.getDisplayOrder());
                                    f.setUnit(GoalUnit.getUnitByServerString(mContext, "COUNT"));
                                    trackerForm.addField(f.getLabel(), f, true);
                                    if (isSectionContainer)
                                    {
                                        lastDisplayOrder = f.getDisplayOrder();
                                        break;
                                    }

                                }

                            }
                        }
                    }
                }
                // The form is saved only when the loop completes; an exception returns null
                // without saving.
                trackerForm.saveForm(mContext);
                Log.d("TRACKER", "TRACKER CREATED");
            }
        }catch (Exception exp)
        {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
            return null;
        }
        return trackerForm;
    }

    /**
     * Copies unit, limits and options only; label, type, hint and reading type are left to the
     * caller.
     */
    private void copyField(Field f, Field toField)
    {
        toField.setUnit(f.getUnit());
        toField.setMax(f.getMax());
        toField.setMin(f.getMin());
        toField.setOptions(f.getOptions());
    }

    /**
     * Returns the first reading whose label equals or contains name, in map order; "Carbs" matches
     * a label such as "Total Carbs". Null labels are skipped.
     */
    private Field getFieldFromName(Form form, String name)
    {
        Field ret = null;
        for (Field field : form.getReadings().values())
        {
            if (field.getLabel()== null)
            {
                continue;
            }
            if (field.getLabel().equals(name) || field.getLabel().contains(name))
            {
                ret = field;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the first reading whose reading type id equals rt, or null when none does.
     */
    private Field getFieldFormReadingType(Form form, int rt)
    {
        Field field = null;
        for (Field f : form.getReadings().values())
        {
            ReadingType frt = f.getReadingType();
            if (frt != null && frt.getId() == rt)
            {
                field = f;
                break;
            }
        }
        return field;
    }

    /**
     * Maps the eight nutrition and hydration tracker names to the label searched in MEAL forms;
     * any other name gives null.
     */
    private String getFieldNameFromTrackerName(String name)
    {
        String fieldName = null;
        if (name.equals("DAILY_CALORIES_TRACKER"))
        {
            fieldName = "Calories";
        }else if (name.equals("SODIUM_LIMIT_TRACKER"))
        {
            fieldName = "Sodium";
        }else if (name.equals("DAILY_CARBS_TRACKER"))
        {
            fieldName = "Carbs";
        }else if (name.equals("CHOLESTEROL_LIMIT_TRACKER"))
        {
            fieldName = "Cholesterol";
        }else if (name.equals("DAILY_PROTEIN_TRACKER"))
        {
            fieldName = "Protein";
        }else if (name.equals("SUGAR_LIMIT_TRACKER"))
        {
            fieldName = "Sugar";
        }else if (name.equals("HYDRATION_TRACKER"))
        {
            fieldName = "Hydration";
        }else if (name.equals("DAILY_FIBER_TRACKER"))
        {
            fieldName = "Fiber";
        }

        return fieldName;
    }


    public int handleGetJournal(BaseHttpResponse httpResponse)
    {
        int count = 0;
        try
        {
            Set<Long>formList = new HashSet<>();
            JSONObject response = handleResponse(httpResponse);
            // The replayed reply is parsed for its side effects; the count returned still comes
            // from the original reply below.
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                httpResponse = AuthService.retryPost();
                handleGetJournal(httpResponse);
            }
            if (response != null) {
                // Parse the response
                JSONArray array = response.getJSONArray("logs");
                // The count is the number of log entries in the array, skipped ones included.
                count = parseLogArray(array, formList);
            }
        }
        catch (Exception exp)
        {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        return count;
    }

    /**
     * Stores each server log as a journal entry: resolves its category type to a local form
     * (custom, meal, survey, CDSS or measurement), fills values through parseDetails, saves the
     * entry and queues its media. Incomplete non-custom form types are gathered in formList and
     * fetched afterwards by DownloadFormListTask. Each entry has its own try, so one bad log is
     * logged and skipped.
     */
    public int parseLogArray(JSONArray array, Set<Long> formList)
    {
        int count = 0;
        try
        {
            // The asset queue is cleared first, so the download started at the end covers only
            // this batch's media.
            AssetDownloadIntentService.getInstance(mContext).clearAssetDownloadList();
            for (int index = 0; index < array.length(); index++) {
                try {
                    JSONObject arrayObject = array.getJSONObject(index);
                    //meh type is the typeId returned from server. Use this to find in Database if we already have a form name for this.
                    long mehType = arrayObject.getLong("categoryType");
                    int userId = arrayObject.getJSONObject("details").optInt("userId");
                    Integer mode = arrayObject.getJSONObject("details").optInt("mode");
                    Integer unreadcount = arrayObject.optInt("unreadCount");
                    Integer msgThreadId = arrayObject.optInt("messageThreadId");
                    Integer totalMessageCount = arrayObject.optInt("messageCount");
                    JSONArray likedArray = arrayObject.optJSONArray("likedUserIds");

                    String measurement = arrayObject.getJSONObject("details").optString("name");
                    // Heart-rate logs in mode 1 are skipped entirely, before any form lookup.
                    if (measurement != null && (measurement.equalsIgnoreCase("HEART_RATE"))
                                     && (mode!=null && mode == 1)){
                        continue;
                    }

                    int likeCount = 0;
                    boolean statusLike = false;
                    if (likedArray != null) {
                        likeCount = likedArray.length();
                        if (likeCount > 0) {
                            for (int idx = 0; idx < likedArray.length(); idx++) {
                                String str = likedArray.get(idx).toString();
                                // statusLike is true when the log's own userId is among
                                // likedUserIds; likeCount is simply the number of likers.
                                if (userId == Integer.parseInt(str))
                                {
                                    statusLike = true;
                                    break;
                                }
                            }
                        }

                    }

                    Form journalForm = null;
                    FormCategory cat = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
                    FormType type = FormType.getTypeById(mehType, cat, mContext);
                    String typeName = null;

                    if (type != null && type.getName().compareToIgnoreCase("CUSTOM_FORM") == 0) //custom log report type
                    {
                        JSONObject detailsObj = arrayObject.getJSONObject("details");
                        long readingId  = detailsObj.optLong("formId");
                        // An existing custom form is found by formId; failing that a stub with a
                        // dateTime field and the server's formName is built.
                        journalForm = Form.findCustomFormById(mContext, readingId, cat,false);
                        if (journalForm == null)
                        {
                            journalForm = new Form(type, cat);
                            journalForm.setServerId(readingId);
                            Field datefield = new Field(true, "dateTime", FieldType.DATE_TIME);
                            journalForm.addField("dateTime", datefield, true);
                            journalForm.setName(detailsObj.optString("formName"));

                        }
                    }else {
                        // category type 9 is a meal entry
                        if (9L == mehType) {
                            JSONObject detailsObj = arrayObject.getJSONObject("details");
                            int id = detailsObj.getInt("mealId");

                            // Meal entries are first matched to an existing journal entry by
                            // mealId, so a known meal updates in place.
                            journalForm = Form.getJournalEntryByServerId(mContext,id, cat);
                        }

                        typeName = StoredHashMap.getMapValue(mContext, "categoryTypeMap", String.valueOf(mehType));
                        if (typeName != null && !typeName.isEmpty())
                        {
                            // CDSS and SURVEY ids learned here update FormType's static ids, which
                            // parseDetails uses to pick the parser.
                            if (typeName.equalsIgnoreCase("CDSS")) {
                                FormType.CDSS_FORM_ID = mehType;
                            } else if (typeName.equalsIgnoreCase("SURVEY")) {
                                FormType.SURVEY_FORM_ID = mehType;
                                JSONObject detailsObj = arrayObject.getJSONObject("details");
                                long readingId  = detailsObj.getLong("readingId");
                                journalForm = Form.findCustomFormById(mContext, readingId, cat, false);
                                if (journalForm == null)
                                {
                                    // A survey with no local form gets a new inactive
                                    // SURVEY-sourced form built from this log's details, marked
                                    // completed and saved before its values are filled.
                                    FormType mType = new FormType(mehType, typeName, FormType.DataSource.SURVEY.getId(), false);
                                    journalForm = new Form(mType, cat);
                                    Field datefield = new Field(true, "dateTime", FieldType.DATE_TIME);
                                    journalForm.addField("dateTime", datefield, true);
                                    getSurveyFormFields(arrayObject.getJSONObject("details"), journalForm);
                                    journalForm.setCompleted(true);
                                    journalForm.saveForm(mContext);
                                }
                            }
                        }
                        // Any other type falls back to the form whose id is the category type.
                        if (journalForm == null) {
                            journalForm = Form.findFormById(mContext, mehType, cat, false);
                        }
                    }


                    // Still no form: a category with a stored name gets a new inactive
                    // MEASUREMENTS form, plus CDSS fields when named CDSS; with no stored name the
                    // log is skipped.
                    if (journalForm == null)
                    {
                        String name = StoredHashMap.getMapValue(mContext,
                                "categoryTypeMap", String.valueOf(mehType));
                        if (name == null || name.length() <= 0) {
                            continue;
                        }

                        type = new FormType(mehType, name, FormType.DataSource.MEASUREMENTS.getId(), false);
                        journalForm = new Form(type, cat);
                        Field datefield = new Field(true, "dateTime", FieldType.DATE_TIME);
                        journalForm.addField("dateTime", datefield, true);

                        if (name.equalsIgnoreCase("CDSS"))
                        {
                            createCDSSFormFields(journalForm, arrayObject);
                        }
                        journalForm.saveForm(mContext);
                    }
                    if (journalForm != null) {

                        // Forms not yet completed, other than custom forms, are listed once each
                        // by type id for download after the loop.
                        if (!journalForm.isCompleted() && journalForm.getType().getTypeId() != FormType.CUSTOM_FORM_ID
                                && !formList.contains(journalForm.getType().getTypeId()))
                        {
                            formList.add(journalForm.getType().getTypeId());
                        }

                        if (mode != null) {
                            journalForm.setMode(LogModes.getModeById(mode));
                        }
                        // parseDetails sets the timestamp, server id and typed values before the
                        // social counts and the save below.
                        parseDetails(arrayObject.getJSONObject("details"), journalForm);
                        if (unreadcount != null) {
                            journalForm.setPushNotificationReadCount(unreadcount.intValue());
                        }
                        if (msgThreadId != null) {
                            journalForm.setMessageThreadId(msgThreadId.intValue());
                        }
                        if (totalMessageCount != null) {
                            journalForm.setTotalMessageCount(totalMessageCount.intValue());
                        }
                        journalForm.setNumberOfLikes(likeCount);
                        journalForm.setStatusLiked(statusLike);

                        if (arrayObject.getJSONObject("details").has("equipmentDetails")) {
                            JSONObject equipmentDetailsObj = arrayObject.getJSONObject("details").optJSONObject("equipmentDetails");
                            if (equipmentDetailsObj != null) {
                                String manufacturer = equipmentDetailsObj.optString("manufacturer");
                                String model = equipmentDetailsObj.optString("model");
                                journalForm.setManufacturer(manufacturer);
                                journalForm.setModel(model);
                            }
                        }

                        journalForm.saveEntry(mContext);
                        //get array of media files
                        JSONArray mediaFiles = arrayObject.getJSONObject("details").optJSONArray("mediaFiles");
                        // mediaFiles, when present, is used instead of the separate images,
                        // voiceNotes, mealImages and mealFiles keys.
                        if (mediaFiles != null) {
                            parseMediaFiles(arrayObject.getJSONObject("details"), journalForm);
                        }else {
                            parseMedia(arrayObject.getJSONObject("details"), journalForm);
                        }
                    }
                } catch (Exception exp) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                }
            }
            // Downloads start only when this batch queued at least one asset.
            if(AssetDownloadIntentService.getInstance(mContext).getAssetDownloadCount()>0){
                AssetDownloadIntentService.getInstance(mContext).downloadAssets();
            }

            if (formList.size() > 0)
            {
                // The collected type ids are copied into a Long[] for the task, which runs on the
                // thread pool and does not block the return.
                DownloadFormListTask task = new DownloadFormListTask(mContext,Arrays.copyOf(formList.toArray(), formList.size(),Long[].class));
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            }
            count = array.length();
        }catch (Exception exp)
        {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        return count;
    }

    /**
     * Returns true when the shared error code is 0 after handling; a flagged retry returns the
     * replayed request's result instead.
     */
    public boolean handleDeleteSmoking(BaseHttpResponse httpResponse)throws IOException
    {
        handleResponse(httpResponse);
        try
        {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());

                httpResponse = AuthService.retryPost();
                return handleDeleteSmoking(httpResponse);
            }
        }catch (Exception exp)
        {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        if (sErrorCode == 0)
        {
            return true;
        }else
        {
            return false;
        }
    }




    /**
     * The replay is evaluated by handleDeleteSmoking, which applies the same rule: success when
     * the shared error code is 0.
     */
    public boolean handleDeleteMeal(BaseHttpResponse httpResponse) throws IOException {
        handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleDeleteSmoking(AuthService.retryPost());
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return (sErrorCode == 0);
    }

    public boolean handleDeleteMedicationLog(BaseHttpResponse httpResponse) throws IOException {
        handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleDeleteMedicationLog(AuthService.retryPost());
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return (sErrorCode == 0);
    }
    public boolean handleDeleteReading(BaseHttpResponse httpResponse) throws IOException {
        handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleDeleteSmoking(AuthService.retryPost());
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return (sErrorCode == 0);
    }


    public void handleGetMedicine(BaseHttpResponse httpResponse) throws IOException {
        JSONObject response = handleResponse(httpResponse);

        Log.i("Server Response", "Medication Response");
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                handleGetMedicine(AuthService.retryPost());
            }
            if (response != null) {
                JSONArray allDetails = response.optJSONArray("MedInfoList");
                if (allDetails != null) {
                    HealthInfo info = HealthInfo.fromPreferences(mContext);
                    for (int i = 0; i < allDetails.length(); i++) {
                        JSONObject objMedicine = (JSONObject) allDetails.get(i);


                        int medicationId = objMedicine.optInt("medInfoId");

                        MedicationInfo medicationInfo = new MedicationInfo();
                        medicationInfo.setName(objMedicine.optString("medName"));
                        medicationInfo.setMedType(MedicationType.getMedNameById(objMedicine.optInt("medTypeId", -1)));

                        medicationInfo.setId(medicationId);
                        // strength must be numeric; an empty or non-numeric value throws and ends
                        // the loop through the outer catch, so later medicines are not added and
                        // info is not saved.
                        medicationInfo.setStrength(Float.parseFloat(objMedicine.optString("strength")));
                        medicationInfo.setStrengthUnit(objMedicine.optString("strengthUnitName"));
                        medicationInfo.setInstructions(objMedicine.optString("instructions"));
                        medicationInfo.setPrescribedBy(objMedicine.optString("prescribedBy"));

                        String serializedObject = medicationInfo.serialize();

                        // Medicines are keyed by name, strength and unit joined with no separator;
                        // "Aspirin", "81" and "mg" give "Aspirin81mg".
                        info.addMedicine(objMedicine.optString("medName")+ objMedicine.optString("strength") + objMedicine.optString("strengthUnitName"), serializedObject);

                    }
                    // All medicines are saved in one write after the loop.
                    info.saveChanges(mContext);
                }

            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
    }

    /**
     * Each detail section is parsed only when present. After a flagged retry the replayed reply is
     * parsed, and then the original body is still applied.
     */
    public void handleGetProfile(BaseHttpResponse httpResponse) throws IOException {
        JSONObject response = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                handleGetProfile(AuthService.retryPost());
            }
            if (response != null) {
                JSONObject allDetails = response.optJSONObject("allUserDetails");
                if (allDetails != null) {
                    JSONObject profileDetails = allDetails.optJSONObject("userPersonalDetails");
                    if (profileDetails != null) {
                        parsePersonalDetails(profileDetails);
                    }
                    JSONObject contactDetails = allDetails.optJSONObject("userContactDetails");
                    if (contactDetails != null) {
                        parseContactDetails(contactDetails);
                    }
                    JSONObject healthDetatils = allDetails.optJSONObject("userHealthDetails");
                    if (healthDetatils != null) {
                        parseHealthDetails(healthDetatils);
                    }
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
    }


    public void handleGetUserHealthProfile(BaseHttpResponse httpResponse) throws IOException {
        JSONObject response = handleResponse(httpResponse);
        if (response != null) {
            try {
                JSONObject profileDetails = response.optJSONObject("profileDetails");
                Profile profile = Profile.fromPreferences(ApplicationData.getAppContext());
                if (profileDetails != null) {
                    for (Iterator<String> iter = profileDetails.keys(); iter.hasNext(); ) {
                        String key = iter.next();

                        if (key.compareToIgnoreCase("activityLevel") == 0) {
                            String value = String.valueOf(profileDetails.get(key));
                            if (value != null && value.trim().length() > 0) {
                                // Activity level names map to ids 1 to 3, each stored as a fixed
                                // description; any other id leaves the level unchanged.
                                long activityLevel = ProfileFragment.ActivityLevel.getActivityLevelByName(value).getId();
                                if(activityLevel==1) {
                                    profile.setActivityLevel("Less than 30 min of moderate activity per day");
                                }
                                else if(activityLevel==2) {
                                    profile.setActivityLevel("30 to 60 min of moderate activity per day");
                                }
                                else if(activityLevel==3) {
                                    profile.setActivityLevel("More than 60 min of moderate activity per day");
                                }
                            }
                        }
                        // Gender M becomes Male, F Female, and any other value Other.
                        if (key.compareToIgnoreCase("gender") == 0) {
                            if(profileDetails.optString("gender").equals("M")){
                                profile.setGender("Male");
                            }
                            else if(profileDetails.optString("gender").equals("F")){
                                profile.setGender("Female");
                            } else {
                                profile.setGender("Other");
                            }
                        }

                    }

                }

            } catch (Exception e) {
                Log.e("Response","Exception at handleGetUserHealthProfile: "+e);
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
        }

    }

    /**
     * Success means the shared error code is 0 after handling, or the replay's result after a
     * retry.
     */
    public boolean handleUploadProfile(BaseHttpResponse httpResponse) throws IOException {
        handleResponse(httpResponse);
        if (sRetry) {
            try {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleUploadProfile(AuthService.retryPost());
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
        }

        return (sErrorCode == 0);
    }


    /**
     * On the normal path only imgUrl from userPersonalDetails is read into the profile object, and
     * result stays true; a missing section is logged.
     */
    public boolean handleGetUserPersonalProfile(BaseHttpResponse httpResponse) throws IOException {
        JSONObject response = handleResponse(httpResponse);
        boolean result = true;
        if (sRetry) {
            try {
                AuthService.getInstance(ApplicationData.getAppContext());
                result = handleGetUserPersonalProfile(AuthService.retryPost());
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                return sErrorCode == 0 ? true : false;
            }
        } else {
            try {
                JSONObject jsonObject = response.getJSONObject("userPersonalDetails");
                Profile profile = Profile.fromPreferences(ApplicationData.getAppContext());
                profile.setImgPath(jsonObject.optString("imgUrl"));
            } catch (JSONException e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
        }
        return result;
    }


    /**
     * Returns trackerId as an int, or -1 when it is empty or parsing fails.
     */
    public int handleAddTracker(BaseHttpResponse httpResponse) throws IOException {
        JSONObject response = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleAddTracker(AuthService.retryPost());
            }
            String id=response.optString("trackerId");
            if(!id.equals("")){
                return Integer.parseInt(id);
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return -1;
    }

    public void handleGetTrackers(BaseHttpResponse httpResponse) throws IOException {
        JSONObject response = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                handleGetTrackers(AuthService.retryPost());
            }
            if (response != null) {
                JSONArray trackersArray = response.optJSONArray("trackers");
                // Local trackers and every reminder are wiped only when a trackers array is
                // present, then rebuilt from it; no array leaves them untouched.
                if (trackersArray != null) {
                    ReminderManager.getInstance(ApplicationData.getAppContext()).destroyAll();
                    LocalDatabase.clearTrackers();
                    ReminderManager reminderManager = ReminderManager.getInstance(mContext);
                    for (int i = 0; i < trackersArray.length(); i++) {
                        Tracker tracker;
                        try {
                            // Trackers with types unknown locally come back null and are skipped,
                            // as are entries that fail to parse.
                            tracker = parseTrackerObject(trackersArray.getJSONObject(i));
                            if (tracker == null) {
                                continue;
                            }
                        } catch (Exception exp) {
                            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                            continue;
                        }
                        //insert the tracker into the local db
                        ContentValues values = new ContentValues();
                        values.put("id", tracker.getId());
                        values.put("name", tracker.getName());
                        values.put("category_id", tracker.getCategory().getId());
                        values.put("type_id", tracker.getType().getId());
                        values.put("enabled", (tracker.isEnabled() ? 1 : 0));
                        values.put("start", tracker.getStartDate());
                        values.put("end", tracker.getEndDate());
                        values.put("description", tracker.getDescription());
                        values.put("display_message", tracker.getDisplayMessage());
                        values.put("tracker_goal", tracker.getTrackerGoal());
                        values.put("badge_title", tracker.getBadgeTitle());
                        values.put("tracker_creator", tracker.getTrackerCreator());
                        values.put("module_id", 2);
                        mContext.getContentResolver().insert(LocalDatabase.getTrackerUri(), values);
                        values.clear();

                        //insert any targets into the local db
                        for (Target target : tracker.getTargets()) {
                            values.put("id", target.getId());
                            values.put("tracker_id", tracker.getId());
                            // A missing goal unit or reading type is stored as -1.
                            values.put("goal_unit_id", (target.getGoalUnit() == null ? -1 : target.getGoalUnit().getId()));
                            values.put("reading_type_id", (target.getReadingType() == null ? -1 : target.getReadingType().getId()));
                            values.put("field_name", target.getFieldName());
                            values.put("min", target.getMin());
                            values.put("max", target.getMax());
                            values.put("target", target.getTarget());
                            values.put("min_metric", target.getMinMetric());
                            values.put("max_metric", target.getMaxMetric());
                            values.put("target_metric", target.getTargetMetric());
                            // Medication columns are written only when set; null and -1 mark unset
                            // values in the target.
                            if (target.getMedicationName() != null) {
                                values.put("med_name",target.getMedicationName());
                            }
                            if (target.getMedicationStrengthUnit() != null) {
                                values.put("strength_unit",target.getMedicationStrengthUnit());
                            }
                            if (target.getMedicationStrength() != -1) {
                                values.put("strength", String.valueOf(target.getMedicationStrength()));
                            }
                            if (target.getMedInfoId() != -1) {
                                values.put("medinfo_id", target.getMedInfoId());
                            }
                            if (target.getInstructions() != null) {
                                values.put("instructions", target.getInstructions());
                            }
                            if (target.getPrescribedBy() != null) {
                                values.put("prescribed_by", target.getPrescribedBy());
                            }
                            if (target.getReason() != null) {
                                values.put("reason", target.getReason());
                            }

                            if (target.getSetNumber() != -1) {
                                values.put("set_number", target.getSetNumber());
                            }
                            // Targets go to the tracker's own sub-URI; tracker 12 inserts under
                            // its path ending in 12/target.
                            mContext.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getTrackerUri(), String.format("%d/target", tracker.getId())), values);
                            values.clear();
                        }

                        // Reminders are saved through ReminderManager after the wipe above.
                        for (Reminder reminder : tracker.getReminders()) {
                            reminderManager.saveReminder(reminder);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
    }
    /**
     * Builds one entry per badge of the first tracker in the reply. A badge with no details, or
     * dated before the tracker start with zero readings, becomes null; badges failing the unit
     * check below add nothing. JSON and date errors propagate to the caller.
     */
    public List<Badge> handleGetBadges(BaseHttpResponse httpResponse) throws IOException, JSONException, ParseException {
        JSONObject response = handleResponse(httpResponse);
        int id = response.getJSONArray("trackers").getJSONObject(0).getInt("trackerId");
        Tracker tracker = TrackerManager.getInstance(mContext).findTrackerById(id);
        JSONArray jsonArray = response.getJSONArray("trackers").getJSONObject(0).getJSONArray("badges");
        List<Badge> badges = new ArrayList<Badge>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            double readingMetric=-1;
            double imperialReading=-1;
            if (jsonObject.getJSONArray("badgeDetails").length() > 0) {
                long date = DateUtils.serverDateToMillis(jsonObject.getString("date"), TimeZone.getDefault());
                String unitString = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optString("goalUnit","");
                double maxReading = -1;
                double minReading = -1;
                double targetAchieved = -1;
                double maxReadingMetric = -1;
                double minReadingMetric = -1;
                double targetAchievedMetric = -1;
                double goalPrecision =0;
                GoalUnit unit = GoalUnit.getUnitByServerString(mContext,unitString);
                  // An unknown unit falls back to COUNT when a positive medInfoId marks a
                  // medication badge.
                  if(unit == null){
                      int medInfoId=jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optInt("medInfoId",-1);
                      if(medInfoId>0){
                          unit=GoalUnit.getUnitByServerString(mContext,"COUNT");
                      }

                  }
                // A badge is built when a unit is known, the tracker is unknown, or the tracker is
                // custom or exercise-sourced.
                if(unit != null || tracker == null || tracker.getType().getDataSource() == FormType.DataSource.CUSTOM || tracker.getType().getDataSource() == FormType.DataSource.EXERCISE){

                float reading;
                // reading is read as an int from the metric or imperial key as the unit dictates;
                // with no unit the imperial key is used.
                if (unit!=null && unit.isMetric()) {
                    reading = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).getInt("readingMetric");
                 } else {
                    reading = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).getInt("readingImperial");
                    }
                if (unit!=null && unit.isMetric()) {
                    readingMetric = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).getDouble("readingMetric");
                 } else {
                    imperialReading = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).getDouble("readingImperial");
                }

                maxReading = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optDouble("goalUpperLimitImperial",-1);
                minReading = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optDouble("goalLowerLimitImperial",-1);
                targetAchieved = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optDouble("targetImperial",-1);
                maxReadingMetric = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optDouble("goalUpperLimitMetric",-1);
                minReadingMetric = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optDouble("goalLowerLimitMetric",-1);
                targetAchievedMetric = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optDouble("targetMetric",-1);
                goalPrecision = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optDouble("goalPrecision",0);

                // blood pressure badges carry the metric values in the second detail entry
                if(unit!=null && unit.getId() == GoalUnit.getUnitByServerString(mContext,"MMHG").getId()){
                         maxReading=jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optInt("goalUpperLimitImperial",-1);
                         minReading=jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optInt("goalLowerLimitImperial",-1);
                         maxReadingMetric=jsonObject.getJSONArray("badgeDetails").getJSONObject(1).optInt("goalUpperLimitMetric",-1);
                         minReadingMetric=jsonObject.getJSONArray("badgeDetails").getJSONObject(1).optInt("goalLowerLimitMetric",-1);
                         readingMetric = jsonObject.getJSONArray("badgeDetails").getJSONObject(1).getDouble("readingMetric");
                         imperialReading = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).getDouble("readingImperial");

                }

                int badgeReadingCount = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optInt("readingCount");
                // Zero readings reset both readings and all limits to -1, but the int reading and
                // both targets are kept.
                if(jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optInt("readingCount")==0){
                    maxReading = -1;
                    maxReadingMetric = -1;
                    readingMetric = -1;
                    imperialReading = -1;
                    minReading = -1;
                    minReadingMetric = -1;
                }
                if(badgeReadingCount == 0 && tracker != null && (date < tracker.getStartDate())){
                    badges.add(null);
                } else {
                    Badge badge = new Badge(tracker, reading, (float) maxReading, (float) minReading, date);
                    badge.setLowerLimitMetric((float) minReadingMetric);
                    badge.setUpperLimitMetric((float) maxReadingMetric);
                    badge.setReadingMetric((float) readingMetric);
                    badge.setTargetMetric((float)targetAchievedMetric);
                    badge.setLowerLimit((float) minReading);
                    badge.setUpperLimit((float) maxReading);
                    badge.setReadingImperial((float) imperialReading);
                    badge.setTarget((float)targetAchieved);
                    badge.setPrecision((float)goalPrecision);
                    badge.setGoalUnit(unit);

                    badges.add(badge);
                }
                }
            } else {
                badges.add(null);
               }
        }
        return badges;
    }
    /**
     * Returns 0 for a success with no body, the body's trackerId (or -1 if absent) for a success
     * with a body, and -1 when an error code is set.
     */
    public long handleUpdateTracker(BaseHttpResponse httpResponse) throws IOException {
        long RESULT=-1;
        JSONObject jsonObject = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleUpdateTracker(AuthService.retryPost());
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            return RESULT;
        }
        if (sErrorCode == 0 && jsonObject == null) {
            RESULT=0;
        } else if (sErrorCode == 0) {
            RESULT = jsonObject.optLong("trackerId", -1);
        }

        return RESULT;
    }

    /**
     * Returns medInfoId or -1; a null body throws inside the try and also gives -1.
     */
    public int handleAddMedication(BaseHttpResponse httpResponse) throws IOException {
        Integer RESULT=-1;
        JSONObject response = null;
        response = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleAddMedication(AuthService.retryPost());
            }
            RESULT = response.optInt("medInfoId",-1);

        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return RESULT;
    }

    public int handleAddMedicationTracker(BaseHttpResponse httpResponse) throws IOException {
        Integer RESULT=-1;
        JSONObject response = null;
        response = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleAddMedication(AuthService.retryPost());
            }
            RESULT = response.optInt("medInfoId",-1);

        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return RESULT;
    }


    /**
     * Returns a map with READING_ID set to medLogId, one entry per returned reading type to its
     * record id, and messageThreadId when present. A timeout or error code 14 gives {READING_ID:
     * -2}; a missing medLogId or parse error gives null.
     */
    public Map<String, Integer> handleAddMedicationLog(BaseHttpResponse httpResponse) throws IOException {
        Map<String, Integer> result = null;
        JSONObject jsonRet = handleResponse(httpResponse);
        if (!httpResponse.getServerTimeout() && jsonRet.optInt("errCode") != 14) {

            try {
                if (sRetry) {
                    AuthService.getInstance(ApplicationData.getAppContext());
                    result = handleAddMedicationLog(AuthService.retryPost());
                } else {
                    Integer readingId = jsonRet.optInt("medLogId", -1);
                    if (readingId != -1) {
                        result = new HashMap<String, Integer>();
                        result.put("READING_ID", readingId);
                        JSONArray readingTypes = jsonRet.optJSONArray("readingTypes");
                        if (readingTypes != null) {
                            for (int i = 0; i < readingTypes.length(); i++) {
                                result.put(readingTypes.getJSONObject(i).getString("readingType"), readingTypes.getJSONObject(i).getInt("readingRecordId"));
                            }
                        }
                        if (jsonRet.has("messageDetails")) {
                            JSONObject messageJSON = jsonRet.getJSONObject("messageDetails");
                            if (messageJSON != null) {
                                result.put("messageThreadId", messageJSON.getInt("messageThreadId"));
                            }
                        }
                        Log.v("TAG", "Insert Reading =========" + result);
                    }
                }
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                result = null;
            }


        } else {
            // On timeout or error code 14 the reading is reported with READING_ID -2
            result = new HashMap<String, Integer>();
            result.put("READING_ID", -2);
            return result;
        }

        return result;
    }


    public String handleUserPushSetting(BaseHttpResponse baseHttpResponse) throws IOException {
        // Resets the shared error code before the raw body is read, since this method does not go
        // through handleResponse.
        sErrorCode = 0;
        HttpResponse httpResponse = baseHttpResponse.response;
        if (httpResponse != null) {
            StatusLine status = httpResponse.getStatusLine();
            // Only a 200 reply with a positive length and a non-empty body counts; it marks the
            // registration id as uploaded and is returned as is. Every other case returns the
            // empty string.
            if (status.getStatusCode() == 200 && httpResponse.getEntity().getContentLength() > 0) { // Success
                // Response
                HttpEntity entity = httpResponse.getEntity();
                String entityString = EntityUtils.toString(entity);
                if (entityString != null && entityString.length() > 0) {
                    ApplicationData.setRegIdUploaded(true);
                    Log.d("Server Response", entityString);
                    if (baseHttpResponse.getClient() != null)
                        BaseService.removeFromConnPool(baseHttpResponse.getClient());
                    return entityString;
                } else {
                    Log.d("Server Response", "Unable to set push notifications");
                }
            }
        }
        if (baseHttpResponse.getClient() != null)
            BaseService.removeFromConnPool(baseHttpResponse.getClient());
        return "";

    }

    /**
     * Success is decided by the HTTP status alone; the parsed body is not used.
     */
    public boolean handleLikeStatus(BaseHttpResponse httpResponse) throws IOException {
        boolean result = false;
        sErrorCode = 0;

        handleResponse(httpResponse);
        StatusLine status = httpResponse.response.getStatusLine();
        if (httpResponse.getClient() != null)
            BaseService.removeFromConnPool(httpResponse.getClient());

        if (status.getStatusCode() == 200) { // Success Response
            result = true;
        }

        return result;
    }

    /**
     * On 200 the recently registered program preference is cleared; otherwise, with a retry
     * flagged, the request is replayed through ProgramService rather than AuthService.
     */
    public boolean handleSignUpComplete(BaseHttpResponse httpResponse) throws IOException {
        boolean result = false;
        sErrorCode = 0;
        handleResponse(httpResponse);
        StatusLine status = httpResponse.response.getStatusLine();
        if (httpResponse.getClient() != null)
            BaseService.removeFromConnPool(httpResponse.getClient());

        if (status.getStatusCode() == 200) { // Success Response
            result = true;
            AppPrefs.getInstance(mContext).set("recent_registered_program", "");
        } else {
            try {
                if (sRetry) {
                    ProgramService.getInstance(ApplicationData.getAppContext());
                    result = handleSignUpComplete(ProgramService.retryPost());
                }
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
        }

        return result;
    }

    /**
     * Status-only check; the body is never read, and the client leaves the pool on both outcomes.
     */
    public boolean handleMarkNotificationAsUnread(BaseHttpResponse httpResponse) throws IOException {
        boolean result = false;
        sErrorCode = 0;

        StatusLine status = httpResponse.response.getStatusLine();

        if (status.getStatusCode() == 200) { // Success Response
            result = true;
            BaseService.removeFromConnPool(httpResponse.getClient());
        } else {
            BaseService.removeFromConnPool(httpResponse.getClient());
        }

        return result;
    }


    /**
     * Same as handleMarkNotificationAsUnread: HTTP 200 alone decides the result.
     */
    public boolean handleTriggerProtocol(BaseHttpResponse httpResponse) throws IOException {
        boolean result = false;
        sErrorCode = 0;

        StatusLine status = httpResponse.response.getStatusLine();

        if (status.getStatusCode() == 200) { // Success Response
            result = true;
            BaseService.removeFromConnPool(httpResponse.getClient());

        } else {
            BaseService.removeFromConnPool(httpResponse.getClient());
        }

        return result;
    }

    public Map<String, Integer> handleInsertReading(BaseHttpResponse httpResponse) throws IOException {
        Map<String, Integer> result = null;
        JSONObject jsonRet = handleResponse(httpResponse);
        // Unlike the medication-log variant, a null body is accepted here and, without a retry,
        // returns null.
        if (!httpResponse.getServerTimeout() && (jsonRet == null || jsonRet.optInt("errCode") != 14)) {

            try {
                if (sRetry) {
                    AuthService.getInstance(ApplicationData.getAppContext());
                    result = handleInsertReading(AuthService.retryPost());
                } else {
                    if (jsonRet == null) {
                        return null;
                    }
                    // optInt gives 0 when readingId is missing, and that 0 is returned as
                    // READING_ID.
                    Integer readingId = jsonRet.optInt("readingId");

                    if (!readingId.equals("")) {
                        result = new HashMap<String, Integer>();
                        result.put("READING_ID", readingId);
                        JSONArray readingTypes = jsonRet.optJSONArray("readingTypes");
                        if (readingTypes != null) {
                            for (int i = 0; i < readingTypes.length(); i++) {
                                result.put(readingTypes.getJSONObject(i).getString("readingType"), readingTypes.getJSONObject(i).getInt("readingRecordId"));
                            }
                        }
                        if (jsonRet.has("messageDetails")) {
                            JSONObject messageJSON = jsonRet.getJSONObject("messageDetails");
                            if (messageJSON != null) {
                                result.put("messageThreadId", messageJSON.getInt("messageThreadId"));
                            }
                        }
                        Log.v("TAG", "Insert Reading =========" + result);
                    }
                }
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                result = null;
            }


        } else {
            // On timeout or error code 14 the reading is reported with READING_ID -2
            result = new HashMap<String, Integer>();
            result.put("READING_ID", -2);
            return result;
        }
        return result;
    }

    /**
     * Same shape as handleInsertReading, with READING_ID taken from customFormLogId.
     */
    public Map<String, Integer> handleCustomReading(BaseHttpResponse httpResponse) throws IOException {
        Map<String, Integer> result = null;
        JSONObject jsonRet = handleResponse(httpResponse);
        if (!httpResponse.getServerTimeout() && (jsonRet == null || jsonRet.optInt("errCode") != 14)) {

            try {
                if (sRetry) {
                    AuthService.getInstance(ApplicationData.getAppContext());
                    result = handleCustomReading(AuthService.retryPost());
                } else {
                    Integer readingId = jsonRet.optInt("customFormLogId");
                    if (!readingId.equals("")) {
                        result = new HashMap<String, Integer>();
                        result.put("READING_ID", readingId);
                        JSONArray readingTypes = jsonRet.optJSONArray("readingTypes");
                        if (readingTypes != null) {
                            for (int i = 0; i < readingTypes.length(); i++) {
                                result.put(readingTypes.getJSONObject(i).getString("readingType"), readingTypes.getJSONObject(i).getInt("readingRecordId"));
                            }
                        }
                        if (jsonRet.has("messageDetails")) {
                            JSONObject messageJSON = jsonRet.getJSONObject("messageDetails");
                            if (messageJSON != null) {
                                result.put("messageThreadId", messageJSON.getInt("messageThreadId"));
                            }
                        }
                        Log.v("TAG", "Insert Reading =========" + result);
                    }
                }
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                result = null;
            }


        } else {
            // On timeout or error code 14 the reading is reported with READING_ID -2
            result = new HashMap<String, Integer>();
            result.put("READING_ID", -2);
            return result;
        }
        return result;
    }

    public String handleGetProgramIntro(BaseHttpResponse httpResponse) throws IOException {
        sErrorCode = 0;
        StatusLine status = httpResponse.response.getStatusLine();
        // The client is released on every path. A non-200 status or an empty body returns "".
        if (status.getStatusCode() == 200 && httpResponse.response.getEntity().getContentLength() > 0) { // Success
            // Response
            HttpEntity entity = httpResponse.response.getEntity();
            // EntityUtils.toString reads and consumes the entity, so only the failure path below
            // consumes it explicitly.
            String entityString = EntityUtils.toString(entity);
            if (entityString != null && entityString.length() > 0) {
                if (httpResponse.getClient() != null)
                    BaseService.removeFromConnPool(httpResponse.getClient());
                return entityString;
            }
        }
        if (httpResponse.response.getEntity() != null)
            httpResponse.response.getEntity().consumeContent();
        if (httpResponse.getClient() != null)
            BaseService.removeFromConnPool(httpResponse.getClient());
        return "";

    }

    public void handleAllPrograms(BaseHttpResponse httpResponse) {
        JSONObject result = handleResponse(httpResponse);

        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                handleAllPrograms(AuthService.retryPost());
            }
            String key;
            // Each key of the body holds an array of form definitions; each becomes an active
            // custom form of its category, with a dateTime field, and is saved.
            Iterator<String> programsIterator = result.keys();
            JSONArray jsonPrograms;

            while (programsIterator.hasNext()) {
                key = programsIterator.next();
                jsonPrograms = result.optJSONArray(key);

                for (int i = 0; jsonPrograms != null && i < jsonPrograms.length(); i++) {
                    JSONObject jsonForms = (JSONObject) jsonPrograms.get(i);

                    // Save Form for custom log entry
                    FormCategory category = FormCategory.getCategoryFromName(jsonForms.optString("categoryName"));
                    FormType customType = new FormType(FormType.CUSTOM_FORM_ID, "CUSTOM_FORM", FormType.DataSource.CUSTOM.getId(), true);

                    Form form = Form.buildForm(jsonForms, category, customType, mContext);
                    Field field = new Field(true, "dateTime", FieldType.DATE_TIME);
                    form.addField("dateTime", field, true);
                    form.saveForm(mContext);
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

    }

    /**
     * Builds the form under the result's Form key with the template's type, without saving it;
     * returns null when absent or on error.
     */
    public Form handleGetProgramForm(BaseHttpResponse httpResponse, FormCategory category, Form formTemplate) throws IOException {
        JSONObject result = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleGetProgramForm(AuthService.retryPost(), category, formTemplate);
            } else {
                JSONObject formObj = result.optJSONObject("Form");
                if (formObj != null) {
                    Form form = Form.buildForm(formObj, category, formTemplate.getType(), mContext);
                    form.setType(formTemplate.getType());
                    return form;
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return null;
    }

    /**
     * The retry flag is checked before this reply is read, so a flag left set replays without
     * parsing it. The built custom form gets the given active flag and is saved.
     */
    public Form handleGetFormDetails(BaseHttpResponse httpResponse, boolean active) throws IOException {
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleGetFormDetails(AuthService.retryPost(), active);
            } else {
                JSONObject result = handleResponse(httpResponse);
                JSONObject formObj = result.optJSONObject("formDetails");
                if (formObj != null) {
                    // Save Form for custom log entry
                    String categoryName = formObj.optString("categoryName");
                    FormCategory category = FormCategory.getCategoryFromName(categoryName);
                    FormType customType = new FormType(FormType.CUSTOM_FORM_ID, "CUSTOM_FORM", FormType.DataSource.CUSTOM.getId(), active);
                    Form form = Form.buildForm(formObj, category, customType, mContext);
                    Field field = new Field(true, "dateTime", FieldType.DATE_TIME);
                    form.addField("dateTime", field, true);
                    form.setType(customType);
                    form.saveForm(mContext);
                    return form;
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return null;
    }

    /**
     * Parses trackers without storing them; unknown types are dropped. Returns null when Trackers
     * is absent or parsing fails.
     */
    public List<Tracker> handleGetProgramTrackers(BaseHttpResponse httpResponse) throws IOException {

        JSONObject result = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleGetProgramTrackers(AuthService.retryPost());
            } else {
                JSONArray trackersArray = result.optJSONArray("Trackers");
                if (trackersArray != null) {
                    List<Tracker> trackers = new ArrayList<Tracker>(trackersArray.length());
                    for (int i = 0; i < trackersArray.length(); i++) {
                        JSONObject trackerObject = trackersArray.getJSONObject(i);
                        Tracker tracker = parseTrackerObject(trackerObject);
                        if (tracker != null) {
                            trackers.add(tracker);
                        }
                    }
                    return trackers;
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return null;
    }

    public Boolean handleGetProviders(BaseHttpResponse httpResponse, String program) throws IOException {
        JSONObject result = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleGetProviders(AuthService.retryPost(), program);
            } else {
                // HTTP 204 counts as success with no providers to store.
                if (httpResponse.response.getStatusLine().getStatusCode() == 204) {
                    return true;
                }
                if (result != null && result.has("providerList")) {
                    JSONArray providersArray = result.optJSONArray("providerList");
                    if (providersArray != null) {
                        for (int i = 0; i < providersArray.length(); i++) {
                            JSONObject providerObject = providersArray.getJSONObject(i);
                            buildProviderFormFromJson(providerObject, program);
                        }
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return false;
    }

    /**
     * Looks up providers under each active program's key; programs missing from the body are
     * skipped, and any non-null body counts as success.
     */
    public boolean handleGetAllProviders(BaseHttpResponse httpResponse) throws IOException {
        JSONObject result = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleGetAllProviders(AuthService.retryPost());
            } else {
                Set<String> activePrograms = AppPrefs.getInstance(ApplicationData.getAppContext()).getStringSet("active_programs");
                if (result != null) {
                    JSONObject providerObject;
                    JSONArray providersArray;
                    for (String program : activePrograms) {


                        if (result.has(program)) {
                            providersArray = result.optJSONArray(program);
                            if (providersArray != null) {
                                for (int i = 0; i < providersArray.length(); i++) {
                                    providerObject = providersArray.getJSONObject(i);
                                    if (providerObject != null && !providerObject.toString().trim().isEmpty()) {
                                        buildProviderFormFromJson(providerObject, program);
                                        if (!ProviderDTOList.getInstance().hasProviders()) {
                                            ProviderDTOList.getInstance().setProviderExists(true);
                                        }
                                    }
                                }

                            }
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return false;
    }

    /**
     * Fills the shared PROVIDER template form's meta fields from the provider JSON and saves it as
     * a new entry unless that provider already exists for the program. Does nothing when the
     * template is missing; each meta field it names must exist on the template.
     */
    public void buildProviderFormFromJson(JSONObject providerObject, String program) {
        Form proForm = Form.findFormByName(ApplicationData.getAppContext(), "PROVIDER", FormCategory.getCategoryFromName("PROVIDER_PROFILE_FORM"), true);
        if (proForm != null) {
            // The whole provider JSON is stored beside the separate fields, which are set only for
            // keys present.
            proForm.getMeta().get("providerJson").setValue(providerObject.toString());
            proForm.getMeta().get("program").setValue(program);
            if (providerObject.has("providerId")) {
                proForm.getMeta().get("providerId").setValue(providerObject.optString("providerId"));
            }
            if (providerObject.has("title")) {
                proForm.getMeta().get("title").setValue(providerObject.optString("title"));
            }
            if (providerObject.has("firstName")) {
                proForm.getMeta().get("firstName").setValue(providerObject.optString("firstName"));
            }
            if (providerObject.has("lastName")) {
                proForm.getMeta().get("lastName").setValue(providerObject.optString("lastName"));
            }
            if (providerObject.has("companyName")) {
                proForm.getMeta().get("companyName").setValue(providerObject.optString("companyName"));
            }
            if (providerObject.has("role")) {
                proForm.getMeta().get("role").setValue(providerObject.optString("role"));
            }
            if (providerObject.has("imageLink")) {
                proForm.getMeta().get("imageLink").setValue(providerObject.optString("imageLink"));
                // Download the provider image in the background
                new DownloadImageTask((SuperActionBarActivity) mContext, providerObject.optString("imageLink"), ImageUtils.getProviderImgPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
            boolean bSelected = false;
            if (providerObject.has("selected")) {
                bSelected = providerObject.optBoolean("selected");
                if (bSelected && !ProviderDTOList.getInstance().hasSelectedProviders()) {
                    ProviderDTOList.getInstance().setSelectedProviders(true);
                }
            }
            // selected defaults to false, and the first selected provider raises the global
            // selected flag.
            proForm.getMeta().get("selected").setValue(bSelected);
            if (!Form.isProviderExists(ApplicationData.getAppContext(), proForm, program)) {
                proForm.saveEntry(ApplicationData.getAppContext());
            }
        }
    }

    /**
     * Maps stub custom forms (id, title, name, category) to their program code in server order;
     * entries with an empty code are dropped, nothing is saved, and any error returns null.
     */
    public LinkedHashMap<Form, String> handleGetFormsForProgram(BaseHttpResponse httpResponse) throws IOException {
        JSONObject result;
        LinkedHashMap<Form, String> programFormMap = null;
        try {
            result = handleResponse(httpResponse);
            programFormMap = new LinkedHashMap<>();
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                programFormMap = handleGetFormsForProgram(AuthService.retryPost());
            } else {

                JSONArray jsonProgramForms = result.optJSONArray("programForms");
                if (jsonProgramForms != null) {
                    for (int i = 0; i < jsonProgramForms.length(); i++) {
                        JSONObject forms = jsonProgramForms.getJSONObject(i);
                        JSONArray jsonForms = forms.optJSONArray("forms");
                        String programCode = forms.optString("programCode", "");

                        for (int j = 0; jsonForms != null && j < jsonForms.length(); j++) {
                            if (jsonForms != null) {
                                JSONObject jObj = jsonForms.getJSONObject(j);
                                if (jObj != null) {
                                    FormCategory category = FormCategory.getCategoryFromName(jObj.optString("formCategory"));
                                    FormType customType = new FormType(FormType.CUSTOM_FORM_ID, "CUSTOM_FORM", FormType.DataSource.CUSTOM.getId(), true);
                                    Form form = new Form(customType, category);
                                    if (form != null && !programCode.equals("")) {
                                        form.setFormId(jObj.optLong("formId"));
                                        form.setTitle(jObj.optString("formTitle"));
                                        form.setName(jObj.optString("formName"));
                                        form.setType(customType);

                                        programFormMap.put(form, programCode);
                                    }
                                }
                            }
                        }


                    }
                }
            }

        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            programFormMap = null;
        }
        return programFormMap;
    }

    /**
     * Returns the shared error code itself, so 0 means success; -1 only when the retry throws.
     */
    public long handleUploadProgramProfile(BaseHttpResponse httpResponse) throws IOException {
        handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleUploadProgramProfile(AuthService.retryPost());
            } else {
                return sErrorCode;
            }
        } catch (Exception e) {
            Log.e("Response", "Error occurred", e);
        }
        return -1;
    }


	/**
	 * Returns "Success" on HTTP 200, the server's errDesc on an error body, a card-payment message
	 * for code 300, and a default error text otherwise. The client leaves the pool on every path
	 * that reaches a reply.
	 */
	public String handleConfigureProgramTrackers(BaseHttpResponse baseHttpResponse) throws IOException {
		HttpResponse response = null;
		String responseString = "Error in Registration. Please try after some time.";
		try {

			// A code 14 left in the shared error code by an earlier call triggers an auto-login
			// and replay before this reply is read.
			if (sErrorCode == 14) {
				AuthService mAuthService = AuthService.getInstance(ApplicationData.getAppContext());
				if (handleAutoLogin(mAuthService.autoLogin(ApplicationData.getAppContext()))) {
					LogManager.getLogManager(mContext).log(LogType.ACTIVITY,
							"AUTO LOGIN REQUEST, FitninjaResponceHandler, handleConfigureProgramTrackers");
					return handleConfigureProgramTrackers(AuthService.retryPost());
				}
			}

			response = baseHttpResponse.response;
			if (baseHttpResponse.response == null)
				return responseString;
			boolean isSuccess = false;
			isSuccess = ((response.getStatusLine().getStatusCode()) == 200) ? true : false;
			if (!isSuccess) {
				if (response.getEntity() != null) {
					if (response.getEntity().getContentLength() > 0) {
						HttpEntity entity = response.getEntity();
						char[] responseChar = readContent(entity);
						JSONObject responseObject = new JSONObject(String.copyValueOf(responseChar));
						Log.e("Response", "Full response:\n" + String.copyValueOf(responseChar));
						// errCode 14 in the body queues a session-timeout notice; mContext must be
						// a SuperActionBarActivity here.
						if (responseObject.optInt("errCode") == 14) {
							((SuperActionBarActivity) mContext).queueNotification("BASE_LOGOUT_ERROR",
									mContext.getString(R.string.renmevex_session_timeout));
							LogManager.getLogManager(mContext).log(LogType.ACTIVITY,
									"LOGOUT DUE TO TIME OUT, WebViewFragment, fitbitSessionExpire");
							entity.consumeContent();
							BaseService.removeFromConnPool(baseHttpResponse.getClient());
							return responseObject.optString("errDesc");
						} else if (responseObject.optInt("errCode") == 300) {
							entity.consumeContent();
							BaseService.removeFromConnPool(baseHttpResponse.getClient());
							return mContext.getString(R.string.card_payment_error);
						} else {
							entity.consumeContent();
							BaseService.removeFromConnPool(baseHttpResponse.getClient());

							return responseObject.optString("errDesc");
						}
					}
					response.getEntity().consumeContent();
					BaseService.removeFromConnPool(baseHttpResponse.getClient());

				}
				BaseService.removeFromConnPool(baseHttpResponse.getClient());
			} else {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
					BaseService.removeFromConnPool(baseHttpResponse.getClient());
				}
				return "Success";
			}
		} catch (Exception exe) {
			LogManager.getLogManager(mContext).log(LogType.ERROR, exe);
			BaseService.removeFromConnPool(baseHttpResponse.getClient());

			return responseString;
		}
		return responseString;
	}

	/**
	 * Same result shape as handleConfigureProgramTrackers; error 14 in the body also queues a
	 * server error and sends a logout.
	 */
	public String handleChangePassword(BaseHttpResponse baseHttpResponse) throws IOException {
		HttpResponse response = null;
		String responseString = "Error in changing password. Please try after some time.";
		try {

			if (sErrorCode == 14) {
				AuthService mAuthService = AuthService.getInstance(ApplicationData.getAppContext());
				if (handleAutoLogin(mAuthService.autoLogin(ApplicationData.getAppContext()))) {
					LogManager.getLogManager(mContext).log(LogType.ACTIVITY,
							"AUTO LOGIN REQUEST, FitninjaResponceHandler, handleChangePassword");
					return handleChangePassword(AuthService.retryPost());
				}
			}

			response = baseHttpResponse.response;
			if (baseHttpResponse.response == null)
				return responseString;
			boolean isSuccess = false;
			isSuccess = ((response.getStatusLine().getStatusCode()) == 200) ? true : false;
			if (!isSuccess) {
				if (response.getEntity() != null) {
					if (response.getEntity().getContentLength() > 0) {
						HttpEntity entity = response.getEntity();
						char[] responseChar = readContent(entity);
						JSONObject responseObject = new JSONObject(String.copyValueOf(responseChar));
						Log.e("Response", "Full response:\n" + String.copyValueOf(responseChar));
						if (responseObject.optInt("errCode") == 14) {
							((SuperActionBarActivity) mContext).queueNotification("BASE_RESPONSE_ERROR",
									mContext.getString(R.string.renmevex_err_server));
							GenericUtils.sendLogout(mContext, true);
							LogManager.getLogManager(mContext).log(LogType.ACTIVITY,
									"LOGOUT, FitninjaResponceHandler, handleChangePassword");
							entity.consumeContent();
							BaseService.removeFromConnPool(baseHttpResponse.getClient());
							return responseObject.optString("errDesc");
						} else {
							entity.consumeContent();
							BaseService.removeFromConnPool(baseHttpResponse.getClient());

							return responseObject.optString("errDesc");
						}
					}
					response.getEntity().consumeContent();
					BaseService.removeFromConnPool(baseHttpResponse.getClient());
				}
				BaseService.removeFromConnPool(baseHttpResponse.getClient());
				responseString = "Error in Changing password. Please try after some time.";
			} else {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
					BaseService.removeFromConnPool(baseHttpResponse.getClient());
				}
				return "Success";
			}
		} catch (Exception exe) {
			LogManager.getLogManager(mContext).log(LogType.ERROR, exe);
			BaseService.removeFromConnPool(baseHttpResponse.getClient());

			return "Error in changing password. Please try after some time.";
		}
		return responseString;
	}

	/**
	 * Returns fileId, 0 when absent, or -1 when the body is null.
	 */
	public int handleUploadMedia(BaseHttpResponse baseHttpResponse) throws IOException {
		JSONObject responseJSON = handleResponse(baseHttpResponse);
		try {
			if (sRetry) {
				AuthService.getInstance(ApplicationData.getAppContext());
				return handleUploadMedia(AuthService.retryPost());
			} else {
				return responseJSON.optInt("fileId");
			}
		} catch (Exception e) {
			Log.e("Response", "Error occurred", e);

		}
		return -1;
	}

	public Map<String, Integer> handleExerciseLog(BaseHttpResponse baseHttpResponse) throws IOException {
		JSONObject responseJSON = handleResponse(baseHttpResponse);
		// Server timeout or session expiry: report the entry as stored offline
		if (baseHttpResponse.getServerTimeout() || (responseJSON != null && responseJSON.optInt("errCode") == 14)) {
			Map<String, Integer> readingInfo = new HashMap<String, Integer>();
			readingInfo.put("READING_ID", -2);
			return readingInfo;
		}
		try {
			Integer readingRecordId = null;
			if (sRetry) {
				AuthService.getInstance(ApplicationData.getAppContext());
				return handleExerciseLog(AuthService.retryPost());
			} else {

				// READING_ID comes from exerciseLogId; without that key the method returns null.
				if (responseJSON.has("exerciseLogId")) {
					readingRecordId = responseJSON.optInt("exerciseLogId");
				}
				if (readingRecordId != null && !readingRecordId.equals("")) {
					Map<String, Integer> readingInfo = new HashMap<String, Integer>();
					readingInfo.put("READING_ID", readingRecordId);
					JSONArray readingTypes = responseJSON.optJSONArray("readingTypes");
					if (readingTypes != null) {
						for (int i = 0; i < readingTypes.length(); i++) {
							readingInfo.put(readingTypes.getJSONObject(i).getString("readingType"),
									readingTypes.getJSONObject(i).getInt("readingRecordId"));
						}
					}
					if (responseJSON.has("messageDetails")) {
						JSONObject messageJSON = responseJSON.getJSONObject("messageDetails");
						if (messageJSON != null)
							readingInfo.put("messageThreadId", messageJSON.getInt("messageThreadId"));
					}
					Log.v("TAG", "Insert Reading =========" + readingInfo);
					return readingInfo;
				}
			}
		} catch (Exception e) {
			LogManager.getLogManager(mContext).log(LogType.ERROR, e);
		}
		return null;
	}

	public void handleSetLocalPrefs(BaseHttpResponse mBaseHttpResponse) throws IOException {
		handleResponse(mBaseHttpResponse);
	}

	/**
	 * Returns false only when the shared error code equals HTTP 501 (HTTP_NOT_IMPLEMENTED); every
	 * other code, 0 included, passes.
	 */
	public static boolean authCheck() {
		if (sErrorCode != 0) {
			switch (sErrorCode) {
			case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
				return false;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Fills a journal form from one log's details: picks the timestamp, id and time-zone keys for
	 * the form type, sets the date-time reading and server id, then hands off to exactly one
	 * type-specific parser, with parseJournalDetails as the fallback.
	 */
	private void parseDetails(JSONObject details, Form form) throws JSONException, ParseException {
		Log.v("Response", "parseDetails -> Details ======" + details);
		if (form == null || details == null)
			return;
		form.getCategory();
		Map<String, Field> mReadingMap = form.getReadings();
		String jsonKey = "actualTime";
		String readingIdKey = "readingId";
		String postfix = "timeZoneString";
		// Pick the timestamp, id and time zone keys that match this form type's payload
		if (form.getType().getTypeId() == FormType.MEAL_TYPE_ID) {
			jsonKey = "actualMealTime";
			readingIdKey = "mealId";
		} else if (form.getType().getTypeId() == FormType.MEDICATION) {
			jsonKey = "measurementTime";
			postfix = "timezone";
			readingIdKey = "medLogId";
		} else if (form.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
			jsonKey = "measurementTimeStamp";
			readingIdKey = "logId";
			postfix = "timezone";
		} else if (form.getType().getTypeId() == FormType.MESSAGE) {
			jsonKey = "recordedTimestamp";
			readingIdKey = "id";
			postfix = "timezone";
		} else if (details.optString("measurementTimeStamp").length() > 0) {
			jsonKey = "measurementTimeStamp";
			readingIdKey = "fieldLogId";
			postfix = "";
		} else if (details.optString("measurementTimestamp").length() > 0) {
			jsonKey = "measurementTimestamp";
			readingIdKey = "fieldLogId";
			postfix = "";
		} else if (details.optString("capturedTimestamp").length() > 0) {
			jsonKey = "capturedTimestamp";
			readingIdKey = "fieldLogId";
			postfix = "";
		} else if (details.optString("recordedTimestamp").length() > 0) {
			jsonKey = "recordedTimestamp";
			readingIdKey = "fieldLogId";
			postfix = "";
		} else if (details.optString("actualTime").length() > 0) {
			jsonKey = "actualTime";
		} else if (details.optString("recordedTime").length() > 0) {
			jsonKey = "recordedTime";
		}

		TimeZone timeZone = TimeZone.getDefault();
		if (postfix.length() > 0) {
			// getString throws when the chosen zone key is missing; an unknown zone id makes
			// TimeZone.getTimeZone return GMT.
			timeZone = TimeZone.getTimeZone(details.getString(postfix));
		}
		long timestamp = DateUtils.serverDateTimeToMillis(details.getString(jsonKey), timeZone);

		Field field;
		// The form's date-time field must be among its readings, or setValue is called on null.
		field = mReadingMap.get(form.getType().getDateTimeFieldName());
		field.setValue(timestamp);

		form.setServerId(details.getInt(readingIdKey));
		// Specific type ids are tested before data sources, so a SMOKE form never reaches the
		// custom or exercise branches; the later EXERCISE and MESSAGE checks apply only when
		// nothing earlier matched.
		if (form.getType().getTypeId() == FormType.SMOKE) {
			parseSmokingFields(details, form);
		} else if (form.getType().getTypeId() == FormType.URGE) {
			parseUrgeFields(details, form);
		} else if (form.getType().getTypeId() == FormType.APPOINTMENT) {
			parseAppointmentDetails(details, form);
		} else if (form.getType().getTypeId() == FormType.HOME_SAFETY_CHECKLIST) {
			parseHomeSafetyDetails(details, form);
		} else if (form.getType().getTypeId() == FormType.BCSP_MULTIPLE_SYMPTOMS) {
			parseMultiSymptomsDetails(details, form);
		} else if (form.getType().getDataSourceId() == FormType.DataSource.FOOD.getId()) {
			parseMealInfo(details, form);
		} else if (form.getType().getTypeId() == FormType.WORKOUT) {
			parseWorkoutDetails(details, form);
		} else if (form.getType().getTypeId() == FormType.SLEEP) {
			parseSleepDetails(details, form);
		} else if (form.getType().getDataSourceId() == FormType.DataSource.MEDICATION.getId()) {
			parseMedicationDetails(details, form);
		} else if (form.getType().getTypeId() == FormType.WOUND_DRESSING) {
			parseWoundDressingDetails(details, form);
		} else if (form.getType().getDataSourceId() == FormType.DataSource.CUSTOM.getId()) {
			parseCustomDetails(details, form);
		} else if (form.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
			parseExerciseDetails(details, form);
		} else if (form.getType().getTypeId() == FormType.MESSAGE) {
			parseClientMessages(details, form);
		} else if (form.getType().getTypeId() == FormType.SURVEY_FORM_ID) {
			parseSurveyDetails(details, form);
		} else if (form.getType().getTypeId() == FormType.CDSS_FORM_ID) {
			parseCDSSDetails(details, form);
		} else {
			parseJournalDetails(details, form);
		}
	}

	/**
	 * Copies CDSS_TITLE and CDSS_SUB_TITLE from metaInfo into existing meta fields, adding hidden
	 * or description fields when absent; other keys are ignored.
	 */
	private void parseCDSSDetails(JSONObject cdssDetails, Form form) throws JSONException {
		JSONObject jsonObject = cdssDetails.getJSONObject("metaInfo");
		Field field;
		if (jsonObject != null) {
			Iterator<String> iter = jsonObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = jsonObject.getString(key);
				if (key.equals("CDSS_TITLE")) {
					field = new Field(false, "CDSS_TITLE", FieldType.HIDDEN);
					if (form.getMeta().get("CDSS_TITLE") != null) {
						form.getMeta().get("CDSS_TITLE").setValue(value);
					} else {
						field.setValue(value);
						form.addField("CDSS_TITLE", field, false);
					}
				} else if (key.equals("CDSS_SUB_TITLE")) {
					field = new Field(false, "CDSS_SUB_TITLE", FieldType.DESCRIPTION);
					if (form.getMeta().get("CDSS_SUB_TITLE") != null) {
						form.getMeta().get("CDSS_SUB_TITLE").setValue(value);
					} else {
						field.setValue(value);
						form.addField("CDSS_SUB_TITLE", field, false);
					}
				}

			}
		}
	}

	/**
	 * Records this form's type id as the CDSS id and names the form after metaInfo's CDSS_TITLE,
	 * defaulting to "CDSS"; then adds the title, header and subtitle fields that parseCDSSDetails
	 * fills.
	 */
	private void createCDSSFormFields(Form form, JSONObject logEntry) throws JSONException {

		FormType.CDSS_FORM_ID = form.getType().getTypeId();
		JSONObject metaInfo = logEntry.getJSONObject("details").optJSONObject("metaInfo");
		String cdssFormName = metaInfo.optString("CDSS_TITLE", "CDSS");
		form.setName(cdssFormName);
		form.setTitle(cdssFormName);
		form.setCompleted(true);

		Field field = new Field(false, "CDSS_TITLE", FieldType.HIDDEN);
		field.setHint("CDSS");
		form.addField("CDSS_TITLE", field, false);
		field = new Field(false, "CDSS Details", FieldType.SECTION_HEADER);
		field.setHint("CDSS Details");
		form.addField("CDSS Details", field, false);

		field = new Field(false, "CDSS_SUB_TITLE", FieldType.DESCRIPTION);
		form.addField("CDSS_SUB_TITLE", field, false);
	}

	private void getSurveyFormFields(JSONObject surveyDetails, Form form) throws JSONException {
		JSONObject jsonObject = surveyDetails.getJSONObject("metaInfo");
		Field field = null;
		int displayOrder = 1;
		// Meta fields are dropped first, so the form holds only the survey header and the question
		// and answer pairs built here.
		form.getMeta().clear();
		form.setFormId(surveyDetails.optLong("readingId"));
		form.setServerId(surveyDetails.optLong("readingId"));
		if (jsonObject != null) {
			Iterator<String> iter = jsonObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = jsonObject.getString(key);
				if (key.equals("SURVEY_TITLE")) {
					field = new Field(false, "Survey Details", FieldType.SECTION_HEADER);
					field.setHint("Survey Details");
					field.setDisplayOrder(displayOrder);
					form.addField(value, field, false);
					form.setTitle(value);
					break;
				}
			}
		}
		JSONArray surveys = surveyDetails.optJSONArray("surveyLogOutDTOList");
		if (surveys != null) {
			int questionCount = 0;
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject details = surveys.getJSONObject(i);
				if (details != null) {
					questionCount++;
					// Order is the server order plus the index, and the answer takes the next
					// number; orders 1 and 2 at indexes 0 and 1 give question 1, answer 2,
					// question 3, answer 4.
					displayOrder = details.optInt("displayOrder") + i;
					String questionName = details.optString("question");
					String answer = details.optString("answers");
					field = new Field(false, "" + questionCount + ". " + questionName, FieldType.TEXT);
					field.setHint("" + questionCount + ". " + questionName);
					field.setDisplayOrder(displayOrder);
					form.addField(questionName + questionCount, field, false);
					field = new Field(false, "Answer to question " + questionCount, FieldType.TEXT);
					field.setValue(answer);
					field.setHint("Answer");
					field.setDisplayOrder(++displayOrder);
					form.addField("Answer to question " + questionCount, field, false);
				}
			}
		}
	}

	/**
	 * Answers are keyed "Answer to question N" with N the server displayOrder, so they land on
	 * fields from getSurveyFormFields only when displayOrder equals the question's position.
	 */
	private void parseSurveyDetails(JSONObject surveyDetails, Form form) throws JSONException {
		Field field = null;
		JSONArray surveys = surveyDetails.optJSONArray("surveyLogOutDTOList");
		if (surveys != null) {
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject details = surveys.getJSONObject(i);
				if (details != null) {
					int displayOrder = details.optInt("displayOrder");
					details.optString("question");
					String answer = details.optString("answers");
					field = new Field(false, "Answer to question "
							+ displayOrder, FieldType.TEXT);
					field.setValue(answer);
					if (!form.getMeta().containsKey(field.getLabel())) {
						form.addField(field.getLabel(), field, false);
					} else {
						if (form.getMeta().get("Answer to question " + displayOrder) != null) {
							form.getMeta().get("Answer to question " + displayOrder)
									.setValue(answer);
						}
					}
				}
			}
		}

	}

	/**
	 * Each receiver overwrites the form's message fields, so the last receiver's id and read
	 * status remain.
	 */
	private void parseClientMessages(JSONObject details, Form form) throws JSONException {
		String msgContent = details.optString("content");
		int messageId = details.optInt("id");
		int receiverId;
		boolean isRead;
		JSONArray receivers = details.getJSONArray("receiverOutDTO");
		if (receivers != null) {
			for (int k = 0; k < receivers.length(); k++) {
				JSONObject receiversObj = receivers.getJSONObject(k);
				if (receiversObj != null) {
					isRead = receiversObj.optBoolean("readStatus");
					receiverId = receiversObj.optInt("receiverId");
					form.setMessageContent(msgContent);
					form.setServerId(messageId);
					form.setReceiverId(receiverId);
					form.setReadStatus(isRead);
				}
			}
		}
	}

	
	// Parse Wound and dressing journal
	private void parseWoundDressingDetails(JSONObject details, Form form) throws JSONException {
		// readingMetric 1 gives Yes, 2 the third option of the first sub-field, anything else No;
		// a metaInfo CHANGED_DRESSING value then overrides it.
		JSONObject readingDetails = (JSONObject) details.optJSONArray("readings").get(0);
		if (readingDetails.optInt("readingMetric", 0) == 1)
			form.getReadings().get("CHANGED_DRESSING").setValue("Yes");
		else if (readingDetails.optInt("readingMetric", 0) == 2) {
			String defaultValue = form.getReadings().get("CHANGED_DRESSING").getSubFields().get(0).getOptions()
					.get(2);
			form.getReadings().get("CHANGED_DRESSING").setValue(defaultValue);
		} else
			form.getReadings().get("CHANGED_DRESSING").setValue("No");
		form.getReadings().get("CHANGED_DRESSING").setReadingId(readingDetails.optInt("id", 0));

		JSONObject metaInfo = details.optJSONObject("metaInfo");
		if (metaInfo != null) {
			if (metaInfo.has("TEXTNOTE")) {
				Field textField = form.getMeta().get("TextNoteItem");
				textField.setType(FieldType.HIDDEN);
				textField.setValue(metaInfo.getString("TEXTNOTE"));
			}
			String value = metaInfo.optString("CHANGED_DRESSING");
			if (value.length() > 0)
				form.getReadings().get("CHANGED_DRESSING").setValue(value);
		}
	}



    /**
     * Rebuilds custom-form values from fieldLogOutDTO: each entry becomes a field typed from the
     * server's field type and rendering enum, holding its first fieldValue converted by type.
     */
    private void parseCustomDetails(JSONObject details, Form form) throws JSONException {
        JSONArray readings = details.optJSONArray("fieldLogOutDTO");

        if (readings == null || readings.length() == 0) return;

        for (int i=0; i < readings.length(); i++) {
            JSONObject readingObj = (JSONObject) readings.get(i);
            String fieldName = readingObj.optString("fieldName");
            String fieldTitle = readingObj.optString("fieldTitle");
            String fieldHint = readingObj.optString("hint");
            Long fieldServerId = readingObj.optLong("fieldId", 0l);
            int fieldTypeId = readingObj.optInt("fieldType", 0);
            String fieldTypeEnum = readingObj.optString("renderingTypeEnum", null);
            String value = ((JSONObject) readingObj.getJSONArray("fieldValue").get(0)).optString("fieldValue");

            Field field = new Field(false, fieldName, FieldType.getFieldTypeFromServer(fieldTypeId, fieldTypeEnum));
            field.setTitle(fieldTitle);
            if (fieldHint != null) field.setHint(fieldHint);
            field.setServerId(fieldServerId);

            switch (field.getType()) {

                case BOOLEAN_YES_NO:
                case BOOLEAN :
                    // Booleans are true only for the string "1".
                    Boolean boolVal = value.compareToIgnoreCase("1") == 0;
                    field.setValue(boolVal);
                    break;

                case NUMBER:
                case DATE:
                case DATE_TIME:
                    Long longVal = 0L;
                    try {
                        // Unparsable whole numbers become 0 and are logged; unparsable decimals
                        // become 0.0 silently.
                        longVal = Long.parseLong(value);
                    } catch (Exception exp) {
                        LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                    }
                    field.setValue(longVal);
                    break;

                case DECIMAL:
                    Double doubleVal = 0.0;
                    try {
                        doubleVal = Double.parseDouble(value);
                    } catch (Exception exp) {
                    }
                    field.setValue(doubleVal);
                    break;

                default:
                    field.setValue(value);
                    break;
            }

            // contains uses Field.equals; a matching field in meta gets the new value, otherwise
            // the new field is added under fieldName.
            if (form.getMeta().values().contains(field)) {
                form.getMeta().get(field.getLabel()).setValue(field.getValue());
            } else {
                form.addField(fieldName, field, false);
            }
        }

        JSONObject metaInfo = details.optJSONObject("metaInfo");
        if ( metaInfo != null) {
            // A TEXTNOTE becomes a hidden TextNoteItem, created when the form lacks one.
            if( metaInfo.has("TEXTNOTE")) {
                Field field = form.getMeta().get("TextNoteItem");
                if ( field == null )
                    field  = new Field(false, "TextNoteItem", FieldType.TEXT);
                field.setType(FieldType.HIDDEN);
                field.setValue(metaInfo.getString("TEXTNOTE"));
                form.addField("TextNoteItem", field, false);
            }
        }
    }

    private void parseSmokingFields(JSONObject details, Form form) throws JSONException {

        JSONArray readings = details.optJSONArray("readings");
        Map<String, Field> fields = form.getMeta();

        for (int i=0; i < readings.length(); i++) {
            JSONObject reading = readings.getJSONObject(i);
            ReadingType readingType = ReadingType.getReadingTypeById(mContext, reading.getInt("readingTypeId"));
            HabitsService.SmokingType smokeType = HabitsService.SmokingType.getTypeById(reading.getInt("readingTypeId"));
            // smokingType and CIGARETTES are set only when both fields exist and the reading type
            // is known locally; with several readings the last wins.
            if (readingType != null && fields.containsKey("smokingType")
                    && form.getReadings().containsKey("CIGARETTES")) {

                fields.get("smokingType").setValue(smokeType.toString());
                form.getReadings().get("CIGARETTES").setValue(reading.getInt("readingImperial"));
            }
        }


        // Notes and further fields come from smokeMetaInfo.metaInfo; getJSONObject throws if that
        // inner object is missing.
        JSONObject metaInfo = details.optJSONObject("smokeMetaInfo");

        if ( metaInfo != null ) {

            JSONObject metaJson = metaInfo.getJSONObject("metaInfo");

            if ( metaJson != null
                    && metaJson.has("textNote")
                    && form.getMeta().containsKey("TextNoteItem")) {

                Field field = form.getMeta().get("TextNoteItem");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaJson.getString("textNote"));
            }

            if (metaJson != null) {
                parseSmokeUrgeMetaInfo(metaJson, form);
            }
        }

    }

    private void parseUrgeFields(JSONObject details, Form form) throws JSONException {

        JSONArray readings = details.optJSONArray("readings");
        Map<String, Field> fields = form.getMeta();

        // Urge forms lacking urgeLevel get a hidden one, so the reading below has a field to fill.
        if ( form.getType().getTypeId() == FormType.URGE && !form.getMeta().containsKey("urgeLevel")) {
            Field urgeLevelField = new Field(true, "urgeLevel", FieldType.HIDDEN);
            form.addField("urgeLevel", urgeLevelField, false);
        }

        for (int i=0; i < readings.length(); i++) {
            JSONObject reading = readings.getJSONObject(i);

            if ( fields.containsKey("urgeLevel") ) {
                fields.get("urgeLevel").setValue(reading.getInt("readingImperial"));
            }
        }

        JSONObject metaInfo = details.optJSONObject("urgeMetaInfo");

        if ( metaInfo != null ) {

            JSONObject metaJson = metaInfo.getJSONObject("metaInfo");

            if ( metaJson != null
                    && metaJson.has("textNote")
                    && form.getMeta().containsKey("TextNoteItem")) {

                Field field = form.getMeta().get("TextNoteItem");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaJson.getString("textNote"));
            }

            // othersUrge 0 or missing skips the others-smoking, cause and extra meta fields.
            int othersInt = metaInfo.optInt("othersUrge");
            if (othersInt != 0) {
                Field othersSmoking = new Field(false, "Others Smoking", FieldType.DROP_DOWN);
                othersSmoking.setValue(HabitsService.OthersSmoking.getTypeById(metaInfo.getInt("othersUrge")).getLabel());
                fields.put("othersSmoking", othersSmoking);

                if (!metaInfo.optString("causeOfUrge").equals("")) {
                    Field cause = new Field(false, "Cause", FieldType.RADIO);
                    cause.setValue(metaInfo.getString("causeOfUrge"));
                    fields.put("causeOfUrge", cause);
                }

                parseSmokeUrgeMetaInfo(metaInfo.getJSONObject("metaInfo"), form);
            }
        }
    }

    /**
     * Copies each meta key into the form field of the same name: NUMBER fields get ints,
     * MULTI_DROPDOWN fields a label looked up from the option index, others the raw string. Keys
     * with no matching field are ignored.
     */
    private void parseSmokeUrgeMetaInfo(JSONObject metaInfo, Form form) throws JSONException {
        Map<String, Field> fields = form.getMeta();

        Iterator<?> iter = metaInfo.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = metaInfo.getString(key);
            Field field = fields.get(key);
            if (field != null) {
                if (field.getType() == FieldType.NUMBER && !value.equals("")) {
                    field.setValue(Integer.parseInt(value));
                } else if (field.getType() == FieldType.MULTI_DROPDOWN) {

                    int optionIndex = Integer.parseInt(value);
                    String fieldOptionValue = null;

                    // Index -1 leaves the field unchanged; confidence keeps the raw number; other
                    // keys index the first sub-field's options, so 2 picks the third option.
                    if (optionIndex > -1) {
                        if (key.equalsIgnoreCase("smokingType")) {
                            HabitsService.SmokingType smokingType = HabitsService.SmokingType.getTypeById(optionIndex);
                            if (smokingType != null)
                                fieldOptionValue = smokingType.getLabel();
                        } else if (key.equalsIgnoreCase("mood")) {
                            HabitsService.Mood mood = HabitsService.Mood.getMoodById(optionIndex);
                            if (mood != null)
                                fieldOptionValue = mood.getLabel();
                        } else if (key.equalsIgnoreCase("availability")) {
                            HabitsService.Availability availability = HabitsService.Availability.getAvailabilityById(optionIndex);
                            if (availability != null)
                                fieldOptionValue = availability.getLabel();
                        } else if (key.equalsIgnoreCase("othersSmoking")) {
                            HabitsService.OthersSmoking othersSmoking = HabitsService.OthersSmoking.getTypeById(optionIndex);
                            if (othersSmoking != null)
                                fieldOptionValue = othersSmoking.getLabel();
                        } else if (key.equalsIgnoreCase("location")) {
                            HabitsService.Location location = HabitsService.Location.getLocationById(optionIndex);
                            if (location != null)
                                fieldOptionValue = location.getLabel();
                        } else if (key.equalsIgnoreCase("confidence")) {
                            fieldOptionValue = value;
                        } else {
                            fieldOptionValue = field.getSubFields().get(0).getOptions().get(optionIndex);
                        }
                    }

                    if (fieldOptionValue != null) field.setValue(fieldOptionValue);
                } else {
                    field.setValue(value);
                }
            }
        }
    }

    private void syncForm(Form form) throws JSONException {
        String dataString = form.toJson();
        ContentValues values = new ContentValues();
        values.put("form_id", form.getType().getTypeId());
        values.put("data", dataString);

        JSONTokener tokener = new JSONTokener(dataString);
        String dateString = ((JSONObject) tokener.nextValue()).optString(form.getType().getDateTimeFieldName());
        values.put("date", Long.parseLong(dateString));

        values.put("server_id", form.getServerId());

        if (form.getReadings().get("URGE") != null) {
            Cursor cursor = mContext.getContentResolver().query(LocalDatabase.getJournalUri(), new String[]{"id, data"},
                    "date = ?", new String[]{String.valueOf(Long.parseLong(dateString))}, null);
            if(cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    values.put("parent_id", cursor.getLong(0));
                }

                cursor.close();
            }
        }

        Cursor cursor = mContext.getContentResolver().query(LocalDatabase.getJournalUri(), null,
                "server_id = ?",
                new String[]{String.valueOf(form.getServerId())}, null);
        long id = -1;
        if(cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getLong(cursor.getColumnIndex("id"));
            }
            cursor.close();
        }

        if(id == -1) {
            mContext.getContentResolver().insert(LocalDatabase.getJournalUri(), values);
        } else {
            mContext.getContentResolver().update(Uri.withAppendedPath(LocalDatabase.getJournalUri(),
                    String.valueOf(id)), values, null, null);
        }
    }


    private void parsePersonalDetails(JSONObject personalObject) {
        Profile profile = Profile.fromPreferences(mContext);
        profile.setTitle(personalObject.optString("title"));
        profile.setUserName(personalObject.optString("userName"));
        profile.setFirstName(personalObject.optString("firstName"));
        profile.setMiddleName(personalObject.optString("middleName"));
        profile.setLastName(personalObject.optString("lastName"));
        try {
            // A missing or unparsable birth date is stored as -1.
            profile.setBirthDate(DateUtils.serverDateToMillis(personalObject.optString("birthDate"), TimeZone.getDefault()));
        }catch (Exception e){
            profile.setBirthDate(-1);
        }
        if (personalObject.optString("gender").equals("M"))
            profile.setGender("Male");
        else if (personalObject.optString("gender").equals("F"))
            profile.setGender("Female");
        else
            profile.setGender("Other");

        profile.setCompany(personalObject.optString("company"));
        profile.setImgPath(personalObject.optString("imgUrl"));

        if (personalObject.optString("imgUrl") != null || !personalObject.optString("imgUrl").equals("")) {
            // The image is saved under the URL's last path segment; a URL ending in /p.png is
            // saved as p.png in default storage, and on success the local path replaces the URL.
            String[] tokens = personalObject.optString("imgUrl").split("/");
            String filePath = ImageUtils.getDefaultStorage() + File.separator + tokens[tokens.length-1];

            if (downloadAndSaveProfilePic(personalObject.optString("imgUrl"), filePath))
                profile.setImgPath(filePath);
            
            profile.setThumbnailUrl(personalObject.optString("thumbImgUrl"));
        }

        // All personal fields are written in one save at the end.
        profile.saveChanges(mContext);
    }

    /**
     * Downloads the URL synchronously into imageDestPath and returns true on success; a blank URL,
     * null response or any error returns false.
     */
    public boolean downloadAndSaveProfilePic(String profileThumbImgUrl, String imageDestPath){

        File profilePic = new File(imageDestPath);
        BaseHttpResponse baseHttpResponse = null;
        HttpResponse httpResponse = null;

        try {
            if(profileThumbImgUrl != null && !profileThumbImgUrl.trim().isEmpty()) {
                baseHttpResponse = JournalService.downloadFromURL(new URL(profileThumbImgUrl));
                httpResponse = baseHttpResponse.response;
            }

            if (httpResponse != null) {
                profilePic.createNewFile();
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedInputStream bis = new BufferedInputStream(inputStream);
                // The body is buffered in memory byte by byte before the file is written in one
                // call.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current;

                try {
                    while ((current = bis.read()) != -1) baf.append((byte) current);
                } finally {
                    bis.close();
                }

                FileOutputStream fos = new FileOutputStream(profilePic);
                try {
                    fos.write(baf.toByteArray());
                } finally {
                    fos.close();
                }

                BaseService.removeFromConnPool(baseHttpResponse.getClient());
                return true;
            }
        }catch(Exception e){
            Log.d("", "Exception in downloadAndSaveProfilePic() method ");
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return false;
    }


    /**
     * Overwrites every contact field from the reply; missing keys store empty strings.
     */
    private void parseContactDetails(JSONObject contactObject) {
        ContactInfo contactInfo = ContactInfo.fromPreferences(mContext);

        contactInfo.setAddress(contactObject.optString("address"));
        contactInfo.setApt(contactObject.optString("suiteOrApt"));
        contactInfo.setCity(contactObject.optString("city"));
        contactInfo.setState(contactObject.optString("state"));
        contactInfo.setZipCode(contactObject.optString("zip"));
        contactInfo.setCountry(contactObject.optString("country"));
        contactInfo.setEmail(contactObject.optString("email"));
        contactInfo.setPhone(contactObject.optString("landLineNo"));
        contactInfo.setMobilePrimary(contactObject.optString("mobilePrimaryNo"));
        contactInfo.setMobileSecondary(contactObject.optString("mobileSecondaryNo"));
        contactInfo.setFax(contactObject.optString("fax"));

        contactInfo.saveChanges(mContext);
    }

    private void parseHealthDetails(JSONObject healthObject) {
        HealthInfo healthInfo = HealthInfo.fromPreferences(mContext);

        // The stored weight's unit decides the suffix: " kg" if it contained kg, otherwise " lbs",
        // appended to the server's value.
        String value = (String) healthInfo.getValueByKey("Weight");

        healthInfo.clearConditions();
        healthInfo.clearGoals();

        String heightString = healthObject.optString("heightInCms");
        if (!heightString.equals(""))
            healthInfo.setHeightImperial(heightString);

        String weightString = healthObject.optString("weightInPounds");
        if ( value != null && !value.isEmpty() && value.contains("kg")) {
            String[] tokens = value.split(" ");
            weightString = weightString  + " kg";
        } else {
            weightString  = weightString  + " lbs";
        }

        healthInfo.setWeightImperial(weightString);

        JSONObject eContact = healthObject.optJSONObject("clientEmergencyDetails");
        if ( eContact != null ) {
            healthInfo.setEmergencyName(eContact.optString("emergencyName"));
            healthInfo.setEmergencyNumber(eContact.optString("emergencyNumber"));
        }

        JSONArray goals = healthObject.optJSONArray("clientGoals");

        if (goals != null) {
            value = "";
            // Goals, conditions and interests are each joined with ", "; ["Walk","Sleep"] becomes
            // "Walk, Sleep".
            for (int i = 0; i < goals.length(); i++) {
                if (value.length() > 0)
                    value += ", " + goals.optString(i);
                else
                    value = goals.optString(i);
            }

            healthInfo.addGoal("clientGoals", value);
        }

        JSONArray conditions = healthObject.optJSONArray("clientMedicalConditions");

        if (conditions != null) {
            value = "";
            for (int i = 0; i < conditions.length(); i++) {
                if (value.length() > 0)
                    value += ", " + conditions.optString(i);
                else
                    value = conditions.optString(i);
            }

            healthInfo.addCondition("conditions", value);
        }

        JSONArray interest = healthObject.optJSONArray("clientAreasOfInterest");
        if (interest != null) {
            value = "";
            for (int i = 0; i < interest.length(); i++) {
                if (value.length() > 0)
                    value += ", " + interest.optString(i);
                else
                    value = interest.optString(i);
            }

            healthInfo.addInterest("clientAreasOfInterest", value);
        }

        JSONArray allergies = healthObject.optJSONArray("clientAlergies");

        if (allergies != null) {
            for (int i = 0; i < allergies.length(); i++) {
                JSONObject objectAllergy = allergies.optJSONObject(i);

                // alergyType 1 is stored as a food allergy and 2 as other; any other type is
                // ignored.
                if (objectAllergy.optInt("alergyType") == 1) {
                    healthInfo.addFoodAllergy(objectAllergy.optString("alergyName"));
                } else if (objectAllergy.optInt("alergyType") == 2) {
                    healthInfo.addOtherAllergy(objectAllergy.optString("alergyName"));
                }
            }
        }

        healthInfo.saveChanges(mContext);
    }

/**
 * Response handler that turns server JSON for trackers, meals, appointments,
 * home safety and symptoms into tracker and form data.
 */
    /* *************************************/
    /* Tracker parser section              */
    /* *************************************/

    private Tracker parseTrackerObject(JSONObject trackerObject) throws JSONException, ParseException {
        // Returns null for tracker types unknown locally. Goals become Targets, each in its own
        // try, so one bad goal is logged and skipped; schedules become Reminders.
        JSONObject details = trackerObject.optJSONObject("trackerDetails");
        JSONArray goals = details.getJSONObject("goal").getJSONArray("trackerGoals");
        JSONArray schedule = details.getJSONArray("schedule");
        Tracker tracker;
        int id;
        String name, description, trackerCreaterName, badgeTitle, trackerGoal, displayMessage;
        id = trackerObject.getInt("trackerId");
        TrackerCategory.getTrackerCategoryById(mContext, details.getInt("categoryId"));
        TrackerType type = TrackerType.getTrackerTypeById(mContext, details.getInt("trackerTypeId"));
        if (type == null) {
            Log.w("Response", String.format("Tracker type %d not supported", details.getInt("trackerTypeId")));
            return null;
        }
        name = type.getName();
        // Medication trackers take trackerName; a goal with medInfoOutDTO later renames the
        // tracker after the drug.
        if (type.getDataSource().getId() == FormType.DataSource.MEDICATION.getId()) {
            name = details.optString("trackerName");
        }
        description = details.optString("description");
        displayMessage = details.optString("displayMessage");
        trackerCreaterName = trackerObject.optString("trackerCreator");
        badgeTitle = details.optString("badgeTitle");
        trackerGoal = details.optString("trackerTypeDescription");
        tracker = new Tracker(id, type);
        tracker.setName(name);
        tracker.setDescription(description);
        tracker.setDisplayMessage(displayMessage);
        tracker.setTrackerCreator(trackerCreaterName);
        tracker.setEnabled(details.getBoolean("isActive"));
        tracker.setBadgeTitle(badgeTitle);
        if (trackerGoal != null && !trackerGoal.isEmpty()) {
            tracker.setTrackerGoal(trackerGoal);
        }
        tracker.setStartDate(DateUtils.serverDateToMillis(details.getString("startDate"), TimeZone.getDefault()));
        String endDate = details.optString("endDate");
        // An end date moves to 23:59:00 local time of the same day; midnight on a day becomes
        // 23:59:00 that day.
        if (endDate.length() > 0) {
            long enteredEndDate = DateUtils.serverDateToMillis(endDate, TimeZone.getDefault());
            Calendar cal = Calendar.getInstance();
            // Set the time as 23:59:00
            cal.setTimeInMillis(enteredEndDate);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 0);
            long modifiedEndDate = cal.getTimeInMillis();
            tracker.setEndDate(modifiedEndDate);
        }
        for (int i = 0; i < goals.length(); i++) {
            try {
                JSONObject goal = goals.getJSONObject(i);
                int targetId = goal.getInt("id");
                ReadingType readingType;
                if (type.getDataSource().getId() == FormType.DataSource.MEDICATION.getId()) {
                    // Medication goals use the MEDICATION reading type, looked up by name.
                    readingType = ReadingType.getTrackerReadingTypeByName(mContext, "MEDICATION");
                } else {
                    readingType = ReadingType.getTrackerReadingTypeById(mContext, goal.getInt("trackerReadingTypeId"));
                }
                String fieldName = "";
                GoalUnit unit = null;
                if (!goal.optString("goalUnit").equals("")) {
                    unit = GoalUnit.getUnitByServerString(mContext, goal.getString("goalUnit"));
                }
                Target target = new Target(targetId, readingType, fieldName);
                // Read imperial values
                double max = goal.optDouble("upperLimitImperial", -1);
                // Limits default to -1 when absent, and -1 later means leave unset.
                double min = goal.optDouble("lowerLimitImperial", -1);
                // If metric is being used use the metric values
                if (unit != null && unit.isMetric()) {
                    max = goal.optDouble("upperLimitMetric", -1);
                    min = goal.optDouble("lowerLimitMetric", -1);
                }
                // imperial Values
                double targetValue = goal.optDouble("targetImperial", -1);
                // metric values
                double maxMetric = goal.optDouble("upperLimitMetric", -1);
                double minMetric = goal.optDouble("lowerLimitMetric", -1);
                // metric Values
                double targetValueMetric = goal.optDouble("targetMetric", -1);
                int setNumber = goal.optInt("setNumber");

                JSONObject medInfo = goal.optJSONObject("medInfoOutDTO");
                if (medInfo != null) {
                    String instructions = medInfo.optString("instructions");
                    String prescribedBy = medInfo.optString("prescribedBy");
                    String medicationName = medInfo.optString("medName", "");
                    String medicationStrengthUnit = medInfo.optString("strengthUnitName", "");
                    String medicationStrength = medInfo.optString("strength", "");
                    int medInfoId = medInfo.optInt("medInfoId");
                    int medType = medInfo.optInt("medTypeId");
                    // set the tracker name as "medication_name, medication_strength medication_strength_unit"
                    tracker.setName(medicationName + ", " + medicationStrength + " " + medicationStrengthUnit);
                    if (prescribedBy != null) {
                        target.setPrescribedBy(prescribedBy);
                    }
                    if (instructions != null) {
                        target.setInstructions(instructions);
                    }
                    if (medicationName != null) {
                        target.setMedicationName(medicationName);
                    }
                    if (medicationStrengthUnit != null) {
                        target.setMedicationStrengthUnit(medicationStrengthUnit);
                    }
                    if (medicationStrength != null) {
                        // Strength must be numeric; an empty strength throws and drops this target
                        // through the catch.
                        float strength = Float.parseFloat(medicationStrength);
                        target.setMedicationStrength(strength);
                    }
                    target.setMedInfoId(medInfoId);
                    target.setSetNumber(medType);
                }
                // Limits are set only when present (not -1); targets are set unless exactly 0, so
                // a missing target is stored as -1.
                if (max != -1) {
                    target.setMax((float) max);
                }
                if (min != -1) {
                    target.setMin((float) min);
                }
                if (targetValue != 0) {
                    target.setTarget((float) targetValue);
                }
                if (maxMetric != -1) {
                    target.setMaxMetric((float) maxMetric);
                }
                if (minMetric != -1) {
                    target.setMinMetric((float) minMetric);
                }
                if (targetValueMetric != 0) {
                    target.setTargetMetric((float) targetValueMetric);
                }
                if (setNumber != 0) {
                    target.setSetNumber(setNumber);
                }
                target.setGoalUnit(unit);
                tracker.addTarget(target);
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
        }
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject scheduleItem = schedule.getJSONObject(i);
            JSONArray reminders = scheduleItem.optJSONArray("reminder");
            JSONObject pattern = scheduleItem.getJSONObject("pattern");
            // Each reminder takes the schedule's RRULE; only reminders with a scheduletime are
            // added to the tracker.
            for (int j = 0; j < reminders.length(); j++) {
                try {
                    JSONObject reminder = (JSONObject) reminders.get(j);
                    if (reminder != null) {
                        Long reminderId = reminder.getLong("id");
                        String reminderText = reminder.optString("reminderMessage", "");
                        RRule rRule = new RRule(pattern.getString("rrule"));
                        boolean isNotification = reminder.getBoolean("isNotification");
                        boolean isActive = reminder.getBoolean("isActive");
                        Reminder primaryReminder = new Reminder(reminderText, Status.PENDING, rRule);
                        primaryReminder.setServerId(reminderId);
                        primaryReminder.setTrackerId(tracker.getId());
                        primaryReminder.setReminderType(TrackerService.ReminderType.TRACKER);

                        ArrayList<TrackerService.ReminderMode> modes = new ArrayList<>();
                        JSONArray modesIds = reminder.optJSONArray("reminderModeIds");
                        if (modesIds != null) {
                            for (int k = 0; k < modesIds.length(); k++) {
                                modes.add(TrackerService.ReminderMode.getReminderModeById(modesIds.getInt(k)));
                            }
                        }

                        primaryReminder.setModes(modes);
                        primaryReminder.setActive(isActive);
                        primaryReminder.setNotification(isNotification);
                        if (!reminder.optString("scheduletime").equals("")) {
                            long offsetTime = -1;
                            if (!reminder.optString("reminderOffset").equals("")) {
                                // reminderOffset must be numeric when present; it is applied only
                                // when not negative.
                                offsetTime = Long.parseLong(reminder.optString("reminderOffset"));
                            }
                            long scheduleTimeInMillis = reminder.getLong("scheduletime");
                            primaryReminder.setStartTime(scheduleTimeInMillis);
                            if (offsetTime > -1) {
                                primaryReminder.setRminderOffset(offsetTime);
                            }
                            // Use the tracker type's log name as the form name
                            if (tracker.getType().getLogName() != null) {
                                primaryReminder.setFormName(tracker.getType().getLogName());
                            }
                            tracker.addReminder(primaryReminder);
                        }
                    }
                } catch (Exception e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                }
            }
        }
        return tracker;
    }

    private void parseMealInfo(JSONObject metaDetails, Form form) throws JSONException {
            String[] strMealNames = {"Breakfast", "Lunch", "Snack", "Dinner" };
            // mealTypeId 1 to 4 maps to Breakfast, Lunch, Snack, Dinner; 3 gives Snack.
            int i = Integer.parseInt(metaDetails.getString("mealTypeId"));
            if (i <= strMealNames.length){
                if (form.getReadings().get("MEAL_TYPE")!= null) {
                    form.getReadings().get("MEAL_TYPE").setValue(String.valueOf(strMealNames[i - 1]));
                }
            }
            // manualCalories is copied when non-negative, otherwise cleared to null.
            if (form.getMeta().get("manualCalories") != null && metaDetails.optDouble("manualCalories", -1) >=0){
                form.getMeta().get("manualCalories").setValue(String.valueOf(metaDetails.optDouble("manualCalories")));
            } else if (form.getMeta().get("manualCalories") != null) {
                form.getMeta().get("manualCalories").setValue(null);
            }
            // mealMetaInfo is a string holding JSON and is parsed separately; each non-empty entry
            // fills a hidden meta field that must exist.
            JSONTokener tokener = new JSONTokener(
                metaDetails.getString("mealMetaInfo").toString());
            JSONObject metaInfo = (JSONObject) tokener.nextValue();
            if(metaInfo != null) {
                if(metaInfo.optString("withWhom").length() > 0){
                    Field field = form.getMeta().get("with_whom");
                    field.setType(FieldType.HIDDEN);
                    field.setValue(metaInfo.getString("withWhom"));
                }
            if(metaInfo.optString("location").length() > 0){
                Field field = form.getMeta().get("where");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaInfo.getString("location"));
            }
            if(metaInfo.optString("reason").length() > 0){
                Field field = form.getMeta().get("reason");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaInfo.getString("reason"));
            }
            if(metaInfo.optString("activity").length() > 0){
                Field field = form.getMeta().get("what_i_was_doing");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaInfo.getString("activity"));
            }
            if(metaInfo.optString("mealDesc").length() > 0){
                Field field = form.getMeta().get("TextNoteItem");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaInfo.getString("mealDesc"));
            }
            }
            // Food items are parsed only when the form has no children yet; a nutrition task then
            // runs on the thread pool.
            if (form.getChildren() == null  || form.getChildren().size() <= 0) {
                JSONArray foodItems = metaDetails.getJSONArray("foodItems");
                parseFoodItems(form, foodItems);
                new NutritionDetailTask(mContext, form).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
    }

    // Get the food item information  and parse
    private void parseFoodItems(Form form, JSONArray foodItems) {
        // Each food item becomes a FOOD_ITEM child form holding a FoodItem object field; numeric
        // values are parsed from strings, and one bad item stops the rest through the catch.
        try {
            for (int j = 0; j < foodItems.length(); j++) {
                String name = foodItems.getJSONObject(j).optString("foodName");
                String vignetFoodCode = foodItems.getJSONObject(j).optString("vignetFoodCode");
                int inputId = Integer.parseInt(foodItems.getJSONObject(j).optString("inputTypeId"));
                int dataId = Integer.parseInt(foodItems.getJSONObject(j).optString("dataSourceId"));
                Double calories = Double.parseDouble(foodItems.getJSONObject(j).optString("calories"));
                int foodItemId = Integer.parseInt(foodItems.getJSONObject(j).optString("foodItemId"));
                Double noOfServings = Double.parseDouble(foodItems.getJSONObject(j).optString("numOfPortion"));
                long portionCode = 0;
                try {
                    portionCode = Long.parseLong(foodItems.getJSONObject(j)
                        .optString("portionCode"));
                }
                catch(NumberFormatException ex)
                {
                    // portion code stays 0 when it is missing or not numeric
                }
                InputTypeId inputTypeId = InputTypeId.getInputTypeId(inputId);
                DataSourceIds dataSourceId = DataSourceIds.getDatSourceId(dataId);
                String upc = null;
                String itemImagepath = null;
                JSONArray foodItemImages = null;
                JSONObject additionalInfo = foodItems.getJSONObject(j).optJSONObject("foodItemAdditionalInfo");
                if(additionalInfo != null) {
                    upc = additionalInfo.optString("upc");
                    itemImagepath = additionalInfo.optString("thumbnailImagePath");
                    foodItemImages = additionalInfo.optJSONArray("foodItemImages");
                }
                FoodItem foodItem = new FoodItem(name, vignetFoodCode, dataSourceId, inputTypeId);
                foodItem.setUPC(upc);
                if(foodItemImages != null) {
                    String []imagePaths=new String[foodItemImages.length()];
                    for (int k=0;k< foodItemImages.length(); k++){
                        imagePaths[k]=foodItemImages.get(k).toString();
                    }
                    foodItem.setImageUrls(imagePaths);
                }
                try {
                    if(itemImagepath != null && itemImagepath.length() > 0){
                        foodItem.setUrl(new URL(itemImagepath));
                    }
                } catch (MalformedURLException e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR,e);
                }
                foodItem.setCalories(calories);
                foodItem.setServerId(foodItemId);
                foodItem.setPortionCode(portionCode);
                foodItem.setNoOfServings(noOfServings);
                FormCategory category = FormCategory.getCategoryFromName("CHILD_FORM");
                // The child is loaded by the FOOD_ITEM id rather than created, so that form must
                // already exist locally.
                Form childForm = Form.findFormById(mContext, FormType.FOOD_ITEM, category, false);
                childForm.setType(FormType.getTypeByName("FOOD_ITEM", category, mContext));
                Field foodItemField = new Field(false,  mContext.getResources().getString(R.string.food_item_object_label) , null);
                foodItemField.setValue(foodItem);
                foodItemField.setType(FieldType.OBJECT);
                foodItemField.setServerId(foodItemId);
                childForm.addField(mContext.getResources().getString(R.string.food_item_object_label), foodItemField,false);
                form.addChild(childForm);
            }
        }catch (Exception exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
    }

    /**
     * TYPE and PROVIDER are set only when present; LOCATION, REASON, INSTRUCTIONS and
     * FOLLOW_UP_INSTRUCTIONS are cleared to "" when missing.
     */
    private void parseAppointmentMetaInfo(JSONObject metaDetails, Form form) throws JSONException {

        if(metaDetails.opt("TYPE") != null && form.getMeta().containsKey("RadiationType")){
            form.getMeta().get("RadiationType").setValue(String.valueOf(metaDetails.optString("TYPE")));
        }
        if(metaDetails.opt("PROVIDER") != null && form.getMeta().containsKey("Provider")){
            form.getMeta().get("Provider").setValue(String.valueOf(metaDetails.optString("PROVIDER")));
        }
        if(metaDetails.opt("LOCATION") != null && form.getMeta().containsKey("Location")){
            form.getMeta().get("Location").setValue(String.valueOf(metaDetails.optString("LOCATION")));
        }
        else if(form.getMeta().containsKey("Location")){
            form.getMeta().get("Location").setValue("");
        }
        if(metaDetails.opt("REASON") != null && form.getMeta().containsKey("Reason")){
            form.getMeta().get("Reason").setValue(String.valueOf(metaDetails.optString("REASON")));
        }
        else if(form.getMeta().containsKey("Reason")){
            form.getMeta().get("Reason").setValue("");
        }

        if(metaDetails.opt("INSTRUCTIONS") != null && form.getMeta().containsKey("Instruction")){
            form.getMeta().get("Instruction").setValue(String.valueOf(metaDetails.optString("INSTRUCTIONS")));
        }
        else if(form.getMeta().containsKey("Instruction")){
            form.getMeta().get("Instruction").setValue("");
        }
        if(metaDetails.opt("FOLLOW_UP_INSTRUCTIONS") != null && form.getMeta().containsKey("FollowUpInstruction")){
            form.getMeta().get("FollowUpInstruction").setValue(String.valueOf(metaDetails.optString(
                "FOLLOW_UP_INSTRUCTIONS")));
        } else if(form.getMeta().containsKey("FollowUpInstruction")){
            form.getMeta().get("FollowUpInstruction").setValue("");
        }
    }

    /**
     * All ten checklist keys are required; each value goes to the meta field keyed by its
     * localized label string.
     */
    private void parseHomeSafetyMetaInfo(JSONObject metaDetails, Form form) throws JSONException{
        form.getMeta().get(mContext.getString(R.string.lbl_electric_service)).setValue(String.valueOf(metaDetails.getString("ELECTRIC_SERVICE")));
        form.getMeta().get(mContext.getString(R.string.lbl_stairs)).setValue(String.valueOf(metaDetails.getString("STAIRS_WITH_RAILINGS")));
        form.getMeta().get(mContext.getString(R.string.lbl_working_phone)).setValue(String.valueOf(metaDetails.getString("WORKING_PHONE_SERVICE")));
        form.getMeta().get(mContext.getString(R.string.lbl_no_rugs)).setValue(String.valueOf(metaDetails.getString("NO_THROW_RUGS")));
        form.getMeta().get(mContext.getString(R.string.lbl_working_fridge)).setValue(String.valueOf(metaDetails.getString("WORKING_REFRIGERATOR")));
        form.getMeta().get(mContext.getString(R.string.lbl_heat)).setValue(String.valueOf(metaDetails.getString("ADEQUATE_HEAT_VENTILATION")));
        form.getMeta().get(mContext.getString(R.string.lbl_running_water)).setValue(String.valueOf(metaDetails.getString("RUNNING_HOT_WATER")));
        form.getMeta().get(mContext.getString(R.string.lbl_smoke_detector)).setValue(String.valueOf(metaDetails.getString("WORKING_SMOKE_DETECTOR")));
        form.getMeta().get(mContext.getString(R.string.lbl_bathroom)).setValue(String.valueOf(metaDetails.getString("MAIN_BEDROOM_BATHROOM_ON_SAME_FLOOR")));
        form.getMeta().get(mContext.getString(R.string.lbl_home_entrance)).setValue(String.valueOf(metaDetails.getString("EASY_ACCESS_TO_ENTRANCE")));

    }
    /**
     * Values are copied only when non-empty and not the literal string "null".
     */
    private void parseSymptomMetaInfo(JSONObject metaDetails, Form form) throws JSONException{
        if(!metaDetails.optString("BODY_LOCATION").equals("")){
            String value =  metaDetails.getString("BODY_LOCATION");
            if(!value.equals("null")) {
                form.getMeta().get("BODY_LOCATION").setValue(value);
            }
        }

        if(!metaDetails.optString("INTENSITY").equals("") ) {
            String value =  metaDetails.getString("INTENSITY");
            if(!value.equals("null")) {
                form.getMeta().get("INTENSITY").setValue(value);
            }
        }
        if(!metaDetails.optString("SYMPTOM_NAME").equals("") ) {
            String value = metaDetails.getString("SYMPTOM_NAME");
            if(!value.equals("null")) {
                form.getMeta().get("SYMPTOM_NAME").setValue(value);
            }
        }

        if(metaDetails.has("textNote")
            && form.getMeta().containsKey("TextNoteItem")){
            form.getMeta().get("TextNoteItem").setValue(metaDetails.get("textNote"));
        }

    }


    private void parseWorkoutDetails(JSONObject detailsObject, Form form) throws JSONException {
        for (int i = 0; i < detailsObject.getJSONArray("readings").length(); i++) {
            JSONObject reading = detailsObject.getJSONArray("readings").getJSONObject(i);
            ReadingType ty = ReadingType.getReadingTypeById(mContext, reading.getInt("readingTypeId"));

            // DISTANCE uses the reading's unit, falling back to mi; metric units take
            // readingMetric, others readingImperial.
            if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "DISTANCE").getId()) {
                GoalUnit goaltype = GoalUnit.getUnitByServerString(mContext, reading.optString("unit"));
                if (goaltype == null) {
                    goaltype = GoalUnit.getUnitByServerString(mContext, "mi");
                }
                if (goaltype.isMetric()) {
                    form.getReadings().get("DISTANCE").setValue(reading.getDouble("readingMetric"));
                    form.getReadings().get("DISTANCE").setUnit(goaltype);
                } else {
                    form.getReadings().get("DISTANCE").setValue(reading.getDouble("readingImperial"));
                    form.getReadings().get("DISTANCE").setUnit(goaltype);
                }
                form.getReadings().get("DISTANCE").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
            }
            if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "FLOORS").getId()) {
                form.getReadings().get("FLOORS").setValue(reading.getDouble("readingImperial"));
                form.getReadings().get("FLOORS").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
            }
            String name = detailsObject.optString("name", null);
            // Automatic-mode logs, or logs with the fixed activity name checked here, record the
            // data source id and a fixed workout-source label.
            if ((form.getMode() != null && form.getMode() == LogModes.AUTOMATIC) || (name != null && name.equalsIgnoreCase("FitBit Activity"))) {
                form.getMeta().get("DataSource").setValue(reading.get("dataSourceId"));
                form.getMeta().get("WORKOUT_SOURCE").setValue("FitBit");
            }

            if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "CALORIES").getId()) {
                form.getReadings().get("CALORIES").setValue(reading.getDouble("readingImperial"));
                form.getReadings().get("CALORIES").setUnit(GoalUnit.getUnitByServerString(mContext, "cal"));
                form.getReadings().get("CALORIES").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
            }

            if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "STEPS").getId()) {
                form.getReadings().get("STEPS").setValue(reading.getDouble("readingImperial"));
                form.getReadings().get("STEPS").setUnit(GoalUnit.getUnitByServerString(mContext, "STRIDES"));
                form.getReadings().get("STEPS").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
            }

            if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "DURATION").getId()) {
                form.getReadings().get("DURATION").setValue(reading.getDouble("readingImperial"));
                form.getReadings().get("DURATION").setUnit(GoalUnit.getUnitByServerString(mContext, "min"));
                form.getReadings().get("DURATION").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
            }
        }
        if (!detailsObject.optString("name").equals("")) {
            form.getMeta().get("workoutName").setValue(detailsObject.optString("name"));
        }

        if (detailsObject.optInt("intensity", -1) != -1) {
            // intensity is 1-based into the Intensity options; 2 picks the second option.
            form.getMeta().get("Intensity").setValue(form.getMeta().get("Intensity").getOptions().get(detailsObject.optInt("intensity", 1) - 1));
        }

        if (detailsObject.has("textNote") && form.getMeta().containsKey("TextNoteItem")) {
            form.getMeta().get("TextNoteItem").setValue(detailsObject.get("textNote"));
        }
    }


    private void parseSleepDetails(JSONObject detailsObject, Form form) throws JSONException {

        long sleep_duration = 0;
        long awake = 0;
        long awake_restless = 0;
        long restless = 0;
        long formattedSleepTime = 0;
        long endTime = 0;
        for (int i = 0; i < detailsObject.getJSONArray("readings").length(); i++) {
            JSONObject reading = detailsObject.getJSONArray("readings").getJSONObject(i);
            ReadingType ty = ReadingType.getReadingTypeById(mContext,reading.getInt("readingTypeId"));
            if (ty != null) {
                if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "SLEEP_DURATION").getId()) {
                    // Duration is in minutes and the value stored is when sleep began: 450 minutes
                    // before 07:00 gives 23:30.
                    Long timeEnded = (Long) form.getReadings().get("dateTime").getValue();
                    Long timeSlept = timeEnded - reading.getLong("readingImperial") * 60000;
                    sleep_duration = reading.getLong("readingImperial");
                    form.getReadings().get("SLEEP_DURATION").setValue(timeSlept);
                    form.getReadings().get("SLEEP_DURATION").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));

                    endTime = (Long) form.getReadings().get("dateTime").getValue();
                    long millis = reading.getLong("readingImperial") * 60000;
                    long hours = TimeUnit.MILLISECONDS.toHours(millis);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours
                            (millis));
                    // A readable duration is stored too: 450 minutes gives "7 hr 30 min".
                    final String sleepTime = hours + " hr " + minutes + " min";
                    form.getMeta().get("SLEEP_DURATION_FIT").setValue(sleepTime);

                }
                if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "TIME_TAKEN_TO_FALL_ASLEEP").getId()) {
                    form.getMeta().get("TIME_TO_FALL_ASLEEP").setValue(reading.getDouble("readingImperial"));
                    form.getMeta().get("TIME_TO_FALL_ASLEEP").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
                if (ty.getLabel().equalsIgnoreCase("AWAKE_COUNT")) {
                    form.getMeta().get("AWAKE_COUNT").setValue(reading.getDouble("readingImperial"));
                    form.getMeta().get("AWAKE_COUNT").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                    form.getMeta().get("SLEEP_SOURCE").setValue("FitBit");
                    form.getMeta().get("DataSource").setValue(reading.get("dataSourceId"));
                }
                if (ty.getLabel().equalsIgnoreCase("AWAKE_DURATION")) {
                    awake = (int) reading.getDouble("readingImperial");
                    // Awake and restless durations add up into AWAKE_RESTLESS, set after the loop.
                    awake_restless = awake_restless + awake;
                }
                if (ty.getLabel().equalsIgnoreCase("EFFICIENCY")) {
                    form.getMeta().get("EFFICIENCY").setValue(reading.getDouble("readingImperial"));
                    form.getMeta().get("EFFICIENCY").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
                if (ty.getLabel().equalsIgnoreCase("MINUTES_AFTER_WAKEUP")) {
                    form.getMeta().get("MINUTES_AFTER_WAKEUP").setValue(reading.getDouble("readingImperial"));
                    form.getMeta().get("MINUTES_AFTER_WAKEUP").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
                if (ty.getLabel().equalsIgnoreCase("RESTLESS_COUNT")) {
                    form.getMeta().get("RESTLESS_COUNT").setValue(reading.getDouble("readingImperial"));
                    form.getMeta().get("RESTLESS_COUNT").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
                if (ty.getLabel().equalsIgnoreCase("RESTLESS_DURATION")) {
                    restless = reading.getInt("readingImperial");
                    awake_restless = awake_restless + restless;
                }
                if (ty.getLabel().equalsIgnoreCase("TIME_IN_BED")) {
                    form.getMeta().get("TIME_IN_BED").setValue(reading.getDouble("readingImperial"));
                    form.getMeta().get("TIME_IN_BED").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
                if (form.getType().getTypeId() == FormType.SLEEP &&
                        form.getMode() == LogModes.AUTOMATIC && ty.getLabel().equalsIgnoreCase("SLEEP_START")) {
                    long sleepTime = reading.getLong("readingImperial");
                    String time = DateUtils.prettifyTime(sleepTime);
                    form.getMeta().get("SLEEP_START").setValue(time);
                    form.getMeta().get("SLEEP_START").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
            }
        }

        form.getMeta().get("AWAKE_RESTLESS").setValue(awake_restless);

        // For manual logs with restless time, the start is the end minus sleep, restless and last
        // awake minutes: 07:00 minus 420 + 20 + 10 gives 23:30.
        if(form.getType().getTypeId() == FormType.SLEEP && form.getMode() == LogModes.MANUAL) {
            if (restless > 0) {
                formattedSleepTime = (sleep_duration + restless + awake) * 60 * 1000;
                String sleepStartTime = DateUtils.prettifyTime(endTime - formattedSleepTime);
                form.getMeta().get("SLEEP_START").setValue(sleepStartTime);
            }
        }
        if (detailsObject.has("textNote") && form.getMeta().containsKey("TextNoteItem")) {
            form.getMeta().get("TextNoteItem").setValue(detailsObject.get("textNote"));
        }
        if (detailsObject.optJSONObject("metaInfo") != null) {
            parseSleepMetaInfo(detailsObject.getJSONObject("metaInfo"), form);
        }
    }

    private void parseJournalDetails(JSONObject detailsObject, Form form) throws JSONException {
        JSONArray metrics = detailsObject.getJSONArray("readings");
        for (int i = 0; i < metrics.length(); i++) {
            Double d = 0.0;
            // Entries without readingTypeId are skipped, as are readings whose unit is unknown
            // locally.
            Integer id = ((JSONObject) metrics.get(i)).optInt("readingTypeId", -1);
            ReadingType ty = ReadingType.getReadingTypeById(mContext, id);
            if (id == -1) {
                continue;
            }
            Field item = new Field(false, ty.getLabel(), FieldType.DECIMAL);
            GoalUnit gty = GoalUnit.getUnitByServerString(mContext, ((JSONObject) metrics.get(i)).optString("unit"));
            if (gty != null) {
                item.setUnit(gty);
                item.setReadingType(ty);
                if (gty.isMetric()) {
                    d = ((JSONObject) metrics.get(i)).optDouble("readingMetric");
                } else {
                    d = ((JSONObject) metrics.get(i)).optDouble("readingImperial");
                }
                // Values are rounded to two decimals: 72.456 becomes 7245.6, rounds to 7246, then
                // 72.46.
                d = (double) Math.round(d * 100) * 1.0 / 100;
                item.setValue(d);
                item.setReadingId(((JSONObject) metrics.get(i)).optInt("id",-1));
                form.addField(item.getLabel(), item, true);
            }
        }
        JSONObject metaArray = detailsObject.optJSONObject("metaInfo");
        if (metaArray != null) {
            // Each metaInfo key becomes a text field; textNote is renamed TextNoteItem to match
            // the optional text-note field.
            for (Iterator<String> keysIterator = metaArray.keys(); keysIterator.hasNext(); ) {
                String s = keysIterator.next();
                String k = metaArray.getString(s);
                if (s.compareToIgnoreCase("textNote") == 0) {
                    s = "TextNoteItem";
                }
                Field item = new Field(false, s, FieldType.TEXT);
                item.setValue(k);
                form.addField(s, item, false);
            }
        }
    }

    private void parseSleepMetaInfo(JSONObject meta, Form form) throws JSONException {
        if (meta.optString("QUALITY") != null && !meta.optString("QUALITY").equals("")) {
            int quality = meta.optInt("QUALITY", 0);
            // QUALITY is 1-based into the Quality options; 0 or an index past the list is ignored.
            if (quality != 0 && quality <= form.getMeta().get("Quality").getOptions().size()) {

                String qualityValue = form.getMeta().get("Quality").getOptions().get(quality - 1);
                form.getMeta().get("Quality").setValue(qualityValue);
            }
        }
        if (meta.optString("SLEEP_WALKING") != null && !meta.optString("WOKE_UP_FEELING").equals("")) {
            String feeling = meta.optString("WOKE_UP_FEELING");
            // The feeling is copied unless empty or the literal "null".
            if (feeling != null && !feeling.equals("null")) {
                form.getMeta().get("Feeling").setValue(feeling);
            }

        }
        if (meta.has("textNote") && form.getMeta().containsKey("TextNoteItem")) {
            form.getMeta().get("TextNoteItem").setValue(meta.get("textNote"));
        }
    }

    /**
     * readingMetric is a 0-based index into the matching field's options, so 0 picks the first.
     */
    private void parseMultiSymptomsDetails(JSONObject detailsObject, Form form) throws JSONException {
        for (int i = 0; i < detailsObject.getJSONArray("readings").length(); i++) {
            JSONObject reading = detailsObject.getJSONArray("readings").getJSONObject(i);
            int id = reading.getInt("readingTypeId");

            for (Field item : form.getReadings().values()) {
                if (item.getReadingType() != null && item.getReadingType().getId() == id) {
                    item.setValue(item.getOptions().get(reading.getInt("readingMetric")));
                    item.setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                    item.setUnit(GoalUnit.getUnitByServerString(mContext, "COUNT"));
                }
            }
        }
        if (detailsObject.optJSONObject("metaInfo") != null) {
            parseSymptomMetaInfo(detailsObject.getJSONObject("metaInfo"), form);
        }
    }

    private void parseSymptomsDetails(JSONObject detailsObject, Form form) throws JSONException {
        if (detailsObject.getJSONArray("readings").length() > 0) {
            ReadingType ty = ReadingType.getReadingTypeById(mContext,detailsObject.getJSONArray("readings").getJSONObject(0).getInt("readingTypeId"));
            String symptomName = ty.getLabel();
            form.getMeta().get("SYMPTOM_NAME").setValue(symptomName);
            form.getMeta().get("SYMPTOM_NAME").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(0).getInt("id"));
        }
        if (detailsObject.optJSONObject("metaInfo") != null) {
            parseSymptomMetaInfo(detailsObject.getJSONObject("metaInfo"), form);
        }
    }

    private void parseWoundDetails(JSONObject detailsObject, Form form) throws JSONException {
        if (detailsObject.getJSONArray("readings").getJSONObject(0).getInt("readingImperial") == 1) {
            form.getMeta().get(mContext.getString(R.string.lbl_changed_dressing)).setValue(mContext.getString(R.string.yes));
        } else if (detailsObject.optJSONObject("metaInfo") != null) {
            if (detailsObject.getJSONObject("metaInfo").getString("CHANGED_DRESSING").equals("Don't Remember")) {
                form.getMeta().get(mContext.getString(R.string.lbl_changed_dressing)).setValue(mContext.getString(R.string.dont_remember));
            }
        } else {
            form.getMeta().get(mContext.getString(R.string.lbl_changed_dressing)).setValue(mContext.getString(R.string.no));
        }
        form.getMeta().get(mContext.getString(R.string.lbl_changed_dressing)).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(0).getInt("id"));
    }

    private void parseHomeSafetyDetails(JSONObject detailsObject, Form form) throws JSONException {
        if (detailsObject.optJSONObject("metaInfo") != null) {
            parseHomeSafetyMetaInfo(detailsObject.getJSONObject("metaInfo"), form);
        }
    }

    /**
     * readingImperial 1 gives Yes, anything else No; the first reading's id is kept.
     */
    private void parseAppointmentDetails(JSONObject detailsObject, Form form) throws JSONException {
        if (detailsObject.getJSONArray("readings").getJSONObject(0).getInt("readingImperial") == 1) {
            form.getReadings().get("WENT_TO_APPOINTMENT").setValue("Yes");
        } else {
            form.getReadings().get("WENT_TO_APPOINTMENT").setValue("No");
        }
        form.getReadings().get("WENT_TO_APPOINTMENT").setReadingId(detailsObject.getJSONArray("readings").getJSONObject(0).getInt("id"));

        if (detailsObject.optJSONObject("metaInfo") != null) {
            parseAppointmentMetaInfo(detailsObject.getJSONObject("metaInfo"), form);
        }
    }


    /**
     * Each section gets a container titled with spaces for underscores and one NUMBER field per
     * repetition: "Leg_Press" gives section "Leg Press" and fields Leg_Press_1, Leg_Press_2.
     */
    private void parseExerciseDetails(JSONObject detailsObject, Form form) throws JSONException {
        int exercisesetNumber;
        JSONArray sections = detailsObject.getJSONArray("exerciseDetails");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            JSONArray repetations = section.getJSONArray("repetitions");

            String originalexerciseTitle = section.getString("exerciseType");
            String exerciseTitle;
            if (originalexerciseTitle.contains("_"))
                exerciseTitle = originalexerciseTitle.replaceAll("_", " ");
            else
                exerciseTitle = originalexerciseTitle;


            if (exerciseTitle != null && !form.getMeta().containsKey(exerciseTitle)) {
                Field fieldTypeSection = new Field(false, exerciseTitle, FieldType.SECTION_CONTAINER);
                form.addField(exerciseTitle, fieldTypeSection, false);
            }

            for (exercisesetNumber = 0; exercisesetNumber < repetations.length(); exercisesetNumber++) {
                final String fieldName = originalexerciseTitle + "_" + (exercisesetNumber + 1);

                if (form.getMeta().containsKey(fieldName)) {
                    form.getMeta().get(fieldName).setExerciseType(ExerciseType.getExerciseTypeByName(mContext,originalexerciseTitle));
                    form.getMeta().get(fieldName).setValue(Integer.parseInt(repetations.get(exercisesetNumber).toString()));
                } else {
                    Field fieldTypeText = new Field(false, fieldName, FieldType.NUMBER);
                    fieldTypeText.setExerciseType(ExerciseType.getExerciseTypeByName(mContext,originalexerciseTitle));
                    fieldTypeText.setValue(Integer.parseInt(repetations.get(exercisesetNumber).toString()));

                    form.addField(fieldName, fieldTypeText, false);
                }
            }
        }
        JSONObject metaInfo = detailsObject.optJSONObject("metaInfo");
        if (metaInfo != null) {
            parseExerciseMetaInfo(metaInfo,form);
        }

    }

    /**
     * Existing non-asset meta fields take the value; missing keys or asset fields get a new NUMBER
     * field holding the string.
     */
    private void parseExerciseMetaInfo(JSONObject meta, Form form) throws JSONException {
        Field exerciseInfo = null;
        for (Iterator<String> keysIterator = meta.keys(); keysIterator.hasNext(); ) {
            String key = keysIterator.next();
            String value = meta.getString(key);
            exerciseInfo = form.getMeta().get(key);

            if (exerciseInfo == null || exerciseInfo.isAsset()) {
                Field fieldTypeText = new Field(false, key, FieldType.NUMBER);
                fieldTypeText.setValue(value);
                form.addField(key, fieldTypeText, false);
            } else {
                form.getMeta().get(key).setValue(value);
            }
        }
    }


    private void parseMedicationDetails(JSONObject detailsObject, Form baseForm) throws JSONException {
        JSONObject medInfoDTO = detailsObject.getJSONObject("medInfoDTO");
        LinkedHashMap<String, Field> fields = baseForm.getMeta();
        LinkedHashMap<String, Field> reading = baseForm.getReadings();

        Field medicine = fields.get("MedLogEntry");
        medicine.setValue(medInfoDTO.get("medName"));

        // Strength is rounded to the nearest integer and its unit resolved by server string.
        Field strenghtReading = reading.get("strengthValue");
        Integer strengthValue = Math.round(Float.parseFloat(medInfoDTO.get("strenght").toString()));
        String strengthUnit = medInfoDTO.get("strengthUnitName").toString();
        strenghtReading.setValue(strengthValue);
        strenghtReading.setUnit(GoalUnit.getUnitByServerString(mContext,strengthUnit));

        Field goalUnitMedField = fields.get("MedGoalUnit");
        goalUnitMedField.setValue(medInfoDTO.get("strengthUnitName").toString());

        String medName = MedicationType.getMedNameById(medInfoDTO.getInt("medTypeId"));
        Field medTypeLogEntry = fields.get("MedType");
        medTypeLogEntry.setValue(medName);

        Field medConsumption = fields.get("MedConsumption");
        // isConsumed is 1-based into the MedConsumption options.
        medConsumption.setValue(medConsumption.getOptions().get(detailsObject.getInt("isConsumed") - 1));

        Field medReading = reading.get("MEDICATION");
        // Dosage is truncated to an int: "1.5" gives 1.
        Integer doseValue = (int) Float.parseFloat(detailsObject.getString("dosage"));
        String doseUnit = detailsObject.getString("doseUnit");
        medReading.setValue(doseValue);
        medReading.setUnit(GoalUnit.getUnitByServerString(mContext,doseUnit));

        JSONObject objectmetainfo = detailsObject.getJSONObject("metaInfo");
        String classreason = objectmetainfo.optString("REASON");
        Field missedDoseReason = fields.get("ReasonForMissedDose");
        missedDoseReason.setValue(classreason);
    }




  /**
   * Queues downloads for server media not yet stored for this journal entry; images, meal images,
   * voice notes and meal files each use their own id and path keys. Items are only queued;
   * parseLogArray starts the download after the batch.
   */
  private void parseMedia(JSONObject details, Form form) throws JSONException, IOException {
    if (details.optJSONArray("images") != null || details.optJSONArray("voiceNotes") != null
        || details.optJSONArray("mealImages") != null || details.optJSONArray("mealFiles") != null) {

      //== image handle
      if (details.optJSONArray("images") != null) {
        List<Asset> assets;

        MediaManager mediaManager = MediaManager.getInstance(mContext);
        assets = mediaManager.getJournalAssets(form.getJournalId());

        if (details.getJSONArray("images").length() > 0) {

          JSONArray serverImages = details.getJSONArray("images");
          Map<Integer, JSONObject> mappedServerImages = new HashMap<Integer, JSONObject>();
          List<Integer> keySet = new ArrayList<Integer>();

          for (int i = 0; i < serverImages.length(); i++) {
            JSONObject imageObj = serverImages.getJSONObject(i);
            mappedServerImages.put(imageObj.optInt("sequenceNo"), imageObj);
            keySet.add(imageObj.optInt("sequenceNo"));
          }

          // Images are walked in sequenceNo order and the next sequence number becomes the highest
          // plus one: numbers 2 and 5 set it to 6.
          Collections.sort(keySet);

          JSONObject serverImage;

          for (int i = 0; i < keySet.size(); i++) {
            serverImage = mappedServerImages.get(keySet.get(i));

            //update image sequence no
            if (i == keySet.size() - 1) {
              form.setImageSequenceNo(serverImage.optInt("sequenceNo") + 1);
            }

            boolean assetExists = false;

            // if image exists then no need to download image
            for (Asset asset : assets) {
              // An image counts as present when a local IMAGE asset has the same server id.
              if (asset.getAssetType() == MediaManager.AssetType.IMAGE
                  && asset.getServerId() == serverImage.getInt("id")) {
                assetExists = true;
                break;
              }
            }

            if (!assetExists) {
              AssetDownloadIntentService.getInstance(mContext).addAssetInfo(serverImage.getString("path"),
                  form.getJournalId(),
                  serverImage.getInt("id"));

            }
          }
        }
      }

      //== meal image handle
      if (details.optJSONArray("mealImages") != null) {
        List<Asset> assets;

        MediaManager mediaManager = MediaManager.getInstance(mContext);
        assets = mediaManager.getJournalAssets(form.getJournalId());

        if (details.getJSONArray("mealImages").length() > 0) {

          JSONArray serverImages = details.getJSONArray("mealImages");
          Map<Integer, JSONObject> mappedServerImages = new HashMap<Integer, JSONObject>();
          List<Integer> keySet = new ArrayList<Integer>();

          for (int i = 0; i < serverImages.length(); i++) {
            JSONObject imageObj = serverImages.getJSONObject(i);
            mappedServerImages.put(imageObj.optInt("sequenceNo"), imageObj);
            keySet.add(imageObj.optInt("sequenceNo"));
          }

          Collections.sort(keySet);

          JSONObject serverImage;

          for (int i = 0; i < keySet.size(); i++) {
            serverImage = mappedServerImages.get(keySet.get(i));

            //update meal sequence no
            if (i == keySet.size() - 1) {
              form.setImageSequenceNo(serverImage.optInt("sequenceNo") + 1);
            }

            boolean assetExists = false;

            // if image exists then no need to download image
            for (Asset asset : assets) {
              if (asset.getAssetType() == MediaManager.AssetType.IMAGE
                  && asset.getServerId() == serverImage.getInt("imageId")) {
                assetExists = true;
                break;
              }
            }

            if (!assetExists) {
              AssetDownloadIntentService.getInstance(mContext).addAssetInfo(serverImage.getString("imagePath"),
                  form.getJournalId(),
                  serverImage.getInt("imageId"));
            }
          }
        }
      }

      //==== voiceNotes handle
      if (details.optJSONArray("voiceNotes") != null) {

        List<Asset> assets;

        MediaManager mediaManager = MediaManager.getInstance(mContext);
        assets = mediaManager.getJournalAssets(form.getJournalId());

        if (details.getJSONArray("voiceNotes").length() > 0) {
          JSONArray serverVoiceNotes = details.getJSONArray("voiceNotes");

          for (int i = 0; i < serverVoiceNotes.length(); i++) {
            boolean assetExists = false;

            // if voice note exists then no need to download voice note
            for (Asset asset : assets) {
              if (asset.getAssetType() == MediaManager.AssetType.VOICE
                  && asset.getServerId() == serverVoiceNotes.getJSONObject(i).getInt("id")) {
                assetExists = true;
                break;
              }
            }

            if (!assetExists) {
              AssetDownloadIntentService.getInstance(mContext).addAssetInfo(serverVoiceNotes.getJSONObject(i)
                  .getString("path"), form.getJournalId(), serverVoiceNotes.getJSONObject(i).getInt("id"));
            }
          }
        }
      }


      //==== mealFiles handle
      if (details.optJSONArray("mealFiles") != null) {

        List<Asset> assets;

        MediaManager mediaManager = MediaManager.getInstance(mContext);
        assets = mediaManager.getJournalAssets(form.getJournalId());

        if (details.getJSONArray("mealFiles").length() > 0) {
          JSONArray serverVoiceNotes = details.getJSONArray("mealFiles");

          for (int i = 0; i < serverVoiceNotes.length(); i++) {
            boolean assetExists = false;

            // if file exists then no need to download file
            for (Asset asset : assets) {
              if (asset.getAssetType() == MediaManager.AssetType.VOICE
                  && asset.getServerId() == form.getJournalId()) {
                assetExists = true;
                break;
              }
            }

            if (!assetExists) {
              // Meal files are queued with -1 as the server id.
              AssetDownloadIntentService.getInstance(mContext).addAssetInfo(serverVoiceNotes.getJSONObject(i)
                  .getString("filePath"), form.getJournalId(), -1);
            }
          }
        }
      }
    }

    //== add meta field
    if (details.optJSONObject("metaInfo") != null) {
      // metaInfo is stored as its raw string in the hidden text-note field, only when that field
      // exists.
      Field field = form.getMeta().get("TextNoteItem");

      if (field != null) {
        field.setType(FieldType.HIDDEN);
        field.setValue(details.getString("metaInfo"));
        form.addField("TextNoteItem", field, false);
      }
    }
  }

  /**
   * Like the image branch of parseMedia for the combined mediaFiles list, but an asset of any type
   * with a matching id counts as present, and no sequence number is updated.
   */
  private void parseMediaFiles(JSONObject details, Form form) throws JSONException, IOException {

    JSONArray jsonArray = details.getJSONArray("mediaFiles");

    if (jsonArray != null) {
      List<Asset> assets;

      MediaManager mediaManager = MediaManager.getInstance(mContext);
      assets = mediaManager.getJournalAssets(form.getJournalId());

      if (jsonArray.length() > 0) {
        JSONObject serverImage;

        Map<Integer, JSONObject> mappedServerImages = new HashMap<Integer, JSONObject>();
        List<Integer> keySet = new ArrayList<Integer>();

        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject imageObj = jsonArray.getJSONObject(i);
          mappedServerImages.put(imageObj.optInt("sequenceNo"), imageObj);
          keySet.add(imageObj.optInt("sequenceNo"));
        }

        Collections.sort(keySet);

        for (int i = 0; i < keySet.size(); i++) {
          serverImage = mappedServerImages.get(keySet.get(i));

          boolean assetExists = false;

          // if media file exists then no need to download it
          for (Asset asset : assets) {
            if (
                asset.getServerId() == serverImage.getInt("id")) {
              assetExists = true;
              break;
            }
          }

          if (!assetExists) {
            AssetDownloadIntentService.getInstance(mContext).addAssetInfo(serverImage.getString("path"),
                form.getJournalId(),
                serverImage.getInt("id"));
          }
        }
      }
    }
  }

  /**
   * Builds a ProviderDTO from the three sections of allUserDetails; returns null when that key is
   * absent, and a DTO with whatever was parsed before any error otherwise.
   */
  public ProviderDTO handleProviderProfiles(BaseHttpResponse httpResponse) throws IOException {
    ProviderDTO providerDTO = null;
    JSONObject response = handleResponse(httpResponse);

    try {
      // When a retry is flagged, the provider request is reissued through AuthService and the
      // retried response is parsed in place of this one.
      if (sRetry) {
        return handleProviderProfiles(AuthService.getInstance(ApplicationData.getAppContext()).retryPost());
      }
      if (response != null && response.has("allUserDetails")) {
        JSONObject allDetails = response.optJSONObject("allUserDetails");
        if (allDetails != null) {
          providerDTO = new ProviderDTO();
          JSONObject profileDetails = allDetails.optJSONObject("userPersonalDetails");
          // providerId comes from the personal section and is 0 when that section is missing.
          int providerId = profileDetails != null ? profileDetails.optInt("userId") : 0;
          if (profileDetails != null) {
            providerDTO = parseProviderPersonalDetails(profileDetails, providerId, providerDTO);
          }
          JSONObject contactDetails = allDetails.optJSONObject("userContactDetails");
          if (contactDetails != null) {
            providerDTO = parseProviderContactDetails(contactDetails, providerId, providerDTO);
          }
          JSONObject userOtherDetails = allDetails.optJSONObject("userOtherDetails");
          if (userOtherDetails != null) {
            providerDTO = parseProviderOtherDetails(userOtherDetails, providerId, providerDTO);
          }
        }
      }
    }
    catch (Exception e) {
      LogManager.getLogManager(mContext).log(LogType.ERROR, e);
    }
    return providerDTO;
  }

  private ProviderDTO parseProviderPersonalDetails(JSONObject personalObject,
                                                   int providerId,
                                                   ProviderDTO providerDTO) {
    if (personalObject != null) {
      providerDTO.setTitle(personalObject.optString("title"));
      providerDTO.setFirstName(personalObject.optString("firstName"));
      providerDTO.setMiddleName(personalObject.optString("middleName"));
      providerDTO.setLastName(personalObject.optString("lastName"));
      providerDTO.setCompanyName(personalObject.optString("company"));
      providerDTO.setImageLink(personalObject.optString("imgUrl"));
      providerDTO.setProviderId(providerId);
    }
    return providerDTO;
  }

  private ProviderDTO parseProviderContactDetails(JSONObject contactObject,
                                                  int providerId,
                                                  ProviderDTO providerDTO) {
    if (contactObject != null) {
      providerDTO.setEmail(contactObject.optString("email"));
      // The address joins suite then street: suite S and street A give "S\nA, ", stored only when
      // the street part is non-blank.
      String address = "";
      if (contactObject.has("suiteOrApt"))
        address = address + contactObject.optString("suiteOrApt") + "\n";
      if (contactObject.has("address")) {
        if (!contactObject.optString("address").trim().isEmpty()) {
          address = address + contactObject.optString("address") + ", ";
          providerDTO.setAddress(address);
        }
      }
      if (contactObject.has("city")) {
        if (!contactObject.optString("city").trim().isEmpty()) {
          providerDTO.setCity(contactObject.optString("city"));
        }
      }
      if (contactObject.has("state")) {
        if (!contactObject.optString("state").trim().isEmpty()) {
          providerDTO.setState(contactObject.optString("state"));
        }
      }
      if (contactObject.has("country")) {
        if (!contactObject.optString("country").trim().isEmpty()) {
          providerDTO.setCountry(contactObject.optString("country"));
        }
      }
      if (contactObject.has("zip")) {
        if (!contactObject.optString("zip").trim().isEmpty()) {
          providerDTO.setZipCode(contactObject.optString("zip"));
        }
      }
      providerDTO.setMobilePrimaryNo(contactObject.optString("mobilePrimaryNo"));
      providerDTO.setMobileSecondaryNo(contactObject.optString("mobileSecondaryNo"));
      providerDTO.setLandLineNo(contactObject.optString("landLineNo"));
      providerDTO.setFax(contactObject.optString("fax"));
    }
    return providerDTO;
  }

  /**
   * Flattens each provider list into newline-separated text, skipping entries whose leading field
   * is empty, and stores it only when non-blank: awardYear Y with awardName N becomes "Y: N\n". An
   * error stops later sections but keeps earlier ones.
   */
  private ProviderDTO parseProviderOtherDetails(JSONObject otherDetailsObject,
                                                int providerId,
                                                ProviderDTO providerDTO) {
    if (otherDetailsObject!=null) {
      String jsonValue = "";
      try {
        JSONArray jsonArray = otherDetailsObject.optJSONArray("providerAwards");
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("awardYear").isEmpty()) {
            jsonValue = jsonValue + json.optString("awardYear") +
                        ": " +
                        json.optString("awardName") + "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderAwards(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerBlogPost");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("blogUrl").isEmpty()) {
            jsonValue = jsonValue + json.optString("blogUrl") +
                        "\n" + "Date: " +
                        json.optString("blogPostedDate") +
                        "  |  Category: " +
                        json.optString("blogCategory") +
                        "\n" +
                        json.optString("blogTitle") +
                        "\n" + json.optString("blogPosting") +
                        "\n\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderBlogPost(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerBooks");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("bookName").isEmpty()) {
            jsonValue = jsonValue + json.optString("bookName") +
                        ": " +
                        json.optString("bookDescription") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderBooks(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerCertifications");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("certificationName").isEmpty()) {
            jsonValue = jsonValue + json.optString("certificationName") +
                        ": " + json.optString("subText") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderCertifications(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerEducations");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("degree").isEmpty()) {
            jsonValue = jsonValue + json.optString("degree") +
                        ", " + json.optString("school") +
                        "-" + json.optString("yearOfGraduation") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderEducations(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerExperiences");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("subText").isEmpty()) {
            jsonValue = jsonValue + json.optString("subText") +
                        ": " + json.optString("text") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderExperiences(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerQuotes");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("quote").isEmpty()) {
            jsonValue = jsonValue + json.optString("quote") +
                        ": " +
                        json.optString("author") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderQuotes(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerSpecialities");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("specialityName").isEmpty()) {
            jsonValue = jsonValue + json.optString("specialityName") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderSpecialities(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerDiseases");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("diseaseName").isEmpty()) {
            jsonValue = jsonValue + json.optString("diseaseName") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderDiseases(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerSpokenLanguages");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("languageName").isEmpty()) {
            jsonValue = jsonValue + json.optString("languageName") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderSpokenLanguages(jsonValue);
        }
        JSONObject providerDetails = otherDetailsObject.optJSONObject("providerDetails");
        if (providerDetails != null) {
          providerDTO.setRole(providerDetails.optString("role"));
          providerDTO.setShortSummary(providerDetails.optString("shortSummary"));
          providerDTO.setLongSummary(providerDetails.optString("longSummary"));
          providerDTO.setApproach(providerDetails.optString("approach"));
          providerDTO.setWebsite(providerDetails.optString("website"));
        }
        jsonArray = otherDetailsObject.optJSONArray("providerServicesOffered");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          // Services are numeric codes turned into names by ServiceOffers.
          int service = jsonArray.getInt(i);
          jsonValue = jsonValue + ServiceOffers.getServiceOfferName(service) +
                      "\n";
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderServicesOffered(jsonValue);
        }
      }
      catch (Exception e) {
        LogManager.getLogManager(mContext).log(LogType.ERROR, e);
      }
    }
    return providerDTO;
  }

  private void updateOrgLogo(String orgLogoPath) {
    // The logo path is appended to the service's scheme and host to form the full URL.
    final String serverImagePath = BaseService.SCHEME + "://" + BaseService.HOST + orgLogoPath;
    deleteOrgImage(orgLogoPath);
    // Falls back to the background activity; with neither, the old image is deleted but nothing is
    // downloaded.
    SuperActionBarActivity superActionBarActivity = SuperActionBarActivity.getForegroundActivity();
    if (superActionBarActivity == null) {
      superActionBarActivity = SuperActionBarActivity.getBackgroundActivity();
    }
    if (superActionBarActivity != null) {
      new DownloadImageTask(superActionBarActivity, serverImagePath, ImageUtils.getOrgImgPath())
              .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }
  }

  /**
   * Deletes the stored logo file by its saved name, or every org image when no name is saved.
   */
  private void deleteOrgImage(String orgLogoPath) {
    String imageName = AppPrefs.getInstance(mContext).getString("key_org_logo");
    if (!imageName.isEmpty()) {
      ImageUtils.deleteImage(ImageUtils.getOrgImgPath() + File.separator + imageName);
    }
    else {
      ImageUtils.deleteOrgImages();
    }
  }

  /**
   * Success needs HTTP 200 on this reply; a flagged retry returns the replayed result.
   */
  public boolean handleAddDevice(BaseHttpResponse httpResponse) {
    handleResponse(httpResponse);
    try {
      if (sRetry) {
        return handleAddDevice(AuthService.getInstance(ApplicationData.getAppContext()).retryPost());
      } else {
        if (httpResponse.response.getStatusLine().getStatusCode() == 200) {
          return true;
        }
      }
    } catch (Exception e) {
      LogManager.getLogManager(mContext).log(LogType.ERROR, e);
    }
    return false;
  }
}
