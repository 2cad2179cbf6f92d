/*
 * Shows the care-team providers for each of the user's active programs and lets the user tick
 * which providers are allowed, then saves that choice to the server. onCreate builds parallel
 * program code and name lists from AppPrefs and fills a spinner. buildProviderList then draws one
 * row per stored provider Form for the chosen program. The options menu switches between an edit
 * state, where row checkboxes are enabled, and a save state. Save collects the ticked ids into
 * providerIds and runs UpdatePatientProviderMappingTask, whose result is written back into the
 * Forms and reported through onNotifyChange, which restores the edit menu. mMenu, programSelected,
 * providerIds and providerFormList are shared by these steps, and mMenu is assigned only in
 * onCreateOptionsMenu.
 */
package com.renmevex.renmevex.leftmenuitems;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.profile.ProviderProfileActivity;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.UserService;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTO;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Activity class to show the list of providers
 */
public class ProviderListActivity extends SuperActionBarActivity {
    /**
     * Intent extra keys under which a clicked row passes its provider id and the matching form's
     * providerJson to ProviderProfileActivity.
     */
    public static final String PROVIDER_ID = "provider_id";
    public static final String PROVIDER_FORM = "provider_form";
    String TAG = "ProviderListActivity";
    Set<ProviderDTO> mProviderArrayList = new HashSet<ProviderDTO>();
    /**
     * Parallel lists: the same index in both refers to one program, and a spinner position is used
     * directly as an index into the code list.
     */
    List<String> mActiveProgramNameList = new ArrayList<String>();
    List<String> mActiveProgramCodeList = new ArrayList<String>();
    /**
     * Stays null until onCreateOptionsMenu runs, which is why buildProviderList checks it before
     * touching the menu when called from onCreate.
     */
    Menu mMenu;
    MenuInflater mMenuInflater;
    /**
     * Rebuilt on each save from the ticked rows, then read by the background task and by
     * onPostExecute.
     */
    List<Integer> providerIds;
    /**
     * Code of the program whose providers are on screen. It is sent with the update and used to
     * find the spinner index again when the list must be rebuilt.
     */
    public String programSelected;
    private Spinner programSpinner;
    private LinearLayout mMainView;
    /**
     * Forms of the program currently shown, replaced on every buildProviderList call. Row click
     * handlers and onPostExecute read whatever list is current when they run.
     */
    List<Form> providerFormList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_care_team));
        mMenuInflater = getMenuInflater();
        setContentView(R.layout.care_team_list_layout);
        // The spinner, lists and mMainView are set up only when providers exist. Otherwise the
        // empty-state views are shown and mMainView stays null.
        if (ProviderDTOList.getInstance().hasProviders()) {
            mMainView = (LinearLayout) findViewById(R.id.provider_container);
            programSpinner = (Spinner) findViewById(R.id.programlist);
            Set<String> activeProgramCodes = AppPrefs.getInstance(this).getStringSet("active_programs");
            HashMap<String, String> programCodeToNameMap = AppPrefs.getInstance(this).getHashMap("programCode_To_ProgramName");
            // A code-to-name map is preferred so the spinner shows readable names. Without it, the
            // raw codes serve as names. Both lists are filled in the same loop, so their indexes
            // stay aligned, but the order follows the map's or set's iteration order.
            if (programCodeToNameMap != null && programCodeToNameMap.size() > 0) {
                Set<String> programCodeSet = programCodeToNameMap.keySet();
                for (String programCode : programCodeSet) {
                    String programName = programCodeToNameMap.get(programCode);
                    mActiveProgramNameList.add(programName);
                    mActiveProgramCodeList.add(programCode);
                }
            } else if (activeProgramCodes != null && activeProgramCodes.size() > 0) {
                for (String programCode : activeProgramCodes) {
                    mActiveProgramNameList.add(programCode);
                    mActiveProgramCodeList.add(programCode);
                }
            }
            if (mActiveProgramNameList != null && mActiveProgramNameList.size() > 0) {
                // Both overrides centre the text: gravity 0x11 is center-horizontal combined with
                // center-vertical. The closed spinner also uses a larger text size.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.program_spinner, mActiveProgramNameList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        ((TextView) v).setTextSize(20);
                        ((TextView) v).setGravity(0x11);
                        return v;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v = super.getDropDownView(position, convertView, parent);
                        ((TextView) v).setGravity(0x11);
                        return v;
                    }
                };
                dataAdapter.setDropDownViewResource(R.layout.program_spinner);
                programSpinner.setAdapter(dataAdapter);
                // The expression always resolves to position 0, because indexOf returns the first
                // occurrence of the first element.
                programSpinner.setSelection(mActiveProgramNameList.indexOf(mActiveProgramNameList.get(0)));
                programSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        buildProviderList(i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // The first program is shown right away, so the screen is populated before any
                // spinner callback.
                programSelected = mActiveProgramCodeList.get(0);
                buildProviderList(0);
            } else {
                // Programs exist but none could be listed, so the same empty state is shown as
                // when there are no providers.
                findViewById(R.id.care_team).setVisibility(View.GONE);
                findViewById(R.id.description).setVisibility(View.GONE);
                findViewById(R.id.no_care_team).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.care_team).setVisibility(View.GONE);
            findViewById(R.id.description).setVisibility(View.GONE);
            findViewById(R.id.no_care_team).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the container, sets programSelected from the index and loads that program's Forms.
     * The index must be valid for mActiveProgramCodeList. With forms present, the menu is reset to
     * edit mode and one row is added per form. With none, the menu is cleared so neither edit nor
     * save is offered.
     */
    public void buildProviderList(int index) {
        mMainView.removeAllViews();
        programSelected = mActiveProgramCodeList.get(index);
        providerFormList = Form.getMapProgramProviderList(this,
                                                          programSelected);

        if (providerFormList != null && providerFormList.size() > 0) {
            if (mMenu != null) {
                mMenu.clear();
                enableEditing(false);
                mMenuInflater.inflate(R.menu.edit_menu, mMenu);
            }
            for (Form proForm : providerFormList) {
                ProviderDTO providerDTO = ProviderDTOList.getInstance().convertBriefFormToProviderDTO(proForm);
                // The program code is passed so a row's checkbox is ticked only for a selection
                // made under this program.
                View providerRow = buildProviderRow(this, providerDTO, mActiveProgramCodeList.get(index));
                mMainView.addView(providerRow);
            }
        } else if (mMenu != null) {
            mMenu.clear();
        }
        mMainView.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_care_team));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Inflates a row without a parent. Clicking it opens the provider profile. Its image is loaded
     * from the local provider image folder, blank company and role fields are hidden, and the
     * ProviderDTO is stored as the tag so save can read it back.
     */
    private View buildProviderRow(Context context, final ProviderDTO provider, String programCode) {
        View view = LayoutInflater.from(context).inflate(R.layout.provider_row_item, null);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProviderListActivity.this, ProviderProfileActivity.class);
                intent.putExtra("PROVIDER_PROFILE", true);
                intent.putExtra(PROVIDER_ID, provider.getProviderId());
                // The matching form is found by comparing its providerId meta value,
                // case-insensitively, with the DTO id as text. The first match wins, and if none
                // matches, PROVIDER_FORM is not added.
                for (Form form : providerFormList) {
                    if (form.getMeta().get("providerId").getValue().toString().equalsIgnoreCase(provider.getProviderId() + "")) {
                        intent.putExtra(PROVIDER_FORM, form.getMeta().get("providerJson").getValue().toString());
                        break;
                    }
                }
                startActivity(intent);
            }
        };
        view.setOnClickListener(onClickListener);
        // Only the last path segment of the link is used, e.g. "x/y/p7.png" gives "p7.png", looked
        // up in ImageUtils.getProviderImgPath() at 150 by 150. An empty link gives an empty last
        // token.
        String imagePath = "";
        if (provider.getImageLink() != null && !provider.getImageLink().toString().isEmpty()) {
            imagePath = provider.getImageLink().toString();
        }
        // Any image failure is only logged, and the row is still returned without a bitmap.
        try {

            ImageView imgView = (ImageView) view.findViewById(R.id.img_provider);
            String[] tokens = imagePath.split("/");
            String tmp = tokens[tokens.length - 1];
            Bitmap bitmap = ImageUtils.getImage(ImageUtils.getProviderImgPath() + File.separator + tmp, 150, 150);
            if (bitmap != null) {
                imgView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            Log.e("ProfileFragment", "Image Error", e);
            LogManager.getLogManager(context).log(LogType.ERROR, e);
        }

        TextView txt = (TextView) view.findViewById(R.id.txt_name);
        txt.setText(provider.getName());
        if ( provider.getCompanyName() != null && !provider.getCompanyName().trim().isEmpty()) {
            txt = (TextView) view.findViewById(R.id.txt_company);
            txt.setText(provider.getCompanyName());
        } else {
            view.findViewById(R.id.txt_company).setVisibility(View.GONE);
        }
        if ( provider.getRole() != null && !provider.getRole().trim().isEmpty()) {
            txt = (TextView) view.findViewById(R.id.txt_role);
            txt.setText(provider.getRole());
        } else {
            view.findViewById(R.id.txt_role).setVisibility(View.GONE);
        }
        view.setTag(provider);

        // The checkbox is ticked only when the provider belongs to this program, compared ignoring
        // case, and is marked selected.
        if (provider.getProgram().equalsIgnoreCase(programCode) && provider.getSelected()) {
            CheckBox chkbox = (CheckBox) view.findViewById(R.id.chk_allow);
            chkbox.setChecked(true);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.edit:
                mMenu.clear();
                enableEditing(true);
                mMenuInflater.inflate(R.menu.save_menu, mMenu);
                break;
            case R.id.save:
                // Walks every child of the container, skipping the description and spinner views.
                // Each ticked row's tag yields its id, converted through a string to an int, so a
                // non-numeric id would throw NumberFormatException.
                int count = mMainView.getChildCount();
                View view = null;
                ProviderDTO provider = null;
                CheckBox chkBox;
                providerIds = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    view = mMainView.getChildAt(i);
                    if (view == findViewById(R.id.description) || view == findViewById(R.id.programlist)) {
                        continue;
                    }
                    chkBox = (CheckBox) view.findViewById(R.id.chk_allow);
                    if (chkBox.isChecked()) {
                        provider = (ProviderDTO) view.getTag();
                        providerIds.add(Integer.parseInt(provider.getProviderId() + ""));
                    }
                }
                // The menu is emptied while the request runs so that another save cannot be
                // started. onNotifyChange puts the edit menu back.
                mMenu.clear();
                setWaiting(true);
                new UpdatePatientProviderMappingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu exists only when there are providers and programs. Otherwise mMenu stays null
        // and neither edit nor save ever appears.
        if (ProviderDTOList.getInstance().hasProviders() && mActiveProgramCodeList != null && mActiveProgramCodeList.size() > 0) {
            mMenu = menu;
            mMenuInflater.inflate(R.menu.edit_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * An inner task that reads providerIds and programSelected from the activity when it runs, not
     * when it is created.
     */
    private class UpdatePatientProviderMappingTask extends AsyncTask<Object, Void, BaseHttpResponse> {
        public static final String TASK_TAG = "UpdatePatientProviderMappingTask";
        int errProviderMessage;

        UpdatePatientProviderMappingTask() {
        }

        @Override
        protected BaseHttpResponse doInBackground(Object[] params) {
            BaseHttpResponse httpResponse = null;
            try {
                httpResponse = UserService.getInstance(ProviderListActivity.this).updatePatientProviderMapping(providerIds, programSelected);
            } catch (HttpHostConnectException h) {
                errProviderMessage = R.string.err_no_internet;
                LogManager.getLogManager(ProviderListActivity.this).log(LogType.ERROR, h);
            } catch (Exception e) {
                LogManager.getLogManager(ProviderListActivity.this).log(LogType.ERROR, e);
            }
            return httpResponse;
        }

        @Override
        protected void onPostExecute(BaseHttpResponse baseHttpResponse) {

            Boolean success = false;
            HttpResponse httpResponse = null;
            super.onPostExecute(baseHttpResponse);
            if (baseHttpResponse != null) {
                httpResponse = baseHttpResponse.response;
            }
            if (httpResponse != null) {
                StatusLine statusLine = httpResponse.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    // With no ids ticked the Forms are left unchanged, yet the save still counts
                    // as successful.
                    if (providerIds != null && providerIds.size() > 0) {

                        for (Form proForm : providerFormList) {
                            // Example: with providerIds [7] and forms for ids 7 and 9, form 7 gets
                            // selected=true, form 9 gets false, and both are saved. The global
                            // selected-providers flag is only ever set to true here.
                            int proFormId = Integer.valueOf(proForm.getMeta().get("providerId").getValue().toString());
                            if (providerIds.contains(proFormId)) {
                                proForm.getMeta().get("selected").setValue(true);
                                if (!ProviderDTOList.getInstance().hasSelectedProviders()) {
                                    ProviderDTOList.getInstance().setSelectedProviders(true);
                                }
                            } else {
                                proForm.getMeta().get("selected").setValue(false);
                            }
                            proForm.saveEntry(ProviderListActivity.this);
                        }
                    }
                    success = true;
                } else if (statusLine.getStatusCode() == 400) {
                    success = false;
                    int errorMsgId = R.string.err_saving;
                    // If no provider has ever been marked selected, the user is asked to pick one;
                    // otherwise a generic save error is shown.
                    if (!ProviderDTOList.getInstance().hasSelectedProviders()) {
                        errorMsgId = R.string.select_provider;
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProviderListActivity.this).setMessage(errorMsgId).setNeutralButton(android.R.string.ok, new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pressing OK restores edit mode. mMenu is non-null here
                                    // because a save can only start from the menu.
                                    mMenu.clear();
                                    enableEditing(false);
                                    mMenuInflater.inflate(R.menu.edit_menu, mMenu);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
            }
            onNotifyChange(TASK_TAG, success);
        }
    }

    /**
     * Enables or disables the chk_allow checkbox in each row, skipping the description and spinner
     * views if they are children of the container.
     */
    public void enableEditing(boolean value) {
        CheckBox chkBox;
        int count = mMainView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = mMainView.getChildAt(i);
            if (view == findViewById(R.id.description) || view == findViewById(R.id.programlist)) {
                continue;
            }
            chkBox = (CheckBox) view.findViewById(R.id.chk_allow);
            chkBox.setEnabled(value);
        }

    }

    @Override
    public void onNotifyChange(final String taskTag, Object... args) {
        super.onNotifyChange(taskTag, args);
        if (isRunning()) {
            setWaiting(false);
            switch (taskTag) {
                case UpdatePatientProviderMappingTask.TASK_TAG:
                    Boolean success = (Boolean) args[0];
                    if (!success) {
                        // Example: if programSelected is "B" at code-list index 1, the list is
                        // rebuilt with buildProviderList(1).
                        buildProviderList(mActiveProgramCodeList.indexOf(programSelected));
                    }
                    mMenu.clear();
                    enableEditing(false);
                    mMenuInflater.inflate(R.menu.edit_menu, mMenu);
                    break;
                default:
                    break;
            }
        }
    }
}
