/*
 * Builds JSON request bodies that insert, update or delete exercise log entries described by a
 * Form, and posts them to the exercise endpoint. One shared instance comes from getInstance, which
 * also stores the context used to read the user id from saved preferences. Insert and update write
 * the same body: ids, timestamps, an exerciseDetails array built by walking the form's meta fields
 * in map order, an optional messageInfo block, and a metaInfo object filled by addMetaData. Each
 * send method keeps its request in sLastRequest, logs it and returns the result of execute.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.ExerciseType;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONStringer;

public class ExerciseService extends BaseService {
	private static ExerciseService sInstance;

	/**
	 * Endpoint for every call here: the base service URI with an "exercise" path segment appended.
	 */
	public static final Uri EXERCISE_URI = Uri.withAppendedPath(BASE_URI,
			"exercise");

	protected ExerciseService(Context c) {
		super(c);
	}

	/**
	 * The instance is built only once, but sContext is replaced on every call, so later requests
	 * read preferences through the most recently passed context.
	 */
	public static ExerciseService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ExerciseService(context);
		}
		sContext = context;
		return sInstance;
	}

	public BaseHttpResponse insertExerciseLog(Form form) throws Exception {
		HttpPost request = createRequest(EXERCISE_URI, "insertExerciseLog");
		JSONStringer js = new JSONStringer();
		js.object();
		// The stored user id is sent as both the user and the logged-in user; parseInt throws
		// NumberFormatException if it is not numeric, and the caller gets that exception.
		js.key("userId").value(
				Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		js.key("loggedInUserId").value(
				Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		js.key("logTypeId").value(form.getType().getTypeId());
		js.key("appId").value(ApplicationData.getAppId());
		js.key("timezone").value(TimeZone.getDefault().getID());
		// The date field is looked up by the name the exercise type gives; its value must be a
		// Long of epoch milliseconds, since it is cast before formatting.
		Field dateField = form.getReadings().get(form.getType().getDateTimeFieldName());
		js.key("measurementTimeStamp").value(
				DateUtils.toServerDateTimeString((Long)dateField.getValue()));
		// The recorded time is when the request is built, while the measurement time comes from
		// the form.
		js.key("recordedTimeStamp").value(
				DateUtils.toServerDateTimeString(System.currentTimeMillis()));
		js.key("exerciseDetails");
		js.array();
        // Convert the meta values to an array for indexed access
		Field[] metaArray=Arrays.copyOf(form.getMeta().values().toArray(),
				form.getMeta().values().size(), Field[].class);

		// No increment in the header: each branch moves i forward itself.
		for(int i=0;i<form.getMeta().values().size();){
			Field metaField=metaArray[i];
			// A container only marks where a group starts; the exercise label and counts come from
			// the fields after it.
			if(metaField.getType()==FieldType.SECTION_CONTAINER){
                //we need to increase the count as we have not written the value and exercise type
                //from the values we have only added the container which is a group of values starting from
                //next object
                metaField=metaArray[++i];
                // If the first field after the container is empty, no exercise object is written
                // and i stays on that field, so the next pass examines it.
                if(metaField.getValue()!=null && metaField.getValue().toString().length()!=0) {
                    js.object();
                    js.key("exerciseType").value(metaField.getExerciseType().getLabel());
                    js.key("repetitions");
                    js.array();
                    // Collects counts until a field has no exercise type, a null or empty value,
                    // or the end is reached. Example: [container, "10", "12", note without
                    // exercise type] writes {"exerciseType": label, "repetitions": [10, 12]} and
                    // leaves i at 3, the note. Each value must parse as an int.
                    while (metaField.getExerciseType() != null && i < form.getMeta().values().size() && metaField.getValue() != null && metaField.getValue().toString().length() != 0) {
                        js.value(Integer.parseInt(metaField.getValue().toString()));
                        i++;
                        if (i < form.getMeta().values().size()) {
                            metaField=metaArray[i];
                        }
                    }
                    js.endArray();
                    js.endObject();
                }
			}else{
                //we have no container for the text meta fields we have to increment i manually
                i++;
            }
		}
		js.endArray();
		// The message block is added only when the message text is non-blank after trimming.
		if (form.getMessageContent() != null
                && form.getMessageContent().getValue() != null
                && !form.getMessageContent().getValue().toString().trim()
                        .isEmpty()) {
			js.key("messageInfo");
			js.array();
			js.object();
            js.key("messageTypeId").value(1L);
            js.key("content").value(form.getMessageContent().getValue());
			js.key("timezone").value(TimeZone.getDefault().getID());
			// The message timestamp uses the form's measurement time, not the current time.
			js.key("recordedTimestamp").value(
					DateUtils.toServerDateTimeString((Long)dateField.getValue()));
            // Recipients are written only when the provider value's string form is non-blank; the
            // value itself must be an ArrayList of Integer ids, or the cast fails.
            if (form.getProviderList() != null
					&& !form.getProviderList().getValue().toString().trim()
							.isEmpty()) {
				// This ArrayList will contain any provider Ids.
				@SuppressWarnings("unchecked")
				ArrayList<Integer> lstProviderId = (ArrayList<Integer>) form
						.getProviderList().getValue();
                // Insert the JSON containing the IDs for the message recipients.
				js.key("receiverIdList");
				js.array();
				for(Integer id:lstProviderId){
					js.value(id);
				}
				js.endArray();
			}
			js.endObject();
			js.endArray();
		}
		// Meta entries without an exercise type are written here as flat key/value strings.
		js.key("metaInfo").object();
		addMetaData(form, js);
		js.endObject();
		js.endObject();
		// The body is encoded as UTF-8 so non-ASCII message text survives.
		request.setEntity(new StringEntity(js.toString(), "UTF-8"));
		sLastRequest = request;
		Log.d("FitninjaService", requestAsString(request));
		requestAsString(request);
		return execute(request);
	}
	/**
	 * Builds the same body as insertExerciseLog plus logId, the form's server id, and posts it
	 * with the same action name.
	 */
	public BaseHttpResponse updateExerciseLog(Form form) throws Exception {
		HttpPost request = createRequest(EXERCISE_URI, "insertExerciseLog");
		JSONStringer js = new JSONStringer();
		js.object();
		js.key("userId").value(
				Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		js.key("loggedInUserId").value(
				Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		js.key("logTypeId").value(form.getType().getTypeId());
		js.key("appId").value(ApplicationData.getAppId());
		js.key("timezone").value(TimeZone.getDefault().getID());
		js.key("logId").value(form.getServerId());
		Field dateField = form.getReadings().get(form.getType().getDateTimeFieldName());

		js.key("measurementTimeStamp").value(
				DateUtils.toServerDateTimeString((Long)dateField.getValue()));
		js.key("recordedTimeStamp").value(
				DateUtils.toServerDateTimeString(System.currentTimeMillis()));
		js.key("exerciseDetails");
		js.array();
		// Convert the meta values to an array for indexed access
		Field[] metaArray=Arrays.copyOf(form.getMeta().values().toArray(),
				form.getMeta().values().size(), Field[].class);

		// Same container-and-repetitions walk as in insertExerciseLog; the same ordering rule
		// applies.
		for(int i=0;i<form.getMeta().values().size();){
			Field metaField=metaArray[i];
			if(metaField.getType()==FieldType.SECTION_CONTAINER){
				//we need to increase the count as we have not written the value and exercise type
				//from the values we have only added the container which is a group of values starting from
				//next object
				metaField=metaArray[++i];
				if(metaField.getValue()!=null && metaField.getValue().toString().length()!=0) {
					js.object();
					js.key("exerciseType").value(metaField.getExerciseType().getLabel());
					js.key("repetitions");
					js.array();
					while (metaField.getExerciseType() != null && i < form.getMeta().values().size() && metaField.getValue() != null && metaField.getValue().toString().length() != 0) {
						js.value(Integer.parseInt(metaField.getValue().toString()));
						i++;
						if (i < form.getMeta().values().size()) {
							metaField=metaArray[i];
						}
					}
					js.endArray();
					js.endObject();
				}
			}else{
				//we have no container for the text meta fields we have to increment i manually
				i++;
			}
		}
		js.endArray();
		// Optional message block, written under the same non-blank rule as the insert body.
		if (form.getMessageContent() != null
				&& form.getMessageContent().getValue() != null
				&& !form.getMessageContent().getValue().toString().trim()
				.isEmpty()) {
			js.key("messageInfo");
			js.array();
			js.object();
			js.key("messageTypeId").value(1);
			js.key("content").value(form.getMessageContent().getValue());
			js.key("timezone").value(TimeZone.getDefault().getID());
			js.key("recordedTimestamp").value(
					DateUtils.toServerDateTimeString((Long)dateField.getValue()));
         if (form.getProviderList() != null
         && !form.getProviderList().getValue().toString().trim()
					.isEmpty()) {
				// This ArrayList will contain any provider Ids.
				@SuppressWarnings("unchecked")
				ArrayList<Integer> lstProviderId = (ArrayList<Integer>) form
						.getProviderList().getValue();
				// Insert the JSON containing the IDs for the message
				// recipients.
				js.key("receiverIdList");
				js.array();
				for(Integer id:lstProviderId){
					js.value(id);
				}
				js.endArray();
			}
			js.endObject();
			js.endArray();
		}
		// Meta entries without an exercise type are written as flat key/value pairs, as for
		// insert.
		js.key("metaInfo").object();
		addMetaData(form, js);
		js.endObject();
		js.endObject();
		request.setEntity(new StringEntity(js.toString(), "UTF-8"));
		sLastRequest = request;
		Log.d("FitninjaService", requestAsString(request));
		requestAsString(request);
		return execute(request);
	}

	/**
	 * Sends the form's server id as the only element of exerciseLogIds, together with the
	 * logged-in user, log type and app id.
	 */
	public BaseHttpResponse deleteExerciseLog(Form form) throws Exception {
		HttpPost request = createRequest(EXERCISE_URI, "deleteExerciseLog");
		JSONStringer js = new JSONStringer();
		js.object();
		js.key("loggedInUserId").value(
				Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		js.key("logTypeId").value(form.getType().getTypeId());
		js.key("exerciseLogIds").array();

		js.value(form.getServerId());
		js.endArray();
		js.key("appId").value(ApplicationData.getAppId());
		js.endObject();
		// Unlike the insert and update bodies, no charset is passed to the entity here.
		request.setEntity(new StringEntity(js.toString()));
		sLastRequest = request;
		Log.d("FitninjaService", requestAsString(request));
		return execute(request);

	}

	/**
	 * Only entries with no exercise type are written. Non-asset entries with non-empty values use
	 * their converted key; asset entries of type TEXT with a non-null value are written under
	 * TEXTNOTE; other asset entries are skipped.
	 */
	private void addMetaData(Form form, JSONStringer js) throws JSONException {
		ExerciseType exerciseType;
		for (Map.Entry<String, Field> entry : form.getMeta().entrySet()) {
			String key;
			exerciseType=entry.getValue().getExerciseType();
			if(exerciseType==null) {
				if (entry.getValue().getValue() != null
						&& !entry.getValue().getValue().toString()
						.equals("")&& !entry.getValue().isAsset()) {
					key = convertKey(entry.getKey());
					// Concatenating with "" sends every value as a JSON string, numbers included.
					js.key(key).value(entry.getValue().getValue() + "");
				}else if(entry.getValue().isAsset() && entry.getValue().getValue()!=null){
					if(entry.getValue().getType()== FieldType.TEXT){
						key = convertKey("TEXTNOTE");
						js.key(key).value(entry.getValue().getValue() + "");
					}
				}
			}
		}
	}

	/**
	 * Three long question labels map to fixed names; any other key is normalised. Example: "Ramp /
	 * stairs-free?" turns spaces, hyphens and slashes into underscores and drops "?", giving
	 * "RAMP___STAIRS_FREE".
	 */
	private String convertKey(String key) {
		if (key.equals("Electric service and outlets for equipment?")) {
			key = "ELECTRIC_SERVICE";
		}
		if (key.equals("Running water available (hot water)?")) {
			key = "RUNNING_HOT_WATER";
		}
		if (key.equals("Easy access to home entrance?")) {
			key = "EASY_ACCESS_TO_ENTRANCE";
		}
		return key.replace(" ", "_").replace("-", "_").replace("/", "_")
				.replace("?", "").toUpperCase();
	}
}
