package com.renmevex.renmevex.network;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.entitiy.ExerciseType;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.LogModes;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.meds.MedicationType;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies values from a server detail JSON object into the fields of an existing Form, with one
 * parser per kind of log. Most parsers look fields up by fixed keys and cast them to Field, so the
 * Form must already hold those keys, or the setValue call throws NullPointerException.
 */
public class FitNinjaResponseHandler extends BaseResponseHandler {

    /**
     * Maps each workout reading onto the matching Form reading by comparing reading type ids. A
     * reading with no matching type leaves the form unchanged.
     */
    private void parseWorkoutDetails(JSONObject detailsObject, Form form) throws JSONException {
        for (int i = 0; i < detailsObject.getJSONArray("readings").length(); i++) {
            JSONObject reading = detailsObject.getJSONArray("readings").getJSONObject(i);
            ReadingType ty = ReadingType.getReadingTypeById(mContext, reading.getInt("readingTypeId"));

            if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "DISTANCE").getId()) {
                GoalUnit goaltype = GoalUnit.getUnitByServerString(mContext, reading.optString("unit"));
                if (goaltype == null) {
                    // A missing or unrecognised unit falls back to miles, so DISTANCE always gets
                    // a unit.
                    goaltype = GoalUnit.getUnitByServerString(mContext, "mi");
                }
                // Metric units take the value from readingMetric, and all others from
                // readingImperial. The value and its unit must come from the same system.
                if (goaltype.isMetric()) {
                    ((Field) form.getReadings().get("DISTANCE")).setValue(reading.getDouble("readingMetric"));
                    ((Field) form.getReadings().get("DISTANCE")).setUnit(goaltype);
                } else {
                    ((Field) form.getReadings().get("DISTANCE")).setValue(reading.getDouble("readingImperial"));
                    ((Field) form.getReadings().get("DISTANCE")).setUnit(goaltype);
                }
                ((Field) form.getReadings().get("DISTANCE")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
            }
            if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "FLOORS").getId()) {
                ((Field) form.getReadings().get("FLOORS")).setValue(reading.getDouble("readingImperial"));
                ((Field) form.getReadings().get("FLOORS")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
            }
            String name = detailsObject.optString("name", null);
            // This runs once per reading, so the DataSource of the last reading wins. The name
            // test ignores case.
            if ((form.getMode() != null && form.getMode() == LogModes.AUTOMATIC) || (name != null && name.equalsIgnoreCase("FitBit Activity"))) {
                ((Field) form.getMeta().get("DataSource")).setValue(reading.get("dataSourceId"));
                ((Field) form.getMeta().get("WORKOUT_SOURCE")).setValue("FitBit");
            }

            if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "CALORIES").getId()) {
                ((Field) form.getReadings().get("CALORIES")).setValue(reading.getDouble("readingImperial"));
                ((Field) form.getReadings().get("CALORIES")).setUnit(GoalUnit.getUnitByServerString(mContext, "cal"));
                ((Field) form.getReadings().get("CALORIES")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
            }

            if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "STEPS").getId()) {
                ((Field) form.getReadings().get("STEPS")).setValue(reading.getDouble("readingImperial"));
                ((Field) form.getReadings().get("STEPS")).setUnit(GoalUnit.getUnitByServerString(mContext, "STRIDES"));
                ((Field) form.getReadings().get("STEPS")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
            }

            if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "DURATION").getId()) {
                ((Field) form.getReadings().get("DURATION")).setValue(reading.getDouble("readingImperial"));
                ((Field) form.getReadings().get("DURATION")).setUnit(GoalUnit.getUnitByServerString(mContext, "min"));
                ((Field) form.getReadings().get("DURATION")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
            }
        }
        // optString returns an empty string for a missing key, so an absent name leaves the
        // existing workoutName alone.
        if (!detailsObject.optString("name").equals("")) {
            ((Field) form.getMeta().get("workoutName")).setValue(detailsObject.optString("name"));
        }

        // The intensity is 1-based. For example, intensity 2 selects options index 1. A missing
        // key (default -1) skips this.
        if (detailsObject.optInt("intensity", -1) != -1) {
            ((Field) form.getMeta().get("Intensity")).setValue(((Field) form.getMeta().get("Intensity")).getOptions().get(detailsObject.optInt("intensity", 1) - 1));
        }

        if (detailsObject.has("textNote") && form.getMeta().containsKey("TextNoteItem")) {
            ((Field) form.getMeta().get("TextNoteItem")).setValue(detailsObject.get("textNote"));
        }
    }


    /**
     * Sleep readings hold minutes in readingImperial, which is why they are multiplied by 60000 to
     * get milliseconds.
     */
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
            // Unknown reading type ids are skipped here, unlike in the workout parser.
            if (ty != null) {
                if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "SLEEP_DURATION").getId()) {
                    Long timeEnded = (Long) ((Field) form.getReadings().get("dateTime")).getValue();
                    // SLEEP_DURATION stores the time sleep began, not a length. For example, an
                    // end time T and 450 minutes give T − 27,000,000 ms.
                    Long timeSlept = timeEnded - reading.getLong("readingImperial") * 60000;
                    sleep_duration = reading.getLong("readingImperial");
                    ((Field) form.getReadings().get("SLEEP_DURATION")).setValue(timeSlept);
                    ((Field) form.getReadings().get("SLEEP_DURATION")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));

                    endTime = (Long) ((Field) form.getReadings().get("dateTime")).getValue();
                    long millis = reading.getLong("readingImperial") * 60000;
                    long hours = TimeUnit.MILLISECONDS.toHours(millis);
                    // This takes the leftover minutes after whole hours. For example, 450 minutes
                    // gives "7 hr 30 min".
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours
                            (millis));
                    final String sleepTime = hours + " hr " + minutes + " min";
                    ((Field) form.getMeta().get("SLEEP_DURATION_FIT")).setValue(sleepTime);

                }
                if (ty.getId() == ReadingType.getReadingTypeByName(mContext, "TIME_TAKEN_TO_FALL_ASLEEP").getId()) {
                    ((Field) form.getMeta().get("TIME_TO_FALL_ASLEEP")).setValue(reading.getDouble("readingImperial"));
                    ((Field) form.getMeta().get("TIME_TO_FALL_ASLEEP")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
                if (ty.getLabel().equalsIgnoreCase("AWAKE_COUNT")) {
                    ((Field) form.getMeta().get("AWAKE_COUNT")).setValue(reading.getDouble("readingImperial"));
                    ((Field) form.getMeta().get("AWAKE_COUNT")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                    ((Field) form.getMeta().get("SLEEP_SOURCE")).setValue("FitBit");
                    ((Field) form.getMeta().get("DataSource")).setValue(reading.get("dataSourceId"));
                }
                if (ty.getLabel().equalsIgnoreCase("AWAKE_DURATION")) {
                    awake = (int) reading.getDouble("readingImperial");
                    // awake_restless sums every awake and restless duration. awake itself keeps
                    // only the latest value, for the manual start-time calculation below.
                    awake_restless = awake_restless + awake;
                }
                if (ty.getLabel().equalsIgnoreCase("EFFICIENCY")) {
                    ((Field) form.getMeta().get("EFFICIENCY")).setValue(reading.getDouble("readingImperial"));
                    ((Field) form.getMeta().get("EFFICIENCY")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
                if (ty.getLabel().equalsIgnoreCase("MINUTES_AFTER_WAKEUP")) {
                    ((Field) form.getMeta().get("MINUTES_AFTER_WAKEUP")).setValue(reading.getDouble("readingImperial"));
                    ((Field) form.getMeta().get("MINUTES_AFTER_WAKEUP")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
                if (ty.getLabel().equalsIgnoreCase("RESTLESS_COUNT")) {
                    ((Field) form.getMeta().get("RESTLESS_COUNT")).setValue(reading.getDouble("readingImperial"));
                    ((Field) form.getMeta().get("RESTLESS_COUNT")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
                if (ty.getLabel().equalsIgnoreCase("RESTLESS_DURATION")) {
                    restless = reading.getInt("readingImperial");
                    awake_restless = awake_restless + restless;
                }
                if (ty.getLabel().equalsIgnoreCase("TIME_IN_BED")) {
                    ((Field) form.getMeta().get("TIME_IN_BED")).setValue(reading.getDouble("readingImperial"));
                    ((Field) form.getMeta().get("TIME_IN_BED")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
                // For form type id 11 with automatic logging, the sleep start time is read
                // directly from the reading. Manual entries compute it after the loop instead.
                if (form.getType().getTypeId() == 11L &&
                        form.getMode() == LogModes.AUTOMATIC && ty.getLabel().equalsIgnoreCase("SLEEP_START")) {
                    long sleepTime = reading.getLong("readingImperial");
                    String time = DateUtils.prettifyTime(sleepTime);
                    ((Field) form.getMeta().get("SLEEP_START")).setValue(time);
                    ((Field) form.getMeta().get("SLEEP_START")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(i).getInt("id"));
                }
            }
        }

        ((Field) form.getMeta().get("AWAKE_RESTLESS")).setValue(awake_restless);

        // Manual sleep start = end time − (sleep + restless + awake) minutes. For example, 420 +
        // 15 + 10 = 445 minutes is 26,700,000 ms before the end. This runs only when restless is
        // above zero.
        if(form.getType().getTypeId() == 11L && form.getMode() == LogModes.MANUAL) {
            if (restless > 0) {
                formattedSleepTime = (sleep_duration + restless + awake) * 60 * 1000;
                String sleepStartTime = DateUtils.prettifyTime(endTime - formattedSleepTime);
                ((Field) form.getMeta().get("SLEEP_START")).setValue(sleepStartTime);
            }
        }
        if (detailsObject.has("textNote") && form.getMeta().containsKey("TextNoteItem")) {
            ((Field) form.getMeta().get("TextNoteItem")).setValue(detailsObject.get("textNote"));
        }
        if (detailsObject.optJSONObject("metaInfo") != null) {
            parseSleepMetaInfo(detailsObject.getJSONObject("metaInfo"), form);
        }
    }

    /**
     * Builds Form fields on the fly from the readings and metaInfo keys, rather than filling
     * predeclared fields.
     */
    private void parseJournalDetails(JSONObject detailsObject, Form form) throws JSONException {
        JSONArray metrics = detailsObject.getJSONArray("readings");
        for (int i = 0; i < metrics.length(); i++) {
            Double d = 0.0;
            // A missing readingTypeId yields -1, and those readings are skipped.
            Integer id = ((JSONObject) metrics.get(i)).optInt("readingTypeId", -1);
            ReadingType ty = ReadingType.getReadingTypeById(mContext, id);
            if (id == -1) {
                continue;
            }
            Field item = new Field(false, ty.getLabel(), FieldType.DECIMAL);
            GoalUnit gty = GoalUnit.getUnitByServerString(mContext, ((JSONObject) metrics.get(i)).optString("unit"));
            // Readings whose unit string is not recognised are dropped entirely.
            if (gty != null) {
                item.setUnit(gty);
                item.setReadingType(ty);
                if (gty.isMetric()) {
                    d = ((JSONObject) metrics.get(i)).optDouble("readingMetric");
                } else {
                    d = ((JSONObject) metrics.get(i)).optDouble("readingImperial");
                }
                // Rounds to two decimals. For example, 3.14159 → 314 → 3.14. A missing value gives
                // NaN from optDouble, which Math.round turns into 0.0.
                d = (double) Math.round(d * 100) * 1.0 / 100;
                item.setValue(d);
                item.setReadingId(((JSONObject) metrics.get(i)).optInt("id",-1));
                form.addField(item.getLabel(), item, true);
            }
        }
        JSONObject metaArray = detailsObject.optJSONObject("metaInfo");
        if (metaArray != null) {
            for (Iterator<String> keysIterator = metaArray.keys(); keysIterator.hasNext(); ) {
                String s = keysIterator.next();
                // getString turns non-string values such as numbers into their text form.
                String k = metaArray.getString(s);
                // A textNote key in any letter case is stored under TextNoteItem, the key the
                // other parsers use for notes.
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
        // optString gives an empty string for a missing key, so the empty test is what skips an
        // absent QUALITY.
        if (meta.optString("QUALITY") != null && !meta.optString("QUALITY").equals("")) {
            int quality = meta.optInt("QUALITY", 0);
            // QUALITY is a 1-based option index. A value of 0 (missing or non-numeric) or a value
            // past the option count leaves Quality unset.
            if (quality != 0 && quality <= ((Field) form.getMeta().get("Quality")).getOptions().size()) {

                String qualityValue = ((Field) form.getMeta().get("Quality")).getOptions().get(quality - 1);
                ((Field) form.getMeta().get("Quality")).setValue(qualityValue);
            }
        }
        if (meta.optString("SLEEP_WALKING") != null && !meta.optString("WOKE_UP_FEELING").equals("")) {
            String feeling = meta.optString("WOKE_UP_FEELING");
            // An explicit JSON null comes back from optString as the text "null", so it is
            // filtered out here.
            if (feeling != null && !feeling.equals("null")) {
                ((Field) form.getMeta().get("Feeling")).setValue(feeling);
            }

        }
        if (meta.has("textNote") && form.getMeta().containsKey("TextNoteItem")) {
            ((Field) form.getMeta().get("TextNoteItem")).setValue(meta.get("textNote"));
        }
    }

    private void parseMultiSymptomsDetails(JSONObject detailsObject, Form form) throws JSONException {
        for (int i = 0; i < detailsObject.getJSONArray("readings").length(); i++) {
            JSONObject reading = detailsObject.getJSONArray("readings").getJSONObject(i);
            int id = reading.getInt("readingTypeId");

            for (Field item : form.getReadings().values()) {
                if (item.getReadingType() != null && item.getReadingType().getId() == id) {
                    // Here readingMetric is a 0-based index into the item's options, unlike the
                    // 1-based indexes used elsewhere in this class.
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
        // Only the first reading names the symptom. Any further readings are ignored.
        if (detailsObject.getJSONArray("readings").length() > 0) {
            ReadingType ty = ReadingType.getReadingTypeById(mContext,detailsObject.getJSONArray("readings").getJSONObject(0).getInt("readingTypeId"));
            String symptomName = ty.getLabel();
            ((Field) form.getMeta().get("SYMPTOM_NAME")).setValue(symptomName);
            ((Field) form.getMeta().get("SYMPTOM_NAME")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(0).getInt("id"));
        }
        if (detailsObject.optJSONObject("metaInfo") != null) {
            parseSymptomMetaInfo(detailsObject.getJSONObject("metaInfo"), form);
        }
    }

    private void parseWoundDetails(JSONObject detailsObject, Form form) throws JSONException {
        // Only the first reading is read. An empty readings array throws JSONException.
        if (detailsObject.getJSONArray("readings").getJSONObject(0).getInt("readingImperial") == 1) {
            ((Field) form.getMeta().get(mContext.getString(R.string.lbl_changed_dressing))).setValue(mContext.getString(R.string.yes));
        } else if (detailsObject.optJSONObject("metaInfo") != null) {
            // When metaInfo is present but CHANGED_DRESSING is anything other than "Don't
            // Remember", the field keeps its prior value. A missing CHANGED_DRESSING throws. "No"
            // is set only when metaInfo is absent.
            if (detailsObject.getJSONObject("metaInfo").getString("CHANGED_DRESSING").equals("Don't Remember")) {
                ((Field) form.getMeta().get(mContext.getString(R.string.lbl_changed_dressing))).setValue(mContext.getString(R.string.dont_remember));
            }
        } else {
            ((Field) form.getMeta().get(mContext.getString(R.string.lbl_changed_dressing))).setValue(mContext.getString(R.string.no));
        }
        ((Field) form.getMeta().get(mContext.getString(R.string.lbl_changed_dressing))).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(0).getInt("id"));
    }

    private void parseHomeSafetyDetails(JSONObject detailsObject, Form form) throws JSONException {
        if (detailsObject.optJSONObject("metaInfo") != null) {
            parseHomeSafetyMetaInfo(detailsObject.getJSONObject("metaInfo"), form);
        }
    }

    private void parseAppointmentDetails(JSONObject detailsObject, Form form) throws JSONException {
        // The first reading must exist. A readingImperial of 1 means "Yes", and any other value
        // means "No".
        if (detailsObject.getJSONArray("readings").getJSONObject(0).getInt("readingImperial") == 1) {
            ((Field) form.getReadings().get("WENT_TO_APPOINTMENT")).setValue("Yes");
        } else {
            ((Field) form.getReadings().get("WENT_TO_APPOINTMENT")).setValue("No");
        }
        ((Field) form.getReadings().get("WENT_TO_APPOINTMENT")).setReadingId(detailsObject.getJSONArray("readings").getJSONObject(0).getInt("id"));

        if (detailsObject.optJSONObject("metaInfo") != null) {
            parseAppointmentMetaInfo(detailsObject.getJSONObject("metaInfo"), form);
        }
    }


    private void parseExerciseDetails(JSONObject detailsObject, Form form) throws JSONException {
        int exercisesetNumber;
        JSONArray sections = detailsObject.getJSONArray("exerciseDetails");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            JSONArray repetations = section.getJSONArray("repetitions");

            String originalexerciseTitle = section.getString("exerciseType");
            String exerciseTitle;
            // Underscores become spaces only in the section title. Set field names keep the
            // original type, e.g. "ARM_CURL" gives the section "ARM CURL" and the fields
            // "ARM_CURL_1", "ARM_CURL_2".
            if (originalexerciseTitle.contains("_"))
                exerciseTitle = originalexerciseTitle.replaceAll("_", " ");
            else
                exerciseTitle = originalexerciseTitle;


            // Each exercise section is added once, even when several entries share a type.
            if (exerciseTitle != null && !form.getMeta().containsKey(exerciseTitle)) {
                Field fieldTypeSection = new Field(false, exerciseTitle, FieldType.SECTION_CONTAINER);
                form.addField(exerciseTitle, fieldTypeSection, false);
            }

            for (exercisesetNumber = 0; exercisesetNumber < repetations.length(); exercisesetNumber++) {
                // Set numbers are 1-based and follow the order of the repetitions array.
                final String fieldName = originalexerciseTitle + "_" + (exercisesetNumber + 1);

                // Existing set fields are updated in place rather than added a second time.
                if (form.getMeta().containsKey(fieldName)) {
                    ((Field) form.getMeta().get(fieldName)).setExerciseType(ExerciseType.getExerciseTypeByName(mContext,originalexerciseTitle));
                    ((Field) form.getMeta().get(fieldName)).setValue(Integer.parseInt(repetations.get(exercisesetNumber).toString()));
                } else {
                    Field fieldTypeText = new Field(false, fieldName, FieldType.NUMBER);
                    fieldTypeText.setExerciseType(ExerciseType.getExerciseTypeByName(mContext,originalexerciseTitle));
                    // Each repetition must be a whole number. A value such as 10.5 throws
                    // NumberFormatException.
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

    private void parseExerciseMetaInfo(JSONObject meta, Form form) throws JSONException {
        Field exerciseInfo = null;
        for (Iterator<String> keysIterator = meta.keys(); keysIterator.hasNext(); ) {
            String key = keysIterator.next();
            String value = meta.getString(key);
            exerciseInfo = (Field) form.getMeta().get(key);

            // Unknown keys, and fields marked as assets, get a new NUMBER field holding the raw
            // string. All other existing fields are overwritten in place.
            if (exerciseInfo == null || exerciseInfo.isAsset()) {
                Field fieldTypeText = new Field(false, key, FieldType.NUMBER);
                fieldTypeText.setValue(value);
                form.addField(key, fieldTypeText, false);
            } else {
                ((Field) form.getMeta().get(key)).setValue(value);
            }
        }
    }


    /**
     * Unlike the other parsers, this one requires medInfoDTO and metaInfo. getJSONObject throws if
     * either is missing.
     */
    private void parseMedicationDetails(JSONObject detailsObject, Form baseForm) throws JSONException {
        JSONObject medInfoDTO = detailsObject.getJSONObject("medInfoDTO");
        LinkedHashMap<String, Field> fields = baseForm.getMeta();
        LinkedHashMap<String, Field> reading = baseForm.getReadings();

        Field medicine = fields.get("MedLogEntry");
        medicine.setValue(medInfoDTO.get("medName"));

        Field strenghtReading = reading.get("strengthValue");
        // The strength is rounded to the nearest whole number, e.g. 2.5 becomes 3. The key is read
        // exactly as "strenght".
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
        // isConsumed is a 1-based option index. For example, 1 selects the first option.
        medConsumption.setValue(medConsumption.getOptions().get(detailsObject.getInt("isConsumed") - 1));

        Field medReading = reading.get("MEDICATION");
        // The dose is truncated toward zero, not rounded. For example, 2.9 becomes 2.
        Integer doseValue = (int) Float.parseFloat(detailsObject.getString("dosage"));
        String doseUnit = detailsObject.getString("doseUnit");
        medReading.setValue(doseValue);
        medReading.setUnit(GoalUnit.getUnitByServerString(mContext,doseUnit));

        JSONObject objectmetainfo = detailsObject.getJSONObject("metaInfo");
        // A missing REASON stores an empty string, which clears any previous reason.
        String classreason = objectmetainfo.optString("REASON");
        Field missedDoseReason = fields.get("ReasonForMissedDose");
        missedDoseReason.setValue(classreason);
    }


}
