/*
 * Shows a conversation as a chat list and lets the user append comments to it. setUpConversation
 * supplies the Conversation and the Program used to name other senders, and onCreate reads the
 * user's id and full name from the stored Profile. The inner adapter reads the conversation
 * directly, so sending a message adds a Comment to it and then notifies the adapter to redraw.
 */
package com.renmevex.renmevex.vibrentservice.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.entitiy.Comment;
import com.renmevex.renmevex.vibrentservice.entitiy.Conversation;
import com.renmevex.renmevex.vibrentservice.entitiy.Program;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTO;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

public class MessagingFragment extends Fragment implements View.OnClickListener {

    private Conversation mConversation;
    private ListView mCommentList;
    private Button mSendButton;
    private EditText mMessage;
    private String mUserName;
    private int mUserId;
    private Program mProgram;
    /**
     * Holds no copy of the data. Every call reads mConversation, so the list stays empty until
     * setUpConversation runs.
     */
    private BaseAdapter mCommentsAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mConversation == null ? 0 : mConversation.getComments().size();
        }

        @Override
        public Object getItem(int position) {
            return mConversation.getComments().get(position);
        }

        @Override
        public long getItemId(int position) {
            return ((Comment) getItem(position)).getId();
        }

        @Override
        public View getView(int position, View currentView, ViewGroup viewGroup) {

            Comment comment = (Comment) getItem(position);
            View commentView;
            // The user's own comments use the right-hand layout and the user's name. Any other
            // sender uses the left-hand layout and is named through the program's provider lookup.
            // currentView is not reused, so every row is inflated anew.
            if (comment.getSenderId() == mUserId) {
                commentView = getActivity().getLayoutInflater().inflate(R.layout.right_comment, null);
                ((TextView)commentView.findViewById(R.id.txt_name)).setText(mUserName);
            } else {
                commentView = getActivity().getLayoutInflater().inflate(R.layout.left_comment, null);
                ProviderDTO provider = mProgram.findProviderById(comment.getSenderId());
                ((TextView)commentView.findViewById(R.id.txt_name)).setText(provider.getName());
            }

            ((TextView)commentView.findViewById(R.id.txt_time)).setText(DateUtils.prettifyDateTime(getActivity(),
                    comment.getCreated()));

            ((TextView)commentView.findViewById(R.id.txt_msg)).setText(comment.getText());

            return commentView;
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        // The profile keeps the id as a string. It is parsed to int so it can be compared with
        // each comment's sender id, and a non-numeric id throws NumberFormatException here.
        mUserId = Integer.parseInt(Profile.fromPreferences(getActivity()).getUserId());
        Profile profile = Profile.fromPreferences(getActivity());
        mUserName = profile.getFirstName()+" "+profile.getLastName();
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messaging, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        mCommentList = (ListView) view.findViewById(R.id.list_comments);
        mSendButton = (Button) view.findViewById(R.id.btn_send);
        mMessage = (EditText) view.findViewById(R.id.et_message);

        mSendButton.setOnClickListener(this);
        mCommentList.setAdapter(mCommentsAdapter);

        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Must be called before the user sends a message, because onClick adds to mConversation.
     */
    public void setUpConversation(Conversation conversation, Program program){
        mConversation = conversation;
        mProgram = program;
    }

    @Override
    public void onClick(View view) {
        // Only an empty field is ignored, so whitespace-only text still counts as a message. The
        // field is cleared after the adapter has been notified.
        if (!mMessage.getText().toString().equals("")) {
            Comment comment = new Comment(mUserId, mMessage.getText().toString());
            mConversation.addComment(comment);
            mCommentsAdapter.notifyDataSetChanged();
            mMessage.setText("");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
