/*
 * Sends workout readings to the server as JSON bodies of HTTP POST requests to the "activity"
 * endpoint, for insert, update and delete. Each request method builds the request with
 * createRequest, fills a JSONStringer, stores the request in sLastRequest, logs it and returns the
 * result of execute. Insert and update write the same header fields and optional message block,
 * then a readings array from addReadings and a meta object from addMetaData, which uses convertKey
 * to turn meta keys into server keys. Update also sends the record's server id and the server ids
 * of the journal's deleted images and voice notes.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONStringer;

public class WorkoutService extends BaseService {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static WorkoutService sInstance = null;
	
	/**
	 * Every request in this class goes to this path under BASE_URI; the action name passed to
	 * createRequest selects the server operation.
	 */
	private static final Uri WORKOUT_URI = Uri.withAppendedPath(BASE_URI, "activity");

	protected WorkoutService(Context pCtx) {
		super(pCtx);
	}

	/**
	 * Only the first call's context builds the instance, but sContext is overwritten on every
	 * call, so request methods read the profile through the most recently passed context.
	 */
	public static WorkoutService getInstance(Context pContext) {
		if (sInstance == null) {
			sInstance = new WorkoutService(pContext);
		}

		sContext = pContext;
		return sInstance;
	}

	public BaseHttpResponse uploadReadings(Form pForm) throws Exception {
		// Build an http request
		HttpPost request = createRequest(WORKOUT_URI, "insertWorkoutReadings");

		// Write the JSON data
		JSONStringer json = new JSONStringer();

		// JSONStringer needs each object and array call matched by its end call, with exactly one
		// value after each key, or it throws JSONException.
		json.object();

		// The profile stores the user id as a string, so a non-numeric id throws
		// NumberFormatException out of this method; both keys carry the same id.
		json.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		json.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		json.key("appId").value(ApplicationData.getAppId());
		json.key("timezone").value(TimeZone.getDefault().getID());
		json.key("mode").value(2);

		// The form must hold a reading under its type's date-time field name with a Long value,
		// because neither the lookup nor the cast is null-checked.
		Field field = pForm.getReadings().get(pForm.getType().getDateTimeFieldName());
		json.key("measurementTimeStamp").value(DateUtils.toServerDateTimeString((Long) field.getValue()));
		json.key("recordedTimeStamp").value(DateUtils.toServerDateTimeString(System.currentTimeMillis()));
		json.key("name").value(pForm.getMeta().get("workoutName").getValue());
		// The Intensity meta field must exist because it is dereferenced directly; an option index
		// of 0 leaves the intensity key out.
		if(pForm.getMeta().get("Intensity").getOptionsIndex()>0){
		json.key("intensity").value(pForm.getMeta().get("Intensity").getOptionsIndex());
		}
		// If a TextNoteItem field exists but is null or empty, an explicit JSON null note is sent;
		// if there is no such field, no note key is written.
		if(pForm.getMeta()!=null && pForm.getMeta().get("TextNoteItem")!=null  ){
			if (pForm.getMeta().get("TextNoteItem").getValue() != null && pForm.getMeta().get("TextNoteItem").getValue().toString().length() != 0)
			json.key("note").value(pForm.getMeta().get("TextNoteItem").getValue().toString());
			else
			json.key("note").value(null);
		}
		// The message block is written only when the content is non-blank after trimming, so
		// content of "  " is skipped.
		if(pForm.getMessageContent()!=null && pForm.getMessageContent().getValue()!=null && !pForm.getMessageContent().getValue().toString().trim().isEmpty())
		{
			json.key("messageInfo").array();
			json.object();
			json.key("messageTypeId").value(1);
			json.key("content").value(pForm.getMessageContent().getValue());
			json.key("timezone").value(TimeZone.getDefault().getID());
			// The message's recorded time reuses the workout's measurement time, not the current
			// time.
			json.key("recordedTimestamp").value(DateUtils.toServerDateTimeString((Long) field.getValue()));
		// The emptiness test uses the list's toString, so an empty list prints as "[]", passes the
		// check, and produces an empty receiverIdList array.
		boolean isShareWithPreferredProvider = pForm.getProviderList() != null && pForm.getProviderList().getValue() != null;
			if(isShareWithPreferredProvider && !pForm.getProviderList().getValue().toString().trim().isEmpty())
			{
				ArrayList<Integer> lstProviderId = (ArrayList<Integer>)pForm.getProviderList().getValue();
				json.key("receiverIdList").array();
				for(Integer proId : lstProviderId){
					json.value(proId);
				}
				json.endArray();
			}
			json.endObject();
			json.endArray();
		}

		// The readings array and readingMetaList object are written inside the still-open outer
		// object, so the outer endObject must come after both.
		json.key("readings").array();

		addReadings(pForm, json);

		json.endArray();

		json.key("readingMetaList").object();

		addMetaData(pForm, json);

		json.endObject();

		json.endObject();

		// Set the body of the request
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));

		sLastRequest = request;

		Log.d("FitninjaService", requestAsString(request));

		// Execute the request and return the server's response
		return execute(request);
	}

	/**
	 * Same body as uploadReadings, plus readingId and deleted-asset id lists, with a different
	 * date-field lookup and message condition.
	 */
	public BaseHttpResponse updateReadings(Form pForm) throws Exception {
		// Build an http request
		HttpPost request = createRequest(WORKOUT_URI, "updateWorkoutReadings");

		// Write the JSON data
		JSONStringer json = new JSONStringer();
		json.object();
		json.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		json.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		json.key("appId").value(ApplicationData.getAppId());
		json.key("timezone").value(TimeZone.getDefault().getID());
		json.key("mode").value(2);
		if(pForm.getMeta().get("Intensity").getOptionsIndex()>0){
			json.key("intensity").value(pForm.getMeta().get("Intensity").getOptionsIndex());
			}
		// The date field is looked up by the fixed names "dateTime" and then "actualTime", not by
		// the form type; if neither exists, field is null and the next line throws.
		Field field = pForm.getReadings().get("dateTime");
		if(field==null)
		field = pForm.getReadings().get("actualTime");
		json.key("measurementTimeStamp").value(DateUtils.toServerDateTimeString((Long) field.getValue()));
		json.key("recordedTimeStamp").value(DateUtils.toServerDateTimeString(System.currentTimeMillis()));
		json.key("name").value(pForm.getMeta().get("workoutName").getValue());
		if(pForm.getMeta()!=null && pForm.getMeta().get("TextNoteItem")!=null  ){
			if (pForm.getMeta().get("TextNoteItem").getValue() != null && pForm.getMeta().get("TextNoteItem").getValue().toString().length() != 0)
			json.key("note").value(pForm.getMeta().get("TextNoteItem").getValue().toString());
			else
			json.key("note").value(null);
		}
		 
		// The message is sent only when the form has no message thread yet (id below 1), so a
		// message that is already posted is not sent again.
		if(pForm.getMessageThreadId()<1 && pForm.getMessageContent()!=null && pForm.getMessageContent().getValue()!=null && !pForm.getMessageContent().getValue().toString().trim().isEmpty())
		{
			json.key("messageInfo").array();
			json.object();
			json.key("messageTypeId").value(1);
			json.key("content").value(pForm.getMessageContent().getValue());
			json.key("timezone").value(TimeZone.getDefault().getID());
			json.key("recordedTimestamp").value(DateUtils.toServerDateTimeString((Long) field.getValue()));
			
			if(pForm.getProviderList() != null && pForm.getProviderList().getValue() != null && !pForm.getProviderList().getValue().toString().trim().isEmpty())
			{
				ArrayList<Integer> lstProviderId = (ArrayList<Integer>)pForm.getProviderList().getValue();
				json.key("receiverIdList").array();
				for(Integer proId : lstProviderId){
					json.value(proId);
				}
				json.endArray();
			}
		json.endObject();
		json.endArray();
		}	
		// Identifies which server record the update replaces.
		json.key("readingId").value( pForm.getServerId());
		json.key("readings").array();
	
		addReadings(pForm, json);
	
		json.endArray();
        
		json.key("readingMetaList").object();
	
		addMetaData(pForm, json);
	
		json.endObject();

		List<Asset> images = new ArrayList<Asset>();
		List<Asset> voicenotes = new ArrayList<Asset>();
		// Assets stay in the journal with an isDeleted flag, so deletions are found here and
		// reported to the server.
		List<Asset> assets = MediaManager.getInstance(sContext).getJournalAssets(pForm.getJournalId());
		// Collect the journal's deleted images and voice notes so the server can remove them too
		for (Asset a : assets) {
			if (a.isDeleted && a.getAssetType() == MediaManager.AssetType.IMAGE) {
				images.add(a);
			} else if (a.isDeleted && a.getAssetType() == MediaManager.AssetType.VOICE) {
				voicenotes.add(a);
			}
		}
		if (images.size() > 0) {
			json.key("deletedImages").array();
			for (Asset a : images) {
				// A server id of -1 means the asset never reached the server, so it is skipped;
				// the array key is still written, so it can be empty.
				if (a.getServerId() != -1) {
					json.value(a.getServerId());
				}
			}
			json.endArray();
		}

		if (voicenotes.size() > 0) {
			json.key("deletedAudios").array();
			for (Asset a : voicenotes) {
				if (a.getServerId() != -1) {
					json.value(a.getServerId());
				}
			}
			json.endArray();
		}

		json.endObject();
		// Set the body of the request
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		sLastRequest = request;

		Log.d("FitninjaService", requestAsString(request));
		// Execute the request and return the server's response
		return execute(request);
	}

	/**
	 * Deletes one reading by sending its server id as a one-element readingIds array along with
	 * the form type's category id.
	 */
	public BaseHttpResponse deleteReading(Form pForm) throws Exception {
		HttpPost req = createRequest(WORKOUT_URI, "deleteWorkoutReadings");
		JSONStringer json = new JSONStringer();

		json.object();

		json.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		json.key("categoryId").value(pForm.getType().getTypeId());
		json.key("readingIds").array();
		json.value(pForm.getServerId());
		json.endArray();
		json.key("appId").value(ApplicationData.getAppId());

		json.endObject();
		req.setEntity(new StringEntity(json.toString()));

		sLastRequest = req;

		Log.d("FitninjaService", requestAsString(req));
		return execute(req);
	}

	/**
	 * For each reading that has a reading type and a non-null value, tries an integer parse first
	 * and then a float parse. For example, "72" becomes Integer 72, and "72.5" fails the integer
	 * parse (logged) and then becomes Float 72.5. A value like "abc" fails both, is logged, and is
	 * left out of the array.
	 */
	private void addReadings(Form pForm, JSONStringer pJson) throws JSONException {
		Iterator<Map.Entry<String, Field>> it = pForm.getReadings().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Field> pairs = it.next();
			if (pairs.getValue().getReadingType() != null) {
				Number toWrite = null;
				// make sure we aren't sending any malformed data to the server
				if (pairs.getValue().getValue() != null) {
					boolean found = false;
					try {
						toWrite = Integer.parseInt(String.valueOf(pairs.getValue().getValue()));
						found = true;
					} catch (NumberFormatException e) {
						LogManager.getLogManager(sContext).log(LogType.ERROR, e);
					}

					if (!found) {
						try {
							toWrite = Float.parseFloat(String.valueOf(pairs.getValue().getValue()));
							found = true;
						} catch (NumberFormatException e) {
							LogManager.getLogManager(sContext).log(LogType.ERROR, e);
						}
					}

					if (found) {
						pJson.object();
						// A reading id of -1 marks a reading with no server record, so recordId is
						// written only for existing ones.
						if (pairs.getValue().getReadingId() != -1) {
							pJson.key("recordId").value(pairs.getValue().getReadingId());
						}
						pJson.key("readingType").value(pairs.getValue().getReadingType().getLabel());
						pJson.key("readingValue").value(toWrite);
						// Each written reading must have a unit, since getUnit is dereferenced
						// without a check.
						pJson.key("unit").value(pairs.getValue().getUnit().getServerString());
						pJson.endObject();
					} else {
						Log.e("FitninjaService", String.format("Could not parse reading type %d as a number, value : %s", pairs.getValue().getReadingType()
								.getId(), String.valueOf(pairs.getValue().getValue())));
					}
				}
			}
		}
	}

	/**
	 * Writes meta fields as string values under converted keys. Workout name and intensity are
	 * matched by label and skipped, because they are already top-level keys.
	 */
	private void addMetaData(Form pForm, JSONStringer pJson) throws JSONException {
		Iterator<Map.Entry<String, Field>> it = pForm.getMeta().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Field> pairs = it.next();

			if(pairs.getValue().getLabel().equalsIgnoreCase("WORKOUTNAME") || pairs.getValue().getLabel().equalsIgnoreCase("INTENSITY")){
				continue;
			}
			else if (!(pairs.getKey().equals(pForm.getType().getDateTimeFieldName())) && pairs.getValue().getValue() != null && !pairs.getValue().isAsset()) {
				String key = convertKey(pairs.getKey());
				pJson.key(key).value(String.valueOf(pairs.getValue().getValue()));
			} else if(pairs.getValue().isAsset() && pairs.getValue().getType() == FieldType.TEXT){
				String key = convertKey("TEXTNOTE");
				pJson.key(key).value(String.valueOf(pairs.getValue().getValue()));
			}
		}
	}

	/**
	 * Maps three fixed question keys to set names, then replaces spaces, hyphens and slashes with
	 * underscores, drops question marks and upper-cases the result. For example, "Pre-workout
	 * meal?" becomes "PRE_WORKOUT_MEAL", and "TEXTNOTE" stays "TEXTNOTE".
	 */
	private String convertKey(String pKey) {
		String out = pKey;
		if (pKey.equals("Electric service and outlets for equipment?")) {
			out = "ELECTRIC_SERVICE";
		}
		if (pKey.equals("Running water available (hot water)?")) {
			out = "RUNNING_HOT_WATER";
		}
		if (pKey.equals("Easy access to home entrance?")) {
			out = "EASY_ACCESS_TO_ENTRANCE";
		}

		// The mapped names already match this format, so passing them through these replacements
		// leaves them unchanged.
		return out.replace(" ", "_").replace("-", "_").replace("/", "_").replace("?", "").toUpperCase();
	}

}
