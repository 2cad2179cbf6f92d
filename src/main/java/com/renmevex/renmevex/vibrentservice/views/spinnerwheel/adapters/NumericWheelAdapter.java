package com.renmevex.renmevex.vibrentservice.views.spinnerwheel.adapters;

import android.content.Context;

/**
 * Numeric Wheel adapter.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	
	/** The default max value */
	public static final int DEFAULT_MAX_VALUE = 9;

	/** The default min value */
	private static final int DEFAULT_MIN_VALUE = 0;

	/** The default step value */
	private static final float DEFAULT_STEP_VALUE = 1;

	// Values
	private float minValue;
	private float maxValue;
	private float stepValue;

	public float getStepValue()
	{
		return this.stepValue;
	}

	// format
	private String format;
	
	/**
	 * Constructor
	 * @param context the current context
	 */
	public NumericWheelAdapter(Context context) {
		this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
	}
	
	/**
	 * Constructor
	 * @param context the current context
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 */
	public NumericWheelAdapter(Context context, float minValue, float maxValue) {
		this(context, minValue, maxValue, null, DEFAULT_STEP_VALUE);
	}

	/**
	 * Constructor
	 * @param context the current context
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 * @param format the format string
	 * @param step the step between items
	 */
	public NumericWheelAdapter(Context context, float minValue, float maxValue, String format, float step) {
		super(context);
		
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
		this.stepValue = step;
	}

	/**
	 * Notifies observers because the item count and all item texts depend on the bounds.
	 */
	public void setMinValue(float minValue)
	{
		this.minValue = minValue;
		notifyDataInvalidatedEvent();
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
		notifyDataInvalidatedEvent();
	}


	@Override
	public CharSequence getItemText(int index) {
		// Indices outside 0 to getItemsCount() - 1 return null.
		if (index >= 0 && index < getItemsCount()) {
			float value = minValue;
			if (index == 0) {
				// Do nothing
			} else
				value += (stepValue*index);

			return format != null ? String.format(format, value) : Float.toString(value);
		}
		return null;
	}

	@Override
    public int getItemsCount() {

        // Both ends are counted and any partial step is dropped: 0 to 9 with step 1 gives 10
        // items; 0 to 1 with step 0.3 gives 4 items, the last being 0.9.
        return (int)((maxValue - minValue)/stepValue)+1;
    }

	/**
	 * Rounds to the nearest item: with min 0 and step 0.5, a value of 1.2 gives index 2. Values
	 * past the end map to 0, while values below min give a negative index.
	 */
	public int getIndexForValue(float val)
    {
        int index = Math.round((val - minValue)/stepValue);
        if(index >= getItemsCount()) index = 0;
        return index;
    }
}
