/*
 * A list row that shows one reminder's time, text and icon, and whether it has an action. Each
 * constructor inflates reminder_row_item into this FrameLayout and caches its child views, so the
 * setters work right after construction. fromReminder builds a complete row and keeps the reminder
 * for getReminder. It shows the action icon only when the reminder names a form that
 * Form.findFormByName finds in the "LOG_ENTRY_FORM" category.
 */
package com.renmevex.renmevex.reminders;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReminderRow extends FrameLayout {

    /**
     * Kept from the constructor, because initializeViews inflates with it.
     */
    private Context mContext;
    private Reminder mReminder;
    private TextView mReminderText;
    private TextView mReminderTime;
    private ImageView mReminderIcon;
    private ImageView mActionIcon;


    public ReminderRow(Context context) {
        super(context);
        mContext = context;
        initializeViews();
    }

    public ReminderRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initializeViews();
    }

    public ReminderRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initializeViews();
    }


    private void initializeViews() {

        // Inflated without a parent and then added, so the inner layout becomes this row's single
        // child and the inflater does not apply its root layout parameters.
        View view = LayoutInflater.from(mContext).inflate(R.layout.reminder_row_item, null);

        addView(view);

        // The lookups search the added child, so these ids must exist in reminder_row_item or the
        // fields stay null.
        mReminderTime = (TextView) findViewById(R.id.reminder_time);
        mReminderText = (TextView) findViewById(R.id.reminder_message);
        mReminderIcon = (ImageView) findViewById(R.id.reminder_icon);
        mActionIcon = (ImageView) findViewById(R.id.reminder_action);

        // Text and time share one font, taken from ApplicationData.
        Typeface typeface = ApplicationData.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR);
        mReminderText.setTypeface(typeface);
        mReminderTime.setTypeface(typeface);

    }


    /**
     * time is epoch milliseconds, formatted in the device's default time zone and locale.
     */
    public void setReminderTime(long time) {
        // Gives 12-hour time without a leading zero, an AM/PM marker and a trailing space; 14:05
        // gives "2:05PM " in an English locale.
        SimpleDateFormat formatter = new SimpleDateFormat("h:mma ");
        String timeString = formatter.format(new Date(time));
        mReminderTime.setText(timeString);
    }

    public void setReminderText(String text) {
         mReminderText.setText(text);
    }

    public void setReminder(Reminder reminder) {
        mReminder = reminder;
    }

    public Reminder getReminder() {
        return mReminder;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden icon takes no space in the row.
     */
    public void showActionIcon(boolean shouldShow) {
        if (shouldShow)
            mActionIcon.setVisibility(VISIBLE);
        else
            mActionIcon.setVisibility(GONE);
    }

    public void setReminderIcon(Drawable drawable) {
        mReminderIcon.setImageDrawable(drawable);
    }

    public static ReminderRow fromReminder(Context context, Reminder reminder) {
        ReminderRow reminderRow = new ReminderRow(context);
        reminderRow.setReminder(reminder);
        reminderRow.setReminderTime(reminder.getDisplayTime());
        reminderRow.setReminderText(reminder.getText());
        // A reminder without a form name gets no action icon, without any form lookup; otherwise
        // the icon shows only when the named log-entry form is found.
        if (reminder.getFormName() == null)
            reminderRow.showActionIcon(false);
        else
            reminderRow.showActionIcon(Form.findFormByName(context, reminder.getFormName(), FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false) != null);
        return reminderRow;
    }

}
