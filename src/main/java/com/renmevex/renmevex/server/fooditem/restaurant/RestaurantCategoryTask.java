/*
 * Loads the category data for one restaurant in the background and delivers the handled JSON to
 * the activity. doInBackground calls RestaurantCategoryService with mRestaurantId and passes the
 * response to the response handler. onPostExecute forwards the result to onNotifyChange under
 * TASK_TAG.
 */
package com.renmevex.renmevex.server.fooditem.restaurant;

import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.restaurant.RestaurantCategoryService;

import org.json.JSONObject;

public class RestaurantCategoryTask extends AsyncTask<Object, Void, JSONObject> {
    public static final String TASK_TAG = "RestaurantCategoryTask";

    private SuperActionBarActivity mContext;
    private int mRestaurantId;

    public RestaurantCategoryTask(SuperActionBarActivity context,
                                  int restaurantId) {
        mContext = context;
        mRestaurantId = restaurantId;
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        FitNinjaResponseHandler responseHandler = FitNinjaResponseHandler
                .getInstance(mContext);
        // Stays null if the request or its handling throws, so the activity receives null whenever
        // the lookup fails.
        JSONObject result = null;
        try {
            result = responseHandler
                    .handleRestaurantCategory(RestaurantCategoryService
                            .getInstance(mContext).getRestaurantCategory(
                                    mRestaurantId));
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // onPostExecute runs on the UI thread, so the activity may update views directly from the
        // result.
        mContext.onNotifyChange(TASK_TAG, result);
    }
}
