/*
 * Loads a program's trackers and icon details off the main thread and hands the tracker list back
 * to the activity that started it. The activity is put into its waiting state first, and then
 * receives the list, or null on failure, through onNotifyChange under TASK_TAG.
 */
package com.renmevex.renmevex.registration;

import android.content.Context;
import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.List;

/**
 * Task that gets the icons and trackers for a program to display to the user
 */
public class TrackerTask extends AsyncTask<Void, Void, List<Tracker>>{
	public static final String TASK_TAG = "TrackerTask";

	private SuperActionBarActivity mActivity;
	private String mProgramCode;

	public TrackerTask(SuperActionBarActivity activity, String programCode){
		mActivity = activity;
		mProgramCode = programCode;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		mActivity.setWaiting(true);
	}

	@Override
	protected List<Tracker> doInBackground(Void... params) {
		List<Tracker> result = null;

		try {
			Context context = mActivity;
			// The tracker list and the icon details come from two separate service calls. If the
			// icon call throws after the trackers were parsed, the catch below still discards the
			// list.
			result = FitNinjaResponseHandler.getInstance(context).handleGetProgramTrackers(ProgramService.getInstance(context).getTrackers(mProgramCode));
			FitNinjaResponseHandler.getInstance(context).handleGetIconDetails(ProgramService.getInstance(context).getIconDetails("programCode", mProgramCode));
		}catch(Exception e){
			// Any failure is logged and turned into a null result, so the activity must treat null
			// as the error case.
			LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
			result = null;
		}

		return result;
	}

	@Override
	protected void onPostExecute(List<Tracker> result){
		mActivity.onNotifyChange(TrackerTask.TASK_TAG, result);
	}
}
