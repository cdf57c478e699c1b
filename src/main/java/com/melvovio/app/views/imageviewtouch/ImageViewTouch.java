/*
 * Only passes the layout's context and attributes to ImageViewTouchBase, adding no behaviour of
 * its own.
 */
package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.util.AttributeSet;

/** The floorplan's zoomable image view, as layouts name it. */
public class ImageViewTouch extends ImageViewTouchBase {

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
