package com.renmevex.renmevex.vibrentservice.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;

/**
 * Every lookup decodes the file from disk again, because putBitmap keeps nothing in memory.
 */
public class FitNinjaImageCache implements ImageLoader.ImageCache {

	@Override
	public Bitmap getBitmap (String url) {

		String filePath = url;
		if (url.contains("file://")) {
			int start = url.indexOf("file://") + 7;
			filePath = url.substring(start);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at half width and half height, which is a quarter of the pixels.
		options.inSampleSize = 2;
		return BitmapFactory.decodeFile(filePath, options);

	}

	@Override
	public void putBitmap (String url, Bitmap bitmap) {

	}

}
