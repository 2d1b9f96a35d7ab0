package com.simple.apps.video.editor.util.media;

import android.net.Uri;

/**
 * One folder grant from the folder picker: the tree uri and the folder it opens.
 */
public class TreeUriItem {
    private final Uri uri;
    private final String path;

    public TreeUriItem(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }
}
