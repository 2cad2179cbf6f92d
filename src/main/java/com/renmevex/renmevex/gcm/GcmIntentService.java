/*
 * Handles incoming GCM push intents on the service's worker thread. The Bundle of extras is
 * rendered with toString(), rewritten into text that org.json's lenient parser accepts, and
 * dispatched on the event key found inside it. HandleMessage hands that text to the static
 * sendNotification. For content and journal keys, sendNotification only refreshes data. For the
 * rest it records an event type in the PushNotificationHandler singleton and stores the type and
 * message in AppPrefs. It then either runs in-app handlers on a running activity's UI thread or
 * posts a system notification. The wake lock taken by GcmBroadcastReceiver is released after every
 * intent, whether handling succeeds or throws.
 */
package com.renmevex.renmevex.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.decision_engine.DecisionEngineHandler;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.messaging.MessageWebActivity;
import com.renmevex.renmevex.trackers.fragments.NotificationActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.DecisionMessage;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} holds a partial wake lock for this service
 * while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final String TAG = "GCMINTENTSERVICE";
	/**
	 * Shared by all getID calls in the process; being atomic, concurrent callers each get a
	 * distinct increment.
	 */
	static final AtomicInteger idCounter = new AtomicInteger(100);
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	/**
	 * IntentService uses this string only as the name of its worker thread.
	 */
	public GcmIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on IntentService's single worker thread, one queued intent at a time. Any exception
	 * from parsing or dispatch is logged and swallowed, so the next intent is still processed. The
	 * finally block guarantees the wake lock is released on every path.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			HandleMessage(intent);
		} catch (Exception exception) {
			LogManager.getLogManager(this).log(LogType.ERROR, exception);
		} finally {
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * Empty extras skip all work. Whatever the message type, a non-empty Bundle is passed on as
	 * its toString() text, so sendNotification depends on the Bundle[{key=value, ...}] form that
	 * toString gives once the Bundle is unparcelled.
	 */
	private void HandleMessage(Intent intent) throws JSONException {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				String s = "Send error: " + extras.toString();
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				String s = "Deleted messages on server: " + extras.toString();
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				extras.toString();					
			}
			// The running HomeActivity, if any, becomes the activity sendNotification may use for
			// in-app handling; with null it can only post a system notification.
			HomeActivity mHomeInstance = HomeActivity.getInstance();
			if(mHomeInstance != null){
				sendNotification(this, extras.toString(), HomeActivity.getInstance());
			} else{
				sendNotification(this, extras.toString(), null);
			} 
		}
	}
	
	/**
	 * Expects msg to start with the six characters "Bundle"; a shorter string throws
	 * StringIndexOutOfBoundsException. Content-panel, journal and data-sync keys are handled first
	 * and never notify. Other messages are quoted, stripped, parsed and dispatched, and each
	 * branch decides whether to stop early or fall through to the alert step.
	 */
	public static void sendNotification(Context context, String msg, SuperActionBarActivity superActionBarActivity) throws JSONException {
		int notificationId = getID();
		// Example: "Bundle[{message=Hi, badges=2}]" splits into "Bundle" and "[{message=Hi,
		// badges=2}]", giving finalMsg "{Bundle:[{message=Hi, badges=2}]}", an object whose Bundle
		// key holds a one-element array.
		String bundleName = msg.substring(0, 6);
		String strMsg = msg.substring(6, msg.length());
		String finalMsg = "{"+bundleName+":"+strMsg+"}";
		StringBuilder stringBuilder = new StringBuilder(finalMsg);
		String programCode = null;
		// Checked with contains on the whole text, so the key may appear anywhere, including
		// inside a value. The cached CMS string is always reset, but the panel is reloaded on
		// HomeActivity's instance only when the passed activity is running.
		if (msg.contains("CONTENT_PANEL_UPADTE")) {
			HomeActivity.resetCMSString();
			if(superActionBarActivity != null && superActionBarActivity.isRunning()){
				// Reload ContentPanel
				HomeActivity.getInstance().reloadContentPanel();
			}
		} else if(msg.contains("SURVEY_LOG_ENTRY") || msg.contains("CDSS_LOG_ENTRY")){
			// Journal-refresh pushes only refresh logs; no JSON is parsed and no notification is
			// posted.
			PushNotificationHandler.getInstance(context).updateJournalLogs(context);
		} else if(msg.contains("FITBIT_DATA_SYNC")){
			PushNotificationHandler.getInstance(context).updateJournalLogs(context);
		} else {// Decision Push, Provider threads, Tracker,
					// Like status
				if(msg.contains("DECISION_ENGINE_PUSH")){
					// The target URL holds characters such as '=', ':' and '/' that would end an
					// unquoted value, so it is wrapped in quotes up to the first comma after it.
					String target = "targetURL=";
					int indexOfTarget = stringBuilder.indexOf(target);
					int addOffset1 = target.length();
					indexOfTarget = indexOfTarget + addOffset1;
					String indexTarget = stringBuilder.substring(indexOfTarget, stringBuilder.length());
					int targetUrlCharToComma = indexTarget.indexOf(",");
					stringBuilder.insert(indexOfTarget, '"');
					// The +1 accounts for the opening quote just inserted, which shifted every
					// later character by one.
					stringBuilder.insert(indexOfTarget+targetUrlCharToComma+1, '"');
					
					String messageString = "message=";
					int messageIndex = stringBuilder.indexOf(messageString);
					int addOffset2 = messageString.length();
					messageIndex = messageIndex + addOffset2;
					String msgString = stringBuilder.substring(messageIndex, stringBuilder.length());
					// The message value runs up to ", badges=" rather than the first comma, so a
					// message containing commas stays whole.
					int msgStringTOComma = msgString.indexOf(", badges=");
					stringBuilder.insert(messageIndex, '"');
					stringBuilder.insert(messageIndex+msgStringTOComma+1, '"');
					
				} else if(msg.contains("MASTER_VERSION_UPDATE") || msg.contains("PROGRAM_SUBSCRIPTON_EXPIRATION")){
					String messageString = "message=";
					int messageIndex = stringBuilder.indexOf(messageString);
					int addOffset2 = messageString.length();
					messageIndex = messageIndex + addOffset2;
					String msg1 = stringBuilder.substring(messageIndex, stringBuilder.length());
					// Here the message ends at its first comma; the +1 again covers the opening
					// quote.
					int msg1Tocomma = msg1.indexOf(",");
					stringBuilder.insert(messageIndex, '"');
					stringBuilder.insert(messageIndex+msg1Tocomma+1, '"');
					
				} else if(msg.contains("Provider Update Like Status")){
					// Finds the localized like-status text verbatim in the payload and quotes
					// exactly that span; the closing position adds one for the opening quote.
					String message = context.getApplicationContext().getString(R.string.provider_like_status);
					int indexOfMessageString = stringBuilder.indexOf(message);
					int indexMessageStart = indexOfMessageString;
					int messageLength=message.length();
					int indexMessageEnds = indexOfMessageString+messageLength;

					stringBuilder.insert(indexMessageStart, '"');
					stringBuilder.insert(indexMessageEnds+1, '"');
				} else if(msg.contains("message")) {
					String messageString = "message";
					int messageIndex = stringBuilder.indexOf(messageString, 0);
					// Adds 8 to skip "message=". badges is located before either insertion, so in
					// "{Bundle:[{message=Hi, badges=2}]}" it is at 22. After the first quote goes
					// in at 18, the closing quote at 21 lands just before the comma, giving
					// message="Hi", badges=2.
					int indexMessageStart = messageIndex+8;
					int indexofBadges = stringBuilder.indexOf("badges", 0);
					stringBuilder.insert(indexMessageStart, '"');
					stringBuilder.insert(indexofBadges-1, '"');
				}			
			
				// Each removal deletes a Google metadata entry through its trailing comma, so
				// these values never reach the parser; an entry with no comma after it is left in
				// place.
				removeUnUsedString(stringBuilder, "google.message_id");
				removeUnUsedString(stringBuilder, "android.support.content.wakelockid");
				removeUnUsedString(stringBuilder, "google.sent_time");
				
				// org.json's tokenizer accepts unquoted keys and '=' as a key separator, which is
				// why only free-text values needed quoting.
				JSONObject obj = new JSONObject(stringBuilder.toString());
				String message = context.getResources().getString(R.string.notification_title);
				// Defaults used when the matched branch does not supply a value; -1 marks a
				// missing id and the title string doubles as the message text.
				long logEntryServerId = -1;
				boolean logEntryLikeStatus = false;
				int messageThreadId = -1;
				String moreStepsString = "false";
				
				// The Bundle key holds the array built from the [{...}] part; its first element is
				// the map of push extras.
				JSONArray msgArray = obj.optJSONArray("Bundle") ;				
				if(msgArray.getJSONObject(0) != null){
					JSONObject msgObj = msgArray.getJSONObject(0);
					JSONObject msgData = null;

					// Branches that carry receiverId compare it, as a string, with the stored user
					// id and return without alerting on a mismatch; a missing receiverId is
					// compared as "-1".
					String recepientId = Profile.fromPreferences(context).getUserId();
					if (msgObj.has("DECISION_ENGINE_PUSH")) {
						msgData = msgObj.getJSONObject("DECISION_ENGINE_PUSH");
						int senderId = msgData.optInt("receiverId", -1);
						if(!recepientId.equals(""+ senderId))
							return;
						if (msgData.has("message"))
							message = msgData.getString("message");
						
						int protocolId = msgData.optInt("protocolId");
						int currentPos = msgData.optInt("userProtocolStatusId");
						int currentElementId = msgData.optInt("nextElementId");
						String targetURL = msgData.optString("targetURL");
						
						int programId = -1;
						String key = "programId";
						// programId is parsed from the URL text between "programId=" and
						// "&elementId"; for ...programId=42&elementId=7 the substring is "42". The
						// index is taken before the auth token is appended, which only adds to the
						// end, so it stays valid.
						int indexOfProgId = targetURL.indexOf(key);
						Uri uri = Uri.parse(targetURL);
						String action = uri.getQueryParameter("action");
						// getQueryParameter returns null when hasMoreSteps is absent;
						// Boolean.parseBoolean later turns that into false.
						moreStepsString = uri.getQueryParameter("hasMoreSteps");
						PushNotificationHandler.getInstance(context).sendJournalRefreshBroadcast(context);
						
						// For SHOW_ELEMENT the stored auth token is appended as a query parameter
						// before the URL goes into the DecisionMessage.
						if(action.equals("SHOW_ELEMENT")){
							String authToken = AppPrefs.getInstance(context)
									.getString("auth_token");
							targetURL = targetURL + "&authToken=" + authToken;
						}

						if(indexOfProgId>-1){
							programId = Integer
									.parseInt(targetURL.substring(indexOfProgId	+ key.length() + 1, targetURL.indexOf("&elementId")));
						}
						
						// The DecisionMessage and action are handed to the DecisionEngineHandler
						// singleton rather than acted on here.
						DecisionMessage decisionMessage = new DecisionMessage(
								protocolId, currentPos, currentElementId, targetURL);
						decisionMessage.setProgramId(programId);
						long programId_long = programId;						
						DecisionEngineHandler.getInstance(context).setAction(action);
						DecisionEngineHandler.getInstance(context).setDecisionMessage(decisionMessage);
						msgData.optString("eventType");
						// Each branch records its event type in the PushNotificationHandler
						// singleton; it is read back below to pick the handler and notification
						// text.
						PushNotificationHandler.getInstance(context).setEventType(8);
					} else if (msgObj.has("PROVIDER_SEND_MESSAGE")) {
						msgData = msgObj.getJSONObject("PROVIDER_SEND_MESSAGE");
						message = msgData.getString("message");
						msgData.optString("eventType");
						// logId and messageThreadId default to -1 when absent; a thread id above 0
						// is what later routes the notification to the message screen.
						logEntryServerId = msgData.optInt("logId", -1);
						messageThreadId = msgData.optInt("messageThreadId", -1);
						msgData.optLong("programId");
						PushNotificationHandler.getInstance(context).setEventType(6);
					} else if (msgObj.has("PROVIDER_SET_TRACKER")) {
						msgData = msgObj.getJSONObject("PROVIDER_SET_TRACKER");
						message = msgData.getString("message");
						msgData.optString("eventType");
						msgData.optLong("programId");
						PushNotificationHandler.getInstance(context).setEventType(7);
					} else if(msgObj.has("LIKE_STATUS")){
						msgData = msgObj.getJSONObject("LIKE_STATUS");
						message = msgData.getString("message");
						msgData.optString("eventType");
						logEntryServerId = msgData.optInt("logId", -1);
						msgData.optLong("programId");
						logEntryLikeStatus = msgData.optBoolean("likeStatus");
						PushNotificationHandler.getInstance(context).setEventType(9);
					} else if(msgObj.has("MASTER_VERSION_UPDATE")){
						// Master-version pushes never reach the alert step: after the receiver
						// check they update data, set the badge and return.
						msgData = msgObj.getJSONObject("MASTER_VERSION_UPDATE");
						int senderId = msgData.optInt("receiverId", -1);
						if(!recepientId.equals(""+ senderId))
							return;
						PushNotificationHandler.getInstance(context).setEventType(10);
						String masterVersionEvent = msgData.optString("Event", "");
						JSONObject details = msgData.optJSONObject("Details");
						// Only an ICON_ASSOCIATION event with a Details object updates icon
						// associations; any other event marks new master data available and
						// refreshes all of it.
						if(details != null && !masterVersionEvent.isEmpty() 
								&& masterVersionEvent.equalsIgnoreCase("ICON_ASSOCIATION")){
							String updatedVersion = msgData.optString("version", "");
							if(!updatedVersion.isEmpty()){
								// Update FIT Master version
								AppPrefs.getInstance(context).set("fit_master_version", updatedVersion);
							}
							// Update on the basis of LOGTypeName / FormName / programCode
							long logTypeId = details.optLong("logTypeId", -1l);
							long formId = details.optLong("formId", -1);
							String iconProgramCode = details.optString("programCode", "");
							
							FormCategory formCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
							// Only one key is updated, chosen in order: logTypeId, then formId,
							// then programCode, each used only when present.
							if(logTypeId > -1){
								FormType formType = FormType.getTypeById(logTypeId, formCategory, context);
								if(formType != null && formType.getName() != null && !formType.getName().isEmpty()){
									PushNotificationHandler.getInstance(context).updateIconAssociation(context, "logTypeName", formType.getName());
								}
							} else if(formId > -1){
								Form form = Form.findCustomFormById(context, formId, formCategory, false);
								if(form != null && form.getName() != null && !form.getName().isEmpty()){
									PushNotificationHandler.getInstance(context).updateIconAssociation(context, "formName", form.getName());
								}
							} else if(!iconProgramCode.isEmpty()){
								PushNotificationHandler.getInstance(context).updateIconAssociation(context, "programCode", iconProgramCode);
							}
						} else {
							ApplicationData.setNewMasterAvailability(true);
							PushNotificationHandler.getInstance(context).updateGetAllMasterData(context);
						}
						
						int badgeValue = msgData.optInt("badges", -1);
						if(badgeValue > -1){
							GenericUtils.setBadgeCount(context, badgeValue);
						}
						return;
					} else if(msgObj.has("PROGRAM_SUBSCRIPTON_EXPIRATION")){
						msgData = msgObj.getJSONObject("PROGRAM_SUBSCRIPTON_EXPIRATION");
						int senderId = msgData.optInt("receiverId", -1);
						if(!recepientId.equals(""+ senderId))
							return;
						message = msgData.getString("message");
						msgData.optString("eventType");
						msgData.optLong("programId");
						// programCode is kept outside the branch so the alert step can mark the
						// program expired.
						programCode = msgData.optString("programCode", "");
						// Remove ProgramCode from  programCode_To_ProgramName;
						AppPrefs.getInstance(context).removeHashMapEntry(programCode, "programCode_To_ProgramName");
						PushNotificationHandler.getInstance(context).setEventType(11);
						
					} else if(msgObj.has("CLIENT_LOG_DUMP")){
						// A log dump leaves msgData null, so it skips the receiver and badge
						// checks below.
						LogManager.getLogManager(context).log(LogType.DUMP, "DEVICE DUMP");
						PushNotificationHandler.getInstance(context).setEventType(12);
					} else if(msgObj.has("PATIENT_UNSUBSCRIBE_FROM_PROGRAM")){
						msgData = msgObj.getJSONObject("PATIENT_UNSUBSCRIBE_FROM_PROGRAM");
						int senderId = msgData.optInt("receiverId", -1);
						if(!recepientId.equals(""+ senderId))
							return;
						message = msgData.getString("message");
						msgData.optString("eventType");
						msgData.optLong("programId");
						programCode = msgData.optString("programCode", "");
						// Remove ProgramCode from  programCode_To_ProgramName;
						AppPrefs.getInstance(context).removeHashMapEntry(programCode, "programCode_To_ProgramName");
						PushNotificationHandler.getInstance(context).setEventType(15);						
					}
					
					// This is the receiver check for the provider message, tracker and like-status
					// branches, which have none of their own; branches already checked pass it
					// again. A badge count of 0 or more updates the app badge.
					if(msgData != null){
						int senderId = msgData.optInt("receiverId", -1);
						if(!recepientId.equals(""+ senderId))
							return;
						int badgeValue = msgData.optInt("badges", -1);
						if(badgeValue > -1){
							GenericUtils.setBadgeCount(context, badgeValue);
						}
					}
				}

				int type = PushNotificationHandler.getInstance(context).getEventType();
				String msg_key = message;
				
				// Type and message are saved to AppPrefs before any of the conditions below, so
				// they are stored even when no alert is shown.
				AppPrefs.getInstance(context).set("notification_type", type);
				AppPrefs.getInstance(context).set("notification_message", msg_key);

				
				// Copied into finals so the anonymous Runnables below can capture them.
				final int eventType = type;
				final int logEntryMsgThreadId = messageThreadId;
				final long logEntryServerId1 = logEntryServerId;
				final boolean logEntryLikeStatus1 = logEntryLikeStatus;
				// A null or non-"true" hasMoreSteps value parses as false.
				final boolean moreSteps = Boolean.parseBoolean(moreStepsString);
				
				final String message1 = message;
				final Context context1 = context;
				final SuperActionBarActivity superActionBarActivity1 = superActionBarActivity;
				
				// Event type 14 bypasses the whole alert step.
				if (type != 14) {
					String registeredUserId = Profile.fromPreferences(context).getUserId();
					String authToken = AppPrefs.getInstance(context).getString("auth_token");
					Set<String> activProgs = AppPrefs.getInstance(context).getStringSet("active_programs");
					// Alerts appear only with a stored user id, a non-empty auth token and at
					// least one active program; otherwise the message ends silently here.
					if (registeredUserId != null && registeredUserId.length() > 0 &&
							authToken != null && authToken.length() > 0
							&& activProgs != null && activProgs.size() > 0) {
						// Types 11 and 15, set by the subscription-expiration and unsubscribe
						// branches, add their programCode to the expired programs.
						if((type == 15 || type == 11)
								&& programCode != null && !programCode.isEmpty()){
							AppPrefs.getInstance(context).addExpiredProgram(programCode);
						}
						
						// In-app path: taken when the activity is running and the handler reports
						// no alert already showing. The handling is posted to the UI thread
						// because this method is called from the service's worker thread.
						if(superActionBarActivity1 != null && superActionBarActivity1.isRunning()
								&& !PushNotificationHandler.getInstance(context1).isNotificationAlertRunning()) {
							AppPrefs.getInstance(context).set("app_status", "running");
							superActionBarActivity1.runOnUiThread(new Runnable() {
								public void run() {
									// Handle provider message receive
									switch (eventType) {
									case 6:
										PushNotificationHandler.getInstance(context1).handleMessageFromProvider(context1, logEntryMsgThreadId);
										break;
									case 7:
										PushNotificationHandler.getInstance(context1).handleTrackerNotification(context1);
										break;
									case 9:
										PushNotificationHandler.getInstance(context1).handleLogEntryLikeStatus(context1, logEntryServerId1, logEntryLikeStatus1);
										break;
									default:
										break;
									}									
									
									// Every event type, after the per-type switch, ends in
									// handleNotification with the title string and thread id.
									PushNotificationHandler.getInstance(context1).handleNotification(superActionBarActivity1, message1, context1.getResources().getString(R.string.notification_title), eventType, logEntryMsgThreadId, moreSteps);
								}
							});
						} else {
							String logEntryServerMsg;
							// Notification text: expiration and unsubscribe show the pushed
							// message, the master-version type uses a fixed resource, and others
							// take the handler's text for the type.
							if(eventType == 11
									|| eventType == 15){
								logEntryServerMsg = message;								
							} else if(eventType == 10){
								logEntryServerMsg = context.getString(R.string.master_version_update_message);
							} else{
								logEntryServerMsg = PushNotificationHandler.getInstance(context1).getMessage(eventType, context1);
							}
														
							NotificationManager mNotificationManager = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);
							Intent resultIntent = null;

							// Without an activity no per-type handler runs and the tap opens
							// HomeActivity.
							if(superActionBarActivity1 != null){
								switch (eventType) {
								case 6:
									PushNotificationHandler.getInstance(context1).handleMessageFromProvider(superActionBarActivity1, logEntryMsgThreadId);								
									// A provider message with a thread id above 0 opens that
									// thread. If the message screen is already in front, it is
									// updated in place and the method returns without posting a
									// system notification.
									if (logEntryMsgThreadId > 0) {
										// Send the appropriate intent
										SuperActionBarActivity currentActivity = SuperActionBarActivity.getForegroundActivity();
										if(currentActivity != null && 
												currentActivity.getClass().getName().contains(MessageWebActivity.class.getName())){
										
											// Handle the notification as existing one
											currentActivity.runOnUiThread(new Runnable() {
												public void run() {
													// Handle provider message receive
													PushNotificationHandler.getInstance(context1).handleNotification(currentActivity, message1, context1.getResources().getString(R.string.notification_title), eventType, logEntryMsgThreadId, moreSteps);
												}
											});
									
											return;
										}
	
										// Otherwise a tap opens MessageWebActivity on that thread.
										resultIntent = new Intent(superActionBarActivity1, MessageWebActivity.class);
										resultIntent.putExtra(
												"LOG_ENTRY_PROVIDER_MESSAGES",
												"logentry_provider_messages");
										resultIntent.putExtra(
												"messageThreadId",
												logEntryMsgThreadId);
										resultIntent.putExtra("receiverId", -1);
									}
									break;
		
								case 7:
									PushNotificationHandler.getInstance(context1).handleTrackerNotification(superActionBarActivity1);
									resultIntent = new Intent(superActionBarActivity1, NotificationActivity.class);
									break;
								case 9:
									PushNotificationHandler.getInstance(context1).handleLogEntryLikeStatus(superActionBarActivity1, logEntryServerId1, logEntryLikeStatus1);
									break;
								default:
									break;
								}
							}
							
							// Fallback for every other case: HomeActivity with the raw Bundle text
							// as pushMessage.
							if(resultIntent == null){
								resultIntent = new Intent(context, HomeActivity.class);
								resultIntent.putExtra("pushMessage", msg);
							}
							
							// Using the id as both the action and the request code keeps each
							// PendingIntent distinct, so a later notification does not reuse an
							// earlier one's extras.
							resultIntent.setAction(""+notificationId);				
							PendingIntent resultPendingIntent = PendingIntent
									.getActivity(context, notificationId,
											resultIntent, 0);
	
							// Big-text style shows the full message when expanded; auto-cancel
							// removes the notification once tapped.
							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
									context).setSmallIcon(R.drawable.ic_launcher)
									.setContentTitle(context.getString(R.string.notification_title))
									.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(logEntryServerMsg))
									.setTicker(logEntryServerMsg).setContentText(logEntryServerMsg)
									.setAutoCancel(true);
							mBuilder.setContentIntent(resultPendingIntent);				
	
							// Posted under a new id per message, so each push gets its own
							// notification rather than replacing the last.
							mNotificationManager.notify(notificationId, mBuilder.build());
						}
					}
				}
			}  
	}
	
	
	/**
	 * Deletes removeString's first occurrence through the first comma after it, inclusive.
	 * Example: in "{google.sent_time=123, message=Hi}" the span "google.sent_time=123," is
	 * removed, leaving "{ message=Hi}", whose leading space the parser skips. If the key is
	 * absent, or no comma follows it, the builder is unchanged.
	 */
	private static void removeUnUsedString(StringBuilder stringBuilder, String removeString) {
		int indexOfStringToRemove = stringBuilder.indexOf(removeString);
		if(indexOfStringToRemove>-1){
			String indexingStringToRemove = stringBuilder.substring(indexOfStringToRemove, stringBuilder.length());
			if(indexingStringToRemove!=null){
				int indexingStringToComma = indexingStringToRemove.indexOf(","); 
				if(indexingStringToComma>-1){
					stringBuilder.replace(indexOfStringToRemove, indexOfStringToRemove+indexingStringToComma+1, "");
				}			
			}
		}
	}	

	/**
	 * Generates a notification ID from an {@code AtomicInteger} counter that
	 * starts at 100, added to the current time.
	 * 
	 * @return An ID for your app's next notification.
	 */
	public static int getID() {
		Long currentTime = System.currentTimeMillis();
		// intValue keeps only the low 32 bits of the millisecond clock, so the id may be negative
		// and the sum wraps on overflow; calls within the same millisecond still differ because
		// the counter advances.
		return idCounter.incrementAndGet() + currentTime.intValue();
	}
}
