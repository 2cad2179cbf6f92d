package com.renmevex.renmevex.network;

import android.os.AsyncTask;

import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.FormsService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import org.apache.http.util.EntityUtils;

/**
 * Fetches a CMS page (a path under BASE_URI such as "cms/cmsDisplayBrowsableView?programCode=X")
 * with the auth headers and reports ("ContentPanelTask", path, html) to the activity. The html is
 * "" when the request fails or the status is not 200, because the callers test it with contains.
 */
public class ContentPanelTask extends AsyncTask<Void, Void, String> {
    public static final String TASK_TAG = "ContentPanelTask";

    private String mPath;
    private SuperActionBarActivity mActivity;

    public ContentPanelTask(String path, SuperActionBarActivity activity) {
        mPath = path;
        mActivity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        String html = "";
        BaseHttpResponse httpResponse = null;
        try {
            httpResponse = FormsService.getInstance(mActivity).getHTML(mPath);
            if (httpResponse.response != null) {
                if (httpResponse.response.getStatusLine().getStatusCode() == 200
                        && httpResponse.response.getEntity() != null) {
                    html = EntityUtils.toString(httpResponse.response.getEntity(), "UTF-8");
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
        } finally {
            if (httpResponse != null && httpResponse.getClient() != null) {
                BaseService.removeFromConnPool(httpResponse.getClient());
            }
        }
        return html;
    }

    @Override
    protected void onPostExecute(String html) {
        mActivity.onNotifyChange(TASK_TAG, mPath, html);
    }
}
