/*
 * Shows the tracker categories held by the TrackerManager in a list, and opens a detail screen
 * when one is tapped. initAllTrackersFragment must run before the fragment resumes, because
 * onResume calls the menu controller it stores. Both onResume and onTrackersUpdated rebuild the
 * adapter from the manager's current category list. A tap on the category whose text is "Meds AND
 * Supplements", in any letter case, opens MedicationFragment. Any other category opens
 * CategoryTrackerFragment, and either one replaces R.id.container on the back stack.
 */
package com.renmevex.renmevex.trackers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.trackers.IMenuController;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerCategory;
import com.renmevex.renmevex.vibrentservice.tracker.ITrackerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The Fragment for displaying a list of all {@link TrackerCategory} objects.
 */
public class AllTrackersFragment extends ListFragment implements
        AdapterView.OnItemClickListener, ITrackerListener {

    private TrackerManager mManager;
    /**
     * Copy of the manager's categories backing the adapter, so a list position is also an index
     * into this list.
     */
    private List<TrackerCategory> mCategories;
    /**
     * Only set once onCreateView has run, so setProgressBarVisibility needs the view to exist
     * first.
     */
    private ProgressBar mProgressBar;
    private View mMainView;

    private IMenuController mMenuController;
    public void initAllTrackersFragment(TrackerManager manager, IMenuController menuController) {
        mManager = manager;
        mMenuController = menuController;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = getLayoutInflater(savedInstanceState).inflate(R.layout
                .fragment_trackers, null);

        mProgressBar = ((ProgressBar) mMainView.findViewById(R.id.tracker_progress));

        return mMainView;
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setProgressBarVisibility(int visibility) {
        mProgressBar.setVisibility(visibility);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set here rather than in onCreateView because getListView needs the content view that
        // onCreateView returned.
        getListView().setOnItemClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Passes null as the second argument, where the category screens pass themselves.
        mMenuController.changeMenu(0, null);
        // Replaces any manager given to initAllTrackersFragment with the shared instance for this
        // activity.
        mManager = TrackerManager.getInstance(getActivity());
        refreshList();
        super.onResume();
    }

    private void refreshList() {
        // The copy is bound to the adapter, so the adapter and onItemClick read the same list.
        mCategories = new ArrayList<TrackerCategory>(mManager.getCategoryList());
        setListAdapter(new ArrayAdapter<TrackerCategory>(getActivity(), android.R.layout.simple_list_item_1, mCategories));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TrackerCategory selectedCategory = mCategories.get(position);

        // The match is on the text that toString gives, ignoring case, so "meds and supplements"
        // also opens MedicationFragment.
        if (selectedCategory.toString().compareToIgnoreCase("Meds AND Supplements") != 0) {
            Fragment detailsFragment = new CategoryTrackerFragment();
            ((CategoryTrackerFragment) detailsFragment).initCategoryTrackerFragment( mManager, selectedCategory , mMenuController);
            // Adding to the back stack lets Back return to this list, and the reverse animations
            // play when it does.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                    .replace(R.id.container, detailsFragment).addToBackStack(null).commit();
        }else{
            Fragment detailsFragment = new MedicationFragment();
            ((MedicationFragment) detailsFragment).initMedicationFragment( mManager, selectedCategory , mMenuController);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                    .replace(R.id.container, detailsFragment).addToBackStack(null).commit();
        }
    }


    @Override
    public void onTrackersUpdated(List<Tracker> activeTrackers) {
        // Ignores the passed trackers and reloads the categories from the manager.
        refreshList();
    }
}
