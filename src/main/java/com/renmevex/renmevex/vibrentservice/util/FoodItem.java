/*
 * Holds one food entry: its identity, serving size, nutrient values, image links and two state
 * flags. The constructor sets the name, food code, data source and input type. Every other field
 * keeps its Java default until a setter fills it. compareFoodItem decides whether two entries
 * stand for the same logged item, using identity and serving fields only and ignoring nutrients.
 */
package com.renmevex.renmevex.vibrentservice.util;

import android.graphics.Bitmap;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Represents the various fields of a Food Item(Fooditem)
 */
public class FoodItem implements Serializable {

	public static final String FOODITEM_CONSTANT = "Fooditem";
	private String mFoodItemName;
	private URL mUrl;
	private URL[] mImageUrls;
	private Bitmap mBitmap;

	private double mCalories;
	/**
	 * Starts at 0 and takes part in compareFoodItem, so entries that never get a portion code
	 * still compare equal on it.
	 */
	private long mPortionCode = 0L;
	private String mVignetFoodCode;
	private String mUpc;
	private double mNoOfServings;
	private InputTypeId mInputTypeId;
	private double mProtein;
	private double mCarbs;
	private double mFat;
	private double mSugar;
	private double mSodium;
	private double mFibre;
	private String mPortionDescription;
	private String mCategory;
	private double mCholesterol;
	private GroupId mGroupId;
	/**
	 * Defaults to 0 until setServerId is called, and is compared exactly in compareFoodItem.
	 */
	private int mServerId;
	/**
	 * Starts true and changes only through setNewSearch.
	 */
	private boolean mNewSearch = true;
	private DataSourceIds mDataSourceIds;
	/**
	 * Cleared in the constructor. setDeleted can only set it, and no member resets it.
	 */
	private boolean mDeleted;

	public FoodItem(String foodItemName, String foodCode, DataSourceIds dataSourceIds,
					InputTypeId inputTypeId) {
		mFoodItemName = foodItemName;
		mVignetFoodCode = foodCode;
		mDataSourceIds = dataSourceIds;
		mInputTypeId = inputTypeId;
		mDeleted = false;
	}

	/**
	 * Name and code match ignoring case, so "Apple" equals "APPLE". Server id, servings and
	 * portion code must match exactly; servings 1.0 and 1.0000001 differ because the doubles are
	 * compared with ==. A null name or code on either item throws NullPointerException.
	 */
	public boolean compareFoodItem(FoodItem foodItem) {
		boolean result = false;
		if (this.mFoodItemName.compareToIgnoreCase(foodItem.getFoodItemName()) == 0 &&
				this.mVignetFoodCode.compareToIgnoreCase(foodItem.getVignetFoodCode()) == 0 &&
				this.mServerId == foodItem.getServerId() && this.getNoOfServings() == foodItem.getNoOfServings() &&
				this.mPortionCode == foodItem.getPortionCode())
			result = true;

		return result;
	}

	public void setDeleted () {
		mDeleted = true;
	}

	public void setNewSearch (boolean search) {
		mNewSearch = search;
	}

	public boolean isNewSearch () {
		return mNewSearch;
	}

	public boolean isDeleted () {
		return mDeleted;
	}

	public DataSourceIds getDataSourceIds () {
		return mDataSourceIds;
	}

	/**
	 * The result has the same length as the input, so positions line up with the given paths. A
	 * null or empty path leaves a null slot. A malformed path also leaves a null slot and logs the
	 * error, and the remaining paths are still converted.
	 */
	public void setImageUrls (String[] imagepaths) {
		this.mImageUrls = new URL[imagepaths.length];
		for (int i = 0; i < imagepaths.length; i++) {
			try {
				if (imagepaths[i] != null && imagepaths[i].length() > 0) {
					URL url = new URL(imagepaths[i]);
					this.mImageUrls[i] = url;
				}
			}
			catch (MalformedURLException e) {
				LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, e);
			}

		}

	}

	/**
	 * Hands out the stored array itself, so a change made by a caller shows up in this item.
	 */
	public URL[] getImageUrls () {
		return mImageUrls;
	}

	public String getUPC () {
		return mUpc;
	}

	public void setUPC (String mUpc) {
		this.mUpc = mUpc;
	}

	public String getFoodItemName () {
		return mFoodItemName;
	}

	public double getCalories () {
		return mCalories;
	}

	public void setCalories (double mCalories) {
		this.mCalories = mCalories;
	}

	public double getCholesterol () {
		return mCholesterol;
	}

	public void setCholesterol (double mCholesterol) {
		this.mCholesterol = mCholesterol;
	}

	public String getVignetFoodCode () {
		return mVignetFoodCode;
	}

	public void setVignetFoodCode (String mVignetFoodCode) {
		this.mVignetFoodCode = mVignetFoodCode;
	}

	public InputTypeId getInputTypeId () {
		return mInputTypeId;
	}

	public void setInputTypeId (InputTypeId mInputTypeId) {
		this.mInputTypeId = mInputTypeId;
	}

	public double getNoOfServings () {
		return mNoOfServings;
	}

	public void setNoOfServings (double mNoOfServings) {
		this.mNoOfServings = mNoOfServings;
	}

	public long getPortionCode () {
		return mPortionCode;
	}

	public void setPortionCode (long mPortionCode) {
		this.mPortionCode = mPortionCode;
	}

	public URL getUrl () {
		return mUrl;
	}

	public void setUrl (URL mUrl) {
		this.mUrl = mUrl;
	}

	public Bitmap getBitmap () {
		return mBitmap;
	}

	public void setBitmap (Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}

	public GroupId getGroupId () {
		return mGroupId;
	}

	public void setGroupId (GroupId mGroupId) {
		this.mGroupId = mGroupId;
	}

	public double getProtein () {
		return mProtein;
	}

	public void setProtein (double mProtein) {
		this.mProtein = mProtein;
	}

	public double getCarbs () {
		return mCarbs;
	}

	public void setCarbs (double mCarbs) {
		this.mCarbs = mCarbs;
	}

	public double getFat () {
		return mFat;
	}

	public void setFat (double mFat) {
		this.mFat = mFat;
	}

	public double getSugar () {
		return mSugar;
	}

	public void setSugar (double mSugar) {
		this.mSugar = mSugar;
	}

	public double getSodium () {
		return mSodium;
	}

	public void setSodium (double mSodium) {
		this.mSodium = mSodium;
	}

	public double getFibre () {
		return mFibre;
	}

	public void setFibre (double mFibre) {
		this.mFibre = mFibre;
	}

	public String getPortionDescription () {
		return mPortionDescription;
	}

	public void setPortionDescription (String mPortionDescription) {
		this.mPortionDescription = mPortionDescription;
	}

	public String getCategory () {
		return mCategory;
	}

	public void setCategory (String mCategory) {
		this.mCategory = mCategory;
	}

	public int getServerId () {
		return mServerId;
	}

	public void setServerId (int mServerId) {
		this.mServerId = mServerId;
	}
}
