/*
 * Turns a Uri handed back by a picker into a path string. A file: Uri gives its path, and a
 * content: Uri is queried through the ContentResolver for its data column. Anything else, or a
 * query that yields nothing, falls back to the Uri's own text.
 */
package com.lanraro.isv_enterprise;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 功能：选中文件的路径
 */
public class ImageFilePath {

    /**
     * The file-system path of a picked file: a file: Uri's path, a content: Uri's data column.
     * Falls back to the Uri's own text, so it never returns null for a Uri it was given.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // All three must hold: the column exists, there is a first row, and the value
                    // is non-null. Otherwise the cursor is still closed in finally and the method
                    // falls through to the Uri text.
                    if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null) {
                        return cursor.getString(column);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.toString();
    }

}
