/*
 * Base activity that records in static fields which instance is in the foreground and which was
 * last paused. It shows a modal progress dialog while waiting and turns tagged notifications into
 * error alerts. A notification that arrives while the activity is not running, before the first
 * onResume or after onPause, is queued. The queue is replayed in arrival order on the next
 * onResume. Alerts are shown one at a time, and the logout alert holds priority until its OK
 * button is pressed.
 */
package com.renmevex.renmevex.vibrentservice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import java.util.ArrayList;
import java.util.List;

public class SuperActionBarActivity extends ActionBarActivity {
   
   /**
    * Set in onResume and cleared in onPause only while it still points at this instance. Another
    * activity that has already taken the slot therefore stays registered.
    */
   private static SuperActionBarActivity sForegroundActivity;
   private static SuperActionBarActivity sBackgroundActivity;
   private ProgressDialog mProgressDialog;
   /**
    * Guarded by synchronized(this). It is true only between onResume and onPause, and decides
    * whether notifications are shown or queued.
    */
   private boolean isRunning;
   /**
    * Set when the first logout alert is raised and cleared when its OK is pressed. While set,
    * further logout errors raise nothing.
    */
   private boolean isSessionExpired;
   AlertDialog mAlertDialog;
   
   protected boolean mWaiting;
   
   /**
    * Holds notifications received while not running. onResume drains it and clears it.
    */
   private List<TASK_DATA> mPendingTaskNotification = new ArrayList<SuperActionBarActivity.TASK_DATA>();   

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mAsyncTasks = new ArrayList<AsyncTask>();
      synchronized (this) {
         isRunning = false;
      }
   }
   
   /**
    * Posts to the UI thread, so onNotifyChange and any dialog it opens run there whichever thread
    * calls this.
    */
   public void queueNotification(final String taskTag, final Object...args) {
	   runOnUiThread(new Runnable() {

		@Override
		public void run() {
			onNotifyChange(taskTag, args);			
		}
		});
    		    	
   }
   protected List<AsyncTask> mAsyncTasks = null;
   
   private class TASK_DATA
   {
	   public String taskOnPause = null;
	   public Object[] argumentOnPause = null;	   
   }
   
   /**
    * The flag is stored even when not running, so onResume's setWaiting(mWaiting) shows the dialog
    * later. The dialog is created once, reused, and cannot be cancelled by the user.
    */
   public void setWaiting(boolean waiting) {
      mWaiting = waiting;
      if (mWaiting && isRunning()) {
         if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Please Wait...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
         }
         if (mProgressDialog.isShowing() == false) {
            mProgressDialog.show();
         }
      }
      else if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
         mProgressDialog.dismiss();
      }
   }
   
   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onPause() {
      synchronized (this) {
         isRunning = false;
      }
      if (sForegroundActivity == this) {
         sForegroundActivity = null;
      }
      super.onPause();
      sBackgroundActivity = this;

   }

   @Override
   protected void onResume() {
      synchronized (this) {
         isRunning = true;
      }
      // Reapplies the waiting state stored while paused.
      setWaiting(mWaiting);
	  // isRunning is already true here, so each replayed notification is handled directly. None is
	  // re-added to the list while it is being iterated.
	  for (TASK_DATA item : mPendingTaskNotification)
	  {	
		  onNotifyChange(item.taskOnPause, item.argumentOnPause);
	  }
	  mPendingTaskNotification.clear();
      sForegroundActivity = this;
      if (sBackgroundActivity == this) {
         sBackgroundActivity = null;
      }
      super.onResume();
   }
   

   @Override
   protected void onDestroy() {
      // Dismisses both dialogs so neither outlives the activity's window.
      if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
         mProgressDialog.dismiss();
      }
      if (null != mAlertDialog && mAlertDialog.isShowing()) {
         mAlertDialog.dismiss();
         mAlertDialog = null;
      }
      super.onDestroy();
      synchronized (this) {
         isRunning = false;
      }
      if (sBackgroundActivity == this) {
         sBackgroundActivity = null;
      }
   }
   
   public static SuperActionBarActivity getForegroundActivity() {
      return sForegroundActivity;
   }

   public static SuperActionBarActivity getBackgroundActivity() {
      return sBackgroundActivity;
   }
   
   @Override
   protected void onStop() {
      super.onStop();
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      return super.onOptionsItemSelected(item);
   }
   /**
    * Unrecognized tags are ignored. Each handled tag expects args[0] to be the message String.
    */
   public void onNotifyChange( String taskTag,  Object... args) 
   {
	   if (!isRunning()) {	         
		   TASK_DATA pendingTask = new TASK_DATA();
		   pendingTask.taskOnPause = taskTag;
		   pendingTask.argumentOnPause = args;
		   mPendingTaskNotification.add(pendingTask);
		   
	   } 
	   if (isRunning()) {
		   
		   String errStr = null;
		   
		   switch(taskTag)
		   {
		   		case "BASE_RESPONSE_ERROR": 
		   		{ 
		   			errStr = (String)args[0];
		   			showAlert(errStr, false);
		   			break;
		   		}
		   		case "BASE_LOGOUT_ERROR":
		   		{
		   			// Only the first logout error since the flag was last cleared raises an alert.
		   			// Repeats are dropped until the user confirms.
		   			if (!isSessionExpired)	
		   			{		   			
		   				isSessionExpired = true;
		   				errStr = (String)args[0];
		   				showAlert(errStr, true);
		   			}
		   			break;
		   		}
		   		case "ble_error_dialog":
		   		{
		   			errStr = (String)args[0];
		   			showAlert(errStr, false);
		   			break;
		   		}
		   }
	   }
   }
   
   private void showAlert(String errMessage, boolean needToRelogin)
   {
	   // A plain error never takes the place of the logout alert; any other alert on screen is dismissed first, so only one is ever shown.
	   if (!needToRelogin && isSessionExpired && isShowingAlertDialog())
		   return;
	   if (null != mAlertDialog && mAlertDialog.isShowing())
       {
		   mAlertDialog.dismiss();
		   mAlertDialog = null;
       }
       
       // The relogin alert cannot be cancelled, so only its OK closes it. That button clears the
       // flag, sends the logout and logs the event.
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       if (needToRelogin)
       {
	       mAlertDialog = builder.setTitle(R.string.title_error)
	    	.setMessage(errMessage)
	    	.setNeutralButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cleared before logging out so a later logout error can raise a new alert.
					isSessionExpired = false;
					dialog.dismiss();
		            GenericUtils.sendLogout(SuperActionBarActivity.this,true);
        			LogManager.getLogManager(SuperActionBarActivity.this).log(LogType.ACTIVITY, "LOGOUT, SuperActionBarActivity, showAlert");
					mAlertDialog = null;
				}
			}).create();
	       mAlertDialog.setCancelable(false);
       }
       else
       {
	       mAlertDialog = builder.setMessage(errMessage)
		    	.setTitle(R.string.title_error)	    	
		    	.setNeutralButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mAlertDialog = null;
					}
				}).create();
       }
       if (null != mAlertDialog && false == mAlertDialog.isShowing())
       {
    	   // Touches outside the dialog do not close either kind of alert.
    	   mAlertDialog.setCanceledOnTouchOutside(false);
    	   mAlertDialog.show();
       }
   }
   /**
    * Reads under the same lock the lifecycle methods use to write the flag.
    */
   public boolean isRunning() {
      synchronized (this) {
         return isRunning;
      }
   }
   public boolean isShowingAlertDialog() {
       return mAlertDialog != null && mAlertDialog.isShowing();
   }
  
   
}
