/*
 * Sends notification-related requests to the backend through the BaseService helpers: a GET for
 * the total unread badge count, a POST that registers this device's push token for the logged-in
 * user, and a POST that sets a like status on a log entry. Each method builds its request from a
 * URI and a method name, records it in sLastRequest, logs it, then returns the result of execute.
 * Callers obtain the shared instance through getInstance, which also replaces the shared context
 * that the profile lookups read.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONStringer;

public class PushNotificationService extends BaseService {

	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static PushNotificationService sInstance;

	public static final Uri PUSHNOTIFICATION_URI = Uri.withAppendedPath(
			BASE_URI, "notification");
	
	public static final int NOTIFICATION_EVENT_MESSAGE = 6;
	public static final int NOTIFICATION_EVENT_TRACKER = 7;
	public static final int NOTIFICATION_EVENT_DECISION_ENGINE = 8;
	public static final int NOTIFICATION_LIKE_STATUS = 9;
	public static final int NOTIFICATION_MASTER_VERSION_UPDATE = 10;
	public static final int NOTIFICATION_PROGRAM_SUBSCRIPTION_EXPIRATION = 11;
	public static final int NOTIFICATION_CLIENT_DUMP = 12;
	public static final int NOTIFICATION_CONTENT_PANEL_UPDATE = 14;
	public static final int NOTIFICATION_PATIENT_UNSUBSCRIBE_FROM_PROGRAM = 15;
	public static final int NOTIFICATION_FITBIT_DATA_UPDATE = 16;
	public static final int NOTIFICATION_SURVEY_LOG_ENTRY = 18;
	
	protected PushNotificationService(Context context) {
		super(context);
	}

	public static PushNotificationService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushNotificationService(context);
		}
		// Runs on every call, not only the first, so later profile lookups use the most recent
		// caller's context.
		sContext = context;
		return sInstance;
	}

	public BaseHttpResponse getTotalUnreadSystemBadgeCount() {
		final HttpGet httpGet = createGetRequest(PUSHNOTIFICATION_URI,
				"getTotalUnreadSystemBadgeCount");
		sLastRequest = httpGet;
		Log.d("FitninjaService", requestAsString(httpGet));

		return execute(httpGet);

	}

	public BaseHttpResponse updatePushNotificationSetting(Context context)
			throws Exception {

		String deviceId = AppPrefs.getInstance(context).getString(
				"device_unique_id");
		// A missing or empty cached id is recomputed and cached only when non-null; a null result
		// is still sent as the deviceId value.
		if (deviceId == null || deviceId.equals("")) {
			deviceId = GenericUtils.getDeviceUniqueId(context);
			if (deviceId != null) {
				AppPrefs.getInstance(context).set("device_unique_id", deviceId);
			}
		}
		String androidRegId = AppPrefs.getInstance(context).getString(
				"registration_id");
		final HttpPost httpPost = createRequest(PUSHNOTIFICATION_URI,
				"updateUserPushSettings");
		final JSONStringer js = new JSONStringer();
		js.object();
		// Preferences come from the context argument, but the profile comes from the shared
		// context; a non-numeric user id makes parseInt throw out of this method.
		js.key("userId").value(
				Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		js.key("loggedInUserId").value(
				Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		js.key("deviceId").value(deviceId);
		js.key("pushToken").value(androidRegId);
		js.key("appId").value(ApplicationData.getAppId());
		js.key("appTypeId").value(2L);
		js.endObject();
		httpPost.setEntity(new StringEntity(js.toString()));
		sLastRequest = httpPost;
		Log.d("FitninjaService", requestAsString(httpPost));
		return execute(httpPost);
	}

	public BaseHttpResponse updateLikeStatus(Context context, long id,
			FormType type, boolean liked) throws Exception {

		// Posted to BASE_URI, not to the notification URI used by the other two requests.
		final HttpPost httpPost = createRequest(BASE_URI, "updateLikeStatus");
		final JSONStringer js = new JSONStringer();
		js.object();
		js.key("loggedInUserId").value(
				Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		js.key("likeStatus").value(liked);
		js.key("logId").value(id);
		// The type id tells the server which kind of log the id refers to.
		js.key("logTypeId").value(type.getTypeId());
		js.endObject();
		httpPost.setEntity(new StringEntity(js.toString()));
		sLastRequest = httpPost;
		Log.d("FitninjaService", requestAsString(httpPost));
		return execute(httpPost);

	}

}
