/*
 * Holds one tracker's settings in memory and writes them, together with its targets and reminders,
 * to the local database. A tracker is built from a TrackerType, filled through setters or copied
 * with createCopy, and then saved with saveTracker. saveTracker replaces any stored row with the
 * same id and writes each Target and Reminder under the id the provider returns. The recurrence
 * rule links reminders and isActive: setReminders takes it from the first reminder, and isActive
 * checks today's weekday against its BYDAY list.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.ical.values.DateValue;
import com.google.ical.values.IcalParseUtil;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Tracker {

	/**
	 * Recurrence whose BYDAY entries decide isActive; null means the tracker is active every day
	 * while enabled.
	 */
	private RRule mTrackerRecurrance;

	/**
	 * -1 marks a tracker with no stored id; saveTracker writes nothing while it holds -1.
	 */
	private long mId = -1;
	private String mName = "";

	public String getTrackerCreator() {
		return mTrackerCreator;
	}

	public void setTrackerCreator(String trackerCreator) {
		mTrackerCreator = trackerCreator;
	}

	private String mBadgeTitle = "";
	private boolean mEnabled = false;
	/**
	 * Start and end times are saved unchanged to the start and end columns; -1 is the default when
	 * unset.
	 */
	private long mStartDate = -1L;
	private long mEndDate = -1L;
	private long mLastUpdated = -1L;
	private String mLastUpdatedBy = "";
	private long mProgramId = -1L;
	private String mDescription = "";
	private String mDisplayMessage = "";
	private String mTrackerGoal = "";
	private String mTrackerCreator;

	/**
	 * Both lists start empty in either constructor and are written after the tracker row in
	 * saveTracker.
	 */
	private List<Target> mTargets;
	private List<Reminder> mReminders;

	private TrackerType mType;

	private static final String TAG = "Tracker";

	/**
	 * Builds a tracker for a known id; the name stays empty until it is set.
	 */
	public Tracker(long trackerId, TrackerType type) {
		mId = trackerId;
		mType = type;
		mTargets = new ArrayList<Target>();
		mReminders = new ArrayList<Reminder>();
		mTrackerCreator = "";
	}

	/**
	 * Builds an unsaved tracker (id -1) named after the type's label, so type must not be null
	 * here.
	 */
	public Tracker(TrackerType type) {
		mId = -1;
		mType = type;
		mName = mType.getLabel();
		mTargets = new ArrayList<Target>();
		mReminders = new ArrayList<Reminder>();
		mTrackerCreator = "";
	}

	/**
	 * Copies field by field into a new Tracker. The target and reminder lists are new lists
	 * holding the same Target and Reminder objects, and the RRule is shared, so changing an
	 * element through one tracker shows in the other. A null list on the source leaves the copy
	 * with the empty list its constructor made.
	 */
	public static Tracker createCopy(Tracker tracker) {
		Tracker retTracker = new Tracker(tracker.getType());
		retTracker.mId = tracker.mId;
		retTracker.mName = new String(tracker.mName);
		retTracker.mTrackerRecurrance = tracker.mTrackerRecurrance;
		retTracker.mEnabled = tracker.mEnabled;
		retTracker.mStartDate = tracker.mStartDate;
		retTracker.mEndDate = tracker.mEndDate;
		retTracker.mLastUpdated = tracker.mLastUpdated;
		retTracker.mLastUpdatedBy = tracker.mLastUpdatedBy;
		retTracker.mTrackerGoal = tracker.mTrackerGoal;
		retTracker.mBadgeTitle = tracker.mBadgeTitle;

		if (tracker.mTargets != null) {
			retTracker.mTargets = new ArrayList<Target>();
			for (Target target : tracker.mTargets) {
				retTracker.mTargets.add(target);
			}
		}
		if (tracker.mReminders != null) {
			retTracker.mReminders = new ArrayList<Reminder>();
			for (Reminder reminder : tracker.mReminders) {
				retTracker.mReminders.add(reminder);
			}
		}
		retTracker.mProgramId = tracker.mProgramId;
		retTracker.mDescription = tracker.mDescription;
		retTracker.mDisplayMessage = tracker.mDisplayMessage;
		retTracker.mTrackerCreator = tracker.mTrackerCreator;
		return retTracker;
	}

	public void setId(long mId) {
		this.mId = mId;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getBadgeTitle() {
		return mBadgeTitle;
	}

	public void setBadgeTitle(String title) {
		mBadgeTitle = title;
	}

	/**
	 * The category comes from the type, so it follows any setType call.
	 */
	public TrackerCategory getCategory() {
		return mType.getCategory();
	}

	public TrackerType getType() {
		return mType;
	}

	public void setType(TrackerType mType) {
		this.mType = mType;
	}

	/**
	 * Returns the tracker's own list, so adding or removing through it changes what saveTracker
	 * writes.
	 */
	public List<Target> getTargets() {
		return mTargets;
	}

	public void clearTargets() {
		mTargets.clear();
	}

	public void addTarget(Target target) {
		mTargets.add(target);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean mEnabled) {
		this.mEnabled = mEnabled;
	}

	public long getStartDate() {
		return mStartDate;
	}

	public void setStartDate(long mStartDate) {
		this.mStartDate = mStartDate;
	}

	public long getEndDate() {
		return mEndDate;
	}

	public void setEndDate(long mEndDate) {
		this.mEndDate = mEndDate;
	}

	public long getLastUpdated() {
		return mLastUpdated;
	}

	public void setLastUpdated(long mLastUpdated) {
		this.mLastUpdated = mLastUpdated;
	}

	public String getLastUpdatedBy() {
		return mLastUpdatedBy;
	}

	public void setLastUpdatedBy(String mLastUpdatedBy) {
		this.mLastUpdatedBy = mLastUpdatedBy;
	}

	public List<Reminder> getReminders() {
		return mReminders;
	}

	public void clearReminders() {
		mReminders.clear();
	}

	public void addReminder(Reminder reminder) {
		mReminders.add(reminder);
	}

	public RRule getTrackerRecurrance() {
		return mTrackerRecurrance;
	}

	public void setTrackerRecurrance(RRule mTrackerRecurrance) {
		this.mTrackerRecurrance = mTrackerRecurrance;
	}

	public long getProgramId() {
		return mProgramId;
	}

	public void setProgramId(long mProgramId) {
		this.mProgramId = mProgramId;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getDisplayMessage() {
		return mDisplayMessage;
	}

	public void setDisplayMessage(String description) {
		this.mDisplayMessage = description;
	}

	public void setTrackerGoal(String goal) {
		mTrackerGoal = goal;
	}

	public String getTrackerGoal() {
		return mTrackerGoal;
	}

	/**
	 * Writes the tracker, its targets and its reminders only when mId is not -1; for -1 the call
	 * does nothing. An existing row with the same id is removed together with its targets and
	 * reminders before the new insert, so each save is a full replace rather than a column update.
	 */
	public void saveTracker(Context context) {

		if (mId != -1) {
			ContentValues cv = new ContentValues();
			cv.put("id", mId);
			cv.put("description", mDescription);
			cv.put("display_message", mDisplayMessage);
			cv.put("tracker_goal", mTrackerGoal);
			cv.put("name", mName);
			// The category id is read through the type, so mType and its category must be
			// non-null.
			cv.put("category_id",
					mType.getCategory().getId());
			cv.put("module_id", 2);
			cv.put("type_id", mType.getId());
			cv.put("program_id", mProgramId);

			cv.put("enabled", mEnabled);

			cv.put("start", mStartDate);
			cv.put("end", mEndDate);
			cv.put("tracker_creator", mTrackerCreator);

			cv.put("badge_title", mBadgeTitle);

			// Checks whether a tracker row with this id already exists; a null cursor counts as
			// not found.
			boolean foundEntity = false;
			Cursor cursor = context.getContentResolver().query(
					LocalDatabase.getTrackerUri(),
					null,
					"id=?",
					new String[] { String.valueOf(mId) }, null);
			if (cursor != null) {
				foundEntity = (cursor.getCount() > 0);
				cursor.close();
			}

			// Targets and reminders are deleted before the tracker row, all by the same id.
			if (foundEntity) {
				LocalDatabase.deleteTarget(mId);
				LocalDatabase.deleteReminder(mId);
				LocalDatabase.deleteTracker(mId);
			}

			Uri uri = context.getContentResolver().insert(
					LocalDatabase.getTrackerUri(), cv);
			// mId is replaced with the id the provider reports in the returned URI's last path
			// segment. That id is the one targets and reminders are keyed to below.
			mId = Long.parseLong(uri.getLastPathSegment());

			cv.clear();
			Target target = null;
			for (int index = 0; index < mTargets.size(); index++) {
				// Cleared on every pass so that optional columns set for one target do not carry
				// into the next.
				cv.clear();
				target = mTargets.get(index);
				// A target id of -1 leaves the id column out of the row.
				if (target.getId() != -1) {
					cv.put("id", target.getId());
				}
				cv.put("tracker_id", mId);
				// A missing goal unit or reading type is stored as -1.
				cv.put("goal_unit_id", target
						.getGoalUnit() == null ? -1 : target
						.getGoalUnit().getId());
				cv.put("reading_type_id", target
						.getReadingType() == null ? -1 : target
						.getReadingType().getId());
				cv.put("field_name",
						target.getFieldName());
				cv.put("min", target.getMin());
				cv.put("max", target.getMax());
				cv.put("target", target.getTarget());
				cv.put("min_metric",
						target.getMinMetric());
				cv.put("max_metric",
						target.getMaxMetric());
				cv.put("target_metric",
						target.getTargetMetric());

				// The medication and set fields below are written only when present: null strings
				// and -1 numbers leave their columns out of the row. Strength is stored in its
				// string form.
				if (target.getMedicationName() != null)
					cv.put("med_name",
							target.getMedicationName());
				if (target.getMedicationStrengthUnit() != null)
					cv.put("strength_unit",
							target.getMedicationStrengthUnit());
				if (target.getMedicationStrength() != -1) {
					cv.put("strength",
							String.valueOf(target.getMedicationStrength()));
				}
				if (target.getMedInfoId() != -1) {
					cv.put("medinfo_id",
							target.getMedInfoId());
				}
				if (target.getInstructions() != null) {
					cv.put("instructions",
							target.getInstructions());
				}
				if (target.getPrescribedBy() != null) {
					cv.put("prescribed_by",
							target.getPrescribedBy());
				}
				if (target.getReason() != null) {
					cv.put("reason",
							target.getReason());
				}
				if (target.getSetNumber() != -1)
					cv.put("set_number",
							target.getSetNumber());

				// New targets, and all targets of a replaced tracker, go straight into the
				// "targets" table. Other targets are updated
				// through the provider at tracker/<trackerId>/target/<targetId>, for example
				// ".../7/target/3".
				if (target.getId() == -1 || foundEntity) {
					LocalDatabase.getSQLiteDatabase().insert(
							"targets", null, cv);
				} else {
					Uri targetUri = LocalDatabase.getTrackerUri();
					targetUri = Uri.withAppendedPath(targetUri,
							String.format("%d/target/%d", mId, target.getId()));
					context.getContentResolver()
							.update(targetUri, cv, null, null);
				}
			}

			// Each reminder is pointed at the saved tracker id and takes back the id returned by
			// ReminderManager.saveReminder.
			for (Reminder reminder : mReminders) {
				reminder.setTrackerId(mId);
				reminder.setId(ReminderManager.getInstance(context)
						.saveReminder(reminder));
			}
		}
	}

	/**
	 * Returns false when disabled, and true when enabled with no recurrence. Otherwise it formats
	 * today's date in the device time zone, parses it into a DateValue, and returns true only if
	 * some BYDAY entry's weekday matches. The ordinal part of each entry is ignored, so a rule
	 * with BYDAY=MO,WE is active every Monday and Wednesday. A parse failure is logged and gives
	 * false.
	 */
	public boolean isActive() {
		boolean isActive = false;
		if (mEnabled) {
			if (mTrackerRecurrance != null) {
				List<WeekdayNum> days = mTrackerRecurrance.getByDay();
				try {
					DateValue today = IcalParseUtil.parseDateValue(
							new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()),
							TimeZone.getDefault());
					for (WeekdayNum weekDay : days) {
						if (weekDay.wday == Weekday.valueOf(today)) {
							isActive = true;
							break;
						}
					}
				} catch (ParseException e) {
					LogManager.getLogManager(ApplicationData.getAppContext())
							.log(LogType.ERROR, e);
				}
			} else {
				isActive = true;
			}
		}
		return isActive;
	}

	/**
	 * Keeps the given list itself, not a copy. A non-empty list also sets the recurrence to the
	 * first reminder's RRule; a null or empty list leaves the recurrence as it was.
	 */
	public void setReminders(List<Reminder> mReminders) {
		this.mReminders = mReminders;
		if (mReminders != null && mReminders.size() > 0) {
			Reminder reminder = mReminders.get(0);
			mTrackerRecurrance = reminder.getRRule();
		}
	}

	/**
	 * Shows the name, falling back to the type's name when the name is null.
	 */
	@Override
	public String toString() {
		return mName == null ? mType.getName() : mName;
	}
}
