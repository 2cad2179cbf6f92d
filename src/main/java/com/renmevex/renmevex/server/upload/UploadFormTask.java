/*
 * Uploads one journal form entry to the server on a background thread, then records the outcome
 * locally. doInBackground picks a service by the form's data source id or type id: medication,
 * smoke, urge, workout, exercise, custom, or generic readings. For workout, exercise, custom and
 * generic readings it either updates an existing reading or inserts a new one, depending on the
 * form's server id. After a successful call it links a message thread through setMessageThreadId
 * and sends the journal's image and voice assets through handleAssetUpload, which collects the
 * returned media ids in mAssetIds. onPostExecute then runs on the UI thread: it writes the server
 * id, asset ids and reading ids back to the form, saves the form and notifies the home and trends
 * screens.
 */
package com.renmevex.renmevex.server.upload;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.trends.TrendsActivity;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.ExerciseService;
import com.renmevex.renmevex.vibrentservice.FormsService;
import com.renmevex.renmevex.vibrentservice.HabitsService;
import com.renmevex.renmevex.vibrentservice.MediaService;
import com.renmevex.renmevex.vibrentservice.MedicationService;
import com.renmevex.renmevex.vibrentservice.ReadingsService;
import com.renmevex.renmevex.vibrentservice.WorkoutService;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.meds.MedicationInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The result maps response keys such as READING_ID and messageThreadId to integers. Null is
 * returned when an exception is caught or when a new medication could not be registered.
 */
public class UploadFormTask extends AsyncTask<Object, Void, Map<String, Integer>> {

    /**
     * Serves both as the log tag and as the sender tag passed to the onNotifyChange listeners.
     */
    public static final String TASK_TAG = "UploadFormTask";
    private Form mForm;
    private Context mContext;
    /**
     * Server media ids gathered by handleAssetUpload in the background and read in onPostExecute.
     * It stays null when handleAssetUpload is not called or the journal has no assets.
     */
    private List<Integer> mAssetIds;

    /**
     * The context serves both the background service calls and the UI callbacks; if it is a
     * TrendsActivity, that screen is notified after the upload.
     */
    public UploadFormTask(Form form, Context context) {
        this.mForm = form;
        this.mContext = context;
    }

    /**
     * The params are not read; all input comes from the form and the context. The user id, auth
     * token and assets are loaded before the try block, outside its catch.
     */
    protected Map<String, Integer> doInBackground(Object... params) {
        String userId = Profile.fromPreferences(mContext).getUserId();
        String authToken = AppPrefs.getInstance(mContext).getString("auth_token");
        // Assets are fetched once here and passed to handleAssetUpload by whichever branch reaches
        // it.
        List<Asset> assets = MediaManager.getInstance(mContext).getJournalAssets(mForm.getJournalId());
        try {
            if (null != mForm && null != mForm.getMeta()) {
                for (Field field : mForm.getMeta().values()) {
                    if (null != field.getType() && field.getType() == FieldType.HORIZONTAL_SCROLL_WHEEL) {
                        // Replace the first scroll wheel with a slider before uploading.
                        field.setType(FieldType.SLIDER);
                        break;
                    }
                }
            }

            // For medication forms, a medicine already stored in the health info is reused when
            // its name, strength and unit match the form. Otherwise the medicine is first
            // registered with the server. The intake is then logged against that medication id.
            if (FormType.DataSource.MEDICATION.getId() == mForm.getType().getDataSourceId()) {
                HealthInfo myHealthInfo = HealthInfo.fromPreferences(mContext);
                boolean addMedicationFlag = true;
                long medicationId = -1;
                LinkedHashMap<String, Field> formFields = mForm.getMeta();
                LinkedHashMap<String, Field> formReadings = mForm.getReadings();

                // Entries that are the literal "medications" or empty are skipped; every other
                // entry is a serialized MedicationInfo. Name and unit are compared ignoring case
                // and strength by exact float equality, e.g. a stored "Aspirin" 81.0 "mg" matches
                // a form with "aspirin", strength "81" and unit "MG".
                for (Object obj : myHealthInfo.getMedicines().values()) {
                    String strMedicine = obj.toString();
                    if (strMedicine.equals("medications") || strMedicine.equals("")) {
                        continue;
                    }
                    MedicationInfo medInfo = MedicationInfo.deSerialize(strMedicine);
                    // The strengthValue reading and the MedGoalUnit field must be present. A
                    // missing key or a non-numeric strength throws, and the outer catch ends the
                    // upload with null.
                    String medicineStrength = formReadings.get("strengthValue").getValue().toString();
                    String medicineUnit = formFields.get("MedGoalUnit").getValue().toString();

                    float medicineIntakeValue = Float.parseFloat(medicineStrength);
                    if ((medInfo.getName().compareToIgnoreCase(mForm.getMeta().get("MedLogEntry").getValue().toString()) == 0)
                            && (medInfo.getStrength() == medicineIntakeValue)
                            && ((medicineUnit.compareToIgnoreCase(medInfo.getStrengthUnit())) == 0)) {
                        addMedicationFlag = false;
                        medicationId = medInfo.getId();
                        break;
                    }
                }
                // Reached with medicationId still -1 when no stored medicine matched.
                if (addMedicationFlag) {
                    // Add Medication information to Server.
                    BaseHttpResponse jsonMedicationInfoResponse = MedicationService.getInstance(mContext).addMedicationInfo(mForm);
                    medicationId = FitNinjaResponseHandler.getInstance(mContext).handleAddMedication(jsonMedicationInfoResponse);
                    // -1 from the handler means no new id came back; returning null makes
                    // onPostExecute mark the form -3 unless it is already -2.
                    if (medicationId == -1) {
                        return null;
                    }

                    // Store the medication in the health info.
                    String medicineName = formFields.get("MedLogEntry").getValue().toString();
                    String medicineStrength = formReadings.get("strengthValue").getValue().toString();
                    String medicineUnit = formFields.get("MedGoalUnit").getValue().toString();

                    float medicineIntakeValue = Float.parseFloat(medicineStrength);
                    String medicineType = formFields.get("MedType").getValue().toString();
                    MedicationInfo medInfo = new MedicationInfo();
                    medInfo.setId(medicationId);
                    medInfo.setName(medicineName);
                    medInfo.setStrength(medicineIntakeValue);
                    medInfo.setStrengthUnit(medicineUnit);
                    medInfo.setMedType(medicineType);
                    String serializedMedicine = medInfo.serialize();
                    // The key joins the name, the float strength and the unit, e.g. "Aspirin",
                    // 81.0 and "mg" give "Aspirin81.0mg". Saving lets a later upload of the same
                    // medicine find it in the loop above.
                    myHealthInfo.addMedicine(medicineName + medicineIntakeValue + medicineUnit, serializedMedicine);
                    myHealthInfo.saveChanges(mContext);
                }
                // The intake log is sent with either the matched id or the newly created
                // medication id.
                BaseHttpResponse jsonResponse = MedicationService.getInstance(mContext).addMedicationLog(mForm, medicationId);
                Map<String, Integer> readingMap = FitNinjaResponseHandler.getInstance(mContext).handleAddMedicationLog(jsonResponse);
                // The server id, message thread and assets are handled only when the map has
                // entries. An empty map is still returned, and onPostExecute treats it as a
                // failure because READING_ID is missing.
                if (null != readingMap && readingMap.size() > 0) {
                    mForm.setServerId(readingMap.get("READING_ID"));
                    setMessageThreadId(readingMap);
                    handleAssetUpload(assets);
                }
                return readingMap;

            } else if (mForm.getType().getTypeId() == FormType.SMOKE) {
                // Smoking events go to the habits service with the user id and auth token. When
                // the map is empty, setMessageThreadId(null) returns without making any call.
                BaseHttpResponse jsonResponse = HabitsService.getInstance(mContext).uploadSmokingEvent(userId, authToken, mForm);
                Map<String, Integer> readingMap = FitNinjaResponseHandler.getInstance(mContext).handleInsertReading(jsonResponse);

                if (readingMap.size() > 0) {
                    mForm.setServerId(readingMap.get("READING_ID"));
                    setMessageThreadId(readingMap);
                    handleAssetUpload(assets);
                } else {
                    setMessageThreadId(null);
                }
                return readingMap;
            } else if (mForm.getType().getTypeId() == FormType.URGE) {
                // Urge events send the form's JSON re-parsed into a JSONObject. Unlike the other
                // branches, this branch uploads no assets.
                BaseHttpResponse jsonResponse = HabitsService.getInstance(mContext).uploadUrgeEvent(userId, authToken, (JSONObject) new JSONTokener(mForm.toJson()).nextValue());
                Map<String, Integer> readingMap = FitNinjaResponseHandler.getInstance(mContext).handleInsertReading(jsonResponse);
                if (null != readingMap) {
                    mForm.setServerId(readingMap.get("READING_ID"));
                    setMessageThreadId(readingMap);
                }
                return readingMap;
            } else if (mForm.getType().getTypeId() == FormType.WORKOUT) {
                Map<String, Integer> readingMap;
                // Server ids -1 (as written by saveForm), -2 and -3 are all sent through
                // uploadReadings as new entries. Any other id is treated as an existing reading
                // and updated.
                if (mForm.getServerId() != -1 && mForm.getServerId() != -2 && mForm.getServerId() != -3)
                {
                    BaseHttpResponse jsonResponse = WorkoutService.getInstance(mContext).updateReadings(mForm);

                    readingMap = FitNinjaResponseHandler.getInstance(mContext).handleInsertReading(jsonResponse);
                    mForm.setServerId(readingMap.get("READING_ID"));
                    // Passing null skips message handling, so a workout update neither creates a
                    // thread nor fetches message counts.
                    setMessageThreadId(null);
                    handleAssetUpload(assets);
                } else {
                    BaseHttpResponse jsonResponse = WorkoutService.getInstance(mContext).uploadReadings(mForm);

                    readingMap = FitNinjaResponseHandler.getInstance(mContext).handleInsertReading(jsonResponse);
                    if (null != readingMap) {
                        mForm.setServerId(readingMap.get("READING_ID"));
                        setMessageThreadId(readingMap);
                    }
                    // Assets are uploaded even when the insert returned no map.
                    handleAssetUpload(assets);

                }
                return readingMap;
            } else if (mForm.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
                Map<String, Integer> readingMap;
                if (mForm.getServerId() != -1 && mForm.getServerId() != -2 && mForm.getServerId() != -3)
                {
                    BaseHttpResponse jsonResponse = ExerciseService.getInstance(mContext).updateExerciseLog(mForm);

                    // Exercise responses are parsed with handleExerciseLog rather than
                    // handleInsertReading, but both update and insert follow the same steps as the
                    // workout branch.
                    readingMap = FitNinjaResponseHandler.getInstance(mContext).handleExerciseLog(jsonResponse);
                    mForm.setServerId(readingMap.get("READING_ID"));
                    setMessageThreadId(readingMap);
                    handleAssetUpload(assets);
                } else {
                    BaseHttpResponse jsonResponse = ExerciseService.getInstance(mContext).insertExerciseLog(mForm);
                    readingMap = FitNinjaResponseHandler.getInstance(mContext).handleExerciseLog(jsonResponse);

                    if (null != readingMap) {
                        mForm.setServerId(readingMap.get("READING_ID"));
                        setMessageThreadId(readingMap);
                    }
                    handleAssetUpload(assets);

                }
                return readingMap;
            } else if (mForm.getType().getDataSourceId() == FormType.DataSource.CUSTOM.getId()) {
                // Custom forms parse responses with handleCustomReading. On update the form's
                // server id is left as it was, unlike the other update paths.
                if (mForm.getServerId() != -1 && mForm.getServerId() != -2 && mForm.getServerId() != -3)
                {
                    BaseHttpResponse jsonResponse = FormsService.getInstance(mContext).updateReadings(mForm);
                    Map<String, Integer> readingMap = FitNinjaResponseHandler.getInstance(mContext).handleCustomReading(jsonResponse);
                    setMessageThreadId(readingMap);
                    handleAssetUpload(assets);
                    return readingMap;
                } else {
                    BaseHttpResponse jsonResponse = FormsService.getInstance(mContext).uploadReadings(mForm);
                    Map<String, Integer> readingMap = FitNinjaResponseHandler.getInstance(mContext).handleCustomReading(jsonResponse);
                    if (null != readingMap && readingMap.size() > 0) {
                        mForm.setServerId(readingMap.get("READING_ID"));
                        setMessageThreadId(readingMap);
                        handleAssetUpload(assets);
                    }
                    return readingMap;
                }

            } else {
                // Any other form type falls back to the generic readings service, with the same
                // update-or-insert split.
                Map<String, Integer> readingMap;
                if (mForm.getServerId() != -1 && mForm.getServerId() != -2 && mForm.getServerId() != -3)
                {
                    BaseHttpResponse jsonResponse = ReadingsService.getInstance(mContext).updateReadings(mForm);

                    readingMap = FitNinjaResponseHandler.getInstance(mContext).handleInsertReading(jsonResponse);
                    mForm.setServerId(readingMap.get("READING_ID"));
                    setMessageThreadId(readingMap);
                    handleAssetUpload(assets);
                } else {
                    BaseHttpResponse jsonResponse = ReadingsService.getInstance(mContext).uploadReadings(mForm);

                    readingMap = FitNinjaResponseHandler.getInstance(mContext).handleInsertReading(jsonResponse);
                    if (null != readingMap && readingMap.size() > 0) {
                        mForm.setServerId(readingMap.get("READING_ID"));
                        setMessageThreadId(readingMap);
                        handleAssetUpload(assets);
                    }
                }
                return readingMap;
            }
        } catch (Exception e) {
            // Any exception in the branches is logged and the method returns null, which
            // onPostExecute treats as a failed upload.
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return null;
    }

    /**
     * Posts a new message when the form carries message content with a value and a provider list,
     * and takes the thread id from that response. Otherwise it takes the thread id from the
     * reading map. Once a thread id is known, it fetches the unread and total counts. Errors are
     * logged and not rethrown, so the upload result is unaffected.
     */
    public void setMessageThreadId(Map<String, Integer> readingMap) {
        try {
            // Message work runs only when a map is given and its READING_ID is absent or not -2.
            // The form must also have no thread yet (id <= 0), so an existing thread is never
            // replaced.
            if (null != readingMap && ((null == readingMap.get("READING_ID") || readingMap.get("READING_ID") != -2)))
            {
                if (mForm.getMessageThreadId() <= 0) {
                    if ((null != mForm.getMessageContent()) && (null != mForm.getMessageContent().getValue()) && (null != mForm.getProviderList())) {
                        BaseHttpResponse jsonMsgResponse = ReadingsService.getInstance(mContext).addMessage((mForm), null);
                        JSONObject jsonMessage = FitNinjaResponseHandler.getInstance(mContext).handleAddMessage(jsonMsgResponse);
                        if (null != jsonMessage) {
                            if (null != jsonMessage.get("messageThreadId")) {
                                // The thread id is parsed from its string form, so a non-numeric
                                // value throws and the catch below logs it.
                                int msgThreadId = Integer.parseInt(jsonMessage.get("messageThreadId").toString());
                                mForm.setMessageThreadId(msgThreadId);
                            }
                        }
                    } else if (null != readingMap) {
                        if (null != readingMap.get("messageThreadId")) {
                            int msgThreadId = Integer.parseInt(readingMap.get("messageThreadId").toString());
                            mForm.setMessageThreadId(msgThreadId);
                        }
                    }

                    // get message counts
                    if (mForm.getMessageThreadId() > 0) {
                        BaseHttpResponse jsonPushNotificationMessageCount = ReadingsService.getInstance(mContext).getMessageUnreadCount((mForm));
                        // Index 0 holds the push-notification read count and index 1 the total
                        // message count.
                        Integer[] messageCounts = FitNinjaResponseHandler.getInstance(mContext).handleMessageUnreadCount(jsonPushNotificationMessageCount);
                        if (null != messageCounts) {
                            mForm.setPushNotificationReadCount(messageCounts[0]);
                            mForm.setTotalMessageCount(messageCounts[1]);
                        }
                    }
                }
            }

        } catch (Exception exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
    }

    /**
     * Walks the journal's assets in list order and considers only IMAGE or VOICE assets. Deleted
     * ones go to MediaManager.deleteAsset, ones with server id -1 are uploaded, and already
     * uploaded ones are skipped. mAssetIds is replaced on each call and collects the new media ids
     * in upload order.
     */
    protected void handleAssetUpload(List<Asset> assets) {
        if (assets.size() > 0) {
            mAssetIds = new ArrayList<>();
            for (int i = 0; i < assets.size(); i++) {
                // A failure on one asset is logged and the loop moves on, so one bad file does not
                // stop the rest.
                try {
                    Asset asset = assets.get(i);
                    if (asset.getAssetType() == MediaManager.AssetType.IMAGE
                            || asset.getAssetType() == MediaManager.AssetType.VOICE) {
                        if (asset.isDeleted) {
                            MediaManager.getInstance(mContext).deleteAsset(asset);
                        } else if (asset.getServerId() == -1) {
                            // The position is i + 1 over the full list, so skipped or deleted
                            // assets still use up numbers; e.g. for [deleted image, new voice],
                            // the voice is sent with position 2.
                            BaseHttpResponse jsonRsp = MediaService.getInstance(mContext).uploadParentAsset(mForm, asset, i + 1);
                            int mediaId = FitNinjaResponseHandler.getInstance(mContext).handleUploadMedia(jsonRsp);
                            mAssetIds.add(mediaId);
                            // The id is also kept in mAssetIds so that onPostExecute can apply it
                            // to a freshly loaded asset list.
                            asset.setServerId(mediaId);
                            asset.update();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TASK_TAG, "Error uploading media file", e);
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                }
            }
        }
    }

    /**
     * Runs on the UI thread after doInBackground. It saves the form and notifies listeners
     * whatever the outcome.
     */
    @Override
    protected void onPostExecute(Map<String, Integer> readingMap) {
        // Only a positive READING_ID counts as success. A timeout or an expired session (-2, set in
        // doInBackground) stays pending for UploadPendingTask; any other failure leads to -3.
        if (null != readingMap && null != readingMap.get("READING_ID") && readingMap.get("READING_ID") > 0) {
            // Set again here because not every background branch sets it, e.g. the custom update
            // path leaves it unchanged.
            mForm.setServerId(readingMap.get("READING_ID"));

            if (null != mAssetIds && mAssetIds.size() > 0) {
                MediaManager mediaManager = MediaManager.getInstance(mContext);
                List<Asset> assets = mediaManager.getJournalAssets(mForm.getJournalId());
                // Each uploaded id that no asset in a fresh load of the journal holds yet goes to
                // the first IMAGE or VOICE asset whose server id is still -1; this relies on that
                // load listing assets in the order they were uploaded.
                for (int i = 0; i < mAssetIds.size(); i++) {
                    // Example: with ids [501, 502], a fresh list where one image already holds 501
                    // and a voice still holds -1 gives this result: 501 is skipped and 502 goes to
                    // the voice.
                    boolean alreadyStored = false;
                    for (Asset asset : assets) {
                        if (asset.getServerId() == mAssetIds.get(i)) {
                            alreadyStored = true;
                            break;
                        }
                    }
                    if (alreadyStored) {
                        continue;
                    }
                    for (Asset asset : assets) {
                        if ((asset.getAssetType() == MediaManager.AssetType.IMAGE || asset.getAssetType() == MediaManager.AssetType.VOICE)
                                && asset.getServerId() == -1) {
                            asset.setServerId(mAssetIds.get(i));
                            asset.update();
                            break;
                        }
                    }
                }
            }

            // Each response key that names a reading field with a reading type gives that field
            // its reading id. Keys with no matching reading field, and fields without a reading
            // type, are skipped.
            for (Map.Entry<String, Integer> record : readingMap.entrySet()) {
                Field readingField = mForm.getReadings().get(record.getKey());
                if (null != readingField) {
                    if (null == readingField.getReadingType()) {
                        continue;
                    }
                    readingField.setReadingId(record.getValue());
                }
            }
        } else if (mForm.getServerId() != -2) {
            mForm.setServerId(-3);
        }
        // Saved in every outcome, so the server id, reading ids and message data persist locally.
        mForm.saveEntry(mContext);
        // The badge cache is cleared, and then the home screen is notified through its static
        // instance. The context is notified only when it is a TrendsActivity.
        TrackerManager.getInstance(mContext).clearBadgesCache();
        HomeActivity.getInstance().onNotifyChange(TASK_TAG, mForm);
        if (mContext instanceof TrendsActivity) {
            ((TrendsActivity) mContext).onNotifyChange(TASK_TAG);
        }
        super.onPostExecute(readingMap);
    }

    /**
     * Inserts the form as a new journal row with server_id -1 through the content resolver. It
     * returns the new row id and also sets it as the form's journal id. It returns -1 when the
     * data is empty, when the insert gives no uri, or when anything throws.
     */
    private long saveForm(Form form) {
        try {
            String data = form.toJson();

            FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
            ContentValues values = new ContentValues();
            values.put("form_id", form.getType().getTypeId());
            values.put("data", data);
            values.put("server_id", -1);
            values.put("parent_id", form.getParentId());
            String date = null;
            JSONTokener tokener = new JSONTokener(data);
            // Food forms take the row date from actualMealTime; all others take it from
            // actualTime.
            if (form.getType().getDataSourceId() == FormType.DataSource.FOOD.getId()) {
                JSONObject jsonObject = (JSONObject) tokener.nextValue();
                // optString returns an empty string for an absent key, so Long.parseLong below
                // throws, the catch logs it and the method returns -1.
                date = jsonObject.optString("actualMealTime");
            } else {
                JSONObject jsonObject = (JSONObject) tokener.nextValue();
                date = jsonObject.optString("actualTime");
            }
            if (data.equals("")) {
                Toast.makeText(mContext, mContext.getString(R.string.err_parse_data) + data, Toast.LENGTH_LONG).show();
            } else {
                values.put("date", Long.parseLong(date));
                Uri uri = mContext.getContentResolver().insert(LocalDatabase.getJournalUri(), values);
                if (uri != null) {
                    // The uri's last path segment is taken as the row id, e.g. a uri ending in /42
                    // yields 42.
                    form.setJournalId(Long.parseLong(uri.getLastPathSegment()));
                    return Long.parseLong(uri.getLastPathSegment());
                }

            }
        } catch (Exception e) {
            Log.e(TASK_TAG, "Error saving form", e);
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return -1;

    }
}
