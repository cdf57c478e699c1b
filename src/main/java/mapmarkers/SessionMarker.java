/*
 * Reads a session row's position from the given coordinate columns and takes its label from the
 * name column.
 */
package mapmarkers;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.PostData;

/** A session's room on the map, named by the session's name. */
public class SessionMarker extends Marker {

    public SessionMarker(BaseFragment fragment, PostData session, String xKey, String yKey, float scale) {
        super(fragment, session, xKey, yKey, "name", scale);
    }
}
