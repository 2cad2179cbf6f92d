/*
 * A collapsible card that shows and edits one symptom Form: its title, its intensity and its
 * location. initializeViews inflates the layout and wires the listeners. setForm fills the widgets
 * from the form's "Intensity" and "Location" meta fields. The location watcher and the spinner
 * listener then write each edit back into those same meta fields and refresh the collapsed
 * summary. Both listeners write through mForm, so setForm has to run before any text or selection
 * change reaches them.
 */
package com.renmevex.renmevex.forms;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

public class SymptomView extends FrameLayout implements View.OnClickListener,AdapterView.OnItemSelectedListener {

    private TextView mTitle;
    private TextView mDescription;
    /**
     * Its visibility is the card's expanded or collapsed state, which both the header and overflow
     * clicks read.
     */
    private LinearLayout mDetailsContainer;
    private ImageView mAddImage;
    private TextView mImageBadge;
    private ImageView mAddVoice;
    private TextView mVoiceBadge;
    private AutoCompleteTextView mLocationField;
    private Spinner mIntensity;
    private Form mForm;
    private RelativeLayout mHeader;
    private PopupWindow mPopupWindow;
    private Button mSaveBtn;
    private Button mCancelBtn;
    private View mHeaderReturn;
    private ImageView mOverFlow;
    private FragmentActivity mActivity;
    private boolean mRequestedAsset;

    public SymptomView(Context context) {
        super(context);
        initializeViews();
    }

    public SymptomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public SymptomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews();
    }

    /**
     * Inflating with this as the root attaches the layout as children of the card, so
     * v.findViewById and findViewById search the same tree.
     */
    private void initializeViews() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.symptom_layout, this);
        mHeader = (RelativeLayout) v.findViewById(R.id.header);
        mHeaderReturn = findViewById(R.id.hr);
        mTitle = (TextView) v.findViewById(R.id.title);
        mDescription = (TextView) v.findViewById(R.id.desc);
        mOverFlow = (ImageView) v.findViewById(R.id.overflow);

        mDetailsContainer = (LinearLayout) v.findViewById(R.id.details);
        mLocationField = (AutoCompleteTextView) v.findViewById(R.id.et_location);
        mIntensity = (Spinner) v.findViewById(R.id.spnr_intensity);
        mAddImage = (ImageView) v.findViewById(R.id.btn_add_image);
        mImageBadge = (TextView) v.findViewById(R.id.photo_badge);
        mAddVoice = (ImageView) v.findViewById(R.id.btn_add_voice);
        mVoiceBadge = (TextView) v.findViewById(R.id.voice_badge);
        mHeader.setOnClickListener(this);
        mOverFlow.setOnClickListener(this);
        mAddImage.setOnClickListener(this);
        mAddVoice.setOnClickListener(this);
        // mLocationWatcher is a field initializer, which runs before the constructor body, so it
        // is already set when this line registers it.
        mLocationField.addTextChangedListener(mLocationWatcher);
        mIntensity.setOnItemSelectedListener(this);

    }

    public Form getForm() { return mForm; }

    public void setForm(Form f) {
        // mForm is assigned before setText on the location field, because that setText fires the
        // watcher, which writes into mForm's Location field.
        mForm = f;
        mTitle.setText(f.getTitle());

        // The collapsed summary is the intensity string, a space, then the raw stored value, so a
        // stored 3 shows as the label followed by " 3".
        mDescription.setText(getContext().getString(R.string.intensity)+" " + f.getMeta().get("Intensity").getValue());
        mLocationField.setText(String.valueOf(f.getMeta().get("Location").getValue()));
        try {
            // Spinner positions start at 0 while stored intensity starts at 1, so a value of 3
            // selects position 2; a value that doesn't parse as an integer throws and is only
            // logged, leaving the spinner where it was.
            mIntensity.setSelection(Integer.parseInt(String.valueOf(f.getMeta().get("Intensity").getValue())) - 1);
        } catch(Exception exp) {
            LogManager.getLogManager(getContext()).log(LogType.ERROR,exp);
        }
    }

    private TextWatcher mLocationWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
             // Every text change, typed or set by setForm, copies the current text into the form's
             // Location meta field.
             mForm.getMeta().get("Location").setValue(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.header:
                // Expanding shows the details and the hr view and hides the one-line summary;
                // collapsing does the reverse.
                if(mDetailsContainer.getVisibility() == GONE) {
                    findViewById(R.id.details).setVisibility(VISIBLE);
                    mHeaderReturn.setVisibility(VISIBLE);
                    mDescription.setVisibility(GONE);
                } else {
                    mDetailsContainer.setVisibility(GONE);
                    mHeaderReturn.setVisibility(GONE);
                    mDescription.setVisibility(VISIBLE);
                }
                break;

            case R.id.overflow:
                // The expanded card gets the no-edit menu and the collapsed card gets the full
                // menu; no item listener is attached here, so the menus only display.
                if(mDetailsContainer.getVisibility() == VISIBLE) {
                    PopupMenu cardOptions = new PopupMenu(getContext(),v);
                    cardOptions.inflate(R.menu.exercise_popup_no_edit);
                    cardOptions.show();
                }
                else {
                    PopupMenu cardOptions = new PopupMenu(getContext(),v);
                    cardOptions.inflate(R.menu.exercise_popup);
                    cardOptions.show();
                }
                break;
        }
    }



    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Converts the zero-based position back to the 1-based stored value (position 0 stores 1)
        // and keeps the collapsed summary in step with it.
        mForm.getMeta().get("Intensity").setValue(position+1);
        mDescription.setText(getContext().getString(R.string.intensity)+" " + (position+1));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
