/*
 * Defines three filter choices, each with a string-resource label, an id from 1 to 3 and a
 * negative log type id. Constants are found by id, or by their label as resolved through the
 * application context.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.R;

public enum FilterType
{
	Log_Entries(R.string.lbl_log_entries, 1, -12),
	Sensors(R.string.lbl_sensors, 2, -11),
	Journal_with_msg(R.string.lbl_journal_with_msg, 3, -10);



	private int mLabel, mId;
	//magic ids to determine filter type
	private long mLogTypeId;

	FilterType(int label, int id, long logTypeId)
	{
		mLabel = label;
		mId = id;
		mLogTypeId = logTypeId;
	}

	/**
	 * Ids outside 1 to 3 return null.
	 */
	public static FilterType getMealTypeById(int id) {
		FilterType mealType;

		switch (id) {
		case 1: {
			mealType = Log_Entries;
			break;
		}
		case 2: {
			mealType = Sensors;
			break;
		}
		case 3: {
			mealType = Journal_with_msg;
			break;
		}
		default: {
			mealType = null;
			break;
		}

		}
		return mealType;
	}

	public static FilterType getFilterTypeByName(String name)
	{
		// Compares against the label in the current locale, ignoring case, so the result depends
		// on the app's string resources; a null name throws.
		if (name.compareToIgnoreCase(Journal_with_msg.getLabel()) == 0)
			return FilterType.Journal_with_msg;
		else if (name.compareToIgnoreCase(Sensors.getLabel()) == 0)
			return FilterType.Sensors;
		else if (name.compareToIgnoreCase(Log_Entries.getLabel()) == 0)
			return FilterType.Log_Entries;
		else
			return null;
	}

	public String getLabel()
	{
		return ApplicationData.getAppContext().getString(mLabel);
	}

	public int getId()
	{
		return mId;
	}

	public long getLogTypeId() {
		return mLogTypeId;
	}
}
