/*
 * Sends one request to food/getNutrientDetails for a food code, serving count and portion code,
 * tagged with the signed-in user's id read from preferences. The built request is kept in
 * sLastRequest, logged and executed. getInstance shares one instance and refreshes its static
 * context on each call.
 */
package com.renmevex.renmevex.vibrentservice.meal.fooditem;

import android.content.Context;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class NutritionDetailService extends BaseService {

    private static NutritionDetailService sInstance;
    String TAG="NutritionDetailService";
    protected NutritionDetailService(Context c) {
        super(c);
    }

    public static NutritionDetailService getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new NutritionDetailService(c);
        }
        sContext = c;
        return sInstance;
    }

    /**
     * dataSourceId must be non-null because its value is read without a check. noOfServings goes
     * out as a JSON number, so 1.5 servings is sent as 1.5.
     */
    public BaseHttpResponse getNutritionDetails(DataSourceIds dataSourceId, String vignetFoodCode,double noOfServings,long portionCode)
            throws Exception {
        HttpPost req = createRequest(BASE_URI, "food/getNutrientDetails");
        String reqDto;

        Profile profile = Profile.fromPreferences(ApplicationData.getAppContext());
        JSONObject data = new JSONObject();


        data.put("dataSourceId", dataSourceId.value);
        data.put("vignetFoodCode", vignetFoodCode);
        data.put("noOfServings", noOfServings);
        data.put("portionCode", portionCode);
        // If the stored user id is missing or is not an integer, parseInt throws before anything
        // is sent.
        data.put("loggedInUserId", Integer.parseInt(profile.getUserId()));
        data.put("userId", Integer.parseInt(profile.getUserId()));


        reqDto = data.toString();
        req.setEntity(new StringEntity(reqDto));
        sLastRequest = req;
        Log.d(TAG,requestAsString(req));
        return execute(req);
    }
}
