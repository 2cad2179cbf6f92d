/*
 * Dialog fragment that keeps two click listeners from its setters and attaches them to the
 * layout's show and share images in onCreateView.
 */
package com.renmevex.renmevex.util;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmevex.renmevex.R;

/**
 * Dialog offering show and share actions for a file.
 */
public class PopupWindow extends DialogFragment {

    private View.OnClickListener mPositiveButtonListner;
    private View.OnClickListener mNegativeeButtonListner;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_layout, container);
        getDialog().setTitle(getString(R.string.popup_title));
        // The positive listener goes to the show image and the negative listener to the share
        // image. An unset listener is attached as null.
        view.findViewById(R.id.img_show_file).setOnClickListener(mPositiveButtonListner);
        view.findViewById(R.id.img_share_file).setOnClickListener(mNegativeeButtonListner);
        return view;
    }

    /**
     * Takes effect only if called before onCreateView, because the listeners are read only while
     * the view is being inflated.
     */
    public void setPositiveListner( View.OnClickListener listner){
        mPositiveButtonListner = listner;
    }

    public void setNegativeListner( View.OnClickListener listner){
        mNegativeeButtonListner = listner;
    }
}
