/*
 * A SeekBar that draws its own tick marks and value labels over the standard bar. setParams stores
 * a float range, step size, tick spacing and threshold, and onDraw turns these into the integer
 * progress maximum and draws one line and label per major tick. New parameters only take effect at
 * the next draw. The Context given to the constructor must be an Activity, because onDraw casts it
 * to read display metrics.
 */
package com.renmevex.renmevex.vibrentservice.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.renmevex.renmevex.vibrentservice.R;

/**
 * Seekbar class which allows additional control over the view
 * Allows range of values to be different than progress
 * Allows threshold value to be set
 *
 */
public class RenmevexSeekBar extends SeekBar
{
    /**
     * With these defaults (0 to 10 in steps of 1), onDraw sets the progress maximum to 10.
     */
    private float mMin = 0;
    private float mMax = 10;
    private float mIncrement = 1;
    private float mMajorTick = .1f;
    private float mThreshold = 0;
    private Context mContext;

    public RenmevexSeekBar (Context context)
    {
        super(context);
        mContext = context;
    }

    public RenmevexSeekBar (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        mContext = context;
    }

    public RenmevexSeekBar (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
        mContext = context;
    }

    @TargetApi(21)
    public RenmevexSeekBar (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super (context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    /**
     * Nothing is redrawn here, and the progress maximum is only recomputed in onDraw, so a changed
     * range shows on the next draw.
     */
    public void setParams(float min, float max, float increment, float majortick, float threshold)
    {
        mMax = max;
        mMin = min;
        mIncrement = increment;
        mThreshold = threshold;
        mMajorTick = majortick;
    }

    public float getMinVal()
    {
        return mMin;
    }

    public float getMaxVal()
    {
        return mMax;
    }

    public float getThresholdVal()
    {
        return mThreshold;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The number of steps becomes the integer progress maximum; for example, 0 to 5 in steps
        // of 0.5 gives setMax(10).
        float range = (mMax-mMin)/mIncrement;
        this.setMax(Math.round(range));
        // Counts the intervals between major ticks; the loop below draws one more line than this,
        // counting both ends.
        float num_indicators = (mMax-mMin)/mMajorTick;

        DisplayMetrics metrics = new DisplayMetrics();
        // mContext must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        WindowManager wm = ((Activity) mContext).getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        int barHeight = this.getHeight();
        int barWidth = this.getWidth();
        Paint lineCol = new Paint();
        float fontsize = getResources().getDimension(R.dimen.abc_text_size_button_material);
        lineCol.setTextSize(fontsize);

        // Keeps a 20dp inset at each end (40dp in total) and divides the rest across the
        // intervals; for example, 500px wide at density 2 with 10 intervals gives (500-80)/10 =
        // 42px per tick.
        float spacing = (float)(barWidth - (Math.round(40*metrics.density)))/num_indicators;
        float textVal;

        for (float barIterate = 0; barIterate <=num_indicators; barIterate++)
        {
            // The threshold is matched by exact float equality against the tick value.
            if(mThreshold==(barIterate*mMajorTick + mMin))
            {
                lineCol.setColor(Color.rgb(0, 0, 0));
                lineCol.setStrokeWidth(2);
            }
            else
            {
                lineCol.setColor(Color.rgb(0, 0, 0));
                lineCol.setStrokeWidth(2);
            }

            // Each tick is a vertical line from one third to two thirds of the bar height, offset
            // by the 20dp inset.
            canvas.drawLine((20 * metrics.density) + (barIterate * spacing),
                    (barHeight / 3), (20 * metrics.density)
                            + (barIterate * spacing), (barHeight * 2 / 3),
                    lineCol);

            textVal = barIterate*mMajorTick + mMin;
            // Rounds to two decimals to strip float noise; for example, 0.30000001 becomes 0.3.
            textVal = (Math.round(textVal * 100.0f))/100.0f;

            // Whole values print without a decimal (2.0 shows "2"), others print as floats
            // ("2.5"). Both are centred on the tick by subtracting half the text width and sit 5dp
            // above the bottom.
            if(textVal-Math.round(textVal) == 0.0f)
            {
                float widthOfText = lineCol.measureText(
                        String.valueOf(Math.round(textVal)), 0,
                        String.valueOf(Math.round(textVal)).length()
                ) / 2;

                canvas.drawText(String.valueOf(Math.round(textVal)),
                        (barIterate * spacing) + (20 * metrics.density)
                                - (widthOfText),
                        barHeight - (5 * metrics.density), lineCol);
            }
            else {
                float widthOfText = lineCol.measureText(
                        String.valueOf(textVal), 0,
                        String.valueOf(textVal).length()
                ) / 2;

                canvas.drawText(String.valueOf(textVal),
                        (barIterate * spacing) + (20 * metrics.density)
                                - (widthOfText),
                        barHeight - (5 * metrics.density), lineCol);
            }
        }
    }
}
