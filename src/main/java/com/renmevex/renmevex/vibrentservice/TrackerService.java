/*
 * Builds JSON request bodies for the tracker endpoint and posts them through the shared service
 * instance. The bodies fetch tracker details, fetch badges for a date range, or configure a
 * general or medication tracker. The two configure bodies nest a single schedule in scheduleList,
 * holding a recurrenceRule and one scheduleTimeList entry per reminder, followed by a
 * trackerGoalList with one entry per valid target. The value -1 marks an absent tracker id, date
 * or limit, and such fields are left out. The ReminderType and ReminderMode enums map values to
 * the numeric ids sent on the wire.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Target;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONStringer;

public class TrackerService extends BaseService {
	/**
	 * Ids 1 to 3 map to the constants in order; getTypeById returns null for any other id.
	 */
	public enum ReminderType {
		GENERAL(1),
		TRACKER(2),
		OTHER(3);
		
		private int mId;
		
		ReminderType(int id) {
			mId = id;
		}
		
		public int getId() { return mId; }
		
		public static ReminderType getTypeById(int id) {
			switch (id) {
			case 1:
				return GENERAL;
			case 2:
				return TRACKER;
			case 3:
				return OTHER;
			}
			return null;
		}
	}
	
	/**
	 * Wire ids for reminder delivery: PUSH 1, LOCAL 2, CHECKLIST 3. getReminderModeById returns
	 * null outside that range.
	 */
	public enum ReminderMode {
		PUSH(1),
		LOCAL(2),
		CHECKLIST(3);
		
		private int mId;
		
		ReminderMode(int id) {
			mId = id;
		}
		
		public static ReminderMode getReminderModeById(int id) {
			switch (id) {
			case 1:
				return PUSH;
			case 2:
				return LOCAL;
			case 3:
				return CHECKLIST;
			}
			
			return null;
		}
		
		public int getId() { return mId; }
	}
	
	private static TrackerService sInstance;

	private static final Uri TRACKER_URI = Uri.withAppendedPath(TrackerService.BASE_URI, "tracker");

	protected TrackerService(Context context) {
		super(context);
	}

	/**
	 * The instance is created once; the shared static context is replaced on every call.
	 */
	public static TrackerService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TrackerService(context);
		}
		sContext = context;
		return sInstance;
	}

	/**
	 * Uses the same getTrackerDetails action as the badge request. The two flags below select
	 * tracker details rather than badges.
	 */
	public BaseHttpResponse getAllTrackers(String userId, String authToken) throws Exception {
		HttpPost request = createRequest(TRACKER_URI, "getTrackerDetails");

		JSONStringer body = new JSONStringer();

		body.object();
		body.key("userId").value(Integer.parseInt(userId));
		body.key("loggedInUserId").value(Integer.parseInt(userId));
		body.key("getTrackerDetails").value(true);
		body.key("getBadges").value(false);
		body.key("appId").value(ApplicationData.getAppId());
		body.endObject();

		StringEntity entity = new StringEntity(body.toString());
		request.setEntity(entity);
		Log.d("FitninjaService", this.requestAsString(request));
		
		this.sLastRequest = request;
		return this.execute(request);
	}

	/**
	 * The millisecond start and end dates are converted to the server's date string by DateUtils
	 * before sending.
	 */
	public BaseHttpResponse getBadgesForTracker(String userId, String authToken, long trackerId, long startDate, long endDate) throws Exception {
		HttpPost request = createRequest(TRACKER_URI, "getTrackerDetails");
		
		JSONStringer body = new JSONStringer();
		body.object();
		body.key("userId").value(Integer.parseInt(userId));
		body.key("loggedInUserId").value(Integer.parseInt(userId));
		body.key("trackerId").value(trackerId);
		body.key("getTrackerDetails").value(false);
		body.key("getBadges").value(true);
		body.key("startDate").value(DateUtils.toServerDateString(startDate));
		body.key("endDate").value(DateUtils.toServerDateString(endDate));
		body.endObject();
		
		StringEntity entity = new StringEntity(body.toString());
		request.setEntity(entity);
		Log.d("FitninjaService", this.requestAsString(request));
		
		this.sLastRequest = request;
		return this.execute(request);
	}

	public BaseHttpResponse updateTracker(String userId, String authToken, Tracker tracker) throws Exception {
		HttpPost request = this.createRequest(TRACKER_URI, "configureTracker");
		
		JSONStringer body = new JSONStringer();
		body.object(); //1
		body.key("userId").value(Integer.parseInt(userId));
		body.key("loggedInUserId").value(Integer.parseInt(userId));
		body.key("moduleId").value(2);
		body.key("trackerTypeId").value(tracker.getType().getId());
		body.key("trackerName").value(tracker.getType().getLabel());
		// trackerId is sent only when it is not -1. endDate below follows the same rule.
		if (tracker.getId() != -1)
			body.key("trackerId").value(tracker.getId());
		
		body.key("active").value(tracker.isEnabled());
		body.key("startDate").value(DateUtils.toServerDateString(tracker.getStartDate()));
		
		if (tracker.getEndDate() != -1) {
			body.key("endDate").value(DateUtils.toServerDateString(tracker.getEndDate()));
		}
		
		// Exactly one schedule object is written; all reminders go into its scheduleTimeList.
		body.key("scheduleList").array(); //2
		body.object(); //3
		// Without a tracker-level recurrence, the first reminder's rule is used. In that case the
		// reminder list must not be empty, or get(0) throws.
		if (tracker.getTrackerRecurrance() == null) {
			body.key("recurrenceRule").value(tracker.getReminders().get(0).getRRule().toIcal());
		} else {
			body.key("recurrenceRule").value(tracker.getTrackerRecurrance().toIcal());
		}
		
		body.key("scheduleTimeList").array(); //4
		
		for (Reminder reminder : tracker.getReminders()) {
			body.object(); //5
			body.key("reminderMessage").value(reminder.getText());
			body.key("scheduleTime").value(reminder.getStartTime());
			body.key("reminderOffset").value(reminder.getReminderOffset());
			body.key("isActive").value(reminder.isActive());
			body.key("isNotification").value(reminder.isNotification());
			body.key("reminderModeIdList").array(); //6
			// Modes are written as ids, so PUSH plus CHECKLIST becomes [1,3].
			for (ReminderMode mode : reminder.getModes()) {
				body.value(mode.getId());
			}
			body.endArray(); //7
			// Every entry carries the first reminder's type id, not its own reminder's.
			body.key("reminderTypeId").value(tracker.getReminders().get(0).getReminderType().getId());
			body.endObject();
		}
		
		body.endArray(); //8
		body.endObject(); //9
		body.endArray(); //10
		
		body.key("trackerGoalList"); //11
		body.array();
		
		for (Target target : tracker.getTargets()) {
			long rid = target.getReadingType().getId();
			// A target with a negative reading type id is logged and skipped, so the goal list can
			// be shorter than the target list.
			if (rid < 0) {
				Log.e("FitninjaService", "Error creating Target: " + target.getReadingType().toString());
			} else {
				body.object(); //12
				
				body.key("trackerReadingTypeId").value(rid);
				if (target.getMax() != -1) {
                    // Whole-number limits are sent without a fraction: 5.0 minus round 5 is 0, so
                    // 5 is sent. For 5.5, subtracting round 6 gives -0.5, so 5.5 is sent as is.
                    if (target.getMax() - Math.round(target.getMax()) == 0) {
                        body.key("goalUpperLimit").value(Math.round(target.getMax()));
                    }
                    else {
                        body.key("goalUpperLimit").value(target.getMax());
                    }
				}
				if (target.getMin() != -1) {
                    if (target.getMin() - Math.round(target.getMin()) == 0) {
                        body.key("goalLowerLimit").value(Math.round(target.getMin()));
                    }
                    else {
                        body.key("goalLowerLimit").value(target.getMin());
                    }
				}
				if (target.getSetNumber() != -1) {
					body.key("setNumber").value(target.getSetNumber());
				}
				// goalUnit is added only for non-custom data sources and only when a unit is set.
				if (tracker.getType().getDataSource().getId() != FormType.DataSource.CUSTOM.getId()) {
					// custom trackers send no goal unit
					if (target.getGoalUnit() != null) {
						body.key("goalUnit").value(target.getGoalUnit().getServerString());
					}
				}
				
				body.endObject(); //13
			}
		}
		
		body.endArray(); //14
		body.key("appId").value(ApplicationData.getAppId());
		body.endObject();
		
		// Encoded as UTF-8, so non-ASCII tracker labels and reminder texts reach the server
		// intact.
		StringEntity entity = new StringEntity(body.toString(), "UTF-8");
		request.setEntity(entity);
		sLastRequest = request;
		Log.d("FitninjaService", this.requestAsString(request));
		this.requestAsString(request);
		return this.execute(request);
	}

    /**
     * Same layout as updateTracker, with these differences: the name comes from tracker.getName(),
     * startDate is optional, and each goal carries medication fields. The strength, unit, name and
     * info id are the same for every target.
     */
    public BaseHttpResponse updateMedicationTracker(String userId, String authToken, Tracker tracker, int medInfoId, String strength, int medTypeId, String medName, String strengthUnit) throws Exception {
        HttpPost request = this.createRequest(TRACKER_URI, "configureTracker");

        JSONStringer body = new JSONStringer();
        body.object(); //1
        body.key("userId").value(Integer.parseInt(userId));
        body.key("loggedInUserId").value(Integer.parseInt(userId));
        body.key("moduleId").value(2);
        body.key("trackerTypeId").value(tracker.getType().getId());
        body.key("trackerName").value(tracker.getName());
        if (tracker.getId() != -1)
            body.key("trackerId").value(tracker.getId());

        body.key("active").value(tracker.isEnabled());
        // startDate is left out when it is -1, like endDate.
        if (tracker.getStartDate() != -1){
        body.key("startDate").value(DateUtils.toServerDateString(tracker.getStartDate()));}

        if (tracker.getEndDate() != -1) {
            body.key("endDate").value(DateUtils.toServerDateString(tracker.getEndDate()));
        }

        body.key("scheduleList").array(); //2
        body.object(); //3
        if (tracker.getTrackerRecurrance() == null) {
            body.key("recurrenceRule").value(tracker.getReminders().get(0).getRRule().toIcal());
        } else {
            body.key("recurrenceRule").value(tracker.getTrackerRecurrance().toIcal());
        }

        body.key("scheduleTimeList").array(); //4

        for (Reminder reminder : tracker.getReminders()) {
            body.object(); //5
            body.key("reminderMessage").value(reminder.getText());
            body.key("scheduleTime").value(reminder.getStartTime());
            body.key("reminderOffset").value(reminder.getReminderOffset());
            body.key("isActive").value(reminder.isActive());
            body.key("isNotification").value(reminder.isNotification());
            body.key("reminderModeIdList").array(); //6
            for (ReminderMode mode : reminder.getModes()) {
                body.value(mode.getId());
            }
            body.endArray(); //7
            body.key("reminderTypeId").value(tracker.getReminders().get(0).getReminderType().getId());
            body.endObject();
        }

        body.endArray(); //8
        body.endObject(); //9
        body.endArray(); //10

        body.key("trackerGoalList"); //11
        body.array();

        for (Target target : tracker.getTargets()) {
            int rid = target.getReadingType().getId();
            if (rid < 0) {
                Log.e("FitninjaService", "Error creating Target: " + target.getReadingType().toString());
            } else {
                body.object(); //12
                body.key("trackerReadingTypeId").value(target.getReadingType().getId());
                // Limits and unit are sent without -1 or null checks, so -1 limits go out as-is. A
                // target with no goal unit throws NullPointerException.
                body.key("goalUpperLimit").value(target.getMax());
                body.key("goalLowerLimit").value(target.getMin());
                body.key("goalUnit").value(target.getGoalUnit().getServerString());
                body.key("strength").value(strength);
                body.key("strengthUnit").value(strengthUnit);
                body.key("reason").value(target.getReason());
                body.key("medName").value(medName);
                body.key("medInfoId").value(medInfoId);
                body.endObject(); //13
            }
        }

        body.endArray(); //14
        body.key("appId").value(ApplicationData.getAppId());
        body.endObject();

        StringEntity entity = new StringEntity(body.toString(), "UTF-8");
        request.setEntity(entity);
        sLastRequest= request;
        Log.d("FitninjaService", this.requestAsString(request));
        this.requestAsString(request);
        return this.execute(request);
    }

}
