/*
 * Hosts a WebView that loads the user's program portal, built from the stored user id, auth token
 * and app token. A custom WebViewClient shows a spinner while each page loads. Every navigation is
 * kept inside the WebView, except a fixed subscription URL, which shows an alert, and
 * session-expire URLs, which end the activity with a logout result. A subscribe button, when
 * present in the layout, opens registration and closes this screen.
 */
package com.renmevex.renmevex.leftmenuitems;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.registration.RegistrationActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

public class ProgramActivity extends SuperActionBarActivity {
	private static final String TAG = "ProgramActivity";
	private Button btnSubscribeToNewProgram;
	private WebView mWebView;
	/**
	 * Compared with equals, so only this exact string matches. The same URL with a query string or
	 * a trailing slash loads normally.
	 */
	private static final String URL_NEW_SUBSCRIPTION = BaseService.SCHEME + "://" + BaseService.HOST + "/dummyUrlNewSubscription";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_my_programs_webview);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		btnSubscribeToNewProgram = (Button) findViewById(R.id.btn_subscribe_to_new_program);
		// The layout may not contain the button, so the listener is attached only when it is
		// found.
		if (btnSubscribeToNewProgram != null)
			btnSubscribeToNewProgram.setOnClickListener(mSubscribeToNewProgramListener);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The spinner is looked up on every callback, and the layout must contain it or
				// setVisibility throws.
				ProgressBar mSupportSpinner = (ProgressBar) findViewById(R.id.support_loading_spinner);
				mSupportSpinner.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				ProgressBar mSupportSpinner = (ProgressBar) findViewById(R.id.support_loading_spinner);
				mSupportSpinner.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e(TAG, "URL = " + url);
				if (url.equals(URL_NEW_SUBSCRIPTION)) {
					ApplicationData.showAlert(ProgramActivity.this, R.string.feature_not_available);
				} else {
					if ("sessionExpire".equalsIgnoreCase(Uri.parse(url).getLastPathSegment())) {
						Intent intent = new Intent();
						intent.putExtra("Logout", true);
						// The caller receives RESULT_CANCELED with Logout set to true, which tells
						// it the session ended.
						setResult(Activity.RESULT_CANCELED, intent);
						finish();
					} else
						view.loadUrl(url);
				}
				// Returns true on every branch, so the WebView never navigates on its own.
				// Continued loads happen only through the explicit loadUrl call.
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
				// Cancelling after the superclass call makes any page with an SSL error fail to
				// load, rather than proceed.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error stops the current load. Only a host lookup failure shows an alert.
				view.stopLoading();
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
					ApplicationData.showAlert(ProgramActivity.this, R.string.err_no_internet);
				}
			}
		});
		loadProgramList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		// The title is reset on each resume, so it reads "Program" again after returning from
		// another screen.
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle("Program");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the portal URL from preferences on every call. For example, user id 42 gives
	 * "<scheme>://<host>/portal/myPrograms?userId=42&authToken=...&appToken=...".
	 */
	public void loadProgramList() {
		String HOST=BaseService.HOST;
		String authToken = AppPrefs.getInstance(this).getString("auth_token");
		String userId = Profile.fromPreferences(this).getUserId();
		String appliToken = AppPrefs.getInstance(this).getString("app_token");
		String programUrl = BaseService.SCHEME + "://" + HOST + "/portal/myPrograms?userId=" + userId
				+ "&authToken=" + authToken + "&appToken=" + appliToken;

		mWebView.loadUrl(programUrl);
	}

	/**
	 * Loads the given URL as is in the same WebView. Later link clicks still pass through the
	 * client's overrides.
	 */
	public void loadContentPanel(String pUrl) {
		mWebView.loadUrl(pUrl);
	}

	private View.OnClickListener mSubscribeToNewProgramListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Acts only while the button is visible. The registration screen is opened on page 2
			// in subscribe mode, and this activity then finishes.
			if (v.getVisibility() == View.VISIBLE) {
				Intent pRegistrationIntent = new Intent(ProgramActivity.this, RegistrationActivity.class);
				pRegistrationIntent.putExtra("page", 2);
				pRegistrationIntent.putExtra("subscribe_to_new_program", true);
				pRegistrationIntent.putExtra("FROM_TOUR", false);
				pRegistrationIntent.putExtra("FULL_PROFILE", false);
				startActivity(pRegistrationIntent);
				finish();
			}
		}
	};
}
