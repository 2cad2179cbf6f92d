/*
 * Lets the user pick a food for a meal from three sources: frequent foods stored locally, a local
 * food-name list offered as autocomplete suggestions, and a remote search. Frequent foods come
 * from FrequentMealDatbaseHelper, filtered by the meal type passed in the intent until the user
 * asks for all meals. Pressing the editor action starts a SearchFooditemTask, and its result comes
 * back through onNotifyChange. There it fills a FactualFoodSearchAdapter that temporarily replaces
 * the local SearchAdapter on the same text view. Picking a row opens an edit screen for result
 * EDIT_FOOD, and a successful edit is passed back to the caller before this screen finishes.
 */
package com.renmevex.renmevex.forms.meal.fooditem.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.database.FrequentMealDatbaseHelper;
import com.renmevex.renmevex.database.MealSuperTrackerDatabaseHelper;
import com.renmevex.renmevex.server.fooditem.search.SearchFooditemTask;
import com.renmevex.renmevex.util.FetchImage;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import com.renmevex.renmevex.vibrentservice.util.SearchTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends SuperActionBarActivity {

    private final String TAG = "SearchActivity";
    public static final String ACTION_SEARCH_FOOD = "com.renmevex.renmevex.ACTION_SEARCH_FOOD";
    public static final String EXTRA_SUCCESS = "success";
    /**
     * Request code that SearchAdapter uses to start the edit screen and that onActivityResult
     * checks.
     */
    public static final int EDIT_FOOD = 1;

    private MealSuperTrackerDatabaseHelper mMealSuperTrackerDatabaseHelper;

    private String mMealType;
    private String mSearchString;
    /**
     * Query of the last remote result shown, compared with mSearchString to tell another page of
     * the same query from a new query.
     */
    private String mLastSearchString;

    private FactualFoodSearchAdapter mSearchFactualAdapter;
    private SearchAdapter mAutoCompleteTextSearchAdapter;
    private FrequentFoodAdapter mFrequentMealSearchAdapter;
    private AutoCompleteTextView mAutoCompleteTextView;
    /**
     * Guards against adding the adapter-reset TextWatcher more than once, since onNotifyChange
     * runs once per result page.
     */
    private boolean mAdapterResetWatcherAdded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initUI reads mMealType from the intent, so it must run before fetchFrequentFoods filters
        // by meal type.
        initUI();
        fetchFrequentFoods(false);
        mLastSearchString = "";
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
    protected void onResume() {
        super.onResume();
        // Puts the local suggestion adapter back on each resume, replacing any remote-result
        // adapter left from an earlier search.
        mAutoCompleteTextView.setAdapter(mAutoCompleteTextSearchAdapter);
    }

    void fetchFrequentFoods(boolean fetchAll) {
        FrequentMealDatbaseHelper datbaseHelper = FrequentMealDatbaseHelper
                .getInstance(this);
        final ArrayList<FoodItem> list;

        // Passing null asks the helper for every meal type; otherwise only items saved for
        // mMealType are read.
        if (fetchAll)
            list = datbaseHelper.getAllFrequentFoodItems(null);
        else
            list = datbaseHelper.getAllFrequentFoodItems(mMealType);

        HashMap<FoodItem, Integer> map = new HashMap<FoodItem, Integer>();
        // Sorts by food name only, in case-sensitive String order, so "apple" comes after
        // "Zucchini".
        Collections.sort(list, new Comparator<FoodItem>() {
            @Override
            public int compare(FoodItem foodItem, FoodItem t1) {
                return foodItem.getFoodItemName().compareTo(t1.getFoodItemName());
            }
        });

        // On an empty list nothing changes: the no-food text stays and any adapter already on the
        // list view is kept.
        if (list.size() > 0) {
            TextView no_food_view = (TextView) this
                    .findViewById(R.id.no_frequent_food_text);
            no_food_view.setVisibility(View.GONE);

            ListView listview = (ListView) findViewById(R.id.frequent_meal_options);
            mFrequentMealSearchAdapter = new FrequentFoodAdapter(this, list, mMealType);
            listview.setAdapter(mFrequentMealSearchAdapter);
        }
    }

    /**
     * Returns a LinkedHashMap whose iteration order is by value, highest first, e.g. {a=1, b=3}
     * becomes {b=3, a=1}; equal values keep their order from the input map's iteration.
     */
    public static <K extends Comparable, V extends Comparable> Map<K, V> sortByValues(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new LinkedList<Map.Entry<K, V>>(map.entrySet());

        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        });

        Map<K, V> sortedMap = new LinkedHashMap<K, V>();

        for (Map.Entry<K, V> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;


        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onNotifyChange(String taskTag, Object... args) {
        super.onNotifyChange(taskTag, args);
        // Results that arrive after the activity has stopped running are ignored, and in that case
        // the waiting indicator is not cleared here either.
        if (isRunning()) {
            setWaiting(false);
            switch (taskTag) {
                case "SearchFooditemTask":
                    JSONObject result = (JSONObject) args[0];
                    if (result != null) {
                        try {
                            JSONArray records = result.getJSONArray("records");
                            // If metaData is missing, optString gives an empty string and parseInt
                            // throws; the catch below logs it and nothing is shown.
                            int meta_data = Integer.parseInt(result.optString("metaData"));
                            Log.i(TAG, "Searched Items : " + records.length());
                            List<String> factual_item_list = new ArrayList<>();
                            List<JSONObject> record_list = new ArrayList<>();
                            // Image and id maps are keyed both by "Fooditem" plus the food code
                            // and by display name; two records with the same name keep only the
                            // later record's entry in the name-keyed maps.
                            HashMap<String, String> mRestIdToUrl = new HashMap<>();
                            HashMap<String, String> mNameToUrl = new HashMap<>();
                            HashMap<String, String> mNameToRestId = new HashMap<>();
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject food_item_object = (JSONObject) records.get(i);
                                Log.i(TAG, "Food Item Name : " + food_item_object.optString("foodItemName"));
                                factual_item_list.add(food_item_object.optString("foodItemName"));
                                String id = food_item_object.optString("foodItemCode");
                                mRestIdToUrl.put("Fooditem" + id, food_item_object.optString("imagePath"));
                                mNameToUrl.put(food_item_object.optString("foodItemName"), food_item_object.optString("imagePath"));
                                mNameToRestId.put(food_item_object.optString("foodItemName"), "Fooditem" + id);
                                record_list.add(food_item_object);
                            }
                            Log.i(TAG, "Factual Food List : " + factual_item_list.size());
                            // A new search (the editor action drops the adapter) or another query
                            // builds a new adapter; a load-more page of the same query is appended
                            // to the current one.
                            if (mSearchFactualAdapter == null || mSearchString.compareToIgnoreCase(mLastSearchString) != 0) {
                                mSearchFactualAdapter = new FactualFoodSearchAdapter(this, meta_data, mSearchString, mAutoCompleteTextView);
                            }
                            mSearchFactualAdapter.setMetaData(meta_data);
                            mSearchFactualAdapter.setFoodList(factual_item_list);
                            mSearchFactualAdapter.setRecords(record_list);
                            mSearchFactualAdapter.setImageNameToUrl(mNameToUrl);
                            mSearchFactualAdapter.setRestIdToUrl(mRestIdToUrl);
                            mSearchFactualAdapter.setNameToRestId(mNameToRestId);
                            mSearchFactualAdapter.notifyDataSetChanged();
                            // Must be updated only after the reuse check above, so the next page
                            // of this same query is appended instead of starting a new adapter.
                            mLastSearchString = mSearchString;
                            mAutoCompleteTextView.setAdapter(mSearchFactualAdapter);
                            // The image fetch runs only when ImageUtils.isImageListExistsInStorage
                            // returns true for these ids; the FetchImage case below refreshes the
                            // rows.
                            if (ImageUtils.isImageListExistsInStorage(mRestIdToUrl))
                                new FetchImage(this, mRestIdToUrl).execute();
                            mAutoCompleteTextView.showDropDown();
                            if (!mAdapterResetWatcherAdded) {
                                mAdapterResetWatcherAdded = true;
                                // Any later edit of the text swaps the local suggestion adapter
                                // back in, so remote results stay visible only until the user
                                // types again.
                                mAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                                        mAutoCompleteTextView.setAdapter(mAutoCompleteTextSearchAdapter);
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {
                                    }
                                });
                            }
                        } catch (Exception e) {
                            LogManager.getLogManager(this).log(LogType.ERROR, e);
                        }
                    } else if (args.length > 1 && args[1] != null && !(Boolean) args[1]) {
                        ApplicationData.showAlert(this, "No Data found for \"" + mSearchString + "\" !");
                    }
                    break;
                case "FetchImage":
                    // Null until a search result has been shown, or right after a new search is
                    // started.
                    if (mSearchFactualAdapter != null) {
                        mSearchFactualAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    /**
     * Initialize the UI components
     */
    void initUI() {

        Intent intent = getIntent();
        mMealType = intent.getStringExtra("MealType");

        TextView frequent_text = (TextView) this
                .findViewById(R.id.frequent_text);
        // The label shows the raw meal-type extra, so an intent without "MealType" produces
        // "Frequent ( null )".
        frequent_text.setText("Frequent ( " + mMealType + " )");
        mMealSuperTrackerDatabaseHelper = new MealSuperTrackerDatabaseHelper(this);

        try {
            // A failed copy or creation is logged but setup continues, and
            // initAutoCompleteTextView below still reads food names from this helper.
            mMealSuperTrackerDatabaseHelper.createDataBase();
        } catch (IOException e) {
            LogManager.getLogManager(this).log(LogType.ERROR, e);
            Log.e(TAG, "Create DB exception ", e);
        }

        initAutoCompleteTextView();
        initFromAllMeals();
    }

    void initFromAllMeals() {

        final TextView from_all_meal = (TextView) findViewById(R.id.frequent_from_all_meal_text);
        from_all_meal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextView) findViewById(R.id.frequent_text)).setText("Frequent ( All )");
                fetchFrequentFoods(true);
                from_all_meal.setVisibility(View.GONE);
            }
        });
    }

    void initAutoCompleteTextView() {
        mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.search);
        List<String> foods = mMealSuperTrackerDatabaseHelper.getAllFoodNames();
        mAutoCompleteTextSearchAdapter = new
                SearchAdapter(this, foods, mMealType);
        // The local filter runs only once at least three characters have been typed.
        mAutoCompleteTextView.setThreshold(3);
        mAutoCompleteTextView.setAdapter(mAutoCompleteTextSearchAdapter);
        mAutoCompleteTextView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        mSearchString = mAutoCompleteTextView.getText().toString();
                        // Dropping the adapter makes onNotifyChange build a new one even when the
                        // same text is searched again.
                        mSearchFactualAdapter = null;
                        setWaiting(true);
                        new SearchFooditemTask(SearchActivity.this, mSearchString, 1, 20, 0, SearchTypes.SMART_SEARCH, DataSourceIds.RESTAURANT).execute();
                        // Returning false lets the text view go on with its default handling of
                        // the editor action.
                        return false;
                    }
                });
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mMealSuperTrackerDatabaseHelper != null)
            mMealSuperTrackerDatabaseHelper.close();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case EDIT_FOOD:

                // Only a successful edit closes this screen; canceling the edit leaves the search
                // open.
                if (resultCode == RESULT_OK) {
                    // When embedded in a parent activity the result is set on the parent, so that
                    // activity's caller receives it.
                    if (getParent() == null) {
                        setResult(RESULT_OK, data);
                    } else {
                        getParent().setResult(RESULT_OK, data);
                    }
                    finish();
                }
        }
    }
}
