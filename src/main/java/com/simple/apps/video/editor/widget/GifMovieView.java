/*
 * Plays an animated Movie on a SurfaceView, decoded either from a raw resource or from a stream
 * that a background thread resolves before decoding on the UI thread. Each new movie triggers a
 * layout request and then a posted step that computes the scale and the centering offsets. onDraw
 * advances mCurrentAnimationTime from the uptime clock, draws that frame and schedules the next
 * one while mVisible is true, which makes a redraw loop that stops when paused or hidden. Drawing
 * only happens after surfaceCreated turns it on, and onDraw draws nothing until mMovie is
 * non-null.
 */
package com.simple.apps.video.editor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.util.media.MediaStoreItem;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;

import java.io.IOException;
import java.io.InputStream;

public class GifMovieView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Fallback loop length in milliseconds for a Movie that reports a duration of 0, so the modulo
     * in updateAnimationTime never divides by zero.
     */
    private static final int DEFAULT_MOVIEW_DURATION = 100;
    private int mMovieResourceId;
    private Movie mMovie;

    /**
     * Uptime in milliseconds that maps to time 0 of the loop; 0 means playback has not started
     * yet.
     */
    private long mMovieStart;
    /**
     * Position inside the loop in milliseconds, written by seekTo and updateAnimationTime and read
     * by drawMovieFrame and setPaused.
     */
    private int mCurrentAnimationTime = 0;

    private int mMeasuredMovieWidth;
    private int mMeasuredMovieHeight;

    /**
     * Scale factor plus the top-left offset, in view pixels, at which the scaled movie is drawn.
     */
    private float mScale;
    private float mLeft;
    private float mTop;

    /**
     * When true, onDraw redraws the frame at mCurrentAnimationTime without advancing it and
     * without scheduling another frame.
     */
    private volatile boolean mPaused = false;
    /**
     * Gates invalidateView, so clearing it ends the per-frame redraw loop until a visibility
     * callback sets it again.
     */
    private boolean mVisible = true;

    /**
     * Set by the asynchronous setMovie and used to post decoding and the finish callback onto the
     * UI thread.
     */
    public Activity mActivity;
    public OnLoadListener onLoadListener;
    public GifMovieView(Context context) {
        this(context, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setViewAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the gif and paused attributes, loads the resource if one was given, then registers for
     * surface callbacks.
     */
    private void setViewAttributes(Context context, AttributeSet attrs, int defStyle) {

        // Movie is drawn through a software layer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.GifMoviewView, defStyle, R.style.Widget_GifMoviewView);

        // -1 means no resource was given.
        mMovieResourceId = a.getResourceId(
                R.styleable.GifMoviewView_gif, -1);
        mPaused = a.getBoolean(
                R.styleable.GifMoviewView_paused, false);

        // The attribute values are already copied into fields, so the array can be recycled before
        // setMovie runs.
        a.recycle();

        if (mMovieResourceId != -1) {
            setMovie(mMovieResourceId);
        }

        // surfaceCreated is what calls setWillNotDraw(false); a SurfaceView skips onDraw without
        // it.
        getHolder().addCallback(this);
    }

    /**
     * Decodes synchronously on the calling thread; try-with-resources closes the stream after
     * decoding.
     */
    public void setMovie(int id) {
        mMovieResourceId = id;
        try (InputStream stream = getResources().openRawResource(mMovieResourceId)) {
            setMovie(Movie.decodeStream(stream));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public <T> void setMovie(final Activity mActivity, final T data) {
        setMovie(mActivity, data,null);
    }

    /**
     * A String, Uri or MediaStoreItem is turned into a stream through MediaStoreUtil, and an
     * InputStream is used as given. Any other type yields no stream, so no movie is set, but the
     * listener is still told to finish.
     */
    public <T> void setMovie(final Activity mActivity, final T data, final OnLoadListener onLoadListener) {
        // The parameter shadows the field, so the runnable below uses the value passed in, not a
        // later value of the field.
        this.mActivity = mActivity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With a null activity nothing is decoded, and finish() runs directly on the
                    // background thread.
                    if (mActivity != null) {
                        InputStream is = null;
                        if (data instanceof String) {
                            is = MediaStoreUtil.getInputStream(mActivity, ((String) data));
                        }
                        if (data instanceof Uri) {
                            is = MediaStoreUtil.getInputStream(mActivity, ((Uri) data));
                        }
                        if (data instanceof MediaStoreItem) {
                            is = MediaStoreUtil.getInputStream(mActivity, ((MediaStoreItem) data));
                        }
                        if (data instanceof InputStream) {
                            is = (InputStream) data;
                        }

                        if (is != null) {
                            // An effectively final copy is needed so the inner Runnable can
                            // capture it.
                            final InputStream fis = is;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setMovie(Movie.decodeStream(fis));
                                    // A stream opened here is closed once decoded.
                                    try {
                                        if (fis != data) fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // finish() runs whether or not a stream was found or an exception was thrown. It is
                // posted to the UI thread after the decode, so the movie is set when it runs.
                if (onLoadListener != null) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onLoadListener.finish();
                            }
                        });
                    } else {
                        onLoadListener.finish();
                    }
                }
            }
        }).start();
    }

    /**
     * The geometry is computed in a posted runnable so it runs after the layout pass queued by
     * requestLayout, once the measured size is known. Example: view 400x300 with a 200x100 movie
     * gives scale min(2, 3) = 2, a 400x200 movie, mLeft 0 and mTop 50.
     */
    private void setMovie(Movie movie) {
        mMovie = movie;
        requestLayout();

        post(new Runnable() {
            @Override
            public void run() {
                // mMovie is null when decoding failed, and then onDraw draws nothing.
                if (mMovie != null) {
                    final int movieWidth = mMovie.width();
                    final int movieHeight = mMovie.height();

                    // Scaling to fit view's boundaries
                    final int availableWidth = getMeasuredWidth();
                    final int availableHeight = getMeasuredHeight();

                    mScale = Math.min(availableWidth / (float) movieWidth, availableHeight / (float) movieHeight);

                    mMeasuredMovieWidth = (int) (movieWidth * mScale);
                    mMeasuredMovieHeight = (int) (movieHeight * mScale);

                    // Center the movie
                    mLeft = (availableWidth - mMeasuredMovieWidth) / 2f;
                    mTop = (availableHeight - mMeasuredMovieHeight) / 2f;

                    // Re-read here because visibility callbacks may have fired while no movie was
                    // set.
                    mVisible = getVisibility() == VISIBLE;

                    invalidate();
                }
            }
        });
    }

    public Movie getMovie() {
        return mMovie;
    }

    /**
     * Sets the scale used to draw the Movie and centers it in the view.
     *
     * @param scale
     */
    public void setScale(final float scale) {
        // Unlike setMovie, this centers using the laid-out size from getWidth and getHeight.
        // Example: scale 0.5 with a 200x100 movie in a 400x300 view gives 100x50, mLeft 150 and
        // mTop 125.
        requestLayout();

        post(new Runnable() {
            @Override
            public void run() {
                if (mMovie != null) {
                    final int movieWidth = mMovie.width();
                    final int movieHeight = mMovie.height();

                    mScale = scale;
                    mMeasuredMovieWidth = (int) (movieWidth * mScale);
                    mMeasuredMovieHeight = (int) (movieHeight * mScale);

                    // Center the movie
                    mLeft = (getWidth() - mMeasuredMovieWidth) / 2f;
                    mTop = (getHeight() - mMeasuredMovieHeight) / 2f;

                    mVisible = getVisibility() == VISIBLE;

                    invalidate();
                }
            }
        });
    }

    /**
     * While playing, the next onDraw recomputes the time from mMovieStart, so the value shows
     * while paused and is carried over when setPaused(false) rebases the start.
     */
    public void seekTo(int moviewTime) {
        this.mCurrentAnimationTime = moviewTime;
        invalidate();
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
        if (!paused) {
            // Rebases the start so playback resumes at the current position. Example: paused at
            // 750 ms, resumed at uptime 10000 gives a start of 9250, and the next frame time is
            // (10000 - 9250) % dur = 750.
            mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        invalidate();
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        setWillNotDraw(false);
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        destroyDrawingCache();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            if (mPaused) {
                drawMovieFrame(canvas);
            } else {
                // Time, then draw, then schedule: the next onDraw repeats this, which forms the
                // animation loop.
                updateAnimationTime();
                drawMovieFrame(canvas);
                invalidateView();
            }
        }
    }

    /**
     * Calculate current animation time
     */
    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();

        // A zero start is filled with the first draw time, so playback that is never paused starts
        // at frame 0.
        if (mMovieStart == 0) { // first time
            mMovieStart = now;
        }

        int dur = mMovie.duration();
        if (dur == 0) {
            dur = DEFAULT_MOVIEW_DURATION;
        }

        // Example: start 1000, now 3500 and a duration of 1000 give 2500 % 1000 = 500 ms into the
        // loop.
        mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
    }

    /**
     * Draw current GIF frame
     */
    private void drawMovieFrame(Canvas canvas) {
        mMovie.setTime(mCurrentAnimationTime);

        canvas.save();
        canvas.scale(mScale, mScale);
        // The canvas is already scaled, so the offsets are divided by the scale to land at mLeft
        // and mTop in view pixels. Example: mTop 50 at scale 2 draws at 25, which is 50 pixels on
        // screen.
        mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
        canvas.restore();
    }

    /**
     * Invalidate view for the next frame
     */
    private void invalidateView() {
        // When the view is hidden no next frame is requested; the visibility callbacks restart the
        // loop by calling this again with mVisible true.
        if (mVisible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    /**
     * The screen, view and window callbacks all write one flag, so whichever reports last decides
     * whether frames keep being scheduled.
     */
    @Override public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        mVisible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }


    public interface OnLoadListener {
        void finish();
    }
}
