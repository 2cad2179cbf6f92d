/*
 * Registers named reading types under numeric ids in two persisted maps kept by StoredHashMap,
 * READING_TYPE and TRACKER_READING_TYPE, and looks them up again in either direction. Ids are
 * stored as decimal string keys and names as values. Lookup by id is therefore a single query,
 * while lookup by name scans every key of the map and reads each value in turn. Each lookup builds
 * a fresh ReadingType holding a label and an id, and returns null when nothing matches or when an
 * exception is logged. initNativeReadingTypes seeds both maps inside one database transaction.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.Context;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.Iterator;
import java.util.Set;

/**
 * Pairs a label with a numeric id; the constructor is private, so instances come only from the
 * static lookups.
 */
public class ReadingType {

    private String mLabel;
    private int mId;

    private ReadingType(String label, int serverId)
    {
        mLabel = label;
        mId = serverId;
    }

    /**
     * The begin/end pair makes the 22 inserts one transaction. endTransaction marks it successful
     * even if a single insert failed and was only logged. The two maps give the same names
     * different ids: CARBS is 10009 here but 3 in the tracker map, and the tracker map has
     * CALORIES where the native map has CALCONSUMED.
     */
    static public void initNativeReadingTypes(Context context)
    {
        StoredHashMap.beginTransaction();
        ReadingType.addReadingType(context, "MEAL_TYPE", 10007);
        ReadingType.addReadingType(context, "MEDICATION", 10008);
        ReadingType.addReadingType(context, "CARBS", 10009);
        ReadingType.addReadingType(context, "FIBER", 10010);
        ReadingType.addReadingType(context, "PROTEIN", 10011);
        ReadingType.addReadingType(context, "SUGAR", 10012);
        ReadingType.addReadingType(context, "CHOLESTEROL", 10013);
        ReadingType.addReadingType(context, "CALCONSUMED", 10014);
        ReadingType.addReadingType(context, "FOOD_ITEM_NAME", 10015);
        ReadingType.addReadingType(context, "MEAL_DESC", 10016);
        ReadingType.addReadingType(context, "SODIUM", 10017);

        ReadingType.addTrackerReadingType(context, "MEAL_TYPE", 20007);
        ReadingType.addTrackerReadingType(context, "MEDICATION", 82);
        ReadingType.addTrackerReadingType(context, "CARBS",  3);
        ReadingType.addTrackerReadingType(context, "FIBER", 6);
        ReadingType.addTrackerReadingType(context, "PROTEIN", 7);
        ReadingType.addTrackerReadingType(context, "SUGAR", 8);
        ReadingType.addTrackerReadingType(context, "CHOLESTEROL", 4);
        ReadingType.addTrackerReadingType(context, "CALORIES", 5);
        ReadingType.addTrackerReadingType(context, "FOOD_ITEM_NAME", 20015);
        ReadingType.addTrackerReadingType(context, "MEAL_DESC", 20016);
        ReadingType.addTrackerReadingType(context, "SODIUM", 2);
        StoredHashMap.endTransaction();

    }

    /**
     * Stores the id as a decimal string key, so 10007 becomes "10007". That is the form
     * getReadingTypeById queries and getReadingTypeByName parses back with Integer.parseInt.
     */
    static public void addReadingType(Context context, String readingName, int readingId)
    {
        StoredHashMap.addHashMapEntry(context, StoredHashMap.READING_TYPE, String.valueOf(readingId), readingName);
    }

    /**
     * Matches names case-insensitively, so "carbs" finds the CARBS row, and stops at the first hit
     * in HashSet order. The returned label is the caller's spelling, not the stored one. A
     * non-numeric key makes parseInt throw, which is logged and gives null.
     */
    static public ReadingType getReadingTypeByName(Context context, String readingTypeName)
    {
        ReadingType type = null;
        try
        {
            Set<String> keyset = StoredHashMap.getKeySet(context, StoredHashMap.READING_TYPE);
            Iterator<String> iterator = keyset.iterator();
            while(iterator.hasNext())
            {
                String key = iterator.next();
                String value = StoredHashMap.getMapValue(context, StoredHashMap.READING_TYPE, key);
                if (value.compareToIgnoreCase(readingTypeName) == 0)
                {
                    type = new ReadingType(readingTypeName, Integer.parseInt(key));
                    break;
                }

            }
        }
        catch(Exception exp)
        {
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }

        return type;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public int getId()
    {
        return  mId;
    }

    static public void addTrackerReadingType(Context context, String readingName, int readingId)
    {
        StoredHashMap.addHashMapEntry(context, StoredHashMap.TRACKER_READING_TYPE, String.valueOf(readingId), readingName);
    }

    /**
     * Same scan as getReadingTypeByName but over TRACKER_READING_TYPE, so MEDICATION resolves to
     * 82 here rather than 10008.
     */
    static public ReadingType getTrackerReadingTypeByName(Context context, String readingTypeName)
    {
        ReadingType type = null;
        try
        {
            Set<String> keyset = StoredHashMap.getKeySet(context, StoredHashMap.TRACKER_READING_TYPE);
            Iterator<String> iterator = keyset.iterator();
            while(iterator.hasNext())
            {
                String key = iterator.next();
                String value = StoredHashMap.getMapValue(context, StoredHashMap.TRACKER_READING_TYPE, key);
                if (value.compareToIgnoreCase(readingTypeName) == 0)
                {
                    type = new ReadingType(readingTypeName, Integer.parseInt(key));
                    break;
                }

            }
        }
        catch(Exception exp)
        {
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }

        return type;
    }

    /**
     * getMapValue returns an empty string when no row matches. The length check turns that into a
     * null result rather than a ReadingType with an empty label.
     */
    static public ReadingType getTrackerReadingTypeById(Context context, int readingTypeId)
    {
        ReadingType type = null;
        try
        {
            String value = StoredHashMap.getMapValue(context, StoredHashMap.TRACKER_READING_TYPE, String.valueOf(readingTypeId));
            if (value != null && value.length() > 0)
            {
                type = new ReadingType(value, readingTypeId);
            }
        }
        catch(Exception exp)
        {
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }

        return type;
    }

    /**
     * Native-map counterpart of getTrackerReadingTypeById; the label comes from the stored value,
     * so id 10013 gives CHOLESTEROL.
     */
    static public ReadingType getReadingTypeById(Context context, int readingTypeId)
    {
        ReadingType type = null;
        try
        {
            String value = StoredHashMap.getMapValue(context, StoredHashMap.READING_TYPE, String.valueOf(readingTypeId));
            if (value != null && value.length() > 0)
            {
                type = new ReadingType(value, readingTypeId);
            }
        }
        catch(Exception exp)
        {
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }

        return type;
    }

    /**
     * Turns the underscore-separated label into title case, so FOOD_ITEM_NAME becomes "Food Item
     * Name". If any word has one character or fewer, the label is returned unchanged. That
     * includes the empty token between two adjacent underscores, and it is why VITAMIN_C stays
     * VITAMIN_C.
     */
    public String rawDisplayName(){
        String[] tokens = mLabel.replace("_", " ").split(" ");
        String displayName = "";
        for(int i=0; i<tokens.length; i++)
        {
            if (tokens[i].length() <= 1)
                return mLabel;
            displayName += tokens[i].substring(0,1).toUpperCase() + tokens[i].substring(1).toLowerCase() + " ";
        }

        return displayName.trim();
    }
}
