/*
 * A compound view that inflates R.layout.slider_scale into itself, keeps the RenmevexSeekBar it
 * contains, and fills three label TextViews. Range, progress, listener and enabled state are
 * forwarded to the inner seek bar. setLabels writes the min, max and threshold text. Every
 * constructor runs init, so the children exist before any setter is called.
 */
package com.renmevex.renmevex.vibrentservice.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renmevex.renmevex.vibrentservice.R;

/**
 * View that draws an extended version of a seekbar
 *
 */
public class SliderScaleView extends LinearLayout {

    private RenmevexSeekBar mSeekbar;
    private Context mContext;
    private String minLabel;
    private String maxLabel;
    private String thresholdLabel;

    /**
     * Unlike setProgress and setOnSeekBarChangeListener, this method tolerates a missing seek bar
     * and does nothing.
     */
    public void setParams(float min, float max, float stepsize, float majortick, float threshold)
    {
        if(mSeekbar != null)
        {
            mSeekbar.setParams(min, max, stepsize, majortick, threshold);
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.slider_scale, this, true);
        mSeekbar = (RenmevexSeekBar) findViewById(R.id.vibrentseekbar);
        // ViewGroups skip onDraw by default; clearing that flag makes this view's onDraw run.
        setWillNotDraw(false);
    }

    public synchronized void setProgress(int progress) {
        mSeekbar.setProgress(progress);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekbar.setOnSeekBarChangeListener(listener);
    }

    /**
     * The parameter order is max, min, threshold, which differs from the field order, so callers
     * must pass max first.
     */
    public void setLabels(String max, String min, String threshold)
    {
        minLabel = min;
        maxLabel = max;
        thresholdLabel = threshold;
        TextView vMinLabel = (TextView) findViewById(R.id.minlabel);
        vMinLabel.setText(minLabel);
        TextView vMaxLabel = (TextView) findViewById(R.id.maxlabel);
        vMaxLabel.setText(maxLabel);
        TextView vThreshold= (TextView) findViewById(R.id.threshold);
        vThreshold.setText(thresholdLabel);
    }
    public SliderScaleView(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Guards calls that arrive before init has found the seek bar.
        if (mSeekbar != null) {
            mSeekbar.setEnabled(enabled);
        }
    }

    public SliderScaleView(Context context,
                           AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    public SliderScaleView(Context context,
                           AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(context);
    }

    @TargetApi(21)
    public SliderScaleView(Context context, AttributeSet attrs,
                           int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init(context);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
