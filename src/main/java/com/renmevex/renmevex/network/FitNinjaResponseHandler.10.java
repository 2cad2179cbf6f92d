package com.renmevex.renmevex.network;

import android.os.AsyncTask;
import android.util.Log;

import com.google.ical.values.RRule;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.server.fooditem.search.NutritionDetailTask;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.TrackerService;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Status;
import com.renmevex.renmevex.vibrentservice.entitiy.Target;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.InputTypeId;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Response handler that turns server JSON for trackers, meals, appointments,
 * home safety and symptoms into tracker and form data.
 */
public class FitNinjaResponseHandler extends BaseResponseHandler
{
    /* *************************************/
    /* Tracker parser section              */
    /* *************************************/

    private Tracker parseTrackerObject(JSONObject trackerObject) throws JSONException, ParseException {
        // Required keys are read with the get methods, so a missing key throws JSONException and
        // aborts the whole tracker. Optional keys use opt and fall back to defaults.
        JSONObject details = trackerObject.optJSONObject("trackerDetails");
        JSONArray goals = details.getJSONObject("goal").getJSONArray("trackerGoals");
        JSONArray schedule = details.getJSONArray("schedule");
        Tracker tracker;
        int id;
        String name, description, trackerCreaterName, badgeTitle, trackerGoal, displayMessage;
        id = trackerObject.getInt("trackerId");
        TrackerCategory.getTrackerCategoryById(mContext, details.getInt("categoryId"));
        TrackerType type = TrackerType.getTrackerTypeById(mContext, details.getInt("trackerTypeId"));
        // Unsupported tracker types produce null, so callers must expect null for a parsed
        // tracker.
        if (type == null) {
            Log.w("Response", String.format("Tracker type %d not supported", details.getInt("trackerTypeId")));
            return null;
        }
        name = type.getName();
        // Medication trackers take the server-supplied tracker name instead of the type name. A
        // goal with med info can still replace it later.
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
        // optString returns "" for a missing key, so a non-empty value means an end date was sent.
        if (endDate.length() > 0) {
            long enteredEndDate = DateUtils.serverDateToMillis(endDate, TimeZone.getDefault());
            // The end date is moved to 23:59:00 of the same day in the device time zone, so the
            // tracker still counts as running on its last day. For example, an end date that
            // parses to 00:00 becomes 23:59:00 that evening.
            Calendar cal = Calendar.getInstance();
            // Set the time as 23:59:00
            cal.setTimeInMillis(enteredEndDate);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 0);
            long modifiedEndDate = cal.getTimeInMillis();
            tracker.setEndDate(modifiedEndDate);
        }
        // Each goal is parsed inside its own try block. A malformed goal is logged and skipped,
        // and the remaining goals are still added to the tracker.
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
                // A missing or empty goalUnit leaves unit null. The imperial limits are then used.
                if (!goal.optString("goalUnit").equals("")) {
                    unit = GoalUnit.getUnitByServerString(mContext, goal.getString("goalUnit"));
                }
                Target target = new Target(targetId, readingType, fieldName);
                // Read imperial values
                double max = goal.optDouble("upperLimitImperial", -1);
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
                        // An empty strength makes parseFloat throw NumberFormatException. The
                        // catch below then logs it and drops this whole goal, not just the
                        // strength.
                        float strength = Float.parseFloat(medicationStrength);
                        target.setMedicationStrength(strength);
                    }
                    target.setMedInfoId(medInfoId);
                    // The med type is stored through setSetNumber. Further down, a non-zero
                    // setNumber replaces it, so setNumber wins whenever the server sends one.
                    target.setSetNumber(medType);
                }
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
            // Every reminder in this schedule entry shares the entry's rrule. Each reminder has
            // its own try block, so one bad reminder is logged and the rest are kept.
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
                        // A reminder with no scheduletime is built but never added to the tracker.
                        if (!reminder.optString("scheduletime").equals("")) {
                            long offsetTime = -1;
                            // The offset is applied only when present and non-negative. A
                            // non-numeric offset throws in parseLong, and the catch below then
                            // drops the reminder.
                            if (!reminder.optString("reminderOffset").equals("")) {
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
            // mealTypeId is 1-based: 1 Breakfast, 2 Lunch, 3 Snack, 4 Dinner.
            int i = Integer.parseInt(metaDetails.getString("mealTypeId"));
            if (i <= strMealNames.length){
                if (form.getReadings().get("MEAL_TYPE")!= null) {
                    ((Field) form.getReadings().get("MEAL_TYPE")).setValue(String.valueOf(strMealNames[i - 1]));
                }
            }
            // A missing or negative manualCalories clears the field to null instead of leaving an
            // old value in place.
            if (form.getMeta().get("manualCalories") != null && metaDetails.optDouble("manualCalories", -1) >=0){
                ((Field)form.getMeta().get("manualCalories")).setValue(String.valueOf(metaDetails.optDouble("manualCalories")));
            } else {
                ((Field)form.getMeta().get("manualCalories")).setValue(null);
            }
            // mealMetaInfo holds JSON encoded inside a string, so it is tokenized a second time
            // here. The result is cast to JSONObject.
            JSONTokener tokener = new JSONTokener(
                metaDetails.getString("mealMetaInfo").toString());
            JSONObject metaInfo = (JSONObject) tokener.nextValue();
            if(metaInfo != null) {
                if(metaInfo.optString("withWhom").length() > 0){
                    Field field = (Field) form.getMeta().get("with_whom");
                    // Each field filled from meta info is also switched to HIDDEN.
                    field.setType(FieldType.HIDDEN);
                    field.setValue(metaInfo.getString("withWhom"));
                }
            if(metaInfo.optString("location").length() > 0){
                Field field = (Field) form.getMeta().get("where");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaInfo.getString("location"));
            }
            if(metaInfo.optString("reason").length() > 0){
                Field field = (Field) form.getMeta().get("reason");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaInfo.getString("reason"));
            }
            if(metaInfo.optString("activity").length() > 0){
                Field field = (Field) form.getMeta().get("what_i_was_doing");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaInfo.getString("activity"));
            }
            if(metaInfo.optString("mealDesc").length() > 0){
                Field field = (Field) form.getMeta().get("TextNoteItem");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaInfo.getString("mealDesc"));
            }
            }
            // Food items are parsed only when the form has no children yet, so parsing the same
            // form again does not duplicate them. Nutrition details are then fetched
            // asynchronously on the shared thread pool.
            if (form.getChildren() == null  || form.getChildren().size() <= 0) {
                JSONArray foodItems = metaDetails.getJSONArray("foodItems");
                parseFoodItems(form, foodItems);
                new NutritionDetailTask(mContext, form).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
    }

    // Get the food item information  and parse
    private void parseFoodItems(Form form, JSONArray foodItems) {
        // One try block covers the whole loop. The first failing item stops all later items, but
        // items already added stay on the form.
        try {
            for (int j = 0; j < foodItems.length(); j++) {
                String name = foodItems.getJSONObject(j).optString("foodName");
                String vignetFoodCode = foodItems.getJSONObject(j).optString("vignetFoodCode");
                // optString gives "" for a missing key, and parseInt or parseDouble then throw. So
                // inputTypeId, dataSourceId, calories, foodItemId and numOfPortion are required
                // for each item.
                int inputId = Integer.parseInt(foodItems.getJSONObject(j).optString("inputTypeId"));
                int dataId = Integer.parseInt(foodItems.getJSONObject(j).optString("dataSourceId"));
                Double calories = Double.parseDouble(foodItems.getJSONObject(j).optString("calories"));
                int foodItemId = Integer.parseInt(foodItems.getJSONObject(j).optString("foodItemId"));
                Double noOfServings = Double.parseDouble(foodItems.getJSONObject(j).optString("numOfPortion"));
                long portionCode = 0;
                // portionCode is optional. A missing or non-numeric value leaves it at 0 instead
                // of aborting the item.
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
                // Each food item gets a child form holding the FoodItem as a single OBJECT field,
                // tagged with the item's server id.
                FormCategory category = FormCategory.getCategoryFromName("CHILD_FORM");
                Form childForm = Form.findFormById(mContext, 10023L, category, false);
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

    private void parseAppointmentMetaInfo(JSONObject metaDetails, Form form) throws JSONException {

        // TYPE and PROVIDER are left untouched when absent. The remaining fields are reset to ""
        // when absent, so no old value survives.
        if(metaDetails.opt("TYPE") != null && form.getMeta().containsKey("RadiationType")){
            ((Field)form.getMeta().get("RadiationType")).setValue(String.valueOf(metaDetails.optString("TYPE")));
        }
        if(metaDetails.opt("PROVIDER") != null && form.getMeta().containsKey("Provider")){
            ((Field)form.getMeta().get("Provider")).setValue(String.valueOf(metaDetails.optString("PROVIDER")));
        }
        if(metaDetails.opt("LOCATION") != null && form.getMeta().containsKey("Location")){
            ((Field)form.getMeta().get("Location")).setValue(String.valueOf(metaDetails.optString("LOCATION")));
        }
        else if(form.getMeta().containsKey("Location")){
            ((Field)form.getMeta().get("Location")).setValue("");
        }
        if(metaDetails.opt("REASON") != null && form.getMeta().containsKey("Reason")){
            ((Field)form.getMeta().get("Reason")).setValue(String.valueOf(metaDetails.optString("REASON")));
        }
        else if(form.getMeta().containsKey("Reason")){
            ((Field)form.getMeta().get("Reason")).setValue("");
        }

        if(metaDetails.opt("INSTRUCTIONS") != null && form.getMeta().containsKey("Instruction")){
            ((Field)form.getMeta().get("Instruction")).setValue(String.valueOf(metaDetails.optString("INSTRUCTIONS")));
        }
        else if(form.getMeta().containsKey("Instruction")){
            ((Field)form.getMeta().get("Instruction")).setValue("");
        }
        if(metaDetails.opt("FOLLOW_UP_INSTRUCTIONS") != null && form.getMeta().containsKey("FollowUpInstruction")){
            ((Field)form.getMeta().get("FollowUpInstruction")).setValue(String.valueOf(metaDetails.optString(
                "FOLLOW_UP_INSTRUCTIONS")));
        } else if(form.getMeta().containsKey("FollowUpInstruction")){
            ((Field)form.getMeta().get("FollowUpInstruction")).setValue("");
        }
    }

    /**
     * All ten keys are required, and getString throws JSONException on the first missing one.
     * Fields set before that point keep their new values.
     */
    private void parseHomeSafetyMetaInfo(JSONObject metaDetails, Form form) throws JSONException{
        ((Field)form.getMeta().get(mContext.getString(R.string.lbl_electric_service))).setValue(String.valueOf(metaDetails.getString("ELECTRIC_SERVICE")));
        ((Field)form.getMeta().get(mContext.getString(R.string.lbl_stairs))).setValue(String.valueOf(metaDetails.getString("STAIRS_WITH_RAILINGS")));
        ((Field)form.getMeta().get(mContext.getString(R.string.lbl_working_phone))).setValue(String.valueOf(metaDetails.getString("WORKING_PHONE_SERVICE")));
        ((Field)form.getMeta().get(mContext.getString(R.string.lbl_no_rugs))).setValue(String.valueOf(metaDetails.getString("NO_THROW_RUGS")));
        ((Field)form.getMeta().get(mContext.getString(R.string.lbl_working_fridge))).setValue(String.valueOf(metaDetails.getString("WORKING_REFRIGERATOR")));
        ((Field)form.getMeta().get(mContext.getString(R.string.lbl_heat))).setValue(String.valueOf(metaDetails.getString("ADEQUATE_HEAT_VENTILATION")));
        ((Field)form.getMeta().get(mContext.getString(R.string.lbl_running_water))).setValue(String.valueOf(metaDetails.getString("RUNNING_HOT_WATER")));
        ((Field)form.getMeta().get(mContext.getString(R.string.lbl_smoke_detector))).setValue(String.valueOf(metaDetails.getString("WORKING_SMOKE_DETECTOR")));
        ((Field)form.getMeta().get(mContext.getString(R.string.lbl_bathroom))).setValue(String.valueOf(metaDetails.getString("MAIN_BEDROOM_BATHROOM_ON_SAME_FLOOR")));
        ((Field)form.getMeta().get(mContext.getString(R.string.lbl_home_entrance))).setValue(String.valueOf(metaDetails.getString("EASY_ACCESS_TO_ENTRANCE")));

    }
    /**
     * Empty values and the literal text "null" are skipped, so the existing field value is kept. A
     * JSON null reads as "null" through getString.
     */
    private void parseSymptomMetaInfo(JSONObject metaDetails, Form form) throws JSONException{
        if(!metaDetails.optString("BODY_LOCATION").equals("")){
            String value =  metaDetails.getString("BODY_LOCATION");
            if(!value.equals("null")) {
                ((Field) form.getMeta().get("BODY_LOCATION")).setValue(value);
            }
        }

        if(!metaDetails.optString("INTENSITY").equals("") ) {
            String value =  metaDetails.getString("INTENSITY");
            if(!value.equals("null")) {
                ((Field) form.getMeta().get("INTENSITY")).setValue(value);
            }
        }
        if(!metaDetails.optString("SYMPTOM_NAME").equals("") ) {
            String value = metaDetails.getString("SYMPTOM_NAME");
            if(!value.equals("null")) {
                ((Field) form.getMeta().get("SYMPTOM_NAME")).setValue(value);
            }
        }

        // textNote is stored as the raw JSON value, without conversion to a string.
        if(metaDetails.has("textNote")
            && form.getMeta().containsKey("TextNoteItem")){
            ((Field)form.getMeta().get("TextNoteItem")).setValue(metaDetails.get("textNote"));
        }

    }
}
