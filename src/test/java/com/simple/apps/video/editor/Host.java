package com.simple.apps.video.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.view.Surface;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import android.media.MediaFormat;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.MediaStoreProvider;

/** The host's part for the tests: the media store stand-in, media made with ffmpeg, waiting. */
public class Host {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the media store stand-in, as the phone's system would have it. */
    public static void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * The phone's H.264 decoder, which Robolectric lacks: a plain stand-in that hands each sample
     * on, so that the player prepares, reports the video's size and plays on.
     */
    public static void decoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MimeTypes.VIDEO_H264);
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[3];
        int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                        .setProfileLevels(levels).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        ShadowMediaCodec.addDecoder("host.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        // ExoPlayer keeps the decoders it found before in this process.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * The phone's display, which Robolectric lacks: once the screen's PlayerView has its player,
     * the player gets a surface to render to, as the SurfaceView gives it on a phone.
     */
    public static void display(Activity activity) {
        PlayerView view = activity.findViewById(R.id.exoPlayerView);
        waitUntil(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() != com.google.android.exoplayer2.Player.STATE_IDLE);
        ((SimpleExoPlayer) view.getPlayer()).setVideoSurface(new Surface(new SurfaceTexture(0)));
    }

    /** Runs ffmpeg with the arguments and returns the output file (the last argument). */
    public static File ffmpeg(String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(command).inheritIO().start();
            if (p.waitFor() != 0) throw new AssertionError("ffmpeg failed: " + command);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return new File(args[args.length - 1]);
    }

    /** A test-pattern video of w x h, seconds long, with a sine tone when sound is set. */
    public static File video(String name, int w, int h, int seconds, boolean sound) {
        File file = new File(Environment.getExternalStorageDirectory(), name.contains("/") ? name : "Movies/" + name);
        file.getParentFile().mkdirs();
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=25"));
        if (sound) args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440"));
        args.addAll(Arrays.asList("-t", String.valueOf(seconds), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p"));
        if (sound) args.addAll(Arrays.asList("-c:a", "aac"));
        args.add(file.getAbsolutePath());
        return ffmpeg(args.toArray(new String[0]));
    }

    /** A 3-frame animated GIF of w x h. */
    public static File gif(String name, int w, int h) {
        File file = new File(Environment.getExternalStorageDirectory(), name.contains("/") ? name : "Pictures/" + name);
        file.getParentFile().mkdirs();
        return ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=10", "-frames:v", "3", file.getAbsolutePath());
    }

    /** Puts an existing file into the store's collection, as the phone's scanner would. */
    public static Uri insert(Uri collection, File file, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        return context().getContentResolver().insert(collection, values);
    }

    /** Waits until the store's list holds the entry with that id and returns its file. */
    public static File stored(java.util.function.Supplier<java.util.List<com.simple.apps.video.editor.util.media.MediaStoreItem>> list, long id) {
        waitUntil(() -> list.get().stream().anyMatch(i -> i.getId() == id));
        return new File(list.get().stream().filter(i -> i.getId() == id).findFirst().get().getFilePath());
    }

    /** Lets the main looper and the work threads run until the condition holds (or fails after a minute). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets queued main-looper work (posted delays included) run for the given time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** ffprobe's value for one entry, e.g. probe(f, "stream=width", "v:0"). */
    public static String probe(File file, String entries, String streams) {
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        if (streams != null) command.addAll(Arrays.asList("-select_streams", streams));
        command.addAll(Arrays.asList("-show_entries", entries, "-of", "default=nw=1:nk=1", file.getAbsolutePath()));
        try {
            Process p = new ProcessBuilder(command).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            p.waitFor();
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Asserts that the first frame's centre pixel has the colour (0xRRGGBB), give or take 8 a channel. */
    public static void assertCentre(File file, int colour) {
        File pixel = ffmpeg("-i", file.getAbsolutePath(), "-frames:v", "1", "-vf", "crop=2:2,scale=1:1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", file.getAbsolutePath() + ".rgb");
        byte[] rgb;
        try {
            rgb = java.nio.file.Files.readAllBytes(pixel.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < 3; i++) {
            org.junit.Assert.assertEquals(String.format("%06x", colour), (colour >> (16 - 8 * i)) & 0xff, rgb[i] & 0xff, 8);
        }
    }

    public static androidx.appcompat.app.AlertDialog dialog() {
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    public static void click(androidx.appcompat.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(100);
    }

    /** Types a width and height into the latest dialog's input_scale fields and presses OK. */
    public static void typeSize(String w, String h) {
        androidx.appcompat.app.AlertDialog dialog = dialog();
        ((android.widget.EditText) dialog.findViewById(R.id.editWidth)).setText(w);
        ((android.widget.EditText) dialog.findViewById(R.id.editHeigh)).setText(h);
        click(dialog, androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
    }

    /** The message line of a dialog. */
    public static String message(android.app.Dialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }
}
