/* Stand-in for the AMap location SDK's client: delivers fixes taken
 * from the system property "amap.location" ("lat,lng" or "lat,lng;lat,lng;..." in degrees) to the
 * registered listener on the main Looper, once or every interval, until stopLocation/onDestroy.
 * Successive fixes walk the list and then stay on its last point; the property is read again for
 * every fix, and a changed value starts again from its first point. Without the property (or with
 * a malformed one) the listener gets an AMapLocation whose error code is non-zero. With
 * setNeedAddress the address, city, city code and area code come from the nearest place of the
 * stand-in places file (within 50 km). No network or device location is used. */
package com.amap.api.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    /** System property holding the fixes to deliver. */
    static final String SETTING = "amap.location";
    /** Error code of a delivery without a usable fix. */
    static final int ERROR_NO_FIX = 13;
    static final String PROVIDER = "gps";
    static final float ACCURACY_M = 10f;
    /** Farthest a place may be to lend its address to a fix. */
    static final double ADDRESS_RADIUS_M = 50000;
    static final long DEFAULT_INTERVAL_MS = 2000;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;
    private boolean destroyed;
    private long startedAt;

    private String currentSetting;
    private int nextIndex;
    private AMapLocation previousFix;
    private int notificationId;
    private boolean notificationShown;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            deliverFix();
        }
    };

    public AMapLocationClient(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Takes a copy: later changes to the option need another call. */
    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            this.option = option.copy();
        }
    }

    /** Delivers the first fix at once (posted), then one every interval unless one-shot.
     *  Restarts the schedule if already started; does nothing after onDestroy. */
    public void startLocation() {
        if (destroyed) {
            return;
        }
        mainHandler.removeCallbacks(deliver);
        started = true;
        startedAt = System.currentTimeMillis();
        mainHandler.post(deliver);
    }

    public void stopLocation() {
        started = false;
        mainHandler.removeCallbacks(deliver);
    }

    public void onDestroy() {
        stopLocation();
        disableBackgroundLocation(true);
        listener = null;
        destroyed = true;
    }

    /** Shows the notification, as the SDK does while it locates in the background. */
    public void enableBackgroundLocation(int notificationId, Notification notification) {
        NotificationManager manager = notificationManager();
        if (manager == null || notification == null) {
            return;
        }
        if (notificationShown && this.notificationId != notificationId) {
            manager.cancel(this.notificationId);
        }
        manager.notify(notificationId, notification);
        this.notificationId = notificationId;
        notificationShown = true;
    }

    /** Ends background locating; removes the notification if asked to. */
    public void disableBackgroundLocation(boolean removeNotification) {
        if (removeNotification && notificationShown) {
            NotificationManager manager = notificationManager();
            if (manager != null) {
                manager.cancel(notificationId);
            }
            notificationShown = false;
        }
    }

    private NotificationManager notificationManager() {
        if (context == null) {
            return null;
        }
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void deliverFix() {
        if (!started) {
            return;
        }
        // a fix takes time to come, as on a device: never within the millisecond of the start
        if (System.currentTimeMillis() <= startedAt) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ignored) {
            }
        }
        AMapLocation fix = nextFix();
        if (option.onceLocation) {
            started = false;
        } else {
            long interval = option.interval > 0 ? option.interval : DEFAULT_INTERVAL_MS;
            mainHandler.postDelayed(deliver, interval);
        }
        if (listener != null) {
            listener.onLocationChanged(fix);
        }
    }

    private AMapLocation nextFix() {
        String setting = System.getProperty(SETTING);
        List<double[]> points = parse(setting);
        AMapLocation fix = new AMapLocation(PROVIDER);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (points == null) {
            fix.setErrorCode(ERROR_NO_FIX);
            return fix;
        }
        if (!setting.equals(currentSetting)) {
            currentSetting = setting;
            nextIndex = 0;
            previousFix = null;
        }
        double[] point = points.get(Math.min(nextIndex, points.size() - 1));
        if (nextIndex < points.size()) {
            nextIndex++;
        }
        fix.setLatitude(point[0]);
        fix.setLongitude(point[1]);
        // Accuracy is always 10 m in this stub, while the real SDK reports each fix's own
        // accuracy.
        fix.setAccuracy(ACCURACY_M);
        if (previousFix != null) {
            // Bearing and speed are derived here from the previous fix, for example 20 m in 2 s
            // gives 10 m/s; the real SDK reports those of its own fix. The first fix of a setting,
            // or one on the same point, gets neither.
            float metres = previousFix.distanceTo(fix);
            long nanos = fix.getElapsedRealtimeNanos() - previousFix.getElapsedRealtimeNanos();
            if (metres > 0) {
                fix.setBearing(previousFix.bearingTo(fix));
                if (nanos > 0) {
                    fix.setSpeed((float) (metres / (nanos / 1e9)));
                }
            }
        }
        previousFix = fix;
        if (option.needAddress) {
            StandInPlaces.Place place = StandInPlaces.nearest(point[0], point[1], ADDRESS_RADIUS_M);
            if (place != null) {
                fix.setPlace(place.formatAddress(), place.city, place.cityCode, place.adCode);
            }
        }
        return fix;
    }

    /** The points of the setting, or null if it is missing, empty or malformed. */
    static List<double[]> parse(String setting) {
        if (setting == null) {
            return null;
        }
        List<double[]> points = new ArrayList<double[]>();
        for (String part : setting.split(";")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            String[] latLng = part.split(",");
            if (latLng.length != 2) {
                return null;
            }
            try {
                double lat = Double.parseDouble(latLng[0].trim());
                double lng = Double.parseDouble(latLng[1].trim());
                if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                    return null;
                }
                points.add(new double[] {lat, lng});
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return points.isEmpty() ? null : points;
    }
}
