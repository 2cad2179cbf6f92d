/*
 * Drives a log-entry form screen: it shows the goals of the trackers tied to the form and hosts
 * the required-field, optional-field and meal-detail child fragments. onViewCreated builds the
 * goal strings through getLogEntryTrackerGoal, which fills trackerList through
 * getTrackerListForLogEntryForm. It then shows those goals and commits the child fragments.
 * onStart asks the children to build their fields and hides the sleep fields of automatic sleep
 * entries, and onResume re-applies the goal header. The form always comes from the hosting
 * FormActivity, so the fragment only works inside that activity. saveAssets reconciles the
 * optional fragment's assets with those already stored for the journal entry.
 */
package com.renmevex.renmevex.forms.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.ble.lib.Device;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.LogModes;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.entitiy.Target;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.MealMoreDetails;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormFragment extends Fragment {

    /**
     * Set from the form type in onViewCreated; it decides whether the meal container is filled.
     */
    private FormType mType;
    private static final String TAG = FormFragment.class.getSimpleName();

    RequiredFieldFragment mRequiredFieldFragment;
    OptionalFieldFragment mOptionalFieldFragment;
    OptionalMealFieldFragment mOptionalMealFieldFragment;

    private TextView mGoalHeading;
    private TextView mTrackerDetails;

    /**
     * One display string per tracker goal; filled in onViewCreated or through setTrackerGoalList,
     * and read by setLogEntryTrackerGoal.
     */
    private ArrayList<String> trackerGoalList = new ArrayList<>();
    /**
     * getTrackerListForLogEntryForm appends to this list, and nothing in this class clears it.
     */
    private ArrayList<Tracker> trackerList = new ArrayList<>();

    private ScrollView mMainView;

    public FormFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout's root must be a ScrollView for this cast; the reference is kept so
        // setLogEntryTrackerGoal can find the goal views later.
        mMainView = (ScrollView) inflater.inflate(R.layout.fragment_form_layout, null);
        return mMainView;
    }

    /**
     * Lowercases the field name; when it has underscores, each word is followed by a space, so
     * "BLOOD_SUGAR" becomes "blood sugar " with a trailing space, while a name without underscores
     * is only lowercased.
     */
    private String getSetName(final ReadingType readingType) {
        String fieldName = TrackerManager.getInstance(getActivity())
                .getFieldNameFromReadingType(readingType);
        String setName;
        if(fieldName.contains("_")) {
            String wordArray[] = fieldName.split("_");
            StringBuffer buffer = new StringBuffer();
            for(int i=0;i<wordArray.length;i++) {
                buffer.append(wordArray[i].toLowerCase()).append(" ");
            }
            setName = buffer.toString();
        } else {
            setName = fieldName.toLowerCase();
        }
        return setName;
    }

    /**
     * Adds the trackers for which this log entry is being made to the tracker list.
     *
     * @param context The context within which the method is called
     */
    public void getTrackerListForLogEntryForm(Context context) {
        // Get the tracker list for which this log entry is being performed.
        Form formInfo = (((FormActivity) getActivity()).getForm());
        // Tracker types are looked up by the form's name; null types are skipped, but whatever
        // findTrackerByTypeId returns, null included, is added and later filtered at the isEnabled
        // check.
        List<TrackerType> trackerTypeList = TrackerType.getTrackerTypesForLogName(context, formInfo
                .getName());
        // Get the tracker list for the tracker types
        if (trackerTypeList != null) {
            if (trackerTypeList.size() > 0) {
                for (TrackerType trackerType : trackerTypeList) {
                    if (trackerType != null) {
                        Tracker mTracker = TrackerManager.getInstance(context)
                                .findTrackerByTypeId(trackerType.getId());
                        trackerList.add(mTracker);
                    }
                }
            }
        }
    }


    /**
     * Gets a Tracker Goal list for a log entry form
     *
     * @param context The context within which the method is called
     */
    public ArrayList<String> getLogEntryTrackerGoal(Context context) {
        // Builds at most one goal string per enabled tracker that has targets, with a line format
        // chosen by the tracker's data source.
        ArrayList<String> goalList = new ArrayList<>();
        // Get the tracker list for a log entry
        this.getTrackerListForLogEntryForm(context);
        if (trackerList != null && trackerList.size() > 0) {
            for (Tracker mTracker : trackerList) {
                // If a goal is created
                StringBuilder builder = new StringBuilder();
                if (mTracker != null && mTracker.isEnabled()) {
                    List<Target> targetList = mTracker.getTargets();
                    if (targetList != null) {
                        // Sorts the targets in place by reading-type id so goal lines come out in
                        // a stable order; any pair where either side lacks a reading type compares
                        // as equal.
                        Collections.sort(targetList, new Comparator<Target>() {
                            @Override
                            public int compare(Target lhsTarget, Target rhsTarget) {
                                if(lhsTarget.getReadingType()!=null && rhsTarget.getReadingType()!=null) {
                                    return Integer.compare(lhsTarget.getReadingType().getId(), rhsTarget.getReadingType().getId());
                                }
                                return 0;
                            }

                        });

                    }
                    if(targetList != null && targetList.size() > 0) {
                        // Exercise trackers produce one line per reading-type name, counting the
                        // targets that share it: three targets named X give "X 3 Sets". HashMap
                        // iteration order is unspecified, so these lines have no fixed order.
                        if (mTracker.getType().getDataSource() == FormType.DataSource.EXERCISE) {
                            HashMap<String, Integer> exerciseTargets = new HashMap<>();
                            for (Target target : targetList) {
                                if (target.getReadingType() == null) {
                                    continue;
                                }
                                if (exerciseTargets.containsKey(target.getReadingType().rawDisplayName())) {
                                    Integer count = exerciseTargets.get(target.getReadingType().rawDisplayName());
                                    exerciseTargets.put(target.getReadingType().rawDisplayName(), ++count);
                                } else {
                                    exerciseTargets.put(target.getReadingType().rawDisplayName(), 1);
                                }
                            }
                            Iterator it = exerciseTargets.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry pair = (Map.Entry) it.next();
                                String readingTypeDisplayName = (String) pair.getKey();
                                Integer count = (Integer) pair.getValue();
                                builder.append(readingTypeDisplayName + " " + count + " Sets" + "\n");
                                it.remove(); // avoids a ConcurrentModificationException
                            }
                        } else if (mTracker.getType().getDataSource() == FormType.DataSource.CUSTOM) {
                            // Custom trackers use their goal text as it is when it is not blank;
                            // otherwise the goal is built from the targets, without units.
                            String goal = mTracker.getTrackerGoal();
                            // For making Text areas
                            if (goal.trim().isEmpty()) {
                                for (Target t : targetList) {

                                    if (builder.length() > 0) {
                                        builder.append("\n");
                                    }
                                    ReadingType readingType = t.getReadingType();
                                    if (readingType != null) {
                                        String rawDisplayName = readingType.rawDisplayName();
                                        rawDisplayName += " goal";
                                        builder.append(rawDisplayName + ": ");
                                    }
                                    // A bound of -1 means unset. Equal bounds give one value (or
                                    // Yes/No for a boolean target, Yes when min is 1); min 2 and
                                    // max 5 give the "between" string, "2", the "and" string and
                                    // "5". The (int) casts drop any fractional part.
                                    if (t.getMin() != -1 && t.getMax() != -1) {
                                        if (t.getMax() == t.getMin()) {
                                            if (t.isBooleanTarget()) {
                                                builder.append((t.getMin() == 1) ? "Yes" : "No");
                                            } else {
                                                builder.append((int) t.getMin());
                                            }
                                        } else {
                                            builder.append(context.getString(R.string.between_s_cap) + " ");
                                            builder.append((int) t.getMin() + " "
                                                    + context.getString(R.string.and) + " "
                                                    + (int) t.getMax() + " ");
                                        }
                                    } else if (t.getMin() != -1) {
                                        builder.append(context.getString(R.string.more_than) + " ");
                                        builder.append((int) t.getMin() + " ");
                                    } else if (t.getMax() != -1) {
                                        builder.append(context.getString(R.string.less_than) + " ");
                                        builder.append((int) t.getMax() + " ");
                                    }
                                }
                            } else {
                                builder.append(goal);
                            }
                        } else if (mTracker.getType().getDataSource() != FormType.DataSource.MEDICATION) {
                            for (Target t : targetList) {

                                if (builder.length() > 0) {
                                    builder.append("\n");
                                }
                                ReadingType readingType = t.getReadingType();
                                if (readingType != null) {
                                    String rawDisplayName = readingType.rawDisplayName();
                                    rawDisplayName += " goal";
                                    builder.append(rawDisplayName + ": ");
                                }
                                if (t.getMin() != -1 && t.getMax() != -1) {
                                    if (t.getMax() == t.getMin()) {
                                        builder.append((int) t.getMin() + " ");
                                        builder.append(t.getGoalUnit().getServerString());
                                    } else {
                                        builder.append(context.getString(R.string.between_s_cap) + " ");
                                        builder.append((int) t.getMin() + " "
                                                + context.getString(R.string.and) + " "
                                                + (int) t.getMax() + " ");
                                        builder.append(t.getGoalUnit().getServerString());
                                    }
                                } else if (t.getMin() != -1) {
                                    builder.append(context.getString(R.string.more_than) + " ");
                                    builder.append((int) t.getMin() + " ");
                                    builder.append(t.getGoalUnit().getServerString());
                                } else if (t.getMax() != -1) {
                                    builder.append(context.getString(R.string.less_than) + " ");
                                    builder.append((int) t.getMax() + " ");
                                    builder.append(t.getGoalUnit().getServerString());
                                }
                            }
                        }

                        // Only a tracker that produced text adds an entry, so goalList can be
                        // shorter than trackerList.
                        if(builder.length()>0) {
                            goalList.add(builder.toString());
                        }

                    }
                }
            }

        }

        return goalList;
    }


    /**
     * Shows the goals of the trackers for which the log entry is made
     */
    public void setLogEntryTrackerGoal() {
        // Get the tracker list for which this exercise log entry is being performed
        //setup the form based on where this is clicked
        Form formInfo = (((FormActivity) getActivity()).getForm());

        // Automatically logged sleep entries never show the goal section.
        boolean shouldShowLHR = (formInfo.getType().getTypeId() == FormType.SLEEP && formInfo.getMode() == LogModes.AUTOMATIC) ? false : true;
        // The hiding branch and the showing branch act on different view ids: hiding touches the
        // no-goal heading and line, showing touches the goal heading, details, line and spacer.
        if (trackerGoalList == null || trackerGoalList.size() < 1 || !shouldShowLHR) {
            mMainView.findViewById(R.id.no_heading_goal).setVisibility(View.GONE);
            mMainView.findViewById(R.id.horizontal_line).setVisibility(View.GONE);

        } else {
            if (trackerGoalList != null && trackerGoalList.size() > 0) {
                mMainView.findViewById(R.id.heading_goal).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.tracker_details).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.tracker_goal_horizontal_line).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.tracker_goal_space).setVisibility(View.VISIBLE);
                StringBuilder goalBuilder = new StringBuilder();

                for (String trackerGoal : trackerGoalList) {
                    goalBuilder.append(trackerGoal);
                    goalBuilder.append("\n");
                }
                if (goalBuilder.length() > 0) {
                    // Drops the final newline, so the goals "A" and "B" display as "A\nB".
                    goalBuilder.replace(goalBuilder.length() - 1, goalBuilder.length(), "");
                    mTrackerDetails.setText(goalBuilder);
                }
            }
        }

    }

    @Override
    public void onResume() {
        // Re-applies the goal section on each resume from whatever trackerGoalList holds at that
        // moment.
        setLogEntryTrackerGoal();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // mTrackerDetails must be found before setLogEntryTrackerGoal runs below, because that
        // method writes the joined goals into it.
        mTrackerDetails = (TextView) view.findViewById(R.id.tracker_desc);

        mRequiredFieldFragment = new RequiredFieldFragment();
        Form formInfo = (((FormActivity) getActivity()).getForm());
        trackerGoalList = getLogEntryTrackerGoal(getActivity());
        setLogEntryTrackerGoal();

        ArrayList<Asset> assetList = null;
        // A journal id above 0 marks an entry with stored assets, which are loaded so the optional
        // fragment starts with them; the cast requires getJournalAssets to return an ArrayList.
        long journalId = formInfo.getJournalId();
        if(journalId > 0) {
            assetList = (ArrayList<Asset>) MediaManager.getInstance(getActivity().getBaseContext()).getJournalAssets(journalId);
        }
        if(assetList != null){
            mOptionalFieldFragment = new OptionalFieldFragment();
            mOptionalFieldFragment.initOptionalFieldFragment(assetList);

        } else {
            mOptionalFieldFragment = new OptionalFieldFragment();
        }

        mOptionalMealFieldFragment = new OptionalMealFieldFragment();
        // Each commit only schedules its transaction, so the children are not yet added when this
        // method returns; buildRequiredFields and buildOptionalFields check isAdded for that
        // reason.
        getChildFragmentManager().beginTransaction().
                replace(R.id.container_required, mRequiredFieldFragment)
                .commit();

        getChildFragmentManager().beginTransaction().
                replace(R.id.container_optional, mOptionalFieldFragment)
                .commit();
        mType = formInfo.getType();

        // The meal fragment is always created but added only for meal forms, so its getView stays
        // null otherwise; onStart and enableChildFragmentFields check for that.
        if (mType.getTypeId() == FormType.MEAL_TYPE_ID) {
            getChildFragmentManager().beginTransaction().
                    replace(R.id.container_optional_meal, mOptionalMealFieldFragment)
                    .commit();
            view.findViewById(R.id.meal_seperator).setVisibility(View.VISIBLE);

        }
        super.onViewCreated(view, savedInstanceState);
    }

    public void disableMedicationFields() {
        if(mRequiredFieldFragment!=null) {
            mRequiredFieldFragment.disableMedicationFields();
        }
    }

    /**
     * A tap on the background of the optional or meal fragment hides the text-note layout if it is
     * open.
     */
    View.OnClickListener mClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mOptionalFieldFragment!= null && mOptionalFieldFragment.getView().
                    findViewById(R.id.textnote_layout).getVisibility() == View.VISIBLE) {
                mOptionalFieldFragment.getView().findViewById(R.id.textnote_layout).setVisibility(View.GONE);
            }

        }
    };


    /**
     * Hides the readings and the quality, feeling, note, disruption and sleepwalking
     * fields of an automatically logged sleep entry.
     * @param form The form to be created.
     */
    private void hideSleepFieldsForFitBit(Form form) {
        // All readings are hidden first, then the five meta fields by key; a missing key gives
        // null, and the resulting exception is caught and printed, so the fields after it stay
        // visible.
        try {
            Iterator it = form.getReadings().values().iterator();
            while (it.hasNext()) {
                Field temp = (Field) it.next();
                temp.setVisible(false);
            }
            LinkedHashMap metaFields = form.getMeta();
            Field quality = (Field) metaFields.get("Quality");
            Field feeling = (Field) metaFields.get("Feeling");
            Field textNote = (Field) metaFields.get("TextNoteItem");
            Field disruption = (Field) metaFields.get("DISRUPTIONS");
            Field sleepWalking = (Field) metaFields.get("SleepWalking");
            quality.setVisible(false);
            feeling.setVisible(false);
            textNote.setVisible(false);
            disruption.setVisible(false);
            sleepWalking.setVisible(false);
        }
        catch(Exception e )
        {
            e.printStackTrace();
        }
    }


    @Override
    public void onStart() {
        // Fields are built first, and the automatic-sleep hiding is applied to the form
        // afterwards.
        buildRequiredFields();
        buildOptionalFields();
        Form formInfo = (((FormActivity) getActivity()).getForm());
        if(formInfo.getType().getTypeId() == FormType.SLEEP && formInfo.getMode() == LogModes.AUTOMATIC) {
            hideSleepFieldsForFitBit(formInfo);
        }
        // Meal forms are recognised by a title equal to the meal form name, and asset fields show
        // only while the meal fragment's optional food-items section is visible.
        if(((FormActivity)getActivity()).getForm().getTitle().equals(getResources().getString(R.string.meal_form_name))
                &&  mOptionalMealFieldFragment!=null && mOptionalMealFieldFragment.getView()!= null){
            mOptionalMealFieldFragment.getView().setVisibility(View.VISIBLE);

            if(  mOptionalMealFieldFragment.getView().
                    findViewById(R.id.food_items_optional).getVisibility()
                    == View.VISIBLE){
                mOptionalFieldFragment.showAssetFields(true);
            }
            else {mOptionalFieldFragment.showAssetFields(false);}
        }

            // Attaches the note-hiding listener to whichever child views exist at this point.
            if(mOptionalFieldFragment!=null && mOptionalFieldFragment.getView()!= null  )
                mOptionalFieldFragment.getView().setOnClickListener(mClickListener);
            if( mOptionalMealFieldFragment!=null  && mOptionalMealFieldFragment.getView()!= null){
            mOptionalMealFieldFragment.getView().setOnClickListener(mClickListener);
              }

            super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * Forwards the update to the required-field child, doing nothing before that child exists.
     */
    public void handleFieldUpdate(String fieldlabel) {
        if (mRequiredFieldFragment != null) {
            mRequiredFieldFragment.handleFieldUpdate(fieldlabel);
        }
    }
    public void handleOptionalFieldUpdate( ) {
        if (mOptionalFieldFragment != null) {
            mOptionalFieldFragment.optionalFieldUpdated();
        }
    }

    /**
     * Enables or disables the meal child's food-item fields and its whole view tree, and shows or
     * hides the optional child's asset fields to match.
     */
    public void enableChildFragmentFields(boolean enabled  ) {
        if(mOptionalMealFieldFragment != null){
            mOptionalMealFieldFragment.showOFoodItemOptionalFields(enabled);
            View optional_meal_view = mOptionalMealFieldFragment.getView();
            if(optional_meal_view != null){
                GenericUtils.enableView(optional_meal_view,enabled);
            }
        }

            if( mOptionalFieldFragment != null){
                mOptionalFieldFragment.showAssetFields(enabled);
            }

    }

    /**
     * Does nothing until the child transaction from onViewCreated has been applied.
     */
    public void buildRequiredFields() {
        if (mRequiredFieldFragment.isAdded()) {
            mRequiredFieldFragment.buildFields();
        }
    }

    public void buildOptionalFields() {
        if (mOptionalFieldFragment.isAdded()) {
            mOptionalFieldFragment.buildFields();
        }
    }
    /**
     * Each stored asset whose filename matches one in the current list is dropped from that list
     * as already stored; each one with no match is flagged deleted and appended. For stored {a,b}
     * and current {b,c}, the list becomes {c,a}: c is saved and a is marked for deletion. The list
     * obtained from getAssets is modified in place.
     */
    public void saveAssets(Form form){
        List<Asset> listAssets = mOptionalFieldFragment.getAssets();
        List<Asset> prevAsset = MediaManager.getInstance(getActivity())
                .getJournalAssets(((FormActivity) getActivity()).getForm().getJournalId());
        /** mark the stored assets that are no longer in the list for deletion */
        for(int i = 0;i<prevAsset.size();i++){
            boolean exists = false;
            for(int j = 0;j<listAssets.size();j++){
                if(prevAsset.get(i).getFilename().equals(listAssets.get(j).getFilename())){

                    exists = true;
                    listAssets.remove(j);
                    break;
                }
            }
            if(!exists){
                Asset asset = prevAsset.get(i);
                asset.isDeleted = true;
                listAssets.add(asset);
            }
        }
        if (listAssets != null){
            for (Asset asset:listAssets){
                if(asset.isDeleted){
                    MediaManager.getInstance(getActivity()).markAssetForDeletion(asset);
                }else{
                    try {
                        asset.saveToJournalEntry(getActivity(), form);
                    } catch (IOException e) {
                        LogManager.getLogManager(getActivity()).log(LogType.ERROR,e);
                    }
                }
            }
        }
    }
    /**
     * Same reconciliation as the other overload, after which any asset whose filename matches one
     * in listDeletedAssets is removed. Such an asset is neither saved nor marked for deletion
     * here, even if it was just flagged deleted.
     */
    public void saveAssets(Form form,List<Asset> listDeletedAssets){
        List<Asset> listAssets = mOptionalFieldFragment.getAssets();
        List<Asset> prevAsset = MediaManager.getInstance(getActivity())
                .getJournalAssets(((FormActivity) getActivity()).getForm().getJournalId());
        /** mark the stored assets that are no longer in the list for deletion */
        for(int i = 0;i<prevAsset.size();i++){
            boolean exists = false;
            for(int j = 0;j<listAssets.size();j++){
                if(prevAsset.get(i).getFilename().equals(listAssets.get(j).getFilename())){

                    exists = true;
                    listAssets.remove(j);
                    break;
                }
            }
            if(!exists){
                Asset asset = prevAsset.get(i);
                asset.isDeleted = true;
                listAssets.add(asset);
            }
        }

        for(int i=0;i<listDeletedAssets.size();i++){

            for(int j = 0;j<listAssets.size();j++){
                if(listDeletedAssets.get(i).getFilename().equals(listAssets.get(j).getFilename())){

                    listAssets.remove(j);
                    break;
                }
            }

        }



        if (listAssets != null){
            for (Asset asset:listAssets){
                if(asset.isDeleted){
                    MediaManager.getInstance(getActivity()).markAssetForDeletion(asset);
                }else{
                    try {
                        asset.saveToJournalEntry(getActivity(), form);
                    } catch (IOException e) {
                        LogManager.getLogManager(getActivity()).log(LogType.ERROR,e);
                    }
                }
            }
        }
    }
    /**
     * Reads the meal details from the meal child, whether or not that child was added to this
     * form.
     */
    public MealMoreDetails getMealMoreDetails(){
        return  mOptionalMealFieldFragment.getMealMoreDetail();
    }

    public void setSamplingProgress(boolean f){
        if(mOptionalFieldFragment != null) {
            mOptionalFieldFragment.setSamplingProgress(f);
        }
    }
    /**
     * The request flag is cleared before the photo is added, so a repeated call for the same
     * request adds nothing.
     */
    public void addPhotoAsset(){
        if(mOptionalFieldFragment.didRequestAsset()){
            mOptionalFieldFragment.setRequestedAsset(false);
            mOptionalFieldFragment.addPhotoAsset();
        }
    }

    public void showDevice(Device mDevice){
        mRequiredFieldFragment.showDevice(mDevice);
    }

    /**
     * Replaces the goal strings that the next setLogEntryTrackerGoal call, such as the one in
     * onResume, displays.
     */
    public void setTrackerGoalList(ArrayList<String> list) {
        trackerGoalList = list;
    }

}
