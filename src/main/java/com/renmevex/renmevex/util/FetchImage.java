/*
 * Downloads food images from a map of key to URL and saves each under the local path ImageUtils
 * derives from the key. Keys whose file already exists are skipped. doInBackground walks the map,
 * counts every entry with a non-empty URL and passes each response to handleImageDownloadResponse,
 * which writes 200 responses to disk. onPostExecute notifies the activity only when the count is
 * positive and the SuperActionBarActivity constructor was used.
 */
package com.renmevex.renmevex.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.DownloadImageService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class FetchImage extends AsyncTask<Object, Void, Integer> {

  public static final String TASK_TAG = "FetchImage";
  private HashMap<String,String> mImagesToUrl = new HashMap <String,String>();
  private Activity mActivity;
  private SuperActionBarActivity superActivity=null;

  public FetchImage(Activity activity, HashMap<String,String> images) {
    mImagesToUrl = images;
    mActivity = activity;
  }
  public FetchImage(SuperActionBarActivity activity, HashMap<String,String> images) {
      superActivity = activity;
      mImagesToUrl = images;
      // Built this way, mActivity is null, so every LogManager call in this task receives null as
      // its context.
      mActivity=null;
  }

  @SuppressWarnings("deprecation")
  protected Integer doInBackground(Object... param) {
    int count = 0;
        for (String keystr: mImagesToUrl.keySet()) {
    // Each key has its own try, so a malformed URL or a failed download is logged and the loop
    // moves on to the next key.
    try {

            if(null!=mImagesToUrl.get(keystr) && !mImagesToUrl.get(keystr).isEmpty()) {
                if (!ImageUtils.isFileExists(ImageUtils.getFoodImagePath(keystr))) {
                    if(superActivity!=null)
                    handleImageDownloadResponse(keystr, DownloadImageService.getInstance(superActivity).downloadImage(new URL(mImagesToUrl.get(keystr))));
                   else
                        handleImageDownloadResponse(keystr, DownloadImageService.getInstance(mActivity).downloadImage(new URL(mImagesToUrl.get(keystr))));
                    }
                    count++;
                }

    } catch (MalformedURLException e) {
      Log.e(TASK_TAG, "MalformedURLException in FetchImage.");
      LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
    } catch (Exception e) {
      Log.e(TASK_TAG, "Exception : " + e.getMessage());
      LogManager.getLogManager(mActivity).log(LogType.ERROR, e);
    }
        }

    return count;
  }

  private void handleImageDownloadResponse(String keystr, BaseHttpResponse baseHttpResponse) {
    HttpResponse response = null;
      if(baseHttpResponse!=null)
          response = baseHttpResponse.response;
    if (response != null) {
      StatusLine status = response.getStatusLine();
      // Any status other than 200 is dropped without logging, and no file is written.
      if (status.getStatusCode() == HttpStatus.SC_OK) {
        try {
          String filePath = ImageUtils.getFoodImagePath(keystr);
          Log.e(TASK_TAG, "Path of '" + keystr + "' : " + filePath);
          File file = new File(ImageUtils.getFoodImagePath(keystr));

          InputStream in = response.getEntity().getContent();
          FileOutputStream out = null;
          try {
            out = new FileOutputStream(file);
            IOUtils.copy(in, out);
          } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
          }

        } catch (Exception ex) {
          Log.e(TASK_TAG, "Exception in handleImageDownloadResponse : "
              + ex.getMessage());
          LogManager.getLogManager(mActivity).log(LogType.ERROR, ex);
        }
      }
    }
  }

  protected void onPostExecute(Integer result) {
    super.onPostExecute(result);
    // With the plain-Activity constructor superActivity is null, so no notification is sent
    // whatever the count.
    if (result > 0 && superActivity!=null) {
      superActivity.onNotifyChange(TASK_TAG);
    }
  }
}
