package com.renmevex.renmevex.trackers;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Rows for a tracker's reminders: the time and the text. The list is shared with the tracker, so
 * the detail fragments change it and call notifyDataSetChanged. A tap opens AddReminderActivity on
 * the reminder: a reminder ReminderManager knows is passed by "reminder_id"; any other (one added
 * on this screen and not saved yet) is handed over in mEditReminder with "edit_unsaved".
 */
public class ReminderRowAdapter extends BaseAdapter {

    /**
     * The unsaved reminder being edited, read by AddReminderActivity.
     */
    public static Reminder mEditReminder;

    private ArrayList<Reminder> mReminders;
    private Context mContext;

    public ReminderRowAdapter(ArrayList<Reminder> reminders, Context context) {
        mReminders = reminders;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mReminders == null ? 0 : mReminders.size();
    }

    @Override
    public Object getItem(int position) {
        return mReminders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mReminders.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The parent's context carries the screen's theme; the stored one is the application's.
            Context context = parent != null ? parent.getContext() : mContext;
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        final Reminder reminder = mReminders.get(position);
        String time = "";
        try {
            // Start times are ms from midnight; the raw offset is taken off as AddReminderActivity does.
            time = DateUtils.prettifyTime(reminder.getStartTime() - TimeZone.getDefault().getRawOffset());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(time);
        ((TextView) row.findViewById(android.R.id.text2)).setText(reminder.getText());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddReminderActivity.class);
                if (reminder.getId() != -1 && ReminderManager.getInstance(mContext).findReminder(reminder.getId()) != null) {
                    intent.putExtra("reminder_id", reminder.getId());
                } else {
                    mEditReminder = reminder;
                    intent.putExtra("edit_unsaved", true);
                }
                // The stored context is the application context, which needs a new task flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
        return row;
    }
}
