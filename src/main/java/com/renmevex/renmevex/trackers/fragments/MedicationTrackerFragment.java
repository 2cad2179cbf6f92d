/*
 * Shows and saves a medication tracker. The host first calls initMedicationTrackerFragment with a
 * tracker type, a menu controller and an optional form. That call finds an existing tracker by
 * medication name, or makes a new one, and wraps its reminder list in an adapter. When the view is
 * created, initViews fills two parameter sections from the form's fields and wires up the enable
 * switch, the day selector, the add-reminder button and the tutorial link. onSave validates the
 * form and prepares the tracker, then UploadTrackerTask sends it on a background thread and, on
 * success, resyncs reminders, pops the screen and stores the medication in the health info. The UI
 * listeners, the save path and the background task all read and change the shared mTracker and
 * mTrackerForm.
 */
package com.renmevex.renmevex.trackers.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ical.values.RRule;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.leftmenuitems.fragments.WebViewFragment;
import com.renmevex.renmevex.trackers.AddReminderActivity;
import com.renmevex.renmevex.trackers.IMenuController;
import com.renmevex.renmevex.trackers.ReminderRowAdapter;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.trackers.layouts.DaySelectorView;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.MedicationService;
import com.renmevex.renmevex.vibrentservice.TrackerService;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Target;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meds.MedicationInfo;
import com.renmevex.renmevex.vibrentservice.meds.MedicationType;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.ISaveCancelFragment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MedicationTrackerFragment extends Fragment implements ISaveCancelFragment {

    /**
     * Log tag used when parseResponce prints the full server response.
     */
    private static final String TAG = "TrackerDetails";

    /**
     * Detail view inflated by initViews; it stays null until then, which is why onEdit checks it
     * before enabling it.
     */
    LinearLayout mTrackerView = null;

    // Tracker data
    private Tracker mTracker;
    /**
     * Form whose getMeta map holds every input field, keyed by label. While it is null, onSave and
     * the add-reminder button only show a download error.
     */
    private Form mTrackerForm;
    /**
     * Switches the action bar between the save menu (passing this fragment as the handler) and no
     * menu (0, null).
     */
    private IMenuController mMenuController;

    // MedicationTrackerFragment reference (for inner classes)
    private MedicationTrackerFragment mMedicationTrackerFragment = null;

    // UI elements
    private LinearLayout mTrackerContainer;
    private CompoundButton mTrackerEnabled;
    private Button mAddReminder;
    /**
     * Number of reminder time fields made visible through visibleInvisibleReminder; the long-click
     * delete dialog lowers it by one.
     */
    private int mEnabledReminders = 0;
    /**
     * Adapter built over the tracker's own reminder list, so the rows change whenever that list
     * changes and notifyDataSetChanged is called.
     */
    private ReminderRowAdapter mReminderRowAdapter = null;
    private ListView mRemindersList = null;
    private LinearLayout mLayoutTutorial = null;
    private TextView mDaysQuestion = null;

    /**
     * Reminders added during this session through addNewReminder; it is emptied each time the
     * fragment is initialised.
     */
    private ArrayList<Reminder> mNewReminders = new ArrayList<Reminder>();

    private View mMainView;
    private boolean mIsPaused = false;

    private final  String mTutorialLink = "https://portal.example/HTML_Tracker_tutorial/HTML/index.htm";

    /**
     * Keeps a reference to the fragment so that anonymous listeners, where this means the
     * listener, can pass the fragment to changeMenu.
     */
    public MedicationTrackerFragment() {
        mMedicationTrackerFragment = this;
    }

    /**
     * Must run before the view is created, because initViews only builds the screen when mTracker
     * is set and it binds mReminderRowAdapter to the list. A non-null form marks an edit: its
     * medication identity is used to look up the stored tracker, and a new tracker of the given
     * type is made only when none matches.
     */
    public void initMedicationTrackerFragment(TrackerType type, IMenuController menuController, Form trackerForm) {
        if(trackerForm != null) {
            // An edit form must carry MedicationName, strengthValue and MedType with values, since
            // each one is read and converted to a string without a null check.
            String medName = trackerForm.getMeta().get("MedicationName").getValue().toString();
            String Dose = trackerForm.getMeta().get("strengthValue").getValue().toString();
            String Type = trackerForm.getMeta().get("MedType").getValue().toString();
            // Only the medication name takes part in the match inside findTracker.
            mTracker = findTracker(medName,Dose,Type);
        }
        if (mTracker == null)
        {
            mTracker = new Tracker(type);
        }
        mMenuController = menuController;
        if(trackerForm != null) {
            mTrackerForm = trackerForm;
            if(trackerForm.getMeta().get("Dose") != null) {
                List<String> usage = new ArrayList<String>();
                usage.add("count");
                usage.add("ml");
                usage.add("oz");
                usage.add("mg");
                // Replaces the options of the Dose field's second sub-field with the four strings
                // count, ml, oz and mg.
                trackerForm.getMeta().get("Dose").getSubFields().get(1).setOptions(usage);
            }
        }

        mNewReminders.clear();
        // Strips the placeholder reminder that onSave adds to reminder-less trackers, so it is not
        // shown as a row.
        checkDummyReminder();
        // The cast requires the tracker's reminder list to be an ArrayList. The adapter then
        // shares that list, so removals and additions made through mTracker show up after
        // notifyDataSetChanged.
        mReminderRowAdapter = new ReminderRowAdapter((ArrayList<Reminder>) mTracker.getReminders(),ApplicationData.getAppContext());
        mReminderRowAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Any change in the reminder rows re-runs the sizing, so the list grows or shrinks
                // with its contents.
                adjustReminderListHeight();
            }
        });
    }

    /**
     * Sizes the reminder list so that every row shows at once, assuming every row is as tall as
     * the first. For example, a measured row of 48 px with 3 reminders gives a list 144 px tall.
     * An empty list keeps its size and only relabels the button.
     */
    private void adjustReminderListHeight() {
        int count = mReminderRowAdapter.getCount();

        if(count > 0) {
            mAddReminder.setText("+ ADD MORE");
            // Needs mAddReminder and mRemindersList from initViews, so the adapter must not report
            // changes before the view exists.
            View listItem = mReminderRowAdapter.getView(0, null, mRemindersList);
            // Measuring with 0, 0 uses unspecified size specs, so the row reports its natural
            // height.
            listItem.measure(0, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, listItem.getMeasuredHeight() * count);
            mRemindersList.setLayoutParams(params);
        } else{
            mAddReminder.setText("ADD A REMINDER ");
        }
    }

    /**
     * Searches the trackers in the medication category and returns the first whose first target's
     * medication name equals the given name; it returns null when none matches.
     */
    private Tracker findTracker(String name, String dose, String type) {


        List<Tracker> medications = TrackerManager.getInstance(getActivity()).findTrackersForCategory("Meds AND Supplements");
        for(Tracker medication : medications)
        {
            // Only the first target is read, so a tracker must have at least one target for get(0)
            // to succeed.
            Target obj = medication.getTargets().get(0);
            if(obj != null && obj.getMedicationName().equals(name)){
               return medication;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tracker detail screen inflation and set as main view
        mMainView = getActivity().getLayoutInflater().inflate(R.layout.medication_tracker_details, null);
        return mMainView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Container into which initViews adds the detail view as its first child; onSave later
        // finds the day selector through child 0.
        mTrackerContainer = (LinearLayout) mMainView.findViewById(R.id.tracker_container);
        initViews(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    public void onEdit() {
        if (mMenuController != null) {
            // Shows the save menu with this fragment as the handler of save and cancel.
            mMenuController.changeMenu(R.menu.save_menu, this);

            // Only an enabled tracker is made editable; a disabled tracker keeps its field flags
            // as they are.
            if(mTracker.isEnabled()) {
                // Enable the form if they want to update it

                enableDisableFields(false);
                if(mTrackerForm != null) {
                }

                // Enable trackers fields
                if(mTrackerView != null) {
                    // Enables the whole detail view once the individual field flags are set.
                    GenericUtils.enableView(mTrackerView, true);
                }
            }
        }
    }

    /**
     * Validation failures show a dialog and return before any upload. An exception thrown while
     * preparing the tracker is logged and shown as an error, and nothing is uploaded.
     */
    @Override
    public void onSave() {
        // Steps run in order: form presence, dose unit for solid types, required fields,
        // recurrence and placeholder reminder, date order, target creation, then enabled state and
        // start date. Any failure returns before the upload task is created.
        try{
            if(mTrackerForm == null)
            {
                showError("Error downloading Form contents from server");
                return;
            }
            Field medTypeField =  mTrackerForm.getMeta().get("MedType");
            if(mTracker.getTrackerCreator().equals("")){
                mTracker.setId(-1);
            }
            // The dose-unit rule applies only to new trackers with a chosen medication type.
            if (medTypeField != null && medTypeField.getValue() != null && mTracker.getId() == -1) {
                String selectedMedType = medTypeField.getValue().toString();
                if (selectedMedType.equalsIgnoreCase("CAPSULE") || selectedMedType.equalsIgnoreCase("PILLS") || selectedMedType.equalsIgnoreCase("TABLET")){
                    //Accepted Dose Values

                    Field doseFiled = mTrackerForm.getMeta().get("Dose");
                    // For capsules, pills and tablets the dose unit must have the same id as the
                    // COUNT unit; a dose with no unit passes this check.
                    if (doseFiled.getUnit() != null && doseFiled.getUnit().getId() != (GoalUnit.getUnitByServerString(getActivity(), "COUNT").getId()) ) {
                        showError("Dose for Tablet, Capsule and Pill should be set to Count");
                        return;
                    }
                }
            }
            // Hidden, disabled and RRULE fields are ignored by this check; see validateFields.
            if(!validateFields(mTrackerForm)) {
                showError("Please provide all required values.");
                return;
            }
            ReminderManager.getInstance(getActivity());

            // Determine reminder (recurring days) from recurring days control
            RRule rrule = ((DaySelectorView) mTrackerContainer.getChildAt(0).findViewById(R.id.rrule)).getRRule();
            // Field map used below to read the dose and medication details by label.
            LinkedHashMap<String, Field> fields = mTrackerForm.getMeta();


            // Add a dummy reminder when the tracker has none.
                if(mTracker.getReminders().size() == 0) {
                    // Placeholder reminder that is inactive, carries the chosen recurrence and is
                    // marked by the text DummyDummy; checkDummyReminder removes it by that text
                    // the next time the fragment is initialised.
                    Reminder newmReminder = new Reminder("", com.renmevex.renmevex.vibrentservice.entitiy.Status.COMPLETE, rrule);
                    newmReminder.setActive(false);
                    newmReminder.setReminderType(TrackerService.ReminderType.TRACKER);
                    newmReminder.setText("DummyDummy");
                    mTracker.addReminder(newmReminder);
                }
                // The recurrence from the day selector is stored on every save, whether or not a
                // placeholder was added.
                mTracker.setTrackerRecurrance(rrule);


            // A value of -1 means the date is unset, so the order check runs only when both dates
            // are set.
            if (mTracker.getStartDate() !=-1L && mTracker.getEndDate() !=-1L){
                if(mTracker.getEndDate() < mTracker.getStartDate()){
                    showError("End Date should be greater then Start Date");
                    return;
                }
            }

            boolean addTarget = true;
            // A tracker that already has a target keeps it; a second target is never added.
            if (mTracker.getTargets().size() > 0) {
                addTarget = false;
            }
            if(mTracker.getId()==-1 ) {
                Field doseField = fields.get("Dose");
                String doseValue = doseField.getValue().toString();
                // A dose stored with its unit, such as "2 count", is cut to "2". A non-integer
                // dose such as "1.5" throws NumberFormatException, which the catch below turns
                // into the save error.
                if(doseValue.contains(" ")){
                    doseValue = doseValue.split(" ")[0];
                }
                int DoseValue = Integer.parseInt(doseValue);
                GoalUnit unit = doseField.getUnit();

                // Check to see if we need to create/update a target
                if (addTarget) {
                    // The target's minimum and maximum are both the dose, for example 2 and 2 for
                    // "2 count".
                    Target newTarget = new Target(-1, ReadingType.getTrackerReadingTypeByName(getActivity(), "MEDICATION"), "");
                    newTarget.setMin(DoseValue);
                    newTarget.setMax(DoseValue);
                    newTarget.setGoalUnit(unit);
                    String strengthValue = fields.get("strengthValue").getValue().toString();
                    String medName = fields.get("MedicationName").getValue().toString();
                    String strengthUnit = fields.get("MedGoalUnit").getValue().toString();
                    String medType = fields.get("MedType").getValue().toString();

                    String reason = "";
                    // Reason, prescriber and instructions are optional and become empty strings
                    // when no value was entered.
                    if (fields.get("Reason").getValue() != null) {
                        reason = fields.get("Reason").getValue().toString();
                    }
                    String prescribedBy = "";
                    if (fields.get("PrescribedBy").getValue() != null) {
                        prescribedBy = fields.get("PrescribedBy").getValue().toString();
                    }
                    String instructions = "";
                    if (fields.get("Instructions").getValue() != null) {
                        instructions = fields.get("Instructions").getValue().toString();
                    }
                    // The strength is parsed as a float, so "81" becomes 81.0; a non-numeric
                    // strength throws and ends in the save error.
                    float strengthValuein = Float.parseFloat(strengthValue);

                    newTarget.setMedicationStrength(strengthValuein);
                    newTarget.setMedicationName(medName);
                    newTarget.setMedicationStrengthUnit(strengthUnit);
                    newTarget.setMedicationType(MedicationType.getMedIdByName(medType));
                    newTarget.setReason(reason);
                    newTarget.setPrescribedBy(prescribedBy);
                    newTarget.setInstructions(instructions);

                    mTracker.addTarget(newTarget);
                }
            }

            // The switch state is copied onto the tracker, although the switch listener has
            // already set it.
            if (mTrackerEnabled.isChecked()) {
                mTracker.setEnabled(true);
            } else {
                mTracker.setEnabled(false);
            }

            // Every save resets the start date to local midnight of the day of saving, replacing
            // any earlier start.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);

            long beginning_of_today = calendar.getTimeInMillis();

            mTracker.setStartDate(beginning_of_today);
            mTracker.setTrackerCreator("SELF_CREATED");
        } catch(Exception exp) {
            // The exception is logged and reported, and the return keeps the upload task from
            // starting.
            LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
            showError(getActivity().getString(R.string.err_saving_tracker));
            return;
        }
        // Create and execute tracker save asynctask
        new UploadTrackerTask(getActivity(), getFragmentManager(),this).execute();
    }

    @Override
    public void onCancel() {
        // Cancel simply leaves the screen; the changes already made on mTracker by the listeners
        // are not undone here.
        getFragmentManager().popBackStack();
    }

    /**
     * Builds the detail screen only when initMedicationTrackerFragment has supplied a tracker;
     * otherwise the container stays empty.
     */
    private void initViews(Bundle savedInstanceState) {
        if (mTracker != null) {
            final Tracker tracker = mTracker;

            LinearLayout view = (LinearLayout) this.getLayoutInflater(savedInstanceState).inflate(R.layout.tracker_detail_view, null);
            mTrackerView = view;

            // Toggle for enabled status and display name
            TextView trackerTitle = (TextView) view.findViewById(R.id.tracker_title);
            trackerTitle.setText(tracker.getType().getName());
            ((TextView) view.findViewById(R.id.tracker_title)).setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);

            // Only show the parameter form if we're enabling the tracker
            final LinearLayout trackerParameters = (LinearLayout) view.findViewById(R.id.tracker_parameters);
            final LinearLayout trackerParameters1=(LinearLayout) view.findViewById(R.id.tracker_parameters1);
            // The tutorial block and the days question are shown and hidden together with the
            // parameter sections.
            mLayoutTutorial = (LinearLayout) mTrackerView.findViewById(R.id.layout_tracker_tutorial);
            mDaysQuestion = (TextView) mTrackerView.findViewById(R.id.id_question_days);
            mAddReminder = (Button) view.findViewById(R.id.add_reminder);

            // Tutorial
            TextView tutorialText = (TextView) mTrackerView.findViewById(R.id.tracker_tutorial);
            tutorialText.setMovementMethod(LinkMovementMethod.getInstance());
            // Rewrites the links in the tutorial text so they open inside the app; see
            // setTextViewHTML.
            setTextViewHTML(tutorialText,tutorialText.getText());

            // Add the fields into the tracker parameter section
            buildTrackerform(trackerParameters,trackerParameters1, tracker);

            // The day selector is looked up here so the switch listener and the recurrence setup
            // below can share it.
            final DaySelectorView daySelectorView = (DaySelectorView) view.findViewById(R.id.rrule);
            mAddReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mTrackerForm == null)
                    {
                        showError("Error downloading Form contents from server");
                        return;
                    }
                    // A tracker holds at most six reminders; at six, the button does nothing.
                    if(mTracker.getReminders().size() < 6)
                    {
                        Intent intent = new Intent(getActivity(), AddReminderActivity.class);
                        startActivity(intent);
                    }
                }
            });
            mTrackerEnabled = (CompoundButton) view.findViewById(R.id.tracker_enabled);
            ((CompoundButton) view.findViewById(R.id.tracker_enabled)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Checking the switch shows every parameter section and offers the save menu.
                    if (checked) {
                        trackerParameters.setVisibility(View.VISIBLE);
                        trackerParameters1.setVisibility(View.VISIBLE);
                        daySelectorView.setVisibility(View.VISIBLE);
                        mLayoutTutorial.setVisibility(View.VISIBLE);
                        mDaysQuestion.setVisibility(View.VISIBLE);
                        // The add button appears unless the tracker already has exactly six
                        // reminders.
                        if(tracker.getReminders().size() != 6){
                            mAddReminder.setVisibility(View.VISIBLE);
                        }


                        mMenuController.changeMenu(R.menu.save_menu, mMedicationTrackerFragment);
                    } else {
                        trackerParameters.setVisibility(View.GONE);
                        trackerParameters1.setVisibility(View.GONE);
                        daySelectorView.setVisibility(View.GONE);
                        mAddReminder.setVisibility(View.GONE);
                        mLayoutTutorial.setVisibility(View.GONE);
                        mDaysQuestion.setVisibility(View.GONE);
                        // A new tracker that is switched off loses the save menu, while an
                        // existing one keeps it so that disabling it can still be saved.
                        if(mTracker.getId()==-1){
                            mMenuController.changeMenu(0, null);
                        }
                    }

                    // The local tracker variable refers to mTracker, so the enabled state changes
                    // at once, before any save.
                    tracker.setEnabled(checked);
                }
            });
            ((CompoundButton) view.findViewById(R.id.tracker_enabled)).setChecked(tracker.isEnabled());

            // Set recurring days control from rrule
            RRule rrule = tracker.getTrackerRecurrance();
            // A tracker without a recurrence defaults to every day of the week.
            if (rrule == null) {
                try {
                    rrule = new RRule("RRULE:FREQ=DAILY;BYDAY=MO,TU,WE,TH,FR,SA,SU");
                } catch (ParseException pe) {
                    LogManager.getLogManager(getActivity()).log(LogType.ERROR, pe);
                }
            }
            // If the default rule failed to parse, rrule is still null when it is handed to the
            // selector.
            daySelectorView.setRRule(rrule);
            // A disabled tracker starts with its parameter sections hidden, matching what the
            // switch listener does when it is unchecked.
            if (!tracker.isEnabled()) {
                trackerParameters.setVisibility(View.GONE);
                trackerParameters1.setVisibility(View.GONE);
                daySelectorView.setVisibility(View.GONE);
                mLayoutTutorial.setVisibility(View.GONE);
                mDaysQuestion.setVisibility(View.GONE);
            }
            // Added as the container's first child, which onSave relies on when it reads the
            // recurrence.
            mTrackerContainer.addView(view);

            mRemindersList = (ListView)mTrackerView.findViewById(R.id.id_reminders);
            mRemindersList.setAdapter(mReminderRowAdapter);
            // First sizing of the list, now that the button and list views exist.
            adjustReminderListHeight();
        }

    }

    /**
     * Fills two layouts from the form's fields. For a new tracker the form is loaded here; for an
     * existing one the medication identity fields are locked.
     */
    public void buildTrackerform(LinearLayout parentInputFiledView,LinearLayout parentInputFiledView1, Tracker tracker) {
        FormCategory cat = FormCategory.getCategoryFromName("TRACKER_FORM");

        if(mTrackerForm == null)
        {
            // New-tracker path: the medication tracker form is fetched, and without it the method
            // returns with nothing built.
            mTrackerForm = Form.findFormById(getActivity(), FormType.MEDICATION_TRACKER, cat, true);
            if(mTrackerForm == null)
                return;
            if(mTrackerForm.getMeta().get("Dose") != null) {
                List<String> usage = new ArrayList<String>();
                usage.add("count");
                usage.add("ml");
                usage.add("oz");
                usage.add("mg");
                mTrackerForm.getMeta().get("Dose").getSubFields().get(1).setOptions(usage);
            }
        } else {
            // An edit form was passed in, so the medication identity fields are made read-only.
            disableMedicationFields();
        }
        if(mTrackerForm == null)
        {
            return;
        }

        LinkedHashMap<String, Field> fields = mTrackerForm.getMeta();
        // While true, field views go to the first layout; once the Reminders section header is
        // reached, every later field goes to the second layout.
        boolean fillUpStarted = true;
        for (Field field : fields.values()) {
            // The AddAnotherTime field is never shown.
            if(field.getLabel().equals("AddAnotherTime"))
                continue;

            setFieldValue(field, tracker);
            View fieldView = field.generateView(getActivity());
            // Date fields are tagged futuredate and show empty text when the tracker has no date
            // (-1).
            if(field.getLabel().contains("Date"))
            {
                EditText txtfield = (EditText)fieldView.findViewById(android.R.id.text1);
                txtfield.setTag("futuredate");
                if(field.getLabel().equals("StartDate")){
                    if(tracker.getStartDate()==-1L){
                        txtfield.setText("");
                    }
                }else if(field.getLabel().equals("EndDate")){
                    if(tracker.getEndDate()==-1L) {
                        txtfield.setText("");
                        // Clearing the value as well keeps an unset end date from carrying a value
                        // into the save.
                        field.setValue(null);
                    }
                }
            }
            if (fieldView != null) {
                if(fillUpStarted)
                    parentInputFiledView.addView(fieldView);
                else
                    parentInputFiledView1.addView(fieldView);
                if(fillUpStarted)
                {
                    // Reminder time fields placed before the Reminders header get a long-click
                    // delete on both the field view and its text box.
                    if(field.getLabel().contains("MedicationReminderTime")){
                        LongClickListner listener = new LongClickListner();
                        fieldView.setOnLongClickListener(listener);
                        EditText edit =  (EditText) fieldView.findViewById(android.R.id.text1);
                        edit.setOnLongClickListener(listener);
                        try
                        {
                            int length = field.getLabel().length();
                            // The last character of the label is the reminder number; for example,
                            // MedicationReminderTime3 gives tag 3. A non-digit ending throws and
                            // is only logged, and the view stays untagged.
                            int tag = Integer.parseInt(field.getLabel().substring(length-1));
                            fieldView.setTag(tag);
                            edit.setTag(tag);
                        }
                        catch (Exception e)
                        {
                            LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
                        }
                    }
                    // The header itself still goes into the first layout; only the fields after it
                    // go into the second.
                    if(field.getType() == FieldType.SECTION_HEADER && field.getLabel().equals("Reminders")) {
                        fillUpStarted = false;
                    }
                    // Hides the add-another link inside the Reminders container.
                    if(field.getType() == FieldType.SECTION_CONTAINER && field.getLabel().equals("Reminders")) {
                        TextView textView= (TextView) fieldView.findViewById(R.id.add_another_field);
                        if(textView != null)
                            textView.setVisibility(View.GONE);

                    }
                }
            }
        }
        Field trackerEnabled = fields.get("TrackerEnabled");
        if (trackerEnabled != null) {
            // The TrackerEnabled field is flagged disabled and invisible after the views are
            // built, so validateFields skips it.
            trackerEnabled.setDisabled(true);
            trackerEnabled.setVisible(false);
        }
    }
    
    /**
     * Sets the visibility of reminder time field number n, for example MedicationReminderTime2 for
     * 2, and raises the enabled count only when showing it. The caller lowers the count when
     * hiding.
     */
    private void visibleInvisibleReminder(int number, boolean visible){
        LinkedHashMap<String, Field> fields = mTrackerForm.getMeta();
        Field reminder = fields.get("MedicationReminderTime"+String.valueOf(number));
        reminder.setVisible(visible);
        if(visible)
            mEnabledReminders++;
    }
    

    /**
     * TrackerEnabled is always set to "1". TrackerEndDate gets the end date in milliseconds as a
     * string only when it is set (not -1).
     */
    void setFieldValue(Field field, Tracker tracker) {
        if (field.getLabel().equals("TrackerEnabled")) {
            field.setValue("1");
        } else if (field.getLabel().equals("TrackerEndDate")) {
            if(tracker.getEndDate() != -1){
                field.setValue(String.valueOf(tracker.getEndDate()));
            }

        }
    }


    /**
     * Collects the suffix of every key that starts with Min; for example, MinWeight gives Weight.
     * Keys come back in the map's insertion order.
     */
    Vector<String> getMinMaxFields(LinkedHashMap<String, Field> fields) {
        Vector<String> minmaxFields = new Vector<String>();
        Set<String> fieldNames =  fields.keySet();
        String field;
        for (String key : fieldNames) {
            if (key.startsWith("Min")) {
                field = key.substring(3, key.length());
                minmaxFields.add(field);
            }
        }
        return minmaxFields;
    }

    /**
     * Checks every field without stopping early. A required field with a null value fails the form
     * unless it is hidden, disabled or an RRULE field.
     */
    private boolean validateFields(Form mForm) {
        boolean valid = true;
        for(Field field: mForm.getMeta().values()){
            // Hidden fields are matched by the name of their type, disabled fields by their flag,
            // and recurrence fields by type.
            if(!field.getType().toString().equals("HIDDEN") && (!field.isDisabled()) && (field.getType() != FieldType.RRULE)) {
                if(field.isRequired() && (field.getValue() == null)) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Locks the eight fields that identify the medication and its dose. Each key must exist in the
     * form, since each field is dereferenced without a check.
     */
    private void disableMedicationFields(){

        LinkedHashMap<String, Field> fields = mTrackerForm.getMeta();

        Field medType = fields.get("MedType");
        Field strengthValue = fields.get("strengthValue");
        Field strengthUnit = fields.get("MedGoalUnit");
        Field medicationName = fields.get("MedicationName");
        Field dose = fields.get("Dose");
        Field prescribedBy = fields.get("PrescribedBy");
        Field reason = fields.get("Reason");
        Field instructions = fields.get("Instructions");

        medType.setDisabled(true);
        strengthValue.setDisabled(true);
        strengthUnit.setDisabled(true);
        medicationName.setDisabled(true);
        dose.setDisabled(true);
        prescribedBy.setDisabled(true);
        reason.setDisabled(true);
        instructions.setDisabled(true);
    }
    /**
     * Applies one flag to the editable parts of an existing tracker: the add button, the enable
     * switch and field, the reason, prescriber and instructions, the day selector and the reminder
     * time fields.
     */
    private void enableDisableFields(boolean disable){

        LinkedHashMap<String, Field> fields = mTrackerForm.getMeta();

        Field trackerEnable = fields.get("TrackerEnabled");
        Field reason = fields.get("Reason");
        Field prescribedBy = fields.get("PrescribedBy");
        Field instructions = fields.get("Instructions");

        mAddReminder.setEnabled(!disable);
        trackerEnable.setDisabled(disable);
        reason.setDisabled(disable);
        prescribedBy.setDisabled(disable);
        instructions.setDisabled(disable);
        GenericUtils.enableView(mTrackerView.findViewById(R.id.rrule), !disable);
        mTrackerEnabled.setEnabled(!disable);
        // Reminder time fields are numbered 1 to 6, matching the six-reminder limit; missing
        // numbers are skipped.
        for(int i=1;i<7;i++){
            Field field = fields.get("MedicationReminderTime" + String.valueOf(i));
            if(field != null){
                field.setDisabled(disable);
            }
        }


    }

    /**
     * Copies the first target's medication details into a MedicationInfo, serialises it, adds it
     * to the stored health info and saves the change. It requires at least one target.
     */
    private void addMedication(){
        HealthInfo info = HealthInfo.fromPreferences(getActivity());
        Target target = mTracker.getTargets().get(0);
        String medName = target.getMedicationName();
        int id = target.getMedInfoId();
        MedicationInfo medInfo=new MedicationInfo();
        medInfo.setName(medName);
        medInfo.setMedType(MedicationType.getMedNameById(target.getMedicationType()));
        medInfo.setId(id);
        medInfo.setStrength(target.getMedicationStrength());
        medInfo.setStrengthUnit(target.getMedicationStrengthUnit());
        medInfo.setInstructions(target.getInstructions());
        medInfo.setPrescribedBy(target.getPrescribedBy());
        medInfo.setReason(target.getReason());
        String medicineObj = medInfo.serialize();
        // The key is the medication name followed by the strength twice; for example, Aspirin with
        // strength 81.0 gives Aspirin81.081.0.
        info.addMedicine(medName + target.getMedicationStrength()+target.getMedicationStrength(), medicineObj);
        info.saveChanges(getActivity());
    }

    /**
     * Shows a dialog whose only button closes it, leaving the screen and its entered values in
     * place.
     */
    private void showError(String errorMessage) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_error)
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss the dialog and don't do anything else. The
                        // user can stay on the page and fix the errors.
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Tracker Upload Async Task
     *
     */
    private class UploadTrackerTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private FragmentManager mFragmentManager;
        private ProgressDialog mProgressDialog;
        private Tracker tracker;
        /**
         * Holds the fragment passed by onSave; doInBackground still reads the outer fragment's
         * mTracker and mTrackerForm directly.
         */
        MedicationTrackerFragment mMedicationTrackerFragment=null;
        /**
         * Built on the UI thread by onSave, where the progress dialog can be created; it is shown
         * in onPreExecute and dismissed in onPostExecute.
         */
        public UploadTrackerTask(Context context, FragmentManager fragmentManager,MedicationTrackerFragment mMedicationTrackerFragment) {
            mContext = context;
            mFragmentManager = fragmentManager;
            this.mMedicationTrackerFragment = mMedicationTrackerFragment;

            // Configure saving progress dialog
            mProgressDialog = new ProgressDialog(mContext);
            // The dialog cannot be dismissed, so the user cannot leave the screen while the upload
            // runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(mContext.getString(R.string.msg_saving_trackers));
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... trackers) {
            // Stays false unless the tracker update answers with status 200 or returns a
            // trackerId; any exception leaves it false.
            boolean result = false;
            try{
                int medicationInfoId = -1;
                // A tracker that already has a target reuses that target's medication info id.
                if(mTracker.getTargets().size() > 0) {
                    Target target = mTracker.getTargets().get(0);
                    medicationInfoId = target.getMedInfoId();
                }
                LinkedHashMap<String, Field> fields = mTrackerForm.getMeta();
                Field field = fields.get("MedType");
                // Medication type 1 is used when no type is chosen.
                int medType = 1;
                if (field.getValue() != null)
                    medType = MedicationType.getMedIdByName(field.getValue().toString());
                field = fields.get("strengthValue");
                String strengthValue = field.getValue().toString();
                field = fields.get("MedGoalUnit");
                String strengthUnit = field.getValue().toString();
                field = fields.get("MedicationName");
                String medName = field.getValue().toString();
                boolean success = false;
                // A positive id means the medication is already registered, so only the tracker
                // update runs.
                if(medicationInfoId > 0){
                    success = true;
                }
                else
                {
                    // Registers the medication from the form; only a 200 response carrying a
                    // medInfoId of 0 or more counts as success.
                    BaseHttpResponse baseResponse = MedicationService.getInstance(mContext).addMedicationTracker(mTrackerForm);
                    try {
                    HttpResponse response = baseResponse.response;
                    StatusLine status = response.getStatusLine();
                    if (status.getStatusCode() == 200) {
                        JSONObject jsonObject = parseResponce(response);
                        // A response with no medInfoId gives -1, and so no success.
                        Integer id = jsonObject.optInt("medInfoId", -1);
                        if (id >= 0) {
                            success = true;
                            medicationInfoId = id;
                        }
                    } else {
                        success = false;
                    }
                    } finally {
                        // The connection goes back to the pool whether or not parsing succeeded.
                        BaseService.removeFromConnPool(baseResponse.getClient());
                    }
                }
                if(success){
                    if(mTracker.getTargets().size() > 0) {
                        Target target = mTracker.getTargets().get(0);
                        target.setMedInfoId(medicationInfoId);
                    }
                    // The tracker name becomes name, strength and unit; for example, Aspirin, 81
                    // mg.
                    mTracker.setName(medName + ", " + strengthValue+" "+strengthUnit);

                    AppPrefs prefs = AppPrefs.getInstance(mContext);
                    String authToken = prefs.getString("auth_token");
                    String userId = Profile.fromPreferences(mContext).getUserId();

                    // Sends the tracker with its medication id, strength, type, name and unit,
                    // authorised by the stored token and user id.
                    BaseHttpResponse baseHttpResponse = TrackerService.getInstance(mContext).updateMedicationTracker(userId, authToken,
                            MedicationTrackerFragment.this.mTracker, medicationInfoId, strengthValue, medType, medName, strengthUnit);
                    HttpResponse responseString = baseHttpResponse.response;
                    // A 200 status is enough for success even when the body has no trackerId.
                    if (responseString.getStatusLine().getStatusCode() == 200) {
                        result = true;
                    }
                    // Trackers are resynced after the update regardless of its status; this runs
                    // on the background thread.
                    TrackerManager.getInstance(getActivity()).syncTrackers(true);
                    JSONObject responceObj = parseResponce(responseString);
                    if(responceObj != null)
                    {
                        int id = -1;
                        // A non-empty trackerId such as "42" parses to 42 and also counts as
                        // success; a non-numeric value throws and is logged.
                        String value = responceObj.optString("trackerId");
                        if (!value.equals("")) {
                            id = Integer.parseInt(value);
                        }
                        if (id != -1) {
                            result = true;
                        }
                    }
                    BaseService.removeFromConnPool(baseHttpResponse.getClient());
                }
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog closes before either outcome is handled.
            mProgressDialog.dismiss();
            if(result) {
                try {

                    TrackerManager.getInstance(mContext).clearBadgesCache();
                    ReminderManager reminderManager = ReminderManager.getInstance(mContext);
                    reminderManager.syncReminders();

                    // When successful, go back to to the tracker management screen
                    mFragmentManager.popBackStack();
                    // Runs after the back stack pop, and stores the medication in the health info
                    // through the fragment's activity.
                    addMedication();
                }catch (Exception e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                }
            } else {
                // Failure keeps the user on the screen with the save error.
                showError(getActivity().getString(R.string.err_saving_tracker));
            }

            super.onPostExecute(result);
        }

        /**
         * Returns the response body as a JSONObject. It returns null when the entity reports a
         * length of zero or an unknown length (-1), or when reading or parsing fails.
         */
        private JSONObject parseResponce(HttpResponse response) {
            JSONObject JsonResponse = null;
            if(response.getEntity().getContentLength()>0) {
                HttpEntity httpEntity = response.getEntity();
                // Read the contents of an entity and return it as a String.
                String content = null;
                try {
                    content = EntityUtils.toString(httpEntity);
                    Log.d(TAG, "Full response:\n" + content);
                    JSONTokener tokener = new JSONTokener(content);
                    // A body whose top-level value is not an object fails this cast; the exception
                    // is logged and null is returned.
                    JsonResponse = (JSONObject) tokener.nextValue();
                    httpEntity.consumeContent();
                } catch (Exception exp) {
                    LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
                }
            }
            return JsonResponse;
        }

    }
    /**
     * Long-click handler on reminder time fields. It asks for confirmation, then hides the field
     * and removes the matching reminder by the number stored in the view's tag.
     */
    public class LongClickListner implements View.OnLongClickListener
    {
        public boolean onLongClick(final View v) {
            new AlertDialog.Builder(v.getContext())
                    .setTitle(R.string.title_delete_entry)
                    .setMessage(R.string.msg_delete_entry)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            // The tag is the reminder number set in buildTrackerform; an untagged
                            // view makes getTag null and this line throws.
                            int tag = Integer.parseInt(v.getTag().toString());
                            visibleInvisibleReminder(tag, false);
                            int size = mTracker.getReminders().size();
                            mEnabledReminders--;
                            // Reminder n sits at index n-1; for example, tag 2 with three
                            // reminders removes the second one. A tag beyond the list size changes
                            // only the field.
                            if(size > 0 && tag <= size){

                                Reminder reminder = mTracker.getReminders().get(tag-1);
                                mTracker.getReminders().remove(reminder);
                                mReminderRowAdapter.notifyDataSetChanged();
                            }
                            // Removing a reminder always reopens the add button, since the count
                            // is now below the limit.
                            if(mAddReminder.getVisibility() == View.GONE)
                                mAddReminder.setVisibility(View.VISIBLE);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
            // Returning false reports the long click as not consumed.
            return false;
        }
    }

    /**
     * Appends the reminder both to this session's list and to the tracker's list, and refreshes
     * the rows, which also resizes the list.
     */
    public void addNewReminder(Reminder reminder) {
        mNewReminders.add(reminder) ;
        mTracker.getReminders().add(reminder);
        mReminderRowAdapter.notifyDataSetChanged();
    }
    /**
     * Replaces the tracker's reminder with the same id by the edited one. When no id matches,
     * nothing is replaced, but the rows are still refreshed.
     */
    public void reminderEdited(Reminder reminder) {

        Reminder rem = null;
        for(Reminder tempRem : mTracker.getReminders()){
            // The loop does not stop at the first match, so the last reminder with that id is the
            // one replaced.
            if(tempRem.getId() == reminder.getId())
                rem = tempRem;
        }
        if(rem != null) {
            mTracker.getReminders().remove(rem);
            // The edited reminder is appended at the end, so it moves to the last row.
            mTracker.getReminders().add(reminder);
        }
        mReminderRowAdapter.notifyDataSetChanged();
    }
    /**
     * Swaps one URL span for a clickable span over the same range with the same flags.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                WebViewFragment fragment = new WebViewFragment();
                Bundle extras = new Bundle();
                // Every link opens the fragment's tutorial link, whatever URL the span itself
                // holds.
                extras.putString("URL", mTutorialLink);
                fragment.setArguments(extras);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                        .replace(R.id.container, fragment).addToBackStack(null).commit();
                // The tutorial page has no save menu, so the menu is cleared as it opens.
                mMenuController.changeMenu(0, null);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // The old span is removed so the link has only one click handler.
        strBuilder.removeSpan(span);
    }

    /**
     * Converts every URL span in the text into an in-app tutorial link and puts the rewritten text
     * back on the view; text without links is shown unchanged.
     */
    protected void setTextViewHTML(TextView text, CharSequence html)
    {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);
        URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);

    }

    /**
     * Removes the first reminder whose text is DummyDummy, which is the placeholder that onSave
     * adds. The break stops iteration right after the removal, which would otherwise fail on the
     * changed list.
     */
    private void checkDummyReminder(){
        if(mTracker != null)
        {
            for(Reminder tempRem:mTracker.getReminders()){
                if("DummyDummy".equals(tempRem.getText())){
                    mTracker.getReminders().remove(tempRem);
                    break;
                }
            }
        }
    }
}
