/*
 * Builds and sends the JSON bodies that ask the food/getFoodItemDetails endpoint for one food
 * item, either by item code with a data source and group or by UPC. Each request method reads the
 * signed-in user from stored preferences and sends that user's numeric id as both loggedInUserId
 * and userId. It then keeps the request in sLastRequest, logs it and hands it to execute.
 * getInstance keeps one shared instance.
 */
package com.renmevex.renmevex.vibrentservice.meal.fooditem;

import android.content.Context;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.GroupId;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class FooditemDetailService extends BaseService {

    private static FooditemDetailService sInstance;
    String TAG="FooditemDetailService";
    protected FooditemDetailService(Context c) {
        super(c);
    }

    /**
     * The instance is built once with the first caller's context, but the shared sContext is
     * replaced on every call, so it ends up holding the latest caller's context.
     */
    public static FooditemDetailService getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new FooditemDetailService(c);
        }
        sContext = c;
        return sInstance;
    }

    public BaseHttpResponse getFoodItemDetails(DataSourceIds dataSourceId, String vignetFoodCode,GroupId groupId,String upc)
            throws Exception {
        HttpPost req = createRequest(BASE_URI, "food/getFoodItemDetails");
        String reqDto;

        Profile profile = Profile.fromPreferences(ApplicationData.getAppContext());
        JSONObject data = new JSONObject();
        // A null or empty UPC leaves the key out of the body, so upc "" sends only the code-based
        // fields.
        if(upc!=null&&upc.length()>0)
        {
            data.put("upc", upc);
        }

        data.put("dataSourceId", dataSourceId.value);
        data.put("foodItemCode", vignetFoodCode);
        // A null groupId falls back to the meal-item-log group instead of failing.
        if(groupId!=null) {
            data.put("groupId", groupId.value);
        }
        else
        {
            data.put("groupId", GroupId.MEAL_ITEM_LOG.value);
        }
        // Integer.parseInt throws NumberFormatException if the stored user id is missing or is not
        // a decimal integer, so nothing is sent.
        data.put("loggedInUserId", Integer.parseInt(profile.getUserId()));
        data.put("userId", Integer.parseInt(profile.getUserId()));

        reqDto = data.toString();
        req.setEntity(new StringEntity(reqDto));
        sLastRequest = req;
        Log.d(TAG,requestAsString(req));
        return execute(req);
    }
    public BaseHttpResponse getFoodItemDetails(Context c, String upc,DataSourceIds dataSourceId,boolean addFood,boolean updateFood)
            throws Exception {
        HttpPost req = createRequest(BASE_URI, "food/getFoodItemDetails");
        String reqDto;

        Profile profile = Profile.fromPreferences(ApplicationData.getAppContext());
        JSONObject data = new JSONObject();

        // Only in update mode are the data source and a zero item code sent; otherwise the lookup
        // rests on the UPC alone.
        if(updateFood==true) {
           if(dataSourceId!=null)
           {
               data.put("dataSourceId", dataSourceId.value);
           }
            data.put("foodItemCode", 0);
        }

        // Under org.json, putting a null UPC removes the key rather than sending a null value.
        data.put("upc", upc);


        data.put("loggedInUserId", Integer.parseInt(profile.getUserId()));
        data.put("userId", Integer.parseInt(profile.getUserId()));

        reqDto = data.toString();
        req.setEntity(new StringEntity(reqDto));
        sLastRequest = req;
        Log.d(TAG,requestAsString(req));
        return execute(req);
    }
}
