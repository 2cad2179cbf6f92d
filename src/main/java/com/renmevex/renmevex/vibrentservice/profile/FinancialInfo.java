package com.renmevex.renmevex.vibrentservice.profile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class that contains the user's financial information - real-time interaction via shared preferences
 */
public class FinancialInfo {
    /**
     * Only clearAll uses this file; nothing is ever read from or written to it otherwise.
     */
    private static final String PREFS_FILE = "quitninja_financial";

    private FinancialInfo() {

    }

    /**
     * Factory method
     * @param context An Android context
     * @return FinancialInfo object
     */
    public static FinancialInfo fromPreferences(Context context) {
        FinancialInfo info = new FinancialInfo();

        return info;
    }

    // Nothing is stored yet, so this always reports false
    public boolean saveChanges() {
        boolean saved = false;

        return saved;
    }

    /**
     * Clear all values from preference
     * @param context An Android context
     */
    public void clearAll(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();

        // Creates and discards an empty object; no state is kept, so this instance is unaffected.
        fromPreferences(context);
        // Refresh local information
    }

}
