/*
 * Wraps the library's zoomable view in the app's own API. Two optional listeners are told after
 * the library changes the image matrix or the zoom. replaceDrawable swaps the shown image while
 * keeping its size and, unless asked to reset, the current pan and zoom. The last image's
 * intrinsic size is remembered between calls, so a replacement can be drawn at that size even
 * after a null drawable has been shown.
 */
package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import drawable.ImageDrawable;

/**
 * The zoomable image view, built on the imagezoom library's touch view (pinch, pan, fling). It adds what the app
 * calls under its own names: matrix and zoom listeners, fit to screen, replaceDrawable and scrollByAnimated.
 */
public class ImageViewTouchBase extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public interface OnMatrixChangedListener {
        void onMatrixChanged(Matrix matrix);
    }

    public interface OnZoomChangedListener {
        void onZoomChanged(float scale);
    }

    /**
     * Each listener slot holds at most one listener; setting a new one replaces the old one, and
     * null stops the calls.
     */
    private OnMatrixChangedListener matrixChangedListener;
    private OnZoomChangedListener zoomChangedListener;
    /** The size of the last image shown, in which a replacing image is drawn. */
    private int shownWidth, shownHeight;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        matrixChangedListener = listener;
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        zoomChangedListener = listener;
    }

    /**
     * false means the library's NONE display type, so the image is not scaled to fit the view.
     */
    public void setFitToScreen(boolean fitToScreen) {
        setDisplayType(fitToScreen ? DisplayType.FIT_TO_SCREEN : DisplayType.NONE);
    }

    /**
     * Shows {@code drawable}. With {@code reset} false the user's pan and zoom are kept and {@code matrix} is not
     * used; with {@code reset} true {@code matrix} becomes the user's matrix. A {@code maxZoom} of -1 is computed.
     * An {@link ImageDrawable} is drawn in the size of the image it replaces (or of the last one shown, after a
     * null), so points mapped through the image matrix keep their place on the image.
     */
    public void replaceDrawable(Drawable drawable, boolean reset, Matrix matrix, float maxZoom) {
        Drawable shown = getDrawable();
        // The size is updated only while an image is shown, so after a null drawable the size of
        // the image before it is still used.
        if (shown != null) {
            shownWidth = shown.getIntrinsicWidth();
            shownHeight = shown.getIntrinsicHeight();
        }
        // Until an image with a positive width has been shown, an ImageDrawable keeps its own
        // bitmap's size.
        if (drawable instanceof ImageDrawable && shownWidth > 0) {
            ((ImageDrawable) drawable).setIntrinsicSize(shownWidth, shownHeight);
        }
        // Without a reset, the current display matrix is passed back in, so the user's pan and
        // zoom stay as they were.
        setImageDrawable(drawable, reset ? matrix : getDisplayMatrix(), ZOOM_INVALID, maxZoom);
    }

    public void scrollByAnimated(float dx, float dy, long durationMs) {
        scrollBy(dx, dy, durationMs);
    }

    @Override
    protected void onImageMatrixChanged() {
        super.onImageMatrixChanged();
        // Called after the library's own handling, so the listener gets the image view matrix that
        // is already updated.
        if (matrixChangedListener != null) matrixChangedListener.onMatrixChanged(getImageViewMatrix());
    }

    @Override
    protected void onZoom(float scale) {
        super.onZoom(scale);
        // The listener gets the same scale value that the library's onZoom received, after the
        // library has handled it.
        if (zoomChangedListener != null) zoomChangedListener.onZoomChanged(scale);
    }
}
