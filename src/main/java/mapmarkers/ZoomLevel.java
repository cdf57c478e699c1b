/*
 * Immutable pairing of a zoom threshold with the image URL to show beyond it.
 */
package mapmarkers;

/** One image of a map: shown once the zoom passes {@code scale} (1 = the map's own image). */
public class ZoomLevel {

    public final float scale;
    public final String imageUrl;

    public ZoomLevel(float scale, String imageUrl) {
        this.scale = scale;
        this.imageUrl = imageUrl;
    }
}
