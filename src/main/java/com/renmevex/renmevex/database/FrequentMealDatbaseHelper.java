/*
 * Keeps a count, per meal type, of how often each food has been logged, in one SQLite table, so
 * that frequently eaten foods can be read back later. Callers share one helper from getInstance.
 * addFoodItem inserts a row with frequency 1 the first time a food is logged for a meal type and
 * raises the count after that. deleteFrequentMeal lowers counts and removes rows that reach zero,
 * and the getters read rows back by food name or meal type. Every data method is synchronized on
 * the helper, so calls through the shared instance run one at a time, and a row is found by the
 * pair of food code and meal type.
 */
package com.renmevex.renmevex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;

import java.util.ArrayList;
import java.util.HashMap;

public class FrequentMealDatbaseHelper extends SQLiteOpenHelper {

    private static final String TAG = FrequentMealDatbaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "meal";

    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_FOOD_ITEM = "food_item";

    private static final String KEY_ID = "id";

    private static final String MEAL_TYPE = "meal_type";

    private static final String VIGNET_FOOD_CODE = "vignet_food_code";

    private static final String FOOD_NAME = "food_name";

    private static final String DATASOURCE_ID = "data_source_id";

    private static final String FREQUENCY = "frequency";

    /**
     * Created lazily by the first getInstance call and returned on every later call, whatever
     * context is passed then.
     */
    private static FrequentMealDatbaseHelper sInstance;

    public static FrequentMealDatbaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FrequentMealDatbaseHelper(context);
        }
        return sInstance;
    }

    private FrequentMealDatbaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        // getAllFrequentFood reads columns 0 to 2 by position (id, food code, food name), so it
        // depends on this column order. id is an INTEGER PRIMARY KEY, so SQLite assigns it when an
        // insert leaves it out.
        String CREATE_FOOD_ITEM_TABLE = "CREATE TABLE " + TABLE_FOOD_ITEM +
                "(" + KEY_ID + " INTEGER PRIMARY KEY, " + VIGNET_FOOD_CODE + " TEXT," +
                FOOD_NAME + " TEXT, " + DATASOURCE_ID + " INTEGER, " +
                MEAL_TYPE + " TEXT, " + FREQUENCY + " INTEGER)";

        db.execSQL(CREATE_FOOD_ITEM_TABLE);
    }

    /**
     * Runs when DATABASE_VERSION is raised above the stored version; dropping and recreating the
     * table loses every stored count.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOOD_ITEM);

        // Create tables again
        onCreate(db);
    }

    /**
     * True when at least one row has both this code and this meal type; the same code stored under
     * a different meal type does not count.
     */
    public synchronized boolean isFoodItemExists(String foodId, String mealType) {

        String selectQuery = "SELECT  * FROM " + TABLE_FOOD_ITEM + " where " + VIGNET_FOOD_CODE + "= ?"
                + " and " + MEAL_TYPE + "= ?";

        Log.e(TAG, "Is food present : " + selectQuery);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(foodId), String.valueOf(mealType)});

        boolean result = false;
        if (cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();
        return result;
    }

    public synchronized void addFoodItem(FoodItem foodItem, String mealType) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        String UPDATE_FREQUENCY = "UPDATE " + TABLE_FOOD_ITEM + " SET " + FREQUENCY + " = " + FREQUENCY + " +1" + " where " + VIGNET_FOOD_CODE + "= ?"
                + " and " + MEAL_TYPE + "= ?";

        // isFoodItemExists locks the same object, and Java monitors are reentrant, so this nested
        // call does not block. Example: logging code X for breakfast twice leaves one row with
        // frequency 2, and then logging X for lunch adds a second row with frequency 1.
        if(!isFoodItemExists(foodItem.getVignetFoodCode(),mealType)) {

            contentValues.put(VIGNET_FOOD_CODE, foodItem.getVignetFoodCode());
            contentValues.put(FOOD_NAME, foodItem.getFoodItemName());
            contentValues.put(DATASOURCE_ID, foodItem.getDataSourceIds().value);
            contentValues.put(MEAL_TYPE, mealType);
            contentValues.put(FREQUENCY, 1);
            db.insert(TABLE_FOOD_ITEM, null, contentValues);
            Log.e(TAG,"Food Item: '"+foodItem.getFoodItemName() +
                    "' Code = '"+ foodItem.getVignetFoodCode() + "' is added");
        } else {
            // The update matches on code and meal type, so only that meal type row is
            // incremented.
            db.execSQL(UPDATE_FREQUENCY, new Object[]{foodItem.getVignetFoodCode(), mealType});
        }

        db.close();
    }

    /**
     * Returns the code from the first row SQLite yields with this exact name, or null when no row
     * matches. A food logged under two meal types has two rows, and either one can be the row
     * read.
     */
    public synchronized String getFoodId(String foodName) {
        String foodId = null;
        String selectQuery = "select " + VIGNET_FOOD_CODE + " from " + TABLE_FOOD_ITEM +
                " where " + FOOD_NAME + " = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{foodName});
        if (cursor.moveToFirst()) {
            foodId = cursor.getString(0);
        }
        cursor.close();
        db.close();

        return foodId;
    }

    /**
     * Same lookup as getFoodId, but returns the stored data source number; it is null only when no
     * row has the name.
     */
    public synchronized Integer getFoodDataSourceId(String foodName) {
        Integer dataSourceId = null;
        String selectQuery = "select " + DATASOURCE_ID + " from " + TABLE_FOOD_ITEM +
                " where " + FOOD_NAME + " = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{foodName});
        if (cursor.moveToFirst()) {
            dataSourceId = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        return dataSourceId;
    }

    /**
     * Keys are row ids, so a food stored under several meal types appears once per row. Each value
     * list holds the code, then the name. A null or blank mealType, such as "  ", selects every
     * row.
     */
    public synchronized HashMap<Integer,ArrayList<String>> getAllFrequentFood(String mealType) {
        HashMap<Integer, ArrayList<String>> foodList = new HashMap<>();
        String selectQuery = "SELECT  * FROM " + TABLE_FOOD_ITEM;
        String[] selectionArgs = null;
        if(mealType != null && !mealType.trim().isEmpty()) {
            selectQuery = "SELECT  * FROM " + TABLE_FOOD_ITEM + " where " + MEAL_TYPE + " = ?";
            selectionArgs = new String[]{mealType};
        }

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        if (cursor.moveToFirst()) {
            do {
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(cursor.getString(1)); // VIGNET_FOOD_CODE is second column in the table
                arrayList.add(cursor.getString(2)); // FOOD_NAME is third column in the table
                // Column 0 is the INTEGER id, read as text and parsed back to an int for the key.
                foodList.put(Integer.parseInt(cursor.getString(0)), arrayList); // Key is first column of the table
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return foodList;
    }

    /**
     * Unlike getAllFrequentFood, this looks up columns by name, so it does not depend on column
     * order; the fourth FoodItem argument is passed as null.
     */
    public synchronized ArrayList<FoodItem> getAllFrequentFoodItems(String mealType) {
        ArrayList<FoodItem> frequentFoods = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_FOOD_ITEM;
        String[] selectionArgs = null;
        if(mealType != null && !mealType.trim().isEmpty()) {
            selectQuery = "SELECT  * FROM " + TABLE_FOOD_ITEM + " where " + MEAL_TYPE + " = ?";
            selectionArgs = new String[]{mealType};
        }

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String vignetFoodId = cursor.getString(cursor.getColumnIndex(VIGNET_FOOD_CODE));
                    Integer dataSourceId = cursor.getInt(cursor.getColumnIndex(DATASOURCE_ID));
                    // The stored integer is the value addFoodItem wrote from
                    // getDataSourceIds().value; here it is turned back into a DataSourceIds.
                    DataSourceIds dataSourceIds = DataSourceIds.getDatSourceId(dataSourceId);
                    String foodName = cursor.getString(cursor.getColumnIndex(FOOD_NAME));
                    FoodItem foodItem = new FoodItem(foodName, vignetFoodId, dataSourceIds, null);
                    frequentFoods.add(foodItem);
                    cursor.moveToNext();
                }
            }
        }

        cursor.close();
        db.close();

        return frequentFoods;
    }

    /**
     * Decrements the count for every row with the code. Rows whose count reaches 0 are deleted:
     * count 2 becomes 1 and is kept, count 1 becomes 0 and is removed.
     */
    public synchronized boolean deleteFrequentMeal(String foodCode) {
        // Stays true unless something in the try block throws.
        boolean isDeleted = true;
        Cursor cursor=null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String UPDATE_FREQUENCY = "UPDATE " + TABLE_FOOD_ITEM + " SET " + FREQUENCY + " = " + FREQUENCY + " -1" + " where " + VIGNET_FOOD_CODE + "= ?";
            // Stays -1 when no row has the code; the delete branch then still runs, and its delete
            // matches nothing.
            Integer foodFrequencyCount = -1;
            db.execSQL(UPDATE_FREQUENCY, new Object[]{foodCode});
            // The ascending order puts the lowest count first, so the delete branch runs when any
            // row for this code has reached 0. Example: counts 1 and 3 become 0 and 2, 0 is read
            // first, and only the row now at 0 is deleted.
            String FOOD_FREQUENCY = "SELECT " + FREQUENCY + " FROM " + TABLE_FOOD_ITEM + " where " + VIGNET_FOOD_CODE + "= ?"
                    + " ORDER BY " + FREQUENCY;
             cursor = db.rawQuery(FOOD_FREQUENCY, new String[]{String.valueOf(foodCode)});
            if(cursor!=null && cursor.moveToFirst())
            {
                foodFrequencyCount = cursor.getInt(0);
            }
            if(foodFrequencyCount<=0)
            {
                // The frequency condition keeps rows of the same code whose count is still
                // positive.
                db.delete(TABLE_FOOD_ITEM, VIGNET_FOOD_CODE + "=? and " + FREQUENCY + " <= 0", new String[]{String.valueOf(foodCode)});
                db.close();
            }
        }
        catch (Exception e)
        {
            isDeleted=false;
            LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, e);
        }
        finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return isDeleted;
    }

    /**
     * Removes every row but keeps the table; returns false and logs the exception if the delete
     * throws.
     */
    public synchronized boolean clearFrequentMeal() {
        boolean isDeleted = true;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_FOOD_ITEM, null, null);
            db.close();
        } catch (Exception e) {
            isDeleted = false;
            LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, e);
        }
        return isDeleted;
    }
}
