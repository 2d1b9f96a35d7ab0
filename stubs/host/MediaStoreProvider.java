/*
 * Stand-in for the phone's media store, which Robolectric lacks. The host harness (the start
 * command and the tests) registers it for the authority "media". It keeps real rows in SQLite and
 * real files under external storage, and answers query, insert, update, delete and openFile for
 * the video and image collections (content://media/external/video/media[/id] and .../images/...).
 * It makes no thumbnails, so, like a phone's store that has made none, it answers the thumbnail
 * collections (.../video/thumbnails, .../images/thumbnails) with no rows.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Keeps both collections in one SQLite table and tells them apart by a media_type column taken
 * from the URI's second path segment. Queries, updates and deletes narrow by that type, and by _id
 * on an item URI, ahead of any caller selection. Unlike the phone's store, the table has only the
 * columns created below, so a projection naming another column, such as a video's duration, width
 * or height, fails here rather than returning a value.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type TEXT, _data TEXT,"
                        + " _display_name TEXT, mime_type TEXT, relative_path TEXT, bucket_display_name TEXT,"
                        + " _size INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, date_added INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** "video" or "images" from content://media/external/{video,images}/media[/id]. */
    private static String type(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"media".equals(segments.get(2))) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return segments.get(1);
    }

    /** As on the phone, a collection leaves out the entries still being written (is_pending). */
    private static String where(Uri uri, String selection) {
        String where = "media_type=?" + (uri.getPathSegments().size() > 3 ? " AND _id=?" : " AND is_pending=0");
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        int own = uri.getPathSegments().size() > 3 ? 2 : 1;
        String[] args = new String[own + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = type(uri);
        if (own == 2) {
            args[1] = uri.getLastPathSegment();
        }
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, own, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() == 3 && "thumbnails".equals(uri.getPathSegments().get(2))) {
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // A collection URI here gives the mime_type of its first row, or null when it is empty,
        // whereas the phone's store answers a collection with its directory type, such as
        // vnd.android.cursor.dir/video.
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A row named by display name and relative path gets its file under external storage. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String data = row.getAsString(MediaStore.MediaColumns.DATA);
        if (data == null) {
            String relative = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            File dir = new File(Environment.getExternalStorageDirectory(), relative == null ? "video".equals(type(uri)) ? "Movies" : "Pictures" : relative);
            String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            File file = new File(dir, name);
            for (int i = 1; file.exists(); i++) {
                int dot = name.lastIndexOf('.');
                file = new File(dir, dot < 0 ? name + " (" + i + ")" : name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
            }
            data = file.getAbsolutePath();
        }
        File file = new File(data);
        file.getParentFile().mkdirs();
        row.put(MediaStore.MediaColumns.DATA, data);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put("bucket_display_name", file.getParentFile().getName());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put("media_type", type(uri));
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = db.insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** Updates the rows and takes each file's size afresh, since a writer updates after writing. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("files", values, where(uri, selection), args(uri, selectionArgs));
        try (Cursor c = query(uri, new String[]{"_id", "_data"}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                ContentValues size = new ContentValues();
                size.put(MediaStore.MediaColumns.SIZE, new File(c.getString(1)).length());
                db.update("files", size, "_id=?", new String[]{c.getString(0)});
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor c = query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return db.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
