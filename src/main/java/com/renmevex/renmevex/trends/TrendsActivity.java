/*
 * Shows the web trends portal in a WebView and links it back to native log forms. loadTrendsPanel
 * builds the portal URL from the stored auth token, the app token and the profile's user id, and
 * adds logType, formId and trackerId when the screen was opened from a badge. Links containing
 * "redirectToMobile" are parsed to find a log-entry form and open FormActivity for a result; any
 * other link loads in the same WebView. onActivityResult uploads the saved entry with
 * UploadFormTask or UploadMealTask and shows a waiting state. onNotifyChange clears that state and
 * reloads the page when the sender is one of those two task names.
 */
package com.renmevex.renmevex.trends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.server.upload.UploadFormTask;
import com.renmevex.renmevex.server.upload.UploadMealTask;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import java.util.HashMap;
import java.util.Map;

public class TrendsActivity extends SuperActionBarActivity {
    private static final String TAG = "TrendsActivity";
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_webview);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Trends");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mWebView = (WebView) findViewById(R.id.webview);
        // The portal page runs with JavaScript, DOM storage and script-opened windows all enabled.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                (TrendsActivity.this.findViewById(R.id.support_loading_spinner)).setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                (TrendsActivity.this.findViewById(R.id.support_loading_spinner)).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error stops the current load; the WebView stays usable for a later
                // reload. Only a host-lookup failure shows the no-internet alert.
                view.stopLoading();
                switch (errorCode) {
                    case WebViewClient.ERROR_HOST_LOOKUP:
                        ApplicationData.showAlert(TrendsActivity.this, R.string.err_no_internet);
                        break;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "URL = " + url);
                if (url.contains("redirectToMobile")) {
                    // For example, ".../redirectToMobile?logType=Weight&formId=12" gives logType
                    // "Weight" and formId "12".
                    Map<String, String> parameterList = getParametersFromUrl(url);
                    String logType = parameterList.get("logType");
                    FormType ft = FormType.getTypeByName(logType, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), TrendsActivity.this);
                    Form form = null;
                    long f_id;
                    if (ft == null) {
                        // When no form type matches, nothing opens: the MEDICATION case does
                        // nothing and form stays null.
                        switch (logType) {
                            case "MEDICATION":
                                break;
                        }
                    } else {
                        // A custom form is looked up by the formId query value and is skipped if
                        // that parameter is absent. A built-in type uses its own type id as the
                        // form id.
                        if (ft.getTypeId() == FormType.CUSTOM_FORM_ID) {
                            if (parameterList.get("formId") != null) {
                                f_id = Long.parseLong(parameterList.get("formId"));
                                form = Form.findCustomFormById(TrendsActivity.this, f_id, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);
                            }
                        } else {
                            f_id = ft.getTypeId();
                            form = Form.findFormById(TrendsActivity.this, f_id, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);
                        }
                    }
                    if (form != null) {
                        Intent formIntent = new Intent(TrendsActivity.this, FormActivity.class);
                        formIntent.putExtra("form_name", form.getName());
                        TrendsActivity.this.setResult(RESULT_OK, formIntent);
                        // Request code 0 is the only code onActivityResult acts on.
                        TrendsActivity.this.startActivityForResult(formIntent, 0);
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                handler.cancel();
            }
        });
        loadTrendsPanel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // An entry id of -1, the default when ENTRY_ID is absent, skips the upload.
                    long journalEntryLogId = data.getLongExtra("ENTRY_ID", -1);
                    String formName = data.getStringExtra("FORM_NAME");
                    FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
                    Form form = Form.getJournalEntry(this, journalEntryLogId, category);
                    if (-1 != journalEntryLogId) {
                        // Entries that are neither food-sourced nor MESSAGE go to UploadFormTask.
                        // Among the rest, only the meal type is sent through UploadMealTask, and
                        // other food or message entries are not uploaded here.
                        if (form.getType().getDataSourceId() != FormType.DataSource.FOOD.getId() &&
                                form.getType().getTypeId() != FormType.MESSAGE) {
                            new UploadFormTask(form, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // The waiting state stays on until onNotifyChange reports the matching
                            // task.
                            setWaiting(true);
                        } else {
                            if (form.getType().getTypeId() == FormType.MEAL_TYPE_ID) {
                                Log.v(TAG, "Registering Receiver!");
                                new UploadMealTask(this, form).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                setWaiting(true);
                            }
                        }
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Trends");
    }

    @Override
    public void onNotifyChange(String sender, Object... parameters) {
        super.onNotifyChange(sender, parameters);
        // Only while isRunning() is true: the waiting state is then cleared for any sender, but
        // only the two upload tasks trigger a reload.
        if (isRunning()) {
            setWaiting(false);
            // Any other sender name keeps this at -1, which matches no case below, so the page is
            // not reloaded.
            int senderType = -1;
            switch (sender) {
                case "UploadFormTask":
                    senderType = 0;
                    break;
                case "UploadMealTask":
                    senderType = 1;
                    break;
            }
            switch (senderType) {
                case 0:
                case 1:
                    mWebView.reload();
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void loadTrendsPanel() {
        final String HOST = BaseService.HOST;
        String authToken = AppPrefs.getInstance(this).getString("auth_token");
        String userId = Profile.fromPreferences(this).getUserId();
        String appToken = AppPrefs.getInstance(getApplicationContext()).getString("app_token");
        String url = BaseService.SCHEME + "://" + HOST + "/portal/patientTrendsDetails?userId=" + userId + "&loggedInUserId=" + userId + "&authToken=" + authToken + "&appToken=" + appToken;
        Intent intent = getIntent();
        boolean from_badge = intent.getBooleanExtra("from_badge", false);
        // From a badge, the form is found by the log_type name that BadgeLayout sent.
        // Custom-source forms send their own form id and other forms send the type id, followed by
        // trackerId, which is -1 when the extra is absent.
        if (from_badge) {
            String logType = intent.getStringExtra("log_type");
            Form form = Form.findFormByName(this, logType, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);
            int trackerId = intent.getIntExtra("tracker_id", -1);
            if (form.getType().getDataSourceId() == FormType.DataSource.CUSTOM.getId()) {
                url += "&logType=" + form.getType().getName();
                url += "&formId=" + form.getFormId();
            } else {
                url += "&logType=" + form.getType().getName();
                url += "&formId=" + form.getType().getTypeId();
            }
            url += "&trackerId=" + trackerId;
        }
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The action-bar up button closes this screen instead of going to a parent activity.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private Map<String, String> getParametersFromUrl(String url) {
        // A null URL or one that URLUtil rejects gives an empty map. Otherwise the text after the
        // first '?' is split into pairs on '&' and '=', without percent-decoding.
        Map<String, String> query_pairs = new HashMap<>();
        if (url != null && URLUtil.isValidUrl(url)) {
            String queries = url.split("[?]")[1];
            for (String parameter : queries.split("&")) {
                // A pair with no '=', such as "flag", throws on pair[1] and is skipped. "a=b=c"
                // keeps only "b". A repeated key keeps its last value.
                String[] pair = parameter.split("=");
                try {
                    String key = pair[0];
                    String value = pair[1];
                    query_pairs.put(key, value);
                } catch (Exception e) {
                    Log.d("Error", "No value for parameter");
                }
            }
        }
        return query_pairs;
    }


}
