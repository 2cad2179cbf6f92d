/*
 * Uploads a list of image and voice assets for a form on a background thread and records each
 * asset's server file id and URL. The caller passes the asset list as the first argument and the
 * form as the second; images and voices are numbered separately, each starting at 1, in list
 * order. Any exception turns the whole result into null, and onPostExecute only logs the server
 * ids of a non-null result.
 */
package com.renmevex.renmevex.server.upload;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.UploadMediaService;
import com.renmevex.renmevex.vibrentservice.media.Asset;

import java.util.List;

import org.json.JSONObject;

public class UploadMediaTask extends AsyncTask<Object, Void, List<Asset>> {

	String TAG = "UploadMediaTask";
	Context context;

	public UploadMediaTask(Context context) {
		this.context = context;
	}

	@Override
	protected List<Asset> doInBackground(Object... arg0) {
		List<Asset> assets = null;
		FitNinjaResponseHandler fHandler = FitNinjaResponseHandler.getInstance(context);
		try {
			// The cast is unchecked; an argument of the wrong type throws, is caught below, and
			// makes the result null.
			assets = (List<Asset>) arg0[0];
			int imageSequenceNo = 1;
			int voiceSequenceNo = 1;
			JSONObject jsonObject = null;
			for (Asset asset : assets) {
				// Reset for each asset so an asset of another type does not reuse the previous
				// asset's reply.
				jsonObject = null;
				switch (asset.getAssetType()) {
				case IMAGE:
					BaseHttpResponse response = UploadMediaService.getInstance(context).uploadMedia(asset, imageSequenceNo, (Form)arg0[1]);
					jsonObject = fHandler.handleAddMedia(response);
					imageSequenceNo++;
					break;
				case VOICE:
					response = UploadMediaService.getInstance(context).uploadMedia(asset, voiceSequenceNo, (Form)arg0[1]);
					jsonObject = fHandler.handleAddMedia(response);
					voiceSequenceNo++;
					break;
				default:
					break;
				}
				parseJson(jsonObject, asset);
			}
		} catch (Exception e) {
			LogManager.getLogManager(context).log(LogType.ERROR, e);
			assets =null;
		}
		return assets;
	}

	void parseJson(JSONObject jsonObject, Asset asset){
		if (jsonObject != null) {
			Log.i(TAG, jsonObject.toString());
			try {
				asset.setServerId(Integer.parseInt(jsonObject
						.optString("fileId")));
				asset.setValue(jsonObject
						.optString("fileUrl"));
				asset.update();
			} catch (Exception e) {
				LogManager.getLogManager(context).log(LogType.ERROR, e);
			}
		} 
	}
	@Override
	protected void onPostExecute(List<Asset> assetsList) {
		super.onPostExecute(assetsList);
		if (assetsList != null) {
			for (Asset asset: assetsList) {
				Log.d(TAG, "Asset Server ID : " + asset.getServerId());
			}
		}
	}
}
