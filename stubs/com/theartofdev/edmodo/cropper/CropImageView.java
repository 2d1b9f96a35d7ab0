/*
 * Stand-in for Android-Image-Cropper's CropImageView (not served by any registry): shows its
 * bitmap fitted to the view with a crop rectangle over it that a drag moves. The rectangle, in
 * bitmap pixels, stays inside the bitmap and keeps a fixed aspect ratio when one is set; moves are
 * reported through the overlay listener.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Draws the bitmap fitted to the view with a yellow crop rectangle that a drag only moves, never
 * resizes, unlike the library's CropImageView, whose crop window can also be resized from its
 * edges and corners.
 */
public class CropImageView extends ImageView {

    public interface OnSetCropOverlayMovedListener {
        void onCropOverlayMoved(Rect rect);
    }

    private final Paint paint = new Paint();
    private final Rect cropRect = new Rect();
    private Bitmap bitmap;
    private int aspectX;
    private int aspectY;
    private float lastX;
    private float lastY;
    private OnSetCropOverlayMovedListener listener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.YELLOW);
    }

    /**
     * Auto-zoom is ignored in this stub, while the library's CropImageView zooms in or out around
     * the crop window when it is enabled.
     */
    public void setAutoZoomEnabled(boolean enabled) {
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        setCropRect(new Rect(0, 0, bm.getWidth(), bm.getHeight()));
    }

    public void setOnSetCropOverlayMovedListener(OnSetCropOverlayMovedListener listener) {
        this.listener = listener;
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        aspectX = aspectRatioX;
        aspectY = aspectRatioY;
        setCropRect(cropRect);
    }

    public void clearAspectRatio() {
        aspectX = 0;
        aspectY = 0;
    }

    public Rect getCropRect() {
        return new Rect(cropRect);
    }

    /** Fits the rectangle into the bitmap, shrinking it about its centre to the aspect ratio. */
    public void setCropRect(Rect rect) {
        Rect r = new Rect(rect);
        if (bitmap != null) {
            r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        if (aspectX > 0 && aspectY > 0 && r.height() > 0) {
            int w = r.width();
            int h = r.height();
            if (w * aspectY > h * aspectX) {
                w = h * aspectX / aspectY;
            } else {
                h = w * aspectY / aspectX;
            }
            r.set(r.centerX() - w / 2, r.centerY() - h / 2, r.centerX() - w / 2 + w, r.centerY() - h / 2 + h);
        }
        cropRect.set(r);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        if (event.getAction() == MotionEvent.ACTION_MOVE && bitmap != null) {
            int dx = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, Math.round(point[0] - lastX)));
            int dy = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, Math.round(point[1] - lastY)));
            cropRect.offset(dx, dy);
            invalidate();
            if (listener != null) {
                listener.onCropOverlayMoved(getCropRect());
            }
        }
        lastX = point[0];
        lastY = point[1];
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF shown = new RectF(cropRect);
        getImageMatrix().mapRect(shown);
        shown.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(shown, paint);
    }
}
