/*
 * Lists the trackers in the "Meds AND Supplements" category and opens MedicationTrackerFragment to
 * add a medication or to view one. initMedicationFragment must run before onResume, because
 * onResume uses the menu controller and refreshList uses the manager it stores. onResume and
 * onTrackersUpdated both reload the list through fetchTracker and refreshList. The add button
 * opens the medication screen with no form. Tapping a listed tracker opens the same screen with a
 * form built from that tracker.
 */
package com.renmevex.renmevex.trackers.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.trackers.IMenuController;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.tracker.ITrackerListener;
import com.renmevex.renmevex.vibrentservice.util.ISaveCancelFragment;

import java.util.List;

/**
 * The Fragment for displaying the list of medication trackers.
 */

@SuppressLint("NewApi")
public class MedicationFragment extends Fragment implements ISaveCancelFragment, ITrackerListener {

    /* List View Medication Tracker entries*/
    private ListView lvMedication;

    /* Add a Medication */
    private Button btnAddMedication;

    /* The main view */
    private View mMainView;


    /* Tracker Manager */
    private TrackerManager mTrackerManager;

    /* The TrackerCategory to display with this activity. */
    private TrackerCategory mCategory;

    //Menu Controller
    private IMenuController mMenuController;

    private Tracker mTracker;

    /**
     * Default constructor. Required for all fragments.
     */
    public MedicationFragment() {
    }

    /**
     * Stores the manager that refreshList queries and the menu controller that is passed on to
     * MedicationTrackerFragment.
     */
    public void initMedicationFragment(TrackerManager trackerManager, TrackerCategory mCategory, IMenuController menuController){
        this.mTrackerManager = trackerManager;
        this.mCategory = mCategory;
        this.mMenuController = menuController;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = getActivity().getLayoutInflater().inflate(R.layout.medication_layout, null);

        btnAddMedication = (Button) mMainView.findViewById(R.id.btn_add_medication);
        // Made visible explicitly, whatever visibility the layout gives it.
        btnAddMedication.setVisibility(View.VISIBLE);
        lvMedication = (ListView) mMainView.findViewById(R.id.list_medication);
        // The listener is attached as soon as the list is found, before any adapter is set in
        // onResume.
        lvMedication.setOnItemClickListener(mListener);
        return mMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        btnAddMedication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Open a new fragment

                MedicationTrackerFragment medicationTrackerFragment = new MedicationTrackerFragment();
                // Looks up the TrackerType with id 63 and passes a null form, so the screen opens
                // without existing data.
                TrackerType medicationTrackerType = TrackerType.getTrackerTypeById(getActivity(), 63);
                medicationTrackerFragment.initMedicationTrackerFragment(medicationTrackerType, mMenuController,null);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                        .replace(R.id.container, medicationTrackerFragment).addToBackStack(null).commit();

            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


            // The adapter holds Tracker objects, so the tapped item is a Tracker, not a
            // TrackerType.
            Tracker selectedTracker = (Tracker) adapterView.getAdapter().getItem(i);

            MedicationTrackerFragment medicationTrackerFragment = new MedicationTrackerFragment();
            TrackerManager.getInstance(getActivity());

            // Builds a form from the chosen tracker so the medication screen opens with its
            // current data.
            Form medicationForm = TrackerManager.buildMedicationFormFromTracker(selectedTracker);
            medicationTrackerFragment.initMedicationTrackerFragment(selectedTracker.getType(), mMenuController,medicationForm);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                    .replace(R.id.container, medicationTrackerFragment).addToBackStack(null).commit();

        }
    };





    /**
     * None of the ISaveCancelFragment callbacks does anything on this screen.
     */
    @Override
    public void onSave() {

    }

    @Override
    public void onEdit() {

    }

    @Override
    public void onCancel() {

    }



    @Override
    public void onResume() {

        super.onResume();
        // Passes this fragment to the menu controller, as CategoryTrackerFragment does.
        mMenuController.changeMenu(0, this);
        fetchTracker();

    }

    /**
     * Only forwards to refreshList.
     */
    private void fetchTracker(){
        refreshList();
    }


    @Override
    public void onTrackersUpdated(List<Tracker> activeTrackers) {
        // Ignores the passed trackers and reloads the category from the manager.
        fetchTracker();

    }

    private void refreshList () {
        // Looks the category up by the same literal name that AllTrackersFragment matches to open
        // this screen, not by mCategory.
        List<Tracker> trackers = mTrackerManager.findTrackersForCategory("Meds AND Supplements");
        // Each row shows the tracker's toString text. A new adapter replaces the old one on every
        // reload.
        lvMedication.setAdapter(new ArrayAdapter<Tracker>(this.getActivity(),android.R.layout.simple_list_item_1,trackers));
    }

}
