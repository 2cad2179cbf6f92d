/*
 * Collects a form entry's optional extras on a screen hosted by FormActivity: a text note, a
 * manual calorie number, a voice note, photos, a provider message link, and any non-required
 * fields of the host's Form. The mAssets list is shared by the click handlers, the popup delete
 * callbacks and the saved-state round trip, and displayAssets redraws the badges from it and from
 * the form's meta values. buildFields reads the host's Form, orders its fields, turns each into a
 * view through buildSingleField, and then refreshes the badges. onCreateView must run before any
 * method that touches views, and getActivity must be a FormActivity whenever those methods run.
 */
package com.renmevex.renmevex.forms.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.leftmenuitems.ProviderMsgActivity;
import com.renmevex.renmevex.messaging.MessageWebActivity;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.LogModes;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.AudioRecordDialog;
import com.renmevex.renmevex.vibrentservice.media.ImagePopupWindow;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.media.MediaManager.AssetType;
import com.renmevex.renmevex.vibrentservice.media.NumberPopupWindow;
import com.renmevex.renmevex.vibrentservice.media.VoicePopupWindow;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.util.AudioUtils;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Listens for clicks on its own buttons, delete callbacks from the image and voice popups, and
 * text changes in the note box.
 */
public class OptionalFieldFragment extends Fragment implements
		View.OnClickListener, ImagePopupWindow.OnImageDeleteListener,
		VoicePopupWindow.OnVoiceNoteDeleteListener, TextWatcher {

	private static final String TAG = "OptionalField";
	private LinearLayout mView;
	private EditText mTextNote;
	private LinearLayout mTextNoteLayout;
	private ImageView mTextButton;
	private ImageView mNumberButton;
	private ImageView mVoiceButton;
	private ImageView mPhotoButton;
	private ImageView mProviderButton;
	private TextView mProviderLabelView;
	private ProgressBar mImageSamplingProgress;

	private TextView mTextBadge;
	private TextView mNumberBadge;
	private TextView mVoiceBadge;
	private TextView mPhotoBadge;

	/**
	 * Holds at most one open popup at a time: onClick dismisses whatever is showing before it
	 * handles the new click.
	 */
	private PopupWindow mPopupWindow;

	/**
	 * Media attachments, counted by displayAssets to draw the photo and voice badges; replaced by
	 * initOptionalFieldFragment or by the list restored in onCreateView.
	 */
	private ArrayList<Asset> mAssets = new ArrayList<Asset>();
	/**
	 * Set to true whenever the photo button opens the chooser or the image popup; only
	 * setRequestedAsset clears it.
	 */
	private boolean mRequestedAsset;

	/**
	 * The BMI input that buildSingleField disables and hides when the form has both weight and BMI
	 * readings.
	 */
	private EditText mBMI;

	/**
	 * Keeps the caller's list reference rather than a copy, so later additions and removals here
	 * also change the caller's list.
	 */
	public void initOptionalFieldFragment(final ArrayList<Asset> assets) {
		mAssets = assets;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = (LinearLayout) inflater.inflate(R.layout.fragment_optional_fields, null);

		mTextNoteLayout = (LinearLayout) mView.findViewById(R.id.textnote_layout);

		mTextButton = (ImageView) mView.findViewById(R.id.btn_add_text);
		mTextBadge = (TextView) mView.findViewById(R.id.text_badge);

		mNumberButton = (ImageView)mView.findViewById(R.id.btn_add_cal);
		mNumberBadge = (TextView)mView.findViewById(R.id.cal_badge);
		mTextNote = (EditText) mView.findViewById(R.id.textnote);
		mVoiceButton = (ImageView) mView.findViewById(R.id.btn_add_voice);
		mVoiceBadge = (TextView) mView.findViewById(R.id.voice_badge);
		mPhotoButton = (ImageView) mView.findViewById(R.id.btn_add_image);
		mPhotoBadge = (TextView) mView.findViewById(R.id.photo_badge);
		mProviderButton = (ImageView) mView.findViewById(R.id.btn_provider);
		mProviderLabelView = (TextView) mView.findViewById(R.id.lbl_provider);
		mImageSamplingProgress = (ProgressBar) mView.findViewById(R.id.prg_image_sampling);

		// Checked only once when the view is built, so the provider row stays hidden even if
		// providers are selected later.
		if (!ProviderDTOList.getInstance().hasSelectedProviders()) {
			mView.findViewById(R.id.layout_provider).setVisibility(View.GONE);
		}

		mTextButton.setOnClickListener(this);
		mVoiceButton.setOnClickListener(this);
		mPhotoButton.setOnClickListener(this);
		mProviderButton.setOnClickListener(this);

		mNumberButton.setOnClickListener(this);
		 mNumberBadge.setOnClickListener(this);

		// After recreation the list saved in onSaveInstanceState replaces any list passed to
		// initOptionalFieldFragment.
		if (savedInstanceState != null) {
			mAssets = savedInstanceState.getParcelableArrayList("ASSETS");
			for (Asset asset : mAssets) {
				Log.i(TAG, "Asset type name : " +asset.getAssetType().name());
			}
		}

		return mView;
	}

	/**
	 * While images are being sampled the photo button turns INVISIBLE, keeping its space, so the
	 * spinner can stand in for it without shifting the row.
	 */
	public void setSamplingProgress(boolean status) {
		if (status) {
			mImageSamplingProgress.setVisibility(View.VISIBLE);
			mPhotoButton.setVisibility(View.INVISIBLE);
		} else {
			mImageSamplingProgress.setVisibility(View.GONE);
			mPhotoButton.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Redraws every badge from scratch: all four are hidden first, then each is shown again only
	 * if the form meta or the asset list calls for it.
	 */
	public void displayAssets() {
		mTextBadge.setVisibility(View.GONE);
		mVoiceBadge.setVisibility(View.GONE);
		mPhotoBadge.setVisibility(View.GONE);
		mNumberBadge.setVisibility(View.GONE);

		Form form = ((FormActivity) getActivity()).getForm();

		// display text note badge
		if (form.getMeta() != null
				&& form.getMeta().get("TextNoteItem") != null
				&& form.getMeta().get("TextNoteItem").getValue() != null) {
			mTextBadge.setText("\u2713");
			mTextBadge.setVisibility(View.VISIBLE);
		}

		// display cal badge if there's a value
		if (form.getMeta() != null
				&& form.getMeta().get("manualCalories") != null
				&& form.getMeta().get("manualCalories").getValue() != null) {

			// A value that can't be parsed is logged and leaves doubleVal null; for a meal form
			// that clears the stored calories, and other forms keep the value unchanged.
			Double doubleVal = null;
			try {
				doubleVal = Double.parseDouble(form.getMeta()
						.get("manualCalories").getValue().toString());
			} catch (Exception exp) {
				LogManager.getLogManager(getActivity()).log(LogType.ERROR,
						exp);

			}
			
			// Example: 10000 is cleared with a toast, 250.6 is stored back as the long 251 with a
			// check badge, and 0.3 rounds to 0 so it is left as is with no badge. The early return
			// skips the media section below, so the photo and voice badges stay hidden from the
			// reset above.
			if (doubleVal!= null && doubleVal > 9999) {
				((FormActivity) getActivity()).getForm().getMeta()
				.get("manualCalories").setValue(null);
				Toast.makeText(getActivity(), "Value Exceeds", Toast.LENGTH_LONG).show();
				return;
			} else if (doubleVal!= null && Math.round(doubleVal) != 0) {
				((FormActivity) getActivity()).getForm().getMeta()
				.get("manualCalories").setValue(Math.round(doubleVal));
				mNumberBadge.setText("\u2713");
				mNumberBadge.setVisibility(View.VISIBLE);
			} else if (doubleVal == null &&  ((FormActivity) getActivity()).getForm().getType().getTypeId() == FormType.MEAL_TYPE_ID) {
				((FormActivity) getActivity()).getForm().getMeta()
				.get("manualCalories").setValue(null);
			}

		}

		// display media badges
		if (mAssets != null) {

			// Only image assets with a non-empty filename count. Once one is counted, the badge
			// shows the running count in place of the check mark; two images and one voice note
			// give a photo badge of "2" and a voice check.
			int numImages = 0;
			for (Asset asset : mAssets) {
				switch (asset.getAssetType()) {
				case IMAGE:
					if (asset.getFilename().length() > 0) {
						numImages++;
						mPhotoBadge.setText("\u2713");
						mPhotoBadge.setVisibility(View.VISIBLE);
					}
					break;
				case VOICE:
					if (asset.getFilename().length() > 0) {
						mVoiceBadge.setText("\u2713");
						mVoiceBadge.setVisibility(View.VISIBLE);
					}
					break;
				}

				if (numImages > 0) {
					mPhotoBadge.setText(String.valueOf(numImages));
					mPhotoBadge.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * For meal forms the separator stays GONE whatever show is; the media container, header and
	 * horizontal line follow show.
	 */
	public void showAssetFields(boolean show) {
		int showHide = View.GONE;

		if (show) {
			showHide = View.VISIBLE;
		}

		/*
		 * The calories form always hides the optional_seperator_line
		 */
		Form form = ((FormActivity) getActivity()).getForm();
		if (form != null && form.getType() != null
				&& form.getType().getTypeId() == FormType.MEAL_TYPE_ID) {
			mView.findViewById(R.id.optional_seperator_line).setVisibility(
					View.GONE);
		} else {
			mView.findViewById(R.id.optional_seperator_line).setVisibility(
					showHide);
		}
		mView.findViewById(R.id.media_container).setVisibility(showHide);

		mView.findViewById(R.id.text_header_optional).setVisibility(showHide);
		mView.findViewById(R.id.optional_horiz_line).setVisibility(showHide);
	}

	


	/**
	 * setBmi runs first so the BMI reading holds a fresh value before any field view is generated.
	 */
	public void buildFields() {
		setBmi();
		FormCategory
				.getCategoryFromName("LOG_ENTRY_FORM");

		((LinearLayout) mView.findViewById(R.id.container_optional_fields))
		.removeAllViews();
		// The container is emptied first so that calling buildFields again does not add duplicate
		// views.
		LinearLayout parentView = (LinearLayout) mView
				.findViewById(R.id.container_optional_fields);
		Field formField = null;
		Form form = ((FormActivity) getActivity()).getForm();

		if (form.getType().getTypeId() == FormType.MEAL_TYPE_ID)// calories form
		{
			mView.findViewById(R.id.cal_layout).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.optional_seperator_line).setVisibility(View.GONE);
		}

		// A workout that has a DataSource value hides the optional header and line; this assumes
		// the meta map holds a DataSource field for workouts.
		if (form.getType().getName().compareToIgnoreCase("WORKOUT") == 0) {
			if (form.getMeta().get("DataSource").getValue() != null) {
				mView.findViewById(R.id.text_header_optional).setVisibility(
						View.GONE);
				mView.findViewById(R.id.optional_horiz_line).setVisibility(
						View.GONE);
			}

		}

		// Automatically logged entries from any manufacturer other than FitBit get read-only
		// Manufacturer and, when known, Model text fields added to the form, so they are displayed
		// with the other fields.
		if (form.getMode() == LogModes.AUTOMATIC) {
			if (form.getManufacturer() != null
					&& !form.getManufacturer().equalsIgnoreCase("FitBit")) {
				formField = new Field(false, "Manufacturer", FieldType.TEXT);
				formField.setValue(form.getManufacturer());
				formField.setDisabled(true);
				form.addField("Manufacturer", formField, false);

				if (form.getModel() != null) {
					formField = new Field(false, "Model", FieldType.TEXT);
					formField.setValue(form.getModel());
					formField.setDisabled(true);
					form.addField("Model", formField, false);
				}
			}

		}
		/***** For sorting ***********/
		List<Integer> keyset = new ArrayList<Integer>();

		// Native forms collect readings and then meta into this map keyed by display order, so two
		// fields with the same order keep only the one inserted last.
		LinkedHashMap<Integer, Field> fieldMap = new LinkedHashMap<Integer, Field>();
		LinkedHashMap<Integer, Field> tempFieldMap = new LinkedHashMap<Integer, Field>();
		for (Field f : form.getReadings().values()) {
			formField = f;
			// For CUSTOM_FORM the loop stops on its first pass, so no field views are built from
			// readings or meta.
			if (form.getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0) {
				break;
			} else {
				/***** For sorting ***********/
				if (FormType.isNativeForm((int) form.getType().getTypeId())) {
					fieldMap.put(formField.getDisplayOrder(), formField);
				} else {
					parentView = buildSingleField(formField, form, parentView);
				}
			}

		}
		for (Field f : form.getMeta().values()) {
			formField = f;
			if (form.getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0) {
				break;
			} else {
				/***** For sorting ***********/
				if (FormType.isNativeForm((int) form.getType().getTypeId())) {
					fieldMap.put(formField.getDisplayOrder(), formField);
				} else {
					parentView = buildSingleField(formField, form, parentView);
				}
			}

		}
		if (FormType.isNativeForm((int) form.getType().getTypeId())) {

			for (Field iFormField : fieldMap.values()) {

				tempFieldMap
						.put(iFormField.getDisplayOrder(), iFormField);
				keyset.add(iFormField.getDisplayOrder());

			}
			 
			// The display orders are sorted and the map is rebuilt in that order, relying on
			// LinkedHashMap keeping insertion order; for example, orders inserted as 5, 2, 9 come
			// out as 2, 5, 9.
			Collections.sort(keyset);
			fieldMap.clear();

			for (int i = 0; i < keyset.size(); i++) {

				int displayorder = keyset.get(i);
				Field iTempFormField = tempFieldMap.get(displayorder);
				if (iTempFormField != null) {
					fieldMap.put(iTempFormField.getDisplayOrder(),
							iTempFormField);
				}
			}
			for (Field iFormField : fieldMap.values()) {
				parentView = buildSingleField(iFormField, form, parentView);
			}
			// initializeView runs only after every view exists. Non-native forms, including custom
			// forms, initialize only their meta fields.
			for (Field iFormField : fieldMap.values()) {
				iFormField.initializeView();
			}
		} else {
			for (Field iFormField : form.getMeta().values()) {
				iFormField.initializeView();
			}
		}
		displayAssets();

	}

	/**
	 * Returns the layout that the next field should go into, which lets a section container
	 * collect the fields that follow it. A SECTION_CONTAINER switches the target to its inner
	 * section, and a NUMBER field keeps the current target. Any other type sends the target back
	 * to the top-level container.
	 */
	public LinearLayout buildSingleField(Field formField, Form form,  LinearLayout parentView){
		ReadingType bmiType = ReadingType.getReadingTypeByName(getActivity(),
				"BMI");
		ReadingType weightType = ReadingType.getReadingTypeByName(getActivity(),
				"WEIGHT");

		
		FormCategory
				.getCategoryFromName("LOG_ENTRY_FORM");

		if (formField.getType() == FieldType.SECTION_CONTAINER) {
			LinearLayout iView = (LinearLayout) formField
					.generateView(getActivity());
			((LinearLayout) mView.findViewById(R.id.container_optional_fields))
			.addView(iView);
			parentView = (LinearLayout) iView.findViewById(R.id.section);
		} else

		{
			if (formField.getType() == FieldType.SECTION_HEADER) {
				parentView = (LinearLayout) mView.findViewById(R.id.container_optional_fields);
			}
			else if (formField.getType() == FieldType.NUMBER) {
				// number fields stay in the current section
			} else {
				parentView = (LinearLayout) mView.findViewById(R.id.container_optional_fields);
			}

			Log.i(TAG, "Form fields labels : " + formField.getLabel());
		
		
			if (formField.getType() == FieldType.SECTION_HEADER) {
				// Section headers whose label contains OPTIONAL get no view of their own.
				if (formField.getLabel().contains("OPTIONAL")) {return parentView;}
			}

			// Only optional, non-HIDDEN fields can get a view. Required fields still reach this
			// method and can change the current parent above.
			if (!formField.isRequired()
					 && formField.getType() != FieldType.HIDDEN) {
				View fieldView = null;
			
				// A field with this label gets no view, so fieldView stays null and the BMI check
				// below does nothing.
				if (!formField.getLabel().equals("How much do you agree with each statement")) {
				// With a DURATION reading and no DataSource value, the tracker-only activity
				// fields are skipped. This relies on the meta map holding a DataSource field
				// whenever DURATION exists.
				if (form.getReadings().get("DURATION") != null
						&& form.getMeta().get("DataSource").getValue() == null
						&& (formField.getLabel().equals("ACTIVE_MINUTES")
								|| formField.getLabel().equals("ACTIVE_SCORE")
								|| formField.getLabel().equals("VERY_ACTIVE_DISTANCE")
								|| formField.getLabel().equals("WORKOUT_SOURCE") || formField
								.getLabel().equals("FLOORS"))) {
					return parentView;

				} else if (form.getReadings().get("DURATION") != null
						&& form.getMeta().get("DataSource").getValue()!=null
						&& formField.getLabel().equals("Intensity")) {

					// When the distance unit is km and there is exactly one option, the options
					// are replaced with a new list holding only "km".
					if(form.getReadings().get("DISTANCE") != null &&
							form.getReadings().get("DISTANCE").getUnit()!=null 
							&& form.getReadings().get("DISTANCE").getUnit().getServerString().equalsIgnoreCase("km")
						
							&& form.getReadings().get("DISTANCE").getOptions()!=null
							&& form.getReadings().get("DISTANCE").getOptions().size() == 1
							)
					{
						List<String> options= new ArrayList<String>();
						form.getReadings().get("DISTANCE").getOptions().clear();
						options.add("km");
						form.getReadings().get("DISTANCE").setOptions(options);
					
					}
					return parentView;

				} else if(form.getMeta().containsKey("DataSource")&& form.getMeta().get("DataSource").getValue()==null &&
						(formField.getLabel().equals("AWAKE_COUNT") ||
								formField.getLabel().equals("AWAKE_DURATION") ||
								formField.getLabel().equals("AWAKENINGS_COUNT") ||
								formField.getLabel().equals("EFFICIENCY") ||
								formField.getLabel().equals("MINUTES_AFTER_WAKEUP") ||
								formField.getLabel().equals("RESTLESS_COUNT") ||
								formField.getLabel().equals("RESTLESS_DURATION") || 
								formField.getLabel().equals("TIME_IN_BED") || 
								formField.getLabel().equals("DURATION_OF_SLEEP_IN_MINUTES") ||
								formField.getLabel().equals("SLEEP_SOURCE") ||
								formField.getLabel().equals("AWAKENING_SLEEP") ||
								formField.getLabel().equals("SLEEP_DURATION_FIT") ||
								formField.getLabel().equals("SLEEP_START") ||
								formField.getLabel().equals("AWAKE_RESTLESS") ||
								formField.getLabel().equals("TIME_TO_FALL_ASLEEP") ||
								formField.getLabel().equals("DataSource"))) {
					return parentView;
				}

				else {
				
					// Fields that carry an icon URL never get a view here.
					if (formField.getIconUrl() == null
							|| formField.getIconUrl().length() == 0) {
						fieldView = formField.generateView(getActivity());
						parentView.addView(fieldView);
					}
				}

				}
				/**** Hide the BMI field when both weight and BMI readings exist **/
			
				if (form.getReadings().get(weightType.getLabel()) != null && 
				form.getReadings().get(bmiType.getLabel()) != null
			
						&& formField.getReadingType() != null 
							&&formField.getReadingType().getId() == bmiType.getId()
						&& fieldView != null
						
						)
					{
					mBMI = (EditText)fieldView.findViewById(android.R.id.text1);
					mBMI.setEnabled(false);
					fieldView.setVisibility(View.GONE);
					mBMI.setFocusable(false);
				} 
			}
		}
			return parentView;
	}

	/**
	 * Returns the live list, so changes the caller makes show up in the badges the next time
	 * displayAssets runs.
	 */
	public List<Asset> getAssets() {
		return mAssets;
	}

	/**
	 * Records a path that already exists; no file is copied, and only the photo badge counter is
	 * bumped.
	 */
	public void addImageAsset(final String location) {

		Asset newImage = new Asset();
		newImage.setAssetType(AssetType.IMAGE);
		newImage.setFilename(location);
		mAssets.add(newImage);
		incrementPhotoBadge();

	}

	/**
	 * Copies the camera capture into the asset folder under a generated .png name before deleting
	 * the camera images, and adds the asset only after the copy succeeds. If an IOException
	 * occurs, the list and badge stay unchanged and a toast is shown.
	 */
	public void addPhotoAsset() {

		Asset newImage = new Asset();
		newImage.setAssetType(AssetType.IMAGE);

		try {
			File imageFile = new File(MediaManager.getAssetLocation(),
					MediaManager.generateFilename() + ".png");
			newImage.setFilename(imageFile.getAbsolutePath());
			ImageUtils.copyImage(ImageUtils.getCameraImgPath(),
					newImage.getFilename());
			ImageUtils.deleteCameraImgs();
			mAssets.add(newImage);
			incrementPhotoBadge();
		} catch (IOException e) {
			Toast.makeText(getActivity(), "Error saving image",
					Toast.LENGTH_LONG).show();
			LogManager.getLogManager(getActivity()).log(LogType.ERROR,
					e);
		}

	}

	public boolean didRequestAsset() {
		return mRequestedAsset;
	}

	public void setRequestedAsset(final boolean requestedAsset) {
		this.mRequestedAsset = requestedAsset;
	}

	/**
	 * Treats the badge text as a counter: empty becomes "1" and the badge is shown, "3" becomes
	 * "4". Non-numeric text such as the check mark fails to parse, is logged, and is left
	 * unchanged.
	 */
	private void incrementPhotoBadge() {
		String badgeText = mPhotoBadge.getText().toString();
		if (badgeText.equals("")) {
			mPhotoBadge.setText("1");
			mPhotoBadge.setVisibility(View.VISIBLE);
		} else {

			try {
				mPhotoBadge.setText(String.valueOf(Integer
						.parseInt(badgeText) + 1));
			} catch (Exception exp) {
				LogManager.getLogManager(getActivity()).log(LogType.ERROR,
						exp);

			}
		}
	}

	/**
	 * "1" becomes empty and the badge is hidden, and "3" becomes "2". Empty or non-numeric text
	 * fails to parse and is only logged.
	 */
	private void decrementtPhotoBadge() {
		String badgeText = mPhotoBadge.getText().toString();
		if (badgeText.equals("1")) {
			mPhotoBadge.setText("");
			mPhotoBadge.setVisibility(View.GONE);
		} else {

			try {
				mPhotoBadge.setText(String.valueOf(Integer
						.parseInt(badgeText) - 1));
			} catch (Exception exp) {
				LogManager.getLogManager(getActivity()).log(LogType.ERROR,
						exp);
			}
		}
	}

	

	 
	@Override
	public void onClick(View v) {

		if (mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
		switch (v.getId()) {
		case R.id.btn_add_image:
			mTextNoteLayout.setVisibility(View.GONE);
			boolean found = false;
			// Any image asset counts here, even one with an empty filename. If one exists, the
			// popup listing them is shown instead of the chooser.
			for (Asset asset : mAssets) {
				if (asset.getAssetType() == AssetType.IMAGE) {
					found = true;
					break;
				}
			}

			if (found) {
				if (mPopupWindow != null && mPopupWindow.isShowing())
					mPopupWindow.dismiss();
				mPopupWindow = new ImagePopupWindow(getActivity(), mAssets,
						this);
				mPopupWindow.setContentView(LayoutInflater.from(getActivity())
						.inflate(R.layout.image_popup_layout, null));
				// The popup spans the full device width and is 144 dp tall, and it reports
				// deletions back through onImageDeleted.
				mPopupWindow.setWidth(ImageUtils
						.getDeviceWidth(getActivity()));
				mPopupWindow.setHeight(ImageUtils.dpToPixels(getActivity(),
						144));
				mPopupWindow.setOutsideTouchable(true);
				mPopupWindow.showAsDropDown(v, 0, 0);

				mRequestedAsset = true;
			} else {
				ImageUtils.showImageChooser(getActivity());
				mRequestedAsset = true;
			}
			break;
		case R.id.btn_add_voice:
			mTextNoteLayout.setVisibility(View.GONE);
			// With no voice asset the recorder opens; otherwise the popup plays or deletes the
			// existing note. The recorder needs the host to be a SuperActionBarActivity.
			if (mAssets != null) {
				Asset voiceAsset = null;
				for (Asset asset : mAssets) {
					if (asset.getAssetType() == AssetType.VOICE) {
						voiceAsset = asset;
						break;
					}
				}

				if (voiceAsset == null) {
					AudioRecordDialog dialog = new AudioRecordDialog(
							((SuperActionBarActivity) getActivity()),
							new AudioRecordDialog.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog,
										boolean didRecord) {
									if (didRecord) {
										// A finished recording is stored at the shared temporary
										// audio path, and the badges are then redrawn.
										Asset recordedVoiceAsset = new Asset();
										recordedVoiceAsset
												.setAssetType(AssetType.VOICE);
										recordedVoiceAsset
												.setFilename(AudioUtils
														.getTmpAudioPath());
										mAssets.add(recordedVoiceAsset);

										displayAssets();
									}
								}
							});

					dialog.show(getFragmentManager(), "AUDIO");
				} else {

					mPopupWindow = new VoicePopupWindow(getActivity(), this,
							mAssets);
					// Deletions go through OnVoiceNoteDeleteListener, which does not touch badges,
					// so they are redrawn when the popup closes.
					mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							displayAssets();
						}
					});
					mPopupWindow.showAsDropDown(v);
				}

			}
			break;
		case R.id.btn_add_text:
			// Toggles the note panel. Opening it focuses the box, forces the soft keyboard and
			// attaches this class as the text watcher.
			if (mTextNoteLayout.getVisibility() == View.VISIBLE) {
				mTextNoteLayout.setVisibility(View.GONE);
			} else {
				mTextNoteLayout.setVisibility(View.VISIBLE);
				mTextNote.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mTextNote, InputMethodManager.SHOW_FORCED);
				mTextNote.addTextChangedListener(this );
				mTextNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Losing focus closes the panel and the keyboard, then redraws the badges
						// so the text check matches the note.
						if (!hasFocus) {
							mTextNoteLayout.setVisibility(View.GONE);
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							displayAssets();
						}
					}
				});
				
				Form form = ((FormActivity) getActivity()).getForm();
				if ( form.getMeta()!= null && form.getMeta().get("TextNoteItem")!= null &&
						form.getMeta().get("TextNoteItem").getValue()!= null){
					// The watcher is already attached, so this setText fires onTextChanged and
					// stores the same text again. The cursor is then placed at the end.
					mTextNote.setText(form.getMeta().get("TextNoteItem").getValue().toString());
					mTextNote.setSelection(form.getMeta().get("TextNoteItem").getValue().toString().length());
				}
			}
			break;
		case R.id.btn_provider:
			FormActivity formActivity = (FormActivity) getActivity();
			Form form = formActivity.getForm();
			int messageThreadId = form.getMessageThreadId();
			
			// A thread id of zero or below means no conversation yet, so the provider picker is
			// opened instead of the existing thread.
			if (messageThreadId <= 0) {
				Intent intent = new Intent(formActivity,
						ProviderMsgActivity.class);
				intent.putExtra("READING_TIME_PROVIDER_MSG", true);
				intent.putExtra("PROVIDER_MSG", true);
				// A custom form sends its own form id; other forms send their type id.
				if(form.getType()!=null && (form.getType().getName().equals("CUSTOM_FORM"))){
					
					intent.putExtra("form_id", form.getFormId());
				} else{
					intent.putExtra("form_id", form.getType().getTypeId());
				}
				// Started from the activity, not the fragment, so request code 111 comes back to
				// the activity's onActivityResult.
				getActivity().startActivityForResult(intent, 111);
			} else {
				Intent intent = new Intent(formActivity,
						MessageWebActivity.class);
				intent.putExtra("LOG_ENTRY_PROVIDER_MESSAGES",
						"logentry_provider_messages");
				intent.putExtra("serverId", form.getServerId());
				intent.putExtra("messageThreadId", messageThreadId);
				intent.putExtra("receiverId", form.getReceiverId());
				startActivity(intent);
			}
			break;

		case R.id.btn_add_cal:
			mTextNoteLayout.setVisibility(View.GONE);
			Form formed = ((FormActivity) getActivity()).getForm();
			Field numberField;
			// The popup edits the form's own manualCalories field, creating a DECIMAL one if
			// missing. On dismiss, displayAssets checks it, clearing values above 9999 and
			// rounding the rest.
			if (formed.getMeta() != null
					&& formed.getMeta().get("manualCalories") != null) {
				numberField = formed.getMeta().get("manualCalories");
			} else {
				numberField = new Field(false, "manualCalories",
						FieldType.DECIMAL);
				formed.addField("manualCalories", numberField, false);

			}
			mPopupWindow = new NumberPopupWindow(getActivity(), numberField);
			mPopupWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							displayAssets();

						}
					});

			mPopupWindow.showAsDropDown(v);
			break;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the assets under the same "ASSETS" key that onCreateView reads back.
		outState.putParcelableArrayList("ASSETS", mAssets);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onImageDeleted(final Asset asset) {
		// An asset with a server id of zero or more has its isDeleted flag set before it is taken
		// out of the list. Assets below zero are simply dropped.
		if (asset.getServerId() > -1) {
			asset.isDeleted = true;
		}
		mAssets.remove(asset);
		decrementtPhotoBadge();
	}

	@Override
	public void OnVoiceNoteDeleteListener(final Asset asset) {
		// Same flagging as for images; the voice badge is redrawn by the popup's dismiss listener
		// instead of here.
		if (asset.getServerId() > -1) {
			asset.isDeleted = true;
		}
		mAssets.remove(asset);
	}

	public void optionalFieldUpdated() {
		// Recomputes BMI only while the fragment is attached to an activity.
		if((FormActivity)getActivity()!=null) {
			setBmi();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		// Each change adds a fresh TEXT field under TextNoteItem holding the full current text.
		// Cleared text stores an empty string, which is not null, so the text badge still shows a
		// check.
		Field field = new Field(false, "TextNoteItem", FieldType.TEXT);
		field.setValue(s.toString());
		((FormActivity)getActivity()).getForm().addField("TextNoteItem", field ,false);
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * Needs both WEIGHT and BMI readings and a non-empty weight. Height comes from the stored
	 * health info, and the weight unit is passed along to the BMI calculation.
	 */
	private void setBmi() {
		Form form = ((FormActivity) getActivity()).getForm();
		if (form.getReadings().get("WEIGHT") != null
				&& form.getReadings().get("BMI") != null
				&& form.getReadings().get("WEIGHT").getValue() != null
				&& form.getReadings().get("WEIGHT").getValue().toString()
						.length() > 0) {

			HealthInfo healthInfo = HealthInfo
					.fromPreferences(getActivity());
			String heightImp = healthInfo.getHeightImperial();
			Float value = Float.valueOf(0);
			// Weight text that can't be parsed is logged and replaced by 0, which is then passed
			// to calculateBMI. For example, "150.5" becomes 150.5f, while "abc" becomes 0.
			try {
				value = Float.parseFloat(form.getReadings().get("WEIGHT")
						.getValue().toString());
			} catch (Exception exp) {
				LogManager.getLogManager(
						getActivity()).log(LogType.ERROR, exp);

			}

			float bmiValue = GenericUtils
					.calculateBMI(heightImp, value, form
							.getReadings().get("WEIGHT")
							.getUnit());
			form.getReadings().get("BMI").setValue(bmiValue);
			// The computed value is also shown as "BMI x" on the weight field's view, if that view
			// has been generated.
			if (form.getReadings().get("WEIGHT").getView() != null) {
				TextView bmiView = (TextView) form
						.getReadings().get("WEIGHT")
						.getView()
						.findViewById(R.id.txt_bmi_display);
				if (bmiView != null) {
					bmiView.setVisibility(View.VISIBLE);
					bmiView.setText("BMI " + bmiValue);
				}
			}

		}
	}
	
}
