/*
 * Represents a tracker category as an integer id and a label, kept as entries of a stored map
 * under the key "TrackerCategory". addTrackerCategory writes an entry, and getTrackerCategoryById
 * and getAllCategory rebuild objects from these entries.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.Context;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class TrackerCategory {

	private int mId;
	private String mLabel;

	public static void addTrackerCategory(Context context, Integer id,
			String label) {
		StoredHashMap.addHashMapEntry(context,
				"TrackerCategory", id.toString(), label);
	}

	/**
	 * Returns null when the stored label is missing or empty.
	 */
	public static TrackerCategory getTrackerCategoryById(Context context,
			Integer id) {
		TrackerCategory trackerCategory = null;
		String label = StoredHashMap.getMapValue(context,
				"TrackerCategory", id.toString());
		if (label != null && label.length() != 0) {
			trackerCategory = new TrackerCategory(id, label);
		}
		return trackerCategory;
	}

	/**
	 * Builds one category per stored key; a key that does not parse as an int is logged and
	 * skipped.
	 */
	public static Collection<TrackerCategory> getAllCategory(Context context) {
		List<TrackerCategory> trackerCategories = new ArrayList<TrackerCategory>();
		TrackerCategory category = null;
		String label;
		Set<String> ids = StoredHashMap.getKeySet(context,
				"TrackerCategory");
		for (String id : ids) {
			label = StoredHashMap.getMapValue(context,
					"TrackerCategory", id);
			try {
				category = new TrackerCategory(Integer.parseInt(id), label);
				trackerCategories.add(category);
			} catch (Exception exp) {
				LogManager.getLogManager(context).log(LogType.ERROR, exp);
			}
		}
		return trackerCategories;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mLabel;
	}

	public TrackerCategory(int id, String label) {
		mId = id;
		mLabel = label;
	}

	/**
	 * Turns underscores into spaces and capitalizes each word, so "HEART_RATE" becomes "Heart
	 * Rate". If any word is one character long or empty, as with "A_B" or a double underscore, the
	 * raw label is returned unchanged.
	 */
	@Override
	public String toString() {
		String[] tokens = mLabel.replace("_", " ").split(" ");
		String retVal = "";
		for (int index = 0; index < tokens.length; index++) {
			if (tokens[index].length() <= 1) {
				return mLabel;
			}
			retVal += tokens[index].substring(0, 1).toUpperCase();
			retVal += tokens[index].substring(1).toLowerCase();
			retVal += " ";
		}
		return retVal.trim();
	}
}
