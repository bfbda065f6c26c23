/*
 * Tracks the driver's position through a LocationTracker started by startRide. Each fix delivered
 * to onCityLocated may be reported to the server with updateDriverGps, throttled by time and
 * distance. While the stored ride's status is 21, uploadTrace instead appends each fix as a
 * compact delta to the ride's trace list, uploads that list in batches and trims it only after a
 * successful response. The shared INSTANCE carries position, lastLocation and timing fields across
 * these paths, and lock serialises the trace-list edits. start or startRide must run before fixes
 * arrive, and stopRide ends tracking.
 */
package ca.ralravio.android.ark.ride;

import android.app.Activity;
import android.widget.Toast;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.DriverLocation;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.Date;

public class RideRequestService implements LocationTracker.LocationCallback {

    private static final Logger3 LOG = LoggerFactory.getLogger(RideRequestService.class);
    public static final RideRequestService INSTANCE = new RideRequestService();

    /**
     * Minimum gap between live reports, shortened to 4000 ms while status is 10.
     */
    private static final long DEFAULT_REPORT_INTERVAL_MS = 10000;
    private static final int IDLE_INTERVAL_MS = 2000;
    /**
     * Sets the period between trace uploads, and also the time after which a live report is sent
     * even if the driver hasn't moved.
     */
    private static final long UPLOAD_PERIOD_MS = 30000;

    private User user = User.getInstance();

    /**
     * Set when a send is attempted, not when it succeeds, so a failed send still waits a full
     * interval.
     */
    private long lastSendTime = 0;
    private long lastCheckTime = 0;
    /**
     * trimmedLength counts characters cut from the front of the trace list, so trimmedLength plus
     * a list index gives a position that stays fixed as the front is removed.
     */
    private int consumedLength = 0;
    private long trimmedLength = 0;

    private long cancelGraceMs = 5 * 60 * 1000;
    /**
     * Subtracted, as milliseconds, from the time since acceptTime in the cancellation check.
     */
    private int adCode = 300;

    public PickupListener pickupListener = null;
    public RideUpdateListener tripListener = null;
    private LocationTracker locationClient;
    /**
     * Both are overwritten on every fix, even with null, before onCityLocated's null check.
     */
    private AMapLocation lastLocation = null;
    private LatLng position = null;
    private final Object lock = new Object();

    /**
     * Becomes true once the cancellation rule in onCityLocated is met; nothing in this class sets
     * it back.
     */
    public boolean cancelAllowed = false;

    private boolean started = false;

    /**
     * Start of the current reporting window; it is reset by startRide and after each accepted
     * send, so the time values sent are the gap since the last accepted report.
     */
    private long startTime = new Date().getTime();
    /**
     * Last location the server accepted; new fixes are compared with it.
     */
    private DriverLocation snapshot = new DriverLocation();

    private double distanceThresholdM = 50.0;
    private long TIME_THRESHOLD_MS = UPLOAD_PERIOD_MS;

    /**
     * Marks the driver as on duty, saving only when the flag changes, then starts tracking.
     */
    public static void start(Activity activity) {
        LocalSettings ls = LocalSettings.load();
        if (!ls.isOnDut) {
            ls.isOnDut = true;
            ls.save();
        }
        INSTANCE.startRide(activity);
    }

    private DriverLocation createSnapshot(RideRequest request) {
        DriverLocation snapshot = new DriverLocation(user);
        snapshot.rideRequestStatus = request.status;

        if (null != lastLocation) {
            snapshot.lat = lastLocation.getLatitude();
            snapshot.lng = lastLocation.getLongitude();
            snapshot.altitude = (int) lastLocation.getAltitude();
            // The cast applies to the bearing before the multiply, so a bearing of 123.7 is sent
            // as 12300.
            snapshot.course = (int) lastLocation.getBearing() * 100;
            snapshot.speed = (int) lastLocation.getSpeed();
            try {
                // A missing or non-numeric area code leaves city at its default.
                snapshot.city = Integer.parseInt(lastLocation.getAdCode());
            } catch (Exception ignored) {
            }
        }
        return snapshot;
    }

    /**
     * Needs a non-null position; both callers return early when there is no fix.
     */
    private void uploadTrace() {
        Long elapsed;
        final Long dLat, dLng;

        final long now = new Date().getTime();

        synchronized (lock) {

            final RideRequest request = RideRequest.loadRideRequest();
            boolean isPreviousLocationAvailable = true;

            if (request.rreTime == 0) {
                // no previous point: record it as a short step
                dLat = 0L;
                dLng = 0L;
                // With 2000 ms the first point takes the short-step branch below and is written as
                // "0,0;".
                elapsed = 2000L;
                isPreviousLocationAvailable = false;
            } else {
                // Offsets are in units of 1e-5 degree, truncated toward zero: moving from 43.65400
                // to 43.65432 gives 32.
                dLat = Double.valueOf(1e5 * (position.latitude - request.rreLat)).longValue();
                dLng = Double.valueOf(1e5 * (position.longitude - request.rreLng)).longValue();
                elapsed = now - request.rreTime;
            }

            // A fix less than 1.5 s after the last point is dropped, which also skips the upload
            // check below.
            if (elapsed < 1500L)
                return;
            else if (elapsed < 2500L) {
                // record the point if there is no previous point, or
                // if it changed since the previous point
                if (!isPreviousLocationAvailable || dLat != 0 || dLng != 0)
                    request.rrList += "" + dLat + "," + dLng + ";";
                else
                    return;
            } else if (elapsed >= 2500L) {
                // A longer gap carries the elapsed time in whole seconds, rounded: 7400 ms gives
                // "dLat,dLng,7;".
                elapsed = Math.round(Double.valueOf(elapsed / 1e3).doubleValue());
                request.rrList += "" + dLat + "," + dLng + "," + elapsed + ";";
            }

            request.setDropoffLocation(position, now);
            request.saveRide();
        }  // sync lock

        LOG.trace("--: " + dLat + ", " + dLng + ", " + elapsed);

        // This runs outside lock, and the list is reloaded so the upload carries everything saved
        // so far.
        if ((now - lastCheckTime) > UPLOAD_PERIOD_MS) {

            lastCheckTime = now;
            lastSendTime = now;

            RideRequest request = RideRequest.loadRideRequest();
            consumedLength = request.rrList.length();    // reduce only this portion if successful upload
            // Example: with trimmedLength 0 and a 120-character list, coveredEnd is 120.
            final long coveredEnd = trimmedLength + consumedLength;
            DriverLocation snapshot = createSnapshotFrom(request);
            snapshot.time = now - startTime;

            ApiClient.enqueueCall(null, ApiClient.service.updateDriverGps(snapshot), new ApiCallback<Void>() {
                @Override
                public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                    if (!response.isSuccessful()) return;

                    startTime = now;

                    synchronized (lock) {
                        RideRequest request = RideRequest.loadRideRequest();

                        // Removes only what was sent. If 40 characters were appended while the
                        // call was pending, l = min(160, 120) = 120 and the new 40 stay. If a
                        // later upload already trimmed past coveredEnd, the max with 0 removes
                        // nothing.
                        int l = (int) Math.min(request.rrList.length(), Math.max(0L, coveredEnd - trimmedLength));
                        request.rrList = request.rrList.substring(l);
                        trimmedLength += l;

                        request.saveRide();

                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable e) {
                    // the location points are kept and sent with the next attempt
                    return;
                }
            });

        }

    }

    /**
     * The position comes from the request's last recorded point rather than the live fix, and list
     * carries the pending trace entries.
     */
    private DriverLocation createSnapshotFrom(RideRequest request) {
        DriverLocation snapshot = new DriverLocation(user);
        snapshot.rideRequestStatus = request.status;
        snapshot.lat = request.rreLat;
        snapshot.lng = request.rreLng;
        snapshot.list = request.rrList;

        if (null != lastLocation) {
            snapshot.altitude = (int) lastLocation.getAltitude();
            snapshot.course = (int) lastLocation.getBearing() * 100;
            snapshot.speed = (int) lastLocation.getSpeed();
            try {
                snapshot.city = Integer.parseInt(lastLocation.getAdCode());
            } catch (Exception ignored) {
            }
        }
        return snapshot;
    }

    /**
     * Fills position only when no fix has set it yet.
     */
    public void setStartPoint(LatLng latLng) {
        if (position == null) position = latLng;
    }

    /**
     * lastSendTime 0 lets the next fix pass the interval check at once. The first fix is then
     * measured from (1.0, 1.0), so it exceeds the distance threshold unless the driver is within
     * 50 m of that point.
     */
    public void reset() {
        lastSendTime = 0;
        snapshot = new DriverLocation();
        snapshot.lat = 1.0;
        snapshot.lng = 1.0;
    }

    /**
     * Returns -1 and leaves the stored ride untouched when no position is known.
     */
    public int storeLastPoint() {
        if (position == null) return -1;

        synchronized (lock) {
            RideRequest request = RideRequest.loadRideRequest();
            request.setPickupLocation(position);
            request.saveRide();
            // The trace upload timer then counts from the rrsTime value the request holds after
            // setPickupLocation.
            lastCheckTime = request.rrsTime;
            return 0;
        }

    }


    /**
     * A repeat call does nothing; after stopRide it starts afresh with a new window and reference
     * snapshot.
     */
    public void startRide(
            Activity activity
    ) {

        if (started) {
            LOG.trace("RideRequestService has already started. ");
            return;
        }

        started = true;
        startTime = new Date().getTime();
        reset();

        user = User.getInstance();

        locationClient = new LocationTracker(
                activity,
                null, false,
                IDLE_INTERVAL_MS,
                this
        );
        locationClient.startLocation();

        LOG.trace("RideRequestService started");

    }

    @Override
    public void onCityLocated(String cityCode, String locationAddress, final LatLng latLng,
                              AMapLocation aMapLocation) {

        lastLocation = aMapLocation;
        position = latLng;

        if (null == aMapLocation || null == latLng) return;

        long interval = DEFAULT_REPORT_INTERVAL_MS;

        RideRequest request = RideRequest.loadRideRequest();
        if (request.status.intValue() == 10)
            interval = 4000L;

        final long now = new Date().getTime();

        // Measured from the last attempt, not the last success.
        boolean timeoutWithNoResponse = (now - lastSendTime) >= interval;

        if (timeoutWithNoResponse && !(request.status.intValue() == 21)) {
            lastSendTime = now;

            final DriverLocation snapshot = createSnapshot(request);

            // Measured from the last accepted location, so movement that was never sent keeps
            // adding up.
            double d = distanceBetween(snapshot, this.snapshot);
            long elapsed = now - startTime;
            LOG.trace("d: " + d + ", te: " + elapsed + ". lts: " + startTime);

            if (
                    d > distanceThresholdM ||
                            elapsed >= TIME_THRESHOLD_MS ||
                            request.status.intValue() == 10
            ) {

                snapshot.time = elapsed;
                ApiClient.enqueueCall(null, ApiClient.service.updateDriverGps(snapshot), new ApiCallback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                        if (!response.isSuccessful()) return;

                        startTime = now;
                        // Only an accepted report becomes the new reference point.
                        RideRequestService.this.snapshot = snapshot;

                        if (null != tripListener) {
                            tripListener.onRideUpdate();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable e) {
                    }
                });
            }

        }  // timeoutWithNoResponse

        if (request.status.intValue() == 21) {
            uploadTrace();
        }

        if (request.status.intValue() != 10)
            return;

        double distanceToPickup = AMapUtils.calculateLineDistance(latLng, new LatLng(request.srsLat, request.srsLng));

        // Under 75 m reports arrival, and 75 to 300 m reports nearby; every fix in range fires the
        // callback again.
        if (distanceToPickup < 75.0) {
            if (null != pickupListener) pickupListener.onArrived();
        } else if (distanceToPickup < 300.0) {
            if (null != pickupListener) pickupListener.onNearby();
        }

        if (distanceToPickup < 300.0 && request.pickupPlaceTime < 1) {
            // allow cancellation after a few minutes
            request.pickupPlaceTime = now;
            request.saveRide();
        }

        // && binds tighter than ||, so cancellation opens after more than cancelGraceMs since
        // pickupPlaceTime was stamped, or after more than 300300 ms since acceptTime.
        if (request.pickupPlaceTime > 1 &&
                (now - request.pickupPlaceTime) > cancelGraceMs ||
                (now - request.acceptTime) - adCode > cancelGraceMs) {
            LOG.trace("allow cncl. " + now);
            cancelAllowed = true;
        }

    }

    /**
     * Copies the stored trace point, time and list into the given request and saves it under lock,
     * so the copy can't interleave with an uploadTrace edit.
     */
    public void restoreState(RideRequest instance) {
        synchronized (lock) {
            RideRequest ride = RideRequest.loadRideRequest();
            instance.rreLat = ride.rreLat;
            instance.rreLng = ride.rreLng;
            instance.rrList = ride.rrList;
            instance.rreTime = ride.rreTime;
            instance.saveRide();
        }

    }

    public interface PickupListener {
        void onNearby();

        void onArrived();
    }

    public interface RideUpdateListener {
        void onRideUpdate();
    }

    /**
     * Submits the time since the last accepted report, stops location updates and clears started.
     */
    public void stopRide() {
        if (!started) {
            LOG.trace("RideRequestService has already stopped");
            return;
        }

        long elapsed = (new Date()).getTime() - startTime;
        AppUtils2.submitRequestDelayed(user, elapsed);

        if (null != locationClient) {
            locationClient.deactivate();
        }
        started = false;
        LOG.trace("RideRequestService stopped");
    }


    /**
     * Treats string as a wait duration; null, non-numeric or non-positive values do nothing.
     * Otherwise it goes off duty, stops tracking and shows the formatted wait in a toast.
     */
    public void showRetryHint(
            Activity activity,
            String string
    ) {
        if (null == string) return;

        int wd = 0;
        try {
            wd = Integer.parseInt(string);
        } catch (Exception ignored) {
        }
        if (wd <= 0) return;

        LocalSettings ls = LocalSettings.load();
        ls.isOnDut = false;
        ls.save();

        stopRide();
        if (null != activity)
            ToastUtil.showTextToast(activity,
                    activity.getString(R.string.n_) + "。 请于" + AppUtils2.formatDurationShort(wd, activity) + "后再试。",
                    Toast.LENGTH_LONG
            );

    }

    /**
     * The final point is appended, but it is uploaded only if UPLOAD_PERIOD_MS has passed since
     * the last trace upload.
     */
    public int endTrip() {

        if (null == lastLocation || null == position) return -1;

        uploadTrace();
        LOG.trace("trip ended.");
        return 0;

    }

    /**
     * Straight-line distance in meters, compared with distanceThresholdM.
     */
    double distanceBetween(DriverLocation a, DriverLocation b) {
        return AMapUtils.calculateLineDistance(
                new LatLng(a.lat, a.lng),
                new LatLng(b.lat, b.lng));

    }


}
