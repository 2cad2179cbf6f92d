/*
 * Backs the restaurant menu ListView: each row is a food name with its image, and a trailing
 * "last_row" marker becomes a load-more row. Tapping that row starts a RestaurantMenuTask for the
 * next page, and the activity feeds the reply back through incrementPage, setMetaData and
 * setFoodList. Tapping a food row builds a FoodItem from the JSON record at the same position and
 * opens EditFoodActivity with it. Rows are looked up by name in the maps the activity supplies and
 * by position in mRecords, so names and records must stay in the same order.
 */
package com.renmevex.renmevex.forms.meal.fooditem.restaurant;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.meal.fooditem.search.EditFoodActivity;
import com.renmevex.renmevex.server.fooditem.restaurant.RestaurantMenuTask;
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

public class RestaurantMenuAdapter extends BaseAdapter {

    private SuperActionBarActivity mContext;
    private LayoutInflater mInflater;
    /**
     * Static, and holds the activity's own list object, so setFoodList's edits change the list
     * that was passed in.
     */
    private static List<String> mMenuList;
    private String TAG = "RestaurantMenuAdapter";
    private int mMetaData;
    /**
     * Counts loaded pages, starting at 1, and fixes where the load-more row is drawn.
     */
    private int mPagenumber = 1;
    private ArrayList<String> mCategories;
    private int mRestaurantId;
    private static HashMap<String, String> mMenuToUrl = new HashMap<String, String>();
    private static HashMap<String, String> mRestIdToUrl = new HashMap<String, String>();


    private static HashMap<String, String> mNameToFoodId = new HashMap<>();
    public List<JSONObject> mRecords = new ArrayList<JSONObject>();

    public RestaurantMenuAdapter(SuperActionBarActivity context, List<String> foodList, int restaurantId, ArrayList<String> categories,
                                 int metaData, List<JSONObject> records) {
        this.mContext = context;
        this.mMenuList = foodList;
        this.mRestaurantId = restaurantId;
        mCategories = categories;
        this.mMetaData = metaData;
        mRecords = records;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public void incrementPage() {
        mPagenumber++;
    }

    public void setNameToRestaurantId(HashMap<String, String> menuToRest) {
        mNameToFoodId = menuToRest;
    }

    public static HashMap<String, String> getRestIdToUrl() {
        return mRestIdToUrl;
    }

    public void setRestIdToUrl(HashMap<String, String> restIdToUrl) {
        mRestIdToUrl = restIdToUrl;
    }

    public void setFoodList(List<String> menuList) {
        mMenuList.remove("last_row");
        mMenuList.addAll(menuList);
        Log.e(TAG, "Restaurant Menu Food list " + mMenuList.size());
    }

    public void setMetaData(int pagenumber) {
        this.mMetaData = pagenumber;
    }

    public void setMenuToUrl(HashMap<String, String> menuToUrl) {
        this.mMenuToUrl = menuToUrl;
    }

    @Override
    public int getCount() {
        return mMenuList.size();
    }

    @Override
    public Object getItem(int position) {

        return mMenuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        //Returning 0
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String food_name = (String) getItem(position);
        View view;
        // The load-more row sits at page times 20: with one full page, names fill positions 0 to
        // 19 and "last_row" is at 20. A short page has no marker, and its positions never reach
        // this value.
        if (position == (mPagenumber * 20)) {
            view = mInflater.inflate(R.layout.last_row, null);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.v(TAG, "onClick Load More Button");
                    // Sets the waiting state, which the activity clears when the task reports
                    // back.
                    mContext.setWaiting(true);
                    // Sends the current page counter and the metaData from the last reply; the
                    // activity advances the counter when the reply arrives.
                    new RestaurantMenuTask(mContext, mPagenumber, 20, mMetaData,
                            SearchTypes.RESTAURANT_SEARCH, DataSourceIds.RESTAURANT, mRestaurantId, mCategories)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

                }
            });

        } else {
            view = mInflater.inflate(R.layout.list_view, null);
            TextView tv1 = (TextView) view.findViewById(R.id.name);
            tv1.setText(food_name);
            ImageView arrow = (ImageView)view.findViewById(R.id.forward_arrow);
            arrow.setVisibility(View.VISIBLE);
            ImageView img = (ImageView) view.findViewById(R.id.imgPlace);
            // Images are looked up by the "Fooditem"-prefixed id, and a missing or blank id leaves
            // the ImageView as inflated.
            if (mNameToFoodId.get(food_name) != null && !mNameToFoodId.get(food_name).trim().isEmpty()) {
                String mImageNameToSet = ImageUtils.getFoodImagePath(mNameToFoodId.get(food_name));
                if(!mImageNameToSet.trim().isEmpty()) {
                    if (ImageUtils.isFileExists(mImageNameToSet)) {
                        Bitmap bitmap = ImageUtils.getImage(mImageNameToSet, img.getMaxWidth(), img.getMaxHeight());
                        if (bitmap != null)
                            img.setImageBitmap(bitmap);
                    } else {
                        // When the file is not stored yet, a one-entry id-to-URL map asks
                        // FetchImage for just this image; a "FetchImage" notification to the
                        // activity then redraws the list.
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put(mNameToFoodId.get(food_name), mMenuToUrl.get(food_name));
                        if (ImageUtils.isImageListExistsInStorage(map)) {
                            new FetchImage(mContext, map).execute();
                        }
                    }
                }
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, EditFoodActivity.class);
                    // position indexes mRecords directly, which depends on records being appended
                    // in row order; foodItemCode becomes the item's code, and groupId is parsed as
                    // an int to choose the GroupId.
                    FoodItem mItem = new FoodItem(food_name, mRecords.get(position).optString("foodItemCode"),
                            DataSourceIds.RESTAURANT, InputTypeId.ManualSearch);
                    mItem.setGroupId(GroupId.getGroupId(Integer.parseInt(mRecords.get(position).optString("groupId"))));
                    try {
                        mItem.setNewSearch(true);
                        // The item travels as Gson JSON in "food_item", with the raw record in
                        // "JsonRecord" and the caller's MealType passed through.
                        String data = new Gson().toJson(mItem);
                        intent.putExtra("food_item", data);
                        intent.putExtra("JsonRecord", mRecords.get(position).toString());
                        intent.putExtra(mContext.getString(R.string.activity_title), mContext.getString(R.string.title_activity_add_food));
                        intent.putExtra("MealType", mContext.getIntent().getStringExtra("MealType"));
                        // The request code is RestaurantMenuActivity.MENU_FOOD, so a RESULT_OK
                        // comes back through that activity's onActivityResult.
                        mContext.startActivityForResult(intent, RestaurantMenuActivity.MENU_FOOD);
                    } catch (Exception exp) {
                        LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                    }
                }
            });
        }
        return view;
    }
}
