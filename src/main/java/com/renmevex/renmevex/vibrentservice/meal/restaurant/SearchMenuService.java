/*
 * Searches a restaurant's menu through the same food/searchFoodItem endpoint used for text search,
 * but sends restaurantId and a category list in place of search text. The body carries the search
 * type, data source, paging, metaData and the user id under two keys. It is saved in sLastRequest,
 * logged and executed. getInstance shares one instance and refreshes the static context on each
 * call.
 */
package com.renmevex.renmevex.vibrentservice.meal.restaurant;

import android.content.Context;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.SearchTypes;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchMenuService extends BaseService {

    private static SearchMenuService sInstance;
    String TAG="SearchMenuService";
    protected SearchMenuService(Context c) {
        super(c);
    }

    public static SearchMenuService getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new SearchMenuService(c);
        }
        sContext = c;
        return sInstance;
    }

    /**
     * categories must be non-null because the loop iterates over it directly. An empty list sends
     * "category":[], and names are copied in list order, so ["Salads","Drinks"] becomes a
     * two-element JSON array in that order.
     */
    public BaseHttpResponse searchMenu(int metaData, int pageNumber, int pageSize,
                                                  SearchTypes searchTypes, DataSourceIds dataSourceId, int restaurantId, ArrayList<String> categories)
            throws Exception {
        HttpPost req = createRequest(BASE_URI, "food/searchFoodItem");
        String reqDto;

        Profile profile = Profile.fromPreferences(ApplicationData.getAppContext());
        JSONObject data = new JSONObject();
        data.put("searchTypeId", searchTypes.value);
        data.put("loggedInUserId",Integer.parseInt(profile.getUserId()));
        data.put("userId",Integer.parseInt(profile.getUserId()));
        data.put("metaData",metaData);
        data.put("dataSourceId",dataSourceId.value);
        data.put("pageNumber",pageNumber);
        data.put("pageSize",pageSize);
        // No searchString key is added, so this body differs from a text search by these
        // restaurant and category keys.
        data.put("restaurantId",restaurantId);
        JSONArray jArrayCategories = new JSONArray();
        for (String n :categories){
            jArrayCategories.put(n);
        }
        data.put("category",jArrayCategories);

        reqDto = data.toString();
        req.setEntity(new StringEntity(reqDto));
        sLastRequest = req;
        Log.i(TAG, "Search Food Item: "+data.toString());
        Log.d(TAG,requestAsString(req));
        return execute(req);
    }
}
