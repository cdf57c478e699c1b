/*
 * Builds floorplan markers from database rows and keeps each one's view pinned over the map image.
 * A marker's position comes from two columns parsed as floats and divided by the scale. addTo
 * creates a TextView with the icon below any text, tags it with the marker so later lookups from
 * the view can find it, and places it through updateMatrix. updateMatrix must be called again
 * whenever the image matrix changes. Subclasses can replace createView and anchorY to change the
 * view and where the point sits on it.
 */
package mapmarkers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.PostData;

/**
 * A marker on the floorplan. Its x and y are in bitmap pixels (map units divided by the map's scale); its view, tagged
 * with the marker, is placed over the image through the image's matrix with its icon's bottom centre on the point.
 */
public class Marker {

    protected final BaseFragment fragment;
    public float x, y;
    protected String name;
    protected boolean selected;
    private View view;

    protected Marker(BaseFragment fragment, float x, float y, String name) {
        this.fragment = fragment;
        this.x = x;
        this.y = y;
        this.name = name;
    }

    public Marker(BaseFragment fragment, PostData data, String xKey, String yKey, String nameKey, float scale) {
        // Each column is divided after parsing, so "300" with scale 2 gives 150. A missing or
        // unparsable column becomes 0.
        this(fragment, parse(data.get(xKey)) / scale, parse(data.get(yKey)) / scale, data.get(nameKey));
    }

    /**
     * Null and non-numeric strings both map to 0 rather than throwing.
     */
    static float parse(String value) {
        try {
            return value == null ? 0 : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public float distanceTo(float px, float py) {
        return (float) Math.hypot(px - x, py - y);
    }

    /** A selected marker shows its name above its icon. */
    public void onSelected() {
        // createView reads this flag, so the name appears only in views created after this call.
        selected = true;
    }

    public void addTo(ViewGroup container, Bitmap icon, Matrix matrix) {
        view = createView(container.getContext(), icon);
        view.setTag(this);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        updateMatrix(matrix);
    }

    protected View createView(Context context, Bitmap icon) {
        TextView v = new TextView(context);
        v.setGravity(Gravity.CENTER_HORIZONTAL);
        if (icon != null) {
            v.setCompoundDrawablesWithIntrinsicBounds(null, null, null, new BitmapDrawable(context.getResources(), icon));
        }
        if (selected && name != null) v.setText(name);
        return v;
    }

    /** Where the point lies in the view, 0 = top, 1 = bottom. */
    protected float anchorY() {
        return 1;
    }

    public void updateMatrix(Matrix matrix) {
        // Does nothing before addTo or after release.
        if (view == null || matrix == null) return;
        float[] point = {x, y};
        matrix.mapPoints(point);
        // An UNSPECIFIED spec measures the view at its natural size, which the offsets below need.
        // For example, mapped point (200, 100), measured size 40 by 60 and anchor 1 give a
        // translation of (180, 40).
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.setTranslationX(point[0] - view.getMeasuredWidth() / 2f);
        view.setTranslationY(point[1] - view.getMeasuredHeight() * anchorY());
    }

    /** Lets go of the view; the marker may be added again. */
    public void release() {
        view = null;
    }
}
