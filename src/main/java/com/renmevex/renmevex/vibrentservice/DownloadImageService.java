package com.renmevex.renmevex.vibrentservice;

import android.content.Context;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.net.URL;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Fetches images through the shared execute path.
 */
public class DownloadImageService extends BaseService {

	/**
	 * This is the tag of the task
	 */
	public static final String TASK_TAG = "DownloadImageService";

	private static DownloadImageService sInstance;

	/**
	 * @see BaseService#BaseService(Context)
	 */
	protected DownloadImageService(Context context) {
		super(context);
	}

	/**
	 * @param context
	 *            used to create the provider instance
	 * @return singleton instance of the provider
	 */
	public static DownloadImageService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadImageService(context);
		}
		sContext = context;

		return sInstance;
	}

	/**
	 * Download image from a URL
	 * 
	 * @param imageUrl
	 *            URL to get Image
	 * @return response of the download request, or null if it could not be made
	 */
	public BaseHttpResponse downloadImage(URL imageUrl) {
		BaseHttpResponse response = null;

		try {
			// This is a substring match, so HOST appearing anywhere in the URL, path included,
			// selects POST. Neither request carries the token headers that the create helpers add.
			if (imageUrl.toString().contains(HOST)) {
				HttpPost request = new HttpPost(imageUrl.toURI());
				response = execute(request);
			} else {
				HttpGet request = new HttpGet(imageUrl.toURI());
				response = execute(request);
			}
		} catch (Exception e) {
			LogManager.getLogManager(sContext).log(LogType.ERROR, e);
			
		}
		// Null is returned only if something before execute throws, such as toURI. execute itself
		// always returns a response object.
		return response;
	}
}
