/*
 * Custom view for logging one symptom: the user picks or types a symptom name, chooses an
 * intensity and types a location. Save packs these into a SYMPTOM form in the LOG_ENTRY_FORM
 * category and hands it to the registered listener. Tapping the header shows or hides the details
 * section. A name that exactly matches a symptoms array entry at positions 0 to 10 also adds a
 * numeric reading field of the matching reading type.
 */
package com.renmevex.renmevex.forms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;

import java.util.Arrays;

public class AddSymptomView extends FrameLayout implements
        View.OnClickListener {

    private LinearLayout mDetailsContainer;
    private TextView mHeader;

    private PopupWindow mPopupWindow;
    private Button mCancelBtn, mSaveBtn;
    private ImageView mAddImage;
    private TextView mImageBadge;
    private ImageView mAddVoice;
    private TextView mVoiceBadge;

    private boolean mRequestedAsset;

    private OnSymptomAddedListener mListener;

    private AutoCompleteTextView mSymptomField ;
    private AutoCompleteTextView mLocation ;
    private Spinner mIntensity ;

    /**
     * All three constructors inflate the same layout, so the view works whether it is created in
     * code or from XML.
     */
    public AddSymptomView(Context context) {
        super(context);
        initializeViews();
    }

    public AddSymptomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public AddSymptomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews();
    }

    private void initializeViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as root attaches the layout to the view and returns the view itself,
        // so the lookups below search this view's children.
        View rootView = inflater.inflate(R.layout.add_symptom_layout, this);
        mHeader = (TextView) rootView.findViewById(R.id.exercise_header);
        mSaveBtn = (Button) rootView.findViewById(R.id.btn_save);
        mCancelBtn = (Button) rootView.findViewById(R.id.btn_cancel);


        mAddImage = (ImageView) rootView.findViewById(R.id.btn_add_image);
        mImageBadge = (TextView) rootView.findViewById(R.id.photo_badge);

        mAddVoice = (ImageView) rootView.findViewById(R.id.btn_add_voice);
        mVoiceBadge = (TextView) rootView.findViewById(R.id.voice_badge);

        mSymptomField = (AutoCompleteTextView) rootView.findViewById(R.id.et_symptom);
        mIntensity = (Spinner) rootView.findViewById(R.id.spnr_intensity);
        mLocation = (AutoCompleteTextView) rootView.findViewById(R.id.et_location);


        mHeader.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);

        mAddImage.setOnClickListener(this);
        mAddVoice.setOnClickListener(this);

        // Suggestions come from the same symptoms array that getReadingType searches, so picking
        // one gives text that can match exactly.
        ArrayAdapter<String> sympAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.symptoms));
        mSymptomField.setAdapter(sympAdapter);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.exercise_header:
                // Toggles the details section: GONE becomes VISIBLE, and any other visibility,
                // INVISIBLE included, becomes GONE.
                if (findViewById(R.id.exercise_details).getVisibility() == View.GONE) {
                    findViewById(R.id.exercise_details).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.exercise_details).setVisibility(View.GONE);
                }
                break;

            case R.id.btn_save:
                String symptomName = mSymptomField.getText().toString();
                // Only the empty string is rejected; a toast shows err_no_name and no form is
                // built.
                if(symptomName.equals("")){
                    Toast.makeText(getContext(), getContext().getString(R.string.err_no_name), Toast.LENGTH_LONG).show();
                    return;
                }


                FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
                // The category and type are looked up by name, so the form belongs to the SYMPTOM
                // type within the log-entry category.
                Form symptomForm = new Form(FormType.getTypeByName("SYMPTOM", category, v.getContext()), category);
                symptomForm.setTitle(symptomName);

                Field symptomField = new Field(true, "Type", FieldType.TEXT);
                symptomField.setValue(symptomName);
                symptomForm.addField("Type", symptomField, false);

                // Null for a name outside the array's first eleven entries, in which case the form
                // gets no Reading field.
                ReadingType type = getReadingType(mSymptomField.getText().toString());
                if(type != null){
                    Field readingField = new Field(true, "Reading", FieldType.NUMBER);
                    readingField.setReadingType(type);
                    // A matched symptom is recorded as one occurrence, with the unit looked up
                    // from the server string COUNT.
                    readingField.setValue(1);
                    readingField.setUnit(GoalUnit.getUnitByServerString(getContext(), "COUNT"));
                    symptomForm.addField("Reading", readingField, false);
                }

                Field intensityField = new Field(true, "Intensity", FieldType.DROP_DOWN);
                // Spinner positions start at 0, so the stored intensity starts at 1: the third
                // choice saves 3.
                intensityField.setValue(mIntensity.getSelectedItemPosition()+1);
                symptomForm.addField("Intensity", intensityField, false);

                Field locationField = new Field(true, "Location", FieldType.DROP_DOWN);
                // The location is stored as the typed text, although the field is declared as a
                // drop-down.
                locationField.setValue(mLocation.getText().toString());
                symptomForm.addField("Location", locationField, false);

                // Without a listener the form is built and then dropped.
                if (mListener != null) {
                    mListener.onSymptomAdded(symptomForm);
                }

                break;

        }
    }

    public void setListener(OnSymptomAddedListener listener) {
        mListener = listener;
    }

    /**
     * Matches the whole text exactly, case and spaces included. A miss leaves index at -1, which
     * no case handles, so the method returns null. For example, the entry at position 4 gives the
     * FATIGUE reading type.
     */
    private ReadingType getReadingType(String symptom){
        String[] symptoms = getResources().getStringArray(R.array.symptoms);

        int index = -1;

        if (Arrays.asList(symptoms).contains(symptom)) {
            index = Arrays.asList(symptoms).indexOf(symptom);
        }

        switch (index){
            case 0: return ReadingType.getReadingTypeByName(getContext(), "DRYNESS");
            case 1: return ReadingType.getReadingTypeByName(getContext(), "ITCHING");
            case 2: return ReadingType.getReadingTypeByName(getContext(), "BLISTERING");
            case 3: return ReadingType.getReadingTypeByName(getContext(), "PEELING");
            case 4: return ReadingType.getReadingTypeByName(getContext(), "FATIGUE");
            case 5: return ReadingType.getReadingTypeByName(getContext(), "DRY_MOUTH");
            case 6: return ReadingType.getReadingTypeByName(getContext(), "DIFFICULTY_SWALLOWING");
            case 7: return ReadingType.getReadingTypeByName(getContext(), "MOUTH_AND_GUM_SORES");
            case 8: return ReadingType.getReadingTypeByName(getContext(), "STIFFNESS_IN_JAW");
            case 9: return ReadingType.getReadingTypeByName(getContext(), "NAUSEA");
            case 10: return ReadingType.getReadingTypeByName(getContext(), "LYMPHEDEMA");
        }
        return null;
    }

    /**
     * Implemented by the owner to receive the finished form; called once for each Save that passes
     * the name check.
     */
    public interface OnSymptomAddedListener {
        public void onSymptomAdded(Form symptomForm);
    }
}
