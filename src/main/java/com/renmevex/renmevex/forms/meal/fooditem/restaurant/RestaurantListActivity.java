/*
 * Shows a searchable list of restaurants and relays a chosen menu item back to the caller. The
 * names and lookup maps are static, so they outlive this activity: fetchRestaurantList runs
 * RestaurantListTask only while the name list is empty and otherwise reuses what an earlier
 * instance loaded. The task's JSON arrives in onNotifyChange, initiateRestaurantName fills and
 * sorts the shared data, and initiateAdapter binds one RestaurantListAdapter to both the list and
 * the search box. An OK result under MENU_FOOD is wrapped with EditFoodActivity.buildResultIntent
 * and returned before finishing.
 */
package com.renmevex.renmevex.forms.meal.fooditem.restaurant;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.meal.fooditem.search.EditFoodActivity;
import com.renmevex.renmevex.server.fooditem.restaurant.RestaurantListTask;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestaurantListActivity extends SuperActionBarActivity {
	public static final String EXTRA_SUCCESS = "success";
	public static final int MENU_FOOD = 10;
	public static String RESTAURANT_CONSTANT = "Restaurant";

	private AutoCompleteTextView mSearch;
	private ListView mRestaurantlist;
	/**
	 * Static maps keyed by restaurant name (logo path, "Restaurant"+id key and numeric id), shared
	 * by every instance for the life of the process.
	 */
	private static HashMap<String, String> mNameToUrl = new HashMap<String, String>();
	private static HashMap<String, String> mNameToRestId = new HashMap<String, String>();
	private static HashMap<String, Integer> mNameToId = new HashMap<String, Integer>();
	
	private static ArrayList<String> mRestaurantNames = new ArrayList<String>();

	private RestaurantListAdapter mRestaurantListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_restaurant_list);
		initUI();
		fetchRestaurantList();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void fetchRestaurantList() {
		// An empty list means nothing is loaded yet or the last parse failed and cleared
		// everything, so only then is the server asked.
		if (mRestaurantNames.size() == 0) {
			setWaiting(true);
			RestaurantListTask task = new RestaurantListTask(this, true);
			// The thread-pool executor keeps this task from queuing behind other AsyncTasks on the
			// default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		} else {
			initiateAdapter();
		}

	}

	private void initUI() {
		mSearch = (AutoCompleteTextView) findViewById(R.id.search);
		mSearch.setHint("Search Restaurant");
		// Threshold 1 makes the box react from the first typed character.
		mSearch.setThreshold(1);
		mRestaurantlist = (ListView) findViewById(R.id.restaurant_list);
	}

	private void initiateRestaurantName(String searchResult) {
		String restauratName, url;
		try {
			JSONArray jsonArray = new JSONObject(searchResult)
					.getJSONArray("restaurantList");

			for (int i = 0; i < jsonArray.length(); i++) {
				restauratName = jsonArray.getJSONObject(i).optString("restaurantName");
				// A missing or non-numeric restaurantId makes parseInt throw, which sends control
				// to the catch that clears all the shared data.
				int id = Integer.parseInt(jsonArray.getJSONObject(i).optString("restaurantId"));
				url = jsonArray.getJSONObject(i).optString("restaurantLogoPath");
				mNameToUrl.put(restauratName, url);
				// The key is the constant followed by the id, e.g. id 42 gives "Restaurant42".
				mNameToRestId.put(restauratName, RESTAURANT_CONSTANT + id);
				// Names are appended even when already present, so a repeated name appears twice
				// in the list while the maps keep its last entry.
				mRestaurantNames.add(restauratName);
				mNameToId.put(restauratName, id);
			}
			// Natural String order, so uppercase names sort before lowercase ones.
			Collections.sort(mRestaurantNames);
			ApplicationData.sortByKeys(mNameToUrl);
			ApplicationData.sortByKeys(mNameToId);
			// The adapter has to exist before the two setters below, because they are called on
			// it.
			initiateAdapter();
			mRestaurantListAdapter.setRestaurantImage(mNameToUrl);
			mRestaurantListAdapter.setNameToRestId(mNameToRestId);
		} catch (Exception e) {
			// Clearing all four together keeps them consistent and leaves the name list empty, so
			// the next fetchRestaurantList fetches again.
			mRestaurantNames.clear();
			mNameToUrl.clear();
			mNameToRestId.clear();
			mNameToId.clear();
			LogManager.getLogManager(this).log(LogType.ERROR, e);
		}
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

	private void initiateAdapter() {
		mRestaurantListAdapter = new RestaurantListAdapter(this,mRestaurantNames);
		mRestaurantlist.setAdapter(mRestaurantListAdapter);
		// The same adapter serves both the list and the search box.
		mSearch.setAdapter(mRestaurantListAdapter);
		mRestaurantListAdapter.setNameToId(mNameToId);


		// Every stage of a text change closes the drop-down, so the autocomplete popup is shut on
		// each edit.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				mSearch.dismissDropDown();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mSearch.dismissDropDown();
			}

			@Override
			public void afterTextChanged(Editable s) {
				mSearch.dismissDropDown();
			}
		};

		mSearch.addTextChangedListener(textWatcher);
	}

	@Override
	public void onNotifyChange(String taskTag, Object... args) {
		super.onNotifyChange(taskTag, args);
		if (isRunning()) {
			// Waiting ends before the tag check; a null JSON leaves the name list empty, so the
			// next opening of this screen fetches again.
			setWaiting(false);
			switch (taskTag) {
			case "RestaurantListTask": {
				JSONObject jsonObject = (JSONObject) args[0];
				if (jsonObject != null) {
					initiateRestaurantName(jsonObject.toString());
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

		// Only RESULT_OK is relayed. The menu screen's intent goes in as the second argument with
		// no FoodItem, the reverse of the call in CustomFoodActivity.
		case MENU_FOOD: {
			if (resultCode == RESULT_OK) {
				// pass the selected menu result up to the calling activity
				if (getParent() == null) {
					setResult(RESULT_OK, EditFoodActivity.buildResultIntent(getIntent(), data, null));
				} else {
					// have to get the parent and set our result
					getParent().setResult(RESULT_OK, EditFoodActivity.buildResultIntent(getIntent(), data, null));

				}
				finish();
			}
		}
			break;
		}
	}
}
