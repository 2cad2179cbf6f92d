/*
 * Fetches one message thread off the UI thread and reads the first receiver's id from the reply.
 * The constructor shows a progress dialog right away, so it has to be created on the UI thread.
 * doInBackground asks ReadingsService for the thread and passes the reply to
 * FitNinjaResponseHandler. Any failure is logged and gives a null result. onPostExecute walks
 * messages[0].receiverOutDTO[0] and closes the dialog whether or not parsing succeeds.
 */
package com.renmevex.renmevex.messaging;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ReadingsService;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessageInfoTask extends AsyncTask<Object, Void, JSONObject> {
    private Context mContext;
    private ProgressDialog mProgressDlg;
    private Integer threadId;

    GetMessageInfoTask(Context context, Integer msgThread) {
        mContext = context;
        mProgressDlg = new ProgressDialog(mContext);
        mProgressDlg.show();
        threadId = msgThread;
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Object... objects) {

        JSONObject result = null;
        try {
            // Any exception from the fetch or the parse is caught, so result stays null and
            // onPostExecute skips parsing.
            result = FitNinjaResponseHandler.getInstance(mContext).handleMesageInfo(ReadingsService.getInstance(mContext).getMessageThreadInfo(threadId));
        } catch (Exception e) {
            if (mProgressDlg != null &&  mProgressDlg.isShowing()) {
                mProgressDlg.dismiss();
            }

            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject s) {
        try {

            if (s != null) {
                // getJSONArray throws if "messages" is missing. The catch below logs that, so the
                // dialog is still closed.
                JSONArray messages = s.getJSONArray("messages");
                if (messages != null && messages.length() > 0) {
                    JSONObject message = messages.getJSONObject(0);
                    if (message != null && message.has("receiverOutDTO")) {
                        JSONArray receivers = message.getJSONArray("receiverOutDTO");
                        if (receivers != null && receivers.length() > 0) {
                            JSONObject reveiver = receivers.getJSONObject(0);
                            int receiverId = reveiver.getInt("receiverId");
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        // This runs after the try block, so the dialog closes even when the JSON is malformed or
        // null.
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
    }
}
