package com.renmevex.renmevex.network;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Badge;
import com.renmevex.renmevex.vibrentservice.entitiy.ExerciseType;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.entitiy.StoredHashMap;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the master response into locally stored goal units, reading-type maps, tracker categories
 * and types, and program forms. JSON errors are mostly logged rather than thrown.
 */
public class FitNinjaResponseHandler extends BaseResponseHandler {

    /**
     * Each section is optional and checked before it is read. A JSONException stops the remaining
     * sections, while a non-numeric key throws NumberFormatException, which is not caught here.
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
            // All three maps are required. If any is missing, no unit is saved, including the
            // fallbacks below.
            JSONObject goalUnitMaster = response.getJSONObject("unitMaster");
            JSONObject goalUnitType = response.getJSONObject("unitUnitSystemMap");
            JSONObject goalUnitConversion = response.getJSONObject("unitConversionMap");
            Iterator<String> goalUnitIterator = goalUnitMaster.keys();
            while (goalUnitIterator.hasNext()) {
                String keyStr = goalUnitIterator.next();
                String valueStr = goalUnitMaster.getString(keyStr);
                String convFormula = goalUnitConversion.optString(keyStr);
                // Only a unit system value of 1 is metric; a missing entry counts as non-metric. A
                // missing conversion formula reads as an empty string.
                boolean isMetric = goalUnitType.optInt(keyStr, 0) == 1 ? true : false;


                GoalUnit.addGoalUnit(mContext,Integer.parseInt(keyStr),valueStr,isMetric,convFormula);

            }
            // The fallback units are added only when no unit with that server string exists, and
            // only after every server unit parsed.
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
                        // Elements may be numbers or numeric strings: [12, "13"] gives [12, 13]. A
                        // fraction such as 1.5 throws NumberFormatException, which is not caught
                        // here.
                        readingList.add(Integer.parseInt(valueStr.get(i).toString()));
                    }
                    TrackerManager.getInstance(mContext).addMapForTrackerId2TrackerReadings(Integer.parseInt(keyStr), readingList);
                }
            }

        } catch (JSONException e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
    }

    /**
     * Stores the server master version and clears the new-master flag. Any exception is only
     * logged.
     */
    private void setMasterVersion(JSONObject appMasterVersionMap) {
        try {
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
     * Rebuilds tracker categories and types for the trackers each active program may use.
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

            // The old tracker categories are deleted only after all nine maps above were found, so
            // a response missing any of them leaves the stored categories untouched.
            LocalDatabase.deleteStoredHashMap("TrackerCategory");
            while (programIterator.hasNext()) {
                // Programs without an entry in programPossibleTrackerMap are skipped.
                JSONArray possibleTrackerMap = programPossibleTrackerMap.optJSONArray(programIterator.next().toString());
                if (trackerTypeDisplayNameMap != null && possibleTrackerMap != null) {
                    for (int i = 0; i < possibleTrackerMap.length(); i++) {
                        String keyStr = possibleTrackerMap.optString(i);
                        String valueStr = trackerType.getString(keyStr);
                        // A missing badge logic entry is looked up as id -1.
                        Badge.BADGE_CALCULATION badgeCalculation = Badge.BADGE_CALCULATION.getBadgeLogicById(badgeCalcLogicMap.optInt(keyStr, -1));
                        boolean isStartOfTime;
                        // Only the value 2 marks a start-of-time tracker. A missing entry reads as
                        // -1 and so as false.
                        if (trackerTypeStartOfTimeMap.optInt(keyStr, -1) == 2) {
                            isStartOfTime = true;
                        } else {
                            isStartOfTime = false;
                        }

                        // A tracker type without a category entry reads category id 0.
                        TrackerCategory category = TrackerCategory.getTrackerCategoryById(mContext, trackerType2TrackerCategoryMap.optInt(keyStr));

                        if (category == null) {
                            int categoryId = trackerType2TrackerCategoryMap.optInt(keyStr);
                            TrackerCategory.addTrackerCategory(mContext, categoryId, trackerCategory.optString(String.valueOf(categoryId)));
                            category = TrackerCategory.getTrackerCategoryById(mContext, trackerType2TrackerCategoryMap.optInt(keyStr));
                            // Only a category created just now gets this check. The medication
                            // tracker is added with the MEDICATION source, and the regular add
                            // below may run again for the same tracker type id.
                            if(category.getName().compareToIgnoreCase("Meds AND Supplements")==0){
                                TrackerType.addTrackerType(mContext,Integer.parseInt(keyStr), valueStr, "Medication Tracker", FormType.DataSource.MEDICATION, badgeCalculation, isStartOfTime, category);
                            }
                        }

                        FormCategory.getCategoryFromName("TRACKER_FORM");
                        JSONArray trackerReadingTypeArray = trackerType2TrackerReadingTypeMap.optJSONArray(keyStr);
                        // Display names are keyed by the tracker type name, not its id. A missing
                        // name throws and ends the loop for all remaining programs.
                        String displayName = trackerTypeDisplayNameMap.getString(valueStr);
                        if (trackerReadingTypeArray != null) {
                            // The data source comes from the first reading type in the list only.
                            // For [7, 9], only the entry for "7" in
                            // trackerReadingTypeDataSourceMap counts, and a missing entry gives id
                            // 0.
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

    private void createPartialExerciseForm(JSONObject response, Form form) throws JSONException {

        // Only exercise-type forms get per-set fields.
        if (FormType.DataSource.EXERCISE.getId() == form.getType().getDataSourceId()) {
            JSONObject exerciseValueMap = response.optJSONObject("exerciseValueMap");
            JSONObject exerciseTypeLogTypeMap = response.optJSONObject("exerciseTypeLogTypeMap");
            JSONObject exerciseTypeMap = response.optJSONObject("exerciseTypeMap");
            Iterator exerciseTypeLogTypeIterator = exerciseTypeLogTypeMap.keys();
            while (exerciseTypeLogTypeIterator.hasNext()) {
                try {
                    String exerciseTypeKey = exerciseTypeLogTypeIterator.next().toString();
                    Long logTypeValue = exerciseTypeLogTypeMap.optLong(exerciseTypeKey);
                    // Exercise types whose log type matches this form's type id contribute a
                    // section. A missing log type reads as 0.
                    if (form.getType().getTypeId() == logTypeValue.longValue()) {
                        String exerciseName = exerciseTypeMap.getString(exerciseTypeKey);
                        Field exerciseField = new Field(false, exerciseName, FieldType.SECTION_CONTAINER);
                        form.addField(exerciseName, exerciseField, false);
                        // Set values are looked up by exercise name, not by id.
                        JSONObject exerciseSet = exerciseValueMap.optJSONObject(exerciseName);
                        if (exerciseSet != null) {
                            int maxSet = exerciseSet.getInt("maxSet");

                            // Set fields are numbered from 1: "Squat" with maxSet 3 gives Squat_1,
                            // Squat_2 and Squat_3, each tied to the exercise type.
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

    private void createTrackerReadingType2CustomTypeMap(JSONObject map) {
        Iterator<String> trackerReadingTypeIterator = map.keys();
        while (trackerReadingTypeIterator.hasNext()) {
            String keyStr = trackerReadingTypeIterator.next();
            // optInt reads non-integer values as 0. Keys must be integer strings, or parseInt
            // throws.
            int valueStr = map.optInt(keyStr);
            TrackerManager.getInstance(mContext).addMapForTracker2CustomReading(Integer.parseInt(keyStr), valueStr);
        }
    }

    private void createExerciseType2TrackerReadingTypeMap(JSONObject map) {
        Iterator<String> exerciseTypeIterator = map.keys();
        while (exerciseTypeIterator.hasNext()) {
            String keyStr = exerciseTypeIterator.next();
            int valueStr = map.optInt(keyStr);
            TrackerManager.getInstance(mContext).addMapForExerciseType2TrackerReadingTypeMap(Integer.parseInt(keyStr), valueStr);
        }
    }

    private void createExerciseType2LogTypeMap(JSONObject map) {
        Iterator<String> exerciseTypeIterator = map.keys();
        while (exerciseTypeIterator.hasNext()) {
            String keyStr = exerciseTypeIterator.next();
            int valueStr = map.optInt(keyStr);
            TrackerManager.getInstance(mContext).addMapForExerciseType2LogTypeMap(Integer.parseInt(keyStr), valueStr);
        }
    }

    private void createCategoryTypeMap(JSONObject map) {
        Iterator<String> categoryTypeMap = map.keys();
        // All category entries are written in one transaction, with form ids and names kept as
        // strings.
        StoredHashMap.beginTransaction();
        while (categoryTypeMap.hasNext()) {
            String keyStr = categoryTypeMap.next();
            String valueStr = map.optString(keyStr);
            StoredHashMap.addHashMapEntry(mContext, "categoryTypeMap", keyStr, valueStr);
        }
        StoredHashMap.endTransaction();
    }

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
        // These fixed pairs are added after the server entries. Each named reading type must
        // already be stored, because both lookups are dereferenced directly. CALORIES pairs with
        // CALCONSUMED, not with a reading type of the same name.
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

    public boolean setUserProgramData(JSONObject response) {
        try {
            // With no response, the text from getMasterFileData is parsed instead. False is
            // returned only when that text is null or empty; malformed text is logged and still
            // returns true.
            if (response == null) {
                String responseText = getMasterFileData();
                if (responseText != null && (!responseText.isEmpty())) {
                    response = new JSONObject(responseText);
                }
                if (response == null) {
                    return false;
                }
            }
            // These stores are emptied before any parsing, so they stay empty if parsing fails
            // further down.
            LocalDatabase.clearTrackerType();
            LocalDatabase.clearProgramFormMap();
            Form.deleteExpiredProgramProviders(mContext);

            List<Form> formList = new ArrayList<>();
            Set<String> activePrograms = AppPrefs.getInstance(mContext).getStringSet("active_programs");
            Set<String> expiredPrograms = AppPrefs.getInstance(mContext).getStringSet("expired_programs");
            FormCategory logEntryCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
            if (activePrograms != null && activePrograms.size() > 0) {
                // This map is required while programs are active. If it is absent, the
                // JSONException skips everything below and the method still returns true, with
                // tracker types and the program-form map already cleared.
                JSONObject categoryTypeMap = response.getJSONObject("categoryTypeMap");
                createCategoryTypeMap(categoryTypeMap);
                // remove expired and dead Log Type forms
                Set<String> activeLogTypes = getActiveLogTypeNames(response, activePrograms);
                Set<String> logTypesToRemove = new HashSet<>();
                if (expiredPrograms != null && expiredPrograms.size() > 0) {
                    // get List of Expired Log Type Ids
                    logTypesToRemove = getInActiveLogTypeNames(response, activeLogTypes, expiredPrograms);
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
                                    // Only the first form id whose value matches is used, even
                                    // when the form or its type could not be found. An exception
                                    // skips the break, and the scan goes on.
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
                // Forms deactivated above are saved in the same list as the parsed custom forms.
                parseCustomFormsData(response, formList, false);
                Form.saveFormList(mContext, formList);
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }

            // Tracker categories and types are written inside one StoredHashMap transaction.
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

    /**
     * Returns null when the response is empty or handling throws.
     */
    public Form handleGetLogType(BaseHttpResponse httpResponse) {
        Form form = null;

        try {
            JSONObject response = handleResponse(httpResponse);
            if (response != null) {
                // When a retry is flagged, this response is discarded and the retried request is
                // handled recursively in its place.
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
}
