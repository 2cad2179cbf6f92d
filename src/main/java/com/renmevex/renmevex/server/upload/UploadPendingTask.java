/*
 * Uploads the log file, then finds local journal entries of the log-entry category that have no
 * server copy yet (server_id -1 or -2) and are not children (parent_id -1). For each entry it
 * starts an upload task on the shared thread pool: a meal upload when the form's data source is
 * FOOD, otherwise a form upload. A static list holds the started tasks and serves as the lock
 * around the query-and-wait section, so a second instance waits until the first has drained its
 * tasks. The task spins until every started upload has left the RUNNING state, and it returns true
 * even when errors were logged.
 */
package com.renmevex.renmevex.server.upload;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadPendingTask extends AsyncTask<Object, Void, Boolean>
{
	/**
	 * Static, so it is shared by every instance; it is created on first use and then kept.
	 */
	private static List<AsyncTask> mTaskList;
	
	private Context mContext;

	public UploadPendingTask(Context context) {
		super();
			mContext = context;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		if( mTaskList == null )
			mTaskList = new ArrayList<AsyncTask>();
			try {
				LogManager.getLogManager(mContext).uploadLogFile();
				synchronized (mTaskList) {


				// The category id fills the single "?" in the selection below.
				FormCategory logCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
					// Only the "id" column is read, and each row becomes a full Form through
					// getJournalEntry.
					Cursor cursor = mContext.getContentResolver().query(
							LocalDatabase.getJournalUri(),
							new String[]{"id"},
							"(server_id=-1 OR server_id=-2) AND parent_id=-1 AND category=?",
							new String[]{String.valueOf(logCategory.getId())
							}, null);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								try {
									Form formObj = Form
											.getJournalEntry(mContext, cursor.getLong(0), logCategory);
									if (formObj.getType().getDataSourceId() == FormType.DataSource.FOOD.getId())
									{
										AsyncTask<Object, Void, JSONObject> task = new UploadMealTask(mContext, formObj);
										// The empty string and null are passed as the meal task's
										// parameters.
										task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, "", null);
										mTaskList.add(task);
									}
									else
									{
										AsyncTask<Object, Void, Map<String, Integer>> task = new UploadFormTask( formObj, mContext );
										task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
										mTaskList.add(task);
									}
								} catch (Exception e) {
									// A failure on one row is logged and the loop moves on to the
									// next row, so one bad entry does not stop the others.
									LogManager.getLogManager(mContext).log(LogType.ERROR, e);
								}
								cursor.moveToNext();
							}
						}
						cursor.close();
					}

					// Wait until every started upload task has finished
					while( mTaskList.size() > 0)
					{
						
						// Each pass removes at most one task that is no longer RUNNING and then
						// rescans from the start. With three tasks, the outer loop needs at least
						// three passes.
						for(int i=0;i<mTaskList.size();i++) 
						{
							if( mTaskList.get(i).getStatus() 
									!= AsyncTask.Status.RUNNING )
							{
								mTaskList.remove(i);
								break;
							}
						}
					}

				// The lock is still held during this pause.
				Thread.sleep(200);
				}
			} catch (Exception exp) {
				LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
			}
		// Any exception has already been logged above, so the caller cannot tell success from
		// failure.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		super.onPostExecute(aBoolean);
	}
}
