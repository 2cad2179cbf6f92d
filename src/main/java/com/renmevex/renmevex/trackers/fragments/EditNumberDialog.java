/*
 * A dialog that asks the user for a number in a single text field. Callers set the title, hint and
 * default through initNumberDialog and the OK handler through setOkListener before showing it.
 * After OK they read the entry with getValue. The instance is retained, so the dialog survives a
 * configuration change with its settings intact. A value of -1 means "no default" going in, and
 * "nothing usable entered" coming out.
 */
package com.renmevex.renmevex.trackers.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import com.renmevex.renmevex.vibrentservice.util.TextFormatter;

public class EditNumberDialog extends DialogFragment {

    /**
     * Static, so every instance shares it. -2 is wrap_content for both width and height, and the
     * margins are reset on each onCreateDialog.
     */
    private static final ViewGroup.MarginLayoutParams LAYOUT_PARAMS = new ViewGroup
            .MarginLayoutParams(-2,-2);
    private DialogInterface.OnClickListener mOkListener;
    private EditText mValue;
    // Defaults are resolved in onCreateDialog, once the dialog is attached to an activity
    private String mHint;
    private String mTitle;
    /**
     * -1 means no default, and the field starts empty.
     */
    private float mDefault = -1;

    public EditNumberDialog() {
        // Kept when the activity is recreated, so the OK listener, title and default stay.
        setRetainInstance(true);
    }

    /**
     * numberPromt becomes the field's hint, while defaultValue pre-fills the field unless it is
     * -1.
     */
    public void initNumberDialog(String titleText, String numberPromt, float defaultValue) {
        mHint = numberPromt;
        mTitle = titleText;
        mDefault = defaultValue;
    }

    public void setOkListener(DialogInterface.OnClickListener okListener){
        mOkListener = okListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to the app's own strings when initNumberDialog was not called or was given
        // null.
        if (mHint == null) {
            mHint = getActivity().getString(R.string.enter_number);
        }
        if (mTitle == null) {
            mTitle = getActivity().getString(R.string.edit_value);
        }
        // Converts 8 dp to pixels for the current screen density.
        int margins = ImageUtils.dpToPixels(getActivity(), 8);
        LAYOUT_PARAMS.setMargins(margins, margins, margins, margins);

        mValue = new EditText(getActivity());
        mValue.setHint(mHint);
        mValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        mValue.setLayoutParams(LAYOUT_PARAMS);
        // For example, 2.5 is shown as formatted by prettifyNumber. Only exactly -1 leaves the
        // field empty.
        if(mDefault != -1){
            mValue.setText(TextFormatter.prettifyNumber(mDefault, false));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle)
                .setView(mValue)
                .setPositiveButton(android.R.string.ok, mOkListener)
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        // The kept dialog shows again in the new activity, so closing the old window must not
        // dismiss the fragment.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard on the number field each time the dialog resumes.
        imm.showSoftInput(mValue, InputMethodManager.SHOW_IMPLICIT);

        super.onResume();
    }

    /**
     * Returns the parsed float. Empty text returns -1, and so does a parse failure, which is also
     * logged, so a typed -1 looks the same as no entry.
     */
    public float getValue() {
        String value = mValue.getText().toString();
        try {
            if (!value.equals("")) {
                return Float.parseFloat(value);
            }
        } catch(Exception exp){
            LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
        }
        return -1.0f;
    }
}
