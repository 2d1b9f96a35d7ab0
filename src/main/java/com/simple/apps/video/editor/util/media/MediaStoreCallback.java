/*
 * Reports whether a media store operation succeeded, as one flag.
 */
package com.simple.apps.video.editor.util.media;

public interface MediaStoreCallback {
    public void onFinish(boolean success);
}
