/*
 * Sends a paged food search to food/searchFoodItem, putting the search text, search type, data
 * source, page number, page size and metaData value into one JSON body with the user id from
 * stored preferences. The request is saved in sLastRequest and logged twice: once as raw JSON at
 * info level and once through requestAsString at debug level. It is then executed. getInstance
 * keeps one shared instance and updates the static context on each call.
 */
package com.renmevex.renmevex.vibrentservice.meal.fooditem;

import android.content.Context;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.SearchTypes;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class SearchFooditemService extends BaseService {

    private static SearchFooditemService sInstance;
    String TAG="SearchFooditemService";
    protected SearchFooditemService(Context c) {
        super(c);
    }

    public static SearchFooditemService getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new SearchFooditemService(c);
        }
        sContext = c;
        return sInstance;
    }

    /**
     * searchTypes and dataSourceId are dereferenced without checks, so a null for either throws
     * before any body is attached. Paging values pass through unchanged, so page 2 of size 20 is
     * sent as pageNumber 2 and pageSize 20.
     */
    public BaseHttpResponse searchFooditem(int metaData, String searchString,int pageNumber,int pageSize, SearchTypes searchTypes,DataSourceIds dataSourceId)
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
        // Under org.json rules, a null searchString drops the key from the body.
        data.put("searchString",searchString);


        reqDto = data.toString();
        req.setEntity(new StringEntity(reqDto));
        sLastRequest = req;
        Log.i(TAG, "Search Food Item: "+data.toString());
        Log.d(TAG,requestAsString(req));
        return execute(req);
    }
}
