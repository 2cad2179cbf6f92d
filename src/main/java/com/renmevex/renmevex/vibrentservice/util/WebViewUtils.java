package com.renmevex.renmevex.vibrentservice.util;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

/**
 * Utility class to load images into web view.
 */
public class WebViewUtils {

    private static final String TAG = "WebViewUtils";

    /**
     * Loads the image from the given path into the provided WebView
     *
     * @param webView WebView instance used to load image.
     * @param imgPath image path can either be a URL or a filepath.
     */
    public static void setImageToWebView(WebView webView, String imgPath) {

        //TODO: Need to improve implementation.
        try {
            // Paths containing "storage" are treated as local files and wrapped in an HTML img
            // tag. Anything else is loaded directly as a URL.
            if (imgPath.contains("storage")) {

                if (!imgPath.contains("file://")) {
                    imgPath = "file://" + imgPath;
                }

                // File access must be on for the img tag to read a local file.
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
                webView.setHorizontalScrollbarOverlay(false);
                webView.setVerticalScrollbarOverlay(false);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);

                // Width and height of 100% make the image fill the WebView.
                String html = "<html><head></head><body>" + "<img src=\"" +
                        imgPath + "\" width=\"100%\" height = \"100%\"" + "></body></html>";
                webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

            } else {
                // With this client, HTTPS loads that hit a certificate error stop instead of
                // showing the image.
                webView.setWebViewClient(new SSLTolerentWebViewClient());
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
                webView.setHorizontalScrollbarOverlay(false);
                webView.setVerticalScrollbarOverlay(false);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.loadUrl(imgPath);
            }

        } catch (Exception e) {
            // Failures are logged only, and the WebView keeps whatever it showed before.
            Log.e(TAG, "Unable to load Image.");
            LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, e);
        }
    }

    /**
     * WebViewClient that cancels loading when an SSL error occurs.
     */
    static class SSLTolerentWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);

            // Cancelling stops the page load instead of continuing past the SSL error.
            handler.cancel();
        }
    }
}
