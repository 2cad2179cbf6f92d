/*
 * Describes a form type (its type id, name, data source and active flag) and reads form rows from
 * the content provider at LocalDatabase.getFormUri(). Static helpers build a FormType from the row
 * that matches a type id or name within a FormCategory. Other helpers list type ids or server ids
 * of log-entry forms. Each query runs in a try block that logs any exception and closes the
 * cursor, so a failure yields null or a shorter array instead of propagating. Well-known form ids
 * are kept as constants for callers to compare against.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.Context;
import android.database.Cursor;

import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormType
{
	/**
	 * SURVEY_FORM_ID and CDSS_FORM_ID stay 0 until assigned. CUSTOM_FORM_ID can also be
	 * reassigned, which changes the row getTypeById reads for "CUSTOM_FORM".
	 */
	public static long CUSTOM_FORM_ID = 12;
	public static long SURVEY_FORM_ID;
	public static long CDSS_FORM_ID;

	public static final long URGE = 8;	
	public static final long SMOKE = 7;
	public static final long SLEEP = 11;
	public static final long WORKOUT = 5;
	public static final long MEAL_TYPE_ID = 9;
	public static final long MULTIPLE_SYMPTOMS = 17;
	public static final long APPOINTMENT = 13;
	public static final long WOUND_DRESSING = 15;
	public static final long HOME_SAFETY_CHECKLIST = 16;

	//magic ID for medication
	public static final long MEDICATION_TRACKER = 70001;
	public static final long MEDICATION = 21;
	public static final long MESSAGE = 22;
	public static final long BCSP_MULTIPLE_SYMPTOMS = 24;
    public static final long FOOD_ITEM = 10023;

	//--------------------------------------------------
	private long mTypeId;
	private String mFormName;
	private boolean isActive;

	public enum DataSource
	{
		FOOD(1),
		MEASUREMENTS(2),
		CUSTOM(3),
		EXERCISE(4),
		MEDICATION(5),
		MESSAGES(6),
		SURVEY(7);

		private int mId;

		private DataSource(int id)
		{
			mId = id;
		}

		public int getId()
		{
			return mId;
		}

		/**
		 * Ids 1 to 7 map to the constants in order; any other id gives null, which getDataSourceId
		 * then reports as -1.
		 */
		public static DataSource getDataSourceById(int id)
		{
			DataSource result;

			switch(id)
			{
				case 1:
					result = FOOD;
					break;
				case 2:
					result = MEASUREMENTS;
					break;
				case 3:
					result = CUSTOM;
					break;
				case 4:
					result = EXERCISE;
					break;
				case 5:
					result = MEDICATION;
					break;
				case 6:
					result = MESSAGES;
					break;
				case 7:
					result = SURVEY;
					break;
				default:
					result = null;
			}

			return result;
		}
	}

	private DataSource mDataSource = null;

	public FormType(long id, String name, int dataSourceId, boolean active)
	{
		mTypeId = id;
		mFormName = name;
		
		//medication forms always use the MEDICATION data source
		int dataSourceIdCopy = dataSourceId;
		// Overrides the data source whatever id is passed, so a form named "Medication" with data
		// source 3 ends up with MEDICATION (5); name must be non-null.
		if(name.compareToIgnoreCase("MEDICATION") == 0)
			dataSourceIdCopy = 5;
		mDataSource = DataSource.getDataSourceById(dataSourceIdCopy);


		isActive = active;
	}

	public void setActive(boolean a)
	{
		isActive = a;
	}

	public String getDateTimeFieldName() {
		return "dateTime";
	}

	/**
	 * Returns null for a null category, when no row matches, or on any exception.
	 */
	public static FormType getTypeById(long id, FormCategory category, Context context)
	{
		FormType curType = null;
		Cursor cursor = null;

		if(category == null)
			return null;

		try
		{
		// The category is matched by its numeric id, not its name, and only the first row is used
		// when several match.
		cursor = context.getContentResolver().query(LocalDatabase.getFormUri(), null, "type_id=? AND category=?",
			new String[]{String.valueOf(id), String.valueOf(category.getId())}, null);

		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				
				int typeId = cursor.getInt(cursor.getColumnIndex("type_id"));
				int dataSourceId = cursor.getInt(cursor.getColumnIndex("data_source"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				// Rows backed by the CUSTOM or SURVEY data source get the fixed names CUSTOM_FORM
				// or SURVEY, the same names that getTypeByName routes back here by id.
				if(dataSourceId == DataSource.CUSTOM.getId())
					name = "CUSTOM_FORM";
				else if(dataSourceId == DataSource.SURVEY.getId())
					name = "SURVEY";			

				boolean active = cursor.getInt(cursor.getColumnIndex("active")) == 1;
				curType = new FormType(typeId, name, dataSourceId, active);
				cursor.close();
			}
			else
				cursor.close();
		}
		}
		catch (Exception exp) {
			LogManager.getLogManager(context).log(LogType.ERROR, exp);
			if(cursor!=null)
				cursor.close();
		}

		return curType;
	}	

	//utility function, return list of all available supported types of log data
	public static Long[] getAvailableLogTypes(Context context)
	{
		Cursor cursor = null;
		List<Long> listTypes = new ArrayList<>();
		FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
		try
		{
			// Excludes MESSAGE (22), the custom form id and the survey id; while SURVEY_FORM_ID is
			// unset, this also excludes type id 0.
			cursor = context.getContentResolver().query(LocalDatabase.getFormUri(), new String[]{"DISTINCT type_id"}, "category=? AND type_id<>? AND type_id<>? AND type_id<>?",
					new String[]{String.valueOf(category.getId()), String.valueOf(FormType.MESSAGE),
							String.valueOf(CUSTOM_FORM_ID), String.valueOf(SURVEY_FORM_ID)}, null);

			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						Long typeId = cursor.getLong(cursor.getColumnIndex("type_id"));
						if(!listTypes.contains(typeId))
							listTypes.add(typeId);

						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}
		catch (Exception exp)
		{
			LogManager.getLogManager(context).log(LogType.ERROR, exp);
			if(cursor != null)
				cursor.close();
		}

		// The custom form id is appended last on every path, even when the query fails, so the
		// result always has at least one element; rows of type 5, 9 and 22 give [5, 9, 12].
		listTypes.add(CUSTOM_FORM_ID);

		// toArray returns Object[], and copyOf with Long[].class turns it into a Long[].
		return Arrays.copyOf(listTypes.toArray(), listTypes.size(), Long[].class);
	}

	//utility function, return list of all supported types of log data that are active to use for displaying the dropdown
	public static Long[] getSupportedLogTypes(Context context)
	{
		Cursor cursor = null;
		List<Long> listTypes = new ArrayList<>();
		FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
		try
		{
		// Only active rows are read. Type 12 is a literal here, so reassigning CUSTOM_FORM_ID
		// doesn't change this filter, and unlike getAvailableLogTypes the rows aren't
		// de-duplicated.
		cursor = context.getContentResolver().query(LocalDatabase.getFormUri(), new String[]{"type_id"}, "active=1 AND type_id <> 12 AND category=?",
			new String[]{String.valueOf(category.getId())}, null);

		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Long typeId = cursor.getLong(cursor.getColumnIndex("type_id"));
					listTypes.add(typeId);

					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		}
		catch (Exception exp) {
			LogManager.getLogManager(context).log(LogType.ERROR, exp);
			if(cursor!=null)
				cursor.close();
		}

		return Arrays.copyOf(listTypes.toArray(), listTypes.size(), Long[].class);
	}

	//stores the profile forms of a program
	public static void addProgramProfileForms(Context context, String programName, String profileForms)
	{
		// The forms are stored as text in the "ProgramProfileForms" StoredHashMap, keyed by
		// program name.
		StoredHashMap.addHashMapEntry(context, "ProgramProfileForms", programName, profileForms);
	}

	//utility function, return server ids of all active custom log forms
	public static Long[] getSupportedCustomLogTypes(Context context)
	{
		Cursor cursor = null;
		List<Long> listTypes = new ArrayList<>();
		FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
		try
		{
			// Selects the active custom forms of the log-entry category and collects their
			// server_id column instead of type_id, because all of these rows share type 12.
			cursor = context.getContentResolver().query(LocalDatabase.getFormUri(), null, "active=1 AND type_id == 12 AND category=?",
					new String[]{String.valueOf(category.getId())}, null);

			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						Long typeId = cursor.getLong(cursor.getColumnIndex("server_id"));
						listTypes.add(typeId);

						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}
		catch (Exception exp) {
			LogManager.getLogManager(context).log(LogType.ERROR, exp);
			if(cursor!=null)
				cursor.close();
		}

		return Arrays.copyOf(listTypes.toArray(), listTypes.size(), Long[].class);
	}

	public boolean isActive()
	{
		return isActive;
	}

	public long getTypeId()
	{
		return mTypeId;
	}

	public String getName()
	{
		return mFormName;
	}
	
	public static FormType getTypeByName(String formName, FormCategory category, Context context)
	{
		FormType curType = null;
		// The names CUSTOM_FORM and SURVEY, matched case-sensitively, are resolved through
		// getTypeById with the static ids; every other name is matched against the name column.
		if(formName.compareTo("CUSTOM_FORM") == 0)
			curType = getTypeById(FormType.CUSTOM_FORM_ID, category, context);
		else if(formName.compareTo("SURVEY") == 0)
			curType = getTypeById(FormType.SURVEY_FORM_ID, category, context);
		else
		{
			Cursor cursor = null;

			// Checked only on this branch; getTypeById does its own null check.
			if(category == null)
				return null;

			try{

				cursor = context.getContentResolver().query(LocalDatabase.getFormUri(), null, "name=? AND category=?",
					new String[]{formName, String.valueOf(category.getId())}, null);
			
				if(cursor != null)
				{
					if(cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						int typeId = cursor.getInt(cursor.getColumnIndex("type_id"));
						int dataSourceId = cursor.getInt(cursor.getColumnIndex("data_source"));
						boolean active = cursor.getInt(cursor.getColumnIndex("active")) == 1;
						// Unlike getTypeById, the given name is kept, even for custom or survey
						// data sources.
						curType = new FormType(typeId, formName, dataSourceId, active);
						cursor.close();
					}
					else
						cursor.close();
				}
			}
			catch(Exception exp)
			{
				LogManager.getLogManager(context).log(LogType.ERROR, exp);
				if(cursor != null)
					cursor.close();
			}
		}
		
		return curType;
	}

	//true if the log type has a native form
	public static boolean isNativeForm(long logId)
	{
		boolean result = false;
		// Nine ids count as native, such as 5 (WORKOUT) and 22 (MESSAGE), while URGE, APPOINTMENT,
		// HOME_SAFETY_CHECKLIST and MEDICATION_TRACKER do not.
		if(logId == FormType.MESSAGE ||
				logId == FormType.BCSP_MULTIPLE_SYMPTOMS ||
				logId == FormType.MEDICATION ||
				logId == FormType.SLEEP ||
				logId == FormType.WOUND_DRESSING ||
				logId == FormType.MULTIPLE_SYMPTOMS ||
				logId == FormType.SMOKE ||
				logId == FormType.WORKOUT ||
				logId == FormType.MEAL_TYPE_ID)
			result = true;
		
		return result;
	}

	public int getDataSourceId()
	{
		// -1 marks a data source id outside 1 to 7.
		return mDataSource != null ? mDataSource.getId() : -1;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
