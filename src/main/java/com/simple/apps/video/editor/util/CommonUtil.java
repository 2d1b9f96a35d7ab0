/*
 * Creates fresh output paths, shares and opens files through intents, posts a status notification,
 * and fetches or builds HTTP query text. Both path getters pass a folder to newFilePath, which
 * names the file after the current time. getFilePath picks the gallery folder by whether FileUtil
 * maps the extension to an image MIME type. Sharing turns each MediaStoreItem into a uri: the
 * item's own store uri when it has one, else this app's FileProvider, whose authority is the
 * package name plus ".provider".
 */
package com.simple.apps.video.editor.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.util.media.MediaStoreItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Locale;

public class CommonUtil {
    private static final String FOLDER = "VideoEditor";
    /**
     * Every status notification goes through this one channel; on O and later it is created on
     * each post, and creating it again with the same id only updates its name.
     */
    private static final String CHANNEL_ID = "video_editor";

    /**
     * A new file path in the shared gallery folder for the type: Movies/VideoEditor for videos,
     * Pictures/VideoEditor for images.
     */
    public static String getFilePath(Context context, String ext) {
        String mimeType = FileUtil.getMimeTypeFromExtension(ext);
        // A null MIME type, as for an unknown extension, falls to Movies; "gif" maps to image/gif
        // and goes to Pictures, "mp4" goes to Movies.
        String type = mimeType != null && mimeType.startsWith("image") ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
        return newFilePath(StorageUtil.getExternalStorageDirectory(context) + "/" + type + "/" + FOLDER, ext);
    }

    /**
     * A new file path in the app's own folder on external storage.
     */
    public static String getExternalFilesDir(Context context, String ext) {
        return newFilePath(StorageUtil.getExternalFilesDir(context), ext);
    }

    /**
     * The name is the current time down to the millisecond; the folder, with any missing parents,
     * is created first so the caller can write to the path straight away.
     */
    private static synchronized String newFilePath(String dir, String ext) {
        new File(dir).mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, name + "." + ext);
        // A clash with an existing file appends a counter: if NAME.mp4 and NAME_1.mp4 exist, the
        // result is NAME_2.mp4.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + "." + ext);
        }
        return file.getAbsolutePath();
    }

    public static String parsedString(String format, Object... args) {
        // Locale.US makes numbers come out as ASCII digits with a '.' decimal point, whatever the
        // device's language.
        return String.format(Locale.US, format, args);
    }

    public static boolean isActivityFinished(Activity activity) {
        // A null activity counts as finished, so callers can use this as a guard before touching
        // the screen.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * The uri to hand to other apps: the item's own uri, else its file through the FileProvider.
     */
    private static Uri getShareUri(Context context, MediaStoreItem item) {
        if (item.getUri() != null) {
            return item.getUri();
        }
        // getUriForFile throws IllegalArgumentException when the file lies outside the folders the
        // provider declares.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(item.getFilePath()));
    }

    public static void sendUris(Activity activity, String mimeType, MediaStoreItem item) {
        // The single item is wrapped in a mutable list so it takes the same path as several items,
        // which leads to ACTION_SEND.
        sendUris(activity, mimeType, new ArrayList<>(Collections.singletonList(item)));
    }

    /**
     * Sends the items' files through a chooser: one with ACTION_SEND, several with
     * ACTION_SEND_MULTIPLE.
     */
    public static void sendUris(Activity activity, String mimeType, ArrayList<MediaStoreItem> items) {
        // A null or empty list sends nothing and opens no chooser.
        if (items == null || items.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (MediaStoreItem item : items) {
            uris.add(getShareUri(activity, item));
        }
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Without this grant the receiving app could not open content or FileProvider uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    public static void sendMsg(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    /**
     * Opens the app's store page, in the store app when there is one, else on the web.
     */
    public static void goMarket(Context context, String pkgName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
        // NEW_TASK is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent is retried with the store's web page; if nothing handles that
            // either, the exception reaches the caller.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
            context.startActivity(intent);
        }
    }

    public static void makeStatusNotification(Context context, String title, String message, PendingIntent pendingIntent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The title passed in is also the channel's name shown in the system settings.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_114)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Id 1 is fixed, so each new status notification replaces the previous one rather than
        // adding another.
        manager.notify(1, builder.build());
    }

    /**
     * The body of an HTTP GET.
     */
    public static String downloadUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // An error status makes getInputStream throw IOException, which the caller receives; the
        // finally block disconnects either way.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * "?a=1&b=2" with the values URL-encoded; "" for a null or empty map.
     */
    public static String mapToQueryString(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Keys are encoded as well as values. The first pair gets '?' and the rest get
                // '&'; a null or empty value becomes empty, so {a=1, b=null} gives "?a=1&b=" in
                // the map's iteration order.
                query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(TextUtils.isEmpty(entry.getValue()) ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // UnsupportedEncodingException is the IOException expected here; UTF-8 is always
            // supported, and on any failure the partial query is returned.
            e.printStackTrace();
        }
        return query.toString();
    }
}
