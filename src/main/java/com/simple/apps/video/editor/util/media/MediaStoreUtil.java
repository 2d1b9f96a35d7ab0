/*
 * Lists the store's videos and images as MediaStoreItem objects and maps file paths back to store
 * uris, which the stream, delete and FFprobe helpers fall back on when a path cannot be read
 * directly. Size, rotation, duration, frame rate and audio are all read from a MediaInformation
 * fetched through FFmpegUtil for the most readable path an item has. Saving goes through insert,
 * which on Q and later keeps the new entry pending until the copy finishes. Folder grants from the
 * tree picker are kept as a string set in preferences and turned back into storage paths, so the
 * delete code can choose between deleting directly and going through a grant.
 */
package com.simple.apps.video.editor.util.media;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.StreamInformation;
import com.simple.apps.video.editor.util.CommonUtil;
import com.simple.apps.video.editor.util.FFmpegUtil;
import com.simple.apps.video.editor.util.FileUtil;
import com.simple.apps.video.editor.util.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The media store's videos and images as items, their streams and properties (read with
 * FFprobe), saving into the store, and deleting from it.
 */
public class MediaStoreUtil {

    /**
     * Key of the string set of granted tree uris; addTreeUri and getTreeUri use the same
     * preferences file and this key.
     */
    private static final String PREF_TREE_URIS = "tree_uris";

    public static ArrayList<MediaStoreItem> getVideos(Context context) {
        return getItems(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    public static ArrayList<MediaStoreItem> getImages(Context context) {
        return getItems(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Newest first by DATE_ADDED, and each row's uri is the collection uri with its _ID appended.
     * A failed or null query yields an empty list, never null.
     */
    private static ArrayList<MediaStoreItem> getItems(Context context, Uri collection) {
        ArrayList<MediaStoreItem> items = new ArrayList<>();
        // The column order here fixes the indexes read below: 0 is _ID, 1 DATA, 2 DISPLAY_NAME, 3
        // MIME_TYPE, 4 RELATIVE_PATH and 5 SIZE.
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.SIZE};
        try (Cursor c = context.getContentResolver().query(collection, projection, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                MediaStoreItem item = new MediaStoreItem();
                item.setId(c.getLong(0));
                item.setUri(ContentUris.withAppendedId(collection, c.getLong(0)));
                item.setFilePath(c.getString(1));
                item.setDisplayName(c.getString(2));
                item.setMimeType(c.getString(3));
                item.setRelativePath(c.getString(4));
                item.setFileSize(c.getLong(5));
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * The media store uri of a file path, from the video collection or else the images; null when
     * neither has it.
     */
    public static Uri getContentUri(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // The video collection is searched first, so a path found in both resolves to its video
        // entry.
        for (Uri collection : new Uri[]{MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI}) {
            try (Cursor c = context.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
                if (c != null && c.moveToFirst()) {
                    return ContentUris.withAppendedId(collection, c.getLong(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static InputStream getInputStream(Context context, MediaStoreItem item) {
        if (item == null) {
            return null;
        }
        // The uri is tried first; when it is null or cannot be opened, the file path is tried, and
        // that may itself fall back to the path's store uri.
        InputStream in = item.getUri() != null ? getInputStream(context, item.getUri()) : null;
        return in != null ? in : getInputStream(context, item.getFilePath());
    }

    public static InputStream getInputStream(Context context, String path) {
        try {
            // A readable file is opened directly; otherwise, or when opening throws, the path is
            // looked up in the store and opened by uri, giving null when neither works.
            if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
                return new FileInputStream(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getInputStream(context, getContentUri(context, path));
    }

    public static InputStream getInputStream(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean insert(Context context, Uri collection, String destPath, InputStream in) {
        return insert(context, collection, destPath, in, null);
    }

    /**
     * Writes the stream into a new store entry named after destPath (its file name and, from Q on,
     * its folder under the storage root) and reports whether it worked.
     */
    public static boolean insert(Context context, Uri collection, String destPath, InputStream in, MediaStoreCallback callback) {
        // With a null stream no entry is made, success stays false, and the callback still
        // receives false.
        boolean success = false;
        if (in != null) {
            ContentResolver resolver = context.getContentResolver();
            File dest = new File(destPath);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, dest.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, FileUtil.getMimeTypeFromUrl(destPath));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH is the parent folder relative to the storage root, ending in a
                // slash: with root /storage/emulated/0, the path
                // /storage/emulated/0/Movies/VideoEditor/x.mp4 gives "Movies/VideoEditor/".
                String root = StorageUtil.getExternalStorageDirectory(context) + "/";
                String parent = dest.getParent() + "/";
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, parent.startsWith(root) ? parent.substring(root.length()) : parent);
                // IS_PENDING hides the entry from other apps while it is written; the flag is
                // cleared below only after a full copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                // Before Q the entry names its file directly through DATA.
                values.put(MediaStore.MediaColumns.DATA, destPath);
            }
            Uri uri = null;
            try {
                uri = resolver.insert(collection, values);
                // insert may return null, and then nothing is opened and success stays false.
                OutputStream out = uri == null ? null : resolver.openOutputStream(uri);
                // When an output stream was opened, FileUtil.copy closes it and the caller's input
                // stream, whether the copy succeeds or not.
                success = out != null && FileUtil.copy(in, out);
                if (success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            // A failed copy removes the half-written entry, so a failed save leaves no row in the
            // store.
            if (!success && uri != null) {
                resolver.delete(uri, null, null);
            }
        }
        // The callback runs on the calling thread, before the result is returned.
        if (callback != null) {
            callback.onFinish(success);
        }
        return success;
    }

    /**
     * Copies the item's content to a file.
     */
    public static boolean write(Context context, MediaStoreItem item, String path) {
        // Same order as getInputStream: the uri first, then the file path; null means nothing
        // could be opened.
        InputStream in = getInputStream(context, item);
        if (in == null) {
            return false;
        }
        try {
            new File(path).getParentFile().mkdirs();
            // The copy closes both streams; a missing parent folder is created first.
            return FileUtil.copy(in, new FileOutputStream(path));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static MediaInformation getMediaInformation(Context context, MediaStoreItem item) {
        String path = MediaStoreItem.getReadableFilePath(context, item);
        // A readable path (the item's own path, its temp path or a /proc path) is preferred; only
        // when there is none does the uri's DATA path go to FFprobe.
        return TextUtils.isEmpty(path) ? getMediaInformation(context, item.getUri()) : FFmpegUtil.getMediaInformation(context, path);
    }

    private static MediaInformation getMediaInformation(Context context, Uri uri) {
        return uri == null ? null : FFmpegUtil.getMediaInformation(context, FileUtil.getVideoPath(context, uri));
    }

    /**
     * The size as shown: width and height swap for a video turned by 90 or 270 degrees. 0x0 when
     * it can't be read.
     */
    private static Point getVideoSize(MediaInformation information) {
        StreamInformation stream = FFmpegUtil.getVideoStreamInformation(information);
        if (stream == null || stream.getWidth() == null || stream.getHeight() == null) {
            return new Point();
        }
        int width = stream.getWidth().intValue();
        int height = stream.getHeight().intValue();
        // Rotation 90 turns a 1920x1080 stream into 1080x1920, while 0 or 180 keeps it as it is;
        // -90 also leaves a non-zero remainder, so it swaps too.
        return stream.getRotation() % 180 == 0 ? new Point(width, height) : new Point(height, width);
    }

    public static Point getVideoSize(Context context, MediaStoreItem item) {
        return getVideoSize(getMediaInformation(context, item));
    }

    public static Point getVideoSize(Context context, Uri uri) {
        return getVideoSize(getMediaInformation(context, uri));
    }

    public static Point getImageSize(Context context, MediaStoreItem item) {
        // Images are read through the same FFprobe path as videos.
        return getVideoSize(context, item);
    }

    private static boolean isVideoRotated(MediaInformation information) {
        StreamInformation stream = FFmpegUtil.getVideoStreamInformation(information);
        return stream != null && stream.getRotation() % 180 != 0;
    }

    /**
     * Whether the video is stored turned by 90 or 270 degrees.
     */
    public static boolean isVideoRotated(Context context, MediaStoreItem item) {
        return isVideoRotated(getMediaInformation(context, item));
    }

    public static boolean isVideoRotated(Context context, Uri uri) {
        return isVideoRotated(getMediaInformation(context, uri));
    }

    /**
     * The duration in milliseconds, 0 when unknown.
     */
    public static long getDuration(Context context, MediaStoreItem item) {
        MediaInformation information = getMediaInformation(context, item);
        try {
            // FFprobe's duration is in seconds as text: "12.345" gives 12345 ms. Missing
            // information, a null duration or bad text all end in the catch and give 0.
            return (long) (Double.parseDouble(information.getDuration()) * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean hasAudio(Context context, Uri uri) {
        return FFmpegUtil.getAudioStreamInformation(getMediaInformation(context, uri)) != null;
    }

    public static boolean hasAudio(Context context, String path) {
        return FFmpegUtil.getAudioStreamInformation(FFmpegUtil.getMediaInformation(context, path)) != null;
    }

    /**
     * The average frame rate, for example "25" or "29.97"; "" when unknown.
     */
    private static String getFPS(MediaInformation information) {
        StreamInformation stream = FFmpegUtil.getVideoStreamInformation(information);
        if (stream == null || TextUtils.isEmpty(stream.getAverageFrameRate())) {
            return "";
        }
        try {
            // The rate comes as a fraction: "30000/1001" gives 29.97 and "25/1" gives 25; "0/0" is
            // NaN and gives "".
            String[] rate = stream.getAverageFrameRate().split("/");
            double fps = Double.parseDouble(rate[0]) / (rate.length > 1 ? Double.parseDouble(rate[1]) : 1);
            if (Double.isNaN(fps) || Double.isInfinite(fps) || fps <= 0) {
                return "";
            }
            // Whole rates print without decimals, others with exactly two.
            return fps == Math.rint(fps) ? String.valueOf((long) fps) : String.format(Locale.US, "%.2f", fps);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static String getVideoFPS(Context context, Uri uri) {
        return getFPS(getMediaInformation(context, uri));
    }

    public static String getVideoFPS(Context context, String path) {
        return getFPS(FFmpegUtil.getMediaInformation(context, path));
    }

    public static String getGifFPS(Context context, String path) {
        return getVideoFPS(context, path);
    }

    /**
     * The most instances any H.264 decoder of the platform supports at once; 0 when none.
     */
    public static int getMaxCodecInstances() {
        int max = 0;
        // ALL_CODECS lists every codec on the device; encoders are skipped, and only decoders that
        // list video/avc feed the maximum.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if ("video/avc".equalsIgnoreCase(type)) {
                    max = Math.max(max, info.getCapabilitiesForType(type).getMaxSupportedInstances());
                }
            }
        }
        return max;
    }

    /**
     * The frame at timeUs (microseconds), decoded from the item's file.
     */
    public static Bitmap getBitmap(Context context, MediaStoreItem item, long timeUs) {
        String path = MediaStoreItem.getReadableFilePath(context, item);
        // A fresh png path in the app's own folder receives the single frame and is deleted after
        // decoding, so no file stays behind.
        String frame = CommonUtil.getExternalFilesDir(context, "png");
        // -ss before -i seeks the input, with 1500000 µs written as "1.500"; -y overwrites, and
        // -frames:v 1 stops after one frame.
        FFmpeg.execute(new String[]{"-y", "-ss", String.format(Locale.US, "%.3f", timeUs / 1000000.0), "-i", path, "-frames:v", "1", frame});
        // null when FFmpeg wrote no frame, for example when the item had no readable path.
        Bitmap bitmap = BitmapFactory.decodeFile(frame);
        FileUtil.delete(frame);
        return bitmap;
    }

    /**
     * The system picker for one video; the answer comes back as request 104.
     */
    public static void getVideo(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        activity.startActivityForResult(intent, 104);
    }

    public static void goViewer(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, activity.getContentResolver().getType(uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void goViewer(Activity activity, String filePath) {
        goViewer(activity, androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(filePath)));
    }

    /**
     * The storage folder (a volume's root) of the first file that no kept folder grant covers;
     * "" when every file is covered.
     */
    public static String getOpenDirectory(Activity activity, ArrayList<String> filePaths) {
        String root = StorageUtil.getExternalStorageDirectory(activity);
        ArrayList<TreeUriItem> grants = getTreeUri(activity);
        for (String path : filePaths) {
            // Only the first path that no grant covers decides the answer.
            if (getGrant(grants, path) == null) {
                if (path.startsWith(root + "/")) {
                    return root;
                }
                String[] parts = path.split("/");
                // Outside the storage root, the first two segments give the volume:
                // /storage/1234-5678/Movies/a.mp4 gives /storage/1234-5678, and a path with fewer
                // segments gives "".
                return parts.length > 2 ? "/" + parts[1] + "/" + parts[2] : "";
            }
        }
        return "";
    }

    private static TreeUriItem getGrant(ArrayList<TreeUriItem> grants, String path) {
        for (TreeUriItem grant : grants) {
            // The trailing '/' keeps a grant for .../DCIM from covering .../DCIMX; the first
            // matching grant in the list wins.
            if (path.startsWith(grant.getPath() + "/")) {
                return grant;
            }
        }
        return null;
    }

    /**
     * The folder picker; the grant comes back as request 113.
     */
    public static void openDirectory(Activity activity, boolean isExternal) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", isExternal);
        // The persistable flag is what lets addTreeUri keep the grant after the app restarts.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, 113);
    }

    /**
     * Keeps the folder grant that the picker returned.
     */
    public static boolean addTreeUri(Context context, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return false;
        }
        try {
            // If taking the grant fails, the uri is stored all the same and the failure only goes
            // to the log.
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The set from getStringSet must not be changed in place, so it is copied; adding the same
        // uri twice stores it once.
        Set<String> uris = new HashSet<>(prefs.getStringSet(PREF_TREE_URIS, new HashSet<String>()));
        uris.add(uri.toString());
        // commit writes synchronously, and its result is not checked.
        prefs.edit().putStringSet(PREF_TREE_URIS, uris).commit();
        return true;
    }

    /**
     * The kept folder grants, each with the folder it opens ("primary:DCIM" is DCIM on the
     * storage root, "1234-5678:Movies" is Movies on that volume).
     */
    public static ArrayList<TreeUriItem> getTreeUri(Context context) {
        ArrayList<TreeUriItem> items = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        for (String value : prefs.getStringSet(PREF_TREE_URIS, new HashSet<String>())) {
            Uri uri = Uri.parse(value);
            // Tree document ids have the form "volume:folder"; the split stops at the first colon,
            // so folder names that contain colons stay whole.
            String[] docId = DocumentsContract.getTreeDocumentId(uri).split(":", 2);
            String volume = "primary".equalsIgnoreCase(docId[0]) ? StorageUtil.getExternalStorageDirectory(context) : "/storage/" + docId[0];
            // An empty folder part means the whole volume, so "primary:" maps to the storage root
            // itself.
            String path = docId.length > 1 && !docId[1].isEmpty() ? volume + "/" + docId[1] : volume;
            items.add(new TreeUriItem(uri, path));
        }
        return items;
    }

    /**
     * Removes the item's file and its store entry: directly when the app may, else through a
     * folder grant that covers the file.
     */
    public static boolean delete(Context context, MediaStoreItem item, String appDir, ArrayList<TreeUriItem> treeUris) {
        String path = item.getFilePath();
        File file = TextUtils.isEmpty(path) ? null : new File(path);
        // No path, or a file that is already gone, counts as deleted, so the store entry is still
        // removed.
        boolean deleted = file == null || !file.exists() || file.delete();
        if (!deleted && treeUris != null) {
            TreeUriItem grant = getGrant(treeUris, path);
            if (grant != null) {
                try {
                    // The document id is the grant's id plus the rest of the path: grant
                    // "primary:DCIM" on ROOT/DCIM and file ROOT/DCIM/a/b.mp4 give
                    // "primary:DCIM/a/b.mp4".
                    String docId = DocumentsContract.getTreeDocumentId(grant.getUri()) + path.substring(grant.getPath().length());
                    deleted = DocumentsContract.deleteDocument(context.getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(grant.getUri(), docId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (!deleted) {
            return false;
        }
        // The item's uri is used, else the path is looked up in the store; a failure to remove the
        // row is only logged, and true still means the file is gone.
        Uri uri = item.getUri() != null ? item.getUri() : getContentUri(context, path);
        try {
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Asks the platform to delete entries that the app may not delete itself; the answer comes
     * back as request 111.
     */
    public static void delete(Activity activity, ArrayList<Uri> uris) {
        // Before R nothing happens and no result comes back to the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                PendingIntent intent = MediaStore.createDeleteRequest(activity.getContentResolver(), uris);
                activity.startIntentSenderForResult(intent.getIntentSender(), 111, null, 0, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Items without a uri are skipped, so the list can be shorter than the input.
     */
    public static ArrayList<Uri> getUris(ArrayList<MediaStoreItem> items) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (MediaStoreItem item : items) {
            if (item.getUri() != null) {
                uris.add(item.getUri());
            }
        }
        return uris;
    }

    public static ArrayList<String> getFilePathList(ArrayList<MediaStoreItem> items) {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaStoreItem item : items) {
            if (!TextUtils.isEmpty(item.getFilePath())) {
                paths.add(item.getFilePath());
            }
        }
        return paths;
    }

    /**
     * Always a new list: null input gives an empty one, and checkedOnly false copies every item.
     */
    public static ArrayList<MediaStoreItem> getMediaStoreItems(ArrayList<MediaStoreItem> items, boolean checkedOnly) {
        ArrayList<MediaStoreItem> result = new ArrayList<>();
        if (items != null) {
            for (MediaStoreItem item : items) {
                if (!checkedOnly || item.isChecked()) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * The extension of the entry's name, else the subtype of its MIME type; "" when unknown.
     */
    public static String getFileExtensionFromUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            // The extension of the entry's display name wins when it has one.
            if (c != null && c.moveToFirst() && !TextUtils.isEmpty(FileUtil.getFileExtensionFromUrl(c.getString(0)))) {
                return FileUtil.getFileExtensionFromUrl(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String type = context.getContentResolver().getType(uri);
        // The subtype of the MIME type is the fallback: video/mp4 gives "mp4", but
        // video/x-matroska gives "x-matroska"; a type with no '/' is returned whole.
        return type == null ? "" : type.substring(type.indexOf('/') + 1);
    }
}
