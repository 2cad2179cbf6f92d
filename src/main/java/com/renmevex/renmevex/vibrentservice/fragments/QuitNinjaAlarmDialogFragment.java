/*
 * Variant of the alarm dialog that plays the default alarm sound and, when the user confirms,
 * moves daily reminders to a random time within their time slot. onAttach starts a shared looping
 * MediaPlayer on the alarm stream, which a background task releases after one minute. It also
 * posts a ten-minute timeout that reschedules this reminder and closes the dialog. OK first
 * reports BUTTON_POSITIVE, then finds today's reminders in whichever of four slots holds the
 * current time and rewrites each one's RRULE.
 */
package com.renmevex.renmevex.vibrentservice.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Status;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;

public class QuitNinjaAlarmDialogFragment extends AlarmDialogFragment{

    /**
     * Static, so one player is shared by all instances. Null means no alarm sound is playing; both
     * mKillTask and onDestroy release it and set it back to null.
     */
    private static MediaPlayer sMediaPlayer;
    private static final String TAG = "QuitNinjaDialog";

    private Context ctx = getActivity();

    public void initQuitNinjaAlarmDialogFragment(Reminder reminder,
                                                     DialogInterface.OnClickListener onClickListener) {
        super.initAlarmDialogFragment(reminder, onClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Embedded mode uses the layout that has no dismiss button.
        return getShowsDialog() ? super.onCreateView(inflater, container, savedInstanceState)
                : inflater.inflate(R.layout.fragment_alarm_dialog_without_dismiss_button, null);
    }
    /**
     * Unlike the parent, this always builds a dialog. OK goes through onClick(View), so the slot
     * is rescheduled as with the in-layout button; snooze is wired to mOnClickListener.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_alarm_dialog_without_dismiss_button, null);
        initViews(view);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mBtnOk.setVisibility(View.GONE);
        mSnoozeDismissRow.setVisibility(View.GONE);
        dialog = new AlertDialog.Builder(getActivity()).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Goes through onClick(View) with mBtnOk so the dialog's OK runs the same
                        // slot rescheduling as the in-layout OK. The AlertDialog then dismisses
                        // itself.
                        QuitNinjaAlarmDialogFragment.this.onClick(mBtnOk);
                    }
                })
                .setNeutralButton(R.string.snooze, mOnClickListener)
                .create();
        return dialog;
    }
    /**
     * Same steps as the parent but with the _new ids of the layout that has no dismiss button.
     * mBtnCancel is not assigned here, and onClick(View) has no branch for it.
     */
    protected void initViews(View view) {
        mBtnOk = (Button) view.findViewById(R.id.btn_ok_new);
        mBtnSnooze = (Button) view.findViewById(R.id.btn_snooze_new);
        mSnoozeDismissRow = (LinearLayout) view.findViewById(R.id.snooze_dismiss_row_new);

        mTxtReminderTime = (TextView) view.findViewById(R.id.txt_rmdr_time_new);
        mTxtReminderMsg = (TextView) view.findViewById(R.id.txt_rmdr_msg_new);
        mTxtReminderMsg.setText(mReminder.getText());
        mTxtReminderTime.setText(DateUtils.prettifyTime(mReminder.getDisplayTime()));

        mBtnOk.setOnClickListener(this);
        mBtnSnooze.setOnClickListener(this);

        if(mReminder.isSnoozed()){
            mBtnSnooze.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Replaces the parent's handler. OK notifies the listener and then reschedules today's
     * reminders in the current slot, while snooze only notifies. BUTTON_NEGATIVE is never sent.
     */
    @Override
    public void onClick(View v) {
        List<Reminder> reminderList = new ArrayList<Reminder>();

        if (v.equals(mBtnOk)) {
            mOnClickListener.onClick(null, DialogInterface.BUTTON_POSITIVE);

            long startTimeInMillis;
            long endTimeInMillis;

            // Midnight today in the default time zone. Every slot bound below is built from it
            // with withTime.
            DateTime todaydate = DateTime.now().withMillisOfDay(0);

            long mLig = System.currentTimeMillis();

            reminderList = new ArrayList<>();


            //Morning Time
                startTimeInMillis = todaydate.withTime(9,1,0,0).getMillis();
                endTimeInMillis = todaydate.withTime(11,59,0,0).getMillis();

            // Each slot runs from one minute past its first hour to 59 minutes past its last hour,
            // both ends inclusive. The slots do not overlap, so at most one block runs. At 13:30
            // only the midday block matches. At 12:00:30, or after 20:59, none matches and nothing
            // is rescheduled.
            if(startTimeInMillis<=mLig && mLig<=endTimeInMillis) {
                // Asks ReminderManager for reminders in the slot's window. Each one goes to
                // saveReminderOfTimeSlot, which only changes daily ones.
                reminderList = ReminderManager.getInstance(getActivity()).findReminderByTime(startTimeInMillis, endTimeInMillis);
                for (int i = 0; i < reminderList.size(); i++) {
                    saveReminderOfTimeSlot(reminderList.get(i));
                }
            }

            //Midday Time
            startTimeInMillis = todaydate.withTime(12,1,0,0).getMillis();
            endTimeInMillis = todaydate.withTime(14,59,0,0).getMillis();


            if(startTimeInMillis<=mLig && mLig<=endTimeInMillis) {
                reminderList = ReminderManager.getInstance(getActivity()).findReminderByTime(startTimeInMillis, endTimeInMillis);
                for (int i = 0; i < reminderList.size(); i++) {
                    saveReminderOfTimeSlot(reminderList.get(i));
                }
            }

            //Afternoon Time
            startTimeInMillis = todaydate.withTime(15,1,0,0).getMillis();
            endTimeInMillis = todaydate.withTime(17,59,0,0).getMillis();
            if(startTimeInMillis<=mLig && mLig<=endTimeInMillis) {
                reminderList = ReminderManager.getInstance(getActivity()).findReminderByTime(startTimeInMillis, endTimeInMillis);
                for (int i = 0; i < reminderList.size(); i++) {
                    saveReminderOfTimeSlot(reminderList.get(i));
                }
            }

            //Evening Time
            startTimeInMillis = todaydate.withTime(18,1,0,0).getMillis();
            endTimeInMillis = todaydate.withTime(20,59,0,0).getMillis();


            if(startTimeInMillis<=mLig && mLig<=endTimeInMillis){
                reminderList = ReminderManager.getInstance(getActivity()).findReminderByTime(startTimeInMillis,endTimeInMillis);
                for (int i = 0; i < reminderList.size(); i++) {
                    saveReminderOfTimeSlot(reminderList.get(i));
                }
            }
        } else if (v.equals(mBtnSnooze)) {
            mOnClickListener.onClick(null, DialogInterface.BUTTON_NEUTRAL);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // Makes the hardware volume keys adjust the alarm stream while this fragment is
            // attached.
            getActivity().setVolumeControlStream(AudioManager.STREAM_ALARM);
            String audioUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();

            // Only an attachment made while no player exists starts the sound and the one-minute
            // kill timer.
            if (sMediaPlayer == null) {
                sMediaPlayer = new MediaPlayer();
                sMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                sMediaPlayer.setDataSource(audioUri);
                sMediaPlayer.setLooping(true);
                // prepare is synchronous, so start can follow at once. Any failure here is caught
                // below and logged, and the fragment still attaches.
                sMediaPlayer.prepare();
                sMediaPlayer.start();

                mKillTask.execute();
            }

            //Make a favorable rescheduling after 10 mins if it will not be made already
            Handler handler = new Handler();
            // After 600,000 ms (ten minutes), if still shown as a dialog and added, this
            // reminder is rescheduled as on OK and the dialog closes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getShowsDialog() && isAdded()) {
                        saveReminder();
                        QuitNinjaAlarmDialogFragment.this.dismiss();
                    }
                }
            }, 10 * 60 * 1000);

        } catch (Exception e) {
            // A setup exception skips the postDelayed above, so no timeout is scheduled in that
            // case.
            LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
        }
        super.onAttach(activity);
    }


    /**
     * Moves a daily reminder into the three-hour slot of its first BYHOUR: from 18 goes to 18,
     * from 15 to 15, from 12 to 12, otherwise 9. Non-daily reminders are left untouched.
     */
    private void saveReminder() {
        if (mReminder.getRRule().getFreq() == Frequency.DAILY) {
            int rStartHrHour = mReminder.getRRule().getByHour()[0];
            if (rStartHrHour >= 18) {
                rStartHrHour = 18;
            } else if (rStartHrHour >= 15) {
                rStartHrHour = 15;
            } else if (rStartHrHour >= 12) {
                rStartHrHour = 12;
            } else {
                rStartHrHour = 9;
            }

            // Adds 0 to 2 hours and 0 to 59 minutes to the slot start. For example, a BYHOUR of 13
            // maps to 12 and can end anywhere from 12:00 to 14:59.
            Random r = new Random();
            rStartHrHour = rStartHrHour + r.nextInt(3);

            int rStartHrMinute =  r.nextInt(60);


            ReminderManager reminderManager = ReminderManager.getInstance(getActivity());


            // Marked COMPLETE and given a start time one millisecond before midnight at the start
            // of its display day.
            this.mReminder.setStatus(Status.COMPLETE);
            this.mReminder.setStartTime(new DateTime(mReminder.getDisplayTime()).withMillisOfDay(0).getMillis()-1);

                try {
                    Log.e(TAG,String.format("RRULE:FREQ=DAILY;BYHOUR=%d;BYMINUTE=%d", rStartHrHour,rStartHrMinute));
                    // If the rule string fails to parse, the error is logged and the reminder is
                    // still saved with its new status and start time but its old rule.
                    this.mReminder.setRRule(new RRule(String.format("RRULE:FREQ=DAILY;BYHOUR=%d;BYMINUTE=%d", rStartHrHour,rStartHrMinute)));
                } catch (ParseException e) {
                    LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
                }


            // Saves locally first, then triggers a sync.
            reminderManager.saveReminder(this.mReminder);
            reminderManager.syncReminders();
        }
    }

    /**
     * Same rescheduling as saveReminder, applied to the given reminder. Each call draws its own
     * random hour and minute and saves and syncs on its own, so reminders in one slot get separate
     * times.
     */
    private void saveReminderOfTimeSlot(Reminder reminderAtTime) {
        if (reminderAtTime.getRRule().getFreq() == Frequency.DAILY) {
            int rStartHrHour = reminderAtTime.getRRule().getByHour()[0];
            if (rStartHrHour >= 18) {
                rStartHrHour = 18;
            } else if (rStartHrHour >= 15) {
                rStartHrHour = 15;
            } else if (rStartHrHour >= 12) {
                rStartHrHour = 12;
            } else {
                rStartHrHour = 9;
            }

            Random r = new Random();
            rStartHrHour = rStartHrHour + r.nextInt(3);

            int rStartHrMinute =  r.nextInt(60);


            ReminderManager reminderManager = ReminderManager.getInstance(getActivity());


            reminderAtTime.setStatus(Status.COMPLETE);
            reminderAtTime.setStartTime(new DateTime(reminderAtTime.getDisplayTime()).withMillisOfDay(0).getMillis()-1);

            try {
                Log.e(TAG,String.format("RRULE:FREQ=DAILY;BYHOUR=%d;BYMINUTE=%d", rStartHrHour,rStartHrMinute));
                reminderAtTime.setRRule(new RRule(String.format("RRULE:FREQ=DAILY;BYHOUR=%d;BYMINUTE=%d", rStartHrHour,rStartHrMinute)));
            } catch (ParseException e) {
                LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
            }

            reminderManager.saveReminder(reminderAtTime);
            reminderManager.syncReminders();
        }

    }

    /**
     * Sleeps sixty seconds off the main thread, then on the main thread releases the shared player
     * if it is still there, which ends the sound. An AsyncTask can run only once, so each instance
     * starts it at most once.
     */
    private AsyncTask<Void, Void, Void> mKillTask = new AsyncTask<Void, Void, Void>() {

		@Override
		protected Void doInBackground(Void... params) {
			try {
                Thread.sleep(60000);//Alarm will keep running for one minute.
			} catch (InterruptedException e) {
                LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
            }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (sMediaPlayer != null) {
                sMediaPlayer.release();
                sMediaPlayer = null;
            }

			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	};

	@Override
	public void onDestroy() {
		// Releases the player early if the fragment is destroyed within the minute, and mKillTask
		// then finds null and does nothing. Integer.MIN_VALUE is
		// AudioManager.USE_DEFAULT_STREAM_TYPE, which hands the volume keys back to the default
		// stream.
		if (sMediaPlayer != null) {
            sMediaPlayer.release();
            sMediaPlayer = null;
            getActivity().setVolumeControlStream(Integer.MIN_VALUE);
        }

		super.onDestroy();
	}


}
