package com.renmevex.renmevex.vibrentservice.floatlabelededittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Wraps one EditText (id android.R.id.text1 in the layouts) and floats its hint as a small label
 * above it: while the field is empty the hint shows inside it, once it has text the same words
 * stay visible as the label. Room for the label is kept above the field so nothing moves.
 */
public class FloatLabeledEditText extends FrameLayout {

    private static final long LABEL_FADE_MILLIS = 150;

    private final TextView mLabel;
    private EditText mEditText;
    private boolean mLabelShown = false;

    public FloatLabeledEditText(Context context) {
        this(context, null);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabel = new TextView(context);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mLabel.setSingleLine(true);
        mLabel.setVisibility(View.INVISIBLE);
        mLabel.setAlpha(0f);
        addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText && mEditText == null) {
            LayoutParams lp = params instanceof LayoutParams ? (LayoutParams) params : new LayoutParams(params);
            lp.topMargin += mLabel.getLineHeight();
            setEditText((EditText) child);
            super.addView(child, index, lp);
        } else {
            super.addView(child, index, params);
        }
    }

    private void setEditText(EditText editText) {
        mEditText = editText;
        mLabel.setText(editText.getHint());
        mLabel.setTextColor(editText.getHintTextColors());
        mLabel.setPadding(editText.getPaddingLeft(), 0, editText.getPaddingRight(), 0);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLabel(true);
            }
        });
        updateLabel(false);
    }

    /**
     * Shows the label while the field has text, fading it in or out when animate is set.
     */
    private void updateLabel(boolean animate) {
        boolean show = mEditText.getText().length() > 0;
        if (show == mLabelShown) {
            return;
        }
        mLabelShown = show;
        mLabel.animate().cancel();
        if (!animate) {
            mLabel.setAlpha(show ? 1f : 0f);
            mLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        } else if (show) {
            mLabel.setVisibility(View.VISIBLE);
            mLabel.animate().alpha(1f).setDuration(LABEL_FADE_MILLIS);
        } else {
            mLabel.animate().alpha(0f).setDuration(LABEL_FADE_MILLIS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mLabel.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * Sets the words shown as the field's hint and as the floating label.
     */
    public void setHint(CharSequence hint) {
        mLabel.setText(hint);
        if (mEditText != null) {
            mEditText.setHint(hint);
        }
    }
}
