/*
 * Points a Volley NetworkImageView at a remote URL or a local file path and uses a static drawable
 * resource when there is no path or the load fails.
 */
package com.renmevex.renmevex.util;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renmevex.renmevex.RenmevexApplication;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

public class NetworkImageUtils {

    private static final String TAG = "NetworkImageUtils";

    public static void setImageToNetworkImageView(NetworkImageView mNetworkImageView, String imgPath, int staticImgId) {
        try {
            ImageLoader mImageLoader = RenmevexApplication.getInstance().getImageLoader();
            if (!imgPath.trim().isEmpty() && imgPath.contains("http")) {
                mNetworkImageView.setImageUrl(imgPath.replaceAll(" ", "%20"), mImageLoader);
            } else if (!imgPath.trim().isEmpty()) {
                mNetworkImageView.setImageUrl("file://" + imgPath.trim(), mImageLoader);
            } else {
                mNetworkImageView.setDefaultImageResId(staticImgId);
            }

            // Runs on every branch, so a failed remote or file load also shows the same
            // placeholder.
            mNetworkImageView.setErrorImageResId(staticImgId);
        } catch (Exception e) {
            LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, e);
        }
    }
}
