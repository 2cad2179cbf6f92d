/*
 * Keeps a text field to a number with at most one decimal digit and mirrors each edit onto the
 * scroll wheel in the attached Field's view. The TextWatcher drives the work: after each change it
 * either restores the previous text when a second decimal separator appears, or reformats the text
 * with format(), notifies the NumericValueWatcher listeners, rebuilds the wheel adapter from the
 * Field's min and max divided by 100, and snaps the Field value to the nearest wheel step.
 * setTextInternal writes text with the watcher detached, so reformatting does not re-enter it. The
 * field only takes focus after a touch, or after a click once setFocusRequested(true) is set, and
 * the back key either hides the keyboard or finishes the foreground activity.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.views.spinnerwheel.AbstractWheel;
import com.renmevex.renmevex.vibrentservice.views.spinnerwheel.adapters.NumericWheelAdapter;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * EditText View for numeric input with one decimal place, kept in sync with the field's scroll wheel.
 */
public class NumericEditText extends EditText {

	/**
	 * Listener contract: onChanged receives getNumericValue(), which can be NaN, and onCleared
	 * fires when an edit leaves the text empty.
	 */
	public interface NumericValueWatcher {
		void onChanged(double value);
		void onCleared();
	}

	/**
	 * Default-locale separators read at construction; DECIMAL_SEPARATOR is the form NumberFormat
	 * parses in getNumericValue, while mDecimalSeparator may be replaced by a custom one.
	 */
	private final char GROUPING_SEPARATOR = DecimalFormatSymbols.getInstance().getGroupingSeparator();
	private final char DECIMAL_SEPARATOR = DecimalFormatSymbols.getInstance().getDecimalSeparator();
	/**
	 * The lookahead keeps the final character, so "007" becomes "7" but "000" becomes "0" rather
	 * than empty.
	 */
	private final String LEADING_ZERO_FILTER_REGEX = "^0+(?!$)";

	/**
	 * Text that clear() restores; while null, clear() leaves the field empty.
	 */
	private String mDefaultText = null;
	/**
	 * Last text that passed the separator check, restored when a second separator is typed and
	 * used by format() when the integer part exceeds the max.
	 */
	private String mPreviousText = "";
	/**
	 * Character class stripped in format() and getNumericValue(); setCustomDecimalSeparator
	 * replaces it with one built on the custom separator.
	 */
	private String mNumberFilterRegex = "[^\\d{0,500}\\" +DECIMAL_SEPARATOR + "]";
	private char mDecimalSeparator = DECIMAL_SEPARATOR;
	/**
	 * When true, getNumericValue and setDefaultNumericValue translate between the custom separator
	 * and the locale one.
	 */
	private boolean hasCustomDecimalSeparator = false;

	/**
	 * Supplies the wheel view, min, max, step options and stored value; while it is null the
	 * watcher only reformats and notifies.
	 */
	private Field mField;
	/**
	 * Written back to the Field when the text is empty and the reset-to-min branch does not apply.
	 */
	private String mLastEnteredValue;


	private List<NumericValueWatcher> mNumericListeners = new ArrayList<NumericValueWatcher>();
	/**
	 * Text before the latest change if its value is within the Field max; null once the text is
	 * empty or when there is no Field value.
	 */
	private String mFilteredValue;
	/**
	 * When true, empty text writes mLastEnteredValue back instead of resetting the Field to its
	 * min.
	 */
	private boolean isBlank;

	private final TextWatcher mTextWatcher = new TextWatcher() {

		// Stops the plain setText in the rejection branch from running this watcher's logic a
		// second time, since that setText fires the watcher again.
		private boolean validateLock = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			//If the text is empty then set the filter value as null
			if (mField != null && mField.getValue() != null) {
				if (s.toString().isEmpty()) {
					mFilteredValue = null;
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			//Only set the filter value if mField, its value and the text are not empty
			if (mField != null && mField.getValue() != null && s != null && !s.toString().isEmpty()) {
				// Unparsable text gives NaN, and NaN <= max is false, so mFilteredValue then keeps
				// its earlier value.
				float finalValue = parseDecimal(s.toString());
				float maxValue = mField.getMax() / 100.f;
				if (finalValue <= maxValue) {
					mFilteredValue = s.toString();
				}
			} else {
				mFilteredValue = null;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!validateLock) {
				if (StringUtils.countMatches(s.toString(), String.valueOf(mDecimalSeparator)) > 1) {
					validateLock = true;
					setText(mPreviousText);
					setSelection(mPreviousText.length());
					validateLock = false;
				} else {
					if (s.length() == 0) {
						handleNumericValueCleared();
					} else {
						// The cursor is moved to the end because replacing the text resets it.
						setTextInternal(format(s.toString()));
						setSelection(getText().length());
						handleNumericValueChanged();
					}

					if (mField != null) {
						//Start handling math round offs
						AbstractWheel scrollWheel = (AbstractWheel) mField.getView().findViewById(R.id.scrollWheel);
						float increments = Float.parseFloat(mField.getOptions().get(0));
						NumericWheelAdapter numericWheelAdapters = new NumericWheelAdapter(
								mField.getView().getContext(),
								mField.getMin() / 100.f,
								mField.getMax() / 100.f,
								"%.1f",
								increments);
						numericWheelAdapters.setItemResource(R.layout.wheel_text_centered_dark_back);
						numericWheelAdapters.setItemTextResource(R.id.text);
						AbstractWheel.setValueChanged(false);
						scrollWheel.setViewAdapter(numericWheelAdapters);

						// A lone decimal separator cannot be parsed, so it is handled like empty text.
						if (getText() != null && !getText().toString().isEmpty() && !getText().toString().equals(String.valueOf(mDecimalSeparator))) {
							isBlank = false;
							mField.setValue(getText().toString());
							float step = numericWheelAdapters.getStepValue();
							long intVal = 0l;
							double decVal = 0;
							int intVal2 = 0;
							float value = 0.0f;
							// Snaps to the nearest wheel step. With step 0.5, 7.3 gives remainder
							// 0.3 > 0.25 and becomes 7.5, 7.8 becomes 8.0 and 7.2 becomes 7.0. A
							// remainder of exactly half a step stays as typed.
							if (mField.getValue().toString().indexOf(mDecimalSeparator) >= 0) {
								value = parseDecimal(mField.getValue().toString());
								intVal = (long) Math.floor(value);
								decVal = value - intVal;
							} else {
								String vl = mField.getValue().toString();
								// Text without a separator loses every non-word, non-space
								// character before parsing, so "1,200" becomes 1200; decVal stays
								// 0 and only the integer branch below can apply.
								intVal2 = Integer.parseInt(vl.replaceAll("[^\\w\\s]", ""));
								value = intVal2;
							}
							float nearestHalf = step / 2f;
							// With step 0.1, half a step is 0.05, so any nonzero tenth takes this
							// branch and 7.3 maps to 7 + 3 × 0.1, staying 7.3 up to float
							// rounding.
							if (decVal > 0 && decVal > nearestHalf) {
								mField.setValue(intVal + Math.round(decVal / step) * step);
							} else if (decVal > 0 && decVal < nearestHalf) {
								mField.setValue(intVal - 0f);
							} else if (intVal2 > 0) {
								mField.setValue(value);
							}

							// The snapped value is read back from the Field, so the wheel index
							// and AbstractWheel's current value match what was stored.
							int itemIndex = numericWheelAdapters.getIndexForValue(parseDecimal(mField.getValue().toString()));
							AbstractWheel.setCurrentValue(parseDecimal(mField.getValue().toString()));
							scrollWheel.setCurrentItem(itemIndex);
						} else if (mField != null && mLastEnteredValue != null && !mLastEnteredValue.isEmpty() && !isBlank) {
							float minValue = mField.getMin() / 100.f;
							mField.setValue(minValue);
							int itemIndex = numericWheelAdapters.getIndexForValue(minValue);
							AbstractWheel.setCurrentValue(minValue);
							scrollWheel.setCurrentItem(itemIndex);
						} else {
							// The stored value may be null here when nothing was entered before.
							mField.setValue(mLastEnteredValue);
						}
					}
				}
			}
		}
	};

	/**
	 * Set by setFocusRequested and by the back key in onKeyPreIme; lets a click make the view
	 * focusable and focus it.
	 */
	private boolean isFocusRequested;

	public NumericEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(mTextWatcher);
		isFocusRequested = false;

		// Starting non-focusable keeps the keyboard closed until a touch or an enabled click
		// grants focus.
		setFocusable(false);
		setFocusableInTouchMode(false);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isFocusRequested) {
					setFocusable(true);
					setFocusableInTouchMode(true);
					requestFocus();
				}

				setSelection(getText().length());
			}
		});

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setFocusable(true);
				setFocusableInTouchMode(true);
				requestFocus();
				// Returning false lets normal EditText touch handling (cursor placement, click)
				// continue.
				return false;
			}
		});

		setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null) {
					// Enter hides the soft keyboard; returning false leaves the default
					// editor-action handling in place.
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						InputMethodManager in = (InputMethodManager
								) ApplicationData.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}

				return false;
			}
		});
	}

	public void setFocusRequested(boolean isFocusReq) {
		isFocusRequested = isFocusReq;
	}

	public void setBlank(boolean isBlank) {
		this.isBlank = isBlank;
	}

	public void setFilteredValue(String value) {
		this.mFilteredValue = value;
	}

	public String getFilteredValue() {
		return mFilteredValue;
	}

	public String getLastEnteredValue() {
		return mLastEnteredValue;
	}

	public void setNumberFilterRegex(String filterRegex) {
		this.mNumberFilterRegex = filterRegex;
	}

	public void setLastEnteredValue(String lastEnteredValue) {
		this.mLastEnteredValue = lastEnteredValue;
	}

	public Field getField() {
		return mField;
	}

	public void setField(Field mField) {
		this.mField = mField;
	}

	private void handleNumericValueCleared() {
		// Cleared so that a later rejected double-separator edit restores empty text.
		mPreviousText = "";

		for (NumericValueWatcher listener : mNumericListeners) {
			listener.onCleared();
		}
	}

	private void handleNumericValueChanged() {
		// Called after formatting, so mPreviousText only ever holds text that passed the separator
		// check.
		mPreviousText = getText().toString();

		for (NumericValueWatcher listener : mNumericListeners) {
			listener.onChanged(getNumericValue());
		}
	}

	/**
	 * Builds a character-class pattern from the Field's min and the locale decimal separator;
	 * returns null when no Field is set.
	 */
	public String getRegXString() {
		String regexStr = null;
		String patternPrefix = "[^\\d{";
		String patternSuffix = "}\\";
		String patternMinLen;
		String patternMaxLen = "300";
		char decimalSeperator;

		if (mField != null) {
			patternMinLen = mField.getMin() + "";
			decimalSeperator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
			regexStr = patternPrefix + patternMinLen + "," + patternMaxLen + patternSuffix + decimalSeperator + "]";
		}
		return regexStr;
	}

	public void addNumericValueChangedListener(NumericValueWatcher watcher) {
		mNumericListeners.add(watcher);
	}

	public void removeAllNumericValueChangedListeners() {
		while (!mNumericListeners.isEmpty()) {
			mNumericListeners.remove(0);
		}
	}

	/**
	 * Set the number that will be displayed when the text is empty and clear is called.
	 */
	public void setDefaultNumericValue(double defaultNumericValue, String defaultNumericFormat) {
		// String.format uses the default locale, so its separator is swapped for the custom one
		// when set; the text is written without the watcher, so no listener or wheel update
		// follows.
		mDefaultText = String.format(defaultNumericFormat, defaultNumericValue);

		if (hasCustomDecimalSeparator) {
			mDefaultText = StringUtils.replace(
					mDefaultText,
					String.valueOf(DECIMAL_SEPARATOR),
					String.valueOf(mDecimalSeparator));
		}

		setTextInternal(mDefaultText);
	}

	/**
	 * Set the custom decimal separator. Setting this will also reset the number filter.
	 */
	public void setCustomDecimalSeparator(char customDecimalSeparator) {
		mDecimalSeparator = customDecimalSeparator;
		hasCustomDecimalSeparator = true;
		// The new class removes every character except digits and the custom separator.
		mNumberFilterRegex = "[^\\d\\" + mDecimalSeparator + "]";
	}

	/**
	 * Clears any existing input back to the default value or an empty text.
	 */
	public void clear() {
		// Runs with the watcher detached: with a default value the listeners get onChanged, and
		// without one neither onChanged nor onCleared fires.
		setTextInternal((mDefaultText != null) ? mDefaultText : "");

		if (mDefaultText != null) {
			handleNumericValueChanged();
		}
	}

	/**
	 * Get the numeric value, or NaN if the text cannot be parsed.
	 */
	public double getNumericValue() {
		// After stripping, a custom separator is mapped to the locale one, so with custom ',' in a
		// '.' locale "12,5" parses as 12.5; empty text throws ParseException and yields NaN.
		String original = getText().toString().replaceAll(mNumberFilterRegex, "");

		if (hasCustomDecimalSeparator) {
			original = StringUtils.replace(original, String.valueOf(mDecimalSeparator), String.valueOf(DECIMAL_SEPARATOR));
		}

		double retVal = Double.NaN;

		try {
			retVal = NumberFormat.getInstance().parse(original).doubleValue();
		} catch (ParseException e) {
			// Not a valid double
		}

		return retVal;
	}

	private String format(String original) {
		// A limit of -1 keeps a trailing empty part, so "12." splits into "12" and "" and the
		// separator survives while typing.
		String[] parts = original.split("\\" + mDecimalSeparator, -1);

		String number = parts[0].replaceAll(mNumberFilterRegex, "")
				.replaceFirst(LEADING_ZERO_FILTER_REGEX, "");

		if (number != null && !number.isEmpty()) {
			if (mField != null) {
				//Check the value entered
				float value = parseDecimal(number);
				float max = mField.getMax() / 100.f;
				// With max 2500 the limit is 25.0, so typing "250" after "25" falls back to the
				// previous integer part "25".
				if (value > max) {
					//Keep the integer part of the previous text entered
					number = mPreviousText.split("\\" + mDecimalSeparator, -1)[0];
					number.trim();
				}
			}
		}

		if (parts.length > 1) {
			String decimalPortion = parts[1];

			if (decimalPortion.length() > 0) {
				//For removing more than one decimal places
				decimalPortion = decimalPortion.substring(0, 1);
			}

			number += mDecimalSeparator + decimalPortion;
		}

		return number;
	}

	private float parseDecimal(String text) {
		try {
			// The separator becomes '.', and every character except digits and '.' is removed, so
			// "1 234,5" with ',' gives 1234.5; empty or unparsable text gives NaN instead of an
			// exception.
			return Float.parseFloat(text.replace(mDecimalSeparator, '.').replaceAll("[^\\d.]", ""));
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	private void setTextInternal(String text) {
		// The watcher is detached around setText so formatted or default text does not trigger
		// another round of formatting and wheel updates.
		removeTextChangedListener(mTextWatcher);
		setText(text);
		addTextChangedListener(mTextWatcher);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean retVal = true;

		InputMethodManager imm = (InputMethodManager) ApplicationData.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		int keycode = event.getKeyCode();

		if (keycode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed on key down and acted on only at key up.
			if (event.getAction() != KeyEvent.ACTION_UP) {
				return true;
			}
			// If the keyboard is open it is hidden, empty text is refilled from the Field value
			// through the watcher, and focus is disarmed until the next click.
			if (imm != null && imm.isAcceptingText()) {

				//Keyboard is open, hide it
				imm.hideSoftInputFromWindow(getField().getView().getWindowToken(), 0);
				if (getText() != null && getText().toString().isEmpty() && mField != null && mField.getValue() != null) {
					setText(mField.getValue().toString());
				}

				setFocusable(false);
				setFocusRequested(true);
			} else {
				// With no keyboard showing, back finishes the foreground activity.
				if (SuperActionBarActivity.getForegroundActivity() != null) {
					SuperActionBarActivity.getForegroundActivity().finish();
				}
			}
		} else {
			retVal = super.dispatchKeyEvent(event);
		}

		return retVal;
	}

	/**
	 * Accepts an edit only when the resulting text parses as an integer within min and max in
	 * either order; returning null keeps the input, returning "" drops it.
	 */
	private class InputFilterMinMax implements InputFilter {
		private int min, max;

		public InputFilterMinMax(int min, int max) {
			this.min = min;
			this.max = max;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			try {
				// Rebuilds the prospective text from dest before dstart, the new source and dest
				// after dend; decimal text fails Integer.parseInt and is dropped.
				int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source + dest.subSequence(dend, dest.length()));
				if (isInRange(min, max, input)) {
					return null;
				}
			} catch (NumberFormatException nfe) {

			}
			return "";
		}

		private boolean isInRange(int a, int b, int c) {
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}
	}

	public void setInputFilterForMax() {
		if (mField != null) {
			// Installed only for a positive max and replaces any existing filters; it compares
			// against the raw Field min and max, not the values divided by 100.
			if (mField.getMax() > 0) {
				NumericEditText.this.setFilters(new InputFilter[]{new InputFilterMinMax(mField.getMin(), mField.getMax())});
			}
		}
	}
}
