package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v3's Fields (not served here); only the members the app uses.
 */
public final class Fields {

    private Fields() {
    }

    /** The parameter name of custom dimension index. */
    public static String customDimension(int index) {
        return "&cd" + index;
    }
}
