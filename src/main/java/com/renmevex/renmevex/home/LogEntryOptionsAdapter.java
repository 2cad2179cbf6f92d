/*
 * Binds a list of LogEntryOptionItem objects to rows of a HomeActivity list. Each row shows the
 * item's title in the Avenir font and its bitmap. Tapping a row starts FormActivity for a result,
 * passing the item's form name and "Home" as the previous activity, and then closes the options
 * popup.
 */
package com.renmevex.renmevex.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;

import java.util.ArrayList;

public class LogEntryOptionsAdapter extends BaseAdapter {
    private HomeActivity mHomeActivity = null;
    private ArrayList<LogEntryOptionItem> mOptions = null;
    private LayoutInflater mLayoutInflater = null;

    LogEntryOptionsAdapter(ArrayList<LogEntryOptionItem> options, HomeActivity activity) {
        this.mHomeActivity = activity;
        this.mOptions = options;
        // The inflater comes from the activity here, so the activity must be non-null when the
        // adapter is built.
        this.mLayoutInflater = (LayoutInflater)mHomeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mOptions.size();
    }

    @Override
    public Object getItem(int i) {
        return mOptions.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position is used as the id, so ids shift if the list changes.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Recycled rows are reused, and a new row is inflated only when none is passed in.
        if(view == null) {
            view = mLayoutInflater.inflate(R.layout.log_entry_list_item, null);
        }

        TextView logEntryTitle = (TextView)view.findViewById(R.id.log_entry_title);
        ImageView logEntryBitmap = (ImageView)view.findViewById(R.id.log_entry_icon);
        // Declared final so the click listener below can capture this position's item.
        final LogEntryOptionItem logEntryOptionItem = mOptions.get(position);
        logEntryTitle.setTypeface(ApplicationData.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
        logEntryTitle.setText(logEntryOptionItem.getFormTitle());
        logEntryBitmap.setImageBitmap(logEntryOptionItem.getLogEntryBitmap());

        // A new listener is set on every bind, so a recycled row opens the form of its current
        // item rather than an earlier one.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mHomeActivity, FormActivity.class);
                intent.putExtra("form_name", logEntryOptionItem.getFormName());
                intent.putExtra(mHomeActivity.getString(R.string.previous_activity), "Home");
                // The request code ADD_FORM tags the result that comes back to HomeActivity.
                mHomeActivity.startActivityForResult(intent, HomeActivity.ADD_FORM);
                // Close the log options popup once the form has been started.
                mHomeActivity.dismissLogOptions();
            }
        });

        return view;
    }
}
