/*
 * Drives MainActivity end to end under Robolectric with real media made and checked by the ffmpeg
 * and ffprobe command-line tools. setUp registers the media store provider, stores the "agree"
 * preference and builds a fresh activity for each test. A test then creates a clip, feeds it in
 * through the activity's own button and a faked picker or selector result, starts a job by
 * spinner, button or dialog, and waits for the progress dialog to come and go via runJob. Results
 * are read back from itemList, tempList, the pager's adapter, the media store or the logged ffmpeg
 * command line.
 */
package com.simple.apps.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.video.editor.activity.MainActivity;
import com.simple.apps.video.editor.adapter.ViewPagerAdapter;
import com.simple.apps.video.editor.util.media.MediaStoreItem;

import org.robolectric.shadows.ShadowDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.simple.apps.video.editor.activity.MultiPhotoSelectorActivity;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;

import com.arthenica.mobileffmpeg.Config;

import android.widget.ToggleButton;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so a test can move the activity through its lifecycle, as the notification test does
     * with pause.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.mediaStore();
        // commit writes synchronously, so the value is already stored when the activity is created
        // on the next line.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putString("agree", "Y").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs main-looper work posted during startup, delayed posts included, before the test
        // body starts.
        Host.idle(500);
    }

    /**
     * Pops started-for-result intents in order, dropping any whose request code differs, so each
     * call consumes what it passes over; fails when none matches.
     */
    static Intent startedFor(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.requestCode == requestCode) return next.intent;
        }
        throw new AssertionError("nothing started for " + requestCode);
    }

    /** Picks the video through btnGallery as the user would, the host's picker answering. */
    static void pick(MainActivity activity, Uri uri) {
        activity.findViewById(R.id.btnGallery).performClick();
        // The gallery button must start an ACTION_PICK with request code 104.
        Intent picker = startedFor(activity, 104);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Answers as a picker would: RESULT_OK with the content Uri as the reply's data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The activity is expected to hold exactly one item once it has read the pick; the extra
        // second lets the pager and player finish setting up.
        Host.waitUntil(() -> activity.itemList.size() == 1);
        Host.idle(1000);
    }

    /**
     * Can return null before the adapter has items, which the GIF test checks for.
     */
    static java.util.ArrayList<MediaStoreItem> pagerItems(MainActivity activity) {
        return ((ViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.ViewPager)).getAdapter()).getItems();
    }

    static TextView sizeLine(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.ViewPager);
        // Reads the size line from the pager's first child, so page 0 must already be laid out.
        return pager.getChildAt(0).findViewById(R.id.txtSize);
    }

    @Test
    public void pickedVideoShowsInThePagerWithItsSizeLine() {
        File video = Host.video("clip.mp4", 320, 240, 2, true);
        pick(activity, Host.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4"));
        TextView size = sizeLine(activity);
        // Only the suffix is checked: size 320X240 and container MP4.
        assertTrue(size.getText().toString(), size.getText().toString().endsWith(" / 320X240 / MP4"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.soundParent).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.svInfo).getVisibility());
    }

    /** Waits for the job's progress dialog to come and go, collecting what it showed. */
    static String runJob(MainActivity activity, Runnable start) {
        StringBuilder shown = new StringBuilder();
        start.run();
        // The dialog field must appear within Host.waitUntil's minute, or the test fails here.
        Host.waitUntil(() -> activity.m_ProcessDialog != null);
        Host.waitUntil(() -> {
            // The job counts as over once the activity clears the field.
            if (activity.m_ProcessDialog == null) return true;
            TextView text = activity.m_ProcessDialog.findViewById(R.id.ProgressText);
            shown.append(text.getText()).append('|');
            return false;
        });
        // Lets the main-looper work posted at the end of the job, such as the pager refresh, run
        // before the caller checks results.
        Host.idle(500);
        return shown.toString();
    }

    /** Selects the spinner's position and returns what the job's progress dialog showed. */
    private String select(int spinnerId, int position) {
        return runJob(activity, () -> {
            ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
            // The short idle lets the posted selection work reach the activity so the job actually
            // starts inside runJob.
            Host.idle(100);
        });
    }

    /**
     * The first entry of tempList holds the latest re-encode's result.
     */
    private File output() {
        return new File(activity.tempList.get(0).getFilePath());
    }

    private void pickClip(int w, int h, int seconds, boolean sound) {
        File video = Host.video("clip.mp4", w, h, seconds, sound);
        pick(activity, Host.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4"));
    }

    static void clickDialog(int which) {
        Host.click(Host.dialog(), which);
    }

    @Test
    public void reEncodeFollowsEachSpinnerAndDefaultShowsTheSourcesAgain() {
        pickClip(320, 240, 2, true);
        // SCALE_50 halves the 320 wide clip to 160, and the output file's name starts with temp_0.
        String progress = select(R.id.spinner_scale, MainActivity.Scale.SCALE_50.ordinal());
        assertTrue(progress, progress.contains("%"));
        assertEquals("160", Host.probe(output(), "stream=width", "v:0"));
        assertTrue(output().getName().startsWith("temp_0"));

        select(R.id.spinner_speed, MainActivity.Speed.SPEED_SLOW.ordinal());
        // The 2 s clip is expected back at about 4 s, within 0.3 s.
        assertEquals(4.0, Double.parseDouble(Host.probe(output(), "format=duration", null)), 0.3);

        select(R.id.spinner_rotate, MainActivity.Rotate.ROTATE_90.ordinal());
        // Each selection re-encodes with every spinner's current choice: the clip, still halved to
        // 160x120 and turned by 90, comes out 120 wide and 160 high.
        assertEquals("120", Host.probe(output(), "stream=width", "v:0"));
        assertEquals("160", Host.probe(output(), "stream=height", "v:0"));

        select(R.id.spinner_rotate, 0);
        select(R.id.spinner_speed, 0);
        ((Spinner) activity.findViewById(R.id.spinner_scale)).setSelection(0);
        Host.idle(500);
        assertEquals(activity.itemList.get(0).getFilePath(), pagerItems(activity).get(0).getFilePath());
    }

    @Test
    public void setMakesTheOutputsTheSourcesAndDeleteClearsAll() {
        pickClip(320, 240, 1, true);
        select(R.id.spinner_scale, MainActivity.Scale.SCALE_50.ordinal());
        // btnSet only opens a confirm dialog; its positive button runs the job that makes the 160
        // wide output the new source.
        activity.findViewById(R.id.btnSet).performClick();
        Host.idle(100);
        runJob(activity, () -> clickDialog(AlertDialog.BUTTON_POSITIVE));
        assertEquals("160", Host.probe(new File(activity.itemList.get(0).getFilePath()), "stream=width", "v:0"));

        activity.findViewById(R.id.btnDelete).performClick();
        Host.idle(100);
        // Confirming delete leaves itemList null and shows the empty-screen info view again.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, activity.itemList);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svInfo).getVisibility());
    }

    @Test
    public void saveInsertsIntoTheStoreAndShareSendsTheVideos() {
        pickClip(320, 240, 1, true);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Host.idle(100);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The saved copy is expected under id 2, the picked clip having been the first entry
        // inserted into this test's store.
        File saved = Host.stored(() -> MediaStoreUtil.getVideos(activity), 2);
        assertTrue(saved.getPath(), saved.getPath().contains("/Movies/VideoEditor/"));
        // No job ran before saving, so the copy must match the source's byte length, and the
        // store's size column must match the file.
        assertEquals(new File(activity.itemList.get(0).getFilePath()).length(), saved.length());
        assertEquals(saved.length(), MediaStoreUtil.getVideos(activity).stream().filter(i -> i.getId() == 2).findFirst().get().getFileSize());

        shadowOf(activity).clickMenuItem(R.id.menu_file_share);
        // Sharing starts a chooser whose EXTRA_INTENT carries the SEND intent with the item's Uri
        // as its stream.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.itemList.get(0).getUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The app share sends text that names the app's package id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.simple.apps.video.editor"));
    }

    @Test
    public void codecChoiceIsKeptAndUsedByLaterCommands() {
        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 1 of the settings dialog picks the libx265 codec.
        shadowOf(dialog.getListView()).performItemClick(1);
        Host.idle(100);
        // Resetting the static and launching a new activity shows the choice was stored and read
        // back at creation, not just kept in memory.
        MainActivity.libCodec = "libx264";
        activity = Host.launch(MainActivity.class);
        assertEquals("libx265", MainActivity.libCodec);
        pickClip(320, 240, 1, false);
        select(R.id.spinner_quality, MainActivity.Quality.QUALITY_50.ordinal());
        // An hevc stream proves later commands use the chosen codec.
        assertEquals("hevc", Host.probe(output(), "stream=codec_name", "v:0"));
        // Puts the static back, since it is not reset with the activity and would carry into later
        // tests.
        MainActivity.libCodec = "libx264";
    }

    private void itemJob(int id) {
        runJob(activity, () -> {
            activity.findViewById(id).performClick();
            Host.idle(100);
        });
    }

    @Test
    public void itemSoundDropsTheAudioAndItemRotateTurnsTheVideo() {
        pickClip(320, 240, 1, true);
        itemJob(R.id.itemSound);
        File silent = new File(activity.itemList.get(0).getFilePath());
        // With no audio stream, ffprobe prints nothing, so the trimmed output is empty.
        assertEquals("", Host.probe(silent, "stream=codec_type", "a"));
        assertEquals(View.GONE, activity.findViewById(R.id.soundParent).getVisibility());
        itemJob(R.id.itemRotate);
        File turned = new File(activity.itemList.get(0).getFilePath());
        // Turning the 320x240 clip gives 240 wide by 320 high.
        assertEquals("240", Host.probe(turned, "stream=width", "v:0"));
        assertEquals("320", Host.probe(turned, "stream=height", "v:0"));
    }

    @Test
    public void itemSaveShareAndCrop() {
        pickClip(320, 240, 1, true);
        activity.findViewById(R.id.itemSave).performClick();
        Host.idle(100);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Two videos in the store: the picked clip plus its saved copy.
        Host.waitUntil(() -> MediaStoreUtil.getVideos(activity).size() == 2);

        activity.findViewById(R.id.itemShare).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.itemList.get(0).getUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.itemCrop).performClick();
        // The crop screen is started with request code 4660 and gets the current item as
        // EXTRA_CROP_ITEM.
        Intent crop = startedFor(activity, 4660);
        assertEquals(activity.itemList.get(0).getFilePath(), ((MediaStoreItem) crop.getParcelableExtra("EXTRA_CROP_ITEM")).getFilePath());
        MediaStoreItem cropped = new MediaStoreItem();
        cropped.setFilePath(Host.video("cropped.mp4", 160, 120, 1, false).getAbsolutePath());
        // Replies with a 160x120 clip, which must replace page 0 of the pager.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("EXTRA_CROP_ITEM", cropped));
        Host.idle(500);
        assertEquals(cropped.getFilePath(), pagerItems(activity).get(0).getFilePath());
    }

    @Test
    public void movieMakesAGifInTheStoreAndNeedsAVideo() {
        activity.findViewById(R.id.btnMovie).performClick();
        // Before anything is picked, the movie button only shows a dialog asking for a video.
        assertEquals(activity.getString(R.string.popup_msg_convert_select), Host.message(ShadowDialog.getLatestDialog()));
        // A solid colour clip, so the GIF's centre pixel can be compared with one known colour.
        File video = Host.ffmpeg("-f", "lavfi", "-i", "color=0x336699:size=320x240:rate=25", "-t", "1", "-pix_fmt", "yuv420p",
                new File(Host.context().getExternalFilesDir(null).getParentFile(), "colour.mp4").getAbsolutePath());
        pick(activity, Host.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4"));
        activity.findViewById(R.id.btnMovie).performClick();
        Host.idle(100);
        runJob(activity, () -> clickDialog(AlertDialog.BUTTON_POSITIVE));
        // The GIF goes into the images store and keeps the source's 320 width.
        Host.waitUntil(() -> MediaStoreUtil.getImages(activity).size() == 1);
        File gif = new File(MediaStoreUtil.getImages(activity).get(0).getFilePath());
        assertEquals("gif", Host.probe(gif, "stream=codec_name", "v:0"));
        assertEquals("320", Host.probe(gif, "stream=width", "v:0"));
        // The palette made from the video keeps its colour in the GIF.
        Host.assertCentre(gif, 0x336699);
    }

    /** The list a selector hands back for the files. */
    private static ArrayList<MediaStoreItem> items(File... files) {
        ArrayList<MediaStoreItem> items = new ArrayList<>();
        for (File file : files) {
            MediaStoreItem item = new MediaStoreItem();
            item.setFilePath(file.getAbsolutePath());
            items.add(item);
        }
        return items;
    }

    @Test
    public void gifsBecomeEvenSizedSilentVideos() {
        // Both 101x61 GIFs are expected as 100x60 videos: odd sizes are rounded down to even.
        ArrayList<MediaStoreItem> gifs = items(Host.gif("a.gif", 101, 61), Host.gif("b.gif", 101, 61));
        activity.findViewById(R.id.btnGIF).performClick();
        // The selector, request code 99, must be asked for GIFs only.
        Intent selector = startedFor(activity, 99);
        assertTrue(selector.getBooleanExtra(MultiPhotoSelectorActivity.EXTRA_HAS_GIF_ONLY, false));
        runJob(activity, () -> shadowOf(activity).receiveResult(selector, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("KEY_MULTI_IMAGES", gifs)));
        // Waits until both items are in the pager and the second is already an .mp4, meaning the
        // conversion has finished.
        Host.waitUntil(() -> pagerItems(activity) != null && pagerItems(activity).size() == 2 && pagerItems(activity).get(1).getFilePath().endsWith(".mp4"));
        for (MediaStoreItem item : activity.itemList) {
            File video = new File(item.getFilePath());
            assertEquals("100", Host.probe(video, "stream=width", "v:0"));
            assertEquals("60", Host.probe(video, "stream=height", "v:0"));
            assertEquals("", Host.probe(video, "stream=codec_type", "a"));
        }
    }

    @Test
    public void severalVideosFromTheSelectorShowInThePagerAndAreReEncodedInTurn() {
        ArrayList<MediaStoreItem> videos = items(Host.video("a.mp4", 160, 120, 1, false), Host.video("b.mp4", 160, 120, 1, false));
        activity.findViewById(R.id.btnMulti).performClick();
        // Request code 98 is the multi-video selector; its reply carries the list under
        // KEY_MULTI_VIDEOS.
        shadowOf(activity).receiveResult(startedFor(activity, 98), Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("KEY_MULTI_VIDEOS", videos));
        Host.idle(500);
        assertEquals(2, pagerItems(activity).size());

        String progress = select(R.id.spinner_scale, MainActivity.Scale.SCALE_50.ordinal());
        // Progress counts items: two clips re-encoded one after the other end at "100% (2 / 2)",
        // and the second 160 wide clip comes out 80 wide.
        assertTrue(progress, progress.contains("100% (2 / 2)"));
        assertEquals("80", Host.probe(new File(activity.tempList.get(1).getFilePath()), "stream=width", "v:0"));
    }

    @Test
    public void backOnTheProgressDialogCancelsFfmpeg() {
        // A 120 s clip keeps ffmpeg busy long enough for the cancel to reach a running job.
        pickClip(320, 240, 120, false);
        // Without animation, Robolectric's spinner reports the choice once, as a tap does.
        ((Spinner) activity.findViewById(R.id.spinner_speed)).setSelection(MainActivity.Speed.SPEED_SLOWEST.ordinal(), false);
        // Waits for a percentage in the dialog and isRunning, so the back key lands while ffmpeg
        // is working.
        Host.waitUntil(() -> activity.m_ProcessDialog != null && activity.isRunning
                && ((TextView) activity.m_ProcessDialog.findViewById(R.id.ProgressText)).getText().toString().contains("%"));
        // Back on the progress dialog opens a confirm dialog; its positive button cancels, and
        // mobile-ffmpeg reports RETURN_CODE_CANCEL as the last return code.
        activity.m_ProcessDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Host.waitUntil(() -> activity.m_ProcessDialog == null);
        assertEquals(Config.RETURN_CODE_CANCEL, Config.getLastReturnCode());
        String source = activity.itemList.get(0).getFilePath();
        assertEquals(source, pagerItems(activity).get(0).getFilePath());

        // Set after a cancel keeps the source: the cancelled output is no result.
        Host.waitUntil(() -> activity.tempList.isEmpty());
        activity.findViewById(R.id.btnSet).performClick();
        Host.idle(100);
        runJob(activity, () -> clickDialog(AlertDialog.BUTTON_POSITIVE));
        // The source path stays unchanged after set.
        assertEquals(source, activity.itemList.get(0).getFilePath());
    }

    @Test
    public void aJobEndingInTheBackgroundPostsANotificationThatReopensTheScreen() {
        pickClip(320, 240, 1, false);
        ((Spinner) activity.findViewById(R.id.spinner_scale)).setSelection(MainActivity.Scale.SCALE_50.ordinal());
        // The activity is paused while the job is still running, so the job ends in the
        // background.
        Host.waitUntil(() -> activity.m_ProcessDialog != null);
        controller.pause();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitUntil(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's content intent must point back at MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Message of the last log entry under the "FFmpeg Command" tag; with none logged the get call
     * throws.
     */
    private static String lastCommand() {
        List<ShadowLog.LogItem> commands = ShadowLog.getLogsForTag("FFmpeg Command");
        return commands.get(commands.size() - 1).msg;
    }

    @Test
    public void aRotatedSourceShowsTurnedAndFlipsAlongItsStoredAxes() {
        File stored = Host.video("stored.mp4", 320, 240, 1, false);
        // Stream copy with rotate=90 metadata keeps the stored frames 320x240 while the screen
        // shows 240x320.
        File rotated = Host.ffmpeg("-i", stored.getAbsolutePath(), "-c", "copy", "-metadata:s:v:0", "rotate=90",
                new File(stored.getParent(), "rotated.mp4").getAbsolutePath());
        pick(activity, Host.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rotated, "video/mp4"));
        assertTrue(sizeLine(activity).getText().toString().endsWith(" / 240X320 / MP4"));
        select(R.id.spinner_rotate, MainActivity.Rotate.ROTATE_V_FLIP.ordinal());
        // A vertical flip of the shown picture is expected as hflip on the stored frames, and a
        // horizontal one as vflip.
        assertTrue(lastCommand(), lastCommand().contains("scale=-2:trunc(320/2)*2,hflip "));
        select(R.id.spinner_rotate, MainActivity.Rotate.ROTATE_H_FLIP.ordinal());
        assertTrue(lastCommand(), lastCommand().contains(",vflip "));
    }

    /**
     * Opens the movie dialog, turns its option on, picks a frame-rate position and confirms;
     * images counts the GIFs in the store across calls, so each call waits for one more.
     */
    private void movieAtFrameRate(int frame, int images) {
        activity.findViewById(R.id.btnMovie).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ToggleButton) dialog.findViewById(R.id.btnOption)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.spinner_frame)).setSelection(frame);
        Host.idle(100);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Host.waitUntil(() -> MediaStoreUtil.getImages(activity).size() == images);
    }

    @Test
    public void gifFrameRateNeverExceedsTheSourceAndDefaultCapsAt30() {
        File slow = Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-t", "1", "-pix_fmt", "yuv420p",
                new File(Host.context().getExternalFilesDir(null).getParentFile(), "slow.mp4").getAbsolutePath());
        pick(activity, Host.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, slow, "video/mp4"));
        movieAtFrameRate(ViewPagerAdapter.Frame.Frame_25.ordinal(), 1);
        // The chosen rate is capped by the source: 25 on a 15 fps clip gives fps=15, while 10
        // stays 10.
        assertTrue(lastCommand(), lastCommand().contains("[0:v]fps=15,scale"));
        movieAtFrameRate(ViewPagerAdapter.Frame.Frame_10.ordinal(), 2);
        assertTrue(lastCommand(), lastCommand().contains("[0:v]fps=10,scale"));

        File fast = Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=60", "-t", "1", "-pix_fmt", "yuv420p",
                new File(Host.context().getExternalFilesDir(null).getParentFile(), "fast.mp4").getAbsolutePath());
        pick(activity, Host.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fast, "video/mp4"));
        movieAtFrameRate(ViewPagerAdapter.Frame.DEFAULT.ordinal(), 3);
        // On a 60 fps clip the default choice yields fps=30.
        assertTrue(lastCommand(), lastCommand().contains("[0:v]fps=30,scale"));
    }
}
