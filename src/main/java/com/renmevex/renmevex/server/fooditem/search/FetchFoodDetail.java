/*
 * Loads one food item's details off the UI thread and returns them to the calling activity. The
 * constructor used decides which lookup runs. The first looks up by data source, food code, group
 * and UPC. The second looks up by UPC as a barcode lookup. doInBackground passes the service reply
 * through handleFooditemDetail, and onPostExecute delivers the JSONObject, or null, to the
 * activity's onNotifyChange.
 */
package com.renmevex.renmevex.server.fooditem.search;

import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.fooditem.FooditemDetailService;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.GroupId;

import org.json.JSONObject;

/**
 * AsyncTask class for fetching FooditemDetail
 * 
 * 
 */
public class FetchFoodDetail extends AsyncTask<Object, Void, JSONObject> {

	/**
	 * The activity uses this tag in onNotifyChange to tell this task's result apart from those of
	 * other tasks.
	 */
	public static final String TASK_TAG = "FetchFoodDetail";

	/** The m context. */
	private SuperActionBarActivity mContext;
	private String mVignetFoodCode;
	private DataSourceIds mDataSourceId;
	private GroupId mGroupId;
	private String mUPC;
	/**
	 * This stays false with the first constructor, which sends doInBackground to the food-code
	 * lookup.
	 */
	private boolean isBarCoded;
	private boolean mUpdateFoodItem;

	/**
	 * 
	 * @param context
	 * @param groupId
	 * @param dataSourceIds
	 * @param vignetFoodCode
	 * @param mUPC
	 */
	public FetchFoodDetail(SuperActionBarActivity context, GroupId groupId,
			DataSourceIds dataSourceIds, String vignetFoodCode, String mUPC) {
		// isBarCoded and mUpdateFoodItem are left false here, so this instance always runs the
		// non-barcode lookup.
		mContext = context;
		mGroupId = groupId;
		mDataSourceId = dataSourceIds;
		mVignetFoodCode = vignetFoodCode;
		this.mUPC = mUPC;
	}

	/**
	 * 
	 * @param context
	 * @param upc
	 *            Universal Product Code
	 * @param barCoded
	 *            to differentiate between upc related call with external
	 *            (Barcoded)
	 * @param updateFoodItem
	 *            editing a fooditem as a result of providing barcode
	 * @param dataSourceIds
	 */
	public FetchFoodDetail(SuperActionBarActivity context, String upc,
			boolean barCoded, boolean updateFoodItem, DataSourceIds dataSourceIds) {
		// mVignetFoodCode and mGroupId stay null with this constructor, and they are read only
		// when barCoded is false.
		mContext = context;
		isBarCoded = barCoded;
		mUPC = upc;
		mUpdateFoodItem = updateFoodItem;
		mDataSourceId = dataSourceIds;
	}

	@Override
	protected JSONObject doInBackground(Object[] params) {

		FitNinjaResponseHandler responseHandler = FitNinjaResponseHandler
				.getInstance(mContext);
		JSONObject foodItemDetail = null;
		try {
			if (isBarCoded) {
				// An update request passes the stored data source id with the flags false, true.
				// Otherwise no data source is passed and the flags are true, false.
				if (mUpdateFoodItem) {
					foodItemDetail = responseHandler
							.handleFooditemDetail(FooditemDetailService
									.getInstance(mContext).getFoodItemDetails(
											mContext, mUPC, mDataSourceId,
											false, true));
				} else {
					foodItemDetail = responseHandler
							.handleFooditemDetail(FooditemDetailService
									.getInstance(mContext).getFoodItemDetails(
											mContext, mUPC, null, true, false));
				}
			} else {
				foodItemDetail = responseHandler
						.handleFooditemDetail(FooditemDetailService.getInstance(
								mContext).getFoodItemDetails(mDataSourceId,
								mVignetFoodCode, mGroupId, mUPC));
			}
		} catch (Exception exp) {
			// A failure is only logged and leaves foodItemDetail null, so the activity receives
			// null instead of an exception.
			LogManager.getLogManager(mContext)
					.log(LogType.ERROR, exp);
		}
		return foodItemDetail;
	}

	/**
	 * @see android.os.AsyncTask#onPostExecute(Object)
	 */
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		Boolean h = false;
		// isBarCoded is passed along so the receiver can tell a barcode result from a food-code
		// one. result may be null.
		mContext.onNotifyChange(TASK_TAG, result, isBarCoded);
	}

}
