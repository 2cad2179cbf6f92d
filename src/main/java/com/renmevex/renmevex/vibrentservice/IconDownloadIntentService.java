/*
 * Downloads form icon images over HTTP and saves each one as a file named after the form it
 * belongs to. Callers queue URL, form id and data source triples with addIconInfo. downloadIcons
 * then loads the log entry forms into listForms and starts one AsyncTask per queued entry on the
 * thread pool, while onHandleIntent walks the same lists carried in an intent. Every download goes
 * through handleDownloadAsset. The static iconList, locked on sInstance, tracks pending entries,
 * and when the last task ends a broadcast with action ACTION_DOWNLOAD_ICON is sent.
 */
package com.renmevex.renmevex.vibrentservice;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class IconDownloadIntentService extends IntentService {
    // Intent Actions and Extra params
    public static final String ACTION_DOWNLOAD_ICON = "com.renmevex.renmevex.vibrentservice.action.DOWNLOAD_ICON";
    /**
     * Extra key for the list of icon URLs; the list under ICON_DATA_SOURCE is read by the same
     * index, so it must be at least as long.
     */
    public static final String ICON_URL = "ICON_URL";
    public static final String FORM_TYPE_ID = "FORM_TYPE_ID";
    public static final String ICON_DATA_SOURCE = "ICON_DATA_SOURCE";

    private static final String TAG = "IconDownloader";

    /**
     * Created lazily by getInstance; its monitor locks iconList in addIconInfo, downloadIcons and
     * onPostExecute.
     */
    private static IconDownloadIntentService sInstance = null;
    private static ArrayList<IconInfo> iconList;

    /**
     * Forms that handleDownloadAsset scans to turn a form id into an asset name; downloadIcons
     * fills it, so it has to be set before any download runs.
     */
    List<Form> listForms;

    /**
     * Creates the shared instance and, only on that first call, the pending list; addIconInfo
     * locks on sInstance, so at least one getInstance call must come before it.
     */
    public static IconDownloadIntentService getInstance() {
        if (sInstance == null) {
            sInstance = new IconDownloadIntentService();
            iconList = new ArrayList<>();
        }
        return sInstance;
    }

    public IconDownloadIntentService() {
        super("IconDownloadIntentService");
    }

    public void addIconInfo(String downloadUrl, long formId, String mIconDataSource){
        IconInfo  info = new IconInfo(downloadUrl, formId, mIconDataSource);
        synchronized (sInstance) {
            iconList.add(info);
        }
    }

    public int getIconDownloadCount(){
        return iconList.size();
    }

    public void clearIconDownloadList(){
        iconList.clear();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD_ICON.equals(action)) {
                ArrayList<CharSequence> icon_url = intent.getCharSequenceArrayListExtra(ICON_URL);
                // A missing form id extra arrives as -1, which matches no asset name unless some
                // form carries that id.
                long formid = intent.getLongExtra(FORM_TYPE_ID, -1);
                ArrayList<CharSequence> serverId = intent.getCharSequenceArrayListExtra(ICON_DATA_SOURCE);
                for(int ind=0; ind<icon_url.size(); ind++){
                    handleDownloadAsset(icon_url.get(ind).toString(), formid, serverId.get(ind).toString());
                }
            }
        }
    }

    public void downloadIcons() {
        // Only log entry forms are loaded, and the default storage directory is set here, before
        // any task runs, because handleDownloadAsset writes files into it.
        listForms = Form.findFormsByCategory(ApplicationData.getAppContext(), FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);
        ImageUtils.setDefaultStorage(ApplicationData.getAppContext().getExternalFilesDir(null));
        // Holding the lock while submitting stops addIconInfo from changing iconList
        // mid-iteration; tasks remove their own entries later under the same lock.
        synchronized (sInstance) {
            for (IconInfo info : iconList) {
                DownloadIconTask task = new DownloadIconTask(info);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Holds one queued download; it defines no equals, so onPostExecute removes it from iconList
     * by identity.
     */
    private class IconInfo{
        private String downloadUrl;
        private long formId;
        private String mIconDataSource;

        public IconInfo(String downloadUrl, long formId, String mIconDataSource){
            this.downloadUrl = downloadUrl;
            this.formId = formId;
            this.mIconDataSource = mIconDataSource;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public long getFormId() {
            return formId;
        }

        public String getIconDataSource() {
            return mIconDataSource;
        }
    }

    public class DownloadIconTask extends AsyncTask<Void, Void, Void> {
        public static final String TASK_TAG = "DownloadNewFormTask";
        private IconInfo mInfo;

        public DownloadIconTask(IconInfo info) {
            mInfo = info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Exceptions are logged rather than thrown, so onPostExecute still runs and the
                // pending list still shrinks.
                handleDownloadAsset(mInfo.getDownloadUrl(), mInfo.getFormId(), mInfo.getIconDataSource());
            } catch (Exception e) {
                LogManager.getLogManager(sInstance).log(LogType.ERROR, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void dummyResult) {
            synchronized (sInstance) {
                // Once the list is empty, one broadcast tells listeners that every queued task has
                // ended, whether its download succeeded or not.
                iconList.remove(mInfo);
                if(iconList.size() == 0){
                    Intent intent = new Intent(ACTION_DOWNLOAD_ICON);
                    ApplicationData.getAppContext().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Resolves an asset name for formid, then fetches strURL and saves the body as a file with
     * that name; every exception is logged and swallowed.
     */
    private void handleDownloadAsset(String strURL, long formid, String mIconDataSource){
        try {
            Uri imageUri = Uri.parse(strURL);
            String strAssetName = null;
            // Form id 22 never gets an icon asset name
            for (int ind = 0; ind < listForms.size(); ind++) {
                // Custom forms are matched on their own form id and named after the form; other
                // forms are matched on type id and named after their type.
                if(listForms.get(ind).getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0) {
                    if(formid != 22 && formid == listForms.get(ind).getFormId()) {
                        strAssetName = listForms.get(ind).getName();
                        break;
                    }
                }
                else if(formid != 22) {
                    if(formid == listForms.get(ind).getType().getTypeId()) {
                        strAssetName = listForms.get(ind).getType().getName();
                        break;
                    }
                    else if(formid == FormType.SURVEY_FORM_ID){
                        strAssetName = "SURVEY";
                        break;
                    }
                    else if(formid == FormType.CDSS_FORM_ID){
                        strAssetName = "CDSS";
                        break;
                    }
                }
            }

            // A PROGRAM source replaces any name found above with the program name stored in
            // preferences.
            if (mIconDataSource.equals("PROGRAM")){
                strAssetName = AppPrefs.getInstance(ApplicationData.getAppContext()).getString("KEY_PROG_NAME");
            }

            // Without a usable name, no request is made.
            if (strAssetName == null || strAssetName.trim().isEmpty()) {
                return;
            }
            // Only spaces are encoded, e.g. "a b.png" becomes "a%20b.png"; imageUri was parsed
            // earlier from the raw string.
            strURL = strURL.replace(" ", "%20");
            HttpGet get = new HttpGet(strURL);
            BaseHttpResponse response = BaseService.execute(get);
            HttpResponse download = response.response;
            Log.i(TAG, "download started: " + strURL);
            if (download != null) {
                try {
                    if (download.getStatusLine().getStatusCode() == 200) {
                        // Only 200 responses whose last path segment contains .jpg or .png are
                        // written. The file name is the asset name with no extension, and any
                        // existing icon under that name is deleted first.
                        if (imageUri.getLastPathSegment().contains(".jpg") || imageUri.getLastPathSegment().contains(".png")) {
                            if (MediaManager.getInstance(ApplicationData.getAppContext()).getIcon(strAssetName) != null) {
                                MediaManager.getInstance(this).deleteIcon(strAssetName);
                            }

                            File targetFile = new File(ImageUtils.getDefaultStorage(), strAssetName);
                            OutputStream output = new FileOutputStream(targetFile);
                            try {
                                IOUtils.copy(download.getEntity().getContent(), output);
                            } finally {
                                output.close();
                            }

                            Log.i(TAG, "download completed: " + String.valueOf(download.getEntity().getContentLength()));
                            Log.i(TAG, "File downloaded. FilePath : " + targetFile.getAbsolutePath());
                        }
                    }
                } finally {
                    // The entity is consumed and the client returned to the pool even when the
                    // status check or the write throws.
                    try {
                        if (download.getEntity() != null) {
                            download.getEntity().consumeContent();
                        }
                    } finally {
                        BaseService.removeFromConnPool(response.getClient());
                    }
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(sInstance).log(LogType.ERROR, e);
        }
    }
}
