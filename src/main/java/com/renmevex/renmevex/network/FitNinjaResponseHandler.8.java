package com.renmevex.renmevex.network;
import android.util.Log;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitNinjaResponseHandler extends BaseResponseHandler {

	public String handleConfigureProgramTrackers(BaseHttpResponse baseHttpResponse) throws IOException {
		HttpResponse response = null;
		String responseString = "Error in Registration. Please try after some time.";
		try {

			// Error code 14 is session expiry. If auto-login succeeds, the post is retried and its
			// response is handled in place of this one. If auto-login fails, the stale response is
			// processed below.
			if (sErrorCode == 14) {
				AuthService mAuthService = AuthService.getInstance(ApplicationData.getAppContext());
				if (handleAutoLogin(mAuthService.autoLogin(ApplicationData.getAppContext()))) {
					LogManager.getLogManager(mContext).log(LogType.ACTIVITY,
							"AUTO LOGIN REQUEST, FitninjaResponceHandler, handleConfigureProgramTrackers");
					return handleConfigureProgramTrackers(AuthService.retryPost());
				}
			}

			response = baseHttpResponse.response;
			if (baseHttpResponse.response == null)
				return responseString;
			boolean isSuccess = false;
			// Only 200 counts as success. Any other status, including other 2xx codes, is handled
			// as an error.
			isSuccess = ((response.getStatusLine().getStatusCode()) == 200) ? true : false;
			if (!isSuccess) {
				if (response.getEntity() != null) {
					if (response.getEntity().getContentLength() > 0) {
						HttpEntity entity = response.getEntity();
						// The buffer is sized from the declared Content-Length. An unknown length,
						// reported as negative, is excluded by the check above and falls through
						// to the generic message.
						char[] responseChar = new char[(int) entity.getContentLength()];
						InputStreamReader reader = new InputStreamReader(entity.getContent());
						reader.read(responseChar);
						JSONObject responseObject = new JSONObject(String.copyValueOf(responseChar));
						Log.e("Response", "Full response:\n" + String.copyValueOf(responseChar));
						// The cast requires mContext to be a SuperActionBarActivity. Any other
						// context throws, and the catch returns the generic message.
						if (responseObject.optInt("errCode") == 14) {
							((SuperActionBarActivity) mContext).queueNotification("BASE_LOGOUT_ERROR",
									mContext.getString(R.string.renmevex_session_timeout));
							LogManager.getLogManager(mContext).log(LogType.ACTIVITY,
									"LOGOUT DUE TO TIME OUT, WebViewFragment, fitbitSessionExpire");
							entity.consumeContent();
							BaseService.removeFromConnPool(baseHttpResponse.getClient());
							// optString yields "" when errDesc is absent, so callers can receive
							// an empty message.
							return responseObject.optString("errDesc");
						} else if (responseObject.optInt("errCode") == 300) {
							entity.consumeContent();
							BaseService.removeFromConnPool(baseHttpResponse.getClient());
							return mContext.getString(R.string.card_payment_error);
						} else {
							entity.consumeContent();
							BaseService.removeFromConnPool(baseHttpResponse.getClient());

							return responseObject.optString("errDesc");
						}
					}
					response.getEntity().consumeContent();
					BaseService.removeFromConnPool(baseHttpResponse.getClient());

				}
				// Reached when there is no error body. The method then returns the generic message
				// below.
				BaseService.removeFromConnPool(baseHttpResponse.getClient());
			} else {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
					BaseService.removeFromConnPool(baseHttpResponse.getClient());
				}
				return "Success";
			}
		} catch (Exception exe) {
			LogManager.getLogManager(mContext).log(LogType.ERROR, exe);
			BaseService.removeFromConnPool(baseHttpResponse.getClient());

			return responseString;
		}
		return responseString;
	}

	public String handleChangePassword(BaseHttpResponse baseHttpResponse) throws IOException {
		HttpResponse response = null;
		String responseString = "Error in changing password. Please try after some time.";
		try {

			if (sErrorCode == 14) {
				AuthService mAuthService = AuthService.getInstance(ApplicationData.getAppContext());
				if (handleAutoLogin(mAuthService.autoLogin(ApplicationData.getAppContext()))) {
					LogManager.getLogManager(mContext).log(LogType.ACTIVITY,
							"AUTO LOGIN REQUEST, FitninjaResponceHandler, handleChangePassword");
					return handleChangePassword(AuthService.retryPost());
				}
			}

			response = baseHttpResponse.response;
			if (baseHttpResponse.response == null)
				return responseString;
			boolean isSuccess = false;
			isSuccess = ((response.getStatusLine().getStatusCode()) == 200) ? true : false;
			if (!isSuccess) {
				if (response.getEntity() != null) {
					if (response.getEntity().getContentLength() > 0) {
						HttpEntity entity = response.getEntity();
						char[] responseChar = new char[(int) entity.getContentLength()];
						InputStreamReader reader = new InputStreamReader(entity.getContent());
						reader.read(responseChar);
						JSONObject responseObject = new JSONObject(String.copyValueOf(responseChar));
						Log.e("Response", "Full response:\n" + String.copyValueOf(responseChar));
						// Unlike registration, a session error here logs the user out at once.
						if (responseObject.optInt("errCode") == 14) {
							((SuperActionBarActivity) mContext).queueNotification("BASE_RESPONSE_ERROR",
									mContext.getString(R.string.renmevex_err_server));
							GenericUtils.sendLogout(mContext, true);
							LogManager.getLogManager(mContext).log(LogType.ACTIVITY,
									"LOGOUT, FitninjaResponceHandler, handleChangePassword");
							entity.consumeContent();
							BaseService.removeFromConnPool(baseHttpResponse.getClient());
							return responseObject.optString("errDesc");
						} else {
							entity.consumeContent();
							BaseService.removeFromConnPool(baseHttpResponse.getClient());

							return responseObject.optString("errDesc");
						}
					}
					response.getEntity().consumeContent();
					BaseService.removeFromConnPool(baseHttpResponse.getClient());
				}
				BaseService.removeFromConnPool(baseHttpResponse.getClient());
				responseString = "Error in Changing password. Please try after some time.";
			} else {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
					BaseService.removeFromConnPool(baseHttpResponse.getClient());
				}
				return "Success";
			}
		} catch (Exception exe) {
			LogManager.getLogManager(mContext).log(LogType.ERROR, exe);
			BaseService.removeFromConnPool(baseHttpResponse.getClient());

			return "Error in changing password. Please try after some time.";
		}
		return responseString;
	}

	public int handleUploadMedia(BaseHttpResponse baseHttpResponse) throws IOException {
		// fileId is 0 when absent. -1 is returned only when reading the response threw.
		JSONObject responseJSON = handleResponse(baseHttpResponse);
		try {
			if (sRetry) {
				AuthService.getInstance(ApplicationData.getAppContext());
				return handleUploadMedia(AuthService.retryPost());
			} else {
				return responseJSON.optInt("fileId");
			}
		} catch (Exception e) {
			Log.e("Response", "Error occurred", e);

		}
		return -1;
	}

	public Map<String, Integer> handleExerciseLog(BaseHttpResponse baseHttpResponse) throws IOException {
		JSONObject responseJSON = handleResponse(baseHttpResponse);
		// Server timeout or session expiry: report the entry as stored offline
		if (baseHttpResponse.getServerTimeout() || responseJSON.optInt("errCode") == 14) {
			Map<String, Integer> readingInfo = new HashMap<String, Integer>();
			readingInfo.put("READING_ID", -2);
			return readingInfo;
		}
		try {
			Integer readingRecordId = null;
			if (sRetry) {
				AuthService.getInstance(ApplicationData.getAppContext());
				return handleInsertReading(AuthService.retryPost());
			} else {

				// If exerciseLogId is absent the id stays null and the method returns null.
				if (responseJSON.has("exerciseLogId")) {
					readingRecordId = responseJSON.optInt("exerciseLogId");
				}
				if (readingRecordId != null && !readingRecordId.equals("")) {
					Map<String, Integer> readingInfo = new HashMap<String, Integer>();
					readingInfo.put("READING_ID", readingRecordId);
					JSONArray readingTypes = responseJSON.optJSONArray("readingTypes");
					if (readingTypes != null) {
						// Reading types share one map with READING_ID and messageThreadId, so a
						// type with either name overwrites that entry. A missing readingType or
						// readingRecordId throws, and the method returns null.
						for (int i = 0; i < readingTypes.length(); i++) {
							readingInfo.put(readingTypes.getJSONObject(i).getString("readingType"),
									readingTypes.getJSONObject(i).getInt("readingRecordId"));
						}
					}
					if (responseJSON.has("messageDetails")) {
						JSONObject messageJSON = responseJSON.getJSONObject("messageDetails");
						if (messageJSON != null)
							readingInfo.put("messageThreadId", messageJSON.getInt("messageThreadId"));
					}
					Log.v("TAG", "Insert Reading =========" + readingInfo);
					return readingInfo;
				}
			}
		} catch (Exception e) {
			LogManager.getLogManager(mContext).log(LogType.ERROR, e);
		}
		return null;
	}

	public void handleSetLocalPrefs(BaseHttpResponse mBaseHttpResponse) throws IOException {
		handleResponse(mBaseHttpResponse);
	}

	/**
	 * Only HTTP 501 fails the check. Zero and every other code pass.
	 */
	public static boolean authCheck() {
		if (sErrorCode != 0) {
			switch (sErrorCode) {
			case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
				return false;
			default:
				break;
			}
		}
		return true;
	}

	private void parseDetails(JSONObject details, Form form) throws JSONException, ParseException {
		Log.v("Response", "parseDetails -> Details ======" + details);
		if (form == null || details == null)
			return;
		form.getCategory();
		Map<String, Field> mReadingMap = form.getReadings();
		String jsonKey = "actualTime";
		String readingIdKey = "readingId";
		String postfix = "timeZoneString";
		// Pick the timestamp, id and time zone keys that match this form type's payload
		if (form.getType().getTypeId() == 9L) {
			jsonKey = "actualMealTime";
			readingIdKey = "mealId";
		} else if (form.getType().getTypeId() == 21L) {
			jsonKey = "measurementTime";
			postfix = "timezone";
			readingIdKey = "medLogId";
		} else if (form.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
			jsonKey = "measurementTimeStamp";
			readingIdKey = "logId";
			postfix = "timezone";
		} else if (form.getType().getTypeId() == 22L) {
			jsonKey = "recordedTimestamp";
			readingIdKey = "id";
			postfix = "timezone";
		} else if (details.optString("measurementTimeStamp").length() > 0) {
			jsonKey = "measurementTimeStamp";
			readingIdKey = "fieldLogId";
			postfix = "";
		} else if (details.optString("measurementTimestamp").length() > 0) {
			jsonKey = "measurementTimestamp";
			readingIdKey = "fieldLogId";
			postfix = "";
		} else if (details.optString("capturedTimestamp").length() > 0) {
			jsonKey = "capturedTimestamp";
			readingIdKey = "fieldLogId";
			postfix = "";
		} else if (details.optString("recordedTimestamp").length() > 0) {
			jsonKey = "recordedTimestamp";
			readingIdKey = "fieldLogId";
			postfix = "";
		} else if (details.optString("actualTime").length() > 0) {
			jsonKey = "actualTime";
		} else if (details.optString("recordedTime").length() > 0) {
			jsonKey = "recordedTime";
		}

		TimeZone timeZone = TimeZone.getDefault();
		if (postfix.length() > 0) {
			// TimeZone.getTimeZone falls back to GMT for an unknown id. getString throws if the
			// zone key is absent.
			timeZone = TimeZone.getTimeZone(details.getString(postfix));
		}
		long timestamp = DateUtils.serverDateTimeToMillis(details.getString(jsonKey), timeZone);

		Field field;
		// The form must hold a field under its date-time field name, or setValue throws.
		field = mReadingMap.get(form.getType().getDateTimeFieldName());
		field.setValue(timestamp);

		form.setServerId(details.getInt(readingIdKey));
		// Order decides dispatch: type-id checks come before data-source checks, so a matching
		// type id wins over its data source, and the EXERCISE branch is reached only if no earlier
		// id or data source matched.
		if (form.getType().getTypeId() == 7L) {
			parseSmokingFields(details, form);
		} else if (form.getType().getTypeId() == 8L) {
			parseUrgeFields(details, form);
		} else if (form.getType().getTypeId() == 13L) {
			parseAppointmentDetails(details, form);
		} else if (form.getType().getTypeId() == 16L) {
			parseHomeSafetyDetails(details, form);
		} else if (form.getType().getTypeId() == 24L) {
			parseMultiSymptomsDetails(details, form);
		} else if (form.getType().getDataSourceId() == FormType.DataSource.FOOD.getId()) {
			parseMealInfo(details, form);
		} else if (form.getType().getTypeId() == 5L) {
			parseWorkoutDetails(details, form);
		} else if (form.getType().getTypeId() == 11L) {
			parseSleepDetails(details, form);
		} else if (form.getType().getDataSourceId() == FormType.DataSource.MEDICATION.getId()) {
			parseMedicationDetails(details, form);
		} else if (form.getType().getTypeId() == 15L) {
			parseWoundDressingDetails(details, form);
		} else if (form.getType().getDataSourceId() == FormType.DataSource.CUSTOM.getId()) {
			parseCustomDetails(details, form);
		} else if (form.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
			parseExerciseDetails(details, form);
		} else if (form.getType().getTypeId() == 22L) {
			parseClientMessages(details, form);
		} else if (form.getType().getTypeId() == FormType.SURVEY_FORM_ID) {
			parseSurveyDetails(details, form);
		} else if (form.getType().getTypeId() == FormType.CDSS_FORM_ID) {
			parseCDSSDetails(details, form);
		} else {
			parseJournalDetails(details, form);
		}
	}

	private void parseCDSSDetails(JSONObject cdssDetails, Form form) throws JSONException {
		JSONObject jsonObject = cdssDetails.getJSONObject("metaInfo");
		Field field;
		if (jsonObject != null) {
			Iterator<String> iter = jsonObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = jsonObject.getString(key);
				if (key.equals("CDSS_TITLE")) {
					field = new Field(false, "CDSS_TITLE", FieldType.HIDDEN);
					if (form.getMeta().get("CDSS_TITLE") != null) {
						form.getMeta().get("CDSS_TITLE").setValue(value);
					} else {
						field.setValue(value);
						form.addField(value, field, false);
					}
				} else if (key.equals("CDSS_SUB_TITLE")) {
					field = new Field(false, "CDSS_SUB_TITLE", FieldType.DESCRIPTION);
					if (form.getMeta().containsValue(field)) {
						form.getMeta().get("CDSS_SUB_TITLE").setValue(value);
					} else {
						field.setValue(value);
						form.addField(value, field, false);
					}
				}

			}
		}
	}

	private void createCDSSFormFields(Form form, JSONObject logEntry) throws JSONException {

		// This static assignment makes every later call to parseDetails dispatch forms of this
		// type id to parseCDSSDetails, so it must run before those forms are parsed.
		FormType.CDSS_FORM_ID = form.getType().getTypeId();
		JSONObject metaInfo = logEntry.getJSONObject("details").optJSONObject("metaInfo");
		// The name and title default to "CDSS" when metaInfo has no CDSS_TITLE.
		String cdssFormName = metaInfo.optString("CDSS_TITLE", "CDSS");
		form.setName(cdssFormName);
		form.setTitle(cdssFormName);
		form.setCompleted(true);

		Field field = new Field(false, "CDSS_TITLE", FieldType.HIDDEN);
		field.setHint("CDSS");
		form.addField("CDSS_TITLE", field, false);
		field = new Field(false, "CDSS Details", FieldType.SECTION_HEADER);
		field.setHint("CDSS Details");
		form.addField("CDSS Details", field, false);

		field = new Field(false, "CDSS_SUB_TITLE", FieldType.DESCRIPTION);
		form.addField("CDSS_SUB_TITLE", field, false);
	}

	private void getSurveyFormFields(JSONObject surveyDetails, Form form) throws JSONException {
		JSONObject jsonObject = surveyDetails.getJSONObject("metaInfo");
		Field field = null;
		int displayOrder = 1;
		// Meta is cleared so the survey fields are rebuilt from scratch. Form id and server id are
		// both readingId, or 0 when it is absent.
		form.getMeta().clear();
		form.setFormId(surveyDetails.optLong("readingId"));
		form.setServerId(surveyDetails.optLong("readingId"));
		if (jsonObject != null) {
			Iterator<String> iter = jsonObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = jsonObject.getString(key);
				if (key.equals("SURVEY_TITLE")) {
					field = new Field(false, "Survey Details", FieldType.SECTION_HEADER);
					field.setHint("Survey Details");
					field.setDisplayOrder(displayOrder);
					form.addField(value, field, false);
					form.setTitle(value);
					// Only the first SURVEY_TITLE key is used.
					break;
				}
			}
		}
		JSONArray surveys = surveyDetails.optJSONArray("surveyLogOutDTOList");
		if (surveys != null) {
			int questionCount = 0;
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject details = surveys.getJSONObject(i);
				if (details != null) {
					questionCount++;
					// Each question takes displayOrder + i and its answer the next slot. Example:
					// server orders 1 and 2 give question 1, answer 2, then question 3, answer 4,
					// so entries never share a slot.
					displayOrder = details.optInt("displayOrder") + i;
					String questionName = details.optString("question");
					String answer = details.optString("answers");
					field = new Field(false, "" + questionCount + ". " + questionName, FieldType.TEXT);
					field.setHint("" + questionCount + ". " + questionName);
					field.setDisplayOrder(displayOrder);
					form.addField(questionName + questionCount, field, false);
					field = new Field(false, "Answer to question " + questionCount, FieldType.TEXT);
					field.setValue(answer);
					field.setHint("Answer");
					field.setDisplayOrder(++displayOrder);
					form.addField("Answer to question " + questionCount, field, false);
				}
			}
		}
	}

	/**
	 * Answers are matched by "Answer to question n", where n is the server displayOrder. They
	 * reach fields built by getSurveyFormFields only when displayOrder equals the 1-based question
	 * position.
	 */
	private void parseSurveyDetails(JSONObject surveyDetails, Form form) throws JSONException {
		Field field = null;
		JSONArray surveys = surveyDetails.optJSONArray("surveyLogOutDTOList");
		if (surveys != null) {
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject details = surveys.getJSONObject(i);
				if (details != null) {
					int displayOrder = details.optInt("displayOrder");
					details.optString("question");
					String answer = details.optString("answers");
					field = new Field(false, "Answer to question "
							+ displayOrder, FieldType.TEXT);
					field.setValue(answer);
					if (!form.getMeta().containsKey(field.getLabel())) {
						form.addField(field.getLabel(), field, false);
					} else {
						if (form.getMeta().get("Answer to question " + displayOrder) != null) {
							form.getMeta().get("Answer to question " + displayOrder)
									.setValue(answer);
						}
					}
				}
			}
		}

	}

	/**
	 * Every receiver overwrites the same form fields, so the last receiver's id and read status
	 * are kept. getJSONArray throws if receiverOutDTO is missing.
	 */
	private void parseClientMessages(JSONObject details, Form form) throws JSONException {
		String msgContent = details.optString("content");
		int messageId = details.optInt("id");
		int receiverId;
		boolean isRead;
		JSONArray receivers = details.getJSONArray("receiverOutDTO");
		if (receivers != null) {
			for (int k = 0; k < receivers.length(); k++) {
				JSONObject receiversObj = receivers.getJSONObject(k);
				if (receiversObj != null) {
					isRead = receiversObj.optBoolean("readStatus");
					receiverId = receiversObj.optInt("receiverId");
					form.setMessageContent(msgContent);
					form.setServerId(messageId);
					form.setReceiverId(receiverId);
					form.setReadStatus(isRead);
				}
			}
		}
	}

	
	// Parse Wound and dressing journal
	private void parseWoundDressingDetails(JSONObject details, Form form) throws JSONException {
		// Only the first reading is read. readingMetric 1 means "Yes", 2 means the third option of
		// the first subfield, and any other value, including a missing one, means "No".
		JSONObject readingDetails = (JSONObject) details.optJSONArray("readings").get(0);
		if (readingDetails.optInt("readingMetric", 0) == 1)
			form.getReadings().get("CHANGED_DRESSING").setValue("Yes");
		else if (readingDetails.optInt("readingMetric", 0) == 2) {
			String defaultValue = form.getReadings().get("CHANGED_DRESSING").getSubFields().get(0).getOptions()
					.get(2);
			form.getReadings().get("CHANGED_DRESSING").setValue(defaultValue);
		} else
			form.getReadings().get("CHANGED_DRESSING").setValue("No");
		form.getReadings().get("CHANGED_DRESSING").setReadingId(readingDetails.optInt("id", 0));

		JSONObject metaInfo = details.optJSONObject("metaInfo");
		if (metaInfo != null) {
			if (metaInfo.has("TEXTNOTE")) {
				Field textField = form.getMeta().get("TextNoteItem");
				textField.setType(FieldType.HIDDEN);
				textField.setValue(metaInfo.getString("TEXTNOTE"));
			}
			// A non-empty CHANGED_DRESSING in metaInfo overrides the value derived from
			// readingMetric because it is applied last.
			String value = metaInfo.optString("CHANGED_DRESSING");
			if (value.length() > 0)
				form.getReadings().get("CHANGED_DRESSING").setValue(value);
		}
	}

}
