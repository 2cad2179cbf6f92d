/*
 * Shows the menu categories of one restaurant and passes a chosen menu item back to its caller.
 * onCreate reads "restaurant_id" and starts RestaurantCategoryTask; its JSON arrives in
 * onNotifyChange, where initializeCategories fills mCategoryToId and only then does initUI build
 * the list adapter. Tapping a row in RestaurantCategoryAdapter opens RestaurantMenuActivity with
 * request code MENU_FOOD, and an OK result from it is relayed unchanged before this screen closes.
 */
package com.renmevex.renmevex.forms.meal.fooditem.restaurant;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.server.fooditem.restaurant.RestaurantCategoryTask;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestaurantCategoryActivity extends SuperActionBarActivity {
	public static final String EXTRA_SUCCESS = "success";
	public static final String ACTION_RESTAURANT_CATEGORY = "com.renmevex.renmevex.ACTION_RESTAURANT_CATEGORY";
	public static final int MENU_FOOD = 10;

	private RestaurantCategoryAdapter mCategoryAdapter;
	private int mRestaurantId;
	
	/**
	 * Maps category name to id; initializeCategories fills it and the adapter receives it, so a
	 * repeated name keeps only its last id.
	 */
	private HashMap<String, Integer> mCategoryToId = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_restaurant_category);
		// Defaults to 0 when the caller sends no id.
		mRestaurantId = getIntent().getIntExtra(
				"restaurant_id", 0);
		fetchCategory();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initUI() {
		ListView list = (ListView) findViewById(R.id.restaurant_category_list);
		// Built only after parsing and sorting, so the adapter takes its rows from the final map.
		mCategoryAdapter = new RestaurantCategoryAdapter(this, mCategoryToId);
		mCategoryAdapter.setRestaurantId(mRestaurantId);
		list.setAdapter(mCategoryAdapter);
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setWaiting(false);
		finish();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}

		return returnVal;

	}
	

	private void initializeCategories(String result) {
		 try {
			JSONArray jsonArray = new JSONObject(result).getJSONArray("restaurantCategoryList");
			String categoryName;
			int id;
			for (int i = 0; i < jsonArray.length(); i++) {
				categoryName = jsonArray.getJSONObject(i).optString("categoryName");
				// optString gives "" for a missing categoryId, so parseInt throws and the catch
				// only logs; no list is built in that case.
				id = Integer.parseInt(jsonArray.getJSONObject(i).optString("categoryId"));
				mCategoryToId.put(categoryName,id);
			}
			mCategoryToId = (HashMap<String, Integer>) ApplicationData.sortByKeys(mCategoryToId);
			initUI();
		} catch (Exception e) {
			LogManager.getLogManager(this).log(LogType.ERROR, e);
		}
	}

	private void fetchCategory() {
		setWaiting(true);
		RestaurantCategoryTask task = new RestaurantCategoryTask(this,
				mRestaurantId);
		// The task reports back through onNotifyChange under the tag "RestaurantCategoryTask".
		task.execute();

	}

	@Override
	public void onNotifyChange(String taskTag, Object... args) {
		super.onNotifyChange(taskTag, args);
		// isRunning keeps a closed screen from being updated; waiting ends whatever the result,
		// and a null JSON leaves the list empty.
		if (isRunning()) {
			setWaiting(false);
			switch (taskTag) {
			case "RestaurantCategoryTask": {
				JSONObject jsonObject = (JSONObject) args[0];
				if (jsonObject != null) {
					initializeCategories(jsonObject.toString());
				}
			}
				break;
			}
		}
	}

	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		// Only RESULT_OK is relayed; a cancelled menu screen leaves the category list open.
		// getParent() is non-null when this activity is embedded in another, and the result must
		// then be set on that parent.
		case MENU_FOOD: {
			if (resultCode == RESULT_OK) {
				// pass the selected menu result up to the calling activity
				if (getParent() == null) {
					setResult(RESULT_OK, data);
				} else {
					// have to get the parent and set our result
					getParent().setResult(RESULT_OK, data);

				}
				finish();
			}
		}
			break;
		}
	}

}
