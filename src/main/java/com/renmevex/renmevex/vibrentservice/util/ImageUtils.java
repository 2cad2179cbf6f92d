/*
 * Manages the app's on-disk image folders under one base directory, and decodes, downsamples,
 * rotates and re-encodes the image files kept there. setDefaultStorage must run first, because
 * every path getter builds on the static baseImageLocation; most getters create their subfolder
 * when it is missing. Image capture goes through showImageChooser. It empties the camera folder
 * and starts a camera or gallery activity, whose result the calling Activity receives under
 * CAMERA_REQUEST_CODE or IMAGE_REQUEST_CODE. getCameraImgPath or getAbosultPathFromContent then
 * finds the picked file. The decode helpers read the image bounds first and pick an inSampleSize
 * to limit memory, and the drawing helpers build badge bitmaps and a speech-bubble drawable.
 */
package com.renmevex.renmevex.vibrentservice.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ImageUtils {
    /**
     * Positions in R.array.img_chooser: index 0 starts the camera and index 1 starts the gallery
     * picker.
     */
    private static final int TAKE_PHOTO = 0;
    private static final int CHOOSE_PHOTO = 1;
    public static final String TMP_IMAGE_PNG = "tmp_image.png";
    public static final String DEFAULT_PROFILE_IMG = "default_pic.png";
    public static final int IMAGE_REQUEST_CODE = 100;
    public static final int CAMERA_REQUEST_CODE = 101;
    /**
     * Holds the choice index shared by the dialog's two listeners; showImageChooser resets it to 0
     * each time, so the dialog opens with the first item selected.
     */
    private static int sSelected = 0;
    /**
     * Set only by setDefaultStorage; while it is null, the getters return paths that begin with
     * "null".
     */
    private static String baseImageLocation;
    private static String MEAL_IMAGE_FOLDER = "food";
    private static String JOURNAL_IMAGE_FOLDER = "journal";
    private static String CAMERA_IMAGE_FOLDER = "camera";
    private static String ICON_IMAGE_FOLDER = "icon";
    private static String PROVIDER_IMAGE_FOLDER = "provider";
    private static String ORG_IMAGE_FOLDER="org_image";

    /**
     * Records the absolute path of the given directory as the base for all image paths and creates
     * that directory. A null argument leaves the previous base unchanged, and an exception from
     * mkdirs is logged rather than thrown.
     */
    public static void setDefaultStorage(File extFileDir) {
        if (extFileDir != null) {
            baseImageLocation = extFileDir.getAbsolutePath();
            File filePath = new File(baseImageLocation);
            try {
            	filePath.mkdirs();
            } catch(Exception exp) {
                LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, exp);
            }
        }
    }
    public static String getDefaultStorage() {
        return baseImageLocation;
    }

    public static String getProfileImagePath() {
        return baseImageLocation + File.separator + DEFAULT_PROFILE_IMG;
    }

    public static String getTempImagePath() {
        return baseImageLocation + File.separator + TMP_IMAGE_PNG;
    }
    
    public static void createJournalDir() {
    	File f = new File(baseImageLocation, JOURNAL_IMAGE_FOLDER);
    	// Creates the folder only when nothing exists at that path; mkdirs also builds a missing
    	// base directory.
    	if(!f.isDirectory() && !f.exists()) {
            f.mkdirs();
    	}
    }
    
    public static String getJournalPath() {
    	File f = new File(baseImageLocation, JOURNAL_IMAGE_FOLDER);
    	if(!f.isDirectory() && !f.exists()) {
            f.mkdirs();
    	}
        // The returned path ends with a separator, so callers can append a file name directly.
        return baseImageLocation + File.separator + JOURNAL_IMAGE_FOLDER + File.separator;
    }
    
    public static void createCameraImgDir() {
    	File f = new File(baseImageLocation, CAMERA_IMAGE_FOLDER);
    	if(!f.isDirectory() && !f.exists()) {
            f.mkdirs();
    	}
    }
    
    public static String getCameraImgDir() {
    	File f = new File(baseImageLocation, CAMERA_IMAGE_FOLDER);
    	if(!f.isDirectory() && !f.exists()) {
            f.mkdirs();
    	}
        return baseImageLocation + File.separator + CAMERA_IMAGE_FOLDER + File.separator;
    }
    
    /**
     * Returns the first file in the camera folder's listing, or an empty string when the folder is
     * empty. listFiles gives no order, but showImageChooser clears the folder before each launch,
     * so files from earlier captures are already gone.
     */
    public static String getCameraImgPath() {
    	String fileLocation = "";
    	File locationDir = new File(getCameraImgDir());
		if(locationDir.isDirectory() && locationDir.exists()) {
			File []fileList = locationDir.listFiles();
			if(fileList != null && fileList.length > 0) {
				fileLocation = fileList[0].getAbsolutePath();
			}
		}
        return fileLocation;
    }
    
    /**
     * Deletes each entry directly inside the camera folder; File.delete does not remove a
     * subfolder that still has contents.
     */
    public static void deleteCameraImgs() {
		File locationDir = new File(getCameraImgDir());
		if(locationDir.isDirectory() && locationDir.exists()) {
			File []fileList = locationDir.listFiles();
			if(fileList != null) {
				for(int i=0; i<fileList.length; i++) {
					File tmpFile = fileList[i];
					tmpFile.delete();
				}
			}
		}
    }
    

    public static String getProviderImgPath() {
    	File f = new File(baseImageLocation, PROVIDER_IMAGE_FOLDER);
    	if(!f.isDirectory() && !f.exists()) {
            f.mkdirs();
    	}
        return baseImageLocation + File.separator + PROVIDER_IMAGE_FOLDER + File.separator;
    }
    
    public static String getOrgImgPath() {
        File f = new File(baseImageLocation, ORG_IMAGE_FOLDER);
        if(!f.isDirectory() && !f.exists()) {
            f.mkdirs();
        }
        // Unlike the other folder getters, this path has no trailing separator, so callers must
        // add one before a file name.
        return baseImageLocation +File.separator + ORG_IMAGE_FOLDER;
    }

    /**
     * Empties the org_image folder the same way deleteCameraImgs empties the camera folder.
     */
    public static void deleteOrgImages(){
        File locationDir = new File(getOrgImgPath());
        if(locationDir.isDirectory() && locationDir.exists()) {
            File []fileList = locationDir.listFiles();
            if(fileList != null) {
                for(int i=0; i<fileList.length; i++) {
                    File tmpFile = fileList[i];
                            tmpFile.delete();
                }
            }
        }
    }
    
    public static String getIconPath() {
    	File f = new File(baseImageLocation, ICON_IMAGE_FOLDER);
    	if(!f.isDirectory() && !f.exists()) {
            f.mkdirs();
    	}
        return baseImageLocation + File.separator + ICON_IMAGE_FOLDER + File.separator;
    }
    
    /**
     * Creates the food folder if it is missing and returns its path; getFoodImgDir returns the
     * same string without touching the disk.
     */
    public static String createFoodImgDir() {
    	File f = new File(baseImageLocation, MEAL_IMAGE_FOLDER);
    	if(!f.isDirectory() && !f.exists()) {
            f.mkdirs();
    	}
        return baseImageLocation + File.separator + MEAL_IMAGE_FOLDER + File.separator;
    }
    
    public static String getFoodImgDir() {
        return baseImageLocation + File.separator + MEAL_IMAGE_FOLDER + File.separator;
    }
    
    /**
     * imgName is appended unchanged, so it must be a bare file name: "a.png" gives
     * <base>/food/a.png.
     */
    public static String getFoodImagePath(String imgName) {
    	File f = new File(baseImageLocation, MEAL_IMAGE_FOLDER);
    	if(!f.isDirectory() && !f.exists()) {
            f.mkdirs();
    	}
        return getFoodImgDir() + imgName;
    }

    /**
     * Shows a single-choice dialog built from R.array.img_chooser. OK acts on the last item
     * tapped, and Cancel only dismisses the dialog.
     */
    public static void showImageChooser(final Activity activity) {
        AlertDialog.Builder chooser = new AlertDialog.Builder(activity);
        sSelected = 0;
        chooser.setSingleChoiceItems(R.array.img_chooser, sSelected, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                sSelected = which;
            }
        }).setPositiveButton(android.R.string.ok, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.gc();
                // Both branches clear the camera folder first, so getCameraImgPath later finds
                // only the new capture.
                if (sSelected == TAKE_PHOTO) {
                    deleteCameraImgs();
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Because EXTRA_OUTPUT is set, the camera app writes the full-size photo to
                    // this file instead of returning a thumbnail in the result Intent.
                    String fileName = getCameraImgDir() + File.separator + MediaManager.generateFilename();
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(fileName)));
                    activity.startActivityForResult(cameraIntent, ImageUtils.CAMERA_REQUEST_CODE);
                } else if (sSelected == CHOOSE_PHOTO) {
                    deleteCameraImgs();
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // The gallery result carries a content Uri, which getAbosultPathFromContent
                    // can turn into a file path.
                    activity.startActivityForResult(intent, ImageUtils.IMAGE_REQUEST_CODE);
                }
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Converts density-independent pixels using the display density and rounds to the nearest
     * pixel; for example, 16 dp at density 2.0 gives 32.
     */
    public static int dpToPixels(Context context, int valueInDp) {
        final int pixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                valueInDp,
                context.getResources().getDisplayMetrics()));
        return pixels;
    }

    /**
     * Returns false for a null or empty map. Otherwise it returns true only when no key with a
     * non-empty value has a matching file in the food folder; one such file makes the result
     * false.
     */
    public static boolean isImageListExistsInStorage(HashMap<String, String> map) {
        boolean taskNotStarted = true;
        if (map == null || map.size() == 0) {
            return false;
        }
        for (String img : map.keySet()) {
            if (map.get(img) != null && !map.get(img).isEmpty() && isFileExists(getFoodImagePath(img))) {
                taskNotStarted = false;
            }
        }

        return taskNotStarted;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes pixels at
     * an inSampleSize from calculateSampleSize. A 4000x3000 file requested at 400x300 is decoded
     * with a sample size of 10.
     */
    public static Bitmap getImage(String location, int reqWidth, int reqHeight) {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(location, bmpFactoryOptions);

        // A width and height of zero after the bounds pass means the file is missing or is not a
        // decodable image.
        if (bmpFactoryOptions.outWidth == 0 && bmpFactoryOptions.outHeight == 0){
            // there is no image
            return null;
        } else {
            bmpFactoryOptions.inJustDecodeBounds = false;

            bmpFactoryOptions.inSampleSize =
                    Math.round(calculateSampleSize(reqWidth, reqHeight, bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight));

            bmp = BitmapFactory.decodeFile(location, bmpFactoryOptions);

            return bmp;
        }
    }

    /**
     * Uses the same two-pass decode as the file version, but reads a drawable resource.
     */
    public static Bitmap getImage(int resourceId, int reqWidth, int reqHeight, Resources resources) {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeResource(resources, resourceId, bmpFactoryOptions);

        if (bmpFactoryOptions.outWidth == 0 && bmpFactoryOptions.outHeight == 0){
            // there is no image
            return null;
        } else {
            bmpFactoryOptions.inJustDecodeBounds = false;

            bmpFactoryOptions.inSampleSize =
                    Math.round(calculateSampleSize(reqWidth, reqHeight, bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight));

            bmp = BitmapFactory.decodeResource(resources, resourceId, bmpFactoryOptions);

            return bmp;
        }
    }

    public static boolean isFileExists(String location) {
        File srcFile = new File(location);

        return srcFile.exists();
    }

    /**
     * Scales to exactly the requested size, so the aspect ratio changes unless the arguments
     * preserve it; filtering smooths the result.
     */
    public static Bitmap getImage(Bitmap bitmap, int reqWidth, int reqHeight) {
        return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
    }

    /**
     * Rewrites the file at location as an upright PNG. It decodes the image downsampled so the
     * longer side is near 600 pixels, rotates it by the EXIF orientation tag, and overwrites the
     * original. Flip and transpose tag values get no rotation but are still re-encoded.
     */
    public static void correctOrientation(String location) throws IOException {
        ExifInterface exif = new ExifInterface(location);
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(location, bmpFactoryOptions);
        int imageHeight = bmpFactoryOptions.outHeight;
        int imageWidth = bmpFactoryOptions.outWidth;
        bmpFactoryOptions.inSampleSize = 1;
        if (imageHeight > 600 || imageWidth > 600) {
            // Integer division truncates: a 1800x1200 image gets a sample size of 3, while a
            // 700x500 image gets 1 and is decoded at full size.
            bmpFactoryOptions.inSampleSize = imageHeight > imageWidth ? imageHeight : imageWidth;
            bmpFactoryOptions.inSampleSize = bmpFactoryOptions.inSampleSize / 600;
        }
        bmpFactoryOptions.inJustDecodeBounds = false;
        Bitmap mutatedBitmap = BitmapFactory.decodeFile(location, bmpFactoryOptions);
        int exifOrientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL); //Determine if need to rotate

        if (exifOrientation == ExifInterface.ORIENTATION_NORMAL ||
                exifOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
            //No rotation necessary
        } else {
            Matrix matrix = new Matrix(); //Create a new matrix
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180.0F);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270.0F);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90.0F);
                    break;
            }
            // createBitmap applies the rotation; for 90 or 270 degrees, the result's width and
            // height are swapped.
            mutatedBitmap = Bitmap.createBitmap(mutatedBitmap, 0, 0, mutatedBitmap.getWidth(), mutatedBitmap.getHeight(), matrix, true);
        }

        FileOutputStream out = new FileOutputStream(location);
        try {
            // PNG is lossless, so the quality argument of 90 has no effect.
            mutatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        } finally {
            out.close();
        }
    }

    /**
     * Resolves a MediaStore content Uri to a file path by querying all columns and reading column
     * index 1 of the first row. Any other scheme or authority, a path containing "picasa", a null
     * cursor or an empty result yields an empty string.
     */
    public static String getAbosultPathFromContent(Context context, Uri uri){
        String result = "";

        if (uri != null && uri.getScheme().equals("content") &&
            uri.getAuthority().equals("media") &&
            !uri.getPath().contains("picasa")) //Skip picasa images
        {
            Cursor cursor = context.getContentResolver().query(uri,
                null,       // Which columns to return (all columns)
                null,       // Which rows to return (all rows)
                null,       // Selection arguments (none)
                null        // Ordering
            );
            if (cursor != null) {
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    result = cursor.getString(1);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the width in pixels of the activity's default display.
     */
    public static int getDeviceWidth(Activity context){
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    /**
     * Copies the shared temp image through copyImage, so the destination receives a re-encoded,
     * possibly downsampled PNG rather than a byte copy.
     */
    public static void saveTmpToLocation(String location) throws IOException {
        String tempFileLocation = getTempImagePath();

        copyImage(tempFileLocation, location);
    }

    public static void deleteImage(String srcImageLocation) {
        if (srcImageLocation != null) {
            File srcFile = new File(srcImageLocation);

            if (srcFile.exists()) {
                srcFile.delete();
            }
        }
    }

    /**
     * Re-encodes the source as a PNG at the destination, decoding it downsampled when either side
     * exceeds 1200 pixels. A null argument makes it do nothing, and a missing source throws
     * IOException.
     */
    public static void copyImage(String srcImageLocation, String destImageLocation) throws IOException {
        if (srcImageLocation != null && destImageLocation != null) {
            File srcFile = new File(srcImageLocation);
            File destFile = new File(destImageLocation);

            if (!srcFile.exists()) {
                throw new IOException("No temp file present");
            }
            if (!destFile.exists()) {
                // Creates an empty destination up front; the FileOutputStream below truncates and
                // fills it.
                destFile.createNewFile();
            }
            
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcImageLocation, bmpFactoryOptions);
            int imageHeight = bmpFactoryOptions.outHeight;
            int imageWidth = bmpFactoryOptions.outWidth;
            bmpFactoryOptions.inSampleSize = 1;
            if (imageHeight > 1200 || imageWidth > 1200) {
                // Uses the same truncating division as correctOrientation with a 1200 limit:
                // 3000x2000 gives 2, and 2000x1000 gives 1.
                bmpFactoryOptions.inSampleSize = imageHeight > imageWidth ? imageHeight : imageWidth;
                bmpFactoryOptions.inSampleSize = bmpFactoryOptions.inSampleSize / 1200;
            }
            
            bmpFactoryOptions.inJustDecodeBounds = false;
            Bitmap mutatedBitmap = BitmapFactory.decodeFile(srcImageLocation, bmpFactoryOptions);
            FileOutputStream out = new FileOutputStream(destFile);
            try {
                mutatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Returns the larger of height/stdHeight and width/stdWidth, because the halving and doubling
     * cancel out. A 2000x1000 image for a 500x500 target gives max(2, 4) = 4, which callers round
     * for inSampleSize.
     */
    private static float calculateSampleSize(int stdWidth, int stdHeight, int width, int height) {
        float heightSample = (float) height / (stdHeight * 2.0F);
        float widthSample = (float) width / (stdWidth * 2.0F);

        return (heightSample > widthSample)
                ? heightSample * 2
                : widthSample * 2;
    }
    /**
     * When allRead is false, returns a mutable copy of the resource with a red dot and the given
     * text drawn toward the upper right. When it is true, returns the decoded resource unchanged.
     */
    public static Bitmap drawTextToBitmap(Context gContext,
      String gText, int resourceId, Boolean allRead) {
      Resources resources = gContext.getResources();
      float scale = resources.getDisplayMetrics().density;
      Bitmap bitmap =
          BitmapFactory.decodeResource(resources, resourceId);
      
      if(!allRead)
      {
      android.graphics.Bitmap.Config bitmapConfig =
          bitmap.getConfig();
      // set default bitmap config if none
      if(bitmapConfig == null) {
      bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
      }
      // resource bitmaps are imutable,
      // so we need to convert it to mutable one
      bitmap = bitmap.copy(bitmapConfig, true);
      
      Paint circlePaint = new Paint();
      circlePaint.setAntiAlias(true);
      circlePaint.setColor(Color.RED); 
      circlePaint.setStyle(Paint.Style.FILL);
      

      Paint textPaint = new Paint();
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setColor(Color.WHITE);
      textPaint.setTextSize(28);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setFakeBoldText(true);
      
      Canvas canvas = new Canvas(bitmap); 

      // The circle's radius equals the text size of 28. For a 100x100 bitmap, integer division
      // centres it at (70, 33), and the text baseline below sits at 50 - 28/3, about 40.7, so the
      // text lands on the circle.
      canvas.drawCircle(bitmap.getWidth()/2 + bitmap.getWidth()/5, bitmap.getHeight() / 3, textPaint.getTextSize(),  circlePaint);
      canvas.drawText(gText,  bitmap.getWidth()/2 + bitmap.getWidth()/5, (bitmap.getHeight() / 2)  - (textPaint.getTextSize() / 3), textPaint);
      }
      return bitmap;
    }

    /**
     * Returns a drawable that fills a red speech-bubble outline with a pointed tab on top, sized
     * by the given width and height rather than by the drawable's bounds.
     */
    public static Drawable getChatDisplayDrawable(final int width, final int height){
        Drawable dr = new Drawable() {
            private static final int OFFSET = 15;

            Paint whitePaint = new Paint();
            @Override
            public void draw(Canvas canvas) {
                final Rect r = new Rect(0,0, width, height);
                final RectF rect = new RectF(r);
                // The inset rectangle only sets where the tab goes. With width 200 it is 170 wide,
                // so the tab runs from (100, 15) up to (115, 0) and back down to (130, 15).
                rect.inset(OFFSET, OFFSET);
                final Path path = new Path();
                // Start the path at top of point of speech bubble
                path.moveTo(rect.width() / 2 + OFFSET, OFFSET);
                path.lineTo(rect.width() / 2 + OFFSET * 2, 0); // Width of speech bubble point
                path.lineTo(rect.width() / 2 + OFFSET * 3, OFFSET);

                // Rounded top right corner
                path.lineTo(r.width() / 2 - OFFSET, OFFSET);
                final RectF arc = new RectF(r.right - OFFSET * 2, OFFSET, r.right, OFFSET * 3); // Corner radius of 15
                // arcTo joins the arc's start point to the current point with a straight line, so
                // each corner connects to the edge before it.
                path.arcTo(arc, 270, 90);

                // Right border
                path.lineTo(r.width(), r.height() - OFFSET);
                arc.set(r.right - OFFSET * 2, r.bottom - OFFSET * 2, r.right, r.bottom);
                path.arcTo(arc, 0, 90);

                // Bottommost border
                path.lineTo(OFFSET, r.height());
                arc.set(0,r.bottom - OFFSET * 2, OFFSET * 2, r.bottom);
                path.arcTo(arc, 90, 90);

                path.lineTo(0,OFFSET);
                arc.set(0, OFFSET, OFFSET * 2, OFFSET * 3);
                path.arcTo(arc, 180, 90);
                path.close();

                // The fill colour is set again on every draw call.
                whitePaint.setColor(Color.RED);
                whitePaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, whitePaint);
            }

            // Alpha and colour filter requests have no effect on this drawable.
            @Override
            public void setAlpha(int alpha) {


            }

            @Override
            public void setColorFilter(ColorFilter cf) {


            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }
        };
        return dr;
    }
}
