/*
 * Serves app-wide values through static methods backed by static fields. sContext is set in
 * onCreate, so getAppVersion, getDefaultFont and checkNetwork depend on the application having
 * been created. The alert helpers show dialogs only on an activity that exists and isn't
 * finishing. The Volley queue and image loader belong to the application instance and are created
 * lazily on first request.
 */
package com.renmevex.renmevex.vibrentservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.renmevex.renmevex.vibrentservice.util.FitNinjaImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base Application of the app: holds the application context, the app id and version, the default
 * font, the Volley queue and image loader, and the shared alert dialogs.
 */
public class ApplicationData extends Application {

    /**
     * The only constant; getDefaultFont never reads its argument and returns the same typeface for
     * it.
     */
    public enum FontEnum {
        FONT_AVENIR
    }

    private static Context sContext;
    /**
     * Starts at 1; being protected, it can be replaced by a subclass, and only getAppId reads it.
     */
    protected static int sAppId = 1;
    private static Typeface sAvenir;
    /**
     * Both flags are kept in memory only, so they are false again in a new process.
     */
    private static boolean sNewMasterAvailable;
    private static boolean sRegIdUploaded;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sContext;
    }

    public static int getAppId() {
        return sAppId;
    }

    /**
     * The version name of the installed app, never null.
     */
    public static String getAppVersion() {
        try {
            // versionName may be null, which is mapped to "". The RuntimeException catch also
            // covers a call made before sContext is set.
            String version = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return "";
        }
    }

    public static Typeface getDefaultFont(FontEnum font) {
        if (sAvenir == null) {
            try {
                // Loaded once and cached. If loading fails, DEFAULT is cached instead, so the
                // asset is not tried again.
                sAvenir = Typeface.createFromAsset(sContext.getAssets(), "avenir.otf");
            } catch (RuntimeException e) {
                sAvenir = Typeface.DEFAULT;
            }
        }
        return sAvenir;
    }

    public static void showAlert(Activity activity, int resId) {
        // The string is resolved through the activity, so a null activity must be rejected here
        // before getString.
        if (activity != null) {
            showAlert(activity, activity.getString(resId));
        }
    }

    public static void showAlert(Activity activity, String msg) {
        showAlert(activity, msg, null);
    }

    public static void showAlert(Activity activity, String msg, String title) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null);
        // A null or empty title leaves the dialog without a title.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * Tells the user that a newer version is out; its button opens url. A forced update can't be dismissed.
     */
    public static void showForceUpdateAlert(String title, String msg, final String url, boolean force) {
        // No activity is passed in, so the dialog goes on the foreground one; if there is none,
        // nothing is shown.
        final Activity activity = SuperActionBarActivity.getForegroundActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setCancelable(!force)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
        if (!force) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * Returns a copy in ascending natural key order, e.g. {"b"=2, "a"=1} gives {"a"=1, "b"=2}; the
     * input map is not changed.
     */
    public static <K extends Comparable, V> LinkedHashMap<K, V> sortByKeys(Map<K, V> map) {
        List<K> keys = new ArrayList<K>(map.keySet());
        Collections.sort(keys);
        LinkedHashMap<K, V> sorted = new LinkedHashMap<K, V>();
        for (K key : keys) {
            sorted.put(key, map.get(key));
        }
        return sorted;
    }

    public static void setNewMasterAvailability(boolean available) {
        sNewMasterAvailable = available;
    }

    public static boolean isNewMasterAvailable() {
        return sNewMasterAvailable;
    }

    public static void setRegIdUploaded(boolean uploaded) {
        sRegIdUploaded = uploaded;
    }

    public static boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The Volley queue, made on first use; before the base context is attached there is none yet.
     */
    public RequestQueue getRequestQueue() {
        // getBaseContext is null before the context is attached; null is then returned and a later
        // call tries again.
        if (mRequestQueue == null && getBaseContext() != null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Local files come from the disk cache; Volley's network stack can't load file URLs.
            mImageLoader = new ImageLoader(getRequestQueue(), new FitNinjaImageCache());
        }
        return mImageLoader;
    }
}
