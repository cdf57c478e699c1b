/*
 * Shows a count as white text on the navigation colour, made as a TextView in place of Marker's
 * default view. The position is given in map units and divided by scale before it goes to Marker,
 * and no title is passed.
 */
package mapmarkers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;

import localization.StringResources;

/** A badge on a map link: how many exhibitors of the selected groups the linked map holds. x and y in map units. */
public class GroupCountMarker extends Marker {

    private final int count;

    public GroupCountMarker(BaseFragment fragment, float x, float y, float scale, int count) {
        // Example: x 300 with scale 2 is passed to Marker as 150.
        super(fragment, x / scale, y / scale, null);
        this.count = count;
    }

    @Override
    protected View createView(Context context, Bitmap icon) {
        TextView v = new TextView(context);
        v.setGravity(Gravity.CENTER);
        v.setText(String.valueOf(count));
        v.setTextColor(Color.WHITE);
        v.setBackgroundColor(StringResources.getColor("navigationColor"));
        // The padding is in raw pixels, not dp, so the badge looks smaller on denser screens.
        v.setPadding(8, 2, 8, 2);
        return v;
    }

    @Override
    protected float anchorY() {
        // Returns 0.5 in place of Marker's own anchorY value.
        return 0.5f;
    }
}
