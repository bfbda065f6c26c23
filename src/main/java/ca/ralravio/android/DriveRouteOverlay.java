/*
 * Draws markers for one AMap drive path and frames the camera on it. show rebuilds every marker
 * from scratch, and clear removes them; the markers list holds each marker this overlay added,
 * which is how clear can take them off the map. setVisible only affects the next show, not markers
 * already drawn.
 */
package ca.ralravio.android;

import android.app.Activity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

/**
 * A drive route drawn on the map: markers at its start and end, one at each step's start (shown
 * only when node markers are visible) and at each stop passed through; zoom fits the whole route.
 */
public class DriveRouteOverlay {
    private final AMap aMap;
    private final DrivePath path;
    private final LatLonPoint start;
    private final LatLonPoint end;
    private final List<LatLonPoint> throughPoints;
    /**
     * Every marker added through add, in drawing order; clear empties it.
     */
    private final List<Marker> markers = new ArrayList<>();
    private boolean nodesVisible = true;

    public DriveRouteOverlay(Activity activity, AMap aMap, DrivePath path, LatLonPoint start,
            LatLonPoint end, List<LatLonPoint> throughPoints) {
        this.aMap = aMap;
        this.path = path;
        this.start = start;
        this.end = end;
        // A null list becomes an empty one so show can loop without a check. A list passed in is
        // kept, not copied, so later changes to it appear on the next show.
        this.throughPoints = throughPoints == null ? new ArrayList<LatLonPoint>() : throughPoints;
    }

    /** Whether the step markers are shown. */
    public void setVisible(boolean visible) {
        nodesVisible = visible;
    }

    public void show() {
        // Clearing first stops repeated show calls from stacking duplicate markers.
        clear();
        add(start, "start", true);
        for (DriveStep step : path.getSteps()) {
            if (!step.getPolyline().isEmpty()) {
                // A step's first polyline point is where it starts; a step with an empty polyline
                // gets no marker.
                add(step.getPolyline().get(0), "node", nodesVisible);
            }
        }
        for (LatLonPoint point : throughPoints) {
            add(point, "stop", true);
        }
        // Markers go in this order: start, step nodes, stops, end. A path of 3 steps with 1 stop
        // adds 6 markers.
        add(end, "end", true);
    }

    public void zoom() {
        // The bounds take in start, end and every polyline point, but not throughPoints.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        bounds.include(toLatLng(start));
        bounds.include(toLatLng(end));
        for (DriveStep step : path.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                bounds.include(toLatLng(point));
            }
        }
        // Keeps 50 of padding on each side.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds.build(), 50, 50, 50, 50));
    }

    public void clear() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    private void add(LatLonPoint point, String title, boolean visible) {
        // Null points are skipped, so the other markers are still drawn.
        if (point == null) {
            return;
        }
        markers.add(aMap.addMarker(new MarkerOptions().position(toLatLng(point)).title(title).visible(visible)));
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
