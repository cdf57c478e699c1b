package drawable;

import android.graphics.Bitmap;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

/** A bitmap drawn as it is, for the zoomable image view: the imagezoom library's fast bitmap drawable. */
public class ImageDrawable extends FastBitmapDrawable {

    public ImageDrawable(Bitmap bitmap) {
        super(bitmap);
    }
}
