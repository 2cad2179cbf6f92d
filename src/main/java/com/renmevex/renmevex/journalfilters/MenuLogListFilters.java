/*
 * Screen where the user picks journal filters: form log entries, meal types, entries with messages
 * and sensor manufacturers. It saves them to the Profile and returns a filter count to the caller.
 * onCreate reads the saved filters, starts RetrieveManufacturers on a thread pool and builds the
 * form list. When the task ends, its onPostExecute calls onNotifyChange, which builds the sensor
 * list through SensorMenuList. changeMenuOnAction and clearFilterMapping share mEnableApply,
 * prefsFilterNameList and mLogEntriesWithMsgEnabled, which drive the Apply button and the
 * clear-all menu item. Apply copies both adapters' selections and the checkbox into the profile,
 * saves it once and finishes.
 */
package com.renmevex.renmevex.journalfilters;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.DeviceService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.FilterType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.MealType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuLogListFilters extends SuperActionBarActivity {
    private Button btnApply;
    private TextView sensorHeaderView, logEntriesView;
    private CheckBox chkSensors, chkLogEntries;
    private ExpandableListView expListView;
    private ListView sensorListView;
    private FilterExpandableListAdapter filterExpandableListAdapter;
    private Profile profile;
    private SensorListAdapter sensorListAdapter;

    private TextView logEntriesWithMsgView;
    private CheckBox chkLogEntriesWithMsgView;
    /**
     * Whether the "with message" filter is on; header clicks toggle it, checkbox changes assign
     * it, and Apply stores the filter only when this and the checkbox are both true.
     */
    private boolean mLogEntriesWithMsgEnabled = false;
    /**
     * Set by a header click so the checkbox listener skips its own assignment once; if setChecked
     * fires no change because the box already matched, the marker stays set and the next direct
     * checkbox change skips updating the flag.
     */
    private boolean mTextViewClicked = false;
    /**
     * Filled from the device response by the background task; if it is still empty when the sensor
     * list is built, two default names are used.
     */
    public Set<String> mManufacturerSet = new HashSet<String>();
    /**
     * Forms whose type is among the available log types, in the order they were matched; handed to
     * the expandable adapter alongside their titles.
     */
    private List<Form> mFormList = new ArrayList<Form>();
    /**
     * Names of filters saved in the profile; a non-empty set enables Apply at start and changes
     * how changeMenuOnAction and clearFilterMapping decide the button state.
     */
    Set<String> prefsFilterNameList = new HashSet<String>();
    /**
     * Read only by changeApplyButtonState; every path that changes it calls that method
     * afterwards.
     */
    private boolean mEnableApply = false;
    /**
     * When false, a change to the with-message checkbox first clears all other selections, and
     * Apply stores a single calorie meal entry taken from the first key of the selection map.
     */
    public boolean mMultiSelectEnabled = false;
    /**
     * Set in onCreateOptionsMenu; it stays null until the menu exists, so changeMenuOnAction
     * checks it before use.
     */
    private Menu mMenu;
    MenuInflater mMenuInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_journal_filter));

        profile = Profile.fromPreferences(MenuLogListFilters.this);

        // Fetch sensor manufacturers in the background
        RetrieveManufacturers mRetrieveManufacturersTask = new RetrieveManufacturers(this);
        // Runs on the thread pool instead of the default serial executor, so other AsyncTasks do
        // not delay it; its result comes back through onNotifyChange, which builds the sensor
        // list.
        mRetrieveManufacturersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Map<String, Object> objectMap = profile.getFilters();
        if (objectMap != null && objectMap.size() > 0) {
            prefsFilterNameList = objectMap.keySet();
        }
        mMenuInflater = getMenuInflater();
        // The layout must be set before any findViewById below, and btnApply must be found before
        // changeApplyButtonState reads it.
        setContentView(R.layout.filter_menu_list_layout);

        btnApply = (Button) findViewById(R.id.btn_apply);
        if (prefsFilterNameList != null && prefsFilterNameList.size() > 0) {
            mEnableApply = true;
        }
        changeApplyButtonState();
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gathers the name of every form, with-message and sensor filter stored; only its
                // size is returned to the caller.
                List<String> filterList = new ArrayList<String>();
                if (filterExpandableListAdapter != null) {
                    // User filters from Form
                    if (filterExpandableListAdapter.getSelectedFilterMap() != null) {
                        // Old form filters are cleared whenever the selection map is non-null,
                        // even when it is empty, so an empty selection wipes them; each value is
                        // read as text and parsed, so a Long 12 or a String "12" both store 12,
                        // and non-numeric text throws NumberFormatException.
                        profile.clearFilters();
                        if (filterExpandableListAdapter.getSelectedFilterMap().size() > 0) {
                            for (Map.Entry<String, Object> mapEntry : filterExpandableListAdapter.getSelectedFilterMap().entrySet()) {
                                profile.addFilter(mapEntry.getKey(), Long.parseLong(String.valueOf(mapEntry.getValue())));
                                filterList.add(mapEntry.getKey());
                            }
                        }
                    }
                    // User meal filters from Form
                    if (filterExpandableListAdapter.getSelectedMealTypeMap() != null && filterExpandableListAdapter.getSelectedMealTypeMap().size() > 0) {
                        // Meal filters are cleared only when the meal selection is non-empty, so
                        // an empty meal selection leaves saved meal filters untouched.
                        profile.clearMealTypeFilters();
                        Map<String, Object> mapFilter = filterExpandableListAdapter.getSelectedMealTypeMap();
                        List<Integer> keyFilter = new ArrayList<Integer>();
                        Set<String> mapKeySet = mapFilter.keySet();
                        for (String filter : mapKeySet) {
                            if (filter != null && !filter.isEmpty()) {
                                if ((filter.compareToIgnoreCase(getString(R.string.lbl_calories_greater_than)) == 0)
                                        || (filter.compareToIgnoreCase(getString(R.string.lbl_calories_less_than)) == 0)) {
                                    // Calorie labels get an id one past the number of meal types,
                                    // so they sort after every meal type id; if MealType had four
                                    // values, calorie entries would get 5.
                                    keyFilter.add(MealType.values().length + 1);
                                } else {
                                    // This is to match meal type filter title with local enum for mapping
                                    keyFilter.add(MealType.getMealTypeByName(filter).getId());
                                }
                            }
                        }

                        // Sorting makes meal filters get stored in id order rather than in the
                        // set's iteration order.
                        Collections.sort(keyFilter);
                        for (int i = 0; i < keyFilter.size(); i++) {
                            // An id that maps to no meal type is handled as a calorie entry.
                            if (MealType.getMealTypeById(keyFilter.get(i)) == null) {
                                // Calorie filters have no matching meal type
                                if (!mMultiSelectEnabled) {
                                    String key = mapKeySet.iterator().next();
                                    profile.addMealTypeFilter(key, mapFilter.get(key));
                                }
                            } else {
                                // The value is looked up by the meal type's label, so the
                                // selection map keys must equal MealType labels; the value is
                                // parsed the same way as form filters.
                                Long value = Long.parseLong(String.valueOf(mapFilter.get(MealType.getMealTypeById(keyFilter.get(i)).getLabel())));
                                profile.addMealTypeFilter(MealType.getMealTypeById(keyFilter.get(i)).getLabel(), value);
                            }
                        }
                    }
                }
                // Log entries with messages
                if (mLogEntriesWithMsgEnabled && chkLogEntriesWithMsgView.isChecked()) {
                    // Stored under the filter type's label, with its log type id as the value.
                    profile.addFilter(FilterType.Journal_with_msg.getLabel(), FilterType.Journal_with_msg.getLogTypeId());
                    filterList.add(FilterType.Journal_with_msg.getLabel());
                }
                if (sensorListAdapter != null) {
                    Map<String, Object> sensorMap = sensorListAdapter.getSelectedFilterMap();
                    for (Map.Entry<String, Object> mapEntry : sensorMap.entrySet()) {
                        // Each selected manufacturer is stored with the value true.
                        profile.addSensorFilter(mapEntry.getKey(), true);
                        filterList.add(mapEntry.getKey());
                    }
                }
                // One save persists every change made above.
                profile.saveFilterChanges(MenuLogListFilters.this);

                Intent resultData = new Intent();
                // FORM_ID is omitted when nothing was stored; meal filters are not counted, so two
                // form filters and one sensor give 3.
                if (filterList != null && filterList.size() > 0) {
                    resultData.putExtra("FORM_ID", (long) filterList.size());
                }
                setResult(Activity.RESULT_OK, resultData);
                finish();
            }
        });
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        AddMappingFunctionality();
        FilterCategoryMenuList();
    }

    /**
     * Switches the button between enabled and disabled and sets the matching background color; the
     * text color is set only in the disabled branch.
     */
    public void changeApplyButtonState() {
        if (mEnableApply) {
            btnApply.setEnabled(true);
            btnApply.setBackgroundColor(getResources().getColor(R.color.filter_btn_color));
        } else {
            btnApply.setEnabled(false);
            btnApply.setBackgroundColor(getResources().getColor(R.color.login_btn_disabled));
            btnApply.setTextColor(getResources().getColor(R.color.tour_btn_enabled));
        }
    }

    /**
     * Unticks every checkbox and empties both adapters' selections. It then clears and saves the
     * profile's form and meal filters and recomputes whether Apply is enabled. The clear-all menu
     * item calls it, and so does the with-message checkbox when multi-select is off.
     */
    public void clearFilterMapping() {
        chkLogEntries.setChecked(false);
        chkLogEntriesWithMsgView.setChecked(false);
        if (chkSensors != null) {
            chkSensors.setChecked(false);
        }
        if (sensorListAdapter != null) {
            sensorListAdapter.clearSelectedFilterMap();
            sensorListAdapter.notifyDataSetChanged();
        }
        if (filterExpandableListAdapter != null) {
            filterExpandableListAdapter.clearSelectedFilterMap();
            filterExpandableListAdapter.clearSelectedMealTypeMap();
        }
        profile.clearFilters();
        profile.clearMealTypeFilters();
        profile.saveFilterChanges(this);
        if (filterExpandableListAdapter != null) {
            filterExpandableListAdapter.notifyDataSetChanged();
        }

        // prefsFilterNameList is refreshed only while the profile still holds filters; otherwise
        // it keeps its earlier value.
        if (profile.getFilters() != null && profile.getFilters().size() > 0) {
            prefsFilterNameList = profile.getFilters().keySet();
        }

        // When no saved names are known, the clear-all item is hidden and Apply is disabled;
        // otherwise Apply stays enabled.
        if (prefsFilterNameList == null || prefsFilterNameList.size() == 0) {
            MenuItem item = mMenu.findItem(R.id.clearall);
            item.setVisible(false);
            getSupportActionBar().invalidateOptionsMenu();
            mEnableApply = false;
        } else {
            mEnableApply = true;
        }

        //Clearing filters from shared preferences
        profile.clearFilterPrefs(this);
        changeApplyButtonState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.mMenu = menu;
        changeMenuOnAction();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Recomputes the clear-all item visibility, the Apply state and which checkbox is ticked. It
     * works from the adapters' current selections and the profile's saved filters. The maps start
     * empty so the later putAll calls work even when an adapter does not exist yet.
     */
    public void changeMenuOnAction() {
        Map<String, Object> logEntriesMap = new HashMap<String, Object>();
        Map<String, Object> sensorFilterMap = new HashMap<String, Object>();

        if (filterExpandableListAdapter != null) {
            logEntriesMap = filterExpandableListAdapter.getSelectedFilterMap();
        }

        if (sensorListAdapter != null) {
            sensorFilterMap = sensorListAdapter.getSelectedFilterMap();
        }

        if (logEntriesMap != null && logEntriesMap.size() > 0) {
            // A with-message entry in the form selection turns the flag on; nothing in this method
            // turns it off.
            if (logEntriesMap.containsKey(FilterType.Journal_with_msg.getLabel()) && logEntriesMap.containsKey(FilterType.Journal_with_msg.getLabel())) {
                mLogEntriesWithMsgEnabled = true;
            }
        }

        if (mMenu != null) {
            // The clear-all menu is inflated only while the menu shows no visible items.
            if (!mMenu.hasVisibleItems()) {
                mMenuInflater.inflate(R.menu.clear_all_menu, mMenu);
            }
            MenuItem item = mMenu.findItem(R.id.clearall);
            // Clear-all is shown only when form or sensor selections exist; saved profile filters
            // are not merged in until after this check.
            if (((logEntriesMap != null && logEntriesMap.size() > 0) ||
                    (sensorFilterMap != null && sensorFilterMap.size() > 0))) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }
        // With no saved names, Apply is enabled when there is a form selection, an active
        // with-message checkbox or a sensor selection. With saved names the test is the same,
        // except a null form map also counts.
        if ((prefsFilterNameList == null || prefsFilterNameList.size() == 0) &&
                (((logEntriesMap != null && logEntriesMap.size() > 0) || (mLogEntriesWithMsgEnabled && chkLogEntriesWithMsgView.isChecked()))
                        || (sensorFilterMap != null && sensorFilterMap.size() > 0)) ||
                (prefsFilterNameList != null && prefsFilterNameList.size() > 0) &&
                        (((logEntriesMap == null || logEntriesMap.size() > 0) || (mLogEntriesWithMsgEnabled && chkLogEntriesWithMsgView.isChecked()))
                                || (sensorFilterMap != null && sensorFilterMap.size() > 0))) {
            mEnableApply = true;
        } else {
            mEnableApply = false;
        }
        if (profile != null) {
            if (profile.getFilters() != null && profile.getFilters().size() > 0) {
                // Saved filters are merged after the Apply decision, so they affect only which
                // checkbox gets ticked below.
                logEntriesMap.putAll(profile.getFilters());
            }
            if (profile != null && profile.getSensorFilters() != null && profile.getSensorFilters().size() > 0) {
                sensorFilterMap.putAll(profile.getSensorFilters());
            }
        }

        if (mEnableApply) {
            // At most one checkbox is ticked, and the first match wins: with-message, then
            // sensors, then log entries when the with-message flag is off.
            if (logEntriesMap != null && logEntriesMap.size() > 0 && logEntriesMap.containsKey(FilterType.Journal_with_msg.getLabel())
                    && chkLogEntriesWithMsgView != null) {
                chkLogEntriesWithMsgView.setChecked(true);
            } else if (sensorFilterMap != null && sensorFilterMap.size() > 0 && chkSensors != null) {
                chkSensors.setChecked(true);
            } else if (chkLogEntries != null && logEntriesMap != null && logEntriesMap.size() > 0 && !mLogEntriesWithMsgEnabled) {
                chkLogEntries.setChecked(true);
            }
        } else {
            if (chkLogEntries != null) {
                chkLogEntries.setChecked(false);
            }
            if (chkLogEntriesWithMsgView != null) {
                chkLogEntriesWithMsgView.setChecked(false);
            }
            if (chkSensors != null) {
                chkSensors.setChecked(false);
            }
        }
        changeApplyButtonState();
        supportInvalidateOptionsMenu();
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the action bar title settings each time the screen returns to the front.
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_journal_filter));
    }

    public void FilterCategoryMenuList() {
        FilterMenuLogList();
    }

    /**
     * Wires the two header toggles and the with-message checkbox; it must run after setContentView
     * so the views exist.
     */
    public void AddMappingFunctionality() {
        logEntriesView = (TextView) findViewById(R.id.log_entries_header);
        logEntriesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the log list closes the sensor list, so at most one list is expanded.
                if (expListView.getVisibility() == View.GONE) {
                    expListView.setVisibility(View.VISIBLE);
                    if (sensorListView.getVisibility() == View.VISIBLE) {
                        sensorListView.setVisibility(View.GONE);
                    }
                } else if (expListView.getVisibility() == View.VISIBLE) {
                    expListView.setVisibility(View.GONE);
                }
            }
        });
        chkLogEntries = (CheckBox) findViewById(R.id.chk_filter_log_entries);
        logEntriesWithMsgView = (TextView) findViewById(R.id.log_entries_with_msg_header);
        logEntriesWithMsgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is toggled before setChecked so that the listener, which sees
                // mTextViewClicked, keeps this value.
                mLogEntriesWithMsgEnabled = !mLogEntriesWithMsgEnabled;
                mTextViewClicked = true;
                chkLogEntriesWithMsgView.setChecked(mLogEntriesWithMsgEnabled);
            }
        });
        chkLogEntriesWithMsgView = (CheckBox) findViewById(R.id.chk_filter_log_entries_with_msg);
        chkLogEntriesWithMsgView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With multi-select off, any change to this checkbox first clears every other
                // selection and the saved form and meal filters.
                if (!mMultiSelectEnabled) {
                    clearFilterMapping();
                }
                if (isChecked) {
                    chkLogEntriesWithMsgView.setChecked(isChecked);
                }
                if (mTextViewClicked) {
                    mTextViewClicked = false;
                } else {
                    // A direct checkbox change makes the flag follow the box; after a header click
                    // the marker is reset instead.
                    mLogEntriesWithMsgEnabled = isChecked;
                }
                changeMenuOnAction();
            }
        });
        // The flag starts from the checkbox's initial state in the layout.
        mLogEntriesWithMsgEnabled = chkLogEntriesWithMsgView.isChecked();
    }

    /**
     * Builds the expandable form list from forms in the log entry category whose type id appears
     * in the available log types; with no match it shows the disabled text and hides both the list
     * and Apply.
     */
    public void FilterMenuLogList() {
        expListView = (ExpandableListView) findViewById(R.id.filter_menu_list);
        // Hide the group indicator
        expListView.setGroupIndicator(null);
        List<Form> mFormCategoryList = Form.findFormsByCategory(this, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);

        HashMap<String, List<String>> formTitleChildList = new HashMap<String, List<String>>();
        List<String> sortedFormList = new ArrayList<String>();
        Long[] types = FormType.getAvailableLogTypes(this);
        //check all available formtypes and form name list
        if (types != null && types.length > 0) {
            // The outer loop runs over the types, so groups follow the types array order; with
            // types [3, 1], type-3 forms are listed first.
            for (int i = 0; i < types.length; i++) {
                for (Form form : mFormCategoryList) {
                    if (types[i] == form.getType().getTypeId()) {
                        mFormList.add(form);
                        sortedFormList.add(form.getTitle());
                        List<String> list = new ArrayList<String>();
                        // Only a non-custom form titled "Meal" (any case) gets children: four meal
                        // types plus calories.
                        if (form.getTitle().compareToIgnoreCase("Meal") == 0
                                && form.getType().getTypeId() != FormType.CUSTOM_FORM_ID) {
                            list.add(getString(R.string.lbl_breakfast));
                            list.add(getString(R.string.lbl_lunch));
                            list.add(getString(R.string.lbl_snacks));
                            list.add(getString(R.string.lbl_dinner));
                            list.add(getString(R.string.lbl_calories));
                        }
                        // Other forms have no sub categories
                        formTitleChildList.put(form.getTitle(), list);
                    }
                }
            }
        }
        if (formTitleChildList != null && formTitleChildList.size() > 0) {
            filterExpandableListAdapter = new FilterExpandableListAdapter(this, sortedFormList, formTitleChildList, mFormList);
            expListView.setAdapter(filterExpandableListAdapter);

        } else {
            TextView textView = (TextView) findViewById(R.id.filter_disabled);
            textView.setVisibility(View.VISIBLE);
            expListView.setVisibility(View.GONE);
            mEnableApply = false;
            btnApply.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from onNotifyChange after the background task ends. It fills the sensor list from
     * mManufacturerSet, or from two default names when that set is empty.
     */
    public void SensorMenuList() {
        sensorListView = (ListView) findViewById(R.id.sensor_list);

        if (mManufacturerSet == null || mManufacturerSet.size() == 0) {
            mManufacturerSet = new HashSet<String>();
            mManufacturerSet.add(getString(R.string.and_medicatal));
            mManufacturerSet.add(getString(R.string.fitbit));
        }
        // The order follows the set's iteration order, and icons are added in that same order, one
        // per name.
        List<String> sortededNameList = new ArrayList<String>(mManufacturerSet);
        List<Integer> iconList = new ArrayList<Integer>();
        // For setting up icons based on manufacturer name position; other makers get the devices icon
        for (String name : sortededNameList) {
            // Known manufacturers get their own logo; any other name gets the generic devices
            // icon.
            iconList.add(name.equals(getString(R.string.and_medicatal)) ? R.drawable.blue_and_logo
                    : name.equals(getString(R.string.fitbit)) ? R.drawable.logo_fitbit : R.drawable.left_nav_devices);
        }

        if (mManufacturerSet != null && mManufacturerSet.size() > 0) {
            sensorListAdapter = new SensorListAdapter(this, mManufacturerSet, iconList);
            sensorListView.setAdapter(sensorListAdapter);
        } else {
            TextView textView = (TextView) findViewById(R.id.filter_disabled);
            textView.setVisibility(View.VISIBLE);
            expListView.setVisibility(View.GONE);
            mEnableApply = false;
            btnApply.setVisibility(View.GONE);
        }

        sensorHeaderView = (TextView) findViewById(R.id.sensors_header);
        sensorHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the sensor list closes the form list, mirroring the log entries header.
                if (sensorListView.getVisibility() == View.GONE) {
                    sensorListView.setVisibility(View.VISIBLE);
                    if (expListView.getVisibility() == View.VISIBLE) {
                        expListView.setVisibility(View.GONE);
                    }
                } else if (sensorListView.getVisibility() == View.VISIBLE) {
                    sensorListView.setVisibility(View.GONE);
                }
            }
        });
        // chkSensors is assigned only here, so it stays null until the task finishes; other
        // methods check it for null before use.
        chkSensors = (CheckBox) findViewById(R.id.chk_filter_sensors);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going up returns without a filter count
                Intent resultData = new Intent();
                // Going up returns an explicit count of 0, while Apply with nothing stored returns
                // no FORM_ID extra.
                resultData.putExtra("FORM_ID", 0L);
                setResult(Activity.RESULT_OK, resultData);
                finish();
                break;
            case R.id.clearall:
                clearFilterMapping();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    /**
     * Called from onPostExecute on both success and failure, so the sensor list is always built,
     * with the default names when nothing was fetched.
     */
    @Override
    public void onNotifyChange(String taskTag, Object... args) {
        super.onNotifyChange(taskTag, args);
        SensorMenuList();
    }

    /**
     * Fetches the user's equipment details off the UI thread and adds each device's manufacturer
     * to the enclosing activity's mManufacturerSet. onPreExecute shows the waiting state and hides
     * the keyboard. onPostExecute reports back through onNotifyChange.
     */
    public class RetrieveManufacturers extends AsyncTask<Void, Void, Boolean> {
        public static final String TASK_TAG = "RetrieveManufacturers";
        private SuperActionBarActivity mActivity;
        private int errProfileSaving;

        public RetrieveManufacturers(SuperActionBarActivity activity) {
            mActivity = activity;
            // Defaults to the profile-saving error; a refused connection replaces it with the
            // no-internet message, which is only logged.
            errProfileSaving = R.string.error_saving_profile;

        }

        @Override
        protected void onPreExecute() {
            mActivity.setWaiting(true);
            GenericUtils.hideSoftKeyBoard(mActivity);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The active program set from app preferences is sent with the user id.
                Set<String> appPrograms = AppPrefs.getInstance(mActivity).getStringSet("active_programs");
                JSONArray deviceArr = null;
                BaseHttpResponse response = DeviceService.getDeviceService(mActivity).getEquipmentDetails(Profile.fromPreferences(mActivity).getUserId(), appPrograms);
                HttpResponse httpResponse = response.response;
                try {
                    HttpEntity entity = httpResponse.getEntity();
                    // The whole body is read as text; a parse failure is logged and leaves
                    // deviceArr null, so the task returns false.
                    String responseString = EntityUtils.toString(entity);
                    deviceArr = new JSONArray(responseString);
                } catch (JSONException je) {
                    LogManager.getLogManager(mActivity).log(LogType.ERROR, je);
                }
                // True is returned only for a non-empty array; elements without a "manufacturer"
                // key are skipped, and repeated names collapse in the set.
                if (deviceArr != null && deviceArr != null && deviceArr.length() > 0) {
                    for (int i = 0; i < deviceArr.length(); i++) {
                        // A non-object element throws JSONException, which the outer catch logs;
                        // the task then returns false, keeping any names already added.
                        JSONObject trkObj = deviceArr.getJSONObject(i);
                        if (trkObj != null && trkObj.has("manufacturer")) {
                            mManufacturerSet.add(trkObj.optString("manufacturer"));
                        }
                    }
                    return true;
                }
            } catch (HttpHostConnectException h) {
                errProfileSaving = R.string.err_no_internet;
                Log.e(TASK_TAG, String.valueOf(errProfileSaving), h);
                LogManager.getLogManager(mActivity).log(LogType.ERROR, h);
            } catch (Exception e) {
                LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Calls the enclosing activity's setWaiting, which is the same instance passed in as
            // mActivity from onCreate.
            setWaiting(false);
            if (result) {
                // Success passes the set size and failure passes null arguments; onNotifyChange
                // here ignores both and builds the list either way.
                mActivity.onNotifyChange(TASK_TAG, mManufacturerSet.size());
            } else {
                mActivity.onNotifyChange(TASK_TAG, (Object[]) null);
            }
            super.onPostExecute(result);
        }
    }
}
