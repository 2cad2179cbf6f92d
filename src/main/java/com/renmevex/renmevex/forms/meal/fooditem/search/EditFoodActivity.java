/*
 * Shows a food item for adding to a meal: the user picks a portion and a number of servings, sees
 * the calories, and confirms with the done action. Details arrive asynchronously. onCreate decodes
 * a FoodItem from the food_item extra or takes a scanned upc, fetchFoodDetails starts a
 * FetchFoodDetail task, and onNotifyChange receives its JSON. fillActivityFields turns that JSON
 * into the portion maps and the serving-size spinner, and each spinner change reruns
 * servingSizeValue, which recomputes calories and writes the choice into mFoodItem. The search,
 * barcode, custom-food and restaurant buttons open other screens, whose results come back through
 * onActivityResult and buildResultIntent, which puts this item in front of the items they return.
 */
package com.renmevex.renmevex.forms.meal.fooditem.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.barcode_reader.BarCodeActivity;
import com.renmevex.renmevex.forms.meal.fooditem.customfood.CustomFoodActivity;
import com.renmevex.renmevex.forms.meal.fooditem.restaurant.RestaurantListActivity;
import com.renmevex.renmevex.leftmenuitems.SupportOptionsActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.server.fooditem.search.FetchFoodDetail;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.fooditem.NutritionDetailService;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.InputTypeId;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both listener interfaces are implemented here: onItemSelected serves the two spinners, and
 * onClick serves the info icon and the restaurant button.
 */
public class EditFoodActivity extends SuperActionBarActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener  {

	private String TAG = "EditFoodActivity";
	/**
	 * Request code for CustomFoodActivity. The literal codes 1, 4 and 10 in onActivityResult
	 * belong to the search screen (or a nested barcode EditFoodActivity), the barcode scanner and
	 * the restaurant list.
	 */
	private static final int CUSTOM_FOOD=0;
	/**
	 * Spinner entries, rebuilt from the keys of mServingSizes by initServingSizeAdapter.
	 */
	private String serving_size_array[];
	/**
	 * Maps a portion description to the calories of one serving of that portion. A later portion
	 * with the same description replaces the earlier one.
	 */
	private HashMap <String, Double> mServingSizes = new HashMap<String, Double>();
	/**
	 * Maps a portion description to its portion code. Records without a portioncode get no entry,
	 * so lookups here can return null.
	 */
	private HashMap <String, Long> mServingSizeToPortionCode = new HashMap<String, Long>();
	/**
	 * Set once a nutrition request starts, so repeated taps on the info icon start no more
	 * requests. It is cleared in onRestart and when opening the detail screen fails.
	 */
	private boolean nutrientClick = false;
	private Spinner mServing_size_spinner;
	/**
	 * Calories for the current portion and serving count, set by servingSizeValue. It stays 0
	 * until that runs, and setFooditem copies it into the item.
	 */
	private double mEditCalories;
	private String mAdditionalInfo;
	private FoodItem mFoodItem;
	private Spinner mServingSpinner;

	/**
	 * Serving counts stored as two-decimal strings. fetchFoodDetails formats the saved count with
	 * %.2f in Locale.US so it can find the matching entry by string equality. Index 2 is 0.75 and
	 * index 3 is 1.00.
	 */
	String servings[] = {
			"0.25",
			"0.50",
			"0.75",
			"1.00",
			"1.50",
			"2.00",
			"2.50",
			"3.00",
			"3.50",
			"4.00",
			"4.50",
			"5.00",
			"5.50",
			"6.00",
			"6.50",
			"7.00",
			"7.50",
			"8.00",
			"8.50",
			"9.00",
			"9.50",
			"10.00"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		getSupportActionBar().setTitle("Add Food Item");
		setContentView(R.layout.activity_edit_food);

		Intent intent = getIntent();
		String upc = intent.getStringExtra("upc");
		// The item is decoded before the UI is built, since initUI reads its name.
		String foodString = getIntent().getStringExtra("food_item");
		if(null != foodString && foodString.length() > 0) {
			try {
				Gson gson = new Gson();
				mFoodItem = gson.fromJson(foodString, FoodItem.class);
			} catch (Exception exp) {
				LogManager.getLogManager(this).log(LogType.ERROR, exp);
			}
		}
		// On the barcode path there is no item yet, so the UI is built later by createNewFoodItem
		// once the scanned item's details arrive.
		boolean isBarCodeScanned = intent.getBooleanExtra("isFromScannedBarcode", false);
		if(!isBarCodeScanned) {
			initUI(false);	
		}
		
		// This must run after initUI, because it sets the selection of mServingSpinner.
		fetchFoodDetails(upc, isBarCodeScanned);
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.done_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean ret = false;
		
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			ret=true;
			break;
		// Done copies the spinner choices into the item, then hands the result to the parent
		// activity when embedded in one, otherwise to this activity's caller.
		case R.id.done:
			setFooditem();
			if(getParent() == null) {
				setResult(Activity.RESULT_OK, buildResultIntent(getIntent(), null, mFoodItem)); 
			} else {
				getParent().setResult(Activity.RESULT_OK, buildResultIntent(getIntent(),null, mFoodItem)); 
			}
			finish();	
			ret=true;
			break;
		default:
			ret=super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}

	/**
	 * Starts one of three detail requests and shows the waiting state. The JSON comes back through
	 * onNotifyChange under the tag FetchFoodDetail.
	 */
	void fetchFoodDetails(String upc, boolean isbarcodeScanned) {
		if(mFoodItem != null) {
			// Worked example: 1.5 servings formats as 1.50, found at index 4. A count of 1.3
			// formats as 1.30, which is not in the list, so 1.00 at index 3 is used.
			String servingNumber = String.format(Locale.US, "%.2f", mFoodItem.getNoOfServings());
			int servingNoIndex = Arrays.asList(servings).indexOf(servingNumber);
			if(servingNoIndex == -1) {
				mServingSpinner.setSelection(3);
			} else {
				mServingSpinner.setSelection(servingNoIndex);
			}

			// An edit_added_food_item extra selects a UPC-based request for an item already added.
			// Otherwise the group id, food code and UPC are passed.
			String editFoodItem = getIntent().getStringExtra("edit_added_food_item");
			if(null != editFoodItem && editFoodItem.length() > 0) {
				new FetchFoodDetail(this, mFoodItem.getUPC(), 
						true, true, mFoodItem.getDataSourceIds()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				        null);
				setWaiting(true);


			} else {
				new FetchFoodDetail(this, mFoodItem.getGroupId(), mFoodItem.getDataSourceIds(), 
						mFoodItem.getVignetFoodCode(), mFoodItem.getUPC())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				        null);
				setWaiting(true);
			}

		} else {
			// With no item, only a scanned upc starts a request; without one, nothing is fetched.
			if(isbarcodeScanned && upc != null) {
				new FetchFoodDetail(this, upc, true, false
						, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				        null);
				setWaiting(true);

			}
			Log.e(TAG, "Food Item is NULL!");
		}
	}

	/**
	 * The OK button both dismisses the dialog and finishes the activity, since without details
	 * there is nothing to edit.
	 */
	public void showAlert(Activity activity,
			String message) {

		new AlertDialog.Builder(activity).setTitle(R.string.title_error)
		.setMessage(message).setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).show();
	}

	/**
	 * Fills the two portion maps from portionDetails, reads the category and thumbnail, then
	 * builds the spinner and computes calories. Any failure in the main read ends in the error
	 * alert, which closes the screen.
	 */
	void fillActivityFields(JSONObject jsonObject) {
		try {
			JSONObject foodItemDetail = jsonObject.getJSONObject("foodItemDetails");

			JSONArray details = foodItemDetail.getJSONArray("portionDetails");

			for (int i = 0; i < details.length(); i++) {
				JSONObject record = (JSONObject) details.get(i);
				String portionDescription = record.optString("portionDescription");
				// A blank description falls back to the portion weight, so the spinner entry is
				// not empty.
				if (portionDescription.trim().length() == 0
						&& record.optString("portionWeight").trim().length() > 0) {
					portionDescription = record.optString("portionWeight");
				}

				// a missing calorie value counts as 0
				if(!record.optString("calories").equals("")) {
					// A non-numeric calories value throws here and is handled by the outer catch.
					mServingSizes.put(portionDescription, Double.parseDouble(record.optString("calories")));
				} else  {
					mServingSizes.put(portionDescription, 0.0);
				}

				if(!record.optString("portioncode").equals("")) {
					mServingSizeToPortionCode.put(portionDescription, Long.parseLong(record.optString("portioncode")));
				}
			} 
			// Additional info is optional. getJSONObject throws when it is absent, and the inner
			// catch only logs, so the spinner is still built.
			try {
				JSONObject additionalInfoJson = foodItemDetail.getJSONObject("foodItemAdditionalInfo");
				if(additionalInfoJson != null) {
					mAdditionalInfo = additionalInfoJson.optString("category");
					String strUrl = additionalInfoJson.optString("thumbnailImagePath");
					URL url = null;
					if (strUrl != null && strUrl.length() > 0)
						try {
							url = new URL(strUrl);
						} catch (MalformedURLException exception) {
							LogManager.getLogManager(this).log(LogType.ERROR, exception);
						}
					// A blank or malformed path leaves the item's URL unchanged.
					if(url != null)
					mFoodItem.setUrl(url);
				}
			} catch(JSONException e) {
				Log.w(TAG, "Additional info not present");
				LogManager.getLogManager(this).log(LogType.ERROR, e);
			}

			// The adapter must exist before servingSizeValue runs, because that method reads its
			// selection.
			initServingSizeAdapter();
			servingSizeValue();
		} catch (Exception e) {
			LogManager.getLogManager(this).log(LogType.ERROR, e);
			showAlert(this, "Failed to fetch food item details!");
		} 
	}

	/**
	 * Builds mFoodItem from a barcode lookup when no item came in the intent, using only the first
	 * portion record, then builds the UI for it. Errors are logged and leave the item filled only
	 * as far as the code got.
	 */
	private void createNewFoodItem(JSONObject foodJSON) {
		try {
			JSONObject foodItemJson = foodJSON.optJSONObject("foodItemDetails");
			String foodItemName = foodItemJson.optString("foodName");
			JSONObject portionDetails = foodItemJson.optJSONArray("portionDetails").getJSONObject(0);
			JSONObject foodItemAdditionalInfo = foodItemJson.optJSONObject("foodItemAdditionalInfo");
			int dataId = foodItemJson.optInt("dataSourceId");
			String factualId = foodItemJson.optString("factualId");
			DataSourceIds dataSourceId = DataSourceIds.getDatSourceId(dataId);
			InputTypeId inputTypeId = InputTypeId.getInputTypeId(4);
			// The item must exist before initUI, which reads its name.
			mFoodItem= new FoodItem(foodItemName, null, dataSourceId, inputTypeId);
			initUI(true);
			mFoodItem.setVignetFoodCode(factualId);
			// optInt reads the calories as a whole number, so a value of 120.7 becomes 120.0.
			Double calories = Double.parseDouble(""+portionDetails.optInt("calories"));
			foodItemAdditionalInfo.optString("brand");
			String category = foodItemAdditionalInfo.optString("category");
			String portionDescription = portionDetails.optString("portionDescription");
			String thumbnailImagePath = foodItemAdditionalInfo.optString("thumbnailImagePath");
			String upc = foodItemAdditionalInfo.optString("upc");
			mFoodItem.setUPC(upc);
			thumbnailImagePath = thumbnailImagePath.replaceAll("\\/", "/");
			mFoodItem.setCalories(calories);
			mFoodItem.setPortionDescription(portionDescription);
			URL url = null;
			mFoodItem.setCategory(category);
			JSONArray foodItemImages = foodItemAdditionalInfo.optJSONArray("foodItemImages");
			// The image list is optional; each entry is stored as its string form.
			if (null != foodItemImages) {
				String[] imagePaths = new String[foodItemImages.length()];
				for (int i = 0; i < foodItemImages.length(); i++) {
					imagePaths[i] = foodItemImages.get(i).toString();
				}
				mFoodItem.setImageUrls(imagePaths);
			}
			// An empty or malformed thumbnail path leaves url null, and that null is still set on
			// the item.
			try {
				url = new URL(thumbnailImagePath);
			} catch (MalformedURLException exception) {
				LogManager.getLogManager(this).log(LogType.ERROR, exception);
			}

			mFoodItem.setUrl(url);
		} catch (Exception jsonException) {
			LogManager.getLogManager(this).log(LogType.ERROR, jsonException);
		}
	}

	/**
	 * Spinner entries follow the HashMap's key order, not the order of the portions in the JSON.
	 */
	void initServingSizeAdapter() {

		mServing_size_spinner = (Spinner)findViewById(R.id.serving_size);      	   
		serving_size_array = new String[mServingSizes.size()];

		int i=0;
		Iterator <String> itrr = mServingSizes.keySet().iterator();
		while(itrr.hasNext()) {
			serving_size_array[i++] = itrr.next();
		}

		ArrayAdapter<String> serving_size_arrayAdapter =
				new ArrayAdapter<String>(this,R.layout.spinner_text,serving_size_array);

		mServing_size_spinner.setAdapter(serving_size_arrayAdapter);
		int servingSizeSelection = 0;
		// The index is the position in serving_size_array whose portion code matches mFoodItem's
		// portion code. When none matches, the first entry stays selected.
		for (int j = 0; j < serving_size_array.length; j++) {
			Long code = mServingSizeToPortionCode.get(serving_size_array[j]);
			if(code != null && code.longValue() == mFoodItem.getPortionCode()) {
				servingSizeSelection = j;
				break;
			}
		}

		mServing_size_spinner.setSelection(servingSizeSelection);
		// The listener is attached after the initial selection, so later changes recompute
		// calories.
		mServing_size_spinner.setOnItemSelectedListener(this);

	}

	/**
	 * Calories are the calories of one selected portion times the selected serving count. For
	 * example, a 90-calorie portion at 0.75 servings gives 67.5, shown as 67 cal because intValue
	 * truncates. The method also writes the count, description and, when known, portion code into
	 * mFoodItem, and wires the search and barcode buttons.
	 */
	void servingSizeValue() {
		// Both spinners need a selection. Before the portion list arrives, the serving-size
		// spinner is null and nothing happens.
		if(null != mServing_size_spinner && null != mServing_size_spinner.getSelectedItem() && null!= mServingSpinner.getSelectedItem()) {

			String s = mServing_size_spinner.getSelectedItem().toString();
			// If parsing fails, v stays 0 and the calories show as 0.
			double v=0;
			try {
				v = Double.parseDouble(mServingSpinner.getSelectedItem().toString());
			} catch (Exception exp) {
				LogManager.getLogManager(this).log(LogType.ERROR, exp);
			}
			Long portionCode = mServingSizeToPortionCode.get(s);
			// The key is present because every spinner entry came from the keys of mServingSizes.
			double calorie=mServingSizes.get(s);
			Double ans= calorie*v;
			mFoodItem.setNoOfServings(v);
			mFoodItem.setPortionDescription(s);
			if(null != portionCode) {
				mFoodItem.setPortionCode(portionCode);
			}
			Log.i(TAG,"Calorie for selected item "+  mServingSizes.get(s) +
					" ans "+ ans+ " serving "+v);

			TextView additionalInfoText = (TextView)findViewById(R.id.food_additional_info);
			if(mAdditionalInfo != null && mAdditionalInfo.length() > 0) {
				additionalInfoText.setText(mAdditionalInfo);
			} else {
				additionalInfoText.setVisibility(View.GONE);
			}
			mEditCalories = ans;
			TextView calText = (TextView) findViewById(R.id.cal);
			calText.setText(ans.intValue()+" cal");
			ImageView info_icon = (ImageView) findViewById(R.id.info_blue);
			info_icon.setOnClickListener(this);

			ImageView search = (ImageView) findViewById(R.id.btn_search_image);
			search.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setFooditem();
					Intent intent = new Intent(EditFoodActivity.this, SearchActivity.class);
					intent.putExtra("MealType", getIntent().getStringExtra("MealType"));
					// Request code 1: a RESULT_OK from the search screen finishes this screen,
					// returning both items.
					startActivityForResult(intent, 1);
				}
			});

			ImageView scanBarcode = (ImageView) findViewById(R.id.btn_barcode);
			scanBarcode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setFooditem();
					Intent intent = new Intent(EditFoodActivity.this, BarCodeActivity.class);
					// Request code 4: onActivityResult opens a nested EditFoodActivity for the
					// scanned upc.
					startActivityForResult(intent, 4);
				}
			});

		}
	}

	/**
	 * Sets the name, serving spinner, and restaurant and custom-food buttons. A true flag means
	 * the call comes from createNewFoodItem; a false flag requires mFoodItem to be non-null, since
	 * its name is read directly.
	 */
	void initUI(boolean isBarCodeScanned) {
		getIntent();

		if(!isBarCodeScanned && mFoodItem.getFoodItemName() != null) {
			setTitle(mFoodItem.getFoodItemName());	
		} 
		
		
		TextView edit_food_name = (TextView) findViewById(R.id.edit_food_name);
		if(isBarCodeScanned) {
			if(mFoodItem != null)
			edit_food_name.setText(mFoodItem.getFoodItemName());
		} else if( mFoodItem.getFoodItemName() != null) {
			edit_food_name.setText(mFoodItem.getFoodItemName());
		}
		
		TextView food_item_text = (TextView) findViewById(R.id.food_item_text);
		food_item_text.setText("ADD MORE FOOD ITEMS");

		mServingSpinner = (Spinner)findViewById(R.id.serving_spinner);


		ArrayAdapter<String> serving_arrayAdapter =
				new ArrayAdapter<String>(this,
						R.layout.spinner_text, servings);

		mServingSpinner.setAdapter(serving_arrayAdapter);   
		// Index 2 selects 0.75. fetchFoodDetails replaces it with the saved count when an item
		// came in the intent, while a barcode item keeps 0.75.
		mServingSpinner.setSelection(2);
		mServingSpinner.setOnItemSelectedListener(this);

		ImageView restaurant = (ImageView) findViewById(R.id.btn_restaurant);
		restaurant.setOnClickListener(this);

		ImageView customFood = (ImageView)findViewById(R.id.btn_custom_food);
		customFood.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Current choices are copied first, so the item holds them if this screen later
				// returns it along with the custom food.
				setFooditem();
				Intent intent = new Intent(EditFoodActivity.this, CustomFoodActivity.class);
				startActivityForResult(intent, CUSTOM_FOOD);
			}
		});

	}

	// Copies the current spinner selections and calories into the food item
	private void setFooditem() {
		// Portion code and servings are copied only once the portion spinner has a selection.
		// Calories are copied regardless, as 0 if servingSizeValue never ran.
		if(null != mServing_size_spinner && null != mServing_size_spinner.getSelectedItem()) {
			if(mServingSizeToPortionCode != null && mServingSizeToPortionCode.get((mServing_size_spinner.getSelectedItem())) != null)
				mFoodItem.setPortionCode(mServingSizeToPortionCode.get((mServing_size_spinner.getSelectedItem())));
			try {
				mFoodItem.setNoOfServings(Double.parseDouble(mServingSpinner.getSelectedItem().toString()));
			} catch (Exception exp) {
				LogManager.getLogManager(this).log(LogType.ERROR, exp);
			}	
		}
		mFoodItem.setCalories(mEditCalories);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the meal form result. Its food_item extra is a list of Gson JSON strings, with
	 * foodItem first and then any items from the food_item list of intentStack. For example, item
	 * A with a returned list [B, C] gives [A, B, C], and a null foodItem gives only [B, C].
	 */
	public static Intent buildResultIntent(Intent localIntent, Intent intentStack, FoodItem foodItem) {
		ArrayList<CharSequence> arrayFoodItems = new ArrayList<CharSequence>();

		Intent formIntent = new Intent();
		// Fixed form id and type for a meal form; MealType is passed through from the launching
		// intent.
		formIntent.putExtra("form_type_id", 5L);
		formIntent.putExtra("form_type", "Meal");
		formIntent.putExtra("MealType", localIntent.getStringExtra("MealType"));

		if(null != foodItem) {
			try {
				Gson gson = new Gson();
				String foodString = gson.toJson(foodItem);
				arrayFoodItems.add(foodString);				
			} catch(Exception exp) {
				LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, exp);
			}
		}

		if(intentStack != null) {
			List<CharSequence> value = intentStack.getCharSequenceArrayListExtra("food_item");
			if(value != null && value.size() > 0) {
				try {
					for (CharSequence arrayItem : value) {
						arrayFoodItems.add(arrayItem);				
					}	
				} catch(Exception exp) {
					LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, exp);
				}
			}
		}
		formIntent.putCharSequenceArrayListExtra("food_item", arrayFoodItems);
		return formIntent;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CUSTOM_FOOD:
			if(resultCode == RESULT_OK) {

				// A saved custom food is returned behind this item, and the screen closes.
				if(getParent() == null) {
					setResult(Activity.RESULT_OK, buildResultIntent(getIntent(),data, mFoodItem));
				} else {
					getParent().setResult(Activity.RESULT_OK, buildResultIntent(getIntent(),data, mFoodItem)); 
				}
				finish();
			} else {
				// No food item was loaded, so there is nothing left to edit
				if(mFoodItem == null)
					finish();
			}
			break;
		case 1:
			if(resultCode == RESULT_OK) {
				if(getParent() == null) {
					setResult(Activity.RESULT_OK, buildResultIntent(getIntent(), data, mFoodItem)); 
				} else {
					getParent().setResult(Activity.RESULT_OK, buildResultIntent(getIntent(), data, mFoodItem)); 
				}
				finish();
			}
			break;
		// Any returned data, whatever the result code, opens a new EditFoodActivity for the
		// scanned upc under request code 1. That child's RESULT_OK later finishes this screen
		// through case 1 with both items.
		case 4:
			if(data != null) {
				String upc = data.getStringExtra("upc");
				Intent formIntent = new Intent(EditFoodActivity.this, EditFoodActivity.class);
				formIntent.putExtra("upc", upc);
				formIntent.putExtra("isFromScannedBarcode", true);
				startActivityForResult(formIntent, 1);
			} 
			break;
		// Request code 10: a restaurant selection is returned behind this item in the same way.
		case 10:
			if(resultCode == RESULT_OK) {
				if(getParent() == null) {
					setResult(Activity.RESULT_OK, buildResultIntent(getIntent(), data, mFoodItem)); 
				} else {
					getParent().setResult(Activity.RESULT_OK, buildResultIntent(getIntent(), data, mFoodItem)); 
				}
				finish();
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Both spinners report here, so a change in either one recomputes calories.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		servingSizeValue();
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from the nutrition screen re-enables the info icon.
		nutrientClick = false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.info_blue:
			if(!nutrientClick) {
				String vignetFoodCode = mFoodItem.getVignetFoodCode();
				try {
					// A portion code of 0 is sent when the selected portion has none.
					if(mServingSizeToPortionCode.get((mServing_size_spinner.getSelectedItem())) != null) {
						new ShowNutritionDialog(EditFoodActivity.this, mFoodItem.getDataSourceIds(), vignetFoodCode,
								Double.parseDouble(mServingSpinner.getSelectedItem().toString()),
								(mServingSizeToPortionCode.get((mServing_size_spinner.getSelectedItem())))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								        null);
						setWaiting(true);
					} else {
						new ShowNutritionDialog(EditFoodActivity.this, mFoodItem.getDataSourceIds(), vignetFoodCode,
								Double.parseDouble(mServingSpinner.getSelectedItem().toString()),
								0L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								        null);
						setWaiting(true);
					}
					// The flag is set only when creating and starting the task threw nothing, for
					// example no parse error on the serving count.
					nutrientClick = true;
				} catch (Exception exp) {
					LogManager.getLogManager(this).log(LogType.ERROR, exp);
				}
			}
			break;
		case R.id.btn_restaurant:
			setFooditem();
			Intent intent = new Intent(EditFoodActivity.this, RestaurantListActivity.class);
			startActivityForResult(intent, 10);
			break;
		}
	}


	/**
	 * Handles results from the background tasks. Results are ignored when isRunning is false, and
	 * the waiting state is cleared first for either task.
	 */
	@Override
	public void onNotifyChange(String taskTag, Object... args) {
		super.onNotifyChange(taskTag, args);
		if (isRunning()) {
			setWaiting(false);

			switch (taskTag) {

			case "FetchFoodDetail" :
				JSONObject obj = (JSONObject) args[0];
				// args[1] says whether the request was a barcode lookup.
				Boolean barCodeItem = (Boolean) args[1];
				if(obj == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// An unknown barcode gets a non-cancelable dialog offering custom food, help
					// or close.
					if (barCodeItem) {
						TextView title = new TextView(this);
						title.setText(getString(R.string.barcode_not_found));
						title.setGravity(Gravity.CENTER);
						title.setTextSize(22.0f);
						title.setTextColor(Color.BLACK);
						builder.setCustomTitle(title);
						View view = getLayoutInflater().inflate(R.layout.barcode_error_dialog, null);
						view.setBackgroundColor(Color.WHITE);
						builder.setView(view);
						AlertDialog dialog = builder.create();
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);						
						BarcodeErrorItemListener mBarcodeErrorItemListener = new BarcodeErrorItemListener(dialog);
						Button button = (Button) view.findViewById(R.id.btn_add_custom_food);
						button.setOnClickListener(mBarcodeErrorItemListener);
						
						Button button1 = (Button) view.findViewById(R.id.btnHelp);
						button1.setOnClickListener(mBarcodeErrorItemListener);
						
						Button button2 = (Button) view.findViewById(R.id.btnClose);
						button2.setOnClickListener(mBarcodeErrorItemListener);
						
						dialog.show();
					} else {
						builder.setTitle(R.string.title_error).setMessage("Failed to fetch food item details!").setNeutralButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).show();	
					}
					
				} else {
					// A barcode result has no mFoodItem yet, so createNewFoodItem builds it before
					// the portions are read.
					if(!barCodeItem) {
						fillActivityFields(obj);
					} else {
						createNewFoodItem(obj);
						fillActivityFields(obj);
					}
				}

				break;
			case ShowNutritionDialog.TASK_TAG:
				try {
					JSONObject nutritionDetails = (JSONObject) args[0];
					Intent nutrientIntent = new Intent(EditFoodActivity.this, NutritionDetailActivity.class);
					nutrientIntent.putExtra("nutrientDetails", nutritionDetails.toString());
					// A null result makes toString throw, and the catch then clears nutrientClick
					// so the icon can be tapped again.
					nutrientIntent.putExtra("servingSize",mServing_size_spinner.getSelectedItem().toString());
					nutrientIntent.putExtra("food_name",mFoodItem.getFoodItemName());
					startActivity(nutrientIntent);
				} catch(Exception e) {
					nutrientClick = false;
					LogManager.getLogManager(this).log(LogType.ERROR, e);
				}
				break;

			default:
				break;
			}
		}

	}


	/**
	 * Handles the three buttons of the unknown-barcode dialog and dismisses the dialog after any
	 * of them.
	 */
	private class BarcodeErrorItemListener implements View.OnClickListener {

		AlertDialog mDialog;

		BarcodeErrorItemListener(AlertDialog dialog) {
			mDialog = dialog;
		}

		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.btn_add_custom_food:
				Intent intent = new Intent(EditFoodActivity.this, CustomFoodActivity.class);
				// A returned custom food comes back through the CUSTOM_FOOD case of
				// onActivityResult.
				startActivityForResult(intent, CUSTOM_FOOD);

				break;
			case R.id.btnHelp:
				Integer textTag = 0;
				// Help opens the support screen with tag 0 and closes this screen.
				Intent in = new Intent(EditFoodActivity.this, SupportOptionsActivity.class);
				in.putExtra("TEXT_TAG", textTag);
				startActivity(in);
				finish();
				break;
			case R.id.btnClose:
				EditFoodActivity.this.finish();
				break;
			}
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}
	
	/**
	 * Fetches nutrition details off the main thread and reports them, or null on any error, to
	 * mContext.onNotifyChange under TASK_TAG.
	 */
	private class ShowNutritionDialog extends AsyncTask<Object, Void, JSONObject> {

		public static final String TASK_TAG = "ShowNutritionDialog";
		String mFoodCode;
		Double mServingSize;
		DataSourceIds mDataSourceIds;
		private SuperActionBarActivity mContext;
		Long mPortionCode;
		public ShowNutritionDialog( SuperActionBarActivity context, DataSourceIds dataSourceIds, String foodCode, Double servingSize, Long portionCode) {
			mContext = context;
			mDataSourceIds = dataSourceIds;
			mFoodCode = foodCode;
			mServingSize = servingSize;
			mPortionCode = portionCode;
		}

		@Override
		protected JSONObject doInBackground(Object[] params) {
			JSONObject ret = null;
			try {
				ret = FitNinjaResponseHandler.getInstance(mContext).handleNutritionDetails(NutritionDetailService.getInstance(mContext).getNutritionDetails( mDataSourceIds, mFoodCode, mServingSize, mPortionCode));
			} catch(Exception exp) {
				LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(JSONObject nutritionDetails) {
			// onPostExecute runs on the main thread, so the handler can start an activity.
			mContext.onNotifyChange(TASK_TAG, nutritionDetails);
		}
	}
}
