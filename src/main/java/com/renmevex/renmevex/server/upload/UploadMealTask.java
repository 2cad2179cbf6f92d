/*
 * Uploads one meal form with its attached media to the server on a background thread, then
 * reconciles the local form with the server's reply. doInBackground sends the whole meal and
 * stores the returned meal id as the form's server id. It then optionally posts a provider
 * message, refreshes nutrition for non-custom food items, records server-assigned codes for custom
 * foods, and uploads image and voice assets through handleAssetUpload. onPostExecute matches
 * added, custom and deleted food items in the reply against the child forms, updates the
 * frequent-meal table, saves the form and notifies the home and trends screens. A server id of -2
 * marks a timeout or error code 14, and -3 marks any other upload that returned no reply.
 */
package com.renmevex.renmevex.server.upload;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.database.FrequentMealDatbaseHelper;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.trends.TrendsActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.ReadingsService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.AddWholeMealService;
import com.renmevex.renmevex.vibrentservice.meal.UploadMediaService;
import com.renmevex.renmevex.vibrentservice.meal.fooditem.NutritionDetailService;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The form given here is shared state: it is changed and saved on the background thread in
 * doInBackground and again on the UI thread in onPostExecute.
 */
public class UploadMealTask extends AsyncTask<Object, Void, JSONObject> {

	/**
	 * Used both as the log tag and as the source name passed to the change listeners in
	 * onPostExecute.
	 */
	public static final String TASK_TAG = "UploadMealTask";
	private Context context;
	private Form form;

	public UploadMealTask(Context context, Form form) {
		this.context = context;
		this.form = form;
	}

	@Override
	protected JSONObject doInBackground(Object... arg0) {
		
		// add child forms (meal info)
		// add messages
		// add medias
		Profile user = Profile.fromPreferences(ApplicationData.getAppContext());
		FitNinjaResponseHandler fHandler = FitNinjaResponseHandler.getInstance(context);
		JSONObject response = null;
		// Fetched before the upload so the same list is both sent with the meal and later handed
		// to handleAssetUpload.
		List<Asset> assetsToUpload = MediaManager.getInstance(context).getJournalAssets(form.getJournalId());
		try {
			BaseHttpResponse baseHttpRes = AddWholeMealService.getInstance(context).addWholeMeal(user.getUserId(), form,
					assetsToUpload);
			// On timeout -2 is saved and null returned; onPostExecute only writes -3 when the id
			// is not already -2, so this marker survives.
			if(baseHttpRes.getServerTimeout()){
				form.setServerId(-2);
				form.saveEntry(context);
				return null;
			}
			
			response = fHandler.handleAddWholeMeal(baseHttpRes);
			// optInt yields 0 when ErrorCode is absent, so only an explicit 14 takes the early
			// return below.
			int errorCode = response.optInt("ErrorCode");
			
			if(errorCode == 14){
				form.setServerId(-2);
				form.saveEntry(context);
				return null;
			}
			// Captured before the id is overwritten with the new meal id, so the UI runnable can
			// still tell an existing meal (id above -1) from a first upload and pick the
			// update-failed text over the add-failed one.
			final long formServerId = form.getServerId();
			
			if (response != null) {
				// Status 207 is handled as partial success: the meal id is still read below, but
				// an alert is shown when the home screen is in front.
				if(baseHttpRes.response.getStatusLine().getStatusCode() == 207) {
					if (SuperActionBarActivity.getForegroundActivity() != null && SuperActionBarActivity.getForegroundActivity() instanceof HomeActivity) {
						// The alert has to be posted to the UI thread because this method runs on
						// a background thread.
						SuperActionBarActivity.getForegroundActivity().runOnUiThread(new Runnable() {
							public void run() {
							
								String foodItemUploadFailedMsg = context.getResources().getString(R.string.custom_food_add_failed);
								if(formServerId > -1)
									foodItemUploadFailedMsg = context.getResources().getString(R.string.custom_food_update_failed);
								ApplicationData.showAlert(SuperActionBarActivity.getForegroundActivity(), foodItemUploadFailedMsg, "Error");
							}
						});
					}
				}
				
				// getJSONObject throws if mealInfo or successInfo is missing; that skips every
				// later step in this try and lands in the generic catch, but response is still
				// returned and assets are still uploaded.
				JSONObject mealInfo = response.getJSONObject("mealInfo");
				JSONObject successJson = mealInfo.getJSONObject("successInfo");
				// optInt yields 0 if mealId is absent, and that 0 is then stored as the server id.
				int id = successJson.optInt("mealId");
				
				form.setServerId(id);
				form.saveEntry(context);

				/*
				 * Add the messages after the meal is added to followup health
				 * provider
				 */
				if ((form.getMessageContent() != null)
						&& (form.getProviderList() != null)
						&& (!form.getMeta().containsKey(
								"messageThreadId"))) {
					// Failures here are logged and swallowed so a message problem does not stop
					// the food-item and asset steps that follow.
					try {
						BaseHttpResponse message_response = ReadingsService
								.getInstance(context).addMessage(form, id);
						JSONObject responseJson = fHandler
								.handleAddMessage(message_response);
						if (responseJson != null) {
							// parseInt on the thread id's string form throws for a non-numeric
							// value, which lands in the catch below before anything is saved.
							form.setMessageThreadId(Integer
									.parseInt(responseJson.get(
											"messageThreadId")
											.toString()));
							// Get the message count after sending the message
							BaseHttpResponse totalMsgReadCountstr = ReadingsService
									.getInstance(context).getMessageUnreadCount(form);
							Integer[] totalReadUnreadCount = FitNinjaResponseHandler
									.getInstance(context).handleMessageUnreadCount(
											totalMsgReadCountstr);
							if (totalReadUnreadCount != null) {
								// Index 0 is stored as the read count and index 1 as the total
								// message count.
								form.setPushNotificationReadCount(totalReadUnreadCount[0]);
								form.setTotalMessageCount(totalReadUnreadCount[1]);
							}
							form.saveEntry(context);
						}
					} catch (Exception e) {
						LogManager.getLogManager(context).log(
								LogType.ERROR, e);
					}
				}
			}
			/*
			 * get the custom food items added and update with vignetfood code
			 */
			List<Form> children = form.getChildren();
			/*
			 * Prepare custom food item per meal
			 */
			ArrayList<FoodItem> customFoodItems = new ArrayList<FoodItem>();
			// Each child form keeps its food item under this meta key, either as a FoodItem object
			// or as its JSON text, so both forms are handled below.
			String foodItemLabelName = context.getString(R.string.food_item_object_label);
			if (children != null) {
				for (Form foodForm : children) {
					Field field = foodForm.getMeta().get(foodItemLabelName);
					if (field != null && field.getValue() != null) {
						// If value stored is Food item object
						FoodItem foodItem = null;
						if (field.getValue() instanceof FoodItem) {
							foodItem = (FoodItem) field.getValue();
						} else {
							try {
								Gson gson = new Gson();
								foodItem = gson.fromJson(field.getValue()
										.toString(), FoodItem.class);
							} catch (Exception e) {
								LogManager.getLogManager(context).log(
										LogType.ERROR, e);
								// A child whose value cannot be parsed is skipped rather than
								// failing the whole meal.
								continue;
							}
						}

						if (foodItem != null) {
							// Custom foods are only collected here because their codes come from
							// the server reply below; every other source has its nutrition details
							// fetched and written back into the child's meta.
							if (foodItem.getDataSourceIds() == DataSourceIds.CUSTOM_FOOD) {
								/*
								 * Temporarily storing all the food items to a
								 * list
								 */
								customFoodItems.add(foodItem);
							} else {
								try {
									JSONObject nutritionJSON = fHandler.handleNutritionDetails(NutritionDetailService
													.getInstance(context)
														.getNutritionDetails(foodItem.getDataSourceIds(),
																foodItem.getVignetFoodCode(),
																foodItem.getNoOfServings(),
																foodItem.getPortionCode()));
									if(nutritionJSON!=null) {
										FitNinjaResponseHandler.getInstance(context)
											.parseNutrientDetails(foodItem, nutritionJSON);
										foodForm.getMeta().get(foodItemLabelName).setValue(foodItem);
									}
								} catch(Exception e) {
									LogManager.getLogManager(context).log(LogType.ERROR, e);
								}
							}
						}
					}
				}
			}
			
			//Insert customFoodItems into database from server response.
			if (response != null && response.has("addedCustomFoodItems")) {
				JSONArray foodItemArray = response
						.getJSONArray("addedCustomFoodItems");
					if (foodItemArray != null) {
						ContentValues values = null;					
						for (int i = 0; i < foodItemArray.length(); i++) {
							try {
								values = new ContentValues();
								JSONObject foodItemJsonObject = foodItemArray.getJSONObject(i);
								// Entries without successInfo are skipped, leaving that custom
								// food's code and id unchanged and writing no database row.
								if(foodItemJsonObject.has("successInfo")){
									JSONObject successInfo = (JSONObject) foodItemArray.getJSONObject(i).get("successInfo");
									//Update customFoodItem Object with new values from server
									customFoodItems.get(i).setVignetFoodCode(successInfo.getString("vignetFoodCode"));
									customFoodItems.get(i).setServerId(successInfo.getInt("foodItemId"));
									
									values.put("foodCode", 
														customFoodItems.get(i).getVignetFoodCode());
									values.put("userId", 
											Profile.fromPreferences(context).getUserId());
									values.put("food_name", 
											customFoodItems.get(i).getFoodItemName());
									values.put("foodItemId", 
											customFoodItems.get(i).getServerId());
									values.put("portionDesc",
											customFoodItems.get(i).getPortionDescription());
									// Each successful entry becomes a row in the local custom food
									// table holding its server code, id, name, portion and the
									// current user id.
									context.getContentResolver().insert(LocalDatabase.getCustomFoodUri(), values);
								}
							} catch (Exception e) {
								LogManager.getLogManager(context).log(
										LogType.ERROR, e);
							}
						}
						// Second pass: custom children are matched to the collected items by food
						// name.
						if (children != null) {
							// A copy is iterated, as children are removed from the form below.
							for (Form foodForm : new ArrayList<Form>(children)) {
								Field field = foodForm.getMeta().get(foodItemLabelName);
								if (field != null && field.getValue() != null) {
									FoodItem foodItem = null;
										if (field.getValue() instanceof FoodItem) {
											foodItem = (FoodItem) field.getValue();
										} else {
											try {
												Gson gson = new Gson();
												foodItem = gson.fromJson(field.getValue()
														.toString(), FoodItem.class);
												
											} catch (Exception e) {
												LogManager.getLogManager(context).log(
														LogType.ERROR, e);
												continue;
											}
										}
									if(foodItem != null && foodItem.getDataSourceIds() == DataSourceIds.CUSTOM_FOOD){
										for(FoodItem customFood:customFoodItems){
											if(foodItem.getFoodItemName().equals(customFood.getFoodItemName())){
												// A matched child is dropped from the meal when its
												// code is empty, or when the frequent-meal table
												// already holds that code for this meal type.
												if(customFood.getVignetFoodCode().isEmpty()){
													form.getChildren().remove(foodForm);
												}else{
													FrequentMealDatbaseHelper frequentMealDb = FrequentMealDatbaseHelper.getInstance(context);
													if(form.getReadings().get("MEAL_TYPE").getValue() != null
															&& frequentMealDb.isFoodItemExists(customFood.getVignetFoodCode(), 
															form.getReadings().get("MEAL_TYPE").getValue().toString())) {
														form.getChildren().remove(foodForm);
													}
												}
											}
										}
									}
								}
							}
						}
					}
					// Saved once after the custom-food pass so updated codes and removed children
					// are persisted together; this runs only when the reply lists custom foods.
					form.saveEntry(context);
				}
			
				
		}catch(HttpHostConnectException h){
			LogManager.getLogManager(context).log(LogType.ERROR, h);
		} 
		catch (Exception e) {
			LogManager.getLogManager(context).log(LogType.ERROR, e);
		}
		
		//Upload assets here itself.
		if (response != null) {
			try {
				handleAssetUpload(assetsToUpload);
			} catch (Exception e) {
				LogManager.getLogManager(context).log(LogType.ERROR, e);
			}
			
		}
		return response;
	}

	/**
	 * Validate the text note for any null values. if it is null then replace
	 * with an empty string
	 */
	private String validateTextNote(String textAssest) {
		String TextNote = "";
		if ((textAssest == null) || textAssest.equals("")) {
			TextNote = "";
		} else {
			TextNote = textAssest;
		}
		return TextNote;
	}

	/**
	 * Uploads each unsent image or voice asset one at a time, deleting locally flagged ones
	 * instead; each failure is logged and the loop moves on to the next asset.
	 */
	protected void handleAssetUpload(List<Asset> assetsToUpload) {
		
		if (assetsToUpload.size() > 0) {
			UploadMediaService mediaService = UploadMediaService.getInstance(context);
			FitNinjaResponseHandler fHandler = FitNinjaResponseHandler.getInstance(context);

			// Image numbering continues from the form's stored sequence so later uploads for the
			// same meal do not reuse numbers; voice numbering starts at 0 on every call.
			int imageSequenceNo = form.getImageSequenceNo();
			int voiceSequenceNo = 0;
			JSONObject jsonObject = null;
			for (int i = 0; i < assetsToUpload.size(); i++) {
				try {
					Asset asset = assetsToUpload.get(i);
					
					if(asset.getAssetType() != MediaManager.AssetType.IMAGE && asset.getAssetType() != MediaManager.AssetType.VOICE)
						continue;
					
					if(asset.isDeleted){
						MediaManager.getInstance(context).deleteAsset(asset);
						continue;
					}
					
					// A server id other than -1 means the asset was already uploaded, so it is not
					// sent again.
					if(asset.getServerId() != -1){
						continue;
					}
					
					switch (asset.getAssetType()) {
					case IMAGE:	
						BaseHttpResponse response = mediaService.uploadMedia(asset, imageSequenceNo, form);
						jsonObject = fHandler.handleAddMedia(response);
						imageSequenceNo++;
						if(jsonObject != null){
							if (jsonObject.has("sequenceNo")) {
								// The server's sequence number overrides the local count: if it
								// returns 4, the next image is sent as 5 and 5 is saved on the
								// form.
								int temp = jsonObject.getInt("sequenceNo");
								form.setImageSequenceNo(temp + 1);
								imageSequenceNo = temp + 1;
								form.saveEntry(context);
							}
						}
							
						break;
					case VOICE:
						response = mediaService.uploadMedia(asset, voiceSequenceNo, form);
						jsonObject = fHandler.handleAddMedia(response);
						voiceSequenceNo++;
						break;
					default:
						break;
					}
					
					// Only IMAGE and VOICE get past the filter above, so jsonObject always holds
					// this asset's reply here.
					parseJson(jsonObject, asset);

				} catch (Exception e) {
					Log.e(TASK_TAG, "Error uploading media file",  e);
					LogManager.getLogManager(context).log(LogType.ERROR, e);
				}
			}
		}
	}
	
	/**
	 * Copies the server's file id and URL onto the asset and persists it; a null reply leaves the
	 * asset untouched, and a missing or non-numeric fileId makes parseInt throw before anything is
	 * set.
	 */
	void parseJson(JSONObject jsonObject, Asset asset){
		if (jsonObject != null) {
			Log.i(TASK_TAG, jsonObject.toString());
			try {
				asset.setServerId(Integer.parseInt(jsonObject
						.optString("fileId")));
				asset.setValue(jsonObject
						.optString("fileUrl"));
				asset.update();
			} catch (Exception e) {
				LogManager.getLogManager(context).log(LogType.ERROR, e);
			}
		} 
	}

	/**
	 * Runs on the UI thread with the reply from doInBackground; added, custom and deleted food
	 * items each get their own try block, so an error in one does not skip the others.
	 */
	@Override
	protected void onPostExecute(JSONObject jsonObj) {
		if (jsonObj != null) {
			String foodItemLabelName = context.getResources().getString(R.string.food_item_object_label);
			try {
				JSONArray foodItemArray = jsonObj.optJSONArray("addedFoodItems");
				if (foodItemArray != null && foodItemArray.length() > 0) {
					for (int index = 0; index < foodItemArray.length(); index++) {
						JSONObject resJson = foodItemArray.getJSONObject(index);
						JSONObject successInfo = resJson.optJSONObject("successInfo");
						if (successInfo != null) {
							String status = successInfo.optString("httpStatusCode");
							// optString returns an empty string for a missing status, which makes
							// parseInt throw and ends the whole added-items block.
							if (Integer.parseInt(status) == 200) {
								String vignetFoodCode = successInfo.optString("vignetFoodCode");
								int foodId = Integer.parseInt(successInfo.optString("foodItemId"));
								for (Form mealForm : form.getChildren()) {
									if(mealForm.getMeta()!=null && mealForm.getMeta().get(foodItemLabelName)!=null 
											&& mealForm.getMeta().get(foodItemLabelName).getValue()!=null){
										FoodItem foodItem = null;
										if (mealForm.getMeta().get(foodItemLabelName).getValue() instanceof FoodItem) {
											foodItem = (FoodItem) mealForm.getMeta().get(foodItemLabelName).getValue();
										} else {
											foodItem = new Gson().fromJson(mealForm.getMeta().get(foodItemLabelName).getValue().toString(), FoodItem.class);
										}
										// A child matches when it has no server id yet (0 or less)
										// and its code equals the reply's code ignoring case; the
										// break stops at the first match, so one reply entry
										// updates only one child.
										if (foodItem.getServerId() <= 0 && foodItem.getVignetFoodCode().compareToIgnoreCase(vignetFoodCode) == 0) {
											foodItem.setServerId(foodId);
											mealForm.getMeta().get(foodItemLabelName).setValue(foodItem);
											/*
											 * Store food item parsed into FrequentMeal database for
											 * frequently used food's
											 */
											FrequentMealDatbaseHelper frequentMealDatbaseHelper = FrequentMealDatbaseHelper.getInstance(context);
											// Frequent-meal rows are stored per meal type, so
											// nothing is added when the form has no MEAL_TYPE
											// value.
											if(form.getReadings().get("MEAL_TYPE").getValue() != null){
												/*
												* Add supertracker, restaurant and custom food meal to table
												*/
												if(foodItem.getDataSourceIds() == DataSourceIds.SUPERTRACKER || 
														foodItem.getDataSourceIds() == DataSourceIds.RESTAURANT ||
																foodItem.getDataSourceIds() == DataSourceIds.CUSTOM_FOOD){
													//Save the vignetfood code into FrequentFood table if it is supertracker, restaurant or custom food.
													if(foodItem.getVignetFoodCode() != null && !foodItem.getVignetFoodCode().equals("")){
														frequentMealDatbaseHelper.addFoodItem(foodItem, form.getReadings().get("MEAL_TYPE").getValue().toString());
													}
												}
											}
											break;
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				LogManager.getLogManager(context).log(LogType.ERROR, e);
			}
			
			//If there is custom food item added/updated, then update that food item.
			try{
				JSONArray customFoodItemArray = jsonObj.optJSONArray("addedCustomFoodItems");
				if(customFoodItemArray != null && customFoodItemArray.length() > 0){
					for(int index =0; index < customFoodItemArray.length(); index++){
						JSONObject resJson = customFoodItemArray.getJSONObject(index);
						JSONObject successInfo = resJson.optJSONObject("successInfo");
						if (successInfo != null) {
							String status = successInfo.optString("httpStatusCode");
							if(Integer.parseInt(status) == 200){
								String vignetFoodCode = successInfo.optString("vignetFoodCode");
								int foodId = Integer.parseInt(successInfo.optString("foodItemId"));
								for (Form mealForm : form.getChildren()) {
									if(mealForm.getMeta()!=null && mealForm.getMeta().get(foodItemLabelName)!=null && 
											mealForm.getMeta().get(foodItemLabelName).getValue()!=null){
										FoodItem foodItem = null;
										if (mealForm.getMeta().get(foodItemLabelName).getValue() instanceof FoodItem) {
											foodItem = (FoodItem) mealForm.getMeta().get(foodItemLabelName).getValue();
										} else {
											foodItem = new Gson().fromJson(mealForm.getMeta().get(foodItemLabelName).getValue().toString(), FoodItem.class);
										}
										// Custom items are matched only by lacking a server id, so
										// each entry fills the first such child: with two unsent
										// children and two entries, the first entry fills child
										// one, which now has an id, and the second fills child
										// two.
										if (foodItem.getServerId() <= 0) {
											//Update customFoodItem Object with new values from server
											foodItem.setVignetFoodCode(vignetFoodCode);
											foodItem.setServerId(foodId);
											mealForm.getMeta().get(foodItemLabelName).setValue(foodItem);
											//vignetFoodCode is updated with the vignetFood code from server for the custom food entered by user
											//Now add this food item to the frequent meals
											FrequentMealDatbaseHelper frequentMealDatbaseHelper = FrequentMealDatbaseHelper.getInstance(context);
											if(form.getReadings().get("MEAL_TYPE").getValue() != null){
												if(foodItem.getDataSourceIds() == DataSourceIds.SUPERTRACKER || 
														foodItem.getDataSourceIds() == DataSourceIds.RESTAURANT ||
																foodItem.getDataSourceIds() == DataSourceIds.CUSTOM_FOOD){
													//Save the vignetfood code into FrequentFood table if it is supertracker, restaurant or custom food.
													if(foodItem.getVignetFoodCode() != null && !foodItem.getVignetFoodCode().equals("")){
														frequentMealDatbaseHelper.addFoodItem(foodItem, form.getReadings().get("MEAL_TYPE").getValue().toString());
													}
												}
											}
											break;
										}
									}
								}
							
							}
						}
					
					}
				}
			} catch (Exception e) {
				LogManager.getLogManager(context).log(LogType.ERROR, e);
			}
			
			//If there are any food items in the form which are deleted in the server, then delete them in the child from to update the UI
			try
			{
				JSONArray jsonArray = jsonObj.optJSONArray("deletedFoodItems");
				if (jsonArray != null && jsonArray.length() > 0) 
				{
					for (int index =0; index < jsonArray.length(); index++)
					{
						JSONObject resJson = jsonArray.getJSONObject(index);
						JSONObject successInfo = resJson.optJSONObject("successInfo");
						if (successInfo != null) {
							String status = successInfo.optString("httpStatusCode");
							// Matches are collected here and removed after the loop, so the
							// children list is not changed while it is being iterated.
							List<Form> deleteChildForms = new ArrayList<Form>();
							if(Integer.parseInt(status) == 200)
							{
								int foodId = successInfo.optInt("foodItemId"); 
								for (Form mealForm : form.getChildren())
								{
									if(mealForm.getMeta()!=null && mealForm.getMeta().get(foodItemLabelName)!=null && 
											mealForm.getMeta().get(foodItemLabelName).getValue()!=null)
									{
										FoodItem foodItem = null;
										if (mealForm.getMeta().get(foodItemLabelName).getValue() instanceof FoodItem) 
										{
											foodItem = (FoodItem) mealForm.getMeta().get(foodItemLabelName).getValue();
										} 
										else if (mealForm.getMeta().get(foodItemLabelName).getValue() != null)
										{
											foodItem = new Gson().fromJson(mealForm.getMeta().get(foodItemLabelName).getValue().toString(), FoodItem.class);
										}
										// Children are matched by server id, and the matched
										// food's code is also removed from the frequent-meal
										// table.
										if (foodItem != null && foodItem.getServerId() == foodId) 
										{
											deleteChildForms.add(mealForm);
											FrequentMealDatbaseHelper frequentMealDatbaseHelper = FrequentMealDatbaseHelper.
													getInstance(ApplicationData.getAppContext());
											frequentMealDatbaseHelper.deleteFrequentMeal( foodItem.getVignetFoodCode());
											break;
										}
									}
								}
								// Delete child forms for list of foodItemIds 
								for(Form deleteChildForm:deleteChildForms)
								{
									form.getChildren().remove(deleteChildForm);
								}
							}
						}
					}
				}
							
			} catch (Exception e) {
				LogManager.getLogManager(context).log(LogType.ERROR, e);
			}
		} else {
			// A null reply marks the form as failed with -3 unless doInBackground already set -2
			// for a timeout or error 14.
			if(form.getServerId() != -2){
				form.setServerId(-3);
			}
		}
		// Saved on every path so the server id and child changes reach storage before the
		// listeners below are notified.
		form.saveEntry(context);
		TrackerManager.getInstance(context).clearBadgesCache();
		if (HomeActivity.getInstance() != null) {
			HomeActivity.getInstance().onNotifyChange(TASK_TAG, form);
		}
		// The trends screen is notified only when it is the context that started this task.
		if(context instanceof TrendsActivity) {
			((TrendsActivity)context).onNotifyChange(TASK_TAG);
		}
	}
}
