/*
 * Records media files as asset rows through the content resolver, under form or journal URIs built
 * from LocalDatabase, and reads, soft-marks or deletes those rows. Methods that take no path save
 * the pending temp image or audio to a new file under the shared base location, named by
 * generateFilename. They then insert a row holding the type name and absolute location, and parse
 * the new row id from the returned URI. All state is static and shared, so getInstance must run
 * before any instance method to set the context and base location.
 */
package com.renmevex.renmevex.vibrentservice.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.AudioUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MediaManager {
    private static final String TAG = "MediaManager";

    /**
     * The constant names are stored in the type column and read back with valueOf, so renaming a
     * constant makes existing rows fail to load in the asset readers below.
     */
    public enum AssetType {
        IMAGE,
        VOICE,
        VIDEO
    }

    private static MediaManager sInstance;
    /**
     * Directory under which generated asset files and icons are written; it stays null until some
     * context reports an external files directory.
     */
    private static File sBaseLocation;
    /**
     * Context used by every content resolver call here; each getInstance call replaces it.
     */
    private static Context sContext;

    private MediaManager() {
        //nothing to do here.
    }

    /**
     * The base location is fixed by the first context whose external files directory is
     * available. Later calls only replace the
     * stored context, which every resolver call then uses.
     */
    public static MediaManager getInstance(Context context) {
        // The instance holds no state of its own, so one is created on the first call and returned
        // on every later call.
        if (sInstance == null) {
            sInstance = new MediaManager();
        }
        if (sBaseLocation == null) {
            // getExternalFilesDir can return null when shared storage is unavailable; the base
            // location then stays unset and a later call tries again.
            File externalDir = context.getExternalFilesDir(null);
            if (externalDir != null) {
                sBaseLocation = new File(externalDir.getAbsolutePath());
            }
        }
        sContext = context;
        return sInstance;
    }

    /**
     * Registers an existing image file for a form without copying it; the stored location is the
     * path exactly as given.
     */
    public long createFormImageAsset(long formId, String imagePath) throws FileNotFoundException {
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            throw new FileNotFoundException(imagePath + " does not exist");
        }

        ContentValues values = new ContentValues();
        values.put("type", MediaManager.AssetType.IMAGE.name());
        values.put("location", imagePath);

        // The row goes under the form URI plus formId/asset, so formId 5 gives a path ending in
        // 5/asset. The new id is the last segment of the returned URI, so a URI ending in 17
        // yields 17.
        Uri uri = sContext.getContentResolver()
                .insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/asset", formId)), values);
        return Long.parseLong(uri.getLastPathSegment());
    }



    /**
     * Saves the pending temp image to a newly named file under the base location and records that
     * file's absolute path as the form's image asset.
     */
    public long createFormImageAsset(long formId) throws IOException {
        File tmp = new File(ImageUtils.getTempImagePath());
        // Checked before any file is created, so no empty file is left behind when there is no
        // temp image.
        if (!tmp.exists()) {
            throw new FileNotFoundException("no image in tmp location");
        }

       String filename = generateFilename();
       File imageFile = new File(sBaseLocation, filename);

        // An IOException here, such as one caused by a missing base directory, ends the call
        // before any row is inserted.
        imageFile.createNewFile();
        ImageUtils.saveTmpToLocation(imageFile.getAbsolutePath());

        ContentValues values = new ContentValues();
        values.put("type", MediaManager.AssetType.IMAGE.name());
        values.put("location", imageFile.getAbsolutePath());

        Uri uri = sContext.getContentResolver()
                .insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/asset", formId)), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Deletes the asset rows of the form with the given id.
     * @param formId id of the form whose assets are deleted
     */
    public void deleteAssetFromJournal(long formId) {
            int deleted = sContext.getContentResolver()
                    .delete(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/asset", formId)), null, null);
            Log.e(TAG, deleted + " asset deleted for " + formId);
    }

    /**
     * Same as the form variant, but the row is inserted under the journal URI for journalId.
     */
    public long createJournalImageAsset(long journalId, String imagePath) throws FileNotFoundException {
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            throw new FileNotFoundException(imagePath + " does not exist");
        }

        ContentValues values = new ContentValues();
        values.put("type", MediaManager.AssetType.IMAGE.name());
        values.put("location", imagePath);

        Uri uri = sContext.getContentResolver()
                .insert(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/asset", journalId)), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Stores the server's id for the asset along with the path. Unlike the other overloads, this
     * one does not check that the file exists, so the row can name a path that is not on disk.
     */
    public long createJournalImageAsset(long journalId, String imagePath, int serverId) throws FileNotFoundException {
        ContentValues values = new ContentValues();
        values.put("type", MediaManager.AssetType.IMAGE.name());
        values.put("location", imagePath);
        values.put("server_id", serverId);

        Uri uri = sContext.getContentResolver()
                .insert(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/asset", journalId)), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Journal counterpart of createFormImageAsset(long); here no empty file is created before
     * ImageUtils.saveTmpToLocation is given the new path.
     */
    public long createJournalImageAsset(long journalId) throws IOException {
        File tmp = new File(ImageUtils.getTempImagePath());
        if (!tmp.exists()) {
            throw new FileNotFoundException("no image in tmp location");
        }

        String filename = generateFilename();
        File imageFile = new File(sBaseLocation, filename);

        Log.i(TAG, "creating image file: "+ imageFile.getAbsolutePath());

        ImageUtils.saveTmpToLocation(imageFile.getAbsolutePath());

        ContentValues values = new ContentValues();
        values.put("type", MediaManager.AssetType.IMAGE.name());
        values.put("location", imageFile.getAbsolutePath());

        Uri uri = sContext.getContentResolver()
                .insert(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/asset", journalId)), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Registers an image that must already exist under fileName in ImageUtils.getJournalPath(),
     * together with its server id; if the file is absent, FileNotFoundException is thrown before
     * any row is written.
     */
    public long createJournalImageAsset(long journalId, int serverId, String fileName) throws IOException {
        File imageFile = new File(ImageUtils.getJournalPath(), fileName);

        Log.i(TAG, "creating image file: "+ imageFile.getAbsolutePath());
        if (!imageFile.exists()) {
            throw new FileNotFoundException("no image in tmp location");
        }

        ContentValues values = new ContentValues();
        values.put("type", MediaManager.AssetType.IMAGE.name());
        values.put("location", imageFile.getAbsolutePath());
        values.put("server_id", serverId);

        Uri uri = sContext.getContentResolver()
                .insert(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/asset", journalId)), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Writes the temp image under the base location with the caller's name and records no row, so
     * icons are found again only by name, through getIcon and deleteIcon.
     */
    public void saveIcon(String iconName) throws IOException {
        File tmp = new File(ImageUtils.getTempImagePath());
        if (!tmp.exists()) {
            throw new FileNotFoundException("no image in tmp location");
        }
        File imageFile = new File(sBaseLocation, iconName);
        Log.i(TAG, "creating image file: "+ imageFile.getAbsolutePath());

        ImageUtils.saveTmpToLocation(imageFile.getAbsolutePath());
    }

    /**
     * Loads the icon with the given name as a 100x100 bitmap.
     * @param iconName file name of the icon
     * @return the bitmap, or null if the icon file does not exist
     */
    public Bitmap getIcon(String iconName) {
        File imgFile = new  File(sBaseLocation, iconName);
        Bitmap myBitmap = null;
        if (imgFile.exists()) {
             myBitmap = ImageUtils.getImage(imgFile.getAbsolutePath(), 100, 100);
        }
        return myBitmap;
    }

    /**
     * Returns false without touching anything when no file has that name; true means
     * ImageUtils.deleteImage was called, not that the removal is confirmed.
     */
    public boolean deleteIcon(String iconName) {
        File icon = new File(sBaseLocation, iconName);
        if (icon.exists()) {
            ImageUtils.deleteImage(icon.getAbsolutePath());
            return true;
        }
        return false;
    }

    /**
     * Audio counterpart of createFormImageAsset(long): the temp recording from AudioUtils is saved
     * to a generated file and recorded with type VOICE.
     */
    public long createFormAudioAsset(long formId) throws IOException {
        File tmp = new File(AudioUtils.getTmpAudioPath());
        if (!tmp.exists()) {
            throw new FileNotFoundException("no image in tmp location");
        }

        String filename = generateFilename();
        File audioFile = new File(sBaseLocation, filename);

        audioFile.createNewFile();
        AudioUtils.saveTmpToLocation(audioFile.getAbsolutePath());

        ContentValues values = new ContentValues();
        values.put("type", MediaManager.AssetType.VOICE.name());
        values.put("location", audioFile.getAbsolutePath());

        Uri uri = sContext.getContentResolver()
                .insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/asset", formId)), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Registers an existing audio file by its given path and throws FileNotFoundException before
     * any row is written.
     */
    public long createFormAudioAsset(long formId, String audioPath) throws IOException {
        File audioFile = new File(audioPath);
        if (!audioFile.exists()) {
            throw new FileNotFoundException(audioPath + " does not exist");
        }
        ContentValues values = new ContentValues();
        values.put("type", MediaManager.AssetType.VOICE.name());
        values.put("location", audioPath);

        Uri uri = sContext.getContentResolver()
                .insert(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/asset", formId)), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Same as createFormAudioAsset(long), but the row is inserted under the journal URI.
     */
    public long createJournalAudioAsset(long journalId) throws IOException {
        File tmp = new File(AudioUtils.getTmpAudioPath());
        if (!tmp.exists()) {
            throw new FileNotFoundException("no image in tmp location");
        }

        String filename = generateFilename();
        File audioFile = new File(sBaseLocation, filename);

        audioFile.createNewFile();
        AudioUtils.saveTmpToLocation(audioFile.getAbsolutePath());

        ContentValues values = new ContentValues();
        values.put("type", MediaManager.AssetType.VOICE.name());
        values.put("location", audioFile.getAbsolutePath());

        Uri uri = sContext.getContentResolver()
                .insert(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/asset", journalId)), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Saves the temp recording under the caller's fileName instead of a generated one, and also
     * stores serverId. If a file of that name already exists, createNewFile leaves it in place and
     * saveTmpToLocation writes to the same path.
     */
    public long createJournalAudioAsset(long journalId, int serverId, String fileName) throws IOException {
        File tmp = new File(AudioUtils.getTmpAudioPath());
        if (!tmp.exists()) {
            throw new FileNotFoundException("no image in tmp location");
        }

        File audioFile = new File(sBaseLocation, fileName);
        audioFile.createNewFile();
        AudioUtils.saveTmpToLocation(audioFile.getAbsolutePath());

        ContentValues values = new ContentValues();
        values.put("type", MediaManager.AssetType.VOICE.name());
        values.put("location", audioFile.getAbsolutePath());
        values.put("server_id", serverId);

        Uri uri = sContext.getContentResolver()
                .insert(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/asset", journalId)), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Reads every asset row of the form into Asset objects; a null or empty cursor gives an empty
     * list, never null.
     */
    public List<Asset> getFormAssets(long formId) {
        List<Asset> assets = new ArrayList<Asset>();

        Cursor c = sContext.getContentResolver().query(Uri.withAppendedPath(LocalDatabase.getFormUri(), String.format("%d/asset", formId)),
                null, null, null, null);
        if (c != null) {
            // moveToFirst is called only when rows exist, and isAfterLast ends the loop once the
            // last row has been read.
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    long id = c.getLong(c.getColumnIndex("id"));
                    String location = c.getString(c.getColumnIndex("location"));
                    MediaManager.AssetType type =
                            MediaManager.AssetType.valueOf(c.getString(c.getColumnIndex("type")));
                    // Only the value 1 counts as deleted; 0 or any other number reads as not
                    // deleted.
                    boolean isDeleted = c.getInt(c.getColumnIndex("is_deleted")) == 1;

                    Asset asset = new Asset(id, location, type, isDeleted);
                    assets.add(asset);
                    c.moveToNext();
                }
            }
            c.close();
        }

        return assets;
    }

    /**
     * Works like getFormAssets, but also copies server_id into each asset.
     */
    public List<Asset> getJournalAssets(long journalId) {
        // A journalId of -1 returns null instead of an empty list, and no query is made.
        if (journalId == -1) {
            return null;
        }

        List<Asset> assets = new ArrayList<Asset>();

        Cursor c = sContext.getContentResolver().query(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/asset", journalId)),
                null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    long id = c.getLong(c.getColumnIndex("id"));
                    String location = c.getString(c.getColumnIndex("location"));
                    MediaManager.AssetType type =
                            MediaManager.AssetType.valueOf(c.getString(c.getColumnIndex("type")));
                    boolean isDeleted = c.getInt(c.getColumnIndex("is_deleted")) == 1;

                    Asset asset = new Asset(id, location, type, isDeleted);
                    asset.setServerId(c.getInt(c.getColumnIndex("server_id")));
                    assets.add(asset);
                    c.moveToNext();
                }
            }
            c.close();
        }

        return assets;
    }

    /**
     * Walks the journal's asset rows and passes each one to deleteAsset, which removes that
     * asset's file and row one at a time.
     */
    public void deleteJournalAssets(long journalId) {
        List<Asset> assets = new ArrayList<Asset>();

        Cursor c = sContext.getContentResolver()
                .query(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/asset", journalId)),
                        null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    long id = c.getLong(c.getColumnIndex("id"));
                    String location = c.getString(c.getColumnIndex("location"));
                    MediaManager.AssetType type =
                            MediaManager.AssetType.valueOf(c.getString(c.getColumnIndex("type")));
                    boolean isDeleted = c.getInt(c.getColumnIndex("is_deleted")) == 1;

                    Asset asset = new Asset(id, location, type, isDeleted);
                    asset.setServerId(c.getInt(c.getColumnIndex("server_id")));
                    deleteAsset(asset);
                    c.moveToNext();
                }
            }
            c.close();
        }
    }


    /**
     * Builds the name from the MD5 digest of the current time in milliseconds plus a fixed offset,
     * written as 32 lowercase hex characters. If MD5 is unavailable, the name is just the
     * millisecond time.
     */
    public static String generateFilename() {
        //create md5 instance
        MessageDigest m = null;
        String result = "";
        try {
            m = MessageDigest.getInstance("MD5");
            m.update(String.valueOf(System.currentTimeMillis() + 1986L).getBytes(), 0,
                    String.valueOf(System.currentTimeMillis() + 1986L).getBytes().length);
            byte[] digest = m.digest();
            for (byte b : digest) {
                // Masking with 0xFF maps a negative byte into 0 to 255, so byte -1 gives ff
                // instead of ffffffff.
                String s = Integer.toHexString(0xFF & b);
                // Single hex digits are zero-padded so each byte adds exactly two characters; for
                // example, 10 gives 0a.
                if (s.length() == 1) {
                    s = "0" + s;
                }
                result += s;
            }
        } catch (NoSuchAlgorithmException e) {
            // Uses sContext, which is null until getInstance has run.
            LogManager.getLogManager(sContext).log(LogType.ERROR, e);

            //fallback if MD5 is not available
            result = String.valueOf(System.currentTimeMillis());
        }
        return result;
    }

    /**
     * Returns null until some getInstance call has found an external files directory.
     */
    public static File getAssetLocation() {
        return sBaseLocation;
    }

    /**
     * Deletes the asset's file and its database row.
     * @param asset the asset to delete
     * @return the number of rows deleted
     */
    public int deleteAsset(Asset asset) {
        //remove the file.
        File assetLocation = new File(asset.getFilename());
        // The boolean result is ignored, so the row below is deleted even when the file is already
        // gone or cannot be removed.
        assetLocation.delete();

        // Targets the single row at the asset URI plus the asset id; for example, id 42 appends
        // 42.
        int deleted = sContext.getContentResolver()
                .delete(Uri.withAppendedPath(LocalDatabase.getAssetUri(), String.valueOf(asset.getId())), null, null);
        return deleted;
    }

    /**
     * Soft delete: sets is_deleted to 1 and leaves both the row and its file in place; the asset
     * readers above then report isDeleted as true.
     */
    public void markAssetForDeletion(Asset asset) {
        ContentValues values = new ContentValues(1);
        values.put("is_deleted", 1);
        sContext.getContentResolver()
                .update(Uri.withAppendedPath(LocalDatabase.getAssetUri(), String.valueOf(asset.getId())), values, null, null);

    }
}
