/*
 * Sends decision-engine calls as JSON POSTs under BASE_URI/decisionEngine, using the shared
 * BaseService headers, execution and retry state. getInstance creates one instance lazily and
 * replaces the shared context on each call. Each API method builds its body from the stored
 * profile's user id and the given message or notification. It then records the request as
 * sLastRequest for retryPost, logs it and executes it.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.DecisionMessage;
import com.renmevex.renmevex.vibrentservice.entitiy.Notification;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONStringer;

/**
 * Service for calling the decision engine API's
 */
public class DecisionEngineService extends BaseService {
	private static DecisionEngineService sInstance;

	public static final Uri DECISION_ENGINE_URI = Uri.withAppendedPath(BASE_URI, "decisionEngine");

	protected DecisionEngineService(Context context) {
		super(context);
	}

	/**
	 * Later calls return the first instance but still replace sContext, which every service
	 * shares.
	 */
	public static DecisionEngineService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DecisionEngineService(context);
		}

		sContext = context;
		return sInstance;
	}

	/**
	 * params must hold at least one element, and params[0] must be a Boolean or null; an empty
	 * array throws. A true value sends the same body to .../decisionEngine/cancelProtocol instead
	 * of nextElement.
	 */
	public BaseHttpResponse getNextElementInfo(DecisionMessage message, Object... params) throws Exception {
		Boolean skipList = (Boolean) params[0];
		String action = "nextElement";
		if (skipList != null && skipList) {
			action = "cancelProtocol";
		}
		HttpPost request = createRequest(DECISION_ENGINE_URI,
				action);

		JSONStringer builder = new JSONStringer();
		builder.object();
		// The stored user id is parsed to an int and sent as both userId and loggedInUserId; a
		// non-numeric id throws out of this method.
		builder.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		builder.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));

		builder.key("protocolId").value(message.getProtocolId());
		builder.key("userProtocolStatusId").value(message.getUserProtocolStatusId());
		builder.key("currentElementId").value(message.getCurrentElementId());
		builder.key("programId").value(message.getProgramId());

		builder.endObject();

		request.setEntity(new StringEntity(builder.toString()));

		sLastRequest = request;
		Log.d(TAG, requestAsString(request));
		return execute(request);
	}

	/**
	 * Sends the single stored user id inside a userIds array, together with the notification's
	 * entity id as protocolId and its configured date.
	 */
	public BaseHttpResponse triggerProtocol(Notification notification) throws Exception {
		HttpPost request = createRequest(DECISION_ENGINE_URI, "triggerProtocol");

		JSONStringer builder = new JSONStringer();
		builder.object();
		builder.key("userIds").array();
		builder.value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		builder.endArray();
		builder.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
		builder.key("protocolId").value(notification.getEntityIdId());
		builder.key("dateTime").value(notification.getConfigureDate());

		builder.endObject();

		request.setEntity(new StringEntity(builder.toString()));

		sLastRequest = request;
		Log.d(TAG, requestAsString(request));
		return execute(request);
	}
}
