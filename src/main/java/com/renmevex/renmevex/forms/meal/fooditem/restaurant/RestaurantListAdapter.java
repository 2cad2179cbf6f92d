/*
 * Lists restaurant names in a ListView, each with an optional stored or downloaded image, and
 * supports text search through a Filter. The activity hands in the names, then the name-to-URL,
 * name-to-image-id and name-to-restaurant-id maps through the setters, and getView looks up all
 * three by the row's name. getCount and getItem read temporarylist, which starts as the full list
 * and is replaced by each filter result, so row positions refer to the current filtered list.
 * Tapping a row opens RestaurantCategoryActivity for a result, passing the restaurant id and the
 * caller's MealType.
 */
package com.renmevex.renmevex.forms.meal.fooditem.restaurant;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.util.FetchImage;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RestaurantListAdapter extends BaseAdapter implements Filterable{

    private SuperActionBarActivity mContext;
    private LayoutInflater mInflater;
    /**
     * Static, so every adapter instance reads and replaces the same visible list; the filter swaps
     * it without touching mRestaurantList, the unfiltered source.
     */
    private static List<String> temporarylist;
    private List<String> mRestaurantList = new ArrayList<String>();
    private static HashMap<String, String> mNameToUrl = new HashMap<String, String>();
    private static HashMap<String, String> mNameToRestId = new HashMap<String, String>();
    private String TAG = "RestaurantListAdapter";
    private HashMap<String, Integer> mNameToId = new HashMap<String, Integer>();

    RestaurantListAdapter(SuperActionBarActivity context, List<String> restNames) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRestaurantList = restNames;
        // Both fields start as the same list object, so before any filtering the visible rows are
        // exactly the names passed in.
        temporarylist = mRestaurantList;
    }

    public void setRestaurantImage(HashMap<String, String> url) {
        mNameToUrl = url;
    }

    public void setNameToRestId(HashMap<String, String> ids) {
        mNameToRestId = ids;
    }

    public void setNameToId(HashMap<String, Integer> mNameToId) {
        this.mNameToId = mNameToId;
    }

    @Override
    public int getCount() {
        return temporarylist.size();
    }

    @Override
    public Object getItem(int position) {
        return temporarylist.get(position);
    }

    @Override
    public long getItemId(int position) {
        //Returning 0
        return 0;
    }

    @Override
    public Filter getFilter() {

        return new SearchFilter();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The name is the key for every map below, so two restaurants with the same name share one
        // image and one id.
        final String restaurant_name = (String) getItem(position);
        View view = mInflater.inflate(R.layout.list_view, null);
        // A row gets an image only when a URL is known for its name; a name without a URL leaves
        // the ImageView as inflated.
        if (mNameToUrl.get(restaurant_name) != null) {
            ImageView img = (ImageView) view.findViewById(R.id.imgPlace);

            String mImageName = "";
            if(mNameToRestId.get(restaurant_name) != null && !mNameToRestId.get(restaurant_name).trim().isEmpty())
                mImageName = ImageUtils.getFoodImagePath(mNameToRestId.get(restaurant_name));
            if(!mImageName.trim().isEmpty()) {
                if (ImageUtils.isFileExists(mImageName)) {
                    // The stored file is decoded at the ImageView's maximum size; a null decode
                    // leaves the view unchanged.
                    Bitmap bitmap = ImageUtils.getImage(mImageName, img.getMaxWidth(), img.getMaxHeight());
                    if(bitmap != null)
                        img.setImageBitmap(bitmap);
                } else {
                    // A one-entry map of image id to URL, so FetchImage downloads just this row's
                    // image, and only when ImageUtils.isImageListExistsInStorage accepts the map.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(mNameToRestId.get(restaurant_name), mNameToUrl.get(restaurant_name));
                    if (ImageUtils.isImageListExistsInStorage(map)) {
                        new FetchImage(mContext, map).execute();
                    }
                }
            }
        }
        TextView tv1 = (TextView) view.findViewById(R.id.name);
        tv1.setText(restaurant_name);
        ImageView arrow = (ImageView)view.findViewById(R.id.forward_arrow);
        arrow.setVisibility(View.VISIBLE);
        // restaurant_name is captured as final, so the click opens the screen for the restaurant
        // shown in this row even if the list is filtered again later.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RestaurantCategoryActivity.class);
                intent.putExtra("restaurant_id", mNameToId.get(restaurant_name));
                intent.putExtra("MealType", mContext.getIntent().getStringExtra("MealType"));
                mContext.startActivityForResult(intent, RestaurantListActivity.MENU_FOOD);
            }
         });
        return view;
    }

    class SearchFilter extends Filter
    {

        public SearchFilter(){

        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result=new FilterResults();
            ArrayList<String> FilteredList=new ArrayList<String>();
            // A non-empty query keeps names that contain it as a case-insensitive substring, e.g.
            // "piz" keeps "Blue Pizza" and drops "Cafe Uno"; a null or empty query returns the
            // whole source list.
            if (constraint != null && constraint.length() != 0) {
                for (String data : mRestaurantList){
                    if(data.toLowerCase().contains(constraint.toString().toLowerCase())){
                        FilteredList.add(data);
                    }
                }
                result.values = FilteredList;
                result.count = FilteredList.size();

            } else {
                Log.i(TAG, "No filter implemented we return all the list");
                result.values = mRestaurantList;
                result.count = mRestaurantList.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replacing temporarylist and notifying makes getCount and getItem switch to the
            // filtered names on the next layout pass.
            temporarylist = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return super.convertResultToString(resultValue);
        }
    }
}
