/*
 * Requests the categories for one restaurant id from food/getRestaurantCategories. The body holds
 * only loggedInUserId and restaurantId, with no separate userId key. The request is stored in
 * sLastRequest, logged at info and debug level and executed. getInstance keeps one shared instance
 * and reassigns the static context each time.
 */
package com.renmevex.renmevex.vibrentservice.meal.restaurant;

import android.content.Context;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class RestaurantCategoryService extends BaseService {

    private static RestaurantCategoryService sInstance;

    protected RestaurantCategoryService(Context c) {
        super(c);
    }

    public static RestaurantCategoryService getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new RestaurantCategoryService(c);
        }
        sContext = c;
        return sInstance;
    }

    public BaseHttpResponse getRestaurantCategory(int restaurantId)
            throws Exception {
        HttpPost req = createRequest(BASE_URI, "food/getRestaurantCategories");
        String reqDto;

        Profile profile = Profile.fromPreferences(ApplicationData.getAppContext());
        JSONObject data = new JSONObject();
        // The user id comes from stored preferences, and parseInt throws if it is not a plain
        // integer, which stops the request before it is sent.
        data.put("loggedInUserId",Integer.parseInt(profile.getUserId()));
        // restaurantId is sent as given; for example, 7 produces
        // {"loggedInUserId":…,"restaurantId":7}.
        data.put("restaurantId", restaurantId);



        reqDto = data.toString();
        req.setEntity(new StringEntity(reqDto));
        sLastRequest = req;
        Log.i("FitninjaService", "Search Food Item: "+data.toString());
        Log.d("FitninjaService",requestAsString(req));
        return execute(req);
    }
}
