/*
 * Loads the restaurant list in the background and, when asked, starts a separate FetchImage
 * download of the restaurant logos. The list comes from RestaurantListService through the response
 * handler. The logo step builds a map from prefixed restaurant id to logo path. The JSON result is
 * delivered through onNotifyChange under TASK_TAG whether the logo step ran, was skipped or
 * failed.
 */
package com.renmevex.renmevex.server.fooditem.restaurant;

import android.app.Activity;
import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.util.FetchImage;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.restaurant.RestaurantListService;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestaurantListTask extends AsyncTask<Object, Void, JSONObject> {
    public static final String TASK_TAG = "RestaurantListTask";
    /**
     * Prefix for the logo map keys: restaurant id 12 becomes the key "Restaurant12".
     */
    public static String RESTAURANT_CONSTANT = "Restaurant";

    private SuperActionBarActivity mContext;
    private boolean downloadAssets;

    public RestaurantListTask(SuperActionBarActivity context, boolean download) {
        mContext = context;
        downloadAssets = download;
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        FitNinjaResponseHandler responseHandler = FitNinjaResponseHandler.getInstance(mContext);
        JSONObject result = null;
        try {
            result = responseHandler.handleGetRestaurantList(RestaurantListService.getInstance(mContext).getRestaurantList());
            if (downloadAssets) {
                final HashMap<String, String> mRestIdToUrl = new HashMap<String, String>();
                // An exception in the logo step is logged, but result already holds the parsed
                // list, so the activity still receives it.
                JSONArray jsonArray = result.getJSONArray("restaurantList");
                for (int count = 0; count < jsonArray.length(); count++) {
                    // optString returns "" when restaurantId is absent, which makes parseInt throw
                    // and ends the logo step for that entry and every entry after it.
                    int restId = Integer.parseInt(jsonArray.getJSONObject(count).optString("restaurantId"));
                    String restLogoPath = jsonArray.getJSONObject(count).optString("restaurantLogoPath");
                    mRestIdToUrl.put(RESTAURANT_CONSTANT + restId, restLogoPath);
                }
                ApplicationData.sortByKeys(mRestIdToUrl);

                if (ImageUtils.isImageListExistsInStorage(mRestIdToUrl)) {
                    // The cast requires the SuperActionBarActivity to be an Activity. FetchImage
                    // runs on the thread pool executor, so it does not queue behind serial tasks,
                    // and this task returns without waiting for the images.
                    FetchImage mfetchImage = new FetchImage((Activity) mContext, mRestIdToUrl);
                    mfetchImage.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        mContext.onNotifyChange(TASK_TAG, result);
    }
}
