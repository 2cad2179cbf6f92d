/*
 * Uploads a media asset attached to a saved form as a multipart POST to the uploadMediaFile path.
 * The auth token from preferences goes in a header, and the stored profile's user id fills both
 * user fields. getInstance creates one shared instance lazily.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicHeader;

public class MediaService extends BaseService {
	private static MediaService sInstance;
	
	private final static Uri MEDIA_URI = BASE_URI;
	
	
	protected MediaService(Context context) {
		super(context);		
	}

	public static MediaService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MediaService(context);
		}
		return sInstance;
	}

	
	/**
	 * Uploads parent form asset (Journal Entry, Medication)
	 * 
	 * @param parentForm	Parent form
	 * @param asset			Asset to be upload
	 * @param sequence		Sequence number within the form
	 * @return				BaseHttpResponse with result
	 * @throws Exception
	 */
	public BaseHttpResponse uploadParentAsset(Form parentForm, Asset asset, int sequence) throws Exception {
        HttpPost post = new HttpPost(generateURIWithPath(MEDIA_URI, "uploadMediaFile"));

		String authToken = AppPrefs.getInstance(sContext).getString("auth_token");
		post.addHeader(new BasicHeader("authToken", authToken));
		
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("logId", String.valueOf(parentForm.getServerId()));
		builder.addTextBody("loggedInUserId", Profile.fromPreferences(sContext).getUserId());
		builder.addTextBody("userId", Profile.fromPreferences(sContext).getUserId());
		// The form's server id and type id tie the file to its log entry on the server.
		builder.addTextBody("categoryId", String.valueOf(parentForm.getType().getTypeId()));
		// Any asset type other than IMAGE is sent as file type 2, with audio/mp4 content and an
		// .mp4 name.
		builder.addTextBody("fileType", asset.getAssetType() == MediaManager.AssetType.IMAGE ? "1" : "2"); 
		builder.addTextBody("sequenceNo", String.valueOf(sequence));
		builder.addBinaryBody("mediaFile", new File(asset.getFilename()), 
				ContentType.create(asset.getAssetType() == MediaManager.AssetType.IMAGE ? "image/jpeg" : "audio/mp4"),
				String.format("%d-%d.%s", parentForm.getServerId(), sequence, 
						(asset.getAssetType() == MediaManager.AssetType.IMAGE ? "jpg" : "mp4")));	
		
		post.setEntity(builder.build());
		// The request is kept in sLastRequest and logged before it is sent.
		sLastRequest = post;
		Log.i("FitninjaService", requestAsString(post));
		
		return execute(post);
	}

	public void downloadAsset(Form form, String url) {

	}
}
