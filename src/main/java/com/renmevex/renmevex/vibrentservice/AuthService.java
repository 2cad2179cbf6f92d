/*
 * Sends the app's account requests to the server: login, password change, logout, token expiry
 * check, and the forgotten-password and username reminders. Each one is a JSON POST built with
 * BaseService helpers and run by execute. A single shared instance is created on first use. login
 * saves the device id in AppPrefs under "device_unique_id", and logout reads it back for its
 * deviceId header. autoLogin reruns login with the saved password and the profile's user name.
 * sendPassword and sendUsername reduce the reply to a LOGIN_INFO_STATUS ordinal and release the
 * client from the pool themselves. The other methods return the raw BaseHttpResponse for a
 * response handler to parse and release.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONStringer;

public class AuthService extends BaseService {

    /**
     * Created by the first getInstance call and not reset by any code in this class.
     */
    private static AuthService sInstance = null;

    /**
     * sendPassword and sendUsername return ordinal() values. These equal the ids, because the ids
     * 0, 1 and 2 follow declaration order.
     */
    public static enum LOGIN_INFO_STATUS {
        VALID_FORGOT_INFO(0),
        INVALID_FORGOT_INFO(1),
        WIFI_DISABLED(2);

        int id;

        private LOGIN_INFO_STATUS(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    protected AuthService(Context context) {
        super(context);
    }

    /**
     * Once the instance exists, the context passed on later calls is ignored.
     */
    public static AuthService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthService(context);
        }
        return sInstance;
    }

    public BaseHttpResponse login(String username, String password) throws Exception {

        // The id is saved before the request is sent, so a later logout can send it. When it is
        // null, any previously saved id is kept.
        String deviceIdAndroid = GenericUtils.getDeviceUniqueId(sContext);
        if (deviceIdAndroid != null) {
            AppPrefs.getInstance(sContext).set("device_unique_id", deviceIdAndroid);
        }
        // Built with HttpPost directly instead of createRequest. That is why this method adds the
        // JSON header and every device header itself.
        HttpPost request = new HttpPost(generateURIWithPath(BASE_URI, "login"));
        request.addHeader(JSON_HEADER);
        request.addHeader(new BasicHeader("appId", "1"));
        request.addHeader(new BasicHeader("appVersion", ApplicationData.getAppVersion()));
        request.addHeader(new BasicHeader("osVersion", "" + Build.VERSION.RELEASE));
        request.addHeader(new BasicHeader("deviceId", deviceIdAndroid));
        request.addHeader(new BasicHeader("deviceModel", Build.MODEL));
        request.addHeader(new BasicHeader("DeviceDetail", getDeviceDetails()));
        request.addHeader(new BasicHeader("osType", "ANDROID"));
        // With no stored user id the agent is "Renmevex/(Android)". Otherwise the id must parse as
        // an int, so "42" gives "Renmevex/42 (Android)" and a non-numeric id throws
        // NumberFormatException.
        if (Profile.fromPreferences(sContext).getUserId() == null || Profile.fromPreferences(sContext).getUserId().length() == 0) {
            request.addHeader(new BasicHeader("User-Agent", "Renmevex/(Android)"));
        } else {
            int userId = Integer.parseInt(Profile.fromPreferences(sContext).getUserId());
            request.addHeader(new BasicHeader("User-Agent", "Renmevex/" + userId + " (Android)"));
        }
        // The body is {"userName":…, "password":…}. Only a fixed mask is logged, never the body.
        JSONStringer json = new JSONStringer();
        json.object();
        json.key("userName").value(username);
        json.key("password").value(password);
        json.endObject();
        request.setEntity(new StringEntity(json.toString()));
        Log.i("RENMEVEX_LOGIN_REQUEST", "************");
        return execute(request);
    }

    /**
     * The stored profile's user id is parsed as an int for both userId and loggedInUserId. A
     * missing or non-numeric id throws NumberFormatException before any request is sent.
     */
    public BaseHttpResponse changePassword(String username, String oldPassword, String newPassword, String reTypePassword) throws Exception {
        HttpPost request = createRequest(BASE_URI, "changePassword");
        JSONStringer json = new JSONStringer();
        json.object();
        json.key("userId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        json.key("loggedInUserId").value(Integer.parseInt(Profile.fromPreferences(sContext).getUserId()));
        json.key("userName").value(username);
        json.key("oldPassword").value(oldPassword);
        json.key("newPassword").value(newPassword);
        json.key("reTypePassword").value(reTypePassword);
        json.endObject();
        request.setEntity(new StringEntity(json.toString()));
        Log.i("CHANGE_PASSWORD_REQUEST", "************");
        return execute(request);
    }

    /**
     * shutDownConnPool runs first, whatever the user id. A whitespace-only id returns null. A null
     * id takes the else branch, where Integer.parseInt(null) throws NumberFormatException.
     */
    public BaseHttpResponse logout(String authToken, String userId) throws Exception {
        BaseHttpResponse mealresponse = null;
        String deviceIdAndroid = AppPrefs.getInstance(sContext).getString("device_unique_id");
        shutDownConnPool();
        if (userId != null && userId.trim().isEmpty()) {
            // blank user id: nothing to send, result stays null
        } else {
            HttpPost request = createRequest(BASE_URI, "logout");
            JSONStringer json = new JSONStringer();
            json.object();
            json.key("authToken").value(authToken);
            json.key("loggedInUserId").value(Integer.parseInt(userId));
            json.key("appId").value(ApplicationData.getAppId());
            // The device id comes from the value login saved in AppPrefs, not from a fresh lookup.
            request.addHeader(new BasicHeader("deviceId", deviceIdAndroid));
            json.endObject();
            request.setEntity(new StringEntity(json.toString()));
            Log.i("LOGOUT_ REQUEST_REQUEST", "************");
            Log.d("FitninjaService", requestAsString(request));
            mealresponse = execute(request);
        }
        return mealresponse;
    }

    /**
     * The token is sent under the key "hashToken". The user id must parse as an int, or
     * NumberFormatException is thrown before sending.
     */
    public BaseHttpResponse checkAuthToken(String authToken, String userId) throws Exception {
        HttpPost request = createRequest(BASE_URI, "checkHashTokenExpiry");
        request.addHeader(JSON_HEADER);
        JSONStringer json = new JSONStringer();
        json.object();
        json.key("hashToken").value(authToken);
        json.key("loggedInUserId").value(Integer.parseInt(userId));
        json.key("appId").value(ApplicationData.getAppId());
        json.endObject();
        request.setEntity(new StringEntity(json.toString()));
        return execute(request);
    }

    /**
     * Uses the password saved in AppPrefs and the profile's user name. Going through login also
     * refreshes the stored device id.
     */
    public BaseHttpResponse autoLogin(Context context) throws Exception {
        shutDownConnPool();
        BaseHttpResponse mealresponse = null;
        String password = AppPrefs.getInstance(context).getString("password");

        if (password.equals("")) {
            // no stored password: no automatic login, result stays null
        } else {
            Profile profile = Profile.fromPreferences(context);
            String username = profile.getUserName();
            mealresponse = login(username, password);
        }
        return mealresponse;
    }

    public int sendPassword(String username) throws Exception {
        HttpPost request = createRequest(BASE_URI, "sendForgotPasswordLink");
        JSONStringer json = new JSONStringer();
        json.object();
        json.key("forgotPasswordURL").value(SCHEME + "://" + HOST + "/portal/changeOldPassword");
        json.key("userName").value(username);
        json.endObject();
        request.setEntity(new StringEntity(json.toString()));
        BaseHttpResponse response = execute(request);
        // A server timeout is rethrown as HttpHostConnectException, so the caller sees a
        // connection failure instead of a status.
        if (response.getServerTimeout()) {
            throw new HttpHostConnectException(null, null);
        }
        if (response != null && response.response != null) {
            // Only HTTP 200 gives VALID_FORGOT_INFO (0). Any other status falls through to
            // INVALID_FORGOT_INFO (1). The client is released from the pool on both paths.
            if (response.response.getStatusLine().getStatusCode() == 200) {
                removeFromConnPool(response.getClient());
                return LOGIN_INFO_STATUS.VALID_FORGOT_INFO.ordinal();
            }
        }
        if (response != null) {
            removeFromConnPool(response.getClient());
        }

        return LOGIN_INFO_STATUS.INVALID_FORGOT_INFO.ordinal();
    }

    /**
     * The response body is read fully before the status is checked. The client is released from
     * the pool on both result paths.
     */
    public int sendUsername(String email) throws Exception {
        HttpPost request = createRequest(BASE_URI, "sendUserName");
        JSONStringer json = new JSONStringer();
        json.object();
        json.key("emailId").value(email);
        json.endObject();
        request.setEntity(new StringEntity(json.toString()));
        BaseHttpResponse response = execute(request);
        if (response.getServerTimeout()) {
            throw new HttpHostConnectException(null, null);
        }
        // The body text is discarded; only the status code decides the result.
        EntityUtils.toString(response.response.getEntity());
        if (response != null && response.response != null) {
            if (response.response.getStatusLine().getStatusCode() == 200) {
                removeFromConnPool(response.getClient());
                return LOGIN_INFO_STATUS.VALID_FORGOT_INFO.ordinal();
            }
        }
        if (response != null) {
            removeFromConnPool(response.getClient());
        }
        return LOGIN_INFO_STATUS.INVALID_FORGOT_INFO.ordinal();
    }
}
