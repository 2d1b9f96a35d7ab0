/*
 * Builds the horizontal pager of video previews in the editor's main screen and runs the per-video
 * actions offered on the selected page: remove sound, rotate, crop, save, share and convert to
 * GIF. instantiateItem creates one ViewPagerHolder per page, keyed by position in the holders map.
 * Each holder owns an ExoMediaPlayer when enough codec instances exist, or uses the shared
 * instance otherwise. setPrimaryItem records selectedIdx and resumes that holder after a short
 * delay; onPause, onResume and onDestory act through the same map. onItemClick reads selectedIdx
 * to pick the item, then hands encoding to FFmpegUtil, and GIF conversion walks all items in order
 * through processing.
 */
package com.simple.apps.video.editor.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoSize;
import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.activity.CommonActivity;
import com.simple.apps.video.editor.activity.CropActivity;
import com.simple.apps.video.editor.activity.MainActivity;
import com.simple.apps.video.editor.exoplayer.ExoMediaPlayer;
import com.simple.apps.video.editor.util.AdmobUtil;
import com.simple.apps.video.editor.util.CommonUtil;
import com.simple.apps.video.editor.util.FFmpegUtil;
import com.simple.apps.video.editor.util.FileUtil;
import com.simple.apps.video.editor.util.LogUtil;
import com.simple.apps.video.editor.util.StorageUtil;
import com.simple.apps.video.editor.util.media.ExMediaPlayer;
import com.simple.apps.video.editor.util.media.MediaScanUtil;
import com.simple.apps.video.editor.util.media.MediaStoreCallback;
import com.simple.apps.video.editor.util.media.MediaStoreItem;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;
import com.simple.apps.video.editor.widget.Preview;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ViewPagerAdapter extends PagerAdapter {

    /**
     * Quality levels for GIF conversion. A spinner position is used directly as an ordinal here,
     * and processing picks one of five ffmpeg command templates from the value.
     */
    public enum Quality {
        DEFAULT, LOW_CAPACITY, LOW_NOISE, HIGH, ULTRA_HIGH;
    }

    /**
     * Target frame rates for GIF conversion, each holding the ffmpeg filter prefix it adds. The
     * trailing comma lets the prefix sit directly in front of the scale filter. DEFAULT holds an
     * empty prefix, and processing then derives the rate from the source instead.
     */
    public enum Frame {
        // @formatter:off
        DEFAULT      ( ""),
        Frame_25     ( "fps=25,"),
        Frame_20     ( "fps=20,"),
        Frame_15     ( "fps=15,"),
        Frame_10     ( "fps=10,"),
        Frame_09     ( "fps=9,"),
        Frame_08     ( "fps=8,"),
        Frame_07     ( "fps=7,"),
        Frame_06     ( "fps=6,"),
        Frame_05     ( "fps=5,"),
        Frame_04     ( "fps=4,"),
        Frame_03     ( "fps=3,"),
        Frame_02     ( "fps=2,"),
        Frame_01     ( "fps=1,");
        // @formatter:on

        private final String frame;

        /**
         * Stores the filter prefix that getFrame returns unchanged.
         */
        private Frame(final String frame) {
            this.frame = frame;
        }

        public String getFrame() {
            return frame;
        }

    }

    /**
     * Main-thread handler used to post the deferred page resizes and the debounced resume of the
     * selected page.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Position of the page the pager last made primary. It stays -1 until the first setPrimaryItem
     * call, and onItemClick, onPause and onResume all index by it.
     */
    public int selectedIdx = -1;

    private CommonActivity activity;
    private ArrayList<MediaStoreItem> items;

    /**
     * True when each item can have its own player. With 3 items and 4 codec instances, 4 >= 3 + 1
     * holds, so holders get private players that pause and resume in place. With 3 instances the
     * check fails, and all holders share one player that is released and reloaded on every switch.
     */
    public boolean supported;
    /**
     * Number of codec instances available. If 0 or below when items arrive, it is replaced by
     * MediaStoreUtil.getMaxCodecInstances().
     */
    public int supportedInstances;

    /**
     * Page views and their holders, keyed by pager position. destroyItem drops both entries for a
     * position, while onDestory swaps the holder map for an empty one.
     */
    private SparseArray<View> views = new SparseArray<>();
    private SparseArray<ViewPagerHolder> holders = new SparseArray<>();

    /**
     * The last GIF options chosen in the convert dialog. They outlive the dialog, so reopening it
     * restores the same spinner positions.
     */
    private Frame mFrame = Frame.DEFAULT;
    private Quality mQuality = Quality.DEFAULT;

    /**
     * Uses the given instance count when it is positive. Otherwise it queries the codec limit and
     * also stores that limit on MainActivity. With null items, supported stays false and
     * supportedInstances stays at its default 0.
     */
    public ViewPagerAdapter(final CommonActivity activity, final ArrayList<MediaStoreItem> items, int supportedInstances) {
        // Cancels any pending resume and releases all holders before the new list is taken.
        onDestory();
        this.activity = activity;
        this.items = items;
        if (this.items != null) {
            if (supportedInstances <= 0) {
                supportedInstances = MediaStoreUtil.getMaxCodecInstances();
                try {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).supportedInstances = supportedInstances;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.supportedInstances = supportedInstances;
            // One instance more than the item count is needed before players are made private.
            this.supported = this.supportedInstances >= this.items.size() + 1;
        }
    }

    /**
     * Swaps in a new list after releasing every current holder. An already known instance count is
     * kept, and only a count of 0 or below is queried again.
     */
    public void setItems(final ArrayList<MediaStoreItem> items) {
        onDestory();
        this.items = items;
        if (this.items != null) {
            if (this.supportedInstances <= 0) {
                this.supportedInstances = MediaStoreUtil.getMaxCodecInstances();
                try {
                    if (this.activity instanceof MainActivity) {
                        ((MainActivity) this.activity).supportedInstances = supportedInstances;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Recomputed for the new size, so a longer list can turn private players off for
            // holders created from now on.
            this.supported = this.supportedInstances >= this.items.size() + 1;
        }
        // The holder map is empty after onDestory, so this mostly reaches the pager's own refresh
        // and leads it to rebuild the pages.
        notifyDataSetChanged();
    }

    public ArrayList<MediaStoreItem> getItems() {
        return items;
    }

    /**
     * Returns the adapter's own list, not a copy, with the entry at selectedIdx replaced in place.
     * The caller and the adapter therefore see the same change. A null list, an empty list or a
     * null replacement returns the list untouched.
     */
    public ArrayList<MediaStoreItem> getReplaceItems(final MediaStoreItem replaceItem) {
        ArrayList<MediaStoreItem> result = items;
        if (result != null && result.size() > 0 && replaceItem != null) {
            result.remove(selectedIdx);
            result.add(selectedIdx, replaceItem);
        }
        return result;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Inflates the page, adds it to the pager, and records both view and holder under the
     * position. The holder constructor already picks a private or shared player. Whether the item
     * has sound is decided now, through a readable file path when one exists and through the
     * content URI otherwise. The view itself is returned as the page key, which isViewFromObject
     * relies on.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.recycle_view_items, viewGroup, false);
        viewGroup.addView(view);
        views.put(position, view);

        final ViewPagerHolder holder = new ViewPagerHolder(view, items.get(position));
        holders.put(position, holder);

        MediaStoreItem videoItem = items.get(position);
        String path = MediaStoreItem.getReadableFilePath(activity, videoItem);
        videoItem.setHasSound(TextUtils.isEmpty(path) ? MediaStoreUtil.hasAudio(activity, videoItem.getUri()) : MediaStoreUtil.hasAudio(activity, path));
        // The size fit runs later on the main thread, when the parent FrameLayout's width and
        // height are read. Errors in it are only printed, so a failed measurement leaves the page
        // at its layout size.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MediaStoreItem.isValid(holder.videoItem)) {
                        try {
                            MainActivity activity = (MainActivity) ViewPagerAdapter.this.activity;
                            Point videoSize = MediaStoreUtil.getVideoSize(activity, holder.videoItem);
                            // The shared CommonActivity.videoSize is overwritten only while the
                            // main screen's scale is DEFAULT.
                            if (activity.mScaleCur == MainActivity.Scale.DEFAULT) {
                                CommonActivity.videoSize = videoSize;
                            }
                            int maxWidth = holder.parent.getWidth();
                            int maxHeight = holder.parent.getHeight();
                            // Fits the video inside the parent while keeping its aspect ratio. For
                            // a 1080x1920 parent and a 1920x1080 video, scale = min(0.5625, 1.777)
                            // = 0.5625, giving 1080x607 after truncation.
                            float scale = Math.min(maxWidth / (float) videoSize.x, maxHeight / (float) videoSize.y);
                            int resizeWidth = (int) (videoSize.x * scale);
                            int resizeHeight = (int) (videoSize.y * scale);
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.exoPlayerView.getLayoutParams();
                            lp.width = resizeWidth;
                            lp.height = resizeHeight;
                            lp.gravity = Gravity.CENTER;
                            holder.exoPlayerView.setLayoutParams(lp);
                            // The same centred params go to both the ExoPlayer view and the
                            // SurfaceView, so either player draws over the same area.
                            holder.surfaceView.setLayoutParams(lp);
                            showSize(holder, holder.videoItem, videoSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * The pager calls this repeatedly for the same page, so an unchanged position returns at once.
     * A new position becomes selectedIdx, and the sound controls are shown only when the item has
     * audio. The holder is resumed after 10 ms.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, final int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);

        View view = (View) object;
        if (selectedIdx == position) {
            return;
        }
        selectedIdx = position;

        try {
            MediaStoreItem videoItem = items.get(position);
            LinearLayout soundParent = activity.findViewById(R.id.soundParent);
            soundParent.setVisibility(videoItem.isHasSound() ? View.VISIBLE : View.GONE);
            // A single runnable is created once and reused. Removing it before posting debounces
            // quick swipes, so only the last selected page is resumed.
            if (runnable == null) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A page whose holder is gone (dropped with the map) has nothing to resume.
                        ViewPagerHolder holder = holders.get(selectedIdx);
                        if (holder != null) holder.onResume();
                    }
                };
            }
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 10l);
        } catch (Exception e) {
            e.printStackTrace();
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup viewGroup, int position, @NonNull Object view) {
        try {
            if (holders != null) {
                // The player is released before the holder and view are dropped for this position.
                // A page made before the map was replaced has no holder, but its view still goes.
                ViewPagerHolder holder = holders.get(position);
                if (holder != null) holder.onRelease();
                holders.remove(position);

                viewGroup.removeView((View) view);
                views.remove(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // The page title is the item's file path and may be null.
        return items.get(position).getFilePath();
    }

    /**
     * Rebinds every live holder to the entry now at its position in items. Sound detection and the
     * deferred size fit run again, as in instantiateItem. The item list must still have an entry
     * at each holder's key.
     */
    @Override
    public void notifyDataSetChanged() {
        // Each live holder is visited with its key, which is the page position used to read items.
        for (int i = 0; i < holders.size(); i++) {
            final ViewPagerHolder holder = holders.valueAt(i);
            if (holder == null) {
                continue;
            }
            MediaStoreItem videoItem = items.get(holders.keyAt(i));
            String path = MediaStoreItem.getReadableFilePath(activity, videoItem);
            videoItem.setHasSound(TextUtils.isEmpty(path) ? MediaStoreUtil.hasAudio(activity, videoItem.getUri()) : MediaStoreUtil.hasAudio(activity, path));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MediaStoreItem.isValid(holder.videoItem)) {
                            try {
                                MainActivity activity = (MainActivity) ViewPagerAdapter.this.activity;
                                Point videoSize = MediaStoreUtil.getVideoSize(activity, holder.videoItem);
                                if (activity.mScaleCur == MainActivity.Scale.DEFAULT) {
                                    CommonActivity.videoSize = videoSize;
                                }
                                int maxWidth = holder.parent.getWidth();
                                int maxHeight = holder.parent.getHeight();
                                float scale = Math.min(maxWidth / (float) videoSize.x, maxHeight / (float) videoSize.y);
                                int resizeWidth = (int) (videoSize.x * scale);
                                int resizeHeight = (int) (videoSize.y * scale);
                                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.exoPlayerView.getLayoutParams();
                                lp.width = resizeWidth;
                                lp.height = resizeHeight;
                                lp.gravity = Gravity.CENTER;
                                holder.exoPlayerView.setLayoutParams(lp);
                                holder.surfaceView.setLayoutParams(lp);
                                showSize(holder, holder.videoItem, videoSize);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Only the holder's item reference changes here; the new item plays on the holder's
            // next onResume.
            holder.setItem(videoItem);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Resumes the selected holder with its current item. When no holder exists for selectedIdx,
     * the resulting exception is caught and printed.
     */
    public void onResume() {
        try {
            holders.get(selectedIdx).onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With private players the selected page is paused. Without them, the shared player is
     * released; onResume sets its data source again.
     */
    public void onPause() {
        try {
            ViewPagerHolder holder = holders.get(selectedIdx);
            // A private player keeps its position through a pause. The shared one is released so
            // another page can take it.
            if (supported) {
                holder.onPause();
            } else {
                holder.onRelease();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable runnable;

    /**
     * Releases every holder's players and replaces the holder map. views is left as it is, and
     * destroyItem later removes those pages' views.
     */
    public void onDestory() {
        // A resume still pending for this adapter would find no holder once they are dropped.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        for (int i = 0; i < holders.size(); i++) {
            ViewPagerHolder holder = holders.valueAt(i);
            if (holder != null) {
                holder.onRelease();
            }
        }
        holders = new SparseArray<>();
    }

    /**
     * Wraps one page: its preview views, the ExoMediaPlayer that draws into the PlayerView, and an
     * optional ExMediaPlayer bound to the SurfaceView. Its lifecycle is onResume to play, onPause
     * to keep position, and onRelease to free the player. The adapter's supported flag picks
     * between the first two when the page is left.
     */
    public class ViewPagerHolder {

        private Handler handler = new Handler(Looper.getMainLooper());
        private final FrameLayout parent;
        private final Preview preview;
        private final SurfaceView surfaceView;
        private final PlayerView exoPlayerView;
        private final TextView txtSize;

        private ExoMediaPlayer videoPlayer;
        private ExMediaPlayer mediaPlayer;

        /**
         * The item this page plays. It is replaced by the constructor, setItem and onResume(item,
         * resize).
         */
        private MediaStoreItem videoItem = new MediaStoreItem();

        public ViewPagerHolder(View view, MediaStoreItem item) {
            parent = view.findViewById(R.id.parent);
            preview = view.findViewById(R.id.Preview);
            surfaceView = view.findViewById(R.id.surfaceView);
            exoPlayerView = view.findViewById(R.id.exoPlayerView);
            txtSize = view.findViewById(R.id.txtSize);

            videoItem = item;
            // With supported set, each page creates its own player. Otherwise every page gets the
            // same ExoMediaPlayer instance, which is why leaving a page must release it.
            videoPlayer = supported ? new ExoMediaPlayer(activity) : ExoMediaPlayer.getInstance(activity);
            videoPlayer.setMediaType(ExoMediaPlayer.MediaType.VIDEO);
            videoPlayer.setPlayerListener(new ExoMediaPlayer.MediaPlayerListener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    String stateString = "UNKNOWN_STATE             -";

                    // Maps the ExoPlayer state constant to a padded label used only in the log
                    // line. Playback itself is not changed here.
                    switch (state) {
                        case ExoPlayer.STATE_BUFFERING:
                            stateString = "ExoPlayer.STATE_BUFFERING -";
                            break;
                        case ExoPlayer.STATE_ENDED:
                            stateString = "ExoPlayer.STATE_ENDED     -";
                            break;
                        case ExoPlayer.STATE_IDLE:
                            stateString = "ExoPlayer.STATE_IDLE      -";
                            break;
                        case ExoPlayer.STATE_READY:
                            stateString = "ExoPlayer.STATE_READY     -";
                            break;
                        default:
                            break;
                    }
                    LogUtil.e("onPlaybackStateChanged", "event state:" + stateString);
                }

                @Override
                public void onVideoSizeChanged(final VideoSize mediaSize) {
                    if (mediaSize != null) {
                        LogUtil.e("onVideoSizeChanged", "width:" + mediaSize.width + ", height:" + mediaSize.height + ", unappliedRotationDegrees:" + mediaSize.unappliedRotationDegrees + ", pixelWidthHeightRatio:" + mediaSize.pixelWidthHeightRatio);
                    }
                    // Only logs the duration once the size is known. The listener never changes
                    // playback.
                    if (videoPlayer != null) {
                        float duration = videoPlayer.getDuration();
                        LogUtil.e("onVideoSizeChanged", "duration:" + duration);
                    }
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    LogUtil.e("onSurfaceSizeChanged", "width:" + width + ", height:" + height);
                }

                @Override
                public void onProgressUpdate(ExoMediaPlayer player, long total, String curTime, String maxTime) {
                }
            });
            // Previews are always muted.
            videoPlayer.setVolume(0f); // No sound
        }

        /**
         * Changes the item without touching the player; the next onResume() loads it.
         */
        public void setItem(final MediaStoreItem item) {
            videoItem = item;
        }

        public void onResume() {
            onResume(videoItem, false);
        }

        /**
         * Leaves the previous playback first: a private player is paused and keeps its position,
         * while the shared one is released. Then the item is bound and played. A private player is
         * given a data source only when it holds no underlying player yet, so a paused page
         * continues where it stopped. The shared player is always given the source again. With
         * resize true, the same centred fit as in instantiateItem is posted. An invalid item
         * leaves the player stopped and the views' visibility unchanged.
         */
        public void onResume(final MediaStoreItem item, boolean resize) {
            if (supported) {
                onPause();
            } else {
                onRelease();
            }
            exoPlayerView.onResume();
            videoItem = item;
            if (MediaStoreItem.isValid(videoItem)) {
                if (videoPlayer != null) {
                    if (supported) {
                        // Reproduction at the point of stop
                        if (videoPlayer.getPlayer() == null) {
                            videoPlayer.setDataSource(videoItem);
                        }
                    } else {
                        videoPlayer.setDataSource(videoItem);
                    }
                    videoPlayer.play();
                    // The PlayerView is bound after play(), when getPlayer() returns the player
                    // the data source created.
                    initPlayerView(videoPlayer);
                }
                if (mediaPlayer != null) {
                    SurfaceHolder holder = surfaceView.getHolder();
                    // The surface callback is removed before being added so that repeated resumes
                    // never register it twice.
                    if (surfaceCallback != null) {
                        holder.removeCallback(surfaceCallback);
                    }
                    holder.addCallback(surfaceCallback);
                    mediaPlayer.setSurfaceHolder(holder);

                    if (supported) {
                        // Reproduction at the point of stop
                        if (mediaPlayer.getPlayer() == null) {
                            mediaPlayer.setDataSource(videoItem);
                        }
                    } else {
                        mediaPlayer.setDataSource(videoItem);
                    }
                    mediaPlayer.play();
                }

                if (resize) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (MediaStoreItem.isValid(videoItem)) {
                                    try {
                                        MainActivity activity = (MainActivity) ViewPagerAdapter.this.activity;
                                        Point videoSize = MediaStoreUtil.getVideoSize(activity, videoItem);
                                        if (activity.mScaleCur == MainActivity.Scale.DEFAULT) {
                                            CommonActivity.videoSize = videoSize;
                                        }
                                        int maxWidth = parent.getWidth();
                                        int maxHeight = parent.getHeight();
                                        float scale = Math.min(maxWidth / (float) videoSize.x, maxHeight / (float) videoSize.y);
                                        int resizeWidth = (int) (videoSize.x * scale);
                                        int resizeHeight = (int) (videoSize.y * scale);
                                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) exoPlayerView.getLayoutParams();
                                        lp.width = resizeWidth;
                                        lp.height = resizeHeight;
                                        lp.gravity = Gravity.CENTER;
                                        exoPlayerView.setLayoutParams(lp);
                                        surfaceView.setLayoutParams(lp);
                                        showSize(ViewPagerHolder.this, videoItem, videoSize);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Both views are made visible only once a valid item has been bound.
                exoPlayerView.setVisibility(View.VISIBLE);
                surfaceView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Stops playback but keeps the players and their position, so onResume on a private player
         * can continue from here.
         */
        public void onPause() {
            exoPlayerView.onPause();
            if (videoPlayer != null) {
                videoPlayer.pause();
            }
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }

        /**
         * Frees the players. A later onResume must set the data source again, which it always does
         * when supported is false.
         */
        public void onRelease() {
            exoPlayerView.onPause();
            if (videoPlayer != null) {
                videoPlayer.release();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }

        /**
         * Binds the underlying player to the PlayerView. It fits the video inside the view, hides
         * the playback controls and makes the shutter transparent, so nothing covers the parent's
         * background before the first frame. A failure to attach is only printed.
         */
        private void initPlayerView(ExoMediaPlayer videoPlayer) {
            exoPlayerView.requestFocus();
            try {
                exoPlayerView.setPlayer(videoPlayer.getPlayer());
            } catch (Exception e) {
                e.printStackTrace();
            }
            exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            exoPlayerView.setUseController(false);
            exoPlayerView.setControllerAutoShow(true);
            exoPlayerView.setControllerHideOnTouch(false);
            exoPlayerView.setShutterBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Watches the SurfaceView used by the ExMediaPlayer. A surface resize or redraw schedules
         * a resume of this holder, and losing the surface cancels that resume and frees the media
         * player.
         */
        private SurfaceHolder.Callback2 surfaceCallback = new SurfaceHolder.Callback2() {

            private Handler handler = new Handler(Looper.getMainLooper());
            // Resumes the holder with its current item and without a resize.
            private Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ViewPagerHolder.this.onResume();
                }
            };

            @Override
            public void surfaceRedrawNeeded(SurfaceHolder holder) {
                LogUtil.e("surfaceRedrawNeeded", "surfaceRedrawNeeded");
                onRefreshUI();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                LogUtil.e("surfaceCreated", "surfaceCreated");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                LogUtil.e("surfaceChanged", "surfaceChanged");
                onRefreshUI();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                LogUtil.e("surfaceDestroyed", "surfaceDestroyed");
                handler.removeCallbacks(runnable);
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
            }

            // Only the currently selected page may resume itself, and any earlier pending resume
            // is cancelled first. The delay is 10 ms with private players and 750 ms with the
            // shared one.
            private void onRefreshUI() {
                handler.removeCallbacks(runnable);
                ViewPagerHolder selectedHolder = holders.get(selectedIdx);
                if (selectedHolder.equals(ViewPagerHolder.this)) {
                    handler.postDelayed(runnable, supported ? 10l : 750l);
                }
            }
        };

    }

    /**
     * Shows a line of the form "size / 1920X1080 / MP4" under the page, or hides it when there is
     * no item or the size is 0x0. The extension comes from the path, or from the display name when
     * the path is empty, and falls back to the content URI. A JPG extension is shown as JPEG. A
     * stored size of 0 is replaced by the file's length on disk; File.length() gives 0 for a
     * missing file.
     */
    private void showSize(ViewPagerHolder holder, MediaStoreItem item, Point videoSize) {
        TextView txtSize = holder.txtSize;
        if (item != null && !videoSize.equals(0, 0)) {
            String filePath = item.getFilePath();
            if (TextUtils.isEmpty(filePath)) {
                filePath = item.getDisplayName();
            }
            String extension = FileUtil.getFileExtensionFromUrl(filePath);
            if (TextUtils.isEmpty(extension)) {
                extension = MediaStoreUtil.getFileExtensionFromUri(activity, item.getUri());
            }
            extension = extension.toUpperCase().replace("JPG", "JPEG");
            long fileSize = item.getFileSize();
            if (fileSize == 0l) {
                try {
                    File file = new File(filePath);
                    fileSize = file.length();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String message = FileUtil.getReadableFileSize(fileSize) + " / " + videoSize.x + "X" + videoSize.y + " / " + extension;
            txtSize.setText(message);

            txtSize.setVisibility(View.VISIBLE);
        } else {
            txtSize.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches the selected page's toolbar actions by view id. Every action uses the item at
     * selectedIdx at the moment of the click, and does nothing when the list is empty or the item
     * has no file path. Sound and rotate re-encode the file and swap it into the activity's list.
     * Crop and save pass the item on. btnMovie opens the GIF options and converts every item, not
     * only the selected one.
     */
    public void onItemClick(final View view) {
        final int id = view.getId();

        if (items == null || items.size() == 0) {
            return;
        }
        final MediaStoreItem item = items.get(selectedIdx);
        // The index is captured now, so a swipe during encoding does not change which slot
        // receives the result.
        final int index = selectedIdx;
        if (item.getFilePath() == null) {
            return;
        }
        if (id == R.id.itemSound || id == R.id.itemRotate) {
            final MainActivity activity = (MainActivity) this.activity;
            // Preparing the source copy and reading its duration happen off the main thread.
            // FFmpegUtil.execute is then started on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FFmpegUtil.setSourceMediaStoreItem(activity, item);
                    String srcPath = item.getTempPath();
                    String desPath = getDesPath(srcPath, index);
                    final long duration = MediaStoreUtil.getDuration(activity, item);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both templates leave __SRC_PATH__ as a placeholder and pass srcPath
                            // separately to FFmpegUtil.execute. Rotate re-encodes with ffmpeg's
                            // transpose=1, a 90-degree clockwise turn, using MainActivity.libCodec
                            // and AAC audio. The sound action copies the video stream unchanged
                            // and drops audio with -an.
                            String CMD_ROTATE = "-y -i __SRC_PATH__ -c:v " + MainActivity.libCodec + " -preset ultrafast -vf transpose=1 -c:a aac -threads 0 %s";
                            String CMD_AUDIO = "-y -i __SRC_PATH__ -c:v copy -an -threads 0 %s";
                            String cmdString = id == R.id.itemSound ? CMD_AUDIO : CMD_ROTATE;
                            cmdString = String.format(Locale.US, cmdString, desPath);

                            FFmpegUtil.execute(activity, cmdString, srcPath, null, duration, 0, 1, new FFmpegUtil.FFmpegExecuteListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onFailure() {

                                }

                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public boolean onFinish(boolean isCancel) {
                                    // On completion, the slot selected at the click is replaced by
                                    // a new item pointing at desPath and the activity is
                                    // reinitialised.
                                    if (!isCancel) {
                                        if (activity.itemList != null && activity.itemList.size() > 0) {
                                            activity.itemList.remove(index);
                                            MediaStoreItem addItem = new MediaStoreItem();
                                            addItem.setFilePath(desPath);
                                            activity.itemList.add(index, addItem);
                                            activity.initDefault(activity.itemList);
                                        }
                                    }
                                    return false;
                                }
                            });
                        }
                    });
                }
            }).start();
        }
        if (id == R.id.itemCrop) {
            // With more than one item, the shared video size is cleared before cropping. The
            // chosen index and the item travel to CropActivity as extras, and the result returns
            // through the activity with request code CROP_REQUEST.
            if (items.size() > 1) {
                CommonActivity.videoSize = null;
            }
            Intent intent = new Intent(this.activity, CropActivity.class);
            intent.putExtra(CropActivity.EXTRA_CROP_INDEX, selectedIdx);
            intent.putExtra(CropActivity.EXTRA_CROP_ITEM, item);
            this.activity.startActivityForResult(intent, CropActivity.CROP_REQUEST);
        }
        if (id == R.id.itemSave) {
            final MainActivity activity = (MainActivity) this.activity;
            if (activity == null) {
                return;
            }
            // Saving asks for confirmation first. The copy then runs on a worker thread, with the
            // UI updates posted back to the main thread.
            activity.confirm(R.string.popup_msg_save_image, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final MainActivity activity = (MainActivity) ViewPagerAdapter.this.activity;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // PROCESS_START is sent before the copy starts and
                                    // PROCESS_END after it ends, both with a 100 ms delay on the
                                    // activity's common handler.
                                    activity.m_CommonHandler
                                            .sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_START), 100);
                                }
                            });

                            String filePath = CommonUtil.getFilePath(activity, "mp4");
                            // The item's content is streamed into a new video entry in the shared
                            // media store under a freshly generated mp4 file path. The callback
                            // reports success or failure.
                            MediaStoreUtil.insert(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filePath, MediaStoreUtil.getInputStream(activity, item), new MediaStoreCallback() {
                                @Override
                                public void onFinish(final boolean isSucc) {
                                    final int msg = isSucc ? R.string.toast_msg_save : R.string.toast_msg_save_fail;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                            activity.m_CommonHandler
                                                    .sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                                            // The full-screen ad is shown only after a successful
                                            // save of a single-item list.
                                            if (isSucc && items != null && items.size() == 1) {
                                                AdmobUtil.showFullAdver(activity, true);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }).start();
                }
            });
        }
        if (id == R.id.itemShare) {
            // Shares the selected item with any app that accepts video.
            CommonUtil.sendUris(activity, "video/*", item);
        }
        // Builds the GIF options dialog. The toggle shows or hides the option panel. Each row of
        // mResArray pairs a spinner id with its string array. Cancel only clears the activity's
        // running flag, while OK starts converting from item 0.
        if (id == R.id.btnMovie) {
            if (items != null && items.size() > 0) {
                LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View v = inflater.inflate(R.layout.input_edit_format, null);

                ToggleButton option = v.findViewById(R.id.btnOption);
                option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        v.findViewById(R.id.layoutOption).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });

                final ArrayList<Spinner> mSpinners = new ArrayList<>();
                for (int i = 0; i < this.mResArray.length; i++) {
                    Spinner spinner = v.findViewById(this.mResArray[i][0]);
                    String[] quality = this.activity.getResources().getStringArray(this.mResArray[i][1]);
                    ArrayAdapter<String> adapter =
                            new ArrayAdapter<>(this.activity, R.layout.simple_spinner_item, quality);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                TextView result = null;
                                // Styles the first TextView child of the spinner, which is the
                                // collapsed selection: centred, black, bold, single-line marquee.
                                for (int i = 0; i < parent.getChildCount(); i++) {
                                    View child = parent.getChildAt(i);
                                    if (child instanceof TextView) {
                                        result = (TextView) child;
                                        result.setGravity(Gravity.CENTER);
                                        result.setTextColor(Color.BLACK);
                                        result.setSingleLine(true);
                                        result.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                        result.setTypeface(null, Typeface.BOLD);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (mSpinners == null) {
                                return;
                            }

                            // The spinner that fired is found by comparing adapters. Its index in
                            // mSpinners decides whether position becomes a Quality or a Frame
                            // ordinal, so each string array must list its choices in the enum's
                            // order.
                            for (int i = 0; i < mSpinners.size(); i++) {
                                Spinner spinner = mSpinners.get(i);
                                if (spinner.getAdapter() == parent.getAdapter()) {
                                    switch (i) {
                                        case 0:
                                            mQuality = Quality.values()[position];
                                            break;
                                        case 1:
                                            mFrame = Frame.values()[position];
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    // Restores the last choice on reopening. A row past the second would start at
                    // position 0.
                    spinner.setSelection(i == 0 ? mQuality.ordinal() : i == 1 ? mFrame.ordinal() : 0);
                    mSpinners.add(spinner);
                }
                new AlertDialog.Builder(this.activity).setTitle(R.string.popup_title_noti)
                        .setMessage(R.string.popup_msg_convert).setView(v).setCancelable(false)
                        .setNegativeButton(R.string.btn_name_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ViewPagerAdapter.this.activity.isRunning = false;
                            }
                        }).setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processing(0);
                    }
                }).create().show();
            }
        }
    }

    /**
     * Converts the item at idx to a GIF and, on success or failure but not on cancel, converts idx
     * + 1, so the whole list is processed one item at a time. The frame filter and width are
     * worked out here on the calling thread. The encode command is built on a worker thread once
     * the activity's processing step calls back.
     */
    private void processing(int idx) {
        final MainActivity activity = (MainActivity) this.activity;
        final MediaStoreItem item = items.get(idx);

        /*
         * Get video property for processing.
         */
        Point videoSize = MediaStoreUtil.getVideoSize(activity, item);
        final long duration = MediaStoreUtil.getDuration(activity, item);
        // Indexed by Frame ordinal, with 14 rates for the 14 constants: DEFAULT maps to 30,
        // Frame_25 to 25, and on down to Frame_01 at 1.
        final int[] frameRates = new int[]{30, 25, 20, 15, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
        int frameRate = frameRates[mFrame.ordinal()];
        Frame frame = mFrame;

        /*
         * Get video property for adjust frame rate.
         */
        String path = MediaStoreItem.getReadableFilePath(activity, item);
        // The source frame rate is read as text, through a readable path when there is one and
        // through the content URI otherwise. A parse failure keeps the chosen frame.
        String sFps = TextUtils.isEmpty(path) ? MediaStoreUtil.getVideoFPS(activity, item.getUri()) : MediaStoreUtil.getVideoFPS(activity, path);
        if (!TextUtils.isEmpty(sFps)) {
            try {
                // A requested rate above the source rate is dropped in favour of DEFAULT for this
                // item only. For example, choosing Frame_25 on a 15 fps source falls back to the
                // source rate, while later items keep the chosen rate.
                if (frameRate > Float.parseFloat(sFps)) {
                    frame = Frame.DEFAULT;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // DEFAULT follows the source rate, capped at 30. For example, a 59.94 fps source gives
        // "fps=30," and a 24 fps source gives "fps=24,". When no rate could be read, fps takes
        // sFps as it is. Any other choice uses its fixed prefix, such as "fps=10,".
        final String fps;
        if (frame == Frame.DEFAULT) {
            if (TextUtils.isEmpty(sFps)) {
                fps = sFps;
            } else {
                try {
                    if (Float.parseFloat(sFps) > 30.f) {
                        sFps = "30";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fps = "fps=" + sFps + ",";
            }
        } else {
            fps = frame.getFrame();
        }

        // The activity decides when encoding may start and calls back with isRetry. A retry swaps
        // width and height before the command is built.
        activity.processing(item, videoSize, new CommonActivity.RetryListener() {
            @Override
            public void OnRetry(final boolean isRetry) {
                /*
                 * Encode file
                 */
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isRetry) {
                            // On retry, width and height trade places, so the scale filter gets
                            // the other side of a rotated video.
                            videoSize.set(videoSize.y, videoSize.x);
                        }
                        String extraPad = "";
                        if (!isRetry) {
                            // The rotation check runs only on the first attempt.
                            MediaStoreUtil.isVideoRotated(activity, item);
                        }
                        FFmpegUtil.setSourceMediaStoreItem(activity, item);
                        final String srcPath = item.getTempPath();
                        // The GIF path depends on the platform through getSavePath.
                        final String desPath = getSavePath("gif");

                        // Each template takes four arguments in order: fps prefix, extra filter
                        // text (empty here), source width and output path. The scale part rounds
                        // the width down to an even number, so 1081 becomes trunc(540.5)*2 = 1080,
                        // and the height (-2) keeps the aspect ratio, also even. The low-capacity
                        // and low-noise templates scale only. The high, ultra-high and default
                        // ones split the stream to build a palette with palettegen and apply it
                        // with paletteuse; ultra-high builds a new palette per frame.
                        String CMD_LOW_CAPACITY = "-y" +
                                " -i __SRC_PATH__" +
                                " -vf %s%s" +
                                "scale=trunc(%d/2)*2:-2" +
                                " -pix_fmt yuv420p" +
                                " -an" +
                                " -threads 0" +
                                " %s";

                        String CMD_LOW_NOISE = "-y -i " +
                                "__SRC_PATH__" +
                                " -vf %s%s" +
                                "scale=trunc(%d/2)*2:-2:flags=lanczos:sws_dither=ed" +
                                " -pix_fmt yuv420p" +
                                " -an" +
                                " -threads 0" +
                                " %s";

                        String CMD_HIGH = "-y" +
                                " -i __SRC_PATH__" +
                                " -filter_complex [0:v]%s%s" +
                                "scale=trunc(%d/2)*2:-2:flags=lanczos:sws_dither=ed," +
                                "split[a][b];" +
                                "[a]palettegen[p];" +
                                "[b][p]paletteuse" +
                                " -an" +
                                " -threads 0" +
                                " %s";

                        String CMD_HIGH_ULTRA = "-y" +
                                " -i __SRC_PATH__" +
                                " -filter_complex [0:v]%s%s" +
                                "scale=trunc(%d/2)*2:-2:flags=lanczos:sws_dither=ed," +
                                "split[a][b];" +
                                "[a]palettegen=stats_mode=single[p];" +
                                "[b][p]paletteuse=new=1" +
                                " -an" +
                                " -threads 0" +
                                " %s";

                        // palettegen=stats_mode=diff: Avoid dithering of stationary objects between frames
                        String CMD_DEFAULT = "-y" +
                                " -i __SRC_PATH__" +
                                " -filter_complex [0:v]%s%s" +
                                "scale=trunc(%d/2)*2:-2:flags=lanczos:sws_dither=ed," +
                                "split[a][b];" +
                                "[a]palettegen=stats_mode=diff[p];" +
                                "[b][p]paletteuse=dither=bayer:bayer_scale=3" +
                                " -pix_fmt pal8" +
                                " -an" +
                                " -threads 0" +
                                " %s";

                        // LOW_CAPACITY, LOW_NOISE, HIGH and ULTRA_HIGH each pick their own
                        // template; DEFAULT falls through to CMD_DEFAULT.
                        final String cmdString = String.format(Locale.US, mQuality == Quality.LOW_CAPACITY ? CMD_LOW_CAPACITY : mQuality == Quality.LOW_NOISE ? CMD_LOW_NOISE :
                                        mQuality == Quality.HIGH ? CMD_HIGH : mQuality == Quality.ULTRA_HIGH ? CMD_HIGH_ULTRA : CMD_DEFAULT,
                                fps, extraPad, videoSize.x, desPath);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Encoding runs on the UI thread's call into FFmpegUtil, which is
                                // given this item's index and the total count. The listener
                                // records a failure so onFinish can still continue the chain and
                                // pick the final toast.
                                FFmpegUtil.execute(activity, cmdString, srcPath, null, duration, idx, items.size(), new FFmpegUtil.FFmpegExecuteListener() {
                                    boolean isFailure = false;

                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onFailure() {
                                        isFailure = true;
                                    }

                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public boolean onFinish(boolean isCancel) {
                                        if (!isCancel) {
                                            if (!isFailure) {
                                                // Up to Android Q the GIF written to the save path
                                                // is registered with a media scan. On later versions
                                                // the file from the app's external files dir is
                                                // copied into the shared image store under a new
                                                // path, on a worker thread.
                                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                                                    new MediaScanUtil(activity, desPath);
                                                } else {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            String filePath = CommonUtil.getFilePath(activity, "gif");
                                                            MediaStoreUtil.insert(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePath, MediaStoreUtil.getInputStream(activity, desPath));
                                                        }
                                                    }).start();
                                                }
                                            }

                                            // Items are encoded strictly one after another: each
                                            // finished item starts processing(idx + 1). Only the
                                            // last index clears isRunning, sends PROCESS_END and
                                            // shows the toast and ad. A cancelled item returns
                                            // before either branch, so the chain stops there.
                                            if (idx == items.size() - 1) {
                                                activity.isRunning = false;
                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activity.m_CommonHandler
                                                                .sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                                                    }
                                                }, 100);

                                                Toast.makeText(activity, isFailure ? R.string.toast_msg_save_video_fail : R.string.toast_msg_save_video, Toast.LENGTH_SHORT).show();
                                                AdmobUtil.showFullAdver(activity, true);
                                            } else {
                                                // Process the next item
                                                processing(idx + 1);
                                            }
                                        }
                                        return true;
                                    }
                                });
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Rows of {spinner id, string-array resource} for the convert dialog. Row 0 drives Quality and
     * row 1 drives Frame, matching the switch in the spinner listener.
     */
    final int[][] mResArray = new int[][]{
            {R.id.spinner_quality, R.array.gif_quality},
            {R.id.spinner_frame, R.array.gif_frame}
    };

    /**
     * Temporary mp4 path for an item index, such as temp_crop_2.mp4.
     */
    public String getTempPath(int index) {
        return getTempPath(String.valueOf(index), "mp4");
    }

    /**
     * Builds temp_crop_<index>.<extension> in the app's external files dir. If finding that dir
     * throws, the file goes under DCIM on external storage instead. Parent directories are created
     * before the path is returned, and a failure there is only printed.
     */
    public String getTempPath(String index, String extension) {
        String extStorageDir = StorageUtil.getExternalStorageDirectory(activity) + "/" + Environment.DIRECTORY_DCIM;
        String desPath;
        try {
            String cropDir = StorageUtil.getExternalFilesDir(activity);
            desPath = String.format(Locale.US, "%s/temp_crop_%s.%s", cropDir, index, extension);
        } catch (Exception e) {
            desPath = String.format(Locale.US, "%s/temp_crop_%s.%s", extStorageDir, index, extension);
            e.printStackTrace();
        }
        try {
            File file = new File(desPath);
            file.getParentFile().mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return desPath;
    }

    /**
     * Keeps the encode output from overwriting its input. For index 2 the output is normally
     * temp_crop_2.mp4, but if the source is that same file, temp_crop_2_temp_cropped.mp4 is used.
     */
    public String getDesPath(final String srcPath, final int idx) {
        String desPath = getTempPath(idx);
        if (srcPath.equals(desPath)) {
            desPath = getTempPath(String.valueOf(idx) + "_temp_cropped", "mp4");
        }
        return desPath;
    }

    /**
     * Up to Android Q the output path comes from CommonUtil.getFilePath. Later versions write into
     * the app's external files dir, and processing copies the result into the media store
     * afterwards.
     */
    private String getSavePath(final String extension) {
        String outPutPath;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            outPutPath = CommonUtil.getFilePath(activity, extension);
        } else {
            outPutPath = CommonUtil.getExternalFilesDir(activity, extension);
        }
        return outPutPath;
    }

}
