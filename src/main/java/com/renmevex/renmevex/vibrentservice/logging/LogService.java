/*
 * Builds and sends client log requests to the addClientlog endpoint through one shared instance.
 * Text and data usage uploads send a JSON body, while file uploads send a multipart body with the
 * file bytes under "file" and JSON metadata under "data". All metadata comes from createStringer,
 * which adds user, device, OS and build fields, and each request is stored in sLastRequest and
 * logged before execute sends it.
 */
package com.renmevex.renmevex.vibrentservice.logging;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONStringer;

public class LogService extends BaseService {

	private static final Uri LOG_URI = BaseService.BASE_URI;
	private static LogService mLogService = null;
	/**
	 * Replaced on every getLogService call, while the BaseService part keeps the context passed
	 * when the instance was first created.
	 */
	private static Context mContext = null;

	protected LogService(Context context) {
		super(context);
	}

	public static LogService getLogService(Context context) {
		if (mLogService == null) {
			mLogService = new LogService(context);
		}
		mContext = context;
		return mLogService;
	}

	/**
	 * Upload a Text Log request
	 * 
	 * @param logText
	 * @param timeStamp
	 * @param logType
	 */
	public BaseHttpResponse uploadTextLog(final String logText,
			final long timeStamp, final LogType logType) throws Exception {

		final HttpPost request = createRequest(LOG_URI, "addClientlog");
		JSONStringer builder = createStringer(logType.getId(), logText,
				timeStamp, null);
		request.setEntity(new StringEntity(builder.toString()));

		sLastRequest = request;
		Log.d("FitninjaService", requestAsString(request));
		return execute(request);
	}

	public BaseHttpResponse uploadDataUsageLog(final String logText,
			final long timeStamp, final LogType logType,
			JSONArray dataUsageArray) throws Exception {

		final HttpPost request = createRequest(LOG_URI, "addClientlog");
		JSONStringer builder = createStringer(logType.getId(), logText,
				timeStamp, dataUsageArray);
		// The data usage array is nested into the JSON body by createStringer under
		// clientDataUsage.
		request.setEntity(new StringEntity(builder.toString()));
		sLastRequest = request;
		Log.d("FitninjaService", requestAsString(request));
		return execute(request);
	}

	/**
	 * Upload a Json file log request
	 * 
	 * @param logFile
	 */
	public BaseHttpResponse uploadJsonLogFile(final File logFile)
			throws Exception {

		final HttpPost request = createRequestWithMultiPartHeader(LOG_URI,
				"addClientlog");
		// The empty text and the -1L timestamp make createStringer leave out logText and
		// clientTimestamp.
		JSONStringer builder = createStringer(LogType.ERROR.getId(), "", -1L,
				null);
		MultipartEntity multipartEntity = new MultipartEntity(
				null,
				"Boundary+0xAbCdEfGbOuNdArY", null);
		// The whole file is loaded into memory; the finally block closes the stream even when
		// reading fails.
		FileInputStream fileOutputStream = new FileInputStream(logFile);
		byte[] bytesArray = null;
		try {
			bytesArray = IOUtils.toByteArray(fileOutputStream);
		} finally {
			IOUtils.closeQuietly(fileOutputStream);
		}
		ByteArrayBody byteArrayBody = new ByteArrayBody(bytesArray,
				logFile.getName());
		multipartEntity.addPart("file", byteArrayBody);
		multipartEntity.addPart("data", new StringBody(builder.toString()));
		request.setEntity(multipartEntity);

		sLastRequest = request;
		Log.d("FitninjaService", requestAsString(request));
		return execute(request);
	}

	/**
	 * Upload a DumpFile request
	 * 
	 * @param logText
	 * @param timeStamp
	 * @param logFile
	 */
	public BaseHttpResponse uploadDumpLog(final String logText,
			final long timeStamp, final File logFile) throws Exception {

		final HttpPost request = createRequestWithMultiPartHeader(LOG_URI,
				"addClientlog");
		JSONStringer builder = createStringer(LogType.DUMP.getId(), logText,
				timeStamp, null);
		MultipartEntity multipartEntity = new MultipartEntity(
				null,
				"Boundary+0xAbCdEfGbOuNdArY", null);
		FileInputStream fileOutputStream = new FileInputStream(logFile);
		byte[] bytesArray = null;
		try {
			bytesArray = IOUtils.toByteArray(fileOutputStream);
		} finally {
			IOUtils.closeQuietly(fileOutputStream);
		}
		ByteArrayBody byteArrayBody = new ByteArrayBody(bytesArray,
				logFile.getName());
		multipartEntity.addPart("file", byteArrayBody);
		multipartEntity.addPart("data", new StringBody(builder.toString()));

		// Only the dump upload removes these two headers; uploadJsonLogFile keeps whatever
		// createRequestWithMultiPartHeader set.
		request.removeHeader(JSON_HEADER);
		request.removeHeader(MULTIPART_HEADER);

		request.setEntity(multipartEntity);

		sLastRequest = request;
		Log.d("FitninjaService", requestAsString(request));
		return execute(request);
	}

	/**
	 * logText must not be null, since its length is read; an empty text omits the logText key.
	 */
	private JSONStringer createStringer(int logType, String logText,
			long timeStamp, JSONArray dataUsageArray) throws Exception {

		AppPrefs appPrefs = AppPrefs.getInstance(mContext);
		String deviceUid = appPrefs.getString("device_unique_id");
		// A missing or empty stored device id is regenerated and saved, but only when the
		// regenerated value is non-null.
		if (deviceUid == null || deviceUid.equals("")) {
			deviceUid = GenericUtils.getDeviceUniqueId(mContext);
			if (deviceUid != null) {
				appPrefs.set("device_unique_id", deviceUid);
			}
		}
		Profile profile = Profile.fromPreferences(mContext);
		String userId = profile.getUserId();
		JSONStringer jsonStringer = new JSONStringer();

		/*
		 * addClientLog request sample { "clientLogTypeId": 1, "userId": 5,
		 * "clientOsId": 2, "buildNumber": "ABC", "logText": <text>,
		 * "clientTimestamp": timestamp, "deviceId": "xyz" }
		 */
		jsonStringer.object();
		jsonStringer.key("clientLogTypeId").value(logType);
		jsonStringer.key("userId").value(userId);
		jsonStringer.key("clientOsId").value(2l);
		jsonStringer.key("buildNumber").value(ApplicationData.getAppVersion());
		if (logText.length() > 0) {
			jsonStringer.key("logText").value(logText);
		}
		// -1 serves as the marker for no timestamp, leaving out clientTimestamp.
		if (timeStamp != -1) {
			jsonStringer.key("clientTimestamp").value(timeStamp);
		}
		jsonStringer.key("deviceId").value(deviceUid);
		// The array is written only for the DATA_USAGE type id; for other types any passed array
		// is ignored.
		if (logType == LogType.DATA_USAGE.getId()) {
			jsonStringer.key("clientDataUsage").value(dataUsageArray);
		}
		jsonStringer.endObject();
		return jsonStringer;
	}

}
