/*
 * Places a child map's entry on its parent map, using the row's x1 and y1 and its title, and
 * remembers the child map's id and event. showGroups opens the floorplan screen on the child map
 * and passes the chosen group ids, so that map can show their markers.
 */
package mapmarkers;

import android.content.Intent;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PostData;

import java.util.ArrayList;

/**
 * A link to another map: a map row placed on its parent map (its x1, y1 in the parent's map units). A tap opens the
 * linked map, with the selected groups' markers.
 */
public class MapLinkMarker extends Marker {

    public final String linkedMapId;
    private final String eventId;

    public MapLinkMarker(BaseFragment fragment, PostData map, float scale) {
        super(fragment, map, "x1", "y1", "title", scale);
        // The map row's own id is the map this marker opens.
        linkedMapId = map.get("id");
        eventId = map.get("eventid");
    }

    public void showGroups(ArrayList<String> groupIds) {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("mapid", linkedMapId);
        intent.putExtra("doNotRemoveSelection", true);
        // The groupid extra is added only when there is at least one group, so an empty or null
        // list passes no filter.
        if (groupIds != null && !groupIds.isEmpty()) intent.putStringArrayListExtra("groupid", groupIds);
        // The floorplan screen is titled with the marker's name.
        Navigator.open(fragment.getActivity(), intent, Navigator.FLOORPLAN, name);
    }
}
