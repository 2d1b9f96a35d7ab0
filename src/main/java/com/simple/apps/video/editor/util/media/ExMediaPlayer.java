/*
 * Wraps one Android MediaPlayer for previewing a video or audio clip, with an optional loop window
 * and bound seek and volume bars. Every setDataSource overload funnels into the four-argument one.
 * That one stores the clip and window, then calls initPlayer to release any old player and prepare
 * a fresh, looping one. play starts it, and updateSeekBar posts updateTimeTask on the main thread
 * every 10 ms. That task keeps playback inside startPosition..endedPosition, moves the media bar
 * and reports times to the listener. pause and release cancel the task; release also frees the
 * player, which play rebuilds from the stored uri.
 */
package com.simple.apps.video.editor.util.media;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.SeekBar;

import java.util.Locale;

public class ExMediaPlayer {
    private Context context;
    private MediaPlayer player;
    /**
     * Resolution of the media seek bar: progress runs 0..1000, so one step is a thousandth of the
     * duration. It is public and static, so changing it affects every instance.
     */
    public static int SEEKBAR_PERCENTAGE = 1000;
    /**
     * Gain for both channels, 0..1; it is reapplied to each newly prepared player in initPlayer.
     */
    private float volume = 1f;
    private MediaPlayerListener playerListener;
    private SeekBar mediaSeekBar, soundSeekBar;

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Receives video size changes from the platform player, plus a progress tick carrying the
     * position in milliseconds and both the position and the duration formatted by getFormat.
     */
    public interface MediaPlayerListener extends MediaPlayer.OnVideoSizeChangedListener {
        public void onProgressUpdate(ExMediaPlayer player, long position, String curTime, String endTime);
    }

    /**
     * Works before or after a player exists; initPlayer attaches the listener again for video
     * clips.
     */
    public void setPlayerListener(MediaPlayerListener listener) {
        this.playerListener = listener;
        if (player != null)
            player.setOnVideoSizeChangedListener(listener);
    }

    public enum MediaType {
        VIDEO, AUDIO
    }

    /**
     * Used by setDataSource overloads that take no type; initPlayer sizes and attaches a display
     * only for VIDEO.
     */
    private MediaType mediaType = MediaType.VIDEO;

    public ExMediaPlayer(Context context) {
        this(context, null);
    }


    public ExMediaPlayer(Context context, SurfaceHolder holder) {
        this.context = context;
        this.holder = holder;
    }


    private SurfaceHolder holder;
    private static ExMediaPlayer shared;

    public static ExMediaPlayer getInstance(Context context) {
        return getInstance(context, null);
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their context and
     * holder, so setSurfaceHolder is the way to change the display.
     */
    public static ExMediaPlayer getInstance(Context context, SurfaceHolder holder) {
        if (shared == null) {
            shared = new ExMediaPlayer(context, holder);
        }
        return shared;
    }

    /**
     * Takes effect at the next initPlayer, where it is passed to setDisplay.
     */
    public void setSurfaceHolder(SurfaceHolder holder) {
        this.holder = holder;
    }

    private long currentPosition;
    /**
     * Loop window in milliseconds, enforced by updateTimeTask; an endedPosition of 0 means no
     * upper bound.
     */
    public long startPosition, endedPosition;
    private Uri uri;

    public void setDataSource(String filePath) {
        setDataSource(0, 0, filePath);
    }

    /**
     * An empty or null path becomes a null Uri, which makes initPlayer return without a player.
     */
    public void setDataSource(long startPosition, long endedPosition, String filePath) {
        setDataSource(startPosition, endedPosition, TextUtils.isEmpty(filePath) ? null : Uri.parse(filePath), mediaType);
    }

    public void setDataSource(Uri uri) {
        setDataSource(uri, mediaType);
    }

    public void setDataSource(long startPosition, long endedPosition, Uri uri) {
        setDataSource(startPosition, endedPosition, uri, mediaType);
    }

    public void setDataSource(MediaStoreItem item) {
        setDataSource(0, 0, item);
    }

    /**
     * Prefers the item's Uri over its path; if either step throws, it retries with a content Uri
     * that MediaStoreUtil derives from the path.
     */
    public void setDataSource(long startPosition, long endedPosition, MediaStoreItem item) {
        String filePath = item.getFilePath();
        try {
            Uri uri = item.getUri();
            if (uri != null) setDataSource(startPosition, endedPosition, uri);
            else setDataSource(startPosition, endedPosition, filePath);
        } catch (Exception e) {
            e.printStackTrace();
            setDataSource(startPosition, endedPosition, MediaStoreUtil.getContentUri(context, filePath));
        }
    }

    public void setDataSource(Uri uri, MediaType mediaType) {
        setDataSource(0, 0, uri, mediaType);
    }

    /**
     * A null mediaType keeps the current type. prepare runs synchronously, so this blocks until
     * the clip is ready or fails.
     */
    public void setDataSource(long startPosition, long endedPosition, Uri uri, MediaType mediaType) {
        this.startPosition = startPosition;
        this.endedPosition = endedPosition;
        this.uri = uri;
        if (mediaType != null)
            this.mediaType = mediaType;
        initPlayer(uri);
    }

    private void initPlayer(Uri uri) {
        // Stops and frees any earlier player and cancels progress ticks before anything else.
        release();
        if (context == null || uri == null) return;
        if (player == null)
            player = new MediaPlayer();
        else {
            try {
                if (!player.isPlaying()) {
                    player.start();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        player.reset();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Tries three ways to open the source: the Uri through the context, then the Uri's
            // string as a path, then a content Uri looked up for that string. If all three fail,
            // the error surfaces at prepare below.
            try {
                player.setDataSource(context, uri);
            } catch (Exception e) {
                e.printStackTrace();
                String uriStr = uri.toString();
                try {
                    player.setDataSource(uriStr);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Uri contentUri = MediaStoreUtil.getContentUri(context, uriStr);
                    try {
                        player.setDataSource(context, contentUri);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            if (mediaType == MediaType.VIDEO) {
                Point size = MediaStoreUtil.getVideoSize(context, uri);
                // Landscape or square frames are cropped to fill the surface; portrait frames are
                // fitted whole only when the file is marked rotated, and are otherwise cropped
                // too.
                if (!(size.x < size.y)) {
                    player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                } else {
                    if (MediaStoreUtil.isVideoRotated(context, uri))
                        player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    else
                        player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                }
                player.setDisplay(holder);
                if (playerListener != null)
                    player.setOnVideoSizeChangedListener(playerListener);
            }
            player.setVolume(volume, volume);
            player.setScreenOnWhilePlaying(false);
            // The loop window itself is not handled here; updateTimeTask enforces it.
            player.setLooping(true);
            player.prepare();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (player != null && !player.isPlaying()) {
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            // A player that could not be prepared is dropped, so getPlayer() tells the caller.
            player.release();
            player = null;
        }
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Reads the system music stream level rather than the player's gain and stores it in volume,
     * e.g. level 7 of 15 gives about 0.47; on failure the last value is returned.
     */
    public float getVolume() {
        try {
            if (context != null) {
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                float currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // The stream's index is scaled to the player's 0..1 gain.
                volume = currentVolume / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return volume;
    }

    public void setVolume(float volume) {

        this.volume = volume;
        if (player != null)
            player.setVolume(volume, volume);
    }

    /**
     * Milliseconds; 0 without a player, and negative values from the platform are clamped to 0.
     */
    public long getDuration() {
        long duration = 0;
        if (player != null) {
            duration = player.getDuration();
        }
        return duration < 0 ? 0 : duration;
    }

    /**
     * Position is in milliseconds. Android O and later use SEEK_CLOSEST to land on the closest
     * frame; older platforms only take an int, so the position is narrowed.
     */
    public void seekTo(long position) {
        if (player != null) {
            currentPosition = position;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                player.seekTo(position, MediaPlayer.SEEK_CLOSEST);
            } else {
                player.seekTo((int) position);
            }
        }
    }

    public long getCurrentPosition() {
        long curPosition = 0;
        if (player != null) {
            curPosition = player.getCurrentPosition();
        }
        return curPosition;
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        } else {
            return false;
        }
    }

    public void play() {
        play(0, 0);
    }

    /**
     * The arguments are used only when no player exists, since they then go to setDataSource;
     * play() therefore rebuilds with no loop window after a release.
     */
    public void play(long startPosition, long endedPosition) {
        if (player == null) {
            setDataSource(startPosition, endedPosition, uri, mediaType);
        }
        if (player != null) {
            if (!player.isPlaying())
                player.start();
            // Restarts the progress chain, which also enforces the loop window.
            updateSeekBar();
        }
    }

    /**
     * Stops the progress ticks so the seek bar and listener stay still while paused.
     */
    public void pause() {
        if (handler != null) handler.removeCallbacks(updateTimeTask);
        if (player != null) {
            currentPosition = player.getCurrentPosition();
            player.pause();
        }
    }

    /**
     * A second call only cancels ticks again, since player is null by then.
     */
    public void release() {
        if (handler != null) handler.removeCallbacks(updateTimeTask);
        if (player != null) {
            currentPosition = 0;
            player.stop();
            player.release();
            player = null;
        }
    }

    public SeekBar getMediaSeekBar() {
        return mediaSeekBar;
    }

    /**
     * A null bar is ignored and any earlier bar is kept.
     */
    public void setMediaSeekBar(SeekBar mSeekBar) {
        if (mSeekBar != null) {
            mediaSeekBar = mSeekBar;
            mediaSeekBar.setProgress(0);
            mediaSeekBar.setMax(SEEKBAR_PERCENTAGE);
            mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The bar's progress is turned back into milliseconds, the player seeks there
                    // and the tick chain restarts.
                    handler.removeCallbacks(updateTimeTask);
                    int progress = seekBar.getProgress();
                    long duration = getDuration();
                    long seekPosition = getPosition(progress, duration,
                            SEEKBAR_PERCENTAGE);
                    seekTo(seekPosition);
                    updateSeekBar();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Pausing the ticks keeps them from moving the thumb while the user drags it.
                    handler.removeCallbacks(updateTimeTask);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags seek, because setProgress from updateTimeTask also fires
                    // this callback. endTime is whatever the last tick stored, null before the
                    // first tick.
                    if (fromUser) {
                        long duration = getDuration();
                        long seekPosition = getPosition(progress, duration,
                                SEEKBAR_PERCENTAGE);
                        seekTo(seekPosition);
                        long currentPosition = getCurrentPosition();
                        curTime = getFormat(currentPosition);
                        if (playerListener != null) {
                            playerListener.onProgressUpdate(ExMediaPlayer.this, currentPosition, curTime, endTime);
                        }
                    }
                }
            });
        }
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public void setEndPosition(long endedPosition) {
        this.endedPosition = endedPosition;
    }

    /**
     * Cancelling first keeps a single tick chain running however often this is called; nothing is
     * posted without a media seek bar.
     */
    public void updateSeekBar() {
        handler.removeCallbacks(updateTimeTask);
        if (mediaSeekBar != null) handler.postDelayed(updateTimeTask, taskTime);
    }

    public SeekBar getSoundSeekBar() {
        return soundSeekBar;
    }

    /**
     * Ten steps of 0.1 gain, starting at full volume; e.g. progress 7 sets 0.7 on both channels.
     */
    public void setSoundSeekBar(SeekBar mSoundSeekBar) {
        if (mSoundSeekBar != null) {
            this.soundSeekBar = mSoundSeekBar;
            this.soundSeekBar.setProgress(10);
            soundSeekBar.setMax(10);
            soundSeekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            float soundVolume = 0.1f * seekBar.getProgress();
                            setVolume(soundVolume);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            if (fromUser) {
                                float soundVolume = 0.1f * progress;
                                setVolume(soundVolume);
                            }
                        }
                    });
        }
    }

    /**
     * Tick interval in milliseconds.
     */
    private int taskTime = 10;
    /**
     * Ticks run on the main looper because they update SeekBar views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String curTime, endTime;
    /**
     * Each tick reschedules itself at its end, so an exception stops the chain until updateSeekBar
     * runs again.
     */
    private Runnable updateTimeTask = new Runnable() {
        public void run() {
            try {
                long duration = getDuration();
                long currentPosition = getCurrentPosition();
                // Before the window start, playback jumps to it. With an end set, it jumps back
                // 500 ms early: e.g. with start 2000 and end 10000, at 9600 the check 9600 + 500
                // >= 10000 holds, so it seeks to 2000.
                if (startPosition > currentPosition) {
                    seekTo(startPosition);
                } else if (endedPosition > 0) {
                    if (endedPosition <= currentPosition + 500)
                        seekTo(startPosition);
                }
                if (mediaSeekBar != null) {
                    int progress = getProgress(currentPosition,
                            duration, SEEKBAR_PERCENTAGE);
                    mediaSeekBar.setProgress(progress);
                }
                curTime = getFormat(currentPosition);
                endTime = getFormat(duration);
                if (playerListener != null) {
                    playerListener.onProgressUpdate(ExMediaPlayer.this, currentPosition, curTime, endTime);
                }
                handler.postDelayed(this, taskTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Hours, minutes and seconds with hundredths.
     */
    public static String getFormat(long milliSeconds) {
        return getFormat(milliSeconds, "%02d:%02d:%05.2f");
    }

    /**
     * E.g. 3723450 ms is 3723 s, giving hours 1 and minutes 62 % 60 = 2. Seconds are 3723.45 %
     * 3600 % 60 = 3.45, so the result is 01:02:03.45. Hours are not wrapped at a day.
     */
    public static String getFormat(long milliSeconds, String format) {
        long seconds = milliSeconds / 1000;
        long mins = seconds / 60 % 60;
        long hours = seconds / 3600;
        return String.format(Locale.US, format,
                hours, mins,
                (milliSeconds / 1000f) % 3600 % 60);
    }

    /**
     * Fraction of the duration scaled to maxProgress and truncated, e.g. 30000 of 120000 at 1000
     * gives 250.
     */
    public static int getProgress(long currentPosition,
                                  long duration, int maxProgress) {
        return (int) (((currentPosition / 1000f) / (duration / 1000f)) * maxProgress);
    }

    /**
     * Inverse of getProgress, truncated to whole seconds: 250 of 1000 over 120000 gives 30 s, so
     * 30000 ms; 251 gives 30.12 s, still 30000.
     */
    public static int getPosition(float progress, float duration,
                                  int maxPosition) {
        return (int) ((progress / maxPosition) * (duration / 1000)) * 1000;
    }

}
