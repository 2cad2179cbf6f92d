/*
 * Points a Volley NetworkImageView at a remote URL, a local file or a fallback resource, using the
 * application's shared ImageLoader.
 */
package com.renmevex.renmevex.vibrentservice.util;

import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renmevex.renmevex.RenmevexApplication;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

public class NetworkImageUtils {
    private static final String TAG = "NetworkImageUtils";
    public static void setImageToNetworkImageView(NetworkImageView mNetworkImageView, String imgPath, int staticImgId){
        try{
            ImageLoader mImageLoader = RenmevexApplication.getInstance().getImageLoader();
            if (!imgPath.trim().isEmpty() && imgPath.contains("http")) {
                String s =imgPath.replaceAll(" ", "%20");
                mNetworkImageView.setImageUrl(s , mImageLoader);
                Log.e(TAG, "imgPath = " + s);
            } else if (!imgPath.trim().isEmpty()) {
                mNetworkImageView.setImageUrl("file://" +imgPath.trim(), mImageLoader);
            } else {
                mNetworkImageView.setDefaultImageResId(staticImgId);
            }
            // The fallback resource also serves as the error image when a load fails.
            mNetworkImageView.setErrorImageResId(staticImgId);
        } catch(Exception e){
            Log.e(TAG, "Unable to load Image.");
            LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, e);
        }
    }
}
