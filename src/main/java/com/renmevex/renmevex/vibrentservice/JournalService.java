/*
 * Builds JSON log queries for the server and sends them through execute, and adds a plain URL
 * download helper. getInstance keeps one lazily created instance, built with the first context
 * passed. Both getLogs variants parse userId as an integer and send it as both userId and
 * loggedInUserId. They convert the date range with DateUtils, store the request in sLastRequest
 * and return the raw response.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.net.URL;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONStringer;

public class JournalService extends BaseService {

    private static JournalService sInstance;

    protected JournalService(Context context) {
        super(context);
    }

    public static JournalService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new JournalService(context);
        }
        return sInstance;
    }

    @Deprecated
    public BaseHttpResponse getLogs(String userId, String authToken, long startDate, long endDate)
            throws Exception {
        // Always asks for the same fixed pair of log types, with no paging fields.
        HttpPost post = createRequest (BASE_URI, "getLogs");
        JSONStringer js = new JSONStringer();
        js.object();
        // A non-numeric userId throws NumberFormatException out of the method before anything is
        // sent.
        js.key("userId").value(Integer.parseInt(userId));
        js.key("loggedInUserId").value(Integer.parseInt(userId));
        js.key("startDate").value(DateUtils.toServerDateTimeString(startDate));
        js.key("endDate").value(DateUtils.toServerDateTimeString(endDate));

        js.key("logTypes").array().value(7).value(8).endArray();
        js.key("appId").value(ApplicationData.getAppId());
        js.endObject();
        post.setEntity(new StringEntity(js.toString()));
        Log.d("FitninjaService", requestAsString(post));
        sLastRequest = post;

        return execute(post);
    }

    public BaseHttpResponse getLogs(String userId, String authToken, long startDate, long endDate,
                                    boolean isFromPullToRefresh, Long...logTypes)
            throws Exception {
        HttpPost post = createRequest (BASE_URI, "getLogs");
        JSONStringer js = new JSONStringer();
        js.object();
        js.key("userId").value(Integer.parseInt(userId));
        js.key("loggedInUserId").value(Integer.parseInt(userId));
        js.key("startDate").value(DateUtils.toServerDateTimeString(startDate));
        js.key("endDate").value(DateUtils.toServerDateTimeString(endDate));
        // Pull-to-refresh leaves out pageNumber; otherwise the page stored under log_page_number
        // is sent. The page size is 20 either way.
        if(!isFromPullToRefresh) {
            js.key("pageNumber").value(AppPrefs.getInstance(sContext).getInt("log_page_number"));
        }
        js.key("pageSize").value(20);

        // Given types, e.g. 3L and 5L, become "logTypes":[3,5]; with none (null or empty), no type
        // filter is sent and includeMessages is false.
        if ((logTypes != null) && (logTypes.length > 0)) {
	        js.key("logTypes").array();
	        for (Long logType :logTypes) {
	        	js.value(logType.longValue());
	        }
	        js.endArray();
        } else {
            js.key("includeMessages").value(false);
        }

        js.key("appId").value(ApplicationData.getAppId());
        js.endObject();
        post.setEntity(new StringEntity(js.toString()));
        requestAsString(post);
        Log.d("FitninjaService", requestAsString(post));
        sLastRequest = post;

        return execute(post);
    }


    /**
     * Downloads content from a URL
     *
     * @param url
     *            URL to download file from
     * @return BaseHttpResponse with requested content
     */
    public static BaseHttpResponse downloadFromURL(URL url) {
        // Sends a POST to the URL; a bad URI or a failed request is logged and null is returned,
        // so callers must check for null.
        HttpPost post = null;
        BaseHttpResponse response = null;

        try {
            post = new HttpPost(url.toURI());
            response = BaseService.execute(post);
        } catch (Exception e) {
            LogManager.getLogManager(sContext).log(LogType.ERROR, e);
        }
        return response;
    }
}
