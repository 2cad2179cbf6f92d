/*
 * Hosts a WebView that loads a URL taken from the fragment arguments, by GET or POST, and treats
 * certain URLs the page navigates to as signals to the app. The mWebViewClient field is installed
 * in onViewCreated, and its shouldOverrideUrlLoading runs each URL through a chain of checks on
 * the last path segment or the URL text. A match can start another activity, show a dialog, load a
 * device page, or pass the query parameters to DecisionEngineHandler through handleNextAction. The
 * mEnableRedirect field is shared by the "appFalseUrl" and "success" signals: whichever fires
 * first clears it, so after that neither is acted on again by this fragment instance. mWebView is
 * only set in onViewCreated, so goBack and getWebView depend on that having run.
 */
package com.renmevex.renmevex.leftmenuitems.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.ble.BleManager;
import com.renmevex.renmevex.ble.ui.DeviceListActivity;
import com.renmevex.renmevex.decision_engine.DecisionEngineHandler;
import com.renmevex.renmevex.leftmenuitems.ContentDownloadListener;
import com.renmevex.renmevex.leftmenuitems.ContentPanelActivity;
import com.renmevex.renmevex.leftmenuitems.ProviderMsgActivity;
import com.renmevex.renmevex.messaging.MessageContentActivity;
import com.renmevex.renmevex.registration.ProgramMarketPlaceActivity;
import com.renmevex.renmevex.registration.RegistrationActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.DecisionMessage;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.EncodingUtils;

/**
 * Fragment that hosts a WebView and handles the app-specific redirect URLs
 * loaded in it.
 */

public class WebViewFragment extends Fragment{
	/**
	 * Assigned in onViewCreated; it is null until then, and goBack dereferences it without a
	 * check.
	 */
	private WebView mWebView;
	/**
	 * Read from the "URL" argument and replaced by a default address when that argument is empty
	 * or missing.
	 */
	private String mUrl;
	/**
	 * One-shot latch for the "appFalseUrl" and "success" redirects; it starts true and is set to
	 * false as soon as either one is handled.
	 */
	private Boolean mEnableRedirect = true;
	private static final String TAG =  "WebViewFragment";
	/**
	 * Returns true only when the WebView had history and stepped back one page; false means the
	 * WebView did nothing.
	 */
	public boolean goBack() {
		boolean goBack = false;
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			goBack = true;
		}
		return goBack;
	}

    @Override
    public void onPause() {
        super.onPause();

        // Pauses WebView processing along with the fragment; any exception is logged instead of
        // thrown, so the fragment's own pause still completes.
        if ((mWebView != null) && (mWebView != null)) {
            try {
                mWebView.onPause();
            } catch (Exception exp) {
                LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause, resuming WebView processing; failures are logged rather than
        // propagated.
        if (mWebView != null) {
            try {
                mWebView.onResume();
            } catch (Exception exp) {
                LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
            }
        }
    }

	/**
	 * Splits on '?' and takes the second piece, so any text after a second '?' is dropped. Only
	 * the first two '='-separated parts of each pair are used, and a key with no '=' gets "".
	 * Repeated keys collect their values in order: "p?a=1&a=2&b" gives {a=[1, 2], b=[""]}.
	 * URLDecoder turns '+' into a space, and a '#' fragment stays inside the last value.
	 */
	public static Map<String, List<String>> getUrlParameters(String url)
			throws UnsupportedEncodingException {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		String[] urlParts = url.split("\\?");
		if (urlParts.length > 1) {
			String query = urlParts[1];
			for (String param : query.split("&")) {
				String pair[] = param.split("=");
				String key = URLDecoder.decode(pair[0], "UTF-8");
				String value = "";
				if (pair.length > 1) {
					value = URLDecoder.decode(pair[1], "UTF-8");
				}

				List<String> values = params.get(key);
				if (values == null) {
					values = new ArrayList<String>();
					params.put(key, values);
				}
				values.add(value);
			}
		}
		return params;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout file's root layout parameters are not applied to a parent;
		// the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_webview, null);
	}


	/**
	 * Installed by onViewCreated in both the GET and the POST branch; nothing is installed for
	 * other methods.
	 */
	private WebViewClient mWebViewClient = new WebViewClient() {
		
		// Returning true cancels the WebView's own load of uri, and returning false lets it load.
		// The checks run in order and the first match wins. An exception anywhere in the chain is
		// logged by the outer catch and ends in false.
		public boolean shouldOverrideUrlLoading(WebView view, String uri) {
			try {
				String lastPathSegment = Uri.parse(uri).getLastPathSegment();

				// Acted on only while the latch is set; a later "appFalseUrl" skips this branch
				// and runs through the remaining checks.
				if (lastPathSegment != null && lastPathSegment.equals("appFalseUrl") && mEnableRedirect) {
                    mEnableRedirect = false;
                    handleNextAction(uri);
                    return true;
				}
				// Message URLs are opened in the message content screen
				else if (uri.length() > 0 && uri.contains("MESSAGES")) {
                    Intent messageContentIntent = new Intent(getActivity(), MessageContentActivity.class);
                    messageContentIntent.putExtra("Message_Content_Url", uri);
				    getActivity().startActivity(messageContentIntent);
				    return true;
				}
				else if (uri.length() > 0 && uri.contains("youtube")) {
                    Intent contentpanelintent = new Intent(getActivity(),
                            ContentPanelActivity.class);

                    contentpanelintent.putExtra("url_string", uri);
                    contentpanelintent.putExtra("From_Messages", true);
                    startActivity(contentpanelintent);
                    return true;
                }
				else if (Uri.parse(uri).getLastPathSegment().equals("fitbitSessionExpire")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Logout",true);
                    WebViewFragment.this.getActivity().setResult(Activity.RESULT_CANCELED,returnIntent);
                    WebViewFragment.this.getActivity().finish();
                    return true;
                }
				else if ((lastPathSegment != null && lastPathSegment.equals("weight_scale_detail")) || lastPathSegment.equals("activity_sensor") || lastPathSegment.equals("blood_pressure_detail")) {
					// Stays 0 when the stored user id is missing or not numeric; the error is
					// logged and the page is still requested with 0.
					int loggedInUserId = 0;
					try {
						loggedInUserId = Integer.parseInt(Profile.fromPreferences(getActivity()).getUserId());
					}catch(Exception exp){
						LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
					}
					String sAuthToken = AppPrefs.getInstance(getActivity()).getString("auth_token");
					String sAppToken = AppPrefs.getInstance(getActivity()).getString("app_token");
					if (lastPathSegment.equals("blood_pressure_detail")) {
						// The segment is appended as an already encoded path, so its '?' and '&'
						// start a query. For user 42 this loads BASE_PORTAL_URI plus
						// "/getBloodPressureDevicePage?userId=42&loggedInUserId=42&authToken=…&appToken=…".
						String apiCall = Uri.withAppendedPath(BaseService.BASE_PORTAL_URI,String.format("getBloodPressureDevicePage?userId=%d&loggedInUserId=%d&authToken=%s&appToken=%s", loggedInUserId, loggedInUserId, sAuthToken, sAppToken)).toString();
						mWebView.loadUrl(apiCall);
					}
					else if (lastPathSegment.equals("weight_scale_detail")) {
                        String apiCall = Uri.withAppendedPath(BaseService.BASE_PORTAL_URI,String.format("getWeightScaleDevicePage?userId=%d&loggedInUserId=%d&authToken=%s&appToken=%s", loggedInUserId, loggedInUserId, sAuthToken, sAppToken)).toString();
                        mWebView.loadUrl(apiCall);
                    }

					return true;
				}
				// When the latch is already cleared, this branch skips the other "fitbit…" checks
				// chained below it and falls to the next if. A repeated "success" therefore
				// returns false and loads normally.
				if (Uri.parse(uri).getLastPathSegment().equals("success")) {
                    if (mEnableRedirect) {
                        mEnableRedirect = false;
                        handleSuccess();
                        return true;
                    }
				}
                else if (Uri.parse(uri).getLastPathSegment().equals("fitbitError")) {
					handleFitbitError();
					return true;
				}
				else if (Uri.parse(uri).getLastPathSegment().equals("fitbitSuccess")) {
					handleFitbitSuccess();
					return true;
				}
                else if (Uri.parse(uri).getLastPathSegment().equals("fitbitSyncSuccess")) {
					handleFitbitSyncSuccess();
					return true;
				}
				else if (Uri.parse(uri).getLastPathSegment().equals("FIT-TEMB-ERR-23")) {
					handleFitbitError();
					return true;
				}
				else if (Uri.parse(uri).getLastPathSegment().equals("FIT-TEMB-ERR-14")) {
					handleFitbitError();
					return true;
				}
				// Opens the provider messages screen but does not return true, so execution
				// reaches the final return false and the WebView also loads this URL.
				if (Uri.parse(uri).getLastPathSegment().equals("returnControl")) {
					handleMessage();
				}
				else if (lastPathSegment.equals("confirm")) {
				    String action = uri.contains("BACK") ? "BACK" : "NEXT";

				    if (action != null) {
				        Uri auri = Uri.parse(uri);
                        String programCode = auri.getQueryParameter("programCode");

                        // The code is upper-cased before the lookup, so "abc" is checked as "ABC"
                        // against the stored "active_programs" set.
                        if (programCode != null && !programCode.trim().isEmpty()) {
                            //get all the active codes and avoid the subscription
                            //if the program is already there in the active
                            Set<String> activeProgramCodes = AppPrefs.getInstance(getActivity())
                                    .getStringSet("active_programs");
                            if (activeProgramCodes != null && activeProgramCodes.contains(programCode.toUpperCase())) {
                                String errorMessage = getActivity().getString(R.string.error_active_program_subscription);
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.title_error)
                                        .setMessage(errorMessage)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Do nothing but close the dialog
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                // An already active program stops the flow with an error dialog
                                // and no subscription request.
                                return true;
                            }
                            String programName = auri.getQueryParameter("programName");
                            String prefixMsg =  getActivity().getString(R.string.confirm_subscription_msg);
                            String message = prefixMsg + programName;
                            final String actionString = action;
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.confirm_subscription_title)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((ProgramMarketPlaceActivity) getActivity()).setAction(actionString, programCode);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                            // The navigation is cancelled here; the host is told only if the user
                            // taps subscribe, and cancel leaves the page as it is.
                            return true;
                        } else {
                            ((ProgramMarketPlaceActivity) getActivity()).setAction(action, null);
                        }
                    }
                }
                else if (lastPathSegment.equals("getWeightScaleDevicePage") || lastPathSegment.equals("getBloodPressureDevicePage")) {

                    //Ask the user to enable bluetooth if it is off
                    BleManager bleManager = BleManager.getBleManager(getActivity());
                    // With Bluetooth off, the device page is not loaded and a prompt is shown.
                    // With it on, execution falls through to false and the page loads.
                    if (!bleManager.isBluetoothEnabled()){
                        showBluetoothEnableDialog();
                        return true;
                    }
                }
			}
			catch(Exception exp)
            {
                LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
            }
			// Reached for unmatched URLs and after any caught exception, letting the WebView load
			// the URL itself.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The instanceof check skips the spinner when the host is not a SuperActionBarActivity
			// or the fragment is detached.
			if(getActivity() != null && getActivity() instanceof SuperActionBarActivity) {
				((SuperActionBarActivity) getActivity()).setWaiting(true);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(getActivity() != null && getActivity() instanceof SuperActionBarActivity) {
				((SuperActionBarActivity) getActivity()).setWaiting(false);
			}
            // Logs each finished URL to the data usage file with both byte counts set to 0.
            LogManager.getLogManager(getActivity()).writeToDataUsageLogFile(url, 0, 0);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
			// Cancelling refuses to load a page on any certificate error, so such pages never
			// display.
			handler.cancel();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		@Override
		public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
			super.onReceivedLoginRequest(view, realm, account, args);
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when this screen opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mWebView = (WebView) view.findViewById(R.id.webview);
		//start spinner
		((SuperActionBarActivity)getActivity()).setWaiting(true);

        WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lays the page out at its viewport width and zooms out to fit the screen; the two
        // settings below allow pinch zoom.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);

		// The fragment must be created with an arguments bundle; a null bundle here throws.
		mUrl = getArguments().getString("URL");

		// Clear cache and cookies before fitbit authentication
        if (mUrl != null && mUrl.contains("authenticateFitBit")) {
            // Passing true also deletes the cache files on disk, not just the in-memory cache.
            mWebView.clearCache(true);
            mWebView.clearFormData();
            CookieManager cookieManager = CookieManager.getInstance();

            // From API 21, cookie removal is asynchronous and its result is only logged; older
            // releases use the synchronous call.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        Log.d(TAG, "Cookie removed: " + aBoolean);
                    }
                });
            } else {
                cookieManager.removeAllCookie();
            }
        }

        // Only "POST" and "GET" load anything; any other value leaves the WebView blank and
        // without mWebViewClient.
        String method = getArguments().getString("METHOD");
        if(method == null){
            method = "GET";
        }
		// This default is applied after the cookie clearing check, so it never triggers that
		// clearing.
		if(TextUtils.isEmpty(mUrl)) {
			mUrl = "http://default-portal.example";
		}

        String postData = "";

        // A code "ABC" produces the body "programCode=ABC&appId=1"; without a code the body stays
        // empty.
        String pCode = getArguments().getString("PROGRAM_CODE");
        if (!TextUtils.isEmpty(pCode)) {
            postData = "programCode=" + pCode + "&appId=1";
        }

		if (method.equals("POST")) {
			mWebView.setWebViewClient(mWebViewClient);
            // An empty body is passed as null rather than as zero bytes.
            final byte[] b64 = (!postData.equals("")) ? EncodingUtils.getBytes(postData, "base64") : null;
            mWebView.postUrl(mUrl,b64);
		} else if (method.equals("GET")) {
			mWebView.setWebViewClient(mWebViewClient);
			mWebView.loadUrl(mUrl);
		}

		// Downloads started from the page go to ContentDownloadListener, tied to the host
		// activity.
		mWebView.setDownloadListener(new ContentDownloadListener((SuperActionBarActivity)getActivity(), false));
	}

	/**
	 * Returns null before onViewCreated has run.
	 */
	public WebView getWebView(){
		return mWebView;
	}
    /*
    * function that renders the videos in youtube as a part of the flow
    */
	private void showAction(String url) {
        // A URL that is null, empty or without "youtube" is loaded as is, with no HTML built for
        // it.
        if (url == null || url.isEmpty() || !url.contains("youtube")) {
            mWebView.loadUrl(url);
            return;
        }
        String html = GenericUtils.getHTML(url, getActivity());
        if (html != null) {
            // If no HTML can be built for the URL, it falls back to loading the URL directly.
            mWebView.loadData(html, "text/html", "utf-8");
        } else {
            mWebView.loadUrl(url);
        }
    }
    /*
   * function that builds a decision message from the URL's query parameters
   * and performs its action
   */
	private void handleNextAction(String url) {
        // Get all the query string parameters
        int protocolId = -1;
        // Each id stays -1 when its parameter is absent or blank. A non-numeric value throws and
        // is logged by shouldOverrideUrlLoading's catch, after the latch has already been cleared.
        // For "?protocolId=7&action=SHOW_ELEMENT", protocolId is 7 and the other ids stay -1.
        int programId = -1;
        int userProtocolStatusId = -1;
        int elementId = -1;
        String action = null;
        Uri uri = Uri.parse(url);
        String paramProtocolId = uri.getQueryParameter("protocolId");
        if (paramProtocolId != null && !paramProtocolId.trim().isEmpty())
            protocolId = Integer.parseInt(uri.getQueryParameter("protocolId"));
        String paramProgramId = uri.getQueryParameter("programId");
        if (paramProgramId != null && !paramProgramId.trim().isEmpty())
            programId = Integer.parseInt(uri.getQueryParameter("programId"));
        String paramUserProtocolStatusId = uri.getQueryParameter("userProtocolStatusId");
        if (paramUserProtocolStatusId != null &&!paramUserProtocolStatusId.trim().isEmpty())
            userProtocolStatusId = Integer.parseInt(uri.getQueryParameter("userProtocolStatusId"));
        String paramElementId = uri.getQueryParameter("elementId");
        if (paramElementId != null && !paramElementId.trim().isEmpty()) {
            elementId = Integer.parseInt(uri.getQueryParameter("elementId"));
        }
        action = uri.getQueryParameter("action");
        DecisionMessage decisionMessage = new DecisionMessage(protocolId, userProtocolStatusId, elementId, url);
        decisionMessage.setProgramId(programId);
        // The action and message are stored on the shared handler before either branch runs,
        // including for SHOW_ELEMENT, which never calls performAction.
        DecisionEngineHandler.getInstance(ApplicationData.getAppContext()).setAction(action);
        DecisionEngineHandler.getInstance(ApplicationData.getAppContext()).setDecisionMessage(decisionMessage);
        if ("SHOW_ELEMENT".equals(action)) {
            // Perform the action ourselves
            showAction(url);
        }
        else {
            // Perform the action using DecisionEngineHandler
            DecisionEngineHandler.getInstance(ApplicationData.getAppContext()).performAction();
        }
    }

	/*
   * function that opens the provider messages view
   */
	private void handleMessage() {
		// Starts the provider messages screen with READING_TIME_PROVIDER_MSG set to false.
		Intent in = new Intent(getActivity(), ProviderMsgActivity.class);
		in.putExtra("READING_TIME_PROVIDER_MSG", false);
		startActivity(in);
	}
    /*
   * function that tells the registration activity that the intro is complete
   */
	private void handleSuccess()
    {
        // In any other host this does nothing, even though the caller has already cleared the
        // latch.
        if (getActivity() instanceof RegistrationActivity) {
            //let the activity know that the intro is done
            ((RegistrationActivity) getActivity()).onFragmentComplete("intro");
        }
	}

	private void handleFitbitError()
    {
        // The dialog cannot be cancelled, so only OK closes it, and closing it finishes the host
        // activity.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.title_error)
                            .setMessage(R.string.err_fitbit)
                            .setPositiveButton(android.R.string.ok, null)
                            .setCancelable(false)
                            .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        dialog.show();
	}

	private void handleFitbitSuccess()
    {
        // On OK, the dismiss listener opens DeviceListActivity with FLAG_ACTIVITY_CLEAR_TOP, which
        // clears any activities above an existing instance in the task.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_success)
                .setMessage(R.string.msg_fitbit_success)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent devIntent = new Intent(getActivity(), DeviceListActivity.class);
                devIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(devIntent);
            }
        });
        dialog.show();
    }

    private void handleFitbitSyncSuccess(){
        // Same flow as handleFitbitSuccess with the sync message: it returns to DeviceListActivity
        // once dismissed.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_success)
                .setMessage(R.string.msg_fitbit_sync_success)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent deviceListIntent = new Intent(getActivity(), DeviceListActivity.class);
                deviceListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(deviceListIntent);
            }
        });
        dialog.show();
    }

	private void showBluetoothEnableDialog(){
        // Only informs the user; it turns nothing on, and unlike the other dialogs it can be
        // cancelled.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.enable_bluetooth_title)
                .setMessage(R.string.enable_bluetooth_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
	}

}
