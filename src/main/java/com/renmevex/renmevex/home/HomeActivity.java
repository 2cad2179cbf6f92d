/*
 * Runs the home screen. It shows a journal of logged entries, grouped into one list per day, in an
 * expandable list under a header of badges, reminders and a content panel. A left drawer shows the
 * menu, unread counts and recent notifications and messages. onCreate either sends a user without
 * active programs to registration and finishes, or builds the views, fills the journal from the
 * local store and starts background work for server sync, login and setup, unread counts and
 * content panels. That work reports back through onNotifyChange, whose switch on a task tag string
 * updates the journal, header and drawer; broadcasts caught by mReceiver and results routed into
 * onActivityResult call the same refresh methods. Many fields are static, so whichever instance
 * last assigned them owns them.
 */
package com.renmevex.renmevex.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableStringBuilder;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.ble.BleManager;
import com.renmevex.renmevex.ble.ui.DeviceListActivity;
import com.renmevex.renmevex.database.FrequentMealDatbaseHelper;
import com.renmevex.renmevex.gcm.GcmIntentService;
import com.renmevex.renmevex.gcm.PushNotificationHandler;
import com.renmevex.renmevex.home.journal.JournalLogAdapter;
import com.renmevex.renmevex.home.journal.JournalRowItem;
import com.renmevex.renmevex.journalfilters.MenuLogListFilters;
import com.renmevex.renmevex.leftmenuitems.ContentPanelActivity;
import com.renmevex.renmevex.leftmenuitems.ProgramActivity;
import com.renmevex.renmevex.leftmenuitems.ProviderListActivity;
import com.renmevex.renmevex.leftmenuitems.SupportActivity;
import com.renmevex.renmevex.messaging.MessageActivity;
import com.renmevex.renmevex.messaging.ProviderMessage;
import com.renmevex.renmevex.network.ContentPanelTask;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.profile.ProfileActivity;
import com.renmevex.renmevex.registration.RegistrationActivity;
import com.renmevex.renmevex.server.LogoutTask;
import com.renmevex.renmevex.server.download.DownloadFormTask;
import com.renmevex.renmevex.server.upload.UploadFormTask;
import com.renmevex.renmevex.server.upload.UploadMealTask;
import com.renmevex.renmevex.server.upload.UploadPendingTask;
import com.renmevex.renmevex.trackers.MarkNotificationUnreadTask;
import com.renmevex.renmevex.trackers.TrackerActivity;
import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.trackers.fragments.NotificationActivity;
import com.renmevex.renmevex.trends.TrendsActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.ExerciseService;
import com.renmevex.renmevex.vibrentservice.FormsService;
import com.renmevex.renmevex.vibrentservice.HabitsService;
import com.renmevex.renmevex.vibrentservice.JournalService;
import com.renmevex.renmevex.vibrentservice.MedicationService;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.PushNotificationService;
import com.renmevex.renmevex.vibrentservice.ReadingsService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.WorkoutService;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Badge;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldValueType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.Notification;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.AddWholeMealService;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import com.renmevex.renmevex.vibrentservice.util.UserPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements three listeners. Child clicks on the journal return false and are left unhandled.
 * Pull-to-refresh starts a server sync and a pending upload. A long click on a journal row opens a
 * delete confirmation.
 */
public class HomeActivity extends SuperActionBarActivity implements ExpandableListView.OnChildClickListener,
		OnRefreshListener, View.OnLongClickListener {
	private static final String TAG = "HomeActivity";
	/**
	 * Kept so that onRefreshStarted and AppInitializationTask.onPostExecute start a new pending
	 * upload only when the previous one is not in the RUNNING state.
	 */
	private UploadPendingTask mUploadPendingTask;
	// Intent using constants for left menu item selections
	public static final int ADD_FORM = 0;
	public static final int CONFIG_TRACKER = 1;
	public static final int JOURNAL_FILTER = 2;
	public static final int MY_PROFILE = 3;
	/**
	 * Used for both ProgramActivity and DeviceListActivity. A result from either with code 0 and a
	 * true "Logout" extra queues the session timeout notification.
	 */
	private static final int SESSION_TIMEOUT_ACTIVITY = 4;
	/**
	 * Also used by mReceiver, which forwards the UPDATE_NOTIFICATION_UNREAD_COUNT broadcast into
	 * onActivityResult under this code.
	 */
	public static final int MARK_NOTIFICATION_READ = 5;

	/**
	 * Filled while onCreateOptionsMenu builds the log entry options. Custom forms are keyed by
	 * form id and other forms by type id, and both kinds of key share this one map.
	 */
	private HashMap<Long, String> formNameMap = new HashMap<Long, String>();

	// Views used on this screen
	private ExpandableListView mJournal;
	private JournalLogAdapter mJournalAdapter;
	/**
	 * One inner list per day. After the first load, refreshJournal keeps this same list object and
	 * clears and refills it, because the adapter was constructed with it.
	 */
	private List<List<Form>> mJournalList;
	private DrawerLayout mLeftMenu;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Static header view, replaced by each onCreate. Badge and reminder results from
	 * onNotifyChange are drawn into it.
	 */
	private static HomeScreenHeaderLayout mHeader;
	private LinearLayout mLoadMoreLayout;
	private static ProgressBar mLoadingBar;
	private static Button mLoadMoreBtn;
	/**
	 * Set true only by the load-more button. JournalUpdater reads it when its background work
	 * runs, and the JournalUpdater case of onNotifyChange uses it to choose between appending and
	 * a full rebuild. That case resets it to false afterwards, and so does each pull-to-refresh.
	 */
	private static boolean isFromLoadMore = false;
	/**
	 * Static so the drawer toggle callbacks can switch pull-to-refresh off while the drawer is
	 * open.
	 */
	private static PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Normally created in initLeftNavigationDrawer. onNotifyChange and AppInitializationTask
	 * create it themselves if it is still null.
	 */
	private static LeftMenuAdapter mLeftMenuAdapter;
	/**
	 * Holds the first row view the left menu adapter inflates. onCreate resets it to null so a new
	 * instance does not keep a row from an earlier one.
	 */
	private static View adapterViewProfile = null;
	/**
	 * Set in onCreate. updateJournals uses it to start a sync from static code, and background
	 * tasks use it as the context for error logging.
	 */
	private static HomeActivity mHomeActivity = null;
	private ContentPanelTask mContentPanelTask;
	/**
	 * Cached response from the user content panel request. An empty value means "not loaded yet":
	 * reloadContentPanel fetches only then, and resetCMSString empties it to force the next fetch.
	 */
	private static String mCMSString = "";
	/**
	 * Becomes true when the browsable view response contains "html". Together with whether
	 * providers exist, it selects which label and icon arrays the left menu uses.
	 */
	public boolean isExploreExists;
	/**
	 * Threshold for showing the load-more button after a sync. For example, 20 returned entries
	 * show it and 19 hide it.
	 */
	private static final int MAX_LOG_COUNT = 20;
	/**
	 * Unread notifications for the drawer's sub-menu, rebuilt by getRecentNotifications.
	 * onNotifyChange sets it to null when the unread count is zero or less, which is why getView
	 * checks it for null.
	 */
	private static ArrayList<Notification> sRecentNotificationsList = new ArrayList<Notification>();
	/**
	 * At most three recent unread messages, built by getRecentUnreadMessages. It is set to null
	 * when the unread message count drops to zero or less.
	 */
	private static ArrayList<ProviderMessage> sRecentMessagesList = new ArrayList<ProviderMessage>();
	/**
	 * Labels chosen by setLeftMenuItems. LeftMenuHandler and getView act on the label text, not on
	 * the position, so any label change must match the strings compared there.
	 */
	private String mLeftMenuItems[];

	/**
	 * Read from preferences in onCreate. A null or empty set sends the user to registration, and
	 * the first element the set iterates to picks the program code for the browsable content
	 * request.
	 */
	public Set<String> activePrograms;
	private static final String PUSH_TAG = "PUSH_TAG";
	/**
	 * Set in onCreate. onNotifyChange returns early while it is null and otherwise synchronizes on
	 * it.
	 */
	private static HomeActivity sInstance;

	/**
	 * Orders messages newest first by comparing m2 to m1. For example, dates 100 and 200 sort as
	 * 200, then 100. If reading a date throws, the pair compares as equal.
	 */
	private static Comparator<ProviderMessage> dateComparator = new Comparator<ProviderMessage>() {
		public int compare(ProviderMessage m1, ProviderMessage m2) {
			int diff = 0;
			try {
				diff = Long.compare(m2.getMessageDate(), m1.getMessageDate());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return diff;
		}
	};
	/**
	 * Emptying the cache makes the next reloadContentPanel call request the panel again.
	 */
	public static void resetCMSString(){
		mCMSString = "";
	}
	/**
	 * Fetches the user content panel only when nothing is cached, and never while an earlier fetch
	 * is still RUNNING. The response arrives in the ContentPanelTask case of onNotifyChange, which
	 * fills mCMSString. If something is cached but holds no "html", the header panel is cleared;
	 * if it holds html, nothing changes here.
	 */
	public void reloadContentPanel(){
		if(mCMSString == null || mCMSString.length() ==0){
			if (mContentPanelTask == null || mContentPanelTask.getStatus() != AsyncTask.Status.RUNNING) {
				mContentPanelTask = new ContentPanelTask("cms/cmsDisplayContentPanelsByUserId", HomeActivity.this);
				mContentPanelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		}else{
			if(!mCMSString.contains("html")){
				mHeader.clearContentPanel();
			}
		}	
	}
	/**
	 * Returns the cached panel string, which is empty until the first user content panel response
	 * arrives.
	 */
	public static String getContentHtml(){
		return mCMSString;
	}
	/**
	 * Decides between onboarding and the home screen, then builds the views and starts the first
	 * sync, the app setup and the content panel requests.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activePrograms = AppPrefs.getInstance(HomeActivity.this).getStringSet("active_programs");

		// For an empty (not null) set of programs, a missing user name or password logs out and
		// finishes. With both present, an auto login is requested and execution continues. Since
		// the set is still empty, the check below then sends the user to registration as well.
		if (activePrograms != null && activePrograms.size() == 0) {
			Profile prof = Profile.fromPreferences(this);
			String pass = AppPrefs.getInstance(HomeActivity.this).getString("password");
			if (!(prof.getUserName().length() > 0 && pass.length() > 0)) {
				LogManager.getLogManager(this).log(LogType.ACTIVITY, "LOGOUT, HomeActivity, onCreate");
				GenericUtils.sendLogout(this, false);
				finish();
				return;
			}else
				try {
					AuthService.getInstance(HomeActivity.this).autoLogin(this);
					LogManager.getLogManager(this).log(LogType.ACTIVITY, "AUTO LOGIN REQUEST, HomeActivity, onCreate");
				} catch (Exception exp) {
					LogManager.getLogManager(this).log(LogType.ERROR, exp);
				}
		}
		adapterViewProfile = null;
		ImageUtils.setDefaultStorage(getApplicationContext().getExternalFilesDir(null));
		// With no active programs, local user data and frequent meals are cleared, registration
		// opens at page 2 as a tour flow without the full profile, and this activity finishes.
		if (activePrograms == null || activePrograms.size() == 0) {
			LocalDatabase.clearUserData();
			// clearing frequent meal data
			FrequentMealDatbaseHelper.getInstance(this).clearFrequentMeal();
			Intent intent = new Intent(this, RegistrationActivity.class);
			intent.putExtra("page", 2);
			intent.putExtra("FROM_TOUR", true);
			intent.putExtra("FULL_PROFILE", false);
			startActivity(intent);
			finish();
		} else {
			// Every new home screen starts again at page 1; the load-more listener advances it.
			AppPrefs.getInstance(HomeActivity.this).set("log_page_number", 1);

			setContentView(R.layout.home_layout);

			mLeftMenu = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerList = (ListView) findViewById(R.id.left_drawer);
			mJournal = (ExpandableListView) findViewById(R.id.journal);
			mHeader = new HomeScreenHeaderLayout(this);

			// Clears any journal filter, so the journal starts unfiltered. Other code treats an
			// empty filter name as "no filter".
			Profile profile = Profile.fromPreferences(this);
			profile.setJournalFilter("", -1L);
			profile.saveChanges(this);

			// initViews adds the header and footer to the list before refreshJournal sets its
			// adapter, the order older ListView versions require. It also hides the spinner, which
			// the next step shows again until the first sync result hides it.
			initViews();
			refreshJournal();

			mLoadingBar.setVisibility(View.VISIBLE);

			// The first server sync. Its result arrives in the JournalUpdater case of
			// onNotifyChange, which rebuilds the journal and hides the spinner.
			JournalUpdater.syncServer(HomeActivity.this);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer_without_badge);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			View cView = getLayoutInflater().inflate(R.layout.actionbar_layout, null);
			getSupportActionBar().setCustomView(cView);

			// Logs in again and loads providers, trackers, push settings and medication in the
			// background. When it finishes, the left menu is rebuilt and pending uploads are sent.
			new AppInitializationTask(HomeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			mHomeActivity = this;

			// Asks for the browsable view of the first active program. Its answer sets
			// isExploreExists, which decides whether the drawer lists the explore entry.
			if (activePrograms != null && activePrograms.size() > 0) {
				String sProgramUrl = "cms/cmsDisplayBrowsableView?programCode="
						+ activePrograms.toArray()[0];
				ContentPanelTask task = new ContentPanelTask(sProgramUrl, HomeActivity.this);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
			// Bluetooth LE discovery starts only when the device reports the feature and the
			// manufacturer string matches the checked value. Failures are logged so the screen
			// still loads. onDestroy stops the service under the same manufacturer check.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				try {
					if (Build.MANUFACTURER.contains("samsung")) {
						BleManager.init(this);
						BleManager.getBleManager(this).startDiscoveryService();
					}
				} catch (Exception exp) {
					LogManager.getLogManager(this).log(LogType.ERROR, exp);
				}
			}
			sInstance = this;
			// once for the activity's life (unregistered in onDestroy), so broadcasts arrive once
			registerBroadCast();
			initLeftNavigationDrawer();
			// A launch intent that carries a "pushMessage" extra is replayed through
			// onNotifyChange as a push. onNewIntent does the same for intents that arrive later.
			if(getIntent()!= null ){
				String message = getIntent().getStringExtra("pushMessage");
				if(message != null && message.length()>0){
					onNotifyChange(PUSH_TAG,message);
				}
			}
			
		}
	}

	/**
	 * Builds the drawer list and the toggle that links it to the action bar's home button. The
	 * adapter picks its labels from isExploreExists, which is still false here. The
	 * ContentPanelTask result rebuilds the labels once the browsable view answers.
	 */
	private void initLeftNavigationDrawer() {
		// set up the drawer's list view with items and click listener
		mLeftMenuAdapter = new LeftMenuAdapter();
		mDrawerList.setAdapter(mLeftMenuAdapter);
		mDrawerList.setOnItemClickListener(new LeftMenuHandler());

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mLeftMenu, /* DrawerLayout object */
		R.drawable.ic_drawer_without_badge, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close) /* "close drawer" description for accessibility */
		{
			// Pull-to-refresh works again once the drawer has closed.
			public void onDrawerClosed(View view) {
				mPullToRefreshLayout.setEnabled(true);
				super.onDrawerClosed(view);
			}

			// While the drawer is open, a drag cannot start a journal refresh.
			public void onDrawerOpened(View drawerView) {
				mPullToRefreshLayout.setEnabled(false);
				super.onDrawerOpened(drawerView);
			}
		};
		mLeftMenu.setDrawerListener(mDrawerToggle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the toggle's indicator in line with the drawer's restored open or closed state.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onStart() {
		// Pairs with the activityStop call in onStop for analytics tracking.
		EasyTracker.getInstance(this).activityStart(this);
		super.onStart();
	}
	/**
	 * Handles later intents the same way as onCreate: a non-empty "pushMessage" extra goes to
	 * onNotifyChange under PUSH_TAG.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		if (intent != null) {
			String message = intent.getStringExtra("pushMessage");
			if(message != null && message.length()>0){
				onNotifyChange(PUSH_TAG,message);
			}
		}	
	}
	/**
	 * Each return to the foreground requests fresh unread counts, redraws the header and reloads
	 * the content panel. The panel is fetched only when the cache is empty.
	 */
	@Override
	protected void onResume() {
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		GenericUtils.hideSoftKeyBoard(this);
		super.onResume();
		new UnReadMessageCountUpdater(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		refreshHeader();
		reloadContentPanel();

	}

	/**
	 * Starts SignUpEventTask only when the saved set of pending program sign-up events is
	 * non-empty. It is called from onStop and after a successful login in AppInitializationTask.
	 */
	private void sendSignUpEvents() {
		Set<String> pendingSignUpEvents = AppPrefs.getInstance(HomeActivity.this).getStringSet(
				"renmevex_program_send_event");
		if(pendingSignUpEvents != null && pendingSignUpEvents.size() > 0){
			SignUpEventTask signUpEventTask = new SignUpEventTask(HomeActivity.this);
			signUpEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Hides any push notification alert the handler is showing while this screen is in the
	 * background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PushNotificationHandler.getInstance(this).dismissNotificationAlert();
	}

	/**
	 * Back sends the user to the launcher's home screen instead of finishing this activity.
	 */
	@Override
	public void onBackPressed() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startActivity(startMain);
	}

	/**
	 * Dispatches app broadcasts by action to the refresh methods. Two actions are forwarded into
	 * onActivityResult, so their intents must carry the extras that method reads.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action != null) {
				// A program change can alter forms, trackers and badges. The badge cache is
				// cleared, trackers are resynced, the journal and header are rebuilt, and the
				// options menu is invalidated so onCreateOptionsMenu rebuilds the log entry
				// options.
				if (action.equals("com.renmevex.renmevex.UNSUBSCRIBE_PROGRAM")) {
					boolean isMasterUpdated = intent.getBooleanExtra("MASTER_VERSION_UPDATED", false);
					// Reload the content panel unless the master version was updated
					if(!isMasterUpdated){
						resetCMSString();
						reloadContentPanel();
					}
					TrackerManager.getInstance(HomeActivity.this).clearBadgesCache();
					TrackerManager.getInstance(HomeActivity.this).syncTrackers(true);
					refreshJournal();
					refreshHeader();
					invalidateOptionsMenu();
				} else if (action.equals("com.renmevex.renmevex.UPDATE_NOTIFICATION_UNREAD_COUNT")) {
					// Treated as a successful return from the notification screen. A
					// MarkNotificationUnreadTask starts only if this intent carries a non-empty
					// "notificationIds" list.
					onActivityResult(MARK_NOTIFICATION_READ, RESULT_OK, intent);
				} else if (action.equals("com.renmevex.renmevex.tracker.UPLOAD_COMPLETE")) {
					// Only a failed tracker upload is shown to the user; success is silent.
					boolean success = intent.getBooleanExtra("success", false);

					if (!success) {
						Toast.makeText(getBaseContext(), R.string.err_tracker_init, Toast.LENGTH_SHORT).show();
					}
				}else if(action.equals("com.renmevex.renmevex.tracker.REFRESH_COMPLETE")){
					// The header is always redrawn. Unread counts are fetched again only when the
					// intent asks for it.
					boolean updateNotificationCount = intent.getBooleanExtra("NOTIFICATION_COUNT", false);
					if (updateNotificationCount){
						new UnReadMessageCountUpdater(HomeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}					
					refreshHeader();
				} else if (action.equals("com.renmevex.renmevex.REFRESH_JOURNAL")) {
					// EMPTY_LIST makes a full rebuild with a cleared badge cache; otherwise
					// updateJournal appends newer entries. With UPDATE_UNREAD_MESSAGE_COUNT also
					// set, the journal is rebuilt again after that and unread counts are
					// requested.
					boolean isEmpty = intent.getBooleanExtra("EMPTY_LIST", false);
					boolean updateUnReadMsgCount = intent.getBooleanExtra("UPDATE_UNREAD_MESSAGE_COUNT", false);
					if (isEmpty) {
						TrackerManager.getInstance(HomeActivity.this).clearBadgesCache();
						refreshJournal();
						refreshHeader();
					} else {
						updateJournal();
					}
					if(updateUnReadMsgCount){
						refreshJournal();
						new UnReadMessageCountUpdater(HomeActivity.this)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
					}
					{// let a foreground MessageActivity refresh as well
						
						// The foreground activity is matched by its class name string.
						String className = "com.renmevex.renmevex.messaging.MessageActivity";
						if(getForegroundActivity() != null && className.equals(getForegroundActivity().getClass().getName())){
							Intent entryIntent = new Intent("com.renmevex.renmevex.ENTRY_ADDED");
							LocalBroadcastManager.getInstance(context).sendBroadcast(entryIntent);
						}
					}
				} else if (action.equals("com.renmevex.renmevex.REFRESH_SINGLE_JOURNAL_ROW")) {

					// Every missing extra reads as -1. Unread count and thread id are applied only
					// when 0 or more. Like status and like count are written to each matching
					// entry and saved whatever their values.
					int noOfLikes = intent.getIntExtra("NumberOfLikes", -1);
					boolean likeStatus = intent.getBooleanExtra("likeStatus", false);
					long serverId = intent.getLongExtra("serverId", -1);
					int unReadMsgCount = intent.getIntExtra("unreadMessageCount", -1);
					int msgThreadId = intent.getIntExtra("Message_thread-Id", -1);
					for (List<Form> list : mJournalList) {
						for (Form journalEntry : list) {

							if (journalEntry.getServerId() == serverId) {
								journalEntry.setStatusLiked(likeStatus);
								journalEntry.setNumberOfLikes(noOfLikes);
								if(unReadMsgCount > -1)
									journalEntry.setPushNotificationReadCount(unReadMsgCount);
								if(msgThreadId > -1)
									journalEntry.setMessageThreadId(msgThreadId);
								journalEntry.saveEntry(context);
								// This break ends only the scan of the current day; the remaining
								// day lists are still scanned.
								break;
							}
						}
					}

					if (mJournalAdapter != null) {
						mJournalAdapter.notifyDataSetChanged();
					}

				} else if (action.equals("com.renmevex.renmevex.vibrentservice.action.DOWNLOAD_ICON")) {
					// New icons are loaded through MediaManager when onCreateOptionsMenu runs
					// again, and the journal and header are redrawn with them.
					invalidateOptionsMenu();
					refreshJournal();
					refreshHeader();
				}else if(action.equals("com.renmevex.renmevex.ADD_REMINDER_LOG_ENTRY")){
					// Treated as a form added with RESULT_OK, so the intent must carry the
					// "ENTRY_ID" and "FORM_NAME" extras that the ADD_FORM case reads.
					onActivityResult(HomeActivity.ADD_FORM, RESULT_OK, intent);
				}
			}
		}
	};
	
	/**
	 * Lists the actions mReceiver handles. A new branch in the receiver also needs its action
	 * added here, or it never fires. onDestroy unregisters the same receiver.
	 */
	private void registerBroadCast() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addCategory("com.renmevex.renmevex.ENTRY_ADDED");
		iFilter.addAction("com.renmevex.renmevex.ENTRY_ADDED");
		iFilter.addAction("com.renmevex.renmevex.tracker.UPLOAD_COMPLETE");
		iFilter.addAction("com.renmevex.renmevex.tracker.REFRESH_COMPLETE");
		iFilter.addAction("com.renmevex.renmevex.REFRESH_JOURNAL");
		iFilter.addAction("com.renmevex.renmevex.REFRESH_SINGLE_JOURNAL_ROW");
		iFilter.addAction("com.renmevex.renmevex.vibrentservice.action.DOWNLOAD_ICON");
		iFilter.addAction("com.renmevex.renmevex.UNSUBSCRIBE_PROGRAM");
		iFilter.addAction("com.renmevex.renmevex.ADD_REMINDER_LOG_ENTRY");
		iFilter.addAction("com.renmevex.renmevex.UPDATE_NOTIFICATION_UNREAD_COUNT");
		// Only the app's own broadcasts reach it: they upload forms and change saved entries.
		GenericUtils.registerAppReceiver(this, mReceiver, iFilter);
	}

	/**
	 * Only the journal list can be pulled to refresh. Group clicks are consumed, the header and
	 * the load-more footer are added, and the spinner starts hidden. Any failure is logged and
	 * shown as a toast instead of stopping the screen.
	 */
	private void initViews() {
		mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pull_layout);
		ActionBarPullToRefresh.from(this)
				// Mark All Children as pullable
				.theseChildrenArePullable(new View[] { mJournal })
				// Set the OnRefreshListener
				.listener(this)
				// Finally commit the setup to our PullToRefreshLayout
				.setup(mPullToRefreshLayout);
		try {
			mJournal.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Consuming the click keeps day groups from collapsing; refreshJournal expands
					// them all.
					return true;
				}
			});
			mJournal.addHeaderView(mHeader);
			isFromLoadMore = false;
			mLoadMoreLayout = (LinearLayout) LayoutInflater.from(HomeActivity.this).inflate(
					R.layout.layout_load_more, null);
			mJournal.addFooterView(mLoadMoreLayout);
			mLoadMoreBtn = (Button) findViewById(R.id.load_more);
			mLoadMoreBtn.setOnClickListener(mLoadMoreClickListener);
			mLoadingBar = (ProgressBar) findViewById(R.id.load_spinner);
			mLoadingBar.setVisibility(View.GONE);
			// No group indicator is drawn, since groups cannot be collapsed.
			mJournal.setGroupIndicator(null);
		} catch (Exception e) {
			LogManager.getLogManager(sInstance).log(LogType.ERROR, e);
			Toast.makeText(this, R.string.err_get_journal, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Error retrieving journal data", e);
		}
	}

	/**
	 * Redraws the header's badges and reminders. The badge and reminder results are handled in
	 * onNotifyChange under the RefreshBadgesTask and RefreshReminderTask tags.
	 */
	public void refreshHeader() {
		UserPreference.fromPreferences(this);
		mHeader.refreshBadges();
		mHeader.refreshReminders(5);
	}

	/**
	 * Appends newer entries without rebuilding the whole list. It falls back to refreshJournal
	 * when nothing is loaded yet. Otherwise it reads the date-time reading of the last entry of
	 * the last day as milliseconds and loads the sorted journal relative to that time. Each
	 * returned entry is added to the adapter, and calories are recalculated per returned group
	 * index. A missing reading or a non-numeric value throws, and the error is only logged; the
	 * header is redrawn either way.
	 */
	public void updateJournal() {
		if ((mJournalList == null) || (mJournalAdapter == null) || (mJournalList.size() == 0)) {
			refreshJournal();
		} else {

			try {
				Form journalForm = mJournalList.get(mJournalList.size() - 1).get(
						mJournalList.get(mJournalList.size() - 1).size() - 1);

				DateUtils.prettifyDateTime(
						this,
						Long.parseLong(journalForm.getReadings()
								.get(journalForm.getType().getDateTimeFieldName()).getValue().toString()));
				List<List<Form>> list = Form.getFitNinjaJournalSorted(
						this,
						true,
						Long.parseLong(journalForm.getReadings()
								.get(journalForm.getType().getDateTimeFieldName()).getValue().toString()));
				for (int i = 0; i < list.size(); i++) {
					List<Form> childElements = list.get(i);
					for (Form j : childElements) {
						mJournalAdapter.add2List(j);
					}
					mJournalAdapter.calculateCalories(i, childElements);
				}

				mJournalAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogManager.getLogManager(this).log(LogType.ERROR, e);
			}
			refreshHeader();
		}

	}

	/**
	 * Loads the whole sorted journal, passing 0 as the time. The adapter is created on first use
	 * and later told to rebuild its internal data. Every group is expanded and its calories
	 * recalculated. An error is logged and shown as a toast.
	 */
	public void refreshJournal() {
		try {

			List<List<Form>> sortedList = Form.getFitNinjaJournalSorted(this, true, 0);

			if (mJournalList == null) {
				mJournalList = sortedList;
			} else {
				mJournalList.clear();
				mJournalList.addAll(sortedList);
			}
			if (mJournal == null) {
				mJournal = (ExpandableListView) findViewById(R.id.journal);
			}
			if (mJournalAdapter == null) {
				mJournalAdapter = new JournalLogAdapter(this, mJournalList, mJournal, null, false);
				mJournal.setAdapter(mJournalAdapter);
			} else {
				mJournalAdapter.refreshInternalDataStructures();
				mJournalAdapter.notifyDataSetChanged();
			}

			mJournal.setOnChildClickListener(this);

			for (int i = 0; i < mJournalAdapter.getGroupCount(); i++) {
				mJournal.expandGroup(i);
				mJournalAdapter.calculateCalories(i, mJournalList.get(i));
			}

		} catch (Exception e) {
			LogManager.getLogManager(this).log(LogType.ERROR, e);
			Log.e(TAG, "Error adding new form", e);
			Toast.makeText(this, R.string.err_parse_journal, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The drawer toggle must see configuration changes so its indicator stays in step.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Leaves the menu as it is.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Adds no items to the menu. It sets the organisation logo and rebuilds mLogEntryOptionItems
	 * for the log entry dialog from the forms in the LOG_ENTRY_FORM category. Custom forms are
	 * matched by form id against the supported custom ids and need an active type. Other forms are
	 * matched by type id against the supported log type ids. Each form adds at most one option,
	 * with its icon from MediaManager or the default form icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setOrgLogo();
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		int j = 0;

		// An id of 22 (LOG_CURRENT_GLUCOOSE) is skipped in both loops, so it never gets an option
		// item.
		int LOG_CURRENT_GLUCOOSE = 22;
		// Add enabled Log entries
		List<Form> logEntries = Form.findFormsByCategory(this, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"),
				false);

		Long[] customLogTypeIds = FormType.getSupportedCustomLogTypes(this);

		Long[] logTypeIds = FormType.getSupportedLogTypes(this);

		// Cleared first because every invalidateOptionsMenu runs this method again; without it,
		// options would be duplicated.
		mLogEntryOptionItems.clear();
		for (; j < logEntries.size(); j++) {

			if (logEntries.get(j).getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0) {
				// The labelled break stops at the first matching id, so a form adds at most one
				// option.
				nextCustom: for (int i = 0; i < customLogTypeIds.length; i++) {
					Long id = customLogTypeIds[i];

					if (id != LOG_CURRENT_GLUCOOSE) {
						if (id == logEntries.get(j).getFormId()) {

							if (logEntries.get(j).getType().isActive()) {
								Bitmap formIcon = MediaManager.getInstance(getApplicationContext()).getIcon(
										logEntries.get(j).getName());

								if (formIcon == null)
									formIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_form);

								formNameMap.put(logEntries.get(j).getFormId(), logEntries.get(j).getName());

								SpannableStringBuilder logEntryTitle = null;
								TypefaceSpan span = new TypefaceSpan("avenir.otf");
								logEntryTitle = new SpannableStringBuilder(logEntries.get(j).getTitle());
								logEntryTitle.setSpan(span, 0, logEntryTitle.length(), 0);
								LogEntryOptionItem logOpItem = new LogEntryOptionItem();

								logOpItem.setFormId(logEntries.get(j).getFormId());

								logOpItem.setFormTitle(logEntries.get(j).getTitle());

								logOpItem.setFormName(logEntries.get(j).getName());

								logOpItem.setLogEntryBitmap(formIcon);
								mLogEntryOptionItems.add(logOpItem);
								break nextCustom;
							}
						}

					}
				}
			} else {// log entry
				// Non-custom forms take their icon by type name rather than form name. The title
				// is set only when the form has one.
				nextLog: for (int i = 0; i < logTypeIds.length; i++) {
					Long id = logTypeIds[i];

					if (id != LOG_CURRENT_GLUCOOSE) {
						if (id == logEntries.get(j).getType().getTypeId()) {
							Bitmap formIcon = MediaManager.getInstance(getApplicationContext()).getIcon(
									logEntries.get(j).getType().getName());

							if (formIcon == null) {
								formIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_form);
							}

							formNameMap.put(logEntries.get(j).getType().getTypeId(), logEntries.get(j).getName());

							SpannableStringBuilder logEntryTitle = null;
							TypefaceSpan span = new TypefaceSpan("avenir.otf");

							LogEntryOptionItem logOpItem = new LogEntryOptionItem();

							logOpItem.setFormId(logEntries.get(j).getFormId());

							logOpItem.setFormName(logEntries.get(j).getName());

							if (logEntries.get(j).getTitle() != null) {
								logEntryTitle = new SpannableStringBuilder(logEntries.get(j).getTitle());
								logEntryTitle.setSpan(span, 0, logEntryTitle.length(), 0);

								logOpItem.setFormTitle(logEntries.get(j).getTitle());
							}

							logOpItem.setLogEntryBitmap(formIcon);
							mLogEntryOptionItems.add(logOpItem);
							break nextLog;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Read by launchLogEntryOptions. It stays empty until onCreateOptionsMenu has run.
	 */
	private ArrayList<LogEntryOptionItem> mLogEntryOptionItems = new ArrayList<LogEntryOptionItem>();

	/**
	 * Lets the drawer toggle handle the home button first. The message icon opens messages, and
	 * the notification icon opens notifications for a result. True is returned in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else {
			Intent formIntent = null;

			if (item.getItemId() == R.id.actionbar_message_icon) {
				formIntent = new Intent(this, MessageActivity.class);
				startActivity(formIntent);
			} else if (item.getItemId() == R.id.actionbar_notification_icon) {
				formIntent = new Intent(this, NotificationActivity.class);
				formIntent.putExtra("FROM_HOMEACTIVITY", true);
				startActivityForResult(formIntent, MARK_NOTIFICATION_READ);
			}

			return true;
		}

	}

	/**
	 * Also called directly by mReceiver with broadcast intents, not only for real activity
	 * results. super.onActivityResult runs after every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case JOURNAL_FILTER:
			if (data != null) {
				// The journal is rebuilt only when the filter screen returned a "FORM_ID" extra,
				// that is, one other than -1.
				long filterId = data.getLongExtra("FORM_ID", -1);

				if (filterId != -1) {
					refreshJournal();
				}
			}
			break;
		case MY_PROFILE:
			((BaseAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
			break;
		case ADD_FORM:
			if (resultCode == RESULT_OK) {

				// The entry is loaded before the id is checked. Food-source or message entries
				// upload only when their type is the meal type, through UploadMealTask. All other
				// entries upload through UploadFormTask. The visible row is then updated if the
				// journal is unfiltered, or if the entry matches the active filter.
				long journalId = data.getLongExtra("ENTRY_ID", -1);
				String formName = data.getStringExtra("FORM_NAME");
				FormCategory logEntryCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
				Form addedForm = Form.getJournalEntry(this, journalId, logEntryCategory);
				
				if (journalId != -1) {
					if ((addedForm.getType().getDataSourceId() == FormType.DataSource.FOOD.getId())
							|| (addedForm.getType().getTypeId() == FormType.MESSAGE)) {
						if (addedForm.getType().getTypeId() == FormType.MEAL_TYPE_ID) {
							Log.v(TAG, "Registering Receiver!");
							new UploadMealTask(this, addedForm).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									(Form[]) null);
						}
					} else {
						new UploadFormTask(addedForm, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					Profile prof = Profile.fromPreferences(this);
					// An empty filter name means the journal is unfiltered. A custom form matches
					// a filter by name, any other form by its filter type id.
					if (prof.getFilterName().equals("")) {
						mJournalAdapter.updateList(journalId);
						refreshHeader();
					} else {
						FormType filterType = FormType.getTypeById(prof.getFilterId(), logEntryCategory, this);

						Form f = Form.findFormByName(this, formName, logEntryCategory, true);

						if ((f != null) && (f.getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0)
								&& (prof.getFilterName().compareToIgnoreCase(formName) == 0)) {
							mJournalAdapter.updateList(journalId);
							refreshHeader();
						} else {
							if ((f != null) && (filterType.getTypeId() == f.getType().getTypeId())) {
								mJournalAdapter.updateList(journalId);
								refreshHeader();
							}
						}
					}
				}
			}
			break;
		case CONFIG_TRACKER:
			refreshHeader();
			break;
		case SESSION_TIMEOUT_ACTIVITY:
			if (data != null) {
				Boolean logout = data.getBooleanExtra("Logout", false);
				// A result code of 0 is RESULT_CANCELED. Only a cancelled result that also carries
				// a true "Logout" extra queues the timeout notice.
				if (resultCode == 0 && logout) {
					queueNotification("BASE_LOGOUT_ERROR",
							getString(R.string.renmevex_session_timeout));
					LogManager.getLogManager(this).log(LogType.ACTIVITY, "LOGOUT DUE TO TIME OUT, WebViewFragment, fitbitSessionExpire");
				}
			}

			break;
		case MARK_NOTIFICATION_READ:
			if (data != null) {
				if (resultCode == RESULT_OK) {
					// Selected notification ids are marked on the server. The
					// MarkNotificationUnreadTask result then triggers a new unread count in
					// onNotifyChange.
					final ArrayList<Integer> notificationIds = data.getIntegerArrayListExtra("notificationIds");
						if (notificationIds != null && notificationIds.size() > 0) {
							/* mark as read for selected notifications */
							new MarkNotificationUnreadTask(HomeActivity.this, notificationIds).execute();
						}
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	

	/**
	 * Returning false leaves child clicks to default handling.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		return false;
	}

	/**
	 * Pending program sign-up events are sent each time the screen stops.
	 */
	@Override
	protected void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
		sendSignUpEvents();
	}

	/**
	 * Starts a fresh first-page sync, new unread counts and a pending upload unless one is already
	 * running. The refresh indicator is ended in the JournalUpdater case of onNotifyChange.
	 */
	@Override
	public void onRefreshStarted(View view) {
		isFromLoadMore = false;
		new UnReadMessageCountUpdater(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		JournalUpdater.syncServer(HomeActivity.this);
		if ((mUploadPendingTask == null) || (mUploadPendingTask.getStatus() != AsyncTask.Status.RUNNING)) {
			mUploadPendingTask = new UploadPendingTask(this);
			try {
				mUploadPendingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception exp) {
				LogManager.getLogManager(this).log(LogType.ERROR, exp);
			}
		}
	}

	/**
	 * Expects the row's tag to be a JournalRowItem. Server ids -1, -2 and -3 are deleted only from
	 * the local journal, followed by an immediate rebuild. Any other id is deleted on the server
	 * by DeleteTask, and its local row is removed only after the DeleteTask result reports
	 * success. Returns false, leaving the long click unconsumed.
	 */
	public boolean onLongClick(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final JournalRowItem rowItem = (JournalRowItem) v.getTag();

		builder.setTitle(R.string.title_delete_entry).setMessage(R.string.msg_delete_entry)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {

						if ((rowItem.getServerId() == -1) || (rowItem.getServerId() == -2)
								|| (rowItem.getServerId() == -3)) {

							getContentResolver().delete(
									Uri.withAppendedPath(LocalDatabase.getJournalUri(),
											String.valueOf(rowItem.getRowId())), null, null);

							TrackerManager.getInstance(HomeActivity.this).clearBadgesCache();

							refreshJournal();
							refreshHeader();
						} else {
							Form journalEntry = Form.getJournalEntryByServerId(HomeActivity.this,
									rowItem.getServerId(), FormCategory.getCategoryFromName("LOG_ENTRY_FORM"));
							new DeleteTask(HomeActivity.this).execute(journalEntry);
						}
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
		return false;
	}

	/**
	 * Chooses the screen by the clicked label, ignoring case. "Devices" and "Explore" are matched
	 * with contains, so labels with extra text around those words still match. The drawer closes
	 * before anything starts.
	 */
	private class LeftMenuHandler implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Location of item determines intent used

			// Close drawer
			mLeftMenu.closeDrawers();

			if (mLeftMenuItems[position].compareToIgnoreCase("My profile") == 0) {
				Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
				intent.putExtra("FULL_PROFILE", true);
				startActivityForResult(intent, MY_PROFILE);
			}
			else if (mLeftMenuItems[position].compareToIgnoreCase("My Providers") == 0) {
				 Intent providerListIntent = new Intent(HomeActivity.this, ProviderListActivity.class);
				 startActivity(providerListIntent);
			}
			else if (mLeftMenuItems[position].compareToIgnoreCase("My Programs") == 0) {
				Intent intent = new Intent(HomeActivity.this, ProgramActivity.class);
				// Both this and the devices screen use the session timeout request code, so a
				// "Logout" result from either queues the timeout notice.
				startActivityForResult(intent, SESSION_TIMEOUT_ACTIVITY);
			}else if(mLeftMenuItems[position].compareToIgnoreCase("Messages") == 0) {
				Intent messageIntent = new Intent(HomeActivity.this, MessageActivity.class);
				startActivity(messageIntent);
			}else if(mLeftMenuItems[position].compareToIgnoreCase("Trends") == 0) {
				Intent trendsIntent = new Intent(HomeActivity.this, TrendsActivity.class);
				startActivity(trendsIntent);
			}else if(mLeftMenuItems[position].compareToIgnoreCase("Trackers") == 0) {
				Intent configIntent = new Intent(HomeActivity.this, TrackerActivity.class);
				startActivityForResult(configIntent, CONFIG_TRACKER);
			}else if(mLeftMenuItems[position].compareToIgnoreCase("Filters") == 0) {
				Intent filterIntent = new Intent(HomeActivity.this, MenuLogListFilters.class);
				startActivityForResult(filterIntent, JOURNAL_FILTER);
			}else if(mLeftMenuItems[position].contains("Devices")) {
				Intent connectDeviceIntent = new Intent(HomeActivity.this, DeviceListActivity.class);
				startActivityForResult(connectDeviceIntent, SESSION_TIMEOUT_ACTIVITY);
			}else if(mLeftMenuItems[position].contains("Explore")){
				Intent intent= new Intent(HomeActivity.this,ContentPanelActivity.class);
				startActivity(intent);
			}else if(mLeftMenuItems[position].compareToIgnoreCase("Support")==0){
				Intent intent= new Intent(HomeActivity.this,SupportActivity.class);
				startActivity(intent);
			}	else if (mLeftMenuItems[position].compareToIgnoreCase("Logout") == 0) {
				 LogoutTask task = new LogoutTask(HomeActivity.this);
				 task.execute();
			}else if (mLeftMenuItems[position].compareToIgnoreCase("Notifications") == 0) {
				Intent notificationsIntent = new Intent(HomeActivity.this, NotificationActivity.class);
				notificationsIntent.putExtra("FROM_HOMEACTIVITY", true);
				startActivityForResult(notificationsIntent, MARK_NOTIFICATION_READ);
			}
		}
	}

	/**
	 * Builds the drawer rows. mIcons is read at the same positions as mLeftMenuItems, so each
	 * label array and its icon array must stay the same length and order.
	 */
	private class LeftMenuAdapter extends BaseAdapter {

		TypedArray mIcons;
		 public LeftMenuAdapter() {
			 setLeftMenuItems();
		 }
		 /**
		  * The two flags give four combinations, and each picks its own label array and icon
		  * array. Every pair of values is covered, so both fields are always set.
		  */
		 public void setLeftMenuItems(){
			 if(isExploreExists && ProviderDTOList.getInstance().hasProviders()){
				 mLeftMenuItems = getResources().getStringArray(R.array.home_left_menu);
				 mIcons = getResources().obtainTypedArray(R.array.left_panel_icons);
			 }else if(!isExploreExists && ProviderDTOList.getInstance().hasProviders()){
				 mLeftMenuItems = getResources().getStringArray(R.array.home_left_menu_without_explore);
				 mIcons = getResources().obtainTypedArray(R.array.left_panel_icons_without_explore);
			 }else if(isExploreExists && !ProviderDTOList.getInstance().hasProviders()){
				 mLeftMenuItems = getResources().getStringArray(R.array.home_left_menu_without_provider);
				 mIcons = getResources().obtainTypedArray(R.array.left_panel_icons_no_provider);
			 }else if(!isExploreExists && !ProviderDTOList.getInstance().hasProviders()){
				 mLeftMenuItems = getResources().getStringArray(R.array.home_left_menu_without_provider_without_explore);
				 mIcons = getResources().obtainTypedArray(R.array.left_panel_icons_no_provider_without_explore);
			 }
		 }
		 
		@Override
		public int getCount() {
			return mLeftMenuItems.length;
		} 

		@Override
		public Object getItem(int pos) {
			return mLeftMenuItems[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Row views are recycled, so each branch resets what an earlier row may have left behind.
		 * Row 0 shows the profile picture when its file exists. The notifications and messages
		 * rows show an unread count and an expandable list of recent items. Other rows hide that
		 * list and show a forward arrow, except Logout, which shows none. A row whose icon
		 * resource is missing gets only its label.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.left_menu_item_layout, null);
				if (adapterViewProfile == null) {
					adapterViewProfile = convertView;
				}
			}

			String itemName = mLeftMenuItems[pos];
			convertView.setMinimumHeight(ImageUtils.dpToPixels(getBaseContext(), 48));
			ImageView imgView = (ImageView) convertView.findViewById(R.id.left_nav_item_icon);

			if (mIcons.getResourceId(pos, -1) != -1) {

				if (pos == 0 && ImageUtils.isFileExists(Profile.getProfilePicPath())) {
					try {
						Bitmap profilePic = BitmapFactory.decodeFile(Profile.getProfilePicPath());
						if (profilePic != null) {
							imgView.setVisibility(View.VISIBLE);
							imgView.setImageBitmap(profilePic);
						}
					} catch (Exception e) {
						LogManager.getLogManager(mHomeActivity).log(LogType.ERROR, e);
						Log.e("ProfileFragment", "Image Error", e);
					}
				} else {
					int unReadNotificationCount = AppPrefs.getInstance(HomeActivity.this).getInt(
							"notification_unread_count");
					int unReadMsgCount = AppPrefs.getInstance(HomeActivity.this).getInt(
							"message_unread_count");
					if (mLeftMenuItems[pos].equalsIgnoreCase("Notifications")) {

						// sub menu item display
						final RelativeLayout subMenuItemsLayout;
						subMenuItemsLayout = (RelativeLayout) convertView
								.findViewById(R.id.left_navigation_sub_menu);

						// A recycled view may still show another row's sub-menu. It is hidden, and
						// every child except the last is cleared before it is refilled.
						subMenuItemsLayout.setVisibility(View.GONE);
						for (int i = 0; i < subMenuItemsLayout.getChildCount() - 1; i++) {
							((TextView) subMenuItemsLayout.getChildAt(i)).setText("");
						}

						Drawable icon;

						ImageView itemArrowImageView = (ImageView) convertView.findViewById(R.id.item_arrow_pic);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							icon = getResources().getDrawable(R.drawable.left_nav_forward_arrow, getTheme());
						} else {
							icon = getResources().getDrawable(R.drawable.left_nav_forward_arrow);
						}

						itemArrowImageView.setImageDrawable(icon);
						// Until a sub-menu is shown, the arrow simply opens the notification
						// screen for a result.
						itemArrowImageView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent notificationsIntent = new Intent(HomeActivity.this,
										NotificationActivity.class);
								notificationsIntent.putExtra("FROM_HOMEACTIVITY", true);
								startActivityForResult(notificationsIntent, MARK_NOTIFICATION_READ);
							}
						});

						// With a positive count and a list, the label gets the count, for example
						// "Notifications (3)". The sub-menu opens only when the list is non-empty,
						// and its arrow then toggles between the minus and plus icons.
						if (unReadNotificationCount > 0 && sRecentNotificationsList != null) {

							itemName = itemName + " (" + unReadNotificationCount + ")";
							if (sRecentNotificationsList.size() > 0) {
								TextView showMoteTextView = (TextView) convertView.findViewById(R.id.txt_show_more);

								showMoteTextView.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent notificationsIntent = new Intent(HomeActivity.this,
												NotificationActivity.class);
										notificationsIntent.putExtra("FROM_HOMEACTIVITY", true);
										startActivityForResult(notificationsIntent, MARK_NOTIFICATION_READ);
									}
								});

								final ImageView itemArrowImageView1 = (ImageView) convertView
										.findViewById(R.id.item_arrow_pic);

								Drawable itemIcon;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									itemIcon = getResources().getDrawable(R.drawable.left_nav_minus_icon,
											getTheme());
								} else {
									itemIcon = getResources().getDrawable(R.drawable.left_nav_minus_icon);
								}

								itemArrowImageView1.setImageDrawable(itemIcon);
								subMenuItemsLayout.setVisibility(View.VISIBLE);

								itemArrowImageView1.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Drawable itemIcon;
										if (subMenuItemsLayout.getVisibility() != View.VISIBLE) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
												itemIcon = getDrawable(R.drawable.left_nav_minus_icon);
											} else {
												itemIcon = getResources().getDrawable(
														R.drawable.left_nav_minus_icon);
											}
											((ImageView) v).setImageDrawable(itemIcon);
											subMenuItemsLayout.setVisibility(View.VISIBLE);
										} else {

											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
												itemIcon = getDrawable(R.drawable.left_nav_plus_icon);
											} else {
												itemIcon = getResources().getDrawable(
														R.drawable.left_nav_plus_icon);
											}
											((ImageView) v).setImageDrawable(itemIcon);
											subMenuItemsLayout.setVisibility(View.GONE);
										}

									}
								});

								// Notification i fills child 2i with its message and child 2i+1
								// with its age; for example, i = 1 uses children 2 and 3.
								// Notifications beyond the available pairs of children are
								// skipped.
								for (int i = 0; i < sRecentNotificationsList.size(); i++) {
									Calendar notificationCalender = Calendar.getInstance();
									final int MAX_SUBMENU_ITEMS_COUNT = i + i;
									
									if (subMenuItemsLayout != null
											&& i < sRecentNotificationsList.size()
											&& MAX_SUBMENU_ITEMS_COUNT < subMenuItemsLayout.getChildCount()
											&& MAX_SUBMENU_ITEMS_COUNT + 1 < subMenuItemsLayout
													.getChildCount()) {

										if (subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT) != null
												&& subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT + 1) != null
												&& subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT) instanceof TextView
												&& subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT + 1) instanceof TextView) {

											if (MAX_SUBMENU_ITEMS_COUNT < subMenuItemsLayout.getChildCount()) {
												((TextView) subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT))
														.setText(sRecentNotificationsList.get(i)
																.getProviderMessage());
												((TextView) subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT))
														.setVisibility(View.VISIBLE);
											}

											try {

												long currentTime = System.currentTimeMillis();
												// The server date is read in the device's time zone.
												// The age is now minus that time, prettified and
												// followed by ". ago". A parse failure leaves that
												// age text unchanged.
												long notificationTime = DateUtils.serverDateTimeToMillis(
														sRecentNotificationsList.get(i).getConfigureDate(),
														notificationCalender.getTimeZone());
												String createdTimeDuration = DateUtils
														.prettifyMajorDuration(currentTime - notificationTime);
												if (MAX_SUBMENU_ITEMS_COUNT + 1 < subMenuItemsLayout
														.getChildCount()) {
													((TextView) subMenuItemsLayout
															.getChildAt(MAX_SUBMENU_ITEMS_COUNT + 1))
															.setText(createdTimeDuration + ". " + "ago");
												}
												((TextView) subMenuItemsLayout
														.getChildAt(MAX_SUBMENU_ITEMS_COUNT + 1))
														.setVisibility(View.VISIBLE);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						} else {

							// With no unread notifications, the row shows its plain label and icon
							// and hides the sub-menu.
							itemName = mLeftMenuItems[pos];
							imgView.setImageResource(mIcons.getResourceId(pos, -1));
							convertView.findViewById(R.id.left_navigation_sub_menu).setVisibility(View.GONE);
						}
						
					} else if (mLeftMenuItems[pos].equalsIgnoreCase("messages")) {
						final RelativeLayout subMenuItemsLayout;
						subMenuItemsLayout = (RelativeLayout) convertView
								.findViewById(R.id.left_navigation_sub_menu);
						for (int i = 0; i < subMenuItemsLayout.getChildCount() - 1; i++) {
							((TextView) subMenuItemsLayout.getChildAt(i)).setText("");
						}
						final ImageView itemArrowImageView = (ImageView) convertView
								.findViewById(R.id.item_arrow_pic);

						Drawable plusDrawable;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							plusDrawable = getResources().getDrawable(R.drawable.left_nav_forward_arrow, getTheme());
						} else {
							plusDrawable = getResources().getDrawable(R.drawable.left_nav_forward_arrow);
						}

						itemArrowImageView.setImageDrawable(plusDrawable);

						itemArrowImageView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent messageIntent = new Intent(HomeActivity.this, MessageActivity.class);
								startActivity(messageIntent);
							}
						});

						if (unReadMsgCount > 0 && sRecentMessagesList != null) {
							if (sRecentMessagesList.size() > 0) {

								TextView showMoteTextView = (TextView) convertView.findViewById(R.id.txt_show_more);

								showMoteTextView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent messageIntent = new Intent(HomeActivity.this, MessageActivity.class);
										startActivity(messageIntent);
									}
								});

								itemName = itemName + " (" + unReadMsgCount + ")";
								final ImageView itemArrowImageView1 = (ImageView) convertView
										.findViewById(R.id.item_arrow_pic);

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									plusDrawable = getResources().getDrawable(R.drawable.left_nav_minus_icon,
											getTheme());
								} else {
									plusDrawable = getResources().getDrawable(R.drawable.left_nav_minus_icon);
								}

								itemArrowImageView1.setImageDrawable(plusDrawable);

								subMenuItemsLayout.setVisibility(View.VISIBLE);

								itemArrowImageView1.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Drawable plusDrawable;
										if (subMenuItemsLayout.getVisibility() != View.VISIBLE) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
												plusDrawable = getResources().getDrawable(R.drawable.left_nav_minus_icon,
														getTheme());
											} else {
												plusDrawable = getResources().getDrawable(
														R.drawable.left_nav_minus_icon);
											}
											((ImageView) v).setImageDrawable(plusDrawable);
											subMenuItemsLayout.setVisibility(View.VISIBLE);
										} else {

											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
												plusDrawable = getResources().getDrawable(R.drawable.left_nav_plus_icon,
														getTheme());
											} else {
												plusDrawable = getResources().getDrawable(
														R.drawable.left_nav_plus_icon);
											}

											((ImageView) v).setImageDrawable(plusDrawable);
											subMenuItemsLayout.setVisibility(View.GONE);
										}

									}
								});

								// Same layout as notifications: message i fills children 2i and
								// 2i+1. The age is taken from the message date in milliseconds.
								for (int i = 0; i < sRecentMessagesList.size(); i++) {

									final int MAX_SUBMENU_ITEMS_COUNT = i + i;
									if (subMenuItemsLayout != null
											&& i < sRecentMessagesList.size()
											&& MAX_SUBMENU_ITEMS_COUNT < subMenuItemsLayout.getChildCount()
											&& MAX_SUBMENU_ITEMS_COUNT + 1 < subMenuItemsLayout.getChildCount()) {

										if (subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT) != null
												&& subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT + 1) != null
												&& subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT) instanceof TextView
												&& subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT + 1) instanceof TextView) {

											((TextView) subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT))
													.setText(sRecentMessagesList.get(i).getMessage());
											((TextView) subMenuItemsLayout.getChildAt(MAX_SUBMENU_ITEMS_COUNT))
													.setVisibility(View.VISIBLE);

											try {
												long currentTime = System.currentTimeMillis();
												long notificationTime = sRecentMessagesList.get(i).getMessageDate();
												String createdTimeDuration = DateUtils
														.prettifyMajorDuration(currentTime - notificationTime);
												((TextView) subMenuItemsLayout
														.getChildAt(MAX_SUBMENU_ITEMS_COUNT + 1))
														.setText(createdTimeDuration + ". " + "ago");
												((TextView) subMenuItemsLayout
														.getChildAt(MAX_SUBMENU_ITEMS_COUNT + 1))
														.setVisibility(View.VISIBLE);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						} else {
							itemName = mLeftMenuItems[pos];
							imgView.setImageResource(mIcons.getResourceId(pos, -1));
							convertView.findViewById(R.id.left_navigation_sub_menu).setVisibility(View.GONE);
						}
					} else {

						// All other rows hide the sub-menu and show the label with its icon from
						// the parallel array.
						convertView.findViewById(R.id.left_navigation_sub_menu).setVisibility(View.GONE);

						itemName = mLeftMenuItems[pos];
						imgView.setImageResource(mIcons.getResourceId(pos, -1));
						if (mLeftMenuItems[pos].equalsIgnoreCase("Logout")) {

							((ImageView) convertView.findViewById(R.id.item_arrow_pic)).setVisibility(View.GONE);
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								((ImageView) convertView.findViewById(R.id.item_arrow_pic))
										.setImageDrawable(getResources().getDrawable(
												R.drawable.left_nav_forward_arrow, getTheme()));
							} else {
								((ImageView) convertView.findViewById(R.id.item_arrow_pic))
										.setImageDrawable(getResources().getDrawable(
												R.drawable.left_nav_forward_arrow));
							}
							((ImageView) convertView.findViewById(R.id.item_arrow_pic)).setVisibility(View.VISIBLE);
						}
					}
				}
			}
			// Every row, whichever branch ran, gets the default font and the label built above,
			// count included.
			TextView textView = (TextView) convertView.findViewById(R.id.left_item_text);
			textView.setTypeface(ApplicationData.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
			((TextView) convertView.findViewById(R.id.left_item_text)).setText(itemName);

			return convertView;
		}
	}

	/**
	 * Synchronizing on a null sInstance throws; the catch turns that case into a null return.
	 */
	public static HomeActivity getInstance() {
		try {
			synchronized (sInstance) {
				return sInstance;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Does nothing until refreshJournal has created the adapter.
	 */
	public void updateJournalRow(long rowId) {
		if (mJournalAdapter != null) {
			mJournalAdapter.updateList(rowId);
		}
	}

	/**
	 * Empties the content panel cache so the next instance fetches it again. It stops Bluetooth
	 * discovery under the same manufacturer check as onCreate and unregisters the receiver. Any
	 * exception from these steps is logged, so super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			resetCMSString();
			if (Build.MANUFACTURER.contains("samsung")) {
				BleManager.getBleManager(ApplicationData.getAppContext()).stopDiscoveryService();
			}
			unregisterReceiver(mReceiver);
		} catch (Exception exp) {
			LogManager.getLogManager(this).log(LogType.ERROR, exp);
		}
		super.onDestroy();
	}

	/**
	 * Runs at most one journal sync at a time. A call to syncServer while one is running is
	 * dropped. sContext is the last activity passed in, and it receives the result through
	 * onNotifyChange under TASK_TAG.
	 */
	private static class JournalUpdater extends AsyncTask<Object, Void, Integer> {
		public static final String TASK_TAG = "JournalUpdater";

		private static JournalUpdater sUpdater;
		private static SuperActionBarActivity sContext;
		private static boolean sRunning;

		/**
		 * Clearing sRunning here does not release the guard, because syncServer sets it true
		 * straight after construction.
		 */
		private JournalUpdater(SuperActionBarActivity context) {
			sContext = context;
			sRunning = false;
		}

		public static void syncServer(SuperActionBarActivity context) {
			if (!sRunning) {
				sUpdater = new JournalUpdater(context);
				sRunning = true;
				sUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		@Override
		protected Integer doInBackground(Object... params) {
			String email = Profile.fromPreferences(sContext).getUserId();
			String auth = AppPrefs.getInstance(sContext).getString("auth_token");

			// The window ends today at 23:59:00 local time and starts 120 standard days earlier
			// (-3 * 40). For example, a sync at 10:15 asks from 23:59:00 120 days back up to
			// 23:59:00 today.
			long endDate = System.currentTimeMillis();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(endDate);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 0);
			endDate = calendar.getTimeInMillis();
			long startDate = new DateTime(endDate).withDurationAdded(Days.ONE.toStandardDuration(), -3 * 40)
					.getMillis();

			Integer logEntries = 0;
			FitNinjaResponseHandler formHandler = FitNinjaResponseHandler.getInstance(sContext);
			try {
				// isFromLoadMore is read when this runs, not when the sync was requested. It
				// passes true for a normal sync and false for load more. If the request throws,
				// the count stays 0.
				logEntries = formHandler.handleGetJournal(JournalService.getInstance(sContext).getLogs(email, auth,
						startDate, endDate, !isFromLoadMore, null));
			} catch (Exception exp) {
				LogManager.getLogManager(mHomeActivity).log(LogType.ERROR, exp);
			}

			return logEntries;
		}

		/**
		 * Clears the guard before notifying, so the handling in onNotifyChange can start another
		 * sync.
		 */
		@Override
		protected void onPostExecute(Integer logEntries) {
			sRunning = false;

			sContext.onNotifyChange(TASK_TAG, logEntries);

			super.onPostExecute(logEntries);
		}
	}

	/**
	 * Advances the saved page number, for example 1 to 2, marks the next sync as load more and
	 * starts it. It also swaps the button for the spinner until the JournalUpdater result arrives.
	 */
	private View.OnClickListener mLoadMoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mLoadMoreBtn.getVisibility() == View.VISIBLE) {
				int pageNumber = AppPrefs.getInstance(HomeActivity.this.getApplicationContext()).getInt(
						"log_page_number");
				pageNumber = pageNumber + 1;
				isFromLoadMore = true;
				AppPrefs.getInstance(HomeActivity.this.getApplicationContext()).set("log_page_number",
						pageNumber);
				JournalUpdater.syncServer(HomeActivity.this);
				mLoadMoreBtn.setVisibility(View.GONE);
				mLoadingBar.setVisibility(View.VISIBLE);
			}

		}
	};

	/**
	 * Returns whether any provider is known.
	 */
	private boolean isMessagesExists() {

		if (ProviderDTOList.getInstance().hasProviders()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Central handler for background task results, keyed by tag. Nothing is handled when there is
	 * no instance or this activity is not running. Waiting state, which DeleteTask switches on, is
	 * cleared first. Each case casts args to the shape its task sends.
	 */
	@Override
	public void onNotifyChange(String taskTag, final Object... args) {
		super.onNotifyChange(taskTag, args);

		if (sInstance == null)
			return;

		synchronized (sInstance) {
			if (!isRunning())
				return;

			setWaiting(false);
			Form journalEntry;
			JournalRowItem rowItem;
			Boolean result;
			switch (taskTag) {
			case "MarkNotificationUnreadTask":
				// args[1] is the task's Boolean result; a success starts a fresh unread count.
				result = (Boolean) args[1];
				if (result) {
					new UnReadMessageCountUpdater(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;

			case "NotificationDataUpdater":
				// args[0] is the count the updater was built with. It is saved and the drawer is
				// redrawn with the freshly fetched notifications.
				Integer unReadNotifications = (Integer) args[0];
				if (unReadNotifications != null) {
					AppPrefs.getInstance(HomeActivity.this).set("notification_unread_count",
							unReadNotifications.intValue());
					if (mLeftMenuAdapter != null) {
						mDrawerList.postInvalidate();
						mLeftMenuAdapter.notifyDataSetChanged();
					}
				}
				break;

			case "MessageDataUpdater":
				Integer unReadMessages = (Integer) args[0];
				if (unReadMessages != null) {
					AppPrefs.getInstance(HomeActivity.this).set("message_unread_count", unReadMessages.intValue());
					if (mLeftMenuAdapter != null) {
						mDrawerList.postInvalidate();
						mLeftMenuAdapter.notifyDataSetChanged();
					}
				}
				break;

			case DeleteTask.TASK_TAG:
				// args are (Boolean success, Form). After a server delete succeeds, assets of a
				// type id 9 entry are removed first. The local row is then deleted by journal id,
				// the badge cache is cleared and the journal and header are rebuilt.
				boolean success = (Boolean) args[0];
				Form form = (Form) args[1];

				if (success) {
					Toast.makeText(this, R.string.entry_deleted, Toast.LENGTH_SHORT).show();

					if(9 == form.getType().getTypeId()){
						MediaManager.getInstance(this).deleteJournalAssets(form.getJournalId());
					}
					getContentResolver().delete(
							Uri.withAppendedPath(LocalDatabase.getJournalUri(),
									String.valueOf(form.getJournalId())), null, null);
					TrackerManager.getInstance(this).clearBadgesCache();
					refreshJournal();
					refreshHeader();
				} else {
					Toast.makeText(this, R.string.err_delete, Toast.LENGTH_SHORT).show();
				}
				break;
			case "JournalLikeStatusTask":
				rowItem = (JournalRowItem) args[0];
				result = (Boolean) args[1];
				// On failure the like is flipped back by one step; for example, liked with 5 likes
				// becomes unliked with 4. The row's count changes only while its messages are
				// hidden. On either result, the row's values are written to matching journal
				// entries and saved.
				boolean likeStatus = rowItem.isLikeStatus();
				int numberOfLikes = rowItem.getNumberOfLikes();				
				if(!result){
					// the request failed, so revert the like
					if(!likeStatus){
						likeStatus = true;
						numberOfLikes += 1;
					}else{
						likeStatus = false;
						numberOfLikes-=1;
					}
					rowItem.setLikeStatus(likeStatus);
					if(!rowItem.isMessagesVisible())
						rowItem.setNumberOfLikes(numberOfLikes);
				}
				
					if(mJournalList != null && mJournalList.size() > 0){
						for(List<Form> forms : mJournalList){
							for(Form form1:forms){
								if(form1.getServerId() == rowItem.getServerId()){
									form1.setNumberOfLikes(numberOfLikes);
									form1.setStatusLiked(likeStatus);
									form1.saveEntry(this);
									break;
								}
							}
						}
					}
				break;							
				
			case "ContentPanelTask":
				// args are (request url, response). The user panel response is cached and shown
				// when it contains "html", otherwise the panel is cleared. The browsable view
				// response sets isExploreExists. Either way the drawer labels are rebuilt, or the
				// adapter is created if missing.
				String type = (String)args[0];
				if(type.equalsIgnoreCase("cms/cmsDisplayContentPanelsByUserId") ){
					mCMSString = (String) args[1];
					if(mCMSString.contains("html"))
						mHeader.loadContentPanel(mCMSString);
					else
						mHeader.clearContentPanel();
				}
				if(type.contains("cms/cmsDisplayBrowsableView")){
					if(args[1] != null)
						isExploreExists = ((String)args[1]).contains("html");
				}
				if(mLeftMenuAdapter != null)	{
					mLeftMenuAdapter.setLeftMenuItems();
					mLeftMenuAdapter.notifyDataSetChanged();
				}else{
					mLeftMenuAdapter =  new LeftMenuAdapter();
					if(mDrawerList!= null)
						mDrawerList.setAdapter(mLeftMenuAdapter);
				}
				break;
			// args[0] is the uploaded Form. Unfiltered, its row is updated by journal id; for a
			// NutritionDetailTask that happens only if the entry is already in the loaded journal.
			// The break after the scan leaves the switch and skips the update. Filtered, the row
			// is updated only when the form name equals the filter name, ignoring case.
			case "UploadFormTask":
			case "UploadMealTask":
			case "NutritionDetailTask":
				try {
					journalEntry = (Form) args[0];

					String filter = Profile.fromPreferences(HomeActivity.this).getFilterName();

					if ((filter == null) || (filter.length() <= 0)) {
						if (taskTag.equals("NutritionDetailTask")) {
							// The journal holds one list of entries per day.
							boolean shown = false;
							for (List<Form> day : mJournalList)
								for (Form entry : day)
									shown |= entry.getJournalId() == journalEntry.getJournalId();
							if (!shown)
								break;
						}
						mJournalAdapter.updateList(journalEntry.getJournalId());
						refreshHeader();
					} else if (journalEntry.getName().compareToIgnoreCase(filter) == 0) {
						mJournalAdapter.updateList(journalEntry.getJournalId());
						refreshHeader();
					}
				} catch (Exception exp) {
					LogManager.getLogManager(this).log(LogType.ERROR, exp);
				}
				break;

			case "DownloadNewFormTask":
				break;

			case "RefreshBadgesTask":
				// args[0] is the badge list the header draws.
				List<Badge> badges = (List<Badge>) args[0];
				mHeader.buildBadgesView(badges);
				break;

			case "RefreshReminderTask":
				mHeader.displayReminders();
				break;

			// args is the task's Integer[] itself, passed straight into the varargs parameter, so
			// the cast holds. It holds {unread messages, unread notifications, total badge count}.
			// The total goes to the app badge and is drawn on the drawer icon. Positive counts
			// start fetches of the recent items; zero or less empties the list and saves the
			// count.
			case "UnReadMessageCountUpdater":
				if (args != null && args.length > 0) {
					int unReadmsgCount = ((Integer[]) args)[0];
					int unReadNotificationCount = ((Integer[]) args)[1];
					Integer badgeCount = ((Integer[]) args)[2];
					
					GenericUtils.setBadgeCount(this, badgeCount);

					// The icon and fetch work is posted to run after the current callback on this
					// thread's looper.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						public void run() {
							try {
								if (mDrawerToggle != null) {
									// A total of zero or less draws a blank on the plain drawer
									// icon; any other total draws its number on the badge icon.
									if (badgeCount <= 0) {
										Bitmap bitmap = ImageUtils.drawTextToBitmap(HomeActivity.this, " ",
												R.drawable.ic_drawer_without_badge, true);
										Drawable d = new BitmapDrawable(getResources(), bitmap);
										getSupportActionBar().setHomeAsUpIndicator(d);
										getSupportActionBar().invalidateOptionsMenu();
									} else {
										Bitmap bitmap = ImageUtils.drawTextToBitmap(HomeActivity.this, ""
												+ String.valueOf(badgeCount), R.drawable.ic_drawer, false);
										Drawable d = new BitmapDrawable(getResources(), bitmap);

										getSupportActionBar().setHomeAsUpIndicator(d);
										getSupportActionBar().invalidateOptionsMenu();
									}

									int oldUnReadMessageCount = AppPrefs.getInstance(HomeActivity.this).getInt(
											"message_unread_count");
									int oldUnReadNotificationCount = AppPrefs.getInstance(HomeActivity.this).getInt(
											"notification_unread_count");

									// The positive counts are saved only later, when these fetches
									// succeed and report back under their own tags.
									if (unReadNotificationCount > 0) {
										new NotificationDataUpdater(HomeActivity.this, unReadNotificationCount)
												.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}

									if (unReadmsgCount > 0) {
										new MessageDataUpdater(HomeActivity.this, unReadmsgCount)
												.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
								}
							} catch (Exception e) {
								LogManager.getLogManager(mHomeActivity).log(LogType.ERROR, e);
								Log.e("MenuItem Update", "HomeActivity");
							}
						}
					});
					if (unReadmsgCount <= 0) {
						sRecentMessagesList = null;
						AppPrefs.getInstance(HomeActivity.this).set("message_unread_count", unReadmsgCount);
					}
					if (unReadNotificationCount <= 0) {
						sRecentNotificationsList = null;
						AppPrefs.getInstance(HomeActivity.this).set("notification_unread_count",
								unReadNotificationCount);
					}
				}

				// Shows the drawer layout again if it had been hidden.
				if (mLeftMenu.getVisibility() == View.GONE) {
					mLeftMenu.setVisibility(View.VISIBLE);
				}

				if (mLeftMenuAdapter == null) {
					mLeftMenuAdapter = new LeftMenuAdapter();
				}

				// Setting the adapter again with fresh labels makes the list rebuild every row.
				if (mDrawerList != null) {
					mLeftMenuAdapter.setLeftMenuItems();
					mDrawerList.setAdapter(mLeftMenuAdapter);
				}
				break;

			// args[0] is a Boolean; the journal is rebuilt only when it is true.
			case "DownloadFormListTask":
				if ((Boolean) args[0])
					refreshJournal();
				break;

			case JournalUpdater.TASK_TAG:
				// args[0] is the entry count, which can be null. A load-more sync that returns
				// null rolls the page back, for example from 2 to 1. Without saved filters, load
				// more appends and a normal sync rebuilds with a cleared badge cache; with
				// filters, refreshing stops and the journal is rebuilt. The load-more button then
				// follows MAX_LOG_COUNT.
				Integer logEntries = (Integer) args[0];
				int pageNumber = AppPrefs.getInstance(HomeActivity.this).getInt("log_page_number");
				if ((pageNumber > 1) && isFromLoadMore) {
					// roll back the page requested by load more when nothing came back
					if (logEntries == null) {
						AppPrefs.getInstance(HomeActivity.this).set("log_page_number", pageNumber - 1);
					}
				}

				Profile prof = Profile.fromPreferences(HomeActivity.this);

				if ((prof == null) || (prof.getFilters() == null) || (prof.getFilters().size() == 0)) {

					if (isFromLoadMore)
						updateJournal();
					else {
						TrackerManager.getInstance(HomeActivity.this).clearBadgesCache();
						refreshJournal();
						refreshHeader();
					}
					mPullToRefreshLayout.setRefreshComplete();
				} else {
					mPullToRefreshLayout.setRefreshing(false);
					refreshJournal();
				}
				mLoadingBar.setVisibility(View.GONE);
				if ((logEntries != null) && (logEntries >= MAX_LOG_COUNT)) {
					mLoadMoreBtn.setVisibility(View.VISIBLE);
				} else {
					mLoadMoreBtn.setVisibility(View.GONE);
				}
				isFromLoadMore = false;
				break;
				
			case PUSH_TAG:
				// args[0] is the push payload. It is handed to the push service for display with
				// this activity, and errors are logged.
				String pushMessage = (String) args[0];
				if (pushMessage != null && pushMessage.length() > 0) {
					try {
						GcmIntentService.sendNotification(HomeActivity.this,pushMessage,HomeActivity.this);						
					} catch (Exception exp) {
						LogManager.getLogManager(this).log(LogType.ERROR, exp);
					}
				}
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Lets other code start a journal sync whenever a home screen instance exists.
	 */
	public static void updateJournals() {
		if (mHomeActivity != null)
			JournalUpdater.syncServer(mHomeActivity);
	}

	/**
	 * Setup work after launch. Login runs only when a password is stored, and a successful login
	 * also sends pending sign-up events. Providers, trackers, push settings and medication follow,
	 * each with its own error logging. An exception outside those inner catches ends the work with
	 * false.
	 */
	public class AppInitializationTask extends AsyncTask<Object, Void, Boolean> {
		private static final String TAG = "AppInitializationTask";

		private SuperActionBarActivity mActivity;

		public AppInitializationTask(SuperActionBarActivity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Object... params) {
			FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(mActivity);
			Boolean success = false;
			try {
				String email = Profile.fromPreferences(mActivity).getUserId();
				String userName = Profile.fromPreferences(mActivity).getUserName();
				String pass = AppPrefs.getInstance(mActivity).getString("password");
				String token = AppPrefs.getInstance(mActivity).getString("registration_id");

				if ((pass != null) && (pass.length() > 0)) {
					success = handler.handleLogin(AuthService.getInstance(mActivity).login(userName, pass));

					if (success) {
						try {
							sendSignUpEvents();
						} catch (Exception exp) {
							LogManager.getLogManager(mActivity).log(LogType.ERROR, exp);
						}
					}
					mActivity.invalidateOptionsMenu();
				}

				boolean programAndClinic = false;

				try {
					programAndClinic = FitNinjaResponseHandler.getInstance(mActivity).handleGetAllProviders(
							ProgramService.getInstance(mActivity).getProgramProviderMap(mActivity));
					if (programAndClinic) {
						Log.e(TAG, "getProgramProviderMap done successfully");
					}
				} catch (Exception exp) {
					LogManager.getLogManager(mActivity).log(LogType.ERROR, exp);
					Log.e(TAG, "Error in getProgramProviderMap : " + exp.getMessage());
				}

				TrackerManager.getInstance(mActivity).syncTrackers(true);
				
				//push notifications
				if(token == null || token.isEmpty()){
					PushNotificationHandler.getInstance(mActivity).checkRegistrationId();
				}
				if(token != null && !token.isEmpty()){
					try{
						FitNinjaResponseHandler.getInstance(mActivity).handleUserPushSetting(PushNotificationService.getInstance(mActivity).updatePushNotificationSetting(mActivity));
					}catch(Exception exp){
						LogManager.getLogManager(mActivity).log(LogType.ERROR, exp);
						Log.e(TAG, "Error registering for push notification", exp);
					}
				}
				
				try {
					handler.handleGetMedicine(MedicationService.getInstance(mActivity).getMedicationInfo(email));
				} catch (Exception exp) {
					LogManager.getLogManager(mActivity).log(LogType.ERROR, exp);
					Log.e(TAG, "Error parsing medication info", exp);
				}
				// The result is true once the body finishes, even if the login itself returned
				// false.
				success = true;
			} catch (Exception exp) {
				try {
					Log.e(TAG, "Error occured", exp);
					success = false;
				} catch (Exception e) {
					LogManager.getLogManager(mActivity).log(LogType.ERROR, exp);
				}
			}

			return success;
		}

		/**
		 * Ignores the result. It downloads the BLOOD_PRESSURE form if that form is not complete,
		 * rebuilds the drawer labels since providers may have changed, and starts a pending upload
		 * unless one is running.
		 */
		@Override
		protected void onPostExecute(Boolean success) {

			FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
			Form f = Form.findFormByName(mActivity, "BLOOD_PRESSURE", category, false);

			if ((f != null) && !f.isCompleted())
				new DownloadFormTask(mActivity, f).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

			if (mLeftMenuAdapter != null) {
				mLeftMenuAdapter.setLeftMenuItems();
				mLeftMenuAdapter.notifyDataSetChanged();
			} else {
				mLeftMenuAdapter = new LeftMenuAdapter();
				if (mDrawerList != null) {
					mDrawerList.setAdapter(mLeftMenuAdapter);
				}
			}
			if ((mUploadPendingTask == null) || (mUploadPendingTask.getStatus() != AsyncTask.Status.RUNNING)) {
				mUploadPendingTask = new UploadPendingTask(mActivity);
				try {
					mUploadPendingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception exp) {
					LogManager.getLogManager(mActivity).log(LogType.ERROR, exp);
				}
			}

		}
	}

	/**
	 * Deletes one journal entry on the server. The first matching rule picks the service, in this
	 * order: a CIGARETTES reading, an URGE reading, type id 9, the custom data source, DURATION
	 * plus ACTIVITY readings, the exercise source, the medication source, and the readings service
	 * for everything else. The result and the form go to onNotifyChange, which removes the local
	 * row.
	 */
	public class DeleteTask extends AsyncTask<Form, Void, Boolean> {
		public static final String TASK_TAG = "DeleteTask";

		private Form mForm;
		private SuperActionBarActivity mContext;

		public DeleteTask(SuperActionBarActivity context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Marks the activity as waiting; the DeleteTask case in onNotifyChange clears it.
			mContext.setWaiting(true);
		}

		@Override
		protected Boolean doInBackground(Form... forms) {
			FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(mContext);
			String auth = AppPrefs.getInstance(mContext).getString("auth_token");
			String userId = Profile.fromPreferences(mContext).getUserId();
			FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
			mForm = forms[0];

			if (mForm.getReadings().get("CIGARETTES") != null) {
				try {
					return handler.handleDeleteSmoking(HabitsService.getInstance(mContext).deleteSmokingEvent(userId,
							auth, new long[] { mForm.getServerId() }));
				} catch (Exception exp) {
					LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
				}
			} else if (mForm.getReadings().get("URGE") != null) {
				try {
					return handler.handleDeleteSmoking(HabitsService.getInstance(mContext).deleteUrgeEvent(userId,
							auth, new long[] { mForm.getServerId() }));
				} catch (Exception exp) {
					LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
				}
			} else if (9 == mForm.getType().getTypeId()) {
				try {
					boolean deleted = handler.handleDeleteMeal(AddWholeMealService.getInstance(mContext).deleteMeal(
							userId, mForm));
					// Runs only after the meal delete succeeded. Each food item child's stored
					// value is used directly when it is already a FoodItem. Otherwise it must
					// parse as a JSON object before Gson reads it; any other value throws and that
					// child is skipped. Each item's food code is removed from the frequent meals.
					if (deleted && mForm.getChildren().size() > 0) {
						// drop the meal's food items from the frequent meals
						for (int i = 0; i < mForm.getChildren().size(); i++) {
							Form child = mForm.getChildren().get(i);
							if (child.getType().getTypeId() == FormType.FOOD_ITEM && child.getMeta().size() > 0) {
								Field foodField = child.getMeta().get(
										getResources().getString(R.string.food_item_object_label));
								if (foodField != null && foodField.getValue() != null) {
									FoodItem foodItem;
									if (foodField.getValue() instanceof FoodItem) {
										foodItem = (FoodItem) foodField.getValue();
									} else {
										try {
											new JSONObject(child.getMeta().get(
													getResources().getString(R.string.food_item_object_label)).getValue()
													.toString());
											foodItem = new Gson().fromJson(foodField.getValue().toString(),
													FoodItem.class);
										} catch (Exception exp) {
											LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
											continue;
										}
									}
									String vignetFoodCode = foodItem.getVignetFoodCode();
									FrequentMealDatbaseHelper.getInstance(ApplicationData.getAppContext())
											.deleteFrequentMeal(vignetFoodCode);
								}
							}
						}
					}
					return deleted;
				} catch (Exception exp) {
					LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
				}
			} else if (mForm.getType().getDataSourceId() == FormType.DataSource.CUSTOM.getId()) {
				try {
					return handler.handleDeleteReading(FormsService.getInstance(mContext).deleteReading(mForm));
				} catch (Exception exp) {
					LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
				}
			} else if (mForm.getReadings().get("DURATION") != null && mForm.getReadings().get("ACTIVITY") != null) {
				try {
					return handler.handleDeleteReading(WorkoutService.getInstance(mContext).deleteReading(mForm));
				} catch (Exception exp) {
					LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
				}
			} else if (mForm.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
				try {
					return handler.handleDeleteReading(ExerciseService.getInstance(mContext).deleteExerciseLog(mForm));
				} catch (Exception exp) {
					LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
				}
			} else if (mForm.getType().getDataSourceId() == FormType.DataSource.MEDICATION.getId()) {
				try {
					return handler.handleDeleteMedicationLog(MedicationService.getInstance(mContext)
							.deleteMedicationLog(mForm));
				} catch (Exception exp) {
					LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
				}
			} else {
				try {
					return handler.handleDeleteReading(ReadingsService.getInstance(mContext).deleteReading(mForm));
				} catch (Exception exp) {
					LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
				}
			}
			// Reached only when the chosen service call threw.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			mContext.onNotifyChange(TASK_TAG, success, mForm);
		}
	}

	/**
	 * Reads an object keyed by message thread id, each holding a "messageDetails" array. A message
	 * counts as unread when the first receiver's "readStatus" is false; without receivers it
	 * counts as read. Duplicates are dropped through contains. More than three unread messages are
	 * sorted newest first and cut to three; three or fewer are kept in arrival order. Names are
	 * left empty.
	 */
	private void getRecentUnreadMessages(JSONObject messageObject) {

		sRecentMessagesList = new ArrayList<ProviderMessage>();

		Iterator messageIterator = messageObject.keys();

		String firstName = "";
		String lastName = "";
		ProviderMessage providerMessage = null;
		ArrayList<ProviderMessage> providerMsgList = new ArrayList<ProviderMessage>();
		while (messageIterator.hasNext()) {
			try {
				String messageThreadId = messageIterator.next().toString();
				JSONObject messageThreadObj = messageObject.getJSONObject(messageThreadId);

				JSONArray messageDetailArray = messageThreadObj.optJSONArray("messageDetails");

				for (int i = 0; i < messageDetailArray.length(); i++) {
					JSONObject messageObj = messageDetailArray.optJSONObject(i);

					if (messageObj != null) {

						int messageTypeId = 0;
						boolean messageReadStatus = true;
						int messageThread = 0;
						int messageThreadID = 0;
						int timeZoneId = 0;

						String messageContent = messageObj.optString("content");
						String messageDate = messageObj.optString("recordedTimestamp");
						messageThread = messageObj.optInt("id");
						timeZoneId = messageObj.optInt("timezoneId");
						messageThreadID = messageObj.optInt("messageThreadId");
						firstName = "";
						lastName = "";
						JSONArray receiverOutDTO = messageObj.optJSONArray("receiverOutDTO");
						if(receiverOutDTO != null) {
							// An empty receiver array makes getJSONObject(0) throw JSONException.
							// The catch below logs it, and the rest of that thread is skipped.
							JSONObject receiverObj= receiverOutDTO.getJSONObject(0);
							if(receiverObj != null){
								messageReadStatus = receiverObj.optBoolean("readStatus");
							}
						}
						
						messageTypeId = messageObj.optInt("messageTypeId");

						providerMessage = new ProviderMessage(
								firstName, lastName,
								messageContent, messageThreadID,
								messageThread, messageReadStatus,messageDate);
						providerMessage.setTimeZoneId(timeZoneId);
						if (providerMessage != null && !messageReadStatus && !providerMsgList.contains(providerMessage)) {
							providerMsgList.add(providerMessage);
						}
					}
				}
			} catch (JSONException e1) {
				LogManager.getLogManager(this).log(LogType.ERROR, e1);
			}
		}
		// keep only the three most recent unread messages
		if (providerMsgList.size() > 3) {
			Collections.sort(providerMsgList, dateComparator);
			for (int i = 0; i < 3; i++) {
				sRecentMessagesList.add(providerMsgList.get(i));
			}

		} else {
			sRecentMessagesList = providerMsgList;
		}

	}

	/**
	 * Sends pending program sign-up events after a fresh login. Each program confirmed by the
	 * server is removed from the saved set, and the set is saved right away. The result is true
	 * only when the saved set ends up empty. onPostExecute ignores it.
	 */
	private class SignUpEventTask extends AsyncTask<Object, Void, Boolean> {
		public static final String TASK_TAG = "SignUpEventTask";
		private Set<String> mEventPendingProgram = new HashSet<String>();
		private SuperActionBarActivity mContext;

		public SignUpEventTask(SuperActionBarActivity context) {
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Object[] params) {

			if (mContext == null) {
				return false;
			}

			FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(mContext);
			boolean success = false;

			String email = Profile.fromPreferences(mContext).getUserId();
			String userName = Profile.fromPreferences(mContext).getUserName();
			String pass = AppPrefs.getInstance(mContext).getString("password");

			if ((pass != null) && (pass.length() > 0)) {
				try {

					success = handler.handleLogin(AuthService.getInstance(mContext).login(userName, pass));
					if (success) {
						Set<String> pendingSignUpEvents = AppPrefs.getInstance(mContext).getStringSet(
								"renmevex_program_send_event");
						// The loop runs over a copy, so removing confirmed programs from the saved
						// set does not disturb the iteration.
						for (String program : pendingSignUpEvents) {
							mEventPendingProgram.add(program);
						}
						for(String pendingSignUpEvent : mEventPendingProgram){
							success = handler.handleSignUpComplete(ProgramService.getInstance(mContext).signUpComplete(pendingSignUpEvent));
							if (success && pendingSignUpEvents != null && pendingSignUpEvents.size() > 0) {
								pendingSignUpEvents.remove(pendingSignUpEvent);
								AppPrefs.getInstance(mContext).set("renmevex_program_send_event",
										pendingSignUpEvents);
							}
						}
						if (pendingSignUpEvents != null && pendingSignUpEvents.size() == 0) {
							success = true;
						} else {
							success = false;
						}

					}
				} catch (Exception e) {
					LogManager.getLogManager(mContext).log(LogType.ERROR, e);
					success = false;
				}
			}
			return success;

		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
		}
	}

	/**
	 * Fetches recent unread messages into sRecentMessagesList. On a non-null response,
	 * onNotifyChange receives the count given at construction, not a count read from the response.
	 */
	private class MessageDataUpdater extends AsyncTask<Object, Void, Boolean> {

		public static final String TASK_TAG = "MessageDataUpdater";
		private SuperActionBarActivity mContext;
		private int mUnreadMessageCount;

		public MessageDataUpdater(SuperActionBarActivity context, int unreadMessageCount) {
			mContext = context;
			mUnreadMessageCount = unreadMessageCount;
		}

		@Override
		protected Boolean doInBackground(Object[] params) {

			Context context = getApplicationContext();

			FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(mContext);
			boolean success = false;
			try {

				JSONObject messageObject = handler.handleMesageInfo(ReadingsService.getInstance(mContext)
						.getRecentUnreadMessageInfo(1, false));
				if (messageObject != null) {
					getRecentUnreadMessages(messageObject);
					success = true;
				}
			} catch (Exception e) {
				LogManager.getLogManager(mContext).log(LogType.ERROR, e);
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				mContext.onNotifyChange(TASK_TAG, mUnreadMessageCount);
			}
		}
	}

	/**
	 * Replaces the list, then keeps only notifications whose "readStatus" is false. Any exception
	 * stops the parse silently and leaves the entries read so far.
	 */
	private void getRecentNotifications(JSONArray notifications) {
		Notification mNotification;
		try {
			sRecentNotificationsList = new ArrayList<Notification>();

			for (int i = 0; i < notifications.length(); i++) {
				JSONObject childJsonObject = notifications.getJSONObject(i);
				String notificationType = childJsonObject.optString("notificationTypeDetails");
				String providerName = childJsonObject.optString("intiatorName");

				String providerMessage = "";
				String providerMessageTitle = "";
				String configureDate = childJsonObject.optString("timeStamp");
				int notificationId = childJsonObject.optInt("notificationId");
				boolean readStatus = childJsonObject.optBoolean("readStatus");
				long id = childJsonObject.optLong("entityId");
				int notificationTypeID = childJsonObject.optInt("typeId");
				providerMessage = childJsonObject.optString("notificationMessage");
				providerMessageTitle = childJsonObject.optString("notificationTitle");
				com.renmevex.renmevex.vibrentservice.entitiy.Notification.NotificationType notifnType = Notification.NotificationType
						.getNotificationTypeById(notificationTypeID);
				mNotification = new Notification(id, notificationType, providerName, configureDate, providerMessage,
						readStatus, -1);
				mNotification.setNotificationId(notificationId);
				mNotification.setNotificationType(notifnType);
				if (!readStatus)
					sRecentNotificationsList.add(mNotification);
			}
		} catch (Exception exp) {
		}
	}

	/**
	 * Fetches notifications for the same 120-day window as the journal sync. Success needs a
	 * non-empty array; otherwise the saved count and the drawer are left unchanged.
	 */
	private class NotificationDataUpdater extends AsyncTask<Object, Void, Boolean> {

		public static final String TASK_TAG = "NotificationDataUpdater";
		private SuperActionBarActivity mContext;
		private int mUnreadNotificationCount;

		public NotificationDataUpdater(SuperActionBarActivity context, int unreadNotificationCount) {
			mContext = context;
			mUnreadNotificationCount = unreadNotificationCount;
		}

		@Override
		protected Boolean doInBackground(Object[] params) {

			Context context = getApplicationContext();

			FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(mContext);
			boolean success = false;
			try {
				long endDate = System.currentTimeMillis();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(endDate);
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 0);
				endDate = calendar.getTimeInMillis();
				long startDate = new DateTime(endDate).withDurationAdded(Days.ONE.toStandardDuration(), -3 * 40)
						.getMillis();
				JSONArray messageObject = handler.handleNotifications(ProgramService.getInstance(mContext)
						.getNotifications(startDate, endDate, 3, true));

				if (messageObject != null && messageObject.length() > 0) {
					getRecentNotifications(messageObject);
					success = true;
				}
			} catch (Exception exp) {
				LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				mContext.onNotifyChange(TASK_TAG, mUnreadNotificationCount);
			}
		}
	}

	/**
	 * Asks the server for all unread badge counts. A null result, as after an exception, sends no
	 * notification.
	 */
	private class UnReadMessageCountUpdater extends AsyncTask<Object, Void, Integer[]> {

		public static final String TASK_TAG = "UnReadMessageCountUpdater";
		private SuperActionBarActivity mContext;

		public UnReadMessageCountUpdater(SuperActionBarActivity context) {
			mContext = context;
		}

		@Override
		protected Integer[] doInBackground(Object[] params) {
			Context context = getApplicationContext();
			FitNinjaResponseHandler handler = FitNinjaResponseHandler.getInstance(context);
			Integer[] badgeCounts = null;
			try {
				badgeCounts = handler.handleUnreadSystemBadgeCount(PushNotificationService.getInstance(mContext)
						.getTotalUnreadSystemBadgeCount());
			} catch (Exception exp) {
				LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
			}
			return badgeCounts;
		}

		@Override
		protected void onPostExecute(Integer[] result) {
			super.onPostExecute(result);
			if (result != null) {
				mContext.onNotifyChange(TASK_TAG, result);
			}
		}
	}

	/**
	 * Loads the saved organisation logo file, bounded to 1150 by 380. It is scaled to the action
	 * bar height with its aspect ratio kept, then doubled. For example, a 600 by 200 logo with a
	 * bar 112 high becomes 336 by 112, then 672 by 224. A bar height of 0 gives a zero size, and
	 * the logo is skipped.
	 */
	private void setOrgLogo() {
		String orgLogoFileName = AppPrefs.getInstance(HomeActivity.this).getString("key_org_logo");
		Drawable orgDrawable = null;

		if ((orgLogoFileName != null) && (!orgLogoFileName.isEmpty())) {
			int maxWidth = 1150; // Maximum allowable width
			int maxHeight = 380;
			String orgImgPath = ImageUtils.getOrgImgPath() + File.separator + orgLogoFileName;
			Bitmap orgLogoBitmap = ImageUtils.getImage(orgImgPath, maxWidth, maxHeight);
			if (orgLogoBitmap != null) {

				Point size = calculateOrgImageSize(orgLogoBitmap.getWidth(), orgLogoBitmap.getHeight());

				int width = size.x * 2;
				int height = size.y * 2;

				Bitmap resizedBitmap = null;
				if (width > 0 && height > 0) {
					resizedBitmap = ImageUtils.getImage(orgLogoBitmap, width, height);
				}

				if (resizedBitmap != null) {
					orgDrawable = new BitmapDrawable(resizedBitmap);
				}
			}
		}

		if (orgDrawable != null) {
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			View cView = getLayoutInflater().inflate(R.layout.actionbar_layout, null);
			ImageView orgImgView = (ImageView) cView.findViewById(R.id.org_logo);
			if (orgImgView != null) {
				orgImgView.setImageDrawable(orgDrawable);
			}
			getSupportActionBar().setCustomView(cView);
		}
	}

	/**
	 * Integer arithmetic keeps the ratio approximately. For example, width 600, height 200 and bar
	 * height 112 give a width of 600 * 112 / 200 = 336.
	 */
	private Point calculateOrgImageSize(int width, int height) {
		int maxHeight = getSupportActionBar().getHeight();
		int newWidth = (width * maxHeight) / height;
		int newHeight = maxHeight;
		Point size = new Point();

		size.set(newWidth, newHeight);

		return size;
	}

	/**
	 * For each reading and meta field whose value type is LAST_ENTERED, resets its "default_value"
	 * in the fields table to the field's own default, or to an empty string when there is none.
	 * The values object is cleared before each field, so no column carries over.
	 */
	private void clearLastEntered(Form form) {
		ContentValues values = new ContentValues();

		for (Field f : form.getReadings().values()) {
			if ((f.getFieldValueType() != null) && (f.getFieldValueType() == FieldValueType.LAST_ENTERED)) {
				values.clear();
				if (f.getDefault() != null) {
					values.put("default_value", f.getDefault().toString());
				} else {
					values.put("default_value", "");
				}

				LocalDatabase.getSQLiteDatabase().update(" fields ".trim(), values, "id=?",
						new String[] { String.valueOf(f.getId()) });
			}
		}

		for (Field f : form.getMeta().values()) {
			if ((f.getFieldValueType() != null) && (f.getFieldValueType() == FieldValueType.LAST_ENTERED)) {
				values.clear();
				if (f.getDefault() != null) {
					values.put("default_value", f.getDefault().toString());
				} else {
					values.put("default_value", "");
				}

				LocalDatabase.getSQLiteDatabase().update(" fields ".trim(), values, "id=?",
						new String[] { String.valueOf(f.getId()) });
			}
		}
	}

	/**
	 * Builds a new untitled dialog listing the current log entry options. It keeps a reference so
	 * dismissLogOptions can close the latest one.
	 */
	public void launchLogEntryOptions() {
		mLogOptionsDialog = new Dialog(this);
		mLogOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLogOptionsDialog.setContentView(R.layout.log_entry_option_list);

		LogEntryOptionsAdapter adapter = new LogEntryOptionsAdapter(mLogEntryOptionItems, this);
		ListView logEntryOptionList = (ListView) mLogOptionsDialog.findViewById(R.id.log_entry_option_list);
		logEntryOptionList.setAdapter(adapter);
		mLogOptionsDialog.show();
	}

	/**
	 * Closes the latest options dialog; does nothing if none was opened.
	 */
	public void dismissLogOptions() {
		if (mLogOptionsDialog != null)
			mLogOptionsDialog.dismiss();
	}

	private Dialog mLogOptionsDialog = null;
}
