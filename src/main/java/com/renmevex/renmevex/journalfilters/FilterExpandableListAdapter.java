/*
 * Backs an expandable filter list in which each group is a filter, taken from the Form at the same
 * position or else from its title string, and children are sub-filters that change selection only
 * under the Meal form. Two shared maps hold the choice: selectedFilterMap maps each chosen filter
 * name to its type id, and selectedMealTypeMap maps each meal label to its time, or the calories
 * comparison label to the typed value. Both start from the saved Profile and are changed by
 * listeners bound in getGroupView and getChildView. Each change made through changeFilterMapping
 * or changeFilterTypeMapping redraws the list and asks the hosting MenuLogListFilters screen to
 * refresh its menu. The calories child opens a dialog, and its result is applied on the next
 * redraw.
 */
package com.renmevex.renmevex.journalfilters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.FilterType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.MealType;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Must be a MenuLogListFilters at run time, because the listeners cast it to reach
	 * clearFilterMapping, mMultiSelectEnabled and changeMenuOnAction.
	 */
	private SuperActionBarActivity mContext;
	private List<String> filterNameList; //Filter List
	private HashMap<String, List<String>> subFilterMap;  //Child entries per filter name

	/**
	 * Indexed by group position in step with filterNameList; getGroupView falls back to the group
	 * title when a position is past its end.
	 */
	private List<Form> mFormList = new ArrayList<Form>();

	/**
	 * Filter name to type id, as stored by changeFilterMapping; the host reads this same map
	 * through getSelectedFilterMap.
	 */
	public Map<String, Object> selectedFilterMap = new HashMap<String, Object>();
	/**
	 * Meal label to its MealType time, plus the calories entry keyed by the comparison label in
	 * mCaloriesFilterName with the typed value.
	 */
	public Map<String, Object> selectedMealTypeMap = new HashMap<String, Object>();
	private Profile profile;
	/**
	 * Set only when checking the Meal group fills every meal at once, and is then true exactly
	 * when that group has children.
	 */
	public Boolean mParentSelected;

	/**
	 * Comparison label used as the calories key in selectedMealTypeMap; null until restored from
	 * the profile or chosen in the dialog.
	 */
	public String mCaloriesFilterName;
	public String mCaloriesFilterValue;
	/**
	 * Text shown on the calories row in place of its own label; for example, comparison L and
	 * value 500 give "L 500".
	 */
	public String mCaloriesFilterString;
	/**
	 * Set by the dialog's OK handler and consumed by the next getChildView call for the calories
	 * row, which then selects that row.
	 */
	private boolean mCaloriesSelectionPending;

	/**
	 * Name of the filter that owns the current selection, empty for none; changeFilterMapping will
	 * not remove the entry with this name on uncheck.
	 */
	public String mSelectedFilterName = "";
	/**
	 * Meal child chosen last; checking a different child clears selectedMealTypeMap before that
	 * child's entry is added.
	 */
	public String mSelectedMealFilterName = "";

	/**
	 * Restores the selections saved in the Profile into both maps.
	 */
	public FilterExpandableListAdapter(SuperActionBarActivity context, List<String> listDataHeader,
			HashMap<String, List<String>> listChildData, List<Form> formList) {
		this.mContext = context;
		this.filterNameList = listDataHeader;
		this.subFilterMap = listChildData;

		this.mFormList = formList;
		profile = Profile.fromPreferences(mContext);
		if (profile.getFilters() != null && profile.getFilters().size() > 0) {
			this.selectedFilterMap.putAll(profile.getFilters());
			// The selected name is whichever key the HashMap iterates first, so with several saved
			// filters the pick depends on hash order.
			mSelectedFilterName = this.selectedFilterMap.keySet().iterator().next();
		}
		if (profile.getMealTypeFilters() != null && profile.getMealTypeFilters().size() > 0) {
			this.selectedMealTypeMap.putAll(profile.getMealTypeFilters());
			mSelectedMealFilterName = this.selectedMealTypeMap.keySet().iterator().next();
			// A saved meal key that is not a MealType name is taken as the calories comparison
			// label, and its value rebuilds the row text.
			if (MealType.getMealTypeByName(mSelectedMealFilterName) == null) {
				mCaloriesFilterName = mSelectedMealFilterName;
				mCaloriesFilterValue = String.valueOf(selectedMealTypeMap.values().iterator().next());
				mCaloriesFilterString = mCaloriesFilterName + " " + mCaloriesFilterValue;
			}
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Children are looked up by group name, so subFilterMap needs an entry for every name in
		// filterNameList.
		return this.subFilterMap.get(this.filterNameList.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final String childText = (String) getChild(groupPosition, childPosition);
		// The Form is read at the group position, so mFormList must reach at least this group.
		final Form frm = mFormList.get(groupPosition);

		if (childText != null && !childText.trim().isEmpty()) {
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.filter_list_item, null);
			}

			final TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
			txtListChild.setText(childText);

			// Once a comparison has been chosen, the calories row shows it with its value instead
			// of the plain label.
			if (frm != null && frm.getTitle().compareToIgnoreCase("Meal") == 0) {
				if (childText.compareToIgnoreCase(mContext.getString(R.string.lbl_calories)) == 0 && mCaloriesFilterString != null && !mCaloriesFilterString.trim().isEmpty()) {
					txtListChild.setText(mCaloriesFilterString);
				}
			}
		}
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chk_filter_type);
		// The listener is attached before the setChecked calls below, so binding a row also runs
		// it whenever the box's state changes.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only children of the Meal form change meal selection; for other groups this
				// listener does nothing.
				if (frm != null && frm.getTitle().compareToIgnoreCase("Meal") == 0) {
					if (isChecked) {
						// Checking a meal while another filter owns the selection makes Meal the
						// sole selected filter and clears the host's mapping too.
						if (mSelectedFilterName != null && mSelectedFilterName.compareToIgnoreCase("Meal") != 0) {
							clearSelectedFilterMap();
							((MenuLogListFilters) mContext).clearFilterMapping();
							mSelectedFilterName = frm.getTitle();
							changeFilterMapping(frm.getName(), frm.getType().getTypeId(), isChecked);
						}
						// A child other than the one chosen last drops all earlier meal entries,
						// leaving only this child's entry.
						if(mSelectedMealFilterName.trim().isEmpty() || mSelectedMealFilterName.compareToIgnoreCase(childText) != 0) {
							clearSelectedMealTypeMap();
							mSelectedMealFilterName = childText;
						}
					}
					// Child positions map to meal ids from 1: with N meal types, positions 0 to
					// N-1 give ids 1 to N, and position N gives N+1, the calories entry. On
					// uncheck the call removes the entry.
					changeFilterTypeMapping(childPosition + 1, isChecked);
				}
			}
		});

		// The box is set from selectedMealTypeMap on every bind because convertView may be a
		// recycled row showing another child.
		if (frm != null && frm.getTitle().compareToIgnoreCase("Meal") == 0) {
			// The calories row is keyed by the chosen comparison label, not by its own text.
			if (selectedMealTypeMap.size() > 0 && (selectedMealTypeMap.containsKey(childText)
					|| (mCaloriesFilterName != null && childText.compareToIgnoreCase(mContext.getString(R.string.lbl_calories)) == 0
							&& selectedMealTypeMap.containsKey(mCaloriesFilterName)))) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		}

		if (frm != null && frm.getTitle().compareToIgnoreCase("Meal") == 0) {
			if (childText != null && !childText.trim().isEmpty() && childText.compareToIgnoreCase(mContext.getString(R.string.lbl_calories)) == 0) {
				// The calories row opens the comparison dialog on click instead of toggling.
				convertView.setOnClickListener(new MultiDropDownClickListener(mContext));
				// Applies a value just entered in the dialog, and clears the flag so later redraws
				// leave the row alone.
				if (mCaloriesSelectionPending && mCaloriesFilterString != null && !mCaloriesFilterString.trim().isEmpty()) {
					mCaloriesSelectionPending = false;
					boolean checked = checkBox.isChecked();
					// In single-select mode, an unchecked row wipes every other selection before
					// it is taken.
					if (!checked && !((MenuLogListFilters) mContext).mMultiSelectEnabled) {
						clearSelectedFilterMap();
						clearSelectedMealTypeMap();
						((MenuLogListFilters) mContext).clearFilterMapping();
					}
					// A value just entered selects the calories filter; it does not toggle it.
					checkBox.setChecked(true);
					changeFilterTypeMapping(childPosition + 1, true);
				}
			} else{
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean checked = checkBox.isChecked();
						if (!checked && !((MenuLogListFilters) mContext).mMultiSelectEnabled) {
							clearSelectedFilterMap();
							clearSelectedMealTypeMap();
							((MenuLogListFilters) mContext).clearFilterMapping();
						}
						// Toggles first, then maps using the box's resulting state.
						checkBox.setChecked(!checked);
						changeFilterTypeMapping(childPosition + 1, checkBox.isChecked());
					}
				});
			}
		}

		return convertView;
	}

	public Map<String, Object> getSelectedFilterMap() {
		// Returns the live map, so changes made by the caller are seen by the adapter.
		return selectedFilterMap;
	}

	public void clearSelectedFilterMap() {
		// Clearing the name as well means changeFilterMapping no longer protects any entry on
		// uncheck.
		mSelectedFilterName = "";
		selectedFilterMap.clear();
	}

	public Map<String, Object> getSelectedMealTypeMap() {
		// Side effect: with the name empty, the next meal child checked clears the map before
		// adding itself.
		mSelectedMealFilterName = "";
		return selectedMealTypeMap;
	}

	public void clearSelectedMealTypeMap() {
		// Leaves mSelectedMealFilterName as it is.
		selectedMealTypeMap.clear();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.subFilterMap.get(this.filterNameList.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.filterNameList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.filterNameList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int position, boolean isExpanded, View convertView,
			ViewGroup parent) {

		final String groupTitle = String.valueOf(getGroup(position));
		Form tempForm = null;
		// Groups past the end of mFormList have no Form and are handled by their title alone.
		if (position < mFormList.size()) {
			tempForm = mFormList.get(position);
		}
		final Form frm = tempForm;
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.filter_list_group, null);
		}

		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);

		if (frm != null) {
			lblListHeader.setText(frm.getTitle());
			// The click handler reads this tag to choose between the Form's name and type id and a
			// FilterType lookup by title.
			convertView.setTag(frm);
		} else {
			lblListHeader.setText(groupTitle);
			convertView.setTag(groupTitle);
		}

		if (frm != null) {
			ImageView imgFilter = (ImageView) convertView.findViewById(R.id.img_filter);
			// Uses the form's stored icon when MediaManager has one, else the default form
			// drawable.
			Bitmap iconBitmap = MediaManager.getInstance(mContext).getIcon(frm.getName());
			Drawable myIcon = mContext.getResources().getDrawable(R.drawable.ic_form);
			if (iconBitmap != null) {
				myIcon = new BitmapDrawable(mContext.getResources(), iconBitmap);
			}
			imgFilter.setImageDrawable(myIcon);
		}

		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chk_filter);
		// Like the child listener, this runs for the setChecked calls later in this method as well
		// as for user taps.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if ((frm != null) && (frm.getTitle().compareToIgnoreCase("Meal") == 0)) {
					// A custom form titled Meal skips the meal fill and is treated as an ordinary
					// form.
					if (frm.getType().getTypeId() != FormType.CUSTOM_FORM_ID) {
						int count = subFilterMap.get(filterNameList.get(position)).size();

						// Checking the Meal group with no meal chosen selects every child: ids up
						// to the MealType count by label and time, and later ones as the calories
						// entry. With 4 types and 5 children, i = 5 stores mCaloriesFilterName
						// with its value.
						if (selectedMealTypeMap.size() == 0 && isChecked) {
							for (int i = 1; i <= count; i++) {
								// Here, positions past MealType.values().length are stored
								// as the calories entry.
								if (i > MealType.values().length) {
									selectedMealTypeMap.put(mCaloriesFilterName, mCaloriesFilterValue);
								} else {
									selectedMealTypeMap.put(MealType.getMealTypeById(i).getLabel(), MealType.getMealTypeById(i).getTime());
								}
							}
							mParentSelected = (count > 0 && isChecked) ? true : false;
						}
						// Unchecking removes every meal entry, including the calories key.
						if (isChecked == false) {
							for (int i = 1; i <= count; i++) {
								if (i <= MealType.values().length) {
									selectedMealTypeMap.remove(MealType.getMealTypeById(i).getLabel());
								} else {
									selectedMealTypeMap.remove(mCaloriesFilterName);
								}
							}
						}
					}
				}
				if (frm != null) {
					if (isChecked) {
						// A newly checked form becomes the only selected filter unless it already
						// owns the selection.
						if (mSelectedFilterName.trim().isEmpty() || mSelectedFilterName.compareToIgnoreCase(frm.getName()) != 0) {
							clearSelectedFilterMap();
							mSelectedFilterName = frm.getName();
						}
						changeFilterMapping(frm.getName(), frm.getType().getTypeId(), isChecked);
					}
				} else {
					if (isChecked) {
						if (mSelectedFilterName.trim().isEmpty() || mSelectedFilterName.compareToIgnoreCase(groupTitle) != 0) {
							clearSelectedFilterMap();
							mSelectedFilterName = groupTitle;
						}
						// Non-form groups take their type id from the FilterType whose name
						// matches the title.
						changeFilterMapping(groupTitle, FilterType.getFilterTypeByName(groupTitle).getLogTypeId(), isChecked);
					}
				}
			}
		});

		// The Meal group's box follows whether any meal is chosen; when one is and the box is off,
		// single-select mode clears other filters before it turns on.
		if (frm != null && frm.getTitle().compareToIgnoreCase("Meal") == 0) {
			if(frm.getType().getTypeId() != FormType.CUSTOM_FORM_ID) {
				if (selectedMealTypeMap == null || selectedMealTypeMap.size() == 0) {
					checkBox.setChecked(false);
					selectedFilterMap.remove(frm.getName());
				} else if (!checkBox.isChecked()) {
					if (mSelectedFilterName.compareToIgnoreCase(frm.getTitle()) != 0) {
						if (!((MenuLogListFilters) mContext).mMultiSelectEnabled) {
							clearSelectedFilterMap();
							((MenuLogListFilters) mContext).clearFilterMapping();
						}
					}
					checkBox.setChecked(true);
				}
			}
		}

		// This runs after the Meal block and sets the final state from selectedFilterMap, matched
		// by form name or by title.
		if (selectedFilterMap != null && selectedFilterMap.size() > 0) {
			if ((frm != null && selectedFilterMap.containsKey(frm.getName())) || selectedFilterMap.containsKey(groupTitle)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		} else {
			checkBox.setChecked(false);
		}

		// A non-custom Meal group is changed only through its children and checkbox; every other
		// row toggles on click.
		if (frm != null && frm.getTitle().compareToIgnoreCase("Meal") == 0
				&& frm.getType().getTypeId() != FormType.CUSTOM_FORM_ID) {
			convertView.setClickable(false);
		} else {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Object tagValue = v.getTag();
					boolean checked = checkBox.isChecked();
					// An unchecked row in single-select mode clears the others; a checked row that
					// owns the selection clears everything, itself included.
					if (!checked && !((MenuLogListFilters) mContext).mMultiSelectEnabled) {
						clearSelectedFilterMap();
						((MenuLogListFilters) mContext).clearFilterMapping();
					} else if(checked && mSelectedFilterName.compareToIgnoreCase(groupTitle) == 0) {
							clearSelectedFilterMap();
							((MenuLogListFilters) mContext).clearFilterMapping();
							mSelectedFilterName = "";
					}
					checkBox.setChecked(!checked);
					if ((tagValue != null) && (tagValue instanceof Form)) {
						// The name is updated before changeFilterMapping, so on uncheck it is
						// already empty and the entry really is removed.
						mSelectedFilterName = checkBox.isChecked() ? ((Form) tagValue).getName() : "";
						changeFilterMapping(((Form) tagValue).getName(), ((Form) tagValue).getType().getTypeId(), checkBox.isChecked());
					} else {
						mSelectedFilterName = checkBox.isChecked() ? groupTitle : "";
						changeFilterMapping(groupTitle, FilterType.getFilterTypeByName(groupTitle).getLogTypeId(), checkBox.isChecked());
					}
				}
			});
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Adds or removes one filter entry, then redraws and tells the host. Unchecking leaves the
	 * entry in place when filterName matches mSelectedFilterName, ignoring case.
	 */
	public void changeFilterMapping(String filterName, long filterTypeId, boolean checked) {
		if (checked) {
			selectedFilterMap.put(filterName, filterTypeId);
		} else {
			if(mSelectedFilterName.compareToIgnoreCase(filterName) != 0) {
				selectedFilterMap.remove(filterName);
			}
		}
		notifyDataSetChanged();
		((MenuLogListFilters) mContext).changeMenuOnAction();
	}

	/**
	 * mealId counts from 1, and any id above the MealType count means the calories entry. With 4
	 * types, id 3 uses the label and time of MealType 3, and id 5 uses mCaloriesFilterName and its
	 * value.
	 */
	public void changeFilterTypeMapping(int mealId, boolean checked) {
		if (checked) {
				if(mealId >= (MealType.values().length + 1)) {
					selectedMealTypeMap.put(mCaloriesFilterName, mCaloriesFilterValue);
				} else {
					selectedMealTypeMap.put(MealType.getMealTypeById(mealId).getLabel(), MealType.getMealTypeById(mealId).getTime());
				}
		} else {
			if(mealId >= (MealType.values().length + 1)) {
				selectedMealTypeMap.remove(mCaloriesFilterName);
			} else {
				selectedMealTypeMap.remove(MealType.getMealTypeById(mealId).getLabel());
			}
		}
		notifyDataSetChanged();
		((MenuLogListFilters) mContext).changeMenuOnAction();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	/**
	 * Opens the calories dialog for its row and, on OK, writes the comparison and value into the
	 * adapter's calories fields. One instance serves both the row click and the dialog buttons,
	 * keeping the row and dialog views between the two.
	 */
	private class MultiDropDownClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
		/**
		 * Shadows the adapter's field of the same name, so inside this class mContext means this
		 * one.
		 */
		private Context mContext;
		private String mCaloriesSelectorString;
		private View mFieldValue;
		private View mDisplayView;

		private MultiDropDownClickListener(Context context) {
			mContext = context;
		}

		@Override
		public void onClick(View v) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			final List<String> mOptions = new ArrayList<String>();
			mFieldValue = v;
			// The first child of this layout is the GridLayout that gets the spinner and EditText;
			// buildFieldValue reaches the EditText there again.
			mDisplayView = inflater.inflate(R.layout.spinner_field_grid, null);
			Spinner spinnerView = new Spinner(mContext);
			LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			spinnerView.setLayoutParams(indicatorParams);
			// Each control gets at least a quarter of the row width; for example, an 800 px row
			// gives 200.
			spinnerView.setMinimumWidth(mFieldValue.getMeasuredWidth() >> 2);
			mOptions.add(mContext.getString(R.string.lbl_calories_greater_than));
			mOptions.add(mContext.getString(R.string.lbl_calories_less_than));
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_row_item, mOptions);
			spinnerView.setAdapter(spinnerAdapter);
			spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Remembers the chosen comparison; it stays null until the spinner reports a
					// selection.
					mCaloriesSelectorString = mOptions.get(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					mCaloriesSelectorString = null;
				}
			});
			((GridLayout) ((RelativeLayout) mDisplayView).getChildAt(0)).addView(spinnerView);
			EditText editText = new EditText(mContext);
			editText.setMinimumWidth(mFieldValue.getMeasuredWidth() >> 2);
			((GridLayout) ((RelativeLayout) mDisplayView).getChildAt(0)).addView(editText);
			String dialogTitle = mContext.getString(R.string.lbl_calories_selector);
			new AlertDialog.Builder(mContext)
					.setTitle(dialogTitle)
					.setView(mDisplayView)
					.setPositiveButton(android.R.string.ok, this)
					.setNegativeButton(android.R.string.cancel, this)
					.show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// OK applies the entry before closing, and cancel only closes.
			switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					buildFieldValue();
					dialog.dismiss();
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				default:
					break;
			}
		}

		private void buildFieldValue() {
			// Without a chosen comparison or with blank text, nothing changes.
			if (mCaloriesSelectorString == null || mCaloriesSelectorString.trim().isEmpty()) {
				return;
			}
			View layout = ((RelativeLayout) mDisplayView).getChildAt(0);
			// Collects the grid's touchable views; if several are EditTexts, the last one's text
			// wins.
			ArrayList<View> viewList = layout.getTouchables();
			String enteredValue = null;
			for (View view : viewList) {
				if (view != null && view instanceof EditText) {
					enteredValue = String.valueOf(((EditText) view).getText());
				}
			}
			if (enteredValue == null || enteredValue.trim().isEmpty()) {
				return;
			}
			mCaloriesFilterValue = enteredValue;
			mCaloriesFilterString = mCaloriesSelectorString + " " + mCaloriesFilterValue;
			// Moves an already selected calories entry to the new comparison label so that it
			// stays selected.
			if (mCaloriesFilterName != null && selectedMealTypeMap.containsKey(mCaloriesFilterName)) {
				selectedMealTypeMap.remove(mCaloriesFilterName);
				selectedMealTypeMap.put(mCaloriesSelectorString, mCaloriesFilterValue);
			}
			mCaloriesFilterName = mCaloriesSelectorString;
			// The redraw below makes getChildView see this flag and select the calories row.
			mCaloriesSelectionPending = true;
			final TextView txtListChild = (TextView) mFieldValue.findViewById(R.id.lblListItem);
			// Shows the bare comparison at once; the redraw then replaces it with the full
			// mCaloriesFilterString.
			txtListChild.setText(mCaloriesSelectorString);
			notifyDataSetChanged();
		}
	}
}
