/*
 * Backs the search field's dropdown with food names from the local database, narrowed by a word or
 * prefix match on the typed text. The filter works on the full list kept in mFoodList and
 * publishes its matches into temporarylist, which the count, item and view methods read. Tapping a
 * row resolves the name to a food id and FoodItem and opens EditFoodActivity for
 * SearchActivity.EDIT_FOOD, so the context must be a SearchActivity.
 */
package com.renmevex.renmevex.forms.meal.fooditem.search;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.database.MealSuperTrackerDatabaseHelper;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.GroupId;
import com.renmevex.renmevex.vibrentservice.util.InputTypeId;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater mInflater;
    private List<String> mFoodList;
    private Context mContext;
    /**
     * Static, so every SearchAdapter instance reads and replaces the same filtered list.
     */
    public static List<String> temporarylist;
    private String mMealType;
    private String TAG = "SearchAdapter";

    SearchAdapter(Context context, List<String> foods, String type) {
        this.mContext = context;
        this.mFoodList = foods;
        this.temporarylist = mFoodList;
        this.mMealType = type;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Filter getFilter() {
        return new SearchFilter();
    }

    @Override
    public int getCount() {
        return temporarylist == null ? 0 : temporarylist.size();
    }

    @Override
    public Object getItem(int position) {
        return temporarylist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids; every position reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The view is inflated anew on each call, and the click handler captures this row's name.
        final String food_name = (String) getItem(position);
        View viewItem;

        int resource = R.layout.list_view;
        viewItem = mInflater.inflate(resource, null);
        TextView tv_food_item_name = (TextView) viewItem.findViewById(R.id.name);
        tv_food_item_name.setText(food_name);
        ImageView iv = (ImageView) viewItem.findViewById(R.id.forward_arrow);
        iv.setVisibility(View.VISIBLE);
        viewItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MealSuperTrackerDatabaseHelper databaseHelper = new MealSuperTrackerDatabaseHelper(mContext);
                String food_id = databaseHelper.getFoodId(food_name);
                FoodItem foodItem = null;
                // Names missing from the main food table are looked up among custom foods, whose
                // numeric code becomes the id.
                if (food_id == null) {
                    foodItem = databaseHelper.getFoodIdInCustomFood(food_name);
                    // If neither lookup finds the name, foodItem stays null; setNewSearch then
                    // throws, the catch logs it, and the edit screen still starts without a
                    // "food_item" extra.
                    if (foodItem != null) {
                        food_id = foodItem.getVignetFoodCode() + "";
                    }
                } else {
                    Log.e(TAG, "Food Name " + food_name + " ID " + food_id);
                    databaseHelper.close();
                    foodItem = new FoodItem(food_name, food_id, DataSourceIds.SUPERTRACKER, InputTypeId.ManualSearch);
                    foodItem.setGroupId(GroupId.SUPERTRACKER);
                }
                Intent intent = new Intent(mContext, EditFoodActivity.class);
                intent.putExtra("food_name", food_name);
                intent.putExtra("MealType", mMealType);
                intent.putExtra(mContext.getString(R.string.activity_title), mContext.getString(R.string.title_activity_add_food));
                intent.putExtra("foodId", food_id);
                try {
                    // Marks the item as coming from a fresh search before it is serialized to JSON
                    // for the edit screen.
                    foodItem.setNewSearch(true);
                    Gson gson = new Gson();
                    String food_item = gson.toJson(foodItem);
                    intent.putExtra("food_item", food_item);
                } catch (Exception exp) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                }
                ((SearchActivity) mContext).startActivityForResult(intent, SearchActivity.EDIT_FOOD);
            }
        });
        return viewItem;
    }

    class SearchFilter extends Filter {

        public SearchFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            ArrayList<String> FilteredList = new ArrayList<String>();

            if (constraint != null
                    && constraint.length() != 0) {
                // search logic
                for (int i = 0; i < mFoodList.size(); i++) {
                    String data = mFoodList
                            .get(i);
                    String searchStr = constraint.toString();
                    int len = searchStr.length();

                    // The length check makes substring(0, len) safe. It matches a word inside the
                    // name or the start of the name, e.g. "egg" matches "Boiled egg, white" and
                    // "Eggplant, raw". "Eggs" is not matched, being only one character longer than
                    // the query.
                    if (data.length() > len + 1 && (data.toLowerCase().contains(" " + searchStr.toLowerCase()) || data.toLowerCase().contains(" " + searchStr.toLowerCase() + ",") || data.toLowerCase().substring(0, len).compareToIgnoreCase(searchStr) == 0)) {
                        FilteredList.add(data);
                    } else if (len == data.length() && data.toLowerCase().compareToIgnoreCase(
                            constraint.toString()) == 0) {
                        FilteredList.add(data);
                    }
                }

                filterResults.values = FilteredList;
                filterResults.count = FilteredList.size();
            } else {
                // no filter implemented we return all the list
                Log.i(TAG, "No filter implemented we return all the list");
                // An empty or null constraint publishes the unfiltered list itself.
                filterResults.values = mFoodList;
                filterResults.count = mFoodList.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            Log.i(TAG, "Publish Data");
            // Replaces the shared list that getCount and getItem read; notifyDataSetChanged then
            // redraws the dropdown.
            temporarylist = (ArrayList<String>) results.values;

            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return super.convertResultToString(resultValue);
        }

    }
}
