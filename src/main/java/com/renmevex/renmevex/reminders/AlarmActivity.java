/*
 * Shows one reminder's alarm as a full-screen activity, even over the lock screen, and acts on the
 * user's choice. onCreate looks the reminder up by the "reminder_id" extra and finishes at once if
 * there is none. Otherwise it hosts an AlarmDialogFragment in the alarm container, with this
 * activity as its click listener. Button presses come back through onClick, which opens the
 * reminder's form, snoozes it through ReminderManager or just closes, finishing the activity in
 * each of those three cases.
 */
package com.renmevex.renmevex.reminders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.fragments.AlarmDialogFragment;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;

public class AlarmActivity extends FragmentActivity implements DialogInterface.OnClickListener {

    /**
     * Set only when onCreate finds the reminder; onClick reads it, so the buttons rely on that
     * lookup having succeeded.
     */
    Reminder mReminder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 stands for "no extra", so an intent without reminder_id ends at the check below
        // without showing anything.
        long id = getIntent().getLongExtra("reminder_id", -1);
        if (id == -1) {
            finish();
        } else {
            mReminder = ReminderManager.getInstance(this).findReminder(id);
            // An id that no longer matches a stored reminder also closes the activity before any
            // window flags or layout are set.
            if (mReminder == null)
                finish();
            else {
                // Together these flags let the alarm appear and turn the screen on while the
                // device is locked, and lift the keyguard.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                setContentView(R.layout.alarm_layout);
                // On recreation the fragment manager restores the fragment itself; adding it again
                // would stack a second alarm in the container. The restored one is given the
                // reminder and this activity again.
                if (savedInstanceState == null) {
                    AlarmDialogFragment alarm = new AlarmDialogFragment();
                    // The fragment reports its button presses back to this activity's onClick.
                    alarm.initAlarmDialogFragment(mReminder, this);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.alarm_container, alarm)
                            .commit();
                } else {
                    ((AlarmDialogFragment) getSupportFragmentManager().findFragmentById(R.id.alarm_container))
                            .initAlarmDialogFragment(mReminder, this);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Any other button code is ignored, and the activity then stays open.
        switch (which) {

            case AlertDialog.BUTTON_POSITIVE:
                Intent intent = new Intent(this, FormActivity.class);
                intent.putExtra("form_name", mReminder.getFormName());
                startActivity(intent);
                finish();

                break;
            case AlertDialog.BUTTON_NEUTRAL:
                // The toast only states ten minutes; the actual delay is whatever
                // ReminderManager.snooze applies.
                Toast.makeText(this, "Snoozing for 10 minutes", Toast.LENGTH_SHORT).show();
                ReminderManager.getInstance(this).snooze(mReminder.getId());
                finish();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                finish();
                break;
        }
    }
}
