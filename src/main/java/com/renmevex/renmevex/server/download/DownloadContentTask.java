/*
 * Downloads a URL into a local file while a progress dialog is shown, then hands the file to
 * another app through an intent. doInBackground issues a GET through BaseService, copies the body
 * into mFile on HTTP 200 and returns whether that worked. onPostExecute then either opens a
 * chooser for a view action or starts a share intent carrying the file, the URL and the user's
 * first name. It finally dismisses the dialog. Because onPreExecute builds the dialog, execute
 * must be called from the UI thread, as AsyncTask requires.
 */
package com.renmevex.renmevex.server.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetch file url and perform action with the downloaded file
 */
public class DownloadContentTask extends AsyncTask<Void, Void, Boolean> {

    private String mUrl;
    private File mFile;
    private String mMimeType;
    private String mAction;
    private String mMsg;
    private Context mContext;
    /**
     * Created in onPreExecute and dismissed at the end of onPostExecute, whether or not the
     * download and the intent succeeded.
     */
    private ProgressDialog mProgressDlg;

    /**
     * Constructor
     *
     * @param context      Context used for the dialog and the started activity
     * @param url          String URL to be downloaded
     * @param file         Local file path at which the content needs to be downloaded
     * @param mimeType     MIME type of the content
     * @param intentAction Intent Action to be performed with the downloaded file
     * @param fileMSG      Title of the chooser shown for the view action
     */
    public DownloadContentTask(Context context, String url, File file, String mimeType,
                               String intentAction, String fileMSG) {
        mUrl = url;
        mFile = file;
        mMimeType = mimeType;
        mAction = intentAction;
        mMsg = fileMSG;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        mProgressDlg = new ProgressDialog(mContext);
        mProgressDlg.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean success = false;
        try {
            // A null file skips the network entirely and reports success, so onPostExecute still
            // goes on to build an intent.
            if (mFile == null) {
                success = true;
            } else {
                HttpGet getUrl = new HttpGet(mUrl);
                BaseHttpResponse baseHttpResponse = BaseService.execute(getUrl);
                HttpResponse download = baseHttpResponse.response;
                // A null response or a status other than 200 leaves success false without
                // throwing, so no intent is started and only the dialog is dismissed.
                if (download != null) {
                    if (download.getStatusLine().getStatusCode() == 200) {
                        InputStream is = download.getEntity().getContent();
                        FileOutputStream out = new FileOutputStream(mFile);
                        // The finally closes the output file even if the copy throws; that
                        // exception then reaches the outer catch and the task reports failure.
                        try {
                            IOUtils.copy(is, out);
                        } finally {
                            out.close();
                        }
                        is.close();
                        // Consuming the entity and removing the client from the pool run only
                        // after a complete copy; an exception earlier skips both.
                        download.getEntity().consumeContent();
                        BaseService.removeFromConnPool(baseHttpResponse.getClient());
                        success = true;
                    }
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        try {
            if (success) {
                // Default action is View
                if (Intent.ACTION_VIEW.compareToIgnoreCase(mAction) == 0) {
                    Intent intent = new Intent(mAction);
                    intent.setDataAndType(Uri.fromFile(mFile), mMimeType);
                    Intent in = Intent.createChooser(intent, mMsg);
                    // NEW_TASK is needed because mContext may not be an Activity, and starting an
                    // activity from a non-Activity context requires this flag.
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(in);
                } else {
                    String firstName = Profile.fromPreferences(mContext).getFirstName();
                    String fileName = mFile.getName();
                    Intent intent = new Intent(mAction);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setType(mMimeType);
                    intent.putExtra(Intent.EXTRA_SUBJECT, firstName + " wants to share something from ExampleApp");
                    intent.putExtra(Intent.EXTRA_TEXT, "Check this out: " + mUrl);
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
                    mContext.startActivity(intent);
                }
            }
        } catch (Exception exp) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
        }
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
    }
}
