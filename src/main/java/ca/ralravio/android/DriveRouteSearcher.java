/*
 * Requests driving routes asynchronously, picks the cheapest path by a weighted cost and hands it
 * to a RouteCallback. searchRoute stores the endpoints in fields, so every retry repeats the last
 * requested route. onDriveRouteSearched sorts results by status code: it retries immediately,
 * retries after a growing delay, reports nulls, or chooses a path. The retry delay is shared state
 * that grows across failures and resets on success.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.os.Handler;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;

public class DriveRouteSearcher implements RouteSearch.OnRouteSearchListener {
    private RouteSearch routeSearch;
    private Activity activity;
    private RouteCallback callback;
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;
    /**
     * Delay for the next delayed retry: 5000 ms at first, doubled after each such retry and reset
     * to the default by a 1000 status.
     */
    private int retryDelayMs = DEFAULT_RETRY_DELAY_MS;
    private static final Logger3 logger = LoggerFactory.getLogger(DriveRouteSearcher.class);
    public static final int DEFAULT_RETRY_DELAY_MS = 5000;

    public interface RouteCallback {
        void onRouteFound(DrivePath bestPath, DriveRouteResult driveRouteResult);
    }

    public DriveRouteSearcher(Activity activity, RouteCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.routeSearch = new RouteSearch(activity);
        routeSearch.setRouteSearchListener(this);
    }

    /**
     * Reads the stored endpoint fields, so searchRoute must run before any retry.
     */
    private void startDriveSearch() {
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(new LatLonPoint(startLat, startLng), new LatLonPoint(endLat, endLng));
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 10, null, null, "");
        routeSearch.calculateDriveRouteAsyn(query);
    }

    public void searchRoute(double startLat, double startLng, double endLat, double endLng) {
        this.startLat = startLat;
        this.startLng = startLng;
        this.endLat = endLat;
        this.endLng = endLng;
        startDriveSearch();
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {
    }

    @Override
    public void onDriveRouteSearched(final DriveRouteResult result, int i) {
        // Any status other than 1000 is treated as a failure.
        if(i != 1000) {
            logger.error("onDriveRouteSearched err: " + i);
            // Retried at once, without touching the delay.
            if(i == 1802) {
                startDriveSearch();
                return;
            } else if(i == 3000) {
                // Stops retrying and reports a null path and a null result to the callback.
                ToastUtil.showResToast(activity, R.string.route_beyond_china, 0);
                if(callback != null) {
                    callback.onRouteFound(null, null);
                }
                return;
            }
            // Retry later, doubling the delay after each failure
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDriveSearch();
                }
            }, retryDelayMs);
            // Doubling after posting gives waits of 5000, 10000, 20000 ms and so on.
            retryDelayMs *= 2;
            return;
        }
        // Success restarts the backoff for later failures.
        retryDelayMs = DEFAULT_RETRY_DELAY_MS;
        if(result != null && result.getPaths() != null &&
                result.getPaths().size() >= 1) {
            // Used only in the trace log.
            final int taxiCost = (int) result.getTaxiCost();
            DrivePath bestPath = result.getPaths().get(0);
            // bestPath starts as the first path, so a path is always chosen even if no cost falls
            // below this sentinel.
            double bestCost = 9999999;
            // Pick the path with the lowest weighted cost of distance, time and tolls
            for(DrivePath path : result.getPaths()) {
                int dur = (int)path.getDuration();
                int dis = (int)path.getDistance();
                double timeCost = (dur / 60.0);
                double petrolCost = (dis / 1000.0) * 2.0;
                double tollCost = path.getTolls();
                // For 1800 s, 12000 m and 5 in tolls: 30 × 0.5 = 15, plus 24, plus 5, gives 44.
                double cost = (timeCost * 0.5) + petrolCost + tollCost;
                // The strict comparison keeps the earlier path on a tie.
                if(cost < bestCost) {
                    bestCost = cost;
                    bestPath = path;
                }
                logger.trace("route found: " + dis + "m, " + dur + "s, $" + taxiCost + ". cost: " + cost);
            }
            if(callback != null) {
                callback.onRouteFound(bestPath, result);
            }
        } else {
            // An empty or null result does not invoke the callback; only a toast is shown.
            logger.error("unable to find a driving route");
            ToastUtil.showResToast(activity, R.string.unable_to_find_route, 0);
        }
    }

    /**
     * Only driving queries are ever issued, so the ride, walk and bus callbacks do nothing.
     */
    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {
    }
}
