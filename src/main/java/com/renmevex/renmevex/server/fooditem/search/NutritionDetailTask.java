/*
 * Fills in nutrition data for the food items held in a form's children and saves the form only if
 * every lookup succeeded. For each child whose meta holds a food-item Field, doInBackground
 * fetches nutrition data, parses it into the FoodItem and stores the item back in the Field. When
 * the form has a MEAL_TYPE reading, it also records the item in the frequent-meal database and may
 * start an image fetch. onPostExecute saves the form and notifies HomeActivity only on a true
 * result.
 */
package com.renmevex.renmevex.server.fooditem.search;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.database.FrequentMealDatbaseHelper;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.util.FetchImage;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.fooditem.NutritionDetailService;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * AsyncTask class for fetching NutritionDetail
 * 
 */
public class NutritionDetailTask extends AsyncTask<Object, Void, Boolean> {

	public static final String TASK_TAG = "NutritionDetailTask";

	private Form mForm;

	/** The m context. */
	private Context mContext;

	/**
	 * Instantiates a new nutrition detail task.
	 * 
	 * @param context
	 *            the context
	 * @param form
	 *            the form whose food items get nutrition details
	 */
	public NutritionDetailTask(Context context, Form form) {
		mContext = context;
		mForm = form;

	}

	@Override
	protected Boolean doInBackground(Object[] params) {

		FitNinjaResponseHandler responseHandler = FitNinjaResponseHandler
				.getInstance(mContext);
		JSONObject nutritionDetails = null;
		// Each child keeps its food-item Field in meta under this string-resource key, so the
		// context must be able to supply resources.
		String fooditemLabel = mContext.getResources().getString(
				R.string.food_item_object_label);
		try {
			for (Form child : mForm.getChildren()) {
				Map<?, ?> meta = child.getMeta();
				if(meta!=null && meta.get(fooditemLabel)!=null && ((Field) meta.get(fooditemLabel)).getValue()!=null){
					// The Field value is either already a FoodItem or an object whose toString is
					// FoodItem JSON, which Gson parses into a new FoodItem.
					FoodItem foodItem = ((Field) meta.get(fooditemLabel))
							.getValue() instanceof FoodItem ? (FoodItem) ((Field) meta.get(
									fooditemLabel)).getValue() : new Gson().fromJson(((Field) meta.get(
											fooditemLabel)).getValue().toString(), FoodItem.class);
							if (foodItem != null) {
								nutritionDetails = responseHandler
										.handleNutritionDetails(NutritionDetailService
												.getInstance(mContext)
												.getNutritionDetails(
														foodItem.getDataSourceIds(),
														foodItem.getVignetFoodCode(),
														foodItem.getNoOfServings(),
														foodItem.getPortionCode()));
								// A null reply ends the whole loop with false. Children handled
								// earlier keep their updated Field values in memory, but
								// onPostExecute will not save the form.
								if (nutritionDetails == null) {
									return false;
								}
								responseHandler = FitNinjaResponseHandler.getInstance(mContext);
								responseHandler.parseNutrientDetails(foodItem,
										nutritionDetails);
								((Field) meta.get(fooditemLabel)).setValue(foodItem);
								
								// Only forms with a non-null MEAL_TYPE reading add the item to the
								// frequent-meal store, keyed by the string value of that reading.
								if(mForm.getReadings().containsKey("MEAL_TYPE") && mForm.getReadings().get("MEAL_TYPE").getValue()!=null){
									FrequentMealDatbaseHelper databaseHelper=FrequentMealDatbaseHelper.getInstance(mContext);
									databaseHelper.addFoodItem(foodItem, mForm.getReadings().get("MEAL_TYPE").getValue().toString());
									HashMap<String, String> mRestIdToUrl=new HashMap<String, String>();
									// The map holds at most one entry. For example, food code 123
									// with a URL gives the key Fooditem123, and without a URL the
									// map stays empty.
									String id="Fooditem"+foodItem.getVignetFoodCode();
									if (foodItem.getUrl() != null) {
										mRestIdToUrl.put(id, foodItem.getUrl().toString());
									}
									// FetchImage starts only when isImageListExistsInStorage
									// returns true for this map. It uses the
									// SuperActionBarActivity constructor when the context is one,
									// and otherwise casts the context to Activity.
									if (ImageUtils.isImageListExistsInStorage(mRestIdToUrl)) {
										if (mContext instanceof SuperActionBarActivity)
											new FetchImage((SuperActionBarActivity) mContext,mRestIdToUrl).execute();
										else
											new FetchImage((Activity) mContext,mRestIdToUrl).execute();
									}
									databaseHelper.close();
								}
							}
				}
			}
		} catch (Exception exp) {
			// An exception is logged and the task returns false, so the partly updated form
			// is not saved.
			LogManager.getLogManager(mContext)
					.log(LogType.ERROR, exp);
			return false;
		}
		return true;
	}

	/**
	 * @see android.os.AsyncTask#onPostExecute(Object)
	 */
	@Override
	protected void onPostExecute(Boolean _result) {
		super.onPostExecute(_result);
		
		// On false the form is neither saved nor announced, so HomeActivity sees no change.
		if(_result){
			mForm.saveEntry(mContext);
		// The form is saved before the notification, so a failure in HomeActivity's onNotifyChange
		// is logged and does not undo the save.
		try{
			HomeActivity.getInstance().onNotifyChange(TASK_TAG,mForm);
			}catch(Exception exp){
				LogManager.getLogManager(mContext)
						.log(LogType.ERROR, exp);
			}
		}
	}
}
