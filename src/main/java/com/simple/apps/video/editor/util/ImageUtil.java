package com.simple.apps.video.editor.util;

import android.graphics.Bitmap;

public class ImageUtil {
    /**
     * Frees a bitmap that is no longer shown.
     */
    public static void clearBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
