/*
 * Wraps the library's fast bitmap drawable with one extra method that overrides the size the
 * drawable reports as its intrinsic size.
 */
package drawable;

import android.graphics.Bitmap;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

/** A bitmap drawn as it is, for the zoomable image view: the imagezoom library's fast bitmap drawable. */
public class ImageDrawable extends FastBitmapDrawable {

    public ImageDrawable(Bitmap bitmap) {
        super(bitmap);
    }

    /** Draws the bitmap into {@code width} x {@code height}, e.g. a zoom level's sharper image in the main image's size. */
    public void setIntrinsicSize(int width, int height) {
        // Only the inherited size fields change, not the bitmap, so a larger or smaller bitmap
        // reports the size it is given here.
        mIntrinsicWidth = width;
        mIntrinsicHeight = height;
    }
}
