/*
 * Lists a caller-supplied set of FoodItem objects and narrows them with a case-insensitive name
 * filter. The full list stays in mFoodList, while rows come from the static temporarylist. The
 * constructor and setFoodList reset temporarylist to the full list, and each filter pass replaces
 * it; because it is static, every instance shares one visible list. Each row shows the item name,
 * plus an image when a file exists at the path built from the database id for that name. Tapping a
 * row marks the item as a manual-search meal log and opens EditFoodActivity for a result, passing
 * the item as JSON.
 */
package com.renmevex.renmevex.forms.meal.fooditem.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.renmevex.renmevex.database.FrequentMealDatbaseHelper;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.GroupId;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import com.renmevex.renmevex.vibrentservice.util.InputTypeId;

import java.util.ArrayList;
import java.util.List;

public class FrequentFoodAdapter extends BaseAdapter implements Filterable {

    /**
     * Unfiltered source list; filtering reads it but never changes it.
     */
    private List<FoodItem> mFoodList = null;
    private String TAG = "FrequentFoodAdapter";

    private LayoutInflater mInflater;

    private Context mContext;
    private String mMealType;
    /**
     * Rows shown; getCount, getItem and getView all read this list rather than mFoodList.
     */
    public static List<FoodItem> temporarylist;

    class SearchFilter extends Filter {

        public SearchFilter() {
            super();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<FoodItem> FilteredList = new ArrayList<FoodItem>();

            // A null or empty constraint hands back the full list object itself rather than a
            // copy.
            if (constraint == null || constraint.length() == 0) {

                // No filter implemented we return all the list
                Log.i(TAG, "No filter implemented we return all the list");
                results.values = mFoodList;
                results.count = mFoodList.size();
            } else {

                // Substring match ignoring case on both sides, keeping mFoodList's order; for
                // example "ap" keeps "Grape Juice" because "grape juice" contains "ap".
                for (int i = 0; i < mFoodList.size(); i++) {
                    FoodItem foodItem = mFoodList.get(i);
                    if (foodItem.getFoodItemName().toLowerCase().contains(constraint.toString().toLowerCase()))
                        FilteredList.add(foodItem);
                }
                results.values = FilteredList;
                results.count = FilteredList.size();
            }
            return results;
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {

            return super.convertResultToString(resultValue);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            Log.i(TAG, "Publish Data");
            // The visible list is swapped for the filter output, and the view is told to redraw.
            temporarylist = (List<FoodItem>) results.values;

            notifyDataSetChanged();
        }
    }

    /**
     * Starts unfiltered, with the visible list being the given list itself.
     */
    FrequentFoodAdapter(Context context, List<FoodItem> list, String mealType) {
        super();
        mContext = context;
        mFoodList = list;
        temporarylist = mFoodList;
        mMealType = mealType;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Drops any filter and shows the whole new list; it does not call notifyDataSetChanged.
     */
    public void setFoodList(List<FoodItem> temp) {
        this.mFoodList = temp;
        temporarylist = mFoodList;

    }

    @Override
    public Filter getFilter() {

        return new SearchFilter();
    }

    @Override
    public int getCount() {
        // Counts the filtered list, so after filtering, positions refer to filtered entries.
        return temporarylist.size();
    }

    @Override
    public Object getItem(int position) {

        return temporarylist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final FoodItem foodItem = (FoodItem) getItem(position);
        // A new row is inflated on each call instead of reusing the passed view.
        View row = mInflater.inflate(R.layout.list_view, null);
        ImageView imgView = (ImageView) row.findViewById(R.id.imgPlace);

        // The image file name is "Fooditem" followed by the id the database returns for the item
        // name.
        String food = "Fooditem" + FrequentMealDatbaseHelper.getInstance(mContext)
                .getFoodId(foodItem.getFoodItemName());
        String imgLocation = ImageUtils.getFoodImagePath(food);

        if (ImageUtils.isFileExists(imgLocation)) {
            // The target size starts from the image view's max size and is replaced by the
            // placeholder drawable's bitmap size whenever that drawable is a non-null
            // BitmapDrawable.
            int height = imgView.getMaxHeight();
            int width = imgView.getMaxWidth();
            BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.food_place);
            if (bd != null) {
                height = bd.getBitmap().getHeight();
                width = bd.getBitmap().getWidth();
            }
            Bitmap bitmap = ImageUtils.getImage(imgLocation, width, height);
            // A failed decode leaves the layout's own image.
            if (null != bitmap) {
                imgView.setImageBitmap(bitmap);
            }
        }

        TextView titleView = (TextView) row.findViewById(R.id.name);
        titleView.setText(foodItem.getFoodItemName());
        ImageView forwardArrow = (ImageView) row.findViewById(R.id.forward_arrow);
        forwardArrow.setVisibility(View.VISIBLE);

        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // These setters change the FoodItem object held in the list itself, so the change
                // stays after the editor opens.
                foodItem.setInputTypeId(InputTypeId.ManualSearch);
                foodItem.setGroupId(GroupId.MEAL_ITEM_LOG);
                Intent intent = new Intent(mContext, EditFoodActivity.class);
                intent.putExtra("food_name", foodItem.getFoodItemName());
                intent.putExtra("MealType", mMealType);
                intent.putExtra(mContext.getString(R.string.activity_title), mContext
                        .getString(R.string.title_activity_add_food));
                // foodId carries the item's getVignetFoodCode value.
                intent.putExtra("foodId", foodItem.getVignetFoodCode());
                // A serialization failure is logged, and the editor still opens without the
                // food_item extra.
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
        return row;
    }
}
