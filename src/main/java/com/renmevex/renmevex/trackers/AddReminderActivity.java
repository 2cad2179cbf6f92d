/*
 * Screen for creating a reminder or editing one. The reminder to edit comes from ReminderManager
 * by id, or from the adapter's unsaved one when "edit_unsaved" is set. Two check boxes choose the
 * CHECKLIST and LOCAL modes and show or hide the text field, and a time picker sets the time of
 * day. When Done is pressed with non-empty text, the new or edited reminder is passed to the
 * TrackerActivity behind this one through onNotifyChange, and then this screen closes; no saving
 * is done here.
 */
package com.renmevex.renmevex.trackers;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.TrackerService;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.entitiy.Status;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AddReminderActivity extends SuperActionBarActivity
{
	/**
	 * Event keys passed to TrackerActivity.onNotifyChange.
	 */
	public static final String REMINDER_CREATED = "reminder_created";
	public static final String REMINDER_EDITED = "reminder_edited";
	
	private CheckedTextView mShowOnCheckList = null;
	private CheckedTextView mNotification = null;
	private EditText mTextToDisplay = null;
	private TextView mTime = null;
	private LinearLayout mLayoutTextToDisplay = null;
	private LinearLayout mLayoutTime = null;
	
	/**
	 * -1 means that no "reminder_id" extra was given.
	 */
	private long mReminderId = -1;
	/**
	 * Time of day in milliseconds (hours plus minutes). When editing, it comes from the reminder's
	 * start time.
	 */
	private long mReminderTIme = -1;
	private Reminder mReminder = null;
	/**
	 * The id of the Done menu item, which is added in onCreateOptionsMenu.
	 */
	private final int MENU_DONE_ID = 1004;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mReminderId =  getIntent().getLongExtra("reminder_id", -1);
		if(mReminderId!=-1)	
		{
			mReminder = ReminderManager.getInstance(this).findReminder(mReminderId);
		}
		else if(mReminderId == -1 && getIntent().getBooleanExtra("edit_unsaved", false))
		{
			mReminder = ReminderRowAdapter.mEditReminder;
		}
		getSupportActionBar().setDisplayUseLogoEnabled(false);	
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle("Add a Reminder");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// This must come before initialize, because initialize looks up the views of this layout.
		setContentView(R.layout.activity_add_reminder);
		
		initialize();
	}

	private void initialize()
	{
		mShowOnCheckList = (CheckedTextView) findViewById(R.id.id_show_on_checklist);
		mNotification = (CheckedTextView) findViewById(R.id.id_notification);
		mTextToDisplay = (EditText) findViewById(R.id.id_text_to_display);
		mLayoutTextToDisplay = (LinearLayout) findViewById(R.id.layout_text_to_display);
		mLayoutTime = (LinearLayout) findViewById(R.id.layout_time);
		mTime = (TextView) findViewById(R.id.time);

		mNotification.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CheckedTextView check = (CheckedTextView) v;
				// CheckedTextView does not toggle itself on click, so the state is flipped here
				// before it is read.
				check.toggle();
				// The text area hides only when both boxes are off. When only the checklist box is
				// on, the visibility is left as it was.
				if(!(mShowOnCheckList.isChecked()) && !(mNotification.isChecked()))
				{
					mLayoutTextToDisplay.setVisibility(View.GONE);
				}
				else if (mNotification.isChecked())
				{
					mLayoutTextToDisplay.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mShowOnCheckList.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CheckedTextView check  = (CheckedTextView) v;
				check.toggle();
				
				// Turning the checklist box on always shows the text area. Turning it off hides
				// the area only when notification is off as well.
				if(!check.isChecked())
				{
					if(!mNotification.isChecked())
						mLayoutTextToDisplay.setVisibility(View.GONE);
				}else
				{
					mLayoutTextToDisplay.setVisibility(View.VISIBLE);
					mTextToDisplay.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mLayoutTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openTimePicker();
			}
		});	
		
		if(mReminder != null)
		{
			mReminderTIme = mReminder.getStartTime();
			setReminderTime(mReminderTIme);
			// Both boxes start unchecked, and each mode found on the reminder then checks its own
			// box. A mode other than these two changes nothing.
			mShowOnCheckList.setChecked(false);
			mNotification.setChecked(false);
			mLayoutTextToDisplay.setVisibility(View.GONE);
			for(TrackerService.ReminderMode modes : mReminder.getModes())
			{
				if(modes.getId()==TrackerService.ReminderMode.CHECKLIST.getId())
				{
					mShowOnCheckList.setChecked(true);
					mTextToDisplay.setText(mReminder.getText());
				}else if (modes.getId()==TrackerService.ReminderMode.LOCAL.getId())
				{
					mNotification.setChecked(true);
				}
			}
			
			if(mShowOnCheckList.isChecked() || mNotification.isChecked())
			{
				mLayoutTextToDisplay.setVisibility(View.VISIBLE);
				mTextToDisplay.setVisibility(View.VISIBLE);
			}else
			{
				mLayoutTextToDisplay.setVisibility(View.GONE);
			}
			mTextToDisplay.setText(mReminder.getText());
		}else{
			// A new reminder defaults to 8:00, which is 28,800,000 ms and matches the picker's
			// starting time.
			mReminderTIme = TimeUnit.HOURS.toMillis(8);
		}
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_DONE_ID:
			// Empty text blocks both create and edit, and an error alert is shown instead.
			if(mTextToDisplay.getText() != null && !mTextToDisplay.getText().toString().isEmpty())
			{
				if(mReminder != null  )
				{
					editReminder();
				}else
				{
					createNewReminder();
				}	
			}
			else
			{	
				ApplicationData.showAlert(this , getString(R.string.err_reminder_message, getString(R.string.title_error)));
			}
			// After Done, control still reaches super.onOptionsItemSelected below.
			break;
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	private void setReminderTime(long millis)
	{
		try
		{
			// The default zone's raw offset is subtracted before formatting. For UTC+2 and 8:00,
			// 28,800,000 − 7,200,000 = 21,600,000 is passed. If formatting throws, the stored time
			// and the label stay as they were.
			String time = DateUtils.prettifyTime(millis - TimeZone.getDefault().getRawOffset());
			
			mReminderTIme = millis;
			mTime.setText(time);
				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void openTimePicker()
	{
		// The picker opens at 8:00 in 12-hour mode, whatever time is currently set.
		TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute)
			{
				// 14:30 gives 50,400,000 + 1,800,000 = 52,200,000 ms.
				long millis = TimeUnit.HOURS.toMillis(hour) +  TimeUnit.MINUTES.toMillis(minute);
				setReminderTime(millis);
			}
		}, 8, 00, false);
		
		mTimePicker.setTitle("Select Reminder Time");
		mTimePicker.show();
		
	}
	
	private void createNewReminder()
	{
		// The text starts empty and is filled in below from the input field.
		Reminder reminder = new Reminder("", Status.PENDING, null);
		ArrayList<TrackerService.ReminderMode> modes = new ArrayList<TrackerService.ReminderMode>();
		
		if(mShowOnCheckList.isChecked())
			modes.add(TrackerService.ReminderMode.CHECKLIST);
		if(mNotification.isChecked())
		{
			modes.add(TrackerService.ReminderMode.LOCAL);
			// The notification flag is set only when LOCAL is chosen. Otherwise it keeps the value
			// that the constructor gives it.
			reminder.setNotification(true);
		}
		
		reminder.setText(mTextToDisplay.getText().toString());	
		reminder.setReminderType(TrackerService.ReminderType.TRACKER);
		reminder.setStartTime(mReminderTIme);
		reminder.setModes(modes);
		
		// The activity behind this one must be a TrackerActivity, otherwise the cast throws.
		TrackerActivity act = (TrackerActivity) SuperActionBarActivity.getBackgroundActivity();
		act.onNotifyChange(REMINDER_CREATED, reminder);
		finish();
	}
	
	private void editReminder()
	{
		ArrayList<TrackerService.ReminderMode> modes = new ArrayList<TrackerService.ReminderMode>();
		
		// The text is updated whichever box is checked. The notification flag follows LOCAL,
		// and the status goes back to PENDING.
		mReminder.setText(mTextToDisplay.getText().toString());
		// Modes are built again from the boxes, so a mode whose box was cleared is dropped.
		if(mShowOnCheckList.isChecked())
		{
			modes.add(TrackerService.ReminderMode.CHECKLIST);
		}
		if(mNotification.isChecked())
		{
			modes.add(TrackerService.ReminderMode.LOCAL);
			mReminder.setNotification(true);
		}
		else
		{
			mReminder.setNotification(false);
		}
		mReminder.setStartTime(mReminderTIme);
		mReminder.setModes(modes);
		mReminder.setStatus(Status.PENDING);
		// Same rule as for creation: the background activity must be a TrackerActivity.
		TrackerActivity trackerActivity = 	(TrackerActivity) SuperActionBarActivity.getBackgroundActivity();
		trackerActivity.onNotifyChange(REMINDER_EDITED, mReminder);
		finish();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	// Done is always shown in the action bar, and it is handled by MENU_DONE_ID in
    	// onOptionsItemSelected.
    	menu.add(Menu.NONE, MENU_DONE_ID, Menu.NONE, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
