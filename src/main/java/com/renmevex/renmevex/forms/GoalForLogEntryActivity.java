/*
 * Shows goals passed in through the intent as two parallel string lists, one row per tracker name,
 * with each row's description taken from the goal list at the same position.
 */
package com.renmevex.renmevex.forms;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;

import java.util.ArrayList;

/**
 * Goal activity for log entry.
 *
 */
public class GoalForLogEntryActivity extends SuperActionBarActivity {

    LinearLayout mMainView;
    ArrayList<String> mTrackerNameList = new ArrayList<>();
    ArrayList<String> mTrackerGoalList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.form_layout);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setTitle(getString(R.string.goals));
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mTrackerNameList = getIntent().getStringArrayListExtra("trackerNameList");
        // With no tracker names there is nothing to show, so the screen closes before the layout
        // is filled.
        if (mTrackerNameList == null || (mTrackerNameList != null && mTrackerNameList.size() <= 0)) {
            finish();
            return;
        }
        mTrackerGoalList = getIntent().getStringArrayListExtra("trackerGoalList");
        mMainView = (LinearLayout) findViewById(R.id.content);
        buildGoals();
    }

    public void buildGoals() {
        int index = 0;
        // Each row is labelled with the fixed goal string rather than the tracker name; the
        // position counter pairs the row with its goal.
        for (String triggerType : mTrackerNameList) {
            LinearLayout trackerGoalContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.tracker_goal_row, null);
            // add goal name
            ((TextView) trackerGoalContainer.findViewById(R.id.tracker_name)).setText(getResources().getString(R.string.goal));

            // add goal description
            if (index < mTrackerGoalList.size()) {
                // Skips the description when the goal list is shorter than the name list or the
                // entry is null or blank, leaving the layout's text; with three names and two
                // goals, the third row has no description.
                if (mTrackerGoalList.get(index) != null && !mTrackerGoalList.get(index).trim().isEmpty()) {
                    ((TextView) trackerGoalContainer.findViewById(R.id.goal_desc)).setText(mTrackerGoalList.get(index));
                }
            }

            index++;

            // Rows are added to the content container in tracker-list order.
            mMainView.addView(trackerGoalContainer);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
