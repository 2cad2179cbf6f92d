/*
 * A row of day toggles kept in step with the BYDAY list of an iCalendar recurrence rule. The rule
 * is created once as a daily rule. setRRule copies only the BYDAY list of the given rule into it
 * and redraws the selection, while each tap toggles one day and rebuilds BYDAY from every selected
 * child. The inflated layout is expected to hold Sunday at child 0 through Saturday at child 6,
 * and each child's first sub-view must carry a Weekday constant name as its tag. getRRule hands
 * out the same object that later taps keep changing.
 */
package com.renmevex.renmevex.trackers.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DaySelectorView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "DaySelector";

    private LinearLayout mDays;

    private RRule mRRule;

    public DaySelectorView(Context context) {
        super(context);
        initializeViews(context);
    }

    public DaySelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public DaySelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        mDays = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.day_selection_layout, null);
        try {
            // The frequency set here stays DAILY, because setRRule and generateRRule only replace
            // the BYDAY list.
            mRRule = new RRule("RRULE:FREQ=DAILY");
        } catch (ParseException e) {
            Log.e(TAG, "Error creating default RRule", e);
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }
        // Each direct child gets this view as its listener, so a tap on a day toggles that day's
        // own selected state.
        for (int i = 0; i < mDays.getChildCount(); i++) {
            mDays.getChildAt(i).setOnClickListener(this);
        }
        addView(mDays);
    }

    public RRule getRRule() {
        return mRRule;
    }

    public void setRRule(RRule rRule) {
        // A null rule clears every day. A non-null rule contributes only its BYDAY list, and its
        // frequency and other parts are ignored.
        if (rRule != null) {
            mRRule.setByDay(rRule.getByDay());
        } else {
            mRRule.setByDay(new ArrayList<WeekdayNum>());
        }
        selectDays();
    }

    private void selectDays() {
        // Everything is deselected first, so days missing from the rule do not stay highlighted
        // from an earlier state.
        for (int i = 0; i < mDays.getChildCount(); i++) {
            mDays.getChildAt(i).setSelected(false);
        }
        for (WeekdayNum day : mRRule.getByDay()) {
            // Each weekday maps to a fixed child index. For example, TU selects child 2 and SA
            // selects child 6.
            switch (day.wday) {
                case SU:
                    mDays.getChildAt(0).setSelected(true);
                    break;
                case MO:
                    mDays.getChildAt(1).setSelected(true);
                    break;
                case TU:
                    mDays.getChildAt(2).setSelected(true);
                    break;
                case WE:
                    mDays.getChildAt(3).setSelected(true);
                    break;
                case TH:
                    mDays.getChildAt(4).setSelected(true);
                    break;
                case FR:
                    mDays.getChildAt(5).setSelected(true);
                    break;
                case SA:
                    mDays.getChildAt(6).setSelected(true);
                // SA falls through into default, which only breaks, so the result is the same as
                // having its own break.
                default:
                    break;
            }
        }
    }

    private void generateRRule() {
        List<WeekdayNum> byDay = new ArrayList<>();
        for (int i = 0; i < mDays.getChildCount(); i++) {
            if (mDays.getChildAt(i).isSelected()) {
                LinearLayout child = (LinearLayout) mDays.getChildAt(i);
                // Enum valueOf turns the tag into a Weekday and throws if the tag is not an exact
                // constant name. For example, selected children tagged "MO" and "WE" give a BYDAY
                // of [MO, WE], each with ordinal 0.
                byDay.add(new WeekdayNum(0, Weekday.valueOf((String) child.getChildAt(0).getTag())));
            }
        }
        mRRule.setByDay(byDay);
    }

    @Override
    public void onClick(View view) {
        // The new BYDAY list is rebuilt from the whole row after every toggle, not patched for the
        // single day that was tapped.
        if (view.isSelected()) {
            view.setSelected(false);
        } else {
            view.setSelected(true);
        }
        generateRRule();
    }

}
