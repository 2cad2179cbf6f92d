/*
 * Shows provider message threads as an always-expanded list of journal forms, paged through with a
 * load-more footer. MessageDetailTask fetches one page of message info in the background and hands
 * it to onNotifyChange, which passes it to parseMessages. parseMessages saves the returned log
 * entries through parseLogArray, rebuilds or appends the list from local forms, and caches the
 * first message of each thread in mProviderMessages. Threads still missing a cached message are
 * then fetched by UpdateMessageRowTask, which reports back through the same onNotifyChange
 * dispatch. The page number lives in AppPrefs under "message_page_number": it is reset to 1 in
 * onCreate, advanced by load-more, and stepped back when a load-more returns no data.
 */
package com.renmevex.renmevex.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.home.journal.JournalLogAdapter;
import com.renmevex.renmevex.home.journal.JournalRowItem;
import com.renmevex.renmevex.leftmenuitems.ProviderMsgActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ReadingsService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends SuperActionBarActivity implements ExpandableListView.OnChildClickListener {

    /**
     * List view that carries the load-more footer; refreshMessages looks it up again only if it is
     * still null.
     */
    private ExpandableListView mMessageListView;
    /**
     * Grouped forms backing the adapter; after the first load, refreshMessages refills this same
     * list instance so the adapter, which holds the reference, sees the new rows.
     */
    private List<List<Form>> mFormList;
    /**
     * Cache of thread id to that thread's first message, shared with the adapter. It is cleared
     * when a full reload starts. Batch paths only add absent ids, while the single-thread path
     * after composing overwrites.
     */
    private LinkedHashMap<Integer, ProviderMessage> mProviderMessages;
    /**
     * Created once by refreshMessages and then reused; updateMessageList falls back to a full
     * refresh while it is null.
     */
    private JournalLogAdapter mMessageAdapter;
    /**
     * Most recently loaded slice of forms. After refreshMessages it is the same object as
     * mFormList; after updateMessageList it holds only the appended forms. parseMessages uses it
     * for the button state and to pick threads whose messages still need fetching.
     */
    private List<List<Form>> mLastPageForms;
    /**
     * Static, so this flag is shared by every instance of this activity and set again by each
     * onCreate.
     */
    private static boolean isMessagesShown;
    /**
     * The button and the spinner swap places: the button is hidden while a page loads and shown
     * again when a full page arrived or a load-more failed.
     */
    private Button mLoadMoreBtn;
    private ProgressBar mLoadingBar;

    /**
     * Writes the next page number to prefs before starting the task, because MessageDetailTask
     * reads the page from prefs in doInBackground. Hiding the button makes a second tap during
     * loading do nothing, so the page cannot be advanced twice.
     */
    private final View.OnClickListener mLoadMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mLoadMoreBtn.getVisibility() == View.VISIBLE) {
                int pageNumber = AppPrefs.getInstance(MessageActivity.this.getApplicationContext()).getInt("message_page_number");
                pageNumber = pageNumber + 1;
                AppPrefs.getInstance(MessageActivity.this.getApplicationContext()).set("message_page_number", pageNumber);
                new MessageDetailTask(MessageActivity.this, true).execute();
                mLoadMoreBtn.setVisibility(View.GONE);
                mLoadingBar.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Opens the compose screen with request code 111, which onActivityResult handles. The enabled
     * check stops navigation when onCreate disabled the button for lack of selected providers.
     */
    private final View.OnClickListener mComposeMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (findViewById(R.id.btn_compose_message).getVisibility() == View.VISIBLE) {
                if (findViewById(R.id.btn_compose_message).isEnabled()) {
                    Intent i = new Intent(MessageActivity.this, ProviderMsgActivity.class);
                    i.putExtra("READING_TIME_PROVIDER_MSG", false);
                    i.putExtra("PROVIDER_MSG", true);
                    i.putExtra("From_Compose_New_Message", true);
                    startActivityForResult(i, 111);
                }
            }
        }
    };

    /**
     * Fetches messages for a list of thread ids in one request. With addToList it handles only the
     * first id and also refreshes that thread's local form counts; otherwise it collects the first
     * message of every thread that has one.
     */
    private class UpdateMessageRowTask extends AsyncTask<Object, Void, List<JSONObject>> {
        private static final String TASK_TAG = "UpdateMessageRowTask";

        private final List<Integer> mMessageThreadList;
        private final Context mContext;
        final boolean mAddToList;
        /**
         * Set only in addToList mode and stays null otherwise; onPostExecute passes it on as the
         * second parameter.
         */
        Form mForm;

        public UpdateMessageRowTask(Context context, List<Integer> messageThreadList, boolean addToList) {
            this.mContext = context;
            this.mMessageThreadList = messageThreadList;
            mAddToList = addToList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared again when onNotifyChange handles this task's result, even an empty one.
            MessageActivity.this.setWaiting(true);
        }

        @Override
        protected List<JSONObject> doInBackground(Object[] arg0) {
            final FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(mContext);
            List<JSONObject> messageDetail = new ArrayList<>();
            try {
                // The response object is keyed by thread id as a string, each value an array of
                // messages whose first element is used.
                JSONObject response = handler.handleMesageInfo(ReadingsService.getInstance(mContext).getMessagesFromThread(mMessageThreadList));
                if (response != null) {
                    // Single-thread mode, used after composing a message. Only index 0 of the id
                    // list is read, and the matching local log form gets its unread-read count
                    // from messageCount[0] and its total from messageCount[1] before being saved.
                    // A missing form or missing counts skips the save.
                    if (mAddToList) {
                        JSONArray msgDetailsArray = response.optJSONArray("" + String.valueOf(mMessageThreadList.get(0)));
                        if (msgDetailsArray != null) {
                            JSONObject messageObject = msgDetailsArray.optJSONObject(0);
                            if (messageObject != null) {
                                messageDetail.add(messageObject);
                            }
                        }
                        mForm = Form.getJournalEntryByMessageThreadId(MessageActivity.this, mMessageThreadList.get(0), FormCategory.getCategoryFromName("LOG_ENTRY_FORM"));
                        if (mAddToList) {
                            Integer[] messageCount = FitNinjaResponseHandler.getInstance(MessageActivity.this).handleMessageUnreadCount(ReadingsService.getInstance(MessageActivity.this).getMessageUnreadCount(mForm));
                            if (messageCount != null && mForm != null) {
                                mForm.setPushNotificationReadCount(messageCount[0]);
                                mForm.setTotalMessageCount(messageCount[1]);
                                mForm.saveEntry(MessageActivity.this);
                            }
                        }
                    } else {
                        // Batch mode: ids with a missing or empty array are skipped, so the result
                        // can hold fewer entries than ids were requested, and its order follows
                        // mMessageThreadList.
                        for (Integer msgThreadId : mMessageThreadList) {
                            JSONArray msgDetailsArray = response.optJSONArray("" + msgThreadId);
                            if (msgDetailsArray != null && msgDetailsArray.length() > 0) {
                                JSONObject messageObject = msgDetailsArray.optJSONObject(0);
                                if (messageObject != null) {
                                    messageDetail.add(messageObject);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                MessageActivity.this.setWaiting(false);
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
            return messageDetail;
        }

        @Override
        protected void onPostExecute(List<JSONObject> result) {
            super.onPostExecute(result);
            // onNotifyChange reads these positionally: params[0] is the message list, params[1]
            // the form (possibly null), params[2] the mode flag.
            MessageActivity.this.onNotifyChange(TASK_TAG, result, mForm, mAddToList);
        }
    }

    /**
     * Builds the list with its load-more footer and the compose button, then resets paging and the
     * shown flag so every creation starts a fresh page-1 load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provider_messages_layout);
        mMessageListView = (ExpandableListView) findViewById(R.id.message_row);

        // Add the load more button at the bottom
        LinearLayout loadMoreLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_load_more, null);
        // The footer is added here, before refreshMessages later sets the adapter.
        mMessageListView.addFooterView(loadMoreLayout);
        mLoadMoreBtn = (Button) findViewById(R.id.load_more);
        mLoadMoreBtn.setOnClickListener(mLoadMoreClickListener);
        mLoadingBar = (ProgressBar) findViewById(R.id.load_spinner);
        mLoadingBar.setVisibility(View.GONE);
        final Button composeMsgBtn = (Button) findViewById(R.id.btn_compose_message);
        // Without selected providers the compose button is disabled and a notice is shown; the
        // click listener is still attached but checks isEnabled.
        if (!ProviderDTOList.getInstance().hasSelectedProviders()) {
            composeMsgBtn.setEnabled(false);
            findViewById(R.id.message_disabled).setVisibility(View.VISIBLE);
        }
        composeMsgBtn.setOnClickListener(mComposeMessageClickListener);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("Messages");
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setIcon(null);
        }

        mProviderMessages = new LinkedHashMap<>();
        isMessagesShown = false;
        AppPrefs.getInstance(this).set("message_page_number", 1);

        try {
            // Disabling the group click listener to disable expansion and
            // collapse of the group.
            mMessageListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent,
                                            View v, int groupPosition, long id) {
                    return true;
                }
            });
            mMessageListView.setGroupIndicator(null);
        } catch (Exception e) {
            Toast.makeText(this, R.string.err_get_journal, Toast.LENGTH_SHORT).show();
            Log.e("MessageActivity", "Error retrieving journal data", e);
            LogManager.getLogManager(this).log(LogType.ERROR, e);
        }

        // isMessagesShown was just set to false, so this branch always runs and starts the first
        // load.
        if (!isMessagesShown) {
            showMessages();
        }
    }

    /**
     * Full reload of page 1; the task's onPreExecute clears the message cache before fetching.
     */
    private void showMessages() {
        new MessageDetailTask(this, false).execute();
    }

    /**
     * Method to refresh the list of messages rendered on the screen
     */
    private void refreshMessages() {
        // Render the messages onscreen
        try {
            // Reads every grouped log form from local storage. The third argument is a start date,
            // which updateMessageList sets from the last shown row; here it is 0L.
            List<List<Form>> tempList = Form.getFitNinjaJournalSorted(this, false, 0L); // Get
            // all
            // the
            // messages

            if (this.mFormList == null) {
                // The first call adopts the returned list; later calls copy into the existing
                // instance so the adapter's reference stays valid.
                mFormList = tempList;
            } else {
                mFormList.clear();
                mFormList.addAll(tempList);
            }
            // After a full refresh the "last page" is the whole list, so the load-more decision in
            // parseMessages counts every row.
            mLastPageForms = mFormList;
            if (mMessageListView == null) {
                mMessageListView = (ExpandableListView) findViewById(R.id.journal);
            }
            // The first render creates the adapter with the shared message cache; later renders
            // rebuild its internal structures before notifying.
            if (mMessageAdapter == null) {
                mMessageAdapter = new JournalLogAdapter(this, mFormList, mMessageListView, mProviderMessages, true);
                mMessageListView.setAdapter(mMessageAdapter);
            } else {
                mMessageAdapter.refreshInternalDataStructures();
                mMessageAdapter.notifyDataSetChanged();
            }
            mMessageListView.setOnChildClickListener(this);
            // Expands each group because group clicks are consumed and could not open them.
            int groupCount = mMessageAdapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                mMessageListView.expandGroup(i);
            }
        } catch (Exception e) {
            LogManager.getLogManager(this).log(LogType.ERROR, e);
            Toast.makeText(this, R.string.err_parse_journal, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Central callback for the background tasks, chosen by task tag. Results that arrive while
     * isRunning() is false are dropped before any UI work.
     */
    @Override
    public void onNotifyChange(String name, Object... params) {
        super.onNotifyChange(name, params);
        if (!isRunning())
            return;
        switch (name) {
            case "UpdateMessageRowTask":
                List<JSONObject> messageObjList = (List<JSONObject>) params[0];
                Form messageForm = (Form) params[1];
                Boolean addToProviderList = (Boolean) params[2];
                if (messageObjList != null && messageObjList.size() > 0) {
                    // Single-thread result: the message replaces any cached one, but only when the
                    // local form was found. Then just that journal row is updated, or the whole
                    // list is built if no adapter exists yet.
                    if (addToProviderList) {
                        ProviderMessage providerMessage = getProviderMessage(messageObjList.get(0));
                        if (providerMessage != null) {
                            if (messageForm != null) {
                                mProviderMessages.put(providerMessage.getMessageThreadId(), providerMessage);
                                if (mMessageAdapter != null) {
                                    mMessageAdapter.updateList(messageForm.getJournalId());
                                } else {
                                    refreshMessages();
                                }
                            }
                        }
                    } else {
                        // Batch result: cached threads keep their existing message, and only new
                        // thread ids are added.
                        for (JSONObject msgJsonObject : messageObjList) {
                            ProviderMessage providerMessage = getProviderMessage(msgJsonObject);
                            if (providerMessage != null) {
                                if (mProviderMessages != null && !mProviderMessages.containsKey(providerMessage.getMessageThreadId())) {
                                    mProviderMessages.put(providerMessage.getMessageThreadId(), providerMessage);
                                }
                            }
                        }
                    }
                    if (mMessageAdapter != null)
                        mMessageAdapter.notifyDataSetChanged();
                }
                setWaiting(false);
                break;
            // Page result. Data goes to parseMessages. A null result from a load-more past page 1
            // steps the page back and shows the button again, so a retry asks for the same page: a
            // failed page 3 leaves prefs at 2, and the next tap requests 3 again.
            case "MessageDetailTask":
                mLoadingBar.setVisibility(View.GONE);
                JSONObject messageDetails = (JSONObject) params[0];
                Boolean isLoadedMore = (Boolean) params[1];
                int pageNumber = AppPrefs.getInstance(this).getInt("message_page_number");
                if (messageDetails != null) {
                    parseMessages(messageDetails, isLoadedMore);
                } else {
                    if (isLoadedMore && pageNumber > 1) {
                        pageNumber = pageNumber - 1;
                        AppPrefs.getInstance(this).set("message_page_number", pageNumber);
                        mLoadMoreBtn.setVisibility(View.VISIBLE);
                    }
                }
                setWaiting(false);
                break;

            // If the like request did not succeed, the row's like status is inverted and its count
            // moved one step to match: not liked with 4 likes becomes liked with 5. The count is
            // written back to the row only when its messages are hidden.
            case "JournalLikeStatusTask":
                setWaiting(false);
                JournalRowItem journalRowItem = (JournalRowItem) params[0];
                final Boolean success = (Boolean) params[1];
                boolean likeStatus = journalRowItem.isLikeStatus();
                int likeCount = journalRowItem.getNumberOfLikes();
                if (!success) {
                    if (!likeStatus) {
                        likeStatus = true;
                        likeCount++;
                    } else {
                        likeStatus = false;
                        likeCount--;
                    }
                    journalRowItem.setLikeStatus(likeStatus);
                    if (!journalRowItem.isMessagesVisible())
                        journalRowItem.setNumberOfLikes(likeCount);
                }
                // Every form matching the row by server id or by thread id gets the status and
                // count, is saved, and is refreshed on the home screen when a HomeActivity
                // instance exists.
                if (mFormList != null && mFormList.size() > 0) {
                    for (List<Form> obj : mFormList) {
                        for (Form form : obj) {
                            if (form.getServerId() == journalRowItem.getServerId() || form.getMessageThreadId() == journalRowItem.getMsgThreadId()) {
                                form.setNumberOfLikes(likeCount);
                                form.setStatusLiked(likeStatus);
                                form.saveEntry(this);
                                if (HomeActivity.getInstance() != null)
                                    HomeActivity.getInstance().updateJournalRow(form.getJournalId());
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returning false leaves child clicks unconsumed, so the list's default handling still
     * applies.
     */
    @Override
    public boolean onChildClick(ExpandableListView adapterView, View v,
                                int groupPosition, int childPosition, long id) {
        return false;
    }

    /**
     * Method to parse messages and other data related to message details
     *
     * @param messageDetails
     */
    private void parseMessages(JSONObject messageDetails, boolean isLoadMore) {
        Iterator<?> keyIterator = messageDetails.keys();
        JSONObject threadMessage;
        JSONArray logArray = new JSONArray();
        while (keyIterator.hasNext()) {
            try {
                String currentKey = keyIterator.next().toString();
                threadMessage = messageDetails.getJSONObject(currentKey);
                JSONObject logObject = threadMessage.optJSONObject("log");
                JSONArray messageDetailsArray = threadMessage.optJSONArray("messageDetails");
                JSONObject messageObj = messageDetailsArray != null ? messageDetailsArray.optJSONObject(0) : null;
                if (logObject != null) {
                    logArray.put(logObject);
                }
                if (messageObj != null) {
                    ProviderMessage providerMessageObj = getProviderMessage(messageObj);
                    if (providerMessageObj != null)
                        if (!mProviderMessages.containsKey(providerMessageObj.getMessageThreadId()))
                            mProviderMessages.put(providerMessageObj.getMessageThreadId(), providerMessageObj);
                }
            } catch (JSONException e) {
                LogManager.getLogManager(this).log(LogType.ERROR, e);
            }
        }
        if (logArray.length() > 0) {
            Set<Long> savedLogs = new HashSet<>();
            // Saves the gathered logs locally first, because refreshMessages and updateMessageList
            // both read the list back from local storage.
            FitNinjaResponseHandler.getInstance(this).parseLogArray(logArray, savedLogs);
            if (isLoadMore) {
                // A load-more appends rows after the last shown entry, while a first load or
                // reload rebuilds the whole list.
                updateMessageList();
            } else {
                refreshMessages();
            }
            if (mLastPageForms != null && mLastPageForms.size() > 0) {
                // Starts a background fetch for threads in the new slice that have no cached
                // message yet.
                setLogEntryMessage(mLastPageForms);
            }
            // After a load-more, mLastPageForms holds only the newly fetched slice, so the button
            // depends on that slice, not the whole list. With fewer than 20 rows the button stays
            // hidden.
            if (getMessageListCount(mLastPageForms) >= 20) {
                mLoadMoreBtn.setVisibility(View.VISIBLE);
            } else {
                mLoadMoreBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Method to create a ProviderMessage object using the JSONObject
     *
     * @param messageObj
     * @return Provider Message
     */
    private ProviderMessage getProviderMessage(JSONObject messageObj) {
        ProviderMessage message = null;
        try {
            final String messageContent = messageObj.optString("content");
            final String messageDate = messageObj.optString("recordedTimestamp");
            final int id = messageObj.optInt("id");
            final int timeZoneId = messageObj.optInt("timezoneId");
            final int messageThread = messageObj.optInt("messageThreadId");
            String firstName = "", lastName = "";
            boolean readStatus = false;
            String[] mediaFilePath = null;
            String[] filePaths = null;
            final int messageTypeId = messageObj.optInt("messageTypeId");
            JSONArray userInfoDTOArray = messageObj.optJSONArray("userInfoOutDTOList");
            if (userInfoDTOArray != null) {
                JSONObject userInfoDTO = userInfoDTOArray.getJSONObject(0);
                if (userInfoDTO != null) {
                    firstName = userInfoDTO.optString("firstName");
                    lastName = userInfoDTO.optString("lastName");
                }
            }
            JSONArray receiverDTOArray = messageObj.optJSONArray("receiverOutDTO");
            if (receiverDTOArray != null) {
                JSONObject receiverDTO = receiverDTOArray.getJSONObject(0);
                if (receiverDTO != null) {
                    readStatus = receiverDTO.optBoolean("readStatus");
                }
            }
            JSONArray mediaFilesArray = messageObj.optJSONArray("mediaFiles");
            JSONArray metaReadingDTOArray = messageObj.optJSONArray("metaReadingDTOList");
            // Arrays are sized to the JSON arrays, and entries with an empty path stay null: media
            // [{path:"a"},{path:""}] yields ["a", null].
            if (mediaFilesArray != null) {
                mediaFilePath = new String[mediaFilesArray.length()];
                for (int i = 0; i < mediaFilesArray.length(); i++) {
                    JSONObject mediaFile = mediaFilesArray.getJSONObject(i);
                    String strPath = mediaFile.optString("path");
                    if (!strPath.isEmpty())
                        mediaFilePath[i] = strPath;
                }
            }
            if (metaReadingDTOArray != null) {
                filePaths = new String[metaReadingDTOArray.length()];
                for (int i = 0; i < metaReadingDTOArray.length(); i++) {
                    JSONObject mediaFile = metaReadingDTOArray.getJSONObject(i);
                    String path = mediaFile.optString("value");
                    if (!path.isEmpty())
                        filePaths[i] = path;
                }
            }
            message = new ProviderMessage(firstName, lastName, messageContent, messageThread, id, readStatus, messageDate);
            message.setTimeZoneId(timeZoneId);
            message.setMediaFileUrls(mediaFilePath);
            message.setFilePaths(filePaths);
            message.setMessageTypeId(messageTypeId);
        } catch (JSONException e) {
            LogManager.getLogManager(this).log(LogType.ERROR, e);
        }
        return message;
    }

    /**
     * Method to update message list list entry onto the row
     *
     */
    private void updateMessageList() {
        if (mFormList == null || mMessageAdapter == null || mFormList.size() == 0) {
            refreshMessages();
            return;
        }
        try {
            // Reads the date-time reading of the last form in the last group and parses it as a
            // long start date. A missing field or an unparsable value is caught and logged,
            // leaving the list unchanged and mLastPageForms at its previous slice.
            Form entry = mFormList.get(mFormList.size() - 1).get(mFormList.get(mFormList.size() - 1).size() - 1);
            Field f = entry.getReadings().get(entry.getType().getDateTimeFieldName());
            long fetchFromDate = Long.parseLong(f.getValue().toString());
            List<List<Form>> tempList = Form.getFitNinjaJournalSorted(this, false, fetchFromDate);
            // From here mLastPageForms holds only the forms dated from the last shown entry onward,
            // and those are appended to the adapter one by one.
            mLastPageForms = tempList;
            for (List<Form> obj : tempList) {
                for (Form form : obj) {
                    if (form != null)
                        mMessageAdapter.add2List(form);
                }
            }
            mMessageAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            LogManager.getLogManager(this).log(LogType.ERROR, e);
        }
    }

    /**
     * Method to assign messages to the corresponding log entry
     *
     */
    private void setLogEntryMessage(List<List<Form>> newFormList) {
        List<Integer> messageThreadIdList = new ArrayList<>();
        if (newFormList != null && newFormList.size() > 0) {
            for (List<Form> obj : newFormList) {
                for (Form form : obj) {
                    if (form != null && !mProviderMessages.containsKey(form.getMessageThreadId())) {
                        messageThreadIdList.add(form.getMessageThreadId());
                    }
                }
            }
            // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            if (messageThreadIdList.size() > 0)
                new UpdateMessageRowTask(MessageActivity.this, messageThreadIdList, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Get count of messages to be shown on the screen
     *
     * @param formList
     * @return list count
     */
    private int getMessageListCount(List<List<Form>> formList) {
        int count = 0;

        if (formList != null && formList.size() > 0) {
            for (List<Form> obj : formList) {
                count = count + obj.size();
            }
        }

        return count;
    }

    /**
     * Broadcast receiver that reloads the messages when an entry is added
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();
            if (action != null && action.equals("com.renmevex.renmevex.ENTRY_ADDED")) {
                showMessages();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the fetch when a load already set the flag. onActivityResult runs before onResume
        // and sets the flag after a compose, so returning from compose refreshes one thread
        // instead of reloading everything.
        if (!isMessagesShown) {
            showMessages();
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver,
                new IntentFilter("com.renmevex.renmevex.ENTRY_ADDED"));
    }

    @Override
    protected void onPause() {
        // Cleared on pause so that coming back to the screen reloads the messages, unless a
        // compose result sets the flag again first.
        isMessagesShown = false;
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 111:
                    if (data != null) {
                        // Both extras default to -1 when absent, and a thread id of -1 skips the
                        // update. The result's action is copied onto this activity's intent.
                        int messageThreadId = data.getIntExtra("messageThreadId", -1);
                        long serverId = data.getLongExtra("serverId", -1);
                        String action = data.getAction();
                        getIntent().setAction(action);
                        if (messageThreadId > -1) {
                            List<Integer> threadIdList = new ArrayList<>();
                            threadIdList.add(messageThreadId);
                            isMessagesShown = true;
                            if (threadIdList.size() > 0) {
                                // Fetches just the new or updated thread in single-thread mode,
                                // which overwrites its cached message and refreshes its row.
                                new UpdateMessageRowTask(this, threadIdList, true).execute();
                            }
                        }
                    }
                    break;
            }
        }
        // Passes every result on to the superclass as well, whatever the request code.
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            //  The up icon has been pressed.
            case android.R.id.home:
                // The up button just finishes this activity and does not start a parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);

        }
    }

    /**
     * Fetches one page of message info. A full reload shows the waiting state and clears the cache
     * first. A load-more keeps the cache, so its threads are added alongside the ones already
     * shown, and relies on the footer spinner instead.
     */
    private class MessageDetailTask extends AsyncTask<Object, Void, JSONObject> {
        private static final String TASK_TAG = "MessageDetailTask";

        private final Context mContext;
        private final boolean isFromLoadMore;

        public MessageDetailTask(Context context, boolean isLoadMore) {
            this.mContext = context;
            this.isFromLoadMore = isLoadMore;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFromLoadMore) {
                MessageActivity.this.setWaiting(true);
                MessageActivity.this.mProviderMessages.clear();
            }
        }

        @Override
        protected JSONObject doInBackground(Object[] arg0) {
            final FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(mContext);
            JSONObject messageDetails = null;
            try {
                // Set when the background work starts, so an onResume that runs after this point
                // does not start a second load.
                MessageActivity.isMessagesShown = true;
                // A full reload always asks for page 1 whatever prefs hold; a load-more uses the
                // page the click listener just stored.
                int pageNumber = 1;
                if (isFromLoadMore) {
                    pageNumber = AppPrefs.getInstance(mContext).getInt("message_page_number");
                }
                messageDetails = handler.handleMesageInfo(ReadingsService.getInstance(mContext).getMessageInfo(pageNumber, true));
            } catch (Exception e) {
                // A failure returns null, which onNotifyChange treats as a failed page and rolls
                // back for load-more.
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
            return messageDetails;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Passed positionally: params[0] is the JSON result, params[1] the load-more flag.
            MessageActivity.this.onNotifyChange(TASK_TAG, result, isFromLoadMore);
        }
    }
}
