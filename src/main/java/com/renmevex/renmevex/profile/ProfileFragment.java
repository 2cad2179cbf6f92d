/*
 * Shows a profile form inside a scrollable layout and fills each field from three stored records:
 * profile, contact and health. onViewCreated loads those records and finds the form named in the
 * arguments. It then builds the form's views and, when programs are active, either reads each
 * program's extra form from local storage or starts a download. The background tasks fill
 * programSpecificFormMap and fieldValueMap on a worker thread, then report to the host activity
 * through onNotifyChange; displaySpecificFields later fills and appends the program fields from
 * those maps. validateInputs checks the main form and shows failures in a dialog, and saveProfile
 * writes fields, program forms and the three records back.
 */
package com.renmevex.renmevex.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.FormsService;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.StoredHashMap;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meds.MedicationInfo;
import com.renmevex.renmevex.vibrentservice.profile.ContactInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment";

    /**
     * Indexes into the main form's field list, in meta iteration order, of the fields that failed
     * the last validateInputs run. One index can appear twice when a field fails both a
     * name-format check and its own isValid rule.
     */
    private List<Integer> mFailedPositions = new ArrayList<Integer>();
    /**
     * Inflated once in onViewCreated. With a native form, the PROFILE field's view is followed by
     * this card, and the picture, name and birth-date fields bind to views inside it instead of
     * getting rows of their own.
     */
    private RelativeLayout mContactCard;
    private FrameLayout mContainer;
    /**
     * Set only when the NATIVE argument is exactly 1; the contact-card bindings in buildFields
     * apply only while this is true.
     */
    boolean nativeForm = false;
    private ScrollView mScrollView;
    HealthInfo mHealthInfo;
    /**
     * Labels of the shared health fields. A program form counts as special only if it holds a
     * label outside this list, and displaySpecificFields skips these labels and compares form size
     * against the list's length. The field is static, so every construction of the fragment
     * replaces it.
     */
    public static List<String> healthInfoList;
    Profile mProfileInfo;
    ContactInfo mContactInfo;

    /**
     * Program code to that program's extra profile form. It is filled from local storage in
     * buildProgramSpecificFields or by RetrieveProgramForm, and read by displaySpecificFields and
     * saveProfile.
     */
    public HashMap<String, Form> programSpecificFormMap;
    /**
     * Server values keyed both by profileDetails keys (for example birthDate, gender, height,
     * weight, activityLevel) and by field server ids as strings, all in one map. Filled by
     * RetrieveHealthDetails; a later entry with the same key replaces an earlier one.
     */
    public HashMap<String, Object> fieldValueMap;

    private Form mProfileForm;
    /**
     * When true, displaySpecificFields puts a heading above each program's fields. The constructor
     * sets it to false, and nothing in this class sets it to true.
     */
    boolean mSpecificFormHeadingSupported;
    public HealthInfo getHealthInfo() {
        return mHealthInfo;
    }

    public ProfileFragment() {
        super();
        this.healthInfoList = new ArrayList<String>();
        // These six labels decide which fields of a program form are treated as shared health
        // fields. A field labelled "Personal Info" therefore does not by itself make a form
        // special.
        healthInfoList.add("DateOfBirth");
        healthInfoList.add("Gender");
        healthInfoList.add("Height");
        healthInfoList.add("Weight");
        healthInfoList.add("ActivityLevel");
        healthInfoList.add("Personal Info");

        programSpecificFormMap = new HashMap<String, Form>();
        fieldValueMap = new LinkedHashMap<String, Object>();
        mSpecificFormHeadingSupported = false;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes from XML are not applied; the
        // fragment host attaches the returned view.
        return inflater.inflate(R.layout.container_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mContainer = (FrameLayout) view.findViewById(R.id.container);
        mContactCard = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_contact_card, null);
        // Each record is loaded from stored preferences. The find*InPrefernces helpers read them
        // in the order profile, contact, health.
        mHealthInfo = HealthInfo.fromPreferences(getActivity());
        mProfileInfo = Profile.fromPreferences(getActivity());
        mContactInfo = ContactInfo.fromPreferences(getActivity());
        Set<String> activePrograms = AppPrefs.getInstance(ApplicationData.getAppContext()).getStringSet("active_programs");
        Set<String> expiredPrograms = AppPrefs.getInstance(ApplicationData.getAppContext()).getStringSet("expired_programs");
        // The server health profile is fetched only when the user has at least one active or
        // expired program and the stored profile has no gender or activity level. It runs on the
        // thread-pool executor, so it does not queue behind tasks started with execute(), which
        // use the serial executor. Its result is not read back here.
        if (((activePrograms != null && activePrograms.size() > 0) || (expiredPrograms != null && expiredPrograms.size() > 0)) && (mProfileInfo.getGender() == null || mProfileInfo.getGender().trim().isEmpty() || mProfileInfo.getActivityLevel() == null || mProfileInfo.getActivityLevel().trim().isEmpty())) {
            RetrieveUserHealthProfile task = new RetrieveUserHealthProfile((SuperActionBarActivity) getActivity());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
        if (getArguments() != null) {
            String formName = getArguments().getString("FORM_NAME");
            String formCategory = getArguments().getString("FORM_CATEGORY");
            // getLong returns 0 when NATIVE is absent, so only an explicit 1 selects the native
            // layout.
            if (getArguments().getLong("NATIVE") == 1) {
                nativeForm = true;
            }

            if (formName != null && formName.length() > 0) {
                // Without a FORM_NAME argument mProfileForm stays null and no views are built.
                // saveProfile and validateInputs assume it is set.
                mProfileForm = Form.findFormByName(getActivity(), formName, FormCategory.getCategoryFromName(formCategory), false);
            }
        }
        if (mProfileForm != null) {
            buildFields();
            // Only active programs get extra fields, although expired programs also trigger the
            // health fetch above.
            Set<String> activeProgramSet=AppPrefs.getInstance(getActivity()).getStringSet("active_programs");
            if(activeProgramSet!=null && activeProgramSet.size()>0)
              buildProgramSpecificFields(activeProgramSet);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    public HashMap<String, Form> getProgramSpecificFormMap() {
        return programSpecificFormMap;
    }

    public Form getProfileForm() {

        return mProfileForm;
    }

    /**
     * Joins the stored medications into one text, one line each as "name, strength unit". The
     * medicines map values are serialized MedicationInfo strings; entries equal to "medications"
     * or empty are skipped. For example, a medicine with strength 5 and unit mg gives a line
     * ending in "5 mg".
     */
    private String getMedicationInfo() {
        String medInfo = "";
        for (Object object : mHealthInfo.getMedicines().values()) {
            String key = object.toString();
            if (key.equals("medications") || key.equals(""))
                continue;
            MedicationInfo medicationInfo = MedicationInfo.deSerialize(key);
            medInfo = medInfo + medicationInfo.getName() + ", " + medicationInfo.getStrength() + " " + medicationInfo.getStrengthUnit() + "\n";
        }
        return medInfo;
    }

    /**
     * Works in three loops over the form meta. The first copies stored values into fields by type,
     * the second creates or binds views in meta order, and the third calls
     * initializeSectionCollapserView once every view is in place. Calling it again reuses the
     * scroll view and clears its inner layout, so views are not duplicated.
     */
    private void buildFields() {
        // Layout that the next field view is added to. It starts as the form layout, moves into
        // the collapsible section after "More Info", and returns to the form layout at the next
        // section header or container.
        Object obj = null;
        if (mProfileForm != null) {
            LinearLayout formLayout = null;
            // The first build creates a full-size ScrollView whose only child is a vertical
            // LinearLayout. displaySpecificFields and later rebuilds find that layout as child 0.
            if (mScrollView == null) {
                mScrollView = new ScrollView(getActivity());
                formLayout = new LinearLayout(getActivity());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mScrollView.setLayoutParams(layoutParams);
                mContainer.addView(mScrollView);

                FrameLayout.LayoutParams slayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                formLayout.setLayoutParams(slayoutParams);
                formLayout.setOrientation(LinearLayout.VERTICAL);
                mScrollView.addView(formLayout);
            } else {

                formLayout = (LinearLayout) mScrollView.getChildAt(0);
                formLayout.removeAllViews();
            }
            obj = formLayout;


            Set<String> st = mProfileForm.getMeta().keySet();
            for (String key : st) {
                Field field = mProfileForm.getMeta().get(key);
                // Null entries and section headers carry no stored value, so they are skipped in
                // this loop but still get views in the next one.
                if (field == null || field.getType() == FieldType.SECTION_HEADER)
                    continue;
                switch (field.getType()) {

                    case TEXT:
                    case TEXT_BOX:
                    case NUMERIC_TEXT:
                    case IMAGE: {
                        // Medications take the text built from the health record's medicine map
                        // rather than a value stored under the key.
                        if (key.equals("medications")) {
                            field.setValue(getMedicationInfo());
                            break;
                        } else if (key.equals("imgPath")) {
                            String path = findStringInPrefernces("imgPath");
                            // A path that is only whitespace is treated as no picture and becomes
                            // an empty value.
                            if (path.trim().isEmpty())
                                field.setValue("");
                            else
                                field.setValue(path);
                            break;
                        } else {

                            // findStringInPrefernces returns an empty string when no record holds
                            // the key, so such a field gets "" rather than staying null.
                            field.setValue(findStringInPrefernces(key));
                        }
                        break;
                    }
                    case MULTI_DROPDOWN:
                    case HORIZONTAL_SCROLL_WHEEL: {
                        try {
                            String value = findStringInPrefernces(key);

                            if (value.length() > 0) {
                                // Weight is stored as a number, a space and a unit server string.
                                // For "70.5 X" the field gets 70.5f and the unit whose server
                                // string is X. A value without a space throws on values[1]; the
                                // catch below logs it, and the field's value is left unset.
                                if (field.getLabel().compareToIgnoreCase("weight") == 0) {
                                    String[] values = value.split(" ");
                                    Float floatValue = Float.parseFloat(values[0]);
                                    String unitString = String.valueOf(values[1]);
                                    field.setValue(floatValue);
                                    field.setUnit(GoalUnit.getUnitByServerString(getActivity(), unitString));

                                    break;
                                }
                                // Other wheel and dropdown values must parse as a float. Any
                                // non-numeric text throws and is only logged.
                                Float floatValue = Float.parseFloat(value);
                                field.setValue(floatValue);
                            }
                        } catch (Exception exp) {
                            LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
                        }
                        break;
                    }
                    case NUMBER: {
                        try {

                            // -1 means no record held a non-negative Integer. A stored value of
                            // another type makes the Integer cast throw, which is logged.
                            int value = findIntInPrefernces(key);
                            if (value != -1) {
                                field.setValue(value);
                            }
                        } catch (Exception exp) {
                            LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
                        }
                        break;
                    }
                    case DECIMAL: {
                        try {
                            // findFloatInPrefernces treats zero and negatives as absent, so a
                            // stored 0 leaves the field unset.
                            float value = findFloatInPrefernces(key);
                            if (value != -1) {
                                field.setValue(value);
                            }
                        } catch (Exception exp) {
                            LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
                        }
                        break;
                    }

                    case DATE:
                    case DATE_TIME:
                    case OPTION: {
                        try {
                            Object o = null;
                            int cp = -1;
                            // Both birth-date keys read the stored "birthDate" long. Gender and
                            // ActivityLevel take whatever object the profile record holds, and
                            // every other key is read as a long.
                            if (key.compareToIgnoreCase("DateOfBirth") == 0
                                    || key.compareToIgnoreCase("birthDate") == 0) {
                                o = findLongInPrefernces("birthDate");
                            } else if (key.equals("Gender") || key.equals("ActivityLevel")) {
                                o = mProfileInfo.getValueByKey(key);
                            } else {
                                o = findLongInPrefernces(key);
                            }
                            // A Long is applied unless it is -1; any other object is applied
                            // unless it is null or prints as empty. findLongInPrefernces returns a
                            // boxed long, so for those keys only the -1 test matters.
                            if ((o instanceof Long && Long.parseLong(String.valueOf(o)) != -1)
                                    || (!(o instanceof Long) && !(o == null || o.toString().length() <= 0)))
                                field.setValue(o);
                        } catch (Exception exp) {
                            LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
                        }
                        break;
                    }

                }

            }


            // The contact-card labels are checked only when nativeForm is true. Otherwise they
            // fall through to the generic branch and get their own row unless they are HIDDEN.
            for (Field field : mProfileForm.getMeta().values()) {
                if (field.getLabel()
                        .equals("PROFILE") && nativeForm) {

                    // The card goes directly after the PROFILE field's view, so it appears beneath
                    // that field.
                    formLayout.addView(field.generateView(getActivity()));
                    formLayout.addView(mContactCard);
                } else if (field.getLabel()
                        .equals("imgPath") && nativeForm) {

                    // The picture is decoded from the stored profile picture path and shown only
                    // when decoding returns a bitmap. Otherwise the ImageView keeps the visibility
                    // it was inflated with.
                    field.associateView(mContactCard.findViewById(R.id.profile_layout));
                    try {
                        ImageView imgView = (ImageView) mContactCard.findViewById(R.id.profile_pic);
                        if (ImageUtils.isFileExists(Profile.getProfilePicPath())) {
                            Bitmap bitmap = BitmapFactory.decodeFile(Profile.getProfilePicPath());
                            if (bitmap != null) {
                                imgView.setVisibility(View.VISIBLE);
                                imgView.setImageBitmap(bitmap);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Image Error", e);
                        LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
                    }
                } else if (field.getLabel()
                        .equals("firstName") && nativeForm) {

                    field.associateView(mContactCard.findViewById(R.id.contact_first_name));
                } else if (field.getLabel()
                        .equals("lastName") && nativeForm) {

                    field.associateView(mContactCard.findViewById(R.id.contact_last_name));
                } else if (field.getLabel()
                        .equals("birthDate") && nativeForm) {

                    field.associateView(mContactCard.findViewById(R.id.profile_date));
                } else if (field.getType() != FieldType.HIDDEN) {

                    // A field labelled "More Info" becomes a collapsible section whatever its
                    // type. Its view goes into the current target, and its section_collapse child
                    // receives the fields that follow.
                    if (field.getLabel().equals("More Info")) {
                        field.setType(FieldType.SECTION_COLLAPSE);
                    }
                    View fieldView = field.generateView(getActivity());
                    if (field.getType() == FieldType.SECTION_COLLAPSE && field.getLabel().equals("More Info")) {
                        ((LinearLayout) obj).addView(fieldView);
                        // Following fields go inside the collapsible section
                        obj = fieldView.findViewById(R.id.section_collapse);
                        continue;
                    }
                    // A header or container resets the target to the top-level layout, which
                    // closes any open collapsible section.
                    if (field.getType() == FieldType.SECTION_HEADER || field.getType() == FieldType.SECTION_CONTAINER) {
                        obj = formLayout;
                    }
                    ((LinearLayout) obj).addView(fieldView);
                }


            }

            // Runs only after every field view has been added to its parent.
            for (Field field : mProfileForm.getMeta().values()) {
                field.initializeSectionCollapserView();
            }
        }

    }


    /**
     * Uses local storage when both the stored ProgramProfileForms map and the local
     * USER_PROFILE_FORM forms are non-empty; otherwise RetrieveProgramForm downloads them. Only
     * the local-storage path starts the field-value fetch from here.
     */
    private void buildProgramSpecificFields(Set<String> programCodes) {

        FormCategory formCategory = FormCategory.getCategoryFromName("USER_PROFILE_FORM");
        List<Form> listForm = Form.findFormsByCategory(getActivity(), formCategory, false);
        Set<String> sForm = StoredHashMap.getKeySet(getActivity(), "ProgramProfileForms");
        if (sForm == null || sForm.size() <= 0 || listForm == null || listForm.size() <= 0) {
            getProgramSpecificForm(programCodes);
        } else {
            for (Form form : listForm) {

                for (String programName : programCodes) {
                    String formName = StoredHashMap.getMapValue(getActivity(), "ProgramProfileForms", programName);
                    // Each local form is matched to the first program, in set iteration order,
                    // whose stored form name equals it, ignoring case. The break means a form
                    // shared by programs A and B is mapped only to whichever comes first.
                    if (form != null && form.getName().equalsIgnoreCase(formName)) {
                        // Reloaded by name with its meta so that its fields are available, and
                        // kept only when it has a field beyond the shared health labels.
                        Form formProgram = Form.findFormByName(getActivity(), formName, formCategory, true);
                        if (isSpecialForm(formProgram))
                            programSpecificFormMap.put(programName, formProgram);
                        break;
                    }

                }

            }
            getFieldValuesForForms(programCodes);
        }

    }

    /**
     * True as soon as one non-null field has a label outside healthInfoList; a null form gives
     * false. A form with only Height and Weight is not special, and adding any other label makes
     * it special.
     */
    public boolean isSpecialForm(Form form) {

        boolean isSpecialForm = false;
        if (form != null) {
            for (Field field : form.getMeta().values()) {
                if (field != null && !healthInfoList.contains(field.getLabel())) {
                    isSpecialForm = true;
                    break;
                }
            }
        }
        return isSpecialForm;
    }

    /**
     * Fills each program form's fields from fieldValueMap. Shared health fields come from
     * profileDetails keys, and other fields are matched by label or server id. Views are then
     * appended for the non-health fields. A form shared by several programs is drawn once, tracked
     * by name in completedForms, and nothing is drawn until buildFields has created mScrollView.
     */
    public void displaySpecificFields(Set<String> programs) {
        Set<String> completedForms = new HashSet<>();
        HashMap<String, String> headingMap = new HashMap<>();
        Set<String> sForm = StoredHashMap.getKeySet(getActivity(), "ProgramProfileForms");
        // Builds one heading per program that lists every program mapped to the same form name. If
        // programs A and B share a form, A's heading reads the more_info text followed by "(A /
        // B)".
        if (mSpecificFormHeadingSupported) {
            for (String program : programs) {
                if (sForm.contains(program)) {

                    String formname = StoredHashMap.getMapValue(getActivity(), "ProgramProfileForms", program);
                    String newHeader = program;

                    for (String pName : sForm) {
                        String tempNewPName = pName;
                        String val = StoredHashMap.getMapValue(getActivity(), "ProgramProfileForms", pName);
                        if (!program.equalsIgnoreCase(tempNewPName) && formname.equalsIgnoreCase(val)) {
                            newHeader = newHeader + " / " + tempNewPName;

                        }
                    }
                    newHeader = getActivity().getString(R.string.more_info) + " (" + newHeader + ")";
                    headingMap.put(program, newHeader);
                }

            }
        }
        for (String program : programs) {
            Form form = null;

            if (programSpecificFormMap.containsKey(program)) {
                form = programSpecificFormMap.get(program);

            }

            if (form != null && mScrollView != null) {
                LinearLayout formLayout = (LinearLayout) mScrollView.getChildAt(0);
                // break ends the loop over all remaining programs, not just this one.
                if (formLayout == null) {
                    break;
                }
                Set<String> st = form.getMeta().keySet();
                for (String key : st) {
                    Field field = form.getMeta().get(key);
                    if (field == null || field.getType() == FieldType.SECTION_HEADER) {
                        continue;
                    } else if (field.getLabel().equals("DateOfBirth")) {
                        Object birthDate = fieldValueMap.get("birthDate");
                        if (birthDate != null) {
                            try {
                                // java.sql.Date.valueOf needs the yyyy-mm-dd form and yields
                                // midnight in the default time zone. Any other format throws, is
                                // logged, and the field keeps its value.
                                Date d = java.sql.Date.valueOf(birthDate.toString());
                                Long l = d.getTime();
                                field.setValue(l);
                            } catch (IllegalArgumentException exp) {
                                LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
                            }
                        }
                    } else if (field.getLabel().equals("Gender")) {
                        // The server sends M or F; the field holds the option text Male or Female,
                        // which the upload maps back.
                        Object gender = fieldValueMap.get("gender");
                        // Values other than M and F, including null, are passed through unchanged.
                        field.setValue("M".equals(gender) ? "Male" : "F".equals(gender) ? "Female" : gender);
                    } else if (field.getLabel().equals("Height")) {

                        field.setValue(fieldValueMap.get("height"));
                    } else if (field.getLabel().equals("Weight")) {

                        // A server weight is used only when it contains a space, that is, a number
                        // followed by a unit. Otherwise the main form's Weight value and unit are
                        // copied, and the combined "value unit" text is stored in the health
                        // record under this field's key. This branch needs the main form to
                        // contain a "Weight" entry.
                        if (fieldValueMap.get("weight") != null && fieldValueMap.get("weight").toString().contains(" ")) {
                            field.setValue(fieldValueMap.get("weight"));
                        } else {
                            String weight = String.valueOf(mProfileForm.getMeta().get("Weight").getValue());
                            field.setValue(weight);
                            if (mProfileForm.getMeta().get("Weight").getUnit() != null) {
                                field.setUnit(mProfileForm.getMeta().get("Weight").getUnit());
                                setValueInPreferences(key, 3, field.getValue().toString() + " " + field.getUnit().getServerString());

                            }

                        }
                    } else if (field.getLabel().equals("ActivityLevel")) {
                        // The server name is matched against the localized level labels. A missing
                        // or unknown name gives 0, which matches no level id.
                        int value=0;
                        if(fieldValueMap.get("activityLevel")!=null) {
                            ActivityLevel level = ActivityLevel.getActivityLevelByName(fieldValueMap.get("activityLevel").toString());
                            if (level != null) value = level.getId();
                        }
                        field.setValue(value);
                    } else if (field.getType() == FieldType.BOOLEAN) {

                        // The value is looked up by label first, then by server id. The raw value
                        // is set, then replaced by a Boolean that is true only when the raw value
                        // equals the string "1"; a non-string value such as a JSON number gives
                        // false.
                        Boolean val = false;
                        if (fieldValueMap.containsKey(field.getLabel())) {
                            field.setValue(fieldValueMap.get(field.getLabel()));
                            if (fieldValueMap.get(field.getLabel()).equals("1")) {
                                val = true;
                            }
                        } else if (fieldValueMap.containsKey(String.valueOf(field.getServerId()))) {
                            field.setValue(fieldValueMap.get(String.valueOf(field.getServerId())));
                            if (fieldValueMap.get(String.valueOf(field.getServerId())).equals("1")) {
                                val = true;
                            }

                        }
                        field.setValue(val);
                    } else if (fieldValueMap.containsKey(field.getLabel())) {

                        // A match by label wins over a match by server id.
                        field.setValue(fieldValueMap.get(field.getLabel()));

                    } else if (fieldValueMap.keySet().contains(String.valueOf(field.getServerId()))) {

                        field.setValue(fieldValueMap.get(String.valueOf(field.getServerId())));
                    }

                }

                // Each form name is drawn once. Views are added only when the form has more meta
                // entries than healthInfoList has labels (six), so a special form with six entries
                // is filled but not drawn, while one with seven is drawn.
                if (form != null && form.getMeta() != null && form.getMeta().size() > 0 && !completedForms.contains(form.getName())) {
                    completedForms.add(form.getName());
                    if (form.getMeta().size() > healthInfoList.size()) {
                        if (mSpecificFormHeadingSupported) {
                            String headLabel = headingMap.get(program);
                            Field heading = new Field(false, headLabel, FieldType.SECTION_HEADER);
                            formLayout.addView(heading.generateView(getActivity()));
                        }
                        for (Field field : form.getMeta().values()) {
                            // Within a drawn form, only fields with non-health labels that are not
                            // HIDDEN get views, and each must be a section header or have a
                            // positive server id.
                            if (!healthInfoList.contains(field.getLabel()) && field != null && field.getType() != FieldType.HIDDEN && (field.getType() == FieldType.SECTION_HEADER || field.getServerId() > 0))
                                formLayout.addView(field.generateView(getActivity()));
                        }
                    }
                }
            }
        }
    }

    private void getProgramSpecificForm(Set<String> programCodes) {
        RetrieveProgramForm task = new RetrieveProgramForm((SuperActionBarActivity) getActivity(), programCodes);
        // execute uses the default serial executor, so this download waits behind any other serial
        // task.
        task.execute(new Void[0]);
    }

    public void getFieldValuesForForms(Set<String> programCodes) {
        RetrieveHealthDetails task = new RetrieveHealthDetails((SuperActionBarActivity) getActivity(), programCodes);
        // Also serial. Its values reach the fields only when displaySpecificFields runs after the
        // task has finished.
        task.execute(new Void[0]);
    }

    /**
     * Reloads the card picture from the stored path and records that path in the imgPath field,
     * but only when the file exists and decodes. Exceptions are written to logcat only, not to the
     * log manager.
     */
    public void setProfileImage() {
        try {
            ImageView imgView = (ImageView) mContactCard.findViewById(R.id.profile_pic);

            if (ImageUtils.isFileExists(Profile.getProfilePicPath())) {
                Bitmap bitmap = BitmapFactory.decodeFile(Profile.getProfilePicPath());
                if (bitmap != null) {
                    imgView.setImageBitmap(bitmap);
                    mProfileForm.getMeta().get("imgPath").setValue(Profile.getProfilePicPath());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Image Error", e);
        }
    }

    /**
     * Checks profile, contact and health in that order; the first non-null, non-negative Integer
     * wins, and -1 means none. A stored value of another type makes the cast throw to the caller.
     */
    private int findIntInPrefernces(String key) {
        if (mProfileInfo.getValueByKey(key) != null && (Integer) mProfileInfo.getValueByKey(key) >= 0) {
            return (int) mProfileInfo.getValueByKey(key);
        } else if (mContactInfo.getValueByKey(key) != null && (Integer) mContactInfo.getValueByKey(key) >= 0) {
            return (int) mContactInfo.getValueByKey(key);
        } else if (mHealthInfo.getValueByKey(key) != null && (Integer) mHealthInfo.getValueByKey(key) >= 0) {
            return (int) mHealthInfo.getValueByKey(key);
        } else {
            return -1;
        }
    }

    /**
     * Same order as the int lookup, but only strictly positive Float values count, so a stored 0.0
     * gives -1.
     */
    private float findFloatInPrefernces(String key) {
        if (mProfileInfo.getValueByKey(key) != null && (Float) mProfileInfo.getValueByKey(key) > 0) {
            return (float) mProfileInfo.getValueByKey(key);
        } else if (mContactInfo.getValueByKey(key) != null && (Float) mContactInfo.getValueByKey(key) > 0) {
            return (float) mContactInfo.getValueByKey(key);
        } else if (mHealthInfo.getValueByKey(key) != null && (Float) mHealthInfo.getValueByKey(key) > 0) {
            return (float) mHealthInfo.getValueByKey(key);
        } else {
            return -1;
        }
    }

    /**
     * Returns the text of the first non-null value that prints as non-empty, checking profile,
     * contact, then health; otherwise an empty string.
     */
    private String findStringInPrefernces(String key) {
        if (mProfileInfo.getValueByKey(key) != null && mProfileInfo.getValueByKey(key).toString().length() > 0) {
            return mProfileInfo.getValueByKey(key).toString();
        } else if (mContactInfo.getValueByKey(key) != null && mContactInfo.getValueByKey(key).toString().length() > 0) {
            return mContactInfo.getValueByKey(key).toString();
        } else if (mHealthInfo.getValueByKey(key) != null && mHealthInfo.getValueByKey(key).toString().length() > 0) {
            return mHealthInfo.getValueByKey(key).toString();
        } else {
            return "";
        }
    }

    /**
     * pos selects the record: 1 is profile, 2 is contact, and 3 and 4 are both health. Any other
     * value, including 0, writes nothing.
     */
    public void setValueInPreferences(String key, int pos, Object value) {
        switch (pos) {
            case 1: {
                mProfileInfo.setValueByKey(key, value);
                break;
            }

            case 2: {

                mContactInfo.setValueByKey(key, value);
                break;
            }

            case 3: {

                mHealthInfo.setValueByKey(key, value);
                break;
            }
            case 4: {

                mHealthInfo.setValueByKey(key, value);
                break;
            }
        }
    }

    /**
     * Returns the first stored Long that is not -1, or -1 when none is found. The cast throws if a
     * stored value is not a Long.
     */
    private long findLongInPrefernces(String key) {
        if (mProfileInfo.getValueByKey(key) != null && (Long) mProfileInfo.getValueByKey(key) != -1) {
            return (long) mProfileInfo.getValueByKey(key);
        } else if (mContactInfo.getValueByKey(key) != null && (Long) mContactInfo.getValueByKey(key) != -1) {
            return (long) mContactInfo.getValueByKey(key);
        } else if (mHealthInfo.getValueByKey(key) != null && (Long) mHealthInfo.getValueByKey(key) != -1) {
            return (long) mHealthInfo.getValueByKey(key);
        } else {
            return -1;
        }
    }

    /**
     * listCount counts the section headers seen so far in meta order and becomes the pos for
     * setValueInPreferences. For meta order header, firstName, header, city, firstName goes to the
     * profile record (1) and city to contact (2); fields before the first header get pos 0 and are
     * not stored.
     */
    public void saveProfile() {
        int listCount = 0;
        //To get key value of the fields
        Set<String> st = mProfileForm.getMeta().keySet();
        for (String key : st) {
            if (key.equals("medications")) {
                continue;
            }
            Field field = mProfileForm.getMeta().get(key);
            if (field.getType() == FieldType.SECTION_HEADER) {
                listCount++;
            }
            if (field == null || field.getType() == FieldType.SECTION_HEADER)
                continue;
            else {
                switch (field.getType()) {
                    case TEXT:
                    case TEXT_BOX:
                    case NUMERIC_TEXT:
                    case MULTI_DROPDOWN:
                    case HORIZONTAL_SCROLL_WHEEL: {

                        // With a unit, the stored text is the field value, a space and the unit's
                        // server string; for value 70.5 and unit X that is "70.5 X". The field
                        // itself then holds only the parsed number.
                        if (field.getLabel().compareToIgnoreCase("weight") == 0 && field.getValue() != null) {
                            String value = field.getValue().toString();
                            String[] values = value.split(" ");
                            Float floatValue = Float.parseFloat(values[0]);
                            String unit = field.getUnit() != null ? field.getUnit().getServerString() : null;
                            if (unit != null) {
                                setValueInPreferences(key, listCount, field.getValue().toString() + " " + unit);

                            }
                            field.setValue(floatValue);
                            if (field.getValue() == null)
                                setValueInPreferences(key, listCount, null);

                        } else if (field.getValue() != null) {
                            setValueInPreferences(key, listCount, field.getValue().toString());
                        } else {
                            setValueInPreferences(key, listCount, null);
                        }
                        break;
                    }
                    case IMAGE: {
                        try {
                            if (field.getValue() != null) {

                                if (field.getLabel() != null && field.getLabel().compareToIgnoreCase("imgPath") == 0) {

                                    // For the picture field the stored value is the current
                                    // profile picture path, not the field's own value. Exceptions
                                    // in this case are dropped without logging.
                                    setValueInPreferences(key, listCount, Profile.getProfilePicPath());
                                } else {
                                    setValueInPreferences(key, listCount, field.getValue().toString());
                                }

                            } else {
                                setValueInPreferences(key, listCount, null);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case NUMBER: {
                        try {
                            if (field.getValue() != null) {
                                // Text that is not an integer throws, is logged, and the record
                                // keeps its old value.
                                setValueInPreferences(key, listCount, Integer.parseInt(field.getValue().toString()));
                            } else {
                                setValueInPreferences(key, listCount, null);
                            }
                        } catch (Exception exp) {
                            LogManager
                                    .getLogManager(getActivity()).log(LogType.ERROR, exp);
                        }
                        break;
                    }
                    case DECIMAL: {
                        try {
                            if (field.getValue() != null) {
                                // Text that is not a float throws, is logged, and the record keeps
                                // its old value.
                                setValueInPreferences(key, listCount, Float.parseFloat(field.getValue().toString()));
                            } else {
                                setValueInPreferences(key, listCount, null);
                            }
                        } catch (Exception exp) {
                            LogManager
                                    .getLogManager(getActivity()).log(LogType.ERROR, exp);
                        }
                        break;
                    }
                    case DATE:
                    case DATE_TIME: {
                        try {
                            if (field.getLabel() != null && (field.getLabel().compareToIgnoreCase("birthDate") == 0
                                    || field.getLabel().compareToIgnoreCase("DateOfBirth") == 0)) {

                                // A birth-date field is written both under "birthDate" and under
                                // its own key, so the value is found under either name.
                                setValueInPreferences("birthDate", listCount, Long.parseLong(field.getValue().toString()));
                            }
                            if (field.getValue() != null) {
                                setValueInPreferences(key, listCount, Long.parseLong(field.getValue().toString()));
                            } else {
                                setValueInPreferences(key, listCount, null);
                            }
                        } catch (Exception exp) {
                            LogManager
                                    .getLogManager(getActivity()).log(LogType.ERROR, exp);
                        }
                    }
                }
            }
        }
        Set<String> activePrograms = AppPrefs.getInstance(getActivity()).getStringSet("active_programs");
        // Only active programs that have a form in the map save that form's entry.
        if (activePrograms != null && activePrograms.size() > 0) {
            for (String programCode : activePrograms) {
                if (programSpecificFormMap != null && programSpecificFormMap.size() > 0 && programSpecificFormMap.containsKey(programCode)) {
                    Form form = programSpecificFormMap.get(programCode);
                    if (form != null) {
                        form.saveEntry(getActivity());
                    }
                }
            }
        }

        // Saves all three records after every field has been written into them.
        mHealthInfo.saveChanges(getActivity());
        mContactInfo.saveChanges(getActivity());
        mProfileInfo.saveChanges(getActivity());
    }

    /**
     * For each field, name-like labels must pass the alphabetic check, with empty or
     * whitespace-only values checked as "". Then the field's own isValid runs, and the email
     * format is checked only when isValid passes and the label contains "email". Messages are
     * collected into one dialog, and the method returns false when any index was recorded.
     */
    public boolean validateInputs() {
        boolean valid = true;
        mFailedPositions = new ArrayList<Integer>();
        List<String> messages = new ArrayList<String>();

        List<Field> fields = new ArrayList<>(mProfileForm.getMeta().values());
        for (int i = 0; i < fields.size(); i++) {
            String value = "";
            Field field = fields.get(i);
            if (field == null || field.getType() == FieldType.HIDDEN || field.getType() == FieldType.SECTION_HEADER)
                continue;

            if (field.getValue() != null && !field.getValue().toString().trim().isEmpty()) {
                value = field.getValue().toString();
            }

            if (field.getLabel()
                    .equals("firstName") && !GenericUtils.isAlpha(value)) {
                mFailedPositions.add(i);
                messages.add(getString(R.string.err_first_name_format));
            } else if (field.getLabel()
                    .equals("lastName") && !GenericUtils.isAlpha(value)) {
                mFailedPositions.add(i);
                messages.add(getString(R.string.err_last_name_format));
            } else if (field.getLabel()
                    .equals("city") && !GenericUtils.isAlpha(value)) {
                mFailedPositions.add(i);
                messages.add(getString(R.string.err_city_name_format));
            } else if (field.getLabel()
                    .equals("state") && !GenericUtils.isAlpha(value)) {
                mFailedPositions.add(i);
                messages.add(getString(R.string.err_state_name_format));
            } else if (field.getLabel()
                    .equals("country") && !GenericUtils.isAlpha(value)) {
                mFailedPositions.add(i);
                messages.add(getString(R.string.err_country_name_format));
            }

            if (!field.isValid(getActivity())) {
                mFailedPositions.add(i);
                messages.add(field.getReason());
            } else if (field.getLabel()
                    .contains("email") && field.getValue() != null && !GenericUtils.validateEmail(field.getValue().toString())) {
                mFailedPositions.add(i);
                messages.add(getString(R.string.err_email_format));
            }

        }

        valid = (mFailedPositions.size() > 0 ? false : true);

        if (!valid) {
            failInputs(messages);
        }
        return valid;
    }

    /**
     * Puts each message on its own bullet line and shows them in one error dialog whose OK button
     * dismisses it.
     */
    private void failInputs(List<String> message) {
        String errorMsg = "";
        for (String msg : message) {
            errorMsg += "\u2022 " + msg + "\n";
        }
        new AlertDialog.Builder(getActivity()).setTitle(R.string.
                title_error)
                .setMessage(errorMsg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                })
                .show();
    }

    /**
     * Fetches the user's health profile form on a worker thread and passes it to the response
     * handler. It returns false after every run, and onPostExecute only calls super, so nothing on
     * the UI thread reacts to the result.
     */
    public class RetrieveUserHealthProfile extends AsyncTask<Void, Void, Boolean> {

        public static final String TASK_TAG = "RetrieveProgramForm";

        private SuperActionBarActivity mActivity;
        /**
         * String resource id that changes to the no-internet message when the host cannot be
         * reached. It appears only in the log line as a number.
         */
        private int errProfileSaving;

        public RetrieveUserHealthProfile(SuperActionBarActivity act) {

            mActivity = act;
            errProfileSaving = R.string.error_saving_profile;
        }

        @Override
        protected void onPreExecute() {
            GenericUtils.hideSoftKeyBoard(mActivity);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                //To get the user health profile.
                FitNinjaResponseHandler.getInstance(mActivity).handleGetUserHealthProfile(FormsService.getInstance(mActivity)
                        .getUserHealthProfileForm());
            } catch (HttpHostConnectException h) {
                errProfileSaving = (R.string.err_no_internet);
                Log.e(TASK_TAG, String.valueOf(errProfileSaving), h);
                LogManager.getLogManager(mActivity).log(LogType.ERROR, h);

            } catch (Exception e) {
                LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
        }

    }


    /**
     * Shows the waiting state, then downloads the USER_PROFILE_FORM forms listed for the programs
     * as a map from form to program code. For each form it downloads the meta and saves the form
     * locally; special forms are also put into programSpecificFormMap and recorded under their
     * program. Success means at least one special form was stored.
     */
    public class RetrieveProgramForm extends AsyncTask<Void, Void, Boolean> {

        public static final String TASK_TAG = "RetrieveProgramForm";

        private SuperActionBarActivity mActivity;
        private Set<String> programCodes;
        private int errProfileSaving;
        private Form profileForm;

        public RetrieveProgramForm(SuperActionBarActivity act, Set<String> programCodes) {

            mActivity = act;
            this.programCodes = programCodes;
            errProfileSaving = R.string.error_saving_profile;
        }

        @Override
        protected void onPreExecute() {
            GenericUtils.hideSoftKeyBoard(mActivity);
            mActivity.setWaiting(true);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                //Get all program specific forms.
                FormCategory formCategory = FormCategory.getCategoryFromName("USER_PROFILE_FORM");

                LinkedHashMap<Form, String> formMap = FitNinjaResponseHandler.getInstance(mActivity).handleGetFormsForProgram(
                        ProgramService.getInstance(mActivity).getFormsForProgram(formCategory, programCodes));
                if (formMap != null && formMap.size() != 0) {
                    Set<Form> formSet = formMap.keySet();
                    Iterator<Form> formSetIterator = formSet.iterator();
                    // All StoredHashMap writes in the loop share one transaction, and the finally
                    // block ends it even when a form download throws.
                    StoredHashMap.beginTransaction();
                    try {
                    while (formSetIterator.hasNext()) {
                        Form form = formSetIterator.next();
                        // Program code from the form-to-program map; later forms for the same
                        // program replace earlier ones in programSpecificFormMap.
                        String programCode = formMap.get(form).toString();

                        ProgramService programService = ProgramService.getInstance(ProfileFragment.this.getActivity());
                        FitNinjaResponseHandler fitNinjaResponseHandler = FitNinjaResponseHandler.getInstance(ProfileFragment.this.getActivity());
                        //To get the program specific forms with meta.
                        profileForm = fitNinjaResponseHandler.handleGetProgramForm(
                                programService.getProgramForm(form.getName(), programCode), formCategory, form);

                        if (profileForm != null) {
                            //Save form
                            profileForm.saveForm(getActivity());
                            if (isSpecialForm(profileForm)) {
                                //Add it to map
                                programSpecificFormMap.put(programCode, profileForm);
                                //Remember which form belongs to the program
                                FormType.addProgramProfileForms(getActivity(), programCode, profileForm.getName());
                                success = true;
                            }

                        }
                    }
                    } finally {
                        StoredHashMap.endTransaction();
                    }
                }
            } catch (HttpHostConnectException h) {
                errProfileSaving = (R.string.err_no_internet);
                Log.e(TASK_TAG, String.valueOf(errProfileSaving), h);
                LogManager.getLogManager(mActivity).log(LogType.ERROR, h);

            } catch (Exception e) {
                LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // On success the listener receives the program codes, on failure null, so it can tell
            // the two apart.
            if (success) {
                mActivity.onNotifyChange(RetrieveProgramForm.TASK_TAG, programCodes);
            } else {
                mActivity.onNotifyChange(RetrieveProgramForm.TASK_TAG, null);
            }
            super.onPostExecute(success);
        }


    }


    /**
     * Shows the waiting state and fetches the user's health profile. Every profileDetails entry is
     * copied into fieldValueMap by key, then each program's fieldInfoList entries are stored by
     * fieldId. Success is set only once a fieldInfoList entry is stored; profileDetails alone do
     * not count.
     */
    public class RetrieveHealthDetails extends AsyncTask<Void, Void, Boolean> {

        public static final String TASK_TAG = "RetrieveHealthDetails";

        private SuperActionBarActivity mActivity;
        private Set<String> programCodes;

        private int errProfileSaving;

        public RetrieveHealthDetails(SuperActionBarActivity act, Set<String> programCodes) {

            mActivity = act;
            this.programCodes = programCodes;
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
            boolean success = false;
            try {
                FormsService formService = FormsService.getInstance(getActivity());
                FitNinjaResponseHandler fitNinjaResponseHandler = FitNinjaResponseHandler.getInstance(getActivity());
                JSONObject profileDetailsJson = fitNinjaResponseHandler.handleResponse(formService.getUserHealthProfileForm());

                if (profileDetailsJson != null) {
                    // getJSONObject throws when the key is missing, so the generic catch logs it
                    // and the task reports failure.
                    JSONObject profileDetails = profileDetailsJson.getJSONObject("profileDetails");
                    Iterator<?> keys = profileDetails.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();

                        fieldValueMap.put(key, profileDetails.get(key));

                    }


                    // getJSONArray throws rather than returning null when the key is missing. The
                    // generic catch logs it, and the profileDetails already copied stay in the
                    // map.
                    JSONArray healthProfileDetailsJsonArray = profileDetailsJson.getJSONArray("healthProfileDetails");
                    if (healthProfileDetailsJsonArray == null) {
                        return success;
                    }

                    for (int i = 0; i < healthProfileDetailsJsonArray.length(); i++) {
                        JSONObject healthProfileDetailsJson = healthProfileDetailsJsonArray.getJSONObject(i);
                        JSONObject programFieldDetailsJson = healthProfileDetailsJson.getJSONObject("programFieldDetails");
                        if (programFieldDetailsJson == null) {

                            return success;
                        }


                        JSONArray fieldInfoListJsonArray = null;
                        // fieldInfoList is optional; a program entry without it is skipped.
                        if (programFieldDetailsJson.has("fieldInfoList")) {
                            fieldInfoListJsonArray = programFieldDetailsJson.getJSONArray("fieldInfoList");
                        }
                        if (fieldInfoListJsonArray == null) {

                            continue;
                        }


                        for (int j = 0; j < fieldInfoListJsonArray.length(); j++) {
                            if (fieldInfoListJsonArray == null)
                                break;
                            JSONObject fieldInfoList = fieldInfoListJsonArray.getJSONObject(j);
                            if (fieldInfoList == null || fieldInfoList.toString().trim().isEmpty())
                                continue;
                            // Only the first element of the fieldValue array is used. Without
                            // values, the fieldId maps to an empty string, so the field is still
                            // found by id.
                            if (fieldInfoList.optJSONArray("fieldValue") != null && fieldInfoList.optJSONArray("fieldValue").length() > 0) {
                                JSONArray fieldValueJsonArray = fieldInfoList.getJSONArray("fieldValue");
                                JSONObject fieldValueJsonObject = (JSONObject) fieldValueJsonArray.get(0);


                                // A later entry with the same fieldId, including one from another
                                // program, replaces the earlier value.
                                fieldValueMap.put(fieldInfoList.get("fieldId").toString(), fieldValueJsonObject.get("fieldValue"));
                            } else {
                                fieldValueMap.put(fieldInfoList.get("fieldId").toString(), "");
                            }
                            success = true;

                        }

                    }

                }

            } catch (HttpHostConnectException h) {
                errProfileSaving = (R.string.err_no_internet);
                Log.e(TASK_TAG, String.valueOf(errProfileSaving), h);
                LogManager.getLogManager(mActivity).log(LogType.ERROR, h);

            } catch (Exception e) {
                LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Success passes the program codes and failure passes null, as in RetrieveProgramForm.
            if (success) {
                mActivity.onNotifyChange(RetrieveHealthDetails.TASK_TAG, programCodes);
            } else {
                mActivity.onNotifyChange(RetrieveHealthDetails.TASK_TAG, null);
            }
            super.onPostExecute(success);
        }


    }

    /**
     * Three levels, each with a localized label resource and an id from 1 to 3.
     * getActivityLevelById reverses getId, and any other id gives null.
     */
    public enum ActivityLevel {

        Sedentary(R.string.Sedentary, 1), Low_Active(R.string.Low_Active, 2), Very_Active(R.string.Very_Active, 3);

        private int mLabel;
        private int mId;

        private ActivityLevel(int label, int id) {
            this.mLabel = label;
            this.mId = id;
        }

        public static ActivityLevel getActivityLevelById(int id) {

            switch (id) {
                case 1:
                    return ActivityLevel.Sedentary;
                case 2:
                    return ActivityLevel.Low_Active;
                case 3:
                    return ActivityLevel.Very_Active;
                default:
                    return null;
            }

        }

        public static ActivityLevel getActivityLevelByName(String name) {
            // The name is compared, ignoring case, with each label as resolved for the current
            // locale, in order Sedentary, Low_Active, Very_Active. A name equal to Low_Active's
            // label returns Low_Active with id 2; no match returns null.
            return name.compareToIgnoreCase(Sedentary.getLabel()) == 0 ? ActivityLevel.Sedentary : (name.compareToIgnoreCase(Low_Active.getLabel()) == 0 ? ActivityLevel.Low_Active : (name.compareToIgnoreCase(Very_Active.getLabel()) == 0) ? ActivityLevel.Very_Active : null);
        }

        public String getLabel() {
            // The label is resolved from the application's resources on each call, so it follows
            // the current locale.
            return ApplicationData.getAppContext().getString(mLabel);
        }

        public int getId() {
            return mId;
        }
    }

}
