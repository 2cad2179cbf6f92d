/*
 * Builds and sends the JSON HTTP requests that the service subclasses use, through Apache
 * HttpClient. The create*Request methods set the content type, the app and auth tokens read from
 * AppPrefs, fixed application ids and a DeviceDetail JSON header. Subclasses fill in the body,
 * store the request in sLastRequest and pass it to execute. execute gets a new client from
 * getClient and keeps it in sConnectionPool until removeFromConnPool or shutDownConnPool closes
 * it. sContext is static and shared: every constructor and getInstance call overwrites it, so
 * logging and preference reads use the Context supplied most recently.
 */
package com.renmevex.renmevex.vibrentservice;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.ssl.FitNinjaSSLSocketFactory;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Base service that all of the fitninja services extend
 */
public class BaseService {

	/**
	 * Used only for the plain "http" scheme that getClient registers; "https" is registered on
	 * 443.
	 */
	private static final int PORT = 80;
	/** Set by the system properties renmevex.host and renmevex.scheme, to point the app at another server. */
	public static String HOST = System.getProperty("renmevex.host", "portal.service.example");
	public static String SCHEME = System.getProperty("renmevex.scheme", "https");

	public static final String PREFIX = "webservices";

	public static final String PORTAL_PREFIX = "portal";

	/**
	 * These URIs are built once, when the class loads, from the values of SCHEME and HOST at that
	 * time. Reassigning HOST or SCHEME later does not change them. HOST is taken as written, so a
	 * "host:port" keeps its colon (authority() would encode it as %3A, which web views can't load).
	 */
	public static Uri HOST_URI = new Uri.Builder().scheme(SCHEME)
			.encodedAuthority(HOST).build();

	public static Uri BASE_URI = new Uri.Builder().scheme(SCHEME)
			.encodedAuthority(HOST).path(PREFIX).build();

	public static Uri BASE_PORTAL_URI = new Uri.Builder().scheme(SCHEME)
			.encodedAuthority(HOST).path(PORTAL_PREFIX).build();

	protected final static BasicHeader JSON_HEADER = new BasicHeader(
			"Content-type", "application/json");

	/**
	 * Sent as the content type by createRequestWithMultiPartHeader, so a multipart body must
	 * separate its parts with this same boundary string.
	 */
	protected final static BasicHeader MULTIPART_HEADER = new BasicHeader(
			"Content-type", "multipart/form-data; boundary=Boundary+0xAbCdEfGbOuNdArY");

	protected static final String USER_AGENT = "vignet_android";

	protected static final String TAG = "FitninjaService";

	/**
	 * Shared by every subclass and replaced on each construction or getInstance call; the log and
	 * preference calls below read whichever Context was set last.
	 */
	protected static Context sContext;

	/**
	 * Used for debugging
	 */
	protected static boolean sDebug = false;

	/**
	 * Holds only the client most recently built by getClient, because each call replaces it;
	 * execute uses the returned client, not this field.
	 */
	private static HttpClient sClient;

	/**
	 * Every client that execute creates for a first attempt; all access synchronizes on the list
	 * itself.
	 */
	private static List<HttpClient> sConnectionPool = new ArrayList<HttpClient>();

	/**
	 * When posted, closes every pooled client through shutDownConnPool.
	 */
	private static Runnable mIdleTimeRunnable = new Runnable() {
		@Override
		public void run() {
			shutDownConnPool();
		}
	};

	/**
	 * Set by the subclass request methods before they call execute, so that retryPost has a
	 * request to resend.
	 */
	protected static HttpRequestBase sLastRequest;

	protected BaseService(Context context) {
		sContext = context;
	}

	/**
	 * Enable debug mode
	 */
	public static void enableDebug(boolean isEnabled) {
		sDebug = isEnabled;
	}

	/**
	 * The path is appended as already-encoded text, so "a/b" adds two segments; for example,
	 * BASE_URI with "device" gives .../webservices/device. The result is converted to java.net.URI
	 * because the HttpClient request classes take that type.
	 */
	public static URI generateURIWithPath(Uri uri, String path) throws Exception {
		Uri newUri = Uri.withAppendedPath(uri, path);
		return URI.create(newUri.toString());
	}

	/**
	 * Removal happens only after shutdown succeeds, so a client whose shutdown throws is logged
	 * and stays in the pool.
	 */
	public static void removeFromConnPool(HttpClient httpClient){
		synchronized (sConnectionPool) {
			try {
				httpClient.getConnectionManager().shutdown();
				sConnectionPool.remove(httpClient);
			} catch (Exception e) {
				LogManager.getLogManager(sContext).log(LogType.ERROR, e);
			}
		}
	}

	/**
	 * A failing shutdown is logged and does not stop the loop; the list is cleared afterwards even
	 * if some shutdowns threw.
	 */
	public static void shutDownConnPool(){
		synchronized (sConnectionPool) {
			for(HttpClient httpClient: sConnectionPool){
				try {
					httpClient.getConnectionManager().shutdown();
				} catch (Exception exp) {
					LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
				}
			}
			sConnectionPool.clear();
		}
	}

	public static BaseHttpResponse execute(HttpUriRequest request) {
		return execute(request, null);
	}

	/**
	 * Any exception on the first attempt sets the server-timeout flag and calls this method again
	 * with the same response and client. The second call sees the flag already set and does not
	 * recurse, so there are at most two attempts. A success resets the flag, so after return a
	 * true flag means the last attempt threw. Both levels log their own exception.
	 */
	public static BaseHttpResponse execute(HttpUriRequest request, BaseHttpResponse baseHttpResponse) {
		HttpClient httpClient;
		/*
		 * A new client is created for the first attempt and tracked in the pool;
		 * a retry reuses the client held by the previous response.
		 */
		if(baseHttpResponse == null){
			httpClient = getClient();
			synchronized (sConnectionPool) {
				sConnectionPool.add(httpClient);
			}
			baseHttpResponse = new BaseHttpResponse();
			baseHttpResponse.setClient(httpClient);
		} else {
			httpClient = baseHttpResponse.getClient();
		}

		try {
			baseHttpResponse.response = httpClient.execute(request);
			baseHttpResponse.setServerTimeout(false);

			// Both lengths stay -1 unless they are parsed. A response without a Content-Length
			// header gives an empty array, so indexing it throws, and the catch below then skips
			// the data-usage entry for that request.
			int contentLength = -1;
			int requestLength = -1;
			try {
				String request_body = requestAsString((HttpRequestBase) request);
				if(baseHttpResponse != null){
					contentLength = Integer.parseInt(baseHttpResponse.response.getHeaders(
							"Content-Length")[0].getValue());
				}
				if(request != null){
					HttpEntity sentEntity = request instanceof HttpEntityEnclosingRequest
							? ((HttpEntityEnclosingRequest) request).getEntity() : null;
					// This is 0 for requests without a body, such as HttpGet. For a body of
					// unknown length the entity reports -1.
					requestLength = sentEntity != null ? (int) sentEntity.getContentLength() : 0;
				}
				LogManager.getLogManager(sContext).writeToDataUsageLogFile(request.getURI().toString(), requestLength, contentLength);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (HttpHostConnectException hostexp) {
			// retry once on the same client
			if(!baseHttpResponse.getServerTimeout()){
				baseHttpResponse.setServerTimeout(true);
				baseHttpResponse = execute(request, baseHttpResponse);
			}
			hostexp.printStackTrace();
			LogManager.getLogManager(sContext).writeToLogFile(request, hostexp);
		} catch (SSLHandshakeException sslexp) {
			if(!baseHttpResponse.getServerTimeout()){
				baseHttpResponse.setServerTimeout(true);
				baseHttpResponse = execute(request, baseHttpResponse);
			}
			sslexp.printStackTrace();
			LogManager.getLogManager(sContext).writeToLogFile(request, sslexp);
		} catch (Exception exp){
			if(!baseHttpResponse.getServerTimeout()){
				baseHttpResponse.setServerTimeout(true);
				baseHttpResponse = execute(request, baseHttpResponse);
			}
			exp.printStackTrace();
			LogManager.getLogManager(sContext).writeToLogFile(request, exp);
		}
		return baseHttpResponse;
	}

	/**
	 * Builds a new client on every call. It uses an empty KeyStore, loaded from a null stream, for
	 * the custom SSL factory, along with HTTP/1.1, UTF-8 and a thread-safe connection manager. If
	 * any step throws, it falls back to a plain DefaultHttpClient, which has library-default
	 * timeouts and scheme registry.
	 */
	private static synchronized  HttpClient getClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new FitNinjaSSLSocketFactory(trustStore);
			// The browser-compatible verifier lets a wildcard certificate name such as
			// *.example.com match hosts with several subdomain levels.
			sf.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			// 10000 ms allows 10 seconds to open the connection; the socket timeout below allows
			// 10 seconds of silence while reading.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), PORT));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			sClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			Log.e(TAG, "Error initializing client", e);
			sClient = new DefaultHttpClient();
		}

		return sClient;
	}

	/**
	 * Returns the request to string for logging
	 *
	 * @param request the request to translate to a string
	 * @return <code>String</code> of the request
	 */
	public static String requestAsString(HttpRequestBase request) {
		StringBuilder builder = new StringBuilder();

		builder.append("###### Sending Request #####");
		builder.append(request.getMethod() + " ").append(
				request.getURI().toASCIIString());
		builder.append("\n\n");
		builder.append("Headers:");

		for (Header header : request.getAllHeaders()) {
			// token values are masked so they do not end up in logs
			String value = "authToken".equals(header.getName()) || "appToken".equals(header.getName())
					? "****" : header.getValue();
			builder.append("\n\t").append(header.getName()).append(" = ")
					.append(value);
		}

		// Only POST requests get a payload section; GET requests end after the headers.
		if(request instanceof HttpPost){
			builder.append("\n\nPayload:\n\n");
			HttpEntity entity = ((HttpPost)request).getEntity();
			if (entity != null) {
				if (entity instanceof StringEntity) {
					try {
						// StringEntity is repeatable, so reading its content here does not consume
						// the body that is sent afterwards. The whole content is decoded with the
						// entity's charset.
						builder.append(EntityUtils.toString(entity));
					} catch (IOException e) {
						Log.e(TAG, "Error occured", e);
						builder.append("Error building payload");
					}
				} else {
					builder.append("Entity type not supported");
				}

			} else {
				builder.append("~~~No payload~~~");
			}
		}

		return builder.toString();
	}

	/**
	 * Cleans the object in place and returns the same object. A key is dropped when its value is
	 * an empty string or an empty array, or when it is a nested object that becomes empty after
	 * its own cleaning. For example, {"a":"","b":{"c":""},"d":[],"e":0} becomes {"e":0}. Objects
	 * inside arrays are not cleaned.
	 */
	public static JSONObject removeBlanks(JSONObject jsonObject) {
		Iterator<String> keys = jsonObject.keys();
		List<String> keysArr = new ArrayList<String>();

		while (keys.hasNext()) {
			String key = keys.next();

			if (null != jsonObject.optJSONObject(key)) {

				try {
					jsonObject.put(key,
							removeBlanks(jsonObject.optJSONObject(key)));
					
					// A nested object that held only blank values is removed as well, after its
					// own cleaning.
					if(jsonObject.optJSONObject(key).length() == 0){
						keysArr.add(key);
					}

				}catch(JSONException e){
					Log.e(TAG,"Error occured",e);
				}
			}

			if (null != jsonObject.optJSONArray(key)
					&& (jsonObject.optJSONArray(key).length()) == 0) {
				keysArr.add(key);

			}

			if (jsonObject.optString(key).equals("")) {
				keysArr.add(key);
			}

		}

		// Keys are removed only after the loop, because removing entries while iterating keys()
		// would break the iteration.
		for (String key : keysArr) {
			jsonObject.remove(key);
		}

		return jsonObject;
	}

	/**
	 * Swaps in the auth token currently stored in AppPrefs and resends sLastRequest on a new
	 * client; sLastRequest must already be set. Resending a StringEntity body works because that
	 * entity is repeatable.
	 */
	public static BaseHttpResponse retryPost() throws IOException,
	AuthenticatorException, OperationCanceledException {
		sLastRequest.removeHeaders("authToken");
		String authToken = AppPrefs.getInstance(sContext).getString("auth_token");
		sLastRequest.addHeader(new BasicHeader("authToken", authToken));

		return execute(sLastRequest);
	}

	/**
	 * Create a post request.
	 * 
	 * @param apiName
	 * @return <code>HttpPost</code> request to be used to execute a http post
	 *         request
	 */
	public static HttpPost createRequest(Uri baseUri, String apiName) {
		// Returns null if the URI cannot be built; if a later header step throws, it returns the
		// request with only the headers added up to that point.
		HttpPost request = null;
		try {
			request = new HttpPost(generateURIWithPath(baseUri, apiName));
			request.addHeader(JSON_HEADER);
			request.addHeader(new BasicHeader("appToken", AppPrefs.getInstance(sContext).getString("app_token")));
			request.addHeader(new BasicHeader("authToken", AppPrefs.getInstance(sContext).getString("auth_token")));
			request.addHeader(new BasicHeader("applicationId", "1"));
			request.addHeader(new BasicHeader("applicationTypeId", "2"));
			request.addHeader(new BasicHeader("User-Agent", "Renmevex/(Android)"));
			request.addHeader(new BasicHeader("DeviceDetail", getDeviceDetails()));
		} catch (Exception exp) {
			LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
		}
		return request;
	}

	/**
	 * Create a get request.
	 * 
	 * @param apiName
	 * @return <code>HttpGet</code> request to be used to execute a http get
	 *         request
	 */
	public static HttpGet createGetRequest(Uri baseUri, String apiName) {
		HttpGet request = null;
		try {
			request = new HttpGet(generateURIWithPath(baseUri, apiName));
			request.addHeader(JSON_HEADER);
			request.addHeader(new BasicHeader("appToken", AppPrefs.getInstance(sContext).getString("app_token")));
			request.addHeader(new BasicHeader("authToken", AppPrefs.getInstance(sContext).getString("auth_token")));
			request.addHeader(new BasicHeader("applicationId", "1"));
			request.addHeader(new BasicHeader("applicationTypeId", "2"));
			request.addHeader(new BasicHeader("User-Agent", "FitNinja/Android"));
			request.addHeader(new BasicHeader("DeviceDetail", getDeviceDetails()));
		} catch (Exception exp) {
			LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
		}
		return request;
	}

	/**
	 * Create a post request.
	 * 
	 * @param apiName
	 * @return <code>HttpPost</code> request to be used to execute a http post
	 *         request
	 */
	public static HttpPost createRequestWithMultiPartHeader(Uri baseUri,
			String apiName) {
		HttpPost request = null;
		try {
			request = new HttpPost(generateURIWithPath(baseUri, apiName));
			request.addHeader(MULTIPART_HEADER);
			request.addHeader(new BasicHeader("appToken", AppPrefs.getInstance(sContext).getString("app_token")));
			request.addHeader(new BasicHeader("authToken", AppPrefs.getInstance(sContext).getString("auth_token")));
			request.addHeader(new BasicHeader("applicationId", "1"));
			request.addHeader(new BasicHeader("applicationTypeId", "2"));
			// A user id that is missing or not numeric makes parseInt throw, so this request ends
			// up without User-Agent and DeviceDetail headers.
			request.addHeader(new BasicHeader("User-Agent", "FitNinja/"
					+ Integer.parseInt(Profile.fromPreferences(sContext).getUserId()) + " (Android)"));
			request.addHeader(new BasicHeader("DeviceDetail", getDeviceDetails()));
		} catch (Exception exp) {
			LogManager.getLogManager(sContext).log(LogType.ERROR, exp);
		}
		return request;
	}

	/**
	 * Produces a one-line JSON object holding the Build fields and the device id, with SDK written
	 * as a number; this becomes the DeviceDetail header value.
	 */
	public static String getDeviceDetails() {
		JSONStringer sb = new JSONStringer();

		try {
			sb.object();		
			sb.key("DEVICE").value(Build.DEVICE);
			sb.key("MODEL").value(Build.MODEL);
			sb.key("MANUFACTURER").value(Build.MANUFACTURER);
			sb.key("BRAND").value(Build.BRAND);
			sb.key("SERIAL").value(Build.SERIAL);
			sb.key("DEVICEID").value(GenericUtils.getDeviceUniqueId(sContext));
			sb.key("OSVERSION").value(Build.VERSION.RELEASE);
			sb.key("SDK").value(Build.VERSION.SDK_INT);

			sb.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();
	}
}
