/*
 * Shows food search results as a growing list of name rows. Each page's names arrive through
 * setFoodList and the matching JSON records through setRecords; both must come in the same order,
 * because a tapped row at position p reads record p. When the name count is a multiple of
 * PAGE_SIZE, a "last_row" marker entry is kept at the end; tapping it advances mPagenumber and
 * runs SearchFooditemTask for the next page. Other rows show a stored image or start FetchImage,
 * and open EditFoodActivity for a result on tap. The static name, id and URL maps are shared by
 * every adapter instance and only grow.
 */
package com.renmevex.renmevex.forms.meal.fooditem.search;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.server.fooditem.search.SearchFooditemTask;
import com.renmevex.renmevex.util.FetchImage;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.GroupId;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import com.renmevex.renmevex.vibrentservice.util.InputTypeId;
import com.renmevex.renmevex.vibrentservice.util.SearchTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter for the paged list of Factual food search results, with a
 * "load more" row at the end of each full page.
 */
public class FactualFoodSearchAdapter extends BaseAdapter implements Filterable {
    /**
     * Page size requested from the server, and the count that decides whether the list is full
     * enough to offer another page.
     */
    public static final int PAGE_SIZE = 20;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * Food names in display order, plus at most one "last_row" marker, which is always the last
     * entry.
     */
    private List<String> mFoodList = new ArrayList<String>();
    private String TAG = "FactualFoodSearchAdapter";
    private String mSearchString;
    private SuperActionBarActivity mContext;
    private LayoutInflater mInflater;
    /**
     * Last page requested; starts at 1 and is incremented before each load-more request, so the
     * first tap asks for page 2.
     */
    private int mPagenumber = 1;
    /**
     * JSON records kept in step with mFoodList by position; the marker entry has no record.
     */
    private List<JSONObject> mRecords = new ArrayList<JSONObject>();
    /**
     * Passed through unchanged to each SearchFooditemTask.
     */
    private int mMetaData;
    private AutoCompleteTextView mAutoCompleteTextView;
    /**
     * These static maps outlive any one adapter and are only added to, so entries from earlier
     * searches stay visible to later instances.
     */
    private static HashMap<String, String> mNameToUrl = new HashMap<String, String>();
    private static HashMap<String, String> mNameToRestId = new HashMap<String, String>();
    private static HashMap<String, String> mRestIdToUrl = new HashMap<String, String>();

    /**
     * Keeps the query so that later page requests repeat the same search.
     */
    FactualFoodSearchAdapter(SuperActionBarActivity context, int metaData, String query,
            AutoCompleteTextView autoCompleteTextView) {
        mContext = context;
        mSearchString = query;
        mAutoCompleteTextView = autoCompleteTextView;
        this.mMetaData = metaData;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * @param metaData
     *            The metaData to set.
     */
    public void setMetaData(int metaData) {
        this.mMetaData = metaData;
    }

    /**
     * Appends rather than replaces, so each new page's records follow those of the earlier pages.
     */
    public void setRecords(List<JSONObject> results) {
        mRecords.addAll(results);
    }

    /**
     * Removing the old marker first keeps it only at the very end. Example: a first page of 20
     * names gives 20, a multiple of 20, so the marker is added for 21 entries; a next page of 7
     * names removes it, gives 27 and adds none, so paging ends. An empty first list gives 0, which
     * also gets the marker.
     */
    public void setFoodList(List<String> temp) {
        if (mFoodList.contains("last_row")) {
            mFoodList.remove("last_row");
        }
        mFoodList.addAll(temp);
        if (mFoodList.size() % PAGE_SIZE == 0) {
            mFoodList.add("last_row");
        }
        Log.e(TAG, "Factual Food list " + mFoodList.size());
    }

    @Override
    public int getItemViewType(int pos) {
        // Positions from mPagenumber times PAGE_SIZE onward report the separator type; on page 1
        // that is position 20, where the marker sits after a full first page.
        return (pos >= mPagenumber * PAGE_SIZE) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    public void setImageNameToUrl(HashMap<String, String> map) {
        mNameToUrl.putAll(map);
    }

    public void setNameToRestId(HashMap<String, String> map) {
        mNameToRestId.putAll(map);
    }

    public void setRestIdToUrl(HashMap<String, String> map) {
        mRestIdToUrl.putAll(map);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

            }

        };
        return filter;
    }

    @Override
    public int getCount() {
        return mFoodList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFoodList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call; the recycled view argument is not reused.
        final String food_name = (String) getItem(position);
        View row = null;
        // The load-more row is found by the "last_row" marker string, not by its position.
        if ("last_row".equals(food_name)) {
            row = mInflater.inflate(R.layout.last_row, null);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    Log.v(TAG, "onClick Load More Button");
                    // Advance the page before building the task, so it asks for the page after the
                    // ones already shown.
                    mPagenumber++;

                    IntentFilter intentFilter = new IntentFilter(
                            "com" + ".renmevex.renmevex.ACTION_SEARCH_FOOD");
                    SearchFooditemTask searchFooditemTask = new SearchFooditemTask(mContext, mSearchString,
                            mPagenumber, FactualFoodSearchAdapter.PAGE_SIZE, mMetaData, SearchTypes.SMART_SEARCH,
                            DataSourceIds.FACTUAL);
                    searchFooditemTask.execute();
                }
            });
        } else {
            row = mInflater.inflate(R.layout.list_view, null);
            // Images are only tried for names that have a URL.
            if (mNameToUrl.get(food_name) != null) {
                ImageView imgView = (ImageView) row.findViewById(R.id.imgPlace);
                String imgLocation = "";
                // Without a non-blank id for the name, imgLocation stays empty and the row keeps
                // its layout image.
                if ((mNameToRestId.get(food_name) != null) && (!mNameToRestId.get(food_name).trim().isEmpty()))
                    imgLocation = ImageUtils.getFoodImagePath(mNameToRestId.get(food_name));
                if (!imgLocation.trim().isEmpty()) {
                    // A stored file is decoded at a requested 125 by 125; a null decode leaves the
                    // layout image.
                    if (ImageUtils.isFileExists(imgLocation)) {
                        Bitmap bitmap = ImageUtils.getImage(imgLocation, 125, 125);
                        if (null != bitmap) {
                            imgView.setImageBitmap(bitmap);
                        }
                    } else {
                        // This local one-entry map shadows the static field of the same name, so
                        // only this row's id and URL are handed to FetchImage.
                        HashMap<String, String> mRestIdToUrl = new HashMap<String, String>();
                        mRestIdToUrl.put(mNameToRestId.get(food_name), mNameToUrl.get(food_name));
                        // FetchImage starts only when ImageUtils.isImageListExistsInStorage
                        // returns true for this one-entry map.
                        if (ImageUtils.isImageListExistsInStorage(mRestIdToUrl)) {
                            new FetchImage(mContext, mRestIdToUrl).execute();
                        }
                    }
                }
            }
            TextView titleView = (TextView) row.findViewById(R.id.name);
            titleView.setText(food_name);
            ImageView forwardArrow = (ImageView) row.findViewById(R.id.forward_arrow);
            forwardArrow.setVisibility(View.VISIBLE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record used here is the one at the tapped name's position, and the
                    // context must be a SearchActivity for the result request below.
                    Intent intent = new Intent(mContext, EditFoodActivity.class);

                    // dataSourceId and groupId must hold integer text: optString returns an empty
                    // string for a missing key, and parseInt then throws NumberFormatException.
                    FoodItem foodItem = new FoodItem(food_name,
                            mRecords.get(position).optString("foodItemCode"), DataSourceIds
                                    .getDatSourceId(Integer.parseInt(mRecords.get(position).optString(
                                            "dataSourceId"))), InputTypeId.ManualSearch);
                    foodItem.setGroupId(GroupId.getGroupId(Integer.parseInt(mRecords.get(position).optString(
                            "groupId"))));
                    // The whole record is passed as a string alongside the FoodItem built from it.
                    intent.putExtra("JsonRecord", mRecords.get(position).toString());
                    intent.putExtra(mContext.getString(R.string.activity_title), mContext
                            .getString(R.string.title_activity_add_food));
                    intent.putExtra("fooditem", foodItem);
                    // The meal type is read from the intent that started the hosting activity and
                    // forwarded only when present.
                    String mMealType = mContext.getIntent().getStringExtra("MealType");
                    if (mMealType != null) {
                        intent.putExtra("MealType", mMealType);
                    }

                    // If Gson fails, the error is logged and the editor still opens, just without
                    // the food_item extra.
                    try {

                        Gson gson = new Gson();
                        String foodString = gson.toJson(foodItem);
                        intent.putExtra("food_item", foodString);
                    } catch (Exception exp) {
                        LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                    }
                    ((SearchActivity) mContext).startActivityForResult(intent, SearchActivity.EDIT_FOOD);

                }
            });
        }
        return row;
    }

}
