/*
 * Passes an exhibitor row, its coordinate keys, the "name" key and the scale to Marker unchanged.
 */
package mapmarkers;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.PostData;

/** An exhibitor's stand on the map, named by the exhibitor's name. */
public class ExhibitorMarker extends Marker {

    public ExhibitorMarker(BaseFragment fragment, PostData exhibitor, String xKey, String yKey, float scale) {
        super(fragment, exhibitor, xKey, yKey, "name", scale);
    }
}
