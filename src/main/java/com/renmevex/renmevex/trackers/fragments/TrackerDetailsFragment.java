/*
 * Shows one tracker's goals and reminders as a generated form, lets the user switch the tracker on
 * or off and add or edit reminders, and on save turns the form back into targets and uploads the
 * tracker. initTrackerDetailsFragment must run before the view is created. It loads the manager's
 * tracker for the type, or a new Tracker, and wraps its reminder list in an adapter. initViews
 * then inflates the detail layout, and buildTrackerform fills it and sets mTrackerForm, the form
 * that onSave later validates and reads targets back from. Reminder fields are tied to reminders
 * by the digit that ends their label, so ReminderTime2 maps to the second entry of the tracker's
 * reminder list.
 */
package com.renmevex.renmevex.trackers.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.ical.values.RRule;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.leftmenuitems.fragments.WebViewFragment;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.server.download.DownloadFormTask;
import com.renmevex.renmevex.trackers.AddReminderActivity;
import com.renmevex.renmevex.trackers.IMenuController;
import com.renmevex.renmevex.trackers.ReminderRowAdapter;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.trackers.layouts.DaySelectorView;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.TrackerService;
import com.renmevex.renmevex.vibrentservice.entitiy.ExerciseType;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Target;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.tracker.ITrackerListener;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.ISaveCancelFragment;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TrackerDetailsFragment extends Fragment implements ISaveCancelFragment, ITrackerListener {
	private static final String TAG = "TrackerDetails";
	private View mMainView;
	private Tracker mTracker;
	private IMenuController mMenuController;
	private LinearLayout mTrackerContainer;
	private LinearLayout mTrackerView;
	private Button mAddReminder;
	/**
	 * Self-reference handed to the menu controller from inside anonymous listeners, where "this"
	 * would name the listener instead of the fragment.
	 */
	private TrackerDetailsFragment mTrackerDetailsFragment;
	/**
	 * Set at the end of buildTrackerform to the tracker's reminder count, or to 1 when there are
	 * none (3 for a food tracker).
	 */
	private int mEnabledReminders = 0;
	/**
	 * While true, the enable switch's listener skips the switch to the save menu once and clears
	 * the flag; onTrackersUpdated sets it around a rebuild.
	 */
	private boolean mTrackersUpdated = false;
	/**
	 * Stays null until buildTrackerform finds or builds a form; adding a reminder and saving an
	 * enabled tracker both show an error while it is null.
	 */
	private Form mTrackerForm;
	/**
	 * Built over the list returned by the tracker's getReminders; addNewReminder and
	 * reminderEdited change that list and then call notifyDataSetChanged so the rows and the list
	 * height follow.
	 */
	private ReminderRowAdapter mReminderRowAdapter = null;
	private ListView mRemindersList = null;
	private LinearLayout mLayoutTutorial = null;
	private TextView mDaysQuestion = null;
	/**
	 * Reminders added during this session. processNewReminders stamps the current day rule and a
	 * form name on each of them at save time, and initTrackerDetailsFragment empties the list.
	 */
	private ArrayList<Reminder> mNewReminders = new ArrayList<Reminder>();

	/**
	 * Opened in a WebViewFragment when any link in the tutorial text is tapped, whatever that
	 * link's own target is.
	 */
	private final String mTutorialLink = "https://portal.example/HTML_Tracker_tutorial/HTML/index.htm";

	public TrackerDetailsFragment() {
		// Required empty public constructor
	}

	/**
	 * Looks up the manager's tracker by type id and works on Tracker.createCopy of it, or on a new
	 * Tracker when the type has none yet. It also builds a fresh adapter, so calling it again (as
	 * onTrackersUpdated does) replaces both the tracker and the reminder rows.
	 */
	public void initTrackerDetailsFragment(TrackerType trackerType, IMenuController menuController) {
		mTracker = TrackerManager.getInstance(this.getActivity()).findTrackerByTypeId(trackerType.getId());
		if (mTracker == null) {
			mTracker = new Tracker(trackerType);
		} else {
			mTracker = Tracker.createCopy(mTracker);
		}

		mMenuController = menuController;
		mTrackerDetailsFragment = this;
		// A re-initialised tracker starts with no pending new reminders, so reminders from before
		// are not stamped again on the next save.
		mNewReminders.clear();
		// Runs before the adapter is built, so a placeholder reminder created by an earlier save
		// never shows up as a row.
		checkDummyReminder();
		mReminderRowAdapter = new ReminderRowAdapter((ArrayList<Reminder>) mTracker.getReminders(), ApplicationData.getAppContext());
		// Each change to the adapter's data resizes the reminder list through
		// adjustReminderListHeight, which relies on mAddReminder and mRemindersList having been
		// set by initViews.
		mReminderRowAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
			    adjustReminderListHeight();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Guards the order of calls: initTrackerDetailsFragment has to set mTracker before the
		// framework asks for the view.
		if (mTracker == null) throw new IllegalStateException("You must call setTracker() first");
		// Inflated with a null parent. The view is kept in mMainView so onViewCreated can find the
		// container in it.
		mMainView = getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_tracker_details, null);
		return mMainView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mTrackerContainer = (LinearLayout) mMainView.findViewById(R.id.tracker_container);
		// The detail layout is inflated on its own and added into tracker_container by initViews,
		// which lets initViews(true) swap in a new copy later.
		mTrackerView = (LinearLayout) getLayoutInflater(savedInstanceState).inflate(R.layout.tracker_detail_view, null);
		initViews(false);
	}

	/**
	 * With offline set, the detail layout is inflated again and buildTrackerform is told not to
	 * start a download. The container is emptied first, so it ends up holding at most the one
	 * detail view added further down.
	 */
	public void initViews(Boolean offline) {
		if (offline) {
			mTrackerView = null;
			mTrackerView = (LinearLayout) getLayoutInflater(null).inflate(R.layout.tracker_detail_view, null);
		}
		mTrackerContainer.removeAllViews();
		if (mTracker != null) {
			((TextView) mTrackerView.findViewById(R.id.tracker_title)).setText(mTracker.getType().getName());
			((TextView) mTrackerView.findViewById(R.id.tracker_title)).setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);

			final LinearLayout trackerParameters = ((LinearLayout) mTrackerView.findViewById(R.id.tracker_parameters));
			final LinearLayout trackerParameters1 = ((LinearLayout) mTrackerView.findViewById(R.id.tracker_parameters1));
			mLayoutTutorial = (LinearLayout) mTrackerView.findViewById(R.id.layout_tracker_tutorial);
			mDaysQuestion = (TextView) mTrackerView.findViewById(R.id.id_question_days);
			TextView tutorial = (TextView) mTrackerView.findViewById(R.id.tracker_tutorial);
			tutorial.setMovementMethod(LinkMovementMethod.getInstance());
			// Replaces the link spans in the layout's tutorial text with clickable spans that open
			// the tutorial page inside the app.
			setTextViewHTML(tutorial, tutorial.getText());

			// May start a form download or pop the back stack and return without setting
			// mTrackerForm. The rest of this method still wires up the views.
			buildTrackerform(trackerParameters, trackerParameters1, mTracker, offline);

			final DaySelectorView daySelectorView = (DaySelectorView) mTrackerView.findViewById(R.id.rrule);

			mAddReminder = (Button) mTrackerView.findViewById(R.id.add_reminder);
			// Changes the button label when reminders exist. adjustReminderListHeight later sets
			// its own label text as well.
			if (mTracker.getReminders().size() > 0) {
				mAddReminder.setText(getText(R.string.add_more_reminder));
			}
			mAddReminder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without a form there are no reminder fields to edit, so the user gets an
					// error instead of the add-reminder screen.
					if (mTrackerForm == null) {
						TrackerDetailsFragment.this.showError("Error downloading Form contents from server");
					} else {
						Intent nextIntent = new Intent(getActivity(), AddReminderActivity.class);
						startActivity(nextIntent);
					}
				}

			});

			((CompoundButton) mTrackerView.findViewById(R.id.tracker_enabled)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				// Checking shows the parameter sections, day selector, tutorial and days question,
				// and moves to the save menu unless a rebuild set mTrackersUpdated. Unchecking
				// hides them, and for a tracker never saved (id -1) clears the menu. A saved
				// tracker keeps its menu, so the disabled state can still be saved and uploaded.
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (mTrackersUpdated) {
							mTrackersUpdated = false;
						} else {
							mMenuController.changeMenu(R.menu.save_menu, mTrackerDetailsFragment);
						}
						trackerParameters.setVisibility(View.VISIBLE);
						trackerParameters1.setVisibility(View.VISIBLE);
						daySelectorView.setVisibility(View.VISIBLE);
						mLayoutTutorial.setVisibility(View.VISIBLE);
						mDaysQuestion.setVisibility(View.VISIBLE);

						// Six reminders is the cap; at exactly six the add button stays hidden.
						if (mTracker.getReminders().size() != 6) {
							mAddReminder.setVisibility(View.VISIBLE);
						}
					} else {
						trackerParameters.setVisibility(View.GONE);
						trackerParameters1.setVisibility(View.GONE);
						daySelectorView.setVisibility(View.GONE);
						mAddReminder.setVisibility(View.GONE);
						mLayoutTutorial.setVisibility(View.GONE);
						mDaysQuestion.setVisibility(View.GONE);
						if (mTracker.getId() == -1) {
							mMenuController.changeMenu(0, null);
						}
					}
					// onSave branches on this flag: a disabled tracker is uploaded without
					// validating the form.
					mTracker.setEnabled(isChecked);
				}
			});

			((CompoundButton) mTrackerView.findViewById(R.id.tracker_enabled)).setChecked(mTracker.isEnabled());
			if (mTracker.getReminders().size() == 6) {
				mAddReminder.setVisibility(View.GONE);
			}

			// A tracker without a stored rule falls back to a daily rule covering all seven
			// weekdays.
			RRule rrule = mTracker.getTrackerRecurrance();

			if (rrule == null) {
				try {
					rrule = new RRule("RRULE:FREQ=DAILY;BYDAY=MO,TU,WE,TH,FR,SA,SU");
				} catch (ParseException e) {
					LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
				}
			}
			daySelectorView.setRRule(rrule);
			if (!mTracker.isEnabled()) {
				trackerParameters.setVisibility(View.GONE);
				trackerParameters1.setVisibility(View.GONE);
				daySelectorView.setVisibility(View.GONE);
				mLayoutTutorial.setVisibility(View.GONE);
				mDaysQuestion.setVisibility(View.GONE);
			}
			mTrackerContainer.addView(mTrackerView);
			// The list is given a fixed height by adjustReminderListHeight so that every reminder
			// row is shown at once.
			mRemindersList = (ListView) mTrackerView.findViewById(R.id.id_reminders);
			mRemindersList.setAdapter(mReminderRowAdapter);
			adjustReminderListHeight();
		}
	}

	/**
	 * Finds or builds the tracker form and adds one view per field. A food tracker first looks for
	 * a tracker form named like the tracker, then builds one from the meal log form. Other
	 * trackers look up a tracker form by type id and otherwise build one from the log form named
	 * by the type. An incomplete log form is downloaded when online, and makes the fragment close
	 * when offline. When no form results, an error dialog pops the back stack on OK.
	 */
	public void buildTrackerform(LinearLayout parentView, LinearLayout parentView1, Tracker tracker, Boolean offline) {
		Form form = null;
		FormCategory trackerFormCategory = FormCategory.getCategoryFromName("TRACKER_FORM");
		FormCategory logFormCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");

		if (form == null) {
			if (tracker.getType().getDataSource() == FormType.DataSource.FOOD) {
				// This is a Food Tracker and the Reminders need to be set.
				// First check if there is a form with the same name as the tracker.
				// Then check if there is a log entry with the correct Id
				// If none of these is possible construct the form.
				form = Form.findFormByName(getActivity(), tracker.getName(), trackerFormCategory, true);
				if (form == null) {
					Form logForm = Form.findFormById(getActivity(), FormType.MEAL_TYPE_ID, logFormCategory, true);
					form = FitNinjaResponseHandler.getInstance(getActivity()).createTrackerForm(tracker.getType(), logForm);
				}
			}
		}

		if (form == null) {
			form = Form.findFormById(getActivity(), (long) tracker.getType().getId(), trackerFormCategory, true);
			if (form == null) {
				// Check if the corresponding log exists or not
				String logName = tracker.getType().getLogName();

				Form logForm = Form.findFormByName(getActivity(), logName, logFormCategory, true);
				// An incomplete log form is downloaded first. Returning here leaves mTrackerForm
				// null until a later rebuild finds the completed form.
				if (logForm != null && !logForm.isCompleted() && !offline) {
					((SuperActionBarActivity) getActivity()).setWaiting(true);
					new DownloadFormTask((SuperActionBarActivity) getActivity(), logForm).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
					return;
				}
				// We do not want to construct a form from an Offline perspective
				if (offline && (logForm == null || !logForm.isCompleted())) {
					getFragmentManager().popBackStack();
					return;
				}
				// Construct a form based on the Log Entry form that already exists
				form = FitNinjaResponseHandler.getInstance(getActivity()).createTrackerForm(tracker.getType(), logForm);
			}
		}

		if (form == null) {
			String errorMsg = getResources().getString(R.string.log_entry_form_not_found);
			new AlertDialog.Builder(getActivity()).setTitle(R.string.title_error).setMessage(errorMsg)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							getFragmentManager().popBackStack();
						}
					}).show();
		} else {

			tracker.getTargets();
			LinkedHashMap<String, Field> fields = form.getReadings();
			// Meta fields are merged into the map returned by getReadings; a meta field replaces a
			// reading that has the same key.
			fields.putAll(form.getMeta());

			// Field views go into parentView up to and including the "Reminders" section header,
			// and into parentView1 after it.
			boolean isParentView = true;
			// Target values are copied into the fields before any view is generated, so the
			// generated views show them.
			setTrackerFormFields(fields);
			boolean isTracker = false;
			LinearLayout childView = null;

			// Exercise forms get their per-set values from the targets' set numbers instead of
			// through the reading-type match.
			if (form.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
				setHomeCareValues(fields, tracker);
			}

			for (Field field : fields.values()) {

				// The field is kept in the map, so it can still be hidden below, but it gets no
				// view.
				if (field.getLabel().equals("AddAnotherTime")) {
					// This hidden control is not displayed
					continue;
				}
				// Fills reminder, enable and unit fields from the tracker before generateView, for
				// the same reason as the target values above.
				setFieldValue(field, tracker);

				View v = field.generateView(getActivity());

				if (field.getType() == FieldType.HORIZONTAL_SCROLL_WHEEL) {
					// Number scrollers need extra margins computed from the screen density
					DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
					// Both paddings are 16 and 8 units scaled by xdpi over the default density of
					// 160. At xdpi 320 the padding is 32 px, the wheel moves right by 16 px and
					// the divider by 32/2 + 32/3 = 16 + 10 = 26 px with integer division.
					int paddingSymmetricalPx = Math.round((16) * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
					v.setPadding(0, paddingSymmetricalPx, paddingSymmetricalPx, paddingSymmetricalPx);

					int paddingPx = Math.round((8) * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
					View linearLayout = v.findViewById(R.id.scrollWheel);
					Float xPos = linearLayout.getX();
					linearLayout.setX(xPos + paddingPx);

					View divider = v.findViewById(R.id.horizontal_wheel_divider);
					xPos = divider.getX();
					divider.setX(xPos + (paddingSymmetricalPx / 2 + paddingSymmetricalPx / 3));
				}

				// In an exercise form, a SECTION_CONTAINER's own view goes into parentView and the
				// fields after it go into its inner section layout. This goes on until a
				// SECTION_HEADER or DATE field ends the grouping.
				if (form.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
					if (field.getType() == FieldType.SECTION_CONTAINER) {
						isTracker = true;
						parentView.addView(v);
						childView = (LinearLayout) v.findViewById(R.id.section);
						continue;
					} else if (field.getType() == FieldType.SECTION_HEADER || field.getType() == FieldType.DATE) {
						isTracker = false;
					}
				}

				if (v != null) {
					if (isTracker) {
						childView.addView(v);
					} else if (isParentView) {
						parentView.addView(v);
					} else {
						parentView1.addView(v);
					}

					// The header itself has already been placed in parentView at this point; only
					// fields after it move to parentView1.
					if (isParentView && field.getType() == FieldType.SECTION_HEADER && field.getLabel().equals("Reminders")) {
						isParentView = false;
					}

					// The switch's tag holds the field label, so the shared listener can find its
					// field and the reminder number. The plain "ReminderState" label means
					// reminder 1. For other labels the last character is parsed, so ReminderState3
					// gives 3, and a label that fails to parse is logged and treated as 1.
					if (field.getLabel().contains("ReminderState")) {
						Switch reminderState = (Switch) v.findViewById(R.id.switch1);
						reminderState.setTag(field.getLabel());
						reminderState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
								String tag = (String) compoundButton.getTag();
								if (b) {
									fields.get(tag).setValue(true);
								} else {
									fields.get(tag).setValue(false);
								}
								// Showing or hiding the reminder's time, message, offset and
								// notification fields goes through the meta map of mTrackerForm,
								// which is assigned only after this loop.
								if (tag.equals("ReminderState")) {
									hideUnHideReminder(1, b);
								} else {
									int reminderNo = 1;
									try {
										reminderNo = Integer.parseInt(tag.substring(tag.length() - 1));
									} catch (Exception exp) {
										LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
									}
									hideUnHideReminder(reminderNo, b);
								}
							}
						});
					}

					// Notification switches write straight into the tracker's reminders. The plain
					// "NotificationState" label goes to the first reminder, and a suffixed label
					// changes a reminder only when that position exists.
					if (field.getLabel().contains("NotificationState")) {
						Switch notificationState = (Switch) v.findViewById(R.id.switch1);
						notificationState.setTag(field.getLabel());
						notificationState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
								String tag = (String) compoundButton.getTag();
								if (b) {
									fields.get(tag).setValue(true);
								} else {
									fields.get(tag).setValue(false);
								}
								if (tag.equals("NotificationState")) {
									List<Reminder> reminders = mTracker.getReminders();
									if (reminders.size() > 0) {
										Reminder reminder = reminders.get(0);
										reminder.setNotification(b);
									}
								} else {
									int reminderNo = 1;
									try {
										reminderNo = Integer.parseInt(tag.substring(tag.length() - 1));
									} catch (Exception exp) {
										LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
									}
									List<Reminder> reminders = mTracker.getReminders();
									// A number above the reminder count is ignored, so a switch
									// for a reminder not yet created changes only its field.
									if (reminderNo <= reminders.size()) {
										Reminder reminder = reminders.get(reminderNo - 1);
										reminder.setNotification(b);
									}
								}
							}
						});
					}
				}
			}
			// Exercise fields are initialised only after every view has been attached to its
			// section.
			if (form.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
				for (Field field : fields.values()) {
					field.initializeView();
				}
			}
			// We just disable this field
			Field f = fields.get("TrackerEnabled");
			if (f != null) {
				f.setDisabled(true);
				f.setVisible(false);
			}
			// Reminder count, or a default of 1, or 3 for a food tracker, when the tracker has no
			// reminders.
			int reminderNos = tracker.getReminders().size();
			mEnabledReminders = reminderNos;
			if (mEnabledReminders == 0) {
				mEnabledReminders = 1;
				if (tracker.getType().getDataSource().getId() == FormType.DataSource.FOOD.getId()) {
					mEnabledReminders = 3;
				}
			}

			if (fields.get("AddAnotherTime") != null) {
				fields.get("AddAnotherTime").setVisible(false);
			}

			// Assigned last, so every early return above leaves the form unset.
			mTrackerForm = form;
		}

	}


	/**
	 * Copies each target whose reading type id matches a field's into that field. Boolean fields
	 * are on exactly when the target's minimum is 1. Fields whose label starts with "Max" or "Min"
	 * take the matching bound, and -1 marks a missing bound. For the weekly workout tracker, every
	 * matched field also has its default cleared.
	 */
	private void setTrackerFormFields(LinkedHashMap<String, Field> fields) {
		if (fields.size() > 0) {
			if (mTracker.getTargets().size() > 0) {
				for (Field field : fields.values()) {
					for (Target target : mTracker.getTargets()) {
						if (field.getReadingType() != null && field.getReadingType().getId() == target.getReadingType().getId()) {
							if (field.getType() == FieldType.BOOLEAN_YES_NO || field.getType() == FieldType.BOOLEAN) {
								Boolean value = true;
								if (target.getMin() == 1) {
									value = true;
								} else {
									value = false;
								}
								field.setValue(value);
							} else {
								if (field.getLabel().substring(0, 3).compareTo("Max") == 0) {
									if (target.getMax() != -1) {
										// The sleep target is a minute count: 450 splits into 7
										// hours and 30 minutes and recombines to 450, and that
										// number becomes the field value.
										if (mTracker.getType().getLabel().compareToIgnoreCase("DAILY_SLEEP_TRACKER") == 0) {
											// For the daily sleep tracker the value is kept in minutes
											int consolidatedValue = (int) target.getMax();
											int hourValue = consolidatedValue / 60;
											int minValue = consolidatedValue % 60;
											consolidatedValue = hourValue * 60 + minValue;
											field.setValue(String.valueOf(consolidatedValue));
										} else {
											if (field.getType().getId() == FieldType.DROP_DOWN.getId()) {
												if (field.getOptions().size() > 0) {
													String valueString = field.getOptions().get(0);
													// A drop-down whose first option is an integer takes
													// the bound truncated to an int, and negative bounds
													// leave the field alone.
													if (GenericUtils.isInteger(valueString)) {
														int value = (int) target.getMax();
														if (value >= 0) {
															field.setValue(String.valueOf(value));
															GoalUnit unit = target.getGoalUnit();
															if (unit != null) {
																field.setUnit(unit);
															}
														}
													} else {
														// Other values are rounded up to one decimal through
														// their string form: a maximum of 2.34 becomes 2.4.
														// Only a positive maximum is written.
														BigDecimal bd = new BigDecimal(String.valueOf(target.getMax()));
														float value = bd.setScale(1, BigDecimal.ROUND_CEILING).floatValue();
														if (value > 0) {
															field.setValue(String.valueOf(value));
															GoalUnit unit = target.getGoalUnit();
															if (unit != null) {
																field.setUnit(unit);
															}
														}
													}
												} else {
													BigDecimal bd = new BigDecimal(String.valueOf(target.getMax()));
													float value = bd.setScale(1, BigDecimal.ROUND_CEILING).floatValue();
													if (value > 0) {
														field.setValue(String.valueOf(value));
														GoalUnit unit = target.getGoalUnit();
														if (unit != null) {
															field.setUnit(unit);
														}
													}
												}
											} else {
												BigDecimal bd = new BigDecimal(String.valueOf(target.getMax()));
												float value = bd.setScale(1, BigDecimal.ROUND_CEILING).floatValue();
												if (value > 0) {
													field.setValue(String.valueOf(value));
													GoalUnit unit = target.getGoalUnit();
													if (unit != null) {
														field.setUnit(unit);
													}
												}
											}
										}
									}
									else { // clear the current value if the target has no maximum
										// With no maximum, the field is cleared, except for the
										// weekly workout tracker, whose value is kept.
										if (mTracker.getType().getLabel().compareToIgnoreCase("WEEKLY_WORKOUT_TRACKER") != 0) {
											field.setValue(null);
											GoalUnit unit = target.getGoalUnit();
											if (unit != null) {
												field.setUnit(unit);
											}
										}
									}
								} else if (field.getLabel().substring(0, 3).compareTo("Min") == 0) {
									// The minimum branch mirrors the maximum one, but accepts
									// zero, and a drop-down with no options is left untouched.
									if (target.getMin() != -1) {
										if (mTracker.getType().getLabel().compareToIgnoreCase("DAILY_SLEEP_TRACKER") == 0) {
											// For the daily sleep tracker the value is kept in minutes
											int consolidatedValue = (int) target.getMin();
											int hourValue = consolidatedValue / 60;
											int minValue = consolidatedValue % 60;
											consolidatedValue = hourValue * 60 + minValue;
											field.setValue(String.valueOf(consolidatedValue));
										} else {
											if (field.getType().getId() == FieldType.DROP_DOWN.getId()) {
												if (field.getOptions().size() > 0) {
													String valueString = field.getOptions().get(0);
													if (GenericUtils.isInteger(valueString)) {
														int value = (int) target.getMin();
														if (value >= 0) {
															field.setValue(String.valueOf(value));
															GoalUnit unit = target.getGoalUnit();
															if (unit != null) {
																field.setUnit(unit);
															}
														}
													} else {
														BigDecimal bd = new BigDecimal(String.valueOf(target.getMin()));
														float value = bd.setScale(1, BigDecimal.ROUND_CEILING).floatValue();
														if (value >= 0) {
															field.setValue(String.valueOf(value));
															GoalUnit unit = target.getGoalUnit();
															if (unit != null) {
																field.setUnit(unit);
															}
														}
													}
												}
											} else {
												BigDecimal bd = new BigDecimal(String.valueOf(target.getMin()));
												float value = bd.setScale(1, BigDecimal.ROUND_CEILING).floatValue();
												if (value >= 0) {
													field.setValue(String.valueOf(value));
													GoalUnit unit = target.getGoalUnit();
													if (unit != null) {
														field.setUnit(unit);
													}
												}
											}
										}
									} else if (mTracker.getType().getLabel().compareToIgnoreCase("WEEKLY_WORKOUT_TRACKER") == 0) {
										// The weekly workout tracker copies the -1 marker into the
										// field as text instead of clearing it.
										field.setValue(String.valueOf(target.getMin()));
									} else {
										// The target has no minimum. Clear the value
										field.setValue(null);
										GoalUnit unit = target.getGoalUnit();
										if (unit != null) {
											field.setUnit(unit);
										}
									}
								}
							}
							if (mTracker.getType().getLabel().compareToIgnoreCase("WEEKLY_WORKOUT_TRACKER") == 0) {
                                field.setDefault(null);
                            }
						}
					}
				}
			}
		}
	}

	/**
	 * Fills a field from the tracker according to its label. Reminder fields take the reminder at
	 * the position given by the label's last digit. When the tracker has no reminders, switches
	 * default to on, and food trackers get fixed times and messages for their first three
	 * reminders. The food block at the end runs after the general one, and may overwrite what it
	 * set.
	 */
	void setFieldValue(Field field, Tracker tracker) {
		// The enable field is always set on; buildTrackerform hides it and the separate switch in
		// the layout drives mTracker.setEnabled.
		if (field.getLabel().equals("TrackerEnabled")) {
			field.setValue("1");
		} else if (field.getLabel().contains("ReminderState")) {
			if (field.getLabel().equals("ReminderState")) {
				if (tracker.getReminders().size() > 0) {
					Reminder reminder = tracker.getReminders().get(0);
					if (reminder.isActive()) {
						field.setValue(true);
					} else {
						field.setValue(false);
					}
				} else {
					field.setValue(true);
				}
			} else {
				// A label that does not end in a digit is logged and treated as reminder 1.
				int reminderNo = 1;
				try {
					reminderNo = Integer.parseInt(field.getLabel().substring(field.getLabel().length() - 1));
				} catch (Exception exp) {
					LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
				}
				if (tracker.getReminders().size() > 0) {
					if (reminderNo <= tracker.getReminders().size()) {
						Reminder reminder = tracker.getReminders().get(reminderNo - 1);
						if (reminder.isActive()) {
							field.setValue(true);
						} else {
							field.setValue(false);
						}
					}
				} else {
					// With no reminders yet, only a food tracker's first three reminder switches
					// start on; others keep the form's value.
					if (tracker.getType().getDataSource() == FormType.DataSource.FOOD && reminderNo < 4) {
						field.setValue(true);
					}
				}
			}
		} else if (field.getLabel().contains("NotificationState")) {
			if (field.getLabel().equals("NotificationState1")) {
				if (tracker.getReminders().size() > 0) {
					Reminder reminder = tracker.getReminders().get(0);
					if (reminder.isNotification()) {
						field.setValue(true);
					} else {
						field.setValue(false);
					}
				} else {
					field.setValue(true);
				}
			} else {
				// The plain "NotificationState" label reaches this branch: its last character "e"
				// fails to parse, the error is logged, and reminder 1 is used.
				int reminderNo = 1;
				try {
					reminderNo = Integer.parseInt(field.getLabel().substring(field.getLabel().length() - 1));
				} catch (Exception exp) {
					LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
				}
				if (tracker.getReminders().size() > 0) {
					if (reminderNo <= tracker.getReminders().size()) {
						Reminder reminder = tracker.getReminders().get(reminderNo - 1);
						if (reminder.isNotification()) {
							field.setValue(true);
						} else {
							field.setValue(false);
						}
					}
				} else {
					if (tracker.getType().getDataSource() == FormType.DataSource.FOOD && reminderNo < 4) {
						field.setValue(true);
					}
				}
			}
		} else if (field.getLabel().contains("ReminderOffset")) {
			// The offset in milliseconds is shown as a single coarse unit produced by
			// convertMillis.
			if (field.getLabel().equals("ReminderOffset1")) {
				if (tracker.getReminders().size() > 0) {
					Reminder reminder = tracker.getReminders().get(0);
					long value = reminder.getReminderOffset();
					String offsetString = convertMillis(value);
					field.setValue(offsetString);
				}
			} else {
				if (tracker.getReminders().size() > 0) {
					// ReminderOffset, ReminderTime and ReminderMessage labels other than
					// ReminderOffset1 must end in a digit, because the parse here has no fallback
					// and a NumberFormatException leaves this method.
					int reminderNo = Integer.parseInt(field.getLabel().substring(field.getLabel().length() - 1));
					if (reminderNo <= tracker.getReminders().size()) {
						Reminder reminder = tracker.getReminders().get(reminderNo - 1);
						long value = reminder.getReminderOffset();
						String offsetString = convertMillis(value);
						field.setValue(offsetString);
					}
				}
			}
		} else if (field.getLabel().contains("ReminderTime")) {
			if (tracker.getReminders().size() > 0) {
				int reminderNo = Integer.parseInt(field.getLabel().substring(field.getLabel().length() - 1));
				if (reminderNo <= tracker.getReminders().size()) {
					Reminder reminder = tracker.getReminders().get(reminderNo - 1);
					field.setValue(reminder.getStartTime());
				}
			}
		} else if (field.getLabel().contains("ReminderMessage")) {
			if (tracker.getReminders().size() > 0) {
				int reminderNo = Integer.parseInt(field.getLabel().substring(field.getLabel().length() - 1));
				if (reminderNo <= tracker.getReminders().size()) {
					Reminder reminder = tracker.getReminders().get(reminderNo - 1);
					// The placeholder text from a save without reminders is blanked in both the
					// field and the reminder, so it is never shown or uploaded again as real text.
					if (reminder.getText() != null && reminder.getText().equalsIgnoreCase("DummyDummy")) {
						field.setValue("");
						reminder.setText("");
					} else {
						field.setValue(reminder.getText());
					}
				}
			}
		}


		// Food trackers get meal defaults for reminders the tracker does not have yet: this only
		// fills fields still null, and only while the tracker has fewer than three reminders.
		if (tracker.getType().getDataSource() == FormType.DataSource.FOOD) {
			String fieldLabel = field.getLabel();
			if (fieldLabel.contains("ReminderTime")) {
				int reminderNo = Integer.parseInt(fieldLabel.substring(fieldLabel.length() - 1));
				Calendar tempCalender = Calendar.getInstance();
				// ReminderTime2, for example, becomes today at 12:00:00, and 1 and 3 get 8:00 and
				// 18:00. The milliseconds of the current time are kept.
				if (reminderNo < 4 && field.getValue() == null) {
					switch (reminderNo) {
						case 1:
							tempCalender.set(Calendar.HOUR_OF_DAY, 8);
							break;
						case 2:
							tempCalender.set(Calendar.HOUR_OF_DAY, 12);
							break;
						case 3:
							tempCalender.set(Calendar.HOUR_OF_DAY, 18);
							break;
					}
					tempCalender.set(Calendar.MINUTE, 0);
					tempCalender.set(Calendar.SECOND, 0);
					if (tracker.getReminders().size() < 3) {
						field.setValue(tempCalender.getTimeInMillis());
					}
				}
			} else if (fieldLabel.contains("ReminderMessage")) {
				int reminderNo = Integer.parseInt(fieldLabel.substring(fieldLabel.length() - 1));
				// Messages default to breakfast, lunch and dinner for reminders 1 to 3, and to
				// snacks for any higher number.
				if (tracker.getReminders().size() < 3 && field.getValue() == null) {
					if (reminderNo < 4) {
						switch (reminderNo) {
							case 1:
								field.setValue("Log your Breakfast");
								break;
							case 2:
								field.setValue("Log your Lunch");
								break;
							case 3:
								field.setValue("Log your Dinner");
								break;
						}
					} else {
						field.setValue("Log your Snacks");
					}
				}
			} else if (field.getLabel().contains("ReminderState")) {
				if (field.getLabel().equals("ReminderState")) {
					if (tracker.getReminders().size() > 0) {
						Reminder reminder = tracker.getReminders().get(0);
						if (reminder.isActive()) {
							field.setValue(true);
						} else {
							field.setValue(false);
						}
					} else {
						field.setValue(true);
					}
				} else {
					// With reminders present, a suffixed label n is read here only when n is less
					// than the reminder count.
					if (tracker.getReminders().size() > 0) {
						int reminderNo = Integer.parseInt(field.getLabel().substring(field.getLabel().length() - 1));
						if (reminderNo < tracker.getReminders().size()) {
							Reminder reminder = tracker.getReminders().get(reminderNo - 1);
							if (reminder.isActive()) {
								field.setValue(true);
							} else {
								field.setValue(false);
							}
						}
					}
				}
			} else if (field.getLabel().contains("NotificationState")) {
				if (field.getLabel().equals("NotificationState")) {
					if (tracker.getReminders().size() > 0) {
						Reminder reminder = tracker.getReminders().get(0);
						if (reminder.isNotification()) {
							field.setValue(true);
						} else {
							field.setValue(false);
						}
					} else {
						field.setValue(true);
					}
				} else {
					if (tracker.getReminders().size() > 0) {
						int reminderNo = Integer.parseInt(field.getLabel().substring(field.getLabel().length() - 1));
						if (reminderNo < tracker.getReminders().size()) {
							Reminder reminder = tracker.getReminders().get(reminderNo - 1);
							if (reminder.isNotification()) {
								field.setValue(true);
							} else {
								field.setValue(false);
							}
						}
					}
				}
			} else if (fieldLabel.equals("GoalUnit")) {
				// The food unit field shows the server string of the first target's goal unit.
				if (tracker.getTargets().size() > 0) {
					Target target = tracker.getTargets().get(0);
					GoalUnit unit  = target.getGoalUnit();
					if (unit != null) {
						field.setValue(unit.getServerString());
					}
				}
			}

		}
	}

	/**
	 * Fills the per-set fields of an exercise form. Each target's reading type id is mapped to an
	 * exercise type, and its label plus "_" plus the set number names the field, so set 2 of label
	 * X is field "X_2". That field takes the target's minimum as an int, and targets without such
	 * a field are skipped.
	 */
	private void setHomeCareValues(LinkedHashMap<String, Field> fields, Tracker tracker) {
		TrackerManager mngr = TrackerManager.getInstance(getActivity());
		for (Target target : tracker.getTargets()) {
			int exerciseTypeId = mngr.getExerciseTypeFormReadingType(target.getReadingType().getId());
			String exerciseLabel = ExerciseType.getExerciseTypeById(getActivity(), exerciseTypeId).getLabel();
			int setNo = target.getSetNumber();
			String fieldName = exerciseLabel + "_" + String.valueOf(setNo);
			Field field = fields.get(fieldName);
			if (field != null) {
				field.setValue((int) target.getMin());
			}
		}
	}

	/**
	 * Formats a duration in its largest whole unit, rounding down, with the unit name always
	 * singular. 10 days gives "1 week", 3 days "3 day", 90 minutes "1 hour", and anything under a
	 * minute "0 min".
	 */
	private String convertMillis(long millis) {
		long diffDays = TimeUnit.MILLISECONDS.toDays(millis);
		long diffHours = TimeUnit.MILLISECONDS.toHours(millis);
		long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		String differenceString = "";
		if (diffDays > 0) {
			if (diffDays >= 7) { // Show whole weeks
				long weeks = diffDays / 7;
				differenceString = String.valueOf(weeks) + " week";
			} else {
				differenceString = String.valueOf(diffDays) + " day";
			}
		} else if (diffHours > 0) {
			differenceString = String.valueOf(diffHours) + " hour";
		} else {
			differenceString = String.valueOf(diffMinutes) + " min";
		}
		return differenceString;
	}

	/**
	 * Shows or hides the time, message, offset and notification fields of one reminder in the
	 * form's meta map, plus its section header, which is keyed by the bare number. All four fields
	 * must exist for that number; only the header may be missing.
	 */
	private void hideUnHideReminder(int reminderNo, boolean isEnabled) {

		LinkedHashMap<String, Field> fields = mTrackerForm.getMeta();

		Field reminderTime = null;

		Field reminderMessage = null;

		Field reminderOffset = null;

		Field reminderState = null;

		Field sectionHeader = null;

		String reminderName = String.valueOf(reminderNo);

		if (reminderNo == 1) {
			reminderTime = fields.get("ReminderTime1");
			reminderMessage = fields.get("ReminderMessage1");
		} else {
			reminderTime = fields.get("ReminderTime" + reminderName);
			reminderMessage = fields.get("ReminderMessage" + reminderName);
		}

		reminderOffset = fields.get("ReminderOffset" + reminderName);
		reminderState = fields.get("NotificationState" + reminderName);
		sectionHeader = fields.get(reminderName);

		reminderTime.setVisible(isEnabled);
		reminderMessage.setVisible(isEnabled);
		reminderOffset.setVisible(isEnabled);
		reminderState.setVisible(isEnabled);

		if (sectionHeader != null) {
			sectionHeader.setVisible(isEnabled);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Re-enables the detail views only while the tracker is enabled; the menu moves to save either
	 * way.
	 */
	@Override
	public void onEdit() {
		if (mMenuController != null) {
			mMenuController.changeMenu(R.menu.save_menu, mTrackerDetailsFragment);
			if (mTracker.isEnabled()) {
				if (mTrackerView != null) {
					GenericUtils.enableView(mTrackerView, true);
				}
			}
		}
	}

	/**
	 * Gives every reminder added this session the rule currently chosen in the day selector, read
	 * from the detail view that initViews put first in the container. Custom trackers use the
	 * first custom log name as the reminder's form name. Others use the name of the log entry form
	 * found by the tracker's log id, and keep the old name when no form is found.
	 */
	private void processNewReminders() {
		LinearLayout parentView = (LinearLayout) mTrackerContainer.getChildAt(0);
		DaySelectorView daySelectorView = (DaySelectorView) parentView.findViewById(R.id.rrule);
		RRule rrule = daySelectorView.getRRule();
		Iterator<Reminder> reminders = mNewReminders.iterator();
		while (reminders.hasNext()) {
			Reminder reminder = reminders.next();
			reminder.setRRule(rrule);
			TrackerManager mngr = TrackerManager.getInstance(getActivity());
			if (mTracker.getType().getDataSource() == FormType.DataSource.CUSTOM) {
				List<String> logNames = mngr.getCustomLogName(mTracker.getType().getId());
				if (logNames.size() > 0) {
					String formName = logNames.get(0);
					reminder.setFormName(formName);
				}
			} else {
				long logId = mngr.getLogId(mTracker.getType().getId());
				FormCategory logFormCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
				Form form = Form.findFormById(getActivity(), logId, logFormCategory, false);
				if (form != null) {
					String formName = form.getName();
					reminder.setFormName(formName);
				}
			}
		}
	}

	/**
	 * Saves the tracker. A disabled tracker is uploaded at once. An enabled one must pass
	 * validation and have at least one weekday chosen. It then gets a placeholder reminder if it
	 * has none, and has its targets rebuilt from the form. Each of these failures shows an error
	 * and keeps the screen open.
	 */
	@Override
	public void onSave() {
		processNewReminders();
		if (mTracker.isEnabled() == false) { // We are now disabling this tracker so we need to send data back to the server
			// A sole reminder with empty text gets the placeholder text, which setFieldValue and
			// checkDummyReminder strip when the tracker is loaded again.
			if (mTracker.getReminders().size() == 1) {
				Reminder reminder = mTracker.getReminders().get(0);
				if (reminder.getText() == null || reminder.getText().equals("")) {
					reminder.setText("DummyDummy");
				}
			}
			new UploadTrackerTask(this.getActivity(), getFragmentManager()).execute();
		} else {
			if (mTrackerForm == null) {
				showError("Error downloading Form contents from server");
			} else {
				// First validate all the fields
				boolean validationSuccessful = validateFields(mTrackerForm);
				if (!validationSuccessful) {
					String errorMessage = "";
					boolean isEmptyField = false;
					boolean isDateField = false;

					// Builds the message from visible fields only, as "• reason" lines. The first
					// required empty meta field stops the scan, and a date label among them is
					// noted.
					for (Field mMetaField : mTrackerForm.getMeta().values()) {
						if (!mMetaField.getIsVisible())
							continue;
						if (mMetaField.isRequired() && (mMetaField.getValue() == null || mMetaField.getValue().toString().trim().isEmpty())) {
							isEmptyField = true;
							if (mMetaField.getLabel().contains("Date")) {
								isDateField = true;
							}
							break;
						} else if (mMetaField.getReason() != "") {
							errorMessage = errorMessage + "\u2022" + " " + mMetaField.getReason() + "\n";
						}
					}

					for (Field mReadField : mTrackerForm.getReadings().values()) {
						if (!mReadField.getIsVisible())
							continue;
						// When the empty meta field was a date, empty required readings no longer
						// stop the scan.
						if (mReadField.isRequired() && (mReadField.getValue() == null || mReadField.getValue().toString().trim().isEmpty()) && !isDateField) {
							isEmptyField = true;
							break;
						} else if (mReadField.getReason() != "") {
							errorMessage = errorMessage + "\u2022" + " " + mReadField.getReason() + "\n";

						}
					}

					// An empty required non-date field replaces the collected reasons with the
					// single mandatory-field message.
					if (isEmptyField && !isDateField) {
						errorMessage = getString(R.string.err_mandatory_field);
					}
					showError(errorMessage);

					// Reading reasons are cleared, so the next validation starts without stale
					// messages.
					for (Field readField : mTrackerForm.getReadings().values()) {

						if (readField.getReason() != "") {
							readField.SetReason("");
						}
					}

					return;
				}

				RRule rrule = ((DaySelectorView) ((LinearLayout) mTrackerContainer.getChildAt(0)).findViewById(R.id.rrule)).getRRule();
				// A rule with no weekdays cannot schedule anything, so saving stops with an error.
				if (rrule.getByDay().size() == 0) {
					showError(getActivity().getString(R.string.error_rrule));
				} else {
					LinkedHashMap<String, Field> fields = mTrackerForm.getReadings();
					// An inactive TRACKER reminder with placeholder text is added when there are
					// none, so the uploaded tracker always carries the chosen rule in at least one
					// reminder.
					if (mTracker.getReminders().size() == 0) {
						Reminder oldReminder = new Reminder("", com.renmevex.renmevex.vibrentservice.entitiy.Status.COMPLETE, rrule);
						oldReminder.setActive(false);
						oldReminder.setReminderType(TrackerService.ReminderType.TRACKER);
						oldReminder.setText("DummyDummy");
						mTracker.addReminder(oldReminder);
					}
					mTracker.setTrackerRecurrance(rrule);
					// The unit carries over between iterations: a boolean target takes the unit of
					// the last Min or Max field before it in map order, or none.
					GoalUnit unit  = null;
					if (mTrackerForm.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
						mTracker.clearTargets();
						buildHomeCareSpecialTargets(mTracker);
					} else {
						// Targets are rebuilt from scratch, so a cleared field drops its goal
						// instead of keeping the old one.
						mTracker.clearTargets();
						for (Field field : fields.values()) {
							// Fields with no value or no reading type produce no target.
							if (field.getValue() == null || field.getValue().equals("") || field.getReadingType() == null) {
								continue;
							}
							// A boolean goal is stored as equal bounds, 1 for yes and 0 for no.
							if (field.getType() == FieldType.BOOLEAN || field.getType() == FieldType.BOOLEAN_YES_NO) {
								if (field.getValue() != null) {
									float value = 0;
									if ((boolean) field.getValue()) {
										value = 1;
									}
									Target target = new Target(-1L, field.getReadingType(), "");
									target.setMin(value);
									target.setMax(value);
									if (unit != null) {
										target.setGoalUnit(unit);
									}
									target.setFieldName(field.getLabel());
									mTracker.addTarget(target);
								}
							} else {
								// A "Min" field always creates a new target. Its unit comes from
								// the field, and an empty value is stored as -1.
								if (field.getLabel().substring(0, 3).compareTo("Min") == 0) {
									unit = field.getUnit();
									Target target = new Target(-1L, field.getReadingType(), "");
									float value = 0;
									if (mTracker.getType().getLabel().compareToIgnoreCase("DAILY_SLEEP_TRACKER") == 0) {
										if (field.getValue() instanceof Integer) {
											if (field.getValue() == null) {
												value = -1;
											} else {
												value = (Integer) field.getValue();
											}
										} else if (field.getValue() instanceof String) {
											// For Daily Sleep tracker, we need to separate out hours, and minutes
											// they come in one field separated by a space
											String[] results = field.getValue().toString().split(" ");
											// A sleep value such as "7 30" becomes 7 × 60 + 30 =
											// 450 minutes.
											if (!field.getValue().toString().trim().isEmpty()) {
												value = (Integer.parseInt(results[0])) * 60 + Integer.parseInt(results[1]);
											} else {
												value = -1;
											}
										}
									} else {
										if (!field.getValue().toString().trim().isEmpty()) {
											value = Float.parseFloat(field.getValue().toString());
										} else {
											value = -1;
										}
									}
									target.setMin(value);
									if (unit != null) {
										target.setGoalUnit(unit);
									}
									target.setFieldName(field.getLabel());
									mTracker.addTarget(target);
								} else {
									// A "Max" field fills the target already created for the same
									// reading type; the loop keeps the last match. It creates the
									// target only when no Min field did.
									if (field.getLabel().substring(0, 3).compareTo("Max") == 0) {
										float value = 0;
										Target maxTarget = null;
										unit = field.getUnit();
										// Check if this target has already been set by the Min value being set
										for (Target target : mTracker.getTargets()) {
											if (target.getReadingType().getId() == field.getReadingType().getId()) {
												maxTarget = target;
											}
										}
										if (maxTarget == null) {
											// it was never set, set it now
											maxTarget = new Target(-1L, field.getReadingType(), "");
											maxTarget.setGoalUnit(unit);
											mTracker.addTarget(maxTarget);
										}
										if (mTracker.getType().getLabel().compareToIgnoreCase("DAILY_SLEEP_TRACKER") == 0) {
											if (field.getValue() instanceof Integer) {
												if (field.getValue() == null) {
													value = -1;
												} else {
													value = (Integer) field.getValue();
												}
											} else if (field.getValue() instanceof String) {
												String[] results = field.getValue().toString().split(" ");
												if (!field.getValue().toString().trim().isEmpty()) {
													value = (Integer.parseInt(results[0])) * 60 + Integer.parseInt(results[1]);
												} else {
													value = -1;
												}
											}
										} else {
											if (!field.getValue().toString().trim().isEmpty()) {
												value = Float.parseFloat(field.getValue().toString());
											} else {
												value = -1;
											}
										}
										maxTarget.setMax(value);
									}
								}
							}
						}
					}
					// Saving needs a target whose bounds are not both -1; targets with no bounds
					// at all count as missing goals.
					boolean containsGoals = true;
					if (mTracker.getTargets().size() <= 0) {
						showError("Please provide at least one Goal");
					} else {
						for (Target t : mTracker.getTargets()) {
							if (!(t.getMin() == -1 && t.getMax() == -1)) {
								containsGoals = false;
							}
						}
						if (containsGoals) {
							showError("Please provide at least one Goal");
						} else {
							// The start date is today at 00:00:00; the current milliseconds are
							// kept.
							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.HOUR_OF_DAY, 0);
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.SECOND, 0);
							mTracker.setStartDate(cal.getTimeInMillis());
							mTracker.setTrackerCreator("SELF_CREATED");
							if (validationSuccessful) {
								new UploadTrackerTask(getActivity(), getFragmentManager()).execute();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first target with the given set number and reading type id, or null.
	 */
	private Target getTargetFromSet(int setNo, ReadingType type, Tracker tracker) {
		for (Target target : tracker.getTargets()) {
			if (target.getSetNumber() == setNo && target.getReadingType().getId() == type.getId()) {
				return target;
			}
		}
		return null;
	}

	@Override
	public void onCancel() {
		// The keyboard is hidden before leaving, so it does not stay open over the previous
		// screen.
		GenericUtils.hideSoftKeyBoard(getActivity());
		getFragmentManager().popBackStack();
	}

	/**
	 * Runs only for trackers that already have a server id. It reloads a copy of the manager's
	 * instance, so unsaved edits are dropped and the views are rebuilt.
	 */
	@Override
	public void onTrackersUpdated(List<Tracker> list) {
		if (mTracker != null && mTracker.getId() > 0) {
			// Set so that the setChecked call during the rebuild does not switch to the save menu.
			// The flag is cleared again once the rebuild is done.
			mTrackersUpdated = true;
			initTrackerDetailsFragment(mTracker.getType(), mMenuController);
			// Offline mode re-inflates the layout and keeps buildTrackerform from starting another
			// download.
			initViews(true);
			mTrackersUpdated = false;
		}
	}

	/**
	 * Creates one target per filled reading of the exercise form, with a set number that starts
	 * over at every SECTION_CONTAINER. An empty reading removes the target with the next set
	 * number, if the tracker had targets on entry, without using that number up. So values 10,
	 * empty, 12 in one section become sets 1 and 2.
	 */
	private void buildHomeCareSpecialTargets(Tracker tracker) {
		int setNo = 0;
		boolean foundInterruption = false;
		int lastTargetSize = tracker.getTargets().size();
		for (Field field : mTrackerForm.getReadings().values()) {
			if (field.getType() == FieldType.SECTION_CONTAINER) {
				setNo = 0;
				if (foundInterruption) {
					foundInterruption = false;
				}
			}
			if (field.getReadingType() != null) {
				ReadingType readingType = field.getReadingType();
				if (field.getValue() != null && !field.getValue().toString().equals("")) {
					int value = Integer.parseInt(field.getValue().toString());
					setNo++;
					Target target = new Target(-1L, readingType, "");
					target.setMin(value);
					target.setReadingType(readingType);
					target.setSetNumber(setNo);
					target.setGoalUnit(field.getUnit());
					tracker.addTarget(target);
				} else {
					if (lastTargetSize > 0) {
						// Remove the Target with the current set number, if any
						setNo++;
						Target target = getTargetFromSet(setNo, readingType, tracker);

						// Removing null when no target matches leaves the list unchanged.
						mTracker.getTargets().remove(target);
						setNo--;
						foundInterruption = true;
					}
				}
			}
		}
	}

	/**
	 * Called from outside the fragment with a newly created reminder. It goes both to the tracker
	 * and to the pending list that processNewReminders stamps on save.
	 */
	public void addNewReminder(Reminder reminder) {
		mNewReminders.add(reminder);
		mTracker.getReminders().add(reminder);
		mReminderRowAdapter.notifyDataSetChanged();
	}

	/**
	 * Sizes the list to the height of the first row times the row count, for example 120 px × 3 =
	 * 360 px, so every row must be about as tall as the first. measure(0, 0) measures the row with
	 * unspecified size limits.
	 */
	private void adjustReminderListHeight() {
		int items = mReminderRowAdapter.getCount();
		if (items > 0) {
			mAddReminder.setText("+ ADD MORE");
			View item = mReminderRowAdapter.getView(0, null, mRemindersList);
			item.measure(0, 0);
			LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, item.getMeasuredHeight() * items);
			mRemindersList.setLayoutParams(par);
		} else {
			mAddReminder.setText("ADD A REMINDER ");
		}
	}

	/**
	 * Finds the tracker's reminder with the same id (the last match wins), removes it and appends
	 * the edited one. The edited reminder thus moves to the end of the list, which changes the
	 * digit-based mapping of reminder fields. Without a match nothing is added.
	 */
	public void reminderEdited(Reminder reminder) {
		Reminder reminderToRemove = null;
		for (Reminder r : mTracker.getReminders()) {
			if (r.getId() == reminder.getId()) {
				reminderToRemove = r;
			}
		}
		if (reminderToRemove != null) {
			mTracker.getReminders().remove(reminderToRemove);
			mTracker.getReminders().add(reminder);
		}
		mReminderRowAdapter.notifyDataSetChanged();
	}

	/**
	 * Checks visible readings until the first failure: hidden, disabled and RRULE fields are
	 * skipped. A required field must have a value. Numeric types are parsed and must pass isValid.
	 * A "Min" field must not exceed its "Max" partner. Failures record a reason on the field for
	 * onSave to gather.
	 */
	private boolean validateFields(Form mForm) {
		boolean success = true;

		Iterator<Field> iterator = mForm.getReadings().values().iterator();

		while (iterator.hasNext()) {
			Field field = iterator.next();
			if (field != null) {
				if (success) {
					if (field.getReadingType() != null) {

						String readingType = field.getReadingType().getLabel();
						if (field.getType().toString().equals("HIDDEN") || field.isDisabled() == true || field.getType() == FieldType.RRULE) {
							continue;
						}
						if (field.isRequired() && (field.getValue() == null || field.getValue().toString().trim().isEmpty())) {
							field.SetReason("Please provider value for '" + field.getLabel() + "'.");
							success = false;
						}
						if (success
								&& (field.getValue() != null && !field.getValue().toString().trim().isEmpty())
								&& (field.getType() == FieldType.NUMBER
								|| field.getType() == FieldType.DECIMAL
								|| field.getType() == FieldType.MULTI_DROPDOWN)) {
							double value = Double.parseDouble(field.getValue().toString());
							if (!field.isValid(getActivity())) {
								success = false;
							}
							if (!readingType.trim().isEmpty()) {
								if (field.getLabel().contains("Min")) {
									String label = field.getLabel();
									// The partner is found by removing every "Min" from the label
									// and putting "Max" in front, so "MinWeight" pairs with
									// "MaxWeight". A minimum of 80 against a maximum of 70 fails.
									label = label.replace("Min", "");
									String maxLabel = "Max" + label;
									Field maxField = mTrackerForm.getReadings().get(maxLabel);
									if (maxField != null) {
										if (maxField.getValue() != null && !maxField.getValue().toString().trim().isEmpty()) {
											try {
												double maxValue = Double.parseDouble(maxField.getValue().toString());
												if (value > maxValue) {
													String reason = getActivity().getString(R.string.min_greater_than_max);
													field.SetReason(reason);
													success = false;
												}
											} catch (NumberFormatException ex) {
												LogManager.getLogManager(getActivity()).log(LogType.ERROR, ex);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return success;
	}

	/**
	 * Messages are dropped, not queued, when the fragment has no activity or the activity already
	 * shows an alert dialog.
	 */
	private void showError(String errorMessage) {
		if (getActivity() != null) {
			if (!((SuperActionBarActivity) getActivity()).isShowingAlertDialog()) {

				new AlertDialog.Builder(getActivity()).setTitle(R.string.title_error).setMessage(errorMessage)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		}
	}

	/**
	 * Replaces one URL span with a clickable span over the same range and flags. A tap opens the
	 * tutorial page in a WebViewFragment on the back stack and clears the menu. Removing the URL
	 * span leaves only the clickable span to react to taps, and the link is coloured blue.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);

		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				// Open the view with a webview
				WebViewFragment tutorialFragment = new WebViewFragment();
				Bundle arguments = new Bundle();
				arguments.putString("URL", mTutorialLink);
				tutorialFragment.setArguments(arguments);
				getFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
						.replace(R.id.container, tutorialFragment)
						.addToBackStack(null)
						.commit();
				mMenuController.changeMenu(0, null);
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		strBuilder.removeSpan(span);
	}

	/**
	 * Copies the text and rewrites every URL span in it. Text without URL spans is set back
	 * unchanged.
	 */
	protected void setTextViewHTML(TextView text, CharSequence html) {
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);
		URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);
		for (URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		text.setText(strBuilder);
	}

	/**
	 * Removes the first reminder with the placeholder text. Returning right after the removal
	 * keeps the iterator from being advanced over a list it no longer matches, and also means only
	 * one placeholder is removed.
	 */
	private void checkDummyReminder() {
		if (mTracker != null) {
			Iterator<Reminder> iterator = mTracker.getReminders().iterator();
			while (iterator.hasNext()) {
				Reminder reminder = iterator.next();
				if ("DummyDummy".equals(reminder.getText())) {
					mTracker.getReminders().remove(reminder);
					return;
				}
			}
		}
	}

	/**
	 * Uploads mTracker, and on success stores it locally and hands it to the tracker manager. As
	 * an inner class it reads the fragment's tracker and activity when it runs. The progress
	 * dialog cannot be dismissed by the user.
	 */
	public class UploadTrackerTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog mProgressDialog;
		private FragmentManager mFragmentManager;
		private Context mContext;
		String errMessage;

		public UploadTrackerTask(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(mContext.getString(R.string.msg_saving_trackers));
			// The generic error is kept unless the server response supplies its own message.
			errMessage = mContext.getString(R.string.err_saving_tracker);
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = true;
			String token = AppPrefs.getInstance(mContext).getString("auth_token");
			String userId = Profile.fromPreferences(mContext).getUserId();
			try {
				BaseHttpResponse response = TrackerService.getInstance(mContext).updateTracker(userId, token, mTracker);
				long id = FitNinjaResponseHandler.getInstance(mContext).handleUpdateTracker(response);
				if (id == -1 || response.getServerTimeout()) {
					if (!response.getServerTimeout()) {
						success = false;
						errMessage = response.getErrorMessage();
					} else {
						errMessage = response.getErrorMessage();
					}
				} else {
					if (id != 0) {
						mTracker.setId(id);
						mTracker.setTrackerCreator("SELF_CREATED");
					}

					if (mTracker.getEndDate() != -1) {
						Calendar endDate = Calendar.getInstance();
						endDate.setTimeInMillis(mTracker.getEndDate());
						endDate.set(Calendar.HOUR_OF_DAY, 23);
						endDate.set(Calendar.MINUTE, 59);
						endDate.set(Calendar.SECOND, 59);
						mTracker.setEndDate(endDate.getTimeInMillis());
					}
					mTracker.saveTracker(mContext);
					TrackerManager.getInstance(mContext).clearBadgesCache();
					TrackerManager.getInstance(mContext).addTracker(mTracker);
					TrackerManager.getInstance(mContext).syncTrackers(true);
					success = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error saving tracker", e);
				LogManager.getLogManager(mContext).log(LogType.ERROR, e);
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			GenericUtils.hideSoftKeyBoard(getActivity());
			if (response && getActivity() != null) {
				// Opened for a specific tracker: close the activity
				if (getActivity().getIntent() != null && getActivity().getIntent().getLongExtra("TrackerId", -1) > 0) {
					getActivity().finish();
				} else {
					mFragmentManager.popBackStack();
				}
			} else {
				if (getActivity() != null) {
					showError(errMessage);
				}
			}
			super.onPostExecute(response);
		}

	}
}
