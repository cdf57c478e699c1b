/*
 * Marks where a route crosses to another map, at a point given in map units and divided by scale
 * before it goes to Marker. Tapping Marker's default view calls onSelected, which opens the other
 * map's floorplan with the route's start and end point ids, so that screen can rebuild and draw
 * the route. The screen's title is read from the other map's row in the map table.
 */
package mapmarkers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Navigator;

import database.Database;

/**
 * An arrow where a route enters or leaves this map (x and y in map units). A tap opens the other map with the
 * route's start and end, so the route is drawn there too.
 */
public class MapTransitionMarker extends Marker {

    private final String otherMapId, eventId, startId, endId;

    public MapTransitionMarker(BaseFragment fragment, float x, float y, float scale, String otherMapId, String eventId,
                               String startId, String endId) {
        // Example: x 300 with scale 2 is passed to Marker as 150; no title is passed.
        super(fragment, x / scale, y / scale, null);
        this.otherMapId = otherMapId;
        this.eventId = eventId;
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    protected View createView(Context context, Bitmap icon) {
        View v = super.createView(context, icon);
        // The view made by Marker gets a click listener that calls onSelected.
        v.setOnClickListener(view -> onSelected());
        return v;
    }

    @Override
    protected float anchorY() {
        return 0.5f;
    }

    @Override
    public void onSelected() {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("mapid", otherMapId);
        intent.putExtra("startId", startId);
        intent.putExtra("endId", endId);
        // doNotRemoveSelection is passed as true, the same as when MapLinkMarker opens a map.
        intent.putExtra("doNotRemoveSelection", true);
        // The title is looked up in the map table when the marker is tapped, not when it is built.
        Navigator.open(fragment.getActivity(), intent, Navigator.FLOORPLAN,
                Database.findFirst("map", "id", otherMapId).get("title"));
    }
}
