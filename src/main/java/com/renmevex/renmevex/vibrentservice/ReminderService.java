/*
 * Sends the server a notice that a checklist reminder was dismissed, as a JSON POST to the
 * reminder endpoint. Callers reach it through one shared instance.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONStringer;

public class ReminderService extends BaseService {
	private static ReminderService sInstance;

	private static final Uri REMINDER_URI = Uri.withAppendedPath(ReminderService.BASE_URI, "reminder");

	protected ReminderService(Context context) {
		super(context);
	}

	/**
	 * The instance is built only on the first call. Every call, including later ones, replaces the
	 * shared static context with the caller's.
	 */
	public static ReminderService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ReminderService(context);
		}
		sContext = context;
		return sInstance;
	}
	
	public BaseHttpResponse notifyDismissChecklist(String authToken, String userId, long trackerId, String checklistData) throws Exception {
		HttpPost request = createRequest(REMINDER_URI, "dismissChecklist");
		
		JSONStringer body = new JSONStringer();
		body.object();
		// A non-numeric userId throws NumberFormatException here, before any request is sent. The
		// same id fills both userId and loggedInUserId.
		body.key("userId").value(Integer.parseInt(userId));
		body.key("loggedInUserId").value(Integer.parseInt(userId));
		body.key("trackerId").value(trackerId);
		body.key("checklistData").value(checklistData);
		body.key("appId").value(ApplicationData.getAppId());
		body.endObject();
		
		StringEntity entity = new StringEntity(body.toString());
		request.setEntity(entity);
		Log.d("FitninjaService", this.requestAsString(request));
		
		this.sLastRequest = request;
		return this.execute(request);
	}
}
