package com.simple.apps.video.editor.util;

import android.util.Log;

/**
 * The app's log calls, handed to android.util.Log under the app's tag when none is given.
 */
public class LogUtil {
    private static final String TAG = "VideoEditor";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
