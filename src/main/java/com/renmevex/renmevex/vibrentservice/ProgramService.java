/*
 * Builds JSON POST bodies or query-string GET requests for program, payment, notification and
 * user-management operations on the server, and hands each one to the inherited execute call. Each
 * method follows the same path: create the request against one of the endpoint URIs, fill the body
 * with a JSONStringer, store the request in the shared sLastRequest, log it, then execute it. Most
 * bodies carry the signed-in user's id, read from stored preferences and parsed as an integer, so
 * a missing or non-numeric id makes those calls throw before anything is sent. A single shared
 * instance is used, and every method reads the context most recently passed to getInstance.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONStringer;

/**
 * Wrapper for making calls to the program http api.
 */
public class ProgramService extends BaseService {


    /**
     * Endpoint bases derived from BASE_URI; each method passes one of these, together with an
     * operation name such as "getProgramIntro", to createRequest or createGetRequest.
     */
    public static Uri PROGRAMS_URI = Uri.withAppendedPath(BASE_URI, "programs");
    public static Uri PAYMENTS_URI = Uri.withAppendedPath(BASE_URI, "payment");
    public static Uri USER_MANAGEMENT_URI = Uri.withAppendedPath(BASE_URI, "usermgmt");
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static ProgramService sInstance;

    protected ProgramService(Context context) {
        super(context);
    }

    /**
     * Returns the shared instance and updates the context it uses
     *
     * @param context
     * @return instance of ProgramService
     */
    public static ProgramService getInstance(Context context) {
        // The instance is created on the first call only; later calls reuse it.
        if (sInstance == null) {
            sInstance = new ProgramService(context);
        }
        // The static context is replaced on every call, even when the instance already exists, so
        // preference lookups in all methods use the context of the latest caller.
        sContext = context;
        return sInstance;
    }

    /**
     * Get the program intro details from server.
     *
     * @param programCode
     * @return BaseHttpResponse containing the result from server
     * @throws Exception
     */
    public BaseHttpResponse getProgramIntro(String programCode) throws Exception {
        // Sends only the program code, as a single-key JSON object.
        HttpPost post = createRequest(PROGRAMS_URI, "getProgramIntro");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("programCode").value(programCode);
        stringer.endObject();

        post.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = post;

        Log.d("FitninjaService", requestAsString(post));

        return execute(post);
    }

    /**
     * Posts a fixed PATIENT_SUBSCRIPTION_COMPLETE event for the given program code to the program
     * endpoint's sendEvent operation.
     */
    public BaseHttpResponse signUpComplete(String programCode) throws Exception {
        HttpPost post = createRequest(PROGRAMS_URI, "sendEvent");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("programCode").value(programCode);
        stringer.key("eventType").value("PATIENT_SUBSCRIPTION_COMPLETE");
        stringer.endObject();

        post.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = post;

        Log.d("FitninjaService", requestAsString(post));

        return execute(post);
    }

    /**
     * Get the program form details for the given program codes
     *
     * @param programCodeList
     * @return
     * @throws Exception
     */
    public BaseHttpResponse getAllProgramForm(Set<String> programCodeList) throws Exception {
        HttpPost post = createRequest(PROGRAMS_URI, "getAllProgramForm");

        JSONStringer stringer = new JSONStringer();
        stringer.object();

        // Every code in the set becomes one string in the programCodeList array, in the set's
        // iteration order; an empty set sends an empty array.
        stringer.key("programCodeList").array();
        for (String s : programCodeList) {
            stringer.value(s);
        }
        stringer.endArray();
        stringer.endObject();
        post.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = post;
        Log.d("FitninjaService", requestAsString(post));

        return execute(post);
    }

    /**
     * Sends the app id, the user id (in both userId and loggedInUserId) and the client type
     * ANDROID, plus one extra entry whose key and value are supplied by the caller.
     */
    public BaseHttpResponse getIconDetails(String oldIconFlag, String iconFlag) throws Exception {
        HttpPost post = createRequest(BASE_URI, "getIconDetails");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("appId").value(ApplicationData.getAppId());
        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        // The caller's first argument becomes the JSON key, so it must be a name the server
        // expects, and it must differ from the other keys in this object.
        stringer.key(oldIconFlag).value(iconFlag);
        stringer.key("clientType").value("ANDROID");
        stringer.endObject();

        post.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = post;

        Log.d("FitninjaService", requestAsString(post));

        return execute(post);
    }

    public BaseHttpResponse getProgramForm(String formName, String programCode) throws Exception {

        String userId = Profile.fromPreferences(sContext).getUserId();
        // A blank user id or an empty form name ends the call with null and sends no request, so
        // callers must handle a null response.
        if (userId.trim().length() == 0 || formName.length() == 0) {
            return null;
        }
        HttpPost post = createRequest(PROGRAMS_URI, "getProgramForm");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("userId").value(Integer.parseInt(userId));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("programCode").value(programCode);
        stringer.key("formName").value(formName);
        stringer.endObject();

        post.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = post;

        Log.d("FitninjaService", requestAsString(post));

        return execute(post);
    }

    /**
     * Requests the user's trackers, optionally narrowed to one program.
     */
    public BaseHttpResponse getTrackers(String programCode) throws Exception {
        HttpPost post = createRequest(PROGRAMS_URI, "getProgramTrackers");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        // An empty program code leaves the programCode key out of the body; the code must not be
        // null, because equals is called on it.
        if (!programCode.equals(""))
            stringer.key("programCode").value(programCode);
        stringer.endObject();

        post.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = post;

        Log.d("FitninjaService", requestAsString(post));

        return execute(post);

    }

    /**
     * Making http call to get mapped providers by user
     *
     * @param programCode
     * @return getProviderListForProgram response
     * @throws Exception
     */
    public BaseHttpResponse getProviders(String programCode) throws Exception {
        // Posts the user id to the getProviderListForProgram operation, and adds programCode only
        // when the code is not empty.
        HttpPost post = createRequest(PROGRAMS_URI, "getProviderListForProgram");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        if (!programCode.equals(""))
            stringer.key("programCode").value(programCode);
        stringer.endObject();

        post.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = post;

        Log.d("FitninjaService", requestAsString(post));

        return execute(post);
    }

    /**
     * Requests forms for several programs at once, optionally filtered to one form category.
     */
    public BaseHttpResponse getFormsForProgram(FormCategory category, Set<String> programCode) throws Exception {

        HttpPost post = createRequest(PROGRAMS_URI, "getFormsForProgram");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        // The app id here is the fixed value 1 rather than ApplicationData.getAppId().
        stringer.key("appId").value(1L);
        // If reading or parsing the user id fails, the error is logged and the method returns null
        // without sending anything.
        try {
            stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
            stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        } catch (Exception e) {
            LogManager.getLogManager(sContext).log(LogType.ERROR, e);
            return null;
        }

        stringer.key("programCodeList").array();
        for (String s : programCode) {
            stringer.value(s);
        }
        stringer.endArray();

        // A null category still sends the programFormCategoryList key, with an empty array.
        stringer.key("programFormCategoryList").array();
        if (category != null) {
            stringer.value(category.getCategoryName());
        }
        stringer.endArray();
        stringer.endObject();

        post.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = post;

        Log.d("FitninjaService", requestAsString(post));

        BaseHttpResponse response = execute(post);

        return response;
    }

    /**
     * make http call to get program details
     *
     * @param programCode
     * @return response of getProgramDetails
     * @throws Exception
     */
    public BaseHttpResponse getDetails(String programCode) throws Exception {
        // Posts to getProgramDetails; as in getTrackers, the programCode key is omitted when the
        // code is empty.
        HttpPost post = createRequest(PROGRAMS_URI, "getProgramDetails");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        if (!programCode.equals(""))
            stringer.key("programCode").value(programCode);
        stringer.endObject();

        post.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = post;

        Log.d("FitninjaService", requestAsString(post));

        return execute(post);
    }

    /**
     * Posts to the payment endpoint with the app id, the user id and the gateway id, and adds the
     * program code when it is not empty.
     */
    public BaseHttpResponse getPaymentGatewayDetails(int gatrewayId, String programCode) throws Exception {
        HttpPost post = createRequest(PAYMENTS_URI, "getPaymentGatewayDetails");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("appId").value(ApplicationData.getAppId());
        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        if (!programCode.equals(""))
            stringer.key("programCode").value(programCode);
        stringer.key("paymentGatewayId").value(gatrewayId);
        stringer.key("secretKey").value("clientSecret");
        stringer.endObject();

        post.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = post;

        Log.d("FitninjaService", requestAsString(post));

        return execute(post);
    }

    /**
     * Subscribe the selected program
     *
     * @param programCode
     * @param form
     * @param promocode
     * @return Response from SubscribeToMultiplePrograms from server
     * @throws Exception
     */
    public BaseHttpResponse subscribeToProgram(String programCode, Form form, String promocode) throws Exception {
        // Builds one nested body with three parts at the root: the user and app ids, a
        // paymentDetails object describing payment and chosen providers, and a profileDetails
        // object built from the form's fields.
        HttpPost post = createRequest(PROGRAMS_URI, "subscribeToMultiplePrograms");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("appId").value(ApplicationData.getAppId());
        if (!programCode.equals(""))
            stringer.key("programCode").value(programCode);
        // The paymentDetails object opened here stays open until the provider list is written, and
        // is closed further down.
        stringer.key("paymentDetails").object();
        stringer.key("formName").value(form.getName());
        // A non-empty promotion code is sent on its own; only without one are the stored gateway
        // id and transaction id added.
        if (promocode != null && !promocode.equals("")) {
            stringer.key("promotionCode").value(promocode);
        } else {
            // The gateway and transaction values come from AppPrefs, stored there by an earlier
            // payment step.
            String transactionId = AppPrefs.getInstance(sContext).getString("transaction_id");
            String gatewayId = AppPrefs.getInstance(sContext).getString("gateway_id");
            if (gatewayId != null && !gatewayId.equals(""))
                stringer.key("paymentGatewayId").value(Integer.parseInt(gatewayId));
            // Gateway "1" sends the stored transaction id as token, gateway "2" sends it as
            // chargeId, and any other gateway sends neither.
            if (gatewayId.equals("1")) {
                if (transactionId != null && !transactionId.equals("")) {
                    stringer.key("token").value(transactionId);
                }
            } else if (gatewayId.equals("2")) {
                if (transactionId != null && !transactionId.equals("")) {
                    stringer.key("chargeId").value(transactionId);
                }
            }
        }
        /**
         * Added ProviderId list when provider was selected during subscribe
         */

        boolean providerExist = false;
        // Stored program-provider forms are matched against this program; each form keeps its
        // program code, selection flag and provider id in its meta map.
        List<Form> formlist = Form.getMapProgramProviderList(ApplicationData.getAppContext(), programCode);
        if (formlist != null && formlist.size() > 0) {
            boolean isApiCall = false;
            try {
                for (Form providerForm : formlist) {
                    // A provider is included only when its form's program matches this program
                    // code, compared case-insensitively, and its selected meta value reads as
                    // true.
                    if (providerForm.getMeta().get("program").getValue().toString().equalsIgnoreCase(programCode)) {
                        if (Boolean.valueOf(providerForm.getMeta().get("selected").getValue().toString())) {
                            // The providerIds array is opened only at the first selected provider,
                            // so the key is absent when nothing is selected; for example, two
                            // selected forms with ids 12 and 40 give "providerIds":[12,40].
                            if (!isApiCall) {
                                stringer.key("providerIds").array();
                                isApiCall = true;
                            }
                            stringer.value(Integer.parseInt(providerForm.getMeta().get("providerId").getValue().toString()));
                            providerExist = true;
                        }
                    }
                }
                if (isApiCall) {
                    stringer.endArray();
                }
            } catch (Exception exp) {
                LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
            }
            // Records whether at least one provider was added; this is set only when stored forms
            // exist for the program.
            ProviderDTOList.getInstance().setSelectedProviders(providerExist);
        }
        // Closes paymentDetails.
        stringer.endObject();

        stringer.key("profileDetails").object();

        // The array position plus one is the activity level sent to the server, so these three
        // strings must stay in this order.
        String[] activityLevelValues = new String[]{"Less than 30 min of moderate activity per day",
                "30 to 60 min of moderate activity per day",
                "More than 60 min of moderate activity per day"};
        Set<Long> fields = new HashSet<Long>();
        // Known profile fields go in as named keys, the rest is sent in the field log list
        for (Field field : form.getMeta().values()) {
            if (field.getLabel().toString().toLowerCase().contains("height")) {
                // Locale.US keeps a dot as the decimal separator on any device; for example, a
                // value of 170.5 becomes "170.50".
                stringer.key("Height").value(String.format(Locale.US, "%.2f", Float.parseFloat(field.getValue().toString())));
            } else if (field.getLabel().toString().toLowerCase().contains("activity") &&
                    field.getLabel().toString().toLowerCase().contains("level")) {
                int activityLevel = 0;
                // A text value is matched against the strings above: "30 to 60 min of moderate
                // activity per day" gives level 2, and unmatched text stays 0. The text is also
                // saved to the profile.
                if (!(field.getValue() instanceof Integer)) {
                    String activityLevelString = field.getValue().toString();
                    Profile.fromPreferences(sContext).setActivityLevel(activityLevelString);
                    for (int i = 0; i < activityLevelValues.length; i++) {
                        if (activityLevelString.equals(activityLevelValues[i])) {
                            activityLevel = i + 1;
                            break;
                        }
                    }
                } else {
                    // A numeric value is sent as it is; for example, 3 also stores the third
                    // string in the profile, while 0 stores nothing.
                    activityLevel = Integer.parseInt(field.getValue().toString());
                    if (activityLevel > 0)
                        Profile.fromPreferences(sContext).setActivityLevel(activityLevelValues[activityLevel - 1]);
                }
                stringer.key("ActivityLevel").value(activityLevel);
            } else if (field.getLabel().toString().equals("Gender")) {

                // Only the exact value "Male" gives "M"; any other value, including "Female" or an
                // empty one, sends "F". The profile keeps the full text.
                String gender = "F";
                if (field.getValue().equals("Male"))
                    gender = "M";
                Profile.fromPreferences(sContext).setGender(field.getValue().toString());
                stringer.key("Gender").value(gender);
            } else if (field.getLabel().toString().toLowerCase().contains("weight")) {
                // The value is expected as a number optionally followed by a unit after a space.
                // For example, "150" is taken as 150 lbs and sent unchanged, while "70 kg" is
                // converted with the kg unit's conversion formula.
                String[] weightSplit = field.getValue().toString().split(" ");
                float weightValue = Float.parseFloat(weightSplit[0]);
                String unit = "lbs";
                if (weightSplit.length > 1) {
                    unit = String.valueOf(weightSplit[1]);
                }
                if (unit.compareToIgnoreCase("kg") == 0) {
                    GoalUnit goalUnit = GoalUnit.getUnitByServerString(sContext, "kg");
                    if (goalUnit != null) {
                        weightValue = (float) GoalUnit.convertValue(weightValue, goalUnit.getConversionFormula());
                    }
                }
                stringer.key("Weight").value(weightValue);
            } else if (field.getType() == FieldType.DATE && field.getLabel().toLowerCase().contains("birth")) {
                // A date-of-birth field must hold its value as a Long, which is cast and formatted
                // as a server date string.
                stringer.key("DateOfBirth").value(DateUtils.toServerDateString((Long) field.getValue()));
            } else if (field.getType() != FieldType.SECTION_HEADER && field.getServerId() > 0) {
                fields.add(field.getServerId());
            }
        }
        // Each queued field with a non-empty value becomes an object holding its server id, its
        // type id and a one-element fieldValueList.
        stringer.key("fieldLogList").array();
        for (Field field : form.getMeta().values()) {
            if (field.getValue() != null && field.getValue().toString().length() != 0) {
                // Membership is checked by server id, so any field that shares a queued field's id
                // is also written here.
                if (fields.contains(field.getServerId())) {
                    stringer.object();
                    stringer.key("fieldId").value(field.getServerId());
                    stringer.key("fieldTypeId").value(field.getType().getId());
                    stringer.key("fieldValueList").array();
                    stringer.object();
                    if (field.getLabel().toString().equals("Select your height")) {
                        stringer.key("fieldValue").value(field.getValue());
                    } else if (field.getLabel().toString().equals("Select your weight")) {
                        float weightValue = Float.parseFloat(field.getValue().toString().split(" ")[0]);
                        // The unit is read from the second word of the "Select your weight" entry
                        // in the same meta map.
                        String unit = form.getMeta().get("Select your weight").getValue().toString().split(" ")[1];
                        if (unit.equals("kg")) {
                            GoalUnit goalUnit = GoalUnit.getUnitByServerString(sContext, "kg");
                            weightValue = (float) GoalUnit.convertValue(weightValue, goalUnit.getConversionFormula());
                        }
                        stringer.key("fieldValue").value(weightValue);
                    } else if (field.getType() == FieldType.DATE || field.getType() == FieldType.DATE_TIME) {
                        stringer.key("fieldValue").value(field.getValue().toString());
                    } else if (field.getType() == FieldType.BOOLEAN) {
                        // A boolean value is sent as "1" only when its text is "true"; anything
                        // else is sent as "0".
                        String fieldValue = "0";
                        if (field.getValue().toString().equals("true"))
                            fieldValue = "1";
                        stringer.key("fieldValue").value(fieldValue);
                    } else
                        stringer.key("fieldValue").value(String.valueOf(field.getValue()));
                    stringer.endObject();
                    stringer.endArray();
                    stringer.endObject();
                }
            }
        }
        stringer.endArray();
        // The device's default time-zone id and the current time are sent with the profile, as the
        // moment the values were measured.
        stringer.key("timeZone").value(TimeZone.getDefault().getID());
        stringer.key("measurementTimestamp").value(DateUtils.toServerDateTimeString(Calendar.getInstance().getTimeInMillis()));

        // These two calls close profileDetails and then the root object, in that order.
        stringer.endObject();
        stringer.endObject();
        // This body is encoded as UTF-8 explicitly, while the other requests use StringEntity's
        // single-argument constructor and its default charset.
        post.setEntity(new StringEntity(stringer.toString(), "UTF-8"));
        sLastRequest = post;
        Log.d("FitninjaService", requestAsString(post));
        return execute(post);
    }

    public BaseHttpResponse checkProgramCodeOrOrgName(String name) throws Exception {
        String url = "checkProgramCodeOrOrgName?name=";
        // The name is percent-encoded; for example, "my program" becomes "my%20program".
        if (name != null)
            name = Uri.encode(name);
        url += name;
        // Sent as a GET to the user-management endpoint, with the name as a query parameter.
        HttpGet get = createGetRequest(USER_MANAGEMENT_URI, url);
        sLastRequest = get;
        Log.d("FitninjaService", requestAsString(get));
        return execute(get);
    }

    /**
     * Getting response from getAllMaster
     *
     * @param context
     * @return response for getAllMaster
     * @throws Exception
     */
    public BaseHttpResponse getAllMaster(Context context) throws Exception {
        // A GET with no parameters; the context argument is not read.
        String url = "getAllMasters";
        HttpGet get = createGetRequest(BASE_URI, url);
        sLastRequest = get;
        Log.d("FitninjaService", requestAsString(get));
        return execute(get);
    }

    /**
     * getProgramProviderMap to get program and provider details for given userId
     *
     * @param context
     * @return response for getProgramProviderMap
     * @throws Exception
     */
    public BaseHttpResponse getProgramProviderMap(Context context) throws Exception {
        // The user id is parsed before it goes into the query string, so a non-numeric stored id
        // throws NumberFormatException and no request is sent.
        int userId = Integer.parseInt(Profile.fromPreferences(sContext).getUserId());
        String url = "getProgramProviderMap?userId=" + userId;
        HttpGet get = createGetRequest(Uri.withAppendedPath(BASE_URI, "usermgmt"), url);
        sLastRequest = get;
        Log.d("FitninjaService", requestAsString(get));
        return execute(get);
    }

    /**
     * To send URL for getLogTypes to get log type from server
     *
     * @param context of activity
     * @param typeIds of LOG_ENTRY type
     * @return response from getLogType
     * @throws Exception
     */
    public BaseHttpResponse getLogTypes(Context context, Long[] typeIds) throws Exception {
        // Parsing the stored user id throws NumberFormatException if it is not numeric, which ends
        // the call before the URL is built.
        Integer.parseInt(Profile.fromPreferences(sContext).getUserId());
        Integer.parseInt(Profile.fromPreferences(sContext).getUserId());
        String url = "logs/getLogType?";
        FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
        // Each type id is looked up as a LOG_ENTRY_FORM type, and its name is appended as a
        // repeated logTypes parameter followed by an ampersand.
        for (int i = 0; i < typeIds.length; i++) {
            String typename = FormType.getTypeById(typeIds[i], category, context).getName();
            url += "logTypes=" + typename + "&";
        }
        // Removes the final character. With names "Blood Pressure" and "Weight", the URL becomes
        // "logs/getLogType?logTypes=Blood%20Pressure&logTypes=Weight"; with an empty array, the
        // trailing "?" is removed instead, leaving "logs/getLogType".
        url = url.substring(0, url.length() - 1);
        // Only spaces are escaped here; other characters in type names go into the URL as they
        // are.
        url = url.replace(" ", "%20");
        HttpGet get = createGetRequest(BASE_URI, url);
        sLastRequest = get;
        Log.d("FitninjaService", requestAsString(get));
        return execute(get);

    }

    public BaseHttpResponse getNotifications(long startDate, long endDate, int pageSize, boolean isUnreadOnly) throws Exception {

        // The page number is stored in AppPrefs rather than passed in; a stored value below 1,
        // such as 0, is sent as page 1.
        int pageNumber = AppPrefs.getInstance(sContext).getInt("notification_page_number");
        if (pageNumber < 1) {
            pageNumber = 1;
        }

        HttpPost post = createRequest(PROGRAMS_URI, "getNotifications");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        // Both bounds are times in milliseconds, converted by DateUtils into server date-time
        // strings.
        stringer.key("startDate").value(DateUtils.toServerDateTimeString(startDate));
        stringer.key("endDate").value(DateUtils.toServerDateTimeString(endDate));
        stringer.key("pageNumber").value(pageNumber);
        stringer.key("pageSize").value(pageSize);
        // The readStatus filter is sent only when unread notifications are asked for; otherwise
        // the key is left out.
        if (isUnreadOnly) {
            stringer.key("readStatus").value("UNREAD");
        }
        stringer.key("appId").value(ApplicationData.getAppId());
        stringer.endObject();

        post.setEntity(new StringEntity(stringer.toString()));

        requestAsString(post);

        Log.d("FitninjaService", requestAsString(post));

        sLastRequest = post;

        return execute(post);
    }

    public BaseHttpResponse markNotificationAsUnread(ArrayList<Integer> ids) throws Exception {

        // Posts the given notification ids, in list order, to the markSystemNotification
        // operation, along with the user and app ids.
        HttpPost post = createRequest(PROGRAMS_URI, "markSystemNotification");

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("appId").value(ApplicationData.getAppId());
        stringer.key("notificationIds").array();
        // Every id in the list is written into notificationIds as a JSON number; an empty list
        // sends an empty array.
        for (Integer id : ids) {
            stringer.value(id);
        }
        stringer.endArray();
        stringer.endObject();

        post.setEntity(new StringEntity(stringer.toString()));

        requestAsString(post);

        Log.d("FitninjaService", requestAsString(post));

        sLastRequest = post;

        return execute(post);
    }
}
