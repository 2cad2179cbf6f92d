/*
 * A compound view that shows a reminder's time and message. A tap anywhere on it opens a dialog
 * with a 12-hour time picker and a message field, both filled from the reminder. When OK is
 * pressed with a non-empty message, only the hour and minute of the reminder's display time change
 * (its date and seconds stay), the text changes too, and the labels are refreshed. Cancel, or an
 * empty message, leaves everything unchanged. setReminder must be called before the first tap,
 * because both click handlers read mReminder.
 */
package com.renmevex.renmevex.trackers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import org.joda.time.DateTime;

public class EditReminderView extends FrameLayout implements View.OnClickListener, DialogInterface.OnClickListener
{
	private TextView mTxtTime;
	private TextView mTxtMsg;
	private CompoundButton mEnabled;

	private Reminder mReminder;
	/**
	 * These two are created again each time the dialog opens, and the OK handler reads them.
	 */
	private TimePicker mTimeField;
	private EditText mMessageField;

	public EditReminderView(Context context)
	{
		super(context);
		initializeViews();
	}

	public EditReminderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initializeViews();
	}

	public EditReminderView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initializeViews();
	}

	private void initializeViews()
	{
		// Passing this as the root attaches the layout, and this view itself is returned.
		View layout = LayoutInflater.from(getContext()).inflate(
				R.layout.edit_reminder_layout, this);

		mTxtTime = (TextView) layout.findViewById(R.id.txt_time);
		mTxtMsg = (TextView) layout.findViewById(R.id.txt_message);
		mEnabled = (CompoundButton) layout.findViewById(R.id.btn_enabled);

		// Since the layout is this view, a tap anywhere on it opens the edit dialog.
		layout.setOnClickListener(this);
	}

	public Reminder getReminder()
	{
		return mReminder;
	}

	public void setReminder(Reminder reminder)
	{
		mReminder = reminder;

		// The reminder must not be null, because its display time is read at once.
		mTxtTime.setText(DateUtils.prettifyTime(mReminder.getDisplayTime()));
		mTxtMsg.setText(mReminder.getText());
	}

	@Override
	public void onClick(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		View layout = LayoutInflater.from(getContext()).inflate(
				R.layout.edit_reminder_dialog, null);

		mTimeField = (TimePicker) layout.findViewById(R.id.time_picker);
		mMessageField = (EditText) layout.findViewById(R.id.et_message);

		// The display time is read in the default time zone, to prefill the picker.
		DateTime reminderTime = new DateTime(mReminder.getDisplayTime());

		mTimeField.setCurrentHour(reminderTime.getHourOfDay());
		mTimeField.setCurrentMinute(reminderTime.getMinuteOfHour());
		mTimeField.setIs24HourView(false);

		mMessageField.setText(mReminder.getText());

		// This object handles both buttons through onClick(DialogInterface, int).
		builder.setTitle(R.string.title_set_reminder).setView(layout)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonId)
	{
		switch (buttonId)
		{
		case DialogInterface.BUTTON_POSITIVE:

			// With an empty message the dialog still closes, but nothing is written.
			if (!mMessageField.getText().toString().equals(""))
			{
				// For example, a display time of 09:15:30 with the picker at 18:40 becomes
				// 18:40:30 on the same day.
				DateTime reminderTime = new DateTime(mReminder.getDisplayTime())
						.withHourOfDay(mTimeField.getCurrentHour())
						.withMinuteOfHour(mTimeField.getCurrentMinute());

				mReminder.setDisplayTime(reminderTime.getMillis());
				
				mReminder.setText(mMessageField.getText().toString());
				
				mTxtTime.setText(DateUtils.prettifyTime(mReminder
						.getDisplayTime()));
				mTxtMsg.setText(mReminder.getText());
			}

			break;
		case DialogInterface.BUTTON_NEGATIVE:

			break;
		}
	}
}
