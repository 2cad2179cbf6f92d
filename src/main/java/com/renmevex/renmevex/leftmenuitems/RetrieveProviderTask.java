/*
 * Loads the providers for one program code in the background and reports success to the activity
 * that started the task. doInBackground passes the service's provider response to the response
 * handler, and the handler's boolean becomes the result; any exception is logged and turns into
 * false. onPostExecute delivers the result through onNotifyChange under TASK_TAG, and only a
 * RegistrationActivity gets the waiting indicator around the call.
 */
package com.renmevex.renmevex.leftmenuitems;

import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.registration.RegistrationActivity;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

public class RetrieveProviderTask extends AsyncTask<Void, Void, Boolean> {

	public static final String TASK_TAG = "RetrieveProviders";
	private SuperActionBarActivity activity;
	private String programCode;

	public RetrieveProviderTask( SuperActionBarActivity act, String program) {
		activity = act;
		programCode = program;

	}

	@Override
	protected void onPreExecute() {
		if (activity instanceof RegistrationActivity) {
			activity.setWaiting(true);
		}
	};

	@Override
	protected Boolean doInBackground(Void ... params) {
		Boolean result ;
		try {
			result = FitNinjaResponseHandler.getInstance(activity).handleGetProviders(ProgramService.getInstance(activity).getProviders(programCode), programCode);
		} catch (Exception e) {
			result = false;
			LogManager.getLogManager(activity).log(LogType.ERROR, e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (activity instanceof RegistrationActivity) {
			activity.setWaiting(false);
		}
		activity.onNotifyChange(TASK_TAG, result);
	}

}
