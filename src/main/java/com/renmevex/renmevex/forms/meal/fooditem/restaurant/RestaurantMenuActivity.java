/*
 * Shows a restaurant's menu as a paged list of food items and passes the user's chosen food back
 * to its caller. onCreate starts a RestaurantMenuTask for page one, using the restaurant id and
 * categories from the launching intent, and the reply arrives in onNotifyChange. The first reply
 * builds the RestaurantMenuAdapter through initializeMenu. Later replies, started from the
 * adapter's load-more row, are appended to that adapter. The name-to-URL and name-to-image-id maps
 * are handed to the adapter by reference, so entries added for later pages reach it without being
 * set again.
 */
package com.renmevex.renmevex.forms.meal.fooditem.restaurant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.server.fooditem.restaurant.RestaurantMenuTask;
import com.renmevex.renmevex.util.FetchImage;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import com.renmevex.renmevex.vibrentservice.util.SearchTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantMenuActivity extends SuperActionBarActivity {


    public static final String ACTION_MENU_FOOD = "com.renmevex.renmevex.ACTION_MENU_FOOD";
    public static final String EXTRA_SUCCESS = "success";

    /* request access codes */
    public static final int MENU_FOOD = 10;

    private static final String TAG = "RestaurantMenuActivity";
    private RestaurantMenuAdapter mMenuAdapter;
    private ArrayList<String> mCategories;
    private int mRestaurantId;


    private HashMap<String, String> mMenuToUrl = new HashMap<String, String>();
    private ArrayList<String> mMenuNames = new ArrayList<String>();
    /**
     * Both static maps use "Fooditem" plus the item's foodItemCode as the key: mRestIdToUrl maps
     * that key to an image URL for FetchImage, and mNameToFoodId maps each food name to it.
     */
    private static HashMap<String, String> mRestIdToUrl = new HashMap<String, String>();
    private static HashMap<String, String> mNameToFoodId = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_restaurant_menu);

        fetchMenuDetails();


    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the waiting state in case a page request is still pending when the user leaves.
        setWaiting(false);
        finish();

    }

    /**
     * Parses the first page: searchResult holds the records array and a metaData string, which
     * goes to the adapter and is sent back with each load-more request.
     */
    private void initializeMenu(String records) {
        try {
            JSONObject searchResult = new JSONObject(records).getJSONObject("searchResult");
            JSONArray foodNameArry = searchResult.getJSONArray("records");
            int pagenumber = 0;
            // A missing or non-numeric metaData is logged and leaves the value at 0 instead of
            // dropping the page.
            try {
                pagenumber = Integer.parseInt(searchResult.optString("metaData"));
            } catch (Exception exp) {
                LogManager.getLogManager(this).log(LogType.ERROR, exp);
            }
            Log.i(TAG, "Searched Items : " + foodNameArry.length());
            List<String> mFoodList = new ArrayList<String>();
            ArrayList<JSONObject> mRecords = new ArrayList<JSONObject>();
            // The maps are cleared only here and are only added to on later pages, so they cover
            // every page loaded since the first.
            mMenuToUrl.clear();
            mRestIdToUrl.clear();
            mNameToFoodId.clear();
            for (int i = 0; i < foodNameArry.length(); i++) {

                JSONObject jsonObject = (JSONObject) foodNameArry.get(i);
                Log.i(TAG, "Rest Menu Food Item Name : " + jsonObject.optString("foodItemName"));
                mFoodList.add(jsonObject.optString("foodItemName"));
                mMenuNames.add(jsonObject.optString("foodItemName"));
                mMenuToUrl.put(jsonObject.optString("foodItemName"), jsonObject.optString("imagePath"));
                String mRest = jsonObject.optString("foodItemCode");
                mRestIdToUrl.put("Fooditem" + mRest, jsonObject.optString("imagePath"));
                mNameToFoodId.put(jsonObject.optString("foodItemName"), "Fooditem" + mRest);
                mRecords.add(jsonObject);
            }
            // A full page of 20 means more may exist, so a "last_row" marker is appended, which
            // the adapter draws as the load-more row at position 20; a shorter page gets no marker
            // and so no load-more row.
            if (mFoodList.size() == 20)
                mFoodList.add("last_row");
            mMenuAdapter = new RestaurantMenuAdapter(this, mFoodList, mRestaurantId, mCategories, pagenumber, mRecords);
            ListView listview = (ListView) findViewById(R.id.restaurant_menu_list);
            listview.setAdapter(mMenuAdapter);
            mMenuAdapter.setMenuToUrl(mMenuToUrl);
            mMenuAdapter.setNameToRestaurantId(mNameToFoodId);
            // Bulk download runs only for the first page; later pages' images are requested row by
            // row in the adapter's getView when their files are missing.
            downloadImages();
        } catch (JSONException e) {
            LogManager.getLogManager(this).log(LogType.ERROR, e);
        }
    }

    private void downloadImages() {
        if (ImageUtils.isImageListExistsInStorage(mRestIdToUrl))
            new FetchImage(this, mRestIdToUrl).execute();
    }


    @Override
    public void onNotifyChange(String taskName, Object... data) {
        super.onNotifyChange(taskName, data);
        // Replies that arrive after the activity has stopped running are dropped.
        if (!isRunning())
            return;
        // Clears the waiting state that the adapter's load-more click set before it started the
        // task.
        setWaiting(false);
        JSONObject records;
        switch (taskName) {
            case ("RestaurantMenuTask"):
                records = (JSONObject) data[0];
                if (records != null) {
                    try {
                        // A null adapter means this is the first page; otherwise the reply is a
                        // further page for the existing list.
                        if (mMenuAdapter == null) {
                            initializeMenu(records.toString());
                        } else {
                            // The page counter moves first so the adapter's load-more check, page
                            // times 20, matches the list after the append: e.g. 20 names plus
                            // marker become 40 names plus marker, with the marker at index 40 on
                            // page 2.
                            mMenuAdapter.incrementPage();
                            JSONObject searchResult = records.getJSONObject("searchResult");
                            JSONArray foodNameArry = searchResult.getJSONArray("records");
                            // An unparsable metaData throws here and is caught below, so the whole
                            // page is logged and not shown.
                            mMenuAdapter.setMetaData(Integer.parseInt(searchResult.optString("metaData")));
                            Log.i(TAG, "Searched Items : " + foodNameArry.length());
                            List<String> foodList = new ArrayList<String>();
                            for (int i = 0; i < foodNameArry.length(); i++) {

                                JSONObject jsonObject = (JSONObject) foodNameArry.get(i);
                                Log.i(TAG, "Food Item Name : " + jsonObject.optString("foodItemName"));
                                foodList.add(jsonObject.optString("foodItemName"));
                                mMenuToUrl.put(jsonObject.optString("foodItemName"), jsonObject.optString("imagePath"));
                                String mRest = jsonObject.optString("foodItemCode");
                                mRestIdToUrl.put("Fooditem" + mRest, jsonObject.optString("imagePath"));
                                mNameToFoodId.put(jsonObject.optString("foodItemName"), "Fooditem" + mRest);
                                // Records are appended in the same order as the names, keeping
                                // mRecords aligned by index with the adapter's rows, which its
                                // click handler depends on.
                                mMenuAdapter.mRecords.add(jsonObject);

                            }

                            if (foodList.size() == 20)
                                foodList.add("last_row");
                            // setFoodList removes the previous "last_row" marker before appending,
                            // so only the newest full page ends with one.
                            mMenuAdapter.setFoodList(foodList);
                            mMenuAdapter.notifyDataSetChanged();
                        }

                    } catch (Exception exp) {
                        LogManager.getLogManager(this).log(LogType.ERROR, exp);
                    }
                } else
                    ApplicationData.showAlert(this, "Server time out ! failed to download Restaurant Menu's!");
                break;
            case ("FetchImage"):
                // A finished image download redraws the rows so getView can decode the newly
                // stored files.
                mMenuAdapter.notifyDataSetChanged();
            default:
                break;
        }
    }

    private void fetchMenuDetails() {
        Intent intent = getIntent();
        // restaurant_id defaults to 0 when the intent does not carry it.
        mRestaurantId = intent.getIntExtra("restaurant_id", 0);
        // categories is null when the intent has no such extra; it is passed unchanged to the task
        // and later to the adapter.
        mCategories = intent.getStringArrayListExtra("categories");
        /* Get the restaurant's menu for the given categories */
        new RestaurantMenuTask(this, 1, 20, 0,
                SearchTypes.RESTAURANT_SEARCH, DataSourceIds.RESTAURANT, mRestaurantId, mCategories).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // On RESULT_OK the data is forwarded to this activity's caller, or to its parent when
            // embedded, and the screen closes so the chosen food travels back up the chain; other
            // result codes leave the menu open.
            case MENU_FOOD:
                if (resultCode == Activity.RESULT_OK) {

                    if (getParent() == null) {
                        setResult(Activity.RESULT_OK, data);
                    } else {
                        getParent().setResult(Activity.RESULT_OK, data);
                    }
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
