/*
 * Lists category names for RestaurantCategoryActivity and opens the menu screen for a tapped one.
 * The constructor copies the map's keys into mCategoryList in the map's iteration order, which
 * fixes the row positions that getCount, getItem and getView use. setRestaurantId must be called
 * before rows are tapped, since each click sends the stored id. Clicks start the menu screen
 * through the host activity so that its onActivityResult receives the MENU_FOOD result.
 */
package com.renmevex.renmevex.forms.meal.fooditem.restaurant;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RestaurantCategoryAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private SuperActionBarActivity mContext;
	private List<String> mCategoryList= new ArrayList<String>();
	private HashMap<String,Integer> mCategoryToId = new HashMap<String, Integer>();
	private int mRestaurantId;
	private String TAG = "RestaurantListAdapter";

	RestaurantCategoryAdapter(SuperActionBarActivity context, HashMap<String, Integer> categoryToId) {

		mContext = context;
	
		mCategoryToId = categoryToId;
		// Row order is whatever order the passed map iterates its keys in.
		for(String category : categoryToId.keySet()){
			mCategoryList.add(category);
		}
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	
	public void setRestaurantId(int restaurantId) {
		mRestaurantId = restaurantId;
	}

	@Override
	public int getCount() {
		return mCategoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCategoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are told apart only by position through getItem.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
	
		final String category_name = (String) getItem(position);
		// A fresh row is inflated on each call; the place image is hidden and the forward arrow
		// shown.
		View view = mInflater.inflate(R.layout.list_view, null);
		view.findViewById(R.id.imgPlace).setVisibility(View.GONE);
		TextView category_name_tv = (TextView) view.findViewById(R.id.name);
		category_name_tv.setText(category_name);
		// The left padding is set to the top padding value while the other sides keep their own.
		category_name_tv.setPadding(category_name_tv.getPaddingTop(), category_name_tv.getPaddingTop(), category_name_tv.getPaddingRight(), category_name_tv.getPaddingBottom());
		((ImageView)view.findViewById(R.id.forward_arrow)).setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes a single category name in "categories" and forwards "MealType" from the
				// host's intent. The cast below requires the host to be a
				// RestaurantCategoryActivity, and the request code is its MENU_FOOD.
				Intent intent = new Intent(mContext,RestaurantMenuActivity.class);
				intent.putExtra("restaurant_id", mRestaurantId);	
				List<String> categoryIdList = new ArrayList<String>();
				categoryIdList.add(category_name);
				intent.putExtra("MealType",mContext.getIntent().getStringExtra("MealType"));
				intent.putStringArrayListExtra("categories",(ArrayList<String>) categoryIdList);
				((RestaurantCategoryActivity)mContext).startActivityForResult(intent, RestaurantCategoryActivity.MENU_FOOD);			
			}
		});
		return view;
	}

}
