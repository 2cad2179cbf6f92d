package com.renmevex.renmevex.network;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.renmevex.util.DownloadImageTask;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.IconDownloadIntentService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles responses from the Fit Ninja server.
 */
public class FitNinjaResponseHandler extends BaseResponseHandler {
    private static final String TAG = "Response";

    private List<String> listForm = new ArrayList<>();
    private static FitNinjaResponseHandler sInstance;

    private FitNinjaResponseHandler() {
    }

    /**
     * Every call builds a new handler bound to the given context. handleLogin casts that context
     * to SuperActionBarActivity and Activity, so login callers must pass an activity.
     */
    public static FitNinjaResponseHandler getInstance(Context ctx) {
        FitNinjaResponseHandler instance = new FitNinjaResponseHandler();
        instance.mContext = ctx;
        return instance;
    }

    @Override
    protected void onError(int errorCode, String errorMessage) {
        Log.e(TAG, String.format("!!!!! Server error code %d: !!!!!\n\t %s", errorCode, errorMessage));
        sErrorCode = errorCode;
        // Only codes 14 and 17 start a synchronous auto-login. On success sRetry is set, and
        // handleLogin and handleHabitUpload check it to re-post their request through retryPost.
        if (sErrorCode == 14 || sErrorCode == 17) {
            try {
                AuthService service = AuthService.getInstance(ApplicationData.getAppContext());
                BaseHttpResponse autoLoginResponce = service.autoLogin(mContext);
                boolean auto = handleAutoLogin(autoLoginResponce);
                if (auto) {
                    LogManager.getLogManager(mContext).log(LogType.ACTIVITY,"AUTO LOGIN REQUEST, FitninjaResponceHandler, onError");
                    HomeActivity.resetCMSString();
                    sRetry = true;
                } else {
                    // The session-timeout notice is queued only when an activity is in the
                    // foreground and it is not the tour screen. Otherwise no notice is queued and
                    // nothing is logged.
                    if ((SuperActionBarActivity.getForegroundActivity() != null) &&
                            !(SuperActionBarActivity.getForegroundActivity() instanceof TourActivity )) {
                        SuperActionBarActivity.getForegroundActivity().queueNotification("BASE_LOGOUT_ERROR",
                                mContext.getString(R.string.renmevex_session_timeout));
                        LogManager.getLogManager(mContext).log(LogType.ACTIVITY,"LOGOUT DUE TO TIME OUT, FitninjaResponceHandler, onError");
                    }
                }
            } catch (Exception exp) {
                // Any failure during auto-login is logged and swallowed, so onError never throws.
                LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
            }
        }
    }

    @Override
    protected void onSuccess(JSONObject result) throws JSONException {
        // toString(2) pretty-prints the response with a two-space indent.
        Log.d(TAG, String.format("Server response: %s", result.toString(2)));
    }

    /**
     * Parses the user ID from a registration response.
     *
     * @return true if the user ID was saved
     */
    public boolean handleRegistration(BaseHttpResponse baseRsp) {
        try {
            JSONObject jsonResponse = handleResponse(baseRsp);
            if (jsonResponse == null)
                return false;

            // getString throws when "userId" is absent, so the profile is not touched and false is
            // returned.
            String userId = jsonResponse.getString("userId");
            //set profile of user and save preference
            Profile user = Profile.fromPreferences(mContext);
            user.setUserId( userId );
            user.saveChanges(mContext);
            return true;
        } catch (JSONException e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR,e);
        }
        return false;
    }

    /**
     * Parses login credentials from a login response.
     *
     * @return true if logged in successfully
     */
    public boolean handleLogin(BaseHttpResponse baseRsp) {
        try {

            JSONObject jsonResponse = handleResponse(baseRsp);
            // sRetry is read only after handleResponse has run, so a retry raised while handling
            // this response is seen. The request is then re-posted and its response is parsed
            // recursively in place of this one.
            if (sRetry) {
                try {
                    AuthService service = AuthService.getInstance(ApplicationData.getAppContext());
                    BaseHttpResponse response = service.retryPost();
                    return handleLogin(response);
                } catch (Exception e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                }
            }
            if (jsonResponse == null || jsonResponse.optJSONObject("userAccountDetails") == null)
                return false;

            JSONObject accountDetails = jsonResponse.getJSONObject("userAccountDetails");

            // A missing key gives an empty string from optString, which takes the delete branch.
            String mOrgLogoPath = accountDetails.optString("orgLogoUrl");
            if (mOrgLogoPath != null && !mOrgLogoPath.isEmpty()) {
                updateOrgLogo(mOrgLogoPath);
            } else {
                deleteOrgImage(mOrgLogoPath);
            }
            // Save data to user profile
            Profile mUser = Profile.fromPreferences(ApplicationData.getAppContext());
            mUser.setUserId( accountDetails.optString("userId") );
            mUser.setFirstName(accountDetails.optString("firstName"));
            mUser.setLastName(accountDetails.optString("lastName"));
            String strProfileImgPath = accountDetails.optString("profileImgUrl");
            mUser.setImgPath(strProfileImgPath);
            if (strProfileImgPath != null && !strProfileImgPath.trim().isEmpty()) {
                // The cast throws ClassCastException unless mContext is a SuperActionBarActivity.
                // The JSONException handler below does not catch that.
                new DownloadImageTask(((SuperActionBarActivity) mContext), strProfileImgPath,
                        Profile.getProfilePicPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        null);
            }
            mUser.setThumbnailUrl(accountDetails.optString("profileThumbImgUrl"));
            // getInt and getJSONObject throw when "status" or "rolePermissionMap" is missing, and
            // the whole login then returns false.
            mUser.setStatus(accountDetails.getInt("status"));
	        JSONObject roleObject = accountDetails.getJSONObject("rolePermissionMap");
            // The account type is a key of rolePermissionMap parsed as an int, so {"3": ...} gives
            // 3. An empty map throws NoSuchElementException, and a non-numeric key throws
            // NumberFormatException.
            mUser.setAccountType(Integer.parseInt(String.valueOf(roleObject.keys().next())));
            mUser.saveChanges(mContext);

            JSONArray patientProgramsDetails = accountDetails.optJSONArray("patientProgramsDetails");

            mUser.saveChanges(ApplicationData.getAppContext());
            AppPrefs.getInstance(ApplicationData.getAppContext()).set("auth_token",
                    accountDetails.optString("authToken"));
            AppPrefs.getInstance(ApplicationData.getAppContext()).set("app_token",
                    accountDetails.optString("appToken"));
            String mastervalue = accountDetails.optString("appVersion");



            // Stored programs are reset only when the array is present. A response without it
            // keeps the programs saved earlier.
            if (patientProgramsDetails != null) {
                AppPrefs.getInstance(ApplicationData.getAppContext()).clearActivePrograms();
                AppPrefs.getInstance(mContext).clearHashMap("programCode_To_ProgramName");
                HashMap<String, String> programCode_To_ProgramNameMap = new HashMap<String, String>();
                // set once any program has providers
                boolean isProviderExist = false;
                Set<String> programToSendEvent = new HashSet<String>();
                for (int count = 0; count < patientProgramsDetails.length(); count++) {
                    JSONObject patientProgramObject = patientProgramsDetails.getJSONObject(count);
                    JSONArray proIds = patientProgramObject.optJSONArray("providerIds");
                    // Once set, isProviderExist stays true for the rest of the loop. Later active
                    // programs therefore also mark providers selected, even if they list none
                    // themselves.
                    if ( proIds != null && proIds.length() > 0 ) {
                        isProviderExist = true;
                    }
                    int programStatus = patientProgramObject.optInt("subscriptionStatus");
                    // Only subscriptionStatus 1 adds the program to the active list and the name
                    // map. Any other value, including a missing one (0), marks it expired.
                    if (programStatus == 1) {
                        AppPrefs.getInstance(ApplicationData.getAppContext()).addActiveProgram( patientProgramObject.getString("programCode"));
                        programCode_To_ProgramNameMap.put(patientProgramObject.getString("programCode"),patientProgramObject.getString("programName"));
                    } else {
                        AppPrefs.getInstance(ApplicationData.getAppContext()).addExpiredProgram(patientProgramObject.getString("programCode"));
                    }
                    // collect programs that have not sent events
	                boolean isSendEvent = patientProgramObject.optBoolean("isSendEvent",false);
	                if (!isSendEvent) {
		                programToSendEvent.add( patientProgramObject.getString("programCode"));
	                }

                    if (!ProviderDTOList.getInstance().hasSelectedProviders() && isProviderExist && programStatus == 1) {
                        ProviderDTOList.getInstance().setSelectedProviders(true);
                    }
                }
                // Programs are gathered in a set, so a duplicate programCode is stored once.
                AppPrefs.getInstance(mContext).set( "renmevex_program_send_event", programToSendEvent );
                AppPrefs.getInstance(mContext).setHashMap(programCode_To_ProgramNameMap, "programCode_To_ProgramName");
            }
            String strVersion = AppPrefs.getInstance(ApplicationData.getAppContext()).getString("fit_master_version");

            // When the server's appVersion differs from the stored value, the stored value is
            // cleared and the flag raised. Each later login with a differing value raises it
            // again; only a matching value re-stores it and lowers the flag.
            if (!mastervalue.equals(strVersion)) {
                AppPrefs.getInstance(ApplicationData.getAppContext()).set("fit_master_version", "");
                ApplicationData.setNewMasterAvailability(true);
            } else {
                AppPrefs.getInstance(ApplicationData.getAppContext()).set("fit_master_version", mastervalue);
                ApplicationData.setNewMasterAvailability(false);
            }
	        // show an app update alert if the server asks for one

            final JSONObject appUpdateDTO = accountDetails.optJSONObject("appUpdateDTO");
            if( appUpdateDTO != null ) {
	            final String appDownLoadUrl = appUpdateDTO.optString( "appUrl" );
	            final boolean currentUpdated = appUpdateDTO.optBoolean( "currentUpdated" );
                final boolean forceUpdate = appUpdateDTO.optBoolean( "forceUpdate" );
	            final String message = appUpdateDTO.optString( "description" );
	            // forceUpdate takes precedence over currentUpdated. Either one makes login return
	            // false, even though the tokens and profile are already saved. The dialog is
	            // posted to the UI thread, so mContext must be an Activity.
	            if( forceUpdate || currentUpdated ) {
		            Activity act = (Activity) mContext;
		            act.runOnUiThread( new Runnable() {
			            @Override
			            public void run() {
				            if (forceUpdate) {
					            //Show Dialog with Mandatory Positive Button
					            ApplicationData.showForceUpdateAlert( mContext.getResources().getString( R.string.notification_title ), message, appDownLoadUrl, true );
				            } else if(currentUpdated) {
					            //Show Dialog
					            ApplicationData.showForceUpdateAlert( mContext.getResources().getString( R.string.notification_title ), message, appDownLoadUrl, false );
				            }
			            }
		            } );
		            return false;
	            }
            }
            return true;
        } catch (JSONException e) {
	        LogManager.getLogManager( mContext ).log( LogType.ERROR, e );
        }
        return false;
    }

    public boolean handleAutoLogin(BaseHttpResponse baseResponse) {
        // status falls to false only for a null response or errCode 100. Any other HTTP or parse
        // failure still returns true.
        boolean status = true;
        try {
            if (baseResponse == null ) {
                status = false;
            } else {

                //OK
                HttpResponse httpResponse = baseResponse.response;
                StatusLine statusLine = httpResponse.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    // The body is read only when the entity reports a positive length. A length of
                    // -1 (unknown) skips parsing.
                    if (httpResponse.getEntity().getContentLength() > 0) {
                        {
                            HttpEntity mEntity = httpResponse.getEntity();
                            long contentLength = mEntity.getContentLength();

                            // The buffer is sized from Content-Length, which counts bytes: a
                            // 512-byte body gives a 512-char array.
                            char[] myCharArray = new char[(int) contentLength];
                            InputStreamReader inReader = new InputStreamReader(mEntity.getContent());
                            inReader.read(myCharArray);
                            // the body holds session tokens, so only its arrival is logged
                            Log.d(TAG, "Auto login response received");

                            JSONTokener tok = new JSONTokener(String.copyValueOf(myCharArray));
                            try {
				                JSONObject rsp;
				                // A body that is not a JSON object throws ClassCastException. The
				                // outer handler only prints that and leaves status true.
				                rsp = ((JSONObject) tok.nextValue());
                                mEntity.consumeContent();
                                if (rsp != null) {
                                    JSONObject jsonUserAccountDetails = null;
                                    // getJSONObject throws instead of returning null, so a missing
                                    // key is handled by the JSONException catch.
                                    jsonUserAccountDetails = rsp.getJSONObject("userAccountDetails");
                                    if (jsonUserAccountDetails != null) {
                                        AppPrefs.getInstance(mContext).set("auth_token", jsonUserAccountDetails.optString("authToken"));
                                        AppPrefs.getInstance(ApplicationData.getAppContext()).set("app_token", jsonUserAccountDetails.optString("appToken"));
                                        String mOrgLogoPath = jsonUserAccountDetails.optString("orgLogoUrl");
                                        if (mOrgLogoPath != null && !mOrgLogoPath.isEmpty()) {
                                            updateOrgLogo(mOrgLogoPath);
                                        } else {
                                            deleteOrgImage(mOrgLogoPath);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
	                            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                            }
                        }
                    }
                } else {
                    if (httpResponse.getEntity().getContentLength() > 0) {
                        HttpEntity mEntity = httpResponse.getEntity();
                        long contentLength = mEntity.getContentLength();

                        char[] myCharArray = new char[(int) contentLength];
                        InputStreamReader inReader = new InputStreamReader(mEntity.getContent());
                        inReader.read(myCharArray);
                        String strResult = String.copyValueOf(myCharArray);
                        Log.d(TAG, "Full response:\n"+strResult);

                        JSONTokener tok = new JSONTokener(String.copyValueOf(myCharArray));
                        try {
	                        JSONObject rsp;
                            rsp = ((JSONObject) tok.nextValue());
                            // the stored password was rejected; clear it
			                if(rsp.optInt("errCode") == 100){
                                AppPrefs.getInstance(mContext).set("password", "");
                                mEntity.consumeContent();
                                return false;
			                } else{
                            Log.e(TAG, "Error logging in: "+rsp.getString("errDesc"));

                            mEntity.consumeContent();
			                }
                        } catch (JSONException e) {
	                        LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                        }
                    } else Log.e(TAG, String.format("Server error code %d: %s", statusLine.getStatusCode(), statusLine.getReasonPhrase()));
                    // Only non-200 responses release the client from the connection pool here.
                    BaseService.removeFromConnPool(baseResponse.getClient());
                }
            }
        } catch (Exception e) {
	        e.printStackTrace();
        }
        return status;
    }

    /**
     * Handles a logout response.
     */
    public void handleLogout(BaseHttpResponse baseRsp) {
        handleResponse(baseRsp);
    }

	public JSONObject handleAddWholeMeal(BaseHttpResponse baseRsp) {
		JSONObject succInfo = null;
        try {
			succInfo = handleResponse(baseRsp);

			// A code-14 error, as recorded in sErrorCode by onError, is returned as
			// {"ErrorCode":14} in place of the response.
			if (sErrorCode == 14) {
				JSONObject errorInfo = new JSONObject();
				errorInfo.put("ErrorCode", sErrorCode);
				return errorInfo;
			}
            if (succInfo != null) {
				// mealId is read only for logging. If mealInfo or successInfo is missing, the
				// exception is logged and the parsed response is still returned.
				JSONObject mealInfo = succInfo.getJSONObject("mealInfo");
				JSONObject foodInfo = mealInfo.getJSONObject("successInfo");
				String mealId = foodInfo.optString("mealId");
                Log.e("Response", "Server ID :" + mealId);
                return succInfo;
            }
        } catch (JSONException e) {
	        LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
		return succInfo;
    }

	public JSONObject handleAddMessage(BaseHttpResponse baseResponse){
		JSONObject jsonResponse = handleResponse(baseResponse);
		return jsonResponse;
	}

	public JSONObject handleAddMedia(BaseHttpResponse baseResponse) {
		JSONObject jsonResponse = handleResponse(baseResponse);
		return jsonResponse;
    }

	public JSONObject handleNutritionDetails(BaseHttpResponse baseRsp) {

		JSONObject jsonResponse = handleResponse(baseRsp);

			return jsonResponse;
    }

	public void parseNutrientDetails(FoodItem item, JSONObject nutrientDetailsResponse)
	{
		JSONObject nutritionDetailsResponse = nutrientDetailsResponse;

			if (nutrientDetailsResponse != null) {
				// if "nutrientDetails" is missing, the remaining lookups use the given object
				try {
					nutritionDetailsResponse = nutrientDetailsResponse.getJSONObject("nutrientDetails");
					JSONObject fat = nutritionDetailsResponse.getJSONObject("totalFat");
					// This block catches only JSONException. An empty or non-numeric value
					// therefore propagates NumberFormatException to the caller.
					item.setFat(Double.parseDouble(fat.optString("nutrientValue")));
				} catch (JSONException e) {
					Log.w(TAG, "Fats are not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject sodium = nutritionDetailsResponse.getJSONObject("sodium");
					item.setSodium(Double.parseDouble(sodium.optString("nutrientValue")));
				} catch (Exception e) {
					Log.w(TAG, "sodium is not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject protein = nutritionDetailsResponse.getJSONObject("protein");
					item.setProtein(Double.parseDouble(protein.optString("nutrientValue")));
				} catch (Exception e) {
					Log.w(TAG, "protein is not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject sugar = nutritionDetailsResponse.getJSONObject("suarsTotal");
					item.setSugar(Double.parseDouble(sugar.optString("nutrientValue")));
				} catch (Exception e) {
					Log.w(TAG, "sugar is not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject fibre = nutritionDetailsResponse.getJSONObject("fiberTotalDietary");
					// Fibre alone skips an empty value instead of failing, which leaves the item's
					// fibre unset.
					if(!fibre.optString("nutrientValue").isEmpty()) {
						item.setFibre(Double.parseDouble(fibre.optString("nutrientValue")));
					}
				} catch (Exception e) {
					Log.w(TAG, "fibre is not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject cholesterol = nutritionDetailsResponse.getJSONObject("cholesterol");
					item.setCholesterol(Double.parseDouble(cholesterol.optString("nutrientValue")));
				} catch (Exception e) {
					Log.w(TAG, "cholesterol is not present");
					LogManager.getLogManager(mContext).log(LogType.ERROR,e);
				}

				try {
					JSONObject carbs = nutritionDetailsResponse.getJSONObject("carbohydrate");
					item.setCarbs( Double.parseDouble(carbs.optString("nutrientValue")) );
				} catch (Exception e) {
					// Carbohydrate failures go only to Logcat, not to LogManager.
					Log.w(TAG, "carbs is not present");
				}
			}
	}

	public JSONObject handleSearchFood(BaseHttpResponse baseRsp) {
        JSONObject foodJson = null;
        try {
            JSONObject rsp = handleResponse(baseRsp);

                if (rsp != null) {
                    foodJson = rsp.getJSONObject("searchResult");
                    // metaData must be a numeric string. A missing or non-numeric value throws
                    // NumberFormatException, which this catch does not handle.
                    int dataCount = Integer.parseInt(foodJson.optString("metaData"));
                    Log.i("Response", "Meta Data: " + dataCount);
                }
        } catch (JSONException e) {
	        LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return foodJson;
    }

	public JSONObject handleGetRestaurantList
			(BaseHttpResponse baseRsp) {

		JSONObject jsonResponse = handleResponse(baseRsp);
		return jsonResponse;
    }

	public JSONObject handleRestaurantCategory
			(BaseHttpResponse baseRsp) {

		JSONObject jsonResponse = handleResponse(baseRsp);
		return jsonResponse;
    }

	public JSONObject handleRestaurantMenu
			(BaseHttpResponse baseRsp) {
		JSONObject jsonResponse = handleResponse(baseRsp);
		return jsonResponse;
    }

	public JSONObject handleFooditemDetail(BaseHttpResponse baseResponse) {
		JSONObject jsonResponse = handleResponse(baseResponse);

		return jsonResponse;
    }

	public JSONObject handleMesageInfo(BaseHttpResponse baseRsp) {

		JSONObject jsonResponse = handleResponse(baseRsp);

		return jsonResponse;
    }

	public JSONObject handleGetIconDetails(BaseHttpResponse baseResponse) {
		JSONObject jsonResponse = handleResponse(baseResponse);

		if( jsonResponse != null ) {
			// The icon list is cleared only for a parsed response. With a null response the
			// earlier list is kept and still downloaded below if it is non-empty.
			IconDownloadIntentService.getInstance().clearIconDownloadList();
			JSONArray jsonArray = jsonResponse.optJSONArray("iconDetails");
			if (jsonArray != null) {
				for (int index = 0; index < jsonArray.length(); ++index) {
					JSONObject iconObj = jsonArray.optJSONObject(index);
					if (iconObj == null) continue;
					String iconUrl = iconObj.optString("url");
					String clientType = iconObj.optString("clientType");
					String iconDataSource = iconObj.optString("iconDataSource");
					long dataSourceId = iconObj.optLong("dataSourceId");
					// Only entries whose clientType is exactly "ANDROID" are queued.
					if (clientType.equals("ANDROID")) {
						IconDownloadIntentService.getInstance().addIconInfo(iconUrl, dataSourceId, iconDataSource);
					}
				}
			}
		}

		if (IconDownloadIntentService.getInstance().getIconDownloadCount() > 0) {
			IconDownloadIntentService.getInstance().downloadIcons();
		}

		return jsonResponse;
    }

	/*
	Reads the notification array from the response body.
	*/
	public JSONArray handleNotifications( BaseHttpResponse baseRsp ) throws JSONException {
		JSONArray jsonResult = null;
		// A server timeout is reported only when mContext is a SuperActionBarActivity. Otherwise,
		// or with no response, null is returned.
		if( baseRsp.getServerTimeout() && (mContext instanceof SuperActionBarActivity) ) {
			((SuperActionBarActivity) mContext).queueNotification("BASE_RESPONSE_ERROR",
                    mContext.getString(R.string.renmevex_err_server));
		} else if ( baseRsp.response != null ) {
			HttpResponse httpResponse = baseRsp.response;
			httpResponse.getStatusLine();
			try {
				String line;
				StringBuilder builder = new StringBuilder();
				InputStream inputStream = httpResponse.getEntity().getContent();
				BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, "UTF-8" ) );
				while ( ( line = reader.readLine() ) != null ) {
					builder.append( line ).append( "\n" );
				}
				JSONTokener tok = new JSONTokener( builder.toString() );
				jsonResult = new JSONArray(tok);
				// The client leaves the connection pool only after the array parses. A read or
				// parse failure skips this call.
				BaseService.removeFromConnPool( baseRsp.getClient() );
			} catch ( Exception e ) {
				LogManager.getLogManager(mContext).log(LogType.ERROR, e);
			}
		}
		return jsonResult;
	}

	public int handleHabitUpload(BaseHttpResponse baseRsp) {
		try {
			JSONObject jsonData = handleResponse(baseRsp);
			// If the retry throws here, the outer handler catches it and the method returns -1.
			if (sRetry) {
				AuthService service = AuthService.getInstance(ApplicationData.getAppContext());
				BaseHttpResponse response = service.retryPost();
				return handleHabitUpload(response);
			}
			// A null jsonData throws NullPointerException, which is caught and gives -1. A
			// non-numeric readingId also gives -1.
			String habitId = jsonData.optString("readingId");
			if (!habitId.equals("")) {
				return Integer.parseInt(habitId);
			}
		} catch (Exception e) {
	        LogManager.getLogManager(mContext).log(LogType.ERROR, e);
		}
		return -1;
	}

	public Integer[] handleMessageUnreadCount(BaseHttpResponse baseRsp) {

		JSONObject messageInfo = handleResponse(baseRsp);
		// The result is [unread, total], and both are 0 when the response is null.
		Integer[] unreadCountArray = new Integer[2];
		int thisUnreadCount = 0;
		int totalCount = 0;
		if(messageInfo != null) {
			thisUnreadCount = messageInfo.optInt("unreadCount", 0);
			totalCount = messageInfo.optInt("totalCount", 0);
			// Any nested object overrides the top-level counts, and with several the last one
			// iterated wins. For example, {"a":{"unreadCount":2,"totalCount":5}} gives [2, 5].
			Iterator role_keysItr = messageInfo.keys();
			while (role_keysItr != null && role_keysItr.hasNext()) {
				String role_key = (role_keysItr.next().toString());
				JSONObject value = messageInfo.optJSONObject(role_key);
				if ( value != null ) {
					thisUnreadCount = value.optInt("unreadCount", 0);
					totalCount = value.optInt("totalCount", 0);
				}
			}
		}


		unreadCountArray[0] = thisUnreadCount;
		unreadCountArray[1] = totalCount;
		return unreadCountArray;
	}

}
