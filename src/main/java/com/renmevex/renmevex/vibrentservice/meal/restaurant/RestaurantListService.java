/*
 * Fetches the restaurant list from food/getRestaurants with a body that holds only the signed-in
 * user's numeric id as loggedInUserId. The request is stored in sLastRequest, logged and executed.
 * getInstance shares one instance and reassigns the static context on every call.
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

public class RestaurantListService extends BaseService {

    private static RestaurantListService sInstance;

    protected RestaurantListService(Context c) {
        super(c);
    }

    public static RestaurantListService getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new RestaurantListService(c);
        }
        sContext = c;
        return sInstance;
    }

    /**
     * Takes no filters or paging, so every call for a given user sends the same body, such as
     * {"loggedInUserId":42} for user 42.
     */
    public BaseHttpResponse getRestaurantList()
            throws Exception {
        HttpPost req = createRequest(BASE_URI, "food/getRestaurants");
        String reqDto;

        Profile profile = Profile.fromPreferences(ApplicationData.getAppContext());
        JSONObject data = new JSONObject();
        // parseInt throws if the stored id is missing or is not an integer, so nothing is sent.
        data.put("loggedInUserId",Integer.parseInt(profile.getUserId()));

        reqDto = data.toString();
        req.setEntity(new StringEntity(reqDto));
        sLastRequest = req;
        Log.i("FitninjaService", "Search Food Item: "+data.toString());
        Log.d("FitninjaService",requestAsString(req));
        return execute(req);
    }
}
