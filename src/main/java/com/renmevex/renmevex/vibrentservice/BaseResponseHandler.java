/*
 * Turns server replies into JSONObjects and reports them to subclasses through onSuccess and
 * onError. The BaseHttpResponse overload of handleResponse queues a server-error notification on
 * timeout and delegates parsing to the HttpResponse overload. It then extracts a readable error
 * message from errDesc and, in finally, releases the client from BaseService's pool. The
 * HttpResponse overload parses 200 replies into onSuccess and routes other statuses to onError. It
 * unwraps a nested "mealInfo" object when one is present. sErrorCode and sRetry are static, so all
 * handler instances share them; each parse resets them.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A response handler that knows how to interpret HTTP errors from the server.
 */
public abstract class BaseResponseHandler implements ResponseHandler<JSONObject> {
    protected static final String TAG = "ResponseHandler";

	public static final String BASE_RESPONSE_ERROR = "BASE_RESPONSE_ERROR";
    public static final String BASE_LOGOUT_ERROR = "BASE_LOGOUT_ERROR";
    /**
     * Shared by every instance. Reset to 0 and false at the start of each
     * handleResponse(HttpResponse) call and not set elsewhere in this class.
     */
    protected static int sErrorCode = 0;
    protected static boolean sRetry = false;

    /** Context used for notifications, strings and logging. */
    protected Context mContext;

    protected abstract void onError(final int errCode, final String errorMessage);

    protected abstract void onSuccess(final JSONObject jsonObject) throws JSONException;

	
    /**
     * Handle an HTTP response from the server.
     * 
     * @param baseHttpResponse The HTTP response.
     * @return The JSON Object representing the response.
     */
    public JSONObject handleResponse(BaseHttpResponse baseHttpResponse) {
		// The notification is queued only when the context is a SuperActionBarActivity. Processing
		// still continues, and a response without an HttpResponse returns null below.
		if(baseHttpResponse != null && baseHttpResponse.getServerTimeout() && mContext instanceof SuperActionBarActivity) {
			((SuperActionBarActivity)mContext).queueNotification(BASE_RESPONSE_ERROR, mContext.getString(R.string.renmevex_err_server));
		}
        try {
            if (baseHttpResponse == null || baseHttpResponse.response == null) {
                return null;
            }
            JSONObject jObj = handleResponse(baseHttpResponse.response);

	    if (jObj != null && jObj.optString("errDesc").length() > 0) {

		String errorMessage = jObj.optString("errDesc");

		    // the readable part of the error sits between two "::" markers
		    int codeStartIndex = errorMessage.indexOf("::");
		    int codeEndIndex = errorMessage.indexOf("::",codeStartIndex + 2);

		try {

		    // For errDesc "E12:: Bad password ::x", the start index is 3 and the end index is 19,
		    // so the text becomes "Bad password". A marker at position 0, as in "::Bad::", fails
		    // the > 0 test, so the whole text is kept.
		    if (codeStartIndex > 0 && codeEndIndex > 0) {
			errorMessage = errorMessage.substring(codeStartIndex + 2,
							      codeEndIndex)
			    .trim();
		    }

		} catch (Exception e) {
		    LogManager.getLogManager(mContext).log(LogType.ERROR, e);

		}
		// The extracted or whole errDesc is stored on the response, and the JSON object is still
		// returned.
		baseHttpResponse.setErrorMessage(errorMessage);

	    }
	    return jObj;
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            return null;
        }
        finally {
			// finally also runs after the early null return and after a caught exception, so the
			// client is released on every path with a non-null response.
			if (baseHttpResponse != null) {
				BaseService.removeFromConnPool(baseHttpResponse.getClient());
			}
		}
    }

	/**
	 * Parses a {@link HttpResponse} into a {@link JSONObject}.
	 *
	 * @param response Response from Calling the Service API
	 * @return JSONObject or {@code null} if an error occurred.
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	@Override
	public JSONObject handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		sErrorCode = 0;
        sRetry = false;
		JSONObject json = null;
		StatusLine statusLine = response.getStatusLine();
		HttpEntity entity;
		if (statusLine.getStatusCode() == 200) {
			// A 200 whose declared length is 0, or -1 when unknown (for example, chunked), is
			// consumed unparsed. In that case onSuccess is not called and null is returned.
			if (response.getEntity().getContentLength() > 0) {
				try {
					entity = response.getEntity();
					String resp = EntityUtils.toString(entity);
					Log.d(TAG, "Server response received");
					JSONTokener tokener = new JSONTokener(resp);
					// A top-level value that is not an object makes this cast throw
					// ClassCastException. The JSONException catch below does not handle it; the
					// BaseHttpResponse overload catches it and returns null.
					json = (JSONObject) tokener.nextValue();

					// A JSONException thrown by onSuccess is caught below and turns the result
					// into null.
					onSuccess(json);
					entity.consumeContent();
				} catch (JSONException e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
					json = null;
				}
			} else {
				response.getEntity().consumeContent();
			}
		} else {
			if (response.getEntity() != null) {
				if (response.getEntity().getContentLength() > 0) {
					entity = response.getEntity();
					// The body is read through readContent, whose buffer size comes from
					// Content-Length.
					char[] buffer = readContent(entity);
					Log.d(TAG, "Full response:\n" + String.copyValueOf(buffer));
					JSONTokener tokener = new JSONTokener(String.copyValueOf(buffer));

					try {
						json = (JSONObject) tokener.nextValue();
						// optString returns an empty string rather than null for a missing key, so
						// every parsed object enters this branch. A missing errCode makes getInt
						// throw, which sends control to the fallback catch.
						if (json.optString("errDesc") != null) {
							// Duplicate user name and duplicate email errors are replaced with
							// localized resource strings. Any other errDesc is passed through as
							// sent.
							if (json.optString("errDesc").contains("Duplicate User Name")) {
								this.onError(json.getInt("errCode"), ApplicationData.getAppContext().getString(R.string.err_duplicate_username));
							} else if (json.getString("errDesc").contains("DuplicateEmailId")) {
								this.onError(json.getInt("errCode"), ApplicationData.getAppContext().getString(R.string.err_duplicate_email));
							} else {
								this.onError(json.getInt("errCode"), json.getString("errDesc"));
								entity.consumeContent();
							}
						}
						// When the error body wraps its data in "mealInfo", the inner object is
						// returned instead of the outer one.
						JSONObject oTemp = json.optJSONObject("mealInfo");
						if (oTemp != null) {
							json = oTemp;
						}
					} catch (Exception e) {
						Log.e(TAG, "Error parsing JSON", e);
						LogManager.getLogManager(mContext).log(LogType.ERROR, e);
						// Fallback: the buffer is parsed again and returned only if it contains a
						// "mealInfo" object, because getJSONObject throws otherwise. The outer
						// object is returned in that case. If the fallback fails, a server-error
						// notification is queued and null is returned.
						try {
							json = new JSONObject(String.copyValueOf(buffer));
							json.getJSONObject("mealInfo");
							return json;
						} catch (JSONException e1) {
							Log.e(TAG, "Error parsing Regenertaed JSON", e1);
							LogManager.getLogManager(mContext).log(LogType.ERROR, e1);
							((SuperActionBarActivity)mContext).queueNotification(BASE_RESPONSE_ERROR, mContext.getString(R.string.renmevex_err_server));
							json = null;
						}
					}
				} else {
					// An error status with an empty or unknown-length body is consumed without
					// calling onError, and null is returned.
					response.getEntity().consumeContent();
				}
			} else {
				// With no entity at all, onError receives the status and reason phrase, such as
				// 404 and "Not Found".
				onError(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}
		}
        return json;
    }

	/**
	 * Reads a body into a buffer sized from its declared Content-Length, which counts bytes: a
	 * 512-byte body gives a 512-char array. The buffer is filled by repeated reads until it is
	 * full or the stream ends.
	 */
	public static char[] readContent(HttpEntity entity) throws IOException {
		// The only caller here checks length > 0 first, which keeps this array size positive.
		char[] buffer = new char[(int) entity.getContentLength()];
		InputStreamReader istream = new InputStreamReader(entity.getContent());
		int off = 0;
		int n;
		while (off < buffer.length && (n = istream.read(buffer, off, buffer.length - off)) > 0) {
			off += n;
		}
		return buffer;
	}
}
