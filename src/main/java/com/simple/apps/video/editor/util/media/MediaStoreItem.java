/*
 * Carries one media entry's identity, paths and selection state, and passes it between components
 * as a Parcelable. The Parcel constructor reads the fields back in exactly the order writeToParcel
 * writes them, so the two must change together. The static helpers decide whether an item can be
 * used and find a path the app can read, trying filePath and then tempPath through FileUtil, which
 * may fall back to a /proc descriptor path of the store entry.
 */
package com.simple.apps.video.editor.util.media;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.simple.apps.video.editor.util.FileUtil;

/**
 * One picked or listed medium. tempPath is a file the app can read for it, set before FFmpeg
 * runs.
 */
public class MediaStoreItem implements Parcelable {
    /**
     * The media store _ID when the item came from a store listing; uri is built from the same id
     * there.
     */
    private long id;
    private Uri uri;
    private Uri thumbUri;
    private String thumbPath;
    private String filePath;
    private String tempPath;
    private String displayName;
    private String mimeType;
    private String relativePath;
    private long fileSize;
    /**
     * Selection state used by the checkedOnly filter in MediaStoreUtil.
     */
    private boolean checked;
    private int index;
    private boolean hasSound;

    public MediaStoreItem() {
    }

    /**
     * Reads each field in the same order and type as writeToParcel; a field out of place shifts
     * every field after it.
     */
    protected MediaStoreItem(Parcel in) {
        id = in.readLong();
        // The Uri class loader is needed to rebuild the parcelable uris; a null uri written
        // earlier reads back as null.
        uri = in.readParcelable(Uri.class.getClassLoader());
        thumbUri = in.readParcelable(Uri.class.getClassLoader());
        thumbPath = in.readString();
        filePath = in.readString();
        tempPath = in.readString();
        displayName = in.readString();
        mimeType = in.readString();
        relativePath = in.readString();
        fileSize = in.readLong();
        // Booleans travel as ints, and any non-zero value reads back as true.
        checked = in.readInt() != 0;
        index = in.readInt();
        hasSound = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(thumbUri, flags);
        dest.writeString(thumbPath);
        dest.writeString(filePath);
        dest.writeString(tempPath);
        dest.writeString(displayName);
        dest.writeString(mimeType);
        dest.writeString(relativePath);
        dest.writeLong(fileSize);
        dest.writeInt(checked ? 1 : 0);
        dest.writeInt(index);
        dest.writeInt(hasSound ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<MediaStoreItem> CREATOR = new Creator<MediaStoreItem>() {
        @Override
        public MediaStoreItem createFromParcel(Parcel in) {
            return new MediaStoreItem(in);
        }

        @Override
        public MediaStoreItem[] newArray(int size) {
            return new MediaStoreItem[size];
        }
    };

    /**
     * Whether the item names something playable: a uri or a file path.
     */
    public static boolean isValid(MediaStoreItem item) {
        // A thumbnail alone does not count, but a uri with an empty file path does.
        return item != null && (item.getUri() != null || !TextUtils.isEmpty(item.getFilePath()));
    }

    /**
     * A file path the app can read for the item, or "".
     */
    public static String getReadableFilePath(Context context, MediaStoreItem item) {
        if (item == null) {
            return "";
        }
        // filePath comes first; only when it gives nothing readable, either directly or through
        // the store, is tempPath tried, and only if tempPath is set.
        String path = FileUtil.getReadableFilePath(context, item.getFilePath());
        if (TextUtils.isEmpty(path) && !TextUtils.isEmpty(item.getTempPath())) {
            path = FileUtil.getReadableFilePath(context, item.getTempPath());
        }
        // Empty when both attempts fail, and also when neither path is set.
        return path;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public Uri getUri() { return uri; }
    public void setUri(Uri uri) { this.uri = uri; }
    public Uri getThumbUri() { return thumbUri; }
    public void setThumbUri(Uri thumbUri) { this.thumbUri = thumbUri; }
    public String getThumbPath() { return thumbPath; }
    public void setThumbPath(String thumbPath) { this.thumbPath = thumbPath; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String tempPath) { this.tempPath = tempPath; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getRelativePath() { return relativePath; }
    public void setRelativePath(String relativePath) { this.relativePath = relativePath; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public boolean isHasSound() { return hasSound; }
    public void setHasSound(boolean hasSound) { this.hasSound = hasSound; }
}
