package com.renmevex.renmevex.vibrentservice.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that contains the user's contact information - real-time interaction via shared preferences
 */
public class ContactInfo {
    public static final String TAG = "ContactInfo";
    private static final String PREFS_FILE = "fitninja_contact";

    /**
     * Shared by every instance. Each fromPreferences call replaces it, so an older ContactInfo
     * then reads and writes the newly loaded data. The constructor is private, so an instance only
     * exists after fromPreferences has set this map, and the getters never see it null.
     */
    private static Map<String, Object> mData;

    private static final String KEY_ADDRESS = "address";
    private static final String KEY_APT = "suiteOrApt";
    private static final String KEY_CITY = "city";
    private static final String KEY_STATE = "state";
    private static final String KEY_ZIP = "zip";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FAX = "fax";
    private static final String KEY_PHONE = "landLineNo";
    private static final String KEY_PRIMARY_MOBILE = "mobilePrimaryNo";
    private static final String KEY_SECONDARY_MOBILE = "mobileSecondaryNo";
    

    private ContactInfo() {

    }

    /**
     * Factory method
     * @param context An Android context
     * @return A ContactInfo object
     */
    public static ContactInfo fromPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        ContactInfo info = new ContactInfo();

        // Only these eleven keys are loaded. A field that was never saved reads as "" rather than
        // null.
        mData = new HashMap<>();
        mData.put(KEY_ADDRESS, prefs.getString(KEY_ADDRESS, ""));
        mData.put(KEY_APT, prefs.getString(KEY_APT, ""));
        mData.put(KEY_CITY, prefs.getString(KEY_CITY, ""));
        mData.put(KEY_STATE, prefs.getString(KEY_STATE, ""));
        mData.put(KEY_ZIP, prefs.getString(KEY_ZIP, ""));
        mData.put(KEY_COUNTRY, prefs.getString(KEY_COUNTRY, ""));
        mData.put(KEY_EMAIL, prefs.getString(KEY_EMAIL, ""));
        mData.put(KEY_FAX, prefs.getString(KEY_FAX, ""));
        mData.put(KEY_PHONE, prefs.getString(KEY_PHONE, ""));
        mData.put(KEY_PRIMARY_MOBILE, prefs.getString(KEY_PRIMARY_MOBILE, ""));
        mData.put(KEY_SECONDARY_MOBILE, prefs.getString(KEY_SECONDARY_MOBILE, ""));

        return info;
    }

    /**
     * Returns null for any key other than the eleven loaded ones, unless that key was set through
     * setValueByKey.
     */
    public Object getValueByKey(String key) {
        return mData.get(key);
    }

    /**
     * Any key and type are accepted, but saveChanges writes only the eleven known keys and casts
     * each to String. A non-String value under one of them makes saveChanges return false. Other
     * keys stay in memory only.
     */
    public void setValueByKey(String key, Object value) {
        mData.put(key, value);
    }

    public boolean saveChanges(Context context) {
        boolean saved = true;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // A null field passed to putString removes the stored key, so the next load reads it
            // back as "".
            editor.putString(KEY_ADDRESS, (String)mData.get(KEY_ADDRESS));
            editor.putString(KEY_APT, (String)mData.get(KEY_APT));
            editor.putString(KEY_CITY, (String)mData.get(KEY_CITY));
            editor.putString(KEY_STATE, (String)mData.get(KEY_STATE));
            editor.putString(KEY_ZIP, (String)mData.get(KEY_ZIP));
            editor.putString(KEY_COUNTRY, (String)mData.get(KEY_COUNTRY));
            editor.putString(KEY_EMAIL, (String)mData.get(KEY_EMAIL));
            editor.putString(KEY_FAX, (String)mData.get(KEY_FAX));
            editor.putString(KEY_PHONE, (String)mData.get(KEY_PHONE));
            editor.putString(KEY_PRIMARY_MOBILE, (String)mData.get(KEY_PRIMARY_MOBILE));
            editor.putString(KEY_SECONDARY_MOBILE, (String)mData.get(KEY_SECONDARY_MOBILE));
            // Synchronous write. saved becomes false when commit reports failure or when an
            // exception reaches the catch block.
            saved = editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error saving contact info", e);
            LogManager.getLogManager(context).log(LogType.ERROR, e);
            saved = false;
        }

        return saved;
    }

    /**
     * Gets user's street address
     * @return The address
     */
    public String getAddress() {
        // The getters cast to String, so a non-String value stored through setValueByKey throws
        // ClassCastException here.
        return (String)mData.get(KEY_ADDRESS);
    }

    /**
     * Set user's street address
     * @param address The address
     */
    public void setAddress(String address) {
        mData.put(KEY_ADDRESS, address);
    }

    /**
     * Gets user's apt
     * @return User's apartment #
     */
    public String getApt() {
        return (String)mData.get(KEY_APT);
    }

    /**
     * Sets user's apt
     */
    public void setApt(String apt) {
        mData.put(KEY_APT, apt);
    }

    /**
     * Gets user's city
     * @return The city
     */
    public String getCity() {
        return (String)mData.get(KEY_CITY);
    }

    /**
     * Sets user's city
     * @param city The city
     */
    public void setCity(String city) {
        mData.put(KEY_CITY, city);
    }

    /**
     * Gets user's state/province
     * @return The state/province
     */
    public String getState() {
        return (String)mData.get(KEY_STATE);
    }

    /**
     * Sets user's state/province
     * @param state The state
     */
    public void setState(String state) {
        mData.put(KEY_STATE, state);
    }

    /**
     * Gets user's zip code/postal code
     * @return The zip code/postal code
     */
    public String getZipCode() {
        return (String)mData.get(KEY_ZIP);
    }

    /**
     * Sets user's zip code/postal code
     * @param zipCode The zip code/postal code
     */
    public void setZipCode(String zipCode) {
        mData.put(KEY_ZIP, zipCode);
    }

    /**
     * Get's user's country
     * @return The country
     */
    public String getCountry() {
        return (String)mData.get(KEY_COUNTRY);
    }

    /**
     * Sets user's country
     * @param country The country
     */
    public void setCountry(String country) {
        mData.put(KEY_COUNTRY, country);
    }

    /**
     * Gets user's email
     * @return User's email address
     */
    public String getEmail() {
        return (String)mData.get(KEY_EMAIL);
    }

    /**
     * Sets user's email
     * @param email The email address
     */
    public void setEmail(String email) {
        mData.put(KEY_EMAIL, email);
    }

    /**
     * Gets user's fax #
     * @return Fax #
     */
    public String getFax() {
        return (String)mData.get(KEY_FAX);
    }

    /**
     * Sets user's fax #
     * @param fax Fax number
     */
    public void setFax(String fax) {
        mData.put(KEY_FAX, fax);
    }

    /**
     * Gets a phone number
     * @return Phone number
     */
    public String getPhone() {
        return (String)mData.get(KEY_PHONE);
    }

    /**
     * Sets phone number
     * @param phone Phone number
     */
    public void setPhone(String phone) {
        mData.put(KEY_PHONE, phone);
    }

    /**
     * Get primary mobile phone
     * @return Primary mobile phone
     */
    public String getMobilePrimary() {
        return (String)mData.get(KEY_PRIMARY_MOBILE);
    }

    /**
     * Sets primary mobile phone
     * @param mobilePrimary Primary mobile phone
     */
    public void setMobilePrimary(String mobilePrimary) {
        mData.put(KEY_PRIMARY_MOBILE, mobilePrimary);
    }

    /**
     * Get secondary mobile phone
     * @return Secondary mobile phone
     */
    public String getMobileSecondary() {
        return (String)mData.get(KEY_SECONDARY_MOBILE);
    }

    /**
     * Sets secondary mobile phone
     * @param mobileSecondary Secondary mobile phone
     */
    public void setMobileSecondary(String mobileSecondary) {
        mData.put(KEY_SECONDARY_MOBILE, mobileSecondary);
    }


    /**
     * Clear all values from preference
     * @param context An Android context
     */
    public void clearAll(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The clear must commit before the reload below, or the reload would read the old values.
        prefs.edit().clear().commit();

        // The returned object is discarded. The reload still matters because it resets the shared
        // map to "" for every field, and this instance reads that map.
        fromPreferences(context);
        // Refresh local information
    }
}
