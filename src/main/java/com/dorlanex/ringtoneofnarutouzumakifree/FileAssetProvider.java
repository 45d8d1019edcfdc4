package com.dorlanex.ringtoneofnarutouzumakifree;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's assets read-only to other apps: content://AUTHORITY/<asset path>.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        // A null path, or one that is only "/", names no asset.
        if (path == null || path.length() < 2) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            return getContext().getAssets().openFd(path.substring(1));
        } catch (IOException e) {
            // The IOException is rethrown as FileNotFoundException because that is the only
            // checked exception openAssetFile may throw.
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every uri is reported with this one type, whatever its extension.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
