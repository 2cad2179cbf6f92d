/*
 * Renders the trackers given to init as rows in a vertical container, each showing an icon, a
 * title and a message, separated by a 16dp bottom margin.
 */
package com.renmevex.renmevex.leftmenuitems.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.util.List;

public class TrackerListFragment extends Fragment {

    private List<Tracker> mTrackers;
    private LinearLayout mMainView;

    /**
     * Must be called before the view is created. A fragment that the system recreates without it
     * shows no rows.
     */
    public void init(List<Tracker> trackerList) {
        mTrackers = trackerList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_program_trackers, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mMainView = (LinearLayout) view.findViewById(R.id.tracker_container);

        // One LayoutParams object is shared by every row; the 16dp margin is converted to pixels
        // for the current screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = ImageUtils.dpToPixels(getActivity(), 16);

        // Without init the container simply stays empty.
        if (mTrackers == null) {
            return;
        }
        for (Tracker tracker : mTrackers) {
            mMainView.addView(builtTrackerRow(getActivity(), tracker), params);
        }
    }

    private View builtTrackerRow(Context context, Tracker tracker) {
        View view = LayoutInflater.from(context).inflate(R.layout.program_tracker_list_item, null);

        ((TextView) view.findViewById(R.id.title)).setText(tracker.getName());

        // The display message is preferred, and the description is shown when the message is null
        // or empty.
        if (!TextUtils.isEmpty(tracker.getDisplayMessage())) {
            ((TextView) view.findViewById(R.id.description)).setText(tracker.getDisplayMessage());
        } else {
            ((TextView) view.findViewById(R.id.description)).setText(tracker.getDescription());
        }
        ((ImageView) view.findViewById(R.id.img_tracker)).setImageDrawable(TrackerManager.getInstance(context).getIconForFormType(tracker.getType().getLogName()));
        return view;
    }
}
