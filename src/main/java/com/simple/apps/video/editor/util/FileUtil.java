package com.simple.apps.video.editor.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.simple.apps.video.editor.util.media.MediaStoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Paths, extensions, MIME types, sizes, copy and delete.
 */
public class FileUtil {

    /**
     * The extension of the last path segment in lower case, without query or fragment: "" when
     * there is none.
     */
    public static String getFileExtensionFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String getMimeTypeFromUrl(String url) {
        return getMimeTypeFromExtension(getFileExtensionFromUrl(url));
    }

    public static String getMimeTypeFromExtension(String ext) {
        switch (ext) {
            case "mp4":
            case "m4v":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            case "webm":
                return "video/webm";
            case "mkv":
                return "video/x-matroska";
            case "gif":
                return "image/gif";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            default:
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
    }

    /**
     * The name of the folder that holds the file, from the path alone.
     */
    public static String getParentFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String parent = url.substring(0, Math.max(url.lastIndexOf('/'), 0));
        return parent.substring(parent.lastIndexOf('/') + 1);
    }

    /**
     * For example 1536 gives "1.5 KB" and 1572864 gives "1.5 MB".
     */
    public static String getReadableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /**
     * The file path of a picked video: the path of a file uri, or the DATA column of a media
     * store uri; "" when there is none.
     */
    public static String getVideoPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (uri.getScheme().startsWith("http")) {
            return uri.toString();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The path itself when it can be read, else the /proc path of its media store entry, else "".
     */
    public static String getReadableFilePath(Context context, String filePath) {
        if (!TextUtils.isEmpty(filePath) && new File(filePath).canRead()) {
            return filePath;
        }
        return getReadableProcPath(context, filePath);
    }

    public static boolean canReadProcPath(Context context, String filePath) {
        return !TextUtils.isEmpty(getReadableProcPath(context, filePath));
    }

    /** The /proc path when it can be read, else ""; each call opens one descriptor. */
    private static String getReadableProcPath(Context context, String filePath) {
        String procPath = getProcPath(context, filePath);
        return !TextUtils.isEmpty(procPath) && new File(procPath).canRead() ? procPath : "";
    }

    /**
     * A path that reads the file through a descriptor opened on its media store entry, for files
     * the app may not open by path; "" when the store has no entry for it.
     */
    public static String getProcPath(Context context, String filePath) {
        Uri uri = MediaStoreUtil.getContentUri(context, filePath);
        if (uri == null) {
            return "";
        }
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            // The descriptor stays open so that the path keeps working.
            return pfd == null ? "" : "/proc/self/fd/" + pfd.getFd();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean copy(String source, String dest) {
        try (InputStream in = new FileInputStream(source)) {
            new File(dest).getParentFile().mkdirs();
            return copy(in, new FileOutputStream(dest));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the stream to the end and closes both.
     */
    public static boolean copy(InputStream in, OutputStream out) {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean delete(String path) {
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }
}
