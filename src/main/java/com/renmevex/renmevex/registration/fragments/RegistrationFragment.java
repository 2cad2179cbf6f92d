/*
 * Builds and checks a registration form inside a fragment, in one of two layouts chosen by the
 * FULL_PROFILE intent extra: a fixed list of text rows taken from a string array plus one extra
 * partner-code row, or one view per field of a FitNinjaProfile form. onCreateView has to run
 * before any other method, because it inflates the root view, loads the profile and contact info
 * from preferences and builds the rows. The host then calls validateInputs, which in edit mode
 * writes accepted values back to preferences, and after that getRegistrationPassword or
 * saveProfile. setEditMode and setPartnerCode change state that is read both when rows are built
 * and when they are checked.
 */
package com.renmevex.renmevex.registration.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevex.renmevex.FitNinjaLocalDatabase;
import com.renmevex.renmevex.ISequenceActivity;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.registration.FitNinjaProfile;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.ContactInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.DrawableOnTouchListener;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RegistrationFragment extends Fragment {

	private static final String TAG = "RegistrationFragment";

	private TextView mFirstName, mLastName;
    /**
     * Labels for the abbreviated rows. The array index doubles as the row's position and as its
     * view tag.
     */
    private String[] mItems;
	private ContactInfo mContactInfo;
	private Profile mProfile;
	/**
	 * Positions that failed the last abbreviated check. Because that check stops at the first
	 * failure, this list holds at most one entry.
	 */
	private List<Integer> mFailedPositions;
	/**
	 * Set only when the password and its confirmation match during validation, and reset to ""
	 * whenever validation fails.
	 */
	private String mPassword;
	private ISequenceActivity mSequenceActivity;
	private Form mProfileForm;
	private View mMainView;

    private boolean mEditMode;
	private boolean mFullProfile;
    /**
     * Starts as "" rather than null, so validatePartnerCode can upper-case it before anything has
     * been typed.
     */
    private String mPartnerCode = "";

	public void initRegistrationFragment(ISequenceActivity sequenceFragment){
		mSequenceActivity = sequenceFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.fragment_registration, null);

		// The extra is read from the hosting activity's intent, so the layout choice is fixed for
		// the life of this view.
		mFullProfile = getActivity().getIntent().getBooleanExtra("FULL_PROFILE", false);
		mProfile = Profile.fromPreferences(getActivity());
		mContactInfo = ContactInfo.fromPreferences(getActivity());
		mFailedPositions = new ArrayList<Integer>();
		if(mFullProfile){
			mItems = this.getResources().getStringArray(R.array.full_registration);
			buildFullProfile();
		}else{
			mItems = this.getResources().getStringArray(R.array.basic_registration);
			buildAbbrProfile();
		}

        // The contact card is hidden in both modes. Only the rows built into container_fields are
        // shown.
        mMainView.findViewById(R.id.contact_card).setVisibility(View.GONE);

		return mMainView;
	}


    public void setEditMode(boolean mode){
        mEditMode = mode;
    }

    public String getPartnerCode() {
        return mPartnerCode;
    }

    public void setPartnerCode(String partnerCode) {
        mPartnerCode = partnerCode;
    }

	/**
	 * The keyboard is dismissed only when the window has a focused view, because its token is
	 * needed to hide the input method.
	 */
	public boolean validateInputs(){
		// hide keyboard
		if (getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Outside edit mode only the partner code is checked and nothing is saved. In edit mode
		// the validator for the current layout runs, and on success it saves.
		if(!mEditMode){
			return validatePartnerCode();
		}else if(mFullProfile){
			return validateFullProfile();
		}else{
			return validateAbbriviatedProfile();
		}
	}

	public String getRegistrationPassword(){
		return mPassword;
	}

	/**
	 * Only the first message in the list is shown, which is enough because the abbreviated
	 * validator stops after one failure.
	 */
	private void  failInputs(List<String> message) {
		final int titleId = R.string.title_error;
		final String errorMsg = message.get(0);

		 AlertDialog.Builder alertDialog = new  AlertDialog.Builder(getActivity())
            .setTitle(titleId)
            .setMessage(errorMsg)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    dialog.dismiss();
                }
            });

		 alertDialog.show();
	}


	/**
	 * Creates one row per array entry plus one final row for the customer code. Each row's
	 * EditText is tagged with its Integer position, and the validators look rows up by that tag.
	 */
	public void buildAbbrProfile(){
	    LinearLayout container = ((LinearLayout) mMainView.findViewById(R.id.container_fields));
	    container.removeAllViews();

		for (int position = 0; position < mItems.length + 1; position++) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.floatingtext_row, null);
			TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayout);
			final EditText textfield = (EditText) view.findViewById(R.id.floating_text1);
            if(position<mItems.length) {
                textInputLayout.setHint(mItems[position]);

                // Outside edit mode the array rows keep their labels but lose their text boxes,
                // which leaves the customer-code row as the only input.
                if (!mEditMode) {
                    textfield.setVisibility(View.GONE);
                }
            }else{
                textInputLayout.setHint(getResources().getString(R.string.customer_code));
                textfield.setAllCaps(true);
                textfield.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info, 0);
                EditText tmpEdit = textfield;
                // Tapping the info icon on the right edge opens an explanatory dialog about
                // programs.
                textfield.setOnTouchListener(new DrawableOnTouchListener(tmpEdit) {
                    @Override
                    public boolean onDrawableTouch(MotionEvent event, DrawablePosition position) {
                        return onClickDrawable(position,R.string.program_title
                                ,R.string.program_info);

                    }
                });
            }

			// set input types
			switch(position){
			case 0: // first name
				textfield.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				break;
			case 1: // last name
				textfield.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				break;
			case 2: // email
				textfield.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case 4: // password
                EditText tmpEdit= textfield;
                textfield.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                textfield.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info, 0);
                textfield.setOnTouchListener(new DrawableOnTouchListener(tmpEdit) {
                    @Override
                    public boolean onDrawableTouch(MotionEvent event, DrawablePosition position) {
                        return onClickDrawable(position,R.string.password_title
                                ,R.string.password_info);

                    }
                });
                break;
			case 5: // password confirm
				textfield.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
           }


			// The tag is boxed as an Integer so that findViewWithTag(position) in the validators,
			// which autoboxes the int, finds the row by equals.
			textfield.setTag(Integer.valueOf(position));
            // Array rows can be edited only in edit mode. The case 6 branch further down turns row
            // 6 back on in every mode.
            textfield.setEnabled(mEditMode);
			final int finalPos = position;

			// The watcher copies each keystroke into the profile and contact objects, so what is
			// typed survives a rebuild of the rows. Password rows have no case here and are read
			// only during validation.
			textfield.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					switch(finalPos){
					case 0:
						mProfile.setFirstName(s.toString());
						break;
					case 1:
						mProfile.setLastName(s.toString());
						break;
					case 2:
						mContactInfo.setEmail(s.toString());
						break;
					case 3:
						mProfile.setUserName(s.toString());
						break;
                        // Position 6 is the only place the partner code is captured. It matches
                        // the extra customer-code row only when the array has six entries.
                        case 6:{
                            mPartnerCode=s.toString().trim();
                            break;
                        }
                    }

				}

				@Override
				public void afterTextChanged(Editable s) {

				}

			});

			if(mFailedPositions.contains(position)){
			    textfield.setHint(mItems[position]);
			}

			// The watcher is attached before these setText calls, so filling a row also runs the
			// watcher once and writes the same value back.
			switch(position){
			case 0: // first name
			    textfield.setText(mProfile.getFirstName());
			    break;
			case 1: // last name
			    textfield.setText(mProfile.getLastName());
			    break;
			case 2: // email
			    textfield.setText(mContactInfo.getEmail());
			    break;
			case 3: // user name
			    textfield.setText(mProfile.getUserName());
			    break;
			case 4: // password
			    textfield.setText(mPassword);
			    break;
			case 5: // password confirm
			    textfield.setText(mPassword);
			    break;
               case 6:
                    textfield.setText(mPartnerCode);
                   textfield.setEnabled(true);
                    break;
		    }

			((LinearLayout) mMainView.findViewById(R.id.container_fields)).addView(view);
		}
	}

    /**
     * The dialog is shown immediately. The returned instance lets callers dismiss it themselves.
     */
    public AlertDialog buildAlertDialog(Context context,int titleId,int msgId){
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(msgId)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

        return alertDialog.show();
    }
    /**
     * Only a tap on the right-hand drawable opens the dialog. The method always returns false, so
     * the touch is not consumed and the EditText still handles it.
     */
    private boolean onClickDrawable(DrawableOnTouchListener.DrawablePosition position, int messageTitle
            , int message)
    {

        switch(position){
            case RIGHT:
                buildAlertDialog(getActivity(),messageTitle,message);
                break;
        }

        return false;
    }

	/**
	 * Every view comes from the form's field metadata, in the order getMeta().values() returns the
	 * fields. The same order is later used for validation and for building error messages.
	 */
	private void buildFullProfile(){
        LinearLayout container = ((LinearLayout) mMainView.findViewById(R.id.container_fields));
        container.removeAllViews();

        mProfileForm = new FitNinjaProfile(getActivity());

		for(Field field : mProfileForm.getMeta().values()){
		    ((LinearLayout) mMainView.findViewById(R.id.container_fields)).addView(field.generateView(getActivity()));
		}
	}

	/**
	 * Checks the rows in position order and stops at the first failing one, because the loop
	 * condition requires mFailedPositions to be empty. Each accepted value is stored on the
	 * profile or contact info as it is read, but nothing reaches preferences unless every row
	 * passes.
	 */
	private boolean validateAbbriviatedProfile() {
		mFailedPositions = new ArrayList<Integer>();
		List<String> failureMessages = new ArrayList<String>();

		for (int position = 0; position < mItems.length + 1 && mFailedPositions.size() <= 0; position++) {
			EditText inputField = (EditText) mMainView.findViewWithTag(position);
			// A missing row counts as empty input, so the first row without a view fails its
			// emptiness check.
			String input = "";
			if (inputField != null) {
				input = inputField.getText().toString();
			}

			switch (position) {
				case 0:
					mProfile.setFirstName(input);

					// validate not empty
					if (input.equals("")) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_empty_first_name));
						break;
					}

					// validate string length (2-50)
					if ((input.length() < 2 || input.length() > 50)) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_first_name_length));
						break;
					}

					// validate name format
					if (!input.matches("^[A-Za-z0-9-']+$")) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_first_name_format));
						break;
					}
					break;
				case 1:
					mProfile.setLastName(input);

					// validate not empty
					if (input.equals("")) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_empty_last_name));
						break;
					}

					// validate string length (2-50)
					if ((input.length() < 2 || input.length() > 50)) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_last_name_length));
						break;
					}

					// validate name format
					if (!input.matches("^[A-Za-z0-9-']+$")) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_last_name_format));
						break;
					}
					break;
				case 2:
					mContactInfo.setEmail(input);

					if (input.equals("")) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_empty_email));
					} else if (!GenericUtils.validateEmail(input)) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_email_format));
					}
					break;
				case 3:
					// "username,host[,scheme]" switches the service endpoints
					String[] tokens = input.toString().split(",");

					// The new host is stored in static URIs shared by BaseService and
					// ProgramService, so every later service call goes to it. For the input
					// "name,host" the host becomes the trimmed second token, the scheme is left
					// unchanged, and the user name checked below becomes "name".
					if(tokens != null && tokens.length > 1){
						BaseService.HOST = tokens[1].trim();

						if(tokens.length > 2){
							// Unlike the host, the scheme token is used without trimming.
							BaseService.SCHEME = tokens[2];
						}

						BaseService.BASE_URI = new Uri.Builder().scheme(BaseService.SCHEME)
							.authority(BaseService.HOST).path("webservices").build();

						BaseService.HOST_URI = new Uri.Builder().scheme(BaseService.SCHEME)
							.authority(BaseService.HOST).build();

						BaseService.BASE_PORTAL_URI = new Uri.Builder().scheme(BaseService.SCHEME)
							.authority(BaseService.HOST).path("portal").build();

						ProgramService.PROGRAMS_URI = Uri.withAppendedPath(BaseService.BASE_URI, "programs");
						ProgramService.PAYMENTS_URI = Uri.withAppendedPath(BaseService.BASE_URI, "payment");

                        input = tokens[0];
					}
                    mProfile.setUserName(input);

					// validate not empty
					if (input.equals("")) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_empty_username));
						break;
					}

					// validate string length (6-50)
					if ((input.length() < 6 || input.length() > 50)) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_username_length));
						break;
					}

					// validate name format
					if (!input.matches("^[A-Za-z0-9_@.]+$")) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_username_format));
						break;
					}
					break;
				case 4:
					// Rows 0, 1 and 3 are read again from their views. Cases 4 and 5 run only
					// after those rows have passed, so the texts are non-empty. The user-name text
					// is the raw row content, including any comma suffix.
					String firstName = ((EditText) mMainView.findViewWithTag(0)).getText().toString();
					String lastName = ((EditText) mMainView.findViewWithTag(1)).getText().toString();
					String userName = ((EditText) mMainView.findViewWithTag(3)).getText().toString();

					// validate not empty
					if (input.equals("")) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_empty_password));
						break;
					}

					// validate string length (6 - 50)
					if ((input.length() < 6 || input.length() > 50)) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_password_length));
						break;
					}

					// password must not contain the names
					if (input.contains(firstName) || input.contains(lastName) || input.contains(userName)) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_password_format));
						break;
					}
					break;
				case 5:
					String password = ((EditText) mMainView.findViewWithTag(4)).getText().toString();

					// validate not empty
					if (input.equals("")) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_empty_password_confirmation));
						break;
					}

					// The password is kept only when the confirmation matches, so
					// getRegistrationPassword returns a value only after a full successful pass.
					if (!input.equals(password)) {
						mFailedPositions.add(position);
						failureMessages.add(getString(R.string.err_password_mismatch));
					} else {
						mPassword = password;
					}
					break;
			}
		}

		if (mFailedPositions.size() > 0) {
			failInputs(failureMessages);
			mPassword = "";
			return false;
		}

		// Preferences are written only after every row has passed. On failure the in-memory
		// objects keep the partly accepted values.
		mProfile.saveChanges(getActivity());
		mContactInfo.saveChanges(getActivity());
		return true;
	}

	private boolean validatePartnerCode() {
		// The partner code is upper-cased before the lookup, so typing it in lower case still
		// matches a stored active code. A missing set lets any code through.
		Set<String> programCodes = AppPrefs.getInstance(getActivity()).getStringSet("active_programs");
		if(programCodes!=null && programCodes.contains(mPartnerCode.toUpperCase())){
			final String errorMsg = getActivity().getString(R.string.error_active_program_subscription);
			android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity())
					.setTitle(R.string.title_error)
					.setMessage(errorMsg)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							});
			alertDialog.show();
			return false;
		}

		return true;
	}

	/**
	 * Unlike the abbreviated check, every field is examined, so the error dialog can list all
	 * failing reasons at once.
	 */
	private boolean validateFullProfile(){
		boolean isValid = true;

		for(Field formField : mProfileForm.getMeta().values()){
			try{
	    		// Number and decimal values are parsed from their text form into Integer or Float
	    		// before isValid runs. Text that cannot be parsed throws, is logged, and marks the
	    		// form as invalid.
	    		if(formField.getType() == FieldType.NUMBER && formField.getValue() != null){
	    			formField.setValue(Integer.parseInt(String.valueOf(formField.getValue())));
	    		}else if(formField.getType() == FieldType.DECIMAL && formField.getValue() != null){
	    			formField.setValue(Float.parseFloat(String.valueOf(formField.getValue())));
	    		}

	    		if(!formField.isValid(getActivity())){
	    			isValid = false;
	    		}
	    	}catch(Exception exp){
	    		isValid = false;
	    		LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
	    	}
		}

		if(!isValid){
			String errorMsg = "";

			// Each field with a reason adds one bullet line. For example, two failing fields give
			// "• reason1\n• reason2\n".
			for(Field field : mProfileForm.getMeta().values()){
				if(field.getReason() != ""){
					errorMsg += "\u2022 " + field.getReason() + "\n";
				}
			}

			 android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity())
		            .setTitle(R.string.title_error)
		            .setMessage(errorMsg)
		            .setPositiveButton(android.R.string.ok,
		                    new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog,
		                        int which) {
		                    dialog.dismiss();
		                }
		            });

			 alertDialog.show();
		}

		return isValid;
	}

	/**
	 * Only the full layout needs saving here, because the abbreviated validator has already saved
	 * its data.
	 */
	public void saveProfile(){
		if(mFullProfile){
			saveFullProfile();
		}
	}

	/**
	 * First stores the form entry, then creates a weight journal entry dated now and a reading
	 * under it, taking the weight value from stored health info and the LBS unit.
	 */
	private void saveFullProfile(){
		// save profile data locally
		mProfileForm.saveEntry(getActivity());

		// create weight log
		FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
		ContentValues values = new ContentValues();

		values.put("form_id", FormType.getTypeByName("WEIGHT", category, getActivity()).getTypeId());

		long journalId = -1;
		long dateInMillis = System.currentTimeMillis();
		values.put("parent_id", -1);
		values.put("server_id", -1);
		values.put("date", dateInMillis);

		try{
			// The new journal id is parsed from the last path segment of the returned URI. If the
			// insert or the parse throws, the error is logged and journalId stays at -1, which the
			// reading insert below then uses.
			journalId = Long.parseLong(getActivity()
				.getContentResolver()
				.insert(FitNinjaLocalDatabase.getJournalUri(), values).getLastPathSegment());
		}catch(Exception exp){
			LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
		}
		// The same ContentValues object is cleared and reused, so the journal columns do not leak
		// into the reading row.
		values.clear();

		values.put("journal_id", journalId);
		values.put("goal_unit", GoalUnit.getUnitByServerString(getActivity(), "LBS").getId());
		values.put("reading_value", HealthInfo.fromPreferences(getActivity()).getWeightImperial());
		getActivity()
			.getContentResolver()
			.insert(Uri.withAppendedPath(FitNinjaLocalDatabase.getJournalUri(), String.format("%d/reading", journalId)), values);
	}
}
