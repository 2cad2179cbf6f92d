/*
 * Shows providers as rows (photo, name, company, role, checkbox) and turns the checked rows into a
 * selection. onViewCreated picks the source. Inside a RegistrationActivity it lists every provider
 * form of the program set by init, unchecked. Elsewhere showProviders lists, under a program
 * heading, only providers whose form meta marks them "selected", pre-checked. Photos missing on
 * disk are downloaded in the background, and setProviderImage later fills the ImageView recorded
 * under that file path. onCheckedChanged keeps a running count read by validateInputs and
 * shouldProceed, and shouldProceed collects the checked rows and, in registration, writes the
 * choices back to the forms.
 */
package com.renmevex.renmevex.leftmenuitems.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.leftmenuitems.ProviderMsgActivity;
import com.renmevex.renmevex.registration.RegistrationActivity;
import com.renmevex.renmevex.util.DownloadImageTask;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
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

public class ProviderFragment extends Fragment implements CheckBox.OnCheckedChangeListener {

    private static final String TAG = "ProviderFragment";
    /**
     * Read from the intent extra PROVIDER_MSG; when true the description is hidden and
     * buildProviderRow casts the activity to ProviderMsgActivity.
     */
    private Boolean mProviderMsg;
    private LinearLayout mMainView;
    /**
     * Net number of checkboxes turned on, moved up or down by onCheckedChanged and reset to 0
     * whenever showProviders rebuilds the rows.
     */
    private int mNumberChecked = 0;
    private List<ProviderDTO> mSelectedProviders;
    private String mProgramCode;
    /**
     * Keyed by the local image file path (provider image directory plus the last segment of the
     * link), so setProviderImage can find the row's ImageView once a download finishes.
     */
    HashMap<String, ImageView> mProviderImages;

    /**
     * Holds the last list loaded by Form.getMapProgramProviderList; showProviders overwrites it
     * per program, so afterwards it holds the last program's forms, which shouldProceed writes
     * back and hasProviders tests.
     */
    List<Form> providerFormList;


    /**
     * The code is read only on the registration path of onViewCreated, so it must be set before
     * the view is created.
     */
    public void init(String programCode) {
        mProgramCode = programCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedProviders = new ArrayList<ProviderDTO>();
        mProviderImages = new HashMap<String, ImageView>();
        // Read here so the flag is set before onViewCreated and buildProviderRow use it.
        mProviderMsg = getActivity().getIntent().getBooleanExtra("PROVIDER_MSG", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_providers, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mMainView = (LinearLayout) view.findViewById(R.id.provider_container);

        if (!mProviderMsg) {
            view.findViewById(R.id.description).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.description).setVisibility(View.GONE);
        }

        // Registration lists all of the program's provider forms, whatever their "selected" meta
        // says.
        if (getActivity() instanceof RegistrationActivity) {
            providerFormList = Form.getMapProgramProviderList(getActivity(), mProgramCode);
            // Deduplicates by provider id: if two forms both carry id 7, only the first adds a
            // row, although the image download check runs for both.
            HashSet<Integer> providerSet = new HashSet<Integer>();
            for (Form providerForm : providerFormList) {
                if (providerForm != null) {
                    //Map provider profileform to ProviderDTO, so it has all required fields for rendering.
                    ProviderDTO providerDTO = ProviderDTOList.getInstance().convertBriefFormToProviderDTO(providerForm);
                    if (providerDTO != null && providerDTO.getImageLink() != null && providerDTO.getImageLink().length() > 0) {
                        downloadProviderImage(providerDTO.getImageLink());
                    }
                    if (providerSet.isEmpty() || !providerSet.contains(providerDTO.getProviderId())) {
                        providerSet.add(providerDTO.getProviderId());
                        // Rows start unchecked here, so mNumberChecked only grows as the user
                        // ticks boxes.
                        View providerRow = buildProviderRow(getActivity(), providerDTO, false);
                        mMainView.addView(providerRow);
                    }

                }

            }
        } else {
            showProviders();
        }
    }

    private void showProviders() {
        if (getActivity().getIntent() != null) {
            List<String> programCodeList = new ArrayList<String>();

            // -1 is the default when the intent has no form_id extra, which switches to the stored
            // active programs.
            long formId = getActivity().getIntent().getLongExtra("form_id", -1);
            HashMap<String, String> programCodeToProgramNameMap = AppPrefs.getInstance(getActivity()).getHashMap("programCode_To_ProgramName");
            if (formId != -1) {
                programCodeList = Form.getProgramListFromForm(getActivity(), formId);
            } else {
                Set<String> programSet = AppPrefs.getInstance(getActivity()).getStringSet("active_programs");
                if (programSet != null && programSet.size() > 0) {
                    programCodeList = new ArrayList<String>(programSet);
                }
            }
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            // Rows and count are rebuilt together; each pre-checked row below raises the count
            // through the listener, so after building it equals the number of rows added.
            mMainView.removeAllViews();
            mNumberChecked = 0;
            for (String programCode : programCodeList) {
                if (programCode != null) {
                    LinearLayout programNameLayout = (LinearLayout) inflater.inflate(R.layout.program_name, null);
                    TextView programNameView = (TextView) programNameLayout.findViewById(R.id.txt_program_name);
                    // A new set per program, so the same provider can appear once under each
                    // program that selects it.
                    HashSet<Integer> providerSet = new HashSet<Integer>();

                    providerFormList = Form.getMapProgramProviderList(getActivity(), programCode);
                    if (providerFormList != null && providerFormList.size() > 0) {
                        for (Form providerForm : providerFormList) {
                            if (providerForm != null) {
                                // Only providers marked as selected are listed
                                if (providerForm != null && providerForm.getMeta().containsKey("selected")) {
                                    // The meta value is compared through Boolean.valueOf on its
                                    // text, so only "true" in any letter case lists the provider.
                                    if (providerForm.getMeta().get("selected") != null
                                            && providerForm.getMeta().get("selected").getValue() != null
                                            && (Boolean.valueOf(providerForm.getMeta().get("selected").getValue().toString())) == true) {
                                        // The heading's empty text marks that it has not been
                                        // added yet, so it is inserted once, just before the
                                        // program's first listed provider; programs with none
                                        // listed get no heading.
                                        if (programNameView != null && programNameView.getText() != null && programNameView.getText().toString().trim().isEmpty()) {
                                            String programName = programCodeToProgramNameMap.get(programCode);
                                            if (programName != null && !programName.isEmpty()) {
                                                programNameView.setText(programName);
                                            } else {
                                                // Falls back to the raw program code when the stored
                                                // map has no usable name.
                                                programNameView.setText(programCode);
                                            }
                                            mMainView.addView(programNameLayout);
                                        }
                                        //Map provider profileform to ProviderDTO, so it has all required fields for rendering.
                                        ProviderDTO providerDTO = ProviderDTOList.getInstance().convertBriefFormToProviderDTO(providerForm);
                                        if (providerDTO != null && providerDTO.getImageLink() != null && providerDTO.getImageLink().length() > 0) {
                                            downloadProviderImage(providerDTO.getImageLink());
                                        }
                                        if (providerSet.isEmpty() || !providerSet.contains(providerDTO.getProviderId())) {
                                            providerSet.add(providerDTO.getProviderId());
                                            // Passing true pre-checks the row, showing the earlier
                                            // selection.
                                            View providerRow = buildProviderRow(getActivity(), providerDTO, true);
                                            mMainView.addView(providerRow);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

            }
        }

    }

    private View buildProviderRow(Context context, ProviderDTO provider, boolean isChecked) {
        View view = LayoutInflater.from(context).inflate(R.layout.provider_row_item, null);

        if (provider.getImageLink() != null && !provider.getImageLink().isEmpty()) {
            // Spaces become %20 before the file name is taken, e.g. a link ending "a b.png" maps
            // to the local name "a%20b.png" in the provider image directory.
            String imagePath = provider.getImageLink().replace(" ", "%20");
            try {
                ImageView imgView = (ImageView) view.findViewById(R.id.img_provider);
                String tmp[] = imagePath.split("/");
                String imgName = ImageUtils.getProviderImgPath() + File.separator + tmp[tmp.length - 1];
                // Registered before loading, so a download that finishes later can still fill this
                // view through setProviderImage.
                mProviderImages.put(imgName, imgView);
                // A null bitmap (file not yet on disk) leaves the layout's default image.
                Bitmap bitmap = ImageUtils.getImage(imgName, 150, 150);
                if (bitmap != null) imgView.setImageBitmap(bitmap);
            } catch (Exception e) {
                Log.e(TAG, "Image Error", e);
                LogManager.getLogManager(context).log(LogType.ERROR, e);
            }
        }

        ((TextView) view.findViewById(R.id.txt_name)).setText(provider.getName());

        if (provider.getCompanyName() != null && !provider.getCompanyName().trim().isEmpty()) {
            ((TextView) view.findViewById(R.id.txt_company)).setText(provider.getCompanyName());
        } else {
            view.findViewById(R.id.txt_company).setVisibility(View.GONE);
        }

        if (provider.getRole() != null && !provider.getRole().trim().isEmpty()) {
            ((TextView) view.findViewById(R.id.txt_role)).setText(provider.getRole());
        } else {
            view.findViewById(R.id.txt_role).setVisibility(View.GONE);
        }

        ((CheckBox) view.findViewById(R.id.chk_allow)).setOnCheckedChangeListener(this);

        // In message mode, a row whose id is in the activity's list of selected providers gets the
        // view's selected state; this does not change the checkbox's checked state or the count.
        if (mProviderMsg && ((ProviderMsgActivity) getActivity()).getSelectedProviders() != null && ((ProviderMsgActivity) getActivity()).getSelectedProviders().size() > 0) {
            for (Integer id : ((ProviderMsgActivity) getActivity()).getSelectedProviders()) {
                if (id.equals(provider.getProviderId())) {
                    view.findViewById(R.id.chk_allow).setSelected(true);
                }
            }
        }

        if (isChecked) {
            ((CheckBox) view.findViewById(R.id.chk_allow)).setChecked(true);
        }
        // shouldProceed reads this tag to recover the provider; program headings carry no tag and
        // are skipped there.
        view.setTag(provider);
        return view;
    }

    /**
     * Builds the local path from the last segment of the link and starts a DownloadImageTask on
     * the thread-pool executor only when that file is absent; the host activity must be a
     * SuperActionBarActivity.
     */
    public void downloadProviderImage(String imgPath) {
        String tmp[] = imgPath.split("/");

        String imgName = ImageUtils.getProviderImgPath() + File.separator + tmp[tmp.length - 1];
        //Download image asynchronously
        if (!ImageUtils.isFileExists(imgName)) {
            new DownloadImageTask((SuperActionBarActivity) getActivity(), imgPath, ImageUtils.getProviderImgPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
    }

    /**
     * Expects the local file path used as the key in mProviderImages; does nothing when no row
     * registered that path.
     */
    public void setProviderImage(String imgPath) {
        if (mProviderImages != null && mProviderImages.get(imgPath) != null) {
            Bitmap bitmap = null;
            try {
                bitmap = ImageUtils.getImage(imgPath, 150, 150);

                if (bitmap != null) {
                    mProviderImages.get(imgPath).setImageBitmap(bitmap);
                    mMainView.refreshDrawableState();
                }
            } catch (Exception e) {
                Log.e(TAG, "Image Error", e);
                LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            mNumberChecked++;
        } else {
            mNumberChecked--;
        }
    }

    /**
     * Rebuilds mSelectedProviders from the rows each call; returns false only when an exception is
     * caught, and true otherwise, even when nothing is checked.
     */
    public boolean shouldProceed() {
        clearSelectedProviders();
        try {
            if (mNumberChecked > 0) {
                // Iteration starts at index 1, so the container's first child is never examined;
                // untagged children such as headings are skipped.
                for (int i = 1; i < mMainView.getChildCount(); i++) {

                    if (mMainView.getChildAt(i).getTag() == null) {
                        continue;
                    }
                    ProviderDTO provider = (ProviderDTO) mMainView.getChildAt(i).getTag();

                    if (((CheckBox) mMainView.getChildAt(i).findViewById(R.id.chk_allow)).isChecked()) {
                        mSelectedProviders.add(provider);
                    }

                }
                // Each form's "selected" meta is reset to false, set to true if its "providerId"
                // matches a checked provider, and saved; a form missing either meta entry throws,
                // which makes the method return false.
                if (getActivity() instanceof RegistrationActivity) {
                    //set up selected provider from mSelectedProviders in profile form.
                    for (Form proForm : providerFormList) {
                        int proFormId = Integer.valueOf(proForm.getMeta().get("providerId").getValue().toString());

                        proForm.getMeta().get("selected").setValue(false);
                        for (ProviderDTO pro : mSelectedProviders) {
                            if (pro.getProviderId().intValue() == proFormId) {
                                proForm.getMeta().get("selected").setValue(true);
                                // Sets the shared selection flag on ProviderDTOList as soon as any
                                // form matches.
                                ProviderDTOList.getInstance().setSelectedProviders(true);
                                break;
                            }
                        }
                        proForm.saveEntry(getActivity());
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "Error in parsing json : " + e);
            LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
            return false;
        }
        return true;
    }

    public List<ProviderDTO> getSelectedProviders() {
        return mSelectedProviders;
    }

    public void clearSelectedProviders() {
        mSelectedProviders.clear();
    }

    public boolean validateInputs() {
        // True when at least one checkbox is currently on, by the running count.
        return mNumberChecked > 0 ? true : false;
    }

    public boolean hasProviders() {
        // False when no provider forms were loaded, whether the list is null or empty.
        return (providerFormList == null || providerFormList.size() == 0) ? false : true;
    }
}
