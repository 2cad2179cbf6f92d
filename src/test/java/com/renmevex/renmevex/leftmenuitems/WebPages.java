package com.renmevex.renmevex.leftmenuitems;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a screen's WebView would show, fetched from the server, and the links a page holds. */
public final class WebPages {
    private WebPages() {
    }

    /** The page the WebView was last told to load. */
    public static String shown(WebView web) throws Exception {
        return get(shadowOf(web).getLastLoadedUrl());
    }

    public static String get(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first link (href) of the page that contains the given text. */
    public static String link(String html, String part) {
        Matcher m = Pattern.compile("href='([^']*)'").matcher(html);
        while (m.find()) {
            if (m.group(1).contains(part)) {
                return m.group(1);
            }
        }
        throw new AssertionError("no link with " + part + " in " + html);
    }

    /** The link answers with a file: the WebView hands it to the app's download listener, as a browser would. */
    public static void download(WebView web, String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        shadowOf(web).getDownloadListener().onDownloadStart(url, "WebView", http.getHeaderField("Content-Disposition"),
                http.getContentType(), http.getContentLengthLong());
        http.disconnect();
    }

    /** Follows a link as the page's user would: the app's own WebViewClient decides. */
    public static boolean follow(WebView web, String link) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
    }
}
