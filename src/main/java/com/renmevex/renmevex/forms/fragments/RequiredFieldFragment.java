/*
 * Builds the form-entry rows for the form held by the hosting FormActivity and keeps the
 * medication widgets in step with that form's Field model. buildFields clears the container and
 * applies defaults for each form type. It then either renders each field at once or groups fields
 * by display order and renders the groups in ascending order, with buildSingleField rendering each
 * one. For medication forms, buildSingleField keeps references to the strength, unit, type, dose
 * and missed-dose-reason widgets. The autocomplete selection handler and handleFieldUpdate later
 * change those widgets, so they only work after buildFields has run, and buildFields itself needs
 * the view stored by onViewCreated.
 */
package com.renmevex.renmevex.forms.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.ble.lib.Device;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.Target;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meds.MedicationInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Every method that reads the form casts getActivity() to FormActivity, so this fragment must be
 * hosted by that activity.
 */
public class RequiredFieldFragment extends Fragment 
{
	private static final String TAG = "RequiredFieldFragment";
	/**
	 * Stored in onViewCreated and dereferenced by buildFields, so buildFields must not be called
	 * before the view exists.
	 */
	private View mMainView;
	private LinearLayout mBPRow;
	/**
	 * Set only when a LIVE_SEARCH field labelled MedLogEntry is built for a medication data
	 * source; the selection handler writes the chosen name into it.
	 */
	private AutoCompleteTextView mMedicineName;
	/**
	 * The MedGoalUnit spinner, captured during a medication build; selection of a stored medicine
	 * moves it to that medicine's unit and locks it.
	 */
	private Spinner mGoalUnit;
	/**
	 * The strength text box of the strengthValue reading; filled and locked when a stored medicine
	 * is picked.
	 */
	private EditText mStrength;
	private Spinner mMedicationType;
	/**
	 * Row of the MEDICATION reading; hidden when built and shown again only when MedConsumption
	 * changes to option index 1.
	 */
	private View mDose;
	/**
	 * Row of the ReasonForMissedDose meta field; hidden when built and shown only for
	 * MedConsumption option index 2.
	 */
	private View mReasonForMissedDose;
	

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RequiredFieldFragment() 
    {
        super();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent, and the returned view reaches onViewCreated, where it becomes
        // mMainView.
        return inflater.inflate(R.layout.fragment_required_fields, null);
    }
    
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
    }

    public void buildFields() 
    {
		LinearLayout ll = (LinearLayout)mMainView.findViewById(R.id.container_required_fields);
		// Clearing first lets buildFields be called again to rebuild the rows instead of appending
		// a second copy.
		ll.removeAllViews();
		if ( mBPRow != null ) mBPRow = null;
		Form form = ((FormActivity)getActivity()).getForm();
		if (form.getType().getTypeId() == FormType.MEDICATION)
		{
			// Forcing this type routes MedLogEntry into the autocomplete branch of
			// buildSingleField; medication forms must carry a MedLogEntry meta field for this line
			// to succeed.
			form.getMeta().get("MedLogEntry").setType(FieldType.LIVE_SEARCH);
		}
		if (form.getType().getTypeId() == FormType.SLEEP){
			
			// Default the sleep start to 22:00 of the previous day
			Calendar yesterday = Calendar.getInstance();
			// Steps back 86,400,000 ms and then keeps that day's date with the time replaced: at
			// 09:30 on the 12th the result is 22:00:00 on the 11th.
			yesterday.setTimeInMillis(System.currentTimeMillis() - (24 * 60 * 60 * 1000));
			yesterday.set(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE), 22, 00, 00);
			
			String dateStr = DateUtils.prettifyDateTime(getActivity(), yesterday.getTimeInMillis());
			
			// The default is written only when no value exists yet, so a value already on the
			// field survives a rebuild.
			if (form.getReadings().get("SLEEP_DURATION").getValue() == null) {
				form.getReadings().get("SLEEP_DURATION").setHint(dateStr);
				form.getReadings().get("SLEEP_DURATION").setValue(yesterday.getTimeInMillis());
			}
			
		}
		List<Integer> keyset = new ArrayList<Integer>();
		LinkedHashMap<Integer, List<Field>> sortedList = new LinkedHashMap<Integer, List<Field>>();
		LinkedHashMap<Integer, Field> orderedList = new LinkedHashMap<Integer, Field>();
		for ( Object obj : form.getReadings().values() )
		{
			Field next = (Field)obj;
			// Forms that are neither native nor named CUSTOM_FORM render readings immediately in
			// map order; the others defer them to the display-order grouping below.
			if ( !FormType.isNativeForm((int)form.getType().getTypeId()) && form.getType().getName().compareToIgnoreCase("CUSTOM_FORM") != 0 )
			{
				buildSingleField(next,form,ll);
			} else {
				// Fields that share a display order are kept together under one key, in the
				// order they were added.
				addSortedField(sortedList, keyset, next.getDisplayOrder(), next);
			}
		}
		// Asset fields are never rendered. A custom form's meta fields are shifted one display
		// slot later: a meta field with order 2 joins the group of readings with order 3 and,
		// being added after them, is drawn after them.
		for ( Object obj : form.getMeta().values() )
		{
			Field next = (Field)obj;
			if ( !next.isAsset() ) {
				if ( FormType.isNativeForm((int)form.getType().getTypeId()) ) {
					addSortedField(sortedList, keyset, next.getDisplayOrder(), next);
				} else if (form.getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0) {
					addSortedField(sortedList, keyset, next.getDisplayOrder()+1, next);
				} else {
					buildSingleField(next,form,ll);
				}
			}
		}
		if ( FormType.isNativeForm((int)form.getType().getTypeId()) || form.getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0 )
		{
			// Keys are sorted ascending; inside each group fields keep insertion order, so
			// readings come before meta fields that share a key.
			Collections.sort(keyset);
			for ( Integer next2 : keyset )
			{
				for ( Field next : sortedList.get(next2) )
					buildSingleField(next,form,ll);
			}
		}
	}

	/**
	 * keyset gets each distinct key once, when its group list is created, so sorting keyset and
	 * walking it visits every group exactly once; duplicate keys only append to the existing list.
	 */
	private void addSortedField(LinkedHashMap<Integer, List<Field>> sortedList, List<Integer> keyset, Integer key, Field field)
	{
		if ( !sortedList.containsKey(key) ) {
			sortedList.put(key, new ArrayList<Field>());
			keyset.add(key);
		}
		sortedList.get(key).add(field);
	}

	/**
	 * Renders a field only if it is required, or if the form is named CUSTOM_FORM, and never when
	 * its type is HIDDEN. LIVE_SEARCH fields become autocomplete rows, a field labelled with the
	 * meal form name gets a spinner with its required mark shown, and any other field gets its
	 * generated view plus the weight and medication handling below.
	 */
	public void buildSingleField(Field next, Form form, LinearLayout ll)
	{
		
		if ( (next.isRequired() || form.getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0) && next.getType() != FieldType.HIDDEN ) {
			Log.e(TAG,"Required field : " + next.getLabel());
			if ( next.getType() == FieldType.LIVE_SEARCH )
			{
				// The autocomplete box is looked up by android.R.id.text1 inside the generated
				// row, and it is disabled when the form has a positive server id or journal id.
				LinearLayout asRow = (LinearLayout)next.generateView(getActivity());
				AutoCompleteTextView view = (AutoCompleteTextView)asRow.findViewById(android.R.id.text1);
				addAutocomplete(view,next.getLabel(),form.getType());
				if ( form.getServerId() > 0 || form.getJournalId() > 0 ) view.setEnabled(false);
				ll.addView(asRow);
				if(form.getType().getDataSourceId() == FormType.DataSource.MEDICATION.getId() && next.getLabel().equals("MedLogEntry")) {
					mMedicineName =  view;
				}
			} else if(next.getLabel().compareToIgnoreCase(getResources().getString(R.string.meal_form_name)) == 0) {
				View view = next.generateView(getActivity());
				Spinner spinner = (Spinner)view.findViewById(R.id.spinner);
				// This branch makes the required mark visible explicitly for the meal row.
				TextView reqMark = (TextView)view.findViewById(R.id.required_mark);
				reqMark.setVisibility(View.VISIBLE);
				ll.addView(view);
			} else {
				// For a weight reading on a form whose journal id is -1, the saved last_weight
				// preference is prefilled: "72.5" becomes 72.5f. Text that does not parse is
				// logged and the field keeps its value.
				if ( next.getReadingType() != null && next.getReadingType().getLabel().compareToIgnoreCase("WEIGHT") == 0 && form.getJournalId() == -1 ) {
					String saved_weight = AppPrefs.getInstance(getActivity()).getString("last_weight");
					if ( saved_weight != null && saved_weight.length() > 0 ) {
						try {
							Float f_weight = Float.parseFloat(saved_weight);
							next.setValue(f_weight);
						} catch (Exception exp) {
							LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
						}
					}
				}
				View view = next.generateView(getActivity());
				// Custom forms also render optional fields, so their required mark is hidden; the
				// null check covers views that have no such mark.
				if(form.getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0 && !next.isRequired()) {
					TextView reqMark = (TextView)view.findViewById(R.id.required_mark);
					if(reqMark != null)
						reqMark.setVisibility(View.GONE);
				}
				if ( form.getType().getDataSourceId() == FormType.DataSource.MEDICATION.getId() ) 
				{ 
					Boolean disabled = false;
					// Same rule as the autocomplete box: a positive server id or journal id locks
					// the medication inputs.
					if ( form.getServerId() > 0 || form.getJournalId() > 0 ) disabled = true;
					if ( next.getLabel().equals("strengthValue") ) 
					{
						mStrength = (EditText)view.findViewById(android.R.id.text1); 
						// Building the strength row also copies its unit's server string into
						// MedGoalUnit so the unit spinner starts consistent; this needs a
						// MedGoalUnit meta field to exist.
						form.getMeta().get("MedGoalUnit").setValue(next.getUnit().getServerString());
						mStrength.setEnabled(!disabled);
					} else if ( next.getLabel().equals("MedGoalUnit") ) {	
						mGoalUnit = (Spinner)view.findViewById(R.id.spinner);
						mGoalUnit.setEnabled(!disabled);
					} else if ( next.getLabel().equals("MedType") ) {
						mMedicationType = (Spinner)view.findViewById(R.id.spinner);
						mMedicationType.setEnabled(!disabled);
					} else if ( next.getLabel().equals("MEDICATION") ) {
						// The dose and reason rows start hidden; handleFieldUpdate shows at most
						// one of them depending on the MedConsumption choice.
						mDose = view;
						mDose.setVisibility(View.GONE);
					} else if ( next.getLabel().equals("ReasonForMissedDose") ) { 
						mReasonForMissedDose = view;
						mReasonForMissedDose.setVisibility(View.GONE);
					}
					
				}
				ll.addView(view);
			} 
		}
	}
	
	/**
	 * Applies the same positive-server-or-journal-id rule to the Field model through setDisabled
	 * rather than to widgets. Each field is null-checked so forms lacking some of them are
	 * skipped; MEDICATION and ReasonForMissedDose are touched only once they have a view. It also
	 * re-syncs MedGoalUnit to the strength unit.
	 */
	public void disableMedicationFields()
	{
		Form form = ((FormActivity)getActivity()).getForm();
		Boolean disabled = false;
		if ( form.getServerId() > 0 || form.getJournalId() > 0 ) disabled = true;
		if ( form.getReadings().get("strengthValue") != null &&
			 form.getMeta().get("MedGoalUnit") != null )
		{
			form.getMeta().get("MedGoalUnit").setValue(form.getReadings().get("strengthValue").getUnit().getServerString());
			form.getReadings().get("strengthValue").setDisabled(disabled);
			form.getMeta().get("MedGoalUnit").setDisabled(disabled);			
		} 
		if ( form.getMeta().get("MedType") != null ) { form.getMeta().get("MedType").setDisabled(disabled); }
		if ( form.getMeta().get("MedLogEntry") != null ) { form.getMeta().get("MedLogEntry").setDisabled(disabled); };
		if ( form.getReadings().get("MEDICATION") != null &&
			 form.getReadings().get("MEDICATION").getView() != null ) { form.getReadings().get("MEDICATION").setDisabled(disabled); } ;
		if ( form.getMeta().get("ReasonForMissedDose") != null && 
			 form.getMeta().get("ReasonForMissedDose").getView() != null ) { form.getMeta().get("ReasonForMissedDose").setDisabled(disabled); };
	}
	
    @Override
    public void onStart() 
    {
        super.onStart();
        
    }
	
    @Override
    public void onPause() 
    {  
        super.onPause();
    }
    
    @Override
    public void onResume() 
    {  
        super.onResume();
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        // Kept before calling super so buildFields can find the container inside this view.
        mMainView = view;
        
        super.onViewCreated(view, savedInstanceState);
    }
    
    public void showDevice(Device device) 
    {
		Context context = getActivity();
		// When the fragment has no activity, the context falls back to the parent fragment's
		// activity, if there is a parent.
		if(context == null)
		{
			if ( this.getParentFragment() != null ) {
				context = this.getParentFragment().getActivity();
			}
		}
    }
    

    
    /**
     * The text a stored medicine is listed and picked by: name X, strength 5.0 and unit mg give
     * "X, 5.0 mg".
     */
    private static String medicineText(MedicationInfo medicine) {
        return medicine.getName() + ", "+ medicine.getStrength() + " " + medicine.getStrengthUnit();
    }

    /**
     * MULTIPLE_SYMPTOMS forms get suggestions from the symptoms string array. Medication data
     * sources get the stored medicines, each deserialized and shown via medicineText. Other form
     * types get no adapter but still receive both listeners.
     */
    private void addAutocomplete(AutoCompleteTextView view, String field_label, FormType ft) {
    	FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
    	if (ft.getTypeId() == FormType.MULTIPLE_SYMPTOMS){
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.symptoms));
    		view.setAdapter(adapter);
    	} else if(ft.getDataSourceId() == FormType.DataSource.MEDICATION.getId()) {
    		HealthInfo hl = HealthInfo.fromPreferences(getActivity());
    		List<String> medValues = new ArrayList<String>();
    		for (Object med : hl.getMedicines().values()) {
    			String serializedMedicine  = med.toString(); 
    			// Entries whose text is empty or equals "medications" are not deserialized; a
    			// formatted result equal to that word is also dropped below.
    			if ( !serializedMedicine.equals("medications") && !serializedMedicine.equals("") ) {
    				MedicationInfo medicineInfo = MedicationInfo.deSerialize(serializedMedicine);
    				String medValueSTr = medicineText(medicineInfo);
    				if(!medValueSTr.equals("medications")) medValues.add(medValueSTr);
    			}
    		}
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_dropdown_item_1line, medValues);
    		view.setAdapter(adapter);
    	}
    	view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    // Selection compares the display text with each stored medicine's medicineText. The stored
    // medicines are searched for a case-insensitive match, and the search stops at the first one.
    view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              Form form = ((FormActivity)getActivity()).getForm();
             if ( form.getType().getDataSourceId() == FormType.DataSource.MEDICATION.getId() ) 
             { 
        		HealthInfo hl = HealthInfo.fromPreferences(getActivity());
        		List<String> medValues = new ArrayList<String>();
        		// The chosen row's display text, compared below against each stored medicine's
        		// formatted text.
        		String hotMedName = parent.getAdapter().getItem(position).toString();
        		MedicationInfo medInfo = null;
        		for (Object med : hl.getMedicines().values()) {
        			String serializedMedicine  = med.toString(); 
        			if ( !serializedMedicine.equals("medications") && !serializedMedicine.equals("") ) {
        				medInfo = MedicationInfo.deSerialize(serializedMedicine);
			            try {
				            if(hotMedName.equalsIgnoreCase(medicineText(medInfo))) {
				            	// A match pushes that medicine's goal summary to the parent form
				            	// fragment before the loop stops.
				            	setMedicationGoal(medInfo);
				            	break;
				            }
			            } catch (Exception exp) {
			            	// A medicine that fails to compare ends up here and is logged. The
			            	// search then moves on to the next medicine.
			            	LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
			            }
        			}
        		}
        		LinkedHashMap<String, Field> meta = form.getMeta();
    			LinkedHashMap<String, Field> reads = form.getReadings();
        		// After a match, medInfo holds the matched medicine, and its name, strength and
        		// unit fill the strength, unit, type and log-entry fields below.
        		String medName = medInfo.getName();
        		String medStrength = String.valueOf(medInfo.getStrength());
        		String unitValue = medInfo.getStrengthUnit();
        		
        		Field strength =  reads.get("strengthValue");
        		Field medicationType = meta.get("MedType");
        		Field medicationGoalUnit = meta.get("MedGoalUnit");
        		Field medicationDose =  reads.get("MEDICATION");
        		TrackerManager tm = TrackerManager.getInstance(getActivity());
        		// The tracker is looked up by the medicine's id. When one exists, its first
        		// target's minimum, truncated to int, becomes the dose value and dose subfield 0,
        		// and subfield 1 gets the target unit's server string: a minimum of 2.0 gives 2.
        		Tracker medTrack = tm.getMedicationTrackerFromMedInfo(medInfo.getId());
        		if(medTrack != null) {
        			Target target = medTrack.getTargets().get(0);
        			int doseTrackerValue = (int)target.getMin();
        			medicationDose.setValue(doseTrackerValue);
        			medicationDose.getSubFields().get(0).setValue(doseTrackerValue);
        			medicationDose.getSubFields().get(1).setValue(target.getGoalUnit().getServerString());
        		}
        		// The unit spinner position is the unit's index among the MedGoalUnit options, so
        		// the spinner and the model field carry the same unit.
        		mGoalUnit.setSelection(medicationGoalUnit.getOptions().indexOf(unitValue));
        		medicationGoalUnit.setValue(unitValue);
        		mMedicineName.setText(medName);
        		mStrength.setText(medStrength);
        		strength.setValue(medStrength);
        		strength.setUnit(GoalUnit.getUnitByServerString(getActivity(),unitValue));
        		// The strength, unit and type now come from the stored medicine, so their widgets
        		// are locked; TYPE_NULL also stops the keyboard from opening on the strength box.
        		mStrength.setEnabled(false);
        		mStrength.setInputType(InputType.TYPE_NULL);
        		mGoalUnit.setEnabled(false);
        		mMedicationType.setEnabled(false);
        		
        		String medTypeStr = medInfo.getMedType();
        		medicationType.setValue(medTypeStr);
        		mMedicationType.setSelection(medicationType.getOptions().indexOf(medTypeStr));
        		
        		// The log entry stores the bare name, not the "name, strength unit" display text
        		// that was picked.
        		meta.get("MedLogEntry").setValue(medName);
        		
             }
            }
     });
    
    	
    }
    
    /**
     * Builds a one-line goal: name X, target minimum 2.0, strength 5.0 mg and three reminders give
     * "X: 2 Dose, 5.0 mg, 3 times in 1 day", and null reminders count as 0. Nothing happens
     * without a tracker, an activity or a parent fragment, and the parent must be a FormFragment.
     */
    private void setMedicationGoal(MedicationInfo medInfo) {
        TrackerManager tm = TrackerManager.getInstance(getActivity());
        Tracker medTrack = tm.getMedicationTrackerFromMedInfo(medInfo.getId());
        if(medTrack != null) {
        	int remindersize = 
         		   medTrack.getReminders() == null 
         		   	? 0 : medTrack.getReminders().size();
            int targetValue = (int) medTrack.getTargets().get(0).getMin();
            String goalText = 
         		   medInfo.getName()+": "+targetValue+" Dose, "+medInfo.getStrength()+" "+medInfo.getStrengthUnit()+", "+
         		    remindersize + " times in 1 day";
            
            FormActivity parent = (FormActivity)getActivity();
            if(parent != null) {
            	FormFragment fragment = (FormFragment)this.getParentFragment();
            	if(fragment != null) {
            		ArrayList<String> goallist = new ArrayList<String>();
            		goallist.add(goalText);
            		fragment.setTrackerGoalList(goallist);
            		// The list is handed over first, and setLogEntryTrackerGoal is called
            		// afterwards.
            		fragment.setLogEntryTrackerGoal();
            	}
    	   	}
        }
    }

	/**
	 * Reacts only to changes of meta fields on medication forms. For MedConsumption, option index
	 * 1 shows the dose and makes it required while clearing and hiding the reason. Index 2 does
	 * the reverse, and index 3 hides and clears both and requires neither; any other index changes
	 * nothing. A MedGoalUnit change moves the strength unit to match.
	 */
	public void handleFieldUpdate(String PropertyName) {
		Form form = ((FormActivity)getActivity()).getForm();
		LinkedHashMap<String, Field> meta = form.getMeta();
		LinkedHashMap<String, Field> reads = form.getReadings();
		Field changedField = meta.get(PropertyName);
		if( changedField != null &&
			form.getType().getDataSourceId() == FormType.DataSource.MEDICATION.getId() ) 
		{
	    	if ( PropertyName.compareToIgnoreCase("MedConsumption") == 0 )
	    	{
	        	if ( changedField.getOptionsIndex() == 1 )
	        	{
	        		meta.get("ReasonForMissedDose").setDisabled(true);
	        		meta.get("ReasonForMissedDose").setRequired(false);
	            	meta.get("ReasonForMissedDose").setValue("");
					((EditText)mReasonForMissedDose.findViewById(android.R.id.text1)).setEnabled(false);
					mReasonForMissedDose.setVisibility(View.GONE);
					((EditText)mReasonForMissedDose.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_NULL);
					((EditText)mReasonForMissedDose.findViewById(android.R.id.text1)).setText("");
					
	        		Field dose = reads.get("MEDICATION");
	        		dose.setDisabled(false);
	        		dose.setRequired(true);
	        		// The dose unit choices depend on MedType: CAPSULE, PILLS or TABLET allow only
	        		// "count", while any other or missing type allows count, ml, oz and mg.
	        		// Subfield 1 of MEDICATION holds the unit.
	        		String strValueStr = "";
					if(meta.get("MedType").getValue() != null){
						strValueStr = meta.get("MedType").getValue().toString();
					}
					List<String> optionsStr = new ArrayList<String>();
					if(strValueStr.equalsIgnoreCase("CAPSULE")
							|| strValueStr.equalsIgnoreCase("PILLS")
							|| strValueStr.equalsIgnoreCase("TABLET")){
						optionsStr.add("count");
					}else{
						
						optionsStr.add("count");
						optionsStr.add("ml");
						optionsStr.add("oz");
						optionsStr.add("mg");
					}
					reads.get("MEDICATION").getSubFields().get(1).setOptions(optionsStr);

	        		// The dose box is refilled from the model so a value entered earlier reappears
	        		// when the row is shown again.
	        		if ( reads.get("MEDICATION").getValue() != null ) {
		        		((EditText)mDose.findViewById(android.R.id.text1)).setText(reads.get("MEDICATION").getValue().toString());
	        		} else {
		        		((EditText)mDose.findViewById(android.R.id.text1)).setText("");
	        		}
	        		((EditText)mDose.findViewById(android.R.id.text1)).setEnabled(true);
					mDose.setVisibility(View.VISIBLE);
					((EditText)mDose.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_CLASS_TEXT);
					
					
	        	} 
	        	else if ( changedField.getOptionsIndex() == 2 ) 
	        	{
	        		reads.get("MEDICATION").setRequired(false);
					meta.get("ReasonForMissedDose").setRequired(true);
	        		((EditText)mDose.findViewById(android.R.id.text1)).setText("");
					mDose.setVisibility(View.GONE);
					((EditText)mDose.findViewById(android.R.id.text1)).setEnabled(false);
					((EditText)mDose.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_NULL);
					meta.get("ReasonForMissedDose").setDisabled(false);
					meta.get("ReasonForMissedDose").setValue(meta.get("ReasonForMissedDose").getValue());
	        		// The reason box is refilled from the model value, or cleared when there is
	        		// none.
	        		if ( meta.get("ReasonForMissedDose").getValue() != null ) {
		        		((EditText)mReasonForMissedDose.findViewById(android.R.id.text1)).setText(meta.get("ReasonForMissedDose").getValue().toString());
	        		} else {
		        		((EditText)mReasonForMissedDose.findViewById(android.R.id.text1)).setText("");
	        		}
	        		((EditText)mReasonForMissedDose.findViewById(android.R.id.text1)).setEnabled(true);
					mReasonForMissedDose.setVisibility(View.VISIBLE);
					((EditText)mReasonForMissedDose.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_CLASS_TEXT);
					
	        		
	        	}
	        	else if ( changedField.getOptionsIndex() == 3 ) 
	        	{  
	        		meta.get("ReasonForMissedDose").setDisabled(true);
	            	meta.get("ReasonForMissedDose").setValue("");
	            	meta.get("ReasonForMissedDose").setRequired(false);
					reads.get("MEDICATION").setRequired(false);
					
					((EditText)mReasonForMissedDose.findViewById(android.R.id.text1)).setText("");
					((EditText)mReasonForMissedDose.findViewById(android.R.id.text1)).setEnabled(false);
					mReasonForMissedDose.setVisibility(View.GONE);
					((EditText)mReasonForMissedDose.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_NULL);
					
					((EditText)mDose.findViewById(android.R.id.text1)).setText("");
					((EditText)mDose.findViewById(android.R.id.text1)).setEnabled(false);
					mDose.setVisibility(View.GONE);
					((EditText)mDose.findViewById(android.R.id.text1)).setInputType(InputType.TYPE_NULL);
	        	
	        	}
	    	} 
	    	else if ( PropertyName.compareToIgnoreCase("MedGoalUnit") == 0 ) 
	    	{
	    		// The changed field must have a value; its server string is turned into a GoalUnit
	    		// for the strength reading.
	    		reads.get("strengthValue").setUnit(GoalUnit.getUnitByServerString(getActivity(), changedField.getValue().toString()));
	    	}
		}
    	
	}
}
