/*
 * Shows the server's notifications from the last 120 days as a paged list, and handles a tapped
 * row by marking it read and then opening its tracker or triggering a protocol. onCreate and
 * initView start NotificationDetailTask, whose JSON array comes back through onNotifyChange into
 * parseNotificationDetails and a new adapter. A row tap starts MarkNotificationUnreadTask; its
 * result either opens the selection or runs TriggerProtocolTask. The page number lives in AppPrefs
 * under "notification_page_number", and static Notification flags carry the visible, screen,
 * read-id and current-entity state between these steps. On leaving, setResultIntent reports the
 * still-unread ids.
 */
package com.renmevex.renmevex.trackers.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.gcm.PushNotificationHandler;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.trackers.IMenuController;
import com.renmevex.renmevex.trackers.MarkNotificationUnreadTask;
import com.renmevex.renmevex.trackers.TrackerActivity;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.DecisionEngineService;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Notification;
import com.renmevex.renmevex.vibrentservice.entitiy.Notification.NotificationType;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;
import com.renmevex.renmevex.vibrentservice.util.ISaveCancelFragment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IMenuController so a caller can install a menu resource plus an ISaveCancelFragment,
 * which then receives the edit, save and cancel menu items.
 */
public class NotificationActivity extends SuperActionBarActivity implements IMenuController {

    /**
     * Rebuilt on every NotificationDetailTask result, so it always wraps the current
     * mNotificationItems.
     */
    private NotificationAdapter mNotificationAdapter = null;
    private ListView mListView = null;
    /**
     * Receives the edit, save and cancel callbacks from onOptionsItemSelected; null means those
     * items do nothing here.
     */
    private ISaveCancelFragment mSaveCancel;
    /**
     * Zero means no menu resource has been installed, and onCreateOptionsMenu then clears the
     * menu.
     */
    private int mMenuId = 0;
    /**
     * The list is static; all three are reassigned on every onCreate and initView, so they always
     * refer to the latest layout.
     */
    private static ArrayList<Notification> mNotificationItems;
    private Button mLoadMoreBtn;
    private ProgressBar mLoadingBar;
    /**
     * Holds the id of the tracker behind the last tapped row that had one. It is read when the
     * mark-read result arrives, to open that tracker.
     */
    private long mTrackerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared before initView runs, because initView only starts a fetch when the visible flag
        // is false; this gives the first load.
        Notification.setNotificationVisible(false);
        mNotificationItems = new ArrayList<>();
        // Page 1 makes parseNotificationDetails replace the list, not append to it.
        AppPrefs.getInstance(getApplicationContext()).set("notification_page_number", 1);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int backCount;
                backCount = getSupportFragmentManager().getBackStackEntryCount();
                // An empty back stack means every detail fragment has been popped. The read mark
                // is applied, and the entity id is reset to -1 so the options menu clears. The
                // layout is then rebuilt and the first page reloaded once.
                if (backCount == 0) {
                    updateReadNotification();
                    Notification.setCurrentEntityId(-1L);
                    AppPrefs.getInstance(getApplicationContext()).set("notification_page_number", 1);
                    // Set to true before initView so that initView does not start its own fetch;
                    // only the showNotifications call below loads.
                    Notification.setNotificationVisible(true);
                    initView();
                    showNotifications();
                }
            }
        });
        initView();
    }

    /**
     * Each tap moves the stored page number up by one, for example from 1 to 2. The button is then
     * swapped for the spinner until the result arrives.
     */
    private final View.OnClickListener mLoadMoreClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The button is hidden right after a tap, so a second tap before the result comes back
            // does nothing.
            if (mLoadMoreBtn.getVisibility() == View.VISIBLE) {
                int pageNumber = AppPrefs.getInstance(getApplicationContext()).getInt("notification_page_number");
                ++pageNumber;
                AppPrefs.getInstance(getApplicationContext()).set("notification_page_number", pageNumber);
                showNotifications();
                mLoadMoreBtn.setVisibility(View.GONE);
                mLoadingBar.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Replaces the whole content view, so every view field is looked up again and a fresh
     * load-more footer is added to the new list.
     */
    private void initView() {
        setContentView(R.layout.tracker_notification_layout);
        mListView = (ListView) findViewById(R.id.notification_list);
        mListView.setFastScrollEnabled(true);
        mListView.setVisibility(View.VISIBLE);
        LinearLayout mLoadMoreLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_load_more, null);
        mListView.addFooterView(mLoadMoreLayout);
        mLoadMoreBtn = (Button) findViewById(R.id.load_more);
        mLoadMoreBtn.setOnClickListener(mLoadMoreClickListener);
        mLoadingBar = (ProgressBar) findViewById(R.id.load_spinner);
        mLoadingBar.setVisibility(View.GONE);
        mLoadingBar.setIndeterminate(true);

        // Reinstalls the menu when a save/cancel fragment was registered before, because
        // setContentView rebuilt the screen.
        if (mSaveCancel != null) {
            changeMenu(R.menu.home_menu, mSaveCancel);
        }
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle("Notification");
            getSupportActionBar().setIcon(null);
        }
        Notification.setNotificationScreen(true);
        // Fetches only when the visible flag is false. onCreate clears it; the back-stack path
        // sets it so that it can fetch by itself.
        if (!Notification.isNotificationVisible()) {
            showNotifications();
        }
    }


    private void showNotifications() {
        Notification.setNotificationScreen(true);
        Notification.setNotificationVisible(true);
        // The page to fetch is not passed here; parseNotificationDetails reads the stored page
        // number when the result arrives.
        new NotificationDetailTask(this).execute();
    }

    /**
     * Marks the row whose id equals Notification.getReadNotificationId() as read, stopping at the
     * first match; a read id below 0 matches nothing. Runs on resume, when the back stack empties
     * and after mark-read or trigger results, so the row loses its unread tint.
     */
    private void updateReadNotification() {
        if (mNotificationItems != null && mNotificationItems.size() > 0) {
            for (int i = 0; i < mNotificationItems.size(); i++) {
                if (Notification.getReadNotificationId() > -1 && Notification.getReadNotificationId() == mNotificationItems.get(i).getNotificationId()) {
                    mNotificationItems.get(i).setReadStatus(true);
                    mNotificationAdapter.getItem(i).setReadStatus(true);
                    break;
                }
            }
            if (mNotificationAdapter != null) {
                mNotificationAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the installed menu only while a notification entity is current (id above 0);
        // otherwise the menu is emptied. Returning true keeps the menu shown.
        if (mMenuId != 0 && Notification.getCurrentEntityId() > 0) {
            getMenuInflater().inflate(mMenuId, menu);
        } else {
            menu.clear();
        }
        return true;
    }

    @Override
    public void changeMenu(int newMenuId, ISaveCancelFragment saveCancelFragment) {
        // A new menu is stored only while an entity is current. Invalidating in every case still
        // makes onCreateOptionsMenu run again, and that clears the menu when the entity id is -1.
        if (Notification.getCurrentEntityId() > 0) {
            mSaveCancel = saveCancelFragment;
            mMenuId = newMenuId;
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * A null array means the fetch failed, because doInBackground returns null on any exception. A
     * non-null array fills mNotificationItems, replacing it on page 1 and appending on later
     * pages.
     */
    private void parseNotificationDetails(JSONArray notificationDetails) {
        int pageNumber = AppPrefs.getInstance(this).getInt("notification_page_number");
        // A failed later page rolls the stored number back and shows the button again. For
        // example, page 3 failing stores 2, so the next tap asks for page 3 again. A failed page 1
        // leaves the list as it was.
        if (pageNumber > 1 && notificationDetails == null) {
            AppPrefs.getInstance(this).set("notification_page_number", --pageNumber);
            mLoadMoreBtn.setVisibility(View.VISIBLE);
        }
        if (notificationDetails != null) {
            // Twenty matches the page size passed to getNotifications, so a full page is taken to
            // mean more may exist.
            if (notificationDetails.length() >= 20) {
                mLoadMoreBtn.setVisibility(View.VISIBLE);
            } else {
                mLoadMoreBtn.setVisibility(View.GONE);
            }

            if (mNotificationItems != null) {
                if (pageNumber == 1)
                    mNotificationItems.clear();
            } else {
                mNotificationItems = new ArrayList<>();
            }

            try {
                for (int i = 0; i < notificationDetails.length(); i++) {
                    JSONObject notification = notificationDetails.getJSONObject(i);
                    String notificationName = notification.optString("notificationTypeDetails");
                    String providerName = notification.optString("intiatorName");
                    String date = notification.optString("timeStamp");
                    String providerMessage = notification.optString("notificationMessage");
                    int notificationId = notification.optInt("notificationId");
                    boolean readStatus = notification.optBoolean("readStatus");
                    long entityId = notification.optLong("entityId");
                    int typeId = notification.optInt("typeId");
                    String notificationTitle = notification.optString("notificationTitle");

                    final NotificationType notificationType = NotificationType.getNotificationTypeById(typeId);

                    // Tracker notifications are kept only if a local tracker matches. An entity id
                    // of 0 is resolved by the tracker's name, and any unmatched row is skipped
                    // through continue.
                    if ((notificationType == NotificationType.NOTIFICATION_TRACKER) || notificationType == NotificationType.NOTIFICATION_UPDATE_TRACKER) {
                        Tracker tracker;
                        if (entityId == 0) {
                            tracker = TrackerManager.getInstance(this).findTrackerByName(notificationName);
                            if (tracker != null)
                                entityId = tracker.getId();
                            else
                                continue;
                        } else {
                            tracker = TrackerManager.getInstance(this).findTrackerById(entityId);
                            if (tracker == null)
                                continue;
                        }
                    } else {
                        if (notificationType == NotificationType.NOTIFICATION_PROGRAM_UPDATE) {
                            // Program updates have the notification id put in the entity id slot,
                            // so getView's entity-id-above-0 check and the current-entity id both
                            // carry that value.
                            entityId = notificationId;
                        }
                        // Rows that are not trackers show the title instead of
                        // notificationTypeDetails.
                        notificationName = notificationTitle;
                    }
                    Notification trackerNotification = new Notification(entityId, notificationName, providerName, date, providerMessage, readStatus, -1);
                    trackerNotification.setNotificationId(notificationId);
                    trackerNotification.setNotificationType(notificationType);
                    mNotificationItems.add(trackerNotification);
                }
            } catch (JSONException e) {
                // A JSON error ends the loop; rows added before it stay in the list.
                LogManager.getLogManager(this).log(LogType.ERROR, e);
            }
            // An empty first page adds a placeholder with entity id -1 and notification id -1. getView
            // renders any entity id of 0 or less as the "no notifications" row without a click
            // handler, and getNotificationById never matches -1.
            if (notificationDetails.length() == 0 && pageNumber == 1) {
                Notification trackerNotification = new Notification(-1, getResources().getString(R.string.no_notifications),
                        "", "", "", true, -1);
                trackerNotification.setNotificationId(-1);
                mNotificationItems.add(trackerNotification);
            }
        }

    }

    @Override
    public void onNotifyChange(String taskTag, Object... args) {
        super.onNotifyChange(taskTag, args);
        if (isRunning()) {
            setWaiting(false);
            switch (taskTag) {

                case NotificationDetailTask.TASK_TAG: {
                    setWaiting(false);
                    mLoadingBar.setVisibility(View.GONE);
                    // May be null, which parseNotificationDetails treats as a failed fetch.
                    JSONArray notificationDetails = (JSONArray) args[0];
                    parseNotificationDetails(notificationDetails);
                    if (mNotificationItems != null) {
                        // A new adapter is set even after a failed fetch, so the list shows
                        // whatever mNotificationItems holds.
                        mNotificationAdapter = new NotificationAdapter(this, mNotificationItems);
                        mListView.setAdapter(mNotificationAdapter);
                    }
                    break;
                }

                case "MarkNotificationUnreadTask": {
                    // args[1] is the success flag and args[0] the id list built by the row click,
                    // which always holds a single id; so only element 0 is looked up.
                    Boolean success = (Boolean) args[1];
                    if (mLoadingBar != null && success) {
                        mLoadingBar.setVisibility(View.GONE);
                        Tracker tracker = TrackerManager.getInstance(this).findTrackerById(mTrackerId);
                        @SuppressWarnings("unchecked") ArrayList<Integer> notificationIds = (ArrayList<Integer>) args[0];
                        Notification notification = getNotificationById(notificationIds.get(0));
                        if (notification != null) {
                            // System-generated notifications wait for the protocol trigger before
                            // anything is shown. Other types are marked read and shown at once,
                            // with tracker possibly null.
                            if (notification.getNotificationType() == NotificationType.NOTIFICATION_SYSTEM_GENERATED) {
                                new TriggerProtocolTask(this, notification).execute();
                            } else {
                                setWaiting(false);
                                updateReadNotification();
                                showSelectedNotification(tracker, notification);
                            }
                        }
                    }
                    break;
                }

                case TriggerProtocolTask.TASK_TAG: {
                    Boolean isSuccess = (Boolean) args[1];
                    // On success the read mark is applied, the selection is recorded, unread ids
                    // are reported and the activity closes. On failure nothing happens.
                    if (isSuccess) {
                        updateReadNotification();
                        setWaiting(false);
                        Notification notification = (Notification) args[0];
                        showSelectedNotification(null, notification);
                        setResultIntent();
                        finish();
                    }
                    break;
                }
            }
        }

    }

    /**
     * Linear search of mNotificationItems. Negative ids, such as the -1 of the "no notifications"
     * placeholder, return null without searching.
     */
    private Notification getNotificationById(int notificationId) {
        Notification notification = null;
        if (notificationId > -1) {
            for (Notification mNotification : mNotificationItems) {
                if (mNotification.getNotificationId() == notificationId) {
                    notification = mNotification;
                    break;
                }
            }
        }
        return notification;
    }

    /**
     * Stores the read id and current entity id in Notification's statics, which
     * updateReadNotification and the options menu read later. Tracker types clear the screen and
     * visible flags and open TrackerActivity with the data-source and tracker ids, but only when
     * tracker is non-null. System-generated ones flag the protocol as started on
     * PushNotificationHandler.
     */
    private void showSelectedNotification(Tracker tracker, Notification notification) {
        Notification.setReadNotificationId(notification.getNotificationId());
        Notification.setCurrentEntityId(notification.getEntityIdId());
        if ((notification.getNotificationType() == NotificationType.NOTIFICATION_TRACKER) || notification.getNotificationType() == NotificationType.NOTIFICATION_UPDATE_TRACKER) {
            Notification.setNotificationScreen(false);
            Notification.setNotificationVisible(false);
            if (tracker != null) {
                Intent intent = new Intent(this, TrackerActivity.class);
                intent.putExtra("Tracker_DataSourceId", tracker.getType()
                        .getDataSource().getId());
                intent.putExtra("TrackerId", tracker.getId());
                startActivity(intent);
            }
        } else if (notification.getNotificationType() == NotificationType.NOTIFICATION_SYSTEM_GENERATED) {
            PushNotificationHandler.getInstance(this).setProtocolStarted(true);
        }
    }

    private class NotificationAdapter extends ArrayAdapter<Notification> {
        final SuperActionBarActivity mContext;
        final ArrayList<Notification> mItems;

        NotificationAdapter(SuperActionBarActivity context, ArrayList<Notification> items) {
            super(context, R.layout.tracker_notification_row, items);
            this.mContext = context;
            this.mItems = items;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {

            LayoutInflater inflater = mContext.getLayoutInflater();
            View row = inflater.inflate(R.layout.tracker_notification_row, null);
            String notificationName = mItems.get(pos).getNotificationName();

            long entityId = mItems.get(pos).getEntityIdId();
            final Tracker tracker = TrackerManager.getInstance(mContext).findTrackerById(entityId);
            Drawable imageDrawable = mContext.getResources().getDrawable(R.drawable.ic_form);
            String senderNameToken = "By ";

            // Tracker rows use the form-type icon only when the tracker has at least one target,
            // and keep ic_form otherwise. Every other type gets the system icon and a "From "
            // prefix in place of "By ".
            if ((mItems.get(pos).getNotificationType() == NotificationType.NOTIFICATION_TRACKER) || mItems.get(pos).getNotificationType() == NotificationType.NOTIFICATION_UPDATE_TRACKER) {
                if (tracker != null && tracker.getTargets() != null && tracker.getTargets().size() > 0) {
                    imageDrawable = TrackerManager.getInstance(mContext).getIconForFormType(tracker.getType().getLogName());
                }
            } else {
                imageDrawable = mContext.getResources().getDrawable(R.drawable.system_notification_icon);
                senderNameToken = "From ";
            }

            // Underscores become spaces, for example "Daily_Steps" becomes "Daily Steps".
            if (notificationName.contains("_"))
                notificationName = notificationName.replaceAll("_", " ");

            // Entity ids of 0 or less mark the placeholder. Real rows get the full layout and a
            // pale blue background while unread, white once read.
            if (mItems.get(pos).getEntityIdId() > 0) {
                if (!mItems.get(pos).getReadStatus()) {
                    row.setBackgroundColor(Color.rgb(227, 232, 242));
                } else {
                    row.setBackgroundColor(Color.WHITE);
                }
                ImageView iconView = (ImageView) row.findViewById(R.id.tracker_icon);
                iconView.setImageDrawable(imageDrawable);

                TextView trackerNameView = (TextView) row.findViewById(R.id.tracker_name);
                trackerNameView.setText(notificationName);

                TextView configureDate = (TextView) row.findViewById(R.id.date);
                try {
                    // getTime returns null when the timestamp cannot be parsed, and the date view
                    // is then left unset. Every comma in the text is replaced with " at".
                    String messageTime = getTime(mItems.get(pos).getConfigureDate());
                    if (messageTime != null) {
                        messageTime = messageTime.replace(",", " at");
                        configureDate.setText(messageTime);
                    }
                } catch (Exception e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                }

                TextView providerNameView = (TextView) row.findViewById(R.id.provider_name);
                providerNameView.setText(senderNameToken + mItems.get(pos).getProviderName());

                TextView providerMessageView = (TextView) row.findViewById(R.id.provider_msg);
                providerMessageView.setText(mItems.get(pos).getProviderMessage());
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Setting clickable to false blocks repeat taps on this row view while
                        // MarkNotificationUnreadTask runs.
                        if (v.isClickable()) {
                            v.setClickable(false);
                            ArrayList<Integer> notificationIds = new ArrayList<>();
                            notificationIds.add(mItems.get(pos).getNotificationId());
                            if (tracker != null)
                                mTrackerId = tracker.getId();
                            new MarkNotificationUnreadTask(mContext, notificationIds).execute();
                        }
                    }
                });
            } else {
                row.findViewById(R.id.tracker_icon).setVisibility(View.GONE);
                TextView trackerNameView = (TextView) row.findViewById(R.id.tracker_name);
                trackerNameView.setText(mContext.getResources().getString(R.string.no_notifications));
                trackerNameView.setTextSize(20);
                trackerNameView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                row.findViewById(R.id.forward_arrow).setVisibility(View.GONE);
            }

            return row;
        }

        /**
         * Parses the server timestamp in the device's default time zone and formats it with
         * DateUtils. Returns null on ParseException.
         */
        private String getTime(String time) {

            String prettyTime = null;
            try {
                TimeZone zone = TimeZone.getDefault();
                long date = DateUtils.serverDateTimeToMillis(time, zone);
                prettyTime = DateUtils.prettifyDateTime(mContext, date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return prettyTime;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the read mark on return, for example from TrackerActivity, because
        // showSelectedNotification recorded the read id before leaving.
        updateReadNotification();
    }

    @Override
    protected void onPause() {
        // Clearing the flag while paused means later pushes see the list as not on screen.
        Notification.setNotificationVisible(false);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home reports the unread ids before closing the activity.
                setResultIntent();
                finish();
                return true;
            case R.id.edit:
                if (mSaveCancel != null) {
                    mSaveCancel.onEdit();
                }
                break;
            case R.id.save:
                if (mSaveCancel != null) {
                    mSaveCancel.onSave();
                }
                break;
            case R.id.cancel:
                if (mSaveCancel != null) {
                    mSaveCancel.onCancel();
                }
                break;
        }
        // Edit, save and cancel break here instead of returning, so the superclass still sees
        // those items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes Back, so the default back handling never runs. Back always
            // reports unread ids and closes the activity.
            case KeyEvent.KEYCODE_BACK:
                setResultIntent();
                finish();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Collects the ids of every unread row. If there are none, nothing is sent. A caller that set
     * FROM_HOMEACTIVITY gets them as an OK result; otherwise they go out in the
     * UPDATE_NOTIFICATION_UNREAD_COUNT broadcast.
     */
    private void setResultIntent() {
        Intent notificationIntent = new Intent();
        ArrayList<Integer> notificationIds = new ArrayList<>();
        if (mNotificationItems != null && mNotificationItems.size() > 0) {
            for (Notification notification : mNotificationItems) {
                if (!notification.getReadStatus()) {
                    notificationIds.add(notification.getNotificationId());
                }
            }
        }

        if (notificationIds.size() > 0) {
            notificationIntent.putIntegerArrayListExtra("notificationIds", notificationIds);

            if (getIntent() != null && getIntent().getBooleanExtra("FROM_HOMEACTIVITY", false)) {
                setResult(RESULT_OK, notificationIntent);
            } else {
                notificationIntent.setAction("com.renmevex.renmevex.UPDATE_NOTIFICATION_UNREAD_COUNT");
                sendBroadcast(notificationIntent);
            }
        }
    }

    private class NotificationDetailTask extends AsyncTask<Object, Void, JSONArray> {

        public static final String TASK_TAG = "NotificationDetailTask";
        final SuperActionBarActivity mContext;

        public NotificationDetailTask(SuperActionBarActivity context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setWaiting is cleared again in onNotifyChange when the result is handled.
            setWaiting(true);
        }

        @Override
        protected JSONArray doInBackground(Object... params) {
            final FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(mContext);
            JSONArray notificationDetails = null;
            try {
                // The window ends today at 23:59:00 local time and starts 120 standard days (120 ×
                // 24 hours) earlier. An end at 23:59:00 on one day gives a start at 23:59:00 on
                // the day 120 days before.
                long endDate = System.currentTimeMillis();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(endDate);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 0);
                endDate = calendar.getTimeInMillis();
                long startDate = new DateTime(endDate)
                        .withDurationAdded(Days.
                                ONE.toStandardDuration(), -120).getMillis();

                // Asks for at most 20 notifications, the same size parseNotificationDetails
                // compares against to decide on showing the load-more button.
                notificationDetails = handler.handleNotifications(ProgramService.getInstance(mContext).getNotifications(startDate, endDate, 20, false));
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }

            return notificationDetails;
        }

        @Override
        protected void onPostExecute(JSONArray notificationDetails) {
            // Runs on the main thread and hands the array, or null after a failure, to the
            // activity's dispatcher.
            onNotifyChange(TASK_TAG, notificationDetails);
            super.onPostExecute(notificationDetails);
        }
    }

    private class TriggerProtocolTask extends AsyncTask<Void, Void, Boolean> {

        public static final String TASK_TAG = "TriggerProtocolTask";
        final SuperActionBarActivity mContext;
        final Notification mNotification;

        public TriggerProtocolTask(SuperActionBarActivity context, Notification notification) {
            mContext = context;
            mNotification = notification;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                final FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(mContext);
                final DecisionEngineService service = DecisionEngineService.getInstance(mContext);
                // Sends the notification to DecisionEngineService.triggerProtocol and lets
                // handleTriggerProtocol decide success. Any exception leaves the result false.
                success = handler.handleTriggerProtocol(service.triggerProtocol(mNotification));
            } catch (Exception e) {
                Log.e("trigger protocol error", "Error occured", e);
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Passes the notification along with the flag, because the TriggerProtocolTask branch
            // of onNotifyChange reads it from args[0].
            mContext.onNotifyChange(TASK_TAG, mNotification, success);
            super.onPostExecute(success);
        }
    }

    /**
     * Splits on single spaces and uppercases the first character of each word, adding a trailing
     * space. For example, "daily steps" becomes "Daily Steps ". An empty word, from two spaces in
     * a row or an empty input, makes substring(0, 1) throw.
     */
    private String capitalizeWords(String example) {
        String words[] = example.split(" ");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            builder.append(word.substring(0, 1).toUpperCase());
            builder.append(word.substring(1));
            builder.append(" ");
        }
        return builder.toString();
    }
}
