package com.renmevex.renmevex.vibrentservice.tracker;

import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;

import java.util.List;

/**
 * Interface through which other parts of the app will be notified of any tracker changes. These
 * changes include adding trackers, reordering trackers, and unregistering trackers.
 */
public interface ITrackerListener {

    /**
     * This method gets called whenever the tracker list is somehow modified (either by adding or
     * removing a tracker).
     * @param trackerEntries the updated list of trackers
     */
    void onTrackersUpdated(List<Tracker> trackerEntries);
}
