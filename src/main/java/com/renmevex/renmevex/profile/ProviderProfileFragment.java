/*
 * Shows a provider's profile as a read-only form built from the provider's JSON text. The host
 * calls initProviderProfileFragment with that text before the view exists. onViewCreated then
 * reads the FORM_NAME and NATIVE arguments, looks up the profile form and calls buildFields.
 * buildFields copies JSON values into each form field by its meta key and adds the field views to
 * a scrolling vertical list. When NATIVE is 1, fields labelled PROFILE, imageLink, name and
 * companyName go into a contact-card layout instead of plain rows.
 */
package com.renmevex.renmevex.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTO;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderProfileFragment extends Fragment {

    private static final String TAG = "ProviderProfileFragment";
    /**
     * Holds the scroll view; set from the inflated layout in onViewCreated before buildFields
     * reads it.
     */
    private FrameLayout mContainer;
    private ScrollView mScrollView;
    /**
     * Stays null when there are no arguments or no FORM_NAME, and then buildFields adds nothing.
     */
    private Form mProfileForm;
    private int providerId;
    /**
     * buildFields parses this text. If it is not valid JSON, no field is filled and no view is
     * added.
     */
    private String providerForm;
    /**
     * Inflated again on each onViewCreated. In native mode it receives the picture, name and
     * company values and is placed under the PROFILE field's view.
     */
    private RelativeLayout mContactCard;
    /**
     * Set to true only when the NATIVE argument is 1. initProviderProfileFragment resets it to
     * false.
     */
    boolean nativeForm;

    /**
     * Stores the data that buildFields parses later and clears native mode. It must be called
     * before the view is created, since buildFields runs only from onViewCreated.
     */
    public void initProviderProfileFragment(int proId,String proForm){
        nativeForm = false;
        providerId = proId;
        providerForm = proForm;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflated with no parent, so the root's layout_ attributes have no parent layout to apply
        // to.
        return inflater.inflate(R.layout.container_layout,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        mContainer = (FrameLayout) view.findViewById(R.id.container);
        mContactCard = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.fragment_contact_card,null);
        // button1 is hidden but keeps its space, while the date view is removed from the layout
        // entirely.
        mContactCard.findViewById(android.R.id.button1).setVisibility(View.INVISIBLE);
        mContactCard.findViewById(R.id.profile_date).setVisibility(View.GONE);
        if (getArguments() != null) {
            String formName = getArguments().getString("FORM_NAME");
            // A missing key, or any value other than 1, leaves nativeForm unchanged.
            // Bundle.getLong returns the default when the value was stored as an int, so an int 1
            // also reads as 0 here.
            if(getArguments().getLong("NATIVE", 0) == 1){//Native Form
                nativeForm = true;
            }
            if(formName != null) {
                // The form is looked up by name within the PROFILE_FORM category.
                mProfileForm = Form.findFormByName(getActivity(), formName, FormCategory.getCategoryFromName("PROFILE_FORM"), false);
            }
        }
        // Runs after mContainer, mContactCard and nativeForm are set above, because buildFields
        // reads all three.
        buildFields();
        super.onViewCreated(view,savedInstanceState);
    }

    /**
     * Fills the form's fields from providerForm and adds their views. On later calls for the same
     * container it reuses the ScrollView and its LinearLayout, clearing the old children first so views are not
     * duplicated.
     */
    private void buildFields() {
        if(mProfileForm != null) {
            LinearLayout ll;
            // A new scroll view is also built when the old one hangs under a different parent, for
            // example after the fragment's view was recreated and mContainer points to a new
            // FrameLayout.
            if (mScrollView == null || mScrollView.getParent() != mContainer) {
                mScrollView = new ScrollView(getActivity());
                ll = new LinearLayout(getActivity());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                mScrollView.setLayoutParams(params);
                mContainer.addView(mScrollView);

                // Create the LinearLayout to which we'll add the form's views
                FrameLayout.LayoutParams formParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                ll.setLayoutParams(formParams);
                ll.setOrientation(LinearLayout.VERTICAL);
                // A ScrollView takes a single direct child, so every field view is added to this
                // LinearLayout rather than to the scroll view.
                mScrollView.addView(ll);
            } else {
                // The first child of a reused scroll view is the LinearLayout added when it was
                // built.
                ll = (LinearLayout) mScrollView.getChildAt(0);
                ll.removeAllViews();
            }
            Gson gson = new Gson();
            JSONObject jsonObject = null;
            try {
                // On a parse failure the error is logged and jsonObject stays null, which skips
                // both the filling loop and the view loop.
                jsonObject = new JSONObject(providerForm);
            } catch (JSONException e) {
                LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
            }
            if (jsonObject != null) {
                // Gson reads the same JSON into a ProviderDTO, which supplies the combined address
                // and the fallback name below.
                ProviderDTO providerDTO = gson.fromJson(jsonObject.toString(), ProviderDTO.class);
                try {
                    // Each meta key doubles as the JSON property name looked up for that field.
                    for (String parent : mProfileForm.getMeta().keySet()) {

                        Field field = mProfileForm.getMeta().get(parent);
                        // Section headers hold no value and are skipped here. They still get views
                        // in the second loop.
                        if (field != null && field.getType() != FieldType.SECTION_HEADER) {
                            switch (field.getType()) {
                                case LABEL:
                                case TEXT:
                                case TEXT_BOX:
                                case NUMERIC_TEXT:
                                case IMAGE:
                                    if (jsonObject != null) {
                                        // Order for text-like fields: address always comes from
                                        // the DTO, even if the JSON has an address key. Next, a
                                        // JSON value for the key wins. Next, name falls back to
                                        // the DTO's name. Any other missing key gets an empty
                                        // string. Example: for JSON {"phone":"123"}, key phone
                                        // gives "123" and key fax gives "".
                                        if (parent.equals("address")) {
                                            final String value = providerDTO.getFullAddress();
                                            field.setValue(value);
                                        } else if(jsonObject.has(parent)){
                                            // org.json's get returns the raw object (a String,
                                            // number, boolean, JSONArray, JSONObject or
                                            // JSONObject.NULL), and that object is passed to
                                            // setValue unchanged.
                                            field.setValue(jsonObject.get(parent));
                                        } else if (parent.equals("name")) {
                                            final String value = providerDTO.getName();
                                            field.setValue(value);
                                        } else {
                                            field.setValue("");
                                        }
                                    } else {
                                        field.setValue("");
                                    }
                                    break;
                                case MULTI_DROPDOWN:
                                    if (jsonObject != null && jsonObject.has(parent)) {
                                        field.setValue(jsonObject.get(parent));
                                    } else {
                                        field.setValue("");
                                    }
                                    break;
                                case NUMBER:
                                    try {
                                        if (jsonObject != null && jsonObject.has(parent)) {
                                            field.setValue(jsonObject.get(parent));
                                        } else {
                                            // A missing numeric value becomes 0. An exception also
                                            // falls back to 0 and is logged.
                                            field.setValue(0);
                                        }
                                    } catch (Exception exp) {
                                        field.setValue(0);
                                        LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
                                    }
                                    break;
                                case DECIMAL:
                                    try {

                                        if (jsonObject != null && jsonObject.has(parent)) {
                                            field.setValue(jsonObject.get(parent));
                                        } else {
                                            field.setValue(0);
                                        }
                                    } catch (Exception exp) {
                                        field.setValue(0);
                                        LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
                                    }
                                    break;
                                case DATE:
                                case DATE_TIME:
                                    try {
                                        if (jsonObject != null && jsonObject.has(parent)) {
                                            field.setValue(jsonObject.get(parent));
                                        } else {
                                            // A date field with no JSON value gets the current
                                            // time in milliseconds.
                                            long currentTimeMillis = System.currentTimeMillis();
                                            if (currentTimeMillis != -1) {
                                                field.setValue(currentTimeMillis);
                                            }
                                        }
                                    } catch (Exception exp) {
                                        field.setValue(0);
                                        LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error creating JSON");
                }
                // This pass chooses what becomes a view, and it matches on the field's label
                // rather than the meta key used above. Outside native mode, only section headers
                // and fields with non-blank values are shown.
                for (Field field : mProfileForm.getMeta().values()) {
                    if (field.getLabel().equals("PROFILE") && nativeForm) {
                        // The card goes directly under the PROFILE field's view. If no field has
                        // that label the card is never added, although the image, name and company
                        // branches still write into it.
                        ll.addView(field.generateView(getActivity()));
                        ll.addView(mContactCard);
                    } else if (field.getLabel().equals("imageLink") && nativeForm) {
                        try {
                            // A missing or empty value leaves the name empty. "".split("/") yields
                            // one empty element, so the path becomes the image folder plus a
                            // trailing separator.
                            String imageFileName = "";
                            if (field.getValue() != null && !field.getValue().toString().isEmpty()) {
                                imageFileName = field.getValue().toString();
                            }

                            try {
                                final ImageView profileImg = (ImageView) mContactCard.findViewById(R.id.profile_pic);
                                String imgDir = ImageUtils.getProviderImgPath();
                                // Only the text after the last slash is kept, so
                                // "uploads/p/42.png" becomes "42.png", which is then looked up in
                                // the local provider image folder.
                                String [] tmpList =imageFileName.split("/");
                                String tmp = tmpList[tmpList.length-1];
                                String imagePath = imgDir + File.separator + tmp;
                                // The image is requested at 150 by 150. When no bitmap comes back,
                                // the picture view keeps its layout state.
                                Bitmap bitmap = ImageUtils.getImage(imagePath, 150, 150);
                                if (bitmap != null) {
                                    profileImg.setVisibility(View.VISIBLE);
                                    profileImg.setImageBitmap(bitmap);
                                }
                            } catch (Exception e) {
                                Log.e("ProfileFragment", "Image Error", e);
                                LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Image Error", e);
                            LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
                        }

                    } else if (field.getLabel().equals("name") && nativeForm) {
                        // Name and company reuse the card's first-name and last-name boxes. These
                        // are disabled and given no input type so they only display the value, and
                        // associateView binds the field to the existing box without generating a
                        // row.
                        EditText firstNameTextView = ((EditText) mContactCard.findViewById(R.id.contact_first_name));
                        firstNameTextView.setEnabled(false);
                        firstNameTextView.setInputType(android.text.InputType.TYPE_NULL);
                        field.associateView(mContactCard.findViewById(R.id.contact_first_name));

                    } else if (field.getLabel().equals("companyName") && nativeForm) {
                        EditText lastNameTextView = ((EditText) mContactCard.findViewById(R.id.contact_last_name));
                        lastNameTextView.setEnabled(false);
                        lastNameTextView.setInputType(android.text.InputType.TYPE_NULL);
                        field.associateView(mContactCard.findViewById(R.id.contact_last_name));

                    } else if (field.getType() == FieldType.SECTION_HEADER) {
                        ll.addView(field.generateView(getActivity()));
                    } else {
                        // Blankness is judged after trimming: a value of "  " is hidden, while a
                        // NUMBER default of 0 shows as "0".
                        if (field.getValue() != null && !field.getValue().toString().trim().isEmpty()) {
                            ll.addView(field.generateView(getActivity()));
                        }
                    }
                }
            }
        }
    }
}
