/*
 * Keeps one process-wide reference to the application object, set in onCreate; getInstance builds
 * one through the constructor if called before that, and the constructor calls getRequestQueue.
 */
package com.renmevex.renmevex.vibrentservice.util;

import com.renmevex.renmevex.vibrentservice.ApplicationData;

/**
 * Renmevex Application instance.
 */
public class RenmevexApplication extends ApplicationData {
    private static RenmevexApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    protected RenmevexApplication() {
        getRequestQueue();
    }

    public static synchronized RenmevexApplication getInstance() {
        if (mInstance == null) {
            mInstance = new RenmevexApplication();
        }

        return mInstance;
    }
}
