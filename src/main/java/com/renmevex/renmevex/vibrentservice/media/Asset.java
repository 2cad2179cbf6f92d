/*
 * Holds one media attachment (its local row id, file location, media type, optional value, server
 * id and deleted flag) and carries it between the app's storage, journal forms and Android
 * components. An id of -1 marks an asset with no stored row yet. saveToJournalEntry creates the
 * row and records the returned id. Once the id is set, syncAsset reloads the file location from
 * the asset content URI and update writes location, server id and deleted flag back to it. The
 * Parcelable half lets the whole object travel in intents and bundles.
 */
package com.renmevex.renmevex.vibrentservice.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.media.MediaManager.AssetType;

import java.io.IOException;

public class Asset implements Parcelable {

    private static final String TAG = "Asset";

    /**
     * Row id in the asset content provider, -1 until a row exists; syncAsset and update skip their
     * work while it is -1.
     */
    private long mId;
    private String mFilename;
    private AssetType mAssetType;
    private String mValue;
    /**
     * Starts at -1 in every constructor and is copied into the row by update and into a new image
     * row by saveToJournalEntry.
     */
    private int mServerId;
    public boolean isDeleted;

    /**
     * Empty asset with both ids at -1, an empty filename and no type; a type must be set before
     * saveToJournalEntry, whose switch needs a non-null type.
     */
    public Asset() {
        mServerId = -1;
        isDeleted = false;
        mId = -1;
        mFilename = "";
        mAssetType = null;
        mValue = null;
    }

    public Asset(long id, String filename, AssetType assetType) {
        mServerId = -1;
        isDeleted = false;
        mId = id;
        mFilename = filename;
        mAssetType = assetType;
        mValue = null;
    }

    public Asset(long id, String filename, AssetType assetType, boolean isDeleted) {
        mServerId = -1;
        mId = id;
        mFilename = filename;
        mAssetType = assetType;
        mValue = null;
        this.isDeleted = isDeleted;
    }

    public Asset(String filename, AssetType assetType) {
        mServerId = -1;
        isDeleted = false;
        mId = -1;
        mFilename = filename;
        mAssetType = assetType;
        mValue = null;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public AssetType getAssetType() {
        return mAssetType;
    }

    public void setAssetType(AssetType assetType) {
        mAssetType = assetType;
    }

    /**
     * Normalises blank input so callers only need a null check: both null and "" store null.
     */
    public void setValue(String value) {
        if (value == null || value.length() == 0) {
            mValue = null;
        } else {
            mValue = value;
        }
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Refreshes mFilename from the "location" column of the row at asset URI/id; with no id, a
     * null cursor or zero rows the current filename is kept.
     */
    public void syncAsset(Context context) {
        if (mId != -1) {
            String selectQuery = String.valueOf(mId);
            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(LocalDatabase.getAssetUri(), selectQuery),
                    null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    mFilename = cursor.getString(cursor.getColumnIndex("location"));
                }
                cursor.close();
            }
        }
    }

    public int getServerId() {
        return mServerId;
    }

    public void setServerId(int serverId) {
        mServerId = serverId;
    }

    /**
     * Only an unsaved asset (id -1) gets a row, so calling this again after it succeeds adds no
     * duplicate. An IMAGE row gets the form's journal id, filename and server id, a VOICE row only
     * the journal id, and the id MediaManager returns replaces -1. Other types are left unsaved.
     */
    public void saveToJournalEntry(Context context, Form form) throws IOException {
        if (mId != -1) {
            switch (mAssetType) {
                default:
                    break;
            }
        } else {
            switch (mAssetType) {
                case IMAGE:
                    mId = MediaManager.getInstance(context).createJournalImageAsset(form.getJournalId(), mFilename, mServerId);
                    break;
                case VOICE:
                    mId = MediaManager.getInstance(context).createJournalAudioAsset(form.getJournalId());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pushes location, server_id and is_deleted to the row addressed by the id, with the flag
     * stored as 1 or 0. It uses the application context, so it can run without an Activity, and
     * does nothing for an unsaved asset.
     */
    public void update() {
        Log.i(TAG, "Update Asset ");
        if (mId != -1) {
            ContentValues values = new ContentValues(3);
            values.put("location", mFilename);
            values.put("server_id", mServerId);
            values.put("is_deleted", isDeleted ? 1 : 0);
            ContentResolver resolver = ApplicationData.getAppContext().getContentResolver();
            Uri contentUri = Uri.withAppendedPath(LocalDatabase.getAssetUri(), String.valueOf(mId));
            int rows = resolver.update(contentUri, values, null, null);
            Log.e(TAG, rows + " rows updated for " + getId() + " Type - " + getAssetType());
        }
    }

    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            // The read order must match writeToParcel: id, filename, type, value, server id,
            // deleted flag.
            Asset asset = new Asset(in.readLong(), in.readString(), (AssetType)in.readSerializable());
            asset.setValue(in.readString());
            asset.setServerId(in.readInt());
            asset.isDeleted = in.readInt() != 0;
            return asset;
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the parcel layout that CREATOR reads back; adding a field means
        // adding it at the same spot in both.
        dest.writeLong(mId);
        dest.writeString(mFilename);
        dest.writeSerializable(mAssetType);
        dest.writeString(mValue);
        dest.writeInt(mServerId);
        dest.writeInt(isDeleted ? 1 : 0);
    }

}
