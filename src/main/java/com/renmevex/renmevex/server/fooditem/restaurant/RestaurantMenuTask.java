/*
 * Runs a paged menu search for one restaurant in the background and delivers the handled JSON to
 * the activity under TASK_TAG. All search inputs are fixed in the constructor. They are passed
 * unchanged to SearchMenuService.searchMenu, in the order meta, page number, page size, search
 * type, data source, restaurant id and categories. The execute arguments are ignored.
 */
package com.renmevex.renmevex.server.fooditem.restaurant;

import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.restaurant.SearchMenuService;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.SearchTypes;

import java.util.ArrayList;

import org.json.JSONObject;

public class RestaurantMenuTask extends AsyncTask<Object, Void, JSONObject> {
    public static final String TASK_TAG = "RestaurantMenuTask";

    private SuperActionBarActivity mContext;
    private int metaData;
    private int pageNumber;
    private int pageSize;
    private SearchTypes mSearchTypes;
    private int mRestaurantId;
    private DataSourceIds mDataSourceId;
    private ArrayList<String> mCategories;

    /**
     * The constructor takes pageNo and size before meta, unlike the searchMenu call, so swapping
     * these int arguments at a call site still compiles.
     */
    public RestaurantMenuTask(SuperActionBarActivity context, int pageNo, int size, int meta, SearchTypes searchTypes, DataSourceIds dataSourceId, int restaurantId, ArrayList<String> category) {
        mContext = context;
        pageNumber = pageNo;
        pageSize = size;
        metaData = meta;
        mSearchTypes = searchTypes;
        mDataSourceId = dataSourceId;
        mRestaurantId = restaurantId;
        mCategories = category;
    }

    @Override
    protected JSONObject doInBackground(Object[] objects) {
        FitNinjaResponseHandler responseHandler = FitNinjaResponseHandler
                .getInstance(mContext);
        // Remains null when the search or its handling throws; the exception is logged and the
        // activity receives null.
        JSONObject result = null;
        try {
            result = responseHandler
                    .handleRestaurantMenu(SearchMenuService
                            .getInstance(mContext)
                            .searchMenu(metaData, pageNumber, pageSize, mSearchTypes, mDataSourceId, mRestaurantId, mCategories));
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // onPostExecute runs on the UI thread, so the activity's onNotifyChange can touch views
        // directly.
        mContext.onNotifyChange(TASK_TAG, result);
    }
}
