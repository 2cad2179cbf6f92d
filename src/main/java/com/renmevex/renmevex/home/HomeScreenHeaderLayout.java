/*
 * Builds the home screen header: a journal filter summary bar, a checklist of reminder rows, a
 * pager of badge pages, and a WebView content panel. Reminders and badges load in two steps. The
 * refresh methods fetch data, on a worker thread where needed, and report to the host activity
 * through onNotifyChange with a task tag. displayReminders and buildBadgesView then render the
 * data into the header. mReminders is shared between the reminder task and displayReminders.
 * mBadgePageLayoutList is shared by buildBadgesView, the pager adapter and getBadgePages. The host
 * must be a SuperActionBarActivity, and several handlers also cast it to HomeActivity.
 */
package com.renmevex.renmevex.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.swipedismiss.SwipeDismissTouchListener;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.journalfilters.MenuLogListFilters;
import com.renmevex.renmevex.leftmenuitems.ContentDownloadListener;
import com.renmevex.renmevex.leftmenuitems.ContentPanelActivity;
import com.renmevex.renmevex.leftmenuitems.DownloadContentTask;
import com.renmevex.renmevex.reminders.ReminderRow;
import com.renmevex.renmevex.tour.TourPagerIndicator;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.trackers.layouts.BadgeLayout;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.ReminderService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Badge;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.MealType;
import com.renmevex.renmevex.vibrentservice.entitiy.Reminder;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import com.renmevex.renmevex.vibrentservice.util.TextFormatter;
import com.renmevex.renmevex.vibrentservice.util.UserPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener only for the show-reminders toggle; every other control gets an
 * anonymous listener in initializeViews.
 */
public class HomeScreenHeaderLayout extends FrameLayout implements View.OnClickListener {

    private static final String CONTENT_URL = "http://content-loader.example/debug";
    private static final String BCSP_URL = BaseService.SCHEME + "://" + BaseService.HOST + "/webservices/rss/programRssContent?programCode=BCSP";
    /**
     * The first child of this container is kept when rows are rebuilt, because displayReminders
     * removes only the children after index 0; it also holds the checklist_header text.
     */
    private LinearLayout mChecklistContainer;
    /**
     * Replaced as a whole on a worker thread by RefreshReminderTask and read on the UI thread by
     * displayReminders; it starts empty, so rendering before any refresh shows no rows.
     */
    private List<Reminder> mReminders;
    private WebView		mContentPanel;
    private LinearLayout mBadgesContainer;
    private ViewPager mBadgePager = null;
    private TourPagerIndicator mIndicator = null;
    /**
     * Null until the first buildBadgesView call with a non-null list; the adapter reports zero
     * pages while it is null, and getBadgePages hands out this same list.
     */
    private List<LinearLayout> mBadgePageLayoutList = null;
    // number of badges on each badge page
    private final int mNumberOfBadgesOnPage = 3;
    private TextView mShowReminders;
    private TextView mFilterName;
    private ImageView mCancelFilter;
    /**
     * False caps the checklist at four rows; true shows every eligible reminder. The toggle in
     * onClick flips it.
     */
    private boolean mShowMore;
    private LinearLayout filter_txt_layout;

    /**
     * Every constructor keeps the activity and builds the views at once; the activity type is
     * needed to start activities for a result, reach its fragment manager and receive
     * onNotifyChange callbacks.
     */
    public HomeScreenHeaderLayout(SuperActionBarActivity context) {
        super(context);
        mContext = context;
        initializeViews();
    }

    public HomeScreenHeaderLayout(SuperActionBarActivity context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initializeViews();
    }

    public HomeScreenHeaderLayout(SuperActionBarActivity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initializeViews();
    }

    private static final String TAG = "HomeScreenHeaderLayout";
    private SuperActionBarActivity mContext;

    /**
     * Must run before any other method, because every view field is assigned here. The layout is
     * inflated without a parent and then added as the only child of this FrameLayout, and all
     * later lookups search through it.
     */
    private void initializeViews() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.homescreen_header_layout, null);
        addView(view);

        mChecklistContainer = (LinearLayout) findViewById(R.id.checklist_container);

        filter_txt_layout = (LinearLayout) findViewById(R.id.filter_layout);

        // Tapping the filter summary bar opens the journal filter screen.
        filter_txt_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchaJournalIntent=new Intent(mContext, MenuLogListFilters.class);
                // The result returns to the host activity with request code JOURNAL_FILTER.
                mContext.startActivityForResult(launchaJournalIntent, HomeActivity.JOURNAL_FILTER);
            }
        });
        mBadgesContainer = (LinearLayout) findViewById(R.id.badges_container);
        mContentPanel = (WebView) findViewById(R.id.content_panel);


        mShowReminders = (TextView) findViewById(R.id.txt_show_reminders);
        mFilterName = (TextView) findViewById(R.id.txt_filter_name);
        mCancelFilter = (ImageView) findViewById(R.id.img_cancel_filter);

        mBadgePager = (ViewPager) findViewById(R.id.badge_pager);
        // The adapter is attached before any pages exist; getCount returns 0 until buildBadgesView
        // fills mBadgePageLayoutList.
        mBadgePager.setAdapter(mBadgePagerAdapter);
        mBadgePager.setOnPageChangeListener(mPageListener);
        // The HTML loaded into the content panel may run scripts, use DOM storage and open windows
        // without a user gesture.
        mContentPanel.getSettings().setJavaScriptEnabled(true);
        mContentPanel.getSettings().setDomStorageEnabled(true);
        mContentPanel.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mContentPanel.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if(!url.contains("about:blank") && !url.equals("")) {
                    Intent in = new Intent(getContext(), ContentPanelActivity.class);
                    in.putExtra("url_string", url);
                    in.putExtra("from_content_panel", true);
                    in.putExtra("baseData", HomeActivity.getContentHtml());
                    getContext().startActivity(in);
                }

                return true;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                // -2 is WebViewClient.ERROR_HOST_LOOKUP; on that error the panel is blanked
                // instead of showing the WebView's own error page.
                if(errorCode == -2) {
                    view.loadUrl("about:blank");
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Any certificate error ends the load; the handler is cancelled after the default
                // handling runs.
                super.onReceivedSslError(view, handler, error);
                handler.cancel();
            }
        });
        mContentPanel.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                File tempFile = null;
                String fileName = ContentDownloadListener.fileNameOf(contentDisposition, mimeType);
                if(fileName.length() > 0) {
                    File externalDir = mContext.getExternalFilesDir(null);
                    if (externalDir == null) {
                        return;
                    }
                    String baseDir = externalDir.getAbsolutePath();
                    tempFile = new File(baseDir + "/", fileName);

                    try {
                        // The trailing separator makes the prefix test exact: a name such as ../x
                        // resolves outside the directory and is refused, and a sibling directory
                        // whose name merely starts with the same text does not match either.
                        String basePath = new File(baseDir).getCanonicalPath() + File.separator;
                        if (!tempFile.getCanonicalPath().startsWith(basePath)) {
                            return;
                        }

                        // An existing file of the same name is replaced by a new empty one before
                        // the download starts; the boolean results of delete and createNewFile are
                        // not checked.
                        if (tempFile.exists()) {
                            tempFile.delete();
                            tempFile.createNewFile();
                        }
                    } catch (Exception exp) {
                        LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
                        return;
                    }
                }
                // Copied into a final local so both popup listeners can capture it.
                final File f = tempFile;
                android.app.FragmentManager fm = mContext.getFragmentManager();
                final com.renmevex.renmevex.util.PopupWindow chooserDialog = new com.renmevex.renmevex.util.PopupWindow();
                // The positive button downloads and then opens the file with ACTION_VIEW; the
                // negative button downloads and then shares it with ACTION_SEND. Each starts its
                // task before dismissing the popup.
                chooserDialog.setPositiveListner(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        DownloadContentTask task = new DownloadContentTask(mContext, url, f, mimeType, Intent.ACTION_VIEW, "Share File", false);
                        task.execute();
                        chooserDialog.dismiss();
                    }
                });
                chooserDialog.setNegativeListner(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        DownloadContentTask task = new DownloadContentTask(mContext, url, f, mimeType, Intent.ACTION_SEND, "Share File", false);
                        task.execute();
                        chooserDialog.dismiss();
                    }
                });
                chooserDialog.show(fm, "Select Action");
            }
        });
        // The show-reminders label is routed through this class's own onClick switch.
        mShowReminders.setOnClickListener(this);

        ImageView addLog = (ImageView) findViewById(R.id.add_log);
        addLog.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // Log entry options open only when the host is a HomeActivity; under any other
                // host the tap does nothing.
                if (mContext instanceof HomeActivity) {

                    ((HomeActivity)mContext).launchLogEntryOptions();

                }

            }
        });

        // Clearing the filter hides the bar and resets the journal filter, form filters, meal type
        // filters and sensor filters on the stored profile. It then saves both the filter state
        // and the profile and asks HomeActivity to reload the journal.
        mCancelFilter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                filter_txt_layout.setVisibility(View.GONE);
                Profile profile = Profile.fromPreferences(mContext);
                // Sets the journal filter to an empty name with id -1.
                profile.setJournalFilter("", -1L);
                profile.clearFilters();
                profile.clearMealTypeFilters();
                profile.clearmSensorFilters();
                profile.clearFilterPrefs(mContext);
                profile.saveFilterChanges(mContext);
                profile.saveChanges(mContext);
                ((HomeActivity) mContext).refreshJournal();
            }
        });

        // With an empty list and show-more off, the first displayReminders call renders no rows,
        // and later renders cap at four.
        mReminders = new ArrayList<Reminder>();
        mShowMore = false;
    }

    /**
     * A call made while the previous reminder task is running is dropped, not queued. Otherwise a
     * fresh task is created, since an AsyncTask instance can execute only once. The count travels
     * as a String and is parsed back inside the task.
     */
    public void refreshReminders(int count) {
        if (mRefreshReminderTask.getStatus() != AsyncTask.Status.RUNNING) {
            mRefreshReminderTask = new RefreshReminderTask();
            mRefreshReminderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(count));
        }
    }

    /**
     * Cached badges are rendered at once on the calling thread; only a null or empty cache starts
     * a background fetch. A new task object is created even when the cache is used, but it is not
     * executed, so its PENDING status lets the next call through.
     */
    public void refreshBadges() {
        if (mRefreshBadgesTask.getStatus() != AsyncTask.Status.RUNNING) {
            mRefreshBadgesTask = new RefreshBadgesTask();
            List<Badge> badges = TrackerManager.getInstance(mContext).getCachedBadges();
            if(badges == null || badges.size() == 0) {
                mRefreshBadgesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                buildBadgesView(badges);
            }
        }

    }

    /**
     * This first instance is never executed; its PENDING status lets the first refreshReminders
     * call pass the RUNNING check.
     */
    private RefreshReminderTask mRefreshReminderTask = new RefreshReminderTask();

    /**
     * Calls syncReminders, then replaces mReminders with the manager's checklist, both on a worker
     * thread. It does not render anything: onPostExecute only notifies the host, which decides
     * when to call displayReminders.
     */
    public class RefreshReminderTask extends AsyncTask<Object, Void, Boolean> {

        public final static String TASK_TAG = "RefreshReminderTask";
        private int mCount;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Defaults to -1 when no argument is given or parsing fails: "5" gives 5, while "abc"
            // is logged and leaves -1.
            mCount = -1;
            if (params.length > 0) try {
                mCount = Integer.parseInt((String) params[0]);
            } catch (Exception exp) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
            }
            ReminderManager.getInstance(mContext).syncReminders();
            // This assignment happens off the UI thread; displayReminders reads the field on the
            // UI thread.
            mReminders = ReminderManager.getInstance(getContext()).getChecklist();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // The status is always true, because doInBackground has no path that returns false.
            mContext.onNotifyChange(TASK_TAG, status);
        }
    }

    /**
     * Hides the loading views, sorts the badges by title and builds one BadgeLayout per badge,
     * with info text and an in-range status chosen by reading type and tracker type. It groups
     * them into pages of three, rebuilds the page indicator and reattaches the pager adapter. A
     * null list only hides the loading views and leaves the pages unchanged.
     */
    public void buildBadgesView(List<Badge> badges) {
        mBadgesContainer.findViewById(R.id.badges_loading).setVisibility(GONE);
        mBadgesContainer.findViewById(R.id.badges_loading_text).setVisibility(GONE);
        LinearLayout.LayoutParams badgeLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object with an 8dp right margin is shared by every badge view in this
        // build.
        badgeLayoutParams.setMargins(0, 0, ImageUtils.dpToPixels(getContext(), 8), 0);
        if (badges != null) {
            mBadgePageLayoutList = new ArrayList<LinearLayout>();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Build up a list of badges
            int badgeCounter = 0;
            LinearLayout pageView = null;

            if (badges != null && badges.size() > 0) {
                IgnoreCaseComparator icc = new IgnoreCaseComparator();
                // The list passed in is sorted in place, by title, ignoring case.
                Collections.sort(badges, icc);
            }
            for (final Badge badge : badges) {
                // Starts as the goal unit's server string, or empty without a unit;
                // weekly-calculated trackers get "/week" appended, so an empty unit becomes just
                // "/week".
                String unitString = "";
                if (badge.getGoalUnit() != null) {
                    unitString = badge.getGoalUnit().getServerString();
                }
                if (badge.getTracker().getType().getWeeklyCalculation()) {
                    unitString += "/week";
                }

                BadgeLayout badgeLayout = new BadgeLayout(mContext);
                badgeLayout.setBadge(badge);

                // When a log-entry form matches the badge title, the Badge object itself is
                // retitled with the form title, or with the form type's name when that title is
                // empty; later code and the sort in the next build see the new title.
                if (!badge.getTitle().isEmpty())
                {
                    FormCategory logEntryCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
                    Form form = Form.findFormByName (mContext, badge.getTitle(), logEntryCategory, Boolean.FALSE);
                    if (form != null && form.getTitle() != null) {
                        if (!form.getTitle().isEmpty())
                            badge.setTitle(form.getTitle());
                        else
                            badge.setTitle(form.getType().getName());
                    }
                }

                if (!badge.getTitle().isEmpty()) {
                    badgeLayout.setTitle(badge.getTitle());
                }
                // Non-empty badge text from the badge wins: it becomes the info line and the
                // status is set to null, so none of the limit checks below run.
                if (!badge.getText().equals("")) {
                    badgeLayout.setInfo(badge.getText());
                    badgeLayout.setStatus(null);
                } else {
                    // Only the tracker's first target is checked. For a boolean target, an
                    // imperial reading of 0 shows "No" and anything else shows "Yes"; the status
                    // is true only when the reading equals the upper limit.
                    if(badge.getTracker().getTargets().get(0).isBooleanTarget() )
                    {
                        badgeLayout.setInfo(badge.getReadingImperial() == 0 ? "No" : "Yes");
                        badgeLayout.setStatus(badge.getReadingImperial() == badge.getUpperLimit());
                    }
                    else if (badge.getGoalUnit() != null && badge.getGoalUnit().isMetric()) {
                        if (badge.getUpperLimitMetric() != -1 && badge.getLowerLimitMetric() != -1) {
                            badgeLayout.setInfo(TextFormatter.prettifyNumber(badge.getReadingMetric(), true) + " " + unitString);
                            badgeLayout.setStatus(badge.getReadingMetric() <= badge.getUpperLimitMetric() &&
                                    badge.getReadingMetric() >= badge.getLowerLimitMetric());
                        } else if (badge.getUpperLimitMetric() != -1) {
                            badgeLayout.setInfo(TextFormatter.prettifyNumber(badge.getReadingMetric(), true) + " " + unitString);
                            badgeLayout.setStatus(badge.getReadingMetric() <= badge.getUpperLimitMetric());
                        } else if (badge.getLowerLimitMetric() != -1) {
                            badgeLayout.setInfo(TextFormatter.prettifyNumber(badge.getReadingMetric(), true) + " " + unitString);
                            badgeLayout.setStatus(badge.getReadingMetric() >= badge.getLowerLimitMetric());
                        }
                    } else {
                        // First check if we have an upper and lower limit to calculate the in range status
                        if (badge.getUpperLimit() != -1 && badge.getLowerLimit() != -1) {
                            // The same three limit cases are used with the imperial reading and
                            // limits; the unit text is appended only when the badge has a goal
                            // unit.
                            if (badge.getGoalUnit() != null) {
                                badgeLayout.setInfo(TextFormatter.prettifyNumber(badge.getReadingImperial(), true) + " " + unitString);
                            } else {
                                badgeLayout.setInfo(TextFormatter.prettifyNumber(badge.getReadingImperial(), true));
                            }
                            badgeLayout.setStatus(badge.getReadingImperial() <= badge.getUpperLimit() &&
                                    badge.getReadingImperial() >= badge.getLowerLimit());
                        } else if (badge.getUpperLimit() != -1) {
                            if (badge.getGoalUnit() != null) {
                                badgeLayout.setInfo(TextFormatter.prettifyNumber(badge.getReadingImperial(), true) + " " + unitString);
                            } else {
                                badgeLayout.setInfo(TextFormatter.prettifyNumber(badge.getReadingImperial(), true));
                            }
                            badgeLayout.setStatus(badge.getReadingImperial() <= badge.getUpperLimit());
                        } else if (badge.getLowerLimit() != -1) {
                            if (badge.getGoalUnit() != null) {
                                badgeLayout.setInfo(TextFormatter.prettifyNumber(badge.getReadingImperial(), true) + " " + unitString);
                            } else {
                                badgeLayout.setInfo(TextFormatter.prettifyNumber(badge.getReadingImperial(), true));
                            }
                            badgeLayout.setStatus(badge.getReadingImperial() >= badge.getLowerLimit());
                        }
                    }
                    // If sleep, convert minutes to hours and minutes
                    if (badge.getReadingType().getLabel().compareToIgnoreCase("SLEEP_DURATION_IN_MINUTES") == 0) {
                        // Overrides the info set above but keeps the status. The reading is
                        // rounded from the metric or imperial value to match the unit, so 455
                        // minutes gives 455/60 = 7 and 455%60 = 35, printed with the unit texts
                        // looked up for HR and MIN.
                        int value;
                        if (badge.getGoalUnit() != null && badge.getGoalUnit().isMetric()) {
                            value = Math.round(badge.getReadingMetric());
                        } else {
                            value = Math.round(badge.getReadingImperial());
                        }
                        String hms = String.format("%d %s %d %s", value / 60, GoalUnit.getUnitByServerString(mContext, "HR"),
                                value % 60, GoalUnit.getUnitByServerString(mContext, "MIN"));
                        badgeLayout.setInfo(hms);
                    } else if (badge.getReadingType().getLabel().compareToIgnoreCase("SYSTOLIC") == 0
                            || badge.getReadingType().getLabel().compareToIgnoreCase("DIASTOLIC") == 0) {
                        // For blood pressure the imperial reading is taken as systolic and the
                        // metric reading as diastolic. When both are negative, a record prompt is
                        // shown with a null status. Otherwise systolic is checked against the
                        // imperial limits and diastolic against the metric limits, and both must
                        // be in range. The info reads like 120.0/80.0 followed by the unit string,
                        // since the floats are concatenated directly.
                        float systolicValue = badge.getReadingImperial();
                        float diastolicValue = badge.getReadingMetric();
                        if (systolicValue < 0 && diastolicValue < 0) {
                            badgeLayout.setStatus(null);
                            badgeLayout.setInfo(mContext.getString(R.string.lbl_record));
                        } else {
                            boolean systolicInRange = false;
                            boolean diastolicInRange = false;
                            if (systolicValue >= badge.getLowerLimit() && systolicValue <= badge.getUpperLimit()) {
                                systolicInRange = true;
                            }
                            if (diastolicValue >= badge.getLowerLimitMetric() && diastolicValue <= badge.getUpperLimitMetric()) {
                                diastolicInRange = true;
                            }
                            badgeLayout.setStatus(systolicInRange & diastolicInRange);
                            String badgeInfo = systolicValue + "/" + diastolicValue
                                    + " " + badge.getGoalUnit().getServerString();
                            badgeLayout.setInfo(badgeInfo);
                        }
                    }
                    else if(badge.getTracker() != null && badge.getTracker().getType().getBadgeLogic() == Badge.BADGE_CALCULATION.COUNT) {
                        int i = (int) badge.getReadingMetric();
                        // Uses the metric reading when the unit is metric or missing, and the
                        // imperial reading otherwise, truncated to int; any positive count is in
                        // range, so a reading of 3.7 shows "3 COUNT" with status true.
                        int count;
                        if (badge.getGoalUnit() != null) {
                            if (badge.getGoalUnit().isMetric()) {
                                count = (int) badge.getReadingMetric();
                            } else {
                                count = (int) badge.getReadingImperial();
                            }
                        } else {
                            count = (int) badge.getReadingMetric();
                        }
                        badgeLayout.setStatus(count > 0);
                        String badgeInfo = String.valueOf(count) + " COUNT";
                        badgeLayout.setInfo(badgeInfo);
                    }
                    // These tracker-type rules run last, so they overwrite the info and status set
                    // above. For exercise, an imperial reading of 1 means complete and 0 means
                    // incomplete; any other value keeps the earlier result.
                    if (badge.getTracker() != null) {
                        if (badge.getTracker().getType().getDataSource() == FormType.DataSource.EXERCISE) {
                            if (badge.getReadingImperial() == 1) {
                                badgeLayout.setInfo("complete");
                                badgeLayout.setStatus(true);
                            } else if (badge.getReadingImperial() == 0) {
                                badgeLayout.setInfo("incomplete");
                                badgeLayout.setStatus(false);
                            }
                        } else if (badge.getTracker().getType().getDataSource().getId() == FormType.DataSource.MEDICATION.getId()) {
                            if (badge.getGoalUnit().isMetric()) {
                                if (badge.getReadingMetric() == 1) {
                                    badgeLayout.setStatus(true);
                                } else if (badge.getReadingMetric() == 0) {
                                    badgeLayout.setStatus(false);
                                } else if (badge.getReadingMetric() == 2) {
                                    badgeLayout.setStatus(null);
                                }
                            } else {
                                if (badge.getReadingImperial() == 1) {
                                    badgeLayout.setStatus(true);
                                } else if (badge.getReadingImperial() == 0) {
                                    badgeLayout.setStatus(false);
                                } else if (badge.getReadingImperial() == 2) {
                                    badgeLayout.setStatus(null);
                                }
                            }
                            badgeLayout.setInfo(badge.getTracker().getName());
                        } else if (badge.getTracker().getType().getLabel().compareToIgnoreCase("WOUND_DRESSING_TRACKER") == 0) {
                            // Wound dressing compares the imperial total with the tracker's
                            // reminder count: -1 gives null status, an equal count gives true, and
                            // anything else gives false, so 2 of 3 reminders gives false.
                            int total = (int) badge.getReadingImperial();
                            if (total == -1)
                                badgeLayout.setStatus(null);
                            else if (total == badge.getTracker().getReminders().size()) {
                                badgeLayout.setStatus(true);
                            } else {
                                badgeLayout.setStatus(false);
                            }
                        } else if (badge.getTracker().getType().getDataSource() == FormType.DataSource.FOOD) {
                            // Food picks the metric or imperial reading by unit but compares it
                            // with the imperial limits, and -1 means no reading and skips the
                            // block. With limits 1200 to 2000, a reading of 2150.5 gives false and
                            // "150.50 over", and 1000 gives "200.00 under". A reading exactly
                            // equal to a lone limit leaves the earlier info in place.
                            float reading = 0.0f;
                            if (badge.getGoalUnit().isMetric()) {
                                reading = badge.getReadingMetric();
                            } else {
                                reading = badge.getReadingImperial();
                            }
                            if (reading != -1) {
                                if (badge.getUpperLimit() != -1 && badge.getLowerLimit() != -1) {
                                    badgeLayout.setStatus(reading <= badge.getUpperLimit() && reading >= badge.getLowerLimit());
                                    if (reading > badge.getUpperLimit()) {
                                        badgeLayout.setInfo(String.format("%.2f", (reading - badge.getUpperLimit())) + " over");
                                    } else if (reading < badge.getLowerLimit()) {
                                        badgeLayout.setInfo(String.format("%.2f", (badge.getLowerLimit() - reading)) + " under");
                                    } else if (reading >= badge.getLowerLimit() && reading <= badge.getUpperLimit()) {
                                        badgeLayout.setInfo(String.format("%.2f", reading));
                                    }
                                } else if (badge.getUpperLimit() != -1 && badge.getLowerLimit() == -1) {
                                    badgeLayout.setStatus(reading <= badge.getUpperLimit());
                                    if (reading > badge.getUpperLimit()) {
                                        badgeLayout.setInfo(String.format("%.2f", (reading - badge.getUpperLimit())) + " over");
                                    } else if (reading < badge.getUpperLimit()) {
                                        badgeLayout.setInfo(String.format("%.2f", reading));
                                    }
                                } else {
                                    badgeLayout.setStatus(reading >= badge.getLowerLimit());
                                    if (reading > badge.getLowerLimit()) {
                                        badgeLayout.setInfo(String.format("%.2f", reading));
                                    } else if (reading < badge.getLowerLimit()) {
                                        badgeLayout.setInfo(String.format("%.2f", (badge.getLowerLimit() - reading)) + " under");
                                    }
                                }
                            }
                        }
                    }
                }

                // The icon is looked up for every badge by its tracker type's log name, whichever
                // branch set the text.
                Drawable icon = TrackerManager.getInstance(mContext).getIconForFormType(badge.getTracker().getType().getLogName());
                badgeLayout.setIcon(icon);

                badgeLayout.setLayoutParams(badgeLayoutParams);
                // Pages fill lazily: a page container is inflated when the first badge of a page
                // arrives. It is closed when the count reaches a multiple of three or the last
                // badge, so seven badges close pages at 3, 6 and 7, giving pages of 3, 3 and 1.
                badgeCounter++;

                if (pageView == null) {
                    pageView = (LinearLayout) inflater.inflate(R.layout.badge_page_container, null);
                }

                LinearLayout list = (LinearLayout) pageView.findViewById(R.id.badge_page);
                list.addView(badgeLayout);

                if (badgeCounter % mNumberOfBadgesOnPage == 0 || badgeCounter == badges.size()) {
                    mBadgePageLayoutList.add(pageView);
                    pageView = null;
                }
            }

            // initializing the indicator
            mIndicator = new TourPagerIndicator(mContext, mBadgePageLayoutList.size());
            // A new indicator is built on every call; the indicator slot is emptied first, so
            // earlier indicators do not pile up.
            mIndicator.setCount(mBadgePageLayoutList.size());
            mIndicator.setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout) findViewById(R.id.indicator);
            layout.removeAllViews();
            layout.addView(mIndicator);
            mIndicator.setIndicator(mBadgePager.getCurrentItem());

            // In case there in only one page, don't show the indicators
            if (mBadgePageLayoutList.size() == 1) {
                mIndicator.setVisibility(View.GONE);
            }
            // Zero pages, as from an empty list, hides both the badge container and its header.
            if (mBadgePageLayoutList.size() == 0) {
                mBadgesContainer.setVisibility(GONE);
                findViewById(R.id.badge_header).setVisibility(GONE);
            }
            else {
                mBadgesContainer.setVisibility(VISIBLE);
                findViewById(R.id.badge_header).setVisibility(VISIBLE);
            }
            mBadgePager.setVisibility(VISIBLE);
            // Reattaching the adapter makes the pager drop its old page views and request the new
            // pages from mBadgePageLayoutList.
            mBadgePager.setAdapter(mBadgePagerAdapter);
            mIndicator.setIndicator(mBadgePager.getCurrentItem());

            mBadgePagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the panel and loads about:blank so the previous content stops showing.
     */
    public void clearContentPanel() {
        mContentPanel.setVisibility(View.GONE);
        mContentPanel.loadUrl("about:blank");
    }

    /**
     * Relative links in the HTML resolve against BaseService.BASE_URI; taps on them then go
     * through shouldOverrideUrlLoading into ContentPanelActivity.
     */
    public void loadContentPanel(String strHtml) {
        mContentPanel.setVisibility(View.VISIBLE);
        mContentPanel.getSettings().setJavaScriptEnabled(true);
        mContentPanel.loadDataWithBaseURL(BaseService.BASE_URI.toString(), strHtml, "text/html", "UTF-8", null);

    }


    /**
     * Like the reminder task field, this unexecuted instance lets the first refreshBadges call
     * pass the RUNNING check.
     */
    private RefreshBadgesTask mRefreshBadgesTask = new RefreshBadgesTask();

    /**
     * Fetches badges from TrackerManager on a worker thread and hands the list to the host through
     * onNotifyChange; it does not call buildBadgesView itself.
     */
    public class RefreshBadgesTask extends AsyncTask<String, Void, Boolean> {

        public final static String TASK_TAG = "RefreshBadgesTask";
        private List<Badge> mBadges;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            mBadges = TrackerManager.getInstance(mContext).getBadges();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            mContext.onNotifyChange(TASK_TAG, mBadges);
        }
    }


    /**
     * Clicking the toggle flips mShowMore and sets the label to the opposite action: "view less"
     * after expanding, "view more" after collapsing. It then re-renders the checklist.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_show_reminders:

                if (mShowMore) {
                    mShowReminders.setText(mContext.getText(R.string.lbl_view_more));
                    mShowMore = mShowMore ? false : true;
                    displayReminders();
                } else {
                    mShowReminders.setText(mContext.getText(R.string.lbl_view_less));
                    mShowMore = mShowMore ? false : true;
                    displayReminders();

                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the filter summary from the stored profile, sensor filters first and then form
     * filters, and shows or hides the filter bar. It then rebuilds the checklist rows from
     * mReminders, respecting mShowMore.
     */
    public void displayReminders() {

        FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
        Form form;
        Profile profile = Profile.fromPreferences(mContext);
        StringBuilder filterNames = new StringBuilder("");
        // for processing the sensor text filter
        Map<String, Object> mSensors;
        mSensors = profile.getSensorFilters();

        // Sensor filter keys are shown as they are, comma-separated in the map's iteration order.
        if (mSensors != null && mSensors.size() > 0) {

            for (Map.Entry<String, Object> entry : mSensors.entrySet()) {

                if (filterNames.toString().trim().isEmpty())
                    filterNames.append(entry.getKey());
                else
                    filterNames.append(", " + entry.getKey());

            }
        }
        // for processing the text filter
        Map<String, Object> mFilters;
        mFilters = profile.getFilters();

        if (mFilters != null && mFilters.size() > 0) {

            for (Map.Entry<String, Object> entry : mFilters.entrySet()) {

                // Each form filter key is resolved to a log-entry form and shown by its title; an
                // unknown key is shown as the raw key.
                form = Form.findFormByName(mContext, entry.getKey(), category, Boolean.FALSE);
                String filterName = null;
                if (form != null) {
                    filterName = form.getTitle();
                    // For a "Meal" form that is not custom, calorie and meal-type filter detail is added in
                    // parentheses. Only one calorie bound is shown, and greater-than wins when
                    // both are set.
                    if (filterName.compareToIgnoreCase("Meal") == 0 && form.getType().getTypeId() != FormType.CUSTOM_FORM_ID) {
                        // calorie filters.
                        Map<String, Object> mapMealType = profile.getMealTypeFilters();
                        // num counts items already written inside the parentheses, so only the
                        // first one has no leading comma. A greater-than calorie filter is shown
                        // if present, and a less-than one only when there is no greater-than.
                        int num = 0;
                        if (mapMealType != null && mapMealType.size() > 0) {
                            filterName += " - (";
                            if (mapMealType.containsKey(mContext.getString(R.string.lbl_calories_greater_than))) {
                                Object greaterThanValue = mapMealType.get(mContext.getString(R.string.lbl_calories_greater_than));
                                if (num == 0)
                                    filterName += mContext.getString(R.string.lbl_calories_greater_than) + " " + greaterThanValue;
                                else
                                    filterName += ", " + mContext.getString(R.string.lbl_calories_greater_than) + " " + greaterThanValue;
                                num++;
                            } else if (mapMealType.containsKey(mContext.getString(R.string.lbl_calories_less_than))) {
                                Object lesserThanValue = mapMealType.get(mContext.getString(R.string.lbl_calories_less_than));
                                if (num == 0)
                                    filterName += mContext.getString(R.string.lbl_calories_less_than) + " " + lesserThanValue;
                                else
                                    filterName += ", " + mContext.getString(R.string.lbl_calories_less_than) + " " + lesserThanValue;
                                num++;
                            }
                            // Meal type keys are turned into ids and sorted, so meal types print
                            // in id order whatever the map order. Keys that are not meal type
                            // names get values().length + 1, which sorts them last, and they are
                            // skipped when getMealTypeById returns null.
                            List<Integer> keyFilter = new ArrayList<Integer>();
                            for (String val : mapMealType.keySet()) {
                                if (MealType.getMealTypeByName(val) == null)
                                    keyFilter.add(MealType.values().length + 1);
                                else
                                    keyFilter.add(MealType.getMealTypeByName(val).getId());

                            }
                            Collections.sort(keyFilter);
                            for (int i = 0; i < keyFilter.size(); i++) {

                                if (MealType.getMealTypeById(keyFilter.get(i)) != null) {
                                    String mealType = MealType.getMealTypeById(keyFilter.get(i)).getLabel();

                                    if (num == 0) {
                                        filterName += mealType;
                                    } else {
                                        filterName += ", " + mealType;
                                    }
                                    num++;
                                }
                            }
                            // The parentheses are closed even when nothing was written between
                            // them, which gives "Meal - ()".
                            filterName += ")";
                        }
                    }
                } else {
                    filterName = entry.getKey();
                }

                if (filterNames.toString().trim().isEmpty())
                    filterNames.append(filterName);
                else
                    filterNames.append(", " + filterName);

            }
        }

        // filterNames is never null here; a blank summary hides the bar, and otherwise it reads
        // like "FILTER ON : name1, name2".
        if (filterNames == null || filterNames.toString().trim().isEmpty()) {
            filter_txt_layout.setVisibility(GONE);

        } else {
            filter_txt_layout.setVisibility(View.VISIBLE);
            mFilterName.setText("FILTER ON : " + filterNames);
        }

        // Removes every child after the first; with only that first child present, the count is 0
        // and nothing is removed.
        mChecklistContainer.removeViews(1, (mChecklistContainer.getChildCount() - 1));
        int checkListCount = 0;
        // Only reminders whose canShowChecklist is true are counted. When collapsed, the fifth
        // eligible reminder makes the toggle visible and stops the loop, so exactly four eligible
        // reminders never reveal it. When expanded, the toggle shows once any row is added, and it
        // is never hidden here.
        for (Reminder reminder : mReminders) {
            if (reminder.canShowChecklist()) {
                if (!mShowMore) {
                    if (checkListCount >= 4) {
                        if (mShowReminders != null) {
                            mShowReminders.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                } else {
                    if (mShowReminders != null) {
                        mShowReminders.setVisibility(View.VISIBLE);
                    }

                }
                View reminderView = ReminderRow.fromReminder(getContext(), reminder);
                // A row is clickable only when its form name resolves to a log-entry form; the
                // click opens FormActivity with the form name and tracker id, and the result goes
                // to HomeActivity as ADD_FORM.
                if (reminder.getFormName() != null && Form.findFormByName(getContext(), reminder.getFormName(), category, Boolean.FALSE) != null) {
                    reminderView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final Intent formIntent = new Intent(getContext(), FormActivity.class);
                            formIntent.putExtra("form_name", reminder.getFormName());
                            formIntent.putExtra("tracker_id", reminder.getTrackerId());
                            ((HomeActivity) getContext()).startActivityForResult(formIntent, HomeActivity.ADD_FORM);
                        }
                    });
                }
                // A swipe acts only while HomeActivity is in the foreground. The dismissal is
                // stored by server id in UserPreference, the reminder is marked DISMISSED in
                // memory, the dismissal is sent in the background and the row is removed.
                reminderView.setOnTouchListener(new SwipeDismissTouchListener(reminderView, null, new SwipeDismissTouchListener.OnDismissCallback() {
                    @Override
                    public void onDismiss(View view, Object token) {
                        if (SuperActionBarActivity.getForegroundActivity() != null && SuperActionBarActivity.getForegroundActivity() instanceof HomeActivity) {
                            ReminderService mHandler = ReminderService.getInstance(getContext());
                            AppPrefs prefs = AppPrefs.getInstance(getContext());
                            final String authToken = prefs.getString("auth_token");
                            final String userId = Profile.fromPreferences(getContext()).getUserId();
                            final String checkListData = reminder.getText();
                            final Long reminderId = reminder.getServerId();
                            final UserPreference userPrefs = UserPreference.fromPreferences(getContext());
                            userPrefs.dismissChecklist(reminderId);
                            userPrefs.saveChanges(getContext());
                            reminder.setStatus(com.renmevex.renmevex.vibrentservice.entitiy.Status.DISMISSED);
                            // The service call runs on its own thread so it stays off the UI
                            // thread; any failure is only logged, and the local dismissal stands.
                            Thread notifyThread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        mHandler.notifyDismissChecklist(authToken, userId, reminder.getTrackerId(), checkListData);
                                    } catch (Exception e) {
                                        LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                                    }
                                }
                            });
                            notifyThread.start();
                            mChecklistContainer.removeView(reminderView);
                        }
                    }
                }));
                // Reminder icons are looked up by the reminder's form name, unlike badges; when
                // none is found, the row keeps its default icon.
                Drawable icon = TrackerManager.getInstance(mContext).getIconForFormType(reminder.getFormName());
                if (icon != null) {
                    ((ReminderRow) reminderView).setReminderIcon(icon);
                }
                mChecklistContainer.addView(reminderView);
                mChecklistContainer.setVisibility(View.VISIBLE);
                checkListCount++;
            }
        }

        // The header reads as today's checklist when no row was added and as my checklist
        // otherwise.
        TextView headerText = (TextView) mChecklistContainer.findViewById(R.id.checklist_header);
        if (checkListCount == 0) {
            headerText.setText(mContext.getText(R.string.lbl_today_checklist));
        } else {
            headerText.setText(mContext.getText(R.string.lbl_my_checklist));
        }
    }

    /**
     * Returns the same list the pager shows, or null before the first buildBadgesView call.
     */
    public List<LinearLayout> getBadgePages() {
        return mBadgePageLayoutList;
    }

    /**
     * Pages are prebuilt views held in mBadgePageLayoutList. instantiateItem attaches the stored
     * view and destroyItem only detaches it, so a page scrolled away is reused as is and not
     * rebuilt.
     */
    private PagerAdapter mBadgePagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return (mBadgePageLayoutList != null ? mBadgePageLayoutList.size() : 0);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout view = mBadgePageLayoutList.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    /**
     * Only keeps the indicator dot in step with the selected page; scroll events are ignored.
     */
    private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int index, float v, int i2) {
        }

        @Override
        public void onPageSelected(int index) {
            mIndicator.setIndicator(mBadgePager.getCurrentItem());
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * Orders badges by title, ignoring case; when either title is null the pair compares as equal,
     * and Collections.sort, being stable, keeps such badges in their existing relative order.
     */
    private class IgnoreCaseComparator implements Comparator<Badge> {
        @Override
        public int compare(Badge badge1, Badge badge2) {
            if(badge1.getTitle() != null && badge2.getTitle() != null)
                return badge1.getTitle().compareToIgnoreCase(badge2.getTitle());
            else
                return 0;
        }
    }
}
