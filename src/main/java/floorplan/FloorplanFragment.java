/*
 * Shows a pan-and-zoom floorplan image with marker overlays, highlights for selected exhibitor
 * groups, and an indoor route between two picked exhibitors. onActivityCreated resolves the map
 * record, wires the views, starts the asynchronous router load and requests the image.
 * onBitmapLoaded then derives scale, starts MarkerLoader and shows whatever the fragment arguments
 * ask for. Because route restoration needs both the router and scale, it runs from whichever of
 * onBitmapLoaded and onRouterLoaded finishes second. Every image matrix change is pushed to the
 * path drawer and to the markers in all four containers. onPause and onResume drop and reload the
 * image unless an exhibitor picker is open.
 */
package floorplan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import mapmarkers.ExhibitorMarker;
import mapmarkers.GroupCountMarker;
import mapmarkers.IndoorRouter;
import mapmarkers.MapLinkMarker;
import mapmarkers.MapTransitionMarker;
import mapmarkers.Marker;
import mapmarkers.MarkerLoader;
import mapmarkers.SessionMarker;
import mapmarkers.ZoomLevel;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FragmentUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.InitialsFormatter;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.ColorDot;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase;
import com.melvovio.app81358135.R;

import database.Database;
import appearance.HeaderBackground;
import localization.StringResources;
import drawable.ImageDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the image-load callback for the first floorplan bitmap, as the matrix and zoom
 * listener of the touch view, as the click handler for the route and filter buttons, and as the
 * router's load listener.
 */
public class FloorplanFragment extends BaseFragment implements ImageLoader.BitmapCallback, ImageViewTouchBase.OnMatrixChangedListener, View.OnClickListener, IndoorRouter.OnLoadedListener, ImageViewTouchBase.OnZoomChangedListener {
    private ImageViewTouch floorplanView;
    private PathDrawer pathDrawer;
    private Bitmap markerBitmap, pinABitmap, pinBBitmap, arrowBitmap;
    private String eventId, mapId;
    private PostData mapRecord;
    private ViewGroup markersContainer, routeAContainer, routeBContainer, groupContainer;
    private View routePicker;
    private Marker startMarker, endMarker;
    private IndoorRouter router;
    private TextView startText, endText;
    private IndoorRouter.RoutePoint startPoint, endPoint;
    /**
     * -1 means no floorplan bitmap has loaded yet; showGroupMarkers and onRouterLoaded test for
     * it. Afterwards it holds the map record height divided by the bitmap height.
     */
    private float scale = -1;
    private String startId, endId;
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * lowMemoryDevice caches only a true result; a false result is recomputed on each call.
     * mapReloadPending is true from onPause until a reloaded image arrives, and it blocks matrix
     * updates meanwhile.
     */
    private boolean lowMemoryDevice,
            mapReloadPending;
    /**
     * Groups whose markers and counts are added when a zoom-level image finishes loading in
     * loadFloorplan; every shown assignment sets it to null.
     */
    private List<PostData> pendingItems;
    private ArrayList<String> selectedGroupIds;
    /**
     * Lazily taken from the view by getMatrixValue, replaced in onBitmapLoaded, and replaced again
     * on every onMatrixChanged; markers and the path drawer are positioned with it.
     */
    private Matrix imageMatrix;
    /**
     * Index 0 is always the map's own image at factor 1; loadZoomLevels appends the extra levels.
     */
    private ArrayList<ZoomLevel> zoomLevels = new ArrayList<ZoomLevel>();
    private ZoomLevel currentZoomLevel;
    /**
     * Edge length in pixels used for image requests on low-memory devices, before the 1.5 factor.
     */
    private int defaultSize = 600;
    /**
     * routeRequested forces drawRoute to compute a route restored from arguments.
     * awaitingLocationResult is true while an exhibitor picker is open.
     */
    private boolean routeRequested,
            awaitingLocationResult;

    /**
     * Find the closest marker to the touched point
     */
    private void selectNearestMarker(final float x, final float y) {
        // Converts view coordinates to image coordinates by undoing the uniform scale and
        // translation. Example: with scale 2 and translation (100, 50), a tap at (300, 250) maps
        // to (100, 100). MSCALE_X is used for both axes, so rotation and skew are not handled.
        final float matrixScale = getMatrixValue(Matrix.MSCALE_X);
        final float matrixTranslationX = getMatrixValue(Matrix.MTRANS_X);
        final float matrixTranslationY = getMatrixValue(Matrix.MTRANS_Y);

        final float realX = (x - matrixTranslationX) / matrixScale;
        final float realY = (y - matrixTranslationY) / matrixScale;

        // A linear scan for the minimum distance. An empty list selects nothing, and on a tie the
        // earlier marker wins because the comparison is strict.
        Marker closest = null;
        float closestDistance = Float.MAX_VALUE;
        for (Marker marker : markers) {
            if (closest == null) {
                closest = marker;
                closestDistance = marker.distanceTo(realX, realY);
            } else {
                final float distance = marker.distanceTo(realX, realY);
                if (distance < closestDistance) {
                    closest = marker;
                    closestDistance = distance;
                }
            }
        }

        if (closest != null) {
            // A map-link marker only shows the selected groups for its linked map. It is neither
            // selected nor moved into markersContainer, and the view is not centred on it.
            if (closest instanceof MapLinkMarker) {
                ((MapLinkMarker) closest).showGroups(selectedGroupIds);
            } else {
                closest.onSelected();
            }
            if (!(closest instanceof MapLinkMarker)) {
                showMarker(closest);
                centerOnMarker(closest);
            }
        }
    }

    /**
     * Treats a gesture as a tap when the finger ends within touch slop of where it went down, and
     * then selects the nearest marker. It returns false so that ImageViewTouch still receives
     * every event for panning and zooming.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private int touchSlop = 0;
        private float downX;
        private float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read lazily because the Activity is needed to get ViewConfiguration, and it is not
            // available when this field is initialised.
            if (touchSlop == 0)
                touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();

            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;

                case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is treated like a lift, so it can also select a marker.
                case MotionEvent.ACTION_UP:
                    final float upX = event.getX();
                    final float upY = event.getY();
                    // Euclidean distance truncated to whole pixels. Example: down at (0, 0) and up
                    // at (3, 4) gives 5, which is a tap whenever the slop is at least 5.
                    final int moveDistance = (int) Math.sqrt((upX - downX) * (upX - downX) + (upY - downY) * (upY - downY));
                    if (moveDistance <= touchSlop) {
                        selectNearestMarker(upX, upY);
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Turns any value into a single-quoted SQL string literal with inner quotes doubled; a null
     * value becomes the text null. Every id spliced into the raw queries below goes through it.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Replays the two picker results through onActivityResult with codes 101 and 102, as if the user had picked
     * start and end, then draws the route. It needs both the router and scale, so onBitmapLoaded
     * and onRouterLoaded each call it, and whichever runs second does the work. routeRequested
     * lets drawRoute proceed even when neither exhibitor is on this map.
     */
    private void restoreRouteArguments() {
        final Bundle args = getArguments();
        // Both ids are needed; an argument bundle with only one of them restores nothing.
        if (args.containsKey("startId") && args.containsKey("endId")) {
            routeRequested = true;
            final Intent startIntent = new Intent();
            startIntent.putExtra("id", args.getString("startId"));
            onActivityResult(101, Activity.RESULT_OK, startIntent);

            final Intent endIntent = new Intent();
            endIntent.putExtra("id", args.getString("endId"));
            onActivityResult(102, Activity.RESULT_OK, endIntent);

            // Shown so that the restored start and end names are visible with the drawn route.
            showRoutePicker();

            drawRoute();
        }
    }

    /**
     * Lets each tagged Marker release its resources before its view is detached. The child count
     * is read once, and the views are removed only after the loop, so the indices stay valid.
     */
    private void clearContainer(ViewGroup container) {
        for (int i = 0, l = container.getChildCount(); i < l; ++i) {
            View v = container.getChildAt(i);
            if (v != null && v.getTag() != null && v.getTag() instanceof Marker)
                ((Marker) v.getTag()).release();

        }
        container.removeAllViews();
    }

    /**
     * Loads the floorplan image based on the url.
     */
    private void loadFloorplanImage() {
        // Limits the requested image to half the GL maximum texture size. If the query leaves the
        // value at 0, the fallback below sizes the image from the screen.
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        int targetEdge = maxTextureSize[0] / 2;
        if (targetEdge == 0) {
            // Screen height minus 45 dp, minus another 100 px when the event has ads. It is then
            // raised to the screen width minus a margin (300 px in landscape, 120 px in portrait)
            // if that is larger. Example: a 1080x1920 portrait screen at 3x density with no ads
            // gives 1920-135=1785, which beats 960, so 1785.
            targetEdge = getActivity()
                    .getWindowManager().getDefaultDisplay()
                    .getHeight() - InitialsFormatter.dpToPx(45, getActivity());
            int adCount = Database.count("ad", "eventid", EventSession.getInstance().getEventId());

            if (adCount > 0) {
                targetEdge -= 100;
            }

            int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = width - 300;
            } else {
                width = width - 120;
            }

            if (targetEdge <= width) {
                targetEdge = width;
            }
        }

        // Low-memory devices ignore the computed size and use defaultSize.
        if (isLowMemoryDevice())
            targetEdge = defaultSize;

        final String url = mapRecord.get("imageurl");
        // Requests a bitmap bounded by 1.5 times the edge on both sides, for example 900x900 when
        // the edge is 600. The result arrives in this fragment's onBitmapLoaded.
        ImageLoader.loadScaled(url, (int) (targetEdge * 1.5), (int) (targetEdge * 1.5), this);
    }

    private float getMatrixValue(final int index) {
        // Copies all nine matrix values on every call. Only the view's matrix object is cached, so
        // later changes to that object are still seen.
        final float[] values = new float[9];
        if (imageMatrix == null) {
            imageMatrix = floorplanView.getImageMatrix();
        }
        imageMatrix.getValues(values);
        return values[index];
    }

    /**
     * getMemoryClass is the per-app heap limit in megabytes. Below 129 a device counts as
     * low-memory, except Samsung devices, which count as low only below 33. Example: 64 MB is low
     * on most devices but not on a Samsung.
     */
    private boolean isLowMemoryDevice() {
        if (lowMemoryDevice) {
            return lowMemoryDevice;
        }
        final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        final int memoryClass = activityManager.getMemoryClass();
        if (memoryClass < 129) {
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                if (memoryClass < 33) {
                    lowMemoryDevice = true;
                } else {
                    lowMemoryDevice = false;
                }
            } else {
                lowMemoryDevice = true;
            }
        } else {
            lowMemoryDevice = false;
        }
        return lowMemoryDevice;
    }

    private void hideRoutePicker() {
        if (routePicker.getVisibility() == View.VISIBLE) {
            // Slides the picker down by its own height over 200 ms. It is marked GONE at the same
            // time while the animation plays. The navigate button moves back to its resting place.
            final int height = routePicker.getMeasuredHeight();
            final Animation animation = new TranslateAnimation(0, 0, 0, height);
            animation.setDuration(200);
            routePicker.startAnimation(animation);
            routePicker.setVisibility(View.GONE);

            rootView.findViewById(R.id.openNavigate).animate().translationY(0).setDuration(200);
        }
    }

    private void setMarkerBitmap(Bitmap result) {
        // A failed or absent download falls back to the bundled marker drawable, so markerBitmap
        // is never left null here.
        if (result == null) {
            markerBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap();
            markerBitmap = scaleMarkerBitmap(markerBitmap);
        } else {
            markerBitmap = scaleMarkerBitmap(result);
        }
    }

    /**
     * awaitingLocationResult stops onPause and onResume from dropping and reloading the floorplan while the
     * picker is open. A missing width or height is sent as 0. A non-numeric value makes
     * Integer.valueOf throw.
     */
    private void openLocationPicker(final int requestCode) {
        awaitingLocationResult = true;
        final Intent intent = new Intent();
        intent.putExtra("mapwidth", Integer.valueOf(mapRecord.getOrDefault("width", "0")));
        intent.putExtra("mapheight", Integer.valueOf(mapRecord.getOrDefault("height", "0")));
        intent.putExtra("eventid", eventId);
        Navigator.openForResult(getActivity(), intent, Navigator.EXHIBITOR_PICKER, "",
                requestCode);
    }

    private Bitmap scaleMarkerBitmap(Bitmap bitmap) {
        // Fits the bitmap into a box 20 dp wide and 30 dp tall; the height comes first in the
        // argument order.
        return scaleBitmapToFit(bitmap, 30, 20);
    }

    /**
     * Fits the bitmap inside widthDp by heightDp and keeps its aspect ratio. A relatively narrower source is
     * limited by height, anything else by width. Example at 1 px per dp with a 20x30 box: a
     * 100x100 source has ratio 1 > 0.67, so the scale is 0.2 and the result is 20x20.
     */
    private Bitmap scaleBitmapToFit(Bitmap bitmap, int heightDp, int widthDp) {
        int bTrueWidth = bitmap.getWidth();
        int bTrueHeight = bitmap.getHeight();
        int targetWidth = InitialsFormatter.dpToPixels(widthDp);
        int targetHeight = InitialsFormatter.dpToPixels(heightDp);
        float scaler;
        // scaling on width or height?
        if ((double) bTrueWidth / (double) bTrueHeight < (double) targetWidth / (double) targetHeight) {
            scaler = (float) ((double) targetHeight / (double) bTrueHeight);
        } else {
            scaler = (float) ((double) targetWidth / (double) bTrueWidth);
        }
        // The target size is truncated, so a 99 px side at 0.2 becomes 19, not 20.
        return Bitmap.createScaledBitmap(
                bitmap,
                (int) (bTrueWidth * scaler),
                (int) (bTrueHeight * scaler),
                true);
    }

    private void loadZoomLevels() {
        float zoomLevel;
        // The base level uses the map's own image at factor 1, so onZoomChanged can return to it.
        zoomLevels.add(new ZoomLevel(1, mapRecord.get("imageurl")));
        currentZoomLevel = zoomLevels.get(0);

        // The "+0" makes SQLite sort zoomlevel numerically rather than as text. The stored values
        // are percentages: 250 becomes factor 2.5. A non-numeric value makes Float.valueOf throw.
        final List<PostData> zoomLevelList = Database.selectOrdered("mapv2", "mapid", mapRecord.get("id"), "zoomlevel +0 ASC");
        for (PostData row : zoomLevelList) {
            zoomLevel = Float.valueOf(row.get("zoomlevel")) / 100;
            zoomLevels.add(new ZoomLevel(zoomLevel, row.get("imageurl")));
        }
    }

    private void openCategorySearch() {
        final Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("callerClazz", Navigator.FLOORPLAN);
        intent.putExtra("type", "parentid");
        // Looks up this event's exhibitorcategories group. The category list is then opened with
        // that group as the parent, filtered to this map.
        final String categoriesGroupId = Database.findFirst("groups", "eventid == " + sqlLiteral(eventId) + " AND name", "exhibitorcategories").get("id");
        intent.putExtra("typeid", categoriesGroupId);
        intent.putExtra("mapid", mapId);

        Navigator.open(getActivity(), intent,
                Navigator.CATEGORY_LIST, StringResources.getString("floorplan_action_categories"),
                Navigator.ScreenType.Activity, false);
    }

    /**
     * Adds markers for this group's exhibitors on this map without clearing earlier ones.
     * Exhibitors with x1 and y1 both "0" count as unplaced and are skipped; only that exact pair
     * is skipped. Nothing is added before onBitmapLoaded has set scale; its marker load then adds
     * the selected groups.
     */
    private void showGroupMarkers(String id) {
        if (scale == -1)
            return;
        // Exhibitors of the given group that lie on this map and belong to this event, joined
        // through groupitems.
        final String query = "SELECT * FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid "
                + "WHERE exhibitors.mapid == " + sqlLiteral(mapId) + " AND groupid == " + sqlLiteral(id) + " AND exhibitors.eventid ==" + sqlLiteral(eventId);
        final List<PostData> exhibitors = Database.query(query);
        for (PostData exhibitor : exhibitors) {
            String x = exhibitor.getOrDefault("x1", "");
            String y = exhibitor.getOrDefault("y1", "");
            if (x.equals("0") && y.equals("0")) {
                continue;
            }
            // Positioned with the current image matrix and scale; each call adds to groupContainer
            // without removing the markers already there.
            new Marker(this, exhibitor, "x1", "y1", "name", scale).addTo(groupContainer, markerBitmap, imageMatrix);
        }
    }

    /**
     * Uses the same size rules as loadFloorplanImage, but the callback below swaps the drawable in
     * place instead of going through onBitmapLoaded, so scale, markers and routes stay as they
     * are.
     */
    private void loadFloorplan(final String url) {
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        int targetEdge = maxTextureSize[0] / 2;
        if (targetEdge == 0) {
            targetEdge = getActivity()
                    .getWindowManager().getDefaultDisplay()
                    .getHeight() - InitialsFormatter.dpToPx(45, getActivity());
            int adCount = Database.count("ad", "eventid", EventSession.getInstance().getEventId());

            if (adCount > 0) {
                targetEdge -= 100;
            }

            int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = width - 300;
            } else {
                width = width - 120;
            }

            if (targetEdge <= width) {
                targetEdge = width;
            }
        }

        if (isLowMemoryDevice()) {
            targetEdge = defaultSize;
        }

        ImageLoader.loadScaled(url, (int) (targetEdge * 1.5), (int) (targetEdge * 1.5), new ImageLoader.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap result) {
                // A failed load is ignored. mapReloadPending then stays true, so matrix changes
                // keep being skipped.
                if (result == null)
                    return;

                // Passes a copy of the current matrix so the new image keeps the user's pan and
                // zoom.
                final Matrix newMatrix = new Matrix(imageMatrix);
                floorplanView.replaceDrawable(new ImageDrawable(result), false, newMatrix, ImageViewTouchBase.ZOOM_INVALID);
                pathDrawer.setMatrix(imageMatrix);
                // Clearing the flag lets onMatrixChanged reposition overlays again.
                mapReloadPending = false;
                if (pendingItems != null) {
                    final ArrayList<String> selectedGroups = new ArrayList<String>();
                    for (PostData item : pendingItems) {
                        showGroupMarkers(item.get("id"));
                        selectedGroups.add(item.get("id"));
                    }
                    showSelectedGroups(selectedGroups);
                    pendingItems = null;
                }
            }
        });
    }

    private void showRoutePicker() {
        if (routePicker.getVisibility() == View.GONE) {

            // A view that is GONE has no valid size, so the picker is measured at the container's
            // exact width with an unbounded height before it is animated.
            final int width = markersContainer.getMeasuredWidth();
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            routePicker.measure(widthSpec, heightSpec);
            final int height = routePicker.getMeasuredHeight();
            // Slides up from its full height to its place over 200 ms and raises the navigate
            // button by the same height, so the button stays above the picker.
            final Animation animation = new TranslateAnimation(0, 0, height, 0);
            animation.setDuration(200);
            routePicker.setVisibility(View.VISIBLE);
            routePicker.startAnimation(animation);

            rootView.findViewById(R.id.openNavigate).animate().translationY(-height).setDuration(200);
        }
    }

    private void showSelectedGroups(ArrayList<String> ids) {
        // Stored even when null or empty, so an empty selection also clears what MarkerLoader's
        // callback will later show.
        selectedGroupIds = ids;
        if (ids == null || ids.size() == 0) {
            return;
        }
        // Builds a quoted list for IN, for example ["a","b"] becomes 'a','b'.
        String idList = "";
        for (String id : ids) {
            if (idList.length() > 0) {
                idList += ",";
            }

            idList += sqlLiteral(id);
        }

        final String sqlIcons = "SELECT COUNT(exhibitors.id) AS count FROM exhibitors "
                + "INNER JOIN groupitems ON groupitems.itemtable == 'exhibitor' AND groupitems.itemid == exhibitors.id "
                + "WHERE exhibitors.mapid = %1$s AND groupitems.groupid IN (%2$s)";

        // For each link to another map, counts that map's exhibitors in the selected groups and
        // places a count badge on the link when the count is above 0. COUNT always yields one row,
        // so get(0) has a row to read.
        for (Marker marker : markers) {
            if (marker instanceof MapLinkMarker) {
                final MapLinkMarker linkMarker = (MapLinkMarker) marker;
                final String query = String.format(sqlIcons, sqlLiteral(linkMarker.linkedMapId), idList);
                final int count = Integer.parseInt(
                        Database.query(query).get(0).get("count"));
                if (count == 0) {
                    continue;
                }
                // Multiplying by scale converts the link's coordinates to the units the count
                // marker is built with.
                final float x = (linkMarker.x * scale);
                final float y = (linkMarker.y * scale);
                new GroupCountMarker(this, x, y, scale, count)
                        .addTo(groupContainer, null, imageMatrix);
            }
        }
    }

    /**
     * Reuses the inflated root. A view can have only one parent, so it is detached from the old
     * one first, and viewReused tells onActivityCreated to skip setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_map, container, false);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }
        return rootView;
    }

    public void drawRoute() {
        // Both endpoints must have a nearest routing point. One that was never picked, was
        // cleared, or whose map has no routing points ends here with an error message.
        if (startPoint == null || endPoint == null) {
            ColorDot.showMessage(getActivity(), false,
                    StringResources.getString("floorplan_alert_title_route_calculation"),
                    StringResources.getString("floorplan_alert_message_route_could_not_be_calculated"));
            return;
        } else if (startMarker != null || endMarker != null || routeRequested) {
            // The event label is "startId;endId".
            Analytics.instance.trackEvent("navigateonfloorplan", "launcher", getArguments().getString("launcherid", ""), startId + ";" + endId);
            clearContainer(routeAContainer);
            clearContainer(routeBContainer);

            router.setStart(startPoint);
            final List<IndoorRouter.RoutePoint> path = router.findRoute(endPoint);
            // A null path means the router found no connection; the error message is shown and
            // nothing is drawn.
            if (path == null) {
                ColorDot.showMessage(getActivity(), false,
                        StringResources.getString("floorplan_alert_title_route_calculation"),
                        StringResources.getString("floorplan_alert_message_route_could_not_be_calculated"));
                return;
            }

            // Adds the exhibitors' own positions at both ends, so the drawn line reaches the
            // stands and not just the nearest routing points. Coordinates are truncated to whole
            // numbers.
            if (startMarker != null) {
                path.add(0, new IndoorRouter.RoutePoint(startId, mapId,
                        "" + ((int) (startMarker.x * scale)), "" + ((int) (startMarker.y * scale))));
            }
            if (endMarker != null) {
                path.add(new IndoorRouter.RoutePoint(endId, mapId,
                        "" + ((int) (endMarker.x * scale)), "" + ((int) (endMarker.y * scale))));
            }

            pathDrawer.setPath(path, mapId);

            // When the start is on another map, the first path point on this map gets an arrow
            // that links back to the map of the preceding point.
            if (startMarker == null) {
                int i = 0;
                for (int l = path.size(); i < l; ++i) {
                    IndoorRouter.RoutePoint pathPart = path.get(i);
                    if (pathPart.mapId.equals(mapId)) {
                        new MapTransitionMarker(this, pathPart.x, pathPart.y, scale, path.get(i - 1).mapId, eventId, startId, endId)
                                .addTo(routeAContainer, arrowBitmap, imageMatrix);
                        break;
                    }
                }
            } else {
                startMarker.addTo(routeAContainer, pinABitmap, imageMatrix);
            }

            if (endMarker == null) {
                // When the end is on another map, the last path point on this map gets an arrow
                // that links on to the map of the following point.
                for (int i = path.size() - 1; i >= 0; --i) {
                    IndoorRouter.RoutePoint pathPart = path.get(i);
                    if (pathPart.mapId.equals(mapId)) {
                        new MapTransitionMarker(this, pathPart.x, pathPart.y, scale, path.get(i + 1).mapId, eventId, startId, endId)
                                .addTo(routeBContainer, arrowBitmap, imageMatrix);
                        break;
                    }
                }
            } else {
                endMarker.addTo(routeBContainer, pinBBitmap, imageMatrix);
            }
        } else {
            final ActionDialog.AlertButtonListener listener = new ActionDialog.AlertButtonListener() {
                @Override
                public void onButtonClick(View view, ActionDialog dialog) {
                    dialog.dismiss();
                    awaitingLocationResult = false;
                    // The image is cleared before the start's map opens. doNotRemoveSelection
                    // keeps the stored group selection, and the ids let that screen restore and
                    // draw the same route.
                    floorplanView.setImageDrawable(null);
                    final Intent intent = new Intent();
                    intent.putExtra("eventid", eventId);
                    intent.putExtra("mapid", startPoint.mapId);
                    intent.putExtra("startId", startId);
                    intent.putExtra("endId", endId);
                    intent.putExtra("doNotRemoveSelection", true);

                    final String title = Database
                            .findFirst("map", "id", startPoint.mapId).get("title");

                    Navigator.open(getActivity(), intent, Navigator.FLOORPLAN, title);
                }
            };

            final String mapName = Database.findFirst("map", "id", startPoint.mapId).get("title");

            final String msg = String.format(StringResources.getString("floorplan_alert_message_go_to_android"), mapName);

            ColorDot.showConfirm(getActivity(), false, "",
                    msg,
                    StringResources.getString("general_alert_button_ok"),
                    StringResources.getString("general_alert_button_cancel"), listener, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Written into the arguments before super.onActivityCreated runs.
        final String launcherTitle = LauncherUtils.getLauncherTitle(getActivity());
        if (!launcherTitle.isEmpty())
            getArguments().putString("title", launcherTitle);

        super.onActivityCreated(savedInstanceState);

        FragmentUtils.setTracking(this, FragmentUtils.trackingInfo("72", "detail", null));

        // A reused root view is already wired, so setup stops after the tracking call.
        if (viewReused) {
            return;
        }

        ViewUtils.setLocalizedText(getView().findViewById(R.id.fromTxt), "floorplan_label_from");
        ViewUtils.setLocalizedText(getView().findViewById(R.id.toTxt), "floorplan_label_to");
        ViewUtils.setLocalizedText(getView().findViewById(R.id.openSearch), "floorplan_action_categories");

        eventId = getArguments().getString("eventid");
        mapId = getArguments().getString("mapid");


        // Without doNotRemoveSelection, each new floorplan screen starts with an empty stored
        // group selection.
        if (!getActivity().getIntent().hasExtra("doNotRemoveSelection")) {
            getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
        }

        // With no map id, the event's map with parentId '0' is used, and its id becomes mapId for
        // the rest of the fragment.
        if (mapId == null) {

            mapRecord = Database.findFirst("map", "parentId == '0' AND eventid", eventId);
            mapId = mapRecord.get("id");

        } else {
            mapRecord = Database.findFirst("map", "id", mapId);
        }

        floorplanView = getView().findViewById(R.id.floorplan);
        floorplanView.setOnTouchListener(touchListener);
        floorplanView.setOnMatrixChangedListener(this);
        floorplanView.setOnZoomChangedListener(this);
        floorplanView.setFitToScreen(true);

        String description = getTitle();
        description += " " + StringResources.getString("general_label_image");
        floorplanView.setContentDescription(description);

        pathDrawer = getView().findViewById(R.id.pathdrawer);

        markersContainer = getView().findViewById(R.id.markerscontainer);
        groupContainer = getView().findViewById(R.id.groupcontainer);
        routeAContainer = getView().findViewById(R.id.routeacontainer);
        routeBContainer = getView().findViewById(R.id.routebcontainer);

        routePicker = getView().findViewById(R.id.routepicker);
        startText = getView().findViewById(R.id.start);
        endText = getView().findViewById(R.id.end);

        getView().findViewById(R.id.from).setOnClickListener(this);
        getView().findViewById(R.id.to).setOnClickListener(this);
        getView().findViewById(R.id.clearStart).setOnClickListener(this);
        getView().findViewById(R.id.clearEnd).setOnClickListener(this);
        getView().findViewById(R.id.navigate).setOnClickListener(this);

        getView().findViewById(R.id.bottombar).setBackgroundColor(
                StringResources.getColor("actionbarBackgroundColor"));

        TextView barButton = getView().findViewById(R.id.openSearch);
        barButton.setTextColor(StringResources.getColor("actionbarContentColor"));
        barButton.setOnClickListener(this);

        barButton = getView().findViewById(R.id.clearFilter);
        barButton.setTextColor(StringResources.getColor("actionbarContentColor"));
        barButton.setOnClickListener(this);
        ViewUtils.setLocalizedText(barButton, "general_alert_button_cancel");

        // A configured marker image loads asynchronously, so markerBitmap stays null until its
        // callback runs.
        String markerUrl = StringResources.getString("navigationMarker", "");
        if (StringUtils.isEmpty(markerUrl)) {
            markerBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap();
            markerBitmap = scaleMarkerBitmap(markerBitmap);
        } else {
            ImageLoader.load(markerUrl, new ImageLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap result) {
                    setMarkerBitmap(result);
                }
            });
        }

        pinABitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_a)).getBitmap();
        pinABitmap = scaleMarkerBitmap(pinABitmap);

        pinBBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_b)).getBitmap();
        pinBBitmap = scaleMarkerBitmap(pinBBitmap);

        arrowBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
        // The route arrow fits a 40x40 dp box.
        arrowBitmap = scaleBitmapToFit(arrowBitmap, 40, 40);

        router = new IndoorRouter(mapId, eventId);
        // Loads asynchronously and reports back through onRouterLoaded.
        router.load(getActivity(), this);

        // The category button is hidden unless some group has an exhibitor with both x1 and y1
        // non-zero on a non-zero map.
        String query = "SELECT name FROM groups WHERE id IN (SELECT groupid FROM groupitems INNER JOIN exhibitors ON groupitems.itemid == exhibitors.id "
                + "WHERE itemtable == 'exhibitor' AND x1 != '0' AND y1 != '0' AND exhibitors.eventid == " + sqlLiteral(eventId) + " AND exhibitors.mapid != '0') ORDER BY name COLLATE NOCASE";

        if (Database.query(query).size() == 0)
            getView().findViewById(R.id.openSearch).setVisibility(View.GONE);

        // Navigation is offered only when routing paths exist in the database.
        if (Database.countRows("indoor_routing_paths") == 0) {
            getView().findViewById(R.id.openNavigate).setVisibility(View.GONE);
        } else {
            ViewUtils2.addActionButton(this, R.id.openNavigate, R.drawable.navigate, StringResources.getString("floorplan_action_navigate"), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (routePicker.getVisibility() == View.VISIBLE) {
                        hideRoutePicker();
                    } else {
                        showRoutePicker();
                    }

                }
            });
        }

        // The zoom levels must exist before the image loads, because currentZoomLevel is set here
        // and onResume reloads from it.
        loadZoomLevels();
        loadFloorplanImage();

        if (!launcherTitle.isEmpty()) {

            String selItems = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE)
                    .getString("selecteditems", "");
            // Parses the stored selection. Example: ",group:a,group:b" becomes "group:a,group:b",
            // then "a,b", then "'a','b'", and splitting and stripping the quotes gives a and b. An
            // empty selection splits into a single empty id.
            if (selItems.startsWith(",")) {
                selItems = selItems.replaceFirst(",", "");
            }

            if (!selItems.equals("")) {
                selItems = selItems.replaceAll("group:", "");
                selItems = selItems.replaceAll(",", "','");

                selItems = "'" + selItems + "'";
            }

            ArrayList<String> selectedItems = new ArrayList<String>();
            for (final String item : selItems.split(",")) {

                // Group markers are added 300 ms later, each through its own Handler post, once the
                // image has set scale.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showGroupMarkers(item.replaceAll("'", ""));
                    }
                }, 300);

                // Collects the same unquoted id that the delayed runnable will show.
                selectedItems.add(item.replaceAll("'", ""));

            }
            pendingItems = null;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                case 102:
                    clearContainer(markersContainer);
                    pathDrawer.setPath(null, null);
                    clearContainer(routeAContainer);
                    clearContainer(routeBContainer);
                    IndoorRouter.RoutePoint pickPoint = null;

                    PostData exhibitor = Database
                            .findFirst("exhibitors", "id", data.getExtras().getString("id"));
                    // Finds the routing point on the exhibitor's map that is nearest to the
                    // exhibitor's x1 and y1. Squared distance is enough for ordering. Example: for
                    // an exhibitor at (10, 20), a point at (12, 20) scores 4 and beats one at (10,
                    // 25), which scores 25. The coordinates go into the SQL unquoted.
                    String query = String.format(
                            "SELECT *, (%1$s - x) * (%1$s - x) + (%2$s - y) * (%2$s - y) AS distance FROM indoor_routing_points WHERE mapid == %3$s ORDER BY distance ASC LIMIT 1",
                            exhibitor.get("x1"), exhibitor.get("y1"), sqlLiteral(exhibitor.get("mapid")));
                    List<PostData> nearestPoints = Database.query(query);
                    if (nearestPoints.size() > 0) {
                        PostData point = nearestPoints.get(0);
                        pickPoint = new IndoorRouter.RoutePoint(point.get("id"), point.get("mapid"), point.get("x"), point.get("y"));
                    }

                    if (requestCode == 101) {
                        startText.setText(exhibitor.get("name"));
                        startPoint = pickPoint;
                        startMarker = null;
                        startId = exhibitor.get("id");
                        // A pin marker is kept only when the exhibitor is on the shown map;
                        // otherwise drawRoute uses a transition arrow for that end.
                        if (exhibitor.get("mapid").equals(mapId)) {
                            startMarker = new Marker(this, exhibitor, "x1", "y1", "name", scale);
                        }
                    } else {
                        endText.setText(exhibitor.get("name"));
                        endPoint = pickPoint;
                        endMarker = null;
                        endId = exhibitor.get("id");
                        if (exhibitor.get("mapid").equals(mapId)) {
                            endMarker = new Marker(this, exhibitor, "x1", "y1", "name", scale);
                        }
                    }
                    break;
            }

        }


    }

    @Override
    public void onBitmapLoaded(final Bitmap result) {
        if (result == null)
            return;
        // The map height is rounded before dividing. Example: a height of "2000.4" and a 1000 px
        // bitmap give 2000/1000 = 2.0. A zero result is replaced by 1.
        scale = Math.round(Float.parseFloat(mapRecord.get("height"))) / (float) result.getHeight();
        if (scale == 0)
            scale = 1;

        pathDrawer.setInitScale(scale);
        new MarkerLoader(this, new MarkerLoader.Listener() {
            @Override
            public void onMarkersLoaded(ArrayList<Marker> markers) {
                // The listener thread is not stated here, so UI work is posted to the UI thread,
                // and it is skipped when the fragment is no longer attached.
                FloorplanFragment.this.markers = markers;
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showSelectedGroups(selectedGroupIds);

                            if (selectedGroupIds != null)
                                for (String id : selectedGroupIds)
                                    showGroupMarkers(id);

                        }
                    });
                }
            }
        }, mapId, eventId, scale).start();
        floorplanView.setImageDrawable(new ImageDrawable(result));

        // The matrix is read after the drawable is set, so it reflects the fitted image.
        imageMatrix = floorplanView.getImageViewMatrix();

        pathDrawer.setMatrix(imageMatrix);
        // The bitmap's top-left pixel colour fills the area around a fitted image.
        int backgroundColor = result.getPixel(0, 0);
        floorplanView.setBackgroundColor(backgroundColor);

        // If the router finished first, the route is restored here; otherwise onRouterLoaded does
        // it.
        if (router.isLoaded()) {
            restoreRouteArguments();
        }

        // An exhibitor or session passed in arguments is highlighted and centred. A session uses
        // xpos and ypos instead of x1 and y1.
        if (getArguments().containsKey("exhibitorid")) {
            PostData postData = Database.findFirst("exhibitors", "id", getArguments().getString("exhibitorid"));
            ExhibitorMarker marker = new ExhibitorMarker(this, postData, "x1", "y1", scale);

            showMarker(marker);
            centerOnMarker(marker);
        }

        if (getArguments().containsKey("sessionid")) {
            PostData postData = Database.findFirst("sessions", "id", getArguments().getString("sessionid"));
            SessionMarker marker = new SessionMarker(this, postData, "xpos", "ypos", scale);

            showMarker(marker);
            centerOnMarker(marker);
        }

        // Groups passed in arguments get their exhibitor markers and their counts on map links.
        if (getArguments().containsKey("groupid")) {
            ArrayList<String> ids = getArguments().getStringArrayList("groupid");
            for (String id : ids)
                showGroupMarkers(id);

            showSelectedGroups(ids);
        }
    }

    @Override
    public void onZoomChanged(float scale) {
        // With only the base level there is nothing to switch.
        if (zoomLevels.size() < 2) {
            return;
        }
        ZoomLevel zoomLevelToSwitch = null;
        // Takes the last level, in list order, whose factor is below the current zoom. Example:
        // with levels 1, 2.5 and 4, a zoom of 3 picks 2.5, and a zoom of 0.9 picks none. At
        // exactly 2.5 the 1 level is still chosen, because the comparison is strict.
        for (ZoomLevel level : zoomLevels) {
            if (level.scale < scale) {
                zoomLevelToSwitch = level;
            }
        }
        // Only a change of level triggers a new image load.
        if (zoomLevelToSwitch != null && zoomLevelToSwitch.scale != currentZoomLevel.scale) {
            currentZoomLevel = zoomLevelToSwitch;
            loadFloorplan(zoomLevelToSwitch.imageUrl);
        }
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        // While the image is dropped or being reloaded, the overlays keep their old matrix.
        if (mapReloadPending) {
            return;
        }
        imageMatrix = matrix;
        pathDrawer.setMatrix(imageMatrix);
        updateContainerMatrix(markersContainer);
        updateContainerMatrix(groupContainer);
        updateContainerMatrix(routeAContainer);
        updateContainerMatrix(routeBContainer);
    }

    private void updateContainerMatrix(ViewGroup container) {
        // Pushes the current imageMatrix to every Marker tagged on a child view.
        for (int i = 0, l = container.getChildCount(); i < l; ++i) {
            View v = container.getChildAt(i);
            if (v != null && v.getTag() != null && v.getTag() instanceof Marker)
                ((Marker) v.getTag()).updateMatrix(imageMatrix);
        }
    }

    @Override
    public void onRouterLoaded() {
        // If the image already set scale, the route is restored now; otherwise onBitmapLoaded does
        // it.
        if (scale != -1)
            restoreRouteArguments();
    }

    public void centerOnMarker(final Marker marker) {
        final float matrixScale = getMatrixValue(Matrix.MSCALE_X);
        final float matrixTranslationX = getMatrixValue(Matrix.MTRANS_X);
        final float matrixTranslationY = getMatrixValue(Matrix.MTRANS_Y);

        final int height = floorplanView.getMeasuredHeight();
        final int width = floorplanView.getMeasuredWidth();
        // The marker sits at x*s + tx in the view, and the shift moves it to the centre. Example:
        // s=2, tx=-100, x=300 and width 800 give dx = -600 + 400 + 100 = -100, so it moves from
        // 500 to 400. The halves use integer division.
        final float dx = -(marker.x * matrixScale) + width / 2 - matrixTranslationX;
        final float dy = -(marker.y * matrixScale) + height / 2 - matrixTranslationY;

        floorplanView.scrollByAnimated(dx, dy, 1000);
        floorplanView.invalidate();
    }

    public void showMarker(Marker marker) {
        // Only one highlighted marker is shown at a time.
        this.clearContainer(markersContainer);
        marker.addTo(markersContainer, markerBitmap, imageMatrix);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.from:
                openLocationPicker(101);
                break;
            case R.id.to:
                openLocationPicker(102);
                break;
            case R.id.clearStart:
                // Clearing one end removes the drawn path and both end markers but keeps the other
                // endpoint's selection.
                pathDrawer.setPath(null, null);
                clearContainer(routeAContainer);
                clearContainer(routeBContainer);
                startText.setText("");
                startPoint = null;
                startMarker = null;
                startId = null;
                break;
            case R.id.clearEnd:
                pathDrawer.setPath(null, null);
                clearContainer(routeAContainer);
                clearContainer(routeBContainer);
                endText.setText("");
                endPoint = null;
                endMarker = null;
                endId = null;
                break;
            case R.id.navigate:
                drawRoute();
                break;
            case R.id.openSearch:
                openCategorySearch();
                break;

            case R.id.clearFilter:
                // Removes the group filter from preferences, arguments and the activity intent, so
                // the reloaded screen does not restore it.
                getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
                getArguments().remove("groupid");
                getActivity().getIntent().removeExtra("groupid");
                selectedGroupIds = null;
                Navigator.reload(getActivity(), this);


            default:
                break;
        }
    }

    /**
     * Unless a picker is open, the image is dropped from the view after 1 s, unless onResume's reload
     * has already replaced it. mapReloadPending marks the floorplan for onResume to reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!awaitingLocationResult) {
            mapReloadPending = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mapReloadPending)
                        floorplanView.replaceDrawable(null, false, imageMatrix, ImageViewTouchBase.ZOOM_INVALID);
                }
            }, 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume is counted as a view of the launcher.
        Analytics.instance.trackView("launcher", getArguments().getString("launcherid", null));
        // Reloads only when onPause dropped the image. Returning from a picker leaves it untouched, and
        // the flag is reset here either way.
        if (mapReloadPending && !awaitingLocationResult) {
            loadFloorplan(currentZoomLevel.imageUrl);
        }
        awaitingLocationResult = false;

        String launcherTitle = LauncherUtils.getLauncherTitle(getActivity());
        ActionBar actionBar = ((TCActivity) getActivity()).getSupportActionBar();

        View clearFilterView;

        if (!launcherTitle.isEmpty()) {

            actionBar.setTitle(launcherTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Bitmap background = new HeaderBackground().createBitmap(getActivity());
            actionBar.setBackgroundDrawable(new BitmapDrawable(getResources(), background));

            // selectedGroupIds is cleared first and is then set again by showSelectedGroups from
            // the stored selection.
            selectedGroupIds = null;
            // Same parsing of the stored selection as in onActivityCreated. Here the group markers are replaced at
            // once, and the selection is re-read on every resume.
            String selItems = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
            if (selItems.startsWith(",")) {
                selItems = selItems.replaceFirst(",", "");
            }

            if (!selItems.equals("")) {
                selItems = selItems.replaceAll("group:", "");
                selItems = selItems.replaceAll(",", "','");

                selItems = "'" + selItems + "'";
            }

            // Existing group markers are removed first so that re-reading the selection does not
            // add them twice.
            clearContainer(groupContainer);
            ArrayList<String> selectedItems = new ArrayList<String>();
            for (final String item : selItems.split(",")) {
                showGroupMarkers(item.replaceAll("'", ""));
                selectedItems.add(item.replaceAll("'", ""));

            }

            clearFilterView = rootView.findViewById(R.id.clearFilter);
            clearFilterView.setVisibility(View.VISIBLE);

            showSelectedGroups(selectedItems);
            pendingItems = null;

        } else {
            // Without a launcher title there is no filter to clear. The title comes from the map
            // record, or from the launcher with module type 72 when mapId is null.
            clearFilterView = rootView.findViewById(R.id.clearFilter);
            clearFilterView.setVisibility(View.GONE);


            String title = "";
            if (mapId == null) {
                title = Database.findFirst("launchers", "moduletypeid", "72").getOrDefault("title", "");
            } else {
                mapRecord = Database.findFirst("map", "id", mapId);
                title = mapRecord.getOrDefault("title", "");
            }

            // The highlight and the group markers are removed on every resume in this mode.
            clearContainer(markersContainer);
            clearContainer(groupContainer);

            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Bitmap background = new HeaderBackground().createBitmap(getActivity());
            actionBar.setBackgroundDrawable(new BitmapDrawable(getResources(), background));

        }


    }
}
