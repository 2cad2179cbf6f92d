/*
 * Builds the JSON body that creates or updates a whole meal on the server, and a second request
 * that deletes a meal, then sends each through the shared request helpers inherited from
 * BaseService. addWholeMeal reads the meal's readings and meta fields from a Form and copies them
 * into a nested mealInfo object. It lists the server ids of deleted image and voice assets, then
 * sorts each child food form into added, custom, updated or deleted groups. The class is a
 * singleton, but getInstance replaces the shared sContext on every call. That context is used
 * later for error logging and for the string resource that names the food item field, and each
 * request is kept in sLastRequest before it is executed.
 */
package com.renmevex.renmevex.vibrentservice.meal;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.InputTypeId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddWholeMealService extends BaseService{

    /**
     * Maps the MEAL_TYPE reading's label to the numeric mealTypeId the server expects; a label not
     * in the map yields null.
     */
    Map<String, Integer> mMealMap = new HashMap<String, Integer>() {};

    /**
     * Called at the start of every addWholeMeal; put on an existing key just overwrites it, so
     * repeated calls leave the same four entries.
     */
    void initMealMap(){
        mMealMap.put("Breakfast", 1);
        mMealMap.put("Lunch", 2);
        mMealMap.put("Snack", 3);
        mMealMap.put("Dinner", 4);
    }

    /**
     * Shared instance returned by getInstance; it is created on the first call only.
     */
    private static AddWholeMealService sInstance;

    protected AddWholeMealService(Context context) {
        super(context);
    }

    /**
     * The instance keeps the context from its first creation, while the static sContext is
     * replaced with the newest caller's context on every call.
     */
    public static AddWholeMealService getInstance(Context context){
        if(sInstance ==null){
            sInstance = new AddWholeMealService(context);
        }
        sContext = context;
        return sInstance;
    }

    /**
     * A positive form server id means the meal already exists on the server, so the update
     * endpoint is used and mealId is sent; for example, server id 42 posts to food/updateWholeMeal
     * with mealId 42, while 0 or a negative id creates a new meal.
     */
    public BaseHttpResponse addWholeMeal(String userId, Form mealForm, List<Asset> assets) throws Exception {
        HttpPost request = null;
        if(mealForm.getServerId() > 0){
            request = createRequest(BASE_URI, "food/updateWholeMeal");
        } else {
            request = createRequest(BASE_URI, "food/createWholeMeal");
        }
        initMealMap();
        JSONObject parentDataObject = new JSONObject();
        JSONObject childDataObject = new JSONObject();
        // A userId that is not numeric throws NumberFormatException here, before any request is
        // built.
        parentDataObject.put("userId", Integer.parseInt(userId));
        parentDataObject.put("loggedInUserId", Integer.parseInt(userId));
        // For example, a MEAL_TYPE reading of "Lunch" is sent as mealTypeId 2.
        childDataObject.put("mealTypeId", mMealMap.get(mealForm.getReadings().get("MEAL_TYPE").getValue()));
        if(mealForm.getServerId() > 0){
            childDataObject.put("mealId", mealForm.getServerId());
        }
        childDataObject.put("inputTypeId", InputTypeId.ManualSearch.value);
        // The meal time reading is found through the field name given by the form's type, and its
        // value is cast to long, so it must hold a Long of epoch milliseconds.
        childDataObject.put("actualMealTime", DateUtils.toServerDateTimeString((long) mealForm.getReadings().get(mealForm.getType().getDateTimeFieldName()).getValue()));
        // recordedMealTime is the moment of sending, which can differ from the actual meal time
        // above.
        childDataObject.put("recordedMealTime", DateUtils.toServerDateTimeString(System.currentTimeMillis()));
        // The device's default time zone id is sent with both times.
        childDataObject.put("timeZone", TimeZone.getDefault().getID());
        // The optional note is sent as mealDesc only when the field exists and holds a value.
        if(mealForm.getMeta().get("TextNoteItem") != null
                && mealForm.getMeta().get("TextNoteItem").getValue() != null) {
            childDataObject.put("mealDesc", mealForm.getMeta().get("TextNoteItem").getValue().toString());
        }

        Log.v("FitninjaService", "Calories Value ===== "+ mealForm.getReadings().get("CALCONSUMED").getValue());
        // If the text does not parse as an integer, the error is logged and manualCalories is left
        // out; with org.json, a put of null removes the key, so the else branch also sends no
        // entry.
        if(mealForm.getMeta().get("manualCalories").getValue() != null){
                    try{
                        childDataObject.put("manualCalories", Integer.parseInt(mealForm.getMeta().get("manualCalories").getValue().toString()));
                    }
                    catch(Exception exp){
                        LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
                    }
        } else {
            childDataObject.put("manualCalories", null);
        }
        // The optional context fields are each sent only when present, under the server's names:
        // where becomes location, what_i_was_doing becomes activity, and with_whom becomes
        // withWhom.
        if(mealForm.getMeta().get("where") != null
                && mealForm.getMeta().get("where").getValue() != null) {

            childDataObject.put("location",mealForm.getMeta().get("where").getValue().toString() );
        }
        if(mealForm.getMeta().get("what_i_was_doing") != null
                && mealForm.getMeta().get("what_i_was_doing").getValue() != null) {

            childDataObject.put("activity",mealForm.getMeta().get("what_i_was_doing").getValue().toString() );
        }

        if(mealForm.getMeta().get("reason") != null
                && mealForm.getMeta().get("reason").getValue() != null) {

            childDataObject.put("reason",mealForm.getMeta().get("reason").getValue().toString() );
        }

        if(mealForm.getMeta().get("with_whom") != null
                && mealForm.getMeta().get("with_whom").getValue() != null) {

            childDataObject.put("withWhom",mealForm.getMeta().get("with_whom").getValue().toString() );
        }
        //add deleted image ids and audio ids
        List<Integer> deletedImg = new ArrayList<Integer>();
        List<Integer> deletedAudio = new ArrayList<Integer>();
        // Only assets that already have a server id and are flagged deleted are reported; they are
        // split by type, and assets of other types are skipped.
        for(Asset asset: assets){
            if(asset.getServerId() > 0 && asset.isDeleted) {
                if(asset.getAssetType() == MediaManager.AssetType.IMAGE) {
                    deletedImg.add(asset.getServerId());
                } else if(asset.getAssetType() == MediaManager.AssetType.VOICE) {
                    deletedAudio.add(asset.getServerId());
                }
            }
        }
        // The deleted-id arrays are attached only when they have at least one id.
        if(mealForm.getServerId() > -1 && deletedImg != null && deletedImg.size() > 0){
            JSONArray delImgJSONArray = new JSONArray();
            for(Integer delId: deletedImg){
                delImgJSONArray.put(delId);
            }
            childDataObject.put("deletedImageIds", delImgJSONArray);
        }
        if(mealForm.getServerId() > -1 && deletedAudio != null && deletedAudio.size() > 0){
            JSONArray delAudioJSONArray = new JSONArray();
            for(Integer delId: deletedAudio){
                delAudioJSONArray.put(delId);
            }
            childDataObject.put("deletedAudioIds", delAudioJSONArray);
        }


        parentDataObject.put("mealInfo", childDataObject);
        List<Form> childForms = mealForm.getChildren();

        //if food items are there
        if (childForms != null) {
            JSONArray foodItemsJsonArray = new JSONArray();
            JSONArray customFoodItemsJsonArray = new JSONArray();
            JSONArray updatedFoodItemsJsonArray = new JSONArray();
            JSONArray deletedfoodItemsJsonArray = new JSONArray();
            JSONObject foodItemJsonObject;
            // Each child form carries its food item in a meta field named by a string resource,
            // held either as a FoodItem object or as JSON text parsed with Gson; text that fails
            // to parse is logged and skipped.
            for(Form form: childForms){
                FoodItem foodItem = null;
                Field foodField = form.getMeta().get(sContext.getString(R.string.food_item_object_label));
                if(foodField == null || foodField.getValue() == null){
                    continue;
                }
                if(foodField.getValue() instanceof FoodItem){
                    foodItem = (FoodItem)foodField.getValue();
                } else {
                    try {
                        foodItem = (new Gson()).fromJson(foodField.getValue().toString(), FoodItem.class);
                    } catch(Exception exp){
                        LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
                        continue;
                    }
                }
                // An item removed before it ever reached the server is not sent at all.
                if(foodItem == null || (foodItem.isDeleted() && foodItem.getServerId() <= 0)){
                    continue;
                }
                // An item the server already knows is sent as an update with its servings and
                // portion, or its id goes to the delete list; a new item with a food code goes to
                // addedFoodItems; any other new item is sent as a custom food with its own name
                // and nutrients.
                if(foodItem.getServerId() > 0){
                    if(!(foodItem.isDeleted())) {
                        foodItemJsonObject = new JSONObject();
                        foodItemJsonObject.put("dataSourceId", foodItem.getDataSourceIds().value);
                        foodItemJsonObject.put("userId", Integer.parseInt(userId));
                        foodItemJsonObject.put("loggedInUserId", Integer.parseInt(userId));

                        foodItemJsonObject.put("noOfServings", foodItem.getNoOfServings());
                        foodItemJsonObject.put("foodItemId", foodItem.getServerId());
                        foodItemJsonObject.put("portionCode", foodItem.getPortionCode());
                        updatedFoodItemsJsonArray.put(foodItemJsonObject);
                    } else {
                        deletedfoodItemsJsonArray.put(foodItem.getServerId());
                    }
                } else if(foodItem.getVignetFoodCode() != null && ! (foodItem.getVignetFoodCode().isEmpty())) {
                    foodItemJsonObject = new JSONObject();
                    foodItemJsonObject.put("vignetFoodCode", String.valueOf(foodItem.getVignetFoodCode()));
                    foodItemJsonObject.put("inputTypeId", foodItem.getInputTypeId().value);
                    foodItemJsonObject.put("dataSourceId", foodItem.getDataSourceIds().value);
                    foodItemJsonObject.put("queryString", foodItem.getFoodItemName());
                    foodItemJsonObject.put("noOfServings", foodItem.getNoOfServings());
                    foodItemJsonObject.put("portionCode", foodItem.getPortionCode());
                    foodItemsJsonArray.put(foodItemJsonObject);
                } else {
                    foodItemJsonObject = new JSONObject();
                    foodItemJsonObject.put("inputTypeId", foodItem.getInputTypeId().value);
                    foodItemJsonObject.put("dataSourceId", foodItem.getDataSourceIds().value);
                    foodItemJsonObject.put("foodName", foodItem.getFoodItemName());
                    foodItemJsonObject.put("noOfServings", foodItem.getNoOfServings());
                    foodItemJsonObject.put("portionDesc", foodItem.getPortionDescription());
                    // The stored nutrient totals are divided by the servings to send per-serving
                    // values; for example, 300 calories over 2 servings gives energy 150. With
                    // zero servings the nutrient fields are left out.
                    if(foodItem.getNoOfServings() != 0){
                        foodItemJsonObject.put("energy", foodItem.getCalories()/foodItem.getNoOfServings());
                        foodItemJsonObject.put("carbohydrate", foodItem.getCarbs()/foodItem.getNoOfServings());
                        foodItemJsonObject.put("protein", foodItem.getProtein()/foodItem.getNoOfServings());
                        foodItemJsonObject.put("sodium", foodItem.getSodium()/foodItem.getNoOfServings());
                        foodItemJsonObject.put("sugarsTotal", foodItem.getSugar()/foodItem.getNoOfServings());
                        foodItemJsonObject.put("totalFat", foodItem.getFat()/foodItem.getNoOfServings());
                    }
                    customFoodItemsJsonArray.put(foodItemJsonObject);
                }
            }
            // Each food group is attached only when it is not empty.
            if(foodItemsJsonArray.length() > 0) {
                parentDataObject.put("addedFoodItems", foodItemsJsonArray);
            }
            if(customFoodItemsJsonArray.length() > 0) {
                parentDataObject.put("addedCustomFoodItems", customFoodItemsJsonArray);
            }
            if(updatedFoodItemsJsonArray.length() >0){
                parentDataObject.put("updatedFoodItems", updatedFoodItemsJsonArray);
            }
            // Deleted food items are reported only for a meal that already exists, wrapped as a
            // one-element array whose object holds foodItemIdList.
            if(mealForm.getServerId() > 0 && deletedfoodItemsJsonArray.length() > 0){

                JSONArray delStatusJsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("foodItemIdList", deletedfoodItemsJsonArray);
                delStatusJsonArray.put(jsonObject);

                parentDataObject.put("deletedFoodItems", delStatusJsonArray);
            }
        }
        // The body is encoded as UTF-8 and stored in sLastRequest before it is executed.
        request.setEntity(new StringEntity(parentDataObject.toString(), "UTF-8"));
        sLastRequest = request;
        Log.i("FitninjaService", "Add Whole Meal : " + parentDataObject.toString());
        Log.d("FitninjaService", requestAsString(request));
        return execute(request);
    }



    /**
     * Sends a one-element mealIdList holding the meal's server id, together with the numeric user
     * id.
     */
    public BaseHttpResponse deleteMeal(String userId, Form meal) throws Exception {
        HttpPost request = createRequest(BASE_URI, "food/deleteMeal");
        JSONObject parentDataObject = new JSONObject();
        JSONArray deletedMealIds = new JSONArray();
        deletedMealIds.put(meal.getServerId());
        parentDataObject.put("mealIdList", deletedMealIds);
        parentDataObject.put("loggedInUserId", Integer.parseInt(userId));

        request.setEntity(new StringEntity(parentDataObject.toString()));
        sLastRequest = request;
        return execute(request);
    }

}
