/*
 * Provides the reply box under a conversation. The host first passes in the thread, receiver and
 * server ids; the view then finds or creates the form tied to the thread, and a tap on send posts
 * the text in an AsyncTask. That task sends the message, refreshes the form's unread and total
 * counts, and hands the response, the text field and the form back to the host MessageWebActivity
 * through onNotifyChange, which re-enables the field. InitializeMessageFragment must run before
 * onCreateView because the thread id it stores selects the form.
 */
package com.renmevex.renmevex.messaging;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ReadingsService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.ArrayList;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/****************************
 * @Class name: MessageFragment
 * @Description: This class represents the fragment of the
 * message activity used to send a message
 * *************************/
public class MessageFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "MessageFragment";

    private EditText mMessageText;
    private Button btnSendMessage;

    /**
     * Form linked to this thread; the background task updates its counts and passes it back to the
     * host.
     */
    Form mForm;
    private int messageThread_Id;
    private long mServerId;
    /**
     * Holds the single receiver of sent messages, wrapped in a list for the send call.
     */
    ArrayList<Integer> lstProviderId;
    public boolean bMessageSent;
    private FrameLayout mView;

    public static final String TASK_ADD_MESSAGE_TAG = "AddMessageTask";

    public MessageFragment() {
    }


    /**
     * Must be called before the view is created, or the form lookup runs with the int default
     * thread id 0; each call starts a new receiver list, so earlier receivers don't carry over.
     */
    public void InitializeMessageFragment(int MessageThreadId, int ProviderId, long serverId) {
        lstProviderId = new ArrayList<Integer>();
        messageThread_Id = MessageThreadId;
        lstProviderId.add(ProviderId);
        mServerId = serverId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mView = (FrameLayout) inflater.inflate(
                R.layout.layout_send_msg, null);

        mMessageText = (EditText) mView.findViewById(R.id.msg_text);
        btnSendMessage = (Button) mView.findViewById(R.id.btn_send_msg);
        // First looks for a form already tied to this thread; if there is none, falls back to the
        // generic message form and tags it with the thread id.
        mForm = Form.getJournalEntryByMessageThreadId(getContext(), messageThread_Id, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"));

        if (mForm == null) {
            mForm = Form.findFormById(getActivity(), FormType.MESSAGE, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);

            if (mForm != null) {
                mForm.setMessageThreadId(messageThread_Id);
            }
        }

        // The send listener is attached only when the form's type is the message type or is
        // active; otherwise the button does nothing.
        if (mForm != null && mForm.getType() != null && (mForm.getType().getTypeId() == FormType.MESSAGE || mForm.getType().isActive()))
            btnSendMessage.setOnClickListener(this);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send_msg: {
                String msg = mMessageText.getText().toString();
                // Blank input is ignored; for example "   " trims to length 0 and nothing is sent.
                if (msg.trim().length() > 0) {
                    // Disabled while the send runs; the host re-enables it when the task reports
                    // back.
                    mMessageText.setEnabled(false);
                    try {
                        ((SuperActionBarActivity) getActivity()).setWaiting(true);
                        // Runs on the thread pool so it is not queued behind other AsyncTasks on
                        // the default serial executor.
                        new AddMessageTask(msg)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in sending msg..");
                        LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends the text off the UI thread and returns the parsed server response, or null if the send
     * or parsing fails.
     */
    public class AddMessageTask extends AsyncTask<Object, Void, JSONObject> {
        String message;
        int errProviderMessage;

        public AddMessageTask(String msg) {
            this.message = msg;
        }

        @Override
        protected JSONObject doInBackground(Object[] params) {
            JSONObject msgResponse = null;
            try {

                // The response handler parses what ReadingsService returns; a null result tells
                // the host the send failed.
                msgResponse = FitNinjaResponseHandler.getInstance(getActivity()).handleAddMessage(
                        ReadingsService.getInstance(getActivity()).addMessage(message,
                                lstProviderId, messageThread_Id));
                if (msgResponse != null) {
                    if (mForm != null) {
                        // Counts are refreshed only after a successful send: element 0 becomes the
                        // unread push count and element 1 the total.
                        Integer[] messageCountArray = FitNinjaResponseHandler.getInstance(getActivity()).handleMessageUnreadCount(
                                ReadingsService.getInstance(getActivity()).getMessageUnreadCount(
                                        mForm));

                        if (messageCountArray != null) {
                            mForm.setPushNotificationReadCount(messageCountArray[0]);
                            mForm.setTotalMessageCount(messageCountArray[1]);
                        }

                    }

                }

            } catch (HttpHostConnectException e) {
                // A connection failure leaves the response null, which the host reports with an
                // error toast.
                errProviderMessage = R.string.err_no_internet;
            } catch (Exception e) {
                LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
            }
            return msgResponse;

        }

        @Override
        protected void onPostExecute(JSONObject msgResponse) {
            super.onPostExecute(msgResponse);
            // Skipped once the fragment is detached; the host must be a MessageWebActivity for
            // this cast to succeed.
            if (getActivity() != null)
                ((MessageWebActivity) getActivity()).onNotifyChange(TASK_ADD_MESSAGE_TAG, msgResponse, mMessageText, bMessageSent, mForm);
        }
    }


}
