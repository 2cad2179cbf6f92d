/*
 * Drives a server-led sequence of protocol steps. A background task sends the current decision
 * message to the decision engine service and turns the reply into a new DecisionMessage.
 * performAction then reads the "action" query parameter of its target URL to open a content page,
 * open a log-entry form, close the content panel, or ask for the next step again. The message and
 * action live in static fields, so every caller of getInstance shares them, and the context is
 * whichever one was passed to getInstance last. NEXT_ELEMENT replies loop back through the task
 * until another action or an empty result ends the chain.
 */
package com.renmevex.renmevex.decision_engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.leftmenuitems.ContentPanelActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.DecisionEngineService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.DecisionMessage;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

/**
 * Handler for the handling of protocol action. This would fetch from the server
 *
 */
public class DecisionEngineHandler {

    private static final String TAG = "DecisionEngineHandler";
    /**
     * Key passed to onNotifyChange when an already open content panel should load a new page.
     */
    public static final String NEXT_PROTOCOL_ACTION_TASK = "NextActionTask";
    /**
     * The ACTION_ values are matched exactly, case included, against the "action" query parameter
     * of the target URL; the log-entry value also serves as the name of the form category that is
     * searched.
     */
    public static final String ACTION_SHOW_ELEMENT = "SHOW_ELEMENT";
    public static final String ACTION_NEXT_ELEMENT = "NEXT_ELEMENT";
    private static final String ACTION_LOG_ENTRY_FORM = "LOG_ENTRY_FORM";
    public static final String ACTION_NONE = "NONE";
    /**
     * Replaced on every getInstance call; it is used to launch activities when no activity is in
     * front, to find forms and to log errors.
     */
    private Context mContext;
    static private DecisionEngineHandler sInstance;
    private static String mAction;
    /**
     * Static, so it persists across handler lookups; it is both the message sent to the server for
     * the next step and the one performAction reads.
     */
    private static DecisionMessage mDecisionMessage;

    private DecisionEngineHandler() {

    }

    /**
     * Lazy singleton with no locking; each call rebinds the context, so the handler works with the
     * most recent caller's context.
     */
    public static DecisionEngineHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DecisionEngineHandler();
        }
        sInstance.mContext = context;
        return sInstance;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }

    /**
     * Returns at once; the reply arrives later in NextActionTask.onPostExecute, which stores it
     * and calls performAction.
     */
    public void getNextActionData(boolean isCancelAction) {
        new NextActionTask(mContext, isCancelAction).execute();
    }

    public void setDecisionMessage(DecisionMessage decisionMessage) {
        mDecisionMessage = decisionMessage;
    }

    /**
     * Does nothing when no message is set; any exception thrown while parsing or dispatching is
     * logged as an error and swallowed, so a malformed URL ends the chain quietly.
     */
    public void performAction() {
        if (mDecisionMessage != null) {
            try {
                String targetUrl = mDecisionMessage.getTargetUrl();
                Log.e(TAG, "targetUrl = " + targetUrl);
                Uri uri = Uri.parse(targetUrl);
                String action = uri.getQueryParameter("action");
                if (action != null) {
                    if (action.equals(ACTION_SHOW_ELEMENT)) {
                        // Keeps everything from the last slash on, slash included: for
                        // a/b/page?action=SHOW_ELEMENT this yields /page?action=SHOW_ELEMENT, so
                        // the query travels with the page name.
                        String fileSection = targetUrl.substring(targetUrl.lastIndexOf("/"),
                                targetUrl.length());
                        SuperActionBarActivity activity = SuperActionBarActivity.getForegroundActivity();
                        // A class name containing ContentPanelActivity's name marks the content
                        // panel; when it is in front, it is reused in place instead of starting a
                        // new one.
                        if (activity != null && activity.getClass().getName().contains(ContentPanelActivity.class.getName())) {
                            activity.onNotifyChange(NEXT_PROTOCOL_ACTION_TASK, fileSection);
                        } else {
                            Context launcher = activity != null ? activity : mContext;
                            Intent intent = new Intent(launcher, ContentPanelActivity.class);
                            intent.putExtra("URL", fileSection);
                            intent.putExtra("FROM_DECISION_HANDLER", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Without a foreground activity the intent is started from mContext,
                            // which needs NEW_TASK when it is not an activity context.
                            if (activity == null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            launcher.startActivity(intent);
                        }
                    } else if (action.equals(ACTION_NEXT_ELEMENT)) {
                        mDecisionMessage = mDecisionMessage;
                        // Requests the following step with the cancel flag cleared; its reply
                        // re-enters performAction.
                        getNextActionData(false);
                    } else if (action.equals(ACTION_LOG_ENTRY_FORM)) {
                        String formName = uri.getQueryParameter("formName");
                        // A missing or empty formName falls back to the logTypeId parameter; if
                        // both are absent or blank, no form opens.
                        if (formName == null || formName.length() <= 0) {
                            formName = uri.getQueryParameter("logTypeId");
                        }
                        mDecisionMessage = mDecisionMessage;

                        if (formName != null && !formName.trim().isEmpty()) {
                            FormCategory category = FormCategory.getCategoryFromName(ACTION_LOG_ENTRY_FORM);
                            Form tempForm = Form.findFormByName(mContext, formName, category, false);
                            // An unknown form name leaves the screen as it is.
                            if (tempForm != null) {
                                // finish the content panel
                                SuperActionBarActivity activity = SuperActionBarActivity.getForegroundActivity();
                                if (activity != null && activity.getClass().getName().contains(ContentPanelActivity.class.getName())) {
                                    activity.finish();
                                }
                                // The form is started from HomeActivity with request code
                                // ADD_FORM, so its result returns there; with no HomeActivity
                                // instance nothing launches, though the content panel has already
                                // been finished.
                                if (HomeActivity.getInstance() != null) {
                                    // formName is reassigned above, so it is copied into a final
                                    // local that the Runnable can capture.
                                    final String s = formName;
                                    HomeActivity.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent formIntent = new Intent(mContext, FormActivity.class);
                                            formIntent.putExtra("form_name", s);
                                            formIntent.putExtra("allow_protocol_action", true);
                                            HomeActivity.getInstance().startActivityForResult(formIntent, HomeActivity.ADD_FORM);
                                        }
                                    });
                                }
                            }
                        }
                    } else if (action.equals(ACTION_NONE)) {
                        // NONE ends the sequence by closing the content panel if it is in front;
                        // any other action value falls through with no effect.
                        SuperActionBarActivity activity = SuperActionBarActivity.getForegroundActivity();
                        if (activity != null && activity.getClass().getName().contains(ContentPanelActivity.class.getName())) {
                            activity.finish();
                        }
                    }
                }
            } catch (Exception erx) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, erx);
            }
        }
    }

    /**
     * Inner class, so it can read the handler's static message and call performAction; its own
     * mContext shadows the handler's.
     */
    public class NextActionTask extends AsyncTask<Void, Void, DecisionMessage> {
        private Context mContext;
        boolean isCancelAction;

        public NextActionTask(Context context, boolean isCancelAction) {
            mContext = context;
            this.isCancelAction = isCancelAction;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Puts the activity that is in front when the request starts into its waiting state.
            if (SuperActionBarActivity.getForegroundActivity() != null) {
                SuperActionBarActivity.getForegroundActivity().setWaiting(true);
            }
        }

        @Override
        protected DecisionMessage doInBackground(Void... params) {
            DecisionMessage decisionMessage = null;
            try {
                // Sends the current shared message and the cancel flag; the response handler
                // converts the HTTP reply into the next DecisionMessage.
                BaseHttpResponse nextElementInfo = DecisionEngineService.getInstance(mContext).getNextElementInfo(mDecisionMessage, isCancelAction);
                decisionMessage = FitNinjaResponseHandler.getInstance(mContext).handleNextAction(nextElementInfo);

            } catch (Exception e) {
                // On failure the waiting state is cleared, the error is logged and null is
                // returned, which onPostExecute treats as the end of the chain.
                if (SuperActionBarActivity.getForegroundActivity() != null) {
                    SuperActionBarActivity.getForegroundActivity().setWaiting(false);
                }
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
            return decisionMessage;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param decisionMessage The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(DecisionMessage decisionMessage) {
            super.onPostExecute(decisionMessage);
            if (SuperActionBarActivity.getForegroundActivity() != null) {
                SuperActionBarActivity.getForegroundActivity().setWaiting(false);
            }
            // A non-null reply replaces the shared message before dispatch, so the next
            // NEXT_ELEMENT request sends this one.
            if (decisionMessage != null) {
                mDecisionMessage = decisionMessage;
                performAction();
            } else {
                // dismiss the web view
                SuperActionBarActivity activity = SuperActionBarActivity.getForegroundActivity();
                // A null result, from an empty reply or a failure, closes the content panel only
                // when it is the foreground activity.
                if (activity != null && activity.getClass().getName().contains(ContentPanelActivity.class.getName())) {
                    SuperActionBarActivity.getForegroundActivity().finish();
                }
            }
        }
    }
}
