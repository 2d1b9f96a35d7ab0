/*
 * Exercises CropActivity end to end on a 640x360, six-second clip with audio. It covers playback
 * controls, the crop rectangle, the start and end marks, and each processing mode offered in the
 * accept dialog. Most tests set a size and a 2–4 s section, then pick a mode by its EXECUTE
 * ordinal. Confirming with the positive button returns the output file through the result intent.
 * The neutral button applies the work and keeps the screen open. Outputs are checked for width,
 * duration, streams and the last logged FFmpeg command.
 */
package com.simple.apps.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.simple.apps.video.editor.activity.CommonActivity;
import com.simple.apps.video.editor.activity.CropActivity;
import com.simple.apps.video.editor.activity.CropActivity.EXECUTE;
import com.simple.apps.video.editor.util.DisplayUtil;
import com.simple.apps.video.editor.util.media.MediaStoreItem;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    private CropActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.mediaStore();
        Host.decoder();
        // SUBTITLE's font list ends with this file; the phone's system fonts are not on the host.
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(),
                new File(Environment.getExternalStorageDirectory(), "LOTTECASTLE.ttf").toPath(), StandardCopyOption.REPLACE_EXISTING);
        open(Host.video("crop.mp4", 640, 360, 6, true));
    }

    private void open(File video) {
        // videoSize is static, so it is reset before each open rather than carried over from an
        // earlier activity or test.
        CommonActivity.videoSize = null;
        MediaStoreItem item = new MediaStoreItem();
        item.setFilePath(video.getAbsolutePath());
        Intent intent = new Intent(Host.context(), CropActivity.class).putExtra(CropActivity.EXTRA_CROP_ITEM, item);
        activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        Host.display(activity);
        // Waiting for TimerEnd to gain text holds the test until the screen shows the clip's
        // length.
        Host.waitUntil(() -> text(R.id.TimerEnd).length() > 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Player player() {
        return ((PlayerView) activity.findViewById(R.id.exoPlayerView)).getPlayer();
    }

    private AlertDialog dialog() {
        return Host.dialog();
    }

    private void click(AlertDialog dialog, int which) {
        Host.click(dialog, which);
    }

    private void typeSize(String w, String h) {
        ((Spinner) activity.findViewById(R.id.spinner_ratio)).setSelection(2);
        Host.idle(100);
        Host.typeSize(w, h);
    }

    private void typeTime(int id, String time) {
        // Clicking a time label opens an entry dialog; the typed text is submitted with OK, and
        // the activity may accept or reject it.
        activity.findViewById(id).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.input_edit)).setText(time);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Runs a mode from the accept dialog with Choice and returns the file handed back. */
    private File choose(EXECUTE mode) {
        // The activity finishes with RESULT_OK once the work ends; the returned item carries the
        // output path.
        accept(mode, AlertDialog.BUTTON_POSITIVE);
        Host.waitUntil(activity::isFinishing);
        MediaStoreItem item = shadowOf(activity).getResultIntent().getParcelableExtra(CropActivity.EXTRA_CROP_ITEM);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return new File(item.getFilePath());
    }

    private void accept(EXECUTE mode, int button) {
        shadowOf(activity).clickMenuItem(R.id.ic_action_accept);
        AlertDialog dialog = dialog();
        ((Spinner) dialog.findViewById(R.id.spinner_work)).setSelection(mode.ordinal());
        Host.idle(100);
        click(dialog, button);
        // SUBTITLE opens a second dialog for the text to draw before any work starts.
        if (mode == EXECUTE.SUBTITLE) {
            AlertDialog subtitle = dialog();
            ((EditText) subtitle.findViewById(R.id.input_edit)).setText("Hello there");
            click(subtitle, AlertDialog.BUTTON_POSITIVE);
        }
    }

    private static double duration(File file) {
        // Parses the container duration, in seconds, from the probe's text output.
        return Double.parseDouble(Host.probe(file, "format=duration", null));
    }

    @Test
    public void playsWithSizeDurationAndPositionAndPlayPauseSeek() {
        // Times show hours, minutes, seconds and hundredths, so six seconds reads 00:00:06.00.
        assertEquals("Video Size : 640 X 360", text(R.id.VideoSize));
        assertEquals("00:00:06.00", text(R.id.TimerEnd));
        Host.waitUntil(() -> !"00:00:00.00".equals(text(R.id.TimerStart)) && text(R.id.TimerStart).length() > 0);
        // The clip is already playing, so the first press pauses and the second resumes.
        activity.findViewById(R.id.btnPlay).performClick();
        assertFalse(player().getPlayWhenReady());
        activity.findViewById(R.id.btnPlay).performClick();
        assertTrue(player().getPlayWhenReady());

        SeekBar seekBar = activity.findViewById(R.id.SeekBarPlay);
        // Progress 500 landing near 3000 ms of a 6000 ms clip means the bar spans 0–1000. The seek
        // happens only when tracking stops, so that callback is invoked by hand.
        seekBar.setProgress(500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(3000, player().getCurrentPosition(), 200);
    }

    @Test
    public void ratioChoicesSetTheCropRectangle() {
        assertEquals("(X : 0, Y : 0, W : 640, H : 360)", text(R.id.CropText));
        ((Spinner) activity.findViewById(R.id.spinner_ratio)).setSelection(1);
        Host.idle(100);
        Point screen = DisplayUtil.getScreenSize(activity);
        // Ratio choice 1 keeps the full height and takes the screen's aspect. On a 1080x1920
        // screen, for example, W = 360 * 1080 / 1920 = 202 and X = (640 - 202) / 2 = 219.
        int w = 360 * screen.x / screen.y;
        assertEquals("(X : " + (640 - w) / 2 + ", Y : 0, W : " + w + ", H : 360)", text(R.id.CropText));

        // A typed 320x180 is centred: X = (640 - 320) / 2 = 160, Y = (360 - 180) / 2 = 90. A width
        // of 700 exceeds 640 and brings a toast, and an empty width leaves the last rectangle in
        // place.
        typeSize("320", "180");
        assertEquals("(X : 160, Y : 90, W : 320, H : 180)", text(R.id.CropText));
        typeSize("700", "100");
        assertEquals(activity.getString(R.string.toast_msg_resolution_fail), ShadowToast.getTextOfLatestToast());
        typeSize("", "100");
        assertEquals("(X : 160, Y : 90, W : 320, H : 180)", text(R.id.CropText));
    }

    @Test
    public void marksComeFromTheTogglesOrATypedTimeWithinTheVideo() {
        // The test waits past 500 ms of play, so toggling the start mark records a time later than
        // 0.40 s.
        Host.waitUntil(() -> player().getCurrentPosition() > 500);
        ((ToggleButton) activity.findViewById(R.id.ToggleStart)).setChecked(true);
        assertTrue(text(R.id.StartTime).compareTo("00:00:00.40") > 0);

        // Typing an end time also switches its toggle on. Below, 9.00 lies past the six-second
        // clip and "2.5" is not in the time format, so the start mark keeps its toggled value.
        typeTime(R.id.EndTime, "00:00:04.50");
        assertEquals("00:00:04.50", text(R.id.EndTime));
        assertTrue(((ToggleButton) activity.findViewById(R.id.ToggleEnd)).isChecked());
        typeTime(R.id.StartTime, "00:00:09.00");
        typeTime(R.id.StartTime, "2.5");
        assertTrue(text(R.id.StartTime).compareTo("00:00:00.40") > 0 && !"2.5".equals(text(R.id.StartTime)));
        typeTime(R.id.StartTime, "00:00:01.00");
        assertEquals("00:00:01.00", text(R.id.StartTime));
    }

    @Test
    public void cropOfASectionIsReturnedAndConvertReloadsTheScreen() {
        typeSize("320", "180");
        typeTime(R.id.StartTime, "00:00:02.00");
        typeTime(R.id.EndTime, "00:00:04.00");
        // The neutral button applies the crop in place: the screen reloads with the 320x180,
        // two-second result, and that result is then cropped again and returned.
        accept(EXECUTE.CROP, AlertDialog.BUTTON_NEUTRAL);
        Host.waitUntil(() -> "Video Size : 320 X 180".equals(text(R.id.VideoSize)));
        Host.display(activity);
        Host.waitUntil(() -> "00:00:02.00".equals(text(R.id.TimerEnd)));

        File full = choose(EXECUTE.CROP);
        assertEquals("320", Host.probe(full, "stream=width", "v:0"));
        assertEquals(2.0, duration(full), 0.3);
    }

    @Test
    public void fullFrameCropOfAnMp4CopiesTheStreams() {
        typeTime(R.id.StartTime, "00:00:02.00");
        typeTime(R.id.EndTime, "00:00:04.00");
        File cut = choose(EXECUTE.CROP);
        // The last logged command belongs to this cut. With the rectangle still covering the full
        // frame, the streams are copied rather than re-encoded.
        List<ShadowLog.LogItem> commands = ShadowLog.getLogsForTag("FFmpeg Command");
        assertTrue(commands.get(commands.size() - 1).msg.contains("-c:v copy -c:a copy"));
        assertEquals("640", Host.probe(cut, "stream=width", "v:0"));
        assertEquals(2.0, duration(cut), 0.3);
    }

    /**
     * Crops to 320x180 over the 2–4 s section, runs the mode, and checks the output width before
     * returning the file.
     */
    private File section(EXECUTE mode) {
        typeSize("320", "180");
        typeTime(R.id.StartTime, "00:00:02.00");
        typeTime(R.id.EndTime, "00:00:04.00");
        File out = choose(mode);
        assertEquals("320", Host.probe(out, "stream=width", "v:0"));
        return out;
    }

    @Test
    public void excludeSectionDropsIt() {
        // 6 s minus the 2 s section leaves 4 s.
        assertEquals(4.0, duration(section(EXECUTE.CROP_EXCLUDE_SECTION)), 0.3);
    }

    @Test
    public void sectionRepeatRepeatsIt() {
        // The 2 s section is added once more: 6 + 2 = 8 s.
        assertEquals(8.0, duration(section(EXECUTE.SECTION_REPEAT)), 0.3);
    }

    @Test
    public void slowMotionStretchesItFourTimes() {
        // The 2 s section stretches to 8 s, and 4 s lies outside it, giving 12 s.
        assertEquals(12.0, duration(section(EXECUTE.SLOW_MOTION)), 0.4);
    }

    @Test
    public void reverseAddsItBackwardsThenForwards() {
        // The section plays forward, backward and forward again: 4 + 3 * 2 = 10 s.
        assertEquals(10.0, duration(section(EXECUTE.REVERSE)), 0.3);
    }

    @Test
    public void slowMotionReversePlaysItSlowBackAndForth() {
        // Slowed four times, the section lasts 8 s and plays three times: 4 + 3 * 8 = 28 s.
        assertEquals(28.0, duration(section(EXECUTE.SLOW_MOTION_REVERSE)), 0.6);
    }

    @Test
    public void subtitleKeepsTheLengthAndDrawsTheText() {
        File out = section(EXECUTE.SUBTITLE);
        // The text is drawn over the video without cutting it, so the length stays 6 s. The
        // command uses the font file copied in setUp.
        assertEquals(6.0, duration(out), 0.3);
        List<ShadowLog.LogItem> commands = ShadowLog.getLogsForTag("FFmpeg Command");
        assertTrue(commands.get(commands.size() - 1).msg.contains("LOTTECASTLE.ttf"));
    }

    @Test
    public void mosaicKeepsTheFullFrameAndLength() {
        // The mosaic covers only the 320x180 area, so the output keeps the full 640 width and
        // length.
        typeSize("320", "180");
        File out = choose(EXECUTE.MOSAIC);
        assertEquals("640", Host.probe(out, "stream=width", "v:0"));
        assertEquals(6.0, duration(out), 0.3);
    }

    @Test
    public void simpleChoiceReturnsTheCurrentFile() {
        // SIMPLE_CHOICE hands back the file it was given, with no processing.
        File out = choose(EXECUTE.SIMPLE_CHOICE);
        assertEquals("crop.mp4", out.getName());
    }

    @Test
    public void aSilentVideoIsCutWithoutAudio() {
        // With no audio track, the probe for audio streams returns an empty string.
        open(Host.video("silent.mp4", 640, 360, 6, false));
        File out = section(EXECUTE.CROP_EXCLUDE_SECTION);
        assertEquals(4.0, duration(out), 0.3);
        assertEquals("", Host.probe(out, "stream=codec_type", "a"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shotSavesTheFrameAsAJpegInTheStore() {
        // The shot is stored as an image in MediaStore; the test waits until exactly one image is
        // listed.
        activity.findViewById(R.id.btnShot).performClick();
        Host.waitUntil(() -> MediaStoreUtil.getImages(activity).size() == 1);
        File jpeg = new File(MediaStoreUtil.getImages(activity).get(0).getFilePath());
        assertEquals("mjpeg", Host.probe(jpeg, "stream=codec_name", "v:0"));
        assertEquals("640", Host.probe(jpeg, "stream=width", "v:0"));

        // Past 35.8 minutes the time in microseconds no longer fits an int: the frame is still
        // the one shown, white here, not the black one at the start.
        open(Host.ffmpeg("-f", "lavfi", "-i", "color=black:size=64x36:rate=1,drawbox=c=white:t=fill:enable='gte(t,2100)'",
                "-t", "2200", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                new File(Environment.getExternalStorageDirectory(), "Movies/long.mp4").getAbsolutePath()));
        // 2160000 ms is 36 minutes, past the 2100 s mark where the frame turns white. In
        // microseconds that is 2,160,000,000, above the int limit of 2,147,483,647.
        player().seekTo(2160000);
        Host.waitUntil(() -> text(R.id.TimerStart).startsWith("00:36:"));
        activity.findViewById(R.id.btnShot).performClick();
        // Waits for a second stored image, the late shot, and checks that its centre pixel is
        // white.
        File late = Host.stored(() -> MediaStoreUtil.getImages(activity), 2);
        Host.assertCentre(late, 0xffffff);
    }
}
