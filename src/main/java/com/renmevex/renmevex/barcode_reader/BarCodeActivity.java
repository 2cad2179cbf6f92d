/*
 * Takes a camera picture, reads a retail barcode from it in the background and hands the code back
 * to the caller. onCreate opens the camera once, and onActivityResult passes the picture file,
 * plus any thumbnail, to DecodeTask. DecodeTask's background step loads the file at a reduced
 * size, falls back to the thumbnail, and calls decode. onPostExecute then sends the text or null
 * to onDecoded, which either finishes with the result or offers a retry through takePicture.
 * takePicture and DecodeTask meet only through the file path that getPictureFile returns.
 */
package com.renmevex.renmevex.barcode_reader;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.io.File;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a food package's barcode: the camera takes a picture, the picture is decoded (EAN-13,
 * UPC-A, EAN-8, UPC-E) and the code is returned as the String extra "upc" with RESULT_OK. A
 * cancelled picture, or giving up after a picture without a barcode, returns RESULT_CANCELED and
 * no data.
 */
public class BarCodeActivity extends SuperActionBarActivity {

    /**
     * Request code matched in onActivityResult so that results of other requests are ignored.
     */
    private static final int TAKE_PICTURE = 1;
    /**
     * Longest side, in pixels, a picture is decoded at; a 4000x3000 file gets inSampleSize 4 and
     * is read as 1000x750.
     */
    private static final int MAX_SIDE = 1600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Scan Barcode");
        // After a recreation the camera is already open, and its result still comes here.
        if (savedInstanceState == null) {
            takePicture();
        }
    }

    /**
     * Falls back to internal storage when external files are unavailable; the fixed name means
     * each picture replaces the last one.
     */
    private File getPictureFile() {
        File dir = getExternalFilesDir(null);
        return new File(dir != null ? dir : getFilesDir(), "barcode.jpg");
    }

    private void takePicture() {
        // Removing the old picture keeps a capture that writes nothing from decoding the previous
        // scan again; the file read then fails and the thumbnail is used.
        getPictureFile().delete();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full picture to this file; a thumbnail is too small to decode.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPictureFile()));
        try {
            // Without an app that handles image capture, the caller gets RESULT_CANCELED at once.
            startActivityForResult(cameraIntent, TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No camera available", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PICTURE) {
            return;
        }
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The bitmap in the result's "data" extra, if any, is kept only as a fallback for when the
        // picture file cannot be read.
        Bitmap thumbnail = (data != null && data.getExtras() != null) ? (Bitmap) data.getExtras().get("data") : null;
        new DecodeTask(thumbnail).execute();
    }

    private void onDecoded(String upc) {
        if (upc != null) {
            Intent result = new Intent();
            result.putExtra("upc", upc);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        // The dialog cannot be dismissed by Back or an outside touch, so the user must either
        // retry or cancel.
        new AlertDialog.Builder(this).setTitle("Scan Barcode")
                .setMessage("No barcode was found in the picture. Hold the barcode flat and close to the camera.")
                .setCancelable(false)
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A retry deletes and reuses the same picture file.
                        takePicture();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).show();
    }

    /**
     * Reads the barcode from a picture; the reader also tries the picture turned, so a code
     * photographed upright or sideways is found. Returns null when there is none.
     */
    private static String decode(Bitmap picture) {
        // Limiting the formats to the four retail codes and asking TRY_HARDER trades speed for a
        // better chance on a poor photo.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.UPC_A,
                BarcodeFormat.EAN_8, BarcodeFormat.UPC_E));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        int width = picture.getWidth();
        int height = picture.getHeight();
        // One ARGB int per pixel, row by row, as RGBLuminanceSource expects.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (ReaderException e) {
            // The reader cannot turn this luminance source itself, so the picture is turned here.
            int[] turned = new int[width * height];
            // Turns the picture 90 degrees clockwise into a height-wide image: with width 3 and
            // height 2, pixel (0,0) goes to index 0*2+1 = 1, the top-right corner.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + (height - 1 - y)] = pixels[y * width + x];
                }
            }
            try {
                return reader.decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(height, width, turned))), hints).getText();
            } catch (ReaderException e2) {
                // Null when neither orientation yields a code.
                return null;
            }
        }
    }

    /**
     * Inner class so the background step can use the activity's picture file and hand the result
     * to onDecoded.
     */
    private class DecodeTask extends AsyncTask<Void, Void, String> {
        private final Bitmap mThumbnail;

        DecodeTask(Bitmap thumbnail) {
            mThumbnail = thumbnail;
        }

        @Override
        protected void onPreExecute() {
            // Waiting state is set here and cleared in onPostExecute, around the whole decode.
            setWaiting(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String path = getPictureFile().getAbsolutePath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the picture's size into outWidth and outHeight,
                // without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // Large camera pictures are read at a reduced size, still fine enough for the bars.
                options.inSampleSize = 1;
                // The sample size doubles until the longer side fits MAX_SIDE. When the file
                // cannot be read the size stays non-positive, the loop does not run, and the
                // second decode returns null.
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                Bitmap picture = BitmapFactory.decodeFile(path, options);
                // The thumbnail is used only when the full picture could not be loaded.
                if (picture == null) {
                    picture = mThumbnail;
                }
                return picture != null ? decode(picture) : null;
            } catch (Exception e) {
                LogManager.getLogManager(BarCodeActivity.this).log(LogType.ERROR, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String upc) {
            setWaiting(false);
            // No result or dialog for an activity that is already finishing.
            if (!isFinishing()) {
                onDecoded(upc);
            }
        }
    }
}
