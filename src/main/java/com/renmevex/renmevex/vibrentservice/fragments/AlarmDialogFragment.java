/*
 * Shows a reminder's text and prettified time, either embedded as a plain fragment view or as an
 * AlertDialog, and reports the user's choice to mOnClickListener as a DialogInterface button code.
 * initAlarmDialogFragment has to run first, since initViews reads mReminder. In embedded mode
 * onCreateView inflates the layout and onViewCreated wires its OK, snooze and dismiss buttons,
 * which onClick(View) maps to BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE. In dialog mode
 * onCreateDialog builds the view itself, and the AlertDialog's buttons call the listener directly.
 */
package com.renmevex.renmevex.vibrentservice.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

public class AlarmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener,
        View.OnClickListener{
    protected TextView mTxtReminderTime;
    protected TextView mTxtReminderMsg;
    protected Reminder mReminder;
    /**
     * Defaults to the fragment itself, so with no listener supplied a dialog button press just
     * closes the dialog.
     */
    protected DialogInterface.OnClickListener mOnClickListener = this;


    protected LinearLayout mSnoozeDismissRow;
    protected Button mBtnOk;
    protected Button mBtnSnooze;
    protected Button mBtnCancel;


    /**
     * Must be called before the views are built, because initViews reads mReminder. A null
     * listener keeps the current one. The fragment is kept when its activity is recreated, so
     * both stay.
     */
    public void initAlarmDialogFragment(Reminder reminder,
                                        DialogInterface.OnClickListener onClickListener) {
        setRetainInstance(true);
        mReminder = reminder;
        if (onClickListener != null) {
            mOnClickListener = onClickListener;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode the content comes from onCreateDialog, so this defers to the superclass;
        // otherwise the alarm layout becomes the fragment's own view.
        return getShowsDialog() ? super.onCreateView(inflater, container, savedInstanceState)
                : inflater.inflate(R.layout.fragment_alarm_dialog, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before the superclass call so the embedded buttons are bound to onClick(View) and
        // the texts are filled.
        initViews(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        if(getShowsDialog()) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_alarm_dialog, null);
            initViews(view);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // In dialog mode the in-layout buttons are hidden. The AlertDialog's own positive,
            // negative and (unless already snoozed) neutral snooze buttons replace them and call
            // mOnClickListener directly.
            mBtnOk.setVisibility(View.GONE);
            mSnoozeDismissRow.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view)
                    .setPositiveButton(R.string.lbl_log_now, mOnClickListener)
                    .setNegativeButton(R.string.lbl_cancel, mOnClickListener);
            if (!mReminder.isSnoozed()) {
                builder.setNeutralButton(R.string.snooze, mOnClickListener);
            }
            dialog = builder.create();
        } else {
            // Outside dialog mode the superclass result is returned unchanged.
            dialog = super.onCreateDialog(savedInstanceState);
        }

        return dialog;
    }

    /**
     * Looks up the layout's widgets, fills in the reminder text and time, and routes all three
     * buttons to onClick(View). It throws if mReminder is still null. For a snoozed reminder the
     * snooze button is made INVISIBLE, which keeps its space in the row, so a second snooze is not
     * offered.
     */
    protected void initViews(View view) {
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

        if(mReminder.isSnoozed()){
            mBtnSnooze.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // The kept fragment shows its dialog again in the new activity, so closing the old
        // window must not dismiss the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Unlike initAlarmDialogFragment, this stores the argument even when it is null.
     */
    public void setOnClickListener(DialogInterface.OnClickListener onClickListener){
        mOnClickListener = onClickListener;
    }

    /**
     * Handler used while mOnClickListener is still the fragment. It ignores which button was
     * pressed and dismisses only in dialog mode. The embedded buttons reach it with a null
     * DialogInterface.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(getShowsDialog()) {
            dismiss();
        }
    }
    @Override
    public void onClick(View view) {
        // Turns embedded buttons into the codes the AlertDialog buttons would send, so one
        // listener serves both modes. The DialogInterface passed is null.
        if (view.equals(mBtnOk)) {
            mOnClickListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        } else if (view.equals(mBtnSnooze)) {
            mOnClickListener.onClick(null, DialogInterface.BUTTON_NEUTRAL);
        } else if (view.equals(mBtnCancel)) {
            mOnClickListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
