/*
 * Turns a picked uri into a readable file path. For content uris it asks the provider for the
 * _data column and uses that path only if the file can be read. Otherwise copyToCache streams the
 * content into the app's cache folder under its display name. Other schemes return the uri's path
 * part as it is.
 */
package com.solvonix.sabconnect.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RealPathFinder {

    // File path behind a file:// or content:// uri; content without a file path is copied to the cache dir
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            String path = queryColumn(context, uri, "_data");
            // A path the provider reports but the app cannot read still falls through to the copy.
            if (path != null && new File(path).canRead())
                return path;
            return copyToCache(context, uri);
        }
        return uri.getPath();
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0)
                    return cursor.getString(index);
            }
        } catch (Exception e) {
            // Provider errors such as an unknown column are logged and give null, which lets the
            // caller fall back to another source.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null)
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "upload.nzb";
        // getName drops any folder parts, so a name like "../x.nzb" is written as x.nzb in the
        // cache folder, and an existing file of that name is overwritten.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                // Both streams are closed even when copying fails; the exception then reaches the
                // outer catch and the method returns null.
                in.close();
                if (out != null)
                    out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
