package com.renmevex.renmevex.vibrentservice.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Class which will manage data that needs to be saved for future reuse down the road. This will
 * have interfaces for setting and retreiving (booleans, ints, floats, strings, etc. This class
 * is also a singleton and is will be stored globally.
 */
public class AppPrefs {

    /**
     * Every instance reads and writes this one private preferences file, so renaming it loses
     * every value saved under the old name.
     */
    private static final String PREFS_FILE = "FitNinjaPrefs";


    //Keys for all values stored through this class
    public static final String KEY_AUTH_TOKEN = "auth_token";
    public static final String DEVICE_REG_ID = "registration_id";
    public static final String APP_VERSION = "app_version";
    public static final String FIT_MST_VERSION = "fit_master_version";
    public static final String APP_PREV_STATUS = "app_status";


    public static final String KEY_AVG_CIG_PER_PACK ="avg_cig_per_pack";
    public static final String KEY_AVG_COST_PER_PACK = "avg_cos_per_pack";
    public static final String KEY_PW = "password";
    public static final String KEY_APP_TOKEN = "app_token";
    public static final String KEY_LAST_LOGGED_WEIGHT = "last_weight";
    public static final String KEY_TRANSACTION_ID = "transaction_id";
    public static final String LOG_PAGE_NUMBER = "log_page_number";
    public static final String NOTIFICATION_PAGE_NUMBER = "notification_page_number";
    public static final String MESSAGE_PAGE_NUMBER = "message_page_number";
    public static final String DEVICE_UNIQUE_ID = "device_unique_id";
    public static final String RECENT_REGISTERED_PROGRAM = "recent_registered_program";
    public static final String NOTIFICATION_UNREAD_COUNT="notification_unread_count";
    public static final String MESSAGE_UNREAD_COUNT="message_unread_count";
    public static final String NOTIFICATION_TYPE="notification_type";
    public static final String NOTIFICATION_MESSAGE="notification_message";


    public static final String RENMEVEX_PROGRAMS_SNED_EVENT = "renmevex_program_send_event";
    public static final String KEY_GATEWAY_ID="gateway_id";
    public static final String RENMEVEX_TOTAL_DATA_USAGE = "renmevex_total_data_usage";

    public static final String KEY_ORG_LOGO = "key_org_logo";

    //List of all the program codes that are active for a user
    public static final String KEY_ACTIVE_PROGRAMS = "active_programs";
    //List of all the program codes that are expired for a user
    public static final String KEY_EXPIRED_PROGRAMS = "expired_programs";


    /**
     * Created once by getInstance and then shared for the life of the process.
     */
    private static AppPrefs sInstance = null;

    private SharedPreferences sPreferences;

    //key to store program code and program name

    public static final String PROGRAM_CODE_PROGRAM_NAME = "programCode_To_ProgramName";

    /**
     * Constructor for this class. You shouldn't use this and instead call getInstance to get
     * an instance of the class.
     */
    private AppPrefs(Context context) {
        sPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        //Initialize defaults for avg cig per pack and avg cost
        if (sPreferences.getInt(KEY_AVG_CIG_PER_PACK, 0) == 0) {
            // A stored 0 counts as unset, so each time the singleton is built a 0 here is replaced
            // by 20; the cost below is treated the same way and defaults to 6.0.
            sPreferences.edit().putInt(KEY_AVG_CIG_PER_PACK, 20).commit();
        }
        if (sPreferences.getFloat(KEY_AVG_COST_PER_PACK, 0) == 0) {
            sPreferences.edit().putFloat(KEY_AVG_COST_PER_PACK, 6).commit();
        }
    }

    /**
     * Get an instance of the AppPrefs class.
     * @param context a context that exists for the lifetime of the application.
     */
    public static AppPrefs getInstance(Context context) {
        // Only the first call's context is used to open the preferences; contexts passed on later
        // calls are ignored.
        if (sInstance == null) {
            sInstance = new AppPrefs(context);
        }
        return sInstance;
    }

    /**
     * Set the value of a string value
     * @param key key under which to store the string value
     * @param value actual string value to store
     */
    public void set(String key, String value) {
        // commit() writes synchronously, so the value is on disk when this returns; every setter
        // below follows the same pattern.
        sPreferences.edit().putString(key, value).commit();
    }

    /**
     * Set the value of a boolean value
     * @param key key under which to store the boolean value
     * @param value actual boolean value to store
     */
    public void set(String key, boolean value) {
        sPreferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Set the value of an int value
     * @param key key under which to store the int value
     * @param value actual int value to store
     */
    public void set(String key, int value) {
        sPreferences.edit().putInt(key, value).commit();
    }

    /**
     * Set the value of a float value
     * @param key key under which to store the float value
     * @param value actual float value to store
     */
    public void set(String key, float value) {
        sPreferences.edit().putFloat(key, value).commit();
    }

    /**
     * Set the value of a long value
     * @param key key under which to store the long value
     * @param value actual long value to store
     */
    public void set(String key, long value) {
        sPreferences.edit().putLong(key, value).commit();
    }

    /**
     * This function can be used to add a program code for an active program.
     * @param program the program code to add to the list of active programs
     */
    public void addActiveProgram(String program){
        Set<String> programs = getStringSet(KEY_ACTIVE_PROGRAMS);

        // A set that was never written or was cleared starts out empty, so the first code added
        // creates it.
        if(programs == null) {
            programs = new HashSet<>();
        }

        programs.add(program);

        sPreferences.edit().putStringSet(KEY_ACTIVE_PROGRAMS,programs).commit();
    }

    /**
     * This function will clear out the set associated with active programs.
     */
    public void clearActivePrograms() {
        // Passing null removes the key, so getStringSet returns null afterwards and the add and
        // remove methods start again from an empty set.
        sPreferences.edit().putStringSet(KEY_ACTIVE_PROGRAMS, null).commit();

    }

    /**
     * This function can be used to add a program code for an expired program. The program is
     * also removed from the active programs.
     * @param program the program code to add to the list of expired programs
     */
    public void addExpiredProgram(String program) {
        Set<String> programs = getStringSet(KEY_EXPIRED_PROGRAMS);

        if (programs == null) {
            programs = new HashSet<>();
        }

        programs.add(program);
        // The code is taken out of the active set first, and then the expired set is written; the
        // two sets are committed one after the other, not together.
        removeActiveProgram(program);

        sPreferences.edit().putStringSet(KEY_EXPIRED_PROGRAMS, programs).commit();
    }

    /**
     * This function will remove a specific program from the expired programs
     * @param program the program code to remove from expired programs
     */
    public void removeExpiredProgram(String program) {
        Set<String> programs = getStringSet(KEY_EXPIRED_PROGRAMS);

        if (programs == null) {
            programs = new HashSet<>();
        }

        // Removing a code that is not present still writes the set back, so a missing key becomes
        // an empty set. removeActiveProgram behaves the same way.
        programs.remove(program);

        sPreferences.edit().putStringSet(KEY_EXPIRED_PROGRAMS, programs).commit();
    }

    /**
     * This function will remove a specific program from the active programs
     * @param program the program code to remove from active programs
     */
    public void removeActiveProgram(String program){
        Set<String> programs = getStringSet(KEY_ACTIVE_PROGRAMS);

        if(programs == null) {
            programs = new HashSet<>();
        }

        programs.remove(program);

        sPreferences.edit().putStringSet(KEY_ACTIVE_PROGRAMS,programs).commit();
    }


    /**
     * Set a set of strings with a specified key
     * @param key key under which to store the set
     * @param set set to store under the key provided
     */
    public void set(String key, Set<String> set) {
        sPreferences.edit().putStringSet(key, set).commit();
    }

    /**
     * Get a specific string value
     * @param key key to lookup to get the string
     * @return the string that is stored under that key
     */
    public String getString(String key) {
        // A missing key comes back as an empty string, so an unset value and a stored "" look the
        // same.
        return sPreferences.getString(key, "");
    }

    /**
     * Get a specific int value
     * @param key key to lookup to get the int
     * @return the int that is stored under that key
     */
    public int getInt(String key) {
        // A missing key returns -1, which cannot be told apart from a stored -1; getFloat and
        // getLong use the same default.
        return sPreferences.getInt(key, -1);
    }

    /**
     * Get a specific float value
     * @param key key to lookup to get the float
     * @return the float that is stored under that key
     */
    public float getFloat(String key) {
        return sPreferences.getFloat(key, -1);
    }

    /**
     * Get a specific boolean value
     * @param key key to lookup to get the boolean
     * @return the boolean that is stored under that key
     */
    public boolean getBoolean(String key) {
        return sPreferences.getBoolean(key, false);
    }

    /**
     * Get a specific long value
     * @param key key to lookup to get the long
     * @return the long that is stored under that key
     */
    public long getLong(String key) {
        return sPreferences.getLong(key, -1);
    }

    /**
     * Get a specific set of strings
     * @param key key to lookup to get the set of strings
     * @return the set of strings stored under that key
     */
    public Set<String> getStringSet(String key) {
        // Unlike the other getters, a missing set is returned as null rather than as an empty
        // value.
        Set<String> set = sPreferences.getStringSet(key, null);
        return set == null ? null : new HashSet<>(set);
    }

    /**
     * Get a hashmap stored under the name provided.
     * @param mapName name of the hashmap
     * @return the hashmap
     */
    public HashMap<String, String> getHashMap(String mapName) {
        HashMap<String,String> myMap = new HashMap<String, String>();
        Gson gson = new Gson();
        String currentMapData = sPreferences.getString(mapName, "");
        Type type = new TypeToken<HashMap<String,String>>() {}.getType();
        // The map is stored as a JSON string. Gson returns null for an empty string, so a map that
        // was never saved, or was cleared with clearHashMap, comes back as null.
        HashMap<String,String> newMap = gson.fromJson(currentMapData, type);

        return newMap;

    }

    /**
     * Set the hashmap to the name provided
     * @param hashMap hashmap to store
     * @param mapName name of the hashmap
     */
    public void setHashMap(HashMap<String, String> hashMap, String mapName) {
        Gson gson = new Gson();
        String hashMapString = gson.toJson(hashMap);
        set(mapName, hashMapString);
    }

    /**
     * Clear out a hashmap with the name provided
     * @param mapName name of the hashmap
     */
    public void clearHashMap(String mapName) {
        set(mapName, "");
    }

    /**
     * Add an entry to the hashmap stored under the name provided
     * @param key key of the entry
     * @param value value of the entry
     * @param mapName name of the hashmap
     */
    public void addHashMapEntry(String key, String value,String mapName){

        // This reads, changes and rewrites the whole JSON map each time an entry is added.
        HashMap<String,String> hashMap = getHashMap(mapName);
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }
        hashMap.put(key,value);

        setHashMap(hashMap, mapName);



    }

    /**
     * Removes one entry. If no map was stored, an empty JSON object "{}" is saved.
     */
    public void removeHashMapEntry(String key, String mapName){
        HashMap<String,String> hashMap = getHashMap(mapName);
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }

        hashMap.remove(key);
        setHashMap(hashMap, mapName);


    }

    /**
     * When a user logs out or some other event occurs that means app data should be purged, use
     * this function to clear out any unneeded information.
     */
    public void destroyAll() {
        //Get the data to persist
        String regid = getString(DEVICE_REG_ID);
        // These three values are read before the clear and written back after it. A key that was
        // absent beforehand comes back as an empty string.
        String masterVersion = getString(FIT_MST_VERSION);
        String appPreviousVersion = getString(APP_VERSION);

        // Wipes every key, including the auth token, password and program sets.
        sPreferences.edit().clear().commit();

        //Restore data that shouldn't be nuked
        set(DEVICE_REG_ID, regid);
        set(FIT_MST_VERSION, masterVersion);
        set(APP_VERSION,appPreviousVersion);
    }
}
