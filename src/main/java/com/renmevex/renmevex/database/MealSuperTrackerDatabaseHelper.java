/*
 * Gives lookups into a prebuilt food database shipped as an app asset, along with the current
 * user's custom foods read through a content provider. createDataBase has to run before the
 * lookups: it copies the asset to the app's external files directory unless a database there
 * already opens. Each lookup opens that copied file by path, not through the helper's own
 * connection, and onCreate and onUpgrade do nothing to it. The lookups return null, an empty list
 * or a partial list when something throws.
 */
package com.renmevex.renmevex.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.GroupId;
import com.renmevex.renmevex.vibrentservice.util.InputTypeId;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MealSuperTrackerDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "MealSuperTrackerDB";

    /**
     * Static and reset by every constructor call; it ends with a slash so DB_NAME can be appended
     * directly.
     */
    private static String sDB_path = "";

    private static String DB_NAME = "supertracker.db";

    private final Context mContext;



    private static String TABLE_FOOD_ITEM = "FOODITEM";


    public MealSuperTrackerDatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        this.mContext = context;
        try {
            // getExternalFilesDir returns null when external storage is unavailable; the resulting
            // exception sends the path to the fixed fallback directory.
            sDB_path = context.getExternalFilesDir(null).getAbsolutePath() + "/";

        } catch (Exception e) {
            sDB_path= "/data/data/com.renmevex.renmevex.RenmevexApplication/";
        }
    }


    /**
     * A failed copy is rethrown as an Error rather than an IOException, so a caller that catches
     * only IOException will not catch it.
     */
    public synchronized void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if(dbExist){
            Log.i(TAG, "do nothing - database already exist !! ");
        }else{
            String exDir = sDB_path + DB_NAME;
            try {
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }




    /* Check if the database already exist to avoid re-copying the file each time you open the application. */
    private synchronized boolean checkDataBase(){
        boolean ret = true;

        SQLiteDatabase checkDB = null;
        try{
            String myPath = sDB_path + DB_NAME;
            // Opening read-only serves as the existence test: a missing or unreadable file throws,
            // which leaves checkDB null and makes the result false.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        }catch(Exception e){
            //database does't exist yet.
        }

        if(checkDB != null){
            checkDB.close();
        }

        ret = ( checkDB == null ? false : true);

        return ret;
    }

    private synchronized void copyDataBase() throws IOException {
        InputStream myInput = mContext.getAssets().open(DB_NAME);
        OutputStream myOutput = null;
        try {
        // Writes every asset name to the log; this has no effect on the copy.
        for (String asset : mContext.getAssets().list("")) {
            Log.i(TAG, "Assets : " + asset);
        }
        String outFileName = sDB_path + DB_NAME;

        myOutput = new FileOutputStream(outFileName);

        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        } finally {
            // The nested finally closes the asset stream even if closing the output file throws.
            try {
                if (myOutput != null) {
                    myOutput.close();
                }
            } finally {
                myInput.close();
            }
        }
    }



    public synchronized List<String> getAllFoodNames(){
        List<String> foodNames = new ArrayList<String>();
        // Select All Query
        SQLiteDatabase db = null;
        Cursor cursor=null;
        try {
            // Built-in names come first, in priority order, from column 8 of each row; custom food
            // names from column 2 are added after them.
            String selectQuery = "select * from " + TABLE_FOOD_ITEM+" ORDER BY priority";

            String myPath = sDB_path + DB_NAME;
            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
            cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    foodNames.add(cursor.getString(8));
                } while (cursor.moveToNext());
            }



            // Custom foods are filtered by the current user's id from saved preferences, turned
            // into text for the selection argument.
            Cursor curCustomFood = mContext.getContentResolver()
                    .query(LocalDatabase.getCustomFoodUri(), null, "userId = ?",
                            new String[]{""+ Profile.fromPreferences(mContext).getUserId()}, null);

            if (curCustomFood.moveToFirst()) {
                do {
                    foodNames.add(curCustomFood.getString(2));
                } while (curCustomFood.moveToNext());
            }


            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            if (curCustomFood != null) {
                curCustomFood.close();
            }
        }


        catch (Exception e)
        {
            // On failure, whatever names were gathered before the exception are still returned.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return foodNames;
    }


    /**
     * Returns the code of the first FOODITEM row with exactly this name, or null when no row
     * matches or the query throws.
     */
    public synchronized String getFoodId(String foodName){
        String foodId=null;
        String selectQuery = "select VIGNETFOODCODE from " + TABLE_FOOD_ITEM + " where FOODNAME = ?";
        SQLiteDatabase db = null;
        Cursor cursor=null;

        try {
            String myPath = sDB_path + DB_NAME;
            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

            cursor = db.rawQuery(selectQuery, new String[]{foodName});
            if (cursor.moveToFirst()) {
                foodId = cursor.getString(0);
            }
            cursor.close();
            db.close();
        }
        catch (Exception e)
        {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return foodId;
    }



    /**
     * Searches only the current user's custom foods; the result is null when no row has the name
     * or when the query throws.
     */
    public synchronized FoodItem getFoodIdInCustomFood(String foodName){
        FoodItem foodItem = null;
        Cursor curCustomFood = null;

        try {
            curCustomFood = mContext.getContentResolver()
                    .query(LocalDatabase.getCustomFoodUri(), null, "food_name = ? AND userId = ?",
                            new String[]{foodName, "" + Profile.fromPreferences(mContext).getUserId()}, null);

            if (curCustomFood.moveToFirst()) {
                // Column 3 goes into the constructor's second argument, the slot the frequent-meal
                // helper fills with a food code. Column 0 is then passed to setVignetFoodCode.
                foodItem = new FoodItem(foodName, curCustomFood.getString(3), DataSourceIds.CUSTOM_FOOD, InputTypeId.ManualSearch);
                foodItem.setGroupId(GroupId.MEAL_ITEM_LOG);
                foodItem.setPortionDescription(curCustomFood.getString(4));
                foodItem.setVignetFoodCode(curCustomFood.getString(0));
            }

            if (curCustomFood != null) {
                curCustomFood.close();
            }
        }
        catch (Exception e) {
            if (curCustomFood != null) {
                curCustomFood.close();
            }
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return foodItem;
    }



    /**
     * Empty because the lookups read the file copied by createDataBase, not a database built by
     * this helper.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e(TAG, "DB - OnCreate");
    }



    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized void close() {

        super.close();

    }


}
