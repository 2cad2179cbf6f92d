/*
 * Downloads journal image and audio assets and registers each with MediaManager. As an
 * IntentService, onHandleIntent reads index-aligned URL and server-id lists plus one journal id,
 * downloads them one by one, and broadcasts ACTION_REFRESH_JOURNAL only if every item succeeded.
 * Separately, getInstance returns a hand-built singleton whose queued entries downloadAssets runs
 * as parallel AsyncTasks. Both paths end in handleDownloadAsset, which picks image or audio
 * handling from the last URL segment and counts successes in cntDownload. The static sContext,
 * replaced on each getInstance call, serves logging and MediaManager.
 */
package com.renmevex.renmevex.vibrentservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.util.AudioUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class AssetDownloadIntentService extends IntentService {
    private static final String TAG = "AssetDownloader";
    public static final String ACTION_DOWNLOAD_ASSET = "com.renmevex.renmevex.vibrentservice.action.DOWNLOAD_ASSET";
    public static final String ACTION_REFRESH_JOURNAL = "com.renmevex.renmevex.REFRESH_JOURNAL";
    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_JOURNAL_ID = "JOURNAL_ID";
    public static final String EXTRA_SERVER_ID = "SERVER_ID";

    /**
     * Static queue shared through the singleton. It is null until the first getInstance call, so
     * addAssetInfo, getAssetDownloadCount and clearAssetDownloadList must not run before it.
     */
    private static ArrayList<JournalAssetInfo> assetList;

    /**
     * Holds whichever context was passed to getInstance most recently, including for tasks that
     * are already running.
     */
    protected static  Context sContext;
    private static AssetDownloadIntentService sInstance;

    /**
     * Reset only in onHandleIntent. Downloads started by downloadAssets also increment it, on
     * their own threads.
     */
    int cntDownload = 0;

    /**
     * Inner rather than static so each task can call handleDownloadAsset on the enclosing
     * singleton.
     */
    public class DownloadAssetTask extends  AsyncTask<Void, Void, Void> {
        public static final String TASK_TAG = "DownloadNewFormTask";

        private JournalAssetInfo mInfo;

        public DownloadAssetTask(JournalAssetInfo info) {
            mInfo = info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... some) {
            try {
                handleDownloadAsset(mInfo.getDownloadUrl(), mInfo.getJournalId(), mInfo.getServerId());
            }   catch (Exception ex) {
                LogManager.getLogManager(sContext).log(LogType.ERROR, ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {

        }
    }

    private class JournalAssetInfo {
        private String downloadUrl;
        private long journalId;
        private int serverId;

        public JournalAssetInfo(String downloadUrl, long journalId, int serverId) {
            this.downloadUrl = downloadUrl;
            this.journalId = journalId;
            this.serverId = serverId;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public long getJournalId() {
            return journalId;
        }

        public int getServerId() {
            return serverId;
        }

        public void setServerId(int serverId) {
            this.serverId = serverId;
        }

    }

    public AssetDownloadIntentService() {
        super("AssetDownloadIntentService");
    }

    /**
     * The first call creates the instance and the empty list. Later calls only replace sContext
     * and keep the queued entries.
     */
    public static AssetDownloadIntentService getInstance(final Context context){
        if (sInstance == null) {
            sInstance = new AssetDownloadIntentService();
            assetList = new ArrayList<>();
        }

        sContext = context;
        return sInstance;
    }

    public void addAssetInfo(String downloadUrl, long journalId, int serverId) {
        JournalAssetInfo assetInfo = new JournalAssetInfo(downloadUrl, journalId, serverId);
        // Duplicates are not filtered, so adding the same URL twice downloads it twice.
        assetList.add(assetInfo);
    }

    public int getAssetDownloadCount() {
        return assetList.size();
    }

    public void clearAssetDownloadList() {
        // Does not cancel tasks that downloadAssets has already started.
        assetList.clear();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD_ASSET.equals(action)) {
                ArrayList<CharSequence> downUrlArray = intent.getCharSequenceArrayListExtra(EXTRA_URL);
                // Defaults to -1 when the extra is absent.
                long journalId = intent.getLongExtra(EXTRA_JOURNAL_ID, -1);
                ArrayList<Integer> serverIdArray = intent.getIntegerArrayListExtra(EXTRA_SERVER_ID);
                cntDownload = 0;
                // Both lists must be present and index-aligned. A missing URL list, or a server-id
                // list shorter than the URL list, throws here.
                for (int i = 0; i < downUrlArray.size(); i++)
                    handleDownloadAsset(downUrlArray.get(i).toString(), journalId, serverIdArray.get(i));

                // create broadcast if all download is completed.
                if (cntDownload == downUrlArray.size())
                    getBaseContext().sendBroadcast(new Intent(ACTION_REFRESH_JOURNAL));
            }
        }
    }

    public void downloadAssets() {
        for (JournalAssetInfo assetInfo : assetList) {
            // Starts one concurrent task per queued entry. The queue is not cleared, so calling
            // this again repeats every download.
            new DownloadAssetTask(assetInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void handleDownloadAsset(String assetURL, long journalId, int serverId) {
        HttpGet getAsset = null;
        String filePath = null;
        String tmp = "";
        String assetName = "";
        BaseHttpResponse asssetResponse = null;

        try {
            Uri downloadUrl = Uri.parse(assetURL);
            // The asset name is the last segment up to its first dot: ".../abc123.jpg" gives
            // "abc123", and "a.b.png" gives "a". A segment with no dot makes substring throw; the
            // exception is caught below, so nothing is fetched.
            String[] values = assetURL.split("/");
            tmp = values[values.length - 1];
            int idx = tmp.indexOf(".");
            assetName = tmp.substring(0, idx);

            getAsset = new HttpGet(assetURL);
            // If execute returns null, the next line throws a NullPointerException, which the
            // catch below logs.
            asssetResponse = BaseService.execute(getAsset);
            HttpResponse response = asssetResponse.response;
            Log.i(TAG, "download started: " + assetURL);

            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // The extension test is a substring match on the last segment. The file is saved
                // as the journal path followed directly by the name, without its extension and
                // with no separator added.
                if (downloadUrl.getLastPathSegment().contains(".jpg") || downloadUrl.getLastPathSegment().contains(".png") || downloadUrl.getLastPathSegment().contains(".bmp")) {
                    filePath =  ImageUtils.getJournalPath() + assetName;
                    File file = new File(filePath);

                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        IOUtils.copy(response.getEntity().getContent(), out);
                    } finally {
                        out.close();
                    }

                    Log.i(TAG, "download completed: " + String.valueOf(response.getEntity().getContentLength()));
                    // Releases the response entity only after the file has been written and
                    // closed.
                    response.getEntity().consumeContent();

                    MediaManager.getInstance(sContext).createJournalImageAsset(journalId, serverId, assetName);
                    // Counted only after MediaManager has registered the asset. A download whose
                    // segment matches neither branch is never counted.
                    cntDownload++;
                }

                // Audio goes through the one temp file, so parallel downloads take turns.
                if (downloadUrl.getLastPathSegment().contains(".mp4")) synchronized (AssetDownloadIntentService.class) {
                    filePath = AudioUtils.getTmpAudioPath();
                    File file = new File(filePath);

                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        IOUtils.copy(response.getEntity().getContent(), out);
                    } finally {
                        out.close();
                    }

                    Log.i(TAG, "download completed: " + String.valueOf(response.getEntity().getContentLength()));
                    response.getEntity().consumeContent();

                    // Registration happens inside the lock, so it runs before the next download
                    // can overwrite the temp file.
                    MediaManager.getInstance(sContext).createJournalAudioAsset(journalId, serverId, assetName);
                    cntDownload++;
                }
            }
        } catch (Exception e) {
            // The client is removed from the pool only when a response object exists. If execute
            // itself threw, asssetResponse is still null and only the error is logged.
            if(asssetResponse!=null)
                BaseService.removeFromConnPool(asssetResponse.getClient());
            LogManager.getLogManager(sContext).log(LogType.ERROR, e);
        }
    }
}
