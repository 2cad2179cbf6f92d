package com.renmevex.renmevex.network;
import android.util.Log;
import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.DecisionMessage;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.entitiy.StoredHashMap;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public handler parses the response with handleResponse. When sRetry is then set, it
 * re-posts through AuthService.retryPost and handles that response instead.
 */
public class FitNinjaResponseHandler extends BaseResponseHandler {

    public Integer[] handleUnreadSystemBadgeCount(BaseHttpResponse httpResp) {
        int unreadMessageCount = 0;
        int unreadNotificationCount = 0;
        int totalUnreadSystemBadgeCount = 0;

        // The array always has three entries: [0] messages, [1] notifications, [2] the total as
        // sent by the server, not a sum. A missing key, a null response or an exception gives 0.
        Integer[] msgCountArray = new Integer[3];
        try {

            JSONObject obj = handleResponse(httpResp);
            // On retry the request is re-posted and this method recurses on the new response. The
            // recursion stops only once handleResponse leaves sRetry false.
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                httpResp = AuthService.retryPost();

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
                // Missing keys give "" and 0. The method returns null for a null response or on
                // error.
                String targetUrl = obj.optString("targetURL");
                int programId = obj.optInt("programId");
                int nextElementId = obj.optInt("nextElementId");
                int protocolId = obj.optInt("protocolId");
                int userProtocolStatusId = obj.optInt("userProtocolStatusId");
                message = new DecisionMessage(protocolId, userProtocolStatusId, nextElementId, targetUrl);
                message.setProgramId(programId);
            }
        } catch (Exception e) {
            Log.e("Response", "Error occured", e);
        }

        return message;
    }

    public JSONObject handlecheckProgramCodeOrOrgName(BaseHttpResponse httpResp) {
        JSONObject obj = null;
        try {
            // Returns the parsed response, or null on a null response or error.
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
                    File path = new File(ImageUtils.getDefaultStorage());
                    path.mkdirs();
                    // This is the same file that getMasterFileData reads. Deleting first makes
                    // createNewFile start a fresh empty file. setReadable(true, false) lets any
                    // user read it.
                    File readingsMaster = new File(ImageUtils.getDefaultStorage(), "readingsMaster.txt");
                    if (readingsMaster.exists()) {
                        readingsMaster.delete();
                    }
                    readingsMaster.createNewFile();

                    FileOutputStream fOut = new FileOutputStream(readingsMaster);
                    fOut.write(obj.toString().getBytes());

                    fOut.close();
                    readingsMaster.setReadable(true, false);
                } catch (IOException e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                }

                // This is set once the response parsed, whether or not the write above succeeded.
                success = true;
            }
        } catch (Exception exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        return success;
    }

    public boolean parseMastersJSON(final String tempProgramCode) {
        String jsonText = null;
        JSONObject obj = null;

        try {
            jsonText = getMasterFileData();
            if (jsonText == null || jsonText.isEmpty()) {
                return false;
            }
            // The caches are cleared before the file text is parsed, so malformed JSON leaves them
            // empty until the next successful parse.
            LocalDatabase.clearFormCache();
            LocalDatabase.clearStoredHashMap();
            LocalDatabase.clearTrackerType();
            LocalDatabase.clearGoalUnit();

            LocalDatabase.clearProgramFormMap();
            LocalDatabase.clearTrackerFormMap();

            obj = new JSONObject(jsonText);
            List<Form> formList = new ArrayList<Form>();

            JSONObject appMasterVersionMap = obj.optJSONObject("appMasterVersionMap");
            // The stored set is copied, so adding tempProgramCode below changes only this local
            // set and never the saved preference.
            Set<String> activePrograms = new HashSet<String>();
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
                // This must run before getInActiveLogTypeNames, whose result is filtered against
                // these active types.
                Set<String> activeLogTypes = getActiveLogTypeNames(obj, activePrograms);
                Set<String> inActiveLogTypes = getInActiveLogTypeNames(obj, activeLogTypes, expiredPrograms);
                // Reading types must be registered before createPartialForms, which looks each
                // category's reading types up by id.
                ReadingType.initNativeReadingTypes(mContext);

                if (obj.optJSONObject("exerciseTypeMap") != null) {
                    JSONObject exerciseTypeMaps = obj.getJSONObject("exerciseTypeMap");
                    createExerciseTypeMap(exerciseTypeMaps);
                }

                JSONObject readingType = obj.getJSONObject("readingType");

                Iterator<String> keys = readingType.keys();
                StoredHashMap.beginTransaction();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = readingType.getString(key);
                    // Keys must be numeric ids. A non-numeric key throws NumberFormatException,
                    // which skips 209 and leaves the transaction open until 254.
                    ReadingType.addReadingType(mContext, value, Integer.parseInt(key));
                }
                StoredHashMap.endTransaction();

                // SLEEP and WORKOUT always get a form. It is inactive unless some active program
                // lists the type.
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
                // Active types are built first. The inactive set never holds a type that is in the
                // active set, so each log type yields at most one form.
                if (activeLogTypes != null && activeLogTypes.size() > 0) {
                    createPartialForms(obj, activeLogTypes, formList, true);
                }
                if (inActiveLogTypes != null && inActiveLogTypes.size() > 0) {
                    createPartialForms(obj, inActiveLogTypes, formList, false);
                }
            }

            // This reads the active programs from prefs itself, so tempProgramCode does not count
            // as active here. The forms it builds use FormType.CUSTOM_FORM_ID, which is assigned
            // in createPartialForms, and that only runs when there is at least one active program.
            parseCustomFormsData(obj, formList, true);
            Form.saveFormList(mContext, formList);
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

            if (appMasterVersionMap != null) {
                setMasterVersion(appMasterVersionMap);
            }

        } catch (Exception exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        // This block runs even when the block above threw. Its endTransaction closes whichever
        // transaction is still open: the one begun at 203 if a reading-type key failed to parse,
        // otherwise the one begun at 231. Default forms are set up in both cases.
        try {
            StoredHashMap.endTransaction();
            TourActivity.setupDefaultForms(mContext);
        } catch (Exception exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        System.gc();
        // Returns true whenever the file had text, even if parsing failed and was only logged.
        // False means only that the master file was missing or empty.
        return true;
    }

    private String getMasterFileData() {
        String jsonText = null;
        try {
            File readingsMaster = new File(ImageUtils.getDefaultStorage(), "readingsMaster.txt");
            // Returns null when the file is absent or reading fails. The caller treats both like
            // an empty file.
            if (!readingsMaster.exists()) {
                return null;
            }
            FileInputStream inputStream = new FileInputStream(readingsMaster);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line breaks. The file holds JSONObject.toString() output, which
                // escapes newlines inside strings, so joining lines without separators keeps the
                // JSON intact.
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
     * Collects the log-type names of the given programs. As a side effect, it saves a
     * form-to-program mapping for each log type whose category id is numeric.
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
                                // equals compares against the raw array element, so only string
                                // elements match. The search stops at the first matching numeric
                                // key. A non-numeric key is logged and the search goes on.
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
                            // The log type is recorded even when no category matched it.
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

    private Set<String> getInActiveLogTypeNames(final JSONObject obj, final Set<String> activeLogTypes,
                                                final Set<String> expiredPrograms) {
        Set<String> inActiveLogTypes = new HashSet<String>();
        if (expiredPrograms != null && expiredPrograms.size() > 0) {
            try {
                // Provider deletion runs only when at least one program is expired.
                Form.deleteExpiredProgramProviders(mContext);
                JSONObject programCodeLogTypeMap = obj.getJSONObject("programCodeLogTypeMap");

                Iterator iter = expiredPrograms.iterator();
                while (iter.hasNext()) {
                    String programName = iter.next().toString();
                    JSONArray logType = programCodeLogTypeMap.optJSONArray(programName);
                    if (null != logType) {
                        for (int i = 0; i < logType.length(); i++) {
                            String type = logType.get(i).toString();
                            // Types that an active program also lists are left out. A type listed
                            // by several expired programs appears once.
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
     * Builds one log-entry form per category whose name is in logTypes. The active flag is passed
     * to each form's type.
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
                // These ids are set from every category entry, whatever logTypes holds, and are
                // matched case-insensitively. A non-numeric key keeps the previous value.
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
                        // MESSAGES matches on the first log type tried and then breaks without
                        // building anything, so MESSAGES never produces a form.
                        if (valueStr.compareToIgnoreCase("MESSAGES") == 0 ||
                                valueStr.compareToIgnoreCase(logType) == 0) {
                            if (valueStr.compareToIgnoreCase("MESSAGES") != 0) {
                                Long logTypeId = Long.parseLong(keyStr);
                                if (!FormType.isNativeForm(logTypeId)) {
                                    FormType type = new FormType(Long.parseLong(keyStr), valueStr, dataSourceId, active);
                                    Form form = new Form(type, category);
                                    form.setCompleted(false);
                                    JSONArray categoryReadingTypeArray = categoryReadingTypeMap.optJSONArray(keyStr);
                                    String readingTypeName = null;

                                    if (categoryReadingTypeArray != null) {
                                        for (int i = 0; i < categoryReadingTypeArray.length(); i++) {
                                            // Each array element must be a JSON integer. Any other
                                            // type throws ClassCastException, which is not caught
                                            // in this method and ends the whole parse in
                                            // parseMastersJSON.
                                            ReadingType fieldReadingType = ReadingType.getReadingTypeById(mContext, (Integer) categoryReadingTypeArray.get(i));
                                            if (fieldReadingType != null) {
                                                readingTypeName = fieldReadingType.getLabel();
                                                if (readingTypeName != null) {
                                                    field = new Field(true, readingTypeName, FieldType.DECIMAL);
                                                    field.setReadingType(fieldReadingType);
                                                    form.addField(readingTypeName, field, true);
                                                }
                                            }
                                        }
                                    }

                                    if (null != categoryTypeIdDisplayNameMap) {
                                        // get throws JSONException when the key is missing. That
                                        // exits the category loop, so the remaining categories get
                                        // no forms.
                                        String formTitle = categoryTypeIdDisplayNameMap.get(keyStr).toString();
                                        if (formTitle != null) {
                                            form.setTitle(formTitle);
                                        }
                                    }
                                    // Forms with the CUSTOM data source are not added here. Custom
                                    // forms come from parseCustomFormsData.
                                    if (FormType.DataSource.CUSTOM.getId() != dataSourceId) {
                                        field = new Field(true, "dateTime", FieldType.DATE_TIME);
                                        form.addField("dateTime", field, true);

                                        createPartialExerciseForm(obj, form);
                                        formList.add(form);
                                    }
                                } else {
                                    // Native form ids get a bare form with no fields and no title.
                                    FormType type = new FormType(logTypeId, valueStr, dataSourceId, active);
                                    Form form = new Form(type, category);
                                    formList.add(form);
                                }
                            }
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
        // With createPartialForms true, new forms are built for active and expired programs. With
        // false, only stored forms of expired programs are reused, retyped as inactive custom
        // forms.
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
                // Active wins if a code is in both sets. A code in neither set is skipped. An
                // expired code yields inactive forms that are not mapped to the program (see 521).
                if (activePrograms != null && activePrograms.contains(programCode)) {
                    active = true;
                } else if (expiredPrograms == null || expiredPrograms.contains(programCode) == false) {
                    continue;
                } else {
                    active = false;
                }
                for (int i = 0; i < formIdArray.length(); i++) {
                    long formId = formIdArray.optLong(i, -1);
                    int categoryId = formFormTypeMap.optInt(((Long) formId).toString(), -1);
                    // -1 marks a missing id or category. Only forms whose category is 1 are taken.
                    if (formId == -1 || categoryId != 1)
                        continue;
                    if (createPartialForms) {
                        String formName = formIdFormNameMap.optString(String.valueOf(formId));
                        // optString returns "" for a missing id, so when the title map exists but
                        // lacks this id the title becomes an empty string.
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
     * Registers each tracker reading type under its numeric key.
     */
    private void setTrackerReadingTypes(JSONObject TrackerReadingType) {
        if (null != TrackerReadingType) {
            try {
                Iterator<String> trackerKeys = TrackerReadingType.keys();
                while (trackerKeys.hasNext()) {
                    String trackerKey = trackerKeys.next();
                    String trackerValue = TrackerReadingType.getString(trackerKey);
                    // Keys must be numeric. NumberFormatException is not caught here and reaches
                    // parseMastersJSON's handler.
                    ReadingType.addTrackerReadingType(mContext, trackerValue, Integer.parseInt(trackerKey));
                }
            } catch (JSONException exp) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
            }

        }
    }

}
