/*
 * Offers a reading's option to message a provider. If the host form already has a message thread,
 * it shows an edit link that opens that thread in a web message screen; otherwise it shows an ask
 * link that starts the provider message screen for result. The host must be a FormActivity.
 */
package com.renmevex.renmevex.forms.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.leftmenuitems.ProviderMsgActivity;
import com.renmevex.renmevex.messaging.MessageWebActivity;

/**
 * This class implements the provider message option for the reading
 *
 */
public class ProviderMsgOptionFragment extends Fragment implements View.OnClickListener {

  private static final String TAG = "ProviderMsgFieldFragment";
  private LinearLayout mView;
  private TextView mAskProviderOption;
  /**
   * Stays null unless the form's thread id is positive, so 0 or a negative id counts as no thread.
   */
  private Integer mMessageThreadId;
  private TextView mEditMsgOption;

  public ProviderMsgOptionFragment() {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment

    this.mView = (LinearLayout) inflater.inflate(R.layout.fragment_ask_provider, null);
    mAskProviderOption = (TextView) mView.findViewById(R.id.ask_provider);
    mEditMsgOption = (TextView) mView.findViewById(R.id.edit_provider_msg);
    if(((FormActivity) getActivity()).getForm().getMessageThreadId() > 0){
      mMessageThreadId  = ((FormActivity) getActivity()).getForm().getMessageThreadId();
    }
    // Exactly one of the two options is shown, and only that one gets a click listener.
    if(mMessageThreadId != null) {
      mAskProviderOption.setVisibility(View.GONE);
      mEditMsgOption.setVisibility(View.VISIBLE);
      mEditMsgOption.setOnClickListener(this);
    }
    else {
      mEditMsgOption.setVisibility(View.GONE);
      mAskProviderOption.setVisibility(View.VISIBLE);
      mAskProviderOption.setOnClickListener(this);
    }
    return this.mView;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ask_provider:
        //call Contact a Provider Activity
        Intent intent = new Intent(getActivity(),ProviderMsgActivity.class);
        intent.putExtra("READING_TIME_PROVIDER_MSG",true);
        intent.putExtra("PROVIDER_MSG",true);
        // Custom forms send their own form id; other forms send their type's id.
        if(((FormActivity) getActivity()).getForm().getType() != null && ((FormActivity) getActivity()).getForm().getType().getName().equals("CUSTOM_FORM"))
          intent.putExtra("form_id",((FormActivity) getActivity()).getForm().getFormId());
        else
          intent.putExtra("form_id",((FormActivity) getActivity()).getForm().getType().getTypeId());
        // Started through the host activity with request code 111, so the result goes to its
        // onActivityResult.
        getActivity().startActivityForResult(intent,111);
        break;
      case R.id.edit_provider_msg:
        if(mMessageThreadId != null) {
          Intent i = new Intent(getActivity(), MessageWebActivity.class);
          i.putExtra("LOG_ENTRY_PROVIDER_MESSAGES", "logentry_provider_messages");
          i.putExtra("serverId",((FormActivity) getActivity()).getForm().getServerId());
          // The thread id is read from the form again rather than from mMessageThreadId.
          i.putExtra("messageThreadId",((FormActivity) getActivity()).getForm().getMessageThreadId());
          i.putExtra("receiverId",((FormActivity) getActivity()).getForm().getReceiverId());
          // Started from the fragment without a request code, so no result is returned.
          startActivity(i);
        }
        break;
    }
  }


  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
  }
}
