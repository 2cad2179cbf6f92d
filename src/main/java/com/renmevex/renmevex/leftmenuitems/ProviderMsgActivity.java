/*
 * Collects a question for one or more providers and then either sends it or hands it back to the
 * caller. onCreate reads the launch extras and shows a ProviderFragment for choosing providers.
 * Tapping Done runs setData, which copies the text box and the fragment's selected providers into
 * providerMessage and lstProviderId. Depending on the flags, the message either returns to
 * FormActivity as a result or is posted by CreateNewMessageTask, whose successful response comes
 * back through onNotifyChange to save the local form and close the screen. isMessageAdded is
 * shared between the menu handler and the task so that only one send runs at a time.
 */
package com.renmevex.renmevex.leftmenuitems;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.leftmenuitems.fragments.ProviderFragment;
import com.renmevex.renmevex.messaging.MessageWebActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ReadingsService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTO;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderMsgActivity extends SuperActionBarActivity {

	private static final String TAG = "ProviderMsgActivity";
	ProviderFragment mProviderFragment;
	private String providerMessage;
	private ArrayList<Integer> lstProviderId;
	/**
	 * Filled by setData from the fragment's current selection; lstProviderId is rebuilt from it on
	 * every Done tap.
	 */
	public List<ProviderDTO> lstProvider;
	/**
	 * Set from the LOG_MSG_WITHOUT_THREAD_ID extra; when true, the task attaches the message to
	 * the journal entry found by mServerId and onNotifyChange stores the thread ID returned for
	 * it.
	 */
	private boolean isMsgWithoutThread;
	private boolean isFromComposeMessagePage; //from Compose New Message page
	boolean isMessageAdded;
	/**
	 * Set from READING_TIME_PROVIDER_MSG; when true and isMsgWithoutThread is false, Done returns
	 * the message to the caller instead of sending it.
	 */
	boolean isLogEntryMessage;
	/**
	 * Server ID of the journal entry from the SERVER_ID extra; -1 means none was passed, and the
	 * task then looks up no form.
	 */
	private long mServerId = -1;



	public ArrayList<Integer> getProviderIds() {
		return lstProviderId;
	}

	public void setProviderIds(ArrayList<Integer> lstProviderId) {
		this.lstProviderId = lstProviderId;
	}

	public String getProviderMessage() {
		return providerMessage;
	}

	public void setProviderMessage(String providerMessage) {
		this.providerMessage = providerMessage;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.ask_a_question));
		isMessageAdded = false;
		isLogEntryMessage = getIntent().getBooleanExtra("READING_TIME_PROVIDER_MSG", false);
		isFromComposeMessagePage = getIntent().getBooleanExtra("From_Compose_New_Message",  false);
		isMsgWithoutThread = getIntent().getBooleanExtra("LOG_MSG_WITHOUT_THREAD_ID",  false);
		mServerId = getIntent().getLongExtra("SERVER_ID", -1L);
		mProviderFragment = new ProviderFragment();
		setContentView(R.layout.provider_msg_layout);
		// The fragment is added here, before any Done tap can happen, because setData asks
		// mProviderFragment for the selected providers.
		getSupportFragmentManager().beginTransaction().replace(R.id.provider_container, mProviderFragment).commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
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
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.ask_a_question));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.done_menu, menu);
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.done:
			boolean validMessage = setData();

			if (validMessage) {
				// isMessageAdded stays true while a send runs or after it succeeds, so repeated
				// Done taps start only one task.
				if (isLogEntryMessage==false || isMsgWithoutThread) {
					if (isMessageAdded == false) {
						isMessageAdded = true;
						setWaiting(true);
						new CreateNewMessageTask(this).execute();
					}
				} else {
					// Log-entry messages that already have a thread are not sent here: the text
					// and provider IDs go back as the ProviderMessage and ProviderIds extras of a
					// RESULT_OK intent, set on the parent activity when this one is embedded in
					// one.
					if ((getProviderMessage() != null && !getProviderMessage().trim().isEmpty())
							&& (getProviderIds() != null && getProviderIds().size() > 0)) {
						Intent in = new Intent(this, FormActivity.class);
						in.putExtra("ProviderMessage", getProviderMessage());
						in.putIntegerArrayListExtra("ProviderIds", getProviderIds());
						if(getParent() == null) {
							setResult(Activity.RESULT_OK, in);
						} else {
							getParent().setResult(Activity.RESULT_OK, in);
						}
						finish();
					}
				}
			}

			break;

			// Up also finishes with RESULT_OK, but its intent carries no message or provider
			// extras.
			case android.R.id.home:
				Intent in = new Intent(this, FormActivity.class);
				if(getParent() == null) {
					setResult(Activity.RESULT_OK, in);
				} else {
					getParent().setResult(Activity.RESULT_OK, in);
				}
				finish();
				break;
			default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Copies the typed text and the fragment's selection into providerMessage and lstProviderId
	 * and reports whether Done may proceed. Any exception while converting IDs, such as a provider
	 * ID whose text is not an integer, is logged and makes the result false, leaving only the IDs
	 * converted so far. At most one toast is shown: an empty or whitespace-only message takes
	 * precedence over an empty selection, so "   " with no providers chosen shows only the message
	 * error.
	 */
	public boolean setData(){
		boolean validMessage = true;

		EditText etProvider = (EditText)findViewById(R.id.provider_msg);
		providerMessage = etProvider.getText().toString();
		mProviderFragment.shouldProceed();
        lstProvider = mProviderFragment.getSelectedProviders();

		lstProviderId = new ArrayList<Integer>();
		int ix = 0;
		try {
			for (ProviderDTO provider : lstProvider) {
				// Each provider ID is turned into text and parsed back, so ID 42 becomes Integer
				// 42; ix appends in selection order.
				lstProviderId.add(ix++, Integer.parseInt("" + provider.getProviderId()));
				
			}
		}
		catch(Exception exp) {
			validMessage = false;
			LogManager.getLogManager(this).log(LogType.ERROR, exp);
		}
		
		if (providerMessage != null && providerMessage.trim().isEmpty()) {
			Toast.makeText(ProviderMsgActivity.this, R.string.ask_provider_message_error, Toast.LENGTH_SHORT).show();
			validMessage = false;
		} 
		else if (lstProviderId != null && lstProviderId.isEmpty()) {
			Toast.makeText(ProviderMsgActivity.this, R.string.ask_provider_selection_error, Toast.LENGTH_SHORT).show();
			validMessage = false;
		}
		return validMessage;
	}
	
	@Override
	public void onNotifyChange(String taskTag, Object... args) {
		super.onNotifyChange(taskTag, args);
		
		if (! isRunning()) {
			return;
		}
		
		setWaiting(false); 
		switch (taskTag) {
		case CreateNewMessageTask.TASK_TAG:
			JSONObject messageResponse = (JSONObject) args[0];
			Form mForm = (Form) args[1];
			if(isFromComposeMessagePage){
				// From the compose page, the response is copied into the local LOG_ENTRY_FORM
				// message form; optInt gives 0 for a missing messageId or messageThreadId.
				Form clientMessageForm = Form.findFormById(this.getApplicationContext(), FormType.MESSAGE, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);
				if (clientMessageForm != null) {
					clientMessageForm.setServerId(messageResponse.optInt("messageId"));
					clientMessageForm.setMessageContent(getProviderMessage());
					Field providerList = new Field(false, "providerList", null);
					providerList.setType(FieldType.HIDDEN);
					providerList.setValue(getProviderIds());
					providerList.setRequired(false);
					clientMessageForm.setProviderList(providerList);
					clientMessageForm.setMessageThreadId(messageResponse.optInt("messageThreadId"));
					// Every DATE_TIME reading is set to the current time in milliseconds before
					// the entry is saved.
					for (Field field : clientMessageForm.getReadings().values()) {
						if (field.getType() == FieldType.DATE_TIME) {
							field.setValue(System.currentTimeMillis());
						}
					}
					clientMessageForm.setTotalMessageCount(1);
					clientMessageForm.setReadStatus(true);
					clientMessageForm.saveEntry(this.getApplicationContext());

					// The caller receives the new thread ID and server ID under the action
					// NEW_MESSAGE_COMPOSED; if no form was found, no result is set but the screen
					// still closes.
					Intent localIntent = new Intent();
					localIntent.putExtra("messageThreadId", clientMessageForm.getMessageThreadId());
					localIntent.putExtra("serverId",clientMessageForm.getServerId());
					localIntent.setAction("NEW_MESSAGE_COMPOSED");
					setResult(RESULT_OK, localIntent);
				}
				finish();
				break;
			}
			else if(isMsgWithoutThread && mForm != null) {
				try {
					// get throws JSONException when messageThreadId is absent; the exception is
					// then logged, nothing is saved, and the screen still finishes.
					int threadId = Integer.parseInt(messageResponse.get("messageThreadId").toString());
					mForm.setMessageThreadId(threadId);
					mForm.saveEntry(this.getApplicationContext());
					if (HomeActivity.getInstance() != null) {
						// The home screen's journal row is refreshed only when a HomeActivity
						// instance exists.
						HomeActivity.getInstance().updateJournalRow(mForm.getJournalId());
					}
				} catch (JSONException e) {
					LogManager.getLogManager(this).log(LogType.ERROR, e);
				}
			}
			else {
				// Plain new messages open the message web screen after they are sent.
				Intent intent = new Intent(ProviderMsgActivity.this,MessageWebActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		}
	}

	public ArrayList<Integer> getSelectedProviders(){
		return this.lstProviderId;
	}

	/**
	 * Sends the provider message to the backend, either attached to an
	 * existing journal entry or as a new message.
	 */
	private class CreateNewMessageTask extends AsyncTask<Object, Void, JSONObject> {

		public static final String TASK_TAG = "CreateNewMessageTask";
		private SuperActionBarActivity mActivity;
		Form mForm;
		/**
		 * Toast text for a failed send; it stays err_saving unless the connection to the host
		 * fails.
		 */
		int errProviderMessage = R.string.err_saving;
		
		/**
		 * The journal form is looked up when the task is created, so doInBackground and
		 * onNotifyChange both see the same mForm; it stays null unless isMsgWithoutThread is set
		 * and a server ID above -1 was passed.
		 */
		CreateNewMessageTask(SuperActionBarActivity activity) {
			this.mActivity = activity;
			if (isMsgWithoutThread && mServerId > -1) {
				mForm = Form.getJournalEntryByServerId(getApplicationContext(), mServerId, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"));
			}
		}

		@Override
		protected JSONObject doInBackground(Object ... params) {
			JSONObject msgResponse = null;
			try {
				// Without a found form, even a thread-less request falls through to the plain
				// addMessage call in the else branch.
				if (isMsgWithoutThread && mForm != null) {
						mForm.setMessageContent(getProviderMessage());
						// The provider list field is created once and reused afterwards, so a
						// later send overwrites its value with the current IDs.
						if (mForm.getProviderList() == null) {
							Field field = new Field(false, "providerList", null);
							field.setType(FieldType.HIDDEN);
							field.setValue(getProviderIds());
							field.setRequired(false);
							mForm.setProviderList(field);
						} else {
							mForm.getProviderList().setValue(getProviderIds());
						}
						msgResponse = FitNinjaResponseHandler.getInstance(ProviderMsgActivity.this)
								.handleAddMessage(ReadingsService.getInstance(ProviderMsgActivity.this)
										.addMessage(mForm, (int) mServerId));
						// Unread counts are fetched only after a successful post; index 0 becomes
						// the push-notification read count and index 1 the total message count.
						if (msgResponse != null) {
							Integer[] messageCountArray = FitNinjaResponseHandler.getInstance(ProviderMsgActivity.this).handleMessageUnreadCount(ReadingsService.getInstance(ProviderMsgActivity.this).getMessageUnreadCount(mForm));
							if (messageCountArray != null) {
								mForm.setPushNotificationReadCount(messageCountArray[0]);
								mForm.setTotalMessageCount(messageCountArray[1]);
							}
						}
				} else {
					msgResponse = FitNinjaResponseHandler.getInstance(ProviderMsgActivity.this)
							.handleAddMessage(ReadingsService.getInstance(ProviderMsgActivity.this)
									.addMessage(getProviderMessage(), getProviderIds(), -1));
				}
			}
			catch(HttpHostConnectException h) {
				errProviderMessage = R.string.err_no_internet;
				LogManager.getLogManager(ProviderMsgActivity.this).log(LogType.ERROR, h);
			}
			catch (Exception e) {
				LogManager.getLogManager(ProviderMsgActivity.this).log(LogType.ERROR, e);
			}
			return msgResponse;
		}

		@Override
		protected void onPostExecute(JSONObject messageResponse) {
			super.onPostExecute(messageResponse);
			
			// Only successful responses are reported. On failure the error is shown here and
			// Done can be tapped again.
			if (messageResponse != null) {
				mActivity.onNotifyChange(TASK_TAG, messageResponse, mForm, errProviderMessage);
			} else {
				isMessageAdded = false;
				if (isRunning()) {
					setWaiting(false);
					Toast.makeText(ProviderMsgActivity.this, errProviderMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

}
