package com.renmevex.renmevex.network;
import android.os.AsyncTask;
import android.util.Log;
import com.renmevex.renmevex.server.download.DownloadFormListTask;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AssetDownloadIntentService;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.entitiy.ExerciseType;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.LogModes;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.entitiy.StoredHashMap;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class FitNinjaResponseHandler extends BaseResponseHandler
{

    /**
     * Builds a tracker form from a tracker type and, where given, the log form it draws fields
     * from. Returns null for MEDICATION_TRACKER, since no form is created for it, and also when
     * any step throws; the error is logged first. The form is saved before it is returned.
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
                FormType trackerFormType = new FormType(trackerType.getId(), trackerName, trackerType.getDataSource().getId(), true);
                trackerForm.setType(trackerFormType);

                int lastDisplayOrder = 0;
                List<Integer> readings = TrackerManager.getInstance(mContext).getTrackerReadingTypeIds(trackerType.getId());
                for (int readingId : readings)
                {
                    // -1 means no id was resolved for this data source. Lookups with -1 find no
                    // field.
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

                        // The smoke tracker gets two DECIMAL fields per reading, counted in COUNT.
                        // A reading labelled "Cigs" yields "MinCigs" and "MaxCigs", with hints
                        // "Min Cigs" and "Max Cigs".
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
                        // Non-smoke trackers need a source form. Without one, no fields are added
                        // for the reading.
                        if (form != null) {
                            Field field = null;
                            if (form != null && trackerType.getDataSource() != FormType.DataSource.EXERCISE)
                            {
                                // The second pass makes the Max field. Boolean fields stop after
                                // the first pass (see the break below), so they get one field with
                                // no prefix.
                                for (int count = 0; count < 2; count++) {
                                    if (form.getType().getName().compareToIgnoreCase("MEAL") == 0) {
                                        String nameFromTracker = getFieldNameFromTrackerName(trackerName);
                                        field = getFieldFromName(form, nameFromTracker);

                                    } else if (sleepTracker) {
                                        field = new Field(true, "Sleep", FieldType.MULTI_DROPDOWN);
                                        field.setReadingType(ReadingType.getTrackerReadingTypeByName(mContext,"SLEEP_DURATION_IN_MINUTES"));
                                        field.setUnit(GoalUnit.getUnitByServerString(mContext, "MIN"));

                                        int min = 0;
                                        // The hours list holds 0..23 (24 options) and the minutes
                                        // list holds 0..59 (60 options). Each starts at option 0.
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
                                        // For sleep, a new multi-dropdown is built on each pass,
                                        // so the Min and Max entries are separate objects.
                                        if (sleepTracker) {
                                            f = field;
                                        } else {
                                            if (field.getType() == FieldType.DROP_DOWN) {
                                                if (trackerType.getDataSource() == FormType.DataSource.CUSTOM) {
                                                    f = new Field(false, field.getLabel(), field.getType());
                                                    f.setUnit(field.getUnit());
                                                    try {
                                                        List<String> options = field.getOptions();

                                                        f.setOptions(options);
                                                        // The first and last options give the range. This
                                                        // assumes the options are numeric and in ascending
                                                        // order. A non-numeric or empty list is logged, and
                                                        // the field is kept without a range.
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
                                            // The hint is built before the label is prefixed, so
                                            // it reads "Min X" or "Max X" while the label becomes
                                            // "MinX" or "MaxX". Swapping the two calls would
                                            // double the prefix in the hint.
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
                                        // These values come from the source field and replace any
                                        // min and max set from the options above.
                                        f.setMin(field.getMin());
                                        f.setMax(field.getMax());

                                        if (f != null) {
                                            f.setDisabled(false);
                                            // A hidden field becomes a number whose single option
                                            // is the unit's server string. This requires the field
                                            // to have a unit.
                                            if (f.getType() == FieldType.HIDDEN) {
                                                f.setType(FieldType.NUMBER);
                                                ArrayList<String> o = new ArrayList<>();
                                                o.add(f.getUnit().getServerString());
                                                f.setOptions(o);
                                            }
                                            // Fields are keyed by label, so the Min and Max
                                            // prefixes keep the two copies of one reading from
                                            // sharing a key.
                                            trackerForm.addField(f.getLabel(), f, true);
                                            if (f.getType() == FieldType.BOOLEAN || f.getType() == FieldType.BOOLEAN_YES_NO) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }else if (form != null)
                            {

                                // Exercise trackers copy fields from the form's meta in iteration
                                // order. lastDisplayOrder carries over from one reading to the
                                // next. Each reading therefore starts after the section container
                                // where the previous reading stopped, and takes fields up to and
                                // including the next such container.
                                for (Field rField : form.getMeta().values())
                                {
                                    if (rField.getType() == FieldType.TEXT
                                            || rField.getType() == FieldType.IMAGE
                                            || rField.getType() == FieldType.AUDIO ){
                                        continue;
                                    }

                                    // Fields at or before the last section boundary already belong
                                    // to an earlier reading.
                                    if ( rField.getDisplayOrder() <= lastDisplayOrder)
                                    {
                                        continue;
                                    }
                                    boolean isSectionContainer = false;
                                    // Only a section container past display order 1 with no
                                    // reading type counts as a boundary. The first section and
                                    // containers bound to a reading type do not stop the copy.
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
                // Only reached for non-medication trackers, so trackerForm is non-null here.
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
     * Copies only unit, range and options. The label and type are set by the caller's constructor.
     */
    private void copyField(Field f, Field toField)
    {
        toField.setUnit(f.getUnit());
        toField.setMax(f.getMax());
        toField.setMin(f.getMin());
        toField.setOptions(f.getOptions());
    }

    private Field getFieldFromName(Form form, String name)
    {
        Field ret = null;
        for (Field field : form.getReadings().values())
        {
            if (field.getLabel()== null)
            {
                continue;
            }
            // The first field whose label contains the name wins, and equality is covered by
            // contains. A tracker name missing from the mapping gives a null name, and
            // contains(null) throws NullPointerException. createTrackerForm's catch turns this
            // into a null result.
            if (field.getLabel().equals(name) || field.getLabel().contains(name))
            {
                ret = field;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the first reading whose reading type id equals rt, or null if none does.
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
     * Names are matched exactly, case included, unlike the case-insensitive tracker checks above.
     * Any other name gives null.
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


    /**
     * Returns the number of log entries in the response, or 0 if parsing fails.
     */
    public int handleGetJournal(BaseHttpResponse httpResponse)
    {
        int count = 0;
        try
        {
            Set<Long>formList = new HashSet<>();
            JSONObject response = handleResponse(httpResponse);
            // On retry, the request is re-sent and parsed again, but that call's count is not
            // returned. The count comes from the first response when it is non-null.
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                httpResponse = AuthService.retryPost();
                handleGetJournal(httpResponse);
            }
            if (response != null) {
                // Parse the response
                JSONArray array = response.getJSONArray("logs");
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
     * Parses journal log entries into saved forms. Returns the array length, which includes
     * skipped entries. Returns 0 if a failure occurs outside the per-entry handling.
     */
    public int parseLogArray(JSONArray array, Set<Long> formList)
    {
        int count = 0;
        try
        {
            // The asset queue is emptied first so that only media from this batch is downloaded
            // after the loop.
            AssetDownloadIntentService.getInstance(mContext).clearAssetDownloadList();
            for (int index = 0; index < array.length(); index++) {
                // Each entry has its own catch, so one malformed entry is logged and skipped
                // without stopping the rest.
                try {
                    JSONObject arrayObject = array.getJSONObject(index);
                    //meh type is the typeId returned from server. Use this to find in Database if we already have a form name for this.
                    long mehType = arrayObject.getLong("categoryType");
                    int userId = arrayObject.getJSONObject("details").optInt("userId");
                    // optInt returns 0 for a missing key and is autoboxed, so these Integers are
                    // never null. The null checks below always pass, and a missing value is stored
                    // as 0.
                    Integer mode = arrayObject.getJSONObject("details").optInt("mode");
                    Integer unreadcount = arrayObject.optInt("unreadCount");
                    Integer msgThreadId = arrayObject.optInt("messageThreadId");
                    Integer totalMessageCount = arrayObject.optInt("messageCount");
                    JSONArray likedArray = arrayObject.optJSONArray("likedUserIds");

                    String measurement = arrayObject.getJSONObject("details").optString("name");
                    // Heart-rate entries in mode 1 are skipped entirely.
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
                                // The like status is set when the entry's own userId appears in
                                // likedUserIds. A non-numeric id makes parseInt throw, and the
                                // whole entry is skipped.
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

                    // A custom form missing locally gets a new form with a dateTime field. It is
                    // saved through saveEntry below.
                    if (type != null && type.getName().compareToIgnoreCase("CUSTOM_FORM") == 0) //custom log report type
                    {
                        JSONObject detailsObj = arrayObject.getJSONObject("details");
                        long readingId  = detailsObj.optLong("formId");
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

                            journalForm = Form.getJournalEntryByServerId(mContext,id, cat);
                        }

                        // categoryTypeMap maps a category type id to a type name.
                        typeName = StoredHashMap.getMapValue(mContext, "categoryTypeMap", String.valueOf(mehType));
                        if (typeName != null && !typeName.isEmpty())
                        {
                            if (typeName.equalsIgnoreCase("CDSS")) {
                                // The server ids for CDSS and survey types are recorded in static
                                // fields for later use.
                                FormType.CDSS_FORM_ID = mehType;
                            } else if (typeName.equalsIgnoreCase("SURVEY")) {
                                FormType.SURVEY_FORM_ID = mehType;
                                JSONObject detailsObj = arrayObject.getJSONObject("details");
                                // getLong throws when readingId is absent, so survey entries
                                // without one are skipped.
                                long readingId  = detailsObj.getLong("readingId");
                                journalForm = Form.findCustomFormById(mContext, readingId, cat, false);
                                if (journalForm == null)
                                {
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
                        // If no specific lookup matched, the form is looked up by category type
                        // id.
                        if (journalForm == null) {
                            journalForm = Form.findFormById(mContext, mehType, cat, false);
                        }
                    }


                    // Types with no local form and no stored name are skipped. Otherwise a
                    // measurements form is built and saved before its entry is filled.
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

                        // The type ids of incomplete, non-custom forms are collected so that their
                        // definitions are downloaded once after the loop. The set removes
                        // duplicates.
                        if (!journalForm.isCompleted() && journalForm.getType().getTypeId() != FormType.CUSTOM_FORM_ID
                                && !formList.contains(journalForm.getType().getTypeId()))
                        {
                            formList.add(journalForm.getType().getTypeId());
                        }

                        if (mode != null) {
                            journalForm.setMode(LogModes.getModeById(mode));
                        }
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

                        // The entry is saved before its media is parsed.
                        journalForm.saveEntry(mContext);
                        //get array of media files
                        JSONArray mediaFiles = arrayObject.getJSONObject("details").optJSONArray("mediaFiles");
                        // A mediaFiles array takes precedence. Otherwise the single-media layout
                        // is parsed.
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
            if(AssetDownloadIntentService.getInstance(mContext).getAssetDownloadCount()>0){
                AssetDownloadIntentService.getInstance(mContext).downloadAssets();
            }

            if (formList.size() > 0)
            {
                // toArray gives Object[], so the ids are copied into a Long[] for the task. The
                // download runs on the shared thread pool and does not block this call.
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
     * Returns true when the response leaves sErrorCode at 0. An IOException from handleResponse
     * propagates to the caller.
     */
    public boolean handleDeleteSmoking(BaseHttpResponse httpResponse)throws IOException
    {
        handleResponse(httpResponse);
        try
        {
            // On retry, the result of the re-sent request is returned instead of the first
            // response's result.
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


}
