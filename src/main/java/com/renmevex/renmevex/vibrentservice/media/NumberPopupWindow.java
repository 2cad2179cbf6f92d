/*
 * Shows a one-line number entry popup, as wide as the device, that edits a Field in place. The
 * constructor assigns the field before inflating the layout because setContentView reads it to
 * prefill the text. After that, every text change is written straight back with setValue. Both
 * showAsDropDown overloads focus the entry and force the soft keyboard up, and a touch interceptor
 * dismisses the popup when a press lands outside its content.
 */
package com.renmevex.renmevex.vibrentservice.media;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

public class NumberPopupWindow extends PopupWindow implements TextWatcher {


    private Activity mActivity;
    private TextView mNumber;
    private Field mNumberField;

    /**
     * Acts only on ACTION_DOWN: it dismisses when the touched view's id is neither the content
     * view's own id nor found inside it. Returning false lets the touch continue to normal
     * handling.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (getContentView().findViewById(v.getId()) == null) {
                    if (getContentView().getId() != v.getId()) {
                        dismiss();
                    }
                }
            }
            return false;
        }
    };

    public NumberPopupWindow(Activity activity, Field numberInstuction) {
        super(activity);
        mActivity = activity;
        mNumberField = numberInstuction;

        setTouchInterceptor(mTouchListener);

        View view = mActivity.getLayoutInflater().inflate(R.layout.number_popup_layout, null);
        setContentView(view);

        setWidth(ImageUtils.getDeviceWidth(mActivity));
        // 60 dp is converted to pixels for the current screen density.
        setHeight(ImageUtils.dpToPixels(mActivity, 60));

        // Focusable so the entry field can receive keyboard input.
        setFocusable(true);
        setOutsideTouchable(true);
        setTouchable(true);
    }

    /**
     * Expects a layout containing R.id.et_instr_number. The field's current value, if any, is set
     * before the watcher is attached, so the prefill is not written back as an edit.
     */
    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        mNumber = (TextView) v.findViewById(R.id.et_instr_number);

        if (mNumberField != null && mNumberField.getValue() != null) {
                mNumber.setText(mNumberField.getValue().toString());
        }

        mNumber.addTextChangedListener(this);
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);

        mNumber.requestFocus();
        InputMethodManager mgr = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mNumber, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);

        mNumber.requestFocus();
        InputMethodManager mgr = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mNumber, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each change stores the whole text as a string, so the field ends up holding the last typed
     * text, including an empty string when the entry is cleared.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mNumberField.setValue(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
