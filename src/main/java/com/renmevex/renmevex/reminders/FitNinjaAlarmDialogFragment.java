/*
 * Shows a reminder's alarm either as a dialog or embedded in a layout, and reports the user's
 * choice to the listener given at init. initViews fills in the reminder's text and prettified time
 * and routes the three view buttons to this fragment. The view click handler then turns each tap
 * into an AlertDialog button code for that listener. The init method has to run before the views
 * are built, because initViews reads mReminder.
 */
package com.renmevex.renmevex.reminders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.fragments.AlarmDialogFragment;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

public class FitNinjaAlarmDialogFragment extends AlarmDialogFragment
        implements DialogInterface.OnClickListener, View.OnClickListener {

    public void initFitNinjaAlarmDialogFragment(Reminder reminder, DialogInterface.OnClickListener listener) {
        super.initAlarmDialogFragment(reminder, listener);
    }

    @Override
    protected void initViews(View view) {

        // Without a reminder the hosting activity is closed and no view is bound, so the button
        // fields stay unset.
        if (mReminder == null){
            getActivity().finish();
            return;
        }

        mBtnOk = (Button) view.findViewById(R.id.btn_ok);
        mBtnSnooze = (Button) view.findViewById(R.id.btn_snooze);
        mBtnCancel = (Button) view.findViewById(R.id.btn_dismiss);

        mSnoozeDismissRow = (LinearLayout) view.findViewById(R.id.snooze_dismiss_row);
        mTxtReminderTime = (TextView) view.findViewById(R.id.txt_rmdr_time);
        mTxtReminderMsg = (TextView) view.findViewById(R.id.txt_rmdr_msg);

        mTxtReminderMsg.setText(mReminder.getText());
        mTxtReminderTime.setText(DateUtils.prettifyTime(mReminder.getDisplayTime()));

        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnSnooze.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode the parent class builds the view; when embedded, the layout is inflated
        // here with no parent, so the inflater does not apply its root layout parameters.
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            return inflater.inflate(R.layout.fragment_alarm_dialog, null);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This dialog callback only dismisses the dialog; it never forwards to mOnClickListener,
        // so actions reach the listener only through the view buttons below.
        if (getShowsDialog()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Each button maps to one code (ok to positive, snooze to neutral, dismiss to negative),
        // always with a null dialog, so listeners must not use the dialog argument; taps on any
        // other view are ignored.
        if (v.equals(mBtnOk)) {
            mOnClickListener.onClick(null, AlertDialog.BUTTON_POSITIVE);
        } else if (v.equals(mBtnSnooze)) {
            mOnClickListener.onClick(null, AlertDialog.BUTTON_NEUTRAL);
        } else if (v.equals(mBtnCancel)) {
            mOnClickListener.onClick(null, AlertDialog.BUTTON_NEGATIVE);
        }
    }
}
