package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (play-services-base, not served here); only
 * the members the app uses.
 */
public class ConnectionResult {

    /** The services are available. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
