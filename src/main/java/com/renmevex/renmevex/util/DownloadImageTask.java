/*
 * Downloads one image over HTTP in the background, writes it to local storage and reports the
 * saved path to the calling activity. The constructor encodes spaces in the URL and records where
 * to store the file. doInBackground fetches through DownloadImageService and, on a 200 status,
 * streams the body into a file. onPostExecute passes the path to the activity's onNotifyChange
 * under the "FetchImage" tag; an empty string means nothing was saved.
 */
package com.renmevex.renmevex.util;

import android.os.AsyncTask;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.DownloadImageService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class DownloadImageTask extends  AsyncTask<Object, Void, String> {
        private SuperActionBarActivity mContext;
        public static final String TASK_TAG = "FetchImage";
        private String imagePath;
       private String storageLocation;

        public DownloadImageTask(SuperActionBarActivity context, String imgPath ,String profilePath) {
            mContext = context;
            // Only spaces are encoded: "my pic.jpg" becomes "my%20pic.jpg", and other characters
            // pass through unchanged. A null imgPath throws here, before the task runs.
            imagePath = imgPath.replace(" ","%20");
            storageLocation = profilePath;
        }

        protected String doInBackground(Object... param) {
            HttpResponse response = null;
            // Stays empty unless the copy completes, so any failure reaches onPostExecute as "".
            String imagePathName="";
            try {

                BaseHttpResponse baseHttpResponse = DownloadImageService.getInstance(mContext).downloadImage(new URL(imagePath));
                if(baseHttpResponse!=null)
                  response = baseHttpResponse.response;

                if (response != null) {
                    StatusLine status = response.getStatusLine();
                    if (status.getStatusCode() == HttpStatus.SC_OK) {
                        try {
                     String profilePath = storageLocation;
                         InputStream in = response.getEntity().getContent();

                            // If the destination equals the profile-picture path (ignoring case),
                            // it is used as the full file name. Otherwise it is treated as a
                            // directory and the last URL segment is appended: "/data/imgs" and
                            // ".../my%20pic.jpg" give "/data/imgs/my%20pic.jpg", keeping the
                            // encoded name.
                            if (storageLocation.compareToIgnoreCase(Profile.getProfilePicPath()) != 0) {
                                 String[] values = imagePath.split("/");
                                 String nameOfTheFile = values[values.length - 1];
                                  profilePath = storageLocation + File.separator + nameOfTheFile;
                            }
                            Log.e(TASK_TAG, "Profile Path : " + profilePath);
                            File file = new File(profilePath);

                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(file);
                                IOUtils.copy(in, out);
                                out.close();
                            } finally {
                                // The finally block also closes the input stream, and it closes
                                // both streams when copy throws before the explicit close.
                                IOUtils.closeQuietly(out);
                                IOUtils.closeQuietly(in);
                            }
                           // Reached only when every step above succeeded; a non-200 status or any
                           // exception leaves the empty string.
                           imagePathName= profilePath;

                        } catch (Exception ex) {
                            Log.e(TASK_TAG, "Exception in DownloadImageTask : " + ex.getMessage());
                            LogManager.getLogManager(mContext).log(LogType.ERROR, ex);
                        }
                    }
                }
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }

            return imagePathName;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mContext.onNotifyChange(TASK_TAG,result);
        }
    }
