/*
 * Persists string key-value pairs in a stored_hashmap table, where a map_name column splits the
 * one table into several named maps. Writes go straight to the SQLiteDatabase from LocalDatabase.
 * Reads query through the ContentResolver at LocalDatabase's stored-hashmap URI, filtered by map
 * name plus key or value. Failures are logged and not rethrown: a failed write is skipped, and a
 * failed read returns an empty string, list or set. beginTransaction and endTransaction bracket
 * batches of inserts.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoredHashMap {
    /**
     * Values for the map_name column; the same key, such as "10007", can carry different values
     * under different map names.
     */
    public static final String READING_TYPE = "ReadingType";
    public static final String EXERCISE_TYPE = "ExerciseType";
    public static final String TRACKER_READING_TYPE = "TrackerReadingType";
    public static final String EXERCISE_TYPE2LOG_TYPE = "ExerciseType2LogType";
    public static final String EXERCISE_TYPE2TRACKER_READING = "ExerciseType2TrackerReadingType";
    public static final String TRACKER_READING2LOG_READING = "Tracker2LogReading";
    public static final String TRACKER_READING2CUSTOM_READING = "Tracker2CustomReading";

    /**
     * Must be paired with endTransaction on the same thread, since SQLite transactions are bound
     * to the thread that began them.
     */
    public static void beginTransaction()
    {
        LocalDatabase.getSQLiteDatabase().beginTransaction();
    }

    /**
     * Marks the open transaction successful before ending it, so everything written since
     * beginTransaction is committed; nothing here rolls back.
     */
    public static void endTransaction()
    {
        LocalDatabase.getSQLiteDatabase().setTransactionSuccessful();
        LocalDatabase.getSQLiteDatabase().endTransaction();
    }

    /**
     * Inserts a new row without checking for an existing key. Any exception is logged rather than
     * rethrown, so the call returns normally either way.
     */
    static public void addHashMapEntry(Context context, String mapName, String key, String value)
    {
        ContentValues newValues = new ContentValues();
        newValues.put("map_name", mapName);
        newValues.put("key", key);
        newValues.put("value", value);

        try {
            LocalDatabase.getSQLiteDatabase().insert(" stored_hashmap ".trim(),
                    "", newValues);
        }
        catch(Exception exp)
        {
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }
    }

    /**
     * Delegates the delete to LocalDatabase; unlike the other methods, it takes no Context and
     * does no logging here.
     */
    static public void removeHashMapEntry(String mapName, String key)
    {
        LocalDatabase.deleteStoredHashMapEntry(mapName, key);
    }

    /**
     * Queries rows of the named map whose value matches the argument exactly, case included, and
     * reads their key column. A null cursor, no rows or an exception leave the list empty.
     */
    static public List<String> getKeySetFromValue(Context context, String mapName, String value)
    {
        Cursor cursor = null;
        List<String> KeyList = new ArrayList<String>();
        try
        {

            cursor= context.getContentResolver().query(LocalDatabase.getStoredHashMapUri(),
                    null,
                    "map_name=? AND value=?",
                    new String[]{mapName, value},
                    null );
            // The cursor is closed here on the normal path; the close after the catch covers an
            // exception thrown once the cursor exists.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String key = cursor.getString(cursor.getColumnIndex("key"));

                    KeyList.add(key);
                }
                cursor.close();
                return KeyList;
            }
        }
        catch (Exception exp)
        {
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }

        if(cursor != null)
            cursor.close();

        return KeyList;

    }


    /**
     * Reads the value column for rows of the named map; a null cursor, no rows or an exception
     * leave the list empty.
     */
    static public List<String> getMapValueList(Context context, String mapName)
    {
        Cursor cursor = null;
        List<String> ValueList = new ArrayList<String>();
        try
        {
            cursor= context.getContentResolver().query(LocalDatabase.getStoredHashMapUri(),
                    null,
                    "map_name=?",
                    new String[]{mapName},
                    null );
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    ValueList.add(value);
                }
                cursor.close();
                return ValueList;
            }
        }
        catch (Exception exp)
        {
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }

        if(cursor != null)
            cursor.close();

        return ValueList;

    }

    /**
     * Returns the value for one key in one map, or the empty string when no row matches or the
     * query fails, so callers test length rather than null. A stored NULL would still come back as
     * null from Cursor.getString.
     */
    static public String getMapValue(Context context, String mapName, String key)
    {
        Cursor cursor = null;
        String value = "";
        try
        {

            cursor= context.getContentResolver().query(LocalDatabase.getStoredHashMapUri(),
                    null,
                    "map_name=? AND key=?",
                    new String[]{mapName, key},
                    null );
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    value = cursor.getString(cursor.getColumnIndex("value"));
                }
                cursor.close();
                return value;
            }
        }
        catch (Exception exp)
        {
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }

        if(cursor != null)
            cursor.close();

        return value;

    }

    /**
     * Walks the cursor from first to past-last and collects every key of the named map. The
     * HashSet drops duplicate keys and has no defined order, which is the order ReadingType's name
     * lookups scan in.
     */
    static public Set<String> getKeySet(Context context, String mapName)
    {
        Cursor cursor = null;
        Set<String> keyset = new HashSet<String>();
        try
        {
            cursor = context.getContentResolver().query(
                    LocalDatabase.getStoredHashMapUri(),
                    new String[]{"key"},
                    "map_name=?",
                    new String[]{mapName},
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    String key = cursor.getString(cursor.getColumnIndex("key"));
                    keyset.add(key);
                    cursor.moveToNext();
                }
            }
        }
        catch (Exception exp)
        {
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }
        // This single close after the try covers both the normal and the failing path.
        if(cursor != null)
            cursor.close();

        return keyset;
    }
}
