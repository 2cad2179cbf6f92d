/*
 * Describes a kind of tracker: its id, label, display name, data source, badge calculation, weekly
 * flag, category and the form names it logs to. Types are stored as rows behind the tracker type
 * URI, and the tracker-to-form mapping lives in a separate table keyed by tracker_id.
 * getTrackerTypeById, getTrackerTypeByName and getAllTrackerTypes each read a type row and build
 * its category from that row's category_id and category_label columns. They then query the mapping
 * for the type's form names. The constructor is private, so objects come only from these readers.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TrackerType {

	private int mId;
	private String mLabel;
	private String mName;

	public Badge.BADGE_CALCULATION mBadgeLogic;
	private boolean bWeekly;
	private TrackerCategory mCategory;
	private FormType.DataSource mDataSource;
	/**
	 * Form names in the order the mapping query returned them; null when no mapping rows exist.
	 */
	private List<String> mLogNameList;

	public boolean getWeeklyCalculation() {
		return bWeekly;
	}

	public Badge.BADGE_CALCULATION getBadgeLogic() {
		return mBadgeLogic;
	}

	public int getId() {
		return mId;
	}

	public TrackerCategory getCategory() {
		return mCategory;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Inserts one type row. A label equal to MEDICATION_TRACKER, ignoring case, overrides
	 * dataSource with MEDICATION. The category's id and name are copied into the row, so later
	 * reads do not consult the stored category map. dataSource, badgeCalculation and category must
	 * be non-null because they are read before the try. Exceptions from the insert are logged, not
	 * thrown.
	 */
	public static void addTrackerType(Context context, Integer id,
			String label, String name, FormType.DataSource dataSource,
			Badge.BADGE_CALCULATION badgeCalculation, boolean bWeekly,
			TrackerCategory category) {
		if (label.compareToIgnoreCase("MEDICATION_TRACKER") == 0)
			dataSource = FormType.DataSource.MEDICATION;

		ContentValues cv = new ContentValues();
		cv.put("id", id);

		cv.put("label", label);
		cv.put("name", name);
		// Enums are stored by id and read back with getDataSourceById and getBadgeLogicById.
		// is_weekly is stored as 1 or 0 and read back as true only for 1.
		cv.put("data_source", dataSource.getId());
		cv.put("badge_calculation",
				badgeCalculation.getId());
		cv.put("is_weekly", bWeekly ? 1 : 0);
		cv.put("category_id",
				category.getId());
		cv.put("category_label",
				category.getName());
		try {

			context.getContentResolver().insert(
					LocalDatabase.getTrackerTypeUri(), cv).getLastPathSegment();
		} catch (Exception exp) {
			LogManager.getLogManager(context).log(LogType.ERROR, exp);
		}

	}

	/**
	 * Sets the in-memory list as given and replaces the stored mapping. All rows for this id are
	 * deleted first, then one row is inserted per form name. A failed insert is logged and the
	 * loop goes on with the next name.
	 */
	public void setLogType(Context context, ArrayList<String> formNameList) {
		mLogNameList = formNameList;
		ContentValues cv = new ContentValues();

		LocalDatabase.deleteFormMapforTracker(mId);

		for (String formName : formNameList) {
			cv.put("tracker_id", mId);
			cv.put("form_name", formName);

			try {
				context.getContentResolver().insert(
						LocalDatabase.getTrackerToFormMapUri(), cv).getLastPathSegment();
			} catch (Exception exp) {
				LogManager.getLogManager(context).log(LogType.ERROR, exp);
			}
			cv.clear();
		}
	}

	public List<String> getLogNameList() {
		return mLogNameList;
	}

	/**
	 * Returns the first mapped form name, or null when there is none.
	 */
	public String getLogName() {
		return mLogNameList != null && mLogNameList.size() > 0 ? mLogNameList
				.get(0) : null;
	}

	public FormType.DataSource getDataSource() {
		return mDataSource;
	}

	/**
	 * Returns the types mapped to a form name, or null when the query gives no rows. Each mapped
	 * tracker_id is resolved with getTrackerTypeById, which costs two more queries per row. An id
	 * with no type row adds null to the list.
	 */
	public static List<TrackerType> getTrackerTypesForLogName(Context context,
			String logName) {
		Cursor cursor = context.getContentResolver().query(
				LocalDatabase.getTrackerToFormMapUri(), null,
				"form_name=?",
				new String[] { logName }, null);
		List<TrackerType> types = null;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				types = new ArrayList<TrackerType>();
				while (!cursor.isAfterLast()) {
					Integer trackerId;
					try {
						trackerId = cursor.getInt(cursor
								.getColumnIndex("tracker_id"));
						TrackerType trackerType = getTrackerTypeById(context,
								trackerId);
						types.add(trackerType);
					} catch (Exception exp) {
						LogManager.getLogManager(context).log(LogType.ERROR,
								exp);
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return types;
	}

	/**
	 * Returns the form names mapped to a type id, or null when there are none. A row that fails to
	 * read is logged and skipped.
	 */
	public static List<String> getLogNamesforTracker(Context context,
			Integer trackerId) {
		Cursor cursor = context.getContentResolver().query(
				LocalDatabase.getTrackerToFormMapUri(), null,
				"tracker_id=?",
				new String[] { trackerId.toString() }, null);
		List<String> formNameList = null;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				try {
					cursor.moveToFirst();

					formNameList = new ArrayList<String>();
					while (!cursor.isAfterLast()) {
						try {
							String logName = cursor
									.getString(cursor
											.getColumnIndex("form_name"));
							formNameList.add(logName);
						} catch (Exception exp) {
							LogManager.getLogManager(context).log(
									LogType.ERROR, exp);
						}
						cursor.moveToNext();
					}
				} catch (Exception e) {
					LogManager.getLogManager(context).log(LogType.ERROR, e);
				}
			}
			cursor.close();
		}
		return formNameList;
	}

	/**
	 * Reads only the first matching row. Returns null when there is no row or when any column read
	 * fails; the failure is logged.
	 */
	public static TrackerType getTrackerTypeById(Context context, Integer id) {
		Cursor cursor = context.getContentResolver().query(
				LocalDatabase.getTrackerTypeUri(), null,
				"id=?",
				new String[] { id.toString() }, null);
		TrackerType type = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				Integer trackerTypeId;
				try {
					trackerTypeId = cursor
							.getInt(cursor
									.getColumnIndex("id"));
					String trackerLabel = cursor
							.getString(cursor
									.getColumnIndex("label"));
					String trackerName = cursor
							.getString(cursor
									.getColumnIndex("name"));
					FormType.DataSource dataSource = FormType.DataSource
							.getDataSourceById(cursor.getInt(cursor
									.getColumnIndex("data_source")));
					Badge.BADGE_CALCULATION badgeCalculation = Badge.BADGE_CALCULATION
							.getBadgeLogicById(cursor.getInt(cursor
									.getColumnIndex("badge_calculation")));
					boolean bWeekly = cursor
							.getInt(cursor
									.getColumnIndex("is_weekly")) == 1;
					TrackerCategory category = new TrackerCategory(
							cursor.getInt(cursor
									.getColumnIndex("category_id")),
							cursor.getString(cursor
									.getColumnIndex("category_label")));
					type = new TrackerType(trackerTypeId, trackerLabel,
							trackerName, dataSource, badgeCalculation, bWeekly,
							category, getLogNamesforTracker(context,
									trackerTypeId));
				} catch (Exception exp) {
					LogManager.getLogManager(context).log(LogType.ERROR, exp);
				}
			}
			cursor.close();
		}
		return type;
	}

	/**
	 * Matches on the label column, not the display name, and returns null in the same cases as
	 * getTrackerTypeById.
	 */
	public static TrackerType getTrackerTypeByName(Context context, String name) {
		Cursor cursor = context
				.getContentResolver()
				.query(LocalDatabase.getTrackerTypeUri(),
						null,
						"label=?",
						new String[] { name }, null);
		TrackerType type = null;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				try {
					FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
					int trackerTypeId = cursor
							.getInt(cursor
									.getColumnIndex("id"));
					String trackerLabel = cursor
							.getString(cursor
									.getColumnIndex("label"));
					String trackerName = cursor
							.getString(cursor
									.getColumnIndex("name"));
					FormType.DataSource dataSource = FormType.DataSource
							.getDataSourceById(cursor.getInt(cursor
									.getColumnIndex("data_source")));
					Badge.BADGE_CALCULATION badgeCalculation = Badge.BADGE_CALCULATION
							.getBadgeLogicById(cursor.getInt(cursor
									.getColumnIndex("badge_calculation")));
					boolean bWeekly = cursor
							.getInt(cursor
									.getColumnIndex("is_weekly")) == 1;
					TrackerCategory trackerCategory = new TrackerCategory(
							cursor.getInt(cursor
									.getColumnIndex("category_id")),
							cursor.getString(cursor
									.getColumnIndex("category_label")));
					type = new TrackerType(trackerTypeId, trackerLabel,
							trackerName, dataSource, badgeCalculation, bWeekly,
							trackerCategory, getLogNamesforTracker(context,
									trackerTypeId));
				} catch (Exception exp) {
					LogManager.getLogManager(context).log(LogType.ERROR, exp);
				}
			}
			cursor.close();
		}
		return type;
	}

	/**
	 * Never returns null. Reads every row together with its form names. An exception stops the
	 * loop, and the types read so far are returned. The cursor is closed after the try, so it is
	 * closed on both paths.
	 */
	public static Collection<TrackerType> getAllTrackerTypes(Context context) {
		Cursor cursor = null;
		ArrayList<TrackerType> trackerTypes = new ArrayList<TrackerType>();

		try {
			cursor = context.getContentResolver().query(
					LocalDatabase.getTrackerTypeUri(), null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					while (!cursor.isAfterLast()) {
						int trackerTypeId = cursor
								.getInt(cursor
										.getColumnIndex("id"));
						String trackerLabel = cursor
								.getString(cursor
										.getColumnIndex("label"));
						String trackerName = cursor
								.getString(cursor
										.getColumnIndex("name"));
						FormType.DataSource dataSource = FormType.DataSource
								.getDataSourceById(cursor.getInt(cursor
										.getColumnIndex("data_source")));
						Badge.BADGE_CALCULATION badgeCalculation = Badge.BADGE_CALCULATION
								.getBadgeLogicById(cursor.getInt(cursor
										.getColumnIndex("badge_calculation")));
						boolean bWeekly = cursor
								.getInt(cursor
										.getColumnIndex("is_weekly")) == 1;
						TrackerCategory category = new TrackerCategory(
								cursor.getInt(cursor
										.getColumnIndex("category_id")),
								cursor.getString(cursor
										.getColumnIndex("category_label")));

						TrackerType type = new TrackerType(trackerTypeId,
								trackerLabel, trackerName, dataSource,
								badgeCalculation, bWeekly, category,
								getLogNamesforTracker(context, trackerTypeId));
						trackerTypes.add(type);
						cursor.moveToNext();
					}
				}

			}
		} catch (Exception exp) {
			LogManager.getLogManager(context).log(LogType.ERROR, exp);
		}

		if (cursor != null)
			cursor.close();
		return trackerTypes;
	}

	/**
	 * formName becomes the log name list as given, without a copy.
	 */
	private TrackerType(int id, String label, String name,
			FormType.DataSource dataSource, Badge.BADGE_CALCULATION badgeCalculation,
			boolean bWeekly, TrackerCategory category, List<String> formName) {
		mId = id;
		mLabel = label;
		mBadgeLogic = badgeCalculation;
		mCategory = category;
		mDataSource = dataSource;
		mName = name;
		this.bWeekly = bWeekly;
		mLogNameList = formName;
	}

	@Override
	public String toString() {
		return mName;
	}
}
