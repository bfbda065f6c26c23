/* Stand-in for the AMap search SDK's route planner: answers a drive
 * route as straight legs from the start through the pass-by points to the end (no network, no
 * road data), and posts it to the listener on the main Looper. */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RouteSearch {
    /** Result code of a successful search. */
    static final int CODE_SUCCESS = 1000;
    /** Result code of a query with a missing point. */
    static final int CODE_INVALID_PARAMS = 1901;
    /** Result code of a query with a point outside China. */
    static final int CODE_OUT_OF_CHINA = 3000;

    /** Assumed urban driving speed, metres per second (30 km/h). */
    static final double SPEED_MPS = 30.0 / 3.6;
    /** Taxi fare: base fare covering the first BASE_KM kilometres, then a price per kilometre. */
    static final double TAXI_BASE_YUAN = 10.0;
    static final double TAXI_BASE_KM = 3.0;
    static final double TAXI_PER_KM_YUAN = 2.5;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    public static class FromAndTo {
        final LatLonPoint from;
        final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    /** A drive route query. The mode, avoid areas and avoid road are taken, not kept or used. */
    public static class DriveRouteQuery {
        final FromAndTo fromAndTo;
        final List<LatLonPoint> passedByPoints;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.passedByPoints = passedByPoints;
        }
    }

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        final DriveRouteResult result;
        final int code;
        // Built on the calling thread before the post, whereas the SDK plans the route on a worker
        // thread.
        List<LatLonPoint> points = routePoints(query);
        if (points == null) {
            result = null;
            code = CODE_INVALID_PARAMS;
        } else if (!allInChina(points)) {
            result = null;
            code = CODE_OUT_OF_CHINA;
        } else {
            result = driveRoute(points);
            code = CODE_SUCCESS;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDriveRouteSearched(result, code);
                }
            }
        });
    }

    /** Start, pass-by points and end in order, or null if the start, the end or a pass-by point
     *  is missing. */
    private static List<LatLonPoint> routePoints(DriveRouteQuery query) {
        if (query == null || query.fromAndTo == null
                || query.fromAndTo.from == null || query.fromAndTo.to == null) {
            return null;
        }
        List<LatLonPoint> points = new ArrayList<LatLonPoint>();
        points.add(query.fromAndTo.from);
        if (query.passedByPoints != null) {
            for (LatLonPoint p : query.passedByPoints) {
                if (p == null) {
                    return null;
                }
                points.add(p);
            }
        }
        points.add(query.fromAndTo.to);
        return points;
    }

    /** A rough rectangle around China. */
    private static boolean allInChina(List<LatLonPoint> points) {
        for (LatLonPoint p : points) {
            if (p.getLatitude() < 3.8 || p.getLatitude() > 53.6
                    || p.getLongitude() < 73.4 || p.getLongitude() > 135.1) {
                return false;
            }
        }
        return true;
    }

    private static DriveRouteResult driveRoute(List<LatLonPoint> points) {
        List<DriveStep> steps = new ArrayList<DriveStep>();
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            LatLonPoint a = points.get(i - 1);
            LatLonPoint b = points.get(i);
            metres += StandInPlaces.distanceMetres(a.getLatitude(), a.getLongitude(),
                    b.getLatitude(), b.getLongitude());
            steps.add(new DriveStep(Collections.unmodifiableList(Arrays.asList(a, b))));
        }
        // The time is the straight-line length at a fixed 30 km/h, unlike the SDK, whose duration
        // comes from the planned road route.
        long seconds = Math.round(metres / SPEED_MPS);
        // Tolls are always 0 here, while the SDK reports the tolls of the road route.
        DrivePath path = new DrivePath((float) metres, seconds, Collections.unmodifiableList(steps), 0f);
        List<DrivePath> paths = Collections.singletonList(path);
        // The fare comes from the fixed formula in taxiCost (5 km gives 10 + 2 × 2.5 = 15 yuan),
        // not from the SDK's own estimate.
        return new DriveRouteResult(points.get(0), points.get(points.size() - 1), paths,
                (float) taxiCost(metres));
    }

    static double taxiCost(double metres) {
        double km = metres / 1000.0;
        return TAXI_BASE_YUAN + Math.max(0.0, km - TAXI_BASE_KM) * TAXI_PER_KM_YUAN;
    }
}
