/*
 * Registers one file with the platform media store and reports back once. The constructor connects
 * to the scanner at once. When connected, an existing file is both announced by a scan broadcast
 * and scanned with a MIME type from FileUtil. A missing file goes straight to onScanCompleted with
 * a null path. The static delete helpers remove media store rows whose data column equals each
 * given path.
 */
package com.simple.apps.video.editor.util.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.simple.apps.video.editor.util.FileUtil;

import java.io.File;

public class MediaScanUtil implements MediaScannerConnection.MediaScannerConnectionClient {
    private Context context;
    private String filePath;
    private MediaScanListener mediaScanListener;
    private MediaScannerConnection connection;

    public MediaScanUtil(Context context, String filePath) {
        this(context, filePath, null);
    }

    public MediaScanUtil(Context context, String filePath, MediaScanListener mediaScanListener) {
        this.context = context;
        this.filePath = filePath;
        this.mediaScanListener = mediaScanListener;
        connection = new MediaScannerConnection(context.getApplicationContext(), this);
        connection.connect();
    }

    public interface MediaScanListener {
        public void onScanCompleted(String path);
    }

    @Override
    public void onMediaScannerConnected() {
        try {
            if (new File(filePath).exists()) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri fileContentUri = Uri.fromFile(new File(filePath));
                mediaScanIntent.setData(fileContentUri);
                context.sendBroadcast(mediaScanIntent);

                String mimeType = FileUtil.getMimeTypeFromUrl(filePath);
                connection.scanFile(filePath, mimeType);
            } else {
                // For a missing file, the listener hears a null path and the connection closes
                // without a scan.
                onScanCompleted(null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The listener is cleared after one call, so it fires at most once; the finally block
     * disconnects even if the listener throws.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        try {
            if (mediaScanListener != null) {
                mediaScanListener.onScanCompleted(path);
                mediaScanListener = null;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    /**
     * Each path deletes every video row whose DATA column matches it exactly; an empty array
     * deletes nothing.
     */
    public static void deleteVideoScan(Context context, String[] originalFilePaths) {
        for (int i = 0; i < originalFilePaths.length; i++) {
            String fileName = originalFilePaths[i];
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{fileName});
        }
    }

    /**
     * Same matching as deleteVideoScan, applied to audio rows.
     */
    public static void deleteAudioScan(Context context, String[] originalFilePaths) {
        for (int i = 0; i < originalFilePaths.length; i++) {
            String fileName = originalFilePaths[i];
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{fileName});
        }
    }

    /**
     * Same matching as deleteVideoScan, applied to image rows.
     */
    public static void deleteImageScan(Context context, String[] originalFilePaths) {
        for (int i = 0; i < originalFilePaths.length; i++) {
            String fileName = originalFilePaths[i];
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{fileName});
        }
    }
}
