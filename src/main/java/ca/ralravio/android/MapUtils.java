/*
 * Static helpers for an AMap map view: converting between the services-layer LatLonPoint and the
 * map-layer LatLng, moving the camera to fit markers, routes or point pairs, loading a custom
 * style from assets, decoding bitmaps and loosely comparing coordinates. Each camera helper builds
 * a LatLngBounds from the points to show and calls moveCamera with newLatLngBoundsRect, whose four
 * pixel paddings are left, right, top and bottom, so the fitted area stays clear of screen edges
 * and overlays. Only the single-marker, no-path case in the route helper skips bounds. No state is
 * kept beyond a shared logger.
 */
package ca.ralravio.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MapUtils {
    private static final Logger3 logger = LoggerFactory.getLogger(MapUtils.class);


    /**
     * The inverse of toLatLonPoint; both copy latitude and longitude unchanged.
     */
    public static LatLng toLatLng(LatLonPoint latLonPoint) {
        return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
    }

    /**
     * Zooms to the markers and route with a fixed bottom padding of 60.
     *
     * @param aMap
     * @param markers
     * @param drivePath
     * @param overlayHeight
     */
    public static void zoomToRoute(final AMap aMap, List<Marker> markers, DrivePath drivePath, final int overlayHeight) {
        zoomToRouteWithPadding(aMap, markers, drivePath, overlayHeight, 60);
    }

    /**
     * Zoom to route handler
     * @param aMap
     * @param markers
     * @param drivePath
     * @param overlayHeightTop
     * @param overlayHeightBottom
     */
    public static void zoomToRouteWithPadding(AMap aMap, List<Marker> markers, DrivePath drivePath, final int overlayHeightTop, final int overlayHeightBottom) {
        // Collects every marker and, when a path is given, every polyline point of every step, so
        // the camera fits the whole route and not just its ends.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        //add markers
        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }
        if (drivePath != null) {
            //add path points
            List<DriveStep> driveSteps = drivePath.getSteps();
            for (DriveStep driveStep : driveSteps) {
                List<LatLonPoint> points = driveStep.getPolyline();
                for (LatLonPoint point : points) {
                    builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
                }
            }
        }


        /** Bypass bounds and center and zoom if we only have one marker and no path
         *
         */
        if (markers.size() == 1 && drivePath == null) {
            // One marker with no path gives a zero-size box, so the camera centers on it at the
            // tracker's zoom level instead of fitting bounds.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), LocationTracker.zoomLevel));

        } else {
            // Left and right get 60 pixels; top and bottom take the caller's overlay heights so
            // the route is not drawn under them.
            aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), 60, 60, overlayHeightTop, overlayHeightBottom));
        }
    }

    public static LatLonPoint toLatLonPoint(LatLng latLng) {
        return new LatLonPoint(latLng.latitude, latLng.longitude);
    }

    public static void zoomToMarkers(AMap aMap, ArrayList<Marker> markers) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();


        for (Marker marker : markers) {
            builder.include(marker.getPosition());
            logger.trace("added a marker: " + marker.getPosition().toString());
        }

        // Fixed paddings: 90 left and right, 140 top, 60 bottom.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), 90, 90, 140, 60));
    }


    public static void zoomToBoundsWithOffset(AMap aMap, LatLng latLng1, LatLng latLng2, boolean isNavigating) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(latLng1);
        builder.include(latLng2);

        LatLngBounds latLngBounds = builder.build();

        // While navigating, the top and bottom margins grow to 450 and 150 pixels; otherwise they
        // are 60 and 50, with 50 at each side either way.
        if (isNavigating)
            aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(latLngBounds, 50, 50, 450, 150));
        else
            aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(latLngBounds, 50, 50, 60, 50));

    }

    public static void zoomToBounds(AMap aMap, LatLng latLng1, LatLng latLng2) {
        zoomToBoundsWithOffset(aMap, latLng1, latLng2, false);
    }

    public static void applyCustomMapStyle(AMap aMap, Context context) {
        InputStream styleDataStream = null;
        InputStream styleExtraDataStream = null;

        byte[] styleData = null;
        byte[] styleExtraData = null;

        try {

            // Each buffer is sized by available() and filled by one read call; an IOException is
            // printed, not thrown, so a style array can stay null yet still be applied below.
            styleDataStream = context.getAssets().open("style.data");
            styleData = new byte[styleDataStream.available()];
            styleDataStream.read(styleData);

            styleExtraDataStream = context.getAssets().open("style_extra.data");
            styleExtraData = new byte[styleExtraDataStream.available()];
            styleExtraDataStream.read(styleExtraData);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing the first does not skip
            // the second.
            if (styleDataStream != null) {
                try {
                    styleDataStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (styleExtraDataStream != null) {
                try {
                    styleExtraDataStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        CustomMapStyleOptions csm = new CustomMapStyleOptions();
        csm.setStyleData(styleData);
        csm.setStyleExtraData(styleExtraData);

        aMap.setCustomMapStyle(csm);
    }

    public static Bitmap loadBitmap(Context context, int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    public static Bitmap loadScaledBitmap(Context context, int resourceId, int width, int height) {
        // Decodes the resource, wraps it in a BitmapDescriptor and takes its bitmap back, then
        // resizes to exactly width by height with filtering off, so the aspect ratio is not kept.
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId));
        return Bitmap.createScaledBitmap(bitmapDescriptor.getBitmap(), width, height, false);
    }

    /**
     * Treats point 1 as matching point 2 when each coordinate lies strictly inside ±0.0001 degrees
     * of it, a box rather than a distance. For lat2 30.0, a lat1 of 30.00005 passes and 30.0002
     * fails; longitude is checked the same way.
     */
    public static boolean isSameLocation(double lat1, double lon1, double lat2, double lon2) {
        double latFuzz = 0.0001;
        double lonFuzz = 0.0001;

        double lat2s = lat2 - latFuzz;
        double lat2e = lat2 + latFuzz;

        double lon2s = lon2 - lonFuzz;
        double lon2e = lon2 + lonFuzz;

        boolean result = false;
        if (lat1 > lat2s && lat1 < lat2e) {
            if (lon1 > lon2s && lon1 < lon2e) {
                result = true;
            }
        }
        return result;
    }
}
