/*
 * Wraps one ExoPlayer instance for previewing a video or audio file, with an optional surface,
 * looping playback and an optional clip range. setDataSource turns a path, URI or MediaStoreItem
 * into a MediaItem, picks a video scaling mode from the video's size and rotation, and calls
 * initPlayer, which releases any previous player and builds, prepares and starts a new one. Once
 * play or updateSeekBar runs with a media seek bar attached, a main-thread task posts every 10 ms
 * to move the seek bar, keep the position inside startPosition/endedPosition and report formatted
 * times to the MediaPlayerListener. The static write method trims a URI into an MP4 file with
 * Transformer.
 */
package com.simple.apps.video.editor.exoplayer;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.SeekBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.transformer.ProgressHolder;
import com.google.android.exoplayer2.transformer.Transformer;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;
import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.util.LogUtil;
import com.simple.apps.video.editor.util.media.MediaStoreItem;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;
import com.simple.apps.video.editor.widget.VerticalSeekBar;

import java.util.Locale;

public class ExoMediaPlayer {

	private Context context;
	private SimpleExoPlayer player;
	private MediaPlayerListener playerListener;
	/**
	 * Kept here so the volume survives initPlayer building a new player.
	 */
	private float volume = 1f;
	private int videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
	private int currentWindowIndex;
	private long currentPosition;
	private Uri uri;
	private MediaType mediaType = MediaType.VIDEO;

	private SurfaceHolder holder;
	private PlayerMessage playerMessage;

	/**
	 * Single instance handed out by getInstance.
	 */
	private static ExoMediaPlayer shared;

	/**
	 * Range in ms that the update task enforces; 0 for endedPosition means no end limit.
	 */
	public long startPosition;
	public long endedPosition;

	private SeekBar mediaSeekBar;
	/**
	 * Maximum of the media seek bar, so progress runs 0 to 1000 over the whole duration.
	 */
	public static int SEEKBAR_PERCENTAGE = 1000;

	private SeekBar soundSeekBar;
	public long getDuration() {
		// ExoPlayer reports an unknown duration as a negative value, which is turned into 0 here.
		long result = player != null ? player.getDuration() : 0;
		return result >= 0 ? result : 0;
	}
	
	public ExoMediaPlayer(Context context) {
		this(context, null);
	}

	public ExoMediaPlayer(Context context, SurfaceHolder holder) {
		this.context = context;
		this.holder = holder;
	}

	public static ExoMediaPlayer getInstance(Context context) {
		return getInstance(context, null);
	}

	/**
	 * Only the first call creates the instance; later calls return it and ignore their context and
	 * holder.
	 */
	public static ExoMediaPlayer getInstance(Context context, SurfaceHolder holder) {
		if (shared == null) {
			shared = new ExoMediaPlayer(context, holder);
		}
		return shared;
	}

	public void setDataSource(String path) {
		setDataSource(0, 0, path);
	}

	public void setDataSource(long startPosition, long endedPosition, String path) {
		// An empty path becomes a null URI, which MediaItem.Builder still receives.
		Uri uri = TextUtils.isEmpty(path) ? null : Uri.parse(path);
		setDataSource(startPosition, endedPosition, uri, this.mediaType);
	}

	public void setDataSource(Uri uri) {
		setDataSource(uri, this.mediaType);
	}

	public void setDataSource(long startPosition, long endedPosition, Uri uri) {
		setDataSource(startPosition, endedPosition, uri, this.mediaType);
	}

	public void setDataSource(MediaStoreItem item) {
		setDataSource(0, 0, item);
	}
	
	/**
	 * Uses the item's URI when it has one, else its file path; if either step throws, it retries
	 * with a content URI that MediaStoreUtil looks up for the path.
	 */
	public void setDataSource(long startPosition, long endedPosition, MediaStoreItem item) {
		String path = item.getFilePath();
		
		try {
			Uri uri = item.getUri();
			if (uri != null) {
				setDataSource(startPosition, endedPosition, uri);
			} else {
				setDataSource(startPosition, endedPosition, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			setDataSource(startPosition, endedPosition, MediaStoreUtil.getContentUri(this.context, path));
		}
		
	}

	public void setDataSource(Uri uri, MediaType mediaType) {
		setDataSource(0, 0, uri, mediaType);
	}

	public void setDataSource(long startPosition, long endedPosition, Uri uri, MediaType mediaType) {
		// The media item below is clipped to the range, so the player's positions count from the
		// clip's start and stay inside it; the update task's own range check is left off.
		this.startPosition = 0;
		this.endedPosition = 0;
		this.uri = uri;

		// A null type keeps the previous media type.
		if (mediaType != null) {
			this.mediaType = mediaType;
		}

		boolean isLandscapeMode = true;
		if (mediaType == MediaType.VIDEO) {
			Point size = MediaStoreUtil.getVideoSize(this.context, uri);
			isLandscapeMode = size.x >= size.y;
			if (isLandscapeMode) {
				this.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
			} else {
				// portrait video stored sideways is scaled to fit instead of cropped
				boolean isSideways = MediaStoreUtil.isVideoRotated(this.context, uri);
				if (isSideways) {
					this.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;
				} else {
					this.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
				}
			}
		}

		MediaItem.Builder builder = new MediaItem.Builder();
		builder.setUri(uri);
		// Zero or negative values leave that clip bound unset, so 0/0 plays the whole file.
		if (startPosition > 0) {
			builder.setClipStartPositionMs(startPosition);
		}
		if (endedPosition > 0) {
			builder.setClipEndPositionMs(endedPosition);
		}
		MediaItem mediaItem = builder.build();

		initPlayer(mediaItem);
	}

	private void initPlayer(MediaItem mediaItem) {
		// Releases the previous player first, so each player is freed before the next is built.
		release();

		if (this.context == null || mediaItem == null) {
			return;
		}
		
		// If building with the custom data source factory throws, a player with default settings
		// is built instead.
		try {
			final DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this.context, Util.getUserAgent(this.context, this.context.getResources().getString(R.string.app_name)));
			final DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
			player = new SimpleExoPlayer.Builder(this.context)
					.setMediaSourceFactory(mediaSourceFactory)
					.build();
		} catch (Exception e) {
			e.printStackTrace();
			player = new SimpleExoPlayer.Builder(this.context).build();
		}
		
		
		if (player.getMediaItemCount() > 0) {
			player.clearMediaItems();
		}
		
		// If setMediaItem throws, the item is wrapped in a progressive media source and set
		// directly.
		try {
			player.setMediaItem(mediaItem);
		} catch (Exception e) {
			e.printStackTrace();

			try {
				DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this.context, Util.getUserAgent(this.context, this.context.getResources().getString(R.string.app_name)));
				ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
				player.setMediaSource(mediaSource);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		player.setVolume(volume);
		// Repeat-all makes the single item loop without end; the listener later sees each loop as
		// a new start.
		player.setForegroundMode(true);
		player.setRepeatMode(Player.REPEAT_MODE_ALL);
		player.setSeekParameters(SeekParameters.DEFAULT);

		// Surface, scaling mode and frame listener are set only for video; audio gets none of
		// them.
		if (this.mediaType == MediaType.VIDEO) {
			if (this.holder != null) {
				player.setVideoSurfaceHolder(this.holder);
			}
			player.setVideoScalingMode(videoScalingMode);
			player.setVideoFrameMetadataListener(new VideoFrameMetadataListener() {
				@Override
				public void onVideoFrameAboutToBeRendered(
						long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
				}

			});
		}

		// Removing before adding keeps the listener from being registered twice on the player.
		if (playerListener != null) {
			player.removeListener(playerListener);
			player.addListener(playerListener);
		}

		// Prepares and starts at once, so every setDataSource call begins playing.
		player.prepare();
		player.play();
	}

	public SimpleExoPlayer getPlayer() {
		return player;
	}

	/**
	 * Cancels any earlier message, so at most one is pending; a position of 0 or less only
	 * cancels.
	 */
	public void setPlayerMessage(long position, PlayerMessage.Target target) {
		if (player == null) {
			return;
		}

		if (playerMessage != null) {
			playerMessage.cancel();
			playerMessage = null;
		}

		if (position > 0) {
			playerMessage = player.createMessage(target);
			// Delivered to the target on the main thread when playback reaches the position; since
			// it is not deleted after delivery, it fires again on each loop.
			playerMessage.setLooper(Looper.getMainLooper());
			playerMessage.setPosition(position);
			playerMessage.setType(0);
			playerMessage.setPayload(null);
			playerMessage.setDeleteAfterDelivery(false);
			playerMessage.send();
		}
	}

	public float getVolume() {
		if (player != null) {
			this.volume = player.getVolume();
		}
		return this.volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;

		if (this.player != null) {
			this.player.setVolume(volume);
		}
	}

	/**
	 * Keeps the window index and target position in the fields that pause and release also write.
	 */
	public void seekTo(long position) {
		if (player != null) {
			currentWindowIndex = player.getCurrentWindowIndex();
			currentPosition = position;
			player.seekTo(position);
		}
	}

	public long getCurrentPosition() {
		if (player != null) {
			return player.getCurrentPosition();
		}
		return 0;
	}

	public boolean isPlaying() {
		return player != null ? player.isPlaying() : false;
	}

	public void play() {
		play(0, 0);
	}

	/**
	 * After release the player is null, so it is rebuilt from the last URI and media type; the
	 * clip bounds passed here apply only to that rebuild.
	 */
	public void play(long startPosition, long endedPosition) {
		if (this.player == null) {
			setDataSource(startPosition, endedPosition, this.uri, this.mediaType);
		}

		if (this.player == null) {
			return;
		}

		if (!isPlaying()) {
			this.player.play();
		}

		// Applies the scaling mode chosen by the last setDataSource, which the public
		// setVideoScalingMode does not store.
		player.setVideoScalingMode(videoScalingMode);

		// Restarts the progress task, which runs only if a media seek bar is attached.
		updateSeekBar();
	}

	public void pause() {
		if (handler != null) {
			handler.removeCallbacks(updateTimeTask);
		}

		if (player != null) {
			currentWindowIndex = player.getCurrentWindowIndex();
			currentPosition = player.getCurrentPosition();
			player.pause();
		}
	}

	/**
	 * Stops the progress task before freeing the player so the task never polls a released player.
	 */
	public void release() {
		if (handler != null) {
			handler.removeCallbacks(updateTimeTask);
		}
		if (player != null) {
			currentWindowIndex = 0;
			currentPosition = 0;
			player.pause();
			player.stop();
			player.release();
			player = null;
		}
	}

	/**
	 * Applies to the current player only; initPlayer and play later apply the stored mode again.
	 */
	public void setVideoScalingMode(int videoScalingMode) {
		if (player != null) {
			player.setVideoScalingMode(videoScalingMode);
		}
	}

	public SeekBar getMediaSeekBar() {
		return mediaSeekBar;
	}

	public void setMediaSeekBar(final SeekBar seekBar) {
		if (seekBar != null) {
			mediaSeekBar = seekBar;
			seekBar.setProgress(0);
			seekBar.setMax(SEEKBAR_PERCENTAGE);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Stops the progress task so it does not move the thumb while the user drags.
					handler.removeCallbacks(updateTimeTask);
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// For a VerticalSeekBar, every progress change made while it is pressed seeks,
					// not only changes made by a drag; the update task's own changes do not.
					if (fromUser || (seekBar instanceof VerticalSeekBar && seekBar.isPressed())) {
						// Maps progress to whole seconds, e.g. progress 250 of a 120000 ms file
						// gives 30000 ms.
						int position = getPosition(progress, getDuration(), SEEKBAR_PERCENTAGE);
						seekTo(position);

						long currentPosition = getCurrentPosition();
						curTime = getFormat(currentPosition);
						
						if (playerListener != null) {
							playerListener.onProgressUpdate(ExoMediaPlayer.this, currentPosition, curTime, endTime);
						}
					}
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Seeks once more to the final thumb position and then restarts the progress
					// task.
					handler.removeCallbacks(updateTimeTask);
					int progress = seekBar.getProgress();
					int position = getPosition(progress, getDuration(), SEEKBAR_PERCENTAGE);
					seekTo(position);
					updateSeekBar();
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
	 * Delay in ms between runs of the progress task.
	 */
	private int taskTime = 10;
	private String curTime;
	private String endTime;
	/**
	 * Bound to the main looper, so the progress task and seek bar updates run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable updateTimeTask = new Runnable() {
		public void run() {
			try {
				long totalDuration = getDuration();
				long currentDuration = getCurrentPosition();

				// keep playback inside the start/end range, looping back near the end
				if (startPosition > currentDuration) {
					seekTo(startPosition);
				} else if (endedPosition > 0 && endedPosition <= currentDuration + 500) {
					seekTo(startPosition);
				}

				if (mediaSeekBar != null) {
					int progress = getProgress(currentDuration, totalDuration, SEEKBAR_PERCENTAGE);
					mediaSeekBar.setProgress(progress);
				}

				curTime = getFormat(currentDuration);
				endTime = getFormat(totalDuration);
				
				if (playerListener != null) {
					playerListener.onProgressUpdate(ExoMediaPlayer.this, currentDuration, curTime, endTime);
				}
				
				// Reposts itself only after a full run; an exception in the run skips this line
				// and the task stops until updateSeekBar is called again.
				handler.postDelayed(this, taskTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public void updateSeekBar() {
		// Removing first keeps a single copy of the task queued.
		handler.removeCallbacks(updateTimeTask);
		if (mediaSeekBar != null) {
			handler.postDelayed(updateTimeTask, taskTime);
		}
	}

	public SeekBar getSoundSeekBar() {
		return soundSeekBar;
	}

	public void setSoundSeekBar(final SeekBar seekBar) {
		if (seekBar != null) {
			soundSeekBar = seekBar;
			// Progress 0 to 10 maps to volume in steps of 0.1, e.g. 7 gives 0.7; it starts at full
			// volume.
			seekBar.setProgress(10);
			seekBar.setMax(10);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// On a VerticalSeekBar every progress change sets the volume, including
					// changes not made by the user.
					if (fromUser || seekBar instanceof VerticalSeekBar) {
						setVolume(progress * 0.1f);
					}
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					float volume = seekBar.getProgress() * 0.1f;
					setVolume(volume);
				}
			});
		}
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public MediaType getMediaType() {
		return this.mediaType;
	}

	/**
	 * Moves the listener from any current player; initPlayer attaches it to each new player.
	 */
	public void setPlayerListener(MediaPlayerListener listener) {
		if (player != null && playerListener != null) {
			player.removeListener(playerListener);
		}
		playerListener = listener;
		if (player != null && playerListener != null) {
			player.addListener(playerListener);
		}
	}
	
	public static void write(Context context, Uri uri, long startPositionMs, long endPositionMs, final String path, Transformer.Listener listener) {
		boolean removeAudio = false;
		boolean flattenForSlowMotion = false;
		write(context, uri, startPositionMs, endPositionMs, path, removeAudio, flattenForSlowMotion, listener);
	}

	public static void write(Context context, Uri uri, long startPositionMs, long endPositionMs, final String path, boolean removeAudio, boolean flattenForSlowMotion, Transformer.Listener listener) {
		LogUtil.e("write", "outputPath : " + path);

		// Below API 18 nothing runs and the listener is never called.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final Transformer transformer = new Transformer.Builder()
					.setContext(context)
					.setRemoveAudio(removeAudio)
					.setFlattenForSlowMotion(flattenForSlowMotion)
					.setOutputMimeType(MimeTypes.VIDEO_MP4)
					.setListener(listener)
					.build();
			
			try {
				MediaItem.Builder builder = new MediaItem.Builder();
				builder.setUri(uri);
				// Both clip bounds are always set, so the output holds only startPositionMs to
				// endPositionMs of the source.
				builder.setClipStartPositionMs(startPositionMs);
				builder.setClipEndPositionMs(endPositionMs);
				MediaItem mediaItem = builder.build();

				transformer.startTransformation(mediaItem, path);

				final ProgressHolder progressHolder = new ProgressHolder();
				// The no-argument Handler binds to the calling thread's Looper, so write must be
				// called on a thread that has one.
				final Handler handler = new Handler();
				// poll the transformation progress every 500 ms until no transformation is left
				handler.post(new Runnable() {
					@Override
					public void run() {
						final int progressState = transformer.getProgress(progressHolder);
						LogUtil.e("ProgressHolder", "progress : " + progressHolder.progress);

						if (progressState != Transformer.PROGRESS_STATE_NO_TRANSFORMATION) {
							handler.postDelayed(this, 500);
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				// Failures from starting the transformation reach the listener with a null media
				// item.
				if (listener != null) {
					listener.onTransformationError(null, e);
				}
			}
		}

	}

	public enum MediaType {
		VIDEO, AUDIO;
	}
	
	public interface MediaPlayerListener extends Player.Listener {
		public void onProgressUpdate(ExoMediaPlayer player, long currentDuration, String curTime, String endTime);
	}

	public static String getFormat(long duration) {
		return getFormat(duration, "%02d:%02d:%05.2f");
	}

	/**
	 * Hours, minutes and fractional seconds come from the same duration, e.g. 3723450 ms gives 1,
	 * 2 and about 3.45, formatted as 01:02:03.45.
	 */
	public static String getFormat(long duration, String format) {
		long durationSeconds = duration / 1000;
		long dh = durationSeconds / 3600;
		long dm = durationSeconds / 60 % 60;
		float os = (float) duration / 1000;
		
		os = os % 3600;
		os = os % 60;

		return String.format(Locale.US, format, dh, dm, os);
	}

	/**
	 * Works in seconds as floats, e.g. 30000 ms of 120000 ms gives (30 / 120) * 1000 = 250.
	 */
	public static int getProgress(long currentDuration, long totalDuration, int percentage) {
		float cd = (float) currentDuration / 1000;
		float td = (float) totalDuration / 1000;

		return (int) ((cd / td) * percentage);
	}

	public static int getPosition(float progress, float totalDuration, int percentage) {
		float td = totalDuration / 1000;
		// The cast drops the fraction of a second before multiplying, so the result is always a
		// whole number of seconds in ms.
		return ((int) (progress / percentage * td)) * 1000;
	}

}
