package com.renmevex.renmevex.network;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.HabitsService;
import com.renmevex.renmevex.vibrentservice.JournalService;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.ContactInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import org.apache.http.HttpResponse;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Maps server JSON onto Form fields, local journal rows and the profile, contact and health data
 * kept in preferences.
 */
public class FitNinjaResponseHandler extends BaseResponseHandler {

    private void parseCustomDetails(JSONObject details, Form form) throws JSONException {
        JSONArray readings = details.optJSONArray("fieldLogOutDTO");

        // With no readings the method returns before metaInfo, so a TEXTNOTE is not read either.
        if (readings == null || readings.length() == 0) return;

        for (int i=0; i < readings.length(); i++) {
            JSONObject readingObj = (JSONObject) readings.get(i);
            String fieldName = readingObj.optString("fieldName");
            String fieldTitle = readingObj.optString("fieldTitle");
            String fieldHint = readingObj.optString("hint");
            Long fieldServerId = readingObj.optLong("fieldId", 0l);
            int fieldTypeId = readingObj.optInt("fieldType", 0);
            String fieldTypeEnum = readingObj.optString("renderingTypeEnum", null);
            // Only the first entry of the "fieldValue" array is read; a missing or empty array
            // throws JSONException out of this method.
            String value = ((JSONObject) readingObj.getJSONArray("fieldValue").get(0)).optString("fieldValue");

            Field field = new Field(false, fieldName, FieldType.getFieldTypeFromServer(fieldTypeId, fieldTypeEnum));
            field.setTitle(fieldTitle);
            if (fieldHint != null) field.setHint(fieldHint);
            field.setServerId(fieldServerId);

            switch (field.getType()) {

                case BOOLEAN_YES_NO:
                case BOOLEAN :
                    // Only "1" (any case) maps to true; anything else, including "", is false.
                    Boolean boolVal = value.compareToIgnoreCase("1") == 0;
                    field.setValue(boolVal);
                    break;

                case NUMBER:
                case DATE:
                case DATE_TIME:
                    // An unparsable value is logged and stored as 0.
                    Long longVal = 0L;
                    try {
                        longVal = Long.parseLong(value);
                    } catch (Exception exp) {
                        LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                    }
                    field.setValue(longVal);
                    break;

                case DECIMAL:
                    // An unparsable decimal falls back to 0.0 and is not logged.
                    Double doubleVal = 0.0;
                    try {
                        doubleVal = Double.parseDouble(value);
                    } catch (Exception exp) {
                    }
                    field.setValue(doubleVal);
                    break;

                default:
                    field.setValue(value);
                    break;
            }

            // If an equal field already sits in the form's meta, only its value is copied onto
            // that instance (looked up by label); otherwise the parsed field is added under its
            // server field name.
            if (form.getMeta().values().contains(field)) {
                ((Field)form.getMeta().get(field.getLabel())).setValue(field.getValue());
            } else {
                form.addField(fieldName, field, false);
            }
        }

        JSONObject metaInfo = details.optJSONObject("metaInfo");
        if ( metaInfo != null) {
            if( metaInfo.has("TEXTNOTE")) {
                // An existing TextNoteItem is reused; either way it is made hidden and stored back
                // under the same key.
                Field field = (Field) form.getMeta().get("TextNoteItem");
                if ( field == null )
                    field  = new Field(false, "TextNoteItem", FieldType.TEXT);
                field.setType(FieldType.HIDDEN);
                field.setValue(metaInfo.getString("TEXTNOTE"));
                form.addField("TextNoteItem", field, false);
            }
        }
    }

    private void parseSmokingFields(JSONObject details, Form form) throws JSONException {

        JSONArray readings = details.optJSONArray("readings");
        Map<String, Field> fields = form.getMeta();

        for (int i=0; i < readings.length(); i++) {
            JSONObject reading = readings.getJSONObject(i);
            ReadingType readingType = ReadingType.getReadingTypeById(mContext, reading.getInt("readingTypeId"));
            HabitsService.SmokingType smokeType = HabitsService.SmokingType.getTypeById(reading.getInt("readingTypeId"));
            // A reading is applied only when its type is known and both the smokingType meta field
            // and the CIGARETTES reading exist. Later readings overwrite earlier ones.
            if (readingType != null && fields.containsKey("smokingType")
                    && form.getReadings().containsKey("CIGARETTES")) {

                fields.get("smokingType").setValue(smokeType.toString());
                ((Field) form.getReadings().get("CIGARETTES")).setValue(reading.getInt("readingImperial"));
            }
        }


        JSONObject metaInfo = details.optJSONObject("smokeMetaInfo");

        if ( metaInfo != null ) {

            JSONObject metaJson = metaInfo.getJSONObject("metaInfo");

            if ( metaJson != null
                    && metaJson.has("textNote")
                    && form.getMeta().containsKey("TextNoteItem")) {

                Field field = form.getMeta().get("TextNoteItem");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaJson.getString("textNote"));
            }

            // The smoke meta keys are mapped onto form fields after the text note has been set.
            if (metaJson != null) {
                parseSmokeUrgeMetaInfo(metaJson, form);
            }
        }

    }

    private void parseUrgeFields(JSONObject details, Form form) throws JSONException {

        JSONArray readings = details.optJSONArray("readings");
        Map<String, Field> fields = form.getMeta();

        // Form type 8 gets a hidden urgeLevel field when absent, so the readings loop below has a
        // field to write into.
        if ( form.getType().getTypeId() == 8 && !form.getMeta().containsKey("urgeLevel")) {
            Field urgeForm1 = new Field(true, "urgeLevel", FieldType.HIDDEN);
            form.addField("urgeLevel", urgeForm1, false);
        }

        // Each reading overwrites urgeLevel, so the last reading in the array wins.
        for (int i=0; i < readings.length(); i++) {
            JSONObject reading = readings.getJSONObject(i);

            if ( fields.containsKey("urgeLevel") ) {
                fields.get("urgeLevel").setValue(reading.getInt("readingImperial"));
            }
        }

        JSONObject metaInfo = details.optJSONObject("urgeMetaInfo");

        if ( metaInfo != null ) {

            JSONObject metaJson = metaInfo.getJSONObject("metaInfo");

            if ( metaJson != null
                    && metaJson.has("textNote")
                    && form.getMeta().containsKey("TextNoteItem")) {

                Field field = form.getMeta().get("TextNoteItem");
                field.setType(FieldType.HIDDEN);
                field.setValue(metaJson.getString("textNote"));
            }

            // optInt gives 0 for a missing key. Zero skips the others-smoking and cause fields and
            // the metaInfo key mapping.
            int othersInt = metaInfo.optInt("othersUrge");
            if (othersInt != 0) {
                Field othersSmoking = new Field(false, "Others Smoking", FieldType.DROP_DOWN);
                othersSmoking.setValue(HabitsService.OthersSmoking.getTypeById(metaInfo.getInt("othersUrge")).getLabel());
                fields.put("othersSmoking", othersSmoking);

                // optString returns "" for a missing key, so an absent cause adds no field.
                if (!metaInfo.optString("causeOfUrge").equals("")) {
                    Field cause = new Field(false, "Cause", FieldType.RADIO);
                    cause.setValue(metaInfo.getString("causeOfUrge"));
                    fields.put("causeOfUrge", cause);
                }

                parseSmokeUrgeMetaInfo(metaInfo.getJSONObject("metaInfo"), form);
            }
        }
    }

    private void parseSmokeUrgeMetaInfo(JSONObject metaInfo, Form form) throws JSONException {
        Map<String, Field> fields = form.getMeta();

        // Every metaInfo key is matched against a meta field of the same name; keys without a
        // field are ignored.
        Iterator<?> iter = metaInfo.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = metaInfo.getString(key);
            Field field = fields.get(key);
            if (field != null) {
                // A NUMBER field with an empty value skips this branch and ends in the last else,
                // which stores the empty string. A non-numeric value throws NumberFormatException,
                // not JSONException.
                if (field.getType() == FieldType.NUMBER && !value.equals("")) {
                    field.setValue(Integer.parseInt(value));
                } else if (field.getType() == FieldType.MULTI_DROPDOWN) {

                    // MULTI_DROPDOWN values arrive as option indexes. A negative index, or an id
                    // the enum lookup does not know, leaves the field's current value unchanged.
                    int optionIndex = Integer.parseInt(value);
                    String fieldOptionValue = null;

                    if (optionIndex > -1) {
                        if (key.equalsIgnoreCase("smokingType")) {
                            HabitsService.SmokingType smokingType = HabitsService.SmokingType.getTypeById(optionIndex);
                            if (smokingType != null)
                                fieldOptionValue = smokingType.getLabel();
                        } else if (key.equalsIgnoreCase("mood")) {
                            HabitsService.Mood mood = HabitsService.Mood.getMoodById(optionIndex);
                            if (mood != null)
                                fieldOptionValue = mood.getLabel();
                        } else if (key.equalsIgnoreCase("availability")) {
                            HabitsService.Availability availability = HabitsService.Availability.getAvailabilityById(optionIndex);
                            if (availability != null)
                                fieldOptionValue = availability.getLabel();
                        } else if (key.equalsIgnoreCase("othersSmoking")) {
                            HabitsService.OthersSmoking othersSmoking = HabitsService.OthersSmoking.getTypeById(optionIndex);
                            if (othersSmoking != null)
                                fieldOptionValue = othersSmoking.getLabel();
                        } else if (key.equalsIgnoreCase("location")) {
                            HabitsService.Location location = HabitsService.Location.getLocationById(optionIndex);
                            if (location != null)
                                fieldOptionValue = location.getLabel();
                        } else if (key.equalsIgnoreCase("confidence")) {
                            // For "confidence" the raw index string is stored as the value.
                            fieldOptionValue = value;
                        } else {
                            // For any other key the index must fall within the option list of the
                            // first sub-field.
                            fieldOptionValue = field.getSubFields().get(0).getOptions().get(optionIndex);
                        }
                    }

                    if (fieldOptionValue != null) field.setValue(fieldOptionValue);
                } else {
                    field.setValue(value);
                }
            }
        }
    }

    /**
     * Writes the form's JSON into the journal table, keyed by the form's server id.
     */
    private void syncForm(Form form) throws JSONException {
        String dataString = form.toJson();
        ContentValues values = new ContentValues();
        values.put("form_id", form.getType().getTypeId());
        values.put("data", dataString);

        JSONTokener tokener = new JSONTokener(dataString);
        String dateString = ((JSONObject) tokener.nextValue()).optString(form.getType().getDateTimeFieldName());
        // The form's date-time field must hold epoch millis as a numeric string. A missing field
        // gives "" and Long.parseLong throws.
        values.put("date", Long.parseLong(dateString));

        values.put("server_id", form.getServerId());

        // An URGE reading is linked to the first journal row with the same date through parent_id.
        if (form.getReadings().get("URGE") != null) {
            Cursor cursor = mContext.getContentResolver().query(LocalDatabase.getJournalUri(), new String[]{"id, data"},
                    "date = ?", new String[]{String.valueOf(Long.parseLong(dateString))}, null);
            if(cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    values.put("parent_id", cursor.getLong(0));
                }

                cursor.close();
            }
        }

        Cursor cursor = mContext.getContentResolver().query(LocalDatabase.getJournalUri(), null,
                "server_id = ?",
                new String[]{String.valueOf(form.getServerId())}, null);
        // -1 means no local row has this server_id. In that case the row is inserted, otherwise
        // the existing row is updated in place.
        long id = -1;
        if(cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getLong(cursor.getColumnIndex("id"));
            }
            cursor.close();
        }

        if(id == -1) {
            mContext.getContentResolver().insert(LocalDatabase.getJournalUri(), values);
        } else {
            mContext.getContentResolver().update(Uri.withAppendedPath(LocalDatabase.getJournalUri(),
                    String.valueOf(id)), values, null, null);
        }
    }


    private void parsePersonalDetails(JSONObject personalObject) {
        Profile profile = Profile.fromPreferences(mContext);
        profile.setTitle(personalObject.optString("title"));
        profile.setUserName(personalObject.optString("userName"));
        profile.setFirstName(personalObject.optString("firstName"));
        profile.setMiddleName(personalObject.optString("middleName"));
        profile.setLastName(personalObject.optString("lastName"));
        try {
            // An unparsable or missing birth date is stored as -1.
            profile.setBirthDate(DateUtils.serverDateToMillis(personalObject.optString("birthDate"), TimeZone.getDefault()));
        }catch (Exception e){
            profile.setBirthDate(-1);
        }
        // Only "M" and "F" are mapped; any other value, including a missing one, becomes "Other".
        if (personalObject.optString("gender").equals("M"))
            profile.setGender("Male");
        else if (personalObject.optString("gender").equals("F"))
            profile.setGender("Female");
        else
            profile.setGender("Other");

        profile.setCompany(personalObject.optString("company"));
        // The image path starts out as the remote URL and is replaced by the local file path only
        // when the download succeeds.
        profile.setImgPath(personalObject.optString("imgUrl"));

        if (personalObject.optString("imgUrl") != null || !personalObject.optString("imgUrl").equals("")) {
            // The file name is the last URL path segment, e.g. ".../img/p/pic.jpg" is saved as
            // "pic.jpg" in the default storage folder.
            String[] tokens = personalObject.optString("imgUrl").split("/");
            String filePath = ImageUtils.getDefaultStorage() + File.separator + tokens[tokens.length-1];

            if (downloadAndSaveProfilePic(personalObject.optString("imgUrl"), filePath))
                profile.setImgPath(filePath);
            
            profile.setThumbnailUrl(personalObject.optString("thumbImgUrl"));
        }

        profile.saveChanges(mContext);
    }

    /**
     * Returns true only after a response was received and its body written to imageDestPath. A
     * null or blank URL returns false without any request.
     */
    public boolean downloadAndSaveProfilePic(String profileThumbImgUrl, String imageDestPath){

        File profilePic = new File(imageDestPath);
        BaseHttpResponse baseHttpResponse = null;
        HttpResponse httpResponse = null;

        try {
            if(profileThumbImgUrl != null && !profileThumbImgUrl.trim().isEmpty()) {
                baseHttpResponse = JournalService.downloadFromURL(new URL(profileThumbImgUrl));
                httpResponse = baseHttpResponse.response;
            }

            if (httpResponse != null) {
                // createNewFile leaves an existing file as it is; the FileOutputStream below
                // overwrites its contents.
                profilePic.createNewFile();
                InputStream inputStream = httpResponse.getEntity().getContent();

                BufferedInputStream bis = new BufferedInputStream(inputStream);
                // 50 is only the initial capacity; the buffer grows as bytes are appended.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current;

                while ((current = bis.read()) != -1) baf.append((byte) current);

                FileOutputStream fos = new FileOutputStream(profilePic);
                fos.write(baf.toByteArray());

                BaseService.removeFromConnPool(baseHttpResponse.getClient());
                return true;
            }
        }catch(Exception e){
            Log.d("", "Exception in downloadAndSaveProfilePic() method ");
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return false;
    }


    /**
     * Missing keys become "" via optString, so absent fields clear the stored values.
     */
    private void parseContactDetails(JSONObject contactObject) {
        ContactInfo contactInfo = ContactInfo.fromPreferences(mContext);

        contactInfo.setAddress(contactObject.optString("address"));
        contactInfo.setApt(contactObject.optString("suiteOrApt"));
        contactInfo.setCity(contactObject.optString("city"));
        contactInfo.setState(contactObject.optString("state"));
        contactInfo.setZipCode(contactObject.optString("zip"));
        contactInfo.setCountry(contactObject.optString("country"));
        contactInfo.setEmail(contactObject.optString("email"));
        contactInfo.setPhone(contactObject.optString("landLineNo"));
        contactInfo.setMobilePrimary(contactObject.optString("mobilePrimaryNo"));
        contactInfo.setMobileSecondary(contactObject.optString("mobileSecondaryNo"));
        contactInfo.setFax(contactObject.optString("fax"));

        contactInfo.saveChanges(mContext);
    }

    private void parseHealthDetails(JSONObject healthObject) {
        HealthInfo healthInfo = HealthInfo.fromPreferences(mContext);

        // The old weight is read before anything is overwritten, because its unit decides the
        // suffix below.
        String value = (String) healthInfo.getValueByKey("Weight");

        // Goals and conditions are cleared so the server lists replace them. Interests and
        // allergies are added on top of what is stored.
        healthInfo.clearConditions();
        healthInfo.clearGoals();

        // A missing or empty height keeps the stored height.
        String heightString = healthObject.optString("heightInCms");
        if (!heightString.equals(""))
            healthInfo.setHeightImperial(heightString);

        String weightString = healthObject.optString("weightInPounds");
        // The unit follows the previously stored weight: "kg" if it contained kg, otherwise "lbs".
        // The number itself is never converted, so a server "154" becomes "154 kg" or "154 lbs". A
        // missing server value leaves only the suffix.
        if ( value != null && !value.isEmpty() && value.contains("kg")) {
            String[] tokens = value.split(" ");
            weightString = weightString  + " kg";
        } else {
            weightString  = weightString  + " lbs";
        }

        healthInfo.setWeightImperial(weightString);

        JSONObject eContact = healthObject.optJSONObject("clientEmergencyDetails");
        if ( eContact != null ) {
            healthInfo.setEmergencyName(eContact.optString("emergencyName"));
            healthInfo.setEmergencyNumber(eContact.optString("emergencyNumber"));
        }

        JSONArray goals = healthObject.optJSONArray("clientGoals");

        if (goals != null) {
            value = "";
            // Items are joined with ", ", e.g. ["a","b"] gives "a, b". An empty array still stores
            // "".
            for (int i = 0; i < goals.length(); i++) {
                if (value.length() > 0)
                    value += ", " + goals.optString(i);
                else
                    value = goals.optString(i);
            }

            healthInfo.addGoal("clientGoals", value);
        }

        JSONArray conditions = healthObject.optJSONArray("clientMedicalConditions");

        if (conditions != null) {
            value = "";
            for (int i = 0; i < conditions.length(); i++) {
                if (value.length() > 0)
                    value += ", " + conditions.optString(i);
                else
                    value = conditions.optString(i);
            }

            healthInfo.addCondition("conditions", value);
        }

        JSONArray interest = healthObject.optJSONArray("clientAreasOfInterest");
        if (interest != null) {
            value = "";
            for (int i = 0; i < interest.length(); i++) {
                if (value.length() > 0)
                    value += ", " + interest.optString(i);
                else
                    value = interest.optString(i);
            }

            healthInfo.addInterest("clientAreasOfInterest", value);
        }

        JSONArray allergies = healthObject.optJSONArray("clientAlergies");

        if (allergies != null) {
            for (int i = 0; i < allergies.length(); i++) {
                JSONObject objectAllergy = allergies.optJSONObject(i);

                // Type 1 goes to food allergies and type 2 to other allergies; any other type is
                // skipped.
                if (objectAllergy.optInt("alergyType") == 1) {
                    healthInfo.addFoodAllergy(objectAllergy.optString("alergyName"));
                } else if (objectAllergy.optInt("alergyType") == 2) {
                    healthInfo.addOtherAllergy(objectAllergy.optString("alergyName"));
                }
            }
        }

        healthInfo.saveChanges(mContext);
    }
}
