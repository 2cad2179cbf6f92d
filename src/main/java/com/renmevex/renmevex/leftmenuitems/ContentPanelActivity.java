/*
 * Shows program content in a WebView and sends each link to a plain page load, a MIME-type based
 * file view, an image download or a decision-engine step. onCreate loads the first content. A PDF
 * passed as "url_string" opens a view-or-share dialog. A file-content link is sent by MIME type,
 * and any other passed URL loads directly with the auth header. With no URL, loadContentPanel
 * fetches the program view, or the decision URL, as HTML on a thread pool. onNotifyChange handles
 * results tagged ContentPanelTask, NextActionTask and DownloadContentTask. The WebViewClient sends
 * step links to handleNextAction, which gives their query parameters to DecisionEngineHandler.
 * mDomainName and mLastLoadedUrl are recorded while the options menu is built, and the back
 * handlers use them to take extra history steps on youtube pages.
 */
package com.renmevex.renmevex.leftmenuitems;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.decision_engine.DecisionEngineHandler;
import com.renmevex.renmevex.leftmenuitems.fragments.PdfRendererFragment;
import com.renmevex.renmevex.network.ContentPanelTask;
import com.renmevex.renmevex.util.PopupWindow;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.DecisionMessage;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ContentPanelActivity extends SuperActionBarActivity {

    private static final String TAG = "ContentPanelActivity";
    private WebView mWebView;
    private ImageView mContentImage;
    /**
     * Headers sent with direct loadUrl calls; onCreate puts the stored auth token under
     * "authToken".
     */
    private Map<String, String> mHeader;

    /**
     * URL of the content being shown. It starts as the program's browsable view and is replaced by
     * the decision URL, by a NextActionTask result or by a SHOW_ELEMENT link. The options menu
     * compares the WebView URL against it.
     */
    private String sProgramUrl;
    /**
     * HTML of the panel, taken from the "baseData" extra or from a ContentPanelTask result; file
     * links look up their MIME type in it.
     */
    private String baseContent;
    private String mMimeType;
    /**
     * Host and full URL of the first youtube page recorded by onCreateOptionsMenu; each is set
     * only while null, and a back step clears both.
     */
    private String mDomainName = null;
    private String mLastLoadedUrl = null;

    /**
     * True when launched with FROM_DECISION_HANDLER. It switches the options menu to the step bar,
     * makes back finish the activity and is passed to the download handlers.
     */
    private boolean isDecisionContent;
    private boolean isFromMessages;
    private boolean isFromContentPanel;



    // A Listener to handle menu item click events
    private View.OnClickListener mMenuItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            TextView item = (TextView) v;
            // Dispatches on the label text of the step bar that setMenu builds; a label matching
            // no case does nothing.
            switch (item.getText().toString()) {

                case "Done":
                case "Next":

                    // Removes the PDF fragment if one is attached under that tag, then Done and
                    // Next request the next step with false, while Cancel passes true.
                    PdfRendererFragment renderFragment = (PdfRendererFragment) getFragmentManager().findFragmentByTag("PdfRendererFragment");
                    if (renderFragment != null) {
                            getFragmentManager().beginTransaction().remove(renderFragment).commit();
                    }
                    DecisionEngineHandler.getInstance(v.getContext()).getNextActionData(false);
                    break;
                case "Cancel":

                    DecisionEngineHandler.getInstance(v.getContext()).getNextActionData(true);

                    break;
                case "Share":

                    final String firstName = Profile.fromPreferences(v.getContext()).
                            getFirstName();

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    // NEW_TASK is added to the send intent that is wrapped in the chooser; the
                    // shared text is the WebView's current URL.
                    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, firstName + " wants to share something from Renmevex");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check this out: " + mWebView.getUrl());
                    ContentPanelActivity.this.startActivity(Intent.createChooser(sharingIntent, "Share Content"));
                    break;
            }
        }
    };

    /**
     * Set the layout file to fragment_webview.xml
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Explore");
        // The token is read before the layout is set so it can go into mHeader for every direct
        // load below.
        String sAuthToken = AppPrefs.getInstance(this).getString(
                "auth_token");
        Set<String> mprogramList = AppPrefs.getInstance(this).getStringSet("active_programs");

        /**
         * Determine if this is the results of the Decision Helper or should load the Program.
         */
        String decesionUrl = getIntent().getStringExtra("URL");
        boolean fromDecesionEngine = getIntent().getBooleanExtra("FROM_DECISION_HANDLER", false);
        isFromMessages = getIntent().getBooleanExtra("From_Messages", false);
        isFromContentPanel = getIntent().getBooleanExtra("from_content_panel", false);

        /**
         * Based on Decision Helper results, set the content to load.
         */
        mHeader = new HashMap<String, String>();
        mHeader.put("authToken", sAuthToken);
        // Takes the first entry of the active program set, so "active_programs" must hold at least
        // one entry or index 0 throws; with several, the set's iteration order picks which one.
        sProgramUrl = BaseService.BASE_URI
                + "/cms/cmsDisplayBrowsableView?programCode="
                + mprogramList.toArray()[0];
        setContentView(R.layout.fragment_webview);
        /**
         * Enable back button on Action bar
         */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        String url = getIntent().getStringExtra("url_string");
        String contentString = getIntent().getStringExtra("baseData");
        if (contentString != null) {
            baseContent = contentString;
        }
        // For decision content the program URL becomes BASE_URI plus the "URL" extra, e.g.
        // BASE_URI + "/cms/step?hasMoreSteps=true", and the title is hidden.
        if (fromDecesionEngine) {
            sProgramUrl = BaseService.BASE_URI + decesionUrl;
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            isDecisionContent = true;
        } else {
            isDecisionContent = false;

        }

        mWebView = (WebView) findViewById(R.id.webview);
        mContentImage = (ImageView) findViewById(R.id.img_content);
        mWebView.setVisibility(View.VISIBLE);
        // JavaScript, DOM storage and script-opened windows are enabled for the CMS pages.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Fit the content to the screen and allow zooming
        final WebSettings webSettings = mWebView.getSettings();
        // Overview mode with a wide viewport scales the page to the screen width, and zoom
        // controls let the user enlarge it.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setWaiting(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setWaiting(false);
                // Rebuilds the menu after each page so onCreateOptionsMenu can record youtube
                // pages and onPrepareOptionsMenu can compare the new URL.
                invalidateOptionsMenu();


                // Logs every finished URL to the data-usage log with both counts passed as zero.
                LogManager.getLogManager(ContentPanelActivity.this).
                        writeToDataUsageLogFile(url,0,0);

                super.onPageFinished(view, url);
            }

            // Hides both views first; each branch that lets the WebView continue shows it again.
            // Returning true stops the WebView from loading the link itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                mWebView.setVisibility(View.GONE);
                mContentImage.setVisibility(View.GONE);
                Uri url_entry = Uri.parse(url);
                String lastPathSegment = url_entry.getLastPathSegment();
                /**
                 * Trigger the Decision engine when the URL has hasMoreSteps or the last path segment contains appFalseUrl
                 */
                if ((lastPathSegment != null &&  url != null) && (url.contains("hasMoreSteps") || lastPathSegment.contains("appFalseUrl") )) {
                    mWebView.setVisibility(View.VISIBLE);
                    handleNextAction(url);
                    return true;

                } else if (url.contains("cmsGetFileContent?fileUrlEncoded")) {
                    // Takes the text after the last '=', so
                    // ".../cmsGetFileContent?fileUrlEncoded=abc" yields "abc", which is looked up
                    // in baseContent to pick the MIME type.
                    int pos = url.lastIndexOf('=');
                    String encodedUrl = url.substring(pos + 1).trim();
                    mMimeType = GenericUtils.searchHTMLforURLMimeType(ContentPanelActivity.this, encodedUrl, baseContent);
                    loadDataUsingMimeType(mMimeType, url);
                    return true;
                } else if (url != null && !url.isEmpty() && url.contains("youtube")) {
                    // The youtube link is resolved through getHTML. A non-null result is loaded
                    // after clearing the cache; with null the link is swallowed and the current
                    // page stays.
                    String decodedURL = GenericUtils.getHTML(url, ContentPanelActivity.this);
                    mWebView.setVisibility(View.VISIBLE);
                    if (decodedURL != null) {
                        mWebView.clearCache(true);
                        mWebView.loadUrl(decodedURL);
                        return false;
                    }
                    return true;
                } else {
                    mContentImage.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    return false;
                }
            }

            public void onReceivedSslError(WebView view,
                                           final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Any SSL error cancels the request, so a page with a certificate problem is not
                // shown.
                handler.cancel();

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // The spinner is hidden directly here, since onPageFinished may not run for a
                // failed load.
                findViewById(R.id.support_loading_spinner)
                        .setVisibility(View.GONE);
                super.onReceivedError(view, errorCode, description, failingUrl);
                view.stopLoading();
                // Every error stops loading, but only a host lookup failure shows the server
                // alert; other codes fail silently.
                if(errorCode == -2) {
                    // To Handle HTTP ERROR: -2 host lookup failed
                    ApplicationData.showAlert(ContentPanelActivity.this, R.string.err_server);
                }

            }
        });

        mWebView.setWebChromeClient(new WebChromeClient());

        // Downloads started from pages go to ContentDownloadListener, which gets the decision flag
        // fixed at this point.
        mWebView.setDownloadListener(new ContentDownloadListener(ContentPanelActivity.this,isDecisionContent));

        // A URL of four characters or fewer, or none, falls through to loadContentPanel; longer
        // ones are sorted by suffix and content.
        if (url != null && url.length() > 4) {
            if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
                // Uses one fixed file in the app's external files directory. An existing copy is
                // deleted and recreated empty. Any failure is logged, and onCreate returns with
                // nothing loaded.
                File file = new File(getApplicationContext().getExternalFilesDir(null), "temppdf.pdf");
                try {
                    if (file.exists()) {
                        file.delete();
                        file.createNewFile();
                    }
                } catch (Exception Exp) {

                    LogManager.getLogManager(ContentPanelActivity.this).log(LogType.ERROR, Exp);
                    return;
                }
                FragmentManager manager = getFragmentManager();
                final PopupWindow chooserDialog = new PopupWindow();
                final File finalFile = file;
                // Both choices download the PDF into the same file: the positive button passes
                // ACTION_VIEW to open it, the negative one passes ACTION_SEND to share it.
                chooserDialog.setPositiveListner(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DownloadContentTask(ContentPanelActivity.this, url, finalFile, "application/pdf", Intent.ACTION_VIEW, "Share File", isDecisionContent).execute();
                        chooserDialog.dismiss();
                    }
                });
                chooserDialog.setNegativeListner(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DownloadContentTask(ContentPanelActivity.this, url, finalFile, "application/pdf", Intent.ACTION_SEND, "Share File", isDecisionContent).execute();
                        chooserDialog.dismiss();
                    }
                });

                chooserDialog.show(manager, "Select Action");

            } else if ((url.contains("cmsGetFileContent?fileUrlEncoded")) && baseContent != null) {
                int pos = url.lastIndexOf('=');
                String encodedUrl = url.substring(pos + 1).trim();

                mMimeType = GenericUtils.searchHTMLforURLMimeType(ContentPanelActivity.this, encodedUrl, baseContent);
                loadDataUsingMimeType(mMimeType, url);
            } else {
                mWebView.loadUrl(url, mHeader);
            }
        } else {
            loadContentPanel();
        }
    }

    /**
     * Last image decoded by the DownloadContentTask branch of onNotifyChange.
     */
    Bitmap bitmap;

    /**
     * mimeType must be non-null. An image type such as "image/png" splits into "image" and "png",
     * so the file becomes filesDir/contentImage.png. The download runs on the thread pool and
     * onNotifyChange shows the result, while the WebView is blanked. Any other type is loaded in
     * the WebView without the auth header.
     */
    public void loadDataUsingMimeType(String mimeType, String url) {
        if (mimeType.contains("image")) {
            mWebView.setVisibility(View.GONE);
            mContentImage.setVisibility(View.VISIBLE);
            String[] s = mimeType.split("/");
            String mImageLocation = this.getFilesDir() + "/" + "contentImage" + "." + s[1];
            File mImageFile = new File(mImageLocation);
            DownloadContentTask task = new DownloadContentTask(ContentPanelActivity.this, url, mImageFile, null, null, null, false);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            mWebView.loadUrl("about:blank");
        } else {
            mContentImage.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView is guarded; any exception is logged and does not stop the activity
        // from pausing.
        try {
            if (mWebView != null) {
                mWebView.onPause();
            }
        } catch (Exception Exp) {

            LogManager.getLogManager(ContentPanelActivity.this).log(LogType.ERROR, Exp);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        // The title is shown only for plain exploring, not for decision content or content opened
        // from messages.
        if (!isDecisionContent && !isFromMessages) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        }
        getSupportActionBar().setTitle("Explore");


    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * overwrite the function to handle the on Back Pressed.
     * This function will be called by the device's back button
     */
    @Override
    public void onBackPressed() {
        // Both views are reset before the history check, so any back press while an image is shown
        // returns to the WebView.
        mContentImage.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        if (mWebView != null) {
            if (mContentImage.getVisibility() != View.GONE) {
                mContentImage.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }
            // Decision content finishes instead of stepping through history, and with no history
            // left the activity also finishes.
            if (mWebView.canGoBack()) {
                if (isDecisionContent) {
                    finish();
                } else {
                    mWebView.goBack();
                    String mCurrentDomain = null;
                    String mCurrentUrl = mWebView.getUrl();

                    if (mLastLoadedUrl != null && !mLastLoadedUrl.isEmpty()) {
                        // Last path segment of the last loaded URL
                        if (mLastLoadedUrl.contains("/"))
                            mCurrentDomain = mLastLoadedUrl
                                    .substring(mLastLoadedUrl.lastIndexOf
                                            ("/"), mLastLoadedUrl.length());

                        // Last path segment of the current URL
                        if (mCurrentUrl != null && !mCurrentUrl.isEmpty()) {
                            if (mCurrentUrl.contains("/")) {
                                mCurrentUrl = mCurrentUrl
                                        .substring(mCurrentUrl.lastIndexOf
                                                ("/"), mCurrentUrl.length
                                                ());
                            }
                        }
                    }


                    // If the recorded youtube host is set and the WebView is again on the first
                    // youtube URL, one more step back is taken and the record is cleared, so the
                    // next page can be recorded.
                    if (mDomainName != null && mLastLoadedUrl != null)
                        if (mDomainName.contains("youtube.com") &&
                                mLastLoadedUrl.equals(mWebView.getUrl())) {
                            if (mWebView.canGoBack()) {
                                mDomainName = null;
                                mLastLoadedUrl = null;
                                mWebView.goBack();
                            }
                        }

                    // When the two segments match ignoring case, the activity came from the
                    // content panel and the page is still on youtube.com, it steps back again,
                    // finishing if no history remains.
                    if (mCurrentDomain != null && mCurrentUrl != null &&
                            !mCurrentDomain.isEmpty() && !mCurrentUrl.isEmpty())
                        if (mCurrentDomain.equalsIgnoreCase(mCurrentUrl) &&
                                isFromContentPanel && (mWebView.getUrl() != null) && mWebView.getUrl().contains("youtube.com")) {
                            mWebView.goBack();
                            if(!mWebView.canGoBack()){
                                //If we cannot go back then close the activity.
                                finish();
                            }
                        }
                    invalidateOptionsMenu();

                }
            } else {
                finish();
            }
        }

    }

    /**
     * Decision content gets the custom step bar from setMenu instead of inflated items; content
     * opened from messages gets no menu items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isDecisionContent) {
            setMenu(sProgramUrl);
        }else if(! isFromMessages){
            getMenuInflater().inflate(R.menu.explore_share_file, menu);
            String mInitialChromeUrl = BaseService.BASE_URI
                    + "/cms/cmsDisplayBrowsableView";
            String mDomain = null;
            if (mWebView != null && mWebView.getUrl()!= null) {
                Uri mUrl = Uri.parse(mWebView.getUrl());
                mDomain = mUrl.getHost();
                // Only pages away from the program URL are recorded, and only the first youtube
                // host and URL, because each is set only while null.
                if (!sProgramUrl.equals(mWebView.getUrl())) {
                    if (mWebView.getUrl().contains("youtube")) {
                        if (mDomainName == null) {
                            mDomainName = mDomain;
                        }
                        if (mLastLoadedUrl == null) {
                            mLastLoadedUrl = mWebView.getUrl();
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home repeats the back-press history logic, but unlike onBackPressed it steps back
            // even for decision content.
            case android.R.id.home:
                if (mContentImage.getVisibility() != View.GONE) {
                    mContentImage.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    String mCurrentUrl = mWebView.getUrl();
                    String mCurrentDomain = null;
                    if (mLastLoadedUrl != null && !mLastLoadedUrl.isEmpty()) {
                        // Last path segment of the last loaded URL
                        if (mLastLoadedUrl.contains("/"))
                            mCurrentDomain = mLastLoadedUrl
                                    .substring(mLastLoadedUrl.lastIndexOf
                                            ("/"), mLastLoadedUrl.length());

                        // Last path segment of the current URL
                        if (mCurrentUrl != null && !mCurrentUrl.isEmpty()) {
                            if (mCurrentUrl.contains("/")) {
                                mCurrentUrl = mCurrentUrl
                                        .substring(mCurrentUrl.lastIndexOf
                                                ("/"), mCurrentUrl.length
                                                ());
                            }
                        }
                    }


                    if (mDomainName != null && mLastLoadedUrl != null)
                        if (mDomainName.contains("youtube.com") &&
                                mLastLoadedUrl.equals(mWebView.getUrl())) {
                            if (mWebView.canGoBack()) {
                                mDomainName = null;
                                mLastLoadedUrl = null;
                                mWebView.goBack();
                            }
                        }

                    if (mCurrentDomain != null && mCurrentUrl != null &&
                            !mCurrentDomain.isEmpty() && !mCurrentUrl.isEmpty())
                        if (mCurrentDomain.equalsIgnoreCase(mCurrentUrl) &&
                                isFromContentPanel && (mWebView.getUrl() != null) && mWebView.getUrl().contains("youtube.com")) {
                            mWebView.goBack();
                            if(!mWebView.canGoBack()){
                                //If we cannot go back then close the activity.
                                finish();
                            }
                        }

                    invalidateOptionsMenu();

                } else {
                    finish();
                }
                break;
            // Shares the current WebView URL through a chooser, with the profile's first name in
            // the subject.
            case R.id.share:
                final String firstName = Profile.fromPreferences(this).
                        getFirstName();

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, firstName + " wants to share something from Renmevex");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check this out: " + mWebView.getUrl());
                this.startActivity(Intent.createChooser(sharingIntent, "Share Content"));
                return true;
            default:
                break;
        }
        // Home breaks out to here, so the superclass also sees it; share returns early.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        /**
         * Enable the menu group when the current URL differs from sProgramUrl
         */
        String mCurrentUrl = mWebView.getUrl();
        // Enables menu group 0 only when the current URL differs from sProgramUrl, ignoring case;
        // the group is never disabled here.
        if ((sProgramUrl != null) && (mCurrentUrl !=null) && (sProgramUrl.compareToIgnoreCase(mCurrentUrl) != 0)) {
            menu.setGroupEnabled(0, true);
        }
        return true;
    }

    private void setMenu(String url) {
        // URLs without hasMoreSteps leave the action bar as it is. Otherwise the up button is
        // removed and the bar is replaced by the two-item step layout.
        if (url.contains("hasMoreSteps")) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
                LayoutInflater inflator = (LayoutInflater) this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View v = inflator.inflate(R.layout.protocol_menu_layout, null);
                getSupportActionBar().setCustomView(v);
                getSupportActionBar().setDisplayOptions(
                        ActionBar.DISPLAY_SHOW_CUSTOM);
                TextView leftMenuItem = (TextView) v
                        .findViewById(R.id.leftItemAction);
                TextView rightMenuItem = (TextView) v
                        .findViewById(R.id.rightItemAction);

                // hasMoreSteps defaults to true. With "contentId=3&hasMoreSteps=false" the right
                // item reads "Done", and any value other than "true", ignoring case, parses as
                // false.
                if (url.contains("contentId")) {
                    // Parse URL.
                    Uri uri = Uri.parse(url);

                    // Get URL Parameters.
                    Boolean hasMoreSteps = true;
                    String param = uri.getQueryParameter("hasMoreSteps");
                    if(param != null && !param.trim().isEmpty()) {
                        hasMoreSteps = Boolean.parseBoolean(param);
                    }

                    if (!hasMoreSteps) {
                        rightMenuItem.setText("Done");
                    }
                } else {
                    // Without contentId only a left "Cancel" item remains.
                    rightMenuItem.setVisibility(View.GONE);
                    leftMenuItem.setText("Cancel");
                }
                leftMenuItem.setOnClickListener(mMenuItemClickListener);
                rightMenuItem.setOnClickListener(mMenuItemClickListener);

        }

    }

    public void loadContentPanel() {
        // A URL under BASE_URI is reduced to its relative path before ContentPanelTask fetches it,
        // e.g. BASE_URI + "/cms/x?programCode=P" becomes "cms/x?programCode=P". Other URLs load
        // directly with the auth header.
        if (sProgramUrl.contains(BaseService.BASE_URI.toString())) {
            setWaiting(true);
            ContentPanelTask task = new ContentPanelTask(sProgramUrl.replace(BaseService.BASE_URI.toString() + "/", ""), ContentPanelActivity.this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            mWebView.loadUrl(sProgramUrl, mHeader);
        }

    }

    @Override
    public void onNotifyChange(String tag, Object... object) {
        super.onNotifyChange(tag, object);

        // Results are applied only while isRunning() is true, and any handled tag first clears the
        // waiting state.
        if (isRunning()) {
            setWaiting(false);
            switch (tag) {
                case "ContentPanelTask":
                    // object[1] carries the HTML. It is loaded with BASE_URI as the base so
                    // relative links resolve, and sProgramUrl is used as the history URL.
                    baseContent = (String) object[1];
                    if (baseContent != null) {

                        mWebView.getSettings().setJavaScriptEnabled(true);
                        mWebView.loadDataWithBaseURL(BaseService.BASE_URI.toString(), baseContent, "text/html", "UTF-8", sProgramUrl);
                    }
                    break;
                case "NextActionTask":
                    // object[0] is a relative path; it is joined to BASE_URI and fetched the same
                    // way as loadContentPanel, so the HTML arrives as another ContentPanelTask
                    // result.
                    String url = (String) object[0];
                    if (url != null) {
                        sProgramUrl = BaseService.BASE_URI + url;
                        ContentPanelTask task = new ContentPanelTask(sProgramUrl.replace(BaseService.BASE_URI.toString() + "/", ""), ContentPanelActivity.this);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }
                    break;
                case "DownloadContentTask":
                    try {
                        // The downloaded file is decoded to fit the image view's maximum size; a
                        // decode failure is printed and the view keeps its old image.
                        if (object[0] != null) {
                            File mFileContent = (File) object[0];

                            bitmap = ImageUtils.getImage(mFileContent.getPath(), mContentImage.getMaxWidth(), mContentImage.getMaxHeight());

                            if (bitmap != null) {
                                mContentImage.setImageBitmap(bitmap);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

    }

    private void handleNextAction(String url) {
        Uri uri = Uri.parse(url);
        // Each ID stays -1 when its query parameter is absent or blank; a non-numeric value throws
        // NumberFormatException.
        int protocolId = -1;
        int programId = -1;
        int userProtocolStatusId = -1;
        int elementId = -1;
        String action = null;

        String param = uri.getQueryParameter("protocolId");
        if(param != null && !param.trim().isEmpty()) {
            protocolId = Integer.parseInt(uri.getQueryParameter("protocolId"));
        }

        param = uri.getQueryParameter("programId");
        if(param != null && !param.trim().isEmpty()) {
            programId = Integer.parseInt(uri.getQueryParameter("programId"));
        }

        param = uri.getQueryParameter("userProtocolStatusId");
        if(param != null && !param.trim().isEmpty()) {
            userProtocolStatusId = Integer.parseInt(uri.getQueryParameter("userProtocolStatusId"));
        }

        param = uri.getQueryParameter("elementId");
        if(param != null && !param.trim().isEmpty()) {
            elementId = Integer.parseInt(uri.getQueryParameter("elementId"));
        }

        action = uri.getQueryParameter("action");


        // The message and action are stored on the engine singleton so the later performAction
        // call, or the Next, Done and Cancel buttons, can use them.
        DecisionMessage decisionMessage = new DecisionMessage(protocolId, userProtocolStatusId, elementId, url);
        decisionMessage.setProgramId(programId);

        DecisionEngineHandler.getInstance(ApplicationData.getAppContext()).setAction(action);
        DecisionEngineHandler.getInstance(ApplicationData.getAppContext()).setDecisionMessage(decisionMessage);

        // The link must carry an action parameter. SHOW_ELEMENT shows the element here and sets
        // sProgramUrl so the rebuilt menu gets the step bar; any other action is passed to the
        // engine.
        if (action.equals("SHOW_ELEMENT")) {
            sProgramUrl = url;
            invalidateOptionsMenu();
            if (url != null && !url.isEmpty() && url.contains("youtube")) {
                String decodedURL = GenericUtils.getHTML(url, ContentPanelActivity.this);
                if (decodedURL != null) {
                    // Here the getHTML result is loaded as HTML markup, while
                    // shouldOverrideUrlLoading loads it as a URL.
                    mWebView.loadData(decodedURL, "text/html", "utf-8");
                } else {
                    mWebView.loadUrl(url);
                }
            } else {
                mWebView.loadUrl(url);
            }
        } else {
            DecisionEngineHandler.getInstance(ApplicationData.getAppContext()).performAction();
        }

    }

}
