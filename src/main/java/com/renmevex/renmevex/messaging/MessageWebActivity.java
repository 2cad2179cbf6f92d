/*
 * Hosts a conversation screen, with a WebViewFragment showing portal pages above a MessageFragment
 * for replying. When the intent carries a positive thread id, GetMessageInfoTask first fetches the
 * thread info and loads the local form with fresh counts. onNotifyChange then reads the receiver
 * id and calls displayWebView, which picks the URL and installs both fragments. Send results also
 * arrive through onNotifyChange; they merge counts into mForm and rebuild the fragments. On Back
 * or Up the form's unread count is reset, the form is saved, and the thread and server ids are
 * returned as the activity result.
 */
package com.renmevex.renmevex.messaging;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.leftmenuitems.fragments.WebViewFragment;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.ReadingsService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageWebActivity extends SuperActionBarActivity {

    /**
     * The value "logentry_provider_messages" selects the single-thread info page in
     * displayWebView.
     */
    private String message;
    /**
     * Starts from the intent and is replaced by the first receiver reported by the thread lookup.
     */
    private int receiverId;
    private int messageThread_Id;
    MessageFragment messageFragment;
    WebViewFragment webViewFragment;
    /**
     * Shared by the lookup task, the send results and both exit handlers; null until one of them
     * sets it.
     */
    Form mForm;
    /**
     * A value of -1 means no server id is known.
     */
    private long serverId;

    /**
     * When true and the URL below is non-empty, that URL is shown directly and the exit handlers
     * skip saving the form.
     */
    private boolean isMessageUrl;
    private String mMessageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.container_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // After a restore nothing is read from the intent, so the thread id stays 0 and the
        // general messages page is shown.
        serverId = -1;
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            message = intent.getStringExtra("LOG_ENTRY_PROVIDER_MESSAGES");
            messageThread_Id = intent.getIntExtra("messageThreadId", -1);
            receiverId = intent.getIntExtra("receiverId", -1);
            serverId = intent.getLongExtra("serverId", -1);
            isMessageUrl = getIntent().getBooleanExtra("SHOW_MESSAGE_URL", false);
            mMessageUrl = getIntent().getStringExtra("MESSAGE_URL");
        }

        // Thread ids of 0 or below, including the -1 used when the extra is missing, skip the
        // lookup and build the page at once.
        if (messageThread_Id > 0) {
            // Fetch the thread info first to learn the receiver before showing the conversation
            new GetMessageInfoTask(this).execute();
        } else
            displayWebView();
    }

    /**
     * Each call creates new fragments and replaces what both containers held; this is how a lookup
     * or a send refreshes the screen.
     */
    public void displayWebView() {
        webViewFragment = new WebViewFragment();
        messageFragment = new MessageFragment();
        messageFragment.InitializeMessageFragment(messageThread_Id, receiverId, serverId);
        Bundle args = new Bundle();

        // Tokens and the user id from preferences are placed in the page's query string.
        String appToken = AppPrefs.getInstance(this)
                .getString("app_token");
        String authToken = AppPrefs.getInstance(this)
                .getString("auth_token");
        String userId = Profile.fromPreferences(this).getUserId();

        // The URL is chosen in this order: the explicit URL, then the single-thread page for the
        // provider-messages marker, then the full message list; for thread 42 with the marker, the
        // query ends up with messageThreadId=42.
        if (isMessageUrl && mMessageUrl != null && mMessageUrl.length() > 0) {
            args.putString("URL", mMessageUrl);
        } else {
            if (message != null && message.equals("logentry_provider_messages"))
                args.putString("URL",
                        Uri.withAppendedPath(BaseService.BASE_PORTAL_URI, String.format("getMessageInfoForClientApp?userId=%s&loggedInUserId=%s&messageThreadId=%s&authToken=%s&appToken=%s&hideControls=true", userId, userId, messageThread_Id, authToken, appToken)).toString());
            else
                args.putString("URL",
                        Uri.withAppendedPath(BaseService.BASE_PORTAL_URI,
                                String.format("clientMessages?userId=%s&loggedInUserId=%s&timeZone=%s&authToken=%s&appToken=%s&hideControls=true", userId, userId, Uri.encode(TimeZone.getDefault().getID()), authToken, appToken))
                                .toString());
        }

        webViewFragment.setArguments(args);
        // Uses one transaction per container; both are committed with commit(), so they run after
        // this method returns.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, webViewFragment).commit();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_send_msg, messageFragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The web view is resumed and paused together with the activity.
        if (webViewFragment != null && webViewFragment.getWebView() != null)
            webViewFragment.getWebView().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (webViewFragment != null && webViewFragment.getWebView() != null)
            webViewFragment.getWebView().onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // The thread id and serverId are taken from the new intent. Receiver and the URL flag
            // keep their earlier values until the lookup rebuilds the fragments.
            int messageThreadId = intent.getIntExtra("messageThreadId", -1);
            // A value of -1 means the extra was absent, and the current conversation stays as it
            // is.
            if (messageThreadId != -1) {
                messageThread_Id = messageThreadId;
                serverId = intent.getLongExtra("serverId", -1);
                // Drops the earlier thread's form; the lookup sets the new one, or on exit a form
                // is found by server id.
                mForm = null;
                new GetMessageInfoTask(this).execute();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Skipped for direct-URL pages and when both ids are -1.
                if (!isMessageUrl && (serverId != -1 || messageThread_Id != -1)) {
                    if (mForm == null) {
                        // When no form was loaded, looks one up by server id.
                        mForm = Form.getJournalEntryByServerId(
                                getApplicationContext(), serverId,
                                FormCategory
                                        .getCategoryFromName("LOG_ENTRY_FORM"));
                    }
                    if (mForm != null) {
                        // Leaving the conversation resets the unread push count to 0 before the
                        // save.
                        mForm.setPushNotificationReadCount(0);
                        // Only a known server id (0 or more) overwrites the form's value.
                        if (serverId > -1) {
                            mForm.setServerId(serverId);
                        }
                        mForm.saveEntry(this);

                        // The home screen's journal row is refreshed only for forms that are not
                        // of the message type, and only if a home instance exists.
                        if (HomeActivity.getInstance() != null && mForm.getType().getTypeId() != FormType.MESSAGE) {
                            HomeActivity.getInstance().updateJournalRow(mForm.getJournalId());
                        }

                        // Tells the caller which thread and server id were viewed.
                        Intent formIntent = new Intent();
                        formIntent.putExtra("messageThreadId", messageThread_Id);
                        formIntent.putExtra("serverId", serverId);
                        this.setResult(RESULT_OK, formIntent);
                    }
                }
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Same exit handling as the Up button, so both routes save the form and set the result.
        if (!isMessageUrl && (serverId != -1 || messageThread_Id != -1)) {
            if (mForm == null) {
                mForm = Form.getJournalEntryByServerId(
                        getApplicationContext(), serverId,
                        FormCategory
                                .getCategoryFromName("LOG_ENTRY_FORM"));
            }
            if (mForm != null) {
                mForm.setPushNotificationReadCount(0);
                if (serverId > -1) {
                    mForm.setServerId(serverId);
                }
                mForm.saveEntry(this);

                if (HomeActivity.getInstance() != null && mForm.getType().getTypeId() != FormType.MESSAGE) {
                    HomeActivity.getInstance().updateJournalRow(mForm.getJournalId());
                }

                Intent formIntent = new Intent();
                formIntent.putExtra("messageThreadId", messageThread_Id);
                formIntent.putExtra("serverId", serverId);
                this.setResult(RESULT_OK, formIntent);
            }
        }
        super.onBackPressed();
        finish();
    }

    @Override
    public void onNotifyChange(String taskTag, Object... args) {
        super.onNotifyChange(taskTag, args);
        // When isRunning() is false the result is dropped without even clearing the waiting state.
        if (!isRunning())
            return;
        setWaiting(false);
        switch (taskTag) {
            case GetMessageInfoTask.TASK_TAG: {
                // Only the first message and its first receiver are used; for example
                // {"messages":[{"receiverOutDTO":[{"receiverId":7}]}]} sets receiverId to 7, while
                // an empty array or a missing receiverOutDTO key builds no page, and a missing
                // messages key throws and is logged.
                JSONObject object = (JSONObject) args[0];
                try {
                    JSONArray msgDetails = object.getJSONArray("messages");
                    if (msgDetails != null && msgDetails.length() > 0) {
                        JSONObject msgJson = msgDetails.getJSONObject(0);
                        if (msgJson != null && msgJson.has("receiverOutDTO")) {
                            JSONArray receiverArray = msgJson.getJSONArray("receiverOutDTO");
                            if (receiverArray != null && receiverArray.length() > 0) {
                                receiverId = receiverArray.getJSONObject(0).getInt("receiverId");

                                if (mForm != null) {
                                    mForm.setReceiverId(receiverId);
                                }

                                displayWebView();
                            }
                        }
                    }
                } catch (Exception e) {
                    LogManager.getLogManager(this).log(LogType.ERROR, e);
                }
                break;
            }
            case MessageFragment.TASK_ADD_MESSAGE_TAG: {
                // The arguments come in MessageFragment's order: response, text field, sent flag,
                // form.
                JSONObject msgResponse = (JSONObject) args[0];
                EditText mMessageText = (EditText) args[1];
                boolean bMessageSent = (Boolean) args[2];
                Form form = (Form) args[3];

                // When both forms exist only the counts are copied, so mForm stays the same
                // object; otherwise mForm takes the fragment's form, which may be null.
                if (form != null && mForm != null) {
                    mForm.setTotalMessageCount(form.getTotalMessageCount());
                    mForm.setPushNotificationReadCount(form.getPushNotificationReadCount());
                } else {
                    mForm = form;
                }

                mMessageText.setEnabled(true);
                // A response with both messageId and messageThreadId counts as sent: the text is
                // cleared and the form is marked unread. A response without them keeps the text
                // and shows no toast; only a null response shows the error.
                if (msgResponse != null) {
                    if (msgResponse.has("messageId")
                            && msgResponse.has("messageThreadId")) {
                        mMessageText.setText("");

                        if (this instanceof MessageWebActivity) {
                            if (mForm != null) {
                                mForm.setReadStatus(false);
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, "Error in sending msg.", Toast.LENGTH_SHORT).show();
                }

                // The page is rebuilt in every case, so the web view loads the conversation again.
                displayWebView();
                break;
            }

        }

    }

    /**
     * Fetches the thread info and refreshes the matching form's counts. It assigns mForm on the
     * UI thread once the lookup finishes.
     */
    private class GetMessageInfoTask extends AsyncTask<Object, Void, JSONObject> {
        private Integer threadId;
        /**
         * Filled in the background; a null result leaves mForm unchanged.
         */
        private Form loadedForm;
        /**
         * Tag used to recognize this async task when notifying the host
         */
        static final String TASK_TAG = "GetMessageInfoTask";
        private Context mContext;

        GetMessageInfoTask(Context context) {
            this.mContext = context;
            // The waiting state starts as soon as the task is created, before execute.
            setWaiting(true);
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Object... objects) {
            JSONObject messageDetails = null;
            try {
                messageDetails = FitNinjaResponseHandler
                        .getInstance(mContext).handleMesageInfo(
                                ReadingsService.getInstance(mContext)
                                        .getMessageThreadInfo(messageThread_Id));

                // The form and its counts are loaded only when thread info came back.
                if(messageDetails != null) {
                    loadedForm = Form.getJournalEntryByMessageThreadId(
                            getApplicationContext(), messageThread_Id,
                            FormCategory
                                    .getCategoryFromName("LOG_ENTRY_FORM"));

                    if (loadedForm != null) {
                        // Element 0 is the unread push count and element 1 the total.
                        Integer[] messageCountArray = FitNinjaResponseHandler
                                .getInstance(MessageWebActivity.this).handleMessageUnreadCount(
                                        ReadingsService.getInstance(
                                                MessageWebActivity.this).getMessageUnreadCount(loadedForm));
                        if (messageCountArray != null) {
                            loadedForm.setPushNotificationReadCount(messageCountArray[0]);
                            loadedForm.setTotalMessageCount(messageCountArray[1]);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception after the info was parsed still returns that info, so the page is
                // built even when loading the counts failed.
                setWaiting(false);
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
            return messageDetails;
        }

        @Override
        protected void onPostExecute(JSONObject details) {
            // A null result only clears the waiting state, and no fragments are built.
            if (details == null) {
                setWaiting(false);
            } else {
                mForm = loadedForm;
                try {
                    // Goes through onNotifyChange so that the same receiver parsing and display
                    // code handles it.
                    MessageWebActivity.this.onNotifyChange(TASK_TAG, details);
                } catch (Exception exp) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                }
            }
        }
    }


}
