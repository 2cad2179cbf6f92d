/*
 * Every constructor calls initViews, which loads the icomoon.ttf asset into a static Typeface the
 * first time and then applies it, so all instances in the process share one loaded font instead of
 * reading the asset for each view.
 */
package com.renmevex.renmevex.vibrentservice.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Simple {@link android.widget.TextView} that provides a convenient way
 * to use the Icomoon font.
 */
public class IcoTextView extends TextView {
    /**
     * Shared by all instances; null until the first view is constructed.
     */
    private static Typeface sIcoMoon;

    public IcoTextView(Context context) {
        super(context);
        initViews();
    }
    public IcoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public IcoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }
    private void initViews() {
        if (sIcoMoon == null) {
            sIcoMoon = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
        }
        setTypeface(sIcoMoon);
    }
}
