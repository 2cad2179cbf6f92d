/*
 * Keeps a process-wide registry of form categories in a static insertion-ordered map keyed by
 * category name. The lookups fill it with seven built-in categories, ids 1 to 7, when the map is
 * missing or empty, and addCategory can add more. Because the lookups only load the built-ins into
 * an empty map, init must run before addCategory if both are wanted.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.Context;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class FormCategory
{
	private int mId;
	private String mCategoryName;
	protected static Context mContext;

	private static LinkedHashMap<String, FormCategory> mFormCategoryData;

	public static Collection<FormCategory> getAllCategories()
	{
		if(mFormCategoryData == null || mFormCategoryData.size() == 0 )
			init();
		return mFormCategoryData.values();
	}
	/**
	 * Running this again replaces the seven entries with fresh objects under the same names and
	 * leaves added categories in place.
	 */
	public static void init ()
	{
		if(mFormCategoryData == null)
			mFormCategoryData = new LinkedHashMap<>();

		FormCategory category = new FormCategory(1, "LOG_ENTRY_FORM");
		mFormCategoryData.put("LOG_ENTRY_FORM", category);

		category = new FormCategory(2, "TRACKER_FORM");
		mFormCategoryData.put("TRACKER_FORM", category);

		category = new FormCategory(3, "PROFILE_FORM");
		mFormCategoryData.put("PROFILE_FORM", category);

		category = new FormCategory(4, "HIDDEN");
		mFormCategoryData.put("HIDDEN", category);

		category = new FormCategory(5, "USER_PROFILE_FORM");
		mFormCategoryData.put("USER_PROFILE_FORM", category);
        
		category = new FormCategory(6, "PROVIDER_PROFILE_FORM");
		mFormCategoryData.put("PROVIDER_PROFILE_FORM", category);
        
        category = new FormCategory(7, "CHILD_FORM");
        mFormCategoryData.put("CHILD_FORM", category);

	}

	private FormCategory(int id, String name)
	{
		mId = id;
		mCategoryName = name;
	}

	public int getId()
	{
		return mId;
	}

	public String getCategoryName()
	{
		return mCategoryName;
	}

	public static FormCategory getCategoryFromName(String name)
	{
		if(mFormCategoryData == null || mFormCategoryData.size() == 0 )
			init();
		// Linear scan, and names match case-sensitively.
		Iterator<FormCategory> iterator = mFormCategoryData.values().iterator();
		while (iterator.hasNext()) {
			FormCategory formCategory = iterator.next();
			if (formCategory.getCategoryName().equals(name))
				return formCategory;
		}
		return null;
	}

	public static FormCategory getCategoryFromId(int id)
	{
		if(mFormCategoryData == null || mFormCategoryData.size() == 0 )
			init();
		// If two categories share an id, the one inserted first wins.
		Iterator<FormCategory> iterator = mFormCategoryData.values().iterator();
		while (iterator.hasNext()) {
			FormCategory formCategory = iterator.next();
			if (formCategory.getId() == id)
				return formCategory;
		}
		return null;
	}

	public static void addCategory(FormCategory ctg) {
		if(mFormCategoryData == null)
			mFormCategoryData = new LinkedHashMap<>();

		// An existing category with the same name is replaced.
		mFormCategoryData.put( ctg.getCategoryName(), ctg);

	}
}
