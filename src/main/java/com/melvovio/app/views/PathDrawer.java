/*
 * Draws a route as straight coloured segments over the zoomable floorplan. The owner passes the
 * route and its map through setPath, the image's current matrix through setMatrix and the
 * units-per-pixel factor through setInitScale; each setter invalidates the view so onDraw
 * repaints. onDraw turns each leg's route units into bitmap pixels by dividing by initScale, then
 * maps both ends through the matrix into view coordinates.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import localization.StringResources;
import mapmarkers.IndoorRouter;

/** Draws a route over the floorplan: the legs between consecutive points on the shown map. */
public class PathDrawer extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix matrix;
    private float initScale = 1;
    private List<IndoorRouter.RoutePoint> path;
    private String mapId;

    public PathDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(StringResources.getColor("navigationColor"));
        // The stroke is 4 dp, turned into pixels with the screen density, so it looks equally
        // thick on every screen.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }

    /** Map units per bitmap pixel: the route's points are divided by it before the matrix applies. */
    public void setInitScale(float initScale) {
        this.initScale = initScale;
        invalidate();
    }

    /** The route to draw on map {@code mapId}; null clears it. */
    public void setPath(List<IndoorRouter.RoutePoint> path, String mapId) {
        this.path = path;
        this.mapId = mapId;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until both a route and a matrix have been given; initScale starts at 1
        // if it is never set.
        if (path == null || matrix == null) return;
        float[] leg = new float[4];
        for (int i = 1; i < path.size(); i++) {
            IndoorRouter.RoutePoint a = path.get(i - 1), b = path.get(i);
            // A leg is drawn only when both its ends lie on the shown map, so a route that crosses
            // maps shows just its pieces on this one.
            if (!a.mapId.equals(mapId) || !b.mapId.equals(mapId)) continue;
            // Example: with initScale 2, point (100, 40) becomes bitmap pixel (50, 20) before the
            // matrix moves it to the screen.
            leg[0] = a.x / initScale;
            leg[1] = a.y / initScale;
            leg[2] = b.x / initScale;
            leg[3] = b.y / initScale;
            matrix.mapPoints(leg);
            canvas.drawLine(leg[0], leg[1], leg[2], leg[3], paint);
        }
    }
}
