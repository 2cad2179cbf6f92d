/*
 * Builds JSON request bodies for the server's form actions and sends them through the request
 * helpers inherited from BaseService: fetching form details and the health profile form, inserting
 * a health profile, and inserting, updating or deleting custom form logs. Each POST method builds
 * a request on FORMS_URI named by an action string and writes a JSON object with JSONStringer,
 * taking the user ids from the stored Profile. It then sets that JSON as the entity, records the
 * request in sLastRequest, logs it and returns the result of execute. State is shared through the
 * static singleton and the static sContext, which every getInstance call replaces. Field values
 * are converted per field label and type before they are written.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONStringer;

/**
 * This class is a service interface for forms.
 */
public class FormsService extends BaseService {

    /**
     * Every POST in this class targets this URI, which is "form" appended to BASE_URI. Only the
     * action name passed to createRequest differs.
     */
    public static final Uri FORMS_URI = Uri.withAppendedPath(BASE_URI, "form");

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static FormsService sInstance;

    protected FormsService(Context context) {
        super(context);
    }

    /**
     * Only the first call creates the instance, with that caller's context. Every call, including
     * later ones, overwrites the shared sContext, so the request methods read the profile through
     * the context of the most recent caller.
     */
    public static FormsService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FormsService(context);
        }
        sContext = context;
        return sInstance;
    }


    /**
     * getHTML is the only GET here. It goes to BASE_URI rather than FORMS_URI, passes user_type to
     * createGetRequest and sends no body.
     */
    public BaseHttpResponse getHTML(String user_type) {
        HttpGet request = createGetRequest(BASE_URI, user_type);
        sLastRequest = request;
        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }

    /**
     * The body is {"loggedInUserId": <int>, "formId": <formId>}. Integer.parseInt throws
     * NumberFormatException if the stored user id is not an integer, and that exception leaves
     * through the throws clause.
     */
    public BaseHttpResponse getFormDetails(long formId) throws Exception {
        HttpPost request = createRequest(FORMS_URI, "getFormDetails");
        JSONStringer builder = new JSONStringer();
        builder.object();
        builder.key("loggedInUserId")
                .value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        builder.key("formId").value(formId);
        builder.endObject();
        // No charset is given here, unlike the upload and update methods, which pass "UTF-8".
        request.setEntity(new StringEntity(builder.toString()));
        sLastRequest = request;
        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }

    /**
     * The stored user id fills both userId and loggedInUserId, so the request asks for the current
     * user's own health profile.
     */
    public BaseHttpResponse getUserHealthProfileForm() throws Exception {
        HttpPost request = createRequest(FORMS_URI, "getUserHealthProfile");
        JSONStringer builder = new JSONStringer();
        builder.object();
        builder.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        builder.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        builder.endObject();
        request.setEntity(new StringEntity(builder.toString()));
        sLastRequest = request;
        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }


    /**
     * Works in two passes over the same fields. The first pass maps height, activity level,
     * gender, weight and date of birth onto top-level keys and collects the server ids of the
     * remaining non-header fields. The second pass writes fieldLogList entries only for those
     * collected ids.
     */
    public BaseHttpResponse uploadProfile(Form form, String programCode) throws Exception {
        HttpPost request = createRequest(FORMS_URI, "insertHealthProfile");
        JSONStringer builder = new JSONStringer();
        builder.object();
        builder.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        builder.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        builder.key("formName").value(form.getName());
        builder.key("programCode").value(programCode);
        // appId is fixed at 1 here and in the log upload methods, while deleteReading takes it
        // from ApplicationData.
        builder.key("appId").value(1L);
        // This set holds only fields that none of the top-level branches below handle, and the
        // second pass checks membership in it.
        Set<Long> validFieldListIds = new HashSet<>();
        for (Field field : form.getMeta().values()) {
            // The label test is a case-insensitive substring match, and the branch order decides
            // ties. A label containing both "height" and "weight" goes to Height. The value must
            // parse as a float, otherwise NumberFormatException aborts the upload.
            if (field.getLabel().toString().toLowerCase().contains("height")) {
                builder.key("Height").value(Float.parseFloat(field.getValue().toString()));
            } else if (field.getLabel().toString().toLowerCase().contains("activity") && field.getLabel().toString().toLowerCase().contains("level")) {
                int activityLevel = 0;
                // An Integer value is used as is. A String is matched exactly against three option
                // texts, giving 1, 2 or 3. Any other text leaves activityLevel at 0.
                if (field.getValue() instanceof Integer) {
                    activityLevel = Integer.parseInt(field.getValue().toString());
                } else {
                    String val = field.getValue().toString();
                    if (val.equals("Less than 30 min of moderate activity per day")) {
                        activityLevel = 1;
                    } else if (val.equals("30 to 60 min of moderate activity per day")) {
                        activityLevel = 2;
                    } else if (val.equals("More than 60 min of moderate activity per day")) {
                        activityLevel = 3;
                    }
                }
                builder.key("ActivityLevel").value(activityLevel);
            } else if (field.getLabel().toString().equals("Gender")) {
                String gender = "";
                if (field.getValue().equals("Male")) {
                    gender = "M";
                } else {
                    gender = "F";
                }
                builder.key("Gender").value(gender);
            } else if (field.getLabel().toString().toLowerCase().contains("weight")) {
                String weight = field.getValue().toString();
                float val = Float.parseFloat(weight);
                // The conversion runs only when the field's unit has server string "kg", in any
                // case, using that unit's own formula. Without a unit, or with another unit, the
                // parsed number is sent unchanged.
                if (field.getUnit() != null && field.getUnit().getServerString().compareToIgnoreCase("kg") == 0) {
                    val = (float) GoalUnit.convertValue(val, field.getUnit().getConversionFormula());
                }
                builder.key("Weight").value(val);
            } else if (field.getType() == FieldType.DATE && field.getLabel().equalsIgnoreCase("DateOfBirth")) {
                String date = DateUtils.toServerDateString((Long)field.getValue());
                builder.key("DateOfBirth").value(date);
            } else if (field.getType() != FieldType.SECTION_HEADER) {
                if (field.getServerId() > 0) {
                    validFieldListIds.add(field.getServerId());
                }
            }
        }
        builder.key("fieldLogList");
        builder.array();

        for (Field field : form.getMeta().values()) {
            // Null values and values whose string form is empty are left out of the log list.
            if (field.getValue() == null || field.getValue().toString().length() == 0) {
                continue;
            }
            // Each entry has the shape {"fieldId", "fieldTypeId", "fieldValueList":
            // [{"fieldValue"}]}, with one value per field.
            if (validFieldListIds.contains(field.getServerId())) {
                builder.object();
                builder.key("fieldId").value(field.getServerId());
                builder.key("fieldTypeId").value(field.getType().getId());
                builder.key("fieldValueList").array();
                builder.object();
                if (field.getLabel().toString().equals("Select your height")) {
                    builder.key("fieldValue").value(field.getValue());
                } else if (field.getLabel().toString().equals("Select your weight")) {
                    String weight = field.getValue().toString();
                    // The value is expected as "<number> <unit>", for example "70 kg". The number
                    // before the first space is parsed. A value with no space throws
                    // ArrayIndexOutOfBoundsException when the unit token is read below.
                    String[] wt = weight.split(" ");
                    float val = Float.parseFloat(wt[0]);
                    // The unit token is read from the form's "Select your weight" entry. When it
                    // is "kg", the number is converted with the formula of the unit that GoalUnit
                    // looks up by server string "kg".
                    if (form.getMeta().get("Select your weight").getValue().toString().split(" ")[1].equals("kg")) {
                        GoalUnit u = GoalUnit.getUnitByServerString(sContext, "kg");
                        val = (float) GoalUnit.convertValue(val, u.getConversionFormula());
                    }
                    builder.key("fieldValue").value(val);
                } else if (field.getType() == FieldType.DATE || field.getType()== FieldType.DATE_TIME) {
                    // DATE and DATE_TIME values are sent as their toString form, not through
                    // DateUtils.
                    builder.key("fieldValue").value(field.getValue().toString());
                } else if (field.getType() == FieldType.BOOLEAN) {
                    // Only the exact string "true" becomes "1". Every other value becomes "0".
                    String b = field.getValue().toString().equals("true") ? "1" : "0";
                    builder.key("fieldValue").value(b);
                } else {
                    builder.key("fieldValue").value(String.valueOf(field.getValue()));
                }
                builder.endObject();
                builder.endArray();
                builder.endObject();
            }
        }
        builder.endArray();
        // The device's default time zone id is sent, under the key "timeZone" here but "timezone"
        // in the log methods.
        builder.key("timeZone").value(TimeZone.getDefault().getID());
        builder.key("measurementTimestamp").value(DateUtils.toServerDateTimeString(Calendar.getInstance().getTimeInMillis()));
        // A non-empty programCode is written a second time after the field list, and an empty
        // string skips this. programCode must be non-null here, or equals throws
        // NullPointerException.
        if (!programCode.equals("")) {
            builder.key("programCode").value(programCode);
        }
        builder.endObject();
        // The body is encoded as UTF-8 so that non-ASCII labels and values survive.
        request.setEntity(new StringEntity(builder.toString(), "UTF-8"));
        sLastRequest = request;
        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }


    /**
     * Uploads the readings of a form as a new custom form log.
     */
    public BaseHttpResponse uploadReadings(Form form) throws Exception {
        // Posts the "insertCustomFormLogs" action with isManual set to true.
        HttpPost request = createRequest(FORMS_URI, "insertCustomFormLogs");
        JSONStringer builder = new JSONStringer();
        builder.object();
        builder.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        builder.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        builder.key("appId").value(1L);
        builder.key("formId").value(form.getFormId());
        builder.key("isManual").value(true);
        long timeDate = 0;
        builder.key("fieldLogList");
        builder.array();
        for (Field field : form.getMeta().values()) {
            // A field is logged only if its value is non-null, it is not an asset, its server id
            // is positive and it is not the form type's date-time field. The date-time field is
            // handled in the else branch instead.
            if (field.getValue() != null && !field.isAsset() && field.getServerId() > 0 && !field.getLabel().equals(form.getType().getDateTimeFieldName())) {
                builder.object();
                builder.key("fieldId").value(field.getServerId());
                builder.key("fieldTypeId").value(field.getType().getId());
                builder.key("fieldValueList").array();
                builder.object();
                if (field.getType() == FieldType.BOOLEAN || field.getType() == FieldType.BOOLEAN_YES_NO) {
                    // BOOLEAN and BOOLEAN_YES_NO values are cast to Boolean and sent as "1" or
                    // "0", so a non-Boolean value throws ClassCastException.
                    String b = ((Boolean) field.getValue()) ? "1" : "0";
                    builder.key("fieldValue").value(b);
                } else {
                    builder.key("fieldValue").value(String.valueOf(field.getValue()));
                }
                builder.endObject();
                builder.endArray();
                builder.endObject();
            } else if (field.getLabel().equals(form.getType().getDateTimeFieldName())) {
                timeDate = (long) field.getValue();
            }
        }
        builder.endArray();

        // metaInfo.TEXTNOTE is written only when the meta map has a "TextNoteItem" entry with a
        // non-null value. That entry can also appear in fieldLogList if it has a positive server
        // id.
        if (form.getMeta() != null && form.getMeta().get("TextNoteItem") != null && form.getMeta().get("TextNoteItem").getValue() != null) {
            builder.key("metaInfo").object();
            builder.key("TEXTNOTE").value(String.valueOf(form.getMeta().get("TextNoteItem").getValue()));
            builder.endObject();
        }

        // messageInfo is added only when the message content is non-null and non-blank after
        // trimming. It is a one-element array with messageTypeId fixed at 1.
        if (form.getMessageContent() != null && form.getMessageContent().getValue() != null && !form.getMessageContent().getValue().toString().trim().isEmpty()) {
            builder.key("messageInfo").array();
            builder.object();
            builder.key("messageTypeId").value(1);
            builder.key("content").value(form.getMessageContent().getValue());
            builder.key("timezone").value(TimeZone.getDefault().getID());
            // The message timestamp comes from the readings map's date-time field, cast to long. A
            // missing entry throws NullPointerException.
            builder.key("recordedTimestamp").value(DateUtils.toServerDateTimeString((long) form.getReadings().get(form.getType().getDateTimeFieldName()).getValue()));

            // receiverIdList is written only when the provider list exists and its value's string
            // form is non-blank. The value is cast to ArrayList<Integer>, and its ids are written
            // in list order.
            if(form.getProviderList() != null && !form.getProviderList().getValue().toString().trim().isEmpty()) {
                ArrayList<Integer> lstProviderId = (ArrayList<Integer>) form.getProviderList().getValue();
                builder.key("receiverIdList").array();
                for (Integer id : lstProviderId) {
                    builder.value(id);
                }
                builder.endArray();
            }

            builder.endObject();
            builder.endArray();
        }


        builder.key("timezone").value(TimeZone.getDefault().getID());
        // measurementTimestamp is taken from the reading's own date-time field, while
        // recordedTimestamp below is the current time at upload.
        builder.key("measurementTimestamp").value(DateUtils.toServerDateTimeString((long) form.getReadings().get(form.getType().getDateTimeFieldName()).getValue()));
        builder.key("recordedTimestamp").value(DateUtils.toServerDateTimeString(Calendar.getInstance().getTimeInMillis()));
        builder.endObject();
        request.setEntity(new StringEntity(builder.toString(), "UTF-8"));
        sLastRequest = request;

        String log = builder.toString();
        Log.d("FitninjaService", requestAsString(request));
        return execute(request);

    }

    /**
     * Updates an existing custom form log with the readings of a form and
     * reports the journal assets that were deleted.
     */
    public BaseHttpResponse updateReadings(Form form) throws Exception {
        // Posts the "updateCustomFormLogs" action and identifies the existing log by
        // customFormLogId, the form's server id.
        HttpPost request = createRequest(FORMS_URI, "updateCustomFormLogs");
        JSONStringer builder = new JSONStringer();
        builder.object();
        builder.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        builder.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        builder.key("customFormLogId").value(form.getServerId());
        builder.key("appId").value(1L);
        builder.key("formId").value(form.getFormId());
        builder.key("isManual").value(true);
        long timeDate = 0;
        builder.key("fieldLogList");
        builder.array();
        for (Field field : form.getMeta().values()) {
            // Unlike uploadReadings, there is no isAsset check here, so asset fields with a value
            // and a positive server id are logged too.
            if (field.getValue() != null && field.getServerId() > 0 && !field.getLabel().equals(form.getType().getDateTimeFieldName())) {
                builder.object();
                builder.key("fieldId").value(field.getServerId());
                builder.key("fieldTypeId").value(field.getType().getId());
                builder.key("fieldValueList").array();
                builder.object();
                if (field.getType() == FieldType.BOOLEAN || field.getType() == FieldType.BOOLEAN_YES_NO) {
                    String b = ((Boolean) field.getValue()) ? "1" : "0";
                    builder.key("fieldValue").value(b);
                } else {
                    builder.key("fieldValue").value(String.valueOf(field.getValue()));
                }
                builder.endObject();
                builder.endArray();
                builder.endObject();
            } else if (field.getLabel().equals(form.getType().getDateTimeFieldName())) {
                // The date-time field's value, cast to long, becomes the measurement time instead
                // of a log entry.
                timeDate = (long) field.getValue();
            }
        }
        builder.endArray();

        if (form.getMeta() != null && form.getMeta().get("TextNoteItem") != null && form.getMeta().get("TextNoteItem").getValue() != null) {
            builder.key("metaInfo").object();
            builder.key("TEXTNOTE").value(String.valueOf(form.getMeta().get("TextNoteItem").getValue()));
            builder.endObject();
        }
        builder.key("timezone").value(TimeZone.getDefault().getID());
        // If no date-time field set timeDate, or its value was 0, the measurement time falls back
        // to now.
        if(timeDate == 0){
            timeDate =  Calendar.getInstance().getTimeInMillis();
        }
        builder.key("measurementTimestamp").value(DateUtils.toServerDateTimeString(timeDate));
        builder.key("recordedTimestamp").value(DateUtils.toServerDateTimeString(Calendar.getInstance().getTimeInMillis()));
        // Loads the journal's assets and keeps only those flagged deleted, split into images and
        // voice notes. Deleted assets of any other type are ignored.
        List<Asset> assets = MediaManager.getInstance(sContext).getJournalAssets(form.getJournalId());
        List<Asset> images = new ArrayList<>();
        List<Asset> voiceNotes = new ArrayList<>();
        for (Asset asset : assets) {
            if (asset.isDeleted) {
                if (asset.getAssetType() == MediaManager.AssetType.IMAGE) {
                    images.add(asset);
                } else if (asset.getAssetType() == MediaManager.AssetType.VOICE) {
                    voiceNotes.add(asset);
                }
            }
        }
        // The array is written whenever at least one image was deleted, but ids of -1 are skipped.
        // For example, one deleted image with server id -1 yields "deletedImageIds": [].
        if (images.size() > 0) {
            builder.key("deletedImageIds").array();
            for (Asset a : images) {
                if (a.getServerId() != -1) {
                    builder.value(a.getServerId());
                }
            }
            builder.endArray();
        }
        if (voiceNotes.size() > 0) {
            // Voice notes follow the same rule as images, so an empty array is possible here as
            // well.
            builder.key("deletedAudioIds").array();
            for (Asset a : voiceNotes) {
                if (a.getServerId() != -1) {
                    builder.value(a.getServerId());
                }
            }
            builder.endArray();
        }
        builder.endObject();
        request.setEntity(new StringEntity(builder.toString(), "UTF-8"));
        sLastRequest = request;

        Log.d("FitninjaService", requestAsString(request));
        return execute(request);

    }

    /**
     * The form's server id is sent in both customFormLogIds and readingIds, each as a one-element
     * array. appId comes from ApplicationData rather than the fixed 1 used elsewhere.
     */
    public BaseHttpResponse deleteReading(Form form) throws Exception {
        HttpPost request = createRequest(FORMS_URI, "deleteCustomFormLogs");
        JSONStringer builder = new JSONStringer();
        builder.object();
        builder.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        builder.key("appId").value(ApplicationData.getAppId());
        builder.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        builder.key("customFormLogIds").array();
        builder.value(form.getServerId());
        builder.endArray();
        builder.key("readingIds").array();
        builder.value(form.getServerId());
        builder.endArray();
        builder.endObject();
        // As in the fetch methods, no charset is passed to StringEntity.
        request.setEntity(new StringEntity(builder.toString()));
        sLastRequest = request;

        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }


}
