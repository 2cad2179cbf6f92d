package com.renmevex.renmevex.server.fooditem.search;

import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.fooditem.SearchFooditemService;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.SearchTypes;

import org.json.JSONObject;

/**
 * AsyncTask call for SearchFooditemService
 * 
 * 
 */
public class SearchFooditemTask extends AsyncTask<Object, Void, JSONObject> {

	/** The Constant TASK_TAG used for handling callbacks. */
	public static final String TASK_TAG = "SearchFooditemTask";

	/** The m context. */
	private SuperActionBarActivity mContext;

	/** The m search string. */
	private String mSearchString;

	/** The m search type. */
	private SearchTypes mSearchTypes;

	/** The m page number. */
	private int mPageNumber, mPageSize, mMetaData;

	/** The m data source id. */
	private DataSourceIds mDataSourceId;
	
	/**
	 * Stays null when the search call throws, and null is then passed to onNotifyChange.
	 */
	Boolean serverTimeout;

	/**
	 * Instantiates a new search fooditem task.
	 * 
	 * @param context
	 *            the context
	 * @param searchString
	 *            the search string
	 * @param pageNumber
	 *            the page number
	 * @param searchTypes
	 *            the search types
	 * @param dataSourceIds
	 *            the data source ids
	 */
	public SearchFooditemTask(SuperActionBarActivity context,
			String searchString, int pageNumber, int pageSize, int metaData,
			SearchTypes searchTypes, DataSourceIds dataSourceIds) {
		mContext = context;
		mSearchString = searchString;
		mPageNumber = pageNumber;
		mPageSize = pageSize;
		mMetaData = metaData;
		mSearchTypes = searchTypes;
		mDataSourceId = dataSourceIds;
	}

	/**
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		// Hides the keyboard before marking the activity as waiting. This runs on the UI thread.
		GenericUtils.hideSoftKeyBoard(mContext);
		super.onPreExecute();
		mContext.setWaiting(true);
	}

	@Override
	protected JSONObject doInBackground(Object[] params) {

		FitNinjaResponseHandler responseHandler = FitNinjaResponseHandler
				.getInstance(mContext);
		JSONObject searchResult = null;
		try {
			// searchFooditem takes metaData first, which differs from the constructor's parameter
			// order. Arguments must not be reordered by position.
			BaseHttpResponse baseHttpResponse = SearchFooditemService
					.getInstance(mContext).searchFooditem(mMetaData,
							mSearchString, mPageNumber, mPageSize,
							mSearchTypes, mDataSourceId);
			searchResult = responseHandler.handleSearchFood(baseHttpResponse);
			// Read after handling the response. It is skipped if handleSearchFood throws.
			serverTimeout = baseHttpResponse.getServerTimeout();
		} catch (Exception exp) {
			LogManager.getLogManager(mContext)
					.log(LogType.ERROR, exp);
		}
		// Null on any failure.
		return searchResult;
	}

	/**
	 * @see android.os.AsyncTask#onPostExecute(Object)
	 */
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// The activity receives the result, possibly null, together with the timeout flag,
		// possibly null.
		mContext.onNotifyChange(TASK_TAG, result, serverTimeout);
	}
}
