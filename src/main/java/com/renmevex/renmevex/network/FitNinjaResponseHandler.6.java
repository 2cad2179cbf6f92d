package com.renmevex.renmevex.network;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;
import com.renmevex.renmevex.profile.ProfileFragment;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Badge;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Target;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meds.MedicationInfo;
import com.renmevex.renmevex.vibrentservice.meds.MedicationType;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers for FitNinja server responses. Each first calls handleResponse, then reads sRetry and
 * sErrorCode, which that call leaves set.
 */
public class FitNinjaResponseHandler extends BaseResponseHandler {

    public boolean handleDeleteMeal(BaseHttpResponse httpResponse) throws IOException {
        handleResponse(httpResponse);
        try {
            // When a retry is flagged, the request is posted again and the result of that second
            // response is returned instead.
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleDeleteSmoking(AuthService.retryPost());
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        // True only when the server reported error code 0.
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
        // True only when the server reported error code 0.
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
        // True only when the server reported error code 0.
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
                        // A missing medTypeId is looked up as -1.
                        medicationInfo.setMedType(MedicationType.getMedNameById(objMedicine.optInt("medTypeId", -1)));

                        medicationInfo.setId(medicationId);
                        // An empty or non-numeric strength throws here. The outer catch then ends
                        // the loop before saveChanges, so none of the list is saved.
                        medicationInfo.setStrength(Float.parseFloat(objMedicine.optString("strength")));
                        medicationInfo.setStrengthUnit(objMedicine.optString("strengthUnitName"));
                        medicationInfo.setInstructions(objMedicine.optString("instructions"));
                        medicationInfo.setPrescribedBy(objMedicine.optString("prescribedBy"));

                        String serializedObject = medicationInfo.serialize();

                        // The key joins name, strength and unit with no separator, e.g. "Aspirin",
                        // "81", "mg" gives "Aspirin81mg". Entries sharing all three values get the
                        // same key.
                        info.addMedicine(objMedicine.optString("medName")+ objMedicine.optString("strength") + objMedicine.optString("strengthUnitName"), serializedObject);

                    }
                    // Saved once after the loop, and only when "MedInfoList" is present.
                    info.saveChanges(mContext);
                }

            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
    }

    public void handleGetProfile(BaseHttpResponse httpResponse) throws IOException {
        JSONObject response = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                handleGetProfile(AuthService.retryPost());
            }
            // Each section is parsed only when present, so a partial response updates just those
            // parts.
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

                        // Keys are matched ignoring case. Only activity level ids 1 to 3 change
                        // the profile, and any other id leaves the stored text as it was.
                        if (key.compareToIgnoreCase("activityLevel") == 0) {
                            String value = String.valueOf(profileDetails.get(key));
                            if (value != null && value.trim().length() > 0) {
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
                        if (key.compareToIgnoreCase("gender") == 0) {
                            // Only an exact "M" or "F" maps to Male or Female. Anything else,
                            // including lowercase or empty, is stored as "Other".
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

        // True only when the server reported error code 0, including after a retry that threw.
        return (sErrorCode == 0);
    }


    public boolean handleGetUserPersonalProfile(BaseHttpResponse httpResponse) throws IOException {
        JSONObject response = handleResponse(httpResponse);
        // Stays true when no retry is flagged, even if the image path cannot be read.
        boolean result = true;
        if (sRetry) {
            try {
                AuthService.getInstance(ApplicationData.getAppContext());
                result = handleUploadProfile(AuthService.retryPost());
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                // A retry that throws falls back to the error code of the first response.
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


    public int handleAddTracker(BaseHttpResponse httpResponse) throws IOException {
        JSONObject response = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleAddTracker(AuthService.retryPost());
            }
            // A null response, a non-numeric id or a failed retry all end in -1. optString returns
            // "" when the key is absent.
            String id=response.optString("trackerId");
            if(!id.equals("")){
                return Integer.parseInt(id);
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        // -1 means no tracker id was obtained.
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
                if (trackersArray != null) {
                    // Existing reminders and trackers are wiped only when the response carries a
                    // "trackers" array. A missing key leaves local data as it was, and an empty
                    // array leaves no trackers at all.
                    ReminderManager.getInstance(ApplicationData.getAppContext()).destroyAll();
                    LocalDatabase.clearTrackers();
                    ReminderManager reminderManager = ReminderManager.getInstance(mContext);
                    for (int i = 0; i < trackersArray.length(); i++) {
                        Tracker tracker;
                        // A tracker that fails to parse, or parses to null, is logged and skipped
                        // so the rest of the list is still stored.
                        try {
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
                        // Cleared so the tracker columns are not carried into the first target
                        // row, which reuses the same ContentValues.
                        values.clear();

                        //insert any targets into the local db
                        for (Target target : tracker.getTargets()) {
                            values.put("id", target.getId());
                            values.put("tracker_id", tracker.getId());
                            // -1 is stored when the target has no goal unit.
                            values.put("goal_unit_id", (target.getGoalUnit() == null ? -1 : target.getGoalUnit().getId()));
                            // -1 is stored when the target has no reading type.
                            values.put("reading_type_id", (target.getReadingType() == null ? -1 : target.getReadingType().getId()));
                            values.put("field_name", target.getFieldName());
                            values.put("min", target.getMin());
                            values.put("max", target.getMax());
                            values.put("target", target.getTarget());
                            values.put("min_metric", target.getMinMetric());
                            values.put("max_metric", target.getMaxMetric());
                            values.put("target_metric", target.getTargetMetric());
                            if (target.getMedicationName() != null) {
                                values.put("med_name",target.getMedicationName());
                            }
                            if (target.getMedicationStrengthUnit() != null) {
                                values.put("strength_unit",target.getMedicationStrengthUnit());
                            }
                            // -1 marks an unset strength, and the column is left out of the row.
                            if (target.getMedicationStrength() != -1) {
                                values.put("strength", String.valueOf(target.getMedicationStrength()));
                            }
                            // -1 marks an unset medInfo id, and the column is left out of the row.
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

                            // -1 marks an unset set number, and the column is left out of the row.
                            if (target.getSetNumber() != -1) {
                                values.put("set_number", target.getSetNumber());
                            }
                            // Target rows are inserted under the tracker's own path, so tracker 17
                            // goes to the tracker URI plus "17/target".
                            mContext.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getTrackerUri(), String.format("%d/target", tracker.getId())), values);
                        }

                        // Reminders are saved after the tracker and its targets are inserted.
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
     * Returns one entry per server badge, in server order, with null where a badge has no details
     * or falls before the tracker start. Only the first tracker in the array is read. Missing
     * required keys throw to the caller instead of being logged.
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
                // The server date is read in the device's default time zone.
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
                  // Without a server unit, a medication badge (medInfoId above 0) is counted in
                  // COUNT units.
                  if(unit == null){
                      int medInfoId=jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optInt("medInfoId",-1);
                      if(medInfoId>0){
                          unit=GoalUnit.getUnitByServerString(mContext,"COUNT");
                      }

                  }
                // A badge is built when a unit was resolved, when the tracker is not known
                // locally, or for CUSTOM and EXERCISE data sources. Otherwise nothing is added for
                // this entry.
                if(unit != null || tracker == null || tracker.getType().getDataSource() == FormType.DataSource.CUSTOM || tracker.getType().getDataSource() == FormType.DataSource.EXERCISE){

                float reading;
                if (unit!=null && unit.isMetric()) {
                    // getInt drops the fraction, so a reading of 72.6 becomes 72 here, while the
                    // double fields below keep 72.6.
                    reading = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).getInt("readingMetric");
                 } else {
                    reading = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).getInt("readingImperial");
                    }
                // Only one of readingMetric and imperialReading is filled from the first entry.
                // The other stays -1 unless the MMHG branch sets both.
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
                         // Index 1 must exist for MMHG badges, or getJSONObject throws and the
                         // whole call fails. optInt also truncates these limits to whole numbers.
                         maxReadingMetric=jsonObject.getJSONArray("badgeDetails").getJSONObject(1).optInt("goalUpperLimitMetric",-1);
                         minReadingMetric=jsonObject.getJSONArray("badgeDetails").getJSONObject(1).optInt("goalLowerLimitMetric",-1);
                         readingMetric = jsonObject.getJSONArray("badgeDetails").getJSONObject(1).getDouble("readingMetric");
                         imperialReading = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).getDouble("readingImperial");

                }

                int badgeReadingCount = jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optInt("readingCount");
                // With no readings, readings and limits go back to -1, while target and precision
                // keep the server values.
                if(jsonObject.getJSONArray("badgeDetails").getJSONObject(0).optInt("readingCount")==0){
                    maxReading = -1;
                    maxReadingMetric = -1;
                    readingMetric = -1;
                    imperialReading = -1;
                    minReading = -1;
                    minReadingMetric = -1;
                }
                // An empty badge dated before the tracker start is kept as a null placeholder so
                // list positions still match the server array.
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
                // No badge details gives a null placeholder rather than a skipped entry, keeping
                // positions aligned.
                badges.add(null);
               }
        }
        return badges;
    }
    /**
     * Returns 0 for success without a body, the trackerId for success with one, and -1 on error or
     * when the body lacks trackerId.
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
            // A failed retry reports -1 without looking at the first response.
            return RESULT;
        }
        if (sErrorCode == 0 && jsonObject == null) {
            RESULT=0;
        } else if (sErrorCode == 0) {
            RESULT = jsonObject.optLong("trackerId", -1);
        }

        return RESULT;
    }

    public int handleAddMedication(BaseHttpResponse httpResponse) throws IOException {
        Integer RESULT=-1;
        JSONObject response = null;
        response = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleAddMedication(AuthService.retryPost());
            }
            // -1 when the response lacks medInfoId. A null response also ends in -1 through the
            // catch.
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
            // -1 when the response lacks medInfoId. A null response also ends in -1 through the
            // catch.
            RESULT = response.optInt("medInfoId",-1);

        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return RESULT;
    }

}
