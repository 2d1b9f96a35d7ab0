/*
 * Lets the user mark a rectangle and a time range on a video, then builds an FFmpeg command line
 * for one of the EXECUTE operations, from plain cropping to section repeat, reverse, slow motion,
 * subtitles and mosaic. A blank bitmap the size of the video sits behind a CropImageView, and its
 * overlay callback keeps cropRect up to date. An ExoMediaPlayer reports the playback position into
 * mCTime, and the start and end toggles copy that into mSTime and mETime. The accept menu picks an
 * operation and calls processing, which builds the command on a worker thread and runs it from the
 * UI thread. On success the output is either returned to the caller or loaded back into this
 * screen through onRefresh, which reloads the player via onResume.
 */
package com.simple.apps.video.editor.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoSize;
import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.exoplayer.ExoMediaPlayer;
import com.simple.apps.video.editor.util.AdmobUtil;
import com.simple.apps.video.editor.util.CommonUtil;
import com.simple.apps.video.editor.util.DisplayUtil;
import com.simple.apps.video.editor.util.FFmpegUtil;
import com.simple.apps.video.editor.util.FileUtil;
import com.simple.apps.video.editor.util.ImageUtil;
import com.simple.apps.video.editor.util.LogUtil;
import com.simple.apps.video.editor.util.StorageUtil;
import com.simple.apps.video.editor.util.media.MediaScanUtil;
import com.simple.apps.video.editor.util.media.MediaStoreCallback;
import com.simple.apps.video.editor.util.media.MediaStoreItem;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shared state follows two conventions that every method here relies on. cropRect keeps left and
 * top in their usual fields but puts the width in right and the height in bottom. mCTime, mSTime,
 * mETime and mTTime all hold milliseconds. The overlay callback, onRect and processing all read
 * and write these values on that understanding.
 */
public class CropActivity extends CommonActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Both keys are read in onCreate. The index only shapes the output file name, through
     * getDesPath. EXTRA_CROP_ITEM also carries the result MediaStoreItem back in the result
     * intent, for SIMPLE_CHOICE and for a successful choice run.
     */
    public static final String EXTRA_CROP_INDEX = "EXTRA_CROP_INDEX";
    public static final String EXTRA_CROP_ITEM = "EXTRA_CROP_ITEM";

    public static final int CROP_REQUEST = 0x1234;

    /**
     * The handler is bound to the main looper, so the delayed runnable can touch views and the
     * player even though it is posted from code outside a view callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reloads playback after onRefreshUI schedules it. It resumes the PlayerView, points
     * videoPlayer at the current cropItem, binds it to the view and deselects the play button. An
     * exception, for example from a missing view or an invalid item, is printed and the rest of
     * the reload is skipped.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            PlayerView playerView = findViewById(R.id.exoPlayerView);
            try {

                playerView.onResume();

                if (MediaStoreItem.isValid(cropItem) && videoPlayer != null) {
                    videoPlayer.setDataSource(cropItem);
                    initPlayerView(videoPlayer);

                }

                ImageButton btnPlay = findViewById(R.id.btnPlay);
                btnPlay.setSelected(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private int cropIndex;
    private String cropPath;
    /**
     * Replaced by onRefresh after a non-choice run, so later runs work on the previous output
     * rather than on the original input.
     */
    private MediaStoreItem cropItem;
    private ExoMediaPlayer videoPlayer;
    private Bitmap bitmap;
    /**
     * Width and height of the video in pixels. It sizes the crop bitmap, bounds the ratio and
     * custom-size rectangles, and is overwritten in onVideoPrepare whenever the player reports a
     * positive size.
     */
    private Point videoSize;
    /**
     * Stays null until the overlay first reports a rectangle. onRefresh sets it back to null,
     * which makes onVideoPrepare reset the ratio spinner and select the full frame again.
     */
    private Rect cropRect;
    /**
     * Kept in a field so each new message cancels the previous one instead of stacking toasts.
     */
    private Toast toast;
    /**
     * Stored so onRect can push the rectangle it sets programmatically through the same handler.
     * That keeps the label text and cropRect in step with manual drags.
     */
    private CropImageView.OnSetCropOverlayMovedListener listener;
    private String subtitles;

    /**
     * mCTime follows the playback position reported by onProgressUpdate. mSTime and mETime come
     * from the toggles or from onTimeClick. mTTime is set to the duration. processing compares
     * mETime with mTTime to decide whether the selection ends at the end of the file.
     */
    private int mCTime;
    private int mSTime;
    private int mETime;
    private int mTTime;

    /**
     * Held in fields so onTimeClick can detach and reattach them around setChecked.
     */
    private CompoundButton.OnCheckedChangeListener startToggleListener;
    private CompoundButton.OnCheckedChangeListener endToggleListener;

    /**
     * Starts as CROP. It is changed only by the work spinner in the accept dialog, and it is read
     * by onRefresh, onVideoPrepare and processing.
     */
    private EXECUTE mEXECUTE = EXECUTE.CROP;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu resource is shared. This screen hides the discard and share entries and keeps
        // the rest, including the accept action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.image_menu, menu);
        menu.findItem(R.id.menu_discard).setVisible(false);
        menu.findItem(R.id.menu_file_share).setVisible(false);
        return true;
    }

    private void initPlayerView(ExoMediaPlayer videoPlayer) {

        // The built-in controller is turned off because playback is driven by this screen's own
        // play button and seek bar. RESIZE_MODE_FIT keeps the video's aspect ratio inside the
        // view.
        PlayerView playerView = findViewById(R.id.exoPlayerView);
        playerView.requestFocus();

        try {
            playerView.setPlayer(videoPlayer.getPlayer());
        } catch (Exception e) {
            e.printStackTrace();
        }

        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setUseController(false);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(false);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        // Add BackButton
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_48dp);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // RequestIntent
        Intent intent = getIntent();
        if (intent != null) {

            // A missing index falls back to 0, so the output name becomes crop_0.mp4.
            cropIndex = intent.getIntExtra(EXTRA_CROP_INDEX, 0);
            cropItem = intent.getParcelableExtra(EXTRA_CROP_ITEM);
            cropPath = cropItem.getFilePath();

        }

        // The size is queried from the item first. A size already held in
        // CommonActivity.videoSize, when present, takes precedence over it.
        videoSize = MediaStoreUtil.getVideoSize(this, cropItem);

        if (CommonActivity.videoSize != null) {
            videoSize = CommonActivity.videoSize;
        }

        // Confirm Size
        TextView text = findViewById(R.id.VideoSize);
        text.setText(String.format(Locale.US, "Video Size : %d X %d", videoSize.x, videoSize.y));

        // Init Text
        final TextView cropText = findViewById(R.id.CropText);
        cropText.setShadowLayer(1, 0, 0, Color.BLACK);

        // Init CropView
        bitmap = Bitmap.createBitmap(videoSize.x, videoSize.y, Bitmap.Config.ARGB_8888);
        // The blank bitmap exists only to give the crop view an image of exactly the video's pixel
        // size. Because of that, the rectangles the overlay reports line up with video pixels.
        CropImageView cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setAutoZoomEnabled(false);
        cropImageView.setImageBitmap(bitmap);
        cropImageView.setOnSetCropOverlayMovedListener(listener = new CropImageView.OnSetCropOverlayMovedListener() {
            @Override
            public void onCropOverlayMoved(Rect rect) {

                // For a 1920x1080 video, an overlay of (0,0,1919,1079) gives w 1919. Since 1919+1
                // reaches 1920, w is snapped to 1920, and h is snapped to 1080 the same way.
                // Widths and heights one pixel short of the full frame therefore report the full
                // size.
                int w = (rect.right - rect.left);
                int h = (rect.bottom - rect.top);

                if ((w + 1) >= videoSize.x) {
                    w = videoSize.x;
                }
                if ((h + 1) >= videoSize.y) {
                    h = videoSize.y;
                }

                cropText.setText(String.format(Locale.US, "(X : %d, Y : %d, W : %d, H : %d)", rect.left, rect.top, w, h));
                // The stored Rect keeps width and height in right and bottom, not the far edges.
                // The processing code reads rect.right and rect.bottom as the crop size.
                cropRect = new Rect(rect.left, rect.top, w, h);
            }
        });

        // Init Spinner
        Spinner spinner = findViewById(R.id.spinner_ratio);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.popup_ratio_list, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Selecting position 0 here fires onItemSelected, which runs onRect(0) and starts with the
        // whole frame selected.
        spinner.setSelection(0);
        spinner.setVisibility(View.VISIBLE);

        // CreatePlayer
        videoPlayer = new ExoMediaPlayer(getApplicationContext());
        videoPlayer.setMediaType(ExoMediaPlayer.MediaType.VIDEO);
        videoPlayer.setPlayerListener(new ExoMediaPlayer.MediaPlayerListener() {
            @Override
            public void onPlaybackStateChanged(int state) {

                // Only used for logging. Every state just produces a log line and changes no
                // player or UI state.
                String strState = "UNKNOWN_STATE             -";
                switch (state) {
                    case Player.STATE_BUFFERING:
                        strState = "ExoPlayer.STATE_BUFFERING -";
                        break;
                    case Player.STATE_ENDED:
                        strState = "ExoPlayer.STATE_ENDED     -";

                        break;
                    case Player.STATE_IDLE:
                        strState = "ExoPlayer.STATE_IDLE      -";

                        break;
                    case Player.STATE_READY:
                        strState = "ExoPlayer.STATE_READY     -";
                        break;
                    default:
                        strState = "UNKNOWN_STATE             -";
                        break;
                }

                LogUtil.e("onPlaybackStateChanged", "event state:" + strState);
            }

            @Override
            public void onVideoSizeChanged(VideoSize _videoSize) {

                if (_videoSize != null) {

                    LogUtil.e("onVideoSizeChanged", "width:" + _videoSize.width + ", height:" + _videoSize.height + ", unappliedRotationDegrees:" + _videoSize.unappliedRotationDegrees + ", pixelWidthHeightRatio:" + _videoSize.pixelWidthHeightRatio);

                    if (videoPlayer != null) {
                        LogUtil.e("onVideoSizeChanged", "duration:" + (float) videoPlayer.getDuration());

                        // A rotation of 90 or 270 degrees gives an odd quotient (1 or 3), so width
                        // and height are swapped. 0 and 180 give 0 or 2 and are kept.
                        // onVideoPrepare therefore always sees the size as displayed.
                        if (((_videoSize.unappliedRotationDegrees / 90) % 2) == 1) {
                            _videoSize = new VideoSize(_videoSize.height, _videoSize.width);
                        }

                        onVideoPrepare(videoPlayer, _videoSize);
                    }

                }
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                LogUtil.e("onSurfaceSizeChanged", "width:" + width + ", height:" + height);
            }

            @Override
            public void onProgressUpdate(ExoMediaPlayer mp, long current, String timeTextCurPos, String timeTextTotalDur) {
                // This position is what the start and end toggles and the screenshot button read,
                // so they reflect the last progress callback rather than a fresh query.
                mCTime = (int) current;
                ((TextView) findViewById(R.id.TimerStart)).setText(timeTextCurPos);
            }
        });

        // Init Time
        int textIds[] = new int[]{
                R.id.CropText, R.id.VideoSize, R.id.TimerStart,
                R.id.TimerEnd, R.id.StartTime, R.id.EndTime};
        for (int id : textIds) {
            TextView view = findViewById(id);
            view.setShadowLayer(1, 0, 0, Color.BLACK);
        }

        // Init Time : Start
        final ToggleButton start = findViewById(R.id.ToggleStart);

        // Init Time : End
        final ToggleButton end = findViewById(R.id.ToggleEnd);

        // Init Listener
        start.setOnCheckedChangeListener(startToggleListener = new CompoundButton.OnCheckedChangeListener() {
            // When checked, the start takes the current playback position, but only if a valid
            // item and player exist. When unchecked, it resets to 0, the beginning of the file.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                TextView time = findViewById(R.id.StartTime);

                if (isChecked) {
                    if (MediaStoreItem.isValid(cropItem) && videoPlayer.getPlayer() != null) {
                        mSTime = mCTime;
                        time.setText(ExoMediaPlayer.getFormat(mSTime));
                    }
                } else {
                    time.setText("00:00:00.00");
                    mSTime = 0;
                }
            }
        });

        // When checked, the end takes the current position. When unchecked, it goes back to the
        // full duration and mTTime is refreshed too, so mETime equals mTTime and processing treats
        // the selection as running to the end of the file. Without a valid item or player, both
        // paths set the end to 0.
        end.setOnCheckedChangeListener(endToggleListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                TextView time = findViewById(R.id.EndTime);

                if (isChecked) {
                    if (MediaStoreItem.isValid(cropItem) && videoPlayer.getPlayer() != null) {
                        mETime = mCTime;
                        time.setText(ExoMediaPlayer.getFormat(mETime));
                    } else {
                        time.setText("00:00:00.00");
                        mETime = 0;
                    }
                } else {

                    if (MediaStoreItem.isValid(cropItem) && videoPlayer.getPlayer() != null) {

                        int totalTime = (int) videoPlayer.getDuration();
                        mETime = mTTime = totalTime;

                        time.setText(ExoMediaPlayer.getFormat(mETime));
                    } else {
                        time.setText("00:00:00.00");
                        mETime = 0;
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {

        // AdMob
        AdmobUtil.makeAdver(this);

        // Refresh UI
        onRefreshUI();

        // The reload is posted before super.onResume returns, but it runs 250 ms later on the main
        // looper.
        super.onResume();
    }

    private void onRefreshUI() {
        // Removing any pending copy first means repeated resumes within the delay produce only one
        // reload.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 250);
    }

    @Override
    public void onPause() {

        PlayerView playerView = findViewById(R.id.exoPlayerView);
        // The player is released on every pause. The delayed runnable scheduled from onResume is
        // what sets the data source again when the screen returns.
        playerView.onPause();

        if (videoPlayer != null) {
            videoPlayer.release();
        }
        super.onPause();
    }

    /**
     * Called from the video-size callback once the player knows the dimensions. It fills the
     * duration labels, wires the seek bar, starts playback, records the new size and, after
     * layout, resizes the PlayerView to fit the parent.
     */
    private void onVideoPrepare(final ExoMediaPlayer mp, VideoSize videoSize) {
        int totalTime = (int) mp.getDuration();
        // For these three operations mTTime tracks the duration even when the end toggle is
        // checked. The loop below only sets it for an unchecked toggle.
        if (mEXECUTE == EXECUTE.SLOW_MOTION || mEXECUTE == EXECUTE.REVERSE || mEXECUTE == EXECUTE.SLOW_MOTION_REVERSE) {
            mTTime = totalTime;
        }

        int id[] = new int[]{
                R.id.TimerEnd, R.id.EndTime};
        // Index 0 always shows the duration in TimerEnd. Index 1 updates EndTime, mETime and
        // mTTime only while the end toggle is unchecked, so a chosen end point survives a reload.
        for (int i = 0; i < id.length; i++) {
            ToggleButton end = findViewById(R.id.ToggleEnd);
            if (i == 1) {
                if (end.isChecked()) continue;
                mTTime = totalTime;
                mETime = totalTime;
            }

            TextView timer = findViewById(id[i]);
            timer.setText(ExoMediaPlayer.getFormat(totalTime));
        }

        // Because the button is deselected just before the check below, the play branch is the one
        // taken and playback starts.
        ImageButton btnPlay = findViewById(R.id.btnPlay);
        btnPlay.setSelected(false);

        if (videoPlayer != null) {
            SeekBar seekBar = findViewById(R.id.SeekBarPlay);
            videoPlayer.setMediaSeekBar(seekBar);

            if (btnPlay.isSelected()) {
                videoPlayer.pause();
            } else {
                videoPlayer.play();
            }
        }

        // A zero or negative reported size leaves the earlier value from onCreate or onRefresh in
        // place.
        if ((videoSize.width > 0) && (videoSize.height > 0)) {
            this.videoSize = new Point(videoSize.width, videoSize.height);
        }

        TextView info = findViewById(R.id.VideoSize);
        String pixel = "";

        pixel = String.format(Locale.US, "Video Size : %d X %d%s", videoSize.width, videoSize.height, pixel);
        info.setText(pixel);

        final PlayerView exoPlayerView = findViewById(R.id.exoPlayerView);

        // Posted so it runs after layout, when the parent's width and height are known. Before
        // layout they would read as 0 and give a zero-size view.
        exoPlayerView.post(new Runnable() {
            @Override
            public void run() {

                // Get the dimensions of the parent layout
                FrameLayout parentLayout = findViewById(R.id.parent);
                int parentWidth = parentLayout.getWidth();
                int parentHeight = parentLayout.getHeight();

                // Get the dimensions of the video
                float videoWidth = videoSize.width;
                float videoHeight = videoSize.height;

                // Calculate the scale factor to fit the video to the parent layout's aspect ratio
                float scaleFactor = Math.min(parentWidth / videoWidth, parentHeight / videoHeight);

                // Calculate the new dimensions to maintain the aspect ratio
                int scaledWidth = (int) (videoWidth * scaleFactor);
                int scaledHeight = (int) (videoHeight * scaleFactor);

                // Set the layout parameters to fit the video within the parent layout
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) exoPlayerView.getLayoutParams();
                layoutParams.width = scaledWidth;
                layoutParams.height = scaledHeight;
                layoutParams.gravity = Gravity.CENTER;

                // Set the new layout parameters to the ExoPlayerView
                exoPlayerView.setLayoutParams(layoutParams);

                // Ratio
                if (cropRect == null) {
                    // Only on a fresh load, when no rectangle has been reported yet, is the crop
                    // reset to the full frame. A user's existing selection is kept.
                    Spinner spinner = findViewById(R.id.spinner_ratio);
                    spinner.setSelection(0);

                    onRect(0);
                }
            }
        });
    }

    /**
     * Switches the screen to a newly encoded file. It releases the player through onPause,
     * replaces the item, path and size, clears the crop, rebuilds the bitmap and then calls
     * onResume to reload playback with the new item.
     */
    public void onRefresh(final String desPath) {

        // KillPlayer
        onPause();

        MediaStoreItem item = new MediaStoreItem();
        item.setFilePath(desPath);

        this.cropItem = item;
        this.cropPath = desPath;
        // The size is read from the new file, because the encoded output is usually smaller than
        // the original crop source.
        this.videoSize = MediaStoreUtil.getVideoSize(this, item);

        this.cropRect = null;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The old bitmap is recycled before a new one of the new video size is made, so
                // the crop view never shows stale dimensions.
                if (bitmap != null && (!bitmap.isRecycled())) {
                    bitmap.recycle();
                    bitmap = null;

                    System.gc();
                }

                bitmap = Bitmap.createBitmap(videoSize.x, videoSize.y, Bitmap.Config.ARGB_8888);
                final CropImageView cropImageView = findViewById(R.id.cropImageView);
                cropImageView.setAutoZoomEnabled(false);
                cropImageView.setImageBitmap(bitmap);

                Spinner spinner = findViewById(R.id.spinner_ratio);
                spinner.setSelection(0);

                TextView info = findViewById(R.id.VideoSize);
                info.setText(String.format(Locale.US, "Video Size : %d X %d", videoSize.x, videoSize.y));

                // Init Time : Start / End
                if (mEXECUTE == EXECUTE.CROP || mEXECUTE == EXECUTE.CROP_EXCLUDE_SECTION) {
                    ToggleButton start = findViewById(R.id.ToggleStart);
                    ToggleButton end = findViewById(R.id.ToggleEnd);

                    // Unchecking fires the toggle listeners. mSTime becomes 0, and mETime and
                    // mTTime become the current duration, or 0 if the player is not available.
                    start.setChecked(false);
                    end.setChecked(false);
                }

                onResume();
            }
        });
    }

    @Override
    public void onDestroy() {

        // The bitmap is recycled and the player released only if they still exist, so repeated
        // teardown does nothing more.
        if (bitmap != null && (!bitmap.isRecycled())) {
            bitmap.recycle();
            bitmap = null;

            System.gc();
        }

        if (videoPlayer != null) {
            videoPlayer.release();

            videoPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {

        try {

            // Only the first TextView child is restyled, because of the break. This is the view
            // showing the current choice in the closed spinner.
            for (int i = 0, count = adapterView.getChildCount(); i < count; i++) {
                View child = adapterView.getChildAt(i);
                if (!(child instanceof TextView))
                    continue;

                TextView item = ((TextView) child);
                item.setGravity(Gravity.CENTER);
                item.setTextColor(Color.WHITE);
                item.setSingleLine(true);
                item.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                item.setTypeface(null, Typeface.BOLD);
                break;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        onRect(position);
    }

    /**
     * Applies a preset to the crop overlay. Position 0 selects the whole frame, 1 selects a
     * centred rectangle with the screen's aspect ratio, and 2 asks for an exact width and height.
     * Every preset that sets a rectangle feeds it through listener, so cropRect and the label
     * update.
     */
    private void onRect(int position) {

        final CropImageView cropImageView = findViewById(R.id.cropImageView);

        if (position == 0) {

            Rect rect = new Rect(0, 0, videoSize.x, videoSize.y);
            // Clearing the fixed ratio lets the user drag the full-frame rectangle to any shape
            // afterwards.
            cropImageView.clearAspectRatio();
            cropImageView.setCropRect(rect);

            if (listener != null) {
                listener.onCropOverlayMoved(cropImageView.getCropRect());
            }
        }

        if (position == 1) {

            Point point = DisplayUtil.getScreenSize(CropActivity.this);

            // With a 1080x2340 screen and a 1920x1080 video, the width is 1080*1080/2340 = 498 in
            // integer division, and x = (1920-498)/2 = 711. A video narrower than that width would
            // give a negative x, which is clamped to 0.
            int x = ((videoSize.x - (videoSize.y * point.x / point.y)) / 2);
            if (x < 0) x = 0;

            Rect rect = new Rect(x, 0, videoSize.y * point.x / point.y, videoSize.y);
            cropImageView.setAspectRatio(rect.right, rect.bottom);
            // rect carries the width and height in right and bottom, so the far edges are built
            // here by adding them to left and top. In the example this gives (711,0,1209,1080).
            cropImageView.setCropRect(new Rect(rect.left, rect.top, rect.left + rect.right, rect.top + rect.bottom));

            if (listener != null) {
                listener.onCropOverlayMoved(cropImageView.getCropRect());
            }
        }

        if (position == 2) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.input_scale, null);

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.popup_title_input_scale)
                    .setView(view)
                    .setCancelable(false)
                    .setNegativeButton(R.string.btn_name_cancel, null)
                    .setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EditText txtWidth = view.findViewById(R.id.editWidth);
                            EditText txtHeight = view.findViewById(R.id.editHeigh);

                            String strWidth = txtWidth.getText().toString();
                            String strHeight = txtHeight.getText().toString();

                            // An empty width or height closes the dialog without any change.
                            if (("").equals(strWidth) || ("").equals(strHeight)) return;

                            int w = Integer.parseInt(strWidth.trim());
                            int h = Integer.parseInt(strHeight.trim());

                            // A size larger than the video in either direction shows a toast and
                            // keeps the current crop.
                            if (videoSize.x < w || videoSize.y < h) {
                                Toast.makeText(CropActivity.this, R.string.toast_msg_resolution_fail, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // With 1920x1080 and an input of 1280x720, the rectangle is centred at
                            // left 320 and top 180. The overlay then gets (320,180,1600,900) with
                            // the ratio locked to 1280:720.
                            Rect rect = new Rect((videoSize.x - w) / 2, (videoSize.y - h) / 2, w, h);
                            cropImageView.setAspectRatio(w, h);
                            cropImageView.setCropRect(new Rect(rect.left, rect.top, rect.left + rect.right, rect.top + rect.bottom));

                            if (listener != null) {
                                listener.onCropOverlayMoved(cropImageView.getCropRect());
                            }
                        }
                    }).create();

            dialog.show();
        }
    }

    /**
     * Lets the user type a start or end time in the same HH:MM:SS.ss form the labels use. A typed
     * value is accepted only if it lies between 0 and the duration shown in TimerEnd.
     */
    public void onTimeClick(View view) {

        final int id = view.getId();
        if ((id != R.id.StartTime) && (id != R.id.EndTime)) return;

        final TextView time = findViewById(id);
        if (time == null) return;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inputView = inflater.inflate(R.layout.input_edit_folder, null);

        final EditText edit = inputView.findViewById(R.id.input_edit);
        // The dialog opens with the current label text, so an edit starts from the shown time.
        edit.setText(time.getText());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.popup_tit_time);
        builder.setView(inputView);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.btn_name_cancel, null);
        builder.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    final String strTime = edit.getText().toString();
                    final String strTimes[] = strTime.split(":");

                    // Input without exactly three colon-separated parts is ignored silently.
                    if ((strTimes == null) || (strTimes.length != 3)) return;

                    // For "00:01:05.50" this gives 0 + 60000 + 5500 = 65500 ms. The seconds field
                    // is parsed as a float, so fractions are kept. Parse errors fall to the catch
                    // below and the time stays unchanged.
                    int time = (Integer.parseInt(strTimes[0]) * 60 * 60 * 1000)
                            + (Integer.parseInt(strTimes[1]) * 60 * 1000)
                            + (int) (Float.parseFloat(strTimes[2]) * 1000);

                    TextView timerEnd = findViewById(R.id.TimerEnd);
                    final String strEnd = timerEnd.getText().toString();
                    final String strEnds[] = strEnd.split(":");

                    // TimerEnd holds the duration formatted in the same way, so parsing it gives
                    // the upper bound in milliseconds for the check below.
                    int eTime = (Integer.parseInt(strEnds[0]) * 60 * 60 * 1000)
                            + (Integer.parseInt(strEnds[1]) * 60 * 1000)
                            + (int) (Float.parseFloat(strEnds[2]) * 1000);

                    if (id == R.id.StartTime && time >= 0 && time <= eTime) {
                        mSTime = time;

                        final TextView btnStart = findViewById(id);
                        btnStart.setText(strTime);

                        // The listener is detached while checking, so startToggleListener does not
                        // overwrite the typed time with the playback position.
                        final ToggleButton start = findViewById(R.id.ToggleStart);
                        start.setOnCheckedChangeListener(null);
                        start.setChecked(true);
                        start.setOnCheckedChangeListener(startToggleListener);
                    }

                    if (id == R.id.EndTime && time >= 0 && time <= eTime) {
                        mETime = time;

                        final TextView btnEnd = findViewById(id);
                        btnEnd.setText(strTime);

                        final ToggleButton end = findViewById(R.id.ToggleEnd);
                        end.setOnCheckedChangeListener(null);
                        end.setChecked(true);
                        end.setOnCheckedChangeListener(endToggleListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();
        if (dialog != null) dialog.show();
    }

    public void onClick(final View view) {

        final int id = view.getId();
        if (id == R.id.btnPlay) {
            view.setSelected(!view.isSelected());
            if (videoPlayer != null) {
                if (view.isSelected()) {
                    videoPlayer.pause();
                } else {
                    videoPlayer.play();
                }
            }
        }

        if (id == R.id.btnShot) {
            if (MediaStoreItem.isValid(cropItem) && videoPlayer != null) {

                if (toast != null) toast.cancel();
                toast = Toast.makeText(this, R.string.toast_msg_saving, Toast.LENGTH_SHORT);
                toast.show();

                // Capture the current frame
                new Thread(new Runnable() {
                    // The frame grab, file write and media registration run on a plain thread.
                    // Only the final toast goes back to the UI thread.
                    @Override
                    public void run() {
                        try {

                            // mCTime is in milliseconds; the call receives it in microseconds, as a
                            // long so that times past 35.8 minutes do not overflow.
                            Bitmap bitmap = MediaStoreUtil.getBitmap(getApplicationContext(), cropItem, mCTime * 1000L);

                            String desPath = CommonUtil.getFilePath(getApplicationContext(), "jpg");
                            // Above API 29, the JPEG is first written to the app's external files
                            // directory and then copied into the shared image collection through
                            // MediaStore. At 29 and below, the file is written to the common path
                            // and handed to the media scanner.
                            if (Build.VERSION.SDK_INT > 29) {
                                desPath = CommonUtil.getExternalFilesDir(getApplicationContext(), "jpg");
                            }

                            // The quality argument of 100 gives the highest JPEG quality.
                            // try-with-resources closes the stream even if compress throws.
                            try (FileOutputStream fos = new FileOutputStream(new File(desPath))) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            }

                            ImageUtil.clearBitmap(bitmap);

                            if (Build.VERSION.SDK_INT <= 29) {
                                // ScanFile
                                new MediaScanUtil(CropActivity.this, desPath);
                            } else {

                                String sourcePath = CommonUtil.getFilePath(getApplicationContext(), "jpg");
                                final String finalDesPath = desPath;

                                // sourcePath names the entry for the MediaStore insert, while the
                                // bytes come from the file at desPath. After the insert finishes,
                                // that temporary file is deleted on another thread, whether or not
                                // the insert succeeded.
                                MediaStoreUtil.insert(getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sourcePath, MediaStoreUtil.getInputStream(getApplicationContext(), desPath), new MediaStoreCallback() {
                                    @Override
                                    public void onFinish(boolean isSucc) {

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                FileUtil.delete(finalDesPath);
                                            }
                                        }).start();
                                    }
                                });
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The toast is cancelled and replaced on the UI thread because
                                    // Toast has to be handled there.
                                    toast.cancel();
                                    toast = Toast.makeText(CropActivity.this, R.string.toast_msg_save_done, Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // The accept action shows a dialog with a work spinner. Its neutral button runs the chosen
        // work and keeps editing the result here. Its positive button runs it and returns the
        // result to the caller.
        if (id == R.id.ic_action_accept) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View inputView = inflater.inflate(R.layout.input_edit_convert, null);
            final Spinner workSpinner = inputView.findViewById(R.id.spinner_work);
            String works[] = getResources().getStringArray(R.array.spinner_convert);

            ArrayAdapter<String> workAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, works);
            workAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            workSpinner.setAdapter(workAdapter);
            workSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {

                    try {

                        for (int i = 0, count = adapterView.getChildCount(); i < count; i++) {
                            View child = adapterView.getChildAt(i);
                            if (!(child instanceof TextView))
                                continue;

                            TextView item = ((TextView) child);
                            item.setGravity(Gravity.CENTER);
                            item.setTextColor(Color.BLACK);
                            item.setSingleLine(true);
                            item.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            item.setTypeface(null, Typeface.BOLD);
                            break;

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The adapter check makes sure only this dialog's spinner can change mEXECUTE.
                    if (workSpinner.getAdapter() == adapterView.getAdapter()) {
                        // The position indexes EXECUTE.values() directly, so the order of
                        // R.array.spinner_convert must match the enum's declaration order.
                        mEXECUTE = EXECUTE.values()[position];
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Preselects the previous choice. This also fires onItemSelected, which writes the
            // same value back.
            workSpinner.setSelection(mEXECUTE.ordinal());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.popup_tit_work);
            builder.setMessage(R.string.popup_msg_work);
            builder.setView(inputView);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.btn_name_cancel, null);
            builder.setNeutralButton(R.string.btn_name_convert, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Deselecting and then calling onClick toggles the button to selected, which
                    // pauses playback before the encode starts.
                    ImageButton img = findViewById(R.id.btnPlay);
                    img.setSelected(false);
                    CropActivity.this.onClick(img);

                    switch (mEXECUTE) {
                        // SIMPLE_CHOICE returns the current path as-is, without running FFmpeg.
                        case SIMPLE_CHOICE: {
                            Intent intent = new Intent();

                            MediaStoreItem item = new MediaStoreItem();
                            item.setFilePath(cropPath);

                            intent.putExtra(EXTRA_CROP_ITEM, item);

                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        }

                        case SUBTITLE: {

                            LayoutInflater in = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View view = in.inflate(R.layout.input_edit_folder, null);

                            AlertDialog.Builder builder = new AlertDialog.Builder(CropActivity.this);
                            builder.setTitle(R.string.popup_msg_subtitle);
                            builder.setView(view);
                            builder.setCancelable(false);
                            builder.setNegativeButton(R.string.btn_name_cancel, null);
                            builder.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    subtitles = ((EditText) view.findViewById(R.id.input_edit)).getText().toString();
                                    // Passing false sends the output to getDesPath and, on
                                    // success, reloads it on this screen through onRefresh.
                                    processing(false);
                                }
                            });

                            // Show Dialog
                            AlertDialog subtitleDialog = builder.create();
                            if (subtitleDialog != null) {
                                subtitleDialog.show();
                            }
                            break;
                        }

                        default: {
                            processing(false);
                            break;
                        }
                    }

                }
            });
            builder.setPositiveButton(R.string.btn_name_choice, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ImageButton img = findViewById(R.id.btnPlay);
                    img.setSelected(false);
                    CropActivity.this.onClick(img);

                    switch (mEXECUTE) {
                        // Same flow as the neutral button, except that processing(true) writes the
                        // output to the external files directory and returns it to the caller in
                        // the result intent.
                        case SIMPLE_CHOICE: {
                            Intent intent = new Intent();

                            MediaStoreItem item = new MediaStoreItem();
                            item.setFilePath(cropPath);

                            intent.putExtra(EXTRA_CROP_ITEM, item);

                            setResult(RESULT_OK, intent);
                            finish();

                            break;
                        }

                        case SUBTITLE: {

                            LayoutInflater in = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View view = in.inflate(R.layout.input_edit_folder, null);

                            AlertDialog.Builder builder = new AlertDialog.Builder(CropActivity.this);
                            builder.setTitle(R.string.popup_msg_subtitle);
                            builder.setView(view);
                            builder.setCancelable(false);
                            builder.setNegativeButton(R.string.btn_name_cancel, null);
                            builder.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        subtitles = ((EditText) view.findViewById(R.id.input_edit)).getText().toString();

                                        processing(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // Show Dialog
                            AlertDialog subtitleDialog = builder.create();
                            if (subtitleDialog != null) {
                                subtitleDialog.show();
                            }

                            break;
                        }

                        default: {
                            processing(true);
                            break;
                        }
                    }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    public void processing(final boolean isChoice) {

        // The command is built inside OnRetry, which runs when the inherited processing overload
        // invokes it with this item and size. The isRetry flag only decides whether rotation info
        // is queried again.
        processing(cropItem, videoSize, new RetryListener() {
            @Override
            public void OnRetry(final boolean isRetry) {

                final CropImageView cropImageView = findViewById(R.id.cropImageView);
                // The rectangle is captured before the worker thread starts, so later overlay
                // moves do not change the command that is already being built.
                final Rect rect = cropRect;

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), cropItem);

                        // srcPath is the item's temp path, read after setSourceMediaStoreItem has
                        // been given the item. Every command refers to it through the __SRC_PATH__
                        // placeholder.
                        final String srcPath = cropItem.getTempPath();
                        final String desPath = isChoice ? CommonUtil.getExternalFilesDir(getApplicationContext(), "mp4") : getDesPath(srcPath, cropIndex);

                        String start = "";
                        // The smaller of the two times is used, so swapped toggles still trim from
                        // the earlier point. A start of 0 adds no seek, so the output begins at
                        // the start of the file.
                        int sTime = Math.min(mSTime, mETime);
                        if (sTime > 0) {
                            start = CommonUtil.parsedString("-ss %.3f", (float) sTime / 1000f);
                        }

                        String duration = "";
                        // A length is added only when the end is not the end of the file. With
                        // mSTime 1500 and mETime 4000, the value is 2.5 seconds.
                        if (mETime != mTTime) {
                            duration = CommonUtil.parsedString("-t %.3f", (float) Math.abs(mETime - mSTime) / 1000f);
                        }

                        // RotateInfo
                        if (!isRetry) {
                            MediaStoreUtil.isVideoRotated(getApplicationContext(), cropItem);
                        }

                        // Decides whether audio chains, asplit, [a] labels and the audio mapping
                        // are added. Files without audio get a video-only graph.
                        boolean isAudio = MediaStoreUtil.hasAudio(getApplicationContext(), srcPath);

                        // CommandLine : Default
                        String commandLine = "-y %s %s -i __SRC_PATH__ -c:v " + MainActivity.libCodec + " -preset ultrafast -c:a aac -vf %scrop=trunc(%d/2)*2:trunc(%d/2)*2:%d:%d,scale=trunc(%d/2)*2:-2 -threads 0 %s";

                        // CommandLine : Crop
                        commandLine = String.format(Locale.US, commandLine, start, duration, "", rect.right, rect.bottom, rect.left, rect.top, rect.right, desPath);

                        // startTime and endTime are the ordered selection in milliseconds.
                        // fStartTime and fEndTime are the same values in seconds, for the filter
                        // arguments.
                        int startTime = Math.min(mSTime, mETime);
                        int endTime = Math.max(mSTime, mETime);
                        float fStartTime = (float) startTime / 1000f;
                        float fEndTime = (float) endTime / 1000f;

                        // Accumulates the expected output length in milliseconds for each
                        // operation. It is handed to FFmpegUtil.execute as totalDuration.
                        float expectedDuration = 0;

                        if (mEXECUTE == EXECUTE.CROP) {

                            boolean isMP4 = ("mp4").equalsIgnoreCase(FileUtil.getFileExtensionFromUrl(srcPath));
                            boolean hasVR = ("").equalsIgnoreCase("");

                            // This switches to a stream copy without re-encoding when the
                            // extension is mp4 and the rectangle spans the whole frame in either
                            // orientation. For a 1920x1080 video, both a 1920x1080 and a 1080x1920
                            // rectangle qualify, while hasVR is true for every input.
                            boolean useQuality = false;
                            if (isMP4 && hasVR) {

                                // Crop covers the whole frame (either orientation)
                                if (videoSize.x <= rect.right && videoSize.y <= rect.bottom) {
                                    useQuality = true;
                                }
                                if (videoSize.y <= rect.right && videoSize.x <= rect.bottom) {
                                    useQuality = true;
                                }
                            }

                            if (useQuality) {
                                // CommandLine : Quality
                                commandLine = "-y %s %s -i __SRC_PATH__ -c:v copy -c:a copy -threads 0 %s";
                                // The copy command has no -vf, so no crop is applied. Only the
                                // seek and length options still trim the clip.
                                commandLine = String.format(Locale.US, commandLine, start, duration, desPath);
                            }

                            // When the end is the file end, this is the duration minus the start,
                            // matching the -ss cut with no -t.
                            expectedDuration = Math.abs(mETime - mSTime);
                        }

                        // CommandLine : Mosaic
                        if (mEXECUTE == EXECUTE.MOSAIC) {

                            String enable = "";

                            // For 1920x1080, this gives 1080/50 = 21 pixels per block in integer
                            // division.
                            int blockSize = Math.min(videoSize.x, videoSize.y) / 50;

                            // With a start of 1.5 s and an end of 4.0 s, the mosaic shows only
                            // inside between(t,1.5,4.0). When the end is the file end, it stays on
                            // from 1.5 s onward.
                            if (mETime != mTTime) {
                                enable = ":enable='between(t," + fStartTime + "," + (fStartTime + (Math.abs(fEndTime - fStartTime))) + ")'";
                            } else {
                                enable = ":enable='gte(t," + fStartTime + ")'";
                            }

                            // [b] is cropped, shrunk by blockSize and enlarged again with
                            // nearest-neighbour scaling, then scaled back to the even crop width.
                            // It is overlaid on the untouched [a] at the crop's left and top. For
                            // a crop width of 400 and blocks of 21, the chain goes 400 to 19 to
                            // 399 to 400.
                            commandLine = "-y -i __SRC_PATH__ -c:v " + MainActivity.libCodec + " -preset ultrafast -c:a aac -vf split[a][b];[b]%scrop=trunc(%d/2)*2:trunc(%d/2)*2:%d:%d,scale=trunc(iw/%d):-2,scale=trunc(iw*%d):-2:flags=neighbor,scale=trunc(%d/2)*2:-2[moz];[a][moz]overlay=%d:%d%s -threads 0 %s";
                            commandLine = String.format(Locale.US, commandLine, "", rect.right, rect.bottom, rect.left, rect.top, blockSize, blockSize, rect.right, rect.left, rect.top, enable, desPath);

                            // The mosaic command never trims, so the whole file length is
                            // expected.
                            expectedDuration = mTTime;
                        }

                        // CommandLine : SimpleCommand
                        if (mEXECUTE != EXECUTE.CROP && mEXECUTE != EXECUTE.MOSAIC) {

                            // map counts the segments joined by concat. Segment k reads [kv] and
                            // [ka] from the split and writes [vk] and [ak]. Each label is built
                            // from the current map value before it is incremented.
                            int map = 0;
                            // The same crop and scale chain is applied to every segment, because
                            // concat needs all inputs to have the same frame size.
                            String cmd = String.format(Locale.US, "%scrop=trunc(%d/2)*2:trunc(%d/2)*2:%d:%d,scale=trunc(%d/2)*2:-2",
                                    "", rect.right, rect.bottom, rect.left, rect.top, rect.right);

                            // __SPLIT__ is filled in only after map is known, since split needs
                            // the final segment count.
                            commandLine = "-y -i __SRC_PATH__ -filter_complex __SPLIT__";

                            // These three operations keep the original from 0 up to a cut point,
                            // then add their special segment and the tail. The remaining
                            // operations take the else branch, where CROP_EXCLUDE_SECTION adds no
                            // middle segment at all.
                            if (mEXECUTE == EXECUTE.REVERSE || mEXECUTE == EXECUTE.SECTION_REPEAT || mEXECUTE == EXECUTE.SUBTITLE) {

                                if (mEXECUTE == EXECUTE.SUBTITLE) {

                                    // Empty subtitle text ends the worker thread here, so nothing
                                    // is encoded and no callback fires.
                                    if (TextUtils.isEmpty(subtitles)) return;

                                    ArrayList<String> fonts = new ArrayList<>();

                                    // Korean
                                    if (("ko").equalsIgnoreCase(getCurrentLanguag())) {
                                        // Language-specific font files are tried before the
                                        // defaults below, so text in these scripts gets a font
                                        // that can show it.
                                        fonts.add("/system/fonts/NotoSansCJK-Regular.ttc");
                                        fonts.add("/system/fonts/NanumGothic.ttf");
                                        fonts.add("/system/fonts/NotoSansKR-Regular.otf");
                                        fonts.add("/system/fonts/DroidSansFallback.ttf");
                                    } else if (("ja").equalsIgnoreCase(getCurrentLanguag())) {
                                        fonts.add("/system/fonts/NotoSansCJK-Regular.ttc");
                                        fonts.add("/system/fonts/DroidSansFallback.ttf");

                                    } else if (("zh").equalsIgnoreCase(getCurrentLanguag())) {
                                        fonts.add("/system/fonts/NotoSansCJK-Regular.ttc");
                                        fonts.add("/system/fonts/DroidSansFallback.ttf");
                                    }

                                    // Default
                                    fonts.add("/system/fonts/NotoSerif-Regular.ttf");
                                    // The first file in this list that exists is used, so the
                                    // order sets the preference. If none exists, fontName stays
                                    // DroidSans.
                                    fonts.add("/system/fonts/DroidSerif-Regular.ttf");
                                    fonts.add("/system/fonts/DroidSansFallback.ttf");
                                    fonts.add("/system/fonts/DroidSans.ttf");
                                    fonts.add("/system/fonts/Roboto-Regular.ttf");
                                    fonts.add(StorageUtil.getExternalStorageDirectory(getApplicationContext()) + "/LOTTECASTLE.ttf");

                                    String fontName = "/system/fonts/DroidSans.ttf";
                                    for (String font : fonts) {
                                        File file = new File(font);
                                        if (file.exists()) {
                                            fontName = file.getAbsolutePath();
                                            break;
                                        }
                                    }

                                    // The untouched head runs from 0 to the start. For a start of
                                    // 2 s, this adds segment 0 of 2000 ms.
                                    if (fStartTime > 0) {
                                        commandLine += "[0v]trim=start=0:end=%.3f,setpts=PTS-STARTPTS," + cmd + ",fifo[v0];";
                                        commandLine = String.format(Locale.US, commandLine, fStartTime);
                                        if (isAudio) {
                                            commandLine += "[0a]atrim=start=0:end=%.3f,asetpts=PTS-STARTPTS,afifo[a0];";
                                            commandLine = String.format(Locale.US, commandLine, fStartTime);
                                        }

                                        ++map;
                                        expectedDuration += startTime;
                                    }

                                    String enable = "";

                                    // After setpts each segment restarts at time 0, so the caption
                                    // window is 0 to the section's length. Without an end point
                                    // there is no window, and the text shows for the whole
                                    // remaining segment.
                                    if (mETime != mTTime) {
                                        enable = "enable='between(t,0," + Math.abs(fEndTime - fStartTime) + ")':";
                                    }

                                    expectedDuration += endTime - startTime;
                                    // The font size is 5% of the shorter side, and the text sits
                                    // 5.5% of that side above the bottom. For a 1280x720 crop this
                                    // gives a size of 36 and a margin of about 40 pixels. The text
                                    // is centred horizontally.
                                    commandLine += "[" + map + "v]trim=start=%.3f:end=%.3f,setpts=PTS-STARTPTS," + cmd + ",drawtext="
                                            + enable
                                            + "text='" + "__SUBTITLE__" + "'"
                                            + ":fontfile=" + fontName
                                            + ":fontsize='min(w,h)*0.05':fontcolor=white:shadowcolor=black:shadowx=1:shadowy=1:box=1:boxcolor=black@0.0:boxborderw=10"
                                            + ":x=(w-text_w)/2"
                                            + ":y='h-text_h-(min(w,h)*0.055)'"
                                            + ",fifo[v" + map + "];";
                                    commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);
                                    if (isAudio) {
                                        commandLine += "[" + map + "a]atrim=start=%.3f:end=%.3f,asetpts=PTS-STARTPTS,afifo[a" + map + "];";
                                        commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);
                                    }
                                    ++map;

                                } else {

                                    // Unlike the other branches, this head runs up to the end
                                    // point. For SECTION_REPEAT with a start of 2 s and an end of
                                    // 5 s, segment 0 covers 0 to 5 and already contains the
                                    // section once.
                                    if (fEndTime > 0) {
                                        commandLine += "[0v]trim=start=0:end=%.3f,setpts=PTS-STARTPTS," + cmd + ",fifo[v0];";
                                        commandLine = String.format(Locale.US, commandLine, fEndTime);
                                        if (isAudio) {
                                            commandLine += "[0a]atrim=start=0:end=%.3f,asetpts=PTS-STARTPTS,afifo[a0];";
                                            commandLine = String.format(Locale.US, commandLine, fEndTime);
                                        }

                                        ++map;
                                        expectedDuration += endTime;
                                    }

                                    // For REVERSE, the 2 to 5 section is added reversed, in both
                                    // video and audio, right after the head and before the forward
                                    // copy below.
                                    if (mEXECUTE == EXECUTE.REVERSE) {
                                        expectedDuration += endTime - startTime;
                                        commandLine += "[" + map + "v]trim=start=%.3f:end=%.3f,setpts=PTS-STARTPTS,reverse," + cmd + ",fifo[v" + map + "];";
                                        commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);
                                        if (isAudio) {
                                            commandLine += "[" + map + "a]atrim=start=%.3f:end=%.3f,asetpts=PTS-STARTPTS,areverse,afifo[a" + map + "];";
                                            commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);
                                        }

                                        ++map;
                                    }

                                    // A forward copy of the section follows. Together with the
                                    // head, section repeat plays it twice. For a 10 s file with a
                                    // section from 2 to 5 s, this gives 5000 + 3000 + 5000 = 13000
                                    // ms.
                                    expectedDuration += endTime - startTime;
                                    commandLine += "[" + map + "v]trim=start=%.3f:end=%.3f,setpts=PTS-STARTPTS," + cmd + ",fifo[v" + map + "];";
                                    commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);
                                    if (isAudio) {
                                        commandLine += "[" + map + "a]atrim=start=%.3f:end=%.3f,asetpts=PTS-STARTPTS,afifo[a" + map + "];";
                                        commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);
                                    }

                                    ++map;
                                }
                            } else {

                                // Here the head stops at the start. For CROP_EXCLUDE_SECTION with
                                // a section from 2 to 5 s in a 10 s file, the segments are 0 to 2
                                // and 5 to 10, which gives 7000 ms.
                                if (startTime > 0) {
                                    commandLine += "[0v]trim=start=0:end=%.3f,setpts=PTS-STARTPTS," + cmd + ",fifo[v0];";
                                    commandLine = String.format(Locale.US, commandLine, fStartTime);
                                    if (isAudio) {
                                        commandLine += "[0a]atrim=start=0:end=%.3f,asetpts=PTS-STARTPTS,afifo[a0];";
                                        commandLine = String.format(Locale.US, commandLine, fStartTime);
                                    }

                                    ++map;
                                    expectedDuration += startTime;
                                }

                                if (mEXECUTE == EXECUTE.SLOW_MOTION || mEXECUTE == EXECUTE.SLOW_MOTION_REVERSE) {

                                    // Selected section played four times slower, muted
                                    expectedDuration += (endTime - startTime) * 4.0f;
                                    // The section is stretched in two steps. [vv] holds the
                                    // trimmed, cropped copy, and setpts=4*PTS then spreads its
                                    // frames over four times the length.
                                    commandLine += "[" + map + "v]trim=start=%.3f:end=%.3f,setpts=PTS-STARTPTS," + cmd + ",fifo[vv];";
                                    commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);
                                    commandLine += "[vv]setpts=4*PTS[v" + map + "];";
                                    if (isAudio) {
                                        commandLine += "[" + map + "a]atrim=start=%.3f:end=%.3f,asetpts=PTS-STARTPTS,afifo[aa];";
                                        commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);

                                        // Two atempo stages of 0.5 multiply to 0.25, matching the
                                        // fourfold video stretch. The slowed audio is then
                                        // silenced.
                                        commandLine += "[aa]atempo=0.5,atempo=0.5,volume=0[a" + map + "];";
                                    }
                                    ++map;

                                    if (mEXECUTE == EXECUTE.SLOW_MOTION_REVERSE) {

                                        // Slow section again, reversed, then forward once more
                                        expectedDuration += (endTime - startTime) * 4.0f;
                                        // For SLOW_MOTION_REVERSE, a reversed slow copy and then
                                        // another forward slow copy follow. A 3 s section adds 12
                                        // s three times, 36 s in all, plus the head and tail.
                                        commandLine += "[" + map + "v]trim=start=%.3f:end=%.3f,setpts=PTS-STARTPTS,reverse," + cmd + ",fifo[vvv];";
                                        commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);
                                        commandLine += "[vvv]setpts=4*PTS[v" + map + "];";
                                        if (isAudio) {
                                            commandLine += "[" + map + "a]atrim=start=%.3f:end=%.3f,asetpts=PTS-STARTPTS,areverse,afifo[aaa];";
                                            commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);

                                            commandLine += "[aaa]atempo=0.5,atempo=0.5,volume=0[a" + map + "];";
                                        }
                                        ++map;

                                        expectedDuration += (endTime - startTime) * 4.0f;
                                        commandLine += "[" + map + "v]trim=start=%.3f:end=%.3f,setpts=PTS-STARTPTS," + cmd + ",fifo[vvvv];";
                                        commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);
                                        commandLine += "[vvvv]setpts=4*PTS[v" + map + "];";
                                        if (isAudio) {
                                            commandLine += "[" + map + "a]atrim=start=%.3f:end=%.3f,asetpts=PTS-STARTPTS,afifo[aaaa];";
                                            commandLine = String.format(Locale.US, commandLine, fStartTime, fEndTime);

                                            commandLine += "[aaaa]atempo=0.5,atempo=0.5,volume=0[a" + map + "];";
                                        }
                                        ++map;
                                    }
                                }
                            }

                            // The tail runs from the end point to the end of the file. With the
                            // end at 5 s in a 10 s file, it adds 5000 ms. It is skipped when the
                            // end is the file end, because the earlier segments already reach it.
                            if (mETime != mTTime) {

                                expectedDuration += mTTime - endTime;
                                commandLine += "[" + map + "v]trim=start=%.3f,setpts=PTS-STARTPTS," + cmd + ",fifo[v" + map + "];";
                                commandLine = String.format(Locale.US, commandLine, fEndTime);
                                if (isAudio) {
                                    commandLine += "[" + map + "a]atrim=start=%.3f,asetpts=PTS-STARTPTS,afifo[a" + map + "];";
                                    commandLine = String.format(Locale.US, commandLine, fEndTime);
                                }

                                ++map;
                            }

                            // Split
                            if (map == 0) return;

                            // With map 3 this gives "[0:v]split=3[0v][1v][2v];", plus
                            // "[0:a]asplit=3[0a][1a][2a];" when the file has audio.
                            String split = "[0:v]split=" + map;
                            for (int i = 0; i < map; i++) {
                                split += "[" + i + "v]";
                            }
                            split += ";";

                            if (isAudio) {
                                split += "[0:a]asplit=" + map;
                                for (int i = 0; i < map; i++) {
                                    split += "[" + i + "a]";
                                }
                                split += ";";
                            }

                            // EndFilter
                            commandLine = commandLine.replace("__SPLIT__", split);
                            // The concat inputs are listed as [v0][a0][v1][a1] and so on, because
                            // concat expects each segment's streams together and in segment order.
                            for (int i = 0; i < map; i++) {
                                commandLine += "[v" + i + "]";
                                if (isAudio) commandLine += "[a" + i + "]";
                            }
                            if (isAudio) {
                                // Audio OK
                                commandLine += "concat=n=" + map + ":v=1:a=1[v][a]";
                            } else {
                                // Audio Not
                                commandLine += "concat=n=" + map + ":v=1[v]";
                            }

                            // Only the concatenated streams are mapped, so nothing of the source
                            // is written except the graph's output.
                            commandLine += " -map [v] ";
                            if (isAudio) commandLine += " -map [a] ";
                            commandLine += "-c:v " + MainActivity.libCodec + " -preset ultrafast -c:a aac -threads 0 %s";
                            commandLine = String.format(Locale.US, commandLine, desPath);
                        }

                        // Execute
                        final String cmdString = commandLine;
                        final float totalDuration = expectedDuration;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Empty options leave runs of spaces, for example "-y   -i".
                                // Collapsing them before splitting on single spaces keeps empty
                                // arguments out of the array.
                                String collapsed = cmdString.replaceAll(" +", " ");

                                String ffmpegCmd[] = collapsed.split(" ");

                                // The placeholders are replaced after splitting, so a source path
                                // or a subtitle that contains spaces stays a single argument.
                                for (int i = 0; i < ffmpegCmd.length; i++) {
                                    ffmpegCmd[i] = ffmpegCmd[i].replace("__SRC_PATH__", srcPath);
                                    ffmpegCmd[i] = ffmpegCmd[i].replace("__SUBTITLE__", subtitles == null ? "" : subtitles);
                                }

                                // On success, a choice run returns the new file and finishes,
                                // while other runs reload it here through onRefresh. A failure
                                // changes nothing on screen.
                                FFmpegUtil.execute(CropActivity.this, ffmpegCmd, totalDuration, new FFmpegUtil.FFmpegExecuteListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess() {

                                        if (isChoice) {

                                            Intent intent = new Intent();

                                            MediaStoreItem item = new MediaStoreItem();
                                            item.setFilePath(desPath);

                                            intent.putExtra(EXTRA_CROP_ITEM, item);

                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            // Resume Activity
                                            onRefresh(desPath);
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                    }

                                    @Override
                                    public boolean onFinish(boolean forced) {
                                        return false;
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
     * With the end at the file end, only the start is trimmed, for example "trim=1.500,", and a
     * start of 0 returns an empty string. Otherwise both bounds are set, for example
     * "atrim=start=1.500:end=4.000," when the filter is for audio.
     */
    private String getTrimFilter(float sTime, float eTime, boolean isVideo) {
        String trim = "";
        if (mETime == mTTime) {
            if (sTime > 0) {
                trim = isVideo ? "trim=%.3f," : "atrim=%.3f,";
                trim = String.format(Locale.US, trim, sTime);
            }
        } else {
            trim = isVideo ? "trim=start=%.3f:end=%.3f," : "atrim=start=%.3f:end=%.3f,";
            trim = String.format(Locale.US, trim, sTime, eTime);
        }
        return trim;
    }

    private String getCropPath(int index) {
        return getCropPath(String.valueOf(index), "mp4");
    }

    /**
     * Builds crop_<index>.<ext> in the app's external files directory, falling back to DCIM under
     * the storage root if that throws. Parent folders are created.
     */
    private String getCropPath(String index, String extension) {
        // The fallback directory is computed first, so it can be used if resolving the app's
        // external files directory throws.
        String desPath = "";

        String fallbackDir = StorageUtil.getExternalStorageDirectory(getApplicationContext()) + "/" + Environment.DIRECTORY_DCIM;

        try {
            desPath = String.format(Locale.US, "%s/crop_%s.%s", StorageUtil.getExternalFilesDir(this), index, extension);
        } catch (Exception e) {
            desPath = String.format(Locale.US, "%s/crop_%s.%s", fallbackDir, index, extension);
            e.printStackTrace();
        }

        // Make Folder
        try {
            // Failures such as a missing parent are printed only, and the path is returned either
            // way.
            new File(desPath).getParentFile().mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return desPath;
    }

    /**
     * For index 3 this gives crop_3.mp4. If the source already is that file, the output becomes
     * crop_3_cropped.mp4, so the encode never writes over its own input.
     */
    public String getDesPath(String srcPath, int index) {
        String desPath = getCropPath(index);

        if ((srcPath).equals(desPath)) {
            desPath = getCropPath(String.valueOf(index) + "_cropped", "mp4");
        }
        return desPath;
    }

    /**
     * Reads the system configuration rather than the app's own resources, so the device language
     * chooses the subtitle fonts. From Android N it takes the first locale in the locale list.
     */
    @SuppressWarnings("deprecation")
    String getCurrentLanguag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            return Resources.getSystem().getConfiguration().locale.getLanguage();
        }
    }

    /**
     * The order matters because the work spinner maps positions through values() and preselects
     * with ordinal(). Reordering these constants without reordering the spinner's string array
     * would run the wrong operation.
     */
    public enum EXECUTE {
        CROP, CROP_EXCLUDE_SECTION, SECTION_REPEAT,
        SLOW_MOTION, REVERSE, SLOW_MOTION_REVERSE,
        SUBTITLE, MOSAIC, SIMPLE_CHOICE,
    }
}
