package com.simple.apps.video.editor.util;

import android.content.Context;
import android.os.Environment;

public class StorageUtil {
    /**
     * The app's own folder on external storage. Throws when external storage is not available.
     */
    public static String getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * The root of the shared external storage.
     */
    public static String getExternalStorageDirectory(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
