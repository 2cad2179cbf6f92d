/*
 * Shows a note-editing popup, 144 dp tall and as wide as the device, that keeps the typed text in
 * memory for getTextValue. The initial text is set before the watcher is attached, and every
 * change then replaces the held string. Showing it as a drop-down focuses the note and forces the
 * soft keyboard up, and a touch interceptor dismisses it on presses outside its content.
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
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

public class TextPopupWindow extends PopupWindow implements TextWatcher {


    private Activity mActivity;
    private String mTextValue;

    private TextView mTextNote;
    /**
     * On ACTION_DOWN, dismisses when the touched view's id is neither the content view's id nor
     * found inside it; returning false leaves the touch for normal handling.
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

    public TextPopupWindow(Activity activity, String text) {
        super(activity);
        mActivity = activity;
        // Assigned before setContentView below, which reads it to prefill the note.
        mTextValue = text;

        setTouchInterceptor(mTouchListener);

        View view = mActivity.getLayoutInflater().inflate(R.layout.text_popup_layout, null);
        setContentView(view);

        setWidth(ImageUtils.getDeviceWidth(mActivity));
        setHeight(ImageUtils.dpToPixels(mActivity, 144));

        setFocusable(true);
        setOutsideTouchable(true);
        setTouchable(true);
    }

    /**
     * Expects R.id.et_instr in the layout. A null or empty starting text leaves the layout's own
     * text, and the watcher is added afterwards so the prefill does not count as typing.
     */
    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        mTextNote = (TextView) v.findViewById(R.id.et_instr);

        if (mTextValue != null && mTextValue.length() > 0) {
            mTextNote.setText(mTextValue);
        }

        mTextNote.addTextChangedListener(this);
    }

    /**
     * The note as last typed, or the text given at creation when nothing was typed.
     */
    public String getTextValue() {
        return mTextValue;
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);

        mTextNote.requestFocus();
        InputMethodManager mgr = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mTextNote, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);

        mTextNote.requestFocus();
        InputMethodManager mgr = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mTextNote, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Replaces the held text on every change, so clearing the note makes getTextValue return
        // an empty string.
        mTextValue = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
