/*
 * Turns smoking and urge records into JSON bodies and posts them, along with deletions of stored
 * readings, to the server's habits endpoint. The nested enums pair each localized label string
 * with the numeric id the server uses. The upload methods read label text from a form or a JSON
 * object, convert it to ids through the by-name lookups, and write those ids into the body. A
 * single lazily created instance serves every caller. Each of the four request methods builds its
 * request with createRequest, attaches a JSON entity, logs it and returns the result of execute.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HabitsService extends BaseService {

	/**
	 * Every request in this class targets this one URI and differs only by the action name given
	 * to createRequest.
	 */
	private static final Uri HABIT_URI = Uri.withAppendedPath(
			HabitsService.BASE_URI, "habits");

	/**
	 * Represents the various types of smoking
	 * 
	 */
	public enum SmokingType {

		/**
		 * These ids are the values sent as smokingTypeId. Declaration order does not follow id
		 * order, so lookups go through the explicit switch rather than ordinal(). For example,
		 * CIGARETTE is declared last but has id 13.
		 */
		CIGAR(R.string.lbl_cigar, 15), HOOKAH(R.string.lbl_hookah, 17), SMOKELESS_TOBACCO(
				R.string.lbl_smkls_tobacco, 16), MARIJUANA(R.string.lbl_marijuana,
						18), 
		E_CIGARETTE(R.string.lbl_e_cigarette, 14),
		CIGARETTE(R.string.lbl_cigarette, 13);

		/**
		 * Label
		 */
		private int mLabel;

		/**
		 * ID
		 */
		private int mId;

		/**
		 * Constructor
		 * 
		 * @param label
		 *            Label
		 * @param id
		 *            ID
		 */
		private SmokingType(int label, int id) {
			mLabel = label;
			mId = id;
		}

		/**
		 * Getter for the available smoking methods by id
		 * 
		 * @return One of the predefined smoking methods
		 */
		static public SmokingType getTypeById(int id) {
			// Any id outside 13 to 18 falls through the switch and returns null.
			SmokingType type = null;
			switch (id) {
			case 13:
				type = CIGARETTE;
				break;
			case 14:
				type = E_CIGARETTE;
				break;
			case 15:
				type = CIGAR;
				break;
			case 16:
				type = SMOKELESS_TOBACCO;
				break;
			case 17:
				type = HOOKAH;
				break;
			case 18:
				type = MARIJUANA;
				break;
			}
			return type;
		}
		
		public static SmokingType getTypeByName(String name)
		{
			// The name is compared case-insensitively against each constant's label in declaration
			// order, and the first match wins. Labels come from the app's current string
			// resources, so only text in the current locale matches. An unmatched name returns
			// null, and a null name throws NullPointerException.
			return name.compareToIgnoreCase(SmokingType.CIGAR.getLabel()) == 0 ? CIGAR : 
				(name.compareToIgnoreCase(SmokingType.HOOKAH.getLabel()) == 0) ? HOOKAH : 
					(name.compareToIgnoreCase(SmokingType.SMOKELESS_TOBACCO.getLabel()) == 0) ? SMOKELESS_TOBACCO :
						(name.compareToIgnoreCase(SmokingType.MARIJUANA.getLabel()) == 0) ? MARIJUANA :
							(name.compareToIgnoreCase(SmokingType.E_CIGARETTE.getLabel()) == 0) ? E_CIGARETTE : 
								(name.compareToIgnoreCase(SmokingType.CIGARETTE.getLabel()) == 0) ? CIGARETTE : null;
		}

		@Override
		public String toString() {
			// Returns the same text as getLabel, so a value obtained from toString maps back to
			// its constant through getTypeByName.
			return ApplicationData.getAppContext().getString(mLabel);
		}

		public String getLabel() {
			return ApplicationData.getAppContext().getString(mLabel);
		}

		/**
		 * Getter for the stored ID
		 * 
		 * @return The stored value
		 */
		public int getId() {
			return mId;
		}
	}

	/**
	 * Represents the various types of smoking by others
	 * 
	 */
	public enum OthersSmoking {
		/**
		 * Ids 1 to 3 are what the smoking upload sends as othersSmoking and the urge upload sends
		 * as othersUrge.
		 */
		NO(R.string.lbl_no, 1), IN_GROUP(R.string.lbl_yes_friends, 2), IN_VIEW(
				R.string.yes_view, 3);

		/**
		 * Label
		 */
		private int mLabel;

		/**
		 * ID
		 */
		private int mId;

		/**
		 * Constructor
		 * 
		 * @param label
		 *            Label
		 * @param id
		 *            ID
		 */
		private OthersSmoking(int label, int id) {
			mLabel = label;
			mId = id;
		}

		/**
		 * Getter for the available types of smoking by others by ID
		 * 
		 * @return One of the predefined types of smoking by others
		 */
		static public OthersSmoking getTypeById(int id) {
			// Ids other than 1, 2 or 3 return null.
			OthersSmoking type = null;
			switch (id) {
			case 1:
				type = NO;
				break;
			case 2:
				type = IN_GROUP;
				break;
			case 3:
				type = IN_VIEW;
				break;
			}
			return type;
		}
		
		public static OthersSmoking getTypeByName(String name)
		{
			// Only NO is matched against its label. The other two are matched by the substring
			// "group" or "view" in the lowercased name, independent of their labels. The checks
			// run in order, so a name such as "group view" yields IN_GROUP, and a name containing
			// neither word yields null.
			return name.compareToIgnoreCase(OthersSmoking.NO.getLabel()) == 0 ? NO : 
				(name.toLowerCase().contains("group")) ? IN_GROUP :
					(name.toLowerCase().contains("view")) ? IN_VIEW : null;
					
		}

		public String getLabel() {
			return ApplicationData.getAppContext().getString(mLabel);
		}

		/**
		 * Getter for the stored ID
		 * 
		 * @return The stored value
		 */
		public int getId() {
			return mId;
		}
	}

	/**
	 * Represents the various moods
	 * 
	 */
	public enum Mood {
		/**
		 * Ids follow declaration order from 1 for VERY_BAD to 5 for VERY_GOOD.
		 */
		VERY_BAD(R.string.lbl_very_bad, 1), BAD(R.string.lbl_bad, 2), NEUTRAL(
				R.string.lbl_neutral, 3), GOOD(R.string.lbl_good, 4), VERY_GOOD(
				R.string.lbl_very_good, 5);

		/**
		 * Locale Label
		 */
		private int mLabel;

		/**
		 * Id
		 */
		private int mId;

		/**
		 * Constructor
		 * 
		 * @param label
		 *            Label
		 * @param id
		 *            ID
		 */
		private Mood(int label, int id) {
			mLabel = label;
			mId = id;
		}

		/**
		 * Getter for the available moods by ID
		 * 
		 * @return One of the predefined moods
		 */
		static public Mood getMoodById(int id) {
			// Ids outside 1 to 5 return null.
			Mood type = null;
			switch (id) {
			case 1:
				type = VERY_BAD;
				break;
			case 2:
				type = BAD;
				break;
			case 3:
				type = NEUTRAL;
				break;
			case 4:
				type = GOOD;
				break;
			case 5:
				type = VERY_GOOD;
				break;
			}
			return type;
		}
		
		public static Mood getMoodByName(String name)
		{
			// Uses the same case-insensitive label matching as the other by-name lookups, and
			// returns null when no label matches.
			return name.compareToIgnoreCase(Mood.VERY_BAD.getLabel()) == 0 ? VERY_BAD : 
				(name.compareToIgnoreCase(Mood.BAD.getLabel()) == 0) ? BAD : 
					(name.compareToIgnoreCase(Mood.NEUTRAL.getLabel()) == 0) ? NEUTRAL :
						(name.compareToIgnoreCase(Mood.GOOD.getLabel()) == 0) ? GOOD :
							(name.compareToIgnoreCase(Mood.VERY_GOOD.getLabel()) == 0) ? VERY_GOOD : null;
		}

		public String getLabel() {
			return ApplicationData.getAppContext().getString(mLabel);
		}

		/**
		 * Getter for the stored ID
		 * 
		 * @return The stored value
		 */
		public int getId() {
			return mId;
		}
	}

	/**
	 * Represents the various locations
	 * 
	 */
	public enum Location {
		/**
		 * Location ids 1 to 4 are sent as the location value by both upload methods.
		 */
		HOME(R.string.lbl_home, 1), WORK(R.string.lbl_work, 2), RESTAURANT_BAR(
				R.string.lbl_rstrnt_bar, 3), OTHER(R.string.lbl_other, 4);

		/**
		 * Locale Label
		 */
		private int mLabel;

		/**
		 * Id
		 */
		private int mId;

		/**
		 * Constructor
		 * 
		 * @param label
		 *            Label
		 * @param id
		 *            ID
		 */
		private Location(int label, int id) {
			mLabel = label;
			mId = id;
		}

		/**
		 * Getter for the available location by ID
		 * 
		 * @return One of the predefined location
		 */
		static public Location getLocationById(int id) {
			// Ids outside 1 to 4 return null.
			Location type = null;
			switch (id) {
			case 1:
				type = HOME;
				break;
			case 2:
				type = WORK;
				break;
			case 3:
				type = RESTAURANT_BAR;
				break;
			case 4:
				type = OTHER;
				break;
			}
			return type;
		}
		
		public static Location getLocationByName(String name)
		{
			// A name matching none of the four labels returns null, and callers then fail on
			// getId().
			return name.compareToIgnoreCase(Location.HOME.getLabel()) == 0 ? HOME : 
				(name.compareToIgnoreCase(Location.WORK.getLabel()) == 0) ? WORK : 
					(name.compareToIgnoreCase(Location.RESTAURANT_BAR.getLabel()) == 0) ? RESTAURANT_BAR : 
						(name.compareToIgnoreCase(Location.OTHER.getLabel()) == 0) ? OTHER : null;
		}

		public String getLabel() {
			return ApplicationData.getAppContext().getString(mLabel);
		}

		/**
		 * Getter for the stored ID
		 * 
		 * @return The stored value
		 */
		public int getId() {
			return mId;
		}
	}

	/**
	 * Represents the various availability of cigarette for smoking
	 * 
	 */
	public enum Availability {
		/**
		 * Availability ids 1 to 3 are sent as the availability value by both upload methods.
		 */
		EASILY(R.string.lbl_easily, 1), WITH_DIFFICULTY(
				R.string.lbl_with_difficulty, 2), NOT_AVAILIBLE(
				R.string.lbl_not_avail, 3);

		/**
		 * Locale Label
		 */
		private int mLabel;

		/**
		 * Id
		 */
		private int mId;

		/**
		 * Constructor
		 * 
		 * @param label
		 *            Label
		 * @param id
		 *            ID
		 */
		private Availability(int label, int id) {
			mLabel = label;
			mId = id;
		}

		/**
		 * Getter for the available availability by ID
		 * 
		 * @return One of the predefined availability
		 */
		static public Availability getAvailabilityById(int id) {
			// Ids outside 1 to 3 return null.
			Availability type = null;
			switch (id) {
			case 1:
				type = EASILY;
				break;
			case 2:
				type = WITH_DIFFICULTY;
				break;
			case 3:
				type = NOT_AVAILIBLE;
				break;
			}
			return type;
		}

		public static Availability getAvailablilityByName(String name)
		{
			// Returns null for text that equals none of the three labels, ignoring case.
			return name.compareToIgnoreCase(Availability.EASILY.getLabel()) == 0 ? Availability.EASILY : 
				(name.compareToIgnoreCase(Availability.WITH_DIFFICULTY.getLabel()) == 0) ? Availability.WITH_DIFFICULTY : 
					(name.compareToIgnoreCase(Availability.NOT_AVAILIBLE.getLabel()) == 0) ? Availability.NOT_AVAILIBLE : null;
		}

		public String getLabel() {
			return ApplicationData.getAppContext().getString(mLabel);
		}

		/**
		 * Getter for the stored ID
		 * 
		 * @return The stored value
		 */
		public int getId() {
			return mId;
		}
	}

	/**
	 * Created on the first getInstance call and then reused for the life of the process.
	 */
	private static HabitsService sInstance;

	/**
	 * Assigned only together with sInstance, on the first getInstance call.
	 */
	private static AuthService mAuthService;

	protected HabitsService(Context context) {
		super(context);
	}

	/**
	 * Only the first caller's context reaches the constructor. Later contexts are ignored once the
	 * instance exists.
	 */
	public static HabitsService getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new HabitsService(ctx);
			mAuthService = AuthService.getInstance(ctx);
		}
		return sInstance;
	}

	/**
	 * Builds the createSmokeEntry body. The event time comes from the reading named by the form
	 * type's date-time field, and the current time is sent separately as recordedTime.
	 */
	public BaseHttpResponse uploadSmokingEvent(String ssoId, String oauthToken,
			Form form) throws Exception {
		// Convert the recorded time into the server date-time format
		Field mField;
		String createdAtActualTime;
		mField = form.getReadings().get(
				form.getType().getDateTimeFieldName());
		// The reading must hold epoch milliseconds as decimal text, otherwise parseLong throws
		// NumberFormatException and nothing is sent.
		long time = Long.parseLong(mField.getValue().toString());
		createdAtActualTime = DateUtils.toServerDateTimeString(time);

		HttpPost request = createRequest(HABIT_URI, "createSmokeEntry");
		JSONStringer bodyJson = new JSONStringer();
		
		bodyJson.object();
		// ssoId must parse as an int. The same value fills both userId and loggedInUserId.
		bodyJson.key("userId").value(Integer.parseInt(ssoId));
		bodyJson.key("loggedInUserId").value(Integer.parseInt(ssoId));
		bodyJson.key("recordedTime").value(DateUtils.toServerDateTimeString(System.currentTimeMillis()));
		bodyJson.key("timeZone").value(java.util.TimeZone.getDefault().getID());
		// Unlike the optional entries below, smokingType is not checked with containsKey first. A
		// label that matches no SmokingType makes getTypeByName return null, and getId() then
		// throws NullPointerException.
		if(form.getMeta().get("smokingType").getValue() != null){
		String smokeval = form.getMeta().get("smokingType").getValue().toString();
		SmokingType smokingTypeEnum  = SmokingType.getTypeByName(smokeval);
		bodyJson.key("smokingTypeId").value(smokingTypeEnum.getId());
		}
		bodyJson.key("actualTime").value(createdAtActualTime);
		// Each optional meta value defaults to "", so the blank checks further down skip entries
		// that are absent or null. Whitespace-only values are also skipped after trim.
		String mood = "";
		if (form.getMeta().containsKey("mood") && form.getMeta().get("mood").getValue() !=null) {
			mood = form.getMeta().get("mood").getValue().toString();
		}
		String availability = "";
		if (form.getMeta().containsKey("availability") && form.getMeta().get("availability").getValue() != null) {
			availability = form.getMeta().get("availability").getValue().toString();
		}
		String others = "";
		if (form.getMeta().containsKey("othersSmoking") && form.getMeta().get("othersSmoking").getValue() != null) {
			others = form.getMeta().get("othersSmoking").getValue().toString();
		}
		String location = "";
		if (form.getMeta().containsKey("location") && form.getMeta().get("location").getValue() != null) {
			location = form.getMeta().get("location").getValue().toString();
		}
		String alcohol = "";
		if (form.getMeta().containsKey("alcohol") && form.getMeta().get("alcohol").getValue() != null) {
			alcohol = form.getMeta().get("alcohol").getValue().toString();
		}
		
		
			// Each non-blank label is converted to its enum id. Unmatched text yields null from
			// the lookup and aborts the upload with NullPointerException. For othersSmoking, the
			// substring rule in OthersSmoking.getTypeByName applies.
			if(!mood.trim().isEmpty())
			{
			Mood moodEnum = Mood.getMoodByName(mood);
			bodyJson.key("mood").value(moodEnum.getId());
			}
		if(!availability.trim().isEmpty())
			{
					Availability availabilityEnum  = Availability.getAvailablilityByName(availability);
			bodyJson.key("availability").value(availabilityEnum.getId());
			}
	    if(!others.trim().isEmpty()) 
	    	{
	    	OthersSmoking othersSmokingEnum = OthersSmoking.getTypeByName(others);
			bodyJson.key("othersSmoking").value(othersSmokingEnum.getId());
	    	}
	    if(!location.trim().isEmpty())
	    {
	    Location locationEnum = Location.getLocationByName(location);
	    bodyJson.key("location").value(locationEnum.getId());
	    }
	    // Only the exact, case-sensitive text "Yes" sends true. Any other non-blank value sends
	    // false.
	    if(!alcohol.trim().isEmpty())
			bodyJson.key("alcohol").value((alcohol.equals("Yes"))?true:false);
			

		// The CIGARETTES reading is required and must parse as an int.
		String quantity = form.getReadings().get("CIGARETTES").getValue().toString();
			bodyJson.key("quantity").value(Integer.parseInt(quantity));
		String confidence = "";
		// confidence is added only when the entry exists with non-empty text. That text must parse
		// as an int.
		if(form.getMeta().containsKey("confidence") && form.getMeta().get("confidence").getValue() !=null){
			if(!form.getMeta().get("confidence").getValue().toString().isEmpty())
			{
				confidence = form.getMeta().get("confidence").getValue().toString();
			bodyJson.key("confidence").value(Integer.parseInt(confidence));
			}
		}
		 // The note value is written through String.valueOf, so any value type is sent as text.
		 if (form.getMeta().get("TextNoteItem") != null && form.getMeta().get("TextNoteItem").getValue() != null) {
				bodyJson.key("textNote").value(String.valueOf(form.getMeta().get("TextNoteItem").getValue()));
			} 
		bodyJson.key("appId").value(ApplicationData.getAppId());
		// Stays -1 unless the message block below runs.
		long messageRecvTime = -1;
		Field field = form.getReadings().get(form.getType().getDateTimeFieldName());
		// A messageInfo array holding exactly one object is written only when the message content
		// is non-blank. Its recordedTimestamp reuses the same date-time reading as actualTime.
		if(form.getMessageContent()!= null && form.getMessageContent().getValue() != null && !(form.getMessageContent().getValue().toString().trim().isEmpty()))
		{
		bodyJson.key("messageInfo").array();
			bodyJson.object();
			bodyJson.key("messageTypeId").value(1L);
			bodyJson.key("content").value(form.getMessageContent().getValue());
			bodyJson.key("timezone").value(java.util.TimeZone.getDefault().getID());
			// Here the field value is parsed from its text, as above.
			messageRecvTime = Long.parseLong(field.getValue().toString());
			bodyJson.key("recordedTimestamp").value(DateUtils.toServerDateTimeString(messageRecvTime));
			if(form.getProviderList() != null && form.getProviderList().getValue() != null 
					&& (!(form.getProviderList().getValue().toString().trim().isEmpty())))
			{
				// The cast checks only that the value is an ArrayList. A non-Integer element
				// surfaces as a ClassCastException inside the loop.
				@SuppressWarnings("unchecked")
				ArrayList<Integer> lstProviderId =  (ArrayList<Integer>) form.getProviderList().getValue();
				bodyJson.key("receiverIdList").array();
				for(Integer id: lstProviderId){
				bodyJson.value(id);
				}
				bodyJson.endArray();
			}
			// The inner object must close before the array. JSONStringer throws JSONException if
			// the nesting is left unbalanced, for example if endArray ran first.
			bodyJson.endObject();
		bodyJson.endArray();
		}
		
		bodyJson.endObject();
		// The body is encoded as UTF-8, so note and message text with non-Latin characters is
		// preserved.
		request.setEntity(new StringEntity(bodyJson.toString(), "UTF-8"));

		// Logs the full request, body included, before it is executed.
		Log.d("FitninjaService", requestAsString(request));

		return execute(request);
	}

	/**
	 * Edits the caller's JSONObject in place and sends it as the createUrgeEntry body. After the
	 * call, that object holds ids where it previously held labels.
	 */
	public BaseHttpResponse uploadUrgeEvent(String ssoId, String oauthToken,
			JSONObject object) throws Exception {
		// The form's date-time field holds epoch milliseconds; the server-format string goes out as
		// actualTime.
		String createdAtActualTime = object.getString("dateTime");
		// dateTime must be epoch milliseconds as text. Wrapping it in a Date and calling getTime
		// returns the same number, which is then formatted for the server.
		Date date = new Date(Long.parseLong(createdAtActualTime));
		createdAtActualTime = DateUtils.toServerDateTimeString(date.getTime());
		HttpPost request = createRequest(HABIT_URI, "createUrgeEntry");
		object.put("userId", Integer.parseInt(ssoId));
		object.put("loggedInUserId", Integer.parseInt(ssoId));
		object.put("recordedTime", DateUtils.toServerDateTimeString(System
				.currentTimeMillis()));
		object.put("timeZone", java.util.TimeZone.getDefault().getID());
		object.put("actualTime", createdAtActualTime);
		// Replace the label values with the ids the server expects

		String mood = object.optString("mood");
		// optString returns "" for missing keys, so absent fields skip conversion and are not
		// rewritten.
		String availability = object.optString("availability");
		String othersSmoking = object.optString("othersSmoking");
		String location = object.optString("location");
		String alcohol = object.optString("alcohol");
		String cause = object.optString("cause");
		if(!(mood.equals(""))){
			Mood moodEnum = Mood.getMoodByName(mood);
			object.put("mood", moodEnum.getId());
		}
		if(!(availability.equals(""))){
			Availability availabilityEnum = Availability.getAvailablilityByName(availability);
			object.put("availability", availabilityEnum.getId());
		}
		if(!(othersSmoking.equals(""))){
			OthersSmoking othersSmokingEnum = OthersSmoking.getTypeByName(othersSmoking);
			// The id is written under othersUrge, while the othersSmoking key keeps its original
			// label text.
			object.put("othersUrge", othersSmokingEnum.getId());
		}
		if(!(location.equals(""))){
			Location locationEnum = Location.getLocationByName(location);
			object.put("location", locationEnum.getId());
		}
		// cause is copied unchanged as text under causeOfUrge, and the cause key itself stays in
		// the body.
		if(!(cause.equals(""))){
			object.put("causeOfUrge", cause);
		}
		// Drops the assess entry so it is not part of the request body.
		object.remove("assess");
		if(!(alcohol.equals(""))){
			object.put("alcohol", (alcohol.equals("Yes"))?true:false);
		}
		// Every urge entry is sent with smokingTypeId 13, which getTypeById maps to CIGARETTE.
		object.put("smokingTypeId",13);
		// urgeLevel must be present, or getString throws JSONException. Its text must also parse
		// as an int, which then replaces the string.
		object.put("urgeLevel", Integer.parseInt(object.getString("urgeLevel")));
		object.put("appId", ApplicationData.getAppId());
		
		request.setEntity(new StringEntity(object.toString(), "UTF-8"));
		// Stored in the shared sLastRequest field. uploadSmokingEvent does not set this field.
		sLastRequest = request;
		Log.d("FitninjaService", requestAsString(request));

		return execute(request);
	}

	/**
	 * Deletes smoking readings by id. The same deleteSmokeUrgeEntry action serves both kinds of
	 * reading, and categoryId 7 selects smoking. An empty ids array sends an empty readingIds
	 * list.
	 */
	public BaseHttpResponse deleteSmokingEvent(String ssoId,
			String oauthToken, long[] ids) throws Exception {
		HttpPost request = createRequest(HABIT_URI, "deleteSmokeUrgeEntry");
		JSONStringer bodyJson = new JSONStringer();

		bodyJson.object()
				.key("loggedInUserId")
				.value(Integer.parseInt(ssoId))
				.key("categoryId")
				.value(7)
				.key("readingIds")
				.array();
		for (long id : ids) {
			bodyJson.value(id);
		}
		bodyJson.endArray()
		.key("appId")
		.value(ApplicationData.getAppId());
		bodyJson.endObject();

		// No charset is given here, so HttpClient's default of ISO-8859-1 applies. The body holds
		// only numbers, which encode the same either way.
		request.setEntity(new StringEntity(bodyJson.toString()));
		sLastRequest = request;
		Log.d("FitninjaService", requestAsString(request));

		return execute(request);
	}

	/**
	 * Identical to deleteSmokingEvent except that categoryId 8 selects urge readings.
	 */
	public BaseHttpResponse deleteUrgeEvent(String ssoId, String oauthToken,
			long[] ids) throws Exception {
		HttpPost request = createRequest(HABIT_URI, "deleteSmokeUrgeEntry");
		JSONStringer bodyJson = new JSONStringer();

		bodyJson.object()
				.key("loggedInUserId")
				.value(Integer.parseInt(ssoId))
				.key("categoryId")
				.value(8)
				.key("readingIds")
				.array();
		for (long id : ids) {
			bodyJson.value(id);
		}
		bodyJson.endArray()
		.key("appId")
		.value(ApplicationData.getAppId());;
		bodyJson.endObject();

		request.setEntity(new StringEntity(bodyJson.toString()));
		sLastRequest = request;
		Log.d("FitninjaService", requestAsString(request));

		return execute(request);
	}
}
