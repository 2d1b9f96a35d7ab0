/*
 * Exercises the video and photo selector screens under Robolectric against a media store seeded
 * from real files. Each test calls videos() or images() to fill the store, then open() to start a
 * selector and wait for its grid. check() ticks a tile, and accept() answers the selector's
 * dialog. The tests then assert on the grid, on the intents the activity starts or returns, or on
 * the files written, read back with ffprobe. setUp runs before every test, so the seeding helpers
 * must be called before open() for the grid to load those files.
 */
package com.simple.apps.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.video.editor.activity.MultiMediaSelectorActivity;
import com.simple.apps.video.editor.activity.MultiPhotoSelectorActivity;
import com.simple.apps.video.editor.activity.MultiVideoSelectorActivity;
import com.simple.apps.video.editor.util.media.MediaStoreItem;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SelectorTest {

    /**
     * Set by videos(); the tests compare their paths with URIs, results and existence after a
     * delete.
     */
    private File clip;
    private File silent;

    @Before
    public void setUp() {
        Host.mediaStore();
    }

    private void videos() {
        clip = Host.video("Movies/clip.mp4", 320, 240, 1, true);
        // clip lies under Movies and silent under DCIM/Camera, so the folder spinner lists the two
        // parent folders, Camera and Movies.
        silent = Host.video("DCIM/Camera/silent.mp4", 240, 320, 1, false);
        Host.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/mp4");
        Host.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, silent, "video/mp4");
    }

    /**
     * setup() takes the activity through create, start and resume. The grid's adapter can still be
     * null when it returns, so callers read counts or tiles only after this wait.
     */
    private static <T extends MultiMediaSelectorActivity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.waitUntil(() -> grid(activity).getAdapter() != null);
        Host.idle(300);
        return activity;
    }

    static GridView grid(Activity activity) {
        return activity.findViewById(R.id.grid);
    }

    /** The tile at the position, as the grid shows it. */
    static View tile(Activity activity, int position) {
        // A null convertView makes getView build a new view on each call, detached from the grid's
        // children, so two calls for one position give two different views.
        return grid(activity).getAdapter().getView(position, null, grid(activity));
    }

    /** Each tile on screen ends with Glide's bitmap, cropped to the tile, in place of the placeholder. */
    static void thumbnails(Activity activity) {
        Host.waitUntil(() -> {
            // A tile's drawable reaches the ImageView's width only once the loaded bitmap, cropped
            // to the tile, has replaced the placeholder.
            for (int i = 0; i < grid(activity).getChildCount(); i++) {
                ImageView img = grid(activity).getChildAt(i).findViewById(R.id.img);
                if (img.getDrawable().getIntrinsicWidth() != img.getWidth()) return false;
            }
            // The wait also needs every item laid out as a child: with two videos it holds only
            // when two children exist and both show their bitmaps.
            return grid(activity).getChildCount() == grid(activity).getAdapter().getCount();
        });
    }

    static void check(Activity activity, String name) {
        for (int i = 0; i < grid(activity).getAdapter().getCount(); i++) {
            View tile = tile(activity, i);
            // Position i of the adapter's items list is the item shown at position i, so matching
            // by path suffix finds the tile: "clip.mp4" matches ".../Movies/clip.mp4". The first
            // match wins, and no match throws an AssertionError naming the file.
            MediaStoreItem item = ((com.simple.apps.video.editor.adapter.MediaStoreAdapter) grid(activity).getAdapter()).items.get(i);
            if (item.getFilePath().endsWith(name)) {
                ((CheckBox) tile.findViewById(R.id.chk)).setChecked(true);
                return;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void gridShowsTheStoreWithSizesFiltersByFolderAndOpensTheViewer() {
        videos();
        // A null intent starts the selector in its default video mode.
        MultiVideoSelectorActivity activity = open(MultiVideoSelectorActivity.class, null);
        assertEquals(2, grid(activity).getAdapter().getCount());
        thumbnails(activity);
        String size = ((TextView) tile(activity, 0).findViewById(R.id.txt)).getText().toString();
        // Each tile's text gives the file's size, in KB for these small files.
        assertTrue(size, size.endsWith(" KB"));

        Spinner folders = activity.findViewById(R.id.spinner_folder);
        // "All" comes first, followed by one entry per parent folder of the stored videos, here
        // Camera and then Movies.
        assertEquals("All", folders.getAdapter().getItem(0));
        assertEquals("Camera", folders.getAdapter().getItem(1));
        assertEquals("Movies", folders.getAdapter().getItem(2));
        // Choosing Camera leaves only silent.mp4. Tile 0 is then silent, which is why the viewer's
        // data below is silent's content URI.
        folders.setSelection(1);
        Host.idle(300);
        assertEquals(1, grid(activity).getAdapter().getCount());

        grid(activity).performItemClick(tile(activity, 0), 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/mp4", viewer.getType());
        assertEquals(MediaStoreUtil.getContentUri(activity, silent.getAbsolutePath()), viewer.getData());
    }

    @Test
    public void checkedTilesAreSharedAndDeletedAfterAFolderGrant() {
        videos();
        MultiVideoSelectorActivity activity = open(MultiVideoSelectorActivity.class, null);
        check(activity, "clip.mp4");
        shadowOf(activity).clickMenuItem(R.id.menu_file_share);
        // Share starts a chooser. The send intent it wraps, under EXTRA_INTENT, carries the
        // checked file's content URI as its stream.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStoreUtil.getContentUri(activity, clip.getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Discard first shows a dialog naming the storage root. Its positive button starts a tree
        // picker for request code 113. Granting the primary root leads to a second, confirming
        // dialog, and only after that does the deletion run.
        shadowOf(activity).clickMenuItem(R.id.menu_discard);
        assertTrue(Host.message(Host.dialog()).contains(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()));
        Host.click(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent picker = MainActivityTest.startedFor(activity, 113);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
        Host.idle(100);
        assertEquals(activity.getString(R.string.popup_msg_discard_videos), Host.message(Host.dialog()));
        Host.click(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
        // The grid drops from two tiles to one once the deletion finishes, and the file and its
        // store entry are gone.
        Host.waitUntil(() -> grid(activity).getAdapter().getCount() == 1);
        assertFalse(clip.exists());
        assertEquals(1, MediaStoreUtil.getVideos(activity).size());
    }

    @Test
    public void choiceReturnsTheCheckedVideos() {
        videos();
        MultiVideoSelectorActivity activity = open(MultiVideoSelectorActivity.class, null);
        check(activity, "silent.mp4");
        accept(activity, AlertDialog.BUTTON_POSITIVE);
        // The chosen items come back as a parcelable list under KEY_MULTI_VIDEOS, holding only the
        // checked video.
        ArrayList<MediaStoreItem> items = shadowOf(activity).getResultIntent().getParcelableArrayListExtra(MultiVideoSelectorActivity.KEY_MULTI_VIDEOS);
        assertEquals(silent.getAbsolutePath(), items.get(0).getFilePath());
    }

    /** Accepts the checked tiles and answers the dialog with the button: Choice, Resize or Merge. */
    private static void accept(Activity activity, int which) {
        shadowOf(activity).clickMenuItem(R.id.ic_action_accept);
        Host.click(Host.dialog(), which);
    }

    private File newestVideo(Activity activity) {
        return Host.stored(() -> MediaStoreUtil.getVideos(activity), 3);
    }

    @Test
    public void resizeMakesOneVideoOfTheTypedSize() {
        videos();
        MultiVideoSelectorActivity activity = open(MultiVideoSelectorActivity.class, null);
        check(activity, "clip.mp4");
        // With one video checked, the neutral button leads to a list dialog. Its item 1 asks for a
        // width and a height, and the typed pair sets the output size regardless of the source's
        // own size.
        accept(activity, AlertDialog.BUTTON_NEUTRAL);
        shadowOf(Host.dialog().getListView()).performItemClick(1);
        Host.idle(100);
        Host.typeSize("200", "200");
        File out = newestVideo(activity);
        assertEquals("200", Host.probe(out, "stream=width", "v:0"));
        assertEquals("200", Host.probe(out, "stream=height", "v:0"));
        // The grid reloads so that it also shows the new video.
        Host.waitUntil(() -> grid(activity).getAdapter().getCount() == 3);
    }

    @Test
    public void mergeJoinsVideosAtTheLargestSizeWithSilenceForTheSilentOne() {
        videos();
        MultiVideoSelectorActivity activity = open(MultiVideoSelectorActivity.class, null);
        check(activity, "clip.mp4");
        check(activity, "silent.mp4");
        // With two videos checked, the neutral button merges them at once, with no list dialog.
        accept(activity, AlertDialog.BUTTON_NEUTRAL);
        File out = newestVideo(activity);
        // The merged frame takes the largest width and the largest height of the inputs: 320 from
        // clip's width and 320 from silent's height, giving 320 by 320.
        assertEquals("320", Host.probe(out, "stream=width", "v:0"));
        assertEquals("320", Host.probe(out, "stream=height", "v:0"));
        // The output has an audio stream although silent.mp4 has none, because silence is filled
        // in for it.
        assertEquals("audio", Host.probe(out, "stream=codec_type", "a"));
        // The two inputs are joined end to end, so the total is about 2 seconds, within 0.3.
        assertEquals(2.0, Double.parseDouble(Host.probe(out, "format=duration", null)), 0.3);
    }

    private void images() {
        Host.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Host.gif("a.gif", 120, 80), "image/gif");
        Host.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Host.gif("b.gif", 80, 120), "image/gif");
        // c.png is drawn by ffmpeg's lavfi colour source as one 64 by 64 frame of 0x336699, so the
        // centre check later has a known colour.
        Host.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Host.ffmpeg("-f", "lavfi", "-i", "color=0x336699:size=64x64", "-frames:v", "1", new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/c.png").getAbsolutePath()), "image/png");
    }

    private File newestImage(Activity activity) {
        return Host.stored(() -> MediaStoreUtil.getImages(activity), 4);
    }

    @Test
    public void gifOnlyModeShowsOnlyGifsAndChoiceReturnsThem() {
        images();
        // EXTRA_HAS_GIF_ONLY hides c.png, so only the two GIFs are listed.
        Intent intent = new Intent(Host.context(), MultiPhotoSelectorActivity.class).putExtra(MultiPhotoSelectorActivity.EXTRA_HAS_GIF_ONLY, true);
        MultiPhotoSelectorActivity activity = open(MultiPhotoSelectorActivity.class, intent);
        assertEquals(2, grid(activity).getAdapter().getCount());
        check(activity, "a.gif");
        accept(activity, AlertDialog.BUTTON_POSITIVE);
        ArrayList<MediaStoreItem> items = shadowOf(activity).getResultIntent().getParcelableArrayListExtra(MultiPhotoSelectorActivity.KEY_MULTI_IMAGES);
        assertTrue(items.get(0).getFilePath().endsWith("a.gif"));
    }

    @Test
    public void imagesResizeAndMergeIntoAnimatedGifs() {
        images();
        MultiPhotoSelectorActivity activity = open(MultiPhotoSelectorActivity.class, null);
        // Without the extra, all three images are listed.
        assertEquals(3, grid(activity).getAdapter().getCount());
        thumbnails(activity);
        check(activity, "a.gif");
        check(activity, "b.gif");
        accept(activity, AlertDialog.BUTTON_NEUTRAL);
        File merged = newestImage(activity);
        assertEquals("gif", Host.probe(merged, "stream=codec_name", "v:0"));
        // Merging the 120 by 80 and 80 by 120 GIFs gives an animated GIF of the largest width and
        // height, 120 by 120.
        assertEquals("120", Host.probe(merged, "stream=width", "v:0"));
        assertEquals("120", Host.probe(merged, "stream=height", "v:0"));
        assertEquals(0.6, Double.parseDouble(Host.probe(merged, "format=duration", null)), 0.15);

        check(activity, "c.png");
        accept(activity, AlertDialog.BUTTON_NEUTRAL);
        shadowOf(Host.dialog().getListView()).performItemClick(1);
        Host.idle(100);
        // Resizing the PNG to 100 by 50 writes a GIF, not a PNG, 100 wide.
        Host.typeSize("100", "50");
        File resized = Host.stored(() -> MediaStoreUtil.getImages(activity), 5);
        assertEquals("gif", Host.probe(resized, "stream=codec_name", "v:0"));
        assertEquals("100", Host.probe(resized, "stream=width", "v:0"));
        // The image's own palette keeps its colour, 0x336699, in the GIF.
        Host.assertCentre(resized, 0x336699);
    }
}
