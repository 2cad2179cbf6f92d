package com.renmevex.renmevex.vibrentservice.profile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that defines the user's health information - real-time interaction via shared preferences
 */
public class HealthInfo {
    private static final String PREFS_FILE = "health_profile";
    private static final String ALLERGY_FILE = "allergy_profile";
    private static final String INTEREST_FILE = "interest_profile";
    private static final String GOAL_FILE = "goal_profile";
    private static final String CONDITION_FILE = "condition_profile";
    private static final String MEDICINE_FILE = "medicine_profile";

    /**
     * All six maps are static and shared. The constructor and every fromPreferences call replace
     * them, so all instances read and write the most recently loaded data.
     */
    private static Map<String, Object> sAllergies;
    private static Map<String, Object> sInterests;
    private static Map<String, Object> sGoals;
    private static Map<String, Object> sConditions;
    private static Map<String, Object> sMedicines;
    private static Map<String, Object> mData;

    private static final String KEY_ACTIVITY_LEVEL = "activity_level";
    public static final String KEY_AREAS_OF_INTEREST = "clientAreasOfInterest";
    public static final String KEY_CLIENT_GOALS = "clientGoals";
    public static final String KEY_CONDITIONS = "conditions";
    public static final String KEY_MEDICATIONS = "medications";
    private static final String KEY_EMERGENCY_NAME = "ename";
    private static final String KEY_EMERGENCY_NUMBER = "enubmer";
    private static final String KEY_HEIGHT = "Height";
    private static final String KEY_WEIGHT = "Weight";
    public static final String KEY_ALLERGY_FOOD = "clientAlergiesFood";
    public static final String KEY_ALLERGY_OTHER = "clientAlergiesOther";
    

    /**
     * Resets the shared maps for every existing instance. mData must be created here because
     * fromPreferences fills it without creating it.
     */
    private HealthInfo() {
        sAllergies = new HashMap<>();
        sInterests  = new HashMap<>();
        sGoals = new HashMap<>();
        sConditions = new HashMap<>();
        sMedicines = new HashMap<>();
        mData = new HashMap<>();
    }

    /**
     * Factory method that returns data filled from shared preferences
     * @param context An Android context
     * @return A HealthInfo object
     */
    public static HealthInfo fromPreferences(Context context) {
        HealthInfo info = new HealthInfo();

        // Get the shared preferences so we can fill the map objects and for mapdata
        SharedPreferences allergyPrefs = context.getSharedPreferences(ALLERGY_FILE, Context.MODE_PRIVATE);
        SharedPreferences interestPrefs = context.getSharedPreferences(INTEREST_FILE, Context.MODE_PRIVATE);
        SharedPreferences goalPrefs = context.getSharedPreferences(GOAL_FILE, Context.MODE_PRIVATE);
        SharedPreferences conditionPrefs = context.getSharedPreferences(CONDITION_FILE, Context.MODE_PRIVATE);
        SharedPreferences medicinePrefs = context.getSharedPreferences(MEDICINE_FILE, Context.MODE_PRIVATE);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        // Each list category has its own preferences file. Whatever keys that file holds become
        // the keys of its map.
        sAllergies = (Map<String, Object>) allergyPrefs.getAll();
        sInterests = (Map<String, Object>) interestPrefs.getAll();
        sGoals = (Map<String, Object>) goalPrefs.getAll();
        sConditions = (Map<String, Object>) conditionPrefs.getAll();
        sMedicines = (Map<String, Object>) medicinePrefs.getAll();

        // Set the field-based values
        mData.put(KEY_EMERGENCY_NAME, prefs.getString(KEY_EMERGENCY_NAME, ""));
        mData.put(KEY_EMERGENCY_NUMBER, prefs.getString(KEY_EMERGENCY_NUMBER, ""));
        mData.put(KEY_HEIGHT, prefs.getString(KEY_HEIGHT, ""));
        mData.put(KEY_WEIGHT, prefs.getString(KEY_WEIGHT, ""));
        mData.put(KEY_ACTIVITY_LEVEL, prefs.getString(KEY_ACTIVITY_LEVEL, ""));

        return info;
    }

    /**
     * Gets the value of a key
     * @param key A preference key
     * @return The value
     */
    public Object getValueByKey(String key) {
        // A null key throws NullPointerException here. Each category answers only for its fixed
        // key name, so entries added under other keys through addInterest and the like are
        // reachable only through the map getters. Any other key falls through to mData.
        if (key.equals(KEY_ALLERGY_FOOD) || key.equals(KEY_ALLERGY_OTHER)) {
            return sAllergies.get(key);
        } else if (key.equals(KEY_AREAS_OF_INTEREST)) {
            return sInterests.get(KEY_AREAS_OF_INTEREST);
        } else if (key.equals(KEY_CLIENT_GOALS)) {
            return sGoals.get(KEY_CLIENT_GOALS);
        } else if (key.equals(KEY_MEDICATIONS)) {
            return sMedicines.get(KEY_MEDICATIONS);
        } else if (key.equals(KEY_CONDITIONS)) {
            return sConditions.get(KEY_CONDITIONS);
        }

        return mData.get(key);
    }

    // Set a value in the data object
    /**
     * Sets a value for a key
     * @param key An object key
     * @param value The value
     */
    public void setValueByKey(String key, Object value) {
        // Keys that match no category go into mData, and saveChanges writes them to PREFS_FILE, so
        // any name passed here becomes a stored field.
        if (key.equals(KEY_ALLERGY_FOOD) || key.equals(KEY_ALLERGY_OTHER)) {
            sAllergies.put(key, value);
        } else if (key.equals(KEY_AREAS_OF_INTEREST)) {
            sInterests.put(KEY_AREAS_OF_INTEREST, value);
        } else if (key.equals(KEY_CLIENT_GOALS)) {
            sGoals.put(KEY_CLIENT_GOALS, value);
        } else if (key.equals(KEY_CONDITIONS)) {
            sConditions.put(KEY_CONDITIONS, value);
        } else if (key.equals(KEY_MEDICATIONS)) {
            sMedicines.put(KEY_MEDICATIONS, value);
        } else {
            mData.put(key, value);
        }
    }

    // Remember any changed items
    /**
     * Save changes to shared preferences
     * @param context An Android context
     * @return Always true
     */
    public boolean saveChanges(Context context) {
        boolean saved = true;

        // Add the health data to the appropriate preference object
        SharedPreferences.Editor editorA = context.getSharedPreferences(ALLERGY_FILE, Context.MODE_PRIVATE).edit().clear();
        SharedPreferences.Editor editorI = context.getSharedPreferences(INTEREST_FILE, Context.MODE_PRIVATE).edit().clear();
        SharedPreferences.Editor editorG = context.getSharedPreferences(GOAL_FILE, Context.MODE_PRIVATE).edit().clear();
        SharedPreferences.Editor editorC = context.getSharedPreferences(CONDITION_FILE, Context.MODE_PRIVATE).edit().clear();
        SharedPreferences.Editor editorM = context.getSharedPreferences(MEDICINE_FILE, Context.MODE_PRIVATE).edit().clear();
        SharedPreferences.Editor editorH = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();

        // Do bulk inserts for each map into preferences
        for (String s : sAllergies.keySet()) {
            editorA.putString(s, (String)sAllergies.get(s));
        }
        // Each file commits on its own, so an exception in a later loop leaves the earlier files
        // already written.
        editorA.commit();

        for (String s : sInterests.keySet()) {
            editorI.putString(s, (String)sInterests.get(s));
        }
        editorI.commit();

        for (String s : sGoals.keySet()) {
            editorG.putString(s, (String)sGoals.get(s));
        }
        editorG.commit();

        for (String s : sConditions.keySet()) {
            editorC.putString(s, (String)sConditions.get(s));
        }
        editorC.commit();

        for (String s : sMedicines.keySet()) {
           editorM.putString(s, (String)sMedicines.get(s));
        }
        editorM.commit();

        for (String s : mData.keySet()) {
            editorH.putString(s, (String)mData.get(s));
        }
        editorH.commit();

        return saved;
    }
    
    // Getters and setters for fields

    /**
     * Gets name of emergency contact
     * @return Emergency contact's name
     */
    public String getEmergencyName() {
        // Throws NullPointerException if the field was set to null through a setter or
        // setValueByKey.
        return mData.get(KEY_EMERGENCY_NAME).toString();

    }

    /**
     * Sets emergency contact's name
     * @param emergencyName Contact's name
     */
    public void setEmergencyName(String emergencyName) {
        mData.put(KEY_EMERGENCY_NAME, emergencyName);
    }

    /**
     * Gets number of emergency contact
     * @return Emergency contact's phone number
     */
    public String getEmergencyNumber() {
        return mData.get(KEY_EMERGENCY_NUMBER).toString();
    }

    /**
     * Sets emergency contact's phone number
     * @param emergencyNumber Phone number
     */
    public void setEmergencyNumber(String emergencyNumber) {
        mData.put(KEY_EMERGENCY_NUMBER, emergencyNumber);
    }

    /**
     * Gets height in inches (using imperial)
     * @return String representation of height in imperial
     */
    public String getHeightImperial() {
        return mData.get(KEY_HEIGHT).toString();
    }

    /**
     * Sets height in inches (using imperial)
     * @param heightImperial Height
     */
    public void setHeightImperial(String heightImperial) {
        mData.put(KEY_HEIGHT, heightImperial);
    }

    /**
     * Gets weight in pounds
     * @return String representation of weight in imperial
     */
    public String getWeightImperial() {
        return mData.get(KEY_WEIGHT).toString();
    }

    /**
     * Sets weight in pounds
     * @param weightImperial Weight
     */
    public void setWeightImperial(String weightImperial) {
        mData.put(KEY_WEIGHT, weightImperial);
    }

    /**
     * Gets map of allergies
     * @return Map of allergies
     */
    public Map<String, Object> getAllergies() {
        // Returns the shared map itself, so changes made through it are written by the next
        // saveChanges.
        return sAllergies;
    }

    /**
     * Gets map of interests
     * @return Map of interests
     */
    public Map<String, Object> getInterests() {
        return sInterests;
    }

    /**
     * Get map of goals
     * @return Map of goals
     */
    public Map<String, Object> getGoals() {
        return sGoals;
    }

    /**
     * Get map of conditions
     * @return Map of conditions
     */
    public Map<String, Object> getConditions() {
        return sConditions;
    }

    /**
     * Get map of medications
     * @return Map of medications
     */
    public Map<String, Object> getMedicines() {
        return sMedicines;
    }

    /**
     * Stored under a fixed key, so a second call replaces the first allergy rather than adding
     * another.
     */
    public void addFoodAllergy(String name) {
        sAllergies.put(KEY_ALLERGY_FOOD, name);
    }

    public void addOtherAllergy(String name) {
        sAllergies.put(KEY_ALLERGY_OTHER, name);
    }

    /**
     * Clears memory only. The stored entries remain in the file until the next saveChanges
     * or clearAll.
     */
    public void clearAllergies() {
        sAllergies.clear();
    }

    /**
     * Entries under any key other than KEY_AREAS_OF_INTEREST are saved, but getValueByKey does not
     * return them.
     */
    public void addInterest(String key, String interest) {
        sInterests.put(key, interest);
    }

    public void clearInterests() {
        sInterests.clear();
    }

    public void addGoal(String key, String goal) {
        sGoals.put(key, goal);
    }

    public void clearGoals() {
        sGoals.clear();
    }

    public void addCondition(String key, String condition) {
        sConditions.put(key, condition);
    }

    public void clearConditions() {
        sConditions.clear();
    }

    public void addMedicine(String key, String medicine) {
        sMedicines.put(key, medicine);
    }

    public void clearMedicines() {
        sMedicines.clear();
    }


    /**
     * Clears all SharedPreferences values for health information
     * @param context An Android context
     */
    public void clearAll(Context context) {
        SharedPreferences.Editor editorH = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editorH.clear().commit();

        SharedPreferences.Editor editorA = context.getSharedPreferences(ALLERGY_FILE, Context.MODE_PRIVATE).edit();
        editorA.clear().commit();

        SharedPreferences.Editor editorI = context.getSharedPreferences(INTEREST_FILE, Context.MODE_PRIVATE).edit();
        editorI.clear().commit();

        SharedPreferences.Editor editorG = context.getSharedPreferences(GOAL_FILE, Context.MODE_PRIVATE).edit();
        editorG.clear().commit();

        SharedPreferences.Editor editorC = context.getSharedPreferences(CONDITION_FILE, Context.MODE_PRIVATE).edit();
        editorC.clear().commit();

        SharedPreferences.Editor editorM = context.getSharedPreferences(MEDICINE_FILE, Context.MODE_PRIVATE).edit();
        editorM.clear().commit();

        // The reload comes after all six commits, so the shared maps are rebuilt empty and mData
        // returns to its "" defaults. The new object itself is discarded.
        fromPreferences(context);
    }
}
