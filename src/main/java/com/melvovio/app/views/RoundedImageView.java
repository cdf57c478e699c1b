/*
 * Clips the image's drawing to a rounded rectangle that fills the view, with a corner radius set
 * by the icon type. The clip path is rebuilt on every draw from the current size, so resizing
 * needs no extra call.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A profile picture drawn round: icon type 1 clips it to a circle, 0 (the default) to a rounded square. */
public class RoundedImageView extends ImageView {

    private int iconType;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        // Half the shorter side makes the corners meet in a circle; a sixth rounds them only. For
        // example, a 120 x 90 view gets radius 45 for type 1 and 15 for any other type.
        float radius = Math.min(getWidth(), getHeight()) / (iconType == 1 ? 2f : 6f);
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // The clip is saved and restored around the image's own drawing so it does not stay on the
        // canvas for anything drawn after it.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
