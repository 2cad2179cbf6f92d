/*
 * Hosts the tracker fragments in one container and mediates between them and the action bar.
 * onCreate picks the first fragment from the intent: a known tracker opens the medication screen
 * or the details screen depending on its data source, and anything else opens the category list.
 * Fragments set the menu through changeMenu; mMenuId and mSaveCancel then drive
 * onCreateOptionsMenu and the save, edit and cancel items. The refresh receiver is registered only
 * between onResume and onPause. onNotifyChange routes reminder results and the form download
 * result to whichever fragment is in the container at that moment.
 */
package com.renmevex.renmevex.trackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.trackers.fragments.AllTrackersFragment;
import com.renmevex.renmevex.trackers.fragments.MedicationTrackerFragment;
import com.renmevex.renmevex.trackers.fragments.TrackerDetailsFragment;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.tracker.ITrackerListener;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.ISaveCancelFragment;

/**
 * Hosts the tracker screens in R.id.container: the category list, a category's trackers, the
 * medication list and a tracker's details. With the extras "TrackerId" (long) and
 * "Tracker_DataSourceId" (int) it opens that tracker's details directly. The fragments choose the
 * menu through changeMenu; AddReminderActivity hands its reminder back through onNotifyChange.
 */
public class TrackerActivity extends SuperActionBarActivity implements IMenuController {

    /**
     * 0 means no menu is inflated; a fragment sets a real id through changeMenu.
     */
    private int mMenuId = 0;
    /**
     * Receives save, edit and cancel; while null those items are consumed and do nothing.
     */
    private ISaveCancelFragment mSaveCancel;

    /**
     * A finished tracker sync reloads the visible screen; the fragments read the manager again.
     */
    private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the fragment currently in the container is told about the refresh. The isAdded
            // check skips one that has been detached.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof ITrackerListener && fragment.isAdded()) {
                ((ITrackerListener) fragment).onTrackersUpdated(null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments get their tracker and this controller through init calls, not arguments,
        // so copies restored by the fragment manager could not work: the screen always starts
        // afresh.
        super.onCreate(null);
        setContentView(R.layout.container_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Trackers");

        Fragment fragment = null;
        // -1 when absent; only positive ids look up a tracker.
        long trackerId = getIntent().getLongExtra("TrackerId", -1);
        if (trackerId > 0) {
            Tracker tracker = TrackerManager.getInstance(this).findTrackerById(trackerId);
            if (tracker != null) {
                // The extra defaults to the tracker type's own data source, so callers may omit it
                // or use it to choose which screen opens.
                int dataSourceId = getIntent().getIntExtra("Tracker_DataSourceId", tracker.getType().getDataSource().getId());
                // Only the medication data source gets MedicationTrackerFragment, with a form
                // built from the tracker; every other source gets the details screen.
                if (dataSourceId == FormType.DataSource.MEDICATION.getId()) {
                    MedicationTrackerFragment medicationFragment = new MedicationTrackerFragment();
                    medicationFragment.initMedicationTrackerFragment(tracker.getType(), this,
                            TrackerManager.buildMedicationFormFromTracker(tracker));
                    fragment = medicationFragment;
                } else {
                    TrackerDetailsFragment detailsFragment = new TrackerDetailsFragment();
                    detailsFragment.initTrackerDetailsFragment(tracker.getType(), this);
                    fragment = detailsFragment;
                }
            }
        }
        // No tracker asked for, or one no longer known: the category list.
        if (fragment == null) {
            AllTrackersFragment allTrackersFragment = new AllTrackersFragment();
            allTrackersFragment.initAllTrackersFragment(TrackerManager.getInstance(this), this);
            fragment = allTrackersFragment;
        }
        // A plain commit is allowed here because onCreate runs before any state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so a sync that completes while the screen
        // is paused reaches no fragment.
        GenericUtils.registerAppReceiver(this, mRefreshReceiver, new IntentFilter(TrackerManager.ACTION_REFRESH_COMPLETE));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mRefreshReceiver);
        super.onPause();
    }

    @Override
    public void changeMenu(int menuId, ISaveCancelFragment saveCancelFragment) {
        mMenuId = menuId;
        mSaveCancel = saveCancelFragment;
        // Invalidating makes the framework call onCreateOptionsMenu again, which inflates the new
        // mMenuId.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Always returns true, so the menu is shown even when no id is set and it is empty.
        if (mMenuId != 0) {
            getMenuInflater().inflate(mMenuId, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back, so a fragment back stack is popped before the activity
                // closes.
                onBackPressed();
                return true;
            case R.id.save:
                if (mSaveCancel != null) {
                    mSaveCancel.onSave();
                }
                return true;
            case R.id.edit:
                if (mSaveCancel != null) {
                    mSaveCancel.onEdit();
                }
                return true;
            case R.id.cancel:
                if (mSaveCancel != null) {
                    mSaveCancel.onCancel();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNotifyChange(String taskTag, Object... args) {
        super.onNotifyChange(taskTag, args);
        // While paused the base class keeps the notification and replays it from onResume, so it
        // is handled only once, when running.
        if (!isRunning()) {
            return;
        }
        // Read after the isRunning check, so a notification replayed from onResume goes to the
        // fragment visible then.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        switch (taskTag) {
            // args[0] is the Reminder from AddReminderActivity. If the container holds neither
            // reminder-capable fragment, the reminder is dropped.
            case AddReminderActivity.REMINDER_CREATED:
                if (fragment instanceof TrackerDetailsFragment) {
                    ((TrackerDetailsFragment) fragment).addNewReminder((Reminder) args[0]);
                } else if (fragment instanceof MedicationTrackerFragment) {
                    ((MedicationTrackerFragment) fragment).addNewReminder((Reminder) args[0]);
                }
                break;
            case AddReminderActivity.REMINDER_EDITED:
                if (fragment instanceof TrackerDetailsFragment) {
                    ((TrackerDetailsFragment) fragment).reminderEdited((Reminder) args[0]);
                } else if (fragment instanceof MedicationTrackerFragment) {
                    ((MedicationTrackerFragment) fragment).reminderEdited((Reminder) args[0]);
                }
                break;
            // The tag string must match the one the download task reports with.
            case "DownloadNewFormTask":
                // The details screen started the form download and waits for it.
                setWaiting(false);
                if (fragment instanceof TrackerDetailsFragment) {
                    ((TrackerDetailsFragment) fragment).initViews(true);
                }
                break;
            default:
                break;
        }
    }
}
