/*
 * Models one form field and builds its Android input view: the field holds a type, label,
 * constraints, options and a loosely typed current value (mValue). generateView inflates a layout
 * chosen by mType, fills it from mValue, mDefault and mOptions, and wires listeners and dialogs
 * that write user input back into mValue; associateView does similar wiring on a view supplied by
 * the caller. isValid(Context) checks mValue against the type and the min/max bounds, and stores
 * mReason and a valid flag; the next generateView reads that flag to tint the row. The static
 * mPreviousField links consecutive generateView calls across all instances, so the order in which
 * fields are generated decides which row dividers are hidden. Sub fields feed the multi-drop-down
 * and duration dialogs by position.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.floatlabelededittext.FloatLabeledEditText;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.Converter;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import com.renmevex.renmevex.vibrentservice.util.TextFormatter;
import com.renmevex.renmevex.vibrentservice.views.SliderScaleView;
import com.renmevex.renmevex.vibrentservice.views.spinnerwheel.AbstractWheel;
import com.renmevex.renmevex.vibrentservice.views.spinnerwheel.OnWheelChangedListener;
import com.renmevex.renmevex.vibrentservice.views.spinnerwheel.adapters.NumericWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Field is the representation of a form field.  The main structure of a form field is a type, a label, validation constraints (min/max, etc), and a helper
 * method {@link #generateView(android.content.Context)} that will, based on the specific type of field, construct a view.
 * <p>
 * A field that fails validation gets a translucent red background when its view is generated.
 * <p>
 * <b>Sections and Section Headers</b>
 * <p>
 * Section Headers do not contain data. To have a section header, add a field with the type {@link com.renmevex.renmevex.vibrentservice.entitiy.FieldType#SECTION_HEADER}
 * <p>
 * A section is created with a field of type {@link com.renmevex.renmevex.vibrentservice.entitiy.FieldType#SECTION_CONTAINER}; its hidden rows can be
 * revealed one by one with the "add another" control.
 */
public class Field {

    /**
     * Notification keys passed to SuperActionBarActivity.onNotifyChange; OPTIONAL_FIELD_UPDATE is
     * also sent as a LocalBroadcastManager intent action by the multi-drop-down dialog after a
     * weight is picked.
     */
    public static final String FIELD_UPDATE = "FIELD_UPDATE";
    public static final String OPTIONAL_FIELD_UPDATE = "OPTIONAL_FIELD_UPDATE";
    public static final String INTERACTIVE_HEADER_CLICK = "INTERACTIVE_HEADER_CLICK";
    private static final String TAG = "FieldObject";
    /**
     * The field whose view was generated most recently, shared by every Field in the process;
     * generateView reads it to adjust that field's divider and then stores itself here, so sub
     * fields generated inside dialogs also replace it.
     */
    private static Field mPreviousField = null;

    private boolean isRequired; //the entry is required -- user needs to enter something to move on.
    private boolean isDisabled = false;
    private String mLabel; //a label key that will be displayed alongside the entry view.
    private GoalUnit mUnit; //A unit for this Field
    private FieldType mType; //what type of field is this
    /**
     * The runtime type depends on the field type and on which listener wrote last: String from
     * typing, Integer for NUMBER and durations, Long or Float for the scroll wheel, Float for
     * sliders and decimals, Long for dates and times, Boolean for switches, Double for height.
     */
    private Object mValue; //the current value of the field
    private FieldValueType mFieldValueType;
    private String mMinLabel; //optional min label for slider.
    private String mMaxLabel; //optional max label for slider.
    /**
     * For SLIDER and HORIZONTAL_SCROLL_WHEEL this bound, and mMax, is stored in hundredths:
     * generateView and isValid divide both by 100, so 4550 means 45.5.
     */
    private int mMin; //the minimum value for the field  (inclusive)
    private int mDisplayOrder; //display order of fields
    private int mMax; //the maximum value for the field (inclusive)
    private int mMinLength; //the minimum number of characters
    private int mMaxLength; //the maximum characters allowed
    private int mId; //id of the field
    /**
     * Read in several shapes: DROP_DOWN treats a String as an option to match and anything else as
     * an int index; the slider stores it as a string value; the date dialog uses it only when it
     * is a Long.
     */
    private Object mDefault; //this is a default selection of field, this could be string, image path etc.
    private boolean mEnableUpload; //this is a check of field, this determine wether to upload the field or not
    private String mHint; //this is a hint used in display of Value
    private String mAdditionalText; //this is an additonal text
    private String mTitle; //this is a title used in display of Value
    /**
     * Starts at -1 until a caller sets it; nothing in this class reads it.
     */
    private long mServerId = -1; // id from server
    private long mReadingId = -1; // id of the reading
    /**
     * Order matters: the dialogs and the MULTI_DROPDOWN branch of generateView address sub fields
     * by index (0, 1, 2), and the duration dialog replaces the whole list with an hours field and
     * a minutes field.
     */
    private List<Field> mSubFields = new ArrayList<>(); //sub fields, e.g. the parts of a multi drop down
    private ExerciseType mExerciseType;
    private String mIconUrl;
    private boolean mShowSubtitle;
    /**
     * Its meaning depends on the type: choices for OPTION, DROP_DOWN and RADIO (the hint can be
     * inserted at index 0); unit names for text and number fields; step, major value, interval and
     * three labels at indexes 0 to 5 for SLIDER; the step at index 0 and unit names at indexes 6
     * and 7 for the scroll wheel.
     */
    private List<String> mOptions; //represents a list of possible keys for keys that let the user choose from a list (like a Selector field)
    private ReadingType mReadingType; // reading type of this field
    private String mReason;  //This is the reason if validation failure has occured.
    /**
     * Set only by isValid(Context); starts true in the constructor, and generateView tints the row
     * when it is false.
     */
    private boolean isValid;
    private boolean bIncludeLabel; // whether the title or label is shown

    /**
     * Each generateView replaces this, and several listeners find their child views through it, so
     * they act on the newest view of this field.
     */
    private View mView;

    // Change listner for unit changes
    private AdapterView.OnItemSelectedListener mUnitChangeListner = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // A null row view is ignored, so mUnit keeps its previous unit.
            if (view != null) {
                // find the select item
                try {
                    // The position is used directly as an index into mOptions, because the spinner
                    // adapter was built from that same list.
                    mUnit = GoalUnit.getUnitByServerString(view.getContext(), mOptions.get(position));
                    // Only weight readings notify the activity, so it can refresh what depends on
                    // the selected unit.
                    if (mReadingType != null && mReadingType.getLabel().compareToIgnoreCase("WEIGHT") == 0) {
                        // The view's context may be the activity itself or a wrapper around it; in
                        // the wrapper case the base context is cast to SuperActionBarActivity.
                        if (view.getContext() instanceof SuperActionBarActivity) {
                            ((SuperActionBarActivity) view.getContext()).onNotifyChange(OPTIONAL_FIELD_UPDATE, null);
                        } else if (view.getContext() instanceof ContextWrapper) {
                            ((SuperActionBarActivity) ((ContextWrapper) view.getContext()).getBaseContext()).onNotifyChange(OPTIONAL_FIELD_UPDATE, null);
                        }
                    }
                } catch (Exception exp) {
                    // On any failure, including a failed cast of the context, the unit is cleared
                    // and the error is logged.
                    mUnit = null;
                    LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, exp);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Clears the field value, not the unit.
            mValue = null;
        }
    };

    /**
     * Selection listener for OPTION and DROP_DOWN spinners; it maps the chosen row to an entry of
     * mOptions.
     */
    private AdapterView.OnItemSelectedListener mSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (view != null) {
                // generateView puts the hint at index 0 of the options, so picking that row means
                // no selection and the value becomes null.
                if (parent.getAdapter().getItem(position).equals(mHint)) {
                    mValue = null;
                } else {
                    // The stored value is the option string at that position, for example "Daily"
                    // when the second row of [Select, Daily] is picked.
                    mValue = mOptions.get(position);
                    // Medication consumption and goal-unit pickers tell the activity, passing the
                    // label, so it can react to the change; the context is cast without a wrapper
                    // check here.
                    if (mLabel.toString().compareToIgnoreCase("MedConsumption") == 0 || mLabel.toString().compareToIgnoreCase("MedGoalUnit") == 0) {
                        ((SuperActionBarActivity) view.getContext()).onNotifyChange(FIELD_UPDATE, mLabel);
                    }
                }

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mValue = null;

        }
    };

    /**
     * Handler for the "add another" control of a SECTION_CONTAINER: it walks the rows of the
     * section from index 1 and reveals the first hidden row whose preceding row already has text.
     * With rows 0 to 3, row 0 filled and rows 1 to 3 hidden, one click shows row 1; a second click
     * does nothing until row 1 has text.
     */
    private View.OnClickListener mSectionClickListner = new View.OnClickListener() {
        public void onClick(View v) {
            LinearLayout layout = (LinearLayout) mView.findViewById(R.id.section);
            View childView;
            EditText editText;
            for (int i = 1; i < layout.getChildCount(); i++) {
                childView = layout.getChildAt(i);
                // Reads the text of the preceding row, so a row can appear only after the one
                // above it is filled in.
                editText = (EditText) layout.getChildAt(i - 1).findViewById(android.R.id.text1);
                String mtext = editText.getText().toString();
                FloatLabeledEditText floatLabeledEditText = (FloatLabeledEditText) childView.findViewById(R.id.floatLabeledLayout);
                // Rows without a floating-label editor are skipped.
                if (floatLabeledEditText != null && floatLabeledEditText.getEditText() != null) {
                    String hintTxt = floatLabeledEditText.getEditText().getHint().toString();
                    // show the next hidden row once the previous one has text
                    if ((mtext != null && mtext.length() > 0 && !mtext.equals("")) && childView.getVisibility() == View.GONE) {
                        StringBuffer buffer = new StringBuffer(hintTxt).replace(0, 5, mtext);
                        // Only one row is revealed per click; when it is the last row, the control
                        // itself is hidden because nothing remains to add.
                        childView.setVisibility(View.VISIBLE);
                        if (i == layout.getChildCount() - 1) {
                            v.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            }

        }
    };

    /**
     * Tapping an interactive header only tells the hosting activity, with no payload; the view
     * context must be a SuperActionBarActivity.
     */
    private View.OnClickListener mInteractiveHeaderListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((SuperActionBarActivity)view.getContext()).onNotifyChange(INTERACTIVE_HEADER_CLICK,null);

        }
    };

    /**
     * Toggles each child of the collapsible section between visible and gone, then sets the
     * trailing arrow of the collapse control: down when at least one child was just hidden, up
     * when all of them were shown.
     */
    private View.OnClickListener mSectionCollapseListener = new View.OnClickListener() {
        public void onClick(View v) {
            LinearLayout layout = (LinearLayout) mView.findViewById(R.id.section_collapse);
            TextView collapseField = (TextView) mView.findViewById(R.id.collapse_field);
            View childView;
            String buttonTitle = v.getResources().getString(R.string.lbl_section_collapse);
            for (int i = 0; i < layout.getChildCount(); i++) {
                childView = layout.getChildAt(i);
                if (childView != null) {
                    // Each child is flipped on its own, so children that were in mixed states stay
                    // mixed after the toggle.
                    int visibility = childView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                    if (visibility == View.GONE) {
                        buttonTitle = v.getResources().getString(R.string.lbl_section_expand);
                    }
                    childView.setVisibility(visibility);
                }
            }
            if (collapseField != null) {
                int swipeDirection = R.drawable.ic_down_arrow;
                // buttonTitle only picks the arrow drawable; it is compared here and never set as
                // text on any view.
                if (buttonTitle.equals(v.getResources().getString(R.string.lbl_section_collapse))) {
                    swipeDirection = R.drawable.ic_up_arrow;
                }
                collapseField.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,swipeDirection,0);
            }

        }
    };

    /**
     * Stores the text of the checked radio button; the button ids are the option indexes assigned
     * in generateView, so findViewById locates the button inside the group.
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            setValue(((RadioButton) group.findViewById(checkedId)).getText().toString());
        }
    };

    private RadioGroup.OnCheckedChangeListener mBooleanCheckChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (mReadingType != null) {
                mValue = group.indexOfChild(group.findViewById(checkedId)) == 0 ? 1 : 0;
            } else {
                mValue = ((RadioButton) group.findViewById(checkedId)).getText();
            }
        }
    };


    /**
     * Switch listener for BOOLEAN and BOOLEAN_YES_NO: it stores a Boolean and swaps the thumb
     * between the blue and grey rectangles; the thumb can be changed only from Jelly Bean on,
     * while the value is stored on every version.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListner = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The switch is looked up through mView, so toggling works on the view from the latest
            // generateView.
            Switch SW = (Switch) mView.findViewById(R.id.switch1);
            Drawable drawable;
            if (b) {
                drawable  = mView.getContext().getResources().getDrawable(R.drawable.blue_rectangle);
                mValue = true;
            } else {
                drawable = mView.getContext().getResources().getDrawable(R.drawable.grey_rectangle);
                mValue = false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                SW.setThumbDrawable(drawable);
            }

        }
    };

    /**
     * Turns slider progress into a value: mMin / 100 + progress * step, where the step is
     * mOptions[0]. With mMin 4000 and step 0.5, progress 3 gives 40 + 1.5 = 41.5.
     */
    private SeekBar.OnSeekBarChangeListener mValueChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            try {
                Float minMajorInterval = Float.parseFloat(mOptions.get(0));
                TextView TXTView = (TextView) mView.findViewById(R.id.label);
                String strUnit = "";
                if (mUnit == null) {
                    strUnit = "";
                } else {
                    strUnit = mUnit.getServerString();
                }
                // Chooses the label format: when mMin + step * 100 is a whole hundred, the steps
                // land on whole numbers and the label shows a rounded integer. With mMin 4000 and
                // step 1, 4100 % 100 is 0, so "72 kg"; with step 0.5, 4050 % 100 is 50, so two
                // decimals.
                if ((((float) mMin) + minMajorInterval * 100f) % 100 == 0) {
                    TXTView.setText(mTitle + ": " + String.valueOf(Math.round((float) mMin / 100 + ((float) (i) * minMajorInterval))) + " " + strUnit);
                } else {
                    float value = ((float) Math.round(((float) mMin / 100 + ((float) (i) * minMajorInterval)) * 100f)) / 100f;
                    TXTView.setText(mTitle + ": " + String.valueOf(value) + " " + strUnit);
                }
                // Rounded to two decimals and stored as a Float, whatever format the label used.
                mValue = (float) Math.round(((float) mMin / 100 + ((float) (i) * minMajorInterval)) * 100f) / 100f;
            } catch (Exception exp) {
                // A missing or non-numeric step is only logged; the value and the label then stay
                // unchanged.
                LogManager.getLogManager(seekBar.getContext()).log(LogType.ERROR, exp);
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * One listener per field; generateView and associateView rebind it to the image controls of
     * their own view.
     */
    private ImageChangeListner mImageListner = new ImageChangeListner();

    /**
     * You can create a Field by just giving name and type. Or, use this constructor
     * to provide necessary details in line
     *
     * @param isRequired
     * @param label
     * @param type
     */
    public Field(boolean isRequired, String label, FieldType type) {
        // Defaults: mMax is Integer.MAX_VALUE, which isValid reads as no upper bound when it words
        // its message; lengths of -1 mean no limit because length filters apply only when greater
        // than 0; uploading is on; no label is shown.
        this.isRequired = isRequired;
        this.isValid = true;
        mLabel = label;
        mType = type;
        mValue = null;
        mMin = 0;
        mDisplayOrder = 0;
        mMax = Integer.MAX_VALUE;
        mMinLength = -1;
        mMaxLength = -1;
        mOptions = new ArrayList<String>();
        mReason = "";
        mEnableUpload = true;
        mIconUrl = "";
        bIncludeLabel = false;
        mTitle = "";
        mFieldValueType = FieldValueType.FIXED_VALUE;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        mDisplayOrder = displayOrder;
    }

    public void showLabel(boolean bFlag) {
        bIncludeLabel = bFlag;
    }

    public void setAdditionalText(String additionalText){
        mAdditionalText = additionalText;
    }

    public String getAdditionalText(){
        return mAdditionalText;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean hasLabel() {
        return bIncludeLabel;
    }

    /**
     * True for IMAGE and AUDIO types and, case-insensitively, for the labels TEXTNOTE and
     * TextNoteItem, whatever their type.
     */
    public boolean isAsset() {
        return mType == FieldType.IMAGE || mType == FieldType.AUDIO || mLabel.compareToIgnoreCase("TEXTNOTE") == 0 || mLabel.compareToIgnoreCase("TextNoteItem") == 0;
    }

    /**
     * Is this Field required
     *
     * @return true if is required
     */
    public boolean isRequired() {
        return isRequired;
    }

    /**
     * Set whether this Field is required
     *
     * @param required
     */
    public void setRequired(boolean required) {
        isRequired = required;
    }

    /**
     * Return the key
     *
     * @return String
     */
    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String url) {
        this.mIconUrl = url;
    }

    public boolean uploadEnabled() {
        return mEnableUpload;
    }

    public void setUploadEnabled(boolean bEnable) {
        this.mEnableUpload = bEnable;
    }

    public String getMinLabel() {
        return mMinLabel;
    }

    public void setMinLabel(String minLabel) {
        this.mMinLabel = minLabel;
    }

    public String getMaxLabel() {
        return mMaxLabel;
    }

    public void setMaxLabel(String maxLabel) {
        this.mMaxLabel = maxLabel;
    }


    /**
     * Get the value for this Field.  This value may represent an entered value by the
     * end user, but it might also represent an option key (ie., for Selectors).
     *
     * @return Object
     */
    public Object getValue() {
        return mValue;
    }

    /**
     * Set the value of this field.
     *
     * @param value
     */
    public void setValue(Object value) {
        mValue = value;
    }

    /**
     * Get the Field type of this field
     *
     * @return the {@link com.renmevex.renmevex.vibrentservice.entitiy.FieldType}
     */
    public FieldType getType() {
        return mType;
    }

    /**
     * Set the Fieldtype of this field
     *
     * @param type
     */
    public void setType(FieldType type) {
        this.mType = type;
    }

    /**
     * If this field is a field that has multiple options (ie a Selector field), then getOptions will return those options.
     *
     * @return List of Strings of Options
     */
    public List<String> getOptions() {
        return mOptions;
    }

    /**
     * Returns -1 when the value is null or absent; the lookup uses equals, so an Integer value
     * does not match a String option such as "3".
     */
    public int getOptionsIndex() {
        return mOptions.indexOf(mValue);
    }

    /**
     * A list of options for selection type fields, such as {@link com.renmevex.renmevex.vibrentservice.entitiy.FieldType#OPTION} or {@link com.renmevex.renmevex.vibrentservice.entitiy.FieldType#DROP_DOWN}.
     *
     * @param options
     */
    public void setOptions(List options) {
        // Copies the caller's list into a new ArrayList, so inserting the hint at index 0 later
        // does not change the caller's list.
        mOptions = new ArrayList<String>(options);
    }

    /**
     * For numeric fields, this will hold the minimum value. Validation will fail if the value entered is below this minimum.
     *
     * @return int value (lowest possible value)
     */
    public int getMin() {
        return mMin;
    }

    /**
     * For numeric fields, if you only want the user to be able to enter values above some minimum level, you can set the absoluate minimum with this method.
     *
     * @param min
     */
    public void setMin(int min) {
        this.mMin = min;
    }

    /**
     * For numeric fields, this will hold the maximum value. Validation will fail if the value entered is above this maximum.
     *
     * @return int value (highest possible value)
     */
    public int getMax() {
        return mMax;
    }

    /**
     * For numeric fields, if you only want the user to be able to enter values below some maximum level, you can set the absolute maximum with this method.
     *
     * @param max
     */
    public void setMax(int max) {
        this.mMax = max;
    }

    /**
     * The minimum number of characters for the field.
     *
     * @return an integer value
     */
    public int getMinLength() {
        return mMinLength;
    }

    /**
     * Set the minimum number of characters for the field.
     *
     * @param minLength
     */
    public void setMinLength(int minLength) {
        this.mMinLength = minLength;
    }

    /**
     * The maximum number of characters allowed in the field.
     *
     * @return an integer value
     */
    public int getMaxLength() {
        return mMaxLength;
    }

    /**
     * Set the maximum number of characters allowed in the field.
     *
     * @param maxLength
     */
    public void setMaxLength(int maxLength) {
        this.mMaxLength = maxLength;
    }

    /**
     * If the Field is marked as invalid, this will return a reason why it is invalid.
     *
     * @return String - reason for invalid
     */
    public String getReason() {
        return this.mReason;
    }

    /**
     * Set the reason for this Field being invalid.
     *
     * @param reason
     */
    public void SetReason(String reason) {
        this.mReason = reason;
    }

    public ReadingType getReadingType() {
        return mReadingType;
    }

    public void setReadingType(ReadingType readingType) {
        this.mReadingType = readingType;
    }

    public ExerciseType getExerciseType() {
        return mExerciseType;
    }

    public void setExerciseType(ExerciseType ExerciseType) {
        mExerciseType = ExerciseType;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    /**
     * Stores the flag, which later generateView calls read, and applies it to the current view if
     * there is one. Layouts with a floating-label editor are enabled or disabled through
     * GenericUtils.enableView; other layouts get only their direct children toggled, not deeper
     * descendants.
     */
    public void setDisabled(boolean isDisabled) {

        this.isDisabled = isDisabled;
        if (mView != null) {
            // Activation follows the enabled state, so styles keyed to the activated state show
            // the same thing.
            mView.setEnabled(isDisabled ? false : true);
            mView.setActivated(isDisabled ? false : true);
            Switch SW = (Switch) mView.findViewById(R.id.switch1);
            if (SW != null) {
                SW.setEnabled(isDisabled ? false : true);
            }
            SliderScaleView seekbarSlider = (SliderScaleView) mView.findViewById(R.id.slider);
            if (seekbarSlider != null) {
                seekbarSlider.setEnabled(isDisabled ? false : true);
            }

            FloatLabeledEditText floatLabeledEditText = (FloatLabeledEditText)mView.findViewById(R.id.floatLabeledLayout);
            if(floatLabeledEditText != null){
                GenericUtils.enableView(mView,isDisabled?false:true);
            }
            else if(mView instanceof ViewGroup){
                int childCount = ((ViewGroup) mView).getChildCount();
                for(int i = 0;i<childCount;i++){
                    View child = ((ViewGroup) mView).getChildAt(i);
                    if(child != null){
                        child.setEnabled(isDisabled ? false : true);
                    }
                }
            }
        }
    }

    public GoalUnit getUnit() {
        return mUnit;
    }

    public void setUnit(GoalUnit unit) {
        this.mUnit = unit;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public Object getDefault() {
        return mDefault;
    }

    public void setDefault(Object Default) {
        this.mDefault = Default;
    }

    public String getHint() {
        return mHint;
    }

    public void setHint(String hint) {
        this.mHint = hint;
    }

    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long mServerId) {
        this.mServerId = mServerId;
    }

    public long getReadingId() {
        return mReadingId;
    }

    public void setReadingId(long mReadingId) {
        this.mReadingId = mReadingId;
    }

    /**
     * Does nothing until a view has been generated; GONE also removes the row's space from the
     * layout.
     */
    public void setVisible(boolean bVisible) {
        if (mView != null) {
            if (bVisible) {
                mView.setVisibility(View.VISIBLE);
            } else {
                mView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when no view exists yet, as well as when it is invisible or gone.
     */
    public boolean getIsVisible() {
        boolean isVisible = false;
        if (mView != null) {
            if (mView.getVisibility() == View.VISIBLE) {
                isVisible = true;
            } else {
                isVisible = false;
            }
        }
        return isVisible;
    }


    /**
     * The view last generated for this field.
     *
     * @return View
     */
    public View getView() {
        return mView;
    }

    /**
     * Meant for a SECTION_COLLAPSE field after its rows have been added to the collapsible layout:
     * every row that has an EditText with id text1 starts hidden, and the collapse control is
     * shown when there is at least one row. It needs mView, so it must run after generateView.
     */
    public void initializeSectionCollapserView() {
        switch (mType) {

            case SECTION_COLLAPSE: {
                LinearLayout layout = (LinearLayout) mView.findViewById(R.id.section_collapse);
                View childView;
                EditText editText;
                for (int i = 0; i < layout.getChildCount(); i++) {
                    childView = layout.getChildAt(i);
                    // Any row with that editor is hidden, filled or empty; rows without one keep
                    // their visibility.
                    editText = (EditText) childView.findViewById(android.R.id.text1);
                    if(editText != null && editText.getText() != null){
                        childView.setVisibility(View.GONE);
                    }
                }
                if (layout.getChildCount() > 0) {
                    TextView textAddBtn = (TextView) mView.findViewById(R.id.collapse_field);
                    if (textAddBtn != null) {
                        textAddBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
            break;
        }
    }

    /**
     * Meant for a SECTION_CONTAINER after its rows have been added: row 0 is left as it is, later
     * rows are shown when their text is non-empty and hidden otherwise. If every row after the
     * first ends up visible, the add control is hidden. With 4 rows where rows 1 and 2 are filled,
     * 2 is not equal to 3, so the control stays.
     */
    public void initializeView() {

        switch (mType) {

            case SECTION_CONTAINER: {
                LinearLayout layout = (LinearLayout) mView.findViewById(R.id.section);
                View childView;
                EditText editText;
                int visibleElements = 0;
                for (int i = 1; i < layout.getChildCount(); i++) {
                    childView = layout.getChildAt(i);
                    editText = (EditText) childView.findViewById(android.R.id.text1);
                    if(editText != null && editText.getText() != null){
                        String mtext = editText.getText().toString();
                        if ((mtext != null && mtext.length() > 0 && !mtext.equals(""))) {
                            childView.setVisibility(View.VISIBLE);
                            visibleElements++;
                        } else {
                            childView.setVisibility(View.GONE);
                        }
                    }
                }
                // Rows without a text editor are not counted, so such a row keeps the add control
                // visible.
                if (visibleElements == layout.getChildCount() - 1) {
                    TextView textAddBtn = (TextView) mView.findViewById(R.id.add_another_field);
                    if (textAddBtn != null) {
                        textAddBtn.setVisibility(View.GONE);
                    }
                }
            }
            //Intentionally Left
            default:
                break;
        }
    }

    /**
     * Based on the field type, this method will instantiate a view from a resource file, find the necessary controls and then assign values to them.
     * The generated view is tagged with this Field and kept as the view of this field.
     *
     * @param context
     * @return View
     */
    public View generateView(Context context) {
        // Each case sets view; most cases fall through to the shared tail that sets the required
        // mark, tints invalid fields, adjusts the previous field's divider, tags the view and
        // stores it in mView.
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (mType) {
            // Collapsible section header: title wins over label, the arrow starts pointing down,
            // and rows are expected to be added to section_collapse by the caller, followed by
            // initializeSectionCollapserView.
            case SECTION_COLLAPSE: {
                view = inflater.inflate(R.layout.layout_section_collapser, null);
                TextView textHeader = (TextView) view.findViewById(R.id.section_title);
                if (mTitle != null && (mTitle.length() > 0)) {
                    textHeader.setText(mTitle);
                } else if (mLabel != null && mLabel.length() > 0) {
                    textHeader.setText(mLabel);
                }
                TextView textAddBtn = (TextView) view.findViewById(R.id.collapse_field);
                textAddBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.ic_down_arrow,0);
                textAddBtn.setOnClickListener(mSectionCollapseListener);
            }
            break;

            // Expandable section: rows go into the section layout, and initializeView plus
            // mSectionClickListner manage which rows are visible.
            case SECTION_CONTAINER: {

                view = inflater.inflate(R.layout.layout_section, null);
                TextView textHeader = (TextView) view.findViewById(R.id.section_title);
                if (mTitle != null && (mTitle.length() > 0)) {
                    textHeader.setText(mTitle);
                } else if (mLabel != null && mLabel.length() > 0) {
                    textHeader.setText(mLabel);
                }

                TextView textAddBtn = (TextView) view.findViewById(R.id.add_another_field);
                textAddBtn.setOnClickListener(mSectionClickListner);

            }
            break;

            case IMAGE: {
                view = inflater.inflate(R.layout.profile_photo, null);
                ImageView imgControl = (ImageView) view.findViewById(R.id.profile_pic);
                // A layout without the picture control gives a null result, before any tagging or
                // divider handling.
                if (imgControl == null) {
                    return null;
                }
                mImageListner.setImageControls(imgControl, (ImageView) view.findViewById(android.R.id.button1));
                boolean bSet = false;

                Bitmap bmp = null;
                if (mValue != null) {
                    if (bSet) {
                        ((ImageView) view.findViewById(R.id.profile_pic)).setImageBitmap(bmp);
                    } else {
                        ((ImageView) view.findViewById(R.id.profile_pic)).setImageResource(R.drawable.ic_account);
                    }
                }

                // The chooser button is shown and wired only for enabled fields; disabled image
                // fields show the picture alone.
                if (!isDisabled) {
                    ImageView imgCnt = (ImageView) view.findViewById(android.R.id.button1);
                    imgCnt.setVisibility(View.VISIBLE);
                    imgCnt.setOnClickListener(mImageListner);
                }

            }

            break;

            // Live search field: the hint falls back to the label, an existing value is shown as
            // text, and mTextWatcher copies typed text back into mValue.
            case LIVE_SEARCH:
                view = inflater.inflate(R.layout.livesearch_row, null);

                // Edittext default view
                if (!TextUtils.isEmpty(mHint)) {
                    ((AutoCompleteTextView) view.findViewById(android.R.id.text1)).setHint(mHint);
                } else {
                    ((AutoCompleteTextView) view.findViewById(android.R.id.text1)).setHint(mLabel);
                }

                if (mValue != null) {
                    ((AutoCompleteTextView) view.findViewById(android.R.id.text1)).setText((String.valueOf(mValue)));
                }
                ((AutoCompleteTextView) view.findViewById(android.R.id.text1)).addTextChangedListener(mTextWatcher);

                // TYPE_NULL stops the soft keyboard from editing the text, on top of disabling the
                // row.
                if (isDisabled) {
                    view.setEnabled(false);
                    ((AutoCompleteTextView) view.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_NULL);
                }
                break;

            case DESCRIPTION:
            case TEXT:
            // DESCRIPTION, TEXT and NUMERIC_TEXT share the text control; only NUMERIC_TEXT
            // switches to a number keyboard.
            case NUMERIC_TEXT: {

                view = checkAndSetupTextControl(null, context);
                if (mType == FieldType.NUMERIC_TEXT) {
                    ((EditText) view.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_CLASS_NUMBER);
                }

            }
            break;
            case TEXT_BOX: {

                view = checkAndSetupTextControl(null, context);

            }
            break;

            case LABEL: {
                // A LABEL is made read-only by setting the disabled flag on the field itself, so
                // this flag also stays on for later generations unless setDisabled changes it.
                isDisabled = true;
                view = checkAndSetupTextControl(null, context);
            }
            break;

            // NUMBER values are normalized to Integer before display: Float or Double 72.6 becomes
            // 73, the string "72.6" becomes 73, and "72" becomes 72. A string that fails to parse
            // is logged and left as it is; a blank string is left untouched.
            case NUMBER: {
                // fixing the case when previous value exists
                if(mValue != null) {
                    if (mValue instanceof Float || mValue instanceof Double) {
                        // Math.round of a float returns an int, so the boxed value becomes an
                        // Integer.
                        mValue = Math.round(((Number) mValue).floatValue());
                    }
                    if (mValue instanceof String) {
                        if (!mValue.toString().trim().isEmpty()) {
                            if (mValue.toString().contains(".")) {
                                mValue = Math.round(Float.parseFloat(mValue.toString()));
                            } else {
                                try {
                                    mValue = Integer.parseInt(mValue.toString());
                                } catch (NumberFormatException exp) {
                                    LogManager.getLogManager(context).log(LogType.ERROR, exp);
                                }
                            }
                        }
                    }
                }
                view = checkAndSetupTextControl(null, context);
                ((EditText) view.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            }

            case DECIMAL: {
                view = checkAndSetupTextControl(null, context);
                ((EditText) view.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            }

            case OPTION:
            case DROP_DOWN:
                // OPTION and DROP_DOWN share a spinner row whose adapter is built on mOptions,
                // with mSelectedListener writing the chosen option into mValue.
                view = inflater.inflate(R.layout.spinner_field_row, null);
                DropDownAdapter dropDownAdapter = new DropDownAdapter(context, R.layout.drop_down, mOptions);
                ((Spinner) view.findViewById(R.id.spinner)).setAdapter(dropDownAdapter);
                ((Spinner) view.findViewById(R.id.spinner)).setOnItemSelectedListener(mSelectedListener);

                if (mType == FieldType.OPTION) {
                    // OPTION fields always get the hint "Select", replacing any hint set earlier.
                    mHint = "Select";
                }

                // The hint is inserted only once: a second generateView finds it already in the
                // list. Options [A, B] with hint "Select" become [Select, A, B], and the spinner
                // opens on the hint row.
                if (!TextUtils.isEmpty(mHint) && !mOptions.contains(mHint)) {
                    mOptions.add(0, getHint());
                }

                // The row is looked up by String.valueOf(mValue), so an Integer 2 matches the
                // option "2".
                if (mValue != null) {
                    ((Spinner) view.findViewById(R.id.spinner)).setSelection(mOptions.indexOf(String.valueOf(mValue)));
                } else if (mDefault != null) {
                    // A String default is matched by option text; any other default is cast to an
                    // int index and used only when it is below the option count.
                    if (mDefault instanceof String) {
                        try {
                            ((Spinner) view.findViewById(R.id.spinner)).setSelection(mOptions.indexOf((String) mDefault));
                        } catch (Exception exp) {
                            LogManager.getLogManager(context).log(LogType.ERROR, exp);
                        }
                    } else if ((int) mDefault < mOptions.size()) {
                        ((Spinner) view.findViewById(R.id.spinner)).setSelection((int) mDefault);
                    }

                }

                // The label row is shown only when a title exists and is hidden otherwise.
                if (mTitle != null && (mTitle.length() > 0)) {
                    ((TextView) view.findViewById(R.id.label)).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.label)).setText(mTitle);
                } else {
                    ((TextView) view.findViewById(R.id.label)).setVisibility(View.GONE);
                }

                if (isDisabled) {
                    view.setEnabled(false);
                    ((Spinner) view.findViewById(R.id.spinner)).setEnabled(false);
                }

                break;


            // DATE row: the editor cannot take focus, so a tap opens the date-only picker dialog
            // instead of the keyboard.
            case DATE: {
                int resID = R.layout.date_row_with_label;
                view = inflater.inflate(resID, null);

                EditText editTextView = (EditText) view.findViewById(android.R.id.text1);

                if (!TextUtils.isEmpty(mHint)) {
                    editTextView.setHint(mHint);
                }

                editTextView.setFocusable(false);
                editTextView.setOnClickListener(new DateTimeClickListner(view.getContext(), false, true));
                // Numeric strings are converted to Long and kept in that form, so later code that
                // casts mValue to long can read them.
                if (mValue != null && (GenericUtils.isLong(String.valueOf(mValue)) || GenericUtils.isInteger(String.valueOf(mValue)))) {
                    if(mValue instanceof String){
                        mValue = Long.parseLong(mValue.toString());
                    }
                    ((EditText) view.findViewById(android.R.id.text1)).setText(DateUtils.prettifyDate(context, (long) mValue));
                }
                // The label above the editor appears only when there is a title.
                if (mTitle != null && (mTitle.length() > 0)) {
                    view.findViewById(android.R.id.text2).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(android.R.id.text2)).setText(mTitle);
                }

                if (isDisabled) {
                    view.setEnabled(false);
                    ((EditText) view.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_NULL);
                }
            }
            break;


            // TIME row: the hint falls back to the label, and a tap opens the time-only picker.
            case TIME: {
                view = inflater.inflate(R.layout.edittext_row_with_label, null);
                EditText editTextView = (EditText) view.findViewById(android.R.id.text1);

                if (!TextUtils.isEmpty(mHint)) {
                    editTextView.setHint(mHint);
                } else {
                    editTextView.setHint(mLabel);
                }

                editTextView.setFocusable(false);
                editTextView.setOnClickListener(new DateTimeClickListner(context, true, false));
                if (mTitle != null && (mTitle.length() > 0)) {
                    view.findViewById(android.R.id.text2).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(android.R.id.text2)).setText(mTitle);
                }

                // Only integer-looking values are displayed; a string is converted to Long first.
                if (mValue != null && (GenericUtils.isInteger(String.valueOf(mValue)))) {
                    if(mValue instanceof String){
                        mValue = Long.parseLong(mValue.toString());
                    }
                    if ((long) mValue < 86500000) {// just over one day in ms: value is a time of day
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                        // Values under a day are formatted in the default zone, so at UTC+2
                        // 45,000,000 shows as 02:30 PM.
                        sdf.setTimeZone(TimeZone.getDefault());
                        Date date = new Date();
                        date.setTime((long) mValue);

                        ((EditText) view.findViewById(android.R.id.text1)).setText(sdf.format(date));
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeZone(TimeZone.getDefault());
                        if (!(mValue instanceof Time)) {

                            cal.setTimeInMillis((long) mValue);

                            android.text.format.Time time = new android.text.format.Time();
                            // The default-zone clock fields are read back as a local
                            // android.text.format.Time, so mValue keeps the same instant, and
                            // toMillis(true) ignores daylight saving.
                            time.set(cal.get(Calendar.SECOND), cal.get(Calendar.MINUTE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));

                            mValue = time.toMillis(true);
                        }

                    } else {
                        ((EditText) view.findViewById(android.R.id.text1)).setText(DateUtils.prettifyTime((long) mValue));
                    }
                }

                if (isDisabled) {
                    view.setEnabled(false);
                    editTextView.setInputType(InputType.TYPE_NULL);
                }

                break;
            }

            // DATE_TIME row: a field labelled "dateTime" with no value and no unit starts at the
            // current time, and an empty string value is treated as no value.
            case DATE_TIME: {
                view = inflater.inflate(R.layout.edittext_row_with_label, null);
                EditText editTextView = (EditText) view.findViewById(android.R.id.text1);
                if (!TextUtils.isEmpty(mHint)) {
                    editTextView.setHint(mHint);
                }
                if(mValue == null && mUnit == null && mLabel != null && (mLabel.compareToIgnoreCase("dateTime") == 0)){
                    mValue = new Date().getTime();
                }else if(mValue instanceof String && ((String)mValue).isEmpty()){
                    mValue = null;
                }
                if (mValue != null) {
                    // Concatenating with "" before parsing accepts a Long, an Integer or a numeric
                    // String alike.
                    editTextView.setText(DateUtils.prettifyDateTime(context, Long.parseLong("" + mValue)));
                }
                editTextView.setFocusable(false);
                editTextView.setOnClickListener(new DateTimeClickListner(context, false, false));

                if (mTitle != null && (mTitle.length() > 0)) {
                    view.findViewById(android.R.id.text2).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(android.R.id.text2)).setText(mTitle);
                }

                if (isDisabled) {
                    view.setEnabled(false);
                    editTextView.setEnabled(false);
                    editTextView.setInputType(InputType.TYPE_NULL);
                }
                break;
            }

            case SECTION_HEADER:

                // The inflated root of the header layout is itself the TextView.
                view = inflater.inflate(R.layout.section_header, null);
                ((TextView) view).setText(mLabel);
                break;

            // Interactive header: a label with a right arrow whose taps go to the activity through
            // mInteractiveHeaderListener.
            case INTERACTIVE_HEADER:
                view = inflater.inflate(R.layout.interactive_header,null);
                TextView mInteractiveHeader = (TextView) view.findViewById(R.id.txt_interactive_header);

                mInteractiveHeader.setOnClickListener(mInteractiveHeaderListener);
                mInteractiveHeader.setText(mLabel);
                mInteractiveHeader.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.ic_right_arrow,0);
                break;

            case RADIO: {
                // RADIO: one button per option, with the option's index as its view id; a
                // duplicated option gets the id of its first occurrence because indexOf returns
                // the first match.
                view = inflater.inflate(R.layout.radio_group_row, null);
                RadioButton rdoBtn;
                for (String option : mOptions) {
                    rdoBtn = new RadioButton(context);
                    rdoBtn.setText(option);
                    rdoBtn.setId(mOptions.indexOf(option));
                    ((RadioGroup) view.findViewById(R.id.rdo_grp)).addView(rdoBtn);

                    // Buttons are checked here, before the group listener is attached below, so
                    // this initial check does not call setValue.
                    if (mValue != null && mValue.equals(option)) {
                        rdoBtn.setChecked(true);
                    }
                }
                // Set the Radio change listener for final value
                ((RadioGroup) view.findViewById(R.id.rdo_grp)).setOnCheckedChangeListener(mCheckedChangeListener);
                // Without bIncludeLabel the label row is hidden; with it but with no title, the
                // label keeps the layout's own text.
                if (bIncludeLabel) {
                    if (mTitle != null && (mTitle.length() > 0)) {
                        ((TextView) view.findViewById(R.id.label)).setText(mTitle);
                    }
                } else {
                    ((TextView) view.findViewById(R.id.label)).setVisibility(View.GONE);
                }

                if (isDisabled) {
                    view.setEnabled(false);
                }
                break;
            }
            case SLIDER: {

                view = inflater.inflate(R.layout.slider_field_row, null);

                // mView is set this early because mValueChangeListener finds its label through
                // mView, and setProgress below can call that listener before the shared tail sets
                // mView.
                mView = view;
                SliderScaleView MainSeekBar = (SliderScaleView) view.findViewById(R.id.slider);

                try {
                    // Slider options by index: 0 minor step, 1 major value, 2 major interval, 3
                    // mid label, 4 min label, 5 max label. The minor step is capped at the
                    // interval; if any entry is missing or not numeric, the error is logged and
                    // the slider keeps its own parameters.
                    Float minor = Float.parseFloat(mOptions.get(0));
                    Float major = Float.parseFloat(mOptions.get(1));
                    Float major_interval = Float.parseFloat(mOptions.get(2));
                    if (minor > major_interval)
                        minor = major_interval;

                    String strMidLabel = mOptions.get(3);
                    String strMinLabel = mOptions.get(4);
                    String strMaxLabel = mOptions.get(5);

                    // The range is given in whole units: mMin 3000 and mMax 20000 become 30 to
                    // 200.
                    MainSeekBar.setParams(((float)mMin / 100), ((float)mMax / 100), minor, major_interval, major);

                    MainSeekBar.setLabels(strMaxLabel, strMinLabel, strMidLabel);

                }
                catch (Exception exp) {
                    LogManager.getLogManager(context).log(LogType.ERROR, exp);
                }
                MainSeekBar.setOnSeekBarChangeListener(mValueChangeListener);


                // The minor step, used below to turn a value back into a progress position.
                Float iff = Float.parseFloat(mOptions.get(0));
                // With no value, a default is kept as its string form; otherwise the value starts
                // at the minimum in whole units.
                if (mValue == null) {
                    if (mDefault != null) {
                        try {
                            mValue = mDefault.toString();
                            MainSeekBar.setProgress(0);
                        } catch (Exception exp) {
                            LogManager.getLogManager(context).log(LogType.ERROR, exp);
                        }
                    } else {
                        MainSeekBar.setProgress(0);
                        mValue = (float) mMin / 100;
                    }
                }
                if (mValue != null && !mValue.toString().isEmpty()) {
                    // Progress = round((value - min) / step): a value of 41.5 with min 40 and step
                    // 0.5 gives progress 3. A change in progress calls mValueChangeListener, which
                    // rewrites mValue as a rounded Float and relabels.
                    MainSeekBar.setProgress(Math.round((((Float.parseFloat(mValue.toString())) - (float) mMin / 100) / (iff)) ));
                }


                if (bIncludeLabel) {
                    if (mTitle != null && (mTitle.length() > 0)) {
                        // The label shows "title: value" with the value as stored at this point.
                        if (mValue != null) {
                            ((TextView) view.findViewById(R.id.label)).setText(mTitle + ": " + mValue);
                        } else {
                            ((TextView) view.findViewById(R.id.label)).setText(mTitle + ":");
                        }
                    }
                } else {
                    ((TextView) view.findViewById(R.id.label)).setVisibility(View.GONE);
                }


                if (isDisabled) {
                    MainSeekBar.setEnabled(false);

                }
                break;

            }

            case HORIZONTAL_SCROLL_WHEEL:
                view = inflater.inflate(R.layout.horizontal_scroll_wheel, null);
                // mView is set early because the wheel's change listener reaches the activity
                // through mView's context.
                mView = view;
                AbstractWheel ScrollWheel = (AbstractWheel) view.findViewById(R.id.scrollWheel);

                // The step comes from mOptions[0]; with no options it stays 0.
                Float minor = 0f;

                if(mOptions != null && mOptions.size() > 0) {
                    minor = Float.parseFloat(mOptions.get(0));
                }

                // The wheel lists values from mMin / 100 to mMax / 100 in steps of minor, each
                // formatted with one decimal.
                NumericWheelAdapter wheelAdapter = new NumericWheelAdapter(context, (float)mMin / 100, ((float)mMax / 100), "%.1f", minor);
                wheelAdapter.setItemResource(R.layout.wheel_text_centered_dark_back);
                wheelAdapter.setItemTextResource(R.id.text);

                // setValueChanged and setCurrentValue are static on AbstractWheel, so this state
                // is shared by every wheel on screen and is reset for each one generated.
                AbstractWheel.setValueChanged(false);
                ScrollWheel.setViewAdapter(wheelAdapter);

                // With no value, the default is used, parsed as a float, or else the first wheel
                // entry, such as 30.0 for mMin 3000.
                if(mValue == null){
                    if(mDefault == null) {
                        mValue = Float.parseFloat((String) wheelAdapter.getItemText(0));
                    }else {
                        mValue = Float.parseFloat(mDefault.toString());
                    }
                    AbstractWheel.setCurrentValue(Float.parseFloat(mValue.toString()));
                }

                final NumericEditText wheelValueEditText = (NumericEditText) view.findViewById(R.id.wheel_value_display);

                // Links the number editor to this field so it can work with the field directly.
                wheelValueEditText.setField(this);
                wheelValueEditText.setText("" + mValue);
                wheelValueEditText.setTypeface(ApplicationData.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));

                final View wheelView = view;
                // Change listner for scroll wheel
                ScrollWheel.addChangingListener(new OnWheelChangedListener() {
                    @Override
                    public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                        // The new value is the text of the entry at the new index, parsed back to
                        // a Float.
                        mValue = Float.parseFloat((String) wheelAdapter.getItemText(newValue));
                        // Whole values are stored as Long: "72.0" gives iPart 72 and fPart 0, so
                        // 72L. "72.5" rounds to 73 with fPart -0.5, so the Float 72.5 is kept.
                        // Text without a dot has its punctuation stripped and is parsed as a long.
                        double iPart = 0;
                        double fPart = 0;
                        if(getValue().toString().contains(".")) {
                            double floatValue = Float.parseFloat(getValue().toString());
                            iPart = Math.round(floatValue);
                            fPart = floatValue - iPart;
                        }else {
                            iPart = Long.parseLong(getValue().toString().replaceAll("[^\\w\\s]",""));
                        }

                        // whole numbers are stored as long
                        if(fPart == 0){
                            setValue((long)iPart);
                        }
                        // The shared current value follows the wheel, and the editor shows the new
                        // value.
                        AbstractWheel.setCurrentValue(Float.parseFloat(mValue.toString()));
                        try {
                            ((NumericEditText)wheelView.findViewById(R.id.wheel_value_display)).setText("" + mValue);

                            // Weight readings tell the activity on each change; the context may be
                            // a wrapper around the activity.
                            if (mReadingType != null && mReadingType.getLabel().compareToIgnoreCase("WEIGHT") == 0) {
                                if (mView.getContext() instanceof SuperActionBarActivity) {
                                    ((SuperActionBarActivity) mView.getContext()).onNotifyChange(OPTIONAL_FIELD_UPDATE, null);
                                } else if (mView.getContext() instanceof ContextWrapper) {
                                    ((SuperActionBarActivity) ((ContextWrapper) mView.getContext()).getBaseContext()).onNotifyChange(OPTIONAL_FIELD_UPDATE, null);
                                }
                            }
                        } catch (Exception exp) {
                            // On a failure here the unit is cleared as well as the error logged,
                            // the same handling as the unit spinner.
                            mUnit = null;
                            LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, exp);
                        }
                    }
                });



                try {
                    Float iff = Float.parseFloat(mOptions.get(2));
                    if (minor > iff)
                        minor = iff;
                    String strMinLabel = mOptions.get(4);
                    String strMaxLabel = mOptions.get(5);
                }
                catch (Exception exp) {
                    LogManager.getLogManager(context).log(LogType.ERROR, exp);
                }

                // Moves the wheel to the entry matching the value and records it as the last
                // entered value in the editor; a lookup failure is only logged.
                if(mValue != null){
                    try {
                        int index = wheelAdapter.getIndexForValue(Float.parseFloat(mValue.toString()));
                        AbstractWheel.setCurrentValue(Float.parseFloat(mValue.toString()));
                        ScrollWheel.setCurrentItem(index);
                        wheelValueEditText.setLastEnteredValue(mValue.toString());
                    }catch (Exception exp){
                        LogManager.getLogManager(context).log(LogType.ERROR, exp);
                    }
                }else if (mDefault != null) {
                    try {
                        float min = mMin ;
                        float val = Integer.parseInt(mDefault.toString());
                        mValue = min + val*Float.parseFloat(mOptions.get(0));
                    }catch (Exception exp){
                        LogManager.getLogManager(context).log(LogType.ERROR, exp);
                    }
                }
                else{
                    mValue = (float) mMin / 100;
                }
                // The editor text is set again from the final value.
                wheelValueEditText.setText("" + mValue);


                wheelValueEditText.setOnFocusChangeListener(new TextViewFocusChangeListner());

                // The unit label appears only when there is a unit with a server string.
                TextView unitDisplayView = (TextView) view.findViewById(R.id.txt_unit_display);
                if(mUnit != null && mUnit.getServerString() != null){
                    unitDisplayView.setText(""+mUnit.getServerString());
                    unitDisplayView.setVisibility(View.VISIBLE);

                    // Let the user toggle the unit between kg and lbs
                    if(mOptions != null && mOptions.size() == 8) {
                        // The lbs/kg toggle is offered only with exactly 8 options where index 6
                        // or 7 is "lbs". A tap flips between the two units; only mUnit and the
                        // label change, and mValue stays as it is.
                        if (mOptions.get(6).equalsIgnoreCase("lbs") || mOptions.get(7).equalsIgnoreCase("lbs")) {
                            unitDisplayView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String newUnit = "";
                                    if (mUnit.getServerString().equalsIgnoreCase("lbs")) {
                                        newUnit = "kg";
                                    } else {
                                        newUnit = "lbs";
                                    }

                                    GoalUnit cUnit = GoalUnit.getUnitByServerString(view.getContext(), newUnit);
                                    if (cUnit != null) {
                                        mUnit = cUnit;
                                        // Shown upper case, for example "KG", while the server
                                        // string stays as given.
                                        unitDisplayView.setText("" + newUnit.toUpperCase());
                                    }

                                }
                            });
                        }
                    }
                }


                if (bIncludeLabel) {
                    // Label text is the title or, failing that, the hint, each followed by a
                    // colon.
                    if (mTitle != null && (mTitle.length() > 0)) {
                        ((TextView) view.findViewById(R.id.label)).setText(mTitle + ":");
                    }else if(mHint != null && !mHint.isEmpty()){
                        ((TextView) view.findViewById(R.id.label)).setText(mHint + ":");
                    }
                } else {
                    ((TextView) view.findViewById(R.id.label)).setVisibility(View.GONE);
                }

                if (isDisabled) {
                    ScrollWheel.setEnabled(false);
                    unitDisplayView.setEnabled(false);
                    wheelValueEditText.setEnabled(false);
                }
                break;

            // MULTI_DROPDOWN: a read-only text row whose tap opens a dialog built from mSubFields;
            // the caller must add the sub fields, in the order the label expects, before the row
            // is tapped.
            case MULTI_DROPDOWN: {
                if (bIncludeLabel) {
                    view = inflater.inflate(R.layout.edittext_row_with_label, null);
                    TextView labelTV = (TextView) view.findViewById(android.R.id.text2);
                    if (mTitle != null && !mTitle.isEmpty()) {
                        labelTV.setText(mTitle.toString());
                    } else if (mHint != null) {
                        labelTV.setText(mHint.toString());
                    }
                } else {
                    view = inflater.inflate(R.layout.edittext_row, null);
                }

                EditText selectorView = ((EditText) view.findViewById(android.R.id.text1));
                if (mHint != null) {
                    selectorView.setHint(mHint);
                } else {
                    selectorView.setHint(mLabel);
                }

                selectorView.setFocusable(false);
                if (mValue != null) {
                    EditText heightBox = (EditText) view.findViewById(android.R.id.text1);
                    // Height is held in centimetres and shown in feet and inches: 170 cm is about
                    // 66.9 in, floor(66.9 / 12) = 5 feet and floor(66.9 % 12) = 6 inches, so "5
                    // Feet 6 Inches". Feet go to sub field 0 and inches to sub field 2, as
                    // strings; a value that is neither Float nor Double counts as 0.
                    if (mLabel.compareToIgnoreCase("height") == 0) {
                        Float fValue = 0.0f;
                        if (mValue instanceof Double) {
                            fValue = ((Double) mValue).floatValue();
                        } else if (mValue instanceof Float) {
                            fValue = ((Float) mValue).floatValue();
                        }
                        float heightInInches = Converter.cmToInches(fValue);
                        String strHeightInFeets = String.valueOf(Math.round(Math.floor(heightInInches / 12)));
                        String strHeightInInches = String.valueOf(Math.round(Math.floor(heightInInches % 12)));
                        heightBox.setText(strHeightInFeets + " Feet " + strHeightInInches + " Inches");
                        mSubFields.get(0).setValue(strHeightInFeets);
                        mSubFields.get(2).setValue(strHeightInInches);
                    } else if (mLabel.compareToIgnoreCase("weight") == 0 || mLabel.compareToIgnoreCase("temperature") == 0) {
                        // The first space-separated token is formatted with one decimal in the US
                        // locale so that the split on "." works: "72.46 kg" becomes "72.5", split
                        // into "72" and "5", and the value becomes 72 + 5 * 0.1 = 72.5 as a
                        // Double.
                        String val = String.format(Locale.US, "%.1f", Double.parseDouble(mValue.toString().split(" ")[0]));
                        String[] weightArr = val.split("\\.");
                        int value = Integer.parseInt(weightArr[1]);
                        mValue = Double.parseDouble(weightArr[0]) + value * 0.1d;
                        String strValue = mValue.toString();
                        mSubFields.get(0).setValue(weightArr[0]);
                        mSubFields.get(1).setValue(value);
                        // With a reading type the value stays numeric and the unit is added only
                        // to the text and to sub field 2; otherwise the value itself becomes the
                        // text with a unit appended, taken from the first option of sub field 2
                        // when the unit is missing.
                        if (mReadingType != null) {
                            if (mUnit != null) {
                                strValue += " " + mUnit.getServerString();
                                mSubFields.get(2).setValue(mUnit.getServerString());
                            }
                        } else {
                            if (!strValue.contains(" ")) {
                                strValue += " " + mSubFields.get(2).getOptions().get(0).toString();
                            }
                            mValue = strValue;
                        }
                        heightBox.setText(strValue);
                    } else if (mLabel.compareToIgnoreCase("MinSleep") == 0 || mLabel.compareToIgnoreCase("MaxSleep") == 0) {
                        if (mValue != null && mValue instanceof String){
                            try {
                                mValue = Math.round(Float.parseFloat(mValue.toString()));
                            }catch (Exception exp){
                                LogManager.getLogManager(context).log(LogType.ERROR, exp);
                            }
                        }
                        // Total minutes are split into hours and minutes: 450 gives 7 Hr 30 Min.
                        // Sub field 0 gets the hours and sub field 1 the minutes.
                        if (mValue != null && mValue instanceof Integer) {
                            if ((mSubFields != null && mSubFields != null & mSubFields.size() > 0) && mSubFields.get(0) != null)
                                mSubFields.get(0).setValue((int) mValue / 60);
                            if (mSubFields != null && mSubFields != null & mSubFields.size() > 1)
                                if (mSubFields.get(1) != null)
                                    mSubFields.get(1).setValue((int) mValue % 60);
                            heightBox.setText(mSubFields.get(0).getValue().toString() + " Hr " + mSubFields.get(1).getValue().toString() + " Min");
                        }
                    } else {
                        // Other labels show the value with the unit name, except for the COUNT
                        // unit; sub field 0 gets the value as a string and sub field 1 the unit's
                        // server string.
                        String strFormatted = mValue.toString();
                        if (mUnit != null && mUnit.getId() != GoalUnit.getUnitByServerString(context, "COUNT").getId()) {
                            strFormatted += " " + mUnit.getServerString();
                        }
                        heightBox.setText(strFormatted);
                        if ((mSubFields != null & mSubFields.size() > 0) && mSubFields.get(0) != null)
                            mSubFields.get(0).setValue(mValue.toString());
                        if (mUnit != null && mSubFields != null & mSubFields.size() > 1) {
                            if (mSubFields.get(1) != null)
                                mSubFields.get(1).setValue(mUnit.getServerString());
                        }

                    }
                }
                // The dialog listener is created per view with this context, which its dialog and
                // sub field views use.
                selectorView.setOnClickListener(new MultiDropDownClickListener(context));

                if (isDisabled) {
                    view.setEnabled(false);
                    ((EditText) view.findViewById(android.R.id.text1)).setEnabled(false);
                    ((EditText) view.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_NULL);
                }

                if (isDisabled) {
                    view.setEnabled(false);
                }

            }
            break;

            // DURATION: the value is a number of minutes shown as raw text; a tap opens an hours
            // and minutes dialog that writes minutes back.
            case DURATION: {
                view = inflater.inflate(R.layout.edittext_row, null);
                EditText durationView = (EditText) view.findViewById(android.R.id.text1);
                durationView.setHint(mLabel);
                durationView.setFocusable(false);
                durationView.setOnClickListener(new DurationClickListener(context));
                if (mValue != null) {
                    ((EditText) view.findViewById(android.R.id.text1)).setText(String.valueOf(mValue));
                }

                if (isDisabled) {
                    view.setEnabled(false);
                    ((EditText) view.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_NULL);
                }

                if (isDisabled) {
                    view.setEnabled(false);
                }
            }
            break;

            case BOOLEAN:
                // Intentionally left
            case BOOLEAN_YES_NO: {
                // BOOLEAN and BOOLEAN_YES_NO share one switch row; the label is the title or,
                // failing that, the label key.
                view = inflater.inflate(R.layout.boolean_row, null);
                Switch SW = (Switch) view.findViewById(R.id.switch1);
                if (mTitle != null && (mTitle.length() > 0)) {
                    ((TextView) view.findViewById(R.id.label)).setText(mTitle);
                } else {
                    ((TextView) view.findViewById(R.id.label)).setText(mLabel);
                }
                // Default value is false
                if (mValue != null) {

                    // The strings "true" (any case) and anything else become Boolean true or
                    // false, with the matching thumb; a value that is already Boolean keeps the
                    // layout's thumb.
                    if(mValue instanceof String) {
                        if (((String) mValue).equalsIgnoreCase("true")) {
                            mValue = true;
                            SW.setThumbDrawable(context.getResources().getDrawable(R.drawable.blue_rectangle));
                        } else {
                            SW.setThumbDrawable(context.getResources().getDrawable(R.drawable.grey_rectangle));
                            mValue = false;
                        }
                    }

                    SW.setChecked((boolean)mValue);
                } else{
                    // A missing value is stored as false, so the field has a value even if the
                    // switch is never touched.
                    mValue = false;
                    SW.setChecked(false);
                }
                if (isDisabled) {
                    view.setEnabled(false);
                    SW.setEnabled(false);
                }

                // The listener is attached after setChecked, so the initial state does not run it;
                // later toggles run it and find the switch through mView, which the shared tail
                // sets to this view.
                SW.setOnCheckedChangeListener(mCheckedChangeListner);
            }
            break;
            default:
                // Unsupported types return null before the shared tail, so they are neither tagged
                // nor recorded as the previous field.
                Log.e(TAG,"Could not build view for type = "+mType.name());
                return null;
        }

        // INVISIBLE rather than GONE keeps the mark's space, so required and optional rows line
        // up.
        if (isRequired) {
            if (view.findViewById(R.id.required_mark) != null) {
                view.findViewById(R.id.required_mark).setVisibility(View.VISIBLE);
            }
        } else {
            if (view.findViewById(R.id.required_mark) != null) {
                view.findViewById(R.id.required_mark).setVisibility(View.INVISIBLE);
            }
        }
        // Uses the result of the last isValid call; a field never validated keeps the
        // constructor's true and is not tinted.
        if (!isValid) {
            view.setBackgroundColor(0x33FF0000); //translucent red background
        }

        // Update the divider of the previous field

        if(mPreviousField != null) {
            // Adjusts the divider of the previously generated row: it is hidden when this field
            // starts a header or section, and a scroll wheel's own divider is shown otherwise. A
            // TEXT row followed by a SECTION_HEADER loses its divider; two TEXT rows in a row
            // leave it unchanged.
            View previousFieldView = mPreviousField.getView();
            if(previousFieldView != null) {
                int layout_id = R.id.divider;
                if (mPreviousField.getType() == FieldType.HORIZONTAL_SCROLL_WHEEL) {
                    layout_id = R.id.horizontal_wheel_divider;
                }
                LinearLayout lineDivider = (LinearLayout) previousFieldView.findViewById(layout_id);
                if (lineDivider != null) {
                    if (mType == FieldType.SECTION_HEADER || mType == FieldType.SECTION_CONTAINER
                            || mType == FieldType.SECTION_COLLAPSE || mType == FieldType.INTERACTIVE_HEADER) {
                        lineDivider.setVisibility(View.GONE);
                    } else if (mPreviousField.getType() == FieldType.HORIZONTAL_SCROLL_WHEEL) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Recording this field here is what makes the order of generateView calls matter for the
        // next divider adjustment; the view is then tagged so code holding only the view can find
        // its Field.
        mPreviousField = this;
        // tag the view with this field
        view.setTag(this);
        // Set the view for this field
        mView = view;
        return view;
    }

    /**
     * This method associates this field with an existing view and sets the view up for the field type.
     *
     * @param view
     * @return boolean.  True, associated view.  False, failed to associate the view with this Field.
     */
    public boolean associateView(View view) {
        // Binds an already existing view instead of inflating one. For the text types the view
        // passed in must itself be the EditText, and neither mView nor the view tag is set here.
        // Types other than IMAGE, TEXT, NUMERIC_TEXT, TEXT_BOX, LABEL, NUMBER, DECIMAL and DATE
        // return false.
        boolean bResult = true;
        switch (mType) {
            case IMAGE:
            {
                ImageView imgControl = (ImageView) view.findViewById(R.id.profile_pic);

                if (imgControl == null) {
                    return false;
                }
                mImageListner.setImageControls(imgControl, (ImageView) view.findViewById(android.R.id.button1));
                if (mValue != null) {
                    // The value is treated as a file path; if it does not decode, the placeholder
                    // icon is shown.
                    Bitmap bmp = BitmapFactory.decodeFile(mValue.toString());
                    if (bmp != null) {
                        ((ImageView) view.findViewById(R.id.profile_pic)).setImageBitmap(bmp);
                    } else {
                        ((ImageView) view.findViewById(R.id.profile_pic)).setImageResource(R.drawable.ic_account);
                    }
                }

                if (!isDisabled) {
                    ImageView imgCnt = (ImageView) view.findViewById(android.R.id.button1);
                    imgCnt.setVisibility(View.VISIBLE);
                    imgCnt.setOnClickListener(mImageListner);
                }

            }
            break;
            case NUMERIC_TEXT:
                //noinspection fallthrough
            case TEXT: {
                if (mType == FieldType.NUMERIC_TEXT) {
                    ((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                // A length filter is added only when a positive maximum length is set.
                if (mType == FieldType.NUMERIC_TEXT && mMaxLength > 0) {
                    InputFilter filterArray = new InputFilter.LengthFilter(mMaxLength);
                    ((EditText) view).setFilters(new InputFilter[]{filterArray});
                }

                checkAndSetupTextControl((EditText) view, null);

            }
            break;
            case TEXT_BOX: {

                checkAndSetupTextControl((EditText) view, null);

            }
            break;
            case LABEL: {
                isDisabled = true;
                checkAndSetupTextControl((EditText) view, null);

            }
            break;

            case NUMBER: {
                ((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER);
                if (mMaxLength > 0) {
                    InputFilter filterArray = new InputFilter.LengthFilter(mMaxLength);
                    ((EditText) view).setFilters(new InputFilter[]{filterArray});
                }

                // NUMBER values are shown and stored as rounded integers: a Float 12.6 is
                // displayed as "13" and stored as 13.
                if (mValue != null) {
                    if (mValue instanceof Float || mValue instanceof Double) {
                        ((EditText) view).setText(String.valueOf(Math.round(((Number) mValue).floatValue())));
                        mValue = Math.round(((Number) mValue).floatValue());
                    }else if(mValue instanceof String){
                        ((EditText) view).setText(TextFormatter.prettifyNumber(Float.parseFloat((String) mValue), true));
                        mValue = Integer.parseInt(TextFormatter.prettifyNumber(Float.parseFloat((String) mValue), true));
                    }
                }

                // A null context tells checkAndSetupTextControl to use the given view as the
                // editor instead of inflating a layout.
                checkAndSetupTextControl((EditText) view, null);
            }
            break;

            case DECIMAL: {
                ((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                checkAndSetupTextControl((EditText) view, null);
            }
            break;

            case DATE: {
                EditText editTextView = (EditText) view.findViewById(android.R.id.text1);
                if (!TextUtils.isEmpty(mHint)) {
                    editTextView.setHint(mHint);
                }

                editTextView.setFocusable(false);
                editTextView.setOnClickListener(new DateTimeClickListner(view.getContext(), false, true));
                // The date value is cast straight to long, so it must already be a Long here.
                if (mValue != null) {
                    ((EditText) view.findViewById(android.R.id.text1)).setText(DateUtils.prettifyDate(view.getContext(), (long) mValue));
                }

                if (isDisabled) {
                    view.setEnabled(false);
                    ((EditText) view.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_NULL);
                }

            }
            break;

            default:
                Log.e(TAG,"Could not associate view for type = "+mType.name());
                bResult = false;
                break;
        }

        return bResult;
    }


    /**
     * This method checks whether the control for a floating text control needs to be created or the given control is to be used
     *
     * @param view
     * @return view
     */

    private View checkAndSetupTextControl(View view, Context context) {
        // Two modes: with a null view it inflates a layout using the context; with a null context
        // it treats the given view as the EditText. Layout choice: a floating-label row by
        // default, a text box for TEXT_BOX, and plain labelled rows when units are listed in
        // mOptions or the type is DESCRIPTION.
        try {
            EditText editTextView;
            FloatLabeledEditText floatLabeledEditText = null;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);

                int resID = R.layout.floating_edittext_row_with_label;

                if (mType == FieldType.TEXT_BOX)
                    resID = R.layout.floating_textbox_row_with_label;

                if ((mOptions != null && mOptions.size() > 0) || mType == FieldType.DESCRIPTION) {
                    resID = R.layout.edittext_row_with_label;
                    if (mType == FieldType.TEXT_BOX) {
                        resID = R.layout.textbox_row_with_label;
                    }

                }
                view = inflater.inflate(resID, null);
            }

            if (context == null) {
                editTextView = (EditText) view;
            } else {
                editTextView = (EditText) view.findViewById(android.R.id.text1);
            }
            // The floating-label wrapper is looked up except for a DESCRIPTION with options; when
            // it exists it takes the hint instead of the editor.
            if((mType != FieldType.DESCRIPTION) || (mOptions == null || mOptions.size() <= 0)) {
                floatLabeledEditText = (FloatLabeledEditText) view.findViewById(R.id.floatLabeledLayout);
            }
            // Hint precedence: the hint, then the title, then the label key.
            String hintTxt = "";
            if (!TextUtils.isEmpty(mHint)) {
                hintTxt = mHint;
            } else if (!TextUtils.isEmpty(mTitle)) {
                hintTxt = mTitle;
            } else {
                hintTxt = mLabel;
            }
            // A single option is shown as fixed text, several as a unit spinner
            if (mOptions != null && mOptions.size() == 1) {
                // A single unit is shown as fixed text; several are shown in a spinner preselected
                // on the current unit, whose changes go through mUnitChangeListner.
                TextView textOptionView = (TextView) view.findViewById(R.id.options);
                textOptionView.setVisibility(View.VISIBLE);
                textOptionView.setText(mOptions.get(0));
            } else if (mOptions != null && mOptions.size() > 1) {
                Spinner spinnerView = (Spinner) view.findViewById(R.id.options_spinner);
                spinnerView.setAdapter(new ArrayAdapter<String>(context, R.layout.spinner_row_item, mOptions));
                if (mUnit != null) {
                    spinnerView.setSelection(mOptions.indexOf(mUnit.getServerString()));
                }
                spinnerView.setOnItemSelectedListener(mUnitChangeListner);
                spinnerView.setVisibility(View.VISIBLE);
            }

            if (floatLabeledEditText != null) {
                floatLabeledEditText.setHint(hintTxt);
            } else {
                editTextView.setHint(hintTxt);
            }

            // An empty value falls back to the default, so the default is written into mValue, not
            // just displayed.
            if ((mValue == null || TextUtils.isEmpty(mValue.toString())) && mDefault != null) {
                mValue = mDefault;
            }
            if (mValue != null) {
                String strValue = "";
                // With units listed, the title is put in front of the value: title "Weight" and
                // value 72 show "Weight 72". mTextWatcher strips that prefix again when the text
                // is read back.
                if (mOptions != null && mOptions.size() > 0) {
                    if (!TextUtils.isEmpty(mTitle)) { // If a title is available show it with the value
                        strValue = mTitle;
                    }
                    strValue += " "+mValue;
                    if(!TextUtils.isEmpty(mAdditionalText)) {
                    }
                } else {
                    strValue = ""+mValue;
                }
                editTextView.setText(String.valueOf(strValue.trim()));
                // The cursor goes after the existing text.
                if (editTextView.getText() != null) {
                    editTextView.setSelection(editTextView.getText().length());
                }
            }

            // The watcher is attached after setText, so filling in the initial text does not
            // overwrite mValue.
            editTextView.addTextChangedListener(mTextWatcher);
            if (isDisabled) {
                editTextView.setEnabled(false);

                // A disabled text box still shows several lines, at least 4, so long text stays
                // readable.
                if (mType == FieldType.TEXT_BOX) {
                    editTextView.setSingleLine(false);
                    editTextView.setMinLines(4);
                }
            } else {
                editTextView.setEnabled(true);
            }
            // No editor takes focus by itself; focus comes only from a touch, whose handler below
            // turns focusing back on.
            editTextView.setFocusable(false);
            editTextView.setFocusableInTouchMode(false);

            editTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    // Returning false lets the normal touch handling continue, so the tap still
                    // places the cursor.
                    return false;
                }
            });

            editTextView.setOnFocusChangeListener(new TextViewFocusChangeListner());
        } catch (Exception exp) {
            // Any failure is logged and null is returned.
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
            return null;
        }

        return view;
    }

    /*
     * Validate this object
     *
     * Checks the current value against the field type and constraints, stores the
     * reason of a failure and the valid status of the field.
     * @return boolean
     */

    public boolean isValid(Context context) {
        // The do-while(false) block lets each check leave early with break and still reach the
        // shared bookkeeping after the loop.
        boolean bResult = true;
        do {
            // A required field fails when its value is null or an empty string; underscores in the
            // label are replaced by spaces in mLabel itself, so "Blood_Sugar" stays "Blood Sugar"
            // from then on.
            if (isRequired && (mValue == null || String.valueOf(mValue).equals(""))) {
                bResult = false;
                if (mLabel.contains("_")) {
                    mLabel = mLabel.replaceAll("_", " ");
                }
                mReason = String.format("%s " + context.getString(R.string.is_a_req_field), mLabel);
                break;
            }
            // The remaining checks run only on a non-empty value, so an empty optional field
            // passes.
            if (mValue != null && !String.valueOf(mValue).equals("")) {
                // Check it is of particular type
                String displayValue = mLabel;

                // Range messages name the reading type's display name, with underscores turned
                // into spaces, when there is one, and the label otherwise.
                if (mReadingType != null) {
                    displayValue = mReadingType.rawDisplayName();
                    if (displayValue.contains("_")) {
                        displayValue = displayValue.replace("_", " ");
                    }
                }
                double minRange = mMin;
                double maxRange = mMax;

                switch (mType) {
                    case TEXT: //continue
                    case LIVE_SEARCH:
                        //fall thru
                    case TEXT_BOX:
                        //fall thru
                        if (String.valueOf(mValue).equals("") && isRequired()) {
                            bResult = false;
                            mReason = String.format("%s " + context.getString(R.string.is_a_req_field), mLabel);
                        }
                        // Inside do-while(false), continue jumps to the false condition and leaves
                        // the loop, just as break would.
                        continue;
                    // DECIMAL: when the current unit is metric and has a conversion formula, and
                    // the first of at least two unit options is metric, the bounds are converted
                    // with the second option's formula; bounds of 0 or less are not converted.
                    case DECIMAL:
                        try {
                            double value = Double.parseDouble(String.valueOf(mValue));
                            minRange = mMin;
                            maxRange = mMax;
                            if (mUnit != null && mUnit.getConversionFormula() != null && mUnit.getConversionFormula().trim().length() > 0 && mUnit.isMetric() && mOptions != null && mOptions.size() > 0) {

                                GoalUnit defaultUnit = GoalUnit.getUnitByServerString(context, mOptions.get(0));
                                if (mOptions.size() > 1) {
                                    if (defaultUnit != null && defaultUnit.isMetric()) {

                                        GoalUnit unit = GoalUnit.getUnitByServerString(context, mOptions.get(1));
                                        // convert min and max to unit supported format
                                        if (minRange > 0) {
                                            minRange = GoalUnit.convertValue(minRange, unit.getConversionFormula());
                                        }
                                        if (maxRange > 0) {
                                            maxRange = GoalUnit.convertValue(maxRange, unit.getConversionFormula());
                                        }

                                    }
                                }
                            }
                            if (value > maxRange || value < minRange) {
                                // An upper bound still at Integer.MAX_VALUE gives a "greater than"
                                // message; otherwise both bounds are named. Each is truncated to
                                // two decimals: floor(100 * 2.3456) / 100 = 2.34.
                                if ((int) Math.round(maxRange) == Integer.MAX_VALUE) {
                                    // Validate now for above value
                                    mReason = String.format("%s " + context.getString(R.string.must_be_gt) + " %.2f", displayValue, (int) Math.floor(100 * minRange) / 100f);
                                } else {
                                    mReason = String.format("%s " + context.getString(R.string.must_be_btwn) + " %.2f and %.2f", displayValue, (int) Math.floor(100 * minRange) / 100f, (int) Math.floor(100 * maxRange) / 100f);
                                }
                                bResult = false;
                                break;
                            }
                        } catch (NumberFormatException ex) {
                            // Text that is not a number fails with the must_be_number message.
                            mReason = String.format("%s " + context.getString(R.string.must_be_number), mLabel);
                            bResult = false;
                            LogManager.getLogManager(context).log(LogType.ERROR, ex);
                            break;
                        }
                        break;
                    // NUMBER: the same bound conversion, applied only when unit options exist;
                    // messages show the bounds rounded to whole numbers.
                    case NUMBER:
                        try {
                            Double value = Double.parseDouble(String.valueOf(mValue));
                            minRange = mMin;
                            maxRange = mMax;
                            if (mOptions != null && mOptions.size() > 0) {
                                if (mUnit != null && mUnit.getConversionFormula() != null && mUnit.getConversionFormula().trim().length() > 0 && mUnit.isMetric() && mOptions != null && mOptions.size() > 0) {

                                    GoalUnit defaultUnit = GoalUnit.getUnitByServerString(context, mOptions.get(0));
                                    if (mOptions.size() > 1) {
                                        if (defaultUnit != null && defaultUnit.isMetric()) {

                                            GoalUnit unit = GoalUnit.getUnitByServerString(context, mOptions.get(1));
                                            // convert min and max to unit supported format
                                            if (minRange > 0) {
                                                minRange = GoalUnit.convertValue(minRange, unit.getConversionFormula());
                                            }
                                            if (maxRange > 0) {
                                                maxRange = GoalUnit.convertValue(maxRange, unit.getConversionFormula());
                                            }

                                        }
                                    }
                                }
                            }
                            if (value > maxRange || value < minRange) {
                                if ((int) Math.round(maxRange) == Integer.MAX_VALUE) {
                                    // Validate now for above value
                                    mReason = String.format("%s " + context.getString(R.string.must_be_gt) + " %d", displayValue, (int) Math.round(minRange));
                                } else {
                                    mReason = String.format("%s " + context.getString(R.string.must_be_btwn) + " %d and %d", displayValue, (int) Math.round(minRange), (int) Math.round(maxRange));
                                }
                                bResult = false;
                                break;
                            }
                        } catch (NumberFormatException ex) {

                            // Text that cannot be parsed at all, such as "abc", fails with the
                            // number_no_decimals message.
                            mReason = String.format("%s " + context.getString(R.string.number_no_decimals), mLabel);
                            bResult = false;
                            LogManager.getLogManager(context).log(LogType.ERROR, ex);
                            break;
                        }
                        break;
                    case DATE: // DATE
                        //fall thru
                    case DATE_TIME: {
                        // Dates later than the current time fail, except for the two
                        // treatment-date labels, which may lie in the future; the value must be a
                        // Long here.
                        if(((long) mValue > System.currentTimeMillis()) && mLabel.compareToIgnoreCase("Treatment Start Date") != 0 && mLabel.compareToIgnoreCase("Anticipated Treatment End Date") != 0){
                            bResult = false;
                            mReason = "Dates can not be set to the future";
                        }
                        break;
                    }
                    case OPTION: // OPTION
                        //fall thru
                    case DROP_DOWN:
                        // A required picker fails while it still shows the "select one" string;
                        // the reason set below is cleared at the end when the field is valid.
                        if (isRequired() && mValue.equals(context.getString(R.string.select_one))) {
                            bResult = false;
                        } else if (!mOptions.contains(mValue)) {
                        }
                        mReason = String.format("%s " + context.getString(R.string.has_no_selection), mLabel);
                        break;
                    case RADIO: {
                        bResult = true;
                        // A radio value is valid only as a String that is one of the options.
                        if (!(mValue instanceof String)) {
                            bResult = false;
                        } else {
                            if (!mOptions.contains(mValue)) {
                                bResult = false;
                            }
                        }

                        mReason = String.format("%s " + context.getString(R.string.has_no_selection), mLabel);
                        break;
                    }
                    case HORIZONTAL_SCROLL_WHEEL:
                    case SLIDER: {
                        // Slider and wheel bounds are in hundredths, so they are scaled first:
                        // mMin 3000 and mMax 20000 become 30 and 200.
                        minRange /= 100;
                        maxRange /= 100;
                        try {
                            Double value = Double.parseDouble(String.valueOf(mValue));
                            if(mOptions != null && mOptions.size() > 0) {
                                if (mUnit != null && mUnit.getConversionFormula() != null && mUnit.getConversionFormula().trim().length() > 0 && mUnit.isMetric() && mOptions != null && mOptions.size() > 0) {

                                    GoalUnit defaultUnit = GoalUnit.getUnitByServerString(context, mOptions.get(0));
                                    if (mOptions.size() > 1) {
                                        if (defaultUnit != null && defaultUnit.isMetric()) {

                                            GoalUnit unit = GoalUnit.getUnitByServerString(context, mOptions.get(1));
                                            // convert min and max to unit supported format
                                            if (minRange > 0) {
                                                minRange = GoalUnit.convertValue(minRange, unit.getConversionFormula());
                                            }
                                            if (maxRange > 0) {
                                                maxRange = GoalUnit.convertValue(maxRange, unit.getConversionFormula());
                                            }

                                        }
                                    }
                                }
                            }
                            // An out-of-range value fails, with a message naming both bounds
                            // rounded to whole numbers.
                            if (value > maxRange || value < minRange) {
                                if ((int) Math.round(maxRange) == Integer.MAX_VALUE) {
                                    // Validate now for above value
                                    mReason = String.format("%s " + context.getString(R.string.must_be_gt) + " %d", displayValue, (int) Math.round(minRange));
                                }
                                mReason = String.format("%s " + context.getString(R.string.must_be_btwn) + " %d and %d", displayValue, (int) Math.round(minRange), (int) Math.round(maxRange));
                                bResult = false;
                            }
                        } catch (NumberFormatException ex) {

                            mReason = String.format("%s " + context.getString(R.string.number_no_decimals), mLabel);
                            bResult = false;
                            LogManager.getLogManager(context).log(LogType.ERROR, ex);
                        }
                        break;
                    }
                    case DESCRIPTION:
                    default:
                        //Intentionally left
                        break;
                }
            }

        } while (false);

        if (!bResult) {
            Log.e(TAG, "Validation error: "+mReason);
        } else {
            // A passing field has its reason cleared, so reasons written by passing checks, such
            // as the picker message, are not kept.
            mReason = "";
        }

        // Stored for the next generateView, which tints the row when the field is invalid.
        isValid = bResult;
        return bResult;
    }

    public void addSubField(Field field) {
        // Sub fields are read by index, so they must be added in the order their label expects:
        // value, then fraction or unit, then unit or inches.
        mSubFields.add(field);
    }

    public List<Field> getSubFields() {
        return mSubFields;
    }

    public void clearSubFields() {
        // The duration dialog calls this before adding its own hours and minutes fields.
        mSubFields.clear();
    }

    public FieldValueType getFieldValueType() {
        return mFieldValueType;
    }

    public void setFieldValueType(FieldValueType fieldValueType) {
        this.mFieldValueType = fieldValueType;
    }

    private void setDefaultValueFromType() {
        switch (mFieldValueType) {

            case LAST_ENTERED:
                fetchLastEntry();
                break;
            default:
                break;
        }
    }

    private void fetchLastEntry() {

    }

    /**
     * Copies the edited text into mValue and converts it to the number type the field uses.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // unused method
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // unused method
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String mstring = editable.toString();
            // strip the title prefix and additional text suffix from the shown text
            if ((mType == FieldType.LIVE_SEARCH) || (mOptions != null && mOptions.size() > 0)) {
                if (!TextUtils.isEmpty(mTitle)) {
                    if (mstring.length() > mTitle.length() && mstring.substring(0, mTitle.length()).compareTo(mTitle) == 0) {
                        mstring = mstring.substring(mTitle.length());
                    }
                }
                if (!TextUtils.isEmpty(mAdditionalText)) {
                    if(mstring.length() > mAdditionalText.length() && mstring.substring(mstring.length() - mAdditionalText.length()).compareTo(mAdditionalText) == 0){
                        mstring = mstring.substring(0,mstring.length()-mAdditionalText.length());
                    }
                }

            }
            String mFinalString = mstring.trim();
            // Empty text leaves the previous value in place, so clearing the editor does not clear
            // mValue.
            if (!mFinalString.isEmpty()) {
                mValue = mstring.trim();
            }
            if (mValue != null) {
                if (String.valueOf(mValue).length() > 0) {
                    try {
                        // NUMBER becomes Integer and DECIMAL becomes Float ("72." gives 72.0);
                        // text that fails to parse is logged and kept as a String.
                        switch (mType) {
                            case NUMBER:
                                mValue = Integer.parseInt(mValue.toString());
                                break;
                            case DECIMAL:
                                mValue = Float.parseFloat(mValue.toString());
                                break;
                            default:
                                break;
                        }
                    } catch (Exception exp) {
                        LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, exp);
                    }
                }
            }
        }
    };

    /**
     * This method reloads the image of an image field from its value
     *
     * @return true if this is an image field
     */
    public boolean refreshImageControl() {
        // Reloads the picture from the file path in mValue; it uses the controls bound by the
        // latest generateView or associateView, so it must run after one of them.
        if (mType == FieldType.IMAGE) {
            mImageListner.setControlImages();
            return true;
        }
        return false;
    }

    /**
     * Flag to indicate if the subtitle should be shown.
     *
     * @return boolean
     */
    public boolean isShowSubtitle() {
        return mShowSubtitle;
    }

    public void setShowSubtitle(boolean showSubtitle) {
        mShowSubtitle = showSubtitle;
    }

    /**
     * Holds the picture and chooser button of the last bound view; the image itself always comes
     * from mValue of the outer field.
     */
    private class ImageChangeListner implements View.OnClickListener {
        private ImageView mProfilePic;
        private ImageView mSelectBtn;

        public void setImageControls(ImageView imgControl, ImageView selBtn) {
            mProfilePic = imgControl;
            mSelectBtn = selBtn;
        }

        public void setControlImages() {
            // The value is read as a file path; a file that cannot be decoded shows the
            // placeholder icon.
            Bitmap bmp = BitmapFactory.decodeFile(mValue.toString());
            if (bmp != null) {
                mProfilePic.setImageBitmap(bmp);
            } else {
                mProfilePic.setImageResource(R.drawable.ic_account);
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case android.R.id.button1:
                    // Only the chooser button reacts; the view's context must be an Activity for
                    // the chooser to open.
                    ImageUtils.showImageChooser((Activity)view.getContext());
                default:
                    break;
            }
        }
    }

    /**
     * Opens a dialog with an hours field and a minutes field, both NUMBER, and turns the confirmed
     * entry into a number of minutes stored in mValue.
     */
    private class DurationClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
        private EditText mFieldValue;
        private View mDisplayView;
        private Context mContext;

        private DurationClickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(View view) {
            mFieldValue = (EditText) view;

            mDisplayView = LayoutInflater.from(mContext).inflate(R.layout.duration_field_grid, null);
            Field hrs = new Field(false, mContext.getString(R.string.lbl_hours), FieldType.NUMBER);
            Field mins = new Field(false, mContext.getString(R.string.lbl_mins), FieldType.NUMBER);

            // The two new fields replace whatever sub fields were there, because the positive
            // button reads indexes 0 and 1.
            clearSubFields();
            addSubField(hrs);
            addSubField(mins);

            // An existing value is split into hours and minutes: 135 gives 2 h and 15 min.
            if (mValue != null) {
                int hour = ((int) mValue) / 60;
                int min = ((int) mValue) % 60;
                hrs.setValue(hour);
                mins.setValue(min);
            }

            ((GridLayout) ((RelativeLayout) mDisplayView).getChildAt(0)).addView(hrs.generateView(mContext), 0);
            ((GridLayout) ((RelativeLayout) mDisplayView).getChildAt(0)).addView(mins.generateView(mContext));

            // Only a positive button is set, so dismissing the dialog any other way leaves the
            // value unchanged.
            new AlertDialog.Builder(mContext).setTitle(mLabel).setView(mDisplayView).setPositiveButton(android.R.string.ok, this).show();

        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    // A part that cannot be parsed counts as 0, so an empty minutes box with 2
                    // hours gives 120.
                    Integer inputHr = 0;
                    Integer inputMn = 0;
                    try {
                        inputHr = Integer.parseInt(String.valueOf(mSubFields.get(0).getValue()));
                    } catch (Exception e) {
                        Log.w(TAG, "Error parsing hour");
                    }
                    try {
                        inputMn = Integer.parseInt(String.valueOf(mSubFields.get(1).getValue()));
                    } catch (Exception e) {
                        Log.w(TAG, "Error parsing minute");
                    }
                    mValue = (inputHr * 60) + inputMn;
                    // The display expects milliseconds: 2 h 15 min is 135 * 60 * 1000 = 8,100,000.
                    mFieldValue.setText(DateUtils.prettifyDuration(((inputHr * 60) + inputMn) * 60 * 1000));
                    dialogInterface.dismiss();
            }
        }
    }

    /**
     * Shows every sub field in a grid dialog and, on confirmation, combines their values into
     * mValue and the display text according to the label.
     */
    private class MultiDropDownClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
        private EditText mFieldValue;
        private View mDisplayView;
        private Context mContext;

        private MultiDropDownClickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(View view) {
            mFieldValue = (EditText) view;

            mDisplayView = LayoutInflater.from(mContext).inflate(R.layout.spinner_field_grid, null);
            for (Field spinner : mSubFields) {
                // Sub fields are made optional here, so their views show no required mark in the
                // dialog.
                spinner.isRequired = false;
                ((GridLayout) ((RelativeLayout) mDisplayView).getChildAt(0)).addView(spinner.generateView(mContext));
            }

            String strTitle;
            if (mHint != null && mHint.length() > 0) {
                strTitle = mHint;
            } else {
                strTitle = mLabel;
            }

            new AlertDialog.Builder(mContext).setTitle(strTitle).setView(mDisplayView).setPositiveButton(android.R.string.ok, this).show();

        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    buildFieldValue();
                    dialogInterface.dismiss();
            }
        }

        private void buildFieldValue() {
            String strValue = "";
            for (int i = 0; i < mSubFields.size(); i++) {
                if (mSubFields.get(i).getValue() == null) {
                    // A sub field left empty takes an entry of the outer field's options, at the
                    // index given by its own default.
                    mSubFields.get(i).setValue(mOptions.get((int) mSubFields.get(i).getDefault()));
                }
                // The joined text has each value followed by a space, for example "5 ft 6 in ",
                // and is trimmed where it is used.
                strValue += mSubFields.get(i).getValue().toString() + " ";
            }
            if (mLabel.compareToIgnoreCase("height") == 0) {
                String feet = mSubFields.get(0).getValue().toString();
                String inches = mSubFields.get(2).getValue().toString();
                // Height: feet * 12 + inches, then converted to centimetres and stored as a
                // Double; 5 and 6 give 66 inches.
                mValue = (Integer.parseInt(feet) * 12) + Integer.parseInt(inches);
                mValue = 1.0 * Converter.inchesToCm((int) mValue);
                mFieldValue.setText(strValue);
            } else if (mLabel.compareToIgnoreCase("weight") == 0 && mSubFields.size() > 2) {
                // Weight needs at least three sub fields; the whole and fractional parts are
                // joined with a dot and a doubled dot is collapsed, so "72" and "5" give "72.5".
                String strWeight = (mSubFields.get(0).getValue().toString() + "." + mSubFields.get(1).getValue().toString()).replace("..", ".");
                // With a reading type the weight is stored as a Float and the unit is taken from
                // sub field 2; without one, value and unit are stored together as text.
                if (mReadingType != null) {
                    mValue = Float.parseFloat(strWeight);
                    mUnit = GoalUnit.getUnitByServerString(mContext, mSubFields.get(2).getValue().toString());
                    mFieldValue.setText(mValue.toString() + " " + mSubFields.get(2).getValue().toString());
                } else {
                    mValue = strWeight + " " + mSubFields.get(2).getValue().toString();
                    mFieldValue.setText(mValue.toString()); // including the goal unit
                }
                Intent intent = new Intent(OPTIONAL_FIELD_UPDATE);
                // Listeners of the local broadcast learn that the weight changed.
                LocalBroadcastManager.getInstance(mDisplayView.getContext()).sendBroadcast(intent);
            } else if (mLabel.compareToIgnoreCase("Systolic") == 0 || mLabel.compareToIgnoreCase("Diastolic") == 0 ||
                    mLabel.compareToIgnoreCase("map") == 0 || mLabel.compareToIgnoreCase("pulse") == 0 ||
                    mLabel.compareToIgnoreCase("strength") == 0 || (mLabel.compareToIgnoreCase("MEDICATION") == 0) || mLabel.compareToIgnoreCase("Duration") == 0) {
                // Single-number readings take the number from sub field 0 and the unit from sub
                // field 1.
                mValue = mSubFields.get(0).getValue(); // numeric part
                mUnit = GoalUnit.getUnitByServerString(mContext, mSubFields.get(1).getValue().toString()); // server string
                mFieldValue.setText(mValue.toString());

            } else if (mLabel.compareToIgnoreCase("temperature") == 0) {
                // Temperature joins whole and decimal parts, such as "37" and "2" into "37.2", and
                // takes its unit from sub field 2.
                mValue = mSubFields.get(0).getValue() + "." + mSubFields.get(1).getValue();
                mUnit = GoalUnit.getUnitByServerString(mContext, mSubFields.get(2).getValue().toString()); // server string
                float val = Float.parseFloat(mValue.toString());
                // temperature value in Fahrenheit from 89 to 109 and Celsius from +31.8 to 42.7
                boolean showError = false;
                // Out-of-range readings for the Fahrenheit or Celsius unit show a toast and clear
                // the displayed text; only valid readings are written to the display.
                if(!(val >= 89 && val <= 109) && (mUnit.getId() == GoalUnit.getUnitByServerString(mContext, "F").getId())){
                    showError = true;
                    Toast.makeText(mContext,"Please provide Fahrenheit value between 89 to 109",Toast.LENGTH_LONG).show();
                    mFieldValue.setText("");
                }else if (!(val > 31.8 && val <= 42.7 ) && (mUnit.getId() == GoalUnit.getUnitByServerString(mContext, "C").getId())){
                    showError = true;
                    Toast.makeText(mContext,"Please provide Celsius value between 31.8 to 42.7",Toast.LENGTH_LONG).show();
                    mFieldValue.setText("");
                }
                if(!showError) {
                    mFieldValue.setText(mValue.toString());
                }
            }else if (mLabel.compareToIgnoreCase("MedGoalUnit") == 0) {
                if(mUnit == null) {
                    // The unit is looked up from the value only when no unit is set yet; the
                    // display text is not changed.
                    mUnit = GoalUnit.getUnitByServerString(mContext, mValue.toString()); // server string
                }
            }else if (mLabel.compareToIgnoreCase("MinSleep") == 0 || mLabel.compareToIgnoreCase("MaxSleep") == 0) {
                String strHours = mSubFields.get(0).getValue().toString();
                String strMinutes = mSubFields.get(1).getValue().toString();
                mFieldValue.setText(strHours + " Hr " + strMinutes + " Min");
                try {
                    // Sleep is stored as total minutes: 7 h and 30 min give 450; a parse failure
                    // is logged and the value stays as before.
                    mValue = (Integer.parseInt(strHours) * 60 + Integer.parseInt(strMinutes));

                }catch (Exception exp){
                    LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                }
            } else if(mLabel.compareToIgnoreCase("Dose") == 0){
                if(mUnit == null) {
                    // Dose takes its unit from sub field 1 only when no unit is set, and stores
                    // the joined text as the value.
                    mUnit = GoalUnit.getUnitByServerString(mContext, mSubFields.get(1).getValue().toString()); // server string
                }
                mValue = strValue.trim();
                mFieldValue.setText(mValue.toString());
            }else {
                mValue = strValue.trim(); // including the goal unit
                mFieldValue.setText(mValue.toString()); // including the goal unit
            }
        }
    }

    /**
     * On gaining focus the editor shows the raw value, ready for editing; on losing it the
     * formatted text with the title prefix comes back.
     */
    private class TextViewFocusChangeListner implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean b) {
            final EditText editView = (EditText) view;
            if (b) {
                // With a null value nothing changes on focus, the keyboard is not shown, and no
                // length filter is set.
                if (mValue != null) {
                    editView.setText(String.valueOf(mValue));
                    // Wheel editors are blanked and remember the current value as the last entered
                    // one, so a new number can be typed from scratch.
                    if(mType == FieldType.HORIZONTAL_SCROLL_WHEEL){
                        NumericEditText wheelValueEditText = (NumericEditText) mView.findViewById(R.id.wheel_value_display);
                        if(wheelValueEditText != null){
                            wheelValueEditText.setBlank(true);
                            wheelValueEditText.setLastEnteredValue(mValue.toString());
                        }
                        editView.setText("");
                    }
                    if (mType == FieldType.NUMERIC_TEXT && mMaxLength > 0) {
                        InputFilter filterArray = new InputFilter.LengthFilter(mMaxLength);
                        editView.setFilters(new InputFilter[]{filterArray});
                    } else if (mType == FieldType.NUMBER || mType == FieldType.DECIMAL) {
                        // NUMBER and DECIMAL fields with a positive maximum start empty and are
                        // capped by digit count: mMax 300 gives "299", 3 digits for NUMBER and 6
                        // for DECIMAL; the default Integer.MAX_VALUE gives 10 digits.
                        if (mMax > 0) {
                            int maxDigits = 0;
                            editView.setText("");
                            if (mType == FieldType.NUMBER) {
                                maxDigits = String.valueOf(mMax - 1).length();
                            }
                            else if(mType == FieldType.DECIMAL){
                                maxDigits = String.valueOf(mMax - 1).length() + 3;
                            }

                            if (maxDigits > 0) {
                                InputFilter filterArray = new InputFilter.LengthFilter(maxDigits);
                                editView.setFilters(new InputFilter[]{filterArray});
                            }
                        }
                    }

                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, 0);
                }
            } else {
                if (mValue != null && !(TextUtils.isEmpty(mValue.toString()))) {
                    // Filters are removed before the prefixed text is set back, so a digit cap
                    // cannot cut the title off.
                    editView.setFilters(new InputFilter[]{});
                    String strValue = "";
                    // Rebuilds the same "title value" text as checkAndSetupTextControl, which
                    // mTextWatcher strips again.
                    if (mOptions != null && mOptions.size() > 0) {
                        if (!TextUtils.isEmpty(mTitle)) { // If a title is available show it with the value
                            strValue = mTitle;
                        }
                        strValue += " " + mValue;
                        if(!TextUtils.isEmpty(mAdditionalText)) {
                        }
                    } else {
                        strValue += mValue;
                    }
                    strValue = strValue.trim();
                    editView.setText(strValue);
                }
            }

            // Weight readings notify the activity on every focus change, gained or lost.
            if (mReadingType != null && mReadingType.getLabel().compareToIgnoreCase("WEIGHT") == 0) {
                if (view.getContext() instanceof SuperActionBarActivity) {
                    ((SuperActionBarActivity) view.getContext()).onNotifyChange(OPTIONAL_FIELD_UPDATE, null);
                } else if (view.getContext() instanceof ContextWrapper) {
                    ((SuperActionBarActivity) ((ContextWrapper) view.getContext()).getBaseContext()).onNotifyChange(OPTIONAL_FIELD_UPDATE, null);
                }

            }
            if(editView.getText() != null){
                editView.setSelection(editView.getText().length());
            }
        }
    }

    /**
     * One listener serves DATE (date only), TIME (time only) and DATE_TIME (both); it opens a
     * picker dialog and writes the chosen moment into mValue as a Long.
     */
    private class DateTimeClickListner implements View.OnClickListener, DialogInterface.OnClickListener {
        private DatePicker mDatePicker;
        private TimePicker mTimePicker;
        private EditText mDisplayValue;
        private View mDisplayView;
        private Context mContext;
        private Boolean mTimeOnlyMode, mDateOnlyMode;

        private DateTimeClickListner(Context context, Boolean mTimeOnlyMode, Boolean mDateOnlyMode) {
            mContext = context;
            this.mTimeOnlyMode = mTimeOnlyMode;
            this.mDateOnlyMode = mDateOnlyMode;
        }

        @Override
        public void onClick(View view) {
            mDisplayValue = (EditText) view;

            mDisplayView = LayoutInflater.from(mContext).inflate(R.layout.date_time_picker_layout, null);
            mDatePicker = (DatePicker) mDisplayView.findViewById(R.id.datePicker);
            mTimePicker = (TimePicker) mDisplayView.findViewById(R.id.timePicker);
            // The pickers start from the value, or from a default only when that default is a
            // Long; numeric strings are parsed to Long.
            Object dateval = null;

            if (mValue != null) {
                dateval = mValue;
            } else if (mDefault != null) {
                if (mDefault instanceof Long) {
                    dateval = mDefault;
                }
            }
            if (dateval instanceof String) {
                Long value = Long.parseLong(dateval.toString());
                dateval = value;
            }

            if (dateval != null) {
                // Now set the date in it
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis((long) dateval);

                // Pickers not needed by the mode are hidden; with no start value they keep the
                // current date and time.
                if (!mTimeOnlyMode) {
                    mDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
                }else{
                    mDatePicker.setVisibility(View.GONE);
                }

                if (!mDateOnlyMode) {
                    mTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                    mTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
                }else{
                    mTimePicker.setVisibility(View.GONE);
                }

            } else {
                if (mTimeOnlyMode) {
                    mDatePicker.setVisibility(View.GONE);
                }
                if(mDateOnlyMode){
                    mTimePicker.setVisibility(View.GONE);
                }
            }

            String strTitle;
            if (mTitle != null && (mTitle.length() > 0)) {
                strTitle = mTitle;
            } else {
                strTitle = "";
            }
            new AlertDialog.Builder(mContext).setTitle(strTitle).setView(mDisplayView).setPositiveButton(android.R.string.ok, this).show();

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (mTimeOnlyMode) {
                        // Time-only values are milliseconds since midnight minus the raw zone
                        // offset: at UTC+2, 14:30 gives 52,200,000 - 7,200,000 = 45,000,000, which
                        // the TIME row formats back as 02:30 PM in the same zone.
                        mValue = (long) mTimePicker.getCurrentHour() * 3600 * 1000 + (long) mTimePicker.getCurrentMinute() * 60 * 1000
                                - TimeZone.getDefault().getRawOffset();
                        String t = DateUtils.prettifyTime((long) mValue);
                        mDisplayValue.setText(t);
                    } else if (mDateOnlyMode) {
                        Calendar cal = Calendar.getInstance();
                        // Date-only values are local midnight of the chosen day; the seconds and
                        // milliseconds keep those of the current moment, as Calendar.getInstance()
                        // returned them.
                        cal.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        mValue = cal.getTimeInMillis();
                        mDisplayValue.setText(DateUtils.prettifyDate(mContext, (long) mValue));
                    } else {
                        // Date and time values combine the chosen day with the picked hour and
                        // minute in the default time zone.
                        Calendar cal = Calendar.getInstance();
                        cal.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
                        cal.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
                        cal.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());

                        mValue = cal.getTimeInMillis();
                        mDisplayValue.setText(DateUtils.prettifyDateTime(mContext, (long) mValue));
                    }
                    dialog.dismiss();
            }
        }
    }

}
