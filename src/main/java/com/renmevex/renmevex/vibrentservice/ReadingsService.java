/*
 * Builds JSON request bodies for the readings and messages endpoints and posts them through the
 * inherited request helpers, returning each call's BaseHttpResponse. Reading uploads and updates
 * share one path: top-level identity and timing keys, then a flat "readings" array filled by
 * addReadings for the form and each child form, then a "readingMetaList" object filled by
 * addMetaData. Message calls build smaller objects keyed by the profile's user id, thread ids and
 * receiver lists. Each method stores its request in the shared sLastRequest field before executing
 * it, and every method reads the static context that getInstance last set.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.LogModes;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Service to submit readings to the server.
 */
public class ReadingsService extends BaseService {
    /**
     * Reading create, update and delete calls post here; message calls use MESSAGES_URI instead.
     */
    private static final Uri READINGS_URI = Uri.withAppendedPath(BASE_URI, "phi");

    private static final Uri MESSAGES_URI = Uri.withAppendedPath(BASE_URI, "messages");

    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static ReadingsService sInstance;

    /**
     * Returns the singleton instance.
     *
     * @param context The calling context.
     * @return ReadingsService The instance.
     */
    public static ReadingsService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ReadingsService(context);
        }
        // Reassigned on every call, even when the instance already exists, so profile lookups in
        // all methods use the most recent caller's context.
        sContext = context;
        return sInstance;
    }

    /**
     * Constructor
     *
     * @param context The calling context.
     */
    protected ReadingsService(Context context) {
        super(context);
    }

    /**
     * Submits a given form as a reading to the server.
     *
     * @param form The form data to submit.
     * @return BaseHttpResponse The result of the service call.
     * @throws Exception An exception on error.
     */
    public BaseHttpResponse uploadReadings(Form form) throws Exception {
        // The second argument names the operation; the readings endpoint receives insert, update
        // and delete calls that differ only in this name and the body.
        HttpPost request = createRequest(READINGS_URI, "insertReadings");
        JSONStringer stringer = new JSONStringer();

        /*
        BEGIN TOP LEVEL OBJECT
         */
        stringer.object();
        // Both ids come from the stored profile; Integer.parseInt throws NumberFormatException if
        // the stored id is not a decimal integer, which aborts the upload before any request is
        // sent.
        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("categoryId").value(form.getType().getTypeId());
        stringer.key("appId").value(ApplicationData.getAppId());
        stringer.key("timezone").value(TimeZone.getDefault().getID());
        // The mode id is always sent, while the device keys below are added only for automatic
        // mode and each only when present.
        stringer.key("mode").value(form.getMode().getId());
        if (form.getMode() == LogModes.AUTOMATIC) {
            if (form.getMeta().get("serialNumber") != null && form.getMeta().get("serialNumber").getValue() != null) {
                stringer.key("serialNumber").value(form.getMeta().get("serialNumber").getValue().toString());
            }
            if (form.getManufacturer() != null) {
                stringer.key("manufacturer").value(form.getManufacturer());
            }
            if (form.getModel() != null) {
                stringer.key("model").value(form.getModel());
            }
        }

        // The form type names which reading holds the measurement time; that field must exist and
        // carry a value, or the next line fails.
        Field dateField = form.getReadings().get(form.getType().getDateTimeFieldName());
        // The value is read through toString and Long.parseLong, so either a Long or a numeric
        // String of epoch milliseconds works here.
        stringer.key("measurementTimeStamp").value(DateUtils.toServerDateTimeString(Long.parseLong(dateField.getValue().toString())));
        // The recorded time is the moment the body is built, unlike the measurement time taken
        // from the form.
        stringer.key("recordedTimeStamp").value(DateUtils.toServerDateTimeString(System.currentTimeMillis()));

        // A message is attached only when its text is non-blank; for example "   " trims to empty
        // and adds no messageInfo key.
        if (form.getMessageContent() != null && form.getMessageContent().getValue() != null && !form.getMessageContent().getValue().toString().trim().isEmpty()) {
            stringer.key("messageInfo").array();
            stringer.object();
            stringer.key("messageTypeId").value(1);
            stringer.key("content").value(form.getMessageContent().getValue());
            stringer.key("timezone").value(TimeZone.getDefault().getID());
            // This timestamp uses the form's measurement time, but here the value must already be
            // a Long because it is cast, unlike the parse above.
            stringer.key("recordedTimestamp").value(DateUtils.toServerDateTimeString(Long.valueOf((Long)dateField.getValue())));
            // An empty ArrayList prints as "[]", which is not empty after trimming, so an empty
            // provider list still writes an empty receiverIdList array.
            if (form.getProviderList() != null && ! form.getProviderList().getValue().toString().trim().isEmpty()) {
                // The provider field's value must be an ArrayList of Integer ids; any other type
                // fails with ClassCastException.
                ArrayList<Integer> lstProviderId = (ArrayList<Integer>) form.getProviderList().getValue();
                stringer.key("receiverIdList").array();
                for (Integer id : lstProviderId) {
                    stringer.value(id);
                }
                stringer.endArray();
            }
            stringer.endObject();
            stringer.endArray();
        }
        /*
        READING
         */
        stringer.key("readings").array();
        // Readings of the parent form and every child form go into this single array, so child
        // readings appear flattened beside the parent's.
        addReadings(form, stringer);

        /*
        CHILD FORM READINGS
         */
        if (form.getChildren().size() > 0) {
            for (Form childForm : form.getChildren()) {
                addReadings(childForm, stringer);

            }
        }
        stringer.endArray();

        /*
        META
         */
        stringer.key("readingMetaList").object();
        // Only the parent form's meta fields are sent; child forms contribute readings but no
        // meta.
        addMetaData(form, stringer);
        stringer.endObject();

        // END TOP LEVEL OBJECT
        stringer.endObject();

        // The body is encoded as UTF-8, so non-Latin characters in message text or meta values
        // survive.
        request.setEntity(new StringEntity(stringer.toString(), "UTF-8"));
        // The request is stored before executing, so the field holds it even when execute throws.
        sLastRequest = request;
        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }
    /**
     * Updates a given form as a reading to the server.
     *
     * @param form The form data to update.
     * @return BaseHttpResponse The result of the service call.
     * @throws Exception An exception on error.
     */
    public BaseHttpResponse updateReadings(Form form) throws Exception {
        // Same endpoint as uploadReadings with a different operation name; the body adds readingId
        // and name and sends deleted media ids.
        HttpPost request = createRequest(READINGS_URI, "updateReadings");
        JSONStringer stringer = new JSONStringer();

        /*
        BEGIN TOP LEVEL OBJECT
         */
        stringer.object();
        // The server id identifies which stored reading is replaced.
        stringer.key("readingId").value(form.getServerId());
        stringer.key("name").value(form.getType().getName());
        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("categoryId").value(form.getType().getTypeId());
        stringer.key("appId").value(ApplicationData.getAppId());
        stringer.key("timezone").value(TimeZone.getDefault().getID());
        stringer.key("mode").value(form.getMode().getId());
        // Unlike the upload path, all three device values are read without null checks, so an
        // automatic-mode form must carry serialNumber, manufacturer and model meta fields with
        // values.
        if (form.getMode() == LogModes.AUTOMATIC) {
            stringer.key("serialNumber").value(form.getMeta().get("serialNumber").getValue().toString());
            stringer.key("manufacturer").value(form.getMeta().get("manufacturer").getValue().toString());
            stringer.key("model").value(form.getMeta().get("model").getValue().toString());
        }

        Field dateField = form.getReadings().get(form.getType().getDateTimeFieldName());
        // The date value must be a Long here because it is cast directly.
        stringer.key("measurementTimeStamp").value(DateUtils.toServerDateTimeString((Long)dateField.getValue()));
        stringer.key("recordedTimeStamp").value(DateUtils.toServerDateTimeString(System.currentTimeMillis()));

        /*
        READING
         */
        stringer.key("readings").array();
        addReadings(form, stringer);

        /*
        CHILD FORM READINGS
         */
        if (form.getChildren().size() > 0) {
            for (Form childForm : form.getChildren()) {
                addReadings(childForm, stringer);
            }
        }
        stringer.endArray();

        //META
        stringer.key("readingMetaList").object();
        addMetaData(form, stringer);
        stringer.endObject();

        // Assets are looked up by the form's journal id; only those flagged as deleted are
        // collected below, split into images and voice notes.
        List<Asset> assets = MediaManager.getInstance(sContext).getJournalAssets(form.getJournalId());
        List<Asset> images = new ArrayList<Asset>();
        List<Asset> voicenotes = new ArrayList<Asset>();
        for (Asset asset : assets) {
            if (asset.isDeleted && asset.getAssetType() == MediaManager.AssetType.IMAGE) {
                images.add(asset);
            } else if (asset.isDeleted && asset.getAssetType() == MediaManager.AssetType.VOICE) {
                voicenotes.add(asset);
            }
        }
        // A key is written only when at least one deleted asset of that kind exists, but it can
        // still hold an empty array if every such asset has server id -1.
        if (images.size() > 0) {
            stringer.key("deletedImages").array();
            for (Asset asset : images) {
                // Assets whose server id is -1 are left out of the deletion list.
                if (asset.getServerId() != -1) {
                    stringer.value(asset.getServerId());
                }
            }
            stringer.endArray();
        }
        if (voicenotes.size() > 0) {
            stringer.key("deletedAudios").array();
            for (Asset asset : voicenotes) {
                if (asset.getServerId() != -1) {
                    stringer.value(asset.getServerId());
                }
            }
            stringer.endArray();
        }

        // END OF TOP LEVEL OBJECT
        stringer.endObject();

        request.setEntity(new StringEntity(stringer.toString(), "UTF-8"));
        sLastRequest = request;
        Log.d("FitninjaService", "Update Readings -> Request = " + requestAsString(request));
        return execute(request);
    }

    public BaseHttpResponse deleteReading(Form form) throws Exception {
        // The body carries a one-element readingIds array holding this form's server id.
        HttpPost request = createRequest(READINGS_URI, "deleteReadings");
        JSONStringer stringer = new JSONStringer();
        stringer.object();

        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));

        stringer.key("categoryId").value(form.getType().getTypeId());

        stringer.key("readingIds").array();
        stringer.value(form.getServerId());
        stringer.endArray();

        stringer.key("appId").value(ApplicationData.getAppId());
        stringer.endObject();

        // This constructor applies the library's default charset, not the explicit UTF-8 used by
        // the upload and message insert calls.
        request.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = request;

        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }

    public BaseHttpResponse getMessageThreadInfo(Integer threadId) throws Exception {
        HttpPost request = createRequest(MESSAGES_URI, "getMessageInfo");
        JSONStringer stringer = new JSONStringer();
        stringer.object();

        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));

        // The thread id is sent under the key messageInfoId.
        stringer.key("messageInfoId").value(threadId);
        stringer.endObject();

        request.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = request;

        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }

    public BaseHttpResponse getMessageInfo(int pageNumber,boolean read) throws Exception {
        // Requests one page of all message threads at a fixed page size of 20; the read flag does
        // not affect the body.
        HttpPost request = createRequest(MESSAGES_URI, "getAllMessageThreads");
        JSONStringer stringer = new JSONStringer();
        stringer.object();

        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("pageSize").value(20);
        stringer.key("pageNumber").value(pageNumber);
        stringer.endObject();

        request.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = request;

        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }

    public BaseHttpResponse getRecentUnreadMessageInfo(int pageNumber,boolean read) throws Exception {
        // The flag chooses the readStatus filter; true asks for READ threads and false for UNREAD
        // ones.
        String readStatus = (read)?"READ":"UNREAD";
        HttpPost request = createRequest(MESSAGES_URI, "getAllMessageThreads");
        JSONStringer stringer = new JSONStringer();
        stringer.object();

        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("readStatus").value(readStatus);
        // Page size 3 keeps this to a short list of the most recent threads.
        stringer.key("pageSize").value(3);
        stringer.key("pageNumber").value(pageNumber);
        stringer.endObject();

        request.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = request;

        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }

    public BaseHttpResponse getMessagesFromThread(List<Integer> ThreadList) throws Exception {
        HttpPost request = createRequest(MESSAGES_URI, "getMessagesFromThread");
        JSONStringer stringer = new JSONStringer();
        stringer.object();

        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));

        // Ids are written in list order; an empty list sends an empty array and a null list throws
        // before any request is made.
        stringer.key("messageThreadIds").array();
        for(int i= 0;i<ThreadList.size();i++)
        {
            stringer.value(ThreadList.get(i));
        }
        stringer.endArray();
        stringer.endObject();

        request.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = request;

        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }

    public BaseHttpResponse getMessageUnreadCount(Form form) throws Exception {
        HttpPost request = createRequest(MESSAGES_URI, "getMessageUnreadCount");
        JSONStringer stringer = new JSONStringer();
        stringer.object();

        stringer.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        // With a null form the count is requested for the user alone; with a form it is narrowed
        // to that log's server id and type.
        if(form != null) {
            stringer.key("logId").value(form.getServerId());
            stringer.key("logTypeId").value(form.getType().getTypeId());
        }

        stringer.endObject();

        request.setEntity(new StringEntity(stringer.toString()));
        sLastRequest = request;

        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }

    /**
     * Posts a message tied to a logged reading; the log id and thread id are added only when
     * positive.
     */
    public BaseHttpResponse addMessage(Form form,Integer serverId) throws Exception {
        HttpPost request = createRequest(MESSAGES_URI, "insertMessageInfo");
        JSONStringer stringer = new JSONStringer();
        stringer.object();

        stringer.key("senderId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("messageTypeId").value(1);
        stringer.key("appId").value(ApplicationData.getAppId());
        // The form's own server id wins; the parameter is the fallback. For example, form id 0 and
        // serverId 57 send logId 57, and if both are 0 or the parameter is null no logId is sent.
        if(form.getServerId()>0)
        {
            stringer.key("logId").value(form.getServerId());
        }
        else if(serverId != null && serverId > 0)
        {
            stringer.key("logId").value(serverId);
        }
        stringer.key("logTypeId").value(form.getType().getTypeId());
        // A thread id of 0 or less omits the key, leaving the server to start a new thread.
        if(form.getMessageThreadId()>0)
        {
            stringer.key("messageThreadId").value(form.getMessageThreadId());
        }
        // Blank text such as "  " is left out, so the message may be sent without content.
        if (form.getMessageContent() != null && form.getMessageContent().getValue() != null && !form.getMessageContent().getValue().toString().trim().isEmpty()) {
            stringer.key("content").value(form.getMessageContent().getValue());
        }
        stringer.key("timezone").value(TimeZone.getDefault().getID());
        stringer.key("recordedTimestamp").value(DateUtils.toServerDateTimeString(System.currentTimeMillis()));

        // Receivers follow the same rule as the upload path: a non-null provider list whose value
        // is an ArrayList of Integer ids.
        if (form.getProviderList() != null && ! form.getProviderList().getValue().toString().trim().isEmpty()) {
            ArrayList<Integer> lstProviderId = (ArrayList<Integer>) form.getProviderList().getValue();
            stringer.key("receiverIdList").array();
            for (Integer id : lstProviderId) {
                stringer.value(id);
            }
            stringer.endArray();
        }

        stringer.endObject();

        request.setEntity(new StringEntity(stringer.toString(), "UTF-8"));
        sLastRequest = request;

        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }

    /**
     * Sends a free-text message to explicit receivers; unlike the form overload the content and
     * receiver list are always written.
     */
    public BaseHttpResponse addMessage(String providerMessage,ArrayList<Integer> lstProviderId,int messageThreadId) throws Exception {
        HttpPost request = createRequest(MESSAGES_URI, "insertMessageInfo");
        JSONStringer stringer = new JSONStringer();
        stringer.object();

        stringer.key("senderId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("messageTypeId").value(1);
        // A thread id of 0 or less starts a new thread by omitting the key.
        if(messageThreadId>0)
        {
            stringer.key("messageThreadId").value(messageThreadId);
        }
        stringer.key("content").value(providerMessage);
        stringer.key("timezone").value(TimeZone.getDefault().getID());
        stringer.key("recordedTimestamp").value(DateUtils.toServerDateTimeString(System.currentTimeMillis()));

        // The list must be non-null; an empty list sends an empty receiverIdList array.
        stringer.key("receiverIdList").array();
        for (Integer id : lstProviderId) {
            stringer.value(id);
        }
        stringer.endArray();

        stringer.endObject();

        request.setEntity(new StringEntity(stringer.toString(), "UTF-8"));
        sLastRequest = request;

        Log.d("FitninjaService", requestAsString(request));
        requestAsString(request);
        return execute(request);
}

    /**
     * Builds an insert body for an edited message, taking the thread id and timestamp from the
     * form instead of the current time.
     */
    public BaseHttpResponse updateMessage(Form form) throws Exception {
        HttpPost request = createRequest(MESSAGES_URI, "insertMessageInfo");
        JSONStringer stringer = new JSONStringer();
        stringer.object();

        stringer.key("senderId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        stringer.key("messageTypeId").value(1);
        stringer.key("content").value(form.getMessageContent().getValue());
        // The message content field's reading id is sent as the thread id.
        stringer.key("messageThreadId").value(form.getMessageContent().getReadingId());
        Field dateField = form.getReadings().get(form.getType().getDateTimeFieldName());
        stringer.key("timezone").value(TimeZone.getDefault().getID());
        // The recorded time is the form's measurement time, which must be stored as a Long.
        stringer.key("recordedTimestamp").value(DateUtils.toServerDateTimeString((Long)dateField.getValue()));

        if (form.getProviderList() != null && ! form.getProviderList().getValue().toString().trim().isEmpty()) {
            ArrayList<Integer> lstProviderId = (ArrayList<Integer>) form.getProviderList().getValue();
            stringer.key("receiverIdList").array();
            for (Integer id : lstProviderId) {
                stringer.value(id);
            }
            stringer.endArray();
        }

        stringer.endObject();

        request.setEntity(new StringEntity(stringer.toString(), "UTF-8"));
        sLastRequest = request;

        Log.d("FitninjaService", requestAsString(request));
        requestAsString(request);
        return execute(request);
    }

    /**
     * Appends one JSON object per convertible reading field to the array the caller has already
     * opened, so it must run between array() and endArray().
     */
    private void addReadings(Form form, JSONStringer stringer) throws JSONException {
        FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
        // reading  -  [{"recordId" : 1, "readingType": "WEIGHT" , "readingValue": 155 , "unit": "pound"}]
        for (Map.Entry<String, Field> entry : form.getReadings().entrySet()) {
            // Fields lacking a reading type or a value are not readings and are skipped silently.
            if (entry.getValue().getReadingType() == null || entry.getValue().getValue() == null) continue;
            Log.e("FitninjaService", "Reading type: " + entry.getValue().getUnit());
            // Each field type maps to one numeric form; a NumberFormatException leaves isNumber
            // false so the field is dropped, while other exceptions such as a failed cast
            // propagate to the caller.
            Number number = null;
            boolean isNumber = false;
            try {
                // Multi-select fields send the option index of their first sub-field, so a list
                // without sub-fields throws IndexOutOfBoundsException.
                if (entry.getValue().getType() == FieldType.MULTI_DROPDOWN)
                {
                    number = entry.getValue().getSubFields().get(0).getOptionsIndex();
                    isNumber = true;
                }
                else if(entry.getValue().getType() == FieldType.BOOLEAN)
                {
                    // Booleans become 1 for true and 0 for false.
                    number = ((Boolean)entry.getValue().getValue())?1:0;
                    isNumber = true;
                }
                else if (form.getType().getTypeId() == FormType.BCSP_MULTIPLE_SYMPTOMS &&(entry.getValue().getType() == FieldType.DROP_DOWN || entry.getValue().getType() == FieldType.OPTION))
                {
                    // Shifts the option index down by one for this form type, so an option at
                    // index 3 is sent as 2.
                    number = entry.getValue().getOptionsIndex()-1;
                    isNumber = true;
                }
                else if(form.getType().getTypeId() == FormType.SLEEP && form.getReadings().get("SLEEP_DURATION").getLabel().equals(entry.getValue().getLabel()))
                {
                    // Sleep duration in minutes between the recorded sleep and wake times
                    Long timeWokeUp = (Long)form.getReadings().get("dateTime").getValue();
                    // For sleep forms the branch condition above reads SLEEP_DURATION for every
                    // field, so that reading and dateTime must both exist and hold Long values, or
                    // the conversion throws.
                    Long timeSlept = (Long)form.getReadings().get("SLEEP_DURATION").getValue();
                    // Integer division truncates to whole minutes: sleeping at 0 and waking at
                    // 28,800,000 ms gives (28,800,000 + 1) / 60000 = 480.
                    Long sleepDuration = ((timeWokeUp - timeSlept) + 1) / 60000;
                    number = Float.parseFloat(String.valueOf(sleepDuration));
                    isNumber = true;
                }
                else if (entry.getValue().getValue().toString().contains(".")) {
                    // Any value whose text contains a dot becomes a Float, for example "72.5"
                    // sends 72.5.
                    number = Float.parseFloat(String.valueOf(entry.getValue().getValue()));
                    isNumber = true;
                } else {
                    // Values without a dot parse as Long, so "155" sends 155 while "abc" throws
                    // NumberFormatException and is skipped.
                    number = Long.parseLong(String.valueOf(entry.getValue().getValue()));
                    isNumber = true;
                }
            } catch (NumberFormatException e) {
                // The parse error is handed to the app log manager and the loop continues with the
                // next field.
                LogManager.getLogManager(sContext).log(LogType.ERROR, e);
            }

            if (!isNumber) {
                Log.e("FitninjaService", String.format("Could not parse reading type %d as a number, value : %s", entry.getValue().getReadingType().getId(), String.valueOf(entry.getValue().getValue())));
                continue;
            }
            stringer.object();
            // A reading id of -1 omits recordId, which leaves the server to create a new record
            // instead of updating one.
            if (entry.getValue().getReadingId() != -1) {
                stringer.key("recordId").value(entry.getValue().getReadingId());
            }

            stringer.key("readingType").value(entry.getValue().getReadingType().getLabel());
            stringer.key("readingValue").value(number);
            // Every reading of this form type carries the fixed sub-category id 101.
            if (form.getType().getTypeId() == FormType.BCSP_MULTIPLE_SYMPTOMS) {
                stringer.key("subCategoryId").value(101);
            }
            // Each reading field must have a unit, since its server string is read without a null
            // check.
            stringer.key("unit").value(entry.getValue().getUnit().getServerString());
            stringer.endObject();
        }

        // After its own readings, a form of this type adds one summary reading BCSP_SYMPTOM with
        // value 0 and unit count; for child forms this happens once per child.
        if (form.getType().getTypeId() == FormType.BCSP_MULTIPLE_SYMPTOMS) {
            stringer.object();
            stringer.key("readingType").value("BCSP_SYMPTOM");
            stringer.key("readingValue").value(0);
            stringer.key("unit").value("count");
            stringer.endObject();

        } else if (form.getType().getTypeId() == FormType.BCSP_MULTIPLE_SYMPTOMS) {
            stringer.object();
            stringer.key("readingType").value("MULTIPLE_SYMPTOMS");
            stringer.key("readingValue").value(1);
            stringer.key("unit").value("count");
            stringer.endObject();
        }

    }

    /**
     * Writes key-value pairs into the readingMetaList object the caller has opened; sleep forms
     * use fixed keys and other forms derive keys from field labels.
     */
    private void addMetaData(Form form, JSONStringer stringer) throws JSONException {
        FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
        //Meta reading handling for special cases
        if (form.getType().getTypeId() == FormType.SLEEP) {
            // The SleepWalking, Feeling and Quality entries are read without checking they exist,
            // so a sleep form must define all three; only TextNoteItem is checked for presence.
            if (form.getMeta().get("SleepWalking").getValue() != null)
                stringer.key("SLEEP_WALKING").value(String.valueOf(form.getMeta().get("SleepWalking").getValue()));
            if (form.getMeta().get("Feeling").getValue() != null)
                stringer.key("WOKE_UP_FEELING").value(String.valueOf(form.getMeta().get("Feeling").getValue()));
            if (form.getMeta().get("Quality").getValue() != null) {
                // The option index is shifted down by one and sent only if it stays at 0 or above;
                // index 1 sends "0", while index 0 gives -1 and the key is skipped.
                int quality = form.getMeta().get("Quality").getOptionsIndex() - 1;
                if (quality > -1) {
                    stringer.key("QUALITY").value(String.valueOf(quality));
                }
            }
            // Free-text notes go out under the fixed TEXTNOTE key.
            if ((form.getMeta().get("TextNoteItem")!= null) && form.getMeta().get("TextNoteItem").getValue() != null)
                stringer.key("TEXTNOTE").value(String.valueOf(form.getMeta().get("TextNoteItem").getValue()));
        } else {
            // meta  -  "readingMetaList": {
            //            "WEIGHT_TRACKER_LOG": "testing"
            //        }
            for (Map.Entry<String, Field> entry : form.getMeta().entrySet()) {
                // Meta fields that carry a reading type belong to the readings array, so they are
                // not repeated here.
                if (entry.getValue().getReadingType() != null) {
                    continue;
                }
                // Only non-null, non-asset and non-hidden fields become meta keys; text assets are
                // handled by the branch below and other assets are skipped.
                if (entry.getValue().getValue() != null && !entry.getValue().isAsset() && entry.getValue().getType() != FieldType.HIDDEN) {
                    String key = convertKey(entry.getKey());
                    // Drop-downs on this form type send their numeric option index and other
                    // fields keep their JSON type, while every other form type sends all values as
                    // strings.
                    if (form.getType().getTypeId() == FormType.MULTIPLE_SYMPTOMS) {
                        if(entry.getValue().getType() == FieldType.DROP_DOWN) {
                            stringer.key(key).value(entry.getValue().getOptionsIndex());
                        }
                        else {
                            stringer.key(key).value(entry.getValue().getValue());
                        }
                    } else {
                        stringer.key(key).value(String.valueOf(entry.getValue().getValue()));
                    }
                }
                else if(entry.getValue().isAsset() && entry.getValue().getValue() != null && entry.getValue().getType() == FieldType.TEXT)
                {
                    // A text asset is sent under the converted TEXTNOTE key, which passes through
                    // convertKey unchanged.
                    String key = convertKey("TEXTNOTE");
                    stringer.key(key).value(String.valueOf(entry.getValue().getValue()));
                }
            }
        }
    }

    // Maps a field label to the server's upper-case, underscore-separated meta key
    private String convertKey(String key) {
        // Three long questions get fixed short keys first; the general rewrite below would
        // otherwise produce very long keys from them.
        if (key.equals("Electric service and outlets for equipment?")) {
            key = "ELECTRIC_SERVICE";
        }
        if (key.equals("Running water available (hot water)?")) {
            key = "RUNNING_HOT_WATER";
        }
        if (key.equals("Easy access to home entrance?")) {
            key = "EASY_ACCESS_TO_ENTRANCE";
        }
        // Each space, hyphen and slash becomes an underscore and question marks are dropped before
        // upper-casing; for example "Blood Pressure/Pulse?" becomes "BLOOD_PRESSURE_PULSE".
        return key.replace(" ", "_").replace("-", "_").replace("/", "_").replace("?", "").toUpperCase();
    }
}
