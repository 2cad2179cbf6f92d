/*
 * Shows the tracker types of one category in three sections, chosen by who created the tracker of
 * each type: program or provider, self, or no tracker configured. initCategoryTrackerFragment must
 * run before onCreateView, because it creates both maps and puts an empty list in place for each
 * creator. onCreateView registers one ListView per creator, and onViewCreated gives all three the
 * same click listener. onResume and onTrackersUpdated call refreshList, which sorts the types into
 * the three lists, orders them by name, binds adapters and hides any empty section. Tapping a type
 * in any section opens TrackerDetailsFragment for it.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.trackers.IMenuController;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.tracker.ITrackerListener;
import com.renmevex.renmevex.vibrentservice.util.ISaveCancelFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Fragment for displaying the {@link TrackerType}s of a {@link TrackerCategory},
 * grouped by who created their {@link Tracker}.
 */
@SuppressLint("NewApi")
public class CategoryTrackerFragment extends Fragment implements ISaveCancelFragment, ITrackerListener {

    // Constants
    private static final String TAG = "CategoryTrackerFragmentNew";

    /**
     * One list per creator. Each is created once in initCategoryTrackerFragment, then cleared and
     * refilled in place by refreshList.
     */
    private Map<TRACKER_CREATOR, List<TrackerType>> listCreatorMap;

    /* The Manager to contact */
    private TrackerManager mManager;

    /* The main view */
    private View mMainView;

    /* The Tracker Category used to build this page */
    private TrackerCategory mCategory;

    /**
     * Section containers. refreshList hides each one while its creator's list is empty.
     */
    private LinearLayout configLayout;
    private LinearLayout presLayout;
    private LinearLayout selfLayout;

    //Menu Controller
    private IMenuController mMenuController;

    /**
     * Default constructor. Required for all fragments.
     */
    public CategoryTrackerFragment() {
    }

    /**
     * Creating all three lists here means refreshList's listCreatorMap.get calls always find a
     * list.
     */
    public void initCategoryTrackerFragment(TrackerManager manager, TrackerCategory category,
                                            IMenuController menuController){
        mManager = manager;
        mMenuController = menuController;
        mCategory = category;

        listViewType = new HashMap<TRACKER_CREATOR,ListView>();
        listCreatorMap = new HashMap<TRACKER_CREATOR, List<TrackerType>>();
        listCreatorMap.put(TRACKER_CREATOR.PROGRAM_PROVIDER_CREATED,new ArrayList<TrackerType>());
        listCreatorMap.put(TRACKER_CREATOR.SELF_CREATED,new ArrayList<TrackerType>());
        listCreatorMap.put(TRACKER_CREATOR.NONCONFIGURED, new ArrayList<TrackerType>());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Maps each creator to its ListView. It is filled in onCreateView, and refreshList iterates
     * over its keys.
     */
    private Map<TRACKER_CREATOR,ListView> listViewType;

    /**
     * Shared by all three lists, so getItem is read from whichever list was tapped.
     */
    AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


            TrackerType selectedTracker = (TrackerType)adapterView.getAdapter().getItem(i);

            Fragment detailsFragment = new TrackerDetailsFragment();
            ((TrackerDetailsFragment) detailsFragment).initTrackerDetailsFragment( selectedTracker, mMenuController);
            // The details screen replaces this one on the back stack, so Back returns here.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                    .replace(R.id.container, detailsFragment).addToBackStack(null).commit();

        }

    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = getActivity().getLayoutInflater().inflate(R.layout.detailed_tracker_fragment, null);

        listViewType.put(TRACKER_CREATOR.PROGRAM_PROVIDER_CREATED,(ListView)mMainView.findViewById(R.id
                .list_prescribed));

        listViewType.put(TRACKER_CREATOR.SELF_CREATED, (ListView)mMainView.findViewById(R.id.list_self_assigned));

        listViewType.put(TRACKER_CREATOR.NONCONFIGURED,(ListView)mMainView.findViewById(R.id.list_configure));


        presLayout = (LinearLayout)mMainView.findViewById(R.id.prescribed_layout);
        configLayout = (LinearLayout)mMainView.findViewById(R.id.configure_layout);
        selfLayout = (LinearLayout)mMainView.findViewById(R.id.self_assigned_layout);


        return mMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        for (ListView lv: listViewType.values()) {
            lv.setOnItemClickListener(mListener);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Passes this fragment as the second argument. Its onSave, onCancel and onEdit do nothing.
        mMenuController.changeMenu(0, this);
        // Re-fetches the shared manager before refreshList reads from it.
        mManager = TrackerManager.getInstance(getActivity());
        refreshList();
        super.onResume();
    }



    public void refreshList() {

        List<TrackerType> trackerList = mManager.getAllTrackersForCategory(mCategory);


        // Each of the three keys matches one branch, so every list is emptied before the types are
        // sorted into them again.
        Iterator<Map.Entry<TRACKER_CREATOR, List<TrackerType>>>  iter = listCreatorMap.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<TRACKER_CREATOR, List<TrackerType>> entry = iter.next();

            if (entry.getKey().equals(TRACKER_CREATOR.NONCONFIGURED)) {
                entry.getValue().clear();
            }else if(entry.getKey().equals(TRACKER_CREATOR.PROGRAM_PROVIDER_CREATED)){
                entry.getValue().clear();
            }else if(entry.getKey().equals(TRACKER_CREATOR.SELF_CREATED)) {
                entry.getValue().clear();
            }
        }



        for (TrackerType type: trackerList) {

            // A type with no tracker counts as not configured.
            Tracker checkTracker = mManager.findTrackerByTypeId(type.getId());

            // For example, a creator of "PROVIDER_CREATED" goes to PROGRAM_PROVIDER_CREATED.
            // "SELF_CREATED" goes to SELF_CREATED, while a null tracker or any other creator
            // string goes to NONCONFIGURED.
            if(checkTracker == null){
                listCreatorMap.get(TRACKER_CREATOR.NONCONFIGURED).add(type);
            }else if(checkTracker.getTrackerCreator().equals("PROGRAM_CREATED") ||
                    checkTracker.getTrackerCreator().equals("PROVIDER_CREATED")) {
                listCreatorMap.get(TRACKER_CREATOR.PROGRAM_PROVIDER_CREATED).add(type);
            }else if(checkTracker.getTrackerCreator().equals("SELF_CREATED")) {

                listCreatorMap.get(TRACKER_CREATOR.SELF_CREATED).add(type);
            }else {
                listCreatorMap.get(TRACKER_CREATOR.NONCONFIGURED).add(type);
            }


        }

        // After onCreateView all three creators are keys, so every section is either bound and
        // shown or hidden.
        for (TRACKER_CREATOR creator : listViewType.keySet()) {
            if(listCreatorMap.get(creator).size()>0){


                List<TrackerType> trackerTypeList = listCreatorMap.get(creator);
                if(trackerTypeList.size() > 0){
                    TrackerTypeComparator trackerTypeComparator = new TrackerTypeComparator();
                    // Orders the types by name, ignoring case, so "blood pressure" comes before
                    // "Weight".
                    Collections.sort(trackerTypeList, trackerTypeComparator);
                }
                // A new adapter is bound on each refresh, wrapping the creator's list itself.
                listViewType.get(creator).setAdapter(new ArrayAdapter<TrackerType>(this.getActivity(),android.R.layout.simple_list_item_1,listCreatorMap.get(creator)));

                if(creator.equals(TRACKER_CREATOR.NONCONFIGURED)){
                    configLayout.setVisibility(View.VISIBLE);
                }
                if(creator.equals(TRACKER_CREATOR.PROGRAM_PROVIDER_CREATED)){
                    presLayout.setVisibility(View.VISIBLE);
                }
                if(creator.equals(TRACKER_CREATOR.SELF_CREATED)){
                    selfLayout.setVisibility(View.VISIBLE);
                }

            }else{
                if(creator.equals(TRACKER_CREATOR.NONCONFIGURED)){
                    configLayout.setVisibility(View.GONE);
                }
                if(creator.equals(TRACKER_CREATOR.PROGRAM_PROVIDER_CREATED)){
                    presLayout.setVisibility(View.GONE);
                }
                if(creator.equals(TRACKER_CREATOR.SELF_CREATED)){
                    selfLayout.setVisibility(View.GONE);
                }
            }
        }

    }




    /**
     * None of the ISaveCancelFragment callbacks does anything on this screen.
     */
    @Override
    public void onSave() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onEdit() {

    }


    @Override
    public void onTrackersUpdated(List<Tracker> mActiveTrackers) {
        // Ignores the passed trackers and rebuilds all three sections from the manager.
        mManager = TrackerManager.getInstance(getActivity());
        refreshList();

    }


    /**
     * The three sections, with ids 0, 1 and 2 that getID returns.
     */
    enum TRACKER_CREATOR  {
         PROGRAM_PROVIDER_CREATED (0), SELF_CREATED (1), NONCONFIGURED(2);
        private int mID;

        TRACKER_CREATOR(int id) {
            mID = id;
        }
        public int getID() {
            return mID;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the lists are emptied. The map keeps its three keys.
        listCreatorMap.clear();
    }

    private class TrackerTypeComparator implements Comparator<TrackerType> {
        @Override
        public int compare(TrackerType trackerType1, TrackerType trackerType2) {
          // Compares names ignoring case. If either name is null the two types count as equal.
          return (trackerType1.getName()!=null && trackerType2.getName() != null) ? trackerType1.getName().compareToIgnoreCase(trackerType2.getName()):0;
        }
    }
}
