/*
 * Shows one support page in a WebView, or sends a bug report or feedback email, depending on a
 * numeric tag. onCreate configures the WebView and its client, then loadWebView takes the tag from
 * the TEXT_TAG extra or from keywords in the launch URL and acts on it. The client shows a loading
 * spinner while each page loads, keeps link navigation inside the WebView, and stops on SSL
 * errors. onResume and onPause forward to the WebView so that its work pauses and resumes with the
 * screen.
 */
package com.renmevex.renmevex.leftmenuitems;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.VignetEmailSender;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import org.acra.sender.ReportSenderException;

public class SupportOptionsActivity extends SuperActionBarActivity {

    private static final String TAG = "SupportOptionsActivity";
    private WebView mWebView;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_webview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ProgressBar spinner = ((ProgressBar)findViewById(R.id.support_loading_spinner));
                spinner.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                ProgressBar spinner = ((ProgressBar)findViewById(R.id.support_loading_spinner));
                spinner.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this same WebView, and returning true marks the request
				// as handled, so links stay in the app instead of opening elsewhere.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				super.onReceivedSslError(view, handler, error);
				// On any SSL error the load is cancelled and the page is not shown.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only -2 (WebViewClient.ERROR_HOST_LOOKUP) shows the no-internet alert; other
				// load errors show nothing extra.
				if(errorCode == -2) {
					ApplicationData.showAlert(SupportOptionsActivity.this, R.string.err_no_internet);
				}
			}
        });
        loadWebView();
    }

    public void loadWebView(){
    	String HOST = BaseService.HOST;
    	// All pages are built from BaseService.SCHEME and BaseService.HOST, so they follow
    	// whatever backend host the service is set to.
    	String ABOUT_URL = BaseService.SCHEME + "://" + HOST + "/FitNinja/support/AboutFitNinja.htm";
    	String POLICY_URL =BaseService.SCHEME + "://" + HOST + "/FitNinja/support/PrivacyPolicies.htm";
    	String FAQ_URL = BaseService.SCHEME + "://" + HOST + "/faq_html/index.html";
    	String TERMS_OF_SERVICE =BaseService.SCHEME + "://" + HOST + "/FitNinja/support/TermsOfService.htm";
    	Intent inte = getIntent();
        // The tag is -1 when the extra is absent; if neither the extra nor the URL gives a tag,
        // nothing is loaded or sent.
        int tagCode = inte.getIntExtra("TEXT_TAG", -1);
        String url = inte.getDataString();
        // A launch URL overrides the extra: a URL containing "tos" gives 5 (terms of service),
        // otherwise one containing "pp" gives 2 (policies); "tos" is checked first, so a URL
        // containing both opens the terms.
        if(url != null) {
        	if (url.contains ("tos")) {
        		tagCode = 5;
        	}
        	else if (url.contains("pp")) {
        		tagCode = 2;
        	}
        }

        // Pages map as 0 FAQ, 1 about, 2 policies and 5 terms; the checks are separate ifs, but at
        // most one of them matches a given tag.
        if(tagCode == 1)
        {
            mWebView.loadUrl(ABOUT_URL);
        }
        if(tagCode == 2)
        {
            mWebView.loadUrl(POLICY_URL);
        }
        // Tags 3 and 4 send an email instead of loading a page, as the sender's types 2 (bug report)
        // and 3 (feedback). The screen closes only if sending succeeds.
        if(tagCode == 3 || tagCode == 4)
        {
            VignetEmailSender sender = new VignetEmailSender(getApplicationContext());
            try {
                sender.send(tagCode - 1);
                finish();
            } catch (ReportSenderException e) {
                LogManager.getLogManager(this).log(LogType.ERROR, e);
            }
        }
        if(tagCode == 0)
        {
            mWebView.loadUrl(FAQ_URL);
        }
        if(tagCode == 5)
        {
            mWebView.loadUrl(TERMS_OF_SERVICE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            // Errors from the WebView's resume or pause are logged instead of being allowed to
            // crash the screen.
            try {
                mWebView.onResume();
            }
            catch(Exception exp) {
                LogManager.getLogManager(this).log(LogType.ERROR, exp);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView !=  null) {
            try {
                mWebView.onPause();
            }
            catch(Exception exp) {
                LogManager.getLogManager(this).log(LogType.ERROR, exp);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch (item.getItemId()) {
    	case android.R.id.home:
            finish();
            break;

    	default:
    		result = super.onOptionsItemSelected(item);
    		break;
    	}

    	return result;
    }
}
