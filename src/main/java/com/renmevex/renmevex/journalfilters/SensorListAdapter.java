/*
 * Shows one checkable row per sensor name and tracks which names are selected as filters in a map
 * seeded from the saved profile. Tapping a row toggles its check box, and the check box listener
 * updates the map through changeFilterMapping, which redraws the list and tells the hosting
 * MenuLogListFilters activity to refresh its menu. When that activity has multi-select off,
 * checking a row first clears both this adapter's map and the activity's own mapping, so only that
 * row's name stays selected. The context must be a MenuLogListFilters, because the listeners cast
 * it to that type.
 */
package com.renmevex.renmevex.journalfilters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SensorListAdapter extends BaseAdapter {

    private SuperActionBarActivity mContext;
    private List<String> sensorList;
    private List<Integer> sensorIconList;
    private Profile profile;
    /**
     * Keys are the selected sensor names, and only whether a key is present is read here.
     */
    private Map<String, Object> selectedFilterMap = new HashMap<>();

    /**
     * Holds the name last checked by a row tap, or "" when there is none; changeFilterMapping will
     * not remove this name when it is unchecked.
     */
    public String mSelectedFilterName = "";

    @SuppressWarnings("unchecked")
    public SensorListAdapter(SuperActionBarActivity context, Set<String> listDataHeader, List<Integer> iconList) {

        mContext = context;
        // Icons are looked up by the same position, so iconList must follow the set's iteration
        // order.
        sensorList = new ArrayList<>(listDataHeader);
        sensorIconList = iconList;

        profile = Profile.fromPreferences(mContext);
        if (profile.getSensorFilters() != null && profile.getSensorFilters().size() > 0) {
            selectedFilterMap.putAll(profile.getSensorFilters());
            // The name comes from HashMap iteration, so with several saved filters, which one
            // becomes the current name does not follow the order they were saved in.
            mSelectedFilterName = selectedFilterMap.keySet().iterator().next();
        }
    }

    public Map<String, Object> getSelectedFilterMap() {
        return selectedFilterMap;
    }

    public void clearSelectedFilterMap() {
        mSelectedFilterName = "";
        selectedFilterMap.clear();

    }

    public int getCount() {
        return this.sensorList.size();
    }

    public Object getItem(int position) {
        return this.sensorList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final String sensorName = getItem(position) + "";
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.filter_list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);

        if (sensorName != null && !sensorName.trim().isEmpty()) {
            lblListHeader.setText(sensorName);
            convertView.setTag(sensorName);
            ImageView imgFilter = (ImageView) convertView
                    .findViewById(R.id.img_filter);
            imgFilter
                    .setImageDrawable(mContext
                            .getResources()
                            .getDrawable(sensorIconList.get(position)));
        }

        final CheckBox checkBox = (CheckBox) convertView
                .findViewById(R.id.chk_filter);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {

                // In single-select mode a new check wipes every earlier selection before this one
                // is added.
                if (isChecked && !((MenuLogListFilters) mContext).mMultiSelectEnabled) {
                    clearSelectedFilterMap();
                    ((MenuLogListFilters) mContext).clearFilterMapping();
                }

                changeFilterMapping(sensorName, isChecked);
            }
        });

        // A reused row view takes its check state from the map rather than keeping the state of
        // the row it showed before.
        checkBox.setChecked(selectedFilterMap.containsKey(sensorName));

        // We choose to handle the onClick on the whole view when user taps on a
        // row, not just the check box
        convertView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Object tagValue = v.getTag();
                boolean checked = checkBox.isChecked();
                if (checked) {
                    // Clearing the name before unchecking lets changeFilterMapping remove the
                    // entry, and setting it before checking records this row as the current one.
                    mSelectedFilterName = "";
                } else {
                    mSelectedFilterName = String.valueOf(tagValue);
                }
                checkBox.setChecked(!checked);
            }
        });

        return convertView;
    }

    public void changeFilterMapping(final String name, final boolean checked) {

        if (checked) {
            selectedFilterMap.put(name, checked);
        } else if (mSelectedFilterName.compareToIgnoreCase(name) != 0) {
            selectedFilterMap.remove(name);
        }

        notifyDataSetChanged();
        ((MenuLogListFilters) mContext).changeMenuOnAction();

    }
}
