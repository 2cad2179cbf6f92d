/*
 * Builds JSON requests for medication definitions and dose logs from a Form's meta and readings
 * fields, and posts them to paths under MEDICATION_URI. Each method parses the stored profile's
 * user id as an integer for loggedInUserId and, except in deleteMedicationLog, also for userId.
 * Each one then stores the request in sLastRequest and returns the response from execute. Field
 * lookups assume the named keys exist; a missing key or a non-numeric value throws out of the
 * method.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.meds.MedicationType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONStringer;

public class MedicationService extends BaseService {

	private static MedicationService sInstance;

	public final static Uri MEDICATION_URI = Uri.withAppendedPath(
			BASE_URI, "medication");

	protected MedicationService(Context context) {
		super(context);
	}

	public static MedicationService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MedicationService(context);
		}
		// Each call replaces sContext with the given context, even when the instance already
		// exists, so later requests use the most recent caller's context.
		sContext = context;

		return sInstance;
	}

	public BaseHttpResponse getMedicationInfo(String userId) throws Exception {
		HttpPost post = createRequest(MEDICATION_URI, "getMedicationInfoForUser");
		JSONStringer json = new JSONStringer();
		json.object();
		json.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		json.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		json.endObject();
		post.setEntity(new StringEntity(json.toString()));
		sLastRequest = post;

		Log.d("FitninjaService", requestAsString(post));

		return execute(post);
	}

	public BaseHttpResponse addMedicationInfo(Form form)
			throws Exception {

		HttpPost post = createRequest(MEDICATION_URI, "addMedication");

		JSONStringer json = new JSONStringer();
		json.object();
		json.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		json.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));

		Field medTypeField = form.getMeta().get("MedType");
		// The medication type name is mapped to its id through MedicationType; strength is read
		// from readings while its unit comes from meta.
		String medName = medTypeField.getValue().toString();
		int medId = MedicationType.getMedIdByName(medName);
		json.key("medTypeId").value(medId);
		String name = form.getMeta().get("MedLogEntry").getValue().toString();
		json.key("medName").value(name);
		String strength = form.getReadings().get("strengthValue").getValue().toString();
		String strengthUnit =form.getMeta().get("MedGoalUnit").getValue().toString();
		// Strength is always parsed with Float.parseFloat here, so a value with no decimal point
		// is still read as a float.
		json.key("strength").value(Float.parseFloat(strength));
		json.key("strengthUnit").value(strengthUnit);
		json.endObject();
		post.setEntity(new StringEntity(json.toString(), "UTF-8"));
		sLastRequest = post;

		Log.d("FitninjaService", requestAsString(post));

		return execute(post);
	}

	public BaseHttpResponse addMedicationTracker(Form form) throws Exception {

		HttpPost post = createRequest(MEDICATION_URI, "addMedication");

		JSONStringer json = new JSONStringer();
		LinkedHashMap<String, Field> meta = form.getMeta();
		json.object();
		json.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		json.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));

		Field medTypeField = meta.get("MedType");
		String medName = medTypeField.getValue().toString();
		int medId = MedicationType.getMedIdByName(medName);
		json.key("medTypeId").value(medId);

		String medicationName = meta.get("MedicationName").getValue().toString();
		json.key("medName").value(medicationName);
		String strength = meta.get("strengthValue").getValue().toString();
		String strengthUnit = meta.get("MedGoalUnit").getValue().toString();
		// A value with a decimal point such as "2.5" is parsed as a float, and one without, such
		// as "10", as an integer; anything else throws NumberFormatException.
		if (strength.contains(".")){
			json.key("strength").value(Float.parseFloat(strength));
		} else {
			json.key("strength").value(Integer.parseInt(strength));
		}
		json.key("strengthUnit").value(strengthUnit);
		// The three optional fields are added only when their value is non-null; the fields
		// themselves must still be present in meta.
		Field reasonItem = meta.get("Reason");
		if(reasonItem.getValue()!= null)
		{
			json.key("reason").value(reasonItem.getValue().toString());
		}
		Field instructionItem = meta.get("Instructions");
		if(instructionItem.getValue()!= null)
		{
			json.key("instruction").value(instructionItem.getValue().toString());
		}
		Field prescribedByItem = meta.get("PrescribedBy");
		if(prescribedByItem.getValue()!= null)
		{
			json.key("prescribedBy").value(prescribedByItem.getValue().toString());
		}
		json.endObject();

		post.setEntity(new StringEntity(json.toString(), "UTF-8"));
		sLastRequest = post;

		Log.d("FitninjaService", requestAsString(post));
		return execute(post);
	}

	public BaseHttpResponse addMedicationLog(Form form, long medicationId)
			throws Exception {
		LinkedHashMap<String, Field> meta = form.getMeta();
		LinkedHashMap<String, Field> readings = form.getReadings();

		HttpPost post = createRequest(MEDICATION_URI, "addMedicationLog");
		JSONStringer json = new JSONStringer();
		json.object();
		json.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		json.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		// A server id of -1, -2 or -3 sends no medLogId; any other id is sent as medLogId.
		if (form.getServerId() != -1 && form.getServerId() != -2 && form.getServerId() != -3) {
			json.key("medLogId").value(form.getServerId());
		}

		// isConsumed is the option index plus one, so index 0 becomes 1 and index 2 becomes 3; no
		// selection (-1) leaves it out.
		int selection = meta.get("MedConsumption").getOptionsIndex();
		if (selection != -1) {
			json.key("isConsumed").value(selection + 1);
		}

		Field doseField = readings.get("MEDICATION");
		// A dose is sent only for option 0 with a value, parsed as an integer and paired with the
		// field's server unit string; every other case sends 0 with unit count.
		if(selection == 0 && doseField.getValue()!=null){
			String strDose = doseField.getValue().toString();
			json.key("dosage").value(Integer.parseInt(strDose));
			json.key("doseUnit").value(doseField.getUnit().getServerString());
		}
		else {
			json.key("dosage").value(0);
			json.key("doseUnit").value("count");
		}
		// send time zone ID and the recordedTimestamp as two different values
		Calendar.getInstance();
		String timeZoneId = TimeZone.getDefault().getID();
		json.key("timezone").value(timeZoneId);
		// The form type names the reading that holds the timestamp; its Long value is sent as both
		// the measurement time and the recorded time.
		Field field = form.getReadings().get(form.getType().getDateTimeFieldName());
		json.key("measurementTimestamp").value(DateUtils.toServerDateTimeString((Long) field.getValue()));
		json.key("recordedTimestamp").value(DateUtils.toServerDateTimeString((Long) field.getValue()));

		// A message block is added only when the content is non-blank. It carries the same time
		// zone and timestamp, plus a receiverIdList when providers are set.
		if (form.getMessageContent()!=null && form.getMessageContent().getValue() != null && !form.getMessageContent().getValue().toString().trim().isEmpty()) {
			json.key("messageInfo").array();
			json.object();
			json.key("messageTypeId").value(1);
			json.key("content").value(form.getMessageContent().getValue());
			json.key("timezone").value(timeZoneId);
			json.key("recordedTimestamp").value(
					DateUtils.toServerDateTimeString((Long) field.getValue()));

			if (form.getProviderList() != null
					&& form.getProviderList().getValue() != null) {
				ArrayList<Integer> lstProviderId = (ArrayList<Integer>) form
						.getProviderList().getValue();
				json.key("receiverIdList").array();
				for (Integer id : lstProviderId) {
					json.value(id);
				}
				json.endArray();
			}
			json.endObject();
			json.endArray();
		}
		json.key("medInfoId").value(medicationId);
		// readingMetaList holds REASON only for option 2 with a missed-dose reason, and TEXTNOTE
		// only when a note exists; it may be sent empty.
		json.key("readingMetaList").object();

	if (selection == 2 && meta.get("ReasonForMissedDose").getValue() != null) {
			json.key("REASON").value(meta.get("ReasonForMissedDose").getValue().toString());
		}

		if (meta.get("TextNoteItem").getValue() != null){
			String textNoteKey = "TEXTNOTE";
			json.key(textNoteKey).value(String.valueOf(form.getMeta().get("TextNoteItem").getValue()));
		}

		json.endObject();

		// Assets of this journal that are flagged deleted are split into images and voice
		// recordings, whose server ids go into deletedImages and deletedAudios.
		List<Asset> allAssets = MediaManager.getInstance(sContext)
				.getJournalAssets(form.getJournalId());
		List<Asset> deletedImages = new ArrayList<Asset>();
		List<Asset> deletedAudios = new ArrayList<Asset>();
		for (Asset asset : allAssets) {
			if (asset.isDeleted
					&& asset.getAssetType() == MediaManager.AssetType.IMAGE) {
				deletedImages.add(asset);
			} else if (asset.isDeleted
					&& asset.getAssetType() == MediaManager.AssetType.VOICE){
				deletedAudios.add(asset);
			}
		}
		if (deletedImages.size() > 0) {
			json.key("deletedImages").array();
			for (Asset asset : deletedImages) {
				// Assets with server id -1 are skipped, yet the key is still written, e.g. a
				// single such image yields "deletedImages":[].
				if (asset.getServerId() != -1)
					json.value(asset.getServerId());
			}
			json.endArray();
		}

		if (deletedAudios.size() > 0) {
			json.key("deletedAudios").array();
			for (Asset asset : deletedAudios) {
				if (asset.getServerId() != -1)
					json.value(asset.getServerId());
			}
			json.endArray();
		}

		json.endObject();
		post.setEntity(new StringEntity(json.toString(), "UTF-8"));
		sLastRequest = post;

		Log.d("FitninjaService", requestAsString(post));

		return execute(post);
	}

	public BaseHttpResponse deleteMedicationLog(Form form) throws Exception {
		HttpPost post = createRequest(MEDICATION_URI, "deleteMedLog");
		JSONStringer json = new JSONStringer();
		json.object();
		json.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		json.key("categoryId").value(form.getType().getTypeId());
		// Deletes this form's single log, sent as a one-element medlogIds array together with the
		// form type id as categoryId.
		json.key("medlogIds").array();
		json.value(form.getServerId());
		json.endArray();
		json.endObject();

		post.setEntity(new StringEntity(json.toString()));
		sLastRequest = post;
		Log.d("FitninjaService", requestAsString(post));
		return execute(post);
	}
}
