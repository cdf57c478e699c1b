/*
 * Makes a solid bitmap as wide as the display and 56 dp high, filled with the colour
 * StringResources gives for actionbarBackgroundColor.
 */
package appearance;

import android.app.Activity;
import android.graphics.Bitmap;

import localization.StringResources;

/** The action bar's background: the screen's width by the bar's height, in the theme's action bar colour. */
public class HeaderBackground {

    public Bitmap createBitmap(Activity activity) {
        int width = Math.max(1, activity.getResources().getDisplayMetrics().widthPixels);
        // 56 dp is converted with the display density, e.g. 56 × 2.0 gives 112 pixels. Math.max
        // keeps both sides at least 1, because createBitmap rejects a size of zero.
        int height = Math.max(1, (int) (56 * activity.getResources().getDisplayMetrics().density));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(StringResources.getColor("actionbarBackgroundColor"));
        return bitmap;
    }
}
